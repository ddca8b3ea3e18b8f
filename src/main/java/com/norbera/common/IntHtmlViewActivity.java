/*
 * Displays one media record whose description is HTML, taken from a media table, with handout
 * actions and navigation through a list of sibling records. Intent extras choose the record, the
 * table and the sibling ID list. BeforeActivityCreated loads the record into mMediaData.
 * NumDefinesListViewItems sets the flags that decide which rows exist, and DefinesListViewItemView
 * maps each position to a category banner, handout bar, read-full-article row or description
 * WebView. The previous/next buttons and StayOnPage links reload mMediaData in place and notify
 * the adapter to rebuild the rows, instead of starting a new activity.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesCategoryBannerView;
import com.norbera.common.Defines.DefinesHandoutButton;
import com.norbera.common.Defines.DefinesHandoutView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesRightLeftButtonView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.WebUtil;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class IntHtmlViewActivity extends BaseDetailActivity
	implements DefinesListView.DefinesListViewHandler, DefinesHandoutView.DefinesHandoutViewHandler, DefinesRightLeftButtonView.DefinesRightLeftButtonHandler  {
    private static final String TAG = "IntHtmlViewActivity";

	private DefinesListView mDefinesListView;
	private BaseAdapter mListViewAdapter;

	private DefinesHandoutView mHandoutView;
	private View mRightLeftButtonView;

	/**
	 * Defaults to "mediaext" and is replaced only when the "table" extra is non-null. It names the
	 * table for data lookups and for like and note entries in the user profile.
	 */
	protected String mTable = "mediaext";
	protected WebView mWebView;

    private MediaData mMediaData = new MediaData();
    private MediaTable mMediaTable;
    private ArrayList<TableData> mMediaDataList = new ArrayList<TableData>();
    protected ArrayList<String> mOrigStrings = new ArrayList<String>();
    protected ArrayList<String> mReplStrings = new ArrayList<String>();

    private boolean bDownloaded = false;
    private boolean bAuth = false;

    private boolean bPost = false;
	/**
	 * Sibling record IDs in display order. The left and right buttons step through this list with
	 * wrap-around, and the description row shows those buttons only when the list is non-empty.
	 */
	private ArrayList<String> mIdList;
	private String uid = "";
	private String title = "";
	private String mDesc = "";
	/**
	 * Kept parallel to mIdList, one entry per ID at the same index. The navigation handlers write
	 * to it by position, so its size must match mIdList.
	 */
	private ArrayList<Boolean> mIdViewedList = new ArrayList<>();

	/**
	 * These three flags are recomputed in NumDefinesListViewItems and read when rows are built and
	 * clicked, so the row layout always follows the most recent count.
	 */
	private boolean bHandout = true;
	private boolean bDisplayCategory = false;
	private boolean bReadFullArticle = false;

	private String mCategoryName = "";
	private DefinesCategoryBannerView mCategoryBannerView;
	private int mCategoryColor = 0;

	@Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
		mCategoryColor = App.data().defines().BANNER_COLOR;
    	// A missing extras bundle throws inside this block and is only logged, leaving the field
    	// defaults in place.
    	try {
	        Bundle extras = getIntent().getExtras();
	        uid = extras.getString("uid");
	        if (extras.getString("table") != null)
	        	mTable = extras.getString("table");
	        mIdList = extras.getStringArrayList("idList");
	        bPost = extras.getBoolean("bPost");
	        title = extras.getString("title");
	        searchTerm = extras.getString("searchTerm");
	        mDesc = extras.getString("desc");
    	} catch (Exception e) {
    		LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
    	}

    	for (int i = 0; i < 30; ++i)
    		mMediaDataList.add(new MediaData());

        // The starting record counts as viewed; every other ID is checked against the user
        // profile's "viewed" list for this table.
        if (mIdList != null && mIdList.size() > 0) {
    		UserProfile up = App.data().getUserProfile();
        	for (int i = 0; i < mIdList.size(); ++i) {
        		if (mIdList.get(i).equals(uid))
        			mIdViewedList.add(i, true);
        		else
                	mIdViewedList.add(i, up.ItemExists(mTable, "viewed", mIdList.get(i)));
        	}
        }

        // Only the main record data is loaded here. If the table lookup fails, mMediaData stays
        // empty and the activity still proceeds, because this method returns true either way.
        mMediaTable = (MediaTable) App.data().getTable(mTable);
        if (mMediaTable != null)
        	mMediaTable.GetTableDataMainOnly(uid, mMediaData);
        else
        	LogUtil.e(TAG, "Invalid media table fetched: "+mTable); 

        return true;
    }

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected boolean HasHandler() {
		return ShowTitleBar();
	}

	@Override
	protected View BuildView() {
        // A description passed in the extras wins over the stored one; otherwise the stored
        // description is used, with "" when it is null.
        String desc = (mDesc != null && mDesc.length() > 0) ? mDesc : (mMediaData.GetDesc() != null) ? mMediaData.GetDesc() : "";

        if (ShowTitleBar()) {
            // Returns null whenever the description allows a header, which includes an empty
            // description. The full-screen WebView below is built only for descriptions marked
            // NoHeader.
            if (DisplayHeader(desc))
                return null;
        }

        if (DisplayHeader(desc))
            return null;

        App.data().getDefine("ROOT_DOMAIN");
        String content = DoStringReplacements(desc, true);

        mWebView = CreateWebView();
        mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
        // In debug builds, the final HTML after replacements is also written to the app-private
        // file IntHtmlDebug.html for inspection.
        if (App.data().defines().EP_DEBUG) {
        	try {
                FileOutputStream output = openFileOutput("IntHtmlDebug.html", Context.MODE_PRIVATE);
                output.write(content.getBytes());
                output.close();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }

        RelativeLayout item = new RelativeLayout(this);
        item.addView(mWebView);
        
		return item;
	}

	@Override
	protected DefinesView SetHandler(DefinesView defines_view) {
		DefinesLinearView defines_linear_view = new DefinesLinearView(false);

		if (ShowTitleBar()) {
			mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
			mDefinesTitleButtonHeaderView.SetTitle(title);
			defines_linear_view.AddDefinesView(mDefinesTitleButtonHeaderView);
		}

		mDefinesListView = new DefinesListView();
		mDefinesListView.SetHandler(this);
		defines_linear_view.AddDefinesView(mDefinesListView);

		return defines_linear_view;
	}

	// DefinesListViewHandler
	@Override
	public View DefinesListViewItemView(View convert_view, ViewGroup parent, int position) {
		Context context = getBaseContext();
		// 100 marks a row as absent, because the list never has more than four rows. Base layout
		// with a category is banner 0, handout 1, article 2, description 3; without a category it
		// is handout 0, article 1, description 2. Each missing row shifts the rows below it up by
		// one. For example, with no category, a handout and no URL, the handout is row 0 and the
		// description is row 1.
		int fullArticleIndex = 100;
		int categoryBannerIndex = 0;
		int descriptionIndex = 2;
		int handoutIndex = 100;

		if (bDisplayCategory) {
			categoryBannerIndex = 0;
			handoutIndex = 1;
			fullArticleIndex = 2;
			descriptionIndex = 3;
		} else {
			categoryBannerIndex = 100;
			handoutIndex = 0;
			fullArticleIndex = 1;
			descriptionIndex = 2;
        }

		if (!bHandout) {
			fullArticleIndex = fullArticleIndex - 1;
			handoutIndex = 100;
			descriptionIndex = descriptionIndex - 1;
		}

		if (!bReadFullArticle) {
			descriptionIndex = descriptionIndex - 1;
			fullArticleIndex = 100;
		}

		int position_index = position;

		if (position_index == categoryBannerIndex) {
			mCategoryBannerView = new DefinesCategoryBannerView(mCategoryName, mCategoryColor, "#FFFFFF");
			return mCategoryBannerView.BuildView(IntHtmlViewActivity.this);
		} else if (position_index == handoutIndex) {
			mHandoutView = new DefinesHandoutView(this);
			int padding = EPUtility.DP(5.0f);
			mHandoutView.setPaddingRelative(0, padding, 0, padding);

			String notes = UserProfileHelper.noteGet(mTable, uid);

			// The share button appears only when the define is exactly "true". Notes and like each
			// add a button whose state argument is 1 when a note exists or the item is liked, and
			// 0 otherwise.
			if (App.data().getDefine("SHARE_HANDOUT_OPTION_ENABLED").equals("true"))
				mHandoutView.AddShare(true, position_index);

			if (!App.data().defines().EP_HIDE_ALL_NOTE_HANDOUTS) {
				if (notes.equals("")) // No Note
					mHandoutView.AddNotes(true, 0);
				else // Yes Note
					mHandoutView.AddNotes(true, 1);
			}

			if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS) {
				if (UserProfileHelper.itemExists(mTable, "like", uid))
					mHandoutView.AddLike(true, 1);
				else
					mHandoutView.AddLike(true, 0);
			}

			return mHandoutView.BuildView(context);
		} else if (position_index == fullArticleIndex) { // Read Full Article
			// Recomputed on every rebuild. The item counts as downloaded only when the download
			// library has an entry for its URL and that entry is marked local.
			bDownloaded = false;
    		DownloadLibraryItem item = App.data().getDownloadLibraryManager().getDownloadLibrary().GetItem(mMediaData.GetURL());
    		if (item != null) {
    			if (item.GetLocal())
    				bDownloaded = true;
    		}

			bAuth = false;
    		String stop = mMediaData.GetStop();
    		String current = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

    		// An empty stop date leaves bAuth false. Otherwise bAuth is true when CompareDate2 of
    		// today's date against the stop date returns zero or less.
    		if (stop.length() > 0) {
    			if (EPUtility.CompareDate2(current, stop) <= 0)
    				bAuth = true;
    		}

			String caption = EPUtility.CaptionOverride("EP_CAPTION_READ_FULL", EPLocal.getString(485));
			View itemView = NorbeRaViewFactory.CreateMediaIntHtmlItemView2(context, mMediaData.GetType(), caption, "", "icon_paper", bAuth, bDownloaded);

			return itemView;
		} else if (position_index == descriptionIndex) {
			// Uses the same source rule as BuildView. After navigation mDesc is null, so the newly
			// loaded record's description is shown.
			String desc = (mDesc != null && mDesc.length() > 0) ? mDesc : (mMediaData.GetDesc() != null) ? mMediaData.GetDesc() : "";
	        String content = DoStringReplacements(desc, true);

	        RelativeLayout item = new RelativeLayout(context);

			App.data().getDefine("ROOT_DOMAIN");

	        mWebView = CreateWebView();
	        mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
	        item.addView(mWebView);

			// The previous/next buttons are overlaid on the WebView inside the same
			// RelativeLayout, with 110 top padding and background color 0.
			if (mIdList != null && mIdList.size() > 0) {
				DefinesRightLeftButtonView buttons = new DefinesRightLeftButtonView(this);
				buttons.SetButtonTopPadding(110);
				buttons.SetBackgroundColor(0);
				mRightLeftButtonView = buttons.BuildView(context);

				item.addView(mRightLeftButtonView);
			}

			return item;
		}

		return null;
	}

    /**
     * Every row rebuild and BuildView creates a fresh WebView and stores it in mWebView. The
     * client sends link taps to WebViewOnClick and finished loads to PageFinished. Caching is off,
     * so each load renders the given content again.
     */
    protected WebView CreateWebView()
    {
		WebView webview = new WebView(this);

		WebSettings webSettings = webview.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath("" + getApplicationInfo().dataDir + "/databases/");

        webSettings.setJavaScriptEnabled(true);

		webSettings.setAllowFileAccess(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setDomStorageEnabled(true);

	    webview.setWebChromeClient(new WebChromeClient());

        webview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		webview.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onLoadResource(WebView view, String url) {
	            LogUtil.i(TAG, "onLoadResource("+url+")");
	        }

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            return WebViewOnClick(view, url);
             }

        	@Override
        	public void onPageFinished(WebView view, final String url) {
        		PageFinished(view, url);
        	}

	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	        {
	            LogUtil.e(TAG, "WebViewError: " + description);
	        }
		});

		return webview;
	}

    public void PageFinished(final WebView view, final String url)
    {
		// Highlight Search Terms
        if (searchTerm != null && searchTerm.length() > 0) {
        	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String javascript = WebUtil.SplitSearchTermsAndHighlightJs(searchTerm, "false");
					if (javascript.length() > 0) {
						runOnUiThread(new EvaluateJavascriptRunnableWebView(mWebView, javascript));
					}
				}
	       	}, 1000);
        }
    }

    public boolean WebViewOnClick(WebView view, String in_url)
    {
		String url = in_url;

        // If decoding fails, the URL is used undecoded.
        try {
	    	url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
    		LogUtil.e("EPWebView2", e.getLocalizedMessage());
        } catch (Exception e) {
    		LogUtil.e("EPWebView2", e.getLocalizedMessage());
        }

        if (EPUtility.IsURN(url)) {
            String[] sub_extra = new String[1];

        	if (NorbeRaLaunchFactory.URN_IsMedia(url, sub_extra)) {
        		MediaData media = new MediaData();
        		mMediaTable = (MediaTable) App.data().getTable(mTable);
        		if (mMediaTable.GetTableData(sub_extra[0], media)) {
        			if (media.GetType().equals("int/html")) {
        				// The StayOnPage marker is checked on the current record's description,
        				// not the linked one. When it is present and the target is int/html, the
        				// target is loaded into this screen and the link is consumed.
        				if (mMediaData.GetDesc().contains(" content=\"StayOnPage\">")) {
        					uid = sub_extra[0];
        					mDesc = null;
        					mMediaTable.GetTableData(uid, mMediaData);	            	
        			        GetListViewAdapter().notifyDataSetChanged();
        					return true;
        				}
        			}
				}
    		}
		} else {
			// For tel: and mailto: the launcher's result is returned directly, so a false result
			// lets the WebView handle the URL itself.
			if (url.startsWith("tel:")) {
    			return NorbeRaLaunchFactory.LaunchPhone(this, url);
    		} else if (url.startsWith("mailto:")) {
    			return NorbeRaLaunchFactory.LaunchEmail(this, url);
    		}
        }

		// Every other link is handed to the URN launcher and reported as handled. If launching
		// fails, the generic error URN is launched instead.
		if (!NorbeRaLaunchFactory.LaunchURN(this, url, null))
			NorbeRaLaunchFactory.LaunchURN(this, "urn:norbera:all:urn_error::", null);

		return true;
	}

	@Override
	public int NumDefinesListViewItems() {
    	// A category banner is shown only when the record has exactly one meta ID, and that ID
    	// becomes the banner text.
    	bDisplayCategory = false;

		ArrayList<String> metaIds = new ArrayList<String>();

    	if (mMediaData.GetMetaId1(metaIds) && metaIds.size() == 1) {
        	String color_hex = EPUtility.getTrackColor(metaIds.get(0));

        	bDisplayCategory = true;
        	mCategoryName = metaIds.get(0);
        	if (color_hex == null || color_hex.length() == 0)
        		color_hex = "#" + App.data().getDefine("BANNER_COLOR");
    	}

		// Whether the handout row exists is decided from the stored description, not from the desc
		// extra.
		bHandout = DisplayHeader(mMediaData.GetDesc());

		int count = 0;

		// Desc - has to be in there
		count = 4;

		// Read Full Article
		if (mMediaData.GetURL() == null || mMediaData.GetURL().equals(""))
			bReadFullArticle = false;
		else
			bReadFullArticle = true;

		if (!bReadFullArticle)
			count = count - 1;

		if (!bDisplayCategory)
			count = count - 1;

		if (!bHandout)
			count = count - 1;

		return count;
	}

	@Override
	public void DefinesListViewOnItemClick(View v, int position) {
		int position_index = position;

		// Only the read-full-article row responds to taps. Without a PDF viewer and with the
		// internal viewer define not set to "true", the user is sent to the marketplace for the
		// recommended app. Otherwise the item is launched, and the type int/pdf is passed as plain
		// pdf.
		if (bReadFullArticle) {
			// These positions match fullArticleIndex. With bHandout false, the article row moves
			// up one.
			if (position_index == (bDisplayCategory ? 1 : 0) + (bHandout ? 1 : 0)) {
				if (!NorbeRaLaunchFactory.IsPdfCapable(this) && !App.data().getDefine("EP_INT_PDF_VIEWER_ANDROID").equals("true"))
					NorbeRaLaunchFactory.LaunchMarketplace(this, App.data().getDefine("EP_PDF_REC_NAME"), App.data().getDefine("EP_PDF_REC_PACKAGE"));
				else {
            		String type = mMediaData.GetType();
            		if (type.equals("int/pdf"))
            			type = "pdf";
            		NorbeRaLaunchFactory.LaunchMediaItem(this, type, mMediaData.GetName(), mMediaData.GetDesc(), mMediaData.GetURL(), mMediaData.GetId(), bPost, "");
				}
			}
		}
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View v, int position) {
		return true;
	}

	// DefinesListViewHandler
	@Override
	public BaseAdapter GetListViewAdapter() {
		if (mListViewAdapter == null)
			mListViewAdapter = new CustomViewAdapter(this);

		return mListViewAdapter;
	}

	@Override
	public void CallDidYouKnow(Context context, int index) {
		// default blank
	}

	public boolean DisplayHeader(String desc) {
    	// Accepts the NoHeader marker with either double or single quotes. A null description
    	// counts as no header.
    	return (desc != null && !desc.contains("content=\"NoHeader\">") && !desc.contains("content='NoHeader'>"));
	}

	protected boolean ShowTitleBar()
    {
    	return true;
    }

	@Override
	protected boolean blockManifestUpdatePrompt()
	{
		return true;
	}

	protected Object getJsInterface()
    {
    	return null;
    }

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		return true;
	}

	@Override
    public int onHandoutButtonClick(String type, int position_index, int ret)
    {
	    // Notes and share always return 0. Like returns the toggled state from
	    // OnHandoutButtonClickLike.
	    if (type.equals("notes")) {
			NorbeRaLaunchFactory.LaunchNotesActivity(this, mTable, "note", uid);
	    }
	    else if (type.equals("like")) {
			return OnHandoutButtonClickLike(position_index, ret);
	    }
	    else if (type.equals("share")) {
	    	if (isOnline ()) {
		    	// When the record has no URL, a share URN built from the record ID is shared
		    	// instead, with the title as the subject.
		    	String url = (mMediaData.GetURL().equals("")) ? "urn:norbera:all:share:IntHtml:" + mMediaData.GetId() : mMediaData.GetURL();
		    	Bundle extras = new Bundle();
		    	extras.putString("subject", title);

		    	NorbeRaLaunchFactory.LaunchShareActivity(this, url, extras);
	    	}
    	}

        return 0;
    }

	private boolean isOnline() {
		// When offline, a dismiss-only dialog is shown and false is returned, so callers skip the
		// online action.
		if (!ConnectivityUtil.isOnline ()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());

			builder.setMessage(EPLocal.getString(74))
			  .setCancelable(false)
			  .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
			      dialog.dismiss();
			   }
			  });

			AlertDialog alert = builder.create();
			alert.show();

			return false;
		} else
			return true;
	}

	public int OnHandoutButtonClickLike(int position_index, int ret)
	{
        // Toggles the like for the current uid and returns the new state, 1 when liked and 0 when
        // not. The incoming ret value is always overwritten.
        if (!UserProfileHelper.itemExists(mTable, "like", uid)) {
        	UserProfileHelper.itemAdd(this, mTable, "like", uid);
        	ret = 1;
        }
        else {
        	UserProfileHelper.itemRemove(mTable, "like", uid);
        	ret = 0;
        }

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the rows re-reads the note and like state, so changes made in the notes
		// screen appear on return.
		GetListViewAdapter().notifyDataSetChanged();
	}

	@Override
	public void OnLeftButtonClick() {
		int position = 0;

		// Finds the current record in mIdList and picks the one before it, wrapping to the last.
		// For example, with [a, b, c] and current a, uid becomes c and position 2. If the current
		// ID is missing, uid is unchanged and position stays 0.
		if (mIdList != null && mIdList.size() > 0) {
			for (int i = 0; i < mIdList.size(); ++i) {
				if (mIdList.get(i).equals(mMediaData.GetId())) {
					if (i > 0) {
						uid = mIdList.get(i - 1);	
						position = i - 1;
					} else {
						uid = mIdList.get(mIdList.size() - 1);
						position = mIdList.size() - 1;
					}
				}
			}
		}

		MarkViewed();

		if (mIdViewedList.size() > 0)
			mIdViewedList.set(position, true);
		// Clearing mDesc makes the rows show the newly loaded record's description instead of the
		// extra passed at launch.
		mDesc = null;

        mMediaTable = (MediaTable) App.data().getTable(mTable);
        mMediaTable.GetTableData(uid, mMediaData);

		UpdateHandout(position);

		GetListViewAdapter().notifyDataSetChanged();
		// Scrolls the list back to the top so the new record starts at its first row.
		mDefinesListView.GetLv().setSelectionAfterHeaderView();
	}

	@Override
	public void OnRightButtonClick() {
		int position = 0;

		// The mirror of OnLeftButtonClick: moves to the next ID and wraps from the last back to
		// index 0. For example, with [a, b, c] and current c, uid becomes a and position 0.
		if (mIdList != null && mIdList.size() > 0) {
			for (int i = 0; i < mIdList.size(); ++i) {
				if (mIdList.get(i).equals(mMediaData.GetId())) {
					if (i < mIdList.size() - 1) {
						uid = mIdList.get(i + 1);
						position = i + 1;
					} else {
						uid = mIdList.get(0);
						position = 0;
					}
				}
			}
		}

		MarkViewed();

		if (mIdViewedList.size() > 0)
			mIdViewedList.set(position, true);
		mDesc = null;

        mMediaTable = (MediaTable) App.data().getTable(mTable);
        mMediaTable.GetTableData(uid, mMediaData);

		UpdateHandout(position);

		GetListViewAdapter().notifyDataSetChanged();
		mDefinesListView.GetLv().setSelectionAfterHeaderView();
	}

	protected void UpdateHandout(int position)
	{
    	// Updates the existing handout buttons for the new uid and sets their index to the list
    	// position. Does nothing until the handout row has been built once.
    	if (mHandoutView != null) {
      		if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS) {
    			DefinesHandoutButton like_button = mHandoutView.GetButton(this, "like");
    			like_button.SetIndex(position);
    			like_button.SetEnabled(UserProfileHelper.itemExists(mTable, "like", uid));
    		}

            if (!App.data().defines().EP_HIDE_ALL_NOTE_HANDOUTS) {
            	String notes = UserProfileHelper.noteGet(mTable, uid);
    			DefinesHandoutButton notes_button = mHandoutView.GetButton(this, "notes");
    			notes_button.SetIndex(position);
    			if (notes.equals(""))
    				notes_button.SetEnabled(false);
    			else
    				notes_button.SetEnabled(true);
            }
    	}
	}

	protected String DoStringReplacements(String in_content, boolean style)
	{
		if (in_content == null)
			return "";

		String content = in_content;

        mOrigStrings.add("##RES_IMG_PATH##");
        mReplStrings.add("file:///android_asset/images");

		mOrigStrings.add("##MODAL##");
		mReplStrings.add("false");

    	content = (style) ? StringUtils.replaceEach(content, mOrigStrings.toArray(new String[0]), mReplStrings.toArray(new String[0])) : content;

        return content;
	}

	@Override
	protected String GetTable() {
		return mTable;
	}

	@Override
	protected String GetUid() {
		return uid;
	}
}
