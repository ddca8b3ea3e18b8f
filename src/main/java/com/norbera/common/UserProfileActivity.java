/*
 * Shows one user's profile as a title header, a photo view and a single list row holding edit,
 * visibility and delete controls, with the user loaded from the table named in the launching
 * intent. On the signed-in user's own profile, tapping the photo offers camera or gallery capture,
 * or offers removal if a photo exists. A captured image is copied or saved to a file, turned
 * upright from its EXIF orientation and handed to ImgurHelper, whose callbacks store the returned
 * link in the user profile. The visibility toggle writes "avail" or "hide" to the profile state.
 * Account deletion posts a form to the configured server, and UpaPostHandler turns the reply into
 * a single success or failure dialog.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;

import com.norbera.common.Activity.PermissionRequestActivity;
import com.norbera.common.Data.UserData;
import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesProfileView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Journal.NorbeRaListActivity;
import com.norbera.common.Table.UserTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.ImgurHelper;
import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserProfileActivity extends NorbeRaListActivity implements DefinesProfileView.DefinesProfileViewHandler,
																		   ImgurHelper.ImgurHelperInterface,
																		   HttpPostFile.HttpPostFileHandler,
																		   HttpPost.HttpPostHandler
{	
	private final String	    TAG = "UserProfileActivity";
	/**
	 * INTENT_GET_FILEPATH, INTENT_TAKE_PICTURE and CAMERA_PERMISSION_REQUEST are request codes
	 * matched in onActivityResult. IMAGE_FROM_CAMERA and IMAGE_FROM_FILE are only source selectors
	 * passed to getImageForImgur and never reach onActivityResult.
	 */
	private static final int	INTENT_GET_FILEPATH = 0;
	private static final int	IMAGE_FROM_CAMERA = 10;
	private static final int	IMAGE_FROM_FILE = 20;
	private static final int	INTENT_TAKE_PICTURE = 1;
	private static final int    CAMERA_PERMISSION_REQUEST   = 11020;
	/**
	 * Path the camera writes its photo to. It is kept in the saved instance state so a recreated
	 * activity can still read the result, and it is deleted in onDestroy.
	 */
	private File mPhotoFile = null;
	private DefinesProfileView  mProfileView;
	/**
	 * Table and row buffer for the shown user. They are re-read before the photo-click decision
	 * and whenever the settings row is built, so those places see changes made since creation.
	 */
	private UserTable	        mUserTable = null;
	private UserData			mUserData = new UserData();
	/**
	 * Id of the shown user, taken from the "userid" extra. isMyProfile compares it with the
	 * signed-in id to decide whether photo editing is offered.
	 */
	private String				mUserid="";
	/**
	 * Reset to "" on creation and not reassigned anywhere in this class, so
	 * onDefinesProfileViewUpdate only acts on updates reporting an empty url.
	 */
	private String				mUrl="";

	/**
	 * Name of the table to read the user from. It stays "" when the intent has no "table" extra,
	 * and onResume compares it with "speakers" and "members" to pick the filter icon.
	 */
	private String				mTable = "";
	
	private DefinesTitleButtonHeaderView    mResultsHeaderView;

	/**
	 * Rebuilt each time the settings row is created. VisibleSwitchPressed reads its checked state
	 * to decide which value to store.
	 */
	private ToggleButton mVisibleToggle;
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		// If the intent has no extras, arg is null and the resulting exception is only logged, so
		// mUserid and mTable keep their "" defaults.
		try
		{
			// get the arguments
			Bundle arg = getIntent().getExtras();
			mUserid = arg.getString("userid");			
			
			// The "table" extra is optional. Without it, mTable stays "" and the lookup below uses
			// that name.
			if (arg.getString("table")!=null)
			{
				mTable = arg.getString("table");
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
		}

		// The cast requires the named table to be a UserTable. GetTableData fills mUserData with
		// the row for mUserid.
		mUserTable = (UserTable)(App.data().getTable(mTable));
		mUserTable.GetTableData(mUserid, mUserData);
		
		// An empty image string means the user has no picture, which makes the badge below show
		// the camera drawable.
		String uri = mUserData.GetImage(); 
		
		String first = mUserData.GetFirst();
		String last = mUserData.GetLast();
		
		mUrl = "";
		
		// The profile view is created here because SetHandler adds this same instance to the
		// layout. setStoreImages and the image uri are set before the badge is chosen.
		mProfileView = new DefinesProfileView(this);
		mProfileView.setStoreImages(true);
		mProfileView.SetIconImage(uri);
		setCameraButtonImage(uri);
		mProfileView.SetParameters(first, last, "", "");
		
		// Read by SetHandler as the header title, so it must be assigned before the layout is
		// built.
		title = EPLocal.getString(465);

        return true;
	}

	/*
	 * Sets the small button on the image to an 'x' or camera, depending on whether or not they have a picture
	 */
	private void setCameraButtonImage(String uri)
    {
        // The badge is only shown on the user's own profile, and nothing happens before
        // mProfileView exists. For example, uri "" gives button_camera@2x, while any stored link
        // gives button_x@2x.
        if (mProfileView != null && isMyProfile()) {
		    if (uri.equals("")) {
		        mProfileView.SetForegroundDrawable("button_camera@2x");
            } else {
		        mProfileView.SetForegroundDrawable("button_x@2x");
            }
        }
    }
	
	@Override
	protected DefinesView SetHandler(DefinesView header) 
	{
		// layout for the profile header and the table listing its data
		DefinesLinearView	private_layout = new DefinesLinearView(false);
		private_layout.SetWidthWrap(false);
		private_layout.SetHeightWrap(false);
		
		// title header
		mResultsHeaderView = new DefinesTitleButtonHeaderView(this, true);
		mResultsHeaderView.SetTitle(title);

		// set up the list
		expListView = new DefinesExpListView();
		expListView.SetHandler(this);
		expListView.HideDividers();
		expListView.SetBackgroundColor(Color.WHITE);
		
		// put it all in the layout
		private_layout.AddDefinesView(mResultsHeaderView);
		private_layout.AddDefinesView(mProfileView);
		private_layout.AddDefinesView(expListView);
		
		return private_layout;
	
	}
	
	@Override
	public View CreateGroupView(int groupPosition, boolean isExpanded) 
	{
		// Groups are drawn without an expand arrow, and FillGroupView gives them an empty title,
		// matching the single untitled section.
		return NorbeRaViewFactory.CreateGroupViewNoArrow(this);
	}

	@Override
	public View FillGroupView(int groupPosition, View convertView, boolean isExpanded) 
	{	
		return NorbeRaViewFactory.FillGroupViewNoArrow(this, convertView, "");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// set header icon dependent on filter state
		if((mTable.equals("speakers") && App.data().defines().EP_ENABLE_SPEAKERS_FILTERING) ||
				(mTable.equals("members") && App.data().defines().EP_ENABLE_MEMBERS_FILTERING))
		{
			// Both selectors empty means no filter, which gives the "inv" icon. If either one is
			// set, the filled filter icon is used.
			if(			mUserTable.GetSelectorValue("metaid1").equals("")
					&&	mUserTable.GetSelectorValue("metaid2").equals(""))
			{
				//no filter selected
				if(mResultsHeaderView != null)
					mResultsHeaderView.SetImg("menuab_filter_inv_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
			}
			else
			{
				//filter selected
				if(mResultsHeaderView != null)
					mResultsHeaderView.SetImg("menuab_filter_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
			}
		}
		
		// Forces the settings row to be rebuilt, which re-reads the user's state for the
		// visibility toggle.
		GetExpListViewAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected int GetNumberOfRows(int section) 
	{
		// Section 0 has exactly one row, the settings panel. Any other section index has none, and
		// GetNumberOfSections reports only one section.
		if (section == 0)
			return 1;
		else
			return 0;
	}

	@Override
	protected int GetNumberOfSections() 
	{
		return 1;
	}

	@Override
	protected String GetSectionTitle(int section)
	{
		return "";
	}
	
    /**
     * True only when the shown user id equals the signed-in user's id. It controls the photo badge
     * and whether tapping the photo does anything.
     */
    private boolean isMyProfile(){
    	if (mUserid.equals(App.data().getUserProfile().GetMyId())){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    private void imgurUploadOptionDialog(){
    	// With a camera, a dialog offers camera, gallery or cancel. Without one, the gallery
    	// picker opens directly.
    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    		// This device has a camera, so give the option to launchCamera for image as well as
    		// to upload one from the gallery
        	AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
        	builder.setMessage(EPLocal.getString(466));
        	builder.setPositiveButton(EPLocal.getString(467), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	getImageForImgur(IMAGE_FROM_CAMERA);
                }
        	});
        	builder.setNeutralButton(EPLocal.getString(468), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	getImageForImgur(IMAGE_FROM_FILE);
                }
        	});
        	// A null listener means cancel only closes the dialog.
        	builder.setNegativeButton(EPLocal.getString(13), null);
        	builder.create().show();
    	} else {
    		getImageForImgur(IMAGE_FROM_FILE);
    	}
    }
    
    private void getImageForImgur(int curSource){
    	if (curSource == IMAGE_FROM_FILE) {
        	// Any image type is requested through a chooser. The picked content uri comes back to
        	// onActivityResult under INTENT_GET_FILEPATH.
        	Intent intent = new Intent();
        	intent.setType("image/*");
        	intent.setAction(Intent.ACTION_GET_CONTENT);
        	startActivityForResult(Intent.createChooser(intent,EPLocal.getString(466)), INTENT_GET_FILEPATH);
    	} else if(curSource == IMAGE_FROM_CAMERA){
            launchCamera();
    	}
    }

    private void launchCamera()
    {
        // Check for camera permission
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	// Take photo intent
        try {
            // Create temp file to save the photo
            String tempPhotoAbsoluteFilePath = FilesUtil.getDir(App.data().getCurrentConfid());

            // createTempFile reserves a unique name and creates an empty file. Deleting that file
            // leaves only the path, which the camera then writes to.
            mPhotoFile = File.createTempFile("tempImg", ".jpg", new File(tempPhotoAbsoluteFilePath));
            mPhotoFile.delete(); // only the path of the temp file is kept

            // Pass the file's content URI as the camera output
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".fileprovider", mPhotoFile));

            startActivityForResult(cameraIntent, INTENT_TAKE_PICTURE);
        } catch(Exception ex) {
            LogUtil.i(TAG, "Can't create file to take picture.");
        }
    }

    private void requestCameraPermission()
    {
        // Start the permissions request activity
        Intent intent = new Intent(UserProfileActivity.this, PermissionRequestActivity.class);
        // The permission name travels in the "request" extra. The result returns with
        // CAMERA_PERMISSION_REQUEST and a fade animation.
        intent.putExtra("request", android.Manifest.permission.CAMERA);
        intent.putExtra("handling", 4);
        startActivityForResult(intent, CAMERA_PERMISSION_REQUEST,
                ActivityOptionsCompat.makeCustomAnimation(UserProfileActivity.this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
    }

    /**
     * Confirms photo removal. On the positive button, the stored photo entry is removed, the user
     * photo is set to "", and the view shows no image with the camera badge again.
     */
    private void removeImageDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
    	builder.setMessage(EPLocal.getString(464));
    	builder.setNegativeButton(EPLocal.getString(13), null);
    	
    	builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// remove photo from profile
        		UserProfile userProfile = App.data().getUserProfile();

        		// These key parts match the AddWithPerm call in imgurUploadSuccess, so this
        		// removes the entry an upload stored.
        		userProfile.Remove("user", "profile", "photo", "0");
        			
        		userProfile.AddUserPhoto(userProfile.GetMyId(), "");

        		mProfileView.SetIconImage("");
        		setCameraButtonImage("");
        		mProfileView.Refresh();
            }
    	});
    	builder.create().show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Permission results are handled first. After that, only RESULT_OK and code 0 lead to any
        // action; every other result code is ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_PERMISSION_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // Relaunch the camera
                launchCamera();
            }
            // Returning here keeps the permission result from being treated as an image result
            // below.
            return;
        }

    	String path = "";
    	if (resultCode==RESULT_OK) {
			// A gallery result with null data falls through to the camera check. Because its
			// request code is not INTENT_TAKE_PICTURE, it reaches the final return and no upload
			// starts.
			if (null != data && requestCode == INTENT_GET_FILEPATH) {	// From file
				mProfileView.SetProgressVisible(true);
		        path = GetFullPathFromURI(data.getData());
			} else if(requestCode == INTENT_TAKE_PICTURE) {				// From camera
				mProfileView.SetProgressVisible(true);
				// mPhotoFile is set by launchCamera before the camera intent starts;
				// onRestoreInstanceState puts it back when the screen was recreated meanwhile.
				path = mPhotoFile.getPath();
			} else {
				return;
			}

			// resolve path
	    	int rotation = getImageRotation(path);
	    	path = rotateImageFile(path, -rotation);

	    	// This activity is passed as the listener, so the outcome arrives in
	    	// imgurUploadSuccess or imgurUploadFailure, which hide the progress shown above.
	    	new ImgurHelper(this).uploadImage(path, 100);

		} else if (resultCode==0) {
			mProfileView.SetProgressVisible(false);
			Toast.makeText(this, "Image not acquired. Try again.",Toast.LENGTH_LONG).show();
			imgurUploadOptionDialog();
			if (requestCode==INTENT_TAKE_PICTURE){
				LogUtil.d(TAG, "error saving or acquiring picture");
			}
		}
    }

    /**
     * Copies the picked content into a new ".png" temp file in the cache directory and returns
     * that file's absolute path. If the query cursor has no first row, it only logs and returns
     * null.
     */
    private String GetFullPathFromURI(Uri uri)
    {
    	String fullPath = null;
    	
    	Cursor cursor = getContentResolver().query(uri, null, null, null, null);
    	if (cursor.moveToFirst())
    	{
    		InputStream in = null;
    		OutputStream out = null;
    		File file = null;
    		
    		try
    		{
	    		// The ".png" suffix is used whatever the picked image's type is. Only the name is
	    		// affected, not the bytes.
	    		file = File.createTempFile("tmp", ".png", getCacheDir()); 
	    		
	    		in = getContentResolver().openInputStream(uri); 
	    		out = new FileOutputStream(file); 
	    		
	    		// Transfer data from uriInputStream to the out stream
	    		byte[] buf = new byte[1024];
	    		int len; 
	    		// read returns -1 at the end of the stream. Each pass writes exactly the len bytes
	    		// read, so a short last chunk is copied correctly.
	    		while ((len = in.read(buf)) != -1){
	    			out.write(buf, 0, len);
	    		}
	    		out.flush();
    		}
    		catch (FileNotFoundException e) 
    		{
    			LogUtil.e(TAG, "File Not Found Exception:" + e.getLocalizedMessage());
			} 
    		catch (IOException e)
    		{
    			LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
			}
    		finally
			{
			    // Both streams are closed in finally, so they are released even when the copy
			    // throws. A failed close is only logged.
			    try 
			    {
			    	if (in != null)
			    		in.close();
			    	if (out != null)
			    		out.close();
			    } 
			    catch (IOException e) 
			    {
			    	LogUtil.e(TAG, "IOException " + e.getLocalizedMessage());
			    }
			}
    		fullPath = file.getAbsolutePath();
    	}
    	else
    	{
    		LogUtil.e(TAG, "Unable to move cursor");
    	}
    	return fullPath;
    }
    
	@Override
	public void imgurUploadSuccess(String link) {
		if(link != null){
			App.data().getDownloadLibraryManager().getImageLibrary().AddItem(link);
			
			UserProfile userProfile = App.data().getUserProfile();

			userProfile.AddWithPerm("disc", "user", "profile", "photo", "0","store", link);

			userProfile.AddUserPhoto(userProfile.GetMyId(), link);
			
    		mProfileView.SetIconImage(link);
    		mProfileView.Refresh();
    		mProfileView.SetProgressVisible(false);
		} else {
			LogUtil.e(TAG, "Unable to download user photo");
		}
	}

	@Override
	public void imgurUploadFailure() {
		// Upload failure shows a toast, hides the progress and refreshes, leaving the previous
		// image in place.
		Toast.makeText(this, "Image upload failure", Toast.LENGTH_SHORT).show();
		mProfileView.SetProgressVisible(false);
		mProfileView.Refresh();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPhotoFile != null)
			outState.putString("photoFile", mPhotoFile.getPath());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored path replaces the field only when one was saved, so an activity with no
		// pending capture keeps mPhotoFile null.
		String photoPath = savedInstanceState.getString("photoFile");
		if (photoPath != null)
			mPhotoFile = new File(photoPath);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Removes the camera output file, if a path was set. The activity keeps nothing from that
		// file after it is destroyed.
		if(mPhotoFile!=null){
			mPhotoFile.delete();
		}
	}

	@Override
	public void onDefinesProfileViewUpdateFailed(String url) {	
	}

	@Override
	public void onDefinesProfileViewUpdate(String url) {
		// The badge is reset and the view refreshed only when the reported url equals mUrl.
		if(mUrl.equals(url)){
			setCameraButtonImage(url);
			mProfileView.Refresh();
		}
	}

	@Override
	public void onDefinesProfileImageClick() {
		// Only the signed-in user's own profile reacts. The row is re-read so a photo added or
		// removed since creation decides the dialog: a blank image, after trimming, opens the
		// upload choice, and anything else opens removal.
		if (isMyProfile()){
			mUserTable = (UserTable)(App.data().getTable(mTable));
			mUserTable.GetTableData(mUserid,  mUserData);
			if (mUserData.GetImage().trim().equals("")){
				imgurUploadOptionDialog();
			} else {
				removeImageDialog();
			}
		}
	}
	
	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270. An unreadable file gives 0, and so does
	 * a missing tag, since it defaults to ORIENTATION_NORMAL. Any other orientation value, such as
	 * a flip, also gives 0.
	 */
	private int getImageRotation(String imageFile){
		/*
		 *  Retrieve the rotation info in exif metadata in image file and return it
		 */
		
		ExifInterface ei;
		try {
			ei = new ExifInterface(imageFile);
		} catch (IOException e) {
			LogUtil.e(TAG, "Error: Unable to get EXIF information");
			return 0;
		}
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: 
            	LogUtil.i(TAG, "Image rotation: 90");
            	return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: 
            	LogUtil.i(TAG, "Image rotation: 180");
            	return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: 
            	LogUtil.i(TAG, "Image rotation: 270");
            	return 270;
            default:
            	LogUtil.i(TAG, "Image rotation: 0");
            	return 0;
        }
	}
	
	/**
	 * For degrees 0, the input path is returned untouched. Otherwise the bitmap is decoded,
	 * rotated by -degrees, and written as a JPEG at quality 100 to a new cache file whose path is
	 * returned. On a write error, the original path is returned.
	 */
	private String rotateImageFile(String file, int degrees){
		LogUtil.i(TAG, "Rotate image by degrees: " + degrees);
		if (degrees == 0){
			return file;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off scaling decodes the image at its stored pixel size, with no density
        // adjustment.
        options.inScaled = false;
		Bitmap bmpImg = BitmapFactory.decodeFile(file, options);		
		Matrix matrix = new Matrix();
		matrix.postRotate(-degrees);
		// The rotated bitmap covers the whole source. Passing filter true smooths the result of
		// the rotation.
		Bitmap bmpRotated = Bitmap.createBitmap(bmpImg, 0, 0, bmpImg.getWidth(), bmpImg.getHeight(), matrix, true);
		
		// The current time in milliseconds makes the name unique per call, for example
		// "temp_1234.jpg".
		File outFile = new File(getCacheDir(), "temp_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(outFile);
			bmpRotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush(); 
			out.close();
			LogUtil.i(TAG, "Rotation successful");
			
			return outFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			LogUtil.e(TAG, "FileNotFoundException: Could not access temp file");
		} catch (IOException e) {
			LogUtil.e(TAG, "IOException: Could not access temp file");
		}
		
		return file;
	}

	@Override
	public View DefinesExpListViewItemView(View v, int section, int row, boolean isLast) 
	{
		// Only row 0 of section 0 gets the settings panel. Any other position returns the supplied
		// view unchanged.
		if (section==0 && row==0)
		{
			// BIG_SPACER pads the bottom of the last description in a block. SMALL_SPACER pads all
			// the other labels, buttons and descriptions.
			final int BIG_SPACER = EPUtility.DP(20);
			final int SMALL_SPACER = EPUtility.DP(10);
				
			// root layout - holds edit label, button + description, visible label, toggle + description and delete label, button + description
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			root.setBackgroundColor(Color.WHITE);
			
			// edit user - omitted unless the define "EP_USER_PROFILE_EDIT" is "true"
			if (GetUserEditData())
			{
				// layout for the edit button and its label
				LinearLayout editUserLayout = new LinearLayout(this);
				editUserLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				editUserLayout.setGravity(Gravity.CENTER_VERTICAL);
				editUserLayout.setBackgroundColor(Color.WHITE);
				root.addView(editUserLayout);
				
				// edit user label
				TextView editUserLabel = new TextView(this);
				editUserLabel.setText(EPLocal.getString(547));
				editUserLabel.setTextColor(Color.BLACK);
				editUserLabel.setTextSize(20);
				editUserLabel.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
				editUserLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				editUserLayout.addView(editUserLabel);
				
				// layout for the edit button
				LinearLayout editButtonLayout = new LinearLayout(this);
				editButtonLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				editButtonLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				editButtonLayout.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
				editUserLayout.addView(editButtonLayout);
				
				// edit button
				TextView editButton = new TextView(this);
				editButton.setText(EPLocal.getString(548));
				editButton.setTextColor(Color.BLUE);
				editButton.setTextSize(20);
				editButton.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
				editButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				editButtonLayout.addView(editButton);
					// Tapping the edit text opens the URN configured for profile editing.
					editButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						EditProfilePressed();
					}
				});

				// divider between edit button and its description
				View editUserSpacer = new View(this);
				// Each divider is a black view two pixels high spanning the full width.
				editUserSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
				editUserSpacer.setBackgroundColor(Color.BLACK);
				root.addView(editUserSpacer);
				
				// edit user description
				TextView editUserDescription = new TextView(this);
				editUserDescription.setText(EPLocal.getString(549));
				editUserDescription.setTextColor(Color.GRAY);
				editUserDescription.setTextSize(20);
				editUserDescription.setBackgroundColor(Color.WHITE);
				editUserDescription.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, BIG_SPACER);
				root.addView(editUserDescription);
			}
			
			// divider above the visible label
			View spacer = new View(this);
			spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
			spacer.setBackgroundColor(Color.BLACK);
			root.addView(spacer);
			
			// layout for the visible switch and its label
			LinearLayout visibleUserLayout = new LinearLayout(this);
			visibleUserLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			visibleUserLayout.setGravity(Gravity.CENTER_VERTICAL);
			visibleUserLayout.setBackgroundColor(Color.WHITE);
			root.addView(visibleUserLayout);
			
			// visible label
			TextView visibleUserLabel = new TextView(this);
			visibleUserLabel.setText(EPLocal.getString(460));
			visibleUserLabel.setTextColor(Color.BLACK);
			visibleUserLabel.setTextSize(20);
			visibleUserLabel.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
			visibleUserLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			visibleUserLayout.addView(visibleUserLabel);
			
			// layout for the visibility switch
			LinearLayout visibleToggleLayout = new LinearLayout(this);
			visibleToggleLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			visibleToggleLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			visibleToggleLayout.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
			visibleUserLayout.addView(visibleToggleLayout);
			
			// visibility switch
			mVisibleToggle = new ToggleButton(this);
			// The table is re-read each time the row is built, so the toggle matches the stored
			// state. Any state other than exactly "hide", for example "avail" or "", shows as
			// checked.
			mUserTable = (UserTable)(App.data().getTable(mTable));
			mUserTable.GetTableData(mUserid,  mUserData);
			boolean visible =!(mUserData.GetState().equals("hide"));
			mVisibleToggle.setChecked(visible);
			// A click listener is used rather than a check-change listener, so the setChecked call
			// above does not write anything back.
			mVisibleToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					VisibleSwitchPressed();
				}
			});
			visibleToggleLayout.addView(mVisibleToggle);
			
			// divider between visible switch and its description
			View divider = new View(this);
			divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
			divider.setBackgroundColor(Color.BLACK);
			root.addView(divider);
			
			// description
			TextView visibleUserDescription = new TextView(this);
			visibleUserDescription.setText(EPLocal.getString(459));
			visibleUserDescription.setTextColor(Color.GRAY);
			visibleUserDescription.setTextSize(20);
			visibleUserDescription.setBackgroundColor(Color.WHITE);
			visibleUserDescription.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
			root.addView(visibleUserDescription);
			
			// divider between visible description and delete label
			View spacer2 = new View(this);
			spacer2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
			spacer2.setBackgroundColor(Color.BLACK);
			root.addView(spacer2);
			
			// layout for the delete button and its label
			LinearLayout deleteUserLayout = new LinearLayout(this);
			deleteUserLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			deleteUserLayout.setGravity(Gravity.CENTER_VERTICAL);
			deleteUserLayout.setBackgroundColor(Color.WHITE);
			root.addView(deleteUserLayout);
			
			// delete label
			TextView deleteUserLabel = new TextView(this);
			deleteUserLabel.setText("Delete Data");
			deleteUserLabel.setTextColor(Color.BLACK);
			deleteUserLabel.setTextSize(20);
			deleteUserLabel.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
			deleteUserLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			deleteUserLayout.addView(deleteUserLabel);
			
			// layout for the delete button
			LinearLayout deleteButtonLayout = new LinearLayout(this);
			deleteButtonLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			deleteButtonLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			deleteButtonLayout.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
			deleteUserLayout.addView(deleteButtonLayout);
			
			// delete button
			TextView deleteButton = new TextView(this);
			deleteButton.setText("Delete");
			deleteButton.setTextColor(Color.RED);
			deleteButton.setTextSize(20);
			deleteButton.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, SMALL_SPACER);
			deleteButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			deleteButtonLayout.addView(deleteButton);
			deleteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Deletion first asks for confirmation; nothing is sent until the user agrees.
					DeleteUserPressed();
				}
			});

			// divider between delete button and its description
			View spacer3 = new View(this);
			spacer3.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
			spacer3.setBackgroundColor(Color.BLACK);
			root.addView(spacer3);
			
			// description
			TextView deleteUserDescription = new TextView(this);
			deleteUserDescription.setText("This action will delete all data associated with your account. This action cannot be reverted and the data on your account will not be recoverable.");
			deleteUserDescription.setTextColor(Color.GRAY);
			deleteUserDescription.setTextSize(20);
			deleteUserDescription.setBackgroundColor(Color.WHITE);
			deleteUserDescription.setPaddingRelative(SMALL_SPACER, SMALL_SPACER, SMALL_SPACER, BIG_SPACER);
			root.addView(deleteUserDescription);
			
			return root;
		}
		return v;
	}
	
	/**
	 * Returns true only for the exact, case-sensitive string "true". For example, "TRUE" or "yes"
	 * hides the edit block.
	 */
	private boolean GetUserEditData()
	{
		// returns TRUE if the define EP_USER_PROFILE_EDIT is "true",
		// FALSE otherwise.
		String value = App.data().getDefine("EP_USER_PROFILE_EDIT");
		if (value.equals("true"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Launches the URN held in EP_USER_CAN_EDIT_PROFILE. An empty value does nothing.
	 */
	private void EditProfilePressed()
	{
		// get the URN we need to open
		String urn = App.data().getDefine("EP_USER_CAN_EDIT_PROFILE");
		
		// launch and parse the URN
		if (urn.length()>0)
		{
			NorbeRaLaunchFactory.LaunchURN(this, urn);
		}
	}
	
	/**
	 * A checked toggle stores "avail", and an unchecked or missing toggle stores "hide". Each
	 * value is written both as the user's state and through AddWithPerm under the profile "state"
	 * keys.
	 */
	private void VisibleSwitchPressed()
	{
    	UserProfile userProfile = App.data().getUserProfile();

		if (mVisibleToggle!=null && mVisibleToggle.isChecked())
		{
    		userProfile.AddUserState(userProfile.GetMyId(), "avail");

    		userProfile.AddWithPerm("disc", "user", "profile", "state", "0", "store", "avail");
		}
		else
		{
    		userProfile.AddUserState(userProfile.GetMyId(), "hide");

    		userProfile.AddWithPerm("disc", "user", "profile", "state", "0", "store", "hide");
		}
	}
	
	/**
	 * Only the positive button calls DeleteUser. The negative button has a null listener and just
	 * closes the dialog.
	 */
	private void DeleteUserPressed()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
    	builder.setMessage("Please confirm that you want to delete all data associated with your account. This action cannot be reverted and the data on your account will not be recoverable.");
    	builder.setNegativeButton(EPLocal.getString(13), null);
    	
    	builder.setPositiveButton(EPLocal.getString(171), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	DeleteUser();
            }
    	});
    	builder.create().show();
	}
	
	/**
	 * With no server URL configured, it logs and returns false without sending anything. Otherwise
	 * it posts the delete form and returns false right away, and the server's reply arrives later
	 * through UpaPostHandler.
	 */
	private boolean DeleteUser()
	{
		String server = App.data().getDefine("EP_USERPROFILE_URL");

		if (server==null || server.equals(""))
		{
			LogUtil.e(TAG, "Invalid UserProfile URL");
			return false;
		}

		server += "?webapi=true";
		
		// credentials for the delete request
		String username = App.data().getUsername("urn:norbera:udent:userprofile");
		String password = App.data().getPassword("urn:norbera:udent:userprofile");

		UpaPostHandler handler = new UpaPostHandler();
		HttpConnection HttpUpaWrapper = new HttpConnection(handler);
		int timeout = 5000;
		HttpUpaWrapper.SetTimeout(timeout);

		// Keys and values are paired by position, so both lists must keep the same order and
		// length. Here action=delete_attendee, confid=current conference, user=username,
		// username=username and password=password.
		ArrayList<String> key = new ArrayList<String>();
		key.add("action");
		key.add("confid");
		key.add("user");
		key.add("username");
		key.add("password");

		ArrayList<String> data = new ArrayList<String>();
		data.add("delete_attendee");
		data.add(App.data().getCurrentConfid());
		data.add(username);
		data.add(username);
		data.add(password);

		// Cleared before posting so that the first reply to this request can show a dialog.
		handledDeleteResponse = false;
		HttpUpaWrapper.post(server, key, data, "", null);
		return false;
	}
	
	/**
	 * Set by whichever of DeleteSuccess or DeleteFailed runs first, so a single request never
	 * shows more than one result dialog.
	 */
	private Boolean handledDeleteResponse = false;

	/**
	 * Receives HttpConnection messages for the delete request. Code 1 means a connection error,
	 * and code 2 carries the reply. Other codes only reach the base handler. Created on the thread
	 * running DeleteUser, so its dialogs are shown from that thread's looper.
	 */
	private class UpaPostHandler extends Handler 
    {  	
        @Override
        public void handleMessage(Message msg) 
        {
        	switch (msg.what)
        	{
        		case 1: // connection error
        		{
        			DeleteFailed("HttpConnection error");
        			LogUtil.e(TAG, "HttpConnection error: " + msg);
        			break;
        		}
		            
        		case 2: // post data received
        		{
        			@SuppressWarnings("unchecked")
					Map<String, List<String>> headers = (Map<String, List<String>>)msg.obj;

        			List<String> connData  = headers.get("connData");

        			String result = connData.get(0);
        			// A null body shows no dialog and leaves handledDeleteResponse false.
        			if (result!=null)
        			{
		        		try 
		        		{
		        			// The body is read as UTF-8 bytes and parsed by ResponseXml. Only a
		        			// successful parse counts as a deleted account.
		        			InputStream inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
		        			ResponseXml vxml = new ResponseXml();

		        			if (vxml.Parse(inputStream))
		        			{
		        				DeleteSuccess();
		        			}
		        			else
		        			{
		        				DeleteFailed("ResponseXml parse failure");
		        			}
		        		}
		        		catch (UnsupportedEncodingException e) 
		        		{
		        			e.printStackTrace();
	        				DeleteFailed("UnsupportedEncodingException: " + e.getLocalizedMessage());
						}
	        		}
        			break;
        		}
        	}
        	
        	super.handleMessage(msg);
        }// end of "handleMessage"
    }// end of "UpaPostHandler"
	
    
	/**
	 * On the first reply only, it tells the user the account is gone. Pressing the button logs out
	 * of the user profile and then soft-restarts the app.
	 */
	protected void DeleteSuccess()
	{
		if (!handledDeleteResponse)
		{
			handledDeleteResponse = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setMessage("Your account has been deleted and you are now logged out");
			builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {  
			    		UserProfileHelper.LogOutFromUserProfile();
			    		Restart();
			    }
			});
			builder.create().show();
		}
	}
	
	/**
	 * On the first reply only, it shows a fixed retry message. The button's listener is empty, so
	 * it only closes the dialog.
	 */
	protected void DeleteFailed(String errorString)
	{
		if (!handledDeleteResponse)
		{
			handledDeleteResponse = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setMessage("There was a problem deleting your account. Please try again later.");
			builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) 
			    {  
			    }
			});
			builder.create().show();
		}
	}
	
	/**
	 * The null and true arguments are passed unchanged to LaunchSoftRestart.
	 */
	protected void Restart()
	{
		// soft restart of the app
		NorbeRaLaunchFactory.LaunchSoftRestart(this, null, true);
	}
	

	/**
	 * The HttpPostFile and HttpPost callbacks below only write to the log, and the two
	 * login-related ones are empty, so none of them change what this screen shows.
	 */
	@Override
	public void HttpPostFileReceived(
			Map<String, List<String>> headers) 
	{
		LogUtil.i(TAG, "HttpPostFileReceived");
	}


	@Override
	public void HttpPostFileReceivedError(int responseCode) 
	{
		// The response code is appended directly after the message text, with no separator.
		LogUtil.e(TAG, "HttpPostFileReceived error" + responseCode);
	}

	@Override
	public void HttpPostFileSent() 
	{
		LogUtil.i(TAG, "HttpPostFileSent");
	}
	
	@Override
	public void HttpPostFileSentError(int errorCode) 
	{
		LogUtil.e(TAG, "HttpPostFileSentError: " + errorCode);
	}

	/**
	 * Post success, error and redirect are only logged. The account-deletion result goes through
	 * UpaPostHandler instead.
	 */
	@Override
	public void HttpPostSuccess(Map<String, List<String>> headers) 
	{
		LogUtil.i(TAG, "HttpPostSuccess");
	}

	@Override
	public void HttpPostError(String errorMessage) 
	{
		LogUtil.i(TAG, "HttpPostError");
	}

	@Override
	public void HttpPostRedirect(Map<String, List<String>> headers) 
	{
		LogUtil.i(TAG, "HttpPostRedirect");
	}

	@Override
	public void HttpPostFileDisplayLogin(String server) {
		
	}

	@Override
	public void HttpPostFileUsernameCancel() {
		
	}
}
