/*
 * Builds an in-memory tree of volumes, issues and categories from a media table and serves it by
 * index to list screens. OnStartup runs Load, which rebuilds the tree from scratch, and then tells
 * the one registered handler. Readers use the synchronized getters, which bounds-check their
 * indexes and return 0, "" or false for any index that misses. Only Load replaces the tree, so
 * indexes a caller held before a reload may point at different issues afterwards.
 */
package com.norbera.common.Journal;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The journal: the articles of a media table ("mediaext"), grouped into volumes, issues and
 * categories. The articles of one issue share the issue's cover (their mediaicon); an issue is dated
 * by the earliest start time of its articles and belongs to the volume of that year. Within an issue
 * the articles fall into categories by their first metaid1 value (articles without one form an
 * untitled category). Volumes and issues are in date order, categories and articles in table
 * (position) order. Volumes, issues and categories are addressed by their index (from 0).
 */
public class JournalManager {
	private static final String TAG = "JournalManager";

	/** Told when the journal has been (re)loaded from its table. */
	public interface JournalManagerHandler {
		void JournalManagerUpdated();
	}

	/**
	 * Category titles are unique within an issue, and ids keep table order.
	 */
	private static class Category {
		String title = "";
		final ArrayList<String> ids = new ArrayList<String>();
	}

	private static class Issue {
		String icon = "";
		String title = "";
		String date = "";		// earliest start time of its articles
		final ArrayList<Category> categories = new ArrayList<Category>();
	}

	private static class Volume {
		String year = "";
		final ArrayList<Issue> issues = new ArrayList<Issue>();
	}

	private final String mTableName;
	/**
	 * Only one handler is kept: SetHandler replaces it, and null removes it.
	 */
	private JournalManagerHandler mHandler = null;
	private final ArrayList<Volume> mVolumes = new ArrayList<Volume>();

	public JournalManager(String tableName) {
		mTableName = tableName;
	}

	public void SetHandler(JournalManagerHandler handler) {
		mHandler = handler;
	}

	/** Loads the journal from its table and tells the handler. */
	public void OnStartup() {
		// Load runs on the caller's thread, and the handler is called on that same thread after
		// Load returns.
		Load();
		if (mHandler != null)
			mHandler.JournalManagerUpdated();
	}

	private synchronized void Load() {
		// The tree is cleared first, so a missing table leaves an empty journal rather than the
		// previous one.
		mVolumes.clear();
		EPTable table = App.data().getTable(mTableName);
		if (table == null) {
			LogUtil.i(TAG, "No " + mTableName + " table");
			return;
		}

		ArrayList<String> ids = new ArrayList<String>();
		// Ids come in position-column order, which sets the order of categories and articles.
		table.GetIdList("position", ids);

		// issues in the order their covers first appear
		ArrayList<Issue> issues = new ArrayList<Issue>();
		for (String id : ids) {
			MediaData data = new MediaData();
			if (!table.GetTableData(id, data))
				continue;
			String icon = data.GetIcon();
			if (icon.length() == 0)
				continue;
			Issue issue = null;
			// A linear search keyed by icon, where each distinct cover makes one issue, so the
			// cost grows with articles times issues.
			for (Issue is : issues) {
				if (is.icon.equals(icon)) {
					issue = is;
					break;
				}
			}
			if (issue == null) {
				issue = new Issue();
				issue.icon = icon;
				issues.add(issue);
			}
			String start = (data.GetStart() == null) ? "" : data.GetStart();
			// Keeps the smallest non-empty start by string comparison, which orders correctly for
			// zero-padded, year-first dates: "2024-03-05" followed by "2024-02-28" leaves
			// "2024-02-28". An issue whose articles have no start stays undated.
			if (start.length() > 0 && (issue.date.length() == 0 || start.compareTo(issue.date) < 0))
				issue.date = start;

			ArrayList<String> meta = new ArrayList<String>();
			// The first metaid1 value, trimmed, names the category; an article with no value goes
			// into the "" category.
			String catTitle = data.GetMetaId1(meta) ? meta.get(0).trim() : "";
			Category cat = null;
			for (Category c : issue.categories) {
				if (c.title.equals(catTitle)) {
					cat = c;
					break;
				}
			}
			if (cat == null) {
				cat = new Category();
				cat.title = catTitle;
				issue.categories.add(cat);
			}
			cat.ids.add(id);
		}

		// date order, then into volumes by year
		for (int i = 1; i < issues.size(); i++) {
			Issue is = issues.get(i);
			int j = i - 1;
			while (j >= 0 && issues.get(j).date.compareTo(is.date) > 0) {
				issues.set(j + 1, issues.get(j));
				j--;
			}
			issues.set(j + 1, is);
		}
		for (Issue is : issues) {
			// The year is the first four characters of the date. Sorting makes equal years
			// consecutive, so one pass that appends to the last volume is enough: dates
			// 2022-11-03, 2023-01-10 and 2023-05-01 give volume 2022 with 1 issue and volume 2023
			// with 2 issues.
			String year = (is.date.length() >= 4) ? is.date.substring(0, 4) : "";
			Volume vol = mVolumes.isEmpty() ? null : mVolumes.get(mVolumes.size() - 1);
			if (vol == null || !vol.year.equals(year)) {
				vol = new Volume();
				vol.year = year;
				mVolumes.add(vol);
			}
			vol.issues.add(is);
			// The title is set only here and is returned by GetIssue as stored.
			is.title = MonthOf(is.date);
		}
		LogUtil.i(TAG, "Journal: " + issues.size() + " issues in " + mVolumes.size() + " volumes");
	}

