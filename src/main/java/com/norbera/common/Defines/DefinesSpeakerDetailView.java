/*
 * Builds a speaker detail card as a centered vertical stack: a square 140 dp portrait, a title
 * that may use two lines, and subtitle and organization lines that appear only when those strings
 * are non-empty. Title, subTitle, iconImg, activity and colors come from DefinesStandardMediaView.
 * SetOrg must be called before BuildView for the organization line to appear. The portrait comes
 * from CreateIconImage when the image library holds a local copy; otherwise GetBackgroundView is
 * used when it returns a view, with CreateIconImage as the fallback.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPImageView;

public class DefinesSpeakerDetailView  extends DefinesStandardMediaView {
    protected final static String TAG = "DefinesSpeakerDetailView";
    /**
     * View id for the organization line, next to 100 (icon), 101 (title) and 102 (subtitle).
     */
    protected final static int ORG_VIEW = 106;

    protected String org = "";
    protected TextView orgTv = null;

    protected String firstName = "";
    protected String lastName = "";

    public void SetOrg(String _org) {
        org = _org;
    }

    public void SetFirstName(String _firstName) {
        firstName = _firstName;
    }

    public void SetLastName(String _lastName) {
        lastName = _lastName;
    }

    @Override
    public View BuildView(Context context)
    {
        View mainLayout = null;
        LinearLayout innerContainer = null;
        RelativeLayout layout = null;

        int iconWidth = 0;
        int sidePad = 0;
        int topPad = 0;

        // convert measurement into a result based on the current resolution
        sidePad = EPUtility.DP(30);
        topPad = EPUtility.DP(5);
        iconWidth = EPUtility.DP(140);

        titleTv = new TextView(context);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        titleTv.setId(101);
        titleTv.setGravity(Gravity.CENTER_VERTICAL);
        titleTv.setPaddingRelative(sidePad, EPUtility.DP(15), sidePad, 0);
        titleTv.setLines(1);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        // The title gets two lines when its measured width at 20 sp exceeds the display width
        // minus both side pads; e.g. at 1080 px wide with 30 dp = 90 px pads the limit is 900 px.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if(titleTv.getPaint().measureText(title) > (width - (sidePad * 2))) {
            titleTv.setLines(2);
        }

        // EP_FOREGROUND_COLOR must be a string Color.parseColor accepts; it colors only the title.
        int foregroundColor = Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR);

        layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setMinimumWidth(EPUtility.DP(140));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // icon layout
        LinearLayout iconLayout = new LinearLayout(context);
        iconLayout.setLayoutParams(new ViewGroup.LayoutParams(
                iconWidth, iconWidth));
        iconLayout.setGravity(Gravity.CENTER);

        // get mini image location
        DownloadLibraryItem item = App.data().getDownloadLibraryManager().getImageLibrary().GetItem(iconImg);

        // A locally stored image is shown directly; otherwise a view from GetBackgroundView is
        // used if there is one, and CreateIconImage's default image is the fallback.
        if (item != null && item.GetLocal()) {
            ImageView iconIv = CreateIconImage(context, iconImg);
            iconIv.setId(100);
            iconLayout.addView(iconIv);
        } else {
            if(GetBackgroundView(activity) != null) {
                iconLayout.addView(GetBackgroundView(activity));
            } else {
                ImageView iconIv = CreateIconImage(context, iconImg);
                iconIv.setId(100);
                iconLayout.addView(iconIv);
            }
        }

        // internal
        innerContainer = new LinearLayout(context);
        int internalPad = 0;
        innerContainer.setPaddingRelative(internalPad, internalPad, internalPad, internalPad);
        innerContainer.setBackgroundColor(Color.TRANSPARENT);
        innerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        innerContainer.setOrientation(LinearLayout.VERTICAL);
        innerContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        // add icon layout
        innerContainer.addView(iconLayout);

        // add the title
        titleTv.setTextColor(foregroundColor);
        titleTv.setText(title);
        innerContainer.addView(titleTv);

        // The subtitle row is added only for a non-empty subTitle and uses 30 dp side padding with
        // 4 dp above.
        if(subTitle.length() > 0) {
            LinearLayout sessionLayout = new LinearLayout(context);
            int allSidesPad = EPUtility.DP(4);
            int sidesPadding = EPUtility.DP(30);
            sessionLayout.setPaddingRelative(sidesPadding, allSidesPad, sidesPadding, 0);
            sessionLayout.setBackgroundColor(Color.TRANSPARENT);
            sessionLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sessionLayout.setOrientation(LinearLayout.HORIZONTAL);
            sessionLayout.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            subtitleTv = new TextView(context);
            subtitleTv.setId(102);
            subtitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            subtitleTv.setGravity(Gravity.CENTER_VERTICAL);
            subtitleTv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            subtitleTv.setLines(1);
            subtitleTv.setTextColor(subtitleColor);
            subtitleTv.setAlpha(0.5f);
            subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
            // A space is added after each comma: "A,B" becomes "A, B", and "A, B" becomes "A,  B".
            subTitle = subTitle.replace(",", ", ");
            subtitleTv.setText(subTitle);
            sessionLayout.addView(subtitleTv);
            innerContainer.addView(sessionLayout);
        }

        // The organization row appears only when SetOrg gave a non-empty string.
        if(org.length() > 0) {
            LinearLayout orgLayout = new LinearLayout(context);
            orgLayout.setPaddingRelative(sidePad, topPad, sidePad, 0);
            orgLayout.setBackgroundColor(Color.TRANSPARENT);
            orgLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            orgLayout.setOrientation(LinearLayout.HORIZONTAL);
            orgLayout.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            orgTv = new TextView(context);
            orgTv.setId(ORG_VIEW);
            orgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            orgTv.setGravity(Gravity.CENTER_VERTICAL);
            orgTv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            orgTv.setLines(1);
            orgTv.setTextColor(subtitleColor);
            orgTv.setAlpha(0.5f);
            orgTv.setEllipsize(TextUtils.TruncateAt.END);
            orgTv.setText(org);
            orgLayout.addView(orgTv);
            innerContainer.addView(orgLayout);
        }

        layout.addView(innerContainer);

        // The card is wrapped in a LinearLayout that centers it.
        mainLayout = new LinearLayout(context);
        ((LinearLayout)mainLayout).setGravity(Gravity.CENTER);
        ((LinearLayout)mainLayout).addView(layout);

        return mainLayout;
    }

    @Override
    protected ImageView CreateIconImage(Context context, String fileName) {
        // The portrait is a fixed 140 by 140 dp square, center-cropped so the image fills it.
        int maxWidth = EPUtility.DP(140);
        int minHeight = EPUtility.DP(140);

        // An empty or null default falls back to "default_speaker", which EPImageView gets before
        // loadImage is asked for fileName.
        if(defaultIconImg == null || defaultIconImg.equals(""))
            defaultIconImg = "default_speaker";

        iconIv = new EPImageView(context, defaultIconImg, null);

        // update width
        iconIv.setMinimumWidth(maxWidth);
        iconIv.setMinimumHeight(minHeight);
        iconIv.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, minHeight));		// Specifies the height and width of the view
        iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconIv.setBackgroundColor(Color.TRANSPARENT);
        iconIv.setAdjustViewBounds(false);
        ((EPImageView)iconIv).loadImage(fileName);
        // The requested file name is also stored in url.
        url = fileName;

        return iconIv;
    }

    /**
     * Returns null here, so in this class the portrait always comes from CreateIconImage.
     */
    protected View GetBackgroundView(Context context) {
        return null;
    }

}
