/*
 * Runs a camera QR scanner screen and decides what to do with each decoded text.
 * BeforeActivityCreated reads the launch extras and checks the camera and its permission.
 * DefinesBasicViewItemView builds the preview layout, sets up CameraManager and creates the
 * QRActivityHandler. onResume and the surface callbacks open the camera and start decoding, and
 * the handler passes each decoded Result to onDecode. onDecode returns raw text, saves a MECard
 * contact, opens a URL or URN through mRunInUI, or hands the text to LaunchDecoder, then restarts
 * decoding after a delay. onPause releases the camera and cancels pending callbacks.
 */
package com.norbera.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.PermissionRequestActivity;
import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.ImageFindView;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

/**
 * Serves as the body builder for its DefinesBasicView, as its own click listener and as the
 * callback for the preview surface.
 */
public class QRActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler,
        View.OnClickListener, SurfaceHolder.Callback {

	private static final String TAG = "QRActivity";

	/**
	 * When true, text that is not a MECard goes straight to LaunchDecoder, provided canScanContact
	 * allows it, and skips the URL and URN checks.
	 */
	protected boolean bContact = false;
	private boolean bHasSurface = false;
	private boolean bCameraAvailable = true;
	/**
	 * Set only in BeforeActivityCreated: true when no "mQrUrl" extra is given, or when that URN's
	 * "qr" "type" value is exactly "receive".
	 */
	private boolean bReceiveOnly = false;
	/**
	 * Cleared only when an "mQrUrl" extra is present; while true, a device without a camera is
	 * sent to the QR send screen before this one finishes.
	 */
	private boolean bSendOnly = true;
	/**
	 * When true, onDecode hands back the raw decoded text as the activity result and closes
	 * without any other handling.
	 */
	private boolean bRawData = false;
	private boolean bWebOnly = false;
	private boolean bShowHistory = true;
	/**
	 * Target chosen by onDecode just before mRunInUI is posted; mRunInUI reads it and may rewrite
	 * it.
	 */
	protected String mQrUrl = "";
	/**
	 * Replaced on every decode, so the note dialog's OK button encodes whatever card is held at
	 * the moment of the click.
	 */
	protected MECard mMeCard;

	private DefinesBasicView definesBasicView = null;

	protected ImageFindView qrImageView = null;
	protected SurfaceHolder mHolder = null;

	protected QRActivityHandler mQrActivityHandler = null;
	
	/**
	 * Keeps the five-second autofocus loop from being posted twice; onPause clears it so the next
	 * resume starts the loop again.
	 */
	private boolean bUpdateFocus = false;

	private static final int RQ_CAMERA_PERM = 123;
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		// Intent.getExtras returns null when there are no extras, so the bundle reads can throw;
		// the catch only logs, and the fields keep their defaults (send-only, history shown).
		try {
			Bundle bundle = getIntent().getExtras();
			this.bContact = bundle.getBoolean("contact");

			String tmp = bundle.getString("mQrUrl");
			if (tmp != null) {
				this.bSendOnly = false;
				ArrayList<String> result = new ArrayList<>();
				// Receive-only mode needs exactly one "type" value equal to "receive"; any other
				// value or count leaves both flags false.
				if(EPUtility.ParseURN(tmp, "qr", "type", result))
					if(result.size() == 1 && result.get(0).equals("receive"))
						this.bReceiveOnly = true;
			}
			else {
				this.bReceiveOnly = true;
			}
			this.bRawData = bundle.getBoolean("rawdata", false);
			this.bWebOnly = bundle.getBoolean("webOnly", false);
			this.bShowHistory = bundle.getBoolean("history", true);
		} catch (Exception e) {
			LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
		}
		
		// Without a camera the screen shows a toast and finishes, but the method still creates the
		// MECard and returns true.
		this.bCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (this.bCameraAvailable == false) {
			Toast.makeText(this, EPLocal.getString(296), Toast.LENGTH_SHORT).show();
			if (this.bSendOnly)
				NorbeRaLaunchFactory.LaunchQRSendActivity(this);
			finish();
		}
		else {
			// A missing permission is requested through PermissionRequestActivity, and
			// onActivityResult closes this screen if that request does not return RESULT_OK.
			if(!this.checkCameraPermission()) {
				this.getCameraPermission();
			} else
				Toast.makeText(this, EPLocal.getString(266), Toast.LENGTH_LONG).show();
		}
		
		
		this.mMeCard = new MECard();
		return true;
	}

	private boolean checkCameraPermission() {
		return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void getCameraPermission() {
		Intent permission_activity = new Intent(QRActivity.this, PermissionRequestActivity.class);
		permission_activity.putExtra("request", Manifest.permission.CAMERA);
		permission_activity.putExtra("handling", 4);
		startActivityForResult(permission_activity, RQ_CAMERA_PERM);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public Handler getQrActivityHandler() {
		return mQrActivityHandler;
	}

	@Override
	public View DefinesBasicViewItemView() {
		// mHolder and mQrActivityHandler are first assigned here, and onResume and
		// startReceiveViewer use both, so this view must be built before the activity resumes.
		View v = this.mDefinesView.GetView();
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(ll);
		LinearLayout backLayout = (LinearLayout) v;
		backLayout.setOrientation(LinearLayout.VERTICAL);
		backLayout.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout qrDecodeScreenLayout = new RelativeLayout(this);
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		qrDecodeScreenLayout.setLayoutParams(ll);
		qrDecodeScreenLayout.setVerticalGravity(Gravity.CENTER);
		qrDecodeScreenLayout.setGravity(Gravity.CENTER_VERTICAL);
		qrDecodeScreenLayout.setBackgroundColor(Color.BLACK);

		// SurfaceView
		SurfaceView surfaceView = new SurfaceView(this);
		mHolder = surfaceView.getHolder();
		
		// Camera Initialization
		CameraManager.init(getApplication());
		// Maps display rotation to camera orientation: ROTATION_0 or ROTATION_180 gives 90,
		// ROTATION_90 gives 0 and ROTATION_270 gives 180.
		int rotation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int cameraOrientation = 90;
		if(rotation == Surface.ROTATION_90)
			cameraOrientation = 0;
		else if(rotation == Surface.ROTATION_270)
			cameraOrientation = 180;
		CameraManager.get().setOrientation(cameraOrientation);
		mQrActivityHandler = new QRActivityHandler(this);
		// End Camera Initialization
		
		// Preview area; square in landscape.
		RelativeLayout rl = new RelativeLayout(this);
		rl.setBackgroundColor(Color.BLACK);
		// In portrait the preview box is as tall as the screen is wide; in landscape it is
		// replaced by a square whose side is the screen height, centred horizontally.
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, EPUtility.getScreenWidth(), 1);
		
		rl.setLayoutParams(ll);
		if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			ll = new LinearLayout.LayoutParams(EPUtility.getScreenHeight(), EPUtility.getScreenHeight(), 1);
			rl.setLayoutParams(ll);
			rl.setHorizontalGravity(Gravity.CENTER);
			qrDecodeScreenLayout.setHorizontalGravity(Gravity.CENTER);
		}
		rl.setVerticalGravity(Gravity.CENTER);
		rl.setGravity(Gravity.CENTER);

		rl.addView(surfaceView);

		qrDecodeScreenLayout.addView(rl);

		LinearLayout ll2 = new LinearLayout(this);
		ll2.setBackgroundColor(Color.TRANSPARENT);
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll2.setLayoutParams(ll);
		ll2.setGravity(Gravity.CENTER);
		
		// The finder overlay sits above the SurfaceView inside the same preview box, on a
		// transparent background so the preview shows through.
		this.qrImageView = new ImageFindView(this);
		this.qrImageView.setBackgroundColor(Color.TRANSPARENT);
		ll2.addView(this.qrImageView);
		rl.addView(ll2);

		return qrDecodeScreenLayout;
	}

	@Override
	protected DefinesView SetHandler(DefinesView definesView) {
		DefinesLinearView definesLinearView = new DefinesLinearView(false);

		// The header is added ahead of the body, so it sits above the preview.
		this.mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, true);
		this.mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(258));
		definesLinearView.AddDefinesView(this.mDefinesTitleButtonHeaderView);

		// Reuses the view passed in when there is one, and creates one only when it is null.
		this.definesBasicView = (DefinesBasicView) definesView;
		if (this.definesBasicView == null)
			this.definesBasicView = new DefinesBasicView();
		this.definesBasicView.SetHandler(this);
		definesLinearView.AddDefinesView(this.definesBasicView);

		// Use dark status bar icons.
		WindowInsetsController controller = getWindow().getInsetsController();
		if(controller != null)
			controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

		return definesLinearView;
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		return true;
	}

	@Override
	protected boolean HasHandler() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A refused or cancelled camera permission request closes the scanner.
		if (requestCode == RQ_CAMERA_PERM && resultCode != RESULT_OK)
			finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Failures are only logged, so callers still go on to startPreview even when the driver did
	 * not open.
	 */
	public void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			LogUtil.w(TAG, "IOException" + ioe.getLocalizedMessage());
		} catch (RuntimeException e) {
			LogUtil.w(TAG, "Unexpected error initializing camera" + e.getLocalizedMessage());
		}
	}

	public void startReceiveViewer() {
		// Each call restarts the preview and asks for focus; decoding starts only once the surface
		// exists.
		CameraManager.get().requestAutoFocus(this.mQrActivityHandler, 1000);
		CameraManager.get().startPreview();
		LogUtil.i(TAG, "receive");
		// Schedules the periodic focus loop once per resume, 5000 ms after the first call.
		if (!bUpdateFocus) {
			bUpdateFocus = true;
			updateCameraHandler.postDelayed(updateCameraRunnable, 5000L);
		}
		if (bHasSurface) {
			this.mQrActivityHandler.StartDecoding();
		}
	}

	/**
	 * Requests autofocus and posts itself again every 5000 ms until onPause removes it.
	 */
	public class UpdateCameraRunnable implements Runnable {
		// Keep the camera focused by requesting autofocus periodically.
		public void run() {
			CameraManager.get().requestAutoFocus(QRActivity.this.mQrActivityHandler, QRActivity.this.mQrActivityHandler.AUTO_FOCUS);
			CameraManager.get().getFramingRect();
			updateCameraHandler.postDelayed(updateCameraRunnable, 5000L);
		}
	}
	
	Handler updateCameraHandler = new Handler();
	UpdateCameraRunnable updateCameraRunnable = new UpdateCameraRunnable();


	@Override
	public void onClick(View arg0) {
		// Views are told apart by their tag: "QRHistory" closes the screen, "receive" restarts
		// scanning, "send" opens the send screen, and any other tag goes to the superclass.
		if(arg0.getTag().equals("QRHistory") ) {
			finish();
			return;
		}
		if (arg0.getTag().equals("receive"))
			this.startReceiveViewer();
		else if (arg0.getTag().equals("send"))
			NorbeRaLaunchFactory.LaunchQRSendActivity(this);
		else
			super.onClick(arg0);
	}

	/**
	 * The OK button stores the current card, encoded, as a private "contact"/"mecard" item under
	 * last_first and idx, shows a toast if that fails, and closes the screen in both cases.
	 */
	protected void createReceiveNoteDialog(String firstName, String lastName, final String last_first, final String idx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		String title = firstName + " " + lastName;
		title = title + " " + EPLocal.getString(221);
		builder.setMessage(title);
		builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!App.data().getUserProfile().AddWithPrivate("contact", "mecard", last_first, idx, mMeCard.Encode(-1)))
					Toast.makeText(App.getAppContext(), EPLocal.getString(222), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		builder.show();

	}

	private void createScanBlockDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this , App.data().GetDialogTheme());
		builder.setTitle(EPLocal.getString(513));
		builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * The button only dismisses the dialog; scanning resumes through the restart runnable that
	 * onDecode posts.
	 */
	private void createWebOnlyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setTitle(EPLocal.getString(582));
		builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}

	/**
	 * Scanning is blocked only when both defines equal "true" and the user is not logged in; for
	 * example, with the block set but profiles disabled, scanning is allowed.
	 */
	protected boolean canScanContact() {
		return (!App.data().getDefine("EP_BLOCK_BADGE_SCAN").equals("true")
				|| !App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")
				|| App.data().getUserProfile().IsLoggedIn());
	}

	// Handles the text of a decoded QR code.
	public void onDecode(Result result) {
		LogUtil.i(TAG, "handleDecode - ***************************************");
		// Checks run in this order: raw mode, web-only filter, MECard, contact mode, then
		// URN-embedded URL, URN, http text and plain text.
		String msg = result.getText().trim();

		if (this.bRawData) {
			Intent intent = new Intent();
			intent.putExtra("data", msg);
			intent.putExtra("err", "");
			setResult(RESULT_OK, intent);
			App.data().SetQRViewResult(intent, EPViewListener.EP_VIEW_DATA_REQUEST);
			Log.d(TAG, "Setting scan result: " + msg);
			finish();
			return;
		}
		
		// startsWith("http") also accepts "https"; other text shows a dialog and decoding restarts
		// after 2000 ms.
		if (this.bWebOnly && !msg.toLowerCase().startsWith("http")) {
			this.createWebOnlyDialog();
			this.mHandler.postDelayed(this.restartDecoderRunnable, 2000);
			return;
		}
		
		this.mMeCard = new MECard();
		// Decode returning false means the text is not a MECard, so it is checked as a URN or a
		// URL instead.
		if (!this.mMeCard.Decode(msg)) {
			if (this.bContact) {
				if (!this.canScanContact()) {
					this.createScanBlockDialog();
					return;
				}
				else {
					this.LaunchDecoder(msg);
				}
			}
			else {

				// This is not a MECard.  See if it is a URN embedded URL.
				if (EPUtility.IsURNEmbeddedURL(msg)) {
					// Extract the URN data from the URL.
					this.mQrUrl = Uri.parse(msg).getQueryParameter("urn");
					// mQrUrl now holds the URL's "urn" query parameter rather than the whole
					// scanned URL.
					LogUtil.i(TAG, "URN Found: " + msg);
					this.runOnUiThread(this.mRunInUI);
				}
				// This could be a URN code.  See if it is a URN.
				else if(EPUtility.IsURN(msg)) {
					mQrUrl = msg;
					LogUtil.i(TAG, "URN Found: " + msg);
					runOnUiThread(mRunInUI);
				}
				// See if the message is a URL.
				else if (msg.toLowerCase().startsWith("http")) {
					mQrUrl = msg;
					runOnUiThread(mRunInUI);
				}
				else {
					if( canScanContact() ) {
						LaunchDecoder(msg);
					} else {
						mQrUrl = "http://" + msg;
						runOnUiThread(mRunInUI);
					}
				}
			}
		}
		else {
			// The block check is repeated here because a MECard creates a contact entry.
			if (!this.canScanContact()) {
				this.createScanBlockDialog();
				return;
			}
			// A card needs both a first and a last name; otherwise only a toast is shown and
			// scanning resumes.
			if (mMeCard.GetLastName().equals("") || mMeCard.GetFirstName().equals("")) {
				Toast.makeText(this, EPLocal.getString(86), Toast.LENGTH_SHORT).show();
			}
			else {
				// The key is "Last:First"; for example, Jane Doe gives "Doe:Jane".
				String user_id = mMeCard.GetLastName() + ":";
				user_id = user_id + mMeCard.GetFirstName();
				EPUtility.truncateWhenUTF8(user_id, 20);
				UserProfile up = App.data().getUserProfile();
				// Duplicates are matched against stored "mecard" items; a new card first stores
				// its raw text as a "scanned" item keyed by the name and the time, then the dialog
				// stores the "mecard" item with the same key and time.
				if (!up.ItemExists("contact", "mecard", user_id)) {
					String time = UserProfile.GetTime();
					if (up.AddWithPrivate("contact", "scanned", user_id, time, msg)) {
						this.createReceiveNoteDialog(this.mMeCard.GetFirstName(), this.mMeCard.GetLastName(), user_id, time);
					}
				} else {
					this.alreadyExistsDialog();
				}
			}

		}
		// Scanning resumes after 4000 ms. The raw, web-only and blocked paths return before this
		// line, and onPause removes any restart still pending.
		this.mHandler.postDelayed(this.restartDecoderRunnable, 4000);
		LogUtil.i(TAG, "Message received: " + msg);
	}
	
	/**
	 * Base64 encodes the text's bytes in the platform default charset; for example, "abc" becomes
	 * "YWJj". The result is wrapped in a "custom" "data-id" URN with view, qrdata and epfunction
	 * values, launched, and this screen then closes.
	 */
	protected void LaunchDecoder(String msg) {
		// Encode the message in base64.
		String base64Msg = new String(Base64.encodeBase64(msg.getBytes()));
		// Pass it as part of a URN framework.
		ArrayList<String> parms = new ArrayList<>();
		parms.add(EPUtility.CreateURNValue("view", "qrdecoder"));
		parms.add(EPUtility.CreateURNValue("qrdata", base64Msg));
		parms.add(EPUtility.CreateURNValue("epfunction", "scan"));
		String fullMsg = EPUtility.CreateURN("custom", "data-id", parms);
		// Trigger this as a launch.
		NorbeRaLaunchFactory.LaunchURN(this, fullMsg);
		// Shut the viewer down.
		this.finish();
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, and that closes the scanner.
	 */
	private void alreadyExistsDialog() {
		new AlertDialog.Builder(this, App.data().GetDialogTheme())
				.setMessage(EPLocal.getString(15))
				.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	@Override
	public void onPause() {
		// Releases the camera, stops the focus loop and drops any pending decoder restart;
		// bHasSurface is left as it is so onResume can tell whether the surface survived.
		super.onPause();
		
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
		this.bUpdateFocus = false;
		this.updateCameraHandler.removeCallbacks(this.updateCameraRunnable);
		this.mHandler.removeCallbacks(this.restartDecoderRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A surface that survived the pause gets no new surfaceCreated call, so the camera is
		// reopened here; otherwise this activity registers for the surface callbacks.
		if (bHasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(mHolder);
			CameraManager.get().startPreview();
		}
		else {
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}


		// Runs in both cases; decoding itself waits until bHasSurface is set.
		this.startReceiveViewer();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the first creation; onResume reopens it in the other case.
		if (!bHasSurface) {
			bHasSurface = true;
			initCamera(holder);
		}
		
		this.startReceiveViewer();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the flag cleared, startReceiveViewer and restartDecoderRunnable skip decoding until
		// a new surface arrives.
		bHasSurface = false;
	}

	public void surfaceChanged(SurfaceHolder surfacHolder, int format, int width, int height) {
		// Closes the camera and reopens it on the resized surface before restarting the preview
		// and decoding.
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
		 
		initCamera(surfacHolder);
		CameraManager.get().startPreview();
		
		this.startReceiveViewer();
	}
	
	/**
	 * Created during construction, so its posts run on the thread that built the activity.
	 */
	protected Handler mHandler = new Handler();

	protected final Runnable mRunInUI = new Runnable() {
		public void run() {
			// HTTP targets replace every uppercase "HTTP". URLs with a CONFID or USERNAME
			// placeholder are rewritten and not recorded; any other URL is stored as a
			// "web"/"scanned" item keyed by the current UTC seconds before the web view opens.
			if (EPUtility.IsHTTP(QRActivity.this.mQrUrl)) {
				QRActivity.this.mQrUrl = QRActivity.this.mQrUrl.replace("HTTP", "http");
				if (QRActivity.this.mQrUrl.contains("##CONFID##") || QRActivity.this.mQrUrl.contains("++CONFID++") || QRActivity.this.mQrUrl.contains("##USERNAME##") || QRActivity.this.mQrUrl.contains("++USERNAME++"))
					QRActivity.this.mQrUrl = EPUtility.ModifyURLWithHashCodes(QRActivity.this.mQrUrl, false);
				else {
					UserProfile up = App.data().getUserProfile();
					up.AddWithPrivate("web", "scanned", String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC)), QRActivity.this.mQrUrl);
				}
				NorbeRaLaunchFactory.LaunchWebActivity(QRActivity.this, QRActivity.this.mQrUrl);
			}
			else if (EPUtility.IsURN(QRActivity.this.mQrUrl)) {
				// A valid URN is recorded only when it has a title. It is keyed by its single "id"
				// category when the descriptor is "id" with exactly one category, otherwise by an
				// empty key, and it is launched whether or not a title was found.
				if (EPUtility.isUrnIdValid(QRActivity.this.mQrUrl)) {
					// Pull the first piece of information out in case we need to parse it further.
					String[] sTitle = new String[1];
					final String[] sType = new String[1];
					final String[] sDesc = new String[1];
					ArrayList<String> cats = new ArrayList<>();
					EPUtility.ParseURNForTypeAndActivity(QRActivity.this.mQrUrl, sType, sDesc, cats);
					// Grab the title if possible.
					if (EPUtility.GeTitleFromURN(QRActivity.this.mQrUrl, sTitle)) {
						// Attempt to parse for an "id" descriptor.
						if (sDesc[0].equals("id") && (cats.size() == 1)) {
							// Use the ID from the URN.
							App.data().getUserProfile().AddWithPrivate(sType[0], "scanned", cats.get(0), QRActivity.this.mQrUrl);
						}
						else
							App.data().getUserProfile().AddWithPrivate(sType[0], "scanned", "", QRActivity.this.mQrUrl);
					}
					
					LogUtil.i(TAG, "Launching URN: " + QRActivity.this.mQrUrl);
					NorbeRaLaunchFactory.LaunchURN(QRActivity.this, QRActivity.this.mQrUrl);
				}
				else {
					LogUtil.i(TAG, "QR Code is invalid urn: " + QRActivity.this.mQrUrl);
					Toast.makeText(QRActivity.this, "Invalid URN.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	protected Runnable restartDecoderRunnable = new Runnable() {
		public void run() {
			// Checks the flag because the surface may have been destroyed during the delay.
			if (bHasSurface)
				mQrActivityHandler.StartDecoding();
		}
	};

}
