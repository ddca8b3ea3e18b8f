/*
 * Presents a list of sharing buttons for the item named by an intent urn and carries out the
 * chosen share. BeforeActivityCreated reads the urn, uses the EP_HIDE_ALL_TWITTER define to decide
 * which rows exist, and parses the urn into the type, activity and value fields the other methods
 * read. Each row is a button tagged with an action word, and onClick routes that tag to the
 * Twitter, LinkedIn or email handler. Twitter builds its text on a background task before opening
 * the tweet composer, and LinkedIn opens a share page URL built from the encoded link and title.
 * Email either composes an HTML message for presentations or builds a favorites urn to launch.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ShareActivity extends NorbeRaDefinesActivity
	implements DefinesListView.DefinesListViewHandler, DefinesImageView.DefinesImageViewHandler, View.OnClickListener
{
	private static final String TAG = "ShareActivity" ;

	protected DefinesListView definesListView = null;
	private BaseAdapter listViewAdapter = null;
	/**
	 * Set in BeforeActivityCreated; the title and link builders treat it as a urn only when
	 * EPUtility.IsURN accepts it, and otherwise as a media URL to look up.
	 */
	private String      urn = "";

	/**
	 * One-element arrays used as out-parameters for the urn parser, which also fills valueList;
	 * code reading valueList.get(0) needs at least one value there.
	 */
	private String[] activity = new String[1];
	private String[] type = new String[1];
	private ArrayList<String> valueList = new ArrayList<String>();

	/**
	 * Each constant is the list position of that share row, and 100 is a position no row reaches;
	 * NUM_SHARE_TYPES is the row count. BeforeActivityCreated resets all four.
	 */
	private int SHARE_LINKEDIN = 100;
	private int SHARE_TWITTER = 0;
	private int SHARE_EMAIL = 2;
	private int NUM_SHARE_TYPES = 3;

	private String Encode(String val)
	{
		// On an unsupported encoding the error is logged and an empty string is returned in place
		// of the encoded value.
		String ret = "";

		try {
			ret += URLEncoder.encode(val, "utf-8");
		}
		catch(UnsupportedEncodingException exc) {
			LogUtil.e(TAG, "Unsupported encoding: " + exc.getLocalizedMessage());
		}

		return(ret);
	}

	private String GetIcon(int position)
	{
		// With the default layout, row 0 is Twitter and row 2 is email, while row 1 matches no
		// constant and takes the last branch here and in GetText and GetActivity.
		if(position == SHARE_TWITTER)
		{
			return("nav_twitter");
		}
		else
		if(position == SHARE_LINKEDIN)
		{
			return("nav_linkedin");
		}
		else
		if(position == SHARE_EMAIL)
		{
			return("nav_email");
		}
		else
		{
			return("nav_twitter");
		}
	}

	private String GetText(int position)
	{
		if(position == SHARE_TWITTER)
		{
			return("Twitter");
		}
		else
		if(position == SHARE_LINKEDIN)
		{
			return("LinkedIn");
		}
		else
		if(position == SHARE_EMAIL)
		{
			return(EPLocal.getString(35));
		}
		else
		{
			return(EPLocal.getString(275));
		}
	}

	private String GetActivity(int position)
	{
		if(position == SHARE_TWITTER)
		{
			return("tweet");
		}
		else
		if(position == SHARE_LINKEDIN)
		{
			return("linkedIn");
		}
		else
		if(position == SHARE_EMAIL)
		{
			return("email");
		}
		else
		{
			return(EPLocal.getString(275));
		}
	}

	private String CreateLinkEscaped()
	{
		String link = CreateLink(urn);
		return(Encode(link));
	}

	public static String CreateTweetWithLink(String urn)
	{
		String fullLink = CreateLink(urn);
		fullLink += " " + App.data().getDefine("TWITTER_HASH_TAG");
		return(fullLink);
	}

	public static String CreateLink(String urn)
	{
		String link = "";

		if(EPUtility.IsURN(urn))
		{
			String rootDomain = App.data().getDefine("ROOT_DOMAIN");
			String[] type = new String[1];
			String[] activity = new String[1];
			ArrayList<String> valueList = new ArrayList<String>();

			EPUtility.ParseURNForTypeAndActivity(urn, type, activity, valueList);

			link += rootDomain + "appinfo.php?page=";
			// Capitalises the first letter of the parsed activity for the page parameter, so an
			// activity of "session" gives page=Session; this needs a non-empty activity.
			link += activity[0].substring(0, 1).toUpperCase() + activity[0].substring(1);
			link += "&project=";
			link += App.data().getDefine("EP_PROJECT_NAME");
			link += "&id=";
			// The id parameter stays empty when the urn yields no values, and input that is not a
			// urn gives an empty link altogether.
			if(valueList.size() >= 1)
			{
				link += valueList.get(0);
			}
		}

		return(link);
	}

	/**
	 * Builds the large icon URL from the root domain, organisation and project defines.
	 */
	private String CreateImg()
	{
		String img = "";

		img += App.data().getDefine("ROOT_DOMAIN");
		img += "doc/clients/";
		img += App.data().getDefine("EP_ORG_NAME");
		img += "/";
		img += App.data().getDefine("EP_PROJECT_NAME");
		img += "/";
		img += "event_static_images/icon_large.png";

		return(img);
	}

	private String CreateUnEscapedTitle()
	{
		int MAX_TITLE_LEN = 100;

		return(CreateUnEscapedTitle(MAX_TITLE_LEN));
	}

	private String CreateUnEscapedTitle(int MAX_TITLE_LEN)
	{
		String text = "";

		if(EPUtility.IsURN(urn))
		{
			// Presentation ("xpub") titles come from the media table's main record; other types
			// resolve a derived title urn, and only those are capped.
			if(type[0].equals("xpub"))
			{
				MediaTable mediaTable = (MediaTable) App.data().getTable("media");
				MediaData mediaData = new MediaData();
				mediaTable.GetTableDataMainOnly(valueList.get(0), mediaData);
				text = mediaData.GetName();
			}
			else
			{
				String xurn = EPUtility.CreateURN(type[0], "title", valueList.get(0));
				text = NorbeRaLaunchFactory.RetrieveValueFromURN(xurn);

				// With the cap of 100, a 150-character title is cut to its first 99 characters.
				if(text.length() > MAX_TITLE_LEN)
				{
					text = text.substring(0, MAX_TITLE_LEN - 1);
				}
			}
		}

		else
		{
			// For input that is not a urn, a name is returned only when exactly one "mediaext" row
			// has this mediaurl and its data loads; otherwise the empty text is returned.
			MediaTable mediaTable = (MediaTable) App.data().getTable("mediaext");

			if(mediaTable != null)
			{
				ArrayList<String> idList = new ArrayList<String>();
				mediaTable.GetTableSearchId("mediaurl", urn, idList);
				if(idList.size() == 1)
				{
					MediaData mdata = new MediaData();
					if(mediaTable.GetTableData(idList.get(0), mdata))
					{
						return(mdata.GetName());
					}
				}
			}
		}

		return(text);
	}

	private String CreateEscapedTitle()
	{
		return(Encode(CreateUnEscapedTitle()));
	}

	private static String readInputStreamAsString(InputStream in)
		throws IOException
	{
		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Reads one byte at a time until end of stream; toString then decodes the bytes with the
		// platform default charset.
		int result = bis.read();
		while(result != -1) {
			buf.write((byte) result);
			result = bis.read();
		}
		return buf.toString();
	}

	/**
	 * Runs the network lookup off the main thread. onPostExecute then closes the progress dialog
	 * that was opened in twitterButtonPressed and hands the text, with the hashtag, to the tweet composer.
	 */
	private class GetTwitterTinyURL extends AsyncTask <URL, Integer, Long>
	{
		String link = "";

		protected Long doInBackground(URL... urls)
		{
			// Create the full content.

			link = CreateLink(urn);

			// A non-empty link is shortened through the TinyURL API; when no link could be built,
			// a descriptive sentence with the item title is composed instead.
			if(link.length() > 0)
			{
				String tinyurl = "http://tinyurl.com/api-create.php?url=" + link;

				try {
					URL url = new URL(tinyurl);
					URLConnection conn = url.openConnection();
					// Connect and read both time out after five seconds; on either exception the
					// long link is kept and the error is only logged.
					conn.setConnectTimeout(5000);   //set the connection timeout value to 5 seconds (5000 milliseconds)
					conn.setReadTimeout(5000);
					InputStream in = conn.getInputStream();
					if (in != null) {
						String result = readInputStreamAsString(in);
						link = result.substring(7, result.length());
					} else {
						link = "";
					}
				}
				catch(MalformedURLException exc) {
					LogUtil.e(TAG, "MalformedURLException: " + exc.getLocalizedMessage());
				}
				catch(IOException exc) {
					LogUtil.e(TAG, "IOException: " + exc.getLocalizedMessage());
				}
			}
			else
			{
				int hashTagLen = App.data().getDefine("TWITTER_HASH_TAG").length();

				link += EPLocal.getString(170) + " '";
				link += App.data().getDefine("CONFERENCE_NAME") + "' ";
				link += EPLocal.getString(370) + " " + EPLocal.getString(391) + " '";
				link += CreateUnEscapedTitle();

				link += "'";

				// A 150-character text with a 10-character hashtag is cut to 127 characters,
				// trailing spaces are trimmed and "..." added, giving at most 130 characters
				// before onPostExecute appends a space and the hashtag.
				int MAX_TOTAL_LEN = 137;
				if(link.length() > MAX_TOTAL_LEN)
				{
					link = link.substring(0, MAX_TOTAL_LEN - hashTagLen);
					while(link.endsWith(" "))
					{
						link= link.substring(0, link.length() - 1);
					}
					link += "...";
				}

				// Colons are percent-encoded after truncation, so each one adds two characters
				// beyond the length checked above.
				link = link.replace(":", "%3A");

			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
			if(mProgressBar != null)
			{
				mProgressBar.dismiss();
			}
			NorbeRaLaunchFactory.LaunchEPTweetComposerActivity(ShareActivity.this, link + " " + App.data().getDefine("TWITTER_HASH_TAG"));
		}
	}

	private void twitterButtonPressed()
	{
        // The dialog opened here is dismissed in the task's onPostExecute, which checks it for
        // null first.
        CreateProgressBar();
		new GetTwitterTinyURL().execute();
	}

	private void linkedinButtonPressed()
	{
		String linkedInUrl = "http://www.linkedin.com/shareArticle?mini=true";
		linkedInUrl += "&url=";
		linkedInUrl += CreateLinkEscaped();
		linkedInUrl += "&title=";
		// Spaces in the app name are escaped by hand, and the title after the encoded " | "
		// separator is URL-encoded; the same escaped title is reused as the summary.
		linkedInUrl += App.data().getDefine("EP_APP_NAME").replace(" ", "%20");
		linkedInUrl += "%20%7C%20";  // "%20%7C%20" is the encoding for | for use with title. 
		linkedInUrl += CreateEscapedTitle();   // Title encoding ...
		linkedInUrl += "&source=";
		linkedInUrl += "powered%20by%20NorbeRa";
		linkedInUrl += "&summary=";                     // Title encoding
		linkedInUrl += CreateEscapedTitle();  
		linkedInUrl += "&_mSplash=1";
		LogUtil.i(TAG, "Share LinkedIn: " + linkedInUrl);
		NorbeRaLaunchFactory.LaunchWebActivity(ShareActivity.this, linkedInUrl);
	}

	private void emailButtonPressed()
	{
		String curType = type[0];
		// Presentation shares send an HTML mail linking to the current slide and including the
		// note saved for it; every other type goes through the favorites report below.
		if(curType != null && curType.equals("xpub"))
		{
			MediaTable mediaTable = (MediaTable) App.data().getTable("media");
			MediaData mediaData = new MediaData();
			mediaTable.GetTableDataMainOnly(valueList.get(0), mediaData);
			String mediaUrl = mediaData.GetURL();
			String subject = App.data().getDefine("EP_APP_NAME");

			String t_html = "<html><head>\n<style type=\"text/css\">\n</style>\n</head><body>\n";
			t_html += "<h3 style=\"color:#505050;font-style:italic;\">";
			t_html += App.data().getDefine("EP_APP_NAME");
			t_html += " " + EPLocal.getString(110) + " for\n";
			t_html += "<i>" + mediaData.GetName() + "</i>";
			t_html += "</h3>\n";
			// The same slide index feeds the page link and the note lookup, so both refer to one
			// slide.
			int curIndex = SlidesActivity.GetCurIndex(valueList.get(0));
			t_html += "\n\n<p><a href=\"" + mediaUrl + "/index.php?page=" + curIndex + "\">";
			t_html += EPLocal.getString(352) + " " + EPLocal.getString(111);
			t_html += "</a></p><p>\n";
			t_html += NotesViewActivity.GetNote("media", "note", valueList.get(0), String.valueOf(curIndex));
			t_html += "</p><hr style=\"color:#c00;background-color:#c00;height:1px;border:none;\" /><br />\n";
			t_html += "<p align=\"right\"><font color=\"gray\"> " + EPLocal.getString(96)
					+ " <a href=\"http://www.vendor-site.example\">NorbeRa</a></font></p>\n";
			t_html += "</body></html>";

			NorbeRaLaunchFactory.LaunchEmailActivity(ShareActivity.this, "",
					subject, t_html);
		}
		else
		{
			// Take the user to the favorites screen.
			EmailNotes emailNotes = new EmailNotes();

			String[] s_urn = new String[1];
			String[] s_error = new String[1];

	        String conf_name = App.data().getDefine("CONFERENCE_NAME");
	        String favor_title = App.data().getDefine("EP_EMAIL_REPORT_TITLE");
			String favor_var = "{\"" + type[0] + "\":{\"";
			// The JSON built here takes the form {"agenda":{"42":{"current":"42"}}}. For types
			// other than these two, such as media and custom, the type names the table and the
			// title stays EP_EMAIL_REPORT_TITLE.
			if(type[0].equals("int/html") || type[0].equals("IntHtml"))
			{
 				favor_var = "{\"media\":{\"";
				favor_title = conf_name;
    			MediaTable mediaTable = (MediaTable) App.data().getTable("media");
                MediaData mediaData = new MediaData();
                if(mediaTable.GetTableData(valueList.get(0), mediaData))
                {
                    favor_title += " | " + mediaData.GetName();
                }
                else
                {
                    favor_title = "Abstract";
                }
			}
			else
			if(type[0].equals("session"))
			{
				// Session titles come from the agenda table; if the session row is missing the
				// title falls back to "Session".
				favor_var = "{\"agenda\":{\"";
    			AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
                AgendaData agendaData = new AgendaData();
                if(agendaTable.GetTableData(valueList.get(0), agendaData))
                {
                	favor_title = conf_name + " | " + agendaData.GetTitle();
                }
                else
                {
                    favor_title = "Session";
                }
			}

			favor_var += valueList.get(0);
			favor_var += "\":{\"current\":\"";
			favor_var += valueList.get(0);
			favor_var += "\"}}}";

			// BuildURN fills s_urn on success or s_error on failure; this activity finishes only
			// after the resulting urn actually launches.
			if(emailNotes.BuildURN("favorites", favor_title, favor_var, s_urn, s_error, false))
			{
				boolean bLaunchSucceeded = NorbeRaLaunchFactory.LaunchURN(ShareActivity.this, s_urn[0]);
				if(bLaunchSucceeded)
				{
					finish();
				}
				else
				{
					LogUtil.e("FavoritesListActivity", s_urn[0]);
				}
			}
			else
			{
				LogUtil.e("FavoritesListActivity", "BuildURN failed: " + s_error[0]);
			}
		}
	}

	// DefinesListViewHandler

	public View DefinesListViewItemView(final View convertView, ViewGroup parent, final int position)
	{
		LinearLayout ll = new LinearLayout(this);
		ll.setMinimumHeight(60);
		ll.setPaddingRelative(0, 10, 0, 10);
		ll.setBackgroundColor(Color.TRANSPARENT);
        ll.setGravity(Gravity.CENTER);

		// Create the button.

		Button button = new Button(this);
		button.setBackgroundColor(App.data().defines().BANNER_COLOR);
		// The tag is the action word onClick compares against, so a row's behaviour follows from
		// its position through GetActivity.
		button.setTag(GetActivity(position));
		button.setOnClickListener(this);
		button.setMinimumWidth(EPUtility.getScreenWidth() - 80);

		// Create the image.

		String icon_file = "images/" + GetIcon(position);

		// High-density screens load the "@2x" variant of the asset.
		if(EPUtility.useHighDensity()) {
			icon_file += "@2x";
		}

		// Scale the images.

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		Bitmap b = FilesUtil.getBitmapFromAssetImages(icon_file);
		int width = b.getWidth();
		int height = b.getHeight();
		// The bitmap is scaled by the display's scaled density in both directions, so at density
		// 2.0 a 40x40 icon becomes 80x80.
		float scaleWidth = displaymetrics.scaledDensity;
		float scaleHeight = displaymetrics.scaledDensity;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);

		// Configure the button.

		Drawable drawable = new BitmapDrawable(b);
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		button.setText(GetText(position));
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		button.setTextColor(Color.WHITE);

		// Add to the view.

		ll.addView(button);

		// All done.

		return ll;
	}

	public void DefinesListViewOnItemClick(View v, int position)
	{
	}

	public boolean DefinesListViewOnItemLongClick(View v, int position)
	{
		return true;
	}

	public void onClick(View v)
	{
		// Share rows carry tags from GetActivity; a "HomeButton" tag is passed on to the base
		// class handler.
		if(v.getTag().equals("tweet"))
		{
			twitterButtonPressed();
		}
		else
		if(v.getTag().equals("linkedin"))
		{
			linkedinButtonPressed();
		}
		else
		if(v.getTag().equals("email"))
		{
			emailButtonPressed();
		}
		else
		if(v.getTag().equals("HomeButton"))
		{
			super.onClick(v);
		}
	}

	// DefinesListViewHandler

	public BaseAdapter GetListViewAdapter()
	{
		if(listViewAdapter == null)
		{
			listViewAdapter = new CustomViewAdapter(this);
		}

		return(listViewAdapter);
	}

	protected boolean HasHandler()
	{
		return(true);
	}

	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
	    try {
	        Bundle extrasBundle = getIntent().getExtras();
	        // A missing extras bundle throws inside the try and is logged, leaving urn at its
	        // initial empty string.
	        urn = extrasBundle.getString("urn");
	    } catch (Exception e) {
	        LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
        }
		// Hiding Twitter leaves a single row whose position 0 maps to email; otherwise three rows
		// are shown.
		if(App.data().getDefine("EP_HIDE_ALL_TWITTER").equals("true"))
		{
			SHARE_LINKEDIN = 100;
			SHARE_TWITTER = 100;
			SHARE_EMAIL = 0;
			NUM_SHARE_TYPES = 1;
		}
		else
		{
			SHARE_LINKEDIN = 100;
			SHARE_TWITTER = 0;
			SHARE_EMAIL = 2;
			NUM_SHARE_TYPES = 3;
		}

		// The parser fills the one-element arrays and valueList that the share handlers read;
		// issue types are then treated as IntHtml, so email takes the abstract path.
		EPUtility.ParseURNForTypeAndActivity(urn, activity, type, valueList);

		// Issues are shared as IntHtml.

		if(type[0] != null && type[0].equals("issue"))
		{
			type[0] = "IntHtml";
		}

		return(true);
	}

	protected boolean BuildActivityAfterViewsCreated()
	{
		return(true);
	}

	protected DefinesView SetHandler(DefinesView definesView)
	{
		// Wraps the transparent, separator-free list in a translucent dark linear view with
		// padding, so the buttons sit over a dimmed background.
		DefinesLinearView vlinear = new DefinesLinearView(false);
		vlinear.SetBackgroundColor("#AA000000");
		vlinear.setPaddingRelative(EPUtility.DP(25), EPUtility.DP(150), EPUtility.DP(25), 0);
		definesListView = (DefinesListView) definesView;
		definesListView.SetSeparator(false);
		definesListView.SetBackgroundColor(Color.TRANSPARENT);
		definesListView.SetHandler(this);
		vlinear.AddDefinesView(definesListView);
		return(vlinear);
	}

	public int NumDefinesListViewItems()
	{
		return(NUM_SHARE_TYPES);
	}

	// DefinesImageViewHandler

	public void onDefinesImageViewUpdate(String url)
	{
	}

	public void onDefinesImageViewUpdateFailed(String url)
	{
	}

	// EPActivity

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it applies when the base class builds the
		// views.
		setTheme(R.style.CustomIntHtmlViewActivityTheme);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

}
