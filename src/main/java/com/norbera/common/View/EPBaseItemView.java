/*
 * Builds the shared skeleton of a list row in Init, which both constructors call, and leaves the
 * image block, text block, row height and image width to subclasses through abstract methods.
 * Because Init runs inside the constructor, subclass overrides run before the subclass's own
 * fields are initialised and must not depend on them. Each block gets a fixed id so that
 * RelativeLayout rules can place the blocks relative to each other. Row code later finds icons by
 * id through setTextById and the visibility setters. Finished image loads from an EPImageView
 * reach the handler through onIconImageViewUpdate.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

/**
 * Base of the list rows. A row is laid out, from start to end, as: a column of small state icons
 * (star, note), the image block of the subclass, its text block, then the message/new
 * message/blocked icons and a disclosure arrow. The state icons always exist (row holders look
 * them up by the ids below) and start hidden; fill code shows them.
 *
 * The boolean flags are hints: the first turns on the start icon column (and list padding), the
 * second the disclosure arrow.
 */
public abstract class EPBaseItemView extends RelativeLayout implements EPImageView.Interface {

    /**
     * findViewById returns the first view with a matching id, so ids used by subclass views inside
     * a row must differ from these.
     */
    public static int NOTE_IV_ID = 10001;
    public static int STAR_IV_ID = 10002;
    public static int MSG_IV_ID = 10003;
    public static int NEWMSG_IV_ID = 10004;
    public static int BLOCKED_IV_ID = 10005;
    public static int CARROT_IV_ID = 10006;
    /**
     * These private ids serve only as anchors for the END_OF and START_OF layout rules in Init.
     */
    private static final int LEFT_ICONS_ID = 10007;
    private static final int IMAGE_LAYOUT_ID = 10008;
    private static final int TEXT_LAYOUT_ID = 10009;
    private static final int RIGHT_ICONS_ID = 10010;

    /**
     * Receives image update events from onIconImageViewUpdate; when it is null, those events are
     * dropped.
     */
    protected EPListItemHandler mHandler;
    /**
     * Init sets this from the first constructor flag, together with bLeftIcons, so every
     * constructor overwrites the defaults shown here.
     */
    protected boolean bListPadding = false;
    protected boolean bLeftIcons = true;
    protected boolean bRightArrow = true;

    /**
     * Only b1 and b2 reach Init, as the start icon column flag and the arrow flag.
     */
    public EPBaseItemView(Context context, EPListItemHandler handler, boolean b1, boolean b2, boolean b3,
                          boolean b4, boolean b5, boolean b6, boolean b7) {
        super(context);
        Init(context, handler, b1, b2);
    }

    public EPBaseItemView(Context context, EPListItemHandler handler, boolean b1, boolean b2, boolean b3,
                          boolean b4, boolean b5, boolean b6, boolean b7, boolean b8) {
        super(context);
        Init(context, handler, b1, b2);
    }

    /**
     * Image block width in dp. A negative value makes the image block span the row, centred,
     * instead of sitting after the start icons.
     */
    protected abstract int getImageWidth();

    /**
     * Row height in dp; Init converts it to pixels and uses it both as the minimum row height and
     * as the image block height.
     */
    protected abstract int getRowHeight();

    /**
     * May return null, in which case the text block anchors to the start icon column.
     */
    protected abstract RelativeLayout getImageLayout(Context context);

    /**
     * May return null, in which case the row has no text block; any height already set in its
     * layout params is kept.
     */
    protected abstract LinearLayout getTextLayout(Context context);

    /**
     * Start padding of the start icon column, in pixels after DP conversion.
     */
    public int getLeftIconPad() {
        return EPUtility.DP(5);
    }

    protected int getTopBottomIconPad() {
        return EPUtility.DP(5);
    }

    /**
     * Returning true centres the image block across the full row width, whatever getImageWidth
     * returns.
     */
    protected boolean centerImage() {
        return false;
    }

    /**
     * Fills the row from a Bundle; rows bound through their ViewHolder leave this empty.
     */
    protected void fill(Context context, Bundle item) {
    }

    public void setHandler(EPListItemHandler handler) {
        mHandler = handler;
    }

    /**
     * Builds a 16dp square icon. When the drawable is not found, the view stays empty but still
     * takes its 16dp unless it is GONE.
     */
    private ImageView NewIcon(Context context, int id, String drawable, int visibility) {
        ImageView iv = new ImageView(context);
        iv.setId(id);
        int res = FilesUtil.getDrawableResource(drawable);
        if (res != 0)
            iv.setImageResource(res);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = EPUtility.DP(16);
        iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        iv.setVisibility(visibility);
        return iv;
    }

