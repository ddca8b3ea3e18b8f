/*
 * Hosts an EPWebView as the whole content of an activity. BuildActivityAfterViewsCreated creates
 * and initialises the view and reads the url, error, opt, str and launchLinksExternal extras from
 * the intent. It hands them to LoadPage, whose result becomes its own result. The opt string read
 * there later steers the back key, window insets pad the view around system bars and the keyboard,
 * and onPause, onResume and onDestroy forward to the view's Pause, Resume and Cancel. A cancelable
 * progress dialog is prepared up front; cancelling it cancels the web view, and the
 * ProgressDisplay and ProgressDismiss runnables show and hide it.
 */
package com.norbera.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

public class EPWebActivity extends NorbeRaDefinesActivity implements DefinesWebView.DefinesWebViewHandler, ActivityIndicatorInterface, DialogInterface.OnCancelListener, View.OnApplyWindowInsetsListener {
    private static final String TAG = "EPWebActivity";

    protected  EPWebView epWebView = null;
    /**
     * Option flags from the intent, matched by substring; starts as "" so onKeyDown works before
     * the extras are read.
     */
    protected  String opt = "";
    private Dialog progressDialog = null;
    private boolean bLaunchLinksExternal = false;
    
    public EPWebActivity()
    {
        super();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key is handled, with the checks in order, so "exit_on_back" wins over
        // "display_cancel_reset" when opt holds both.
        if (keyCode == event.KEYCODE_BACK) {
            if (opt.contains("exit_on_back")) {
                Toast.makeText(App.getAppContext(), EPLocal.getString(219), Toast.LENGTH_SHORT).show();
                // EP_RESULT_EXIT is used by both exit paths.
                setResult(EP_RESULT_EXIT);
                // Marks the application as exiting, in addition to returning EP_RESULT_EXIT to the
                // caller.
                App.data().SetApplicationExit();
                finish();
            } else if (opt.contains("display_cancel_reset")) {
                String pEventName = App.data().getDefine("EP_EDITION");
                // Express and Enterprise editions soft-restart to the event parent view instead of
                // finishing with EP_RESULT_EXIT.
                if (pEventName.equals("Express") || pEventName.equals("Enterprise")) {
                    final EPWebActivity activity = this;
                    final boolean bDeleteConfid = false;
                    NorbeRaLaunchFactory.LaunchSoftRestart(activity, "urn:norbera:all:event:parent:", bDeleteConfid);
                } else {
                    setResult(EP_RESULT_EXIT);
                    finish();
                }
            } else if ((epWebView != null)) {
                // Without either option, back walks the page history first; with no history left,
                // a root activity defers to the superclass and any other activity finishes.
                if (epWebView.canGoBack()) {
                    {
                        epWebView.goBack();
                    }
                } else {
                    if (bRoot) super.onKeyDown(keyCode, event);
                    else finish();
                }
            } else finish();
        }
        // Returns false for every key, including a back key already acted on above.
        return false;
    }

