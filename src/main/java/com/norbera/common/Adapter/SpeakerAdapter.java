/*
 * Puts the speaker source's single list into letter groups and also serves as the list's
 * SectionIndexer. AlphaSectionDataSource scans the list once to record each letter's title, first
 * index and row count. It keeps that result until the list's size or its first or last id changes,
 * or until notifyDataSetChanged invalidates it. All counts, titles and row lookups go through
 * ensureSections, so they always come from the same scan. Section indexes and group positions are
 * the same numbers.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.DataSources.SpeakerDataSource;
import com.norbera.common.NorbeRaViewFactory;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaker (and attendee) list in A-Z sections. The data source keeps one sorted list; this adapter
 * shows it as one group per initial letter of the last name, so the fast scroller of the
 * expandable list (which maps sections to groups) jumps from letter to letter.
 */
public class SpeakerAdapter extends EPExpListAdapter implements SectionIndexer
{
	private static final String TAG = "SpeakerAdapter";

	public SpeakerAdapter(Activity activity, SpeakerDataSource dataSource)
	{
		// Wrapped here so mDataSource is always an AlphaSectionDataSource, which makes the cast in
		// sections() hold.
		super(activity, new AlphaSectionDataSource(activity, dataSource));
	}

	private AlphaSectionDataSource sections()
	{
		return (AlphaSectionDataSource) mDataSource;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Letter sections are always open.
		return NorbeRaViewFactory.CreateOpenGroupView(mContext, parent, groupPosition, isExpanded,
				sections().getSectionTitle(groupPosition), "");
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The cache is dropped first, so super's refresh sees fresh sections even when an edit
		// keeps the same size and the same first and last ids.
		sections().invalidate();
		super.notifyDataSetChanged();
	}

	@Override
	public Object[] getSections()
	{
		// Titles are in list order, so index i of this array is group i.
		return sections().getSectionTitles().toArray(new String[0]);
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		int count = sections().getGroupCount();
		// An empty list has no sections, so any index maps to 0.
		if (count == 0)
			return 0;
		if (sectionIndex < 0)
			return 0;
		// Indexes are clamped to the group range, so with 3 groups index 5 gives 2 and index -1
		// gives 0.
		return Math.min(sectionIndex, count - 1);
	}

	/**
	 * The position is a flat list position with every section open: one header row followed by
	 * the section's rows.
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		AlphaSectionDataSource sections = sections();
		int count = sections.getGroupCount();
		int remaining = position;
		// With sections of 2 and 3 rows, the header and rows take 3 and 4 positions. Positions 0
		// to 2 give section 0, 3 to 6 give section 1, and anything past that falls out of the
		// loop.
		for (int g = 0; g < count; g++)
		{
			int rows = 1 + sections.getChildrenCount(g);
			if (remaining < rows)
				return g;
			remaining -= rows;
		}
		// A position past the end belongs to the last section.
		return count > 0 ? count - 1 : 0;
	}

	/**
	 * Presents the speaker data source's single sorted list as consecutive letter sections; every
	 * (section, row) maps back to (0, start of section + row) of the speaker data source.
	 */
	private static class AlphaSectionDataSource extends RegroupedDataSource
	{
		/**
		 * mTitles, mStarts and mCounts run in parallel: index s holds section s's letter, its
		 * first row in the source, and its row count.
		 */
		private final List<String> mTitles = new ArrayList<String>();
		private final List<Integer> mStarts = new ArrayList<Integer>();
		private final List<Integer> mCounts = new ArrayList<Integer>();
		/**
		 * null means the sections must be recomputed on the next call.
		 */
		private String mSignature = null;

		AlphaSectionDataSource(Context context, EPDataSource source)
		{
			super(context, source);
		}

		void invalidate()
		{
			mSignature = null;
		}

		private int sourceCount()
		{
			// A source with no group counts as empty rather than asking for group 0.
			if (mSource.getGroupCount() == 0)
				return 0;
			return mSource.getChildrenCount(0);
		}

		/**
		 * Recomputes the sections when the source list changed (size, first or last id).
		 */
		private void ensureSections()
		{
			int n = sourceCount();
			// For 12 rows the signature is "12|" plus the first id, "|", and the last id. An empty
			// list gives "0|".
			String signature = n + "|" + (n > 0 ? mSource.getId(0, 0) + "|" + mSource.getId(0, n - 1) : "");
			if (signature.equals(mSignature))
				return;
			mSignature = signature;

			mTitles.clear();
			mStarts.clear();
			mCounts.clear();
			String current = null;
			// One pass that expects the source to be sorted: a new section starts whenever the
			// letter differs from the previous row's letter. An out-of-order row therefore opens
			// another section with a letter already used.
			for (int i = 0; i < n; i++)
			{
				String letter = sectionLetter(mSource.getTableDataMainOnly(0, i));
				if (!letter.equals(current))
				{
					current = letter;
					mTitles.add(letter);
					mStarts.add(i);
					mCounts.add(0);
				}
				int last = mCounts.size() - 1;
				mCounts.set(last, mCounts.get(last) + 1);
			}
		}

		private static String sectionLetter(TableData data)
		{
			String name = null;
			if (data != null)
			{
				name = data.Get("lastname");
				// The first name is used when the last name is missing or blank. If both are blank
				// the row goes under "#".
				if (name == null || name.trim().isEmpty())
					name = data.Get("firstname");
			}
			if (name == null || name.trim().isEmpty())
				return "#";
			// NFD splits an accented first letter into base letter and accent, so "Émile" files
			// under E.
			String first = Normalizer.normalize(name.trim().substring(0, 1), Normalizer.Form.NFD);
			char c = Character.toUpperCase(first.charAt(0));
			// Only A to Z after upper-casing get their own section. Digits, symbols and other
			// scripts go under "#".
			if (c >= 'A' && c <= 'Z')
				return String.valueOf(c);
			return "#";
		}

		List<String> getSectionTitles()
		{
			ensureSections();
			// The cached list itself is returned, so it changes on the next recompute.
			return mTitles;
		}

		String getSectionTitle(int section)
		{
			ensureSections();
			if (section < 0 || section >= mTitles.size())
				return "";
			return mTitles.get(section);
		}

		@Override
		protected int sourceGroup(int section)
		{
			// All sections are slices of the source's group 0.
			return 0;
		}

		@Override
		protected int sourceRow(int section, int row)
		{
			ensureSections();
			// An unknown section passes the row through unchanged.
			if (section < 0 || section >= mStarts.size())
				return row;
			// Row 2 of a section that starts at source row 7 is source row 9.
			return mStarts.get(section) + row;
		}

		@Override
		public int getGroupCount()
		{
			ensureSections();
			return mTitles.size();
		}

		@Override
		public int getChildrenCount(int section)
		{
			ensureSections();
			if (section < 0 || section >= mCounts.size())
				return 0;
			return mCounts.get(section);
		}
	}
}
