package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This cell is constructed of static text and layouts with a time and location.
 * 
 */
public class DefinesTimeLocCellView extends DefinesView implements OnClickListener
{
	// Constants for identifying the events that occur in the view (This is used for view.setTag) 
	private static int TIME_VIEW =  -1681765711;
	/**
	 * Tags are boxed Integers, so onClick compares them with equals by value, not by reference.
	 */
	private static int DATE_VIEW =  -2106618094;
	private static int LOC_VIEW = 	1736582514;
	private static int ROUTE_VIEW =	-463794629;
	
	/**
	 * Static: the time zone abbreviation is worked out once and then shared by every cell in the
	 * process. It stays "" until one date parses.
	 */
	private static String tzStr = "";

	// The values to display within a specific cell (Mixed data types)
	String timeStr = "";
	String endTimeStr = "";
	String date = "";
	String dateStr = "";
	String locationStr = "";
	String sessnumStr = "";
	String backgroundColor;
	String textColor;
	int textColorInt;

	
	// A map containing the detailed location data
	ArrayMap<String, String> locData = null;

    /** the time text view */
    TextView timeTv = null;
    /** the date text view */
    TextView dateTv = null;
    /** the location text view */
    TextView locTv = null;
    /** the session text view */
    TextView sesTv = null;
    /** the location icon */
    ImageView locIv = null;
    /** the map image view */
    ImageView mapIv = null;
	
	// The handler used to communicate between the view and the class using the view (View Factory).  
	DefinesTimeLocCellViewHandler handler = null;
	
	/** defines interface for DefinesTimeLocCellView callback */
	public interface DefinesTimeLocCellViewHandler
	{
		/** method that is called when the Time is clicked on */
		public void onTimeButtonPress();
		/** method that is called when the Date is clicked on */
		public void onDateButtonPress();
		/** method that is called when the Location is clicked on */
		public void onLocationButtonPress();
	}
	
	/**
	 * Initializes the cell with the necessary values
	 * 
	 * @param timeStr
	 * @param endTimeStr
	 * @param date
	 * @param dateStr
	 * @param locationStr
	 * @param sessnumStr
	 * @param handler - handler used to handle events 
	 * @param textColor - sets the text color for the cell
	 * @param backColor - sets the background color for the cell
	 */
	public void SetParameters(String timeStr, String endTimeStr, String date, String dateStr, String locationStr, String sessnumStr, DefinesTimeLocCellViewHandler handler, String textColor, String backColor) 
	{
		// Every argument except the two colors must be non-null; trim is called on dateStr,
		// locationStr and sessnumStr without a check.
		this.date = date;
		this.timeStr = timeStr;
		this.endTimeStr = endTimeStr;
		this.dateStr = dateStr.trim();
		this.locationStr = locationStr.trim();
		this.sessnumStr = sessnumStr.trim();
		this.handler = handler;
		// A non-null text color selects a translucent white for the location and session text;
		// null selects dark gray. backColor may be null and is still passed on.
		if (textColor != null) {
			this.textColor = textColor;
			textColorInt = GetColorFromString("#B3FFFFFF", Color.WHITE);
		} else {
			textColorInt = Color.DKGRAY;
		}
		if (backColor != null) {
			this.backgroundColor = backColor;
		}

		//changing background color of the main view for this cell
		SetBackgroundColor(backColor);		
	}
	
	/**
	 * Set the detailed location data.  This is the subtext of each item.
	 * 
	 * @param locData A map containing the location data
	 */
	public void SetLocationData( ArrayMap<String, String> locData) 
	{
		this.locData = locData;
	}

