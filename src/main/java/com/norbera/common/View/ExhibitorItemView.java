/*
 * Builds and fills the list row for an exhibitor: a logo on the start side and a title with a
 * location subtitle beside it, with the note and like icons handled by the base row. The base
 * class calls getImageLayout and getTextLayout to assemble the row, and the fixed IDs set here let
 * both fill paths find the pieces again. The nested ViewHolder either reuses a recycled row or
 * builds a new one. It then fills the row from ExhibitorData and the user profile, showing a note
 * icon only for a non-empty saved note and a star for any saved like.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

public class ExhibitorItemView extends EPBaseItemView {

    private static final String TAG = "ExhibitorItemView";

    /**
     * Heights and widths are in dp and pass through EPUtility.DP before use. They are static and
     * not final, so a change here resizes every exhibitor row.
     */
    public static int ROW_HEIGHT = 80;
    public static int IMG_WIDTH = 110;
    @Override
    protected int getRowHeight() { return ROW_HEIGHT;}
    @Override
    protected int getImageWidth() { return IMG_WIDTH;}

    /**
     * Fixed view IDs shared by setTextById, findViewById and the ViewHolder lookups; they must not
     * collide with the IDs the base row gives its own views.
     */
    public static int ICON_IV_ID = 11002;
    public static int TITLE_TV_ID = 11003;
    public static int SUBTITLE_TV_ID = 11004;

    /**
     * Only the arrow, note and like flags come from the caller; the other four base flags are
     * always false for exhibitor rows.
     */
    public ExhibitorItemView(Context context, EPListItemHandler handler, boolean rightArrow, boolean showNote, boolean showLike) {
        super(context, handler, rightArrow, showNote, false, false, false, false, showLike);
    }

    @Override
    protected RelativeLayout getImageLayout(Context context) {
        //Image Layout
        int image_width = EPUtility.DP(IMG_WIDTH);
        // With the defaults this is a 110 by 80 dp box, which the 5 dp padding on every side
        // shrinks to 100 by 70 dp for the logo.
        int image_height = EPUtility.DP(ROW_HEIGHT);
        int pad =EPUtility.DP(5f);

        // We do not have a multiple column layout like we do with main views
        // So our layout is much easier in this way.
        RelativeLayout image_layout = new RelativeLayout(context);
        image_layout.setGravity(Gravity.CENTER);
        image_layout.setMinimumWidth(EPUtility.DP(100f));
        LinearLayout image_ll = new LinearLayout(context);
        image_ll.setBackgroundColor(Color.TRANSPARENT);

        image_ll.setLayoutParams(new RelativeLayout.LayoutParams(image_width, image_height));
        image_ll.setGravity(Gravity.CENTER);
        image_ll.setPaddingRelative(pad, pad, pad, pad);

        EPImageView iconIv = new EPImageView(context, "default_expo", this);
        iconIv.setId(ICON_IV_ID);
        iconIv.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Color.parseColor throws IllegalArgumentException if the configured background string is
        // not a color it can read. The rounded backing image is added only when the background is
        // exactly opaque black, and it is added before image_ll so it draws beneath the logo.
        if (Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR) == Color.BLACK) {
            ImageView logo_bg = new ImageView(context);
            logo_bg.setImageBitmap(FilesUtil.getBitmap("default_roundedcornerbg"));
            image_layout.addView(logo_bg);
        }

        image_ll.addView(iconIv);
        image_layout.addView(image_ll);

        return image_layout;
    }
    @Override
    public int getLeftIconPad() { return 0; }

    @Override
    protected LinearLayout getTextLayout(Context context) {
        // Padding in dp: 2 above the text, 5 at the start and 20 at the end, so ellipsized text
        // stops short of the row's end edge.
        int tv_pad_one = EPUtility.DP(2f);
        int tv_pad_two = EPUtility.DP(5f);
        int tv_pad_three = EPUtility.DP(20f);
        int text_layout_height = EPUtility.DP(ROW_HEIGHT);

        LinearLayout text_layout = new LinearLayout(context);
        LinearLayout text_ll = new LinearLayout(context);
        text_ll.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                text_layout_height));
        text_ll.setOrientation(LinearLayout.VERTICAL);
        text_ll.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleTv = new TextView(context);
        // The title is 14 dp, one line, cut with an ellipsis; the ViewHolder switches it to two
        // lines when there is no location.
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleTv.setTextColor(Color.BLACK);
        titleTv.setId(TITLE_TV_ID);
        titleTv.setLines(1);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        titleTv.setPaddingRelative(tv_pad_two, tv_pad_one, tv_pad_three, 0);
        titleTv.setGravity(Gravity.CENTER_VERTICAL);
        titleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        text_ll.addView(titleTv);

        TextView subtitleTv = new TextView(context);
        // The subtitle keeps the default text size and never wraps.
        subtitleTv.setTextColor(Color.BLUE);
        subtitleTv.setId(SUBTITLE_TV_ID);
        subtitleTv.setSingleLine();
        subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
        subtitleTv.setGravity(Gravity.CENTER_VERTICAL);
        subtitleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        subtitleTv.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        subtitleTv.setPaddingRelative(tv_pad_two, tv_pad_one, tv_pad_three, tv_pad_one);

        text_ll.addView (subtitleTv);
        text_layout.addView(text_ll);
        return text_layout;
    }

    @Override
    public void fill(Context context, Bundle item){
        String title = item.getString("title");
        String subtitle = item.getString("subtitle");
        String icon = item.getString("image");
        boolean favoriteIv = item.getBoolean("like");
        boolean noteIv = item.getBoolean("note");

        setTextById(TITLE_TV_ID, title);
        setTextById(SUBTITLE_TV_ID, subtitle);
        // The helper takes an "invisible" flag, hence the negation: like set to true means the
        // star is shown.
        setIconInvisibleById(STAR_IV_ID, !favoriteIv);
        setIconInvisibleById(NOTE_IV_ID, !noteIv);

        EPImageView iconIv = findViewById(ICON_IV_ID);
        // Skips a row built without the icon view; loadImage gets the image string as given.
        if(iconIv != null) {
            iconIv.setVisibility(View.VISIBLE);
            iconIv.loadImage(icon);
        }
    }

    /**
     * Holds direct references to the row's views, so a recycled row is filled without repeated ID
     * lookups.
     */
    public static class ViewHolder extends EPBaseItemView.ViewHolder {
        EPImageView iconIv;
        TextView titleTv;
        TextView subtitleTv;
        ImageView noteIv;
        ImageView starIv;

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.EXHIBITOR);
            iconIv = rowView.findViewById(ExhibitorItemView.ICON_IV_ID);
            titleTv = rowView.findViewById(ExhibitorItemView.TITLE_TV_ID);
            subtitleTv = rowView.findViewById(ExhibitorItemView.SUBTITLE_TV_ID);
            noteIv = rowView.findViewById(EPBaseItemView.NOTE_IV_ID);
            starIv = rowView.findViewById(EPBaseItemView.STAR_IV_ID);
        }
        /**
         * Reuses v only when its tag is this class's ViewHolder. A missing or different tag gets a
         * new row with arrow, note and like enabled and no item handler, tagged with a new holder
         * for next time.
         */
        public static ExhibitorItemView CreateView(Context context, View v){
            ExhibitorItemView view = null;

            if (v == null || v.getTag() == null ||
                    !(v.getTag() instanceof ExhibitorItemView.ViewHolder))
            {
                view = new ExhibitorItemView(context, null, true, true, true);
                view.setTag(new ExhibitorItemView.ViewHolder((View)view));
            }
            else {
                view = (ExhibitorItemView)v;
            }

            return view;
        }

        public void fill(ExhibitorData item){
            if (item == null) {
                LogUtil.w(ExhibitorItemView.TAG, "Warning: ExhibitorData was null!");
                return;
            }
            titleTv.setText(item.GetTitle());
            subtitleTv.setText(item.GetLoc());

            // With no location the subtitle is empty, so the title gets two lines to use the freed
            // space; any location restores the single line.
            if (item.GetLoc().equals("")) {
                titleTv.setLines(2);
            }
            else {
                titleTv.setLines(1);
            }

            // The note icon needs a saved "exhibitors"/"note" entry for this ID whose value is
            // non-empty; an entry holding "" hides it.
            boolean showNote = false;
            UserProfileItem note = App.data().getUserProfile().GetItem(
                    "exhibitors",
                    "note",
                    item.GetId());
            if (note != null){
                if (!note.GetVal().equals("")){
                    showNote= true;
                }
            }

            // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift
            // between rows with and without icons.
            if (showNote) {
                noteIv.setVisibility(View.VISIBLE);
            }
            else {
                noteIv.setVisibility(View.INVISIBLE);
            }

            // Unlike the note, a like only needs to exist; its stored value is not checked.
            boolean showFavorite = false;
            if (App.data().getUserProfile().ItemExists("exhibitors", "like",
                    item.GetId())){
                showFavorite = true;
            }

            if (showFavorite){
                starIv.setVisibility(View.VISIBLE);
            }
            else {
                starIv.setVisibility(View.INVISIBLE);
            }
            if(iconIv != null) {
                iconIv.setVisibility(View.VISIBLE);
                iconIv.loadImage(item.GetImg());
            }
        }

    }
}
