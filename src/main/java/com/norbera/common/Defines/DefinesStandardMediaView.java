package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.ImageReceiver;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.View.EPImageView;

/**
 * handles displaying a standard media view on screen
 *
 */
public class DefinesStandardMediaView extends DefinesView implements ImageReceiver.ImageReceivedCallback
{

    /**
     * Constant identifiers for the child views so that BuildViewFromTags can find them again with
     * findViewById on a recycled view.
     */
    private static final String TAG = DefinesStandardMediaView.class.getSimpleName();

    /** the included icon image */
    protected final static int ICON_IMG_VIEW 	= 100;
    /** the title */
    protected final static int TITLE_VIEW 		= 101;
    /** the sub title */
    protected final static int SUB_VIEW 		= 102;
    /** a accessory view */
    protected final static int ACCESSORY_VIEW 	= 103;
    /** a place holder for the mini-like view */
    protected final static int MINI_LIKE_VIEW   = 104;
    /** a place holder for the mini-note view */
    protected final static int MINI_NOTE_VIEW   = 105;

    /** cell main background */
    protected boolean putBackgroundBack = false;

    /** the title */
    protected String title		= "";
    /** the sub title */
    protected String subTitle	= "";
    /** true of the like icon should be present */
    protected boolean bLike;
    /** true of the note icon should be present */
    protected boolean bNote;
    /** display accessory */
    protected boolean showAccessory = false;
    /** the main cell background */
    protected String bgImg = "";



    /** the main cell background image */
    protected ImageView bgIv = null;
	
	/** the icon AS IS */
	protected EPImageView iconIv = null;
	/** the title text */
	protected TextView titleTv = null;
	/** the subtitle text */
	protected TextView subtitleTv = null;
	
	/** the subtitle color */
	protected int subtitleColor = Color.BLACK;

    /** the images library */
    protected DownloadLibrary imageLibrary = null;
	
	/** the current url */
	protected String url = "";
	
	/** the current icon image name */
	protected String iconImg = "";

    /** default image to display if the asynch download image not available */
    protected String defaultIconImg;

    /**
     * This stays null when the default constructor is used; only the second constructor sets it.
     */
    protected DownloadLibraryItem.DownloadLibraryHandler handler = null;

    /** default constructor
     */
    public DefinesStandardMediaView()
    {
        super();

        handler = null;

        bNote = false;
        bLike = false;
    }


	/** constructor
	 * 
	 * @param handler	handler to process configuration
	 */
	public DefinesStandardMediaView(DownloadLibraryItem.DownloadLibraryHandler handler) 
	{
		super();
		
		this.handler = handler;
		
		bNote = false;
		bLike = false;
	}

    /** set the Mini-like icon
     *
     * @param like - true to show the mini-like icon
     */
    public void SetLike(boolean like)
    {
        bLike = like;
    }


    /** set the mini-note icon
     *
     * @param note - true to show the mini-note icon
     */
    public void SetNote(boolean note)
    {
        bNote = note;
    }

    /** show the chevron accessory
     *
     * @param show 	- true if the show the accessory, otherwise hide it
     */
    public void ShowAccessory(boolean show)
    {
        showAccessory = show;
    }
	
	/** get the cell background image
	 * 
	 * @return	the name of the image, "" if none
	 */
	protected String GetCellBackground()
	{
		return bgImg;
	}

    /** set the background image
     *
     * @param img 	- image
     */
    public void SetBgImg(String img)
    {
        bgImg = img;
    }
	
	/** set the title
	 * 
	 * @param title	- title
	 */
	public void SetTitle(String title)
	{
		// A null title is ignored and keeps the previous value, whereas a null subtitle below
		// resets it to "".
		if (title != null)
			this.title = title.trim();
	}
	
	/** set the sub title
	 * 
	 * @param sub	- the sub title
	 */
	public void SetSubTitle(String sub)
	{
		// An empty subtitle is the signal used later to hide the subtitle view and give the title
		// two lines, so null must become "".
		if (sub != null)
			this.subTitle = sub.trim();
		else
			subTitle = "";
	}

    /** set the color for the sub title
     *
     * @param color 	- the color value
     */
    public void SetSubTitleColor(int color)
    {
        subtitleColor = color;
    }

	/** move background image to the back layer as opposed to the front
	 * 
	 */
	public void SetBackgroundBack()
	{
		putBackgroundBack = true;
	}

    /** set the DEFAULT icon image
     *
     * @param defaultName 	- the default name of image as it is in the resources files
     */
    public void SetDefaultIconImage(String defaultName)
    {
        defaultIconImg = defaultName;
    }

	/** set the icon image
	 * 
	 * @param iconImg - icon image
	 */
	public void SetIconImage(String iconImg)
	{
		// A null name is stored as "" so that later string checks never see null.
		if (iconImg != null)
			this.iconImg = iconImg;
		else
			this.iconImg = "";
		
		// Before BuildView has run there is no image view yet, and the name is only stored for
		// CreateIconImage to load.
		if (iconIv != null)
			iconIv.loadImage(iconImg);
	}
	
