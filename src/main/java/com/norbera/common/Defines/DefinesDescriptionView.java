/*
 * Shows a record's description either as template-rendered HTML in a WebView or as plain text.
 * When the constructor gets a non-empty table and id, it picks a data manager and a
 * BaseEPWebView2Handler built from that table's description template. BuildView then loads cached
 * or freshly generated HTML into an EPWebView2 and keeps the TextView invisible; onPageFinished
 * shows the web view, removes the text from layout and highlights the search term. Without a table
 * and id only the TextView is shown. Launch, close and UI-thread calls are forwarded to the
 * LaunchInterface given at construction.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.BaseEPWebView2Handler;
import com.norbera.common.BaseEPWebView2Interface;
import com.norbera.common.Data.BaseDataMgr;
import com.norbera.common.Data.DataMgrFactory;
import com.norbera.common.EPWebView2;
import com.norbera.common.EvaluateJavascriptRunnableWebView;
import com.norbera.common.InterfaceMgr;
import com.norbera.common.LaunchInterface;
import com.norbera.common.ToastHandler;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DefinesDescriptionView extends DefinesView implements BaseEPWebView2Interface, ActivityIndicatorInterface, ToastHandler, LaunchInterface, DefinesWebView.DefinesWebViewHandler
{
    private final String mTable;
    private final String mTid;
    private DefinesDescriptionViewInterface descriptionViewInterface;
    private final LaunchInterface launchInterface;
    private EPWebView2 mWebView;
    private TextView mTextView;
    /**
     * Cache of the built layout: BuildView reuses it, so the web and text views are created only
     * once until BuildNewView clears it.
     */
    private LinearLayout builtView = null;
    private String desc = "";
    /**
     * Starts empty rather than null because onPageFinished calls length() on it.
     */
    private String searchTerm = "";
    /**
     * Stays null unless the constructor got a non-empty table and id; BuildView uses that null
     * check to choose web mode or text-only mode.
     */
    private BaseEPWebView2Handler baseEPWebView2Handler = null;
    private BaseDataMgr dataMgr;


    // Initialization

    public DefinesDescriptionView(String table, String tid, LaunchInterface _launchInterface)
    {
        this(table, tid, _launchInterface, null);
    }

    public DefinesDescriptionView(String table, String tid, LaunchInterface _launchInterface, DefinesDescriptionViewInterface _descriptionViewInterface)
    {
        mTable = table;
        mTid = tid;
        launchInterface = _launchInterface;
        descriptionViewInterface = _descriptionViewInterface;

        if (table != null && !table.isEmpty() && tid != null && !tid.isEmpty())
        {
            dataMgr = DataMgrFactory.getMgr(table, tid);

            // Get the HTML template string from defines
            String manifestTable = "EP_" + (table.endsWith("s") ? table.substring(0, table.length() - 1) : table).toUpperCase();
            String mDefineTemplate = manifestTable + "_DESCRIPTION_TEMPLATE";
            String template = App.getManifest().getDefinesXml().getDefine(mDefineTemplate);

            // This InterfaceMgr wraps the caller's LaunchInterface, while the one created in
            // BuildView wraps this view.
            final InterfaceMgr interfaceMgr = new InterfaceMgr(_launchInterface);
            baseEPWebView2Handler = new BaseEPWebView2Handler(template, this, interfaceMgr);
        }
    }
    
    public void SetDescription(String _desc)
    {
        desc = _desc;
    }
    public void SetSearchTerm(String _searchTerm)
    {
        searchTerm = _searchTerm;
    }

    // Custom Build View that rebuilds the view
    public View BuildNewView(Context context)
    {
        // Clearing the cached layout makes BuildView create new web and text views, and the fields
        // then point at the new ones.
        builtView = null;
        return BuildView(context);
    }

    @Override
    public View BuildView(Context context)
    {
        if( builtView == null )
        {
            // Create a linearlayout and set padding on it
            builtView = new LinearLayout(context);
            builtView.setOrientation(LinearLayout.VERTICAL);

            // If this is a dynamic description then we have to create
            // a webview.
            if(baseEPWebView2Handler != null)
            {
                int padLen = EPUtility.DP(10);
                // This view is passed for every callback argument and as the handler, so web view
                // events come back to the methods further down.
                final InterfaceMgr interfaceMgr = new InterfaceMgr(this);
                mWebView = new EPWebView2(context, null, this, this, this, interfaceMgr);
                mWebView.Init();

                mWebView.SetHandler(this);
                mWebView.setTag("WebView");
                mWebView.setPaddingRelative(0, padLen, 0, padLen);

                // One-element arrays act as out parameters: GetHTML fills them and reports success
                // by its return value.
                String[] strBaseDir = new String[1];
                String[] strHTML = new String[1];

                // Get cached description
                strHTML[0] = App.data().getDesc(mTable + ":" + mTid);

                long mStartTime = System.currentTimeMillis();
                if (strHTML[0] != null)
                {
                    LogUtil.i("DefinesDescription", strHTML[0]);
                    mWebView.loadString(strHTML[0]);
                }
                else
                {
                    if(baseEPWebView2Handler.GetHTML(strHTML, strBaseDir))
                    {
                        // Cache the description
                        App.data().setDesc(mTable + ":" + mTid, strHTML[0]);
                        mWebView.loadString(strHTML[0]);
                    }
                    else
                    {
                        strHTML[0] = "Unable to load content - handler GetHTML failed"; 
                        mWebView.loadString(strHTML[0]);
                    }

                    // Hide the webview, we will reveal it once it's loaded
                    mWebView.setVisibility(View.INVISIBLE);
                }

                // The elapsed time covers the cache lookup or HTML generation plus the loadString
                // call.
                long mEndTime = System.currentTimeMillis() - mStartTime;
                LogUtil.d("DefinesDescriptionView", "BuildView"+" loadString("+mEndTime+"ms):\n");
                builtView.addView(mWebView);
            }

            // Add the string description to the text view
            int padLen = EPUtility.DP(15);
            mTextView = new TextView(context);
            mTextView.setTag("TextView");
            mTextView.setPaddingRelative(padLen, padLen, padLen, padLen );
            // EP_FOREGROUND_COLOR must be a string Color.parseColor accepts, such as #RRGGBB,
            // otherwise building the view throws IllegalArgumentException.
            mTextView.setTextColor( Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR) );
            mTextView.setLineSpacing(0, 1.2f);   // 120% line spacing
            // A null desc leaves the TextView empty; trim removes leading and trailing whitespace.
            if( desc != null )
                mTextView.setText(desc.trim());
            mTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // LinkMovementMethod makes link spans in the text clickable.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Hide it
            if( baseEPWebView2Handler != null )
                mTextView.setVisibility(View.INVISIBLE);

            builtView.addView(mTextView);

            builtView.setPaddingRelative(0,0,0, EPUtility.DP(15));    // add padding at bottom for a little space
        }
        else if( baseEPWebView2Handler == null && desc != null )
        {
            // If this is not a dynamic descriptionsView and if we are building a pre-forged view
            // then update the text in case it has been changed
            mTextView.setText(desc.trim());
        }

        // Return the finished view
        return builtView;
    }

    /**
     * Turns the term into JavaScript through WebUtil and evaluates it in mWebView on the UI thread
     * via the LaunchInterface; an empty term or an empty script does nothing.
     */
    public void SplitSearchTermsAndHighlightJs(String term, String caseSensitive)
    {
        String highlightedTerm = "";
        if (term.length() > 0)
            highlightedTerm = WebUtil.SplitSearchTermsAndHighlightJs(term, caseSensitive);

        if( highlightedTerm.length() > 0)
            executeOnUIThread(new EvaluateJavascriptRunnableWebView(mWebView, highlightedTerm));
    }

    // Get the WebView for this description
    public EPWebView2 getWebView()
    {
        return mWebView;
    }


    //
    // BaseEPWebView2Interface methods
    //

    @Override
    public boolean HashCodeStandardReplace(ArrayList<String> hashRetArray, ArrayList<String> errarray)
    {
        // Returns true even when there is no data manager and no replacement is made.
        if(dataMgr != null)
            dataMgr.HashCodeStandardReplace(hashRetArray, errarray);
        return true;
    }

    @Override
    public boolean HashCodeReplace(HashMap<String, String> hash, ArrayList<String> hashRetArray, ArrayList<String> errarray)
    {
        if(dataMgr != null)
            dataMgr.HashCodeReplace(hash, hashRetArray, errarray);
        return true;
    }

    @Override
    public boolean UseWidget(String widget)
    {
        // With no DefinesDescriptionViewInterface every widget is allowed.
        if (descriptionViewInterface != null)
            return descriptionViewInterface.UseWidget(widget);
        else
            return true;
    }
    
    /**
     * URN loads are reported as handled without doing anything, as are web loads and links below.
     */
    public boolean LoadURN(String urn, String window){return true;}
    public boolean LoadURN(String urn){return true;}
    public void WebViewCreated(WebView wv){}
    
    //
    // DefinesWebViewHandler methods
    //


    public boolean WebLoad(String url){return true;}
    public boolean WebLink(String url){return true;}
    public void PostMessage(String message){}


    public void WebError(){}
    public void OnCancel(){}
    
    public void onContentLoadFinished(WebView webView, String url){}  // Not used
    
    @Override // DefinesWebViewHandler
    public void Redraw(String data)
    {

    }

    @Override // DefinesWebViewHandler
    public void HeightUpdated(int height)
    {

    }

    /**
     * Optional owner callback that UseWidget consults for each widget name.
     */
    public interface DefinesDescriptionViewInterface
    {
        boolean UseWidget(String widget);
    }

    //
    // BaseEPWebView2 interface methods
    //


    @Override // BaseEPWebView2Interface
    public EPWebView2 GetWebView()
    {
        return mWebView;
    }

    @Override // LaunchInterface
    public boolean Launch(String url)
    {
        // launchInterface is used without a null check, so these forwards need a non-null
        // LaunchInterface from the constructor.
        return launchInterface.Launch(url);
    }

    @Override // LaunchInterface
    public void Close()
    {
        launchInterface.Close();
    }

    @Override // ActivityIndicatorInterface
    public void startActivityIndicator(String message)
    {

    }

    @Override // ActivityIndicatorInterface
    public void stopActivityIndicator()
    {

    }

    @Override // LaunchInterface
    public void executeOnUIThread(Runnable runnable)
    {
        launchInterface.executeOnUIThread(runnable);
    }

    @Override // ToastHandler
    public void displayToast(String mToast, View toastView)
    {

    }

    /**
     * Runs after each page load; the visibility checks skip redundant setVisibility calls, and the
     * caller is told the content loaded before highlighting runs with case-insensitive matching
     * requested as the string "false".
     */
    @Override // BaseEPWebView2Interface
    public void onPageFinished(WebView view, String url)
    {
        // Show the rendered web view, hide the text view
        if (mTextView != null && mTextView.getVisibility() != View.GONE)
            mTextView.setVisibility(View.GONE);
        if (mWebView != null && mWebView.getVisibility() != View.VISIBLE)
            mWebView.setVisibility(View.VISIBLE);

        // Notify the launch interface that the content has loaded
        launchInterface.onContentLoadFinished(view, url);

        // Highlight search terms
        if (searchTerm.length() > 0)
            SplitSearchTermsAndHighlightJs(searchTerm, "false");
    }
}