	/* (non-Javadoc)
	 * @see com.norbera.common.Defines.DefinesView#BuildView(android.content.Context)
	 */
	@Override
    public View BuildView(Context context)
    {
	    int w = EPUtility.DP(15);
        int h = EPUtility.DP(16);
					
		int icon_padding = EPUtility.DP(4);
		
		LinearLayout nameLayout = new LinearLayout( context );
		// The start and bottom padding is 16 dp and the top and end padding is 15 dp.
		nameLayout.setPaddingRelative(h, w, w, h );
		nameLayout.setOrientation(LinearLayout.VERTICAL);
	
		// Example: "9:00" and "10:00" give "9:00-10:00", and then " (CT)" is added when a date is
		// present.
		String timeZoneStr = "" + timeStr;
		if (!endTimeStr.equals("")) {
			timeZoneStr += "-" + endTimeStr;
		}
		// An empty date marks an on-demand item: it shows "On Demand" and no time zone suffix.
		if (dateStr.length() > 0) {
			if (tzStr.isEmpty()) {
				// date must be in the yyyy-MM-dd form; it is needed only to decide whether
				// daylight time applies to the short zone name.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date dtObj = sdf.parse(date);
					String tzDefine = App.data().getDefine("TIMEZONE");
					// The four main US zones get fixed short names. Other ids use the platform's
					// short display name for that date, for example with or without daylight time.
					if (tzDefine.equals("America/Chicago")) {
						tzStr = "CT";
					} else if (tzDefine.equals("America/Denver")) {
						tzStr = "MT";
					} else if (tzDefine.equals("America/Los_Angeles")) {
						tzStr = "PT";
					} else if (tzDefine.equals("America/New_York")) {
						tzStr = "ET";
					} else {
						TimeZone tz = TimeZone.getTimeZone(tzDefine);
						tzStr = tz.getDisplayName(tz.inDaylightTime(dtObj), TimeZone.SHORT);
					}
					timeZoneStr += " (" + tzStr + ")";
				} catch (ParseException e) {
					LogUtil.d("EmbargoMgr", e.getLocalizedMessage());
				}
			} else {
				timeZoneStr += " (" + tzStr + ")";
			}
		} else {
			dateStr = "On Demand";
		}

        timeTv = new TextView(context);
        timeTv.setLines(1);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        timeTv.setPaddingRelative(0, 0, 0, 0);
        timeTv.setText(timeZoneStr);
        timeTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timeTv.setTag(TIME_VIEW);
	   	timeTv.setOnClickListener(this);
        timeTv.setTextColor(App.data().defines().BANNER_COLOR);
        
        dateTv = new TextView(context);
	   	dateTv.setPaddingRelative(0, 0, 0, 0);
	   	dateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
	   	dateTv.setLines(1);
	   	dateTv.setText(dateStr);
    	dateTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    dateTv.setOnClickListener(this);
	    dateTv.setTag(DATE_VIEW);
        dateTv.setTextColor(App.data().defines().BANNER_COLOR);
        
	    // Now setup the location button
	    LinearLayout locationReference = new LinearLayout( context );
	    locationReference.setOrientation( LinearLayout.HORIZONTAL );
	    locationReference.setGravity( Gravity.CENTER_VERTICAL );
        locationReference.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        locationReference.setBackgroundColor(Color.TRANSPARENT);
	    
	    // the location text
	    locTv = new TextView(context);
	   	locTv.setPaddingRelative(icon_padding, 0, 0, 0);
	   	locTv.setGravity(Gravity.END);
        locTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
	   	locTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
	   	locTv.setSingleLine();
	    locTv.setMaxLines(1);
	    locTv.setText(locationStr);
	    locTv.setEllipsize(TextUtils.TruncateAt.END);
	    
	    locTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    locTv.setTextColor(textColorInt);
	    locTv.setTag(LOC_VIEW);

	    // Set the color of the text and add the listener
	    MapsData mapData = new MapsData();
	    MapsTable table = (MapsTable)App.data().getTable("maps");
	   	// The location is made clickable, coloured and given a map icon only when the maps table
	   	// has an entry for it.
	   	if (!locationStr.equals("") && table.GetTableData(locationStr, mapData)) {
	   		locTv.setTextColor(App.data().defines().BANNER_COLOR);
	   		locTv.setOnClickListener(this);
		    locIv = new ImageView(context);
		    locIv.setLayoutParams( new LinearLayout.LayoutParams(EPUtility.DP(14), EPUtility.DP(14)) );
		    locIv.setScaleType( ImageView.ScaleType.CENTER_CROP );
		    locIv.setBackgroundColor(Color.TRANSPARENT);
		    Bitmap bitmap = FilesUtil.getBitmap("mini_map");
		    // Without the mini_map bitmap the icon view is still added, but it is left empty and
		    // transparent.
		    if (bitmap != null) {
		    	locIv.setImageBitmap(bitmap);
				locIv.setBackgroundColor(App.data().defines().BANNER_COLOR);
		    }
	    	locationReference.addView(locIv);
	   	}
	   	
	    // Add the location text view to the location reference
	    locationReference.addView(locTv);
	    
	    // Add the Session Number field
	    sesTv = new TextView(context);
	   	sesTv.setPaddingRelative(0, 0, 0, 0);
	   	sesTv.setGravity(Gravity.END);
	   	sesTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
	   	sesTv.setLines(1);
	   	sesTv.setText(sessnumStr);
	   	sesTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sesTv.setTextColor(textColorInt);

        // add the new layout
        LinearLayout newDetailLayout = new LinearLayout(context);
        newDetailLayout.setOrientation(LinearLayout.HORIZONTAL);
		newDetailLayout.setPaddingRelative(0, 0, 0, EPUtility.DP(20));

