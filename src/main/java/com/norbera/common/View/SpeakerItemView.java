/*
 * Builds and fills a fixed-height list row for a speaker, with a cropped portrait on the start
 * side, three stacked text lines (full name, title, organisation) and status icons whose ids come
 * from EPBaseItemView. The image and text layout overrides supply the row's pieces and tag each
 * child with a fixed id so either fill path can find it later. ViewHolder.createView reuses a
 * recycled row whose tag is a ViewHolder and otherwise builds and tags a new one. ViewHolder.fill
 * then binds a SpeakerData record plus the user profile's note, like, message and blocked state,
 * while the Bundle-based fill binds the same views from precomputed values.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.R;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPUtility;

public class SpeakerItemView extends EPBaseItemView {
    /**
     * Fixed ids let ViewHolder and fill locate child views with findViewById, so they must not
     * collide with other ids in the same row, such as the inherited NOTE_IV_ID or STAR_IV_ID.
     */
    public static int ICON_IV_ID = 11002;
    public static int NAME_TV_ID = 11003;
    public static int TITLE_TV_ID = 11004;
    public static int SUBTITLE_TV_ID = 11005;

    /**
     * Raw sizes that go through EPUtility.DP before use; with ROW_HEIGHT 75 and IMG_PADDING 5 the
     * image height is 75 - 10 = 65.
     */
    protected static int ROW_HEIGHT = 75;
    protected static int IMG_PADDING = 5;
    public static int nTitlePadding = EPUtility.DP(3);
    /**
     * Height-to-width ratio of the portrait: getImageWidth divides the height by it, so 65 /
     * 1.1667 gives about 55.7.
     */
    protected static float IMG_ASPECT = (float) 1.166666666;

    protected SpeakerItemView(Context context, EPListItemHandler listItemHandler, boolean bListPadding, boolean bStar, boolean bNote, boolean bBlocked, boolean bMsg, boolean bNewMsg)
    {
        super(context, listItemHandler, bListPadding, bStar, false,  false, bNote, bMsg, bBlocked, bNewMsg);
    }

    @Override
    protected int getImageWidth()
    {
        // The int cast truncates rather than rounds, so 55.7 becomes 55.
        return (int)(getImageHeight() / IMG_ASPECT);
    }

    protected int getImageHeight()
    {
        return ROW_HEIGHT - IMG_PADDING * 2;
    }

    @Override
    protected int getRowHeight()
    {
        return ROW_HEIGHT;
    }

    /**
     * Image name shared by every speaker row. It is set on first use and never recomputed, so a
     * later change to EP_BACKGROUND_COLOR has no effect on it.
     */
    private static String defaultSpeakerImgStr = null;

    /**
     * Synchronized so two threads building rows at once cannot both run the first-use branch.
     * Color.parseColor throws IllegalArgumentException if the background define is not a colour
     * string it accepts.
     */
    protected synchronized static String getDefaultImage()
    {
        if(defaultSpeakerImgStr == null)
        {
            defaultSpeakerImgStr = "default_speaker_w";
            // Only an exact white background switches the name; any other colour, near-white
            // included, keeps the first choice.
            if (Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR) == Color.WHITE)
                defaultSpeakerImgStr = "default_speaker";
        }
        return defaultSpeakerImgStr;
    }

    @Override
    protected RelativeLayout getImageLayout(Context context)
    {
        // The outer RelativeLayout, the inner LinearLayout and the image all get the same size, so
        // the CENTER_CROP image fills the box and the crop trims pictures whose ratio differs.
        int img_width = EPUtility.DP(getImageWidth());
        int img_height = EPUtility.DP(getImageHeight());
        RelativeLayout icon_rl = new RelativeLayout(context);
        icon_rl.setGravity(Gravity.CENTER);
        icon_rl.setLayoutParams(new LinearLayout.LayoutParams(img_width, img_height));

        LinearLayout picContainer = new LinearLayout(context);
        picContainer.setLayoutParams(new RelativeLayout.LayoutParams(img_width, img_height));
        picContainer.setGravity(Gravity.CENTER);
        icon_rl.addView(picContainer);

        // Built with the default image name and tagged ICON_IV_ID so both fill paths can later
        // call loadImage with the speaker's own picture.
        EPImageView default_icon = new EPImageView(context, getDefaultImage(), this);
        default_icon.setId(ICON_IV_ID);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(img_width, img_height);
        default_icon.setLayoutParams(lp);
        default_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picContainer.addView(default_icon);

        return icon_rl;
    }

    /**
     * Caches the row's child views so binding a recycled row skips repeated lookups; a field stays
     * null when the row has no view with that id.
     */
    public static class ViewHolder extends EPBaseItemView.ViewHolder
    {
        EPImageView iconIv;
        TextView nameTv;
        TextView titleTv;
        TextView subtitleTv;

        ImageView noteIv;
        ImageView starIv;
        ImageView msgIv;
        ImageView newMsgIv;
        ImageView blockedIv;

        public void fill(Context context, String sItemId, SpeakerData speaker_data)
        {
            nameTv.setText(speaker_data.GetFirstName() + " " + speaker_data.GetLastName());
            titleTv.setText(speaker_data.GetTitle());
            subtitleTv.setText(speaker_data.GetOrg());

            // Object.toString starts with the class name by default, so inside a speaker or
            // attendee detail screen this block is skipped. There the note, star, message and
            // blocked icons keep whatever visibility they already had.
            if(context.toString().indexOf("SpeakerDetailActivity") == -1 && context.toString().indexOf("AttendeeDetailActivity") == -1)
            {
                UserProfile userProfile = App.data().getUserProfile();
                UserProfileItem item = userProfile.GetItem(sItemId,"note",speaker_data.GetId());
                // The note icon appears only when a note item exists and has a non-empty value; a
                // saved empty note counts as no note.
                if (item!=null && !item.GetVal().equals(""))
                {
                    noteIv.setVisibility(View.VISIBLE);
                }
                else
                {
                    noteIv.setVisibility(View.INVISIBLE);

                }
                if(userProfile.ItemExists(sItemId,"like",speaker_data.GetId()))
                {
                    starIv.setVisibility(View.VISIBLE);
                }
                else
                {
                    starIv.setVisibility(View.INVISIBLE);

                }
                // Both message icons and the blocked icon are reset before the checks below.
                // Without this, a recycled row would keep the icon state of the previous speaker.
                msgIv.setVisibility(View.INVISIBLE);
                newMsgIv.setVisibility(View.INVISIBLE);
                if (blockedIv != null)
                    blockedIv.setVisibility(View.INVISIBLE);
                //if the view item has an uid show the message info too
                if(speaker_data.GetUpId() != null && speaker_data.GetUpId().length() > 0) {
                    if (!userProfile.IsMyId(speaker_data.GetUpId())) {
                        if (userProfile.ItemExists("message", "from", speaker_data.GetUpId())) {
                            // A new-message flag takes precedence over an older one, so at most
                            // one of the two message icons shows.
                            if (userProfile.ItemExistsWithPerm("nfrom", "message", "from", speaker_data.GetUpId())) {
                                newMsgIv.setVisibility(View.VISIBLE);
                            } else if (userProfile.ItemExistsWithPerm("ofrom", "message", "from", speaker_data.GetUpId()))
                                msgIv.setVisibility(View.VISIBLE);
                        }

                        if (UserProfileHelper.isUserBlocked(userProfile, speaker_data.GetUpId()))
                            blockedIv.setVisibility(View.VISIBLE);
                        else
                            blockedIv.setVisibility(View.INVISIBLE);
                    }
                }
            }

            //Load the userpic image
                if (iconIv != null) {
                    iconIv.setVisibility(View.VISIBLE);
                    iconIv.loadImage(speaker_data.GetImage());

                }
        }

        /**
         * Both constructors look up the same ids; this one fixes the view type to SPEAKER, and the
         * other lets a caller supply a different type.
         */
        public ViewHolder(View convertView)
        {
            super(convertView, EPItemViews.TYPE.SPEAKER);
            iconIv = convertView.findViewById(ICON_IV_ID);
            nameTv = convertView.findViewById(NAME_TV_ID);
            titleTv = convertView.findViewById(TITLE_TV_ID);
            subtitleTv = convertView.findViewById(SUBTITLE_TV_ID);
            noteIv = convertView.findViewById(NOTE_IV_ID);
            starIv = convertView.findViewById(STAR_IV_ID);
            msgIv = convertView.findViewById(MSG_IV_ID);
            newMsgIv = convertView.findViewById(NEWMSG_IV_ID);
            blockedIv = convertView.findViewById(BLOCKED_IV_ID);
        }

        public ViewHolder(View convertView, EPItemViews.TYPE viewType)
        {
            super(convertView, viewType);
            iconIv = convertView.findViewById(ICON_IV_ID);
            nameTv = convertView.findViewById(NAME_TV_ID);
            titleTv = convertView.findViewById(TITLE_TV_ID);
            subtitleTv = convertView.findViewById(SUBTITLE_TV_ID);
            noteIv = convertView.findViewById(NOTE_IV_ID);
            starIv = convertView.findViewById(STAR_IV_ID);
            msgIv = convertView.findViewById(MSG_IV_ID);
            newMsgIv = convertView.findViewById(NEWMSG_IV_ID);
            blockedIv = convertView.findViewById(BLOCKED_IV_ID);
        }

        /**
         * A row is reused only when its tag is a ViewHolder, and the cast then assumes the view is
         * a SpeakerItemView. A new row gets list padding, star and note enabled, and the
         * constructor's bBlocked and bNewMsg arguments follow bMsgWidget.
         */
        public static SpeakerItemView createView(Context context, View convertView, boolean bMsgWidget) {
            SpeakerItemView v;
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                v = new SpeakerItemView(context, null, true, true, true, bMsgWidget, true,bMsgWidget);
                v.setTag(new ViewHolder(v));
            } else
                v = (SpeakerItemView) convertView;

            return v;
        }
    }


    @Override
    public void fill(Context context, Bundle data)
    {
        // Bundle.getString returns null and getBoolean returns false for a missing key, so absent
        // flags hide their icons.
        String sFirstName = data.getString("firstname");
        String sLastName = data.getString("lastname");
        String sTitle = data.getString("title");
        String sSubtitle = data.getString("subtitle");
        String sImage = data.getString("image");
        boolean bStar = data.getBoolean("like");
        boolean bNote = data.getBoolean("note");
        boolean bNewMsg = data.getBoolean("newmsg");
        boolean bMsg = data.getBoolean("msg");
        boolean bBlocked = data.getBoolean("blocked");

        setTextById(NAME_TV_ID, sFirstName + " " + sLastName);
        setTextById(TITLE_TV_ID, sTitle);
        setTextById(SUBTITLE_TV_ID, sSubtitle);
        // The flags are inverted because these helpers take whether to hide. Star and note go
        // through the invisible helper, and the message and blocked icons go through the gone
        // helper.
        setIconInvisibleById(STAR_IV_ID, !bStar);
        setIconInvisibleById(NOTE_IV_ID, !bNote);
        setIconGoneById(NEWMSG_IV_ID, !bNewMsg);
        setIconGoneById(MSG_IV_ID, !bMsg);
        setIconGoneById(BLOCKED_IV_ID, !bBlocked);

        EPImageView img = findViewById(ICON_IV_ID);
        if(img != null)
        {
            img.setVisibility(View.VISIBLE);
            img.loadImage(sImage);
        }
    }


    @Override
    protected LinearLayout getTextLayout(Context context)
    {
        // The text inset matches the image padding, so text starts the same distance from the
        // portrait as the portrait is from the row edge.
        int textPadding = EPUtility.DP(IMG_PADDING);

        LinearLayout text_layout = new LinearLayout(context);
        text_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        text_layout.setOrientation(LinearLayout.VERTICAL);
        text_layout.setGravity(Gravity.START);

        TextView name_tv = new TextView(context);
        name_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        name_tv.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
        name_tv.setId(NAME_TV_ID);
        name_tv.setBackgroundColor(Color.TRANSPARENT);
        name_tv.setSingleLine();
        // Pinned to the top with font padding removed, so the name's first line sits flush with
        // the row top.
        name_tv.setGravity(Gravity.TOP);
        name_tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name_tv.setPaddingRelative(textPadding, 0, 0, 0);
        name_tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        name_tv.setIncludeFontPadding(false);
        text_layout.addView(name_tv);

        TextView title_tv = new TextView(context);
        title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title_tv.setTextColor(Color.GRAY);
        title_tv.setId(TITLE_TV_ID);
        title_tv.setSingleLine();
        title_tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title_tv.setPaddingRelative(textPadding, nTitlePadding, 0, 0);
        // Weight 1 against 0 on the other two lets the title take all spare height between name
        // and subtitle, which pushes the subtitle to the bottom.
        title_tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        text_layout.addView(title_tv);

        TextView subtitle_tv = new TextView(context);
        subtitle_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subtitle_tv.setTextColor(Color.GRAY);
        subtitle_tv.setId(SUBTITLE_TV_ID);
        subtitle_tv.setSingleLine();
        subtitle_tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        subtitle_tv.setPaddingRelative(textPadding, nTitlePadding, 0, 0);
        subtitle_tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        subtitle_tv.setGravity(Gravity.BOTTOM);
        text_layout.addView(subtitle_tv);

        return text_layout;
    }

    @Override
    public int getLeftIconPad()
    {
        // With list padding the start gap equals the image padding; otherwise it comes from the
        // StandardStartPadding dimension, which getDimension returns in pixels and the cast
        // truncates.
        return bListPadding ? EPUtility.DP(IMG_PADDING) : (int)getContext().getResources().getDimension(R.dimen.StandardStartPadding);
    }
}
