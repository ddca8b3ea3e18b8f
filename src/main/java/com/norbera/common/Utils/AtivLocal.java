/*
 * Maps a three-letter language code and country code to a column index, and returns localized
 * strings from a table loaded from an XML asset, where each row is one string and each column one
 * language. init loads the table at most once per process, because the initialized flag is set
 * before loading, so a failed load is not attempted again by init. Lookups read row index at
 * column language, which SetLanguage sets, or at an explicit column passed by the caller.
 */
package com.norbera.common.Utils;

import android.content.res.AssetManager;

import com.norbera.common.App;
import com.norbera.common.Manifest.LocalizeXml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AtivLocal {
    protected static boolean initialized = false;
    protected static List<String[]> strList = null;
    /**
     * Column index into each string row, matching the constants below; 0 selects EN_US until
     * SetLanguage changes it.
     */
    protected static int language = 0;
    /**
     * Path relative to the app's assets directory, opened by init.
     */
    protected static String xmlFilePath = "localization/local_0.xml";

    public static final int EN_US = 0;
    public static final int PT_BR = 1;
    public static final int NL = 2;
    public static final int EN_AU = 3;
    public static final int EN_CA = 4;
    public static final int EN_GB = 5;
    public static final int FR = 6;
    public static final int FR_CA = 7;
    public static final int DE = 8;
    public static final int IT = 9;
    public static final int JA = 10;
    public static final int KO = 11;
    public static final int PT = 12;
    public static final int RU = 13;
    public static final int ZH_CN = 14;
    public static final int ES = 15;
    public static final int ES_MX = 16;
    public static final int SV = 17;

    /**
     * Expects ISO 639-2 language codes, accepting both bibliographic and terminology forms
     * (dut/nld, fre/fra, ger/deu, chi/zho), and ISO 3166 alpha-3 country codes; code must be
     * non-null. For example, ("fra", "CAN") gives FR_CA, ("spa", "ARG") falls through to ES, and
     * any unlisted language gives EN_US.
     */
    static int GetLocale(String code, String country) {
        if (code.equals("eng")) {
            if (country.equals("USA")) {
                return EN_US;
            } else if (country.equals("CAN")) {
                return EN_CA;
            } else if (country.equals("AUS")) {
                return EN_AU;
            } else if (country.equals("GBR")) {
                return EN_GB;
            }
            return EN_US;

        } else if (code.equals("por")) {
            // Brazilian Portuguese uses ISO 3 letter codes
            if (country.equals("BRA")) {
                return PT_BR;
            }
            return PT;

        } else if (code.equals("dut") || code.equals("nld")) {
            return NL;

        } else if (code.equals("fre") || code.equals("fra")) {
            if (country.equals("CAN")) {
                return FR_CA;
            }
            return FR;

        } else if (code.equals("ger") || code.equals("deu")) {
            return DE;

        } else if (code.equals("ita")) {
            return IT;
			
        } else if (code.equals("jpn") || code.equals("jav")) {
	        return JA;

        } else if (code.equals("kor")) {
	        return KO;

        } else if (code.equals("rus")) {
	        return RU;

        } else if (code.equals("chi") || code.equals("zho")) {
			return ZH_CN;

	    } else if (code.equals("spa")) {
            if (country.equals("MEX")) {
                return ES_MX;
            }
            return ES;

        } else if (code.equals("swe")) {
            return SV;
        }
        return EN_US;
    }




    public static void SetLanguage(int x) {
        language = x;
    }

    /**
     * Returns the string at row index for the current language, or "" when no table has been
     * loaded.
     */
    public static String getString(int index) {
        if (strList == null) {
            EPLocal.init();
        }
        if (null != strList) {
            if (index >= strList.size()) {
                // init returns at once once its flag is set, so this only loads if no load has
                // been attempted yet.
                init();
            }
            return strList.get(index)[language];
        }
        return "";
    }

    /**
     * Same lookup for an explicit language column; an out-of-range row or column, or a still-null
     * table, is logged and yields "" instead of throwing.
     */
    public static String getString(int index, int lang) {
        try {
            if (strList == null) {
                EPLocal.init();
            }

            if (index >= strList.size()) {
                init();
            }

            return strList.get(index)[lang];

        } catch (IndexOutOfBoundsException e) {
            LogUtil.e("AtivLocal", "Localized String #" + index + " is not found");
            return "";

        } catch (NullPointerException e) {
            LogUtil.e("AtivLocal", "Localized String #" + index + " is not found");
            return "";
        }
    }

    public static void init() {
        if (initialized) return;
        // Set before the asset is opened, so a missing asset or a failed parse still counts as
        // initialized.
        initialized = true;
        AssetManager am = App.getAppContext().getAssets();                    // USE ASSETS DIRECTORY

        InputStream isFile = null;
        try {
            isFile = am.open(xmlFilePath);

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isFile != null) {
            LocalizeXml localizeXmlParser = new LocalizeXml( "./local_0.xml", "strings" );

            boolean result = localizeXmlParser.parseXmlFile(isFile, true);
            if (true == result) {
                // The table is replaced only on a successful parse; otherwise strList keeps its
                // previous value.
                strList = localizeXmlParser.GetStrings();
            }
        }
    }
}
