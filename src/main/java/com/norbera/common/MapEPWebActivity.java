/*
 * Shows a map page in the older EPWebView. The launch extras choose a location data source and a
 * title, the layout stacks a header above the web view, and EPWebView.LoadPage is given the str,
 * url, error and opt extras. BeforeActivityCreated must run first, because GetUserDataObject reads
 * the data source type it stores.
 */
package com.norbera.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

public class MapEPWebActivity extends EPWebActivity implements ToastHandler
{
	private String dataSourceType = null;
	private String title = null;
	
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
		// A missing or unrecognised type falls back to the combined source, and each call creates
		// a new instance.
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
	protected boolean BuildActivityAfterViewsCreated() 
	{
		String url = null;
		String error = null;
		String str = null;
		
        Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			url = extras.getString("url");
			error = extras.getString("error");
			opt = extras.getString("opt");
			str = extras.getString("str");
		}
		
		// Missing extras become empty strings, so LoadPage never receives null for these four
		// values.
		if (url == null)
			url = "";
		if (error == null)
			error = "";
		if (opt == null)
			opt = "";
		if (str == null)
			str = "";
		
		LogUtil.d("WebActivity","BuildActivityAfterViewsCreated\n");
		
		// create the linear layout
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(params);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());

		// add title bar to layout 
		if (title == null || title.length() == 0)
		{
			// A missing or empty title extra is replaced by a localized string.
			title = EPLocal.getString(58);
		}
		mDefinesTitleButtonHeaderView.SetTitle(title);
		View btnview = mDefinesTitleButtonHeaderView.BuildView(this);
		ll.addView(btnview);
		
		// add web view
		epWebView = new EPWebView(this, GetUserDataObject(), this, this);
		epWebView.Init(this);
		ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		epWebView.setLayoutParams(webParams);
		epWebView.SetPushNewActivity(true);
		ll.addView(epWebView);
        
        setContentView(ll);
        
		// create progress bar for use
    	mProgressBar = new ProgressDialog(this);
		mProgressBar.setOnCancelListener(this);
		mProgressBar.setCancelable(true);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressBar.setMessage("");
    	
		// With the nodialog extra present, the platform's base theme is applied. Otherwise the web
		// view is given fixed dimensions of 320 by 480.
		boolean nodialog = getIntent().hasExtra("nodialog");
		if (nodialog)
		{
			super.setTheme(android.R.style.Theme);
		}
		else
			epWebView.SetDimensions(320, 480);
		
		// The result of the page load becomes this method's return value.
		return(epWebView.LoadPage(str, url, error, opt));
	}

	@Override
	public void displayToast(String message, View view)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void SetTitle(String title)
	{
		this.title = title;
		setTitle(title);
		if (mDefinesTitleButtonHeaderView != null)
		{
			// The header view exists only after BuildActivityAfterViewsCreated, so an earlier call
			// updates just the field and the activity title.
			mDefinesTitleButtonHeaderView.SetTitle(this.title);
		}
	}
}
