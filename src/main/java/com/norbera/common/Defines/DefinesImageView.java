/*
 * Resolves an image reference string into a picture on one ImageView, choosing the source by the
 * string's shape. BuildView2 creates and sizes the ImageView, then calls BuildImageView. That
 * method sends "http" strings to the shared image DownloadLibrary, which shows a cached file at
 * once or shows a placeholder while the download is queued. Strings containing "/" are decoded as
 * files, "urn:norbera:all:file:res:" names become drawables or asset images, and other strings are
 * drawable names. When the library reports a finished download, DownloadLibraryUpdate matches its
 * URL against the stored url field and swaps in the file. AdjustImageView resizes the view only
 * when its tag holds a DefinesImageView, which each build method sets.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.DownloadLibraryItem.DownloadLibraryHandler;
import com.norbera.common.ImageReceiver;
import com.norbera.common.ImageReceiver.ImageReceivedCallback;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wraps one ImageView whose picture comes from a network URL, a file path, a
 * "urn:norbera:all:file:res:" name or a drawable name. It registers with the image
 * DownloadLibrary so finished downloads can replace the placeholder.
 */
public class DefinesImageView extends DefinesView implements DownloadLibraryHandler
{
	private static final String TAG = "DefinesImageView";

	/**
	 * Owner notified after a library update for this view's url; only the handler constructor sets
	 * it.
	 */
	private DefinesImageViewHandler imageViewHandler = null;

	/**
	 * Zero means unset. BuildView2 picks exact, FILL_PARENT or WRAP_CONTENT sizing from whichever
	 * of width and height are positive, and ScaleImage later overwrites width and height with the
	 * scaled bitmap size. The two height limits are applied only when above zero.
	 */
	private int width = 0, height = 0, minHeight = 0, maxHeight = 0;
    /**
     * Read only in BuildHttpImageView, where CENTER_INSIDE stops cached images from resizing the
     * view.
     */
    private ScaleType scaleType = null;
    /**
     * Set by SetCustomScaling; makes BuildView2 run ScaleImage after the picture is loaded.
     */
    private boolean bCustomScaling = false;
	/**
	 * Image reference; its prefix ("http", a "/", the urn prefix or none) decides the loading
	 * path.
	 */
	private String mImg = "";
    /**
     * Created lazily and reused by each build method; its tag is set to this object so the static
     * helpers can tell it apart from foreign ImageViews.
     */
    private ImageView iv = null;
    /**
     * When false, BuildHttpImageView queues the URL without registering any handler, so no update
     * callback reaches this object for it.
     */
    private boolean bRegisterHandler = true;
    private boolean bRound = false;
	private DownloadLibrary imageLibrary = null;
	/**
	 * Set only when mImg starts with "http" (which also covers "https"). DownloadLibraryUpdate
	 * compares incoming URLs with it, so for non-network images it stays "" and never matches a
	 * real URL.
	 */
	private String url = "";
    /**
     * Placeholder resource shown while a download is pending or after it fails; zero leaves the
     * ImageView unchanged apart from a log entry.
     */
    private int defaultImgRes = 0;
	/**
	 * Only BuildView consults it, and only for drawable-name images.
	 */
	private boolean hidden = false;

	/**
	 * Callbacks for the owner of a handler-constructed view, keyed by the image URL.
	 */
	public interface DefinesImageViewHandler
	{
		public void onDefinesImageViewUpdate(String url);
		public void onDefinesImageViewUpdateFailed(String url);
	}

	public DefinesImageView(NorbeRaElement element)
	{
        super(element);
		imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
    }

	public DefinesImageView(DefinesImageViewHandler newImageViewHandler)
	{
		this.imageViewHandler = newImageViewHandler;
		imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
	}

    /**
     * Leaves imageLibrary null; BuildHttpImageView and BuildView2 fetch it again before use.
     */
    public DefinesImageView()
    {
        super(null);
    }

    /**
     * Must be called before the build methods, since registration happens while BuildHttpImageView
     * queues a new URL.
     */
    public void setRegisterHandler(boolean n)
    {
        bRegisterHandler = n;
    }

    public void SetDimensions(int nWidth,int nHeight)
    {
        width = nWidth;
        height = nHeight;
    }

    public void SetScaleType(ScaleType n)
    {
        scaleType = n;
    }

    /**
     * Reuses the height field as the target height. BuildView2 then gives the view a FILL_PARENT
     * width if width is zero, and fits the loaded bitmap into screen width by n.
     */
    public void SetCustomScaling(int n)
    {
        bCustomScaling = true;
        height = n;
    }

