/*
 * Records a view of the displayed record in the user profile whenever the screen resumes. It also
 * highlights the current search term in a description view.
 */
package com.norbera.common;

import android.os.Handler;

import com.norbera.common.Defines.DefinesDescriptionView;

public abstract class BaseDetailActivity extends NorbeRaDefinesActivity {
	protected abstract String GetTable();
	protected abstract String GetUid();

	protected void onResume() {
		super.onResume();
		MarkViewed();
	}

	/**
	 * Only counts a view when subclasses return both a non-empty table and a non-empty uid.
	 */
	public void MarkViewed(){
		UserProfile userProfile = App.data().getUserProfile();
		String table = GetTable();
		if( table != null && !table.equals("") ){
			String id = GetUid();
			if( id != null && !id.equals("") ){
				UserProfileHelper.incrementViewed(userProfile, "privt", table, id);
			}
		}
	}

	protected String searchTerm = "";
	protected void ShowSearchTerm(final DefinesDescriptionView view){
		Handler handler = new Handler();
		// searchTerm is read when the task runs one second later, not when it is posted. The
		// no-argument Handler needs the calling thread to have a Looper.
		handler.postDelayed(new Runnable() {
			public void run() {
				view.SplitSearchTermsAndHighlightJs(searchTerm, "false");
			}
		}, 1000);
	}
}