    private void Init(Context context, EPListItemHandler handler, boolean leftIcons, boolean rightArrow) {
        mHandler = handler;
        bListPadding = leftIcons;
        bLeftIcons = leftIcons;
        bRightArrow = rightArrow;

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
        // For example, a getRowHeight of 60 gives DP(60) pixels, used both as the minimum height
        // and as the image block height.
        int rowHeight = EPUtility.DP(getRowHeight());
        setMinimumHeight(rowHeight);

        // start column: star over note
        LinearLayout left = new LinearLayout(context);
        left.setId(LEFT_ICONS_ID);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER);
        int pad = getTopBottomIconPad();
        left.setPaddingRelative(getLeftIconPad(), pad, 0, pad);
        // Star and note start INVISIBLE rather than GONE, so they keep their space and showing one
        // does not shift the rest of the row.
        left.addView(NewIcon(context, STAR_IV_ID, "mini_star", View.INVISIBLE));
        left.addView(NewIcon(context, NOTE_IV_ID, "mini_note", View.INVISIBLE));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        left.setLayoutParams(lp);
        left.setVisibility(leftIcons ? View.VISIBLE : View.GONE);
        addView(left);

        // end column: message, new message, blocked, arrow
        LinearLayout right = new LinearLayout(context);
        right.setId(RIGHT_ICONS_ID);
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        right.setPaddingRelative(0, 0, EPUtility.DP(5), 0);
        // Message, new message and blocked icons start GONE, so they take no space until fill code
        // shows one.
        right.addView(NewIcon(context, MSG_IV_ID, "mini_message", View.GONE));
        right.addView(NewIcon(context, NEWMSG_IV_ID, "mini_messagenew", View.GONE));
        right.addView(NewIcon(context, BLOCKED_IV_ID, "mini_block", View.GONE));
        // The arrow is the last child, so when it is visible it sits at the row's end edge.
        ImageView carrot = NewIcon(context, CARROT_IV_ID, "disclosurebutton", rightArrow ? View.VISIBLE : View.GONE);
        right.addView(carrot);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        right.setLayoutParams(lp);
        addView(right);

        // image block
        RelativeLayout image = getImageLayout(context);
        // With no image block, the text block anchors directly to the start icon column.
        if (image != null) {
            image.setId(IMAGE_LAYOUT_ID);
            int w = getImageWidth();
            // A negative width or a true centerImage() makes the block span the row and centre in
            // it. Otherwise it is w dp wide, one row tall, and placed after the start icons.
            if (centerImage() || w < 0) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                lp = new RelativeLayout.LayoutParams(EPUtility.DP(w), rowHeight);
                lp.addRule(RelativeLayout.END_OF, LEFT_ICONS_ID);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            image.setLayoutParams(lp);
            addView(image);
        }

        // text block
        LinearLayout text = getTextLayout(context);
        if (text != null) {
            text.setId(TEXT_LAYOUT_ID);
            // Keeps a height the subclass set on the text block instead of always wrapping. The
            // width is replaced by MATCH_PARENT, which the anchors then bound.
            ViewGroup.LayoutParams old = text.getLayoutParams();
            int h = (old != null) ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            // The text fills the space between the image block (or the start icons when there is
            // none) and the end icon column.
            lp.addRule(RelativeLayout.END_OF, image != null ? IMAGE_LAYOUT_ID : LEFT_ICONS_ID);
            lp.addRule(RelativeLayout.START_OF, RIGHT_ICONS_ID);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            text.setLayoutParams(lp);
            addView(text);
        }
    }

    /**
     * Does nothing when the id is missing or is not a TextView; null text shows as empty.
     */
    public void setTextById(int id, String text) {
        View v = findViewById(id);
        if (v instanceof TextView)
            ((TextView) v).setText(text == null ? "" : text);
    }

    /**
     * INVISIBLE keeps the icon's space, matching how the start column icons are created;
     * setIconGoneById matches the end icons, which start GONE.
     */
    public void setIconInvisibleById(int id, boolean invisible) {
        View v = findViewById(id);
        if (v != null)
            v.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
    }

    public void setIconGoneById(int id, boolean gone) {
        View v = findViewById(id);
        if (v != null)
            v.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    // EPImageView.Interface

    @Override
    public void onIconImageViewUpdate(String url) {
        // Passes the finished URL on to the handler; it is dropped when no handler is set.
        if (mHandler != null)
            mHandler.onListItemImageUpdate(url);
    }

    /**
     * Holder of a built row, kept as the row's tag; it records the row kind.
     */
    public static class ViewHolder {
        public final View mView;
        public final EPItemViews.TYPE mViewType;

        /**
         * Records the view and its row kind, so an adapter can check that a recycled row is the
         * right kind before reusing it.
         */
        public ViewHolder(View v, EPItemViews.TYPE viewType) {
            mView = v;
            mViewType = viewType;
        }

        public EPItemViews.TYPE getViewType() {
            return mViewType;
        }
    }
}
