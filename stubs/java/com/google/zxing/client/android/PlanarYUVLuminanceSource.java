/*
 * Stand-in for com.google.zxing.client.android.PlanarYUVLuminanceSource of the zxing Android
 * client (Barcode Scanner app), which is not published as a library. It takes that class's
 * 7-argument form (YUV data, data size, crop rectangle) and hands on to zxing core's
 * com.google.zxing.PlanarYUVLuminanceSource with reverseHorizontal = false. Core's class is
 * final, so this one wraps it instead of extending it.
 */
package com.google.zxing.client.android;

import com.google.zxing.LuminanceSource;

public final class PlanarYUVLuminanceSource extends LuminanceSource {
    private final com.google.zxing.PlanarYUVLuminanceSource source;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight,
                                    int left, int top, int width, int height) {
        this(new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight,
                left, top, width, height, false));
    }

    private PlanarYUVLuminanceSource(com.google.zxing.PlanarYUVLuminanceSource source) {
        super(source.getWidth(), source.getHeight());
        this.source = source;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }

    @Override
    public boolean isCropSupported() {
        return true;
    }

    @Override
    public LuminanceSource crop(int left, int top, int width, int height) {
        // Cropping yields zxing core's class here, not this one, unlike the zxing Android client,
        // whose crop returns a new instance of its own class.
        return source.crop(left, top, width, height);
    }

    public int[] renderThumbnail() {
        return source.renderThumbnail();
    }

    public int getThumbnailWidth() {
        return source.getThumbnailWidth();
    }

    public int getThumbnailHeight() {
        return source.getThumbnailHeight();
    }
}