	// "2024-03-01 ..." -> "March 2024"
	private static String MonthOf(String date) {
		try {
			// parse reads only the leading yyyy-MM-dd and ignores any trailing text. The US locale
			// keeps the digits independent of the device locale, while the month name is formatted
			// in the default locale.
			Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
			return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(d);
		} catch (Exception e) {
			// Unparseable or empty dates are returned unchanged, so an undated issue's title is
			// "".
			return date;
		}
	}

	/**
	 * An unsynchronized helper called only from synchronized methods; it returns null when either
	 * index is out of range.
	 */
	private Issue IssueAt(int vol, int issue) {
		if (vol < 0 || vol >= mVolumes.size())
			return null;
		ArrayList<Issue> issues = mVolumes.get(vol).issues;
		return (issue >= 0 && issue < issues.size()) ? issues.get(issue) : null;
	}

	public synchronized int GetNumVolumes() {
		return mVolumes.size();
	}

	public synchronized int GetNumIssues(int vol) {
		return (vol >= 0 && vol < mVolumes.size()) ? mVolumes.get(vol).issues.size() : 0;
	}

	/** The year of a volume ("" when its issues are undated). */
	public synchronized String GetVolumeTitle(int vol) {
		return (vol >= 0 && vol < mVolumes.size()) ? mVolumes.get(vol).year : "";
	}

	/**
	 * An issue's title (its month, "March 2024"), its month and its date; false when there is no
	 * such issue.
	 */
	public synchronized boolean GetIssue(int vol, int issue, String[] title, String[] month, String[] ts) {
		Issue is = IssueAt(vol, issue);
		if (is == null)
			return false;
		title[0] = is.title;
		// month is recomputed from the date on each call, so it follows the current default
		// locale, while title keeps the locale in effect at load time.
		month[0] = MonthOf(is.date);
		ts[0] = is.date;
		return true;
	}

	/** The cover image of an issue ("" when there is no such issue). */
	public synchronized String GetIssueIcon(int vol, int issue) {
		Issue is = IssueAt(vol, issue);
		return (is == null) ? "" : is.icon;
	}

	/** The volume and issue whose cover is icon. */
	public synchronized boolean FindIssue(String icon, int[] vol, int[] issue) {
		// Covers are unique per issue by construction, so the first match is the only match.
		for (int v = 0; v < mVolumes.size(); v++) {
			ArrayList<Issue> issues = mVolumes.get(v).issues;
			for (int i = 0; i < issues.size(); i++) {
				if (issues.get(i).icon.equals(icon)) {
					vol[0] = v;
					issue[0] = i;
					return true;
				}
			}
		}
		return false;
	}

	public synchronized int GetNumCategories(int vol, int issue) {
		Issue is = IssueAt(vol, issue);
		return (is == null) ? 0 : is.categories.size();
	}

	public synchronized boolean GetCategory(int vol, int issue, int category, String[] title) {
		Issue is = IssueAt(vol, issue);
		if (is == null || category < 0 || category >= is.categories.size())
			return false;
		title[0] = is.categories.get(category).title;
		return true;
	}

	/**
	 * Fills list with the ids of the articles of the named category of an issue and returns their
	 * number.
	 */
	public synchronized int GetArticlesIdList(String category, int vol, int issue, ArrayList<String> list) {
		// list is cleared even when the issue is missing, which leaves it empty and returns 0.
		list.clear();
		Issue is = IssueAt(vol, issue);
		if (is != null) {
			// Category titles are unique within an issue, so at most one category adds ids.
			for (Category c : is.categories) {
				if (c.title.equals(category))
					list.addAll(c.ids);
			}
		}
		return list.size();
	}
}
