/*
 * Chooses the handler for a local page by its file name, compared without case, after turning null
 * arguments into empty strings. The error string is read only for "hide_cancel", and every handler
 * built here then gets the option through SetOpt.
 */
package com.norbera.common.WebAction;

import java.util.Arrays;
import java.util.Locale;

/**
 * Makes the web action handler for a local page of an EPWebView. The handlers' constructors are
 * package-private, so EPWebView gets them from here.
 */
public final class EPWebActionFactory
{
    /**
     * Private, so the class is only used through its static method.
     */
    private EPWebActionFactory()
    {
    }

    /**
     * page is the page file (e.g. "login_login.html"), url the URN the page was loaded from, error
     * the colon-separated error/CSS-class list for the page and opt the page option. Returns null
     * for a page without a handler.
     */
    public static EPWebActionHandler CreateHandler(String page, String url, String error, String opt)
    {
        if (page == null) return null;
        if (url == null) url = "";
        if (error == null) error = "";
        if (opt == null) opt = "";

        // Locale.US keeps the lower-casing independent of the device language; "Login_Login.HTML"
        // still matches "login_login.html".
        String name = page.toLowerCase(Locale.US);
        // "error_login:hide_cancel" splits into "error_login" and "hide_cancel", so this is true;
        // an empty error gives one empty item and false.
        boolean hideCancel = Arrays.asList(error.split(":")).contains("hide_cancel");
        EPWebActionHandler handler = null;

        if (name.equals("login_login.html") || name.equals("login_kickoff.html") || name.equals("page_nointernet.html")) {
            // On the three login-like pages, hide_cancel selects the no-cancel handler, whose
            // constructor takes no option; SetOpt below gives it one anyway.
            if (hideCancel)
                handler = new UPLoginNoCancelWebAction(error);
            else
                handler = new UPLoginWebAction(error, opt);
        } else if (name.equals("page_nointernet_nocancel.html")) {
            handler = new UPLoginNoCancelWebAction(error);
        } else if (name.equals("login_logout.html")) {
            handler = new UPLogoutWebAction(error);
        } else if (name.equals("login_registration.html") || name.equals("login_regconfirm.html")) {
            handler = new UPRegistrationWebAction(error);
        } else if (name.equals("oso_settings.html") || name.equals("page_settings.html")) {
            handler = new EPOSOSettingsWebAction(error);
        } else if (name.equals("about.html")) {
            handler = new AboutWebAction(error);
        } else if (name.equals("ep_map_view.html")) {
            handler = new MapEPWebAction(error, url);
            // The map page tells an index request by the very "showIndex" string it was given.
            handler.SetError(error);
        }

        if (handler != null) {
            // Pages matched by no branch return null and get no option.
            handler.SetOpt(opt);
        }
        return handler;
    }
}