    protected boolean blockManifestUpdatePrompt()
    {
        return true;
    }
    protected boolean HasHandler()
    {
        return false;
    }
    protected  boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        return true;
    }
    protected  Object GetUserDataObject()
    {
        return this;
    }

    /**
     * Sets the plain platform theme and supplies no DefinesView handler.
     */
    protected DefinesView SetHandler(DefinesView view)
    {
        super.setTheme(android.R.style.Theme);

        return null;
    }
    protected boolean BuildActivityAfterViewsCreated()
    {
        LogUtil.d("WebActivity", "BuildActivityAfterViewsCreated\n");

        /*
            We need to create our EPWebView and initialize it
        */
        epWebView = new EPWebView(this, GetUserDataObject(), this, null);
        // Init runs before the view is sized, placed and loaded below.
        epWebView.Init(this);
        epWebView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(epWebView);
        /* Inset listener on the web view */
        epWebView.setOnApplyWindowInsetsListener(this);
        /* Inset listener on its parent view */
        ((View)epWebView.getParent()).setOnApplyWindowInsetsListener(this);

        //  Prepare progress dialog
        progressDialog = new Dialog(this);
        // Cancelling the dialog, e.g. with back while it shows, reaches onCancel and so cancels
        // the web view.
        progressDialog.setOnCancelListener(this);
        progressDialog.setCancelable(true);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setTitle("TESTING TESTING");
        LinearLayout layout = new LinearLayout(this);

        layout.setPaddingRelative(5, 5, 5, 5);
        layout.addView(new ProgressBar(this));
        progressDialog.addContentView(layout, new ViewGroup.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT));

        // With a "nodialog" extra the plain theme is applied; otherwise the view is given fixed
        // dimensions of 320 by 480.
        if (this.getIntent().hasExtra("nodialog")) {
            super.setTheme(android.R.style.Theme);
        }
        else {
            epWebView.SetDimensions(320, 480);
        }

        /*
            Now assign the url to the epWebView and get it on its way
        */
        Bundle extras = this.getIntent().getExtras();
        String baseurl = extras.getString("url");
        String error = extras.getString("error");
        opt = extras.getString("opt");
        String str = extras.getString("str");
        bLaunchLinksExternal= extras.getBoolean("launchLinksExternal");

        // Missing extras become "", so the checks and LoadPage below never see null.
        if (baseurl == null) baseurl = "";
        if (error == null) error = "";
        if (opt == null) opt = "";
        if (str == null) str = "";
        // The match is case-insensitive, so "Login_" also counts; login pages get a window that
        // resizes for the soft keyboard.
        if (baseurl.toLowerCase().contains("login_") || str.toLowerCase().contains("login_"))
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        epWebView.setLaunchLinksExternal(bLaunchLinksExternal);
        return epWebView.LoadPage(str, baseurl, error, opt);
    }

    /*
     * Pads the view so its content stays clear of the system bars
     * and the on-screen keyboard.
     */
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        WindowInsetsCompat windowCompat = WindowInsetsCompat.toWindowInsetsCompat(insets);
        Insets statusBars = windowCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets keyboard = windowCompat.getInsets(WindowInsetsCompat.Type.ime());
        // The larger of the system-bar and keyboard bottoms is used; e.g. a 48 px navigation bar
        // with a 300 px keyboard open pads 300, and 48 once the keyboard closes. Left and right
        // padding are kept as they were.
        int bottom = Math.max(statusBars.bottom, keyboard.bottom);
        v.setPadding(v.getPaddingLeft(), statusBars.top, v.getPaddingRight(), bottom);
        // The insets are returned consumed, so child views are not padded a second time.
        return WindowInsetsCompat.CONSUMED.toWindowInsets();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void WebViewCreated(WebView webview)
    {
    }
    public boolean WebLoad(String url)
    {
        return true;
    }
    public boolean WebLink(String url)
    {
        return false;
    }

    public void CallDidYouKnow(Context context, int position)
	{
	
	}
    
    public boolean LoadURN(String urn)
    {
    	return false;
    }

	public boolean LoadURN(String urn, String from)
	{
		return false;
	}


    public void onPageFinished(WebView view, String url)
    {
    }

    /**
     * A web error ends the activity.
     */
    public void  WebError()
    {
        finish();
    }
    
    protected void onDestroy()
    {
       super.onDestroy();

       if (epWebView != null) {
           // Cancels the web view only after the superclass has run its own teardown.
           epWebView.Cancel();
       }
    }
    
    public void onPause()
    {
        super.onPause();
        if (epWebView != null) {
            epWebView.Pause();
        }
    }
    
    public void onResume()
    {
        super.onResume();
        if (epWebView != null) {
            epWebView.Resume();

            LogUtil.d(TAG, " epWebView ScrollY() " + epWebView.getScrollY());
            // Scrolls back to the top whenever the activity resumes with the view scrolled down.
            if (epWebView.getScrollY() > 0)
                epWebView.setScrollY(0);
            LogUtil.d(TAG, " epWebView ScrollY() " + epWebView.getScrollY());
        }
    }

    public class ProgressDisplay implements Runnable
    {
        public String msg = "";

        public ProgressDisplay(String msg)
        {
            this.msg = msg;
        }
        public void run()
        {
            // Shows the dialog prepared in BuildActivityAfterViewsCreated, and does nothing before
            // that dialog exists.
            if (progressDialog != null) progressDialog.show();
            
        }
    }

    public class ProgressDismiss implements Runnable
    {

        public ProgressDismiss()
        {
        }

        public void run()
        {
            // hide keeps the dialog instance, so ProgressDisplay can show it again later.
            if(progressDialog != null) progressDialog.hide();
        }
    }

    public void startActivityIndicator(String title)
    {
    }
    public void stopActivityIndicator()
    {
    }

    public void OnCancel()
    {
        epWebView.Cancel();
    }

    /**
     * Dialog cancel listener; like OnCancel, it cancels the web view.
     */
    public void onCancel(DialogInterface dialog)
    {
        epWebView.Cancel();
    }

}
