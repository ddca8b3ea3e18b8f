/*
 * Holds the ad list. GetAdXml parses it on first use from the stored ad.xml of the current event,
 * else from the bundled data/ad.xml. Request keeps one UrlFileStore per url to fetch a newer file,
 * and UrlFileUpdate parses it again. The handler is told each result on the main thread, and
 * observers are notified only when the new file parsed.
 */
package com.norbera.common.XmlData;

import android.os.Handler;
import android.os.Looper;

import com.norbera.common.App;
import com.norbera.common.Manifest.AdXml;
import com.norbera.common.UrlFileStore;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The event's ads (ad.xml): the stored copy, else the bundled data/ad.xml, refreshed from the
 * server by Request(url). The handler hears when a refreshed list has been loaded.
 */
public class AdData extends XmlData implements UrlFileStore.UrlFileStoreHandler {
    private static final String TAG = "AdData";

    private static final String AD_FILE = "ad.xml";

    public interface AdDataHandler {
        void adDataUpdate();

        void adDataUpdateFailed();
    }

    private final AdDataHandler mHandler;
    private AdXml mAdXml = null;
    private UrlFileStore mStore = null;

    public AdData(AdDataHandler handler) {
        mHandler = handler;
    }

    /**
     * The ads of adData, loaded on first use; null when adData is null or no ad list exists.
     */
    public static AdXml GetAdXml(AdData adData) {
        if (adData == null) {
            return null;
        }
        return adData.GetAdXml();
    }

    public synchronized AdXml GetAdXml() {
        if (mAdXml == null) {
            ReadAdData();
        }
        return mAdXml;
    }

    /**
     * Loads the stored ad.xml, else the bundled one; false when neither parses.
     */
    private synchronized boolean ReadAdData() {
        // A fresh AdXml for each read, so a failed parse leaves the previous mAdXml in place.
        AdXml adXml = new AdXml(AD_FILE, "ads");
        InputStream is = OpenFileInputStream(AD_FILE);
        // The stored copy wins; a stored file that fails to parse falls back to the bundled one.
        if (is != null && adXml.parseXmlFile(is, true)) {
            mAdXml = adXml;
            return true;
        }
        try {
            InputStream isa = App.getAppContext().getAssets().open("data/" + AD_FILE);
            if (adXml.parseXmlFile(isa, true)) {
                mAdXml = adXml;
                return true;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to get ad.xml from assets");
        }
        return false;
    }

    /**
     * Loads what is stored now and fetches url in the background; a newer list is loaded when it
     * arrives.
     */
    public void Request(String url) {
        // Loads the current data first, so GetAdXml has ads while the fetch is running.
        GetAdXml();
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (this) {
            // A store is reused for the same url; a different url gets a new store writing ad.xml
            // into the current event's directory.
            if (mStore == null || !url.equals(mStore.GetUrl())) {
                mStore = new UrlFileStore(url, FilesUtil.getDir(App.data().getCurrentConfid()), AD_FILE, this);
            }
            mStore.Request();
        }
    }

    @Override
    public void UrlFileUpdate(String url, String path, String info) {
        boolean ok = ReadAdData();
        // The handler hears the result either way; observers hear only a list that parsed.
        notifyHandler(ok);
        if (ok) {
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public void UrlFileUpdateFailed(String url, int error) {
        LogUtil.d(TAG, "UrlFileUpdateFailed(" + url + ") = " + error);
        notifyHandler(false);
    }

    private void notifyHandler(final boolean ok) {
        if (mHandler == null) {
            return;
        }
        // Posted to the main looper, so the handler is called on the UI thread whatever thread the
        // download ends on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mHandler.adDataUpdate();
                } else {
                    mHandler.adDataUpdateFailed();
                }
            }
        });
    }
}
