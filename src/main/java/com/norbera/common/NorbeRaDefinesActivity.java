package com.norbera.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Defines.DefinesActivity;
import com.norbera.common.Defines.DefinesActivityList;
import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Manifest.ActivityXml;
import com.norbera.common.Manifest.EPManifest;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

/**
 * An activity whose content is built from a tree of DefinesViews.
 *
 * onCreate runs BeforeActivityCreated, then lets the subclass build its own content (CreateList
 * or BuildView). Otherwise the body DefinesView that fits the subclass's handler interface is
 * created, handed to SetHandler, and the returned root is built and shown. Finally
 * BuildActivityAfterViewsCreated runs.
 *
 * The intent extras "activityName" and "baseActivityName" name the entries of the manifest's
 * activity list that launched this screen (see NorbeRaLaunchFactory.BuildIntent).
 */
public abstract class NorbeRaDefinesActivity extends NorbeRaActivity {
    private static final String TAG = "NorbeRaDefinesActivity";

    protected DefinesTitleButtonHeaderView mDefinesTitleButtonHeaderView = null;
    /** The root DefinesView that is shown, as returned by SetHandler. */
    protected DefinesView mDefinesView = null;
    /** The activity-list entry that launched this screen (its tab/label entry). */
    protected DefinesActivity mDefinesActivity = null;
    /** The base activity entry named by the launching entry's "activity" attribute. */
    protected DefinesActivity mBaseActivity = null;
    protected ProgressDialog mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LookupDefinesActivities();

        if (!BeforeActivityCreated(savedInstanceState)) {
            finish();
            return;
        }

        boolean expensive = ExpensiveOperationExists(savedInstanceState);
        if (expensive)
            CreateProgressBar();

        if (!CreateList(this)) {
            View v = BuildView();
            if (v != null) {
                setContentView(v);
            } else {
                DefinesView body = HasHandler() ? CreateBodyView() : null;
                DefinesView root = SetHandler(body);
                if (root != null) {
                    mDefinesView = root;
                    View content = root.BuildView(this);
                    if (content != null)
                        setContentView(content);
                }
            }
        }

        BuildActivityAfterViewsCreated();

        if (expensive && mProgressBar != null) {
            mProgressBar.dismiss();
            mProgressBar = null;
        }
    }

    /**
     * The body fits the handler the subclass implements: a list, a basic view, a web view, or
     * else a vertical linear view.
     */
    protected DefinesView CreateBodyView() {
        if (this instanceof DefinesListView.DefinesListViewHandler)
            return new DefinesListView();
        if (this instanceof DefinesBasicView.DefinesBasicViewHandler)
            return new DefinesBasicView();
        if (this instanceof DefinesWebView.DefinesWebViewHandler)
            return new DefinesWebView(this, null, null);
        return new DefinesLinearView(false);
    }

    private void LookupDefinesActivities() {
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.getBoolean("define", false))
            return;
        DefinesActivityList activityList = GetActivityList();
        if (activityList == null)
            return;
        String name = extras.getString("activityName");
        if (name != null && !name.equals(""))
            mDefinesActivity = activityList.GetActivity(name, this);
        String baseName = extras.getString("baseActivityName");
        if (baseName != null && !baseName.equals(""))
            mBaseActivity = activityList.GetActivity(baseName, this);
    }

    private static DefinesActivityList GetActivityList() {
        try {
            EPManifest manifest = App.getManifest();
            if (manifest == null)
                return null;
            ActivityXml activityXml = manifest.getActivityXml();
            if (activityXml == null)
                return null;
            return activityXml.GetActivityList();
        } catch (Exception e) {
            LogUtil.e(TAG, "GetActivityList: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The activity-list entry that launched the given activity (its "activityName" extra), or
     * this screen's own entry.
     */
    public DefinesActivity GetActivity(Activity activity) {
        if (activity == this || activity == null)
            return (mDefinesActivity != null) ? mDefinesActivity : mBaseActivity;
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null)
            return null;
        DefinesActivityList activityList = GetActivityList();
        if (activityList == null)
            return null;
        return activityList.GetActivity(extras.getString("activityName"), activity);
    }

    // Hooks the subclasses override

    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
        return true;
    }

    protected boolean BuildActivityAfterViewsCreated() {
        return true;
    }

    protected boolean HasHandler() {
        return true;
    }

    /**
     * Returns the root view to build around the body (the body itself by default).
     */
    protected DefinesView SetHandler(DefinesView body) {
        return body;
    }

    /**
     * A non-null view is used as the whole content instead of the defines tree.
     */
    protected View BuildView() {
        return null;
    }

    /**
     * Returns true when the subclass has built and set its own content.
     */
    protected boolean CreateList(Context context) {
        return false;
    }

    /**
     * True shows a progress dialog while the content is built.
     */
    protected boolean ExpensiveOperationExists(Bundle savedInstanceState) {
        return false;
    }

    protected void CreateProgressBar() {
        if (mProgressBar != null && mProgressBar.isShowing())
            return;
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setCancelable(true);
        mProgressBar.show();
    }

    /**
     * Shows this screen's "did you know" tip once. The tip text is the launching entry's
     * "didyouknow" attribute ("didyouknow1", "didyouknow2", ... for later pages); without one
     * nothing is shown.
     */
    public void CallDidYouKnow(Context context, int pageNum) {
        if (mDefinesActivity == null)
            return;
        String attr = pageNum > 0 ? "didyouknow" + pageNum : "didyouknow";
        String tip = mDefinesActivity.GetAttr(attr);
        if (tip == null || tip.equals(""))
            return;
        SettingsHelper.didYouKnow(context, mDefinesActivity.GetName() + ":" + attr, tip);
    }

    @Override
    protected void onDestroy() {
        if (mProgressBar != null) {
            mProgressBar.dismiss();
            mProgressBar = null;
        }
        super.onDestroy();
    }
}
