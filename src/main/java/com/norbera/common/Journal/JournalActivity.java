/*
 * Lists every issue of the journal grouped by volume, reading counts and titles straight from the
 * JournalManager on each call instead of keeping a copy. SetHandler registers this screen as the
 * manager's handler before it builds the list. Sections and rows are reversed indexes into the
 * manager's date order, so the newest volume and issue come first. A reload calls
 * JournalManagerUpdated, which redraws on the UI thread, and onDestroy unregisters the screen.
 */
package com.norbera.common.Journal;

import android.graphics.Color;
import android.view.View;

import com.norbera.common.App;
import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.EPLocal;

/**
 * The journal's issues, one section per volume (newest first); a tap opens the issue's articles
 * (IssueActivity). The list follows the JournalManager, so it is redrawn when the journal reloads.
 */
public class JournalActivity extends NorbeRaListActivity implements JournalManager.JournalManagerHandler {

	private JournalManager mJournalManager = null;

	@Override
	protected DefinesView SetHandler(DefinesView body) {
		mJournalManager = App.data().getJournalManager(this);
		// mTitle from the base activity is used when it is set; otherwise the title is EPLocal
		// string 333.
		title = (mTitle != null && mTitle.length() > 0) ? mTitle : EPLocal.getString(333);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(title);

		expListView = new DefinesExpListView();
		expListView.SetHandler(this);
		expListView.SetBackgroundColor(Color.WHITE);
		return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, expListView);
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		expListView.ExpandAll();
		return true;
	}

	// newest volume first
	private int VolumeAt(int section) {
		// Maps a section to a manager index: with 3 volumes, section 0 is volume 2 and section 2
		// is volume 0.
		return mJournalManager.GetNumVolumes() - 1 - section;
	}

	// newest issue first
	private int IssueAt(int vol, int row) {
		// Applies the same reversal inside a volume: with 4 issues, row 0 is issue 3. vol must
		// already be a manager index from VolumeAt.
		return mJournalManager.GetNumIssues(vol) - 1 - row;
	}

	@Override
	protected int GetNumberOfSections() {
		return mJournalManager.GetNumVolumes();
	}

	@Override
	protected int GetNumberOfRows(int section) {
		return mJournalManager.GetNumIssues(VolumeAt(section));
	}

	@Override
	protected String GetSectionTitle(int section) {
		return mJournalManager.GetVolumeTitle(VolumeAt(section));
	}

	@Override
	public View DefinesExpListViewItemView(View convertView, int section, int row, boolean isLast) {
		int vol = VolumeAt(section);
		String[] stitle = new String[1];
		String[] smonth = new String[1];
		String[] ts = new String[1];
		String text = "";
		// The row text is the issue title, or empty when the indexes no longer match an issue.
		if (mJournalManager.GetIssue(vol, IssueAt(vol, row), stitle, smonth, ts))
			text = stitle[0];
		return NorbeRaViewFactory.CreateIconTitleCellView(this, null, text, true);
	}

	@Override
	public void DefinesExpListViewOnItemClick(View view, int section, int row) {
		int vol = VolumeAt(section);
		// Hands IssueActivity manager indexes, not list positions, because it reads the issue by
		// vol and issue.
		NorbeRaLaunchFactory.LaunchIssueActivity(this, vol, IssueAt(vol, row));
	}

	@Override
	public void JournalManagerUpdated() {
		// The callback runs on whichever thread called OnStartup, so the list is touched only on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// The list may not exist yet if the update arrives before SetHandler has built it.
				// After the redraw, every section is expanded again, as on the first build.
				if (expListView != null) {
					GetExpListViewAdapter().notifyDataSetChanged();
					expListView.ExpandAll();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// the journal stops calling back this screen
		App.data().getJournalManager(null);
		super.onDestroy();
	}
}
