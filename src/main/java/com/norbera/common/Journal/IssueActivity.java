/*
 * Shows one journal issue as a sectioned list. BeforeActivityCreated reads the volume and issue
 * indexes and copies the issue's category titles and article id lists out of the JournalManager
 * once; the list callbacks then answer from those copies. Each row reads its article and its like
 * and note marks from the table and user profile at draw time. SetHandler builds the header and
 * list, and BuildActivityAfterViewsCreated opens every section.
 */
package com.norbera.common.Journal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.NotesViewActivity;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;

/**
 * The articles of one journal issue ("vol" and "issue" extras, indexes into the JournalManager),
 * one section per category, each row showing the article's like and note marks. A tap opens the
 * article with the issue's other articles as its neighbours.
 */
public class IssueActivity extends NorbeRaListActivity {

	/**
	 * Table used to read the article rows, to check the like and note marks, and to launch the
	 * article.
	 */
	private static final String TABLE = "mediaext";

	private int mVol = 0;
	private int mIssue = 0;
	private String mIssueTitle = "";
	/**
	 * mCategories and mArticleIds are parallel: section i has title mCategories.get(i) and rows
	 * mArticleIds.get(i). mAllIds holds every article id in section, then row, order; for example
	 * sections [a,b] and [c] give [a,b,c].
	 */
	private final ArrayList<String> mCategories = new ArrayList<String>();
	private final ArrayList<ArrayList<String>> mArticleIds = new ArrayList<ArrayList<String>>();
	private final ArrayList<String> mAllIds = new ArrayList<String>();

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing extras leave both at 0, the first volume and issue.
			mVol = extras.getInt("vol", 0);
			mIssue = extras.getInt("issue", 0);
		}

		JournalManager jm = App.data().getJournalManager(null);
		String[] stitle = new String[1];
		String[] smonth = new String[1];
		String[] ts = new String[1];
		// The three one-element arrays are out parameters, and only the title is used. When
		// GetIssue finds no such issue the title stays empty and the fallback below applies.
		if (jm.GetIssue(mVol, mIssue, stitle, smonth, ts))
			mIssueTitle = stitle[0];

		int n = jm.GetNumCategories(mVol, mIssue);
		for (int i = 0; i < n; i++) {
			String[] cat = new String[1];
			// A category index that does not resolve is skipped, so the three lists below are only
			// ever added to together and stay aligned.
			if (!jm.GetCategory(mVol, mIssue, i, cat))
				continue;
			ArrayList<String> ids = new ArrayList<String>();
			// Fetching by category title returns that category's articles in table order.
			jm.GetArticlesIdList(cat[0], mVol, mIssue, ids);
			mCategories.add(cat[0]);
			mArticleIds.add(ids);
			mAllIds.addAll(ids);
		}
		// The header shows the issue title, or EPLocal string 333 when the title is empty.
		title = mIssueTitle.length() > 0 ? mIssueTitle : EPLocal.getString(333);
		return true;
	}

	@Override
	protected DefinesView SetHandler(DefinesView body) {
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

	@Override
	protected void onResume() {
		// This only redraws rows. The category and id lists stay as they were copied at creation,
		// so articles added or removed later appear only after the screen is reopened.
		super.onResume();
		// a like or note added in the article shows on return
		if (expListView != null)
			GetExpListViewAdapter().notifyDataSetChanged();
	}

	@Override
	protected int GetNumberOfSections() {
		return mCategories.size();
	}

	@Override
	protected int GetNumberOfRows(int section) {
		return mArticleIds.get(section).size();
	}

	@Override
	protected String GetSectionTitle(int section) {
		return mCategories.get(section);
	}

	/**
	 * Builds a fresh MediaData on each call from the row's id. If the table is absent, the empty
	 * MediaData is still drawn or launched.
	 */
	private MediaData GetArticle(int section, int row) {
		MediaData data = new MediaData();
		EPTable table = App.data().getTable(TABLE);
		if (table != null)
			table.GetTableData(mArticleIds.get(section).get(row), data);
		return data;
	}

	@Override
	public View DefinesExpListViewItemView(View convertView, int section, int row, boolean isLast) {
		// The marks are read fresh on every draw, which is what lets the redraw in onResume show
		// changes.
		String id = mArticleIds.get(section).get(row);
		boolean like = App.data().getUserProfile().ItemExists(TABLE, "like", id);
		boolean note = NotesViewActivity.GetNote(TABLE, "note", id, "0").length() > 0;
		return NorbeRaViewFactory.CreateMediaCell(this, GetArticle(section, row), true, like, note, null);
	}

	@Override
	public void DefinesExpListViewOnItemClick(View view, int section, int row) {
		// Passing mAllIds makes the opened article's neighbours span every category of the issue,
		// not only its own section.
		NorbeRaLaunchFactory.LaunchMediaItemWithAssociatedIds(this, TABLE, mIssueTitle, GetArticle(section, row), mAllIds);
	}
}
