/*
 * Downloads one image and decodes it on a new thread started by the constructor. A successful
 * bitmap is wrapped in an ImageDisplayer for the target view. That displayer goes to the callback,
 * which by default posts it to the main looper, or is posted directly when there is no callback.
 * Any failure is only logged, and no callback is made.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches an image over http on a background thread, without storing it, and hands an
 * ImageDisplayer for the target view to the callback, still on that background thread. Nothing is
 * delivered when the download or the decoding fails, so the view keeps its placeholder.
 */
public class ImageReceiver {
    private static final String TAG = "ImageReceiver";
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public interface ImageReceivedCallback {
        /**
         * Called on the download thread. By default the displayer is run on the main thread.
         */
        default void onImageReceived(ImageDisplayer imageDisplayer) {
            new Handler(Looper.getMainLooper()).post(imageDisplayer);
        }
    }

    /**
     * The URL is parsed here on the caller's thread, so a malformed address throws to the caller
     * and no thread starts. Otherwise the download begins at once and cannot be cancelled.
     */
    public ImageReceiver(String url, final ImageReceivedCallback callback, final ImageView imageView)
            throws MalformedURLException {
        final URL target = new URL(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Receive(target);
                if (bitmap == null) {
                    // Failure is silent to the caller: no callback, and the view is left
                    // untouched.
                    return;
                }
                ImageDisplayer displayer = new ImageDisplayer(bitmap, imageView);
                if (callback != null) {
                    callback.onImageReceived(displayer);
                } else {
                    // With no callback this does what the default onImageReceived does.
                    new Handler(Looper.getMainLooper()).post(displayer);
                }
            }
        }, "ImageReceiver").start();
    }

    /**
     * Returns null on a status other than 200, on an I/O error or on data that does not decode as
     * an image; the connection is closed in every case.
     */
    private static Bitmap Receive(URL target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, target + ": HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            byte[] data = EPUtility.ReadAllBytes(in);
            in.close();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null rather than throwing, for example when a 200 reply
            // carries an HTML page instead of an image.
            if (bitmap == null) {
                LogUtil.e(TAG, "Unable to decode image from " + target);
            }
            return bitmap;
        } catch (IOException e) {
            LogUtil.e(TAG, target + ": " + e.getLocalizedMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
