package com.norbera.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.WebAction.EPWebActionFactory;
import com.norbera.common.WebAction.EPWebActionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view for the app's local pages (login, logout, registration, settings, about, the legacy
 * map). A page is named by a URN, urn:norbera:all:webview:link:PAGE.html, and read from the
 * assets' html/ folder. The page's EPWebActionHandler (made by EPWebActionFactory) fills its
 * ##codes## before it is shown, and gets back the page's form data: the page script posts a JSON
 * object with the action URN ("urn") and the form fields to the epWebViewListener bridge, or a
 * plain link to an action URN is followed. webview:link URNs reload this view in place.
 */
public class EPWebView extends WebView implements DialogInterface.OnCancelListener, EPViewInterface
{
	private static final String TAG = "EPWebView";

	public static final String BASE_URL = "file:///android_asset/";
	public static final String JS_BRIDGE_NAME = "epWebViewListener";

	public Activity activity = null;
	public String opt = "";
	public Object userData = null;

	protected EPWebActionHandler actionObj = null;
	protected ActivityIndicatorInterface activityIndicatorInterface;
	protected ToastHandler toastHandler;
	protected boolean pushNewActivity = false;
	protected boolean launchLinksExternal = false;

	private String str = "";
	private String url = "";
	private String error = "";
	private String page = "";

	private boolean dimensionsSet = false;
	private int widthWindow = 0;
	private int heightWindow = 0;

	// set by canGoBack when the page's handler refused the cancel, so goBack does nothing
	private boolean backRefused = false;

	// the local pages shown in this view, {urn, error, opt}, the current one last; a reload of the
	// same page replaces its entry
	private final ArrayList<String[]> pageHistory = new ArrayList<String[]>();

	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public EPWebView(Context context, Object userData, ActivityIndicatorInterface activityIndicatorInterface, ToastHandler toastHandler)
	{
		super(context);
		this.userData = userData;
		this.activityIndicatorInterface = activityIndicatorInterface;
		this.toastHandler = toastHandler;
		if (context instanceof Activity)
		{
			this.activity = (Activity) context;
		}
	}