	/**
	 * A value without the "http" prefix leaves any previously stored url in place.
	 */
	public void SetImage(String _mImg)
	{
        mImg = _mImg;

        if(mImg.startsWith("http"))
        {
            // image is from network
            url = mImg;
        }
	}

    /**
     * Handles three cases. An item that is cached locally is shown. An item that is known but not
     * local shows the placeholder and starts its download. An unknown URL shows the placeholder,
     * registers a handler and adds the item. Always returns true, even when adding fails.
     */
    public boolean BuildHttpImageView(String url,ImageView v,int res,DownloadLibraryHandler listener,boolean round)
    {
        imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();

        DownloadLibraryItem item = imageLibrary.GetItem(url);
        if (item != null)
        {
            if (item.GetLocal())
            {
                // check to make sure the item actually exists
                boolean failed = false;
                File f = new File(item.GetFilePath());
                if (f.exists())
                {
				    if (f.isDirectory())
					    failed = true;
                }
                else
                    failed = true;

                // A missing file or a directory in place of the file resets the library entry and
                // shows the placeholder; no new download is started in this call.
                if (failed)
                {
                    imageLibrary.ResetItem(item.GetURL());
                    SetImageDefaultResource(res,v);
                }
                else
                {
                    if(round)
                    {
                        // The rounded path skips the density setting and AdjustImageView.
                        v.setImageDrawable(EPUtility.getRoundedCornerBitmap(BitmapFactory.decodeFile(item.GetFilePath())));
                    }
                    else
                    {
                        try
                        {
                            Resources r = App.getAppContext().getResources();
                            BitmapDrawable bmd = new BitmapDrawable(r,BitmapFactory.decodeFile(item.GetFilePath()));

                            // The size is read before setTargetDensity, so the 320 test uses the
                            // drawable's first density. For example, a 640-wide image resizes the
                            // view, while a 300-wide one keeps the current layout.
                            int width = bmd.getIntrinsicWidth();
                            int height = bmd.getIntrinsicHeight();

                            if(EPUtility.useHighDensity())
                                bmd.setTargetDensity(DisplayMetrics.DENSITY_HIGH);
                            else
                                bmd.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);

                            if(scaleType != ScaleType.CENTER_INSIDE)
                                if(width > 320)
                                    AdjustImageView(v,width,height);

                            v.setImageDrawable(bmd);
                        }
                        catch(OutOfMemoryError oom)
                        {
                            LogUtil.e(TAG,"setImageDrawable out of memory: " + oom.getLocalizedMessage());
                        }
                        catch(Exception exc)
                        {
                            LogUtil.e(TAG, "setImageDrawable exception: " + exc.getLocalizedMessage());
                        }
                    }
                }
            }
            else
            {
                // No handler is registered here, so an update callback only arrives if one was
                // registered when the item was first added.
                SetImageDefaultResource(res,v);
                item.Download();
            }
        }
        else
        {
            SetImageDefaultResource(res,v);

            // Registration comes before AddItem, so the handler is attached by the time the item
            // is queued. A null listener means this object receives the callbacks.
            if (bRegisterHandler)
            {
                if (listener == null)
                    imageLibrary.Register(this);
                else
                    imageLibrary.Register(listener);
            }

            if (!imageLibrary.AddItem(url))
                LogUtil.e(TAG, "BuildView2: failure to add item - " + url);
        }