	    // Create layouts containing each section
	    LinearLayout leftSide = new LinearLayout(context);
	    leftSide.setOrientation(LinearLayout.VERTICAL);
	    leftSide.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
	    leftSide.setGravity(Gravity.START);
	    
	    LinearLayout rightSide = new LinearLayout(context);
	    rightSide.setOrientation(LinearLayout.VERTICAL);
	    rightSide.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
	    rightSide.setGravity(Gravity.END);

	    // Add the time and date to the left view
	    leftSide.addView(dateTv);
	    leftSide.addView(timeTv);
	    
	    // Add the location and session number to the right view
	    rightSide.addView(locationReference);
	    rightSide.addView(sesTv);
	    
	    /** add the map view */
	    LinearLayout mapLayout = null;
	    // The map preview is built only when detailed location data exists; it then needs the keys
	    // mappath, mapx, mapy and routing.
	    if ( (locData != null) && (locData.size() > 0) )
        {
            String imagePath = App.data().getDownloadLibraryManager().getEventImagePath(locData.get("mappath"));
            // An empty path means the map image is not available locally, and no preview is shown.
            if( imagePath.length() > 0 )
            {
                Bitmap b = BitmapFactory.decodeFile(imagePath);
                if (b != null) {
                    // aspect is 5, so the preview is DP(300) wide by DP(60) high.
                    float aspect = 300f/60f;  // fixed width 300, fixed height 60


                    mapLayout = new LinearLayout( context );
                    mapLayout.setOrientation(LinearLayout.VERTICAL);
                    mapLayout.setGravity(Gravity.CENTER);
                    mapLayout.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );

                    FrameLayout mframe = new FrameLayout(context);
                    mframe.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
                    mframe.setPaddingRelative(0, EPUtility.DP(10), 0, EPUtility.DP(15));
                    mframe.setBackgroundColor(Color.TRANSPARENT);
                    mapIv = new ImageView(context);                     // background map image
                    mapIv.setLayoutParams( new ViewGroup.LayoutParams(EPUtility.DP((int)(60*aspect)), EPUtility.DP(60)) );


                      //Create a ColorMatrix that removes the saturation...
                      ColorMatrix matrix = new ColorMatrix();
                      // A saturation of 0 turns the map grey, and the alpha of 0.2 below fades it
                      // further so that the button stands out.
                      matrix.setSaturation(0);

                      //...then set the filter on the ImageView
                      ColorMatrixColorFilter  filter = new ColorMatrixColorFilter(matrix);
                    mapIv.setColorFilter(filter);

                    mapIv.setAlpha(0.2f);

                    int width, height;
                    width = b.getWidth();
                    height = b.getHeight();
                    // mapx and mapy are pixel coordinates in the full map image and must be
                    // integer strings, or parseInt throws.
                    int tempX = Integer.parseInt( locData.get("mapx") );
                    int tempY = Integer.parseInt( locData.get("mapy") );

                    // The crop is two thirds of the map width and keeps the 5:1 ratio. Example:
                    // width 900 gives w2 600 and h2 120.
                    int w2 = (int)((float)width/1.5f);
                    int h2 = (int)( (float)w2 / aspect );
                    // The crop is centred on the point and then clamped to the image. Example:
                    // mapx 800 gives x2 500, and 500+600 > 900 moves it to 300.
                    int x2 = (int)( (float)tempX-(float)w2/2.0f );
                    if ( x2 < 0 )
                    {
                        x2 = 0;
                    }

                    if  ( x2+w2 > width )
                    {
                        x2 = (int)( (float)width - (float)width/1.5f );
                    }

                    // Example: height 400 and mapy 380 give y2 320, and 320+120 > 400 moves it to
                    // 280.
                    int y2 = (int)( (float)tempY-(float)h2/2.0f );
                    if ( y2 < 0 )
                    {
                        y2 = 0;
                    }

                    if  ( y2+h2 > height )
                    {
                        y2 = height-h2;
                    }

                    // createBitmap throws if the crop still extends past the source bitmap.
                    Bitmap b2 = Bitmap.createBitmap( b, x2, y2, w2, h2 );

                    mapIv.setImageBitmap(b2);


                    // A black layer at 5% alpha sits under the map inside the frame.
                    View v = new View(context);
                    v.setLayoutParams( new ViewGroup.LayoutParams(EPUtility.DP((int) (60 * aspect)), EPUtility.DP(60)) );
                    v.setBackgroundColor(Color.BLACK);
                    v.setAlpha(0.05f);
                    mframe.addView(v); // dim the brightness of the image

                    mframe.addView(mapIv);

                    //Button Stuff
                    int buttonHeight = 35;
                    Bitmap rb = null;
                    // routing must be present; "true" selects the route button image and the
                    // ROUTE_VIEW tag, and anything else selects the view map image.
                    if ( locData.get("routing").equals("true") )
                    {
                        rb = FilesUtil.getBitmap("btn-route-me");
                    }
                    else
                    {
                        rb = FilesUtil.getBitmap("btn-view-map");
                    }

                    // The button keeps its image ratio at a height of 35. Example: a 210x70 image
                    // gives _aspect 0.333 and a width of DP(105).
                    if (rb != null) {
                    float _aspect = (float)rb.getHeight()/(float)rb.getWidth();
                    int buttonWidth = EPUtility.DP((int)((float)buttonHeight/_aspect));

                    ImageButton routeBtn = new ImageButton(context);
                    routeBtn.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
                    routeBtn.setBackgroundColor(Color.TRANSPARENT);
                    routeBtn.setImageBitmap(rb);
                    routeBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    routeBtn.setPaddingRelative(0, 0, 0, 0);
                    routeBtn.setOnClickListener(this);
                    routeBtn.setTag( LOC_VIEW );
                    routeBtn.setColorFilter( App.data().defines().BANNER_COLOR );
                    if ( locData.get("routing").equals("true") )
                    {
                        // Both tags lead to onLocationButtonPress in onClick.
                        routeBtn.setTag( ROUTE_VIEW );
                    }

                    /** add shadowed effect to button image */
                    RelativeLayout rbutton = new RelativeLayout( context );
                    rbutton.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
                    rbutton.setBackgroundColor(Color.TRANSPARENT);
                    View rv = new android.view.View(activity);
                    rv.setBackgroundColor( Color.WHITE);

                    RelativeLayout.LayoutParams rparms = null;

                    rparms = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    // The white backing is centred under the button, 15 px in from each side and
                    // DP(28) high, so it shows only behind the button face.
                    rparms.leftMargin = EPUtility.DP((int)(60*aspect))/2-buttonWidth/2+15;;
                    rparms.topMargin  = EPUtility.DP(17);
                    rparms.width      = buttonWidth-30;
                    rparms.height     = EPUtility.DP(28);
                    rbutton.addView( rv, rparms );

                    rparms = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    // The button is centred horizontally in the DP(300) preview.
                    rparms.leftMargin = EPUtility.DP((int)(60*aspect))/2-buttonWidth/2;;
                    rparms.topMargin  = EPUtility.DP(12.5f);
                    rparms.width      = buttonWidth;
                    rparms.height     = EPUtility.DP(buttonHeight);
                    rbutton.addView( routeBtn, rparms );
                    mframe.addView( rbutton );
                    }

                    mapLayout.addView( mframe );
                }
            }

            
        }
	    
	    // Add the layouts to the newDetailLayout
	    newDetailLayout.addView(leftSide);
	    newDetailLayout.addView(rightSide);
	    
	    // Now add the detail to the nameLayout
	    nameLayout.addView(newDetailLayout);
        // The map preview is optional and is added below the time, date and location rows.
        if ( mapLayout != null )
        {
            nameLayout.addView(mapLayout);
        }
        
	    return nameLayout;
    }
    
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) 
	{	
		// Without a handler, or on an untagged view, clicks are ignored.
		if (handler != null && v.getTag() != null) {
			if (v.getTag().equals(TIME_VIEW))
				handler.onTimeButtonPress();
			else if (v.getTag().equals(DATE_VIEW))
				handler.onDateButtonPress();
			else if (v.getTag().equals(LOC_VIEW) || v.getTag().equals(ROUTE_VIEW))
				handler.onLocationButtonPress();
		}
	}
	
	 /**
     * Parses the color string, and returns the corresponding color-int.
     * Returns defaultColor if the color string cannot be parsed.
     * 
     * @param colorString The string to parse as a color
     * @param defaultColor The color returned if parsing fails
     * @return 	the color value
     */
    public int GetColorFromString(String colorString, int defaultColor) 
    {
        // parseColor throws IllegalArgumentException for an unknown format, and the given default
        // is then returned unchanged.
        try {
			defaultColor = Color.parseColor(colorString);
		} catch (IllegalArgumentException iae) {
			LogUtil.e("DefinesView", "IllegalArgumentException: "+iae.getLocalizedMessage());
		} catch (Exception e) {
			LogUtil.e("DefinesView", "Exception: "+e.getLocalizedMessage());			
		}
		
		return defaultColor;
    }
	    
}
