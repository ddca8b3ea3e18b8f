/*
 * Drives the decode loop for QRActivity on the handler's own thread. StartDecoding asks
 * CameraManager for a preview frame tagged DECODE. handleMessage decodes a centred square of that
 * frame with a QRCodeReader, then posts SUCCESS with the Result or START to the activity's
 * handler, which is this same instance when the activity created it. START requests the next
 * frame, so scanning repeats frame by frame until a decode succeeds and SUCCESS calls
 * QRActivity.onDecode.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Message;

import com.norbera.common.Utils.LogUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class QRActivityHandler extends Handler {

	private static final String TAG = "QRActivityHandler";

	private final QRActivity activity;
	private State state;

	/**
	 * Message codes read by handleMessage; DECODE is also passed to requestPreviewFrame, and
	 * frames arrive with the bytes in obj and the width and height in arg1 and arg2.
	 */
	public final int START = 9;
	public final int AUTO_FOCUS = 10;
	public final int RESTART = 11;
	public final int SUCCESS = 12;
	public final int DECODE = 15;

	private final QRCodeReader reader;

	/**
	 * Only SUCCESS changes anything in restartPreviewAndDecode, which moves it back to PREVIEW.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public QRActivityHandler(QRActivity activity) {
		this.activity = activity;
		reader = new QRCodeReader();
	}

	/**
	 * Requests one preview frame; any further frames come from the START messages that QRDecode
	 * posts.
	 */
	public void StartDecoding() {
		CameraManager.get().requestPreviewFrame(this, DECODE);
		this.restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case START:
				LogUtil.i(TAG, "Start");
				this.StartDecoding();
				break;
			case AUTO_FOCUS:
				LogUtil.i(TAG, "AutoFocus");
				CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
				break;
			case RESTART:
				LogUtil.i(TAG, "Restart");
				this.restartPreviewAndDecode();
				break;
			case SUCCESS:
				LogUtil.i(TAG, "Success");
				this.activity.onDecode((Result) msg.obj);
				break;
			case DECODE:
				LogUtil.i(TAG, "Decode");
				// Asks for focus again on every frame before that frame is decoded.
				CameraManager.get().requestAutoFocus(this, 1000);
				this.QRDecode((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;
			default:
				break;
		}
	}

	private void QRDecode(byte[] data, int width, int height) {
		LogUtil.i(TAG, "QRDecode(" + width + "," + height + ")");
		long start = System.currentTimeMillis();
		Result rawResult = null;
		// The crop square is half the frame width wide, starts a quarter of the width from the
		// left and is centred vertically; for example, 1280x720 gives a 640x640 square at left
		// 320, top 40.
		if ((width > 0) && (height > 0)) {
			// Decode only a centred square of half the frame width.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width,
					height, width / 4, ((height / 2) - (width / 4)), (width / 2), (width / 2));
			HybridBinarizer hb = new HybridBinarizer(source);
			BinaryBitmap bitmap = new BinaryBitmap(hb);
			try {
				rawResult = reader.decode(bitmap);
			} catch (ReaderException re) {
				LogUtil.i(TAG, "ReaderException: " + re.getLocalizedMessage());
			} finally {
				// The reader is reset after every attempt, so no state carries over from one frame
				// to the next.
				reader.reset();
			}
		}
		if (rawResult != null) {
			LogUtil.d(TAG, "QR Code (" + (System.currentTimeMillis() - start) + "ms):\n" + rawResult.toString());
			// A found code goes to onDecode through SUCCESS; a miss posts START, which requests
			// the next frame.
			Message message = Message.obtain(this.activity.getQrActivityHandler(), SUCCESS, rawResult);
			message.sendToTarget();
		} else {
			// Need to try with next frame.
			Message message = Message.obtain(this.activity.getQrActivityHandler(), START);
			message.sendToTarget();
		}
	}

	/**
	 * Resets the state and requests autofocus only when the state is SUCCESS; any other state
	 * leaves it untouched.
	 */
	private void restartPreviewAndDecode() {
		if (this.state == State.SUCCESS) {
			this.state = State.PREVIEW;
			CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		}
	}

}