        return true;
    }

	/**
	 * Static path that does not use the DownloadLibrary. An empty url shows the default, an "http"
	 * url shows the default and hands the view to an ImageReceiver, and any other string is
	 * treated as a drawable name.
	 */
	public static boolean BuildReceiverImageView(String url, ImageView v, int res,ImageReceivedCallback callback)
	{
        if(url.equals(""))
        {
            // need to try and use a default image
            SetImageDefaultResourceStatic(res, v);
        }
        else
        {
            if(url.startsWith("http"))
            {
                SetImageDefaultResourceStatic(res, v);

                try {
                    // Any exception from the ImageReceiver constructor is rethrown unchecked, so
                    // the caller sees it instead of a false result.
                    new ImageReceiver(url, callback, v);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            else
            {
                int rId = FilesUtil.getDrawableResource(url);
                v.setImageResource(rId);
            }
        }

		return true;
	}

    /**
     * With directLoad false, everything goes through BuildReceiverImageView. Only the file-path
     * branch can return false, when decoding yields no bitmap or throws.
     */
    public boolean BuildImageView(String url,ImageView v, boolean directLoad, int res, ImageReceivedCallback callback,DownloadLibraryHandler listener,boolean round)
    {
        if(directLoad)
        {
            if(url.startsWith("http"))
            {
                return BuildHttpImageView(url,v,res,listener,round);
            }
            else
            {
                // A "/" marks a file path; this is tested after the "http" check, so URLs never
                // reach it.
                if(url.contains("/"))
                {
                    try
                    {
                        Bitmap bmp = BitmapFactory.decodeFile(url);
                        if(bmp == null)
                            return false;

                        v.getTag();
                        // The view's tag must be null or a DefinesImageView; only views built by
                        // this class are resized to their bitmap.
                        DefinesImageView listedImageView = (DefinesImageView) v.getTag();

                        if(listedImageView!=null)
                            AdjustImageView(v,bmp.getWidth(),bmp.getHeight());

                        v.setImageBitmap(bmp);
                        v.invalidate();
                        return true;

                    }
                    catch(OutOfMemoryError e)
                    {
                        LogUtil.e(TAG,"OutOfMemoryError: " + e.getLocalizedMessage());
                        Toast.makeText(App.getAppContext(),"Out of Memory Error!",Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e)
                    {
                        LogUtil.e(TAG,"Exception: " + e.getLocalizedMessage());
                    }

                    return false;
                }
                else
                {
                    if(url.startsWith("urn:norbera:all:file:res:"))
                    {
                        // "urn:norbera:all:file:res:logo" splits into 6 parts, and part 5 is
                        // "logo". If the name itself contains ':', there are more parts and the
                        // full string is passed on unchanged.
                        String components[] = url.split(":");
                        if(components.length==6)
                            url = components[5];

                        // A non-zero id is used directly. Otherwise the same name is looked up
                        // under the asset folder. For example, "urn:norbera:all:file:res:logo"
                        // tries drawable "logo" and then asset "images/logo".
                        int rId = FilesUtil.getDrawableResourceWithOptions(url,true);
                        if(rId != 0)
                        {
                            v.setImageResource(rId);
                        }
                        else
                        {
                            Bitmap bmp = FilesUtil.getBitmapFromAssetImages("images/" + url);
                            v.getTag();
                            DefinesImageView listedImageView = (DefinesImageView) v.getTag();

                            if(bmp != null)
                            {
                                if(listedImageView!=null)
                                    AdjustImageView(v,bmp.getWidth(),bmp.getHeight());

                                v.setImageBitmap(bmp);
                            }
                            else
                                LogUtil.e(TAG, "Unable to set bmp, invalid");
                        }
                    }
                    else
                    {
                        // A plain name is resolved as a drawable; if the lookup yields 0,
                        // SetImageDefaultResource only logs and the view keeps its current image.
                        if(!url.equals(""))
                        {
                            SetImageDefaultResource(FilesUtil.getDrawableResource(url), v);
                        }
                        else
                        {
                            // load default
                            SetImageDefaultResource(res, v);
                        }
                    }
                }
            }
        }
        else
        {
            BuildReceiverImageView(url,v,res,callback);
        }

        return true;
    }

    /**
     * Sets LinearLayout params that fit the image to the screen width while keeping its aspect
     * ratio. Example: an 800x400 image on a 480-wide screen gives 480 by 400*480/800 = 240. The
     * width/height ratio uses integer division, so 600x150 and 900x200 both count as 4:1 banners.
     * On lower density, a banner becomes 600x150 on screens at least 600 wide and screenW by
     * screenW/4 otherwise. Unknown sizes (zero or negative) get 480x120, or screenW by screenW/4
     * on narrower screens. The product height*screenW is computed in int before the float cast.
     */
    public static void AdjustImageView(ImageView v,int width,int height)
    {
        int screenW = EPUtility.getScreenWidth();

        if(width > 0 && height > 0)
        {
            if(EPUtility.useHighDensity())
            {
                // On high density, the banner case is skipped and every image is scaled to screen
                // width.
                int newHeight = (int) ((float) (height * screenW) / width);

                v.setLayoutParams(new LinearLayout.LayoutParams(screenW,newHeight));
            }
            else
            {
                if(screenW >= 600)
                {
                    if((width / height) != 4)
                    {
                        int newHeight = (int) ((float) (height * screenW) / width);

                        v.setLayoutParams(new LinearLayout.LayoutParams(screenW,newHeight));
                    }
                    else
                        v.setLayoutParams(new LinearLayout.LayoutParams(600,150));
                }
                else if(screenW < 600)
                {
                    if((width / height) != 4)
                    {
                        int newHeight = (int) ((float) (height * screenW) / width);

                        v.setLayoutParams(new LinearLayout.LayoutParams(screenW,newHeight));
                    }
                    else
                        v.setLayoutParams(new LinearLayout.LayoutParams(screenW,(screenW/4)));

                }
            }
        }
        else
        {
            if(EPUtility.useHighDensity())
            {
                if(screenW >= 480)
                    v.setLayoutParams(new LinearLayout.LayoutParams(480,120));
                else if(screenW < 480)
                    v.setLayoutParams(new LinearLayout.LayoutParams(screenW,(screenW/4)));
            }
            else
            {
                if(screenW >= 480)
                    v.setLayoutParams(new LinearLayout.LayoutParams(480,120));
                else if(screenW < 480)
                    v.setLayoutParams(new LinearLayout.LayoutParams(screenW,(screenW/4)));
            }
        }
    }

	public View BuildView2(Context context)
	{
        if (iv == null)
        {
            iv = new ImageView(context);
            // The tag lets AdjustImageView and the library update treat this view as one built
            // here.
            iv.setTag(this);
            iv.setBackgroundColor(Color.TRANSPARENT);
        }

        // check a width/height here!

        if(width > 0 && height > 0)
        {
            // Example: SetDimensions(200,100) gives 200x100. Width alone fills the parent's
            // height, height alone fills its width, and neither gives wrap width with fill height.
            iv.setLayoutParams(new ViewGroup.LayoutParams(width,height));
        }
        else if(width > 0)
        {
            iv.setLayoutParams(new ViewGroup.LayoutParams(width,ViewGroup.LayoutParams.FILL_PARENT));
        }
        else if(height > 0)
        {
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,height));
        }
        else
        {
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.FILL_PARENT));
        }

        if(minHeight > 0)
            iv.setMinimumHeight(minHeight);

        if(maxHeight > 0)
            iv.setMinimumHeight(maxHeight);

        // Fetched again because the no-argument constructor leaves it null.
        imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();

        // storeImages, from DefinesView, picks direct loading or the receiver path; this object
        // serves as both the receiver callback and the download listener.
        if(!BuildImageView(mImg,iv,storeImages,defaultImgRes,this,this,bRound))
        {
            LogUtil.e(TAG,"BuildView2:BuildImageView Failed " + mImg);
        }

        if(bCustomScaling)
        {
            // if we set the height manually, adjust the width to keep aspect ratio
            if(height > 0)
            {
                // Runs right after BuildImageView, so it scales whatever drawable is present now,
                // which for a pending download is the placeholder.
                ScaleImage(iv,EPUtility.getScreenWidth(),height);
            }
        }

        return iv;
    }

    /**
     * Scales the current bitmap uniformly to fit inside the box. Example: a 1000x500 bitmap and a
     * 480x200 box give xScale 0.48 and yScale 0.4, so scale 0.4 and a 400x200 result. The drawable
     * must be a BitmapDrawable. A null drawable or a failed createBitmap leaves the view
     * unchanged.
     */
    private void ScaleImage(ImageView img,int desiredWidth,int desiredHeight)
    {
        Drawable drawing = img.getDrawable();
        if(drawing == null)
        {
            LogUtil.e(TAG,"ScaleImage: drawable null");
            return;
        }
        Bitmap bd = ((BitmapDrawable)drawing).getBitmap();

        if(bd!=null)
        {
            // Get current dimensions AND the desired bounding box

            int width = bd.getWidth();
            int height = bd.getHeight();

            // Determine how much to scale: the dimension requiring less scaling is
            // closer to the its side. This way the image always stays inside your
            // bounding box AND either x/y axis touches it.
            float xScale = ((float) desiredWidth) / width;
            float yScale = ((float) desiredHeight) / height;
            float scale = (xScale <= yScale) ? xScale : yScale;

            // Create a matrix for the scaling and add the scaling data
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // Create a new bitmap and convert it to a format understood by the ImageView
            Bitmap scaledBitmap = null;

            try
            {
                scaledBitmap = Bitmap.createBitmap(bd, 0, 0, width, height, matrix, true);
            }
            catch(OutOfMemoryError e)
            {
                LogUtil.e(TAG,"ScaleImage:OutOfMemoryError: " + e.getLocalizedMessage());
                Toast.makeText(App.getAppContext(),"Out of Memory Error!",Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                LogUtil.e(TAG, "ScaleImage:Exception: " + e.getLocalizedMessage());
            }

            if(scaledBitmap!=null)
            {
                BitmapDrawable result = new BitmapDrawable(scaledBitmap);

                // Stored back into the fields, so a later BuildView2 sets an exact layout of the
                // scaled size and scales to this height again.
                this.width = scaledBitmap.getWidth();
                this.height = scaledBitmap.getHeight();

                // Apply the scaled bitmap
                img.setImageDrawable(result);

                img.setLayoutParams(new ViewGroup.LayoutParams(scaledBitmap.getWidth(),scaledBitmap.getHeight()));
            }
        }
    }

    /**
     * Lighter build without downloads. An "http" string only records url, leaving the view empty,
     * and a "/" path is read from assets rather than the file system. Visibility follows hidden
     * only for drawable names.
     */
    @Override
	public View BuildView(Context context)
	{
        if (iv == null)
        {
            iv = new ImageView(context);
            iv.setTag(this);
        }
		if (mImg.startsWith("http"))
		{
            url = mImg;
		}
		else
        {
            if(mImg.contains("/"))
            {
                iv.setImageBitmap(FilesUtil.getBitmapFromAssetImages(mImg));
            }
            else
            {
                if(mImg.equals(""))
                    LogUtil.e(TAG, "No name specified for image");
                else
                {
                    int rId = FilesUtil.getDrawableResource(mImg);

                    iv.setImageResource(rId);

                    if(hidden)
                        iv.setVisibility(View.INVISIBLE);
                    else
                        iv.setVisibility(View.VISIBLE);
                }
            }
        }
		return iv;
	}

	/**
	 * Loads imgUrl on a background AsyncTask, outside the DownloadLibrary, so no caching or update
	 * callbacks take place; the padding is in pixels.
	 */
	public void BuildFeedImage(Context context, String imgUrl) {
		if(iv==null) {
			iv = new ImageView(context);
			iv.setTag(this);
		}
		iv.setPaddingRelative(10,25,10,10);
		new LoadImageFromUrl().execute(iv, imgUrl);
	}

	/**
	 * Expects args[0] to be the ImageView and args[1] the URL string. The view is kept in a field
	 * so onPostExecute, on the UI thread, can set the result; a null bitmap clears the image.
	 */
	private class LoadImageFromUrl extends AsyncTask<Object, Void, Bitmap> {
		ImageView ivPreview = null;

		@Override
		protected Bitmap doInBackground(Object... args) {
			ivPreview = (ImageView) args[0];
			String imageURL = (String) args[1];
			System.out.println(imageURL);

			return loadBitmap(imageURL);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			ivPreview.setImageBitmap(bitmap);
		}
	}

	/**
	 * Blocking network read, called from the background task. Returns null on a malformed URL, an
	 * I/O error or data that BitmapFactory cannot decode.
	 */
	public Bitmap loadBitmap(String url) {
		Bitmap bitm = null;

		try {
			URL imageUrl = new URL(url);
			InputStream is = imageUrl.openConnection().getInputStream();
			bitm = BitmapFactory.decodeStream(is);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitm;
	}

	/**
	 * Errors, including OutOfMemoryError, are logged and never propagate, so callers can use this
	 * as a fallback without guarding it. A zero res is only logged.
	 */
	protected void SetImageDefaultResource(int res,ImageView v)
	{
		try
        {
            if (res != 0)
            {
                if (v != null)
                    v.setImageResource(res);
                else
                    LogUtil.e(TAG,"SetImageDefaultResource:: ImageView is null");
            }
            else
                LogUtil.e(TAG,"SetImageDefaultResource:: Invalid ImageView");
        }
        catch(OutOfMemoryError oom)
        {
            LogUtil.e(TAG,"SetImageDefaultResource:: Out of memory: " + oom.getLocalizedMessage());
        }
        catch(Exception exc)
        {
            LogUtil.e(TAG,"SetImageDefaultResource:: Exception: " + exc.getLocalizedMessage());
        }
	}

    /**
     * Same rules as the instance version, for use from the static helpers.
     */
    public static void SetImageDefaultResourceStatic(int res,ImageView v)
    {
        try
        {
            if (res != 0)
            {
                if (v != null)
                    v.setImageResource(res);
                else
                    LogUtil.e(TAG,"SetImageDefaultResource:: ImageView is null");
            }
            else
                LogUtil.e(TAG,"SetImageDefaultResource:: Invalid ImageView");
        }
        catch(OutOfMemoryError oom)
        {
            LogUtil.e(TAG,"SetImageDefaultResource:: Out of memory: " + oom.getLocalizedMessage());
        }
        catch(Exception exc)
        {
            LogUtil.e(TAG,"SetImageDefaultResource:: Exception: " + exc.getLocalizedMessage());
        }
    }

	/**
	 * Called by the library for every finished URL this object is registered for. A false result,
	 * which includes a notification for a different URL, re-applies the placeholder. The owner's
	 * handler is notified only for a matching URL, whether or not the drawable was set.
	 */
	public void DownloadLibraryUpdate(String updatedURL)
	{
        if (!DownloadLibraryUpdate(url,updatedURL,iv,imageLibrary,this)) {
            SetImageDefaultResource(defaultImgRes,iv);
        }

		if(imageViewHandler != null && updatedURL.equals(url))
		{
            LogUtil.i(TAG,"onDefinesImageViewUpdate(" + updatedURL + ")");
			imageViewHandler.onDefinesImageViewUpdate(url);
		}
	}

	/**
	 * Returns true only when the URLs match, the library and view are non-null, the item exists,
	 * its path does not end in "/", and Drawable.createFromPath yields a drawable. The existence
	 * check only logs; decoding is attempted either way.
	 */
	public static boolean DownloadLibraryUpdate(String url,String updatedURL,ImageView v,DownloadLibrary library,DownloadLibraryHandler handler)
	{
		if (url.equals(updatedURL))
		{
			if (library != null && v != null)
			{
                DownloadLibraryItem item = library.GetItem(url);
                if (item != null)
                {
                    if (new File(item.GetFilePath()).exists())
                        LogUtil.i(TAG, "createFromPath: iv=" + v + " path=" + item.GetFilePath());
                    else
                        LogUtil.i(TAG, "image path does not exist: " + item.GetFilePath());
                    try
                    {
						// A path ending in "/" is treated as a directory and never decoded.
						if (!item.GetFilePath().endsWith("/")) {
							Drawable drawing = Drawable.createFromPath(item.GetFilePath());
							if(drawing != null)
                            {
                                int imageW = drawing.getIntrinsicWidth();
                                int imageH = drawing.getIntrinsicHeight();

                                DefinesImageView listedImageView = (DefinesImageView) v.getTag();
								if(listedImageView!=null)
                                    AdjustImageView(v,imageW,imageH);

								v.setImageDrawable(drawing);
								return true;
							}
                            else
                                LogUtil.e(TAG,"Unable to create drawable from path: " + item.GetFilePath());
						} else
							LogUtil.e(TAG,"Unable to create drawable from dir path: " + item.GetFilePath());
                    } catch (OutOfMemoryError e)
                    {
                        LogUtil.e(TAG, "OutOfMemoryError: " + e.getLocalizedMessage());
                    }
                }
			    else
                    LogUtil.e(TAG, "Unable to retrieve item from library");

			}
			else
				LogUtil.e(TAG,"Invalid imageLibrary in DownloadLibraryUpdate");
		}
		else
        {
			LogUtil.e(TAG, "DownloadLibraryUpdate - URLS do not match !!!");
        }

        return false;
	}

    /**
     * Only a matching URL resets the view to res; other failures are ignored apart from nothing
     * being logged.
     */
    public static void DownloadLibraryUpdateFailed(String url,String updatedURL,ImageView v,int res,DownloadLibrary library,DownloadLibraryHandler handler)
	{
		if (url.equals(updatedURL))
		{
            LogUtil.e(TAG,"DownloadLibraryUpdateFailed: " + url);

            SetImageDefaultResourceStatic(res,v);
		}
	}

	/**
	 * Delegates with this object's url, view and default resource.
	 */
	public void DownloadLibraryUpdateFailed(String updatedURL, boolean flag)
	{
        DownloadLibraryUpdateFailed(url,updatedURL,iv,defaultImgRes,imageLibrary,this);
	}

	/**
	 * Progress and error notifications leave the view unchanged.
	 */
	public void DownloadLibraryUpdatePercent(String updatedURL, int percent) {
	}
	public void DownloadLibraryFileNotFoundError(String updatedURL) {
	}
	public void DownloadLibraryAuthenticationError(String updatedURL) {
	}
	public void DownloadLibraryPermissionError(String updatedURL) {
	}
}
