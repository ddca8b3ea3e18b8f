package com.norbera.common;

import com.norbera.common.Defines.DefinesAttendeeDetailView;
import com.norbera.common.Defines.DefinesSpeakerDetailView;

public class AttendeeDetailActivity extends SpeakerDetailActivity {
	private static final String TAG = "AttendeeDetailActivity";

	@Override
	protected DefinesSpeakerDetailView getTitleView() {
		titleView = new DefinesAttendeeDetailView();
		return titleView;
	}

	/**
	 * Shows the profile editor only when this attendee is the logged-in user.
	 */
	@Override
	protected boolean showProfile()
	{
		if(App.data().getDefine("EP_USER_PROFILE_EDIT").equals("true"))
		{
			//if this attendee's URN = the current logged in attendee URN then
			// we should show the edit screen
			UserProfile profile = App.data().getUserProfile();

			String urn = speakerData.GetUpId();
			if(urn != null && urn.length() > 0)
			{
				if(profile.IsLoggedIn() && urn.equals(profile.GetMyId()))
				{
					return true;
				}
			}
		}
		return false;
	}

}