	public void Init(EPWebActivity epWebActivity)
	{
		this.activity = epWebActivity;

		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		getSettings().setSaveFormData(false);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		addJavascriptInterface(new ExternalJSListener(), JS_BRIDGE_NAME);

		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				LogUtil.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
		});

		setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return OverrideUrlLoading(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return OverrideUrlLoading(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				if (actionObj != null)
				{
					actionObj.PageLoading(getContext(), url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				LogUtil.i(TAG, "Finished loading: " + page);
				if (actionObj != null)
				{
					actionObj.onPageFinished(getContext(), view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				LogUtil.e(TAG, "Error " + errorCode + ": " + description + " (" + failingUrl + ")");
				if (actionObj != null)
				{
					actionObj.DidFailWithError(description);
				}
				StopActivityIndicator();
			}
		});
	}

	// *****************************************************************
	//  Loading
	// *****************************************************************

	/**
	 * str is a whole HTML page to show as it is; otherwise url is an http(s) link or a page URN,
	 * error is passed to the page's handler (a colon-separated list of CSS classes the page shows)
	 * and opt is the page option.
	 */
	public boolean LoadPage(String str, String url, String error, String opt)
	{
		this.str = (str == null) ? "" : str;
		this.url = (url == null) ? "" : url;
		this.error = (error == null) ? "" : error;
		this.opt = (opt == null) ? "" : opt;

		if (this.str.length() > 0)
		{
			SetActionHandler(null);
			page = "";
			loadDataWithBaseURL(BASE_URL, this.str, "text/html", "UTF-8", null);
			return true;
		}
		if (this.url.length() == 0)
		{
			LogUtil.e(TAG, "LoadPage: nothing to load");
			return false;
		}
		return LoadURN(this.url, this.error, this.opt);
	}

	/**
	 * Shows the current page again, with the current handler filling it afresh.
	 */
	public boolean LoadPage()
	{
		if (page.length() > 0)
		{
			return ShowPage();
		}
		return LoadPage(str, url, error, opt);
	}

	public boolean LoadURN(String urn, String error)
	{
		return LoadURN(urn, error, this.opt);
	}

	/**
	 * Loads a page URN (webview:link, or a mapview URN for the map page) with a new handler, or an
	 * http(s) link. Any other URN is handed to the launch factory.
	 */
	public boolean LoadURN(String urn, String error, String opt)
	{
		if (urn == null) urn = "";
		if (error == null) error = "";
		if (opt == null) opt = "";

		if (EPUtility.IsHTTP(urn))
		{
			this.url = urn;
			this.error = error;
			this.opt = opt;
			this.str = "";
			page = "";
			SetActionHandler(null);
			if (EPWebView2.LaunchIfYouTube(activity, urn))
			{
				return true;
			}
			loadUrl(urn);
			return true;
		}

		String pageName = GetPageName(urn);
		if (pageName == null)
		{
			if (urn.contains(":webview:"))
			{
				// a webview URN without a page (an action) cannot be shown on its own
				LogUtil.e(TAG, "Invalid page URN: " + urn);
				return false;
			}
			LogUtil.i(TAG, "Not a page URN, launching: " + urn);
			return activity != null && NorbeRaLaunchFactory.LaunchURN(activity, urn);
		}

		this.url = urn;
		this.error = error;
		this.opt = opt;
		this.str = "";
		page = pageName;

		if (pageHistory.size() > 0 && pageHistory.get(pageHistory.size() - 1)[0].equals(urn))
		{
			pageHistory.remove(pageHistory.size() - 1);
		}
		pageHistory.add(new String[] { urn, error, opt });

		SetActionHandler(EPWebActionFactory.CreateHandler(pageName, urn, error, opt));
		return ShowPage();
	}

	/**
	 * Loads the URN on the UI thread, as handlers ask for from their callbacks.
	 */
	public void RequestLoadURN(final String urn, final String error)
	{
		final String curOpt = this.opt;
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				LoadURN(urn, error, curOpt);
			}
		});
	}

	/**
	 * The page file a URN names: the value of urn:…:webview:link:PAGE, or ep_map_view.html for a
	 * mapview URN. null for any other URN.
	 */
	public static String GetPageName(String urn)
	{
		String[] type = new String[1];
		String[] command = new String[1];
		ArrayList<String> values = new ArrayList<String>();
		if (!EPUtility.ParseURNForTypeAndActivity(urn, type, command, values))
		{
			return null;
		}
		if (type[0].equals("webview") && command[0].equals("link") && values.size() > 0)
		{
			return StringUtils.join(values, ":");
		}
		if (type[0].equals("mapview"))
		{
			return "ep_map_view.html";
		}
		return null;
	}

	protected void SetActionHandler(EPWebActionHandler handler)
	{
		if (actionObj != null && actionObj != handler)
		{
			actionObj.Pause();
			actionObj.Destroy();
		}
		actionObj = handler;
	}

	public EPWebActionHandler GetActionHandler()
	{
		return actionObj;
	}

	public String GetPage()
	{
		return page;
	}

	public String GetError()
	{
		return error;
	}

	protected boolean ShowPage()
	{
		String html = ReadPage(page);
		if (actionObj != null)
		{
			html = actionObj.ReplaceInPage(this, html);
		}
		if (html == null || html.length() == 0)
		{
			LogUtil.e(TAG, "Page " + page + " is empty or missing");
			return false;
		}
		html = StandardReplacements(html);
		loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
		return true;
	}

	/**
	 * The text of assets/html/NAME; "" when it cannot be read.
	 */
	public String ReadPage(String name)
	{
		InputStream input = null;
		try
		{
			input = getContext().getAssets().open("html/" + name);
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				builder.append(line).append("\n");
			}
			return builder.toString();
		}
		catch (IOException e)
		{
			LogUtil.e(TAG, "Unable to read html/" + name + " from assets");
			return "";
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Paths and page settings every local page may use; the handler has filled its own codes
	 * before this runs.
	 */
	protected String StandardReplacements(String html)
	{
		List<String> keys = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();

		keys.add("##DEVICE_WIDTH##");
		vals.add(dimensionsSet ? String.valueOf(widthWindow) : "device-width");
		keys.add("##EP_USERPROFILE_POWERED_BY##");
		vals.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));
		keys.add("##JQUERY_PATH##");
		vals.add("file:///android_asset/jquery/");
		keys.add("##JQUERY_SCRIPTBLOCK##");
		vals.add("<script src=\"file:///android_asset/jquery/jquery-3.6.1.min.js\"></script>");
		keys.add("##JQM_PATH##");
		vals.add("file:///android_asset/jquery/");
		keys.add("##IMAGES_PATH##");
		vals.add("file:///android_asset/images/");
		keys.add("##WWW_PATH##");
		vals.add("file:///android_asset/html/");
		keys.add("##ROOT_DOMAIN##");
		vals.add(App.data().getDefine("ROOT_DOMAIN"));
		keys.add("##ROOT_PATH##");
		vals.add(BASE_URL);
		keys.add("##MODAL##");
		vals.add("false");
		keys.add("##PLATFORM##");
		vals.add("Android");

		return StringUtils.replaceEach(html, keys.toArray(new String[0]), vals.toArray(new String[0]));
	}

	// *****************************************************************
	//  Links and page actions
	// *****************************************************************

	protected boolean OverrideUrlLoading(String url)
	{
		if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:")
				|| url.startsWith("mms:") || url.startsWith("mmsto:") || url.startsWith("mailto:"))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getContext().startActivity(intent);
			return true;
		}

		String decoded = url;
		try
		{
			decoded = URLDecoder.decode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			LogUtil.e(TAG, "Unable to decode " + url);
		}

		if (EPUtility.IsURN(decoded))
		{
			HandleURN(decoded);
			return true;
		}

		if (EPUtility.IsHTTP(url) && (launchLinksExternal || page.length() > 0 || str.length() > 0) && activity != null)
		{
			NorbeRaLaunchFactory.LaunchExternalWebIntent(activity, url);
			return true;
		}
		return false;
	}

	/**
	 * A followed link: webview links load here (or in a new screen when pushNewActivity is set),
	 * webview actions go to the page's handler, and other URNs are launched.
	 */
	public boolean HandleURN(String urn)
	{
		String[] type = new String[1];
		String[] command = new String[1];
		ArrayList<String> values = new ArrayList<String>();
		if (EPUtility.ParseURNForTypeAndActivity(urn, type, command, values) && type[0].equals("webview"))
		{
			if (command[0].equals("action"))
			{
				JSONObject json = new JSONObject();
				try
				{
					json.put("urn", urn);
				}
				catch (JSONException e)
				{
					LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
				}
				return SubmitAction(json);
			}
			if (pushNewActivity && activity != null)
			{
				return NorbeRaLaunchFactory.LaunchEPWebActivity(activity, urn, "", opt);
			}
			return LoadURN(urn, "", opt);
		}
		return activity != null && NorbeRaLaunchFactory.LaunchURN(activity, urn);
	}

	/**
	 * Hands the page's posted data ({"urn": …, field: value, …}) to the page's handler, showing
	 * the handler's running message meanwhile. A URN outside the webview type that the handler does
	 * not take is launched.
	 */
	public boolean SubmitAction(JSONObject json)
	{
		String urn = json.optString("urn", "");
		boolean handled = false;
		if (actionObj != null)
		{
			String message = actionObj.GetRunningMessage(urn);
			if (message != null && message.length() > 0)
			{
				StartActivityIndicator(message);
			}
			handled = actionObj.ActionSubmitDict(json, this);
		}
		if (!handled && EPUtility.IsURN(urn) && !urn.contains(":webview:"))
		{
			StopActivityIndicator();
			return activity != null && NorbeRaLaunchFactory.LaunchURN(activity, urn);
		}
		return handled;
	}

	/**
	 * Bridge the pages' script (jquery/EPViewInterface.js, retrieve()) posts to.
	 */
	public class ExternalJSListener
	{
		@JavascriptInterface
		public void ShowToast(final String toast)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					DisplayToast(toast);
				}
			});
		}

		/**
		 * The page's close/cancel button acts as the back key of its screen (EPWebActivity honours
		 * the screen's options and the page's handler, which may refuse to be left).
		 */
		@JavascriptInterface
		public void Close()
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					StopActivityIndicator();
					if (activity instanceof EPWebActivity)
					{
						activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					}
					else if ((actionObj == null || actionObj.CancelActionRequested(EPWebView.this)) && activity != null)
					{
						activity.finish();
					}
				}
			});
		}

		@JavascriptInterface
		public void RetrieveData(String info)
		{
			final JSONObject json;
			try
			{
				json = new JSONObject(info);
			}
			catch (JSONException e)
			{
				LogUtil.e(TAG, "Unable to parse the page data: " + e.getLocalizedMessage());
				return;
			}
			if (json.optString("urn", "").length() == 0)
			{
				LogUtil.e(TAG, "No urn for this action");
				return;
			}
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					SubmitAction(json);
				}
			});
		}
	}

	// *****************************************************************
	//  Host services for the handlers
	// *****************************************************************

	public void runOnUIThreadDelayed(Runnable runnable)
	{
		uiHandler.postDelayed(runnable, 100);
	}

	public void RunJavascript(String code)
	{
		evaluateJavascript("(function() { " + code + "})()", null);
	}

	public void StartActivityIndicator(String message)
	{
		if (activityIndicatorInterface != null)
		{
			activityIndicatorInterface.startActivityIndicator(message);
		}
	}

	public void StopActivityIndicator()
	{
		if (activityIndicatorInterface != null)
		{
			activityIndicatorInterface.stopActivityIndicator();
		}
	}

	public void DisplayToast(String toast)
	{
		if (toastHandler != null)
		{
			toastHandler.displayToast(toast, this);
		}
		else
		{
			Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
		}
	}

	public Object GetUserData()
	{
		return userData;
	}

	public void SetDimensions(int width, int height)
	{
		dimensionsSet = true;
		widthWindow = width;
		heightWindow = height;
	}

	public void SetPushNewActivity(boolean push)
	{
		pushNewActivity = push;
	}

	public boolean PushNewActivity()
	{
		return pushNewActivity;
	}

	public void setLaunchLinksExternal(boolean external)
	{
		launchLinksExternal = external;
	}

	// *****************************************************************
	//  Life cycle
	// *****************************************************************

	/**
	 * Back: the page's handler may refuse to be left (a login that cannot be skipped); the back
	 * press is then used up here. Otherwise a local page goes back to the page shown before it
	 * in this view, with that page's handler.
	 */
	@Override
	public boolean canGoBack()
	{
		if (actionObj != null && !actionObj.CancelActionRequested(this))
		{
			backRefused = true;
			return true;
		}
		backRefused = false;
		if (page.length() > 0)
		{
			return pageHistory.size() > 1;
		}
		return super.canGoBack();
	}

	@Override
	public void goBack()
	{
		if (backRefused)
		{
			backRefused = false;
			return;
		}
		if (page.length() > 0)
		{
			if (pageHistory.size() > 1)
			{
				pageHistory.remove(pageHistory.size() - 1);
				String[] previous = pageHistory.remove(pageHistory.size() - 1);
				LoadURN(previous[0], previous[1], previous[2]);
			}
			return;
		}
		super.goBack();
	}

	public void Cancel()
	{
		stopLoading();
		StopActivityIndicator();
		if (actionObj != null)
		{
			actionObj.OnCancel();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Cancel();
	}

	public void Pause()
	{
		if (actionObj != null)
		{
			actionObj.Pause();
		}
	}

	public void Resume()
	{
		if (actionObj != null)
		{
			actionObj.Resume();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		if (actionObj != null)
		{
			actionObj.onWindowVisibilityChanged(visibility);
		}
	}

	@Override
	public void Redraw()
	{
		LoadPage();
	}

	@Override
	public void Reload()
	{
		if (actionObj != null)
		{
			actionObj.EPViewReload();
		}
	}
}
