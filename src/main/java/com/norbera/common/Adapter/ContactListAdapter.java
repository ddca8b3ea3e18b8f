/*
 * Fills an expandable list with one fixed group whose rows all come from ContactListDataSource by
 * child position. getChildView copies a contact's fields into a Bundle that a monogram speaker row
 * renders. A tap reads the same contact again and launches its card by its "idx" value. Long
 * presses are swallowed.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.norbera.common.Data.SpeakerData;
import com.norbera.common.DataSources.ContactListDataSource;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.View.EPItemViews;
import com.norbera.common.View.MonogramSpeakerItemView;

/**
 * The saved contacts (decoded MECards from the user profile) as one group of monogram rows; a tap
 * opens the contact's card. The contacts have no table ids, so every row comes from
 * ContactListDataSource.getContactData.
 */
public class ContactListAdapter extends EPExpListAdapter
{
	private static final String TAG = "ContactListAdapter";

	private final ContactListDataSource mContactDataSource;

	public ContactListAdapter(Activity activity, ContactListDataSource dataSource)
	{
		super(activity, dataSource);
		mContactDataSource = dataSource;
	}

	@Override
	public int getGroupCount()
	{
		// There is always exactly one group, so every groupPosition the list passes in is 0.
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// The data source is asked with the group position as given, which is always 0 here.
		return mContactDataSource.getChildrenCount(groupPosition);
	}

	@Override
	public int getChildType(int groupPosition, int childPosition)
	{
		// Every row reports the speaker type, so the list only recycles monogram speaker rows into
		// this adapter.
		return EPItemViews.TYPE.SPEAKER.ordinal();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// convertView is handed to CreateView so a recycled row can be refilled.
		MonogramSpeakerItemView view = MonogramSpeakerItemView.ViewHolder.CreateView(mContext, convertView);
		// Only childPosition is used, because there is only one group.
		SpeakerData contact = mContactDataSource.getContactData(childPosition);

		Bundle bundle = new Bundle();
		bundle.putString("firstname", valueOf(contact, "firstname"));
		bundle.putString("lastname", valueOf(contact, "lastname"));
		bundle.putString("title", valueOf(contact, "title"));
		// The contact's organisation fills the row's subtitle line.
		bundle.putString("subtitle", valueOf(contact, "org"));
		// No picture is passed for contacts.
		bundle.putString("image", "");
		view.fill(mContext, bundle);
		return view;
	}

	/**
	 * Returns "" for a null contact or a missing key, so the Bundle never holds a null string.
	 */
	private static String valueOf(SpeakerData contact, String key)
	{
		if (contact == null)
			return "";
		String value = contact.Get(key);
		return value == null ? "" : value;
	}

	@Override
	public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id)
	{
		SpeakerData contact = mContactDataSource.getContactData(childPosition);
		// A position with no contact launches nothing, but the tap is still consumed.
		if (contact != null)
			NorbeRaLaunchFactory.LaunchContactActivity(mActivity, contact.Get("idx"));
		return true;
	}

	/**
	 * Contacts have nothing to toggle; the press is consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		return true;
	}
}
