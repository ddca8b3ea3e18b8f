/*
 * Reads the "urn" extra with EPUtility into type, command and key=value pairs, takes the image
 * value, and shows the drawable of that name in the instructional_overlay layout. Both the layout
 * and the image send their clicks to onClick, which closes the screen. A bad URN or an unknown
 * image is only logged, and the overlay still opens.
 */
package com.norbera.common.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.R;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * The instructional overlay: a full-screen picture laid over the screen below, named by the
 * "urn" extra, e.g. urn:norbera:all:overlay:transparent:image=ol_list. A tap anywhere closes it.
 */
public class OverlayActivity extends NorbeRaActivity
{
    private static final String TAG = "OverlayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so the transparent window style applies when the
        // window is created.
        setTheme(R.style.Theme_Transparent_Overlay);
        super.onCreate(savedInstanceState);

        String urn = getIntent().getStringExtra("urn");
        // One-element arrays act as output parameters that the parser fills.
        String[] type = new String[1];
        String[] command = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        String image = "";
        if (EPUtility.ParseURNForTypeAndActivity(urn, type, command, values) && type[0].equals("overlay"))
        {
            String[] key = new String[1];
            String[] value = new String[1];
            for (int i = 0; i < values.size(); i++)
            {
                // If several image= values are given, the last one wins.
                if (EPUtility.ParseURNValue(values.get(i), key, value) && key[0].equals("image"))
                {
                    image = value[0];
                }
            }
        }
        else
        {
            LogUtil.e(TAG, "Invalid overlay URN: " + urn);
        }

        setContentView(R.layout.instructional_overlay);

        // The theme's window background dims the screen below.
        View layout = findViewById(R.id.overlay_layout);
        layout.setOnClickListener(this);

        ImageView imageView = (ImageView) findViewById(R.id.overlay_image_view);
        int resId = NorbeRaViewFactory.DrawableId(image);
        // A resource id of 0 means no drawable was found for the name, so the image view keeps
        // whatever the layout gives it.
        if (resId != 0)
        {
            imageView.setImageResource(resId);
        }
        else
        {
            LogUtil.e(TAG, "No overlay image: " + image);
        }
        // The image listens for clicks too, so a tap on the picture also closes the overlay.
        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        finish();
    }
}
