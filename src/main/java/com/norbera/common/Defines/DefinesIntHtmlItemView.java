/*
 * Builds and fills a list cell with an icon, a two-line title, a one-line subtitle and small note,
 * star, lock and disclosure images. Setters only store state in fields. BuildView creates an empty
 * cell whose parts carry the fixed ids below, and BuildViewFromTags later finds those parts by id
 * and writes the stored state into them, so one built cell can be filled for different items. The
 * icon is loaded through DefinesImageView with this object passed along, and the download
 * callbacks refresh the icon view that was last filled.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.ImageReceiver;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

public class DefinesIntHtmlItemView extends DefinesView implements DownloadLibraryItem.DownloadLibraryHandler, ImageReceiver.ImageReceivedCallback {
    private static final String TAG = "DefinesIntHtmlItemView";

    private boolean bDownloaded = false;
    private boolean bAuth = false;
    private String title = "";
    private String subtitle = "";
    /**
     * Subtitle end padding: the default of 5 is used as raw pixels, while SetSubRightPad converts
     * its argument from dp.
     */
    private int subRightPad = 5;
    private boolean bShowAccessory = true;
    private ImageView iconIv = null;
    private TextView titleTv = null;
    private TextView subtitleTv = null;
    private DownloadLibrary imageLibrary = null;
    private String url = "";
    /**
     * Drawable name for the icon placeholder; FillIconImage uses "default_slide_loading" instead
     * when this is null or empty.
     */
    private String defaultIconImg = "icon_paper";
    private String iconImg = "";
    /**
     * Optional listener for download results; the callbacks forward to it only for this item's own
     * url, and nothing is forwarded while it is null.
     */
    private DownloadLibraryItem.DownloadLibraryHandler handler = null;
    private boolean bNote = false;
    private boolean bLike = false;
    /**
     * View ids given to cell parts in BuildView, used by BuildViewFromTags to find them again in a
     * built cell.
     */
    static final int ICON_NOTE = 100;
    static final int ICON_LIKE = 101;
    static final int ICON_LOCK = 102;
    static final int ICON_IMAGE_VIEW = 103;
    static final int TEXTVIEW_TITLE = 104;
    static final int TEXTVIEW_SUBTITLE = 105;

    /**
     * Acts on the first descendant whose tag matches and does nothing if none does; INVISIBLE
     * keeps the image's space. BuildView tags both the star and the lock "like", so a "like"
     * lookup reaches whichever one findViewWithTag meets first.
     */
    public static void SetMiniIcon(View v, boolean bVisible, String tag) {
        ImageView iv = v.findViewWithTag(tag);
        if (iv != null) {
            if (bVisible) iv.setVisibility(View.VISIBLE);
            else iv.setVisibility(View.INVISIBLE);
        }
    }

    public void SetLike(boolean bLike) {
        this.bLike = bLike;
    }

    public void SetNote(boolean bNote) {
        this.bNote = bNote;
    }

    public void ShowAccessory(boolean bShowAccessory) {
        this.bShowAccessory = bShowAccessory;
    }

    /**
     * Null keeps the previous title; other values are stored trimmed and reach the screen only on
     * the next BuildViewFromTags.
     */
    public void SetTitle(String title) {
        if (title != null) this.title = title.trim();
    }

    public void SetSubtitle(String subtitle) {
        if (subtitle != null) this.subtitle = subtitle.trim();
    }

    private String bgImg = "";

    protected String GetCellBackground() {
        return bgImg;
    }

    public void SetBgImg(String img) {
        bgImg = img;
    }

    /**
     * Sets the stacking order in BuildView: true adds the background before the icon so the icon
     * is drawn over it, false adds it after so it covers the icon.
     */
    private boolean putBackgroundBack = false;

    public void SetBackgroundBack() {
        putBackgroundBack = true;
    }

    public void SetBackgroundFront() {
        putBackgroundBack = false;
    }

    protected void SetDefaultIconImage(Context context, String image) {
        defaultIconImg = image;
    }

    public void SetDownloaded(boolean bDownloaded) {
        this.bDownloaded = bDownloaded;
    }

    public void SetAuth(boolean bAuth) {
        this.bAuth = bAuth;
    }


    /**
     * The argument is in dp and is stored in pixels, e.g. 10 becomes EPUtility.DP(10).
     */
    public void SetSubRightPad(int nSubRightPad) {
        subRightPad = EPUtility.DP(nSubRightPad);
    }


    public void SetIconImage(String img) {
        if (img != null) {
            iconImg = img;
        } else iconImg = "";
    }

    /**
     * Sizes the view to the 70 by 80 dp icon box with 5 dp padding and records url in this.url, so
     * the download callbacks can tell whether an update concerns this item. A failed
     * BuildImageView is only logged, and the view is still returned with minAlpha applied on
     * ImageView's 0 to 255 alpha scale.
     */
    private ImageView FillIconImage(final Context context, ImageView iv, String url, int minAlpha) {
        int sp = EPUtility.DP(5f);
        iv.setMinimumWidth(iconWidth());
        iv.setMinimumHeight(iconHeight());
        iv.setLayoutParams(new LinearLayout.LayoutParams(iconWidth(), iconHeight()));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundColor(Color.TRANSPARENT);

        iv.setPaddingRelative(sp, sp, sp, sp);
        iv.setAdjustViewBounds(true);

        imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();

        this.url = url;

        int dImage = ((defaultIconImg != null) && !defaultIconImg.equals("")) ? FilesUtil.getDrawableResource(defaultIconImg) : FilesUtil.getDrawableResource("default_slide_loading");

        DefinesImageView defIv = new DefinesImageView();
        if (!defIv.BuildImageView(url, iv, true, dImage, null, this, false))
            LogUtil.e(TAG, "BuildImageView Failed " + url);
        iv.setAlpha(minAlpha);

        return iv;
    }

    private int iconHeight() {
        return EPUtility.DP(80f);
    }

    private int iconWidth() {
        return EPUtility.DP(70f);
    }

    private ImageView bgIv = null;

    /**
     * Creates an empty 90 dp high cell; the texts, the icon and the icon visibility are set later
     * by BuildViewFromTags. A RelativeLayout draws its children in the order they are added, so
     * the four small images added first lie beneath everything added after them.
     */
    public View BuildView(Context context) {
        int pad5 = EPUtility.DP(5f);
        int pad10 = EPUtility.DP(10f);
        int pad20 = EPUtility.DP(20f);
        int pad32 = EPUtility.DP(32f);
        int sp = iconHeight();
        int cellHeight = EPUtility.DP(90f);
        int fgColor = Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR);

        RelativeLayout rlCellL = new RelativeLayout(context);

        rlCellL.setBackgroundColor(Color.TRANSPARENT);
        rlCellL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
        rlCellL.setGravity(Gravity.END);

        // The disclosure image gets bShowAccessory where the other three get false, and only the
        // note, star and lock get ids, so only they can be found again later.
        NorbeRaViewFactory.AddAbsoluteBitmap(context, rlCellL, "disclosurebutton@2x", "access", pad10, EPUtility.DP(35), true, pad20, pad20, 255, bShowAccessory);
        NorbeRaViewFactory.AddAbsoluteBitmap(context, rlCellL, "mini_note@2x", "note", pad10, pad10, true, pad20, pad20, 255, false, ICON_NOTE);
        NorbeRaViewFactory.AddAbsoluteBitmap(context, rlCellL, "mini_star@2x", "like", pad32, pad10, true, pad20, pad20, 255, false, ICON_LIKE);
        NorbeRaViewFactory.AddAbsoluteBitmap(context, rlCellL, "mini_lock", "like", EPUtility.DP(40), EPUtility.DP(68), false, EPUtility.DP(14f), EPUtility.DP(14f), 255, false, ICON_LOCK);

        iconIv = new ImageView(context);
        iconIv.setId(ICON_IMAGE_VIEW);

        LinearLayout iconLL = new LinearLayout(context);

        iconLL.setBackgroundColor(Color.TRANSPARENT);
        // The icon column is 80 dp wide (iconHeight), 10 dp wider than the 70 dp icon that is
        // centred in it.
        iconLL.setLayoutParams(new ViewGroup.LayoutParams(sp, cellHeight));
        iconLL.setGravity(Gravity.CENTER);
        iconLL.addView(iconIv);

        if (putBackgroundBack) {
            if (!GetCellBackground().equals("")) {
                bgIv = new ImageView(context);
                bgIv.setImageBitmap(FilesUtil.getBitmap(GetCellBackground()));
                rlCellL.addView(bgIv);
            }

            rlCellL.addView(iconLL);
        } else {
            rlCellL.addView(iconLL);

            if (!GetCellBackground().equals("")) {
                bgIv = new ImageView(context);
                bgIv.setImageBitmap(FilesUtil.getBitmap(GetCellBackground()));
                rlCellL.addView(bgIv);
            }
        }

        LinearLayout innerLL = new LinearLayout(context);
        // A start padding of 80 dp minus 5 dp, i.e. 75 dp, makes the text begin exactly where the
        // centred 70 dp icon ends (5 dp + 70 dp).
        innerLL.setPaddingRelative(sp - pad5, 0, pad5, 0);
        innerLL.setBackgroundColor(Color.TRANSPARENT);
        innerLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
        innerLL.setOrientation(LinearLayout.VERTICAL);
        innerLL.setBackgroundColor(Color.TRANSPARENT);
        innerLL.setGravity(Gravity.CENTER_VERTICAL);

        titleTv = new TextView(context);
        titleTv.setGravity(Gravity.CENTER_VERTICAL);
        // Two fixed lines with an end ellipsis keep every title the same height.
        titleTv.setPaddingRelative(0, pad5, EPUtility.DP(50f), pad5);
        titleTv.setLines(2);
        titleTv.setTextColor(fgColor);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setId(TEXTVIEW_TITLE);

        innerLL.addView(titleTv);

        subtitleTv = new TextView(context);
        subtitleTv.setGravity(Gravity.CENTER_VERTICAL);
        subtitleTv.setPaddingRelative(0, pad5, subRightPad, pad5);
        subtitleTv.setLines(1);
        subtitleTv.setSingleLine();
        subtitleTv.setTextColor(fgColor);
        subtitleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
        // This replaces the foreground colour set just above, so the subtitle is always gray.
        subtitleTv.setTextColor(Color.GRAY);
        subtitleTv.setId(TEXTVIEW_SUBTITLE);

        innerLL.addView(subtitleTv);

        LinearLayout vertLL = new LinearLayout(context);
        vertLL.setOrientation(LinearLayout.HORIZONTAL);
        vertLL.setLayoutParams(new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.MATCH_PARENT));
        vertLL.setBackgroundColor(Color.TRANSPARENT);
        rlCellL.addView(innerLL);
        rlCellL.addView(vertLL);

        LinearLayout mainLL = new LinearLayout(context);
        mainLL.setGravity(Gravity.START);
        mainLL.addView(rlCellL);

        return mainLL;
    }

    /**
     * Any part not found by id is skipped. Each image step catches OutOfMemoryError and other
     * exceptions and only logs them, so one failing part does not stop the rest of the cell from
     * being filled.
     */
    public View BuildViewFromTags(Context context, View cell) {
        // The field is pointed at this cell's view, so download callbacks refresh the icon that
        // is being filled here.
        iconIv = cell.findViewById(ICON_IMAGE_VIEW);

        if (iconIv != null) {
            try {
                // An alpha of 100 out of 255 draws the icon at about 39 percent opacity.
                iconIv = FillIconImage(context, iconIv, iconImg, 100);
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, "OutOfMemoryError: " + e.getLocalizedMessage());
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
            }
        }
        ImageView iv = cell.findViewById(ICON_LIKE);
        if (iv != null) {
            try {
                if (bLike) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    // GONE drops the star from the layout, while the lock below uses INVISIBLE and
                    // keeps its space.
                    iv.setVisibility(View.GONE);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, "OutOfMemoryError: " + e.getLocalizedMessage());
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
            }
        }
        iv = cell.findViewById(ICON_NOTE);
        if (iv != null) {
            try {
                if (bNote) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, "OutOfMemoryError: " + e.getLocalizedMessage());
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
            }
        }
        iv = cell.findViewById(ICON_LOCK);
        if (iv != null) {
            try {
                iv.setAlpha(100);
                if (bAuth) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, "OutOfMemoryError: " + e.getLocalizedMessage());
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
            }
        }
        TextView tv = cell.findViewById(TEXTVIEW_TITLE);

        if (tv != null) {
            tv.setText(title);
        }

        TextView stv = cell.findViewById(TEXTVIEW_SUBTITLE);

        if (stv != null) {
            // The top and bottom padding here are 5 raw pixels where BuildView used 5 dp; the end
            // padding picks up any SetSubRightPad call made after the cell was built.
            stv.setText(subtitle);
            stv.setPaddingRelative(0, 5, subRightPad, 5);
        }

        return cell;
    }

    @Override
    public void DownloadLibraryUpdate(String url) {
        DefinesImageView.DownloadLibraryUpdate(this.url, url, iconIv, imageLibrary, this);
        if (this.url.equals(url)) {
            if (handler != null) handler.DownloadLibraryUpdate(url);
        }
    }

    @Override
    public void DownloadLibraryUpdatePercent(String url, int percent) {

    }

    @Override
    public void DownloadLibraryAuthenticationError(String urlString) {

    }

    @Override
    public void DownloadLibraryFileNotFoundError(String urlString) {

    }

    @Override
    public void DownloadLibraryPermissionError(String urlString) {

    }

    @Override
    public void DownloadLibraryUpdateFailed(String url, final boolean bFileDeleted) {
        // Follows the same pattern as DownloadLibraryUpdate, with the failure also reaching
        // DefinesImageView for the icon view.
        DefinesImageView.DownloadLibraryUpdateFailed(this.url, url, iconIv, 0, imageLibrary, this);

        if (this.url.equals(url)) {
            if (handler != null) handler.DownloadLibraryUpdateFailed(url, bFileDeleted);
        }
    }
}
