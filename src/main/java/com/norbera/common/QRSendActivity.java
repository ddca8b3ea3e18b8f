package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the user's own contact card (the MECARD stored with UserProfile.AddMyContactInfo) as a QR
 * code for another attendee to scan. Without a card it asks for one and offers the form.
 */
public class QRSendActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler
{
    private static final String TAG = "QRSendActivity";

    protected ImageView mQrImageView = null;
    protected TextView mNameView = null;
    protected TextView mMessageView = null;
    protected Button mEditButton = null;

    protected String getActivityTitle()
    {
        if (mTitle != null && !mTitle.equals(""))
        {
            return mTitle;
        }
        return EPLocal.getString(11);
    }

    @Override
    protected boolean HasHandler()
    {
        return true;
    }

    @Override
    protected DefinesView SetHandler(DefinesView body)
    {
        DefinesBasicView basicView = (body instanceof DefinesBasicView) ? (DefinesBasicView) body : new DefinesBasicView();
        basicView.SetHandler(this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(getActivityTitle());

        DefinesLinearView mainLayout = new DefinesLinearView(false);
        mainLayout.SetBackgroundColor(Color.WHITE);
        mainLayout.AddDefinesView(mDefinesTitleButtonHeaderView);
        mainLayout.AddDefinesView(basicView);
        return mainLayout;
    }

    @Override
    public View DefinesBasicViewItemView()
    {
        int pad = EPUtility.DP(20);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPaddingRelative(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);

        mQrImageView = new ImageView(this);
        mQrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(mQrImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mNameView = new TextView(this);
        mNameView.setTextColor(Color.BLACK);
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        mNameView.setPaddingRelative(0, pad / 2, 0, 0);
        layout.addView(mNameView);

        mMessageView = new TextView(this);
        mMessageView.setTextColor(Color.DKGRAY);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mMessageView.setGravity(Gravity.CENTER_HORIZONTAL);
        mMessageView.setPaddingRelative(0, pad / 2, 0, 0);
        layout.addView(mMessageView);

        mEditButton = new Button(this);
        mEditButton.setText(EPLocal.getString(137));
        mEditButton.setTag("qr:mycontact");
        mEditButton.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        layout.addView(mEditButton, lp);

        return layout;
    }

    /**
     * The stored card of the user, or null when there is none.
     */
    protected String GetMyContactCard()
    {
        ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
        if (App.data().getUserProfile().GetMyContactInfo(items) > 0)
        {
            String val = items.get(0).get("val");
            if (val != null && val.length() > 0)
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Draws the card as a QR code, or the request to enter one.
     */
    protected void Refresh()
    {
        if (mQrImageView == null)
            return;

        String card = GetMyContactCard();
        MECard meCard = new MECard();
        if (card == null || !meCard.Decode(card))
        {
            mQrImageView.setImageDrawable(null);
            mQrImageView.setVisibility(View.GONE);
            mNameView.setText("");
            mMessageView.setText(EPLocal.getString(215));
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int size = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.8f);
        Bitmap bitmap = CreateQRBitmap(meCard.Encode(-1), size);
        if (bitmap != null)
        {
            mQrImageView.setImageBitmap(bitmap);
            mQrImageView.setVisibility(View.VISIBLE);
            mMessageView.setText("");
        }
        else
        {
            mQrImageView.setVisibility(View.GONE);
            mMessageView.setText(EPLocal.getString(275));
        }
        mNameView.setText((meCard.GetFirstName() + " " + meCard.GetLastName()).trim());
    }

    /**
     * The text as a size x size QR code, black on white; null when it cannot be encoded.
     */
    public static Bitmap CreateQRBitmap(String text, int size)
    {
        if (text == null || text.length() == 0 || size <= 0)
            return null;
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try
        {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
            {
                int offset = y * w;
                for (int x = 0; x < w; x++)
                {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e)
        {
            LogUtil.e(TAG, "CreateQRBitmap: " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The card may have been edited in the contact form meanwhile.
        Refresh();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null && "qr:mycontact".equals(v.getTag()))
        {
            NorbeRaLaunchFactory.LaunchContactActivity(this, "0");
        }
        else
        {
            super.onClick(v);
        }
    }
}
