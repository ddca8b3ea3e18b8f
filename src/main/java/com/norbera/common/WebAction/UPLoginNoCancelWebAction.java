/*
 * Login page action that offers no cancel: it points to the no-cancel login and no-internet pages,
 * and cancelling reloads the login page. A successful profile sync marks the app as authenticated
 * before the inherited handling runs. The page gets localized no-internet texts on top of the
 * superclass substitutions.
 */
package com.norbera.common.WebAction;

import com.norbera.common.EPWebView;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UPLoginNoCancelWebAction extends UPLoginWebAction implements UserProfile.UserProfileHandler
{

    UPLoginNoCancelWebAction(String error)
    {
        super(error,"" );
    }

    @Override
    protected boolean DisplayCancel()
    {
        return false;
    }


    @Override
    protected String LoginUrl()
    {
        return "urn:norbera:all:webview:link:login_login.html";
    }

    @Override
    protected String NoInternetUrl()
    {
        return "urn:norbera:all:webview:link:page_nointernet_nocancel.html";
    }

    @Override
    protected String LoginUrn()
    {
        return "urn:norbera:all:webview:action:ep_up_login_no_cancel";
    }

    @Override
    public boolean CancelActionRequested(EPWebView view )
    {
        // Cancelling reopens the login page with an empty error, so the user cannot leave login.
        epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_login.html", CreateErrorString("" ));

        return false;
    }


    @Override
    public void UserProfileSyncSuccess( )
    {
        // Sets the authenticated flag for the current config id before the superclass sync
        // handling runs.
        SettingsHelper.setAppAuthenticatedBool(SettingsHelper.getConfid(), true);
        super.UserProfileSyncSuccess();
    }

    @Override
    public String ReplaceInPage(EPWebView view, String url)
    {
        // The superclass fills its own placeholders first, and the three no-internet dialog
        // strings are then substituted into its result.
        String results = super.ReplaceInPage(view, url);

        List<String> keys = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();

        keys.add("##NOINTERNET##");
        vals.add(EPLocal.getString(457));
        keys.add("##NOINTERNETTRYLATER##");
        vals.add(EPLocal.getString(458));
        keys.add("##OK##");
        vals.add(EPLocal.getString(82));

        results = StringUtils.replaceEach(results, keys.toArray(new String[0]), vals.toArray(new String[0]));

        return results;
    }


}
