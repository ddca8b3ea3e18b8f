/*
 * Builds one horizontal row for a message: a square photo area on the left and a text column
 * beside it. The photo area holds a round image and a hidden monogram stacked in the same spot.
 * The text column has a bold single-line name, the time at the end of that line, and the message
 * below. Nothing is filled in here. Each view that gets content carries one of the public ids so
 * other code can find it with findViewById.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPImageViewRound;

/**
 * The empty frame of one message or comment: the sender's photo (or monogram), name, time and
 * the message text. NorbeRaViewFactory.FillMessageItemView fills it through the ids below.
 */
public class DefinesMessageItemView extends DefinesView {

    public interface DefinesMessageItemViewHandler {
        void showContextMenu(int idx);

        void onMessageItemClick(int position);

        void onProfileImageClick(int position);
    }

    /**
     * These are lookup ids for the row's children. They must differ from each other and from every
     * other id inside the row, or findViewById returns the wrong child.
     */
    public static final int PHOTO_IV_ID = 12001;
    public static final int MONOGRAM_ID = 12002;
    public static final int NAME_TV_ID = 12003;
    public static final int TIME_TV_ID = 12004;
    public static final int MESSAGE_TV_ID = 12005;

    public DefinesMessageItemView() {
        super();
        bgColor = Color.WHITE;
    }

    @Override
    public View BuildView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // AbsListView params are used because the row is built to be a list item view.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = EPUtility.DP(10);
        row.setPaddingRelative(pad, pad, pad, pad);

        // Photo and monogram share this square size and the same position, so whichever one is
        // visible fills the whole area.
        int size = EPUtility.DP(44);
        RelativeLayout photo = new RelativeLayout(context);
        photo.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        EPImageViewRound iv = new EPImageViewRound(context, size, null);
        iv.setId(PHOTO_IV_ID);
        iv.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        photo.addView(iv);
        DefinesMonogramView mono = new DefinesMonogramView();
        View monoView = mono.BuildView(context);
        monoView.setId(MONOGRAM_ID);
        monoView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        // Kept hidden so an empty circle never shows; DefinesMonogramView.BuildViewFromTags makes
        // it visible once the initials are written.
        monoView.setVisibility(View.GONE);
        photo.addView(monoView);
        row.addView(photo);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPaddingRelative(EPUtility.DP(10), 0, 0, 0);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = new TextView(context);
        name.setId(NAME_TV_ID);
        name.setTextColor(Color.BLACK);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the name all the space the time leaves free, so a long
        // name ends in an ellipsis instead of pushing the time off the row.
        top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView time = new TextView(context);
        time.setId(TIME_TV_ID);
        time.setTextColor(Color.GRAY);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        time.setGravity(Gravity.END);
        top.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.addView(top);

        TextView message = new TextView(context);
        message.setId(MESSAGE_TV_ID);
        message.setTextColor(Color.DKGRAY);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.addView(message);

        // The text column likewise takes whatever width the photo area leaves free.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        view = row;
        ApplyCommon();
        return view;
    }
}
