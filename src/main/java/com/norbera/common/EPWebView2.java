/*
 * A WebView subclass that shows the app's HTML screens. It loads remote URLs, raw HTML strings, or
 * bundled asset pages named by a URN, and fills `##...##` placeholders in those pages with asset
 * paths and script blocks. It registers script bridge objects, which are each allowed by
 * interfaceMgr. It routes every link click out to system intents, the login screen or
 * launchInterface. The constructor stores its collaborators and then calls Init, which configures
 * settings, bridges and clients. Pause, Resume, Reload and visibility changes are forwarded to
 * actionObj, and Pause and Resume also reach the page's epView object.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.WebAction.EPWebActionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EPWebView2 extends WebView implements DialogInterface.OnCancelListener, EPViewInterface
{
	private static final boolean DEBUG = false;
	private static final String TAG = "EPWebView2";
	public Activity activity = null;
	private boolean onBack = false;
	/**
	 * Passed as the fourth argument when LoadURN hands an http address to LoadPage.
	 */
	public String opt = "";
	/**
	 * Reported by PushNewActivity; nothing shown here changes it from false.
	 */
	protected boolean pushNewActivity = false;
	private DefinesWebView.DefinesWebViewHandler handler = null;
	protected EPWebActionHandler actionObj = null;
	protected EPWebActionHandler tempObj = null;
	protected Object userData = null;
	protected NorbeRaWebViewReceiver webViewReceiver;
	protected HashMap<String, Object> actionMap = new HashMap<String, Object> ();
	/**
	 * Per-view string state: a repeated key overwrites the earlier value, and a missing key reads
	 * back as null.
	 */
	protected HashMap<String, String> stateData = new HashMap<String, String> ();
	protected ActivityIndicatorInterface activityIndicatorInterface;
	protected ToastHandler toastHandler;
	protected LaunchInterface launchInterface;
	protected InterfaceMgr interfaceMgr;

	private boolean zoomOn = false;
	private String url = "";
	protected String str = "";
	// the page the view last started to load, read by the script bridges' threads
	protected volatile String pageUrl = "";
	/**
	 * Initial scale in percent, applied in Init only while it is above zero; the default 75 starts
	 * pages at 75% scale.
	 */
	private int zoomOut = 75;
	private String error = "";

	/**
	 * Chooses the ##DEVICE_WIDTH## replacement in LoadURN: widthWindow when true, otherwise the
	 * literal "device-width".
	 */
	private boolean dimensionsSet = false;
	private int widthWindow = 0;


	public EPWebView2(
	    Context context,
	    Object userData,
	    ActivityIndicatorInterface activityIndicatorInterface,
	    ToastHandler toastHandler,
	    LaunchInterface launchInterface,
	    InterfaceMgr interfaceMgr
	) {
		super(context);
		// Every collaborator is stored before Init runs, because Init reads interfaceMgr,
		// launchInterface and userData when it builds the script bridges.
		this.activityIndicatorInterface = activityIndicatorInterface;
		this.toastHandler = toastHandler;
		this.launchInterface = launchInterface;
		this.userData = userData;
		this.interfaceMgr = interfaceMgr;
		// activity stays null for a non-Activity context; loadString then loads directly instead
		// of posting to the UI thread.
		if (context instanceof Activity)
		{
			this.activity = (Activity) context;
		}
		Init();
	}

	public void SetHandler(DefinesWebView.DefinesWebViewHandler handler) { this.handler = handler; }


	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		// Forwarded only after the WebView's own handling; it is a no-op when no action handler is
		// attached.
		if (actionObj != null)
		{
			actionObj.onWindowVisibilityChanged(visibility);
		}
	}

	@Override
	public void Reload()
	{
		// Delegates to the action handler instead of reloading the WebView itself, so with no
		// handler nothing happens.
		if (actionObj != null)
		{
			actionObj.EPViewReload();
		}
	}


	public void DisplayToast(String toast)
	{
		// Silently dropped when no toast handler was supplied.
		if (toastHandler != null)
		{
			toastHandler.displayToast(toast, this);
		}
		return;
	}

	public boolean PushNewActivity() { return pushNewActivity; }
	public String GetStateData(String key) { return stateData.get(key); }
	public void SetStateData(String key, String value) { stateData.put(key, value); }
	public void ClearStateData() { stateData.clear(); }


	public NorbeRaActivity getActivity()
	{
		// The cast throws ClassCastException when the hosting activity is some other Activity
		// type, and returns null when activity is null.
		return (NorbeRaActivity)this.activity;
	}

	void StartActivityIndicator(String message)
	{
		activityIndicatorInterface.startActivityIndicator(message);
	}

	void StopActivityIndicator()
	{
		activityIndicatorInterface.stopActivityIndicator();
	}


	public void setURL(String url) { this.url = url; }
	public void setStr(String str) { this.str = str; }

	public void loadString(String str)
	{
		// Posting keeps the WebView call on the UI thread when the caller is on another thread;
		// without an activity the caller must already be on the UI thread.
		if (activity != null)
		{
			// post the load to the UI thread
			activity.runOnUiThread(new LoadStringRunnable(str));
		}
		else
		{
			this.loadDataWithBaseURL(null, str, "text/html", "UTF-8",null);
		}
	}


	public void loadString(String str, String str2)
	{
		// str2 is the base URL, so relative links in the HTML resolve against it.
		loadDataWithBaseURL(str2, str,
							"text/html", "UTF-8",null);
	}

	public class LoadStringRunnable implements Runnable
	{
		String str;
		public LoadStringRunnable(String str)
		{
			this.str = str;
		}

		@Override
		public void run()
		{
			// A null base URL means relative links in the string have nothing to resolve against.
			loadDataWithBaseURL(null, str,
									"text/html", "UTF-8",null);
		}
	}


	public void LoadHTMLPage(String html)
	{
		// html must be non-null; an empty string loads nothing and leaves the current page in
		// place.
		if (html.length() > 0)
		{
			// The asset base URL lets relative src and href values in the page resolve to files
			// under the app's assets folder.
			loadDataWithBaseURL("file:///android_asset/", html,
									"text/html", "UTF-8", null);
		}
	}

	protected boolean LoadPage(String html, String str, String urn, String opt)
	{
		// Checks in a fixed order: an http address wins over html, and html wins over urn. html
		// and urn must be non-null.
		if (EPUtility.IsHTTP(str))
		{
			// A YouTube watch link opens outside this view and finishes the activity, so nothing
			// is loaded here.
			if (LaunchIfYouTube(activity, str) == true)
			{
				// quit - we've launched youtube
				return true;
			}
			LogUtil.v(TAG, "BuildView: Loading URL/STR: " + str);
			loadUrl(str);
		}
		else if (!html.equals(""))
		{
			loadString(html);
		}
		else
		{
			// A load failure is only logged; the method still returns true.
			if (!urn.equals(""))
			{
				if (!LoadURN(str, urn))
				{
					com.norbera.common.Utils.LogUtil.e(TAG, "LoadURL failed: " + str + " " + urn);
				}
			}
		}
		return true;
	}


	public boolean LoadURN(final String urn, final String opt)
	{
		com.norbera.common.Utils.LogUtil.d(TAG, "LoadURN.....................>");
		final Context c = this.activity;

		// An http address goes back through LoadPage with empty html, so LoadPage's http branch,
		// and its YouTube check, handles it.
		if (EPUtility.IsHTTP(urn))
		{
			LoadPage("", urn, opt, this.opt);
			return true;
		}
		ArrayList<String> pieces = new ArrayList<String> ();
		// Keeps the text after the last colon, for example
		// "urn:norbera:all:webview:link:login_login.html" becomes "login_login.html". A string
		// with no colon is kept whole, because lastIndexOf gives -1 and +1 makes the start index
		// 0.
		pieces.add(urn.substring(urn.lastIndexOf(':') + 1));

		String result = "";
		AssetManager am = c.getAssets();
		try
		{
			// Only names containing ".html", in any case, are read from assets/html; any other
			// name falls through and returns false.
			if (pieces.get(0).toLowerCase().contains(".html")) {
				InputStream is = am.open("html/" + pieces.get(0));
				if (is != null)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						// readLine strips each line ending, so every line is rejoined with "\n";
						// the text always ends in a newline.
						sb.append(line).append("\n");
					}

					result = sb.toString();

					// The two lists are parallel: the placeholder at each index is replaced by the
					// value at the same index, so any addition must go into both at once.
					List<String> parameters = new ArrayList<>();
					List<String> replacements = new ArrayList<>();

					parameters.add("##DEVICE_WIDTH##");
					if (dimensionsSet)
					{
						replacements.add(widthWindow + "");
					}
					else
					{
						replacements.add ("device-width");
					}

					String url = App.data().getDefine("ROOT_DOMAIN");
					String srcScript = "<script src=\"file:///android_asset/jquery/" + "jquery-3.6.1.min.js" + "\"></script>";

					parameters.add("##EP_USERPROFILE_POWERED_BY##");
					replacements.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));

					parameters.add("##JQUERY_PATH##");
					replacements.add("file:///android_asset/jquery/");

					parameters.add("##JQUERY_SCRIPTBLOCK##");
					replacements.add(srcScript);

					parameters.add("##JQM_PATH##");
					replacements.add("file:///android_asset/jquery/");

					parameters.add("##IMAGES_PATH##");
					replacements.add("file:///android_asset/images/");

					parameters.add("##WWW_PATH##");
					replacements.add("file:///android_asset/html/");

					parameters.add("##ROOT_DOMAIN##");
					replacements.add(url);

					parameters.add("##ROOT_PATH##");
					replacements.add("file:///android_asset/");

					parameters.add("##MODAL##");
					replacements.add("false");

					String modernApi = "<script src=\"file:///android_asset/jquery/EPConnectInterface.js\"></script>\n" +
															"<script>var epConnect = new EPConnectInterface();\n" +
															"epConnect.Init(epConnectListener);</script>";
					parameters.add("##CREATEEPCONNECT##");
					// Each CREATE* block loads an interface script and initialises it with the
					// bridge name that Init registers, such as epConnectListener. A page using the
					// block needs that bridge allowed by interfaceMgr.
					replacements.add(modernApi);

					modernApi = "<script src=\"file:///android_asset/jquery/EPFeedInterface.js\"></script>\n" +
															"<script>var epFeed = new EPFeedInterface();\n" +
															"epFeed.Init(epFeedListener);</script>";
					parameters.add("##CREATEEPFEED##");
					replacements.add(modernApi);

					modernApi = "<script src=\"file:///android_asset/jquery/EPViewInterface.js\"></script>\n" +
															"<script>var epView = new EPViewInterface();\n" +
															"epView.Init(epViewListener);</script>";
					parameters.add("##CREATEEPVIEW##");
					replacements.add(modernApi);

					modernApi = "<script src=\"file:///android_asset/jquery/EPSystemInterface.js\"></script>\n" +
															"<script>var epSystem = new EPSystemInterface();\n" +
															"epSystem.Init(epSystemListener);</script>";
					parameters.add("##CREATEEPSYSTEM##");
					replacements.add(modernApi);

					parameters.add("##933_JQUERY_PATH##");
					replacements.add("file:///android_asset/common/jquery/");

					parameters.add("##933_JQUERY_FILEPATH##");
					replacements.add("file:///android_asset/common/jquery/jquery-3.6.1.min.js");

					parameters.add("##933_COMMON_PATH##");
					replacements.add("file:///android_asset/common/");

					// replaceEach substitutes all placeholders in a single pass, so inserted
					// values are not scanned again for placeholders. A pair whose replacement is
					// null, such as an undefined define, leaves its placeholder as written.
					result = StringUtils.replaceEach(result, (String [])(parameters.toArray(new String[0])), (String [])(replacements.toArray(new String[0])));
					LoadHTMLPage(result);
					return true;
				}
				else
				{
					LogUtil.e(TAG, "open asset www/" + pieces.get(0) + " failed");
				}
			}
		}
		catch (IOException e)
		{
			LogUtil.e(TAG, "Unable to get www/" + pieces.get(0) + " from assets");
		}
		return false;

	}




	public static boolean LaunchIfYouTube(Activity context, String url)
	{
		if (url == null)
		{
			LogUtil.e(TAG, "LauchIfYouTube url is null");
			return false;
		}
		Uri uri = Uri.parse(url);
		try
		{
			String host = uri.getHost();
			if (host != null && (host.equals("www.youtube.com") || host.equals("m.youtube.com")))
			{
				String videoId = uri.getQueryParameter("v");
				if (videoId == null)
				{
					return false;
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("vnd.youtube://" + uri.getQueryParameter("v")));
					context.startActivity(intent);
					context.finish();
				}
				catch (ActivityNotFoundException anfe)
				{
					// With no app able to open the vnd.youtube scheme, the original web address is
					// opened instead. If that also finds no activity, the outer catch returns
					// false.
					Intent intent =
						new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
					context.startActivity(intent);
					context.finish();
				}
				return true;
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "LaunchIfYouTube Exception: " + e.getLocalizedMessage());
			return false;
		}
		return false;
	}

	public void executeOnUIThread(Runnable runnable)
	{
		activity.runOnUiThread(runnable);
	}
	public void Init()
	{
		// Each bridge is exposed to page scripts under its name only when interfaceMgr allows that
		// name, so a disallowed name is simply absent on the JavaScript side.
		if (interfaceMgr.IsOkToAdd("epConnectListener")) {
			addJavascriptInterface(new EPConnectListener(this, launchInterface), "epConnectListener");
		}

		if (interfaceMgr.IsOkToAdd("epDefinesListener")) {
			addJavascriptInterface(new EPDefinesListener(this, launchInterface), "epDefinesListener");
		}

		if (interfaceMgr.IsOkToAdd("epMapsListener")) {
			// userData must be a LocationDataSource or null whenever the maps bridge is allowed,
			// otherwise this cast throws.
			addJavascriptInterface(new EPMapsListener(this, launchInterface, (LocationDataSource) userData), "epMapsListener");
		}

		if (interfaceMgr.IsOkToAdd("epTableListener")) {
			addJavascriptInterface(new EPTableListener(this, launchInterface), "epTableListener");
		}

		if (interfaceMgr.IsOkToAdd("epViewListener")) {
			addJavascriptInterface(new EPViewListener(this, launchInterface), "epViewListener");
		}

		if (interfaceMgr.IsOkToAdd("epSystemListener")) {
			addJavascriptInterface(new EPSystemListener(this, launchInterface), "epSystemListener");
		}
		if (interfaceMgr.IsOkToAdd("epSearchListener")) {
			addJavascriptInterface(new EPSearchListener(this, launchInterface, (LocationDataSource) userData), "epSearchListener");
		}
		if (interfaceMgr.IsOkToAdd("epWebAuthListener")) {
			addJavascriptInterface(new EPWebAuthListener(this, launchInterface), "epWebAuthListener");
		}
		if (interfaceMgr.IsOkToAdd("epEventListener")) {
			addJavascriptInterface(new EPEventListener(this, launchInterface), "epEventListener");
		}
		// Asset pages may load files, but script running in a file URL may not reach other files
		// or other origins.
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setSaveFormData(false);
		getSettings().setJavaScriptEnabled(true);

		getSettings().setDomStorageEnabled(true);

		// With the default of 75, built-in zoom controls follow zoomOn, which is false, and pages
		// start at 75% scale on a wide viewport.
		if (zoomOut > 0)
		{
			getSettings().setBuiltInZoomControls(zoomOn);
			setInitialScale(zoomOut);
			getSettings().setUseWideViewPort(true);
			LogUtil.e(TAG, "ZoomOut = " + zoomOut);
		}
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID)
			{
				LogUtil.d("MyApplication", message + " -- From line "
					+ lineNumber + " of "
					+ sourceID);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				LogUtil.d("MyApplication", cm.message() + " -- From line "
					+ cm.lineNumber() + " of "
					+ cm.sourceId());
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
			}
		});

		// Passing true also deletes the disk cache, so every Init starts without cached resources.
		clearCache(true);
		setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				pageUrl = url;
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{
				LogUtil.i(TAG, "onLoadResource(" + url + ")");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				//let android handle the link if it starts with certain URI qualifiers
				if (url.startsWith("tel:")
					|| url.startsWith("sms:")
					|| url.startsWith("smsto:")
					|| url.startsWith("mms:")
					|| url.startsWith("mmsto:")
					|| url.startsWith("mailto:"))
				{
					Intent intent =
						new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
					getContext().startActivity(intent);
					return true;
				}

				// When EPUtility.ParseURN matches the url against "html" and "post" and the user
				// profile is not logged in, the login page opens instead.
				if (EPUtility.ParseURN(url, "html", "post", new ArrayList<>()) == true)
				{
					if (!App.data().getUserProfile().IsLoggedIn()) {
						// If user is trying to access a restricted URL and they are not logged in then launch login
						NorbeRaLaunchFactory.LaunchEPWebActivity(activity, "urn:norbera:all:webview:link:login_login.html", "", "");
						return true;
					}
				}

				// Every path returns true, so the view never navigates on its own; without a
				// launchInterface a click is simply dropped.
				if (launchInterface == null) {
					return true;
				}
				try {
					// The url is percent-decoded before launch, for example "%20" becomes a space;
					// URLDecoder also turns "+" into a space.
					launchInterface.Launch(URLDecoder.decode(url, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
				catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, final String url)
			{
				// History is cleared after every load, so canGoBack stays false and back
				// navigation cannot step through earlier pages in this view.
				view.clearHistory();
				LogUtil.i(TAG, "Finished loading URL: " +url);
				if (handler != null)
				{
					handler.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String
								description, String failingUrl)
			{
				// URN addresses fail to load as URLs, so the handler is asked to load them its own
				// way instead of showing an error.
				if (EPUtility.IsURN(failingUrl))
				{
					if (handler != null)
					{
						handler.LoadURN(failingUrl);
					}
				}
				else
				{
					LogUtil.e(TAG, "Error: " + description);
					// Shows localized string 362 followed by the WebView's error description.
					Toast.makeText(view.getContext(), EPLocal.getString(362)
										+ ": " + description, Toast.LENGTH_SHORT).show();
					if (handler != null)
					{
						handler.WebError();
					}
				}
			}
		});

		try
		{
			// getMethod throws NoSuchMethodException rather than returning null, so when the
			// method is absent the empty catch leaves the layout algorithm at its default.
			Method m = this.getClass().getMethod("setIsCacheDrawBitmap", boolean.class);


			if(m != null)
			{
				m.invoke(this, false);
				getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			}

		}
		catch(NoSuchMethodException e){
		}
		catch(IllegalAccessException iae){
		}
		catch(InvocationTargetException ite)
		{

		}
		LogUtil.i(TAG, "WebView built");
		// The constructor calls Init before either setter can run, so this branch loads something
		// only when Init is called again after setURL or setStr.
		if (!this.url.equals("") && !this.str.equals(""))
		{
			LogUtil.e(TAG, "BuildView ERROR: url and str both set");
		}
		else
		{
			LogUtil.v(TAG, "BuildView: Loading URL/STR");
			if (!this.url.equals(""))
			{
				loadUrl(this.url);
			}
			else if (!this.str.equals(""))
			{
				// A string page fills its parent with 10 pixels of padding and takes neither focus
				// nor clicks.
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				rowParams.weight = 1.0f;
				setLayoutParams(rowParams);
				setPaddingRelative(10,10,10,10);
				setFocusable(false);
				setClickable(false);

				loadString(this.str);
			}
		}
	}


	public String GetUrl() { return this.url; }

	public void Cancel() { }
	@Override
	public void onCancel(DialogInterface dialog)
	{
	}


	public void Pause()
	{
		if (actionObj != null)
		{
			actionObj.Pause();
		}
		// After the handler is told, a script call to the page's epView object is queued on the UI
		// thread; launchInterface must be non-null here.
		launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(this, "epView.OnPause();"));
	}
	public void Resume()
	{
		if (actionObj != null)
		{
			actionObj.Resume();
		}
		launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(this, "epView.OnResume();"));
	}
	@Override
	public void Redraw()
	{
	}

	public Object GetUserData() { return userData; }

	public void RunJavascript(String code)
	{
		// Wraps the code in an immediately invoked function, for example "a();" becomes
		// "javascript:(function() { a();})()", so its local variables do not leak into page scope.
		String javascript = "javascript:(function() { " + code + "})()";
		loadUrl(javascript);
	}
	public class ExternalJSListener {
		Context mContext;

		/** Instantiate the interface and set the context */
		ExternalJSListener(EPWebView2 c)
		{
			// Keeps the hosting activity as the toast context; it is null when the view was built
			// without an Activity.
			mContext = c.activity;
		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void ShowToast(String toast)
		{
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void RetrieveData(String info)
		{
			actionObj = null;
			try
			{
				// getString throws JSONException when "urn" is missing, which lands in the catch
				// below and is logged.
				JSONObject json = new JSONObject(info);
				String urn = json.getString("urn");
				if (urn != null)
				{
					String message = actionObj.GetRunningMessage(urn);
					if (message.length() > 0)
					{
						StartActivityIndicator(message);
					}
				}
				else
				{
                    LogUtil.e(TAG, "No urn for this action");
				}
			}
			catch (JSONException e)
			{
				LogUtil.e(TAG, "Unable to parse json array: " + e.getLocalizedMessage());
			}
		}
	}
}
