/*
 * Builds a fixed-height row of image buttons, one per entry in the parallel image, tag and state
 * lists set by SetImageArray; state 1 shows the image named with a "-sel" suffix. A click finds
 * the button's state by its tag, asks the handler for the new state, stores it and swaps the
 * bitmap when the state changed. The tag and state lists must be at least as long as the image
 * list, and SetImageArray has to run before BuildView for any buttons to appear.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

import java.util.ArrayList;

public class DefinesDetailButtonsView extends DefinesView implements View.OnClickListener
{
    // Element variables
    DefinesDetailButtonsViewHandler handler = null;
    /**
     * Color string for the button backgrounds; null leaves the ImageButton's default background.
     */
    String iconColor;
    ArrayList<String> imgArray = new ArrayList<String>();
    ArrayList<String> tagArray = new ArrayList<String>();
    ArrayList<Integer> stateArray = new ArrayList<Integer>();
    
    public interface DefinesDetailButtonsViewHandler
    {
        int onDetailButtonClick(String name, int tag);
    }
    
    public DefinesDetailButtonsView(DefinesDetailButtonsViewHandler _inHandler, String _iconColor)
    {
        handler = _inHandler;
        iconColor = _iconColor;
    }

    /**
     * Keeps the lists themselves rather than copies, so onClick writes new states into the
     * caller's state list.
     */
    public void SetImageArray(ArrayList<String> imgArrayV, ArrayList<String> tagArrayV, ArrayList<Integer> stateArrayV)
    {
        imgArray = imgArrayV;
        tagArray = tagArrayV;
        stateArray = stateArrayV;
    }

    //
    // DefinesView Overrides
    //

    @Override
    public View BuildView(Context context)
    {
        // The row is 65 dp tall; each icon sits in a 38 dp wrapper, centered vertically below 7 dp
        // of top padding.
        int buttonHeight = EPUtility.DP(65);

        // Create an outer relative layout
        RelativeLayout mTopLayout = new RelativeLayout(context);
        mTopLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight));

        // Create the main horizontal linear layout
        LinearLayout saveLayout = new LinearLayout(context);
        saveLayout.setOrientation(LinearLayout.HORIZONTAL);
        saveLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight));

        // Set some padding
        int paddingSides = EPUtility.DP(10);
        int paddingTopBottom = EPUtility.DP(7);
        saveLayout.setPaddingRelative(paddingSides, paddingTopBottom, paddingSides, 0);
        saveLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Height of each icon wrapper
        int wrapperHeight = EPUtility.DP(38);

        // The color we want
        int savedColor = App.data().defines().BANNER_COLOR;

        // Add the defaults specified in defines
        for (int i=0; i<imgArray.size(); i++)
        {
            // Load up the image to get the size
            String imageName = imgArray.get(i);
            if (stateArray.get(i) == 1)
                imageName += "-sel";
            // The bitmap is loaded first to read its pixel size for the aspect ratio, then reused
            // as the button image.
            Bitmap temp = FilesUtil.getBitmap(imageName);
            int resourceWidth = temp.getWidth();
            int resourceHeight = temp.getHeight();

            // Icon height
            float iconHeight = 35;  // dp

            // It has padding on the left
            int paddingLen = 0;
            // Each button after the first gets 20 of start padding, and its wrapper is widened by
            // the same amount so the icon keeps its computed width.
            if (i != 0)
                paddingLen = 20;

            // Keeps the bitmap's aspect ratio at a 35 dp height: a 100x50 bitmap gives 35 / (50 /
            // 100) = 70 dp, which the next line converts to pixels; the cast truncates any
            // fraction.
            int iconWidth = (int) ((float)iconHeight / ((float)resourceHeight / (float)resourceWidth));  // in dp
            iconWidth = EPUtility.DP(iconWidth);

            LinearLayout iconWrapper = new LinearLayout(context);
            iconWrapper.setLayoutParams(new LinearLayout.LayoutParams(iconWidth + paddingLen, wrapperHeight));
            int gravity = Gravity.CENTER_VERTICAL;
            iconWrapper.setPaddingRelative(paddingLen, 0, 0, 0);
            iconWrapper.setOrientation(LinearLayout.VERTICAL);
            iconWrapper.setGravity(gravity);

            ImageButton icon = new ImageButton(context);

            // Match-parent size with FIT_XY stretches the bitmap over the whole wrapper, i.e. the
            // computed width and the 38 dp wrapper height.
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            if (iconColor != null)
                icon.setBackgroundColor(Color.parseColor(iconColor));
            icon.setImageBitmap( temp );
            // onClick uses this tag to find the button's list index, and the first matching tag
            // wins, so tags should be unique.
            icon.setTag(tagArray.get(i));

            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setPaddingRelative(0, 0, 0, 0);
            icon.setOnClickListener(this);

            iconWrapper.addView(icon);

            saveLayout.addView(iconWrapper);
        }

        // Add the linear layout on top of the relative layout
        mTopLayout.addView(saveLayout);

        return mTopLayout;
    }

    @Override
    public void onClick(View v)
    {
        // Scans the tag list for the clicked tag to get its index and current state; if no tag
        // matches, both index and mode stay 0.
        String name;
        // Get the name from the tag
        name = v.getTag().toString();

        // Get the current state
        int mode = 0;
        int index = 0;
        for (int i=0; i<imgArray.size(); i++)
        {
            String tagName = tagArray.get(i);
            if (tagName.equals(name))
            {
                mode = stateArray.get(i);
                index = i;
                break;
            }
        }

        // Do callback
        int modeAfterCallback = handler.onDetailButtonClick(name, mode);
        stateArray.set(index, modeAfterCallback);
        if( modeAfterCallback != mode )
        {
            ImageButton ib = (ImageButton)v;
            SetImage(ib, index);
        }
    }

    /**
     * Reloads the bitmap for the stored state, using the "-sel" image name when the state is 1, as
     * BuildView does.
     */
    protected void SetImage(ImageButton imageButton, int index)
    {
        String imageName = imgArray.get(index);
        if( stateArray.get(index) == 1 )   // selected state
            imageName += "-sel";
        imageButton.setImageBitmap(FilesUtil.getBitmap(imageName));
    }
}