	/** creates the image used as the icon image
	 * 
	 * @param context - current context
	 * @param imageURL - URL of the image
	 * @return the icon image
	 */
	protected ImageView CreateIconImage(Context context, String imageURL)
	{
		int iconImgWidth = EPUtility.DP(110);
		int iconImgHeight = EPUtility.DP(80);

        // Null and "" both fall back to the bundled loading image. The fallback is written back to
        // the field, so it is kept for later builds.
        if ( (defaultIconImg == null) || (defaultIconImg.equals("")) )
            defaultIconImg = "default_slide_loading";

        // The placeholder image is given here, and loadImage below replaces it when the requested
        // image is available.
        iconIv = new EPImageView(context, defaultIconImg,null);

		iconIv.setMinimumWidth(iconImgWidth);
		iconIv.setMinimumHeight(iconImgHeight);

		// The minimum size and the layout size are both 110x80 dp, the same as the icon box in
		// BuildView, so the icon fills its slot exactly.
		iconIv.setLayoutParams(new LinearLayout.LayoutParams(iconImgWidth, iconImgHeight));
		
		iconIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconIv.setBackgroundColor(Color.TRANSPARENT);

		iconIv.setPaddingRelative(EPUtility.DP(10), //left
								  EPUtility.DP(5), //top
								  EPUtility.DP(10), //right
								  EPUtility.DP(5)); //bottom
		
		iconIv.setAdjustViewBounds(true);

        // The name is also kept in url so the current image can be recalled later.
        iconIv.loadImage(imageURL);

		url = imageURL;
		
		return iconIv;
	}
	
	
	/* (non-Javadoc)
	 * @see com.norbera.common.Defines.DefinesView#BuildView(android.content.Context)
	 */
	@Override
    public View BuildView(Context context)
    {
    	// The cell height is the icon height (80 dp), and the text column is padded by the icon
    	// width (110 dp) so that its text starts to the right of the icon.
    	int iconWidth 	= EPUtility.DP(110);
    	int iconHeight 	= EPUtility.DP(80);
    	
    	int w = EPUtility.DP(10); 
    	
    	int w2 = EPUtility.DP(20);
        int lBorder     = EPUtility.DP(2);
    	
    	
    	// EP_FOREGROUND_COLOR must be a string that Color.parseColor accepts, otherwise this
    	// throws IllegalArgumentException.
    	int textColor = Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR);

