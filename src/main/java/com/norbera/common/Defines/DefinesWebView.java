/*
 * Wraps an Android WebView in a RelativeLayout with a centered progress spinner, and builds it
 * lazily in BuildView. Navigation goes through a WebViewClient that intercepts YouTube links,
 * URNs, mailto, tel and, when posting, PDF links before it lets a page load. Setters such as
 * setURL, setStr, SetProgOn, SetZoomFactor, SetPost and SetHandler take effect only if called
 * before BuildView, which reads them once when it creates the WebView. On each page whose head has
 * real content, a bundled script is injected and a page-level epView object is created, so
 * OnResume and OnPause can forward lifecycle events to the page. A file-chooser callback is kept
 * in uploadMessage until UpdateChooser or ClearChooser completes it.
 */
package com.norbera.common.Defines;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.norbera.common.EPViewInterface;
import com.norbera.common.EPViewListener;
import com.norbera.common.EvaluateJavascriptRunnableWebView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.InterfaceMgr;
import com.norbera.common.LaunchInterface;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefinesWebView extends DefinesView implements DialogInterface.OnCancelListener, EPViewInterface{
	private static final String TAG = "DefinesWebView";

    public static final int IMAGE_FROM_CAMERA = 110;
    public static final int IMAGE_FROM_FILE = 120;

    public static final int CAMERA_PERMISSION_REQUEST = 111020;

	/**
	 * Stays null until BuildView runs, so every loader checks it and returns false before the view
	 * is built.
	 */
	private WebView webview = null;
	/**
	 * Created in BuildView; Cancel sets it back to null, after which no progress callback can show
	 * it again, since they all check for null.
	 */
	private ProgressBar progressBar = null;	
    private DefinesWebViewHandler handler = null;
    protected InterfaceMgr interfaceMgr = null;
	private boolean zoomOn = true;
	/**
	 * BuildView loads url if it is non-empty, otherwise str; if both are set it loads neither.
	 */
	private String url = "";
	private String str = "";
	/**
	 * Gates the spinner visibility changes made in the loaders and the WebView callbacks.
	 */
	private boolean progOn = false;
	private int zoomOut = 75;		//zoom factor (percent) for wide content, 0 means no wide content

    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until UpdateChooser
     * or ClearChooser answers it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code passed to startActivityForResult when a page opens the file chooser.
     */
    public static final int INTENT_GET_FILEPATH = 10;
    public static final int INTENT_TAKE_PICTURE = 11;

	private boolean onBack = false;			//defaults to false, set to true by the method "goBack"

    //custom sizing of the webview
    private boolean dimensionsSet = false;

	//set when the content is posted; PDF links are then handed to an external app
	private boolean post = false;

	//make sure we only add the epViewInterface once
	private boolean epViewLoaded = false;

	/**
	 * Posts Close on the thread that built this object, so the activity can finish 1000 ms after a
	 * PDF is handed to another app.
	 */
	protected Handler mHandler = new Handler();
	protected Runnable Close = new Runnable() {
		public void run() {
			activity.finish();
		}
	};
	protected LaunchInterface launchInterface;

	/**
	 * The webview is not built yet, so the SetInterfaceMgr call here stores the manager but cannot
	 * add the JavaScript listener.
	 */
	public DefinesWebView(Activity activity, LaunchInterface launchInterface, InterfaceMgr interfaceMgr)
	{
		super();
		this.activity = activity;
		SetBackgroundColor(Color.WHITE);	//set white as the default background color
		this.launchInterface = launchInterface;
		this.interfaceMgr = interfaceMgr;
		if (interfaceMgr != null)
		    SetInterfaceMgr(interfaceMgr);
	}

	public WebView GetWebView()
    {
        return this.webview;
    }
	
	public void SetLaunchInterface(LaunchInterface launchInterface)	{
		this.launchInterface = launchInterface;
	}

	/**
	 * The listener is added only when the webview already exists and the manager allows the name;
	 * call this after BuildView for it to take effect. It is built with the current
	 * launchInterface.
	 */
	public void SetInterfaceMgr(InterfaceMgr interfaceMgr)	{
		this.interfaceMgr = interfaceMgr;
		if (interfaceMgr != null)	{
			if (webview != null)	{
				if (interfaceMgr.IsOkToAdd("epViewListener")) {
					addJavascriptInterface(new EPViewListener(this, launchInterface), "epViewListener");
				}
			}
		}
	}

	/**
	 * WebView calls must run on the UI thread, so the lifecycle forwarders go through here.
	 */
	public void executeOnUIThread(Runnable task)	{
		activity.runOnUiThread(task);
	}

	/**
	 * The typeof guard lets pages without the injected epView object ignore the call instead of
	 * throwing; OnPause uses the same pattern.
	 */
	public void OnResume() {
		executeOnUIThread(new EvaluateJavascriptRunnableWebView(webview,
				"if(typeof epView !== 'undefined'){" +
						"epView.OnResume();" +
						"}"
		));
	}

	public void OnPause() {
		executeOnUIThread(new EvaluateJavascriptRunnableWebView(webview,
				"if(typeof epView !== 'undefined'){" +
						"epView.OnPause();" +
						"}"
		));
	}

	public void SetActivity(Activity activity)	{
		this.activity = activity;
	}

	public void SetHandler(DefinesWebViewHandler handler)	{
		this.handler = handler;
	}
	
	/**
	 * Hides the spinner only when progress display is on, then drops the reference for good.
	 */
	public void Cancel() {
		if (progOn)	{
			if (progressBar != null)	{
				progressBar.setVisibility(View.INVISIBLE);
				progressBar = null;
			}
		}
	}

	public void setURL(String url)	{
		this.url = url;
	}

	public void setStr(String str)	{
		this.str = str;
	}

    /**
     * Prefers a "url" attribute from GetAttr and falls back to the url field when the attribute is
     * empty; for example, an empty attribute with url set to a page address loads that address.
     */
    public boolean loadUrl() {
        if (webview !=null) {
            if (progOn)	{
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }

            // check if the URL was sent from the server as a feature
            String urlFromServer = GetAttr("url");
            if (urlFromServer == "") {
                urlFromServer = url;
            }
            webview.loadUrl(urlFromServer);
            return true;
        } else  {
            LogUtil.e(TAG, "loadUrl");
            return false;
        }
    }

	/**
	 * Loads a URL via a POST
	 * @param url The URL to load
	 * @param params The parameters to pass (key1=value1&key2=value2 ...)
	 * @return false if the webview hasn't been created yet, true otherwise
	 */
	public boolean loadPostUrl(String url, byte[] params)	{
		if (webview !=null) {
			if (progOn)	{
				if (progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
			}

			// The params bytes are sent as the POST body.
			webview.postUrl(url, params);
			return true;
		} else  {
			LogUtil.e(TAG, "loadUrl");
			return false;
		}
	}

    public boolean loadUrl(String url)	{
        if (webview !=null) {
            if (progOn)	{
                if (progressBar != null)
                	progressBar.setVisibility(View.VISIBLE);
            }
            webview.loadUrl(url);
            return true;
        } else  {
            LogUtil.e(TAG, "loadUrl");
            return false;
        }
    }

    /**
     * With a null base URL, relative references in the HTML have nothing to resolve against; use
     * the two-argument overload for local assets.
     */
    public boolean loadString(String str)	{
		if (webview !=null) {
            webview.loadDataWithBaseURL(null, str, "text/html", "UTF-8", null);
            return true;
        } else  {
            LogUtil.e(TAG, "loadUrl");
            return false;
        }
	}
    
    // supports loading HTML with local references to images that we want to show
    // example:
    // 	String baseUrl = "file:///android_asset/xfll3/";		location of the html file to load
    //  String file = "<html>"
	//				+ "<img src=\"xfl_tall.jpg\"/>"				relative location off the baseURL for the image reference
	//			+ "</html>";
	//
    public boolean loadString(String str, String baseUrl)	{
    	if (webview !=null) {
            webview.loadDataWithBaseURL(baseUrl, str, "text/html", "UTF-8", null);
            return true;
        } else  {
            LogUtil.e(TAG, "loadUrl");
            return false;
        }
    }

    /**
     * Calls the webview directly, so it must only be used after BuildView.
     */
    public void clearHistory()  {
        webview.clearHistory();
    }

    public boolean canGoBack()	{
        boolean canGo = false;
        if (webview != null)	{
        	canGo = webview.canGoBack();
        }
        return canGo;
    }

	/**
	 * Sets onBack so the next shouldOverrideUrlLoading returns false and lets the WebView handle
	 * the back navigation itself, resetting the flag. Needs the webview built.
	 */
	public void goBack() {
		onBack = true;
		if(progOn) {
            if (progressBar != null)
			    progressBar.setVisibility(View.INVISIBLE);
		}
		webview.goBack();
	}

	public void SetZoomOn(){
		this.zoomOn = true;
	}

	public void SetZoomOff(){
		this.zoomOn = false;
	}

	/**
	 * Percent used for setInitialScale; any value of 0 or less skips the wide-viewport setup. Only
	 * read in BuildView.
	 */
	public void SetZoomFactor(int zoomValue){
		this.zoomOut = zoomValue;
	}

	public void SetProgOn(boolean prog)	{
		progOn = prog;
	}

	public void SetPost(boolean post)	{
		this.post = post;
	}

	public void StopActivityIndicator()	{
		if (progressBar != null)	{
			try	{
				progressBar.setVisibility(View.INVISIBLE);
			}catch (Exception e)	{
				
			}
		}
	}

    public void Reload() {
		//TODO: not sure if we need to do anything special on a reload of the webview
    }

	public void Redraw()	{

	}

	public static boolean LaunchIfYouTube(Activity activity, String url)	{

		boolean done = false;
		if (url == null)	{
			LogUtil.e(TAG, "LauchIfYouTube url is null");
			return done;
		}
		Uri uri = Uri.parse(url);

    	try	{
    		String host = uri.getHost();
    		if (host != null)	{
				if (host.equals("www.youtube.com") || host.equals("m.youtube.com")) {//this is a youtube url
					//Now we need to parse the URI to get the "v" query param which holds the video ID
					String videoID = uri.getQueryParameter("v");
					if (videoID != null) {
						try {
							Uri youtube_uri = Uri.parse("vnd.youtube://" + uri.getQueryParameter("v"));
							Intent intent = new Intent(Intent.ACTION_VIEW, youtube_uri);
							activity.startActivity(intent);
							activity.finish();
						} catch (ActivityNotFoundException e) {	//no app available to launch
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(intent);
							activity.finish();
						}
						done = true;
					}
				}
			}
		}catch (Exception e)	{
			LogUtil.e(TAG, "LaunchIfYouTube Exception: " + e.getLocalizedMessage());
		}

		return done;
	}

	/**
	 * Matches only a URL ending exactly in ".pdf", case-sensitive, so "a.pdf?x=1" is not matched.
	 * Returns whether LaunchURN handled it.
	 */
	public static boolean LaunchIfPdf(Activity activity, String url)	{

		boolean done = false;

		if (url.endsWith(".pdf"))	{
			done = NorbeRaLaunchFactory.LaunchURN(activity, url);
		}

		return done;
	}

	//TODO: clean this up so we aren't always creating it! (Redraw does this correctly!)

	public View BuildView(Context context)	{
		// Builds the hierarchy once; later calls return the cached view unchanged.
		if (view == null)	{
			//this is the placeholder for the layoutParams of the progressBar
			RelativeLayout.LayoutParams layoutParams;
            RelativeLayout relLayout = new RelativeLayout(context);
            relLayout.setBackgroundColor(bgColor);

            //custom sizing of the webview
            if (dimensionsSet)	{
                //TODO: make this dependent on the platform and if we are phone or tablet
                Display display = ((WindowManager) context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
                // With custom sizing on a display taller than 800 pixels, the container height is
                // capped at 800.
                if (display.getHeight() > 800)	{
                    relLayout.setLayoutParams(new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 800));
                } else	{
                    relLayout.setLayoutParams(new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                }
            } else	{
                relLayout.setLayoutParams(new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
            }

            webview = new WebView(context);

            if(handler != null){
            	// The handler sees the WebView before settings and clients are applied, so any
            	// setting it changes that this method also sets will be overwritten below.
            	handler.WebViewCreated(webview);
			}

            webview.setBackgroundColor(bgColor);

            //set the layout of the webview custom if it was sent
            if (dimensionsSet)	{
                Display display = ((WindowManager) context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
                if (display.getHeight() > 800)	{
                    webview.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 800));
                } else	{
                    webview.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT));
                }
            } else	{
                webview.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT));
            }

            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setBackgroundColor(0xffffffff);
			progressBar.setPadding(5, 5, 5, 5);

			// Now we have to use the alignWithParent and centerInParent to get it in the middle in a RelativeLayout
			layoutParams = new RelativeLayout.LayoutParams(EPUtility.DP(30), EPUtility.DP(30));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setBuiltInZoomControls(this.zoomOn);
			// A positive zoomOut forces built-in zoom controls on, overriding zoomOn; for example,
			// SetZoomOff with the default 75 still enables them.
			if(zoomOut > 0){
				webview.getSettings().setBuiltInZoomControls(true);
				webview.getSettings().setUseWideViewPort(true);

				//this value controls how zoomed out things are - if this is too small the content will be unreadable.
				webview.setInitialScale(zoomOut);

                LogUtil.v(TAG, "ZoomOut = " + zoomOut);
			}
			webview.setVerticalScrollBarEnabled(true);
			webview.setHorizontalScrollBarEnabled(true);

			//this brings up a scroll bar overlay
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			webview.setWebChromeClient(new WebChromeClient() {
				// Shows the spinner while progress is below 100 and hides it at 100, only when
				// progress display is on and the bar still exists.
				public void onProgressChanged(WebView view, int progress) {
					if(progOn && progressBar != null)	{
						if (progress != 100) {
							if (progOn){
								if (progressBar.getVisibility() != View.VISIBLE){
									progressBar.setVisibility(View.VISIBLE);
								}
							}
						}
						if (progress == 100) {
							if(progOn) {
								progressBar.setVisibility(View.INVISIBLE);
							}
						}
					}
				}

                public boolean onShowFileChooser(final WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                    if (uploadMessage != null) {
                        // Make sure there's no existing message
                        uploadMessage = null;
                    }
                    uploadMessage = filePathCallback;

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    String[] mimeTypes = fileChooserParams.getAcceptTypes();
                    boolean images = false;
                    if (mimeTypes != null) {
                        for (String fileType : mimeTypes) {
                            if (fileType != null && (fileType.equals(".png") || fileType.equals(".jpg") || fileType.equals(".jpeg"))) {
                                images = true;
                                break;
                            }
                        }
                    }

                    intent.setType((images) ? "image/*" : "*/*"); // wildcard means any/all media
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                    try {
            			//try and open a file from somewhere
                        activity.startActivityForResult(Intent.createChooser(intent, "Select file"), INTENT_GET_FILEPATH);
                    } catch (ActivityNotFoundException e) {
                        uploadMessage = null;
                        Toast toast = Toast.makeText(activity, "Cannot open file chooser", Toast.LENGTH_LONG);
                        toast.show();
                        return false;
                    }
                    return true;
                }
            });

			webview.setWebViewClient(new WebViewClient() {
				// Every loaded resource retries the head check until the interface has been
				// injected for the current page.
				public void onLoadResource (WebView view, String url) {
					LogUtil.e(TAG, "onLoadResource(" + url +")");

					if (!epViewLoaded) {
						CheckHeadPresent();
					}
				}

			    // Checks run in order: YouTube, URN, mailto, posted PDF, tel, then a normal load.
			    // Normal URLs are loaded manually through view.loadUrl, so handler.WebLoad can
			    // veto them, and true is returned. Only the back-navigation case returns false.
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {

					LogUtil.e(TAG, "shouldOverrideUrlLoading: " + url);
					if(progOn && progressBar != null)	{
						progressBar.setVisibility(View.VISIBLE);
					}

                    boolean done = false;
                    //check for youtube videos that we can launch in native player
                    if(activity != null)	{
                    	done = LaunchIfYouTube(activity, url);

			            if (done) return true;

                    }

			        // The close URN finishes the activity. Other URNs go to the handler first, and
			        // LaunchURN runs only if the handler declines; with no handler the URN is
			        // consumed and nothing happens.
			        if (EPUtility.IsURN(url)) {
						if (url.equals("urn:norbera:all:webview:action:close")) {
							activity.finish();
						} else {
							if (handler != null) {
								if (!handler.LoadURN(url)) {
									NorbeRaLaunchFactory.LaunchURN(activity, url, null);
								}
							}
						}
						return true;
					} else if(url.contains("mailto:")){
						LogUtil.e(TAG, "Email address click ... starting email client");
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("plain/text");
						i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, EPLocal.getString(358));
						i.putExtra(android.content.Intent.EXTRA_TEXT, EPLocal.getString(359));
						try {
							view.getContext().startActivity(Intent.createChooser(i, EPLocal.getString(360) + "..."));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(view.getContext(), EPLocal.getString(361), Toast.LENGTH_SHORT).show();
						}
						return (true);	//do not process more
                    }	else {
                        // When posting, a PDF handed to another app schedules the activity to
                        // close 1000 ms later and stops the WebView from loading it.
                        if (post && activity != null)	{//anything posted won't run in a webview, so launch the default app that can deal and finish this activity
							boolean finish = LaunchIfPdf(activity, url);

                        	if (finish)	{
								mHandler.postDelayed(Close, 1000);
							}
							if (finish ) {
								return true;
							}
                        }

						// The "tel:" text is stripped and the number is handed to the phone
						// launcher; the load is consumed.
						if (url.contains("tel:"))	{
							NorbeRaLaunchFactory.LaunchPhone(activity, url.replace("tel:", ""));
						} else
						if (onBack == false) {
							if (handler != null) {
								if (handler.WebLoad(url)) {
									view.loadUrl(url);
								}
							} else {
								view.loadUrl(url);
							}
						} else {
							onBack = false;
							return false;
						}
                    }
		            return true;
				}

				// Resets the flag so each new page gets its own script injection.
				public void onPageStarted(WebView view, String url, Bitmap bitmap) {
					LogUtil.i(TAG, "Page started");
					epViewLoaded = false;
				}

				public void onPageFinished(WebView view, String url) {
					LogUtil.e(TAG, "Finished loading URL: " + url);
				    if (progOn) {
						if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)	{
						}
					}

					if (!epViewLoaded) {
						CheckHeadPresent();
					}
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if(progOn && progressBar != null)	{
						if (progressBar.getVisibility() != View.VISIBLE) {
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
					// URN failures go to the handler; other errors show a toast with the
					// description and notify the handler.
					if (EPUtility.IsURN(failingUrl))	{
						if (handler != null) {
							handler.LoadURN(failingUrl);
						}
					} else	{
						LogUtil.e(TAG, "Error: " + description);
						Toast.makeText(view.getContext(), EPLocal.getString(362) + ": " + description, Toast.LENGTH_SHORT).show();

						if (handler != null) {
							handler.WebError();
						}
					}
				}

				// evaluateJavascript returns the head HTML as a JSON string, so an empty head
				// yields two quote characters. The length above 20 requires a non-trivial head:
				// "<title>A</title>" is 16 characters, 18 once quoted, so it is not enough.
				private void CheckHeadPresent() {
					webview.evaluateJavascript("(function() { var head = document.getElementsByTagName('head')[0];if (head && head.innerHTML) {     return head.innerHTML; } else {     return ''; } })();", new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String stringValue) {
							if (stringValue != null && stringValue.length() > 20) {
								AddEpViewInterface();
							}
						}
					});
				}

				// The flag is set before injection so repeated onLoadResource callbacks do not
				// inject twice. The asset is Base64-encoded so it can sit inside a single-quoted
				// JavaScript literal without escaping, and atob decodes it in the page. The second
				// script creates epView, so it must run after the first one defines
				// EPViewInterface; both are queued through executeOnUIThread in that order.
				private void AddEpViewInterface() {
					if (launchInterface != null && !epViewLoaded) {
						epViewLoaded = true;
						try {
							// Inject EPViewInterface.js into the page head, then create a page-level
							// instance called 'epView' that inline javascript on the page can use.

							InputStream input = activity.getAssets().open("jquery/EPViewInterface.js");
							int size = input.available();
							byte[] buffer = new byte[size];
							input.read(buffer);
							input.close();

							String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

							String addViewInterface = "javascript:(function() {" +
									"var parent = document.getElementsByTagName('head').item(0);" +
									"var script = document.createElement('script');" +
									"script.type = 'text/javascript';" +
									"script.innerHTML = window.atob('" + encoded + "');" +
									"parent.appendChild(script);" +
									"console.log('adding EPViewInterface');" +
									"})()";
							launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(addViewInterface));
							launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable("javascript:(function() {" +
									"var parent = document.getElementsByTagName('head').item(0);" +
									"var script = document.createElement('script');" +
									"script.type = 'text/javascript';" +
									"script.innerHTML = 'var epView = EPViewInterface.GetInstance();';" +
									"parent.appendChild(script);" +
									"console.log('adding epview');" +
									"})()"));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
            Method method = null;
            // disable the drawing cache bitmap on devices whose WebView exposes this hidden method
            try {
                // Most WebViews lack this hidden method, so the exception is ignored. The layout
                // algorithm is set to NORMAL only when the method is found.
                method = webview.getClass().getMethod("setIsCacheDrawBitmap", boolean.class);
                if (method != null)	{
                    method.invoke(webview, false);

                    webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
            
            LogUtil.i("DefinesWebView", "WebView built");

            //make sure we only load URL or STR
            if (url.equals("") || str.equals(""))	{
                LogUtil.i("DefinesWebView", "BuildView: Loading URL/STR");
                if (!url.equals(""))	{
                    loadUrl(url);
                } else
                if (!str.equals("")) {
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                        params.weight = 1.0f;

                        webview.setLayoutParams(params);
                        webview.setPaddingRelative(10, 10, 10 ,10);
                        webview.setFocusable(false);
                        webview.setClickable(false);

                        loadString(str);
                    }
            } else	{
                LogUtil.e(TAG, "BuildView ERROR: url and str both set");
            }

			// The webview is added first so the spinner is drawn on top of it.
			relLayout.addView(webview);
			relLayout.addView(progressBar, layoutParams);

            view = relLayout;
		}
        return view;
	}

	/**
	 * LoadURN returns whether the handler consumed the URN; WebLoad returns whether the WebView
	 * should go on to load the URL.
	 */
	public interface DefinesWebViewHandler {
		boolean LoadURN(String URN);
    	boolean LoadURN(String URN, String parentTag);
		boolean WebLoad(String URN);
    	void WebError();
		void OnCancel();
		void WebViewCreated(WebView webview);
		void onPageFinished(WebView view, String url);
	}

	/**
	 * Uses the outer webview at run time and only logs the script's result.
	 */
	public class EvaluateJavascriptRunnable implements Runnable {
		String code;

		public EvaluateJavascriptRunnable(String code) {
			this.code = code;
		}

		@Override
		public void run() {
			webview.evaluateJavascript(code, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					LogUtil.i(TAG, s);
				}
			});
		}
	}

	/**
	 * Requires SetHandler to have been called, since the handler is not null-checked here.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		handler.OnCancel();
	}

	public void addJavascriptInterface(Object object, String  name)	{
		if (webview != null)	{
			webview.addJavascriptInterface(object, name);
		}
	}

    /**
     * Passes a single URI and leaves uploadMessage set.
     */
    public void UpdateChooser(Uri uri) {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(new Uri[] {uri});
        }
    }

    /**
     * A null value tells the WebView the selection was cancelled; the callback is then dropped so
     * it is never answered twice.
     */
    public void ClearChooser() {
        //handle null return
        if (uploadMessage != null){
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }
}
