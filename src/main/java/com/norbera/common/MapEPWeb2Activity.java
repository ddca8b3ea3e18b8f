/*
 * Shows the map screen in an EPWebView2. The launch extras choose a location data source, the
 * layout stacks a header above the web view, and a template handler supplies the page HTML and
 * placeholder values. BeforeActivityCreated must run before the views are built, because
 * GetUserDataObject reads the data source type it stores. CreateAndLoadHTML sets
 * mapsEPWebView2Handler, which HashCodeReplace and the pause and resume forwarding rely on.
 */
package com.norbera.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MapEPWeb2Activity extends EPWebActivity implements ToastHandler, LaunchInterface, 
	BaseEPWebView2Interface
{
	private String dataSourceType = null;
	private String title = null;
	/**
	 * Name of the template last loaded. CreateAndLoadHTML skips reloading when the chosen template
	 * equals it, so the empty start value makes the first call that picks a template load it.
	 */
	private String currentViewName = "";
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();  
		if (extras != null) 
		{
			dataSourceType = extras.getString("dataSource");
			title = extras.getString("title");
		}
		
		return (true);
	}
	
	@Override
	protected Object GetUserDataObject() 
	{
		// Builds a new data source on each call, so the web view and CreateAndLoadHTML hold
		// separate instances. A missing or unrecognised type falls back to the combined source;
		// for example "speakers" gives CombinedLocationDataSource.
		LocationDataSource locationDatasource = null;
		
		if (dataSourceType != null)
		{
			if (dataSourceType.equals("agenda"))
				locationDatasource = new AgendaLocationDataSource("agenda", false);
			else if (dataSourceType.equals("exhibitors"))
				locationDatasource = new ExhibitorsLocationDataSource("exhibitors", false);
		}
		
		if (locationDatasource == null)
			locationDatasource = new CombinedLocationDataSource("exhibitors", false);

			return (locationDatasource);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The handler is only created in CreateAndLoadHTML, so it can still be null if the
		// activity pauses or resumes before the views are built.
		if (mapsEPWebView2Handler != null)
			mapsEPWebView2Handler.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mapsEPWebView2Handler != null)
			mapsEPWebView2Handler.onResume();
	}
	
    /**
     * Back is consumed: web history is walked first, then a root
     * activity asks before exiting, and any other activity finishes.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent msg)  
    {
		// Keys other than back go to the base class. For back this method returns true on every
		// path, so the system's default back handling never runs.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, msg);
		boolean handled = false;
		if(mapWebView != null && mapWebView.canGoBack())
		{
			mapWebView.goBack();
			handled = true;
		}
		else
		{
			// If there is a root class, we need to ask user for exit
			if(bRoot)
			{
		        // The confirmation cannot be cancelled, so the user must pick a button. Only the
		        // negative button exits; the positive one just closes the dialog.
		        AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		        builder.setMessage(EPLocal.getString(224))
				       .setCancelable(false)
				       .setNegativeButton(EPLocal.getString(82), new DialogInterface.OnClickListener() 
				       {
				           public void onClick(final DialogInterface dialog, final int id) 
				           {
				                dialog.dismiss();
								// The application exit flag is set before finish so the exit
								// carries past this activity; EP_RESULT_EXIT is what callers see
								// for that choice.
								App.data().SetApplicationExit();
				        	   	MapEPWeb2Activity.this.setResult(EP_RESULT_EXIT);
				        	   	MapEPWeb2Activity.this.finish();	
				           }
				       })
				       .setPositiveButton(EPLocal.getString(13), new DialogInterface.OnClickListener() 
				       {
				           public void onClick(final DialogInterface dialog, final int id) 
				           {
				                dialog.dismiss();
				           }
				       });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			else // handle just like the keycode back button
				finish();
			
			handled = true;
		}

        return(handled);
    }

	@Override
	protected boolean BuildActivityAfterViewsCreated() 
	{
		String url = null;
		
        // url and opt are the extras this method uses. Nulls become empty strings, so an empty urn
        // makes CreateAndLoadHTML pick an index or a single map view.
        Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			url = extras.getString("url");
			extras.getString("error");
			opt = extras.getString("opt");
			extras.getString("str");
		}
		
		if (url == null)
			url = "";
		if (opt == null)
			opt = "";
		
		LogUtil.d("WebActivity","BuildActivityAfterViewsCreated\n");
		
		// create the linear layout
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(params);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());

		// add title bar to layout 
		
		title = EPLocal.getString(58);
		
		mDefinesTitleButtonHeaderView.SetTitle(title);
		View btnview = mDefinesTitleButtonHeaderView.BuildView(this);
		ll.addView(btnview);
		
		// The interface manager is created before the web view because both the web view and the
		// handler built in CreateAndLoadHTML take it.
		interfaceMgr = new MapsInterfaceMgr(this);
		// add web view
		mapWebView = new EPWebView2(this, GetUserDataObject(), this, this, this, interfaceMgr);
		// The handler and the activity reference are set before loading, since CreateAndLoadHTML
		// loads a page into this view straight away.
		mapWebView.activity = this;
		ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mapWebView.setLayoutParams(webParams);
		mapWebView.SetHandler(this);
		mapWebView.setTag("WebView");
		
		// Loading happens before the view is attached to the layout. It needs mapWebView and
		// interfaceMgr to be set already.
		CreateAndLoadHTML(url);
		
		mapWebView.setVisibility(View.VISIBLE);
		ll.addView(mapWebView);
        
        setContentView(ll);
        
		// create progress bar for use
    	mProgressBar = new ProgressDialog(this);
		mProgressBar.setOnCancelListener(this);
		mProgressBar.setCancelable(true);
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressBar.setMessage("");
    	
		getIntent().hasExtra("nodialog");
        
		return (true);
	}
	
	/**
	 * Null until BuildActivityAfterViewsCreated runs; onKeyDown checks for this, and GetWebView
	 * returns it as it is.
	 */
	EPWebView2 mapWebView;
	protected InterfaceMgr interfaceMgr;
	protected MapsEPWebView2Handler mapsEPWebView2Handler;
	
	/**
	 * Chooses a template and handler from the urn and the number of map files, then loads the
	 * handler's HTML unless that template is already showing. An empty urn gives map_view for
	 * exactly one map and map_index otherwise. A urn of type venue takes its first argument as a
	 * venue id: with id 12 and three maps it becomes venue_index, handled by an index handler
	 * limited to venue 12. Always returns true.
	 */
	public boolean CreateAndLoadHTML(String urn)
	{
		ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
		String[] additionalKeys = new String[1];
		String[] templateName = new String[1];
		LocationDataSource locationDataSource = (LocationDataSource)GetUserDataObject();

    	locationDataSource.GetMapFiles(mapInfoList, null);

		templateName[0] = "";
    	String mapId = "";
    	String[] type = new String[1];
    	String[] errorCode = new String[1];
    	ArrayList<String> args = new ArrayList<String>();
		if (urn.isEmpty())
		{
			templateName[0] = "map_view";
			// For an empty urn the handler is given the inherited mUrn, not the local argument.
			if(mapInfoList.size() == 1)
        		mapsEPWebView2Handler = new MapViewEPWebView2Handler("map_view", this, interfaceMgr, mUrn, locationDataSource);
			else
			{
				// if there's no urn then just pull up a map index 
				templateName[0] = "map_index";
                mapsEPWebView2Handler = new MapIndexEPWebView2Handler("map_index", this, interfaceMgr, mUrn, locationDataSource, "");
			}
		}
		else
		{
	        // If parsing fails, templateName stays empty, so nothing is loaded while
	        // currentViewName is still empty.
	        if(EPUtility.ParseURNForTypeAndActivity(urn, errorCode, type, args))
	        {
	              if(type[0].equals("venue"))
	        	        mapId = args.get(0);
	 
					// With no venue id and a non-empty type, or when only one map exists, the
					// single map view is used.
					if((mapId.isEmpty() && type[0].isEmpty() == false) || mapInfoList.size() == 1)
					{
						templateName[0] = "map_view";
		        		mapsEPWebView2Handler = new MapViewEPWebView2Handler("map_view", this, interfaceMgr, urn, locationDataSource);
					}
					else
					{
                        // venue_index and map_index share one handler class but are tracked as
                        // different names in currentViewName, so moving between a venue and the
                        // full index reloads the page.
                        if(mapId.isEmpty())
                                        templateName[0] = "map_index";
                        else
                                        templateName[0] = "venue_index";

		                mapsEPWebView2Handler = new MapIndexEPWebView2Handler("map_index", this, interfaceMgr, urn, locationDataSource, mapId);
					}
			  }
		}

		String templateString[] = new String[1];
		if (!templateName[0].equals(currentViewName))
		{
			if (mapsEPWebView2Handler.GetHTML(templateString, additionalKeys))
			{
				// an asset base gives the page an origin, so its DOM storage can be used
				mapWebView.loadString(templateString[0], EPWebView.BASE_URL);
		        currentViewName = templateName[0];
			}
			else
			{
				// #TODO - error state
				templateString[0] = "Unable to load content";
				// The fallback text is loaded without the asset base URL. currentViewName is still
				// updated, so the same template is not tried again on the next call.
				mapWebView.loadString(templateString[0]);
		        currentViewName = templateName[0];
			}
		}

		return(true);

	}

	@Override
	public void displayToast(String message, View view)
	{
		// The view argument is ignored; the toast is tied to this activity's context.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onContentLoadFinished(WebView view, String url)
	{
	}

	public void SetTitle(String title)
	{
		this.title = title;
		setTitle(title);
		// The header view exists only after BuildActivityAfterViewsCreated, so an earlier call
		// updates just the field and the activity title.
		if (mDefinesTitleButtonHeaderView != null)
		{
			mDefinesTitleButtonHeaderView.SetTitle(this.title);
		}
	}

	@Override
	public void HeightUpdated(int height)
	{
	}

	@Override
	public boolean HashCodeStandardReplace(ArrayList<String> keys, ArrayList<String> values)
	{
		return true;
	}

	@Override
	public boolean HashCodeReplace(HashMap<String, String> hashcodes, ArrayList<String> keys, ArrayList<String> values)
	{
		// Placeholder values come from the current handler, so CreateAndLoadHTML must have set one
		// first.
		mapsEPWebView2Handler.HashCodeReplace(hashcodes, keys, values);
		return true;
	}

	@Override
	public EPWebView2 GetWebView()
	{
		return mapWebView;
	}

	@Override
	public void PostMessage(String message)
	{
	}

	@Override
	public boolean UseWidget(String widgetID)
	{
		return true;
	}

	@Override
	public boolean Launch(String urn)
	{
		// URN launches are passed to the launch factory with this activity as context, and its
		// result is returned unchanged.
		return (NorbeRaLaunchFactory.LaunchURN(this, urn));
	}

	@Override
	public void Close()
	{
		// Close the activity.
		finish();
	}

    @Override
    public void Redraw(String newSize)
    {}

	@Override
	public void executeOnUIThread(Runnable action)
	{
		// Lets web view callbacks hand work to the main thread. runOnUiThread runs the action at
		// once when already on that thread and posts it otherwise.
		runOnUiThread(action);
	}
}
