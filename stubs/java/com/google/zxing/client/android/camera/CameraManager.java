/*
 * Stand-in for com.google.zxing.client.android.camera.CameraManager of the zxing Android client
 * (Barcode Scanner app), which is not published as a library, and for the device camera behind
 * it. Instead of a camera it "films" one picture: the image file named by the system property
 * norbera.camera.image (PNG/JPEG/GIF/BMP, read with the JDK's javax.imageio, so for JVM runs such
 * as Robolectric). openDriver turns it into an NV21 preview frame with the picture centred, so it
 * lies inside the centre square that QRActivityHandler decodes, and every requestPreviewFrame
 * delivers that frame to the handler as Message(what, arg1=width, arg2=height, obj=byte[] NV21),
 * like the camera's one-shot preview callback. Without the property openDriver fails as a
 * device without a camera would.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CameraManager {

    /** System property naming the picture the stand-in camera sees. */
    public static final String IMAGE_PROPERTY = "norbera.camera.image";

    private static final long FRAME_DELAY_MS = 100L;       // one frame at roughly 10 fps
    private static final long AUTO_FOCUS_DELAY_MS = 1500L; // the client's autofocus interval

    private static CameraManager cameraManager;

    private final Context context;
    private int orientation = 90;
    private boolean open = false;
    private boolean previewing = false;
    private byte[] frame = null;
    private int frameWidth = 0;
    private int frameHeight = 0;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (open) {
            return;
        }
        String name = System.getProperty(IMAGE_PROPERTY, "");
        if (name.length() == 0) {
            throw new IOException("No camera: " + IMAGE_PROPERTY + " names no image");
        }
        // Where the client opens the device camera and sets its preview display, this stub only
        // decodes the file, so holder is never used.
        BufferedImage image = ImageIO.read(new File(name));
        if (image == null) {
            throw new IOException("Unreadable camera image " + name);
        }
        buildFrame(image);
        open = true;
    }

    public synchronized void closeDriver() {
        open = false;
        previewing = false;
        frame = null;
    }

    public synchronized void startPreview() {
        if (open) {
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    /** One preview frame goes to handler as message what, unless the preview stops first. */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (!open || !previewing || handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                byte[] data;
                int w;
                int h;
                synchronized (CameraManager.this) {
                    if (!previewing || frame == null) {
                        return;
                    }
                    data = frame;
                    w = frameWidth;
                    h = frameHeight;
                }
                handler.obtainMessage(message, w, h, data).sendToTarget();
            }
        }, FRAME_DELAY_MS);
    }

    /** Reports a finished autofocus (obj = Boolean.TRUE) to handler as message what. */
    public synchronized void requestAutoFocus(final Handler handler, final int message) {
        if (!open || !previewing || handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                synchronized (CameraManager.this) {
                    if (!previewing) {
                        return;
                    }
                }
                // The result is always TRUE here, whereas the client's autofocus callback passes
                // on the camera's own success flag in this message.
                handler.obtainMessage(message, Boolean.TRUE).sendToTarget();
            }
        }, AUTO_FOCUS_DELAY_MS);
    }

    /** The square of the frame the decoder reads, in frame coordinates. */
    public synchronized Rect getFramingRect() {
        if (frame == null) {
            return null;
        }
        // Unlike the client, which sizes the framing rectangle from the screen resolution, this
        // stub takes the centred square half the frame width wide. buildFrame always makes a
        // square frame, so a 400-pixel frame gives (100,100)-(300,300).
        int side = frameWidth / 2;
        int left = frameWidth / 4;
        int top = frameHeight / 2 - frameWidth / 4;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * A white frame twice the picture's larger side in each direction with the picture in the
     * middle, as NV21: the luminance plane, then neutral interleaved chroma.
     */
    private void buildFrame(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int side = Math.max(w, h);
        int size = (2 * side + 1) & ~1;
        int offX = (size - w) / 2;
        int offY = (size - h) / 2;
        byte[] nv21 = new byte[size * size * 3 / 2];
        java.util.Arrays.fill(nv21, 0, size * size, (byte) 255);
        java.util.Arrays.fill(nv21, size * size, nv21.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                int a = (argb >>> 24) & 0xff;
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                int lum = (299 * r + 587 * g + 114 * b) / 1000;
                lum = (lum * a + 255 * (255 - a)) / 255;   // transparent parts show the white
                nv21[(offY + y) * size + offX + x] = (byte) lum;
            }
        }
        frame = nv21;
        frameWidth = size;
        frameHeight = size;
    }
}