        /** the outer most layout of the cell */
        RelativeLayout outerLayout = new RelativeLayout( context );
        outerLayout.setBackgroundColor(Color.TRANSPARENT);
        outerLayout.setMinimumWidth(EPUtility.DP(100));
        // The fixed height of 80 dp keeps every cell the same size, whatever its title length.
        outerLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconHeight) );

        // now build the icon in the upper left of the cell
        LinearLayout layout = new LinearLayout( context );
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setLayoutParams( new ViewGroup.LayoutParams(iconWidth, iconHeight) );
        layout.setGravity(Gravity.CENTER);

        // add the icon image to the upper left corner of the layout
        ImageView imgView = CreateIconImage(context, iconImg);
        imgView.setId(ICON_IMG_VIEW);
        layout.addView( imgView );
        
        // should we put the background back
        if ( putBackgroundBack == true )
        {
            // using the background image?
            if ( ! GetCellBackground().equals("") )
            {
                bgIv = new ImageView(context);
                bgIv.setImageBitmap( FilesUtil.getBitmap(GetCellBackground()) );
                outerLayout.addView( bgIv );
            }

            outerLayout.addView( layout );
        }
        else
        {
            // In this order the background image is added after the icon and is drawn over it.
            outerLayout.addView( layout );

            // using the background image?
            if ( ! GetCellBackground().equals("") )
            {
                bgIv = new ImageView(context);
                bgIv.setImageBitmap( FilesUtil.getBitmap(GetCellBackground()) );
                outerLayout.addView( bgIv );
            }
        }
        
        // the layout for the title and subtitle
        LinearLayout subLayout = new LinearLayout( context );
        // The start padding equals iconWidth, so the title and subtitle never overlap the icon,
        // which sits in the same RelativeLayout.
        subLayout.setPaddingRelative(iconWidth, 0, EPUtility.DP(10), 0);
        subLayout.setBackgroundColor(Color.TRANSPARENT);
        subLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconHeight) );
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        // add the title
        titleTv = new TextView(context);
        titleTv.setId(TITLE_VIEW);
        titleTv.setGravity(Gravity.CENTER_VERTICAL );
        titleTv.setPaddingRelative(w,lBorder,w2, 0);

        // With no subtitle the title may use two lines of the fixed-height cell; otherwise it is
        // clipped to a single line with an ellipsis.
        if ( subTitle.equals("") )
            titleTv.setLines(2);
        else
        {
            titleTv.setLines(1);
            titleTv.setSingleLine();
        }

        titleTv.setTextColor(textColor);
        titleTv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16 );
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        titleTv.setText(title);
        
        subLayout.addView(titleTv);

        // add the sub title
        subtitleTv = new TextView(context);
        subtitleTv.setId(SUB_VIEW);
        subtitleTv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 12 );
        subtitleTv.setGravity(Gravity.CENTER_VERTICAL );
        subtitleTv.setPaddingRelative(w,lBorder,w,lBorder);
        subtitleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        subtitleTv.setLines(1);
        subtitleTv.setTextColor( subtitleColor );
        subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
        subtitleTv.setText(subTitle);
        // GONE rather than INVISIBLE, so an empty subtitle takes no room and the title stays
        // vertically centred.
        if ( subTitle.equals("") )
            subtitleTv.setVisibility(View.GONE);
        else
            subtitleTv.setVisibility(View.VISIBLE);
        
        subLayout.addView(subtitleTv);
        

        LinearLayout horizontalLayout = new LinearLayout( context );
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setLayoutParams( new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.MATCH_PARENT) );

        // add the chevron accessory
        ImageView accessoryImgView = NorbeRaViewFactory.AddCarrotIv(context, outerLayout);
        accessoryImgView.setId(ACCESSORY_VIEW);
        // INVISIBLE keeps the chevron's space, so text wraps the same way in cells with and
        // without it.
        if ( showAccessory )
            accessoryImgView.setVisibility(View.VISIBLE);
        else
            accessoryImgView.setVisibility(View.INVISIBLE);

        // the layout for the mini note and like icons
        LinearLayout iconSubLayout = new LinearLayout( context );
        iconSubLayout.setBackgroundColor(Color.TRANSPARENT);
        iconSubLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
        iconSubLayout.setOrientation( LinearLayout.HORIZONTAL );
        iconSubLayout.setPaddingRelative( 0, EPUtility.DP(3), 0, 0 );
        iconSubLayout.setGravity(Gravity.END);
        
        // add the note icon
        ImageView iv = NorbeRaViewFactory.AddMiniIcon( context, iconSubLayout, "mini_note@2x", "note", bNote );
        iv.setId(MINI_NOTE_VIEW);

        // add the like icon
        iv = NorbeRaViewFactory.AddMiniIcon( context, iconSubLayout, "mini_star@2x", "like", bLike );
        iv.setId(MINI_LIKE_VIEW);

        // The icon row, the text column and the horizontal layout are added last, so they are
        // drawn above the icon and background.
        outerLayout.addView( iconSubLayout );

        
        outerLayout.addView(subLayout);
        outerLayout.addView(horizontalLayout);
        
        // This wrapper is what callers receive; the ids set above are reached through it with
        // findViewById.
        LinearLayout layoutAll = new LinearLayout( context );
        layoutAll.setGravity(Gravity.START);
        layoutAll.addView( outerLayout );
        
        return layoutAll;
    }

    
    /** Updates a previously built view with the given media data
     * and the current sub title, like and note settings
     * 
     * @param mediaData	- the media data
     * @param vw	- the previously built view
     * @return the view
     */
   public View BuildViewFromTags( MediaData mediaData, View vw )
   {
	   // The view must come from BuildView: the lookups depend on the ids set there and fail on
	   // any other view.
	   TextView titleTv = (TextView)vw.findViewById(TITLE_VIEW);
	   titleTv.setText(mediaData.GetName());

       // The same line rule as in BuildView, driven by this object's subTitle and not by
       // mediaData.
       if ( subTitle.equals("") )
            titleTv.setLines(2);
       else
       {
            titleTv.setLines(1);
            titleTv.setSingleLine();
       }
       
       titleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

       TextView subtitleTv = (TextView)vw.findViewById(SUB_VIEW); 
       subtitleTv.setText(subTitle);
       
       // remove the sub title
       if ( subTitle.equals("") )
       {
           subtitleTv.setVisibility(View.GONE);
       }
       else
       {
           subtitleTv.setVisibility(View.VISIBLE);
       }

       subtitleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

       ImageView iv = (ImageView)vw.findViewById(MINI_LIKE_VIEW);
       // INVISIBLE rather than GONE keeps the mini icons in fixed positions across cells.
       if ( bLike )
           iv.setVisibility(View.VISIBLE);
       else
           iv.setVisibility(View.INVISIBLE);

       iv = (ImageView)vw.findViewById(MINI_NOTE_VIEW);
       if ( bNote )
           iv.setVisibility(View.VISIBLE);
       else
           iv.setVisibility(View.INVISIBLE);

       return vw;
   }

}
