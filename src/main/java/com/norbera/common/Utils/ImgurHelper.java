/*
 * Uploads a local image file on a background thread and reports the resulting link through
 * ImgurHelperInterface on the main looper. uploadImage reads the upload URL and client id from
 * App.data() defines on the caller's thread. The worker then validates them, re-encodes the
 * picture with ScaledJpeg and posts it with Upload, and a null at any step becomes a single
 * imgurUploadFailure. Each call starts its own thread, so several uploads can run at once and
 * report in any order.
 */
package com.norbera.common.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a photo to the image host in the Imgur API's form: a multipart POST of the JPEG as the
 * "image" part (with "Authorization: Client-ID ..." when EP_IMGUR_CLIENT_ID is set) to
 * EP_IMGUR_UPLOAD_URL, answered by JSON {"data":{"link":"<url>"},"success":true,"status":200}.
 * The picture is scaled down first so its longer side is at most maxSize pixels. The result goes
 * to the interface on the main thread.
 */
public class ImgurHelper {
    private static final String TAG = "ImgurHelper";
    /**
     * 30 seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Exactly one of these two methods is called per uploadImage, always on the main thread.
     */
    public interface ImgurHelperInterface {
        void imgurUploadSuccess(String url);
        void imgurUploadFailure();
    }

    private final ImgurHelperInterface listener;
    /**
     * Bound to the main looper, so the callbacks run there whichever thread called uploadImage.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImgurHelper(ImgurHelperInterface listener) {
        this.listener = listener;
    }

    public void uploadImage(final String path, final int maxSize) {
        // Both defines are read on the calling thread and captured as finals for the worker
        // thread.
        final String uploadUrl = App.data().getDefine("EP_IMGUR_UPLOAD_URL");
        final String clientId = App.data().getDefine("EP_IMGUR_CLIENT_ID");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String link = null;
                if (uploadUrl == null || uploadUrl.length() == 0) {
                    LogUtil.e(TAG, "No image upload URL (EP_IMGUR_UPLOAD_URL)");
                } else if (path == null || !new File(path).isFile()) {
                    LogUtil.e(TAG, "No image at " + path);
                } else {
                    byte[] jpeg = ScaledJpeg(path, maxSize);
                    if (jpeg != null) {
                        link = Upload(uploadUrl, clientId, new File(path).getName(), jpeg);
                    }
                }
                // Copied into a final so the posted Runnable can capture it.
                final String result = link;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            listener.imgurUploadSuccess(result);
                        } else {
                            listener.imgurUploadFailure();
                        }
                    }
                });
            }
        }, "ImgurHelper").start();
    }

    /**
     * Decodes twice: first the bounds only, with no pixels, then with a power-of-two inSampleSize,
     * then an exact scale. Example: 4000x3000 with maxSize 1024: 4000/2 = 2000 >= 1024 gives a
     * sample of 2, and 4000/4 = 1000 < 1024 stops the loop. About 2000x1500 is decoded, then
     * scaled by 0.512 to 1024x768. A maxSize of 0 or less keeps full size.
     */
    private static byte[] ScaledJpeg(String path, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (maxSize > 0 && longer / (opts.inSampleSize * 2) >= maxSize) {
            opts.inSampleSize *= 2;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null) {
            LogUtil.e(TAG, "Unable to decode " + path);
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (maxSize > 0 && Math.max(w, h) > maxSize) {
            float scale = (float) maxSize / Math.max(w, h);
            bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is always re-encoded as JPEG at quality 85, even when no scaling happened.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        return bos.toByteArray();
    }

    /** Returns the link of the uploaded image, or null. */
    private static String Upload(String uploadUrl, String clientId, String name, byte[] jpeg) {
        HttpURLConnection conn = null;
        try {
            // The boundary is derived from System.nanoTime, so each call gets a new one.
            String boundary = "----NorbeRa" + Long.toHexString(System.nanoTime());
            String crlf = "\r\n";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Two parts, "type" with the value file and "image" with the JPEG. Quotes are removed
            // from the file name so it cannot end the quoted filename value early.
            body.write(("--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"type\"" + crlf + crlf
                    + "file" + crlf
                    + "--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"image\"; filename=\"" + name.replace("\"", "") + "\"" + crlf
                    + "Content-Type: image/jpeg" + crlf + crlf).getBytes("UTF-8"));
            body.write(jpeg);
            body.write((crlf + "--" + boundary + "--" + crlf).getBytes("UTF-8"));
            // The whole body is built in memory so its exact length is known before connecting.
            byte[] bytes = body.toByteArray();

            conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (clientId != null && clientId.length() > 0) {
                conn.setRequestProperty("Authorization", "Client-ID " + clientId);
            }
            // The body length is fixed before getOutputStream is called, so the connection streams
            // exactly bytes.length bytes without buffering them again.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();

            // Only 200 counts as success; any other status, including other 2xx codes, returns
            // null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, "Upload failed: HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            String reply = new String(EPUtility.ReadAllBytes(in), "UTF-8");
            in.close();
            JSONObject json = new JSONObject(reply);
            // Even with HTTP 200, the upload fails unless "success" is true. A missing "data"
            // object throws JSONException, and an empty link gives null.
            if (!json.optBoolean("success", false)) {
                LogUtil.e(TAG, "Upload refused: " + reply);
                return null;
            }
            String link = json.getJSONObject("data").optString("link", "");
            return link.length() > 0 ? link : null;
        } catch (IOException e) {
            LogUtil.e(TAG, "Upload failed: " + e.getLocalizedMessage());
        } catch (JSONException e) {
            LogUtil.e(TAG, "Invalid upload reply: " + e.getLocalizedMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only after one of the caught exceptions.
        return null;
    }
}
