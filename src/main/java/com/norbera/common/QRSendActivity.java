/*
 * Builds one centered column (image, name, message, edit button) in DefinesBasicViewItemView and
 * fills it in Refresh, which onResume calls so the code follows edits made in the contact form.
 * Refresh takes the first stored contact item and decodes it as an MECard. It renders the
 * re-encoded text with the static CreateQRBitmap at 80% of the screen's shorter side. A card that
 * is missing, does not decode or cannot be encoded hides the image and shows a message instead.
 * The edit button's tag routes onClick to the contact form.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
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

    /**
     * Created in DefinesBasicViewItemView; Refresh returns early while it is still null.
     */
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
        DefinesBasicView basicView = NorbeRaViewFactory.SetupBasicView(body, this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(getActivityTitle());
        return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, basicView);
    }

    @Override
    public View DefinesBasicViewItemView()
    {
        int pad = EPUtility.DP(20);
        LinearLayout layout = NorbeRaViewFactory.CreateCenteredColumn(this, pad);
        layout.setBackgroundColor(Color.WHITE);

        mQrImageView = new ImageView(this);
        mQrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(mQrImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mNameView = NorbeRaViewFactory.AddCenteredText(this, layout, Color.BLACK, 18, pad / 2);
        mMessageView = NorbeRaViewFactory.AddCenteredText(this, layout, Color.DKGRAY, 16, pad / 2);
        // onClick matches the tag "qr:mycontact", and this activity is the click listener.
        mEditButton = NorbeRaViewFactory.AddColumnButton(this, layout, EPLocal.getString(137), "qr:mycontact", this, pad);
        return layout;
    }

    /**
     * The stored card of the user, or null when there is none.
     */
    protected String GetMyContactCard()
    {
        ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
        // Only the first returned item is used, and an empty val counts as no card.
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
        // Guards against a call before the column views exist, since mNameView and mMessageView
        // are set in the same step as this view.
        if (mQrImageView == null)
            return;

        String card = GetMyContactCard();
        MECard meCard = new MECard();
        // A missing card and an undecodable one both take this path: the image is cleared and
        // hidden and the prompt text is shown.
        if (card == null || !meCard.Decode(card))
        {
            mQrImageView.setImageDrawable(null);
            mQrImageView.setVisibility(View.GONE);
            mNameView.setText("");
            mMessageView.setText(EPLocal.getString(215));
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a 1080 x 1920 screen the shorter side is 1080, so the code is drawn 864 px square and
        // fits in either orientation.
        int size = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.8f);
        // Encodes the card rebuilt from its decoded fields, not the stored text as it was read.
        Bitmap bitmap = CreateQRBitmap(meCard.Encode(-1), size);
        if (bitmap != null)
        {
            mQrImageView.setImageBitmap(bitmap);
            mQrImageView.setVisibility(View.VISIBLE);
            mMessageView.setText("");
        }
        else
        {
            // If encoding fails, the image is hidden but the name below is still filled in.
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
        // Empty text or a non-positive size returns null before ZXing is called. The writer gets
        // UTF-8 so non-ASCII names encode, and a one-module quiet zone (MARGIN 1). It scales the
        // matrix to the requested size. Width and height are read back from the matrix rather than
        // assumed to equal size.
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
                    // Row-major index: pixel (x, y) lands at y * w + x, the layout setPixels reads
                    // with stride w; set bits are black, clear bits white.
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
            // Opens the contact form with idx "0"; Refresh runs again on return and shows any
            // change.
            NorbeRaLaunchFactory.LaunchContactActivity(this, "0");
        }
        else
        {
            super.onClick(v);
        }
    }
}
