/*
 * Shows the user's contacts in an expandable list, backed by a ContactListDataSource and a
 * ContactListAdapter that are created on first request. Access depends on defines and login. When
 * display isn't allowed, onResume opens the login page once per activity instance, and a
 * full-screen notice from getAdditionalViews covers the list. The filter drawer serves as an
 * action menu. Its primary items send or read QR codes and add a contact, and its personal section
 * opens the user's own contact card or exports all contacts. The data source reports empty states
 * through callbacks, and each callback shows a toast guarded by a stored settings flag.
 */
package com.norbera.common.Activity;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Adapter.ContactListAdapter;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.ContactListDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.EmailNotes;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

// Activity for displaying lists of Contacts
public class ContactListActivity extends EPListActivity implements ContactListDataSource.ContactListDataSourceInterface {
	private static final String TAG = "ContactListActivity";

	/**
	 * The overlay is built in getAdditionalViews. It stays null until then, and
	 * setDisabledVisibility allows for that.
	 */
	protected FrameLayout disabledView;
	/**
	 * Set once the automatic login launch has happened, so later resumes do not launch it again.
	 */
	protected boolean displayedLogin = false;
	/**
	 * Set each time this activity launches the login page.
	 */
	protected boolean loggingIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These calls use views prepared during super.onCreate, so they must come after it.
		updateFilterButton();
		// The clear control is emptied and made unclickable, which leaves the drawer with no clear
		// action on this screen.
		TextView filterClear = (TextView)mDrawerLayout.findViewById(R.id.filter_clear);
		filterClear.setClickable(false);
		filterClear.setText("");
	}

	protected boolean canDisplay() {
		// Any one of three conditions is enough: scanning is not blocked (any value other than
		// "true"), profiles are disabled, or the user is logged in.
		return (!App.data().getDefine("EP_BLOCK_BADGE_SCAN").equals("true")) || (!App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) || (App.data().getUserProfile().IsLoggedIn());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The overlay is refreshed on every resume, so coming back from the login page logged in
		// hides it.
		setDisabledVisibility();

		// if contacts can't be shown yet, show the login page once
		if (!canDisplay() && !displayedLogin) {
			// The flag is set before the launch. If the user returns still logged out, the overlay
			// remains, and only tapping it reopens login.
			displayedLogin = true;
			loggingIn = true;
			NorbeRaLaunchFactory.LaunchEPWebActivity(ContactListActivity.this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
		}
		else {
			// export is only available when there are contacts
			if (getDataSource().getChildrenCount(0) == 0) {
				getDataSource().setFilterEnabled("export_contact_info", false);
			}
			else {
				getDataSource().setFilterEnabled("export_contact_info", true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The "login" tag is the one set on the overlay text in getAdditionalViews. Every other
		// click goes to the parent.
		if ((v.getTag() != null) && v.getTag().equals("login")) {
			loggingIn = true;
			NorbeRaLaunchFactory.LaunchEPWebActivity(ContactListActivity.this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
		}
		else {
			super.onClick(v);
		}
	}

	protected void setDisabledVisibility() {
		// This is reached from onResume, and that can happen before getAdditionalViews has built
		// the overlay.
		if (disabledView == null) return;

		if (canDisplay()) {
			// An invisible view neither draws nor receives taps, so the list beneath becomes
			// usable.
			disabledView.setVisibility(View.INVISIBLE);
		}
		else {
			disabledView.setVisibility(View.VISIBLE);
		}
	}

	// Update Filter Button
	@Override
	protected void updateFilterButton() {
		// The right button becomes an image-only menu button: its text is empty, and it gets an
		// icon tinted with the banner color and a localized description.
		mTitleButtonHeaderView.SetButtonTxt("results:filter", "", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
		mTitleButtonHeaderView.SetButtonImg("results:filter", "menuab_menu_b", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		mTitleButtonHeaderView.SetImgColor(DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, App.data().defines().BANNER_COLOR);
		mTitleButtonHeaderView.SetDesc(EPLocal.getString(473), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
	}

	// Called when the Contacts list is completely Empty
	@Override
	public void onDataEmpty() {
		// If we haven't alerted the user yet, do so
		if (!SettingsHelper.getMainSettingBool("urn:norbera:all:contacts:show:prompt")) {
			Toast.makeText(this, EPLocal.getString(194), Toast.LENGTH_SHORT).show();
			SettingsHelper.setMainSettingBool("urn:norbera:all:contacts:show:prompt", true);
		}
	}

	// Called when the Contacts list is empty of user data
	@Override
	public void onUserDataEmpty() {
		// If we haven't alerted the user yet, do so
		if (!SettingsHelper.getMainSettingBool("urn:norbera:all:contacts:show:prompt2")) {
			Toast.makeText(this, EPLocal.getString(215), Toast.LENGTH_SHORT).show();

			// open the menu to help guide them
			if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
				mDrawerLayout.openDrawer(Gravity.END);
			}

			SettingsHelper.setMainSettingBool("urn:norbera:all:contacts:show:prompt2", true);
		}
	}

	@Override
	protected EPExpListAdapter getExpListAdapter() {
		// The adapter takes getDataSource(), so this call also creates the data source if it does
		// not exist yet.
		if (mExpListAdapter == null) {
			mExpListAdapter = new ContactListAdapter(this, getDataSource());
		}

		return mExpListAdapter;
	}

	@Override
	protected synchronized ContactListDataSource getDataSource() {
		if (mDataSource == null) {
			mDataSource = ContactListDataSource.create(this, mUrn, this, this);
		}

		return (ContactListDataSource) mDataSource;
	}

	@Override
	public List<FilterItem> setupPrimaryFilters() {
		List<FilterItem> items = new ArrayList<FilterItem>();

		items.add(new FilterItem("send_qr", EPLocal.getString(11), R.drawable.menu_qr, FilterItem.Type.PRIMARY));
		// Reading a QR code needs a camera, so that item is left out on devices without one. The
		// send and add items are always present.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			items.add(new FilterItem("read_qr", EPLocal.getString(297), R.drawable.menu_camera, FilterItem.Type.PRIMARY));
		}
		items.add(new FilterItem("add_contact", EPLocal.getString(195), R.drawable.menuab_add_b, FilterItem.Type.PRIMARY));

		return items;
	}

	@Override
	public List<FilterItem> setupMyFilters() {
		List<FilterItem> myFilters = new ArrayList<>();

		// The label joins two localized strings with a single space.
		String myContactInfo = EPLocal.getString(312) + " " + EPLocal.getString(192);
		myFilters.add(new FilterItem("my_contact_info", myContactInfo, R.drawable.menu_profile, FilterItem.Type.PRIMARY));
		// onResume enables or disables this item according to whether group 0 has any contacts.
		myFilters.add(new FilterItem("export_contact_info", EPLocal.getString(553), R.drawable.menu_send, FilterItem.Type.PRIMARY));

		return myFilters;
	}

	@Override
	public List<FilterItem> setupMenuFilters() {
		return null;
	}

	// Build the contacts JSON and launch it as an export
	boolean EmailNotes() {
		EmailNotes emailNotes = new EmailNotes();

		String json[] = new String[1];
		String errorStr[] = new String[1];
		if (emailNotes.BuildContactsJSON(json, errorStr)) {
			String urn[] = new String[1];
			// The title is the app name followed by " | " and the same localized string used for
			// the activity title.
			if (emailNotes.BuildURN("contact", App.data().getDefine("EP_APP_NAME") + " | " + EPLocal.getString(17), json[0], urn, errorStr, false)) {
				if (NorbeRaLaunchFactory.LaunchURN(ContactListActivity.this, urn[0])) {
					UserProfileHelper.increment(App.data().getUserProfile(), "export", "privt", "contact", "");
					return true;
				}
				else {
					// When the launch fails, the URN that failed to launch is logged.
					LogUtil.e("ContactsListActivity", urn[0]);
				}
			}
			else {
				LogUtil.e("ContactsListActivity", "BuildURN failed: " + errorStr[0]);
			}
		}
		else {
			LogUtil.e("ContactsListActivity", "BuildContactsJSON failed: " + errorStr[0]);
		}

		// failed
		return false;
	}

	@Override
	protected boolean showFullSearch() {
		return false;
	}

	@Override
	public void onFilterItem(FilterItem item) {
		// Dispatches on the ids created in setupPrimaryFilters and setupMyFilters, and unknown ids
		// are ignored. The result of the export is discarded, so a failure shows up only in the
		// log.
		if (item.mId.equals("send_qr")) {
			// Sending your own QR code requires user data. Without it, the same toast as
			// onUserDataEmpty is shown.
			if (!getDataSource().userDataPresent()) {
				Toast.makeText(this, EPLocal.getString(215), Toast.LENGTH_SHORT).show();
			}
			else {
				NorbeRaLaunchFactory.LaunchQRSendActivity(ContactListActivity.this);
			}
		}
		else if (item.mId.equals("read_qr")) {
			NorbeRaLaunchFactory.LaunchQRHistoryActivity(ContactListActivity.this, "", true);
		}
		else if (item.mId.equals("add_contact")) {
			NorbeRaLaunchFactory.LaunchContactActivity(ContactListActivity.this, "new");
		}
		else if (item.mId.equals("my_contact_info")) {
			// The user's own card is opened with contact id "0", while add_contact passes "new".
			NorbeRaLaunchFactory.LaunchContactActivity(ContactListActivity.this, "0");
		}
		else if (item.mId.equals("export_contact_info")) {
			EmailNotes();
		}
	}

	@Override
	protected String getTableName() { return ""; }

	@Override
	protected String getActivityTitle() { return EPLocal.getString(17); }

	@Override
	protected View getAdditionalViews() {
		// The notice text is centered, padded and shown on a light gray background. It is tagged
		// "login" and wired to onClick, so tapping it starts login.
		TextView disabledTextView = new TextView(getBaseContext());
		disabledTextView.setGravity(Gravity.CENTER);
		disabledTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		disabledTextView.setPaddingRelative(EPUtility.DP(40.0f), 0, EPUtility.DP(40.0f), 0);
		disabledTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		disabledTextView.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
		disabledTextView.setTextColor(Color.DKGRAY);
		disabledTextView.setTag("login");
		disabledTextView.setClickable(true);
		disabledTextView.setOnClickListener(this);
		String disabledText = EPLocal.getString(513) + "\n\n";
		disabledTextView.setText(disabledText + EPLocal.getString(525));

		// The 50 dp top padding leaves that strip above the notice uncovered.
		disabledView = new FrameLayout(getBaseContext());
		disabledView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		disabledView.setPaddingRelative(0, EPUtility.DP(50.0f), 0, 0);
		disabledView.addView(disabledTextView);

		// Visibility is set at once, so the overlay is correct even before the first onResume.
		setDisabledVisibility();

		return disabledView;
	}
}
