/*
 * Adds to AtivLocal a flag that records whether a language was chosen, so init picks the device
 * language only when SetLanguage was never called.
 */
package com.norbera.common.Utils;

/**
 * The app's localized strings, by number (the rows of asset localization/local_0.xml, see
 * AtivLocal and Manifest.LocalizeXml). The language follows the device locale unless it was set
 * explicitly with SetLanguage before the strings are first read.
 */
public class EPLocal extends AtivLocal {

    private static boolean bLanguageSet = false;

    public static void SetLanguage(int x) {
        bLanguageSet = true;
        AtivLocal.SetLanguage(x);
    }

    /**
     * Loads the table once per process. When no language has been chosen yet (a string read
     * before App.startup_bg), the device locale picks it.
     */
    public static void init() {
        // Once SetLanguage has run, bLanguageSet stays true, so a later init keeps the chosen
        // language.
        if (!bLanguageSet) {
            SetLanguage(EPUtility.GetLocalForAtivLocal());
        }
        AtivLocal.init();
    }
}
