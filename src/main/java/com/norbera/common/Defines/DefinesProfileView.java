/*
 * Lays out a horizontal profile header. A square image area holds a round photo, a monogram in the
 * same place, a small button at its bottom end corner and a centred spinner. Next to it is a
 * column with the name and two detail lines. The setters only store values, trimmed and never
 * null, and Refresh, which BuildView calls last, pushes them onto the views. The button image and
 * the spinner are the exception: their setters also update them at once. The photo view reports
 * updates back through onIconImageViewUpdate, and every tap in the image area ends in
 * onDefinesProfileImageClick.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPImageView;
import com.norbera.common.View.EPImageViewRound;

/**
 * A profile header: the person's round photo (or monogram when there is none) with a small
 * button drawn over its corner, a progress spinner for uploads, and the name with two lines of
 * details. A tap on the photo and finished photo downloads go to the handler.
 */
public class DefinesProfileView extends DefinesView implements EPImageView.Interface, View.OnClickListener {

    public interface DefinesProfileViewHandler {
        void onDefinesProfileViewUpdateFailed(String url);

        void onDefinesProfileViewUpdate(String url);

        void onDefinesProfileImageClick();
    }

    /**
     * May be null; then taps and photo updates are ignored.
     */
    private final DefinesProfileViewHandler handler;
    /**
     * Empty means no photo, and Refresh shows the monogram instead.
     */
    private String iconImage = "";
    private String foregroundDrawable = "";
    private String firstName = "";
    private String lastName = "";
    private String line1 = "";
    private String line2 = "";
    private boolean progressVisible = false;

    /**
     * These child views stay null until BuildView. Refresh returns early while view is null, and
     * the two immediate setters check their own view first.
     */
    private EPImageViewRound photoIv = null;
    private View monogram = null;
    private ImageView foregroundIv = null;
    private ProgressBar progress = null;
    private TextView nameTv = null;
    private TextView line1Tv = null;
    private TextView line2Tv = null;

    public DefinesProfileView(DefinesProfileViewHandler handler) {
        super();
        this.handler = handler;
        bgColor = Color.WHITE;
    }

    /**
     * Turns null into "" and trims, so every field can be compared with "" without a null check;
     * for example, "  Ann " becomes "Ann".
     */
    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    public void SetIconImage(String url) {
        // Nothing is redrawn here; call Refresh to show the new photo.
        iconImage = nz(url);
    }

    public void SetForegroundDrawable(String name) {
        foregroundDrawable = nz(name);
        // Takes effect at once if the view is already built, because UpdateForeground checks for
        // the button view itself.
        UpdateForeground();
    }

    public void SetParameters(String first, String last, String detail1, String detail2) {
        firstName = nz(first);
        lastName = nz(last);
        line1 = nz(detail1);
        line2 = nz(detail2);
    }

    public void SetProgressVisible(boolean visible) {
        progressVisible = visible;
        if (progress != null)
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the current photo, button and texts again.
     */
    public void Refresh() {
        if (view == null)
            return;
        // With no url, a throwaway DefinesMonogramView writes the initials into the monogram made
        // in BuildView and makes it visible. The photo is hidden so it does not cover the
        // monogram.
        if (iconImage.equals("")) {
            photoIv.setVisibility(View.GONE);
            DefinesMonogramView mono = new DefinesMonogramView();
            mono.SetName(firstName, lastName);
            mono.BuildViewFromTags(monogram);
        } else {
            monogram.setVisibility(View.GONE);
            photoIv.setVisibility(View.VISIBLE);
            // The image is loaded only when the url differs from the one the photo view already
            // holds, so repeated Refresh calls do not start the load again.
            if (!iconImage.equals(photoIv.GetUrl()))
                photoIv.loadImage(iconImage);
        }
        UpdateForeground();
        // The trim drops the space when one part is empty; for example, "Ann" and "" give "Ann",
        // not "Ann ".
        nameTv.setText((firstName + " " + lastName).trim());
        line1Tv.setText(line1);
        // Empty detail lines are removed from the layout so they leave no blank gap.
        line1Tv.setVisibility(line1.equals("") ? View.GONE : View.VISIBLE);
        line2Tv.setText(line2);
        line2Tv.setVisibility(line2.equals("") ? View.GONE : View.VISIBLE);
        // Re-applies the stored flag. This also hides the spinner, which is created visible in
        // BuildView, unless SetProgressVisible(true) was called.
        SetProgressVisible(progressVisible);
    }

    private void UpdateForeground() {
        if (foregroundIv == null)
            return;
        // When the name resolves to resource 0, the button is hidden.
        int res = NorbeRaViewFactory.DrawableId(foregroundDrawable);
        if (res != 0) {
            foregroundIv.setImageResource(res);
            foregroundIv.setVisibility(View.VISIBLE);
        } else {
            foregroundIv.setVisibility(View.GONE);
        }
    }

    @Override
    public View BuildView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = EPUtility.DP(16);
        layout.setPaddingRelative(pad, pad, pad, pad);

        int size = EPUtility.DP(90);
        RelativeLayout imageArea = new RelativeLayout(context);
        imageArea.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // The image area, the photo and the button all use this listener and all lead to the same
        // handler call, so the handler cannot tell which one was tapped.
        imageArea.setOnClickListener(this);

        // Passing this as the EPImageView.Interface is how photo updates reach
        // onIconImageViewUpdate.
        photoIv = new EPImageViewRound(context, size, this);
        photoIv.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        photoIv.setOnClickListener(this);
        imageArea.addView(photoIv);

        DefinesMonogramView mono = new DefinesMonogramView();
        mono.SetLarge(false);
        // Built at the small size, but its params are replaced with the photo size so the circle
        // fills the same square; its letters keep the small font.
        monogram = mono.BuildView(context);
        monogram.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        monogram.setVisibility(View.GONE);
        imageArea.addView(monogram);

        int btn = EPUtility.DP(28);
        foregroundIv = new ImageView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(btn, btn);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        foregroundIv.setLayoutParams(lp);
        foregroundIv.setOnClickListener(this);
        imageArea.addView(foregroundIv);

        // Added last, so it is drawn above the photo, the monogram and the button.
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        lp = new RelativeLayout.LayoutParams(EPUtility.DP(40), EPUtility.DP(40));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progress.setLayoutParams(lp);
        imageArea.addView(progress);
        layout.addView(imageArea);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPaddingRelative(EPUtility.DP(12), 0, 0, 0);
        nameTv = new TextView(context);
        nameTv.setTextColor(Color.BLACK);
        nameTv.setTypeface(Typeface.DEFAULT_BOLD);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text.addView(nameTv);
        line1Tv = new TextView(context);
        line1Tv.setTextColor(Color.DKGRAY);
        line1Tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.addView(line1Tv);
        line2Tv = new TextView(context);
        line2Tv.setTextColor(Color.DKGRAY);
        line2Tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.addView(line2Tv);
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        view = layout;
        ApplyCommon();
        // Every child field is set by now, which Refresh needs because it uses them without null
        // checks.
        Refresh();
        return view;
    }

    @Override
    public void onIconImageViewUpdate(String url) {
        if (handler != null)
            handler.onDefinesProfileViewUpdate(url);
    }

    @Override
    public void onClick(View v) {
        if (handler != null)
            handler.onDefinesProfileImageClick();
    }
}
