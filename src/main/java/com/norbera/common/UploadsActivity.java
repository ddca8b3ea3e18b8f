/*
 * Lets a user pick or photograph an image, uploads it through ImgurHelper, and records the
 * returned link in the user's profile. onResume blocks the screen behind a login when profiles are
 * enabled, then opens a source-choice dialog once. The choice starts a gallery chooser or the
 * camera; when camera access is missing, it first goes through PermissionRequestActivity.
 * onActivityResult turns the result into a file path, writes an upright cache copy when EXIF says
 * the image is turned, and passes the path to ImgurHelper with this activity as the listener whose
 * imgurUploadSuccess or imgurUploadFailure ends the flow. mPhotoFile carries the camera target
 * across recreation, and alertDialog holds whichever dialog is open so later steps can dismiss it.
 */
package com.norbera.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.norbera.common.Activity.PermissionRequestActivity;
import com.norbera.common.Defines.DefinesActivityIndicatorView;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesRelativeView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.ImgurHelper;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadsActivity extends NorbeRaDefinesActivity implements ImgurHelper.ImgurHelperInterface{

    private final String TAG = "UploadActivity";
    /**
     * Target file for a camera capture, set in launchCamera and read when the capture result
     * arrives; saved under "photoFile" so it survives the activity being recreated while the
     * camera app is in front.
     */
    private File mPhotoFile = null;

    /**
     * Source choices passed to getImageForImgur; they are not request codes.
     */
    private static final int IMAGE_FROM_CAMERA = 10;
    private static final int IMAGE_FROM_FILE = 20;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they must stay
     * distinct from each other and from CAMERA_PERMISSION_REQUEST.
     */
    private static final int INTENT_GET_FILEPATH = 0;
    private static final int INTENT_TAKE_PICTURE = 1;

    //Views & Layouts
    private DefinesImageView mImageView;
    private DefinesActivityIndicatorView mActivityIndicatorView;
    private DefinesRelativeView mRelativeView;
    private DefinesTitleButtonHeaderView mResultsHeaderView;

    /**
     * The dialog currently shown, either the source choice or the upload-failure message, kept so
     * onActivityResult and onDestroy can dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Set once the source dialog has been opened, so later onResume calls, such as on return from
     * the camera or chooser, do not open it again.
     */
    private boolean mDisplayImgur = false;
    /**
     * Set when the login page is launched; if onResume runs again with the user still logged out,
     * the activity finishes instead of launching the page a second time.
     */
    private boolean mShowedLogin = false;

    private boolean mUploaded = false;

    @Override
    protected boolean HasHandler() {
        return true;
    }

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
        return true;
    }

    /**
     * Builds the screen top to bottom: the header, the image view that later shows the uploaded
     * image, and a relative layout holding the activity indicator, whose empty header and label
     * are filled in by showActivityIndicator.
     */
    @Override
    protected DefinesView SetHandler(DefinesView rootView) {
        bRoot = false;

        DefinesLinearView newRootView = new DefinesLinearView(false);
        newRootView.SetWidthWrap(false);
        newRootView.SetHeightWrap(false);

        // Place header on activity
        mResultsHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mResultsHeaderView.SetTitle(EPLocal.getString(461));
        newRootView.AddDefinesView(mResultsHeaderView);

        // Place image view on activity so that the uploaded image can be shown
        mImageView = new DefinesImageView();
        newRootView.AddDefinesView(mImageView);

        mActivityIndicatorView = new DefinesActivityIndicatorView();
        mActivityIndicatorView.SetHeader("");
        mActivityIndicatorView.SetLabel("");
        mActivityIndicatorView.BuildView(this);
        mRelativeView = new DefinesRelativeView();
        mRelativeView.AddDefinesView(mActivityIndicatorView,this);
        mRelativeView.SetWidthWrap(false);
        mRelativeView.SetHeightWrap(false);

        // Add relative layout for activity indicator view
        newRootView.AddDefinesView(mRelativeView);

        return newRootView;

    }

    @Override
    protected boolean BuildActivityAfterViewsCreated() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When user profiles are enabled and nobody is logged in, the rest of onResume is skipped:
        // the first time the login page opens, the next time the screen closes.
        if ((App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) &&
                (!App.data().getUserProfile().IsLoggedIn())){
            if (mShowedLogin)
                finishActivity();
            else {
                mShowedLogin = true;
                NorbeRaLaunchFactory.LaunchEPWebActivity(this,"urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
            }
            return;
        }
        if (mDefinesTitleButtonHeaderView != null)
            mDefinesTitleButtonHeaderView.ClearProgressIndicator();
        // The source dialog opens only on the first resume that gets past the login check.
        if (!mDisplayImgur) {
            imgurUploadOptionDialog();
            mDisplayImgur = true;
        }
        CallDidYouKnow(this, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDefinesTitleButtonHeaderView != null)
            mDefinesTitleButtonHeaderView.ClearProgressIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera path is saved; without it a capture that completes after recreation
        // would have no file to read.
        if (mPhotoFile != null)
            outState.putString("photoFile", mPhotoFile.getPath());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String photoPath = savedInstanceState.getString("photoFile");
        if (photoPath != null)
            mPhotoFile = new File(photoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    }


    /**
     * Offers camera, file or cancel when the device reports a camera, and goes straight to the
     * file chooser otherwise. Each button dismisses through alertDialog before acting, so the
     * field must hold this dialog at click time.
     */
    private void imgurUploadOptionDialog() {


        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
            builder.setMessage(EPLocal.getString(552));
            builder.setPositiveButton(EPLocal.getString(467),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            getImageForImgur(IMAGE_FROM_CAMERA); //open camera to take picture

                        }
                    });
            builder.setNegativeButton(EPLocal.getString(468),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            getImageForImgur(IMAGE_FROM_FILE);// open drop down to select local file
                        }
                    });
            builder.setNeutralButton(EPLocal.getString(13),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            finishActivity(); }});

            alertDialog = builder.create();
            alertDialog.show();
        }
        else{    //Device doesn't have a camera.
            getImageForImgur(IMAGE_FROM_FILE);
        }


    }

    private void finishActivity() {

        finish();
    }


    /**
     * Starts the chosen source; a flag other than the two constants does nothing.
     */
    private void getImageForImgur(int imageFlag) {
        if (imageFlag == IMAGE_FROM_FILE) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT); //Select listener on ACTIVITY_RESULT try/catch portion
            startActivityForResult(Intent.createChooser(intent,
                    EPLocal.getString(466)),
                    INTENT_GET_FILEPATH);
        } else if (imageFlag == IMAGE_FROM_CAMERA){
            launchCamera();

        }

    }

    /**
     * Opens the camera only when CAMERA permission is already granted. Otherwise it starts the
     * permission request and returns, and onActivityResult calls this method again if that request
     * comes back with RESULT_OK.
     */
    private void launchCamera() {
        // Check for permissin first
        if ((checkSelfPermission(Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED) {
            // No Permission try to get permission
            requestCameraPermission();
            return;
        }

        // Already have permission, so take a picture
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            String dir = FilesUtil.getDir(App.data().getCurrentConfid());
            // createTempFile reserves a unique name in the configuration's directory; the empty
            // file is then deleted so only the path remains as the capture target.
            mPhotoFile = File.createTempFile("tempImg", ".jpg", new File(dir));
            mPhotoFile.delete();

            // The camera app writes through a FileProvider content URI, so it needs read and write
            // grants on it; the authority, package name plus ".fileprovider", must match the app's
            // declared provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                            this,
                            getApplicationContext().getPackageName() + ".fileprovider",
                            mPhotoFile));

            startActivityForResult(intent, INTENT_TAKE_PICTURE);

        } catch (Exception e){
            // A failure to create the file or URI is only logged, so no camera opens and the
            // screen stays as it is.
            LogUtil.i(TAG, "Can't create file to take picture.");
            LogUtil.d(TAG, "!!!!!Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Request code for the permission screen, kept apart from INTENT_GET_FILEPATH and
     * INTENT_TAKE_PICTURE.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 11020;
    private void requestCameraPermission() {

        // The prompt runs in PermissionRequestActivity, which receives the permission name and a
        // handling value; its result returns to onActivityResult.
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtra("request", Manifest.permission.CAMERA);
        intent.putExtra("handling", 4);
        startActivityForResult(intent, CAMERA_PERMISSION_REQUEST);

        // Setup for fade in animation for permission rationale prompt
        int fadeInD = android.R.anim.fade_in;
        int fadeInDD = android.R.anim.fade_out;
        overridePendingTransition(fadeInD, fadeInDD);
    }

    /**
     * A permission result either retries launchCamera or closes the screen. For a picture,
     * RESULT_OK is resolved to a file path, turned upright and uploaded; a cancelled camera
     * capture reopens the source dialog; anything else is only logged.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 0 is the platform value of RESULT_CANCELED.
        int CANCEL_RESULT_CODE = 0;

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (resultCode == RESULT_OK) {
                launchCamera();
            } else {
                finish();
            }

        } else {

            // if any dialogs are showing, remove them
            if (alertDialog != null) {
                // Clears any dialog still on screen before the upload indicator or a new dialog
                // appears.
                alertDialog.dismiss();
                alertDialog = null;
            }

            if (resultCode == RESULT_OK) {
                LogUtil.d(TAG, "RESULT_OK");
                showActivityIndicator(EPLocal.getString(152));

                String fullFilePath = null;
                // The chooser returns a URI rather than a file path, so its content is copied to a
                // local file first.
                if ((data != null) && (requestCode == INTENT_GET_FILEPATH)) {
                    fullFilePath = GetFullPathFromURI(data.getData());
                } else if (requestCode == INTENT_TAKE_PICTURE) {
                    // mPhotoFile holds the path set in launchCamera; onRestoreInstanceState puts it
                    // back when the screen was recreated while the camera was open.
                    fullFilePath = mPhotoFile.getPath();
                } else {
                    // Reached for RESULT_OK with an unmatched request code, or a chooser result
                    // without data; nothing is uploaded.
                    return;
                }

                String imagePath = fullFilePath;
                // Worked case: EXIF ROTATE_90 gives 90, so rotateImageFile receives -90 and turns
                // the image 90 degrees clockwise into a new file; a rotation of 0 keeps the
                // original path.
                int rotation = getImageRotation(imagePath);
                imagePath = rotateImageFile(imagePath, -rotation);

                ImgurHelper mImgurHelper = new ImgurHelper(this);
                mImgurHelper.uploadImage(imagePath, 600);

            } else if ((requestCode == INTENT_TAKE_PICTURE) && (resultCode == CANCEL_RESULT_CODE)) {
                // Remove the indicator
                hideActivityIndicator();
                // Only a cancelled camera capture reopens the choice; a cancelled chooser falls
                // through to the logging branch below.
                Toast.makeText(UploadsActivity.this, "Image not acquired. Try again.", Toast.LENGTH_LONG).show();

                imgurUploadOptionDialog();
                LogUtil.d(TAG, "error saving or acquiring picture");
            } else {
                LogUtil.d(TAG, "NOT CATCHING THIS RETURN!!!!!");
                LogUtil.d(TAG, "   requestCode: " + requestCode);
                LogUtil.d(TAG, "   resultCode:  " + resultCode);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the picked content into a new .png temp file in the cache directory and returns its
     * absolute path, or null when the query finds no row. The query only checks that the URI
     * resolves to a row; a null projection asks for all columns. The extension is fixed whatever
     * the source format.
     */
    private String GetFullPathFromURI(Uri selectedImageUri) {

        String fullFilePath = null;

        String[] projection = null;

        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null,
                null);
        if (cursor.moveToFirst()) {
            InputStream is = null;
            OutputStream os = null;
            File f = null;
            try {
                f = File.createTempFile("tmp", ".png", this.getCacheDir());
                is = this.getContentResolver().openInputStream(selectedImageUri);
                os = new FileOutputStream(f);
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (FileNotFoundException e) {
                LogUtil.e(TAG, "File Not Found Exception:" + e.getLocalizedMessage());
            } catch (IOException e) {
                LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
            }finally{
                // If createTempFile or openInputStream failed, is or os is still null here, so
                // each stream is closed only when it was opened.
                try {
                    if (is != null)
                        is.close();
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "IOException " + e.getLocalizedMessage());
                }
            }
            fullFilePath = f.getAbsolutePath();
        } else {
            LogUtil.e(TAG, "Unable to move cursor");
        }

        return fullFilePath;
    }

    /**
     * Called with the uploaded image's link. A non-null link is added to the image library, stored
     * in the profile, shown in the image view, and the profile is synced; a null link only hides
     * the indicator and logs.
     */
    public void imgurUploadSuccess(String URL){
        hideActivityIndicator();
        if (URL != null){
            App.data().getDownloadLibraryManager().getImageLibrary().AddItem(URL);

            UserProfile myProfile = App.data().getUserProfile();
            // The current UTC time in seconds, as text, is passed twice to the new profile entry.
            String tName = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));

            // The version check picks between two profile record layouts for the same link.
            if (App.data().AppVersionGreaterThanOrEqualTo("8.2.0")) {
                myProfile.Add("global", "photo", tName, "", tName, "store", URL);
            } else {
                myProfile.Add("photos","",tName,"",tName,"store", URL);
            }
            mUploaded = true;
            mResultsHeaderView.SetTitle(EPLocal.getString(551));
            DisplayImage(URL);
            myProfile.Sync("normal");
        }else{
            LogUtil.e(TAG,"Unable to download user photo");
        }
    }

    /**
     * Replaces the indicator with a message whose only button closes the screen.
     */
    public void imgurUploadFailure(){
        hideActivityIndicator();
        // build the alert message
        AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
        builder.setMessage(EPLocal.getString(463));
        builder.setNegativeButton(EPLocal.getString(82),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishActivity();
                    }
                });

        alertDialog = builder.create();
        // A dialog cannot be shown for an activity that is already finishing, so it is skipped
        // then.
        if(!isFinishing())
            alertDialog.show();
    }


    /**
     * Maps the EXIF orientation tag to the clockwise degrees needed to stand the image upright:
     * 90, 180 or 270 for the three rotate values, and 0 for anything else, including mirrored
     * orientations, a missing tag or unreadable EXIF.
     */
    private int getImageRotation(String imagePath){
        int exifRotation = 0;

        ExifInterface mExifInf;
        try {
            mExifInf = new ExifInterface(imagePath);
        } catch (IOException e) {
            LogUtil.e(TAG, "Error: Unable to get EXIF information");
            return exifRotation;
        }
        int orientation = mExifInf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifRotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifRotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifRotation = 270;
                break;
            default:
                exifRotation = 0;
        }

        LogUtil.i(TAG, "Image rotation: " + Integer.toString(exifRotation));
        return exifRotation;
    }

    //Rotation input represents the desired ANTI-CLOCKWISE rotation
    private String rotateImageFile(String imagePath, int rotation){
        // Decodes the whole image, turns it by the negated input through Matrix.postRotate
        // (positive is clockwise on screen), and writes a quality-100 JPEG to a new cache file
        // named with the current milliseconds. Returns the new path, or the original when rotation
        // is 0 or writing fails.
        LogUtil.i(TAG, "Rotate image by degrees: " + Integer.toString(rotation));

        if (rotation == 0){
            return imagePath;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the bitmap at the file's pixel size with no density scaling.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(-rotation);
        // For 90 or 270 degrees the matrix swaps width and height in the result; the filter flag
        // smooths the resampling.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        //store the rotated file in the cache directory
        File f = new File(getCacheDir(),"temp_"+ String.valueOf(System.currentTimeMillis()) + ".jpg");
        try{
            FileOutputStream fo = new FileOutputStream(f);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.flush();
            fo.close();
            LogUtil.i(TAG, "Rotation successful");
            return f.getAbsolutePath();
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "FileNotFoundException: Could not access temp file");
        }catch (IOException e) {
            LogUtil.e(TAG, "IOException: Could not access temp file");
        }

        return imagePath;

    }

    /**
     * Loads the uploaded image from its link into the image view built in SetHandler.
     */
    private void DisplayImage(String imgurURL) {

        mImageView.BuildFeedImage(this, imgurURL);

    }

    /**
     * Both indicator methods check for a null view, so they do nothing before SetHandler has built
     * it.
     */
    public void showActivityIndicator(String header){
        if (mActivityIndicatorView != null) {
            mActivityIndicatorView.SetHeader(header);
            mActivityIndicatorView.SetVisible(true);
        }
    }
    public void hideActivityIndicator(){
        if (mActivityIndicatorView != null){
            mActivityIndicatorView.SetVisible(false);
        }
    }


}
