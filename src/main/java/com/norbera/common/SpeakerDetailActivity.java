/*
 * Shows the detail screen for one person from the speakers or members table. It reads the person's
 * id, table, title and search term from the launch extras and loads the record. It then lays out a
 * single list: a like/email handout row, a title card, an action button row and a description,
 * then optional session and media sections, each starting with a banner row. Row positions come
 * from the numSessions and numMedia counts, so the item-view, click and long-click handlers must
 * all use the same offsets. Button, like, note and filter state is read from and written to the
 * shared user profile, and the list adapter is refreshed after each change.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesDetailButtonsView;
import com.norbera.common.Defines.DefinesHandoutView;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesSpeakerDetailView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.SessionItemView;

import java.util.ArrayList;

/**
 * Acts as the handler for its own list, handout, image and detail-button views, so every callback
 * in this class runs against the fields set up in BeforeActivityCreated.
 */
public class SpeakerDetailActivity extends BaseDetailActivity implements DefinesListView.DefinesListViewHandler, DefinesHandoutView.DefinesHandoutViewHandler, DefinesImageView.DefinesImageViewHandler, LaunchInterface, DefinesDetailButtonsView.DefinesDetailButtonsViewHandler
{
	protected static final String TAG = "SpeakerDetailActivity";

	protected AgendaTable agendaTable = null;
	protected SpeakerTable speakerTable = null;
	protected MediaTable mediaTable = null;

	protected SpeakerData speakerData = new SpeakerData();

	protected ArrayList<TableData> sessionDataList = new ArrayList<TableData>();
	protected ArrayList<TableData> mediaDataList = new ArrayList<TableData>();
	/**
	 * Row counts for the two trailing sections; when a section has items, its count is one more
	 * than the number of items because it includes the banner row, and it is zero when the section
	 * is empty.
	 */
	protected int numMedia = 0;
	protected int numSessions = 0;
	protected String mSpeakerId = "";
	protected String url = "";
    protected String email = "";
	/**
	 * Chooses the source table and the profile category used for likes and notes;
	 * BeforeActivityCreated sets it to "speakers" when the launch extras give no table.
	 */
	protected String mTableName = "speakers";
	protected String activityTitle = "";

	/**
	 * Caps how many linked sessions are fetched, and also how many placeholder media objects are
	 * created.
	 */
	protected final static int MAX_NUM_SPEAKER_SESSIONS = 30;

	protected DefinesListView definesListView = null;
	protected BaseAdapter listViewAdapter = null;
	protected DefinesSpeakerDetailView titleView;
	protected DefinesHandoutView handoutView = null;
	protected DefinesDescriptionView descriptionView = null;
	
	
	/**
	 * Checks the conditions in order and returns false at the first one that fails: the person has
	 * a linked user id that is not the current user, the chat widget is not set to "false", that
	 * user is not hidden, that user is not blocked, and the current user does not have both a
	 * blank first name and a blank last name.
	 */
	protected boolean showMessageHandout()
	{
		UserProfile up = App.data().getUserProfile();
		String upUserId = speakerData.GetUpId();
		if (upUserId == null || upUserId.equals("") || upUserId.equals(up.GetMyId())) return false;

		if(App.data().getDefine("EP_WIDGET_CHAT").equals("false"))
		{
			return false;
		}
		
		// check the state
		UserData upUserData = new UserData();
		// The hidden-state check only runs when the profile can resolve the id; for an unknown id
		// the code goes straight on to the block check.
		if (up.GetUserDataFromId(upUserId, upUserData))
		{
			if (upUserData.GetState().equals("hide")) return false;
		}

		if (UserProfileHelper.isUserBlocked(up, upUserId)) return false;

		// in the case that current user has blank name (and therefore should not be able to give out the message)...
		UserData myUserData = new UserData();
		if (up.GetUserDataFromId(up.GetMyId(), myUserData))
		{
			if (myUserData.GetFirst().length() == 0 && myUserData.GetLast().length() == 0) return false;
		}

		return true;

	}

	/**
	 * Returns false in this class, so the profile button is offered only when a subclass overrides
	 * this method, and even then only when the message button is not shown.
	 */
	protected boolean showProfile()
	{
		return false;
	}

	@Override
	protected DefinesView SetHandler(DefinesView bodyView)
	{
		// Uses the supplied body view as the list and makes this activity its data and click
		// handler, then puts it in a vertical layout under the title header.
		definesListView = (DefinesListView)bodyView;
		definesListView.SetSeparator(false);
		definesListView.SetHandler(this);

		DefinesLinearView bodyDefinesView = new DefinesLinearView(false);
		bodyDefinesView.SetWidthWrap(false);
		
		// set up activity specific title bar
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this,isRoot());

		// A blank incoming title is replaced with the configured "Speakers" or "Members" activity
		// title, chosen by table. A title passed in the launch extras is kept as it is.
		if(activityTitle != null && activityTitle.equals("") && mTableName.equals("speakers"))
		{
			this.activityTitle = App.data().defines().getActivityTitle("Speakers");
		}
		else if(activityTitle.equals("") && mTableName.equals("members"))
		{
			this.activityTitle = App.data().defines().getActivityTitle("Members");
		}
		else
		{
			mDefinesTitleButtonHeaderView.SetTitle("");
		}
		
		mDefinesTitleButtonHeaderView.SetTitle(this.activityTitle);

		// content area
		bodyDefinesView.AddDefinesView(mDefinesTitleButtonHeaderView);			// set the root level view
		bodyDefinesView.AddDefinesView(definesListView);
		return bodyDefinesView;
	}

	/**
	 * Creates a new title view each time it is called and also stores it in titleView; a subclass
	 * can override it to supply a different title layout.
	 */
	protected DefinesSpeakerDetailView getTitleView()
	{
		this.titleView = new DefinesSpeakerDetailView();
		return titleView;
	}

	@Override
	protected String GetTable()
	{
		return mTableName;
	}

	@Override
	protected String GetUid()
	{
		return mSpeakerId;
	}

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		// Reset here because the session count below is taken from what the table lookup puts into
		// this list.
		sessionDataList = new ArrayList<TableData>();
		try
		{
			// A missing extras bundle or key throws inside the try block; the exception is only
			// logged, and setup goes on with the default id and table values.
			Bundle bundle = getIntent().getExtras();
			mSpeakerId = bundle.getString("tid");
			if (bundle.getString("title") != null)
			{
				this.activityTitle = bundle.getString("title");
			}
			if (bundle.getString("table") != null)
			{
				this.mTableName = bundle.getString("table");
			}
			else
			{
				this.mTableName = "speakers";
			}
			if (bundle.getString("searchterm") != null)
			{
				searchTerm = bundle.getString("searchterm");
			}
		}
		catch (Exception ex)
		{
			LogUtil.e(TAG, "BeforeActivityCreated: " + ex.getLocalizedMessage());
		}

		// Pre-create objects for the list
		for (int i = 0; i < MAX_NUM_SPEAKER_SESSIONS; i++)
		{
			mediaDataList.add(new MediaData());
		}

		mediaTable = (MediaTable)App.data().getTable("media");
		agendaTable = (AgendaTable)App.data().getTable("agenda");
		speakerTable = (SpeakerTable)App.data().getTable(mTableName);
		// finish() only schedules the close. The rest of this method still runs, using the empty
		// speakerData, and the method still returns true.
		if (!speakerTable.GetTableData(mSpeakerId, speakerData, true))
		{
			Toast.makeText(SpeakerDetailActivity.this, "Invalid Speaker", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		url = speakerData.GetURL();
        email = speakerData.GetEmail();
        
        titleView = this.getTitleView();
        titleView.SetActivity(this);
        titleView.setStoreImages(false);
        titleView.SetDefaultIconImage("default_speaker");
        titleView.SetIconImage(speakerData.GetImage());
        
        // Color.parseColor throws on a colour string it cannot parse. The rounded-corner
        // background is used only when the configured background is not plain white.
        int bgColourInt = Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR);
        if (bgColourInt != Color.WHITE)
        {
        	titleView.SetBgImg("default_roundedcornerbg");
        }
        titleView.SetBackgroundBack();
        titleView.SetTitle(speakerData.GetName());
        titleView.SetFirstName(speakerData.GetFirstName());
        titleView.SetLastName(speakerData.GetLastName());
        titleView.SetSubTitle(speakerData.GetTitle());
        titleView.SetOrg(speakerData.GetOrg());
        
        descriptionView = new DefinesDescriptionView(mTableName,mSpeakerId,this);
        descriptionView.SetSearchTerm(searchTerm);
        descriptionView.SetDescription(speakerData.GetDescription());


        // Get list of associated sessions
        // iterate through the individual sessions
        if (mTableName.equals("speakers"))
        {
            AgendaTable agendaTable = (AgendaTable)App.data().getTable("agenda");
	        for (int i=0; i<MAX_NUM_SPEAKER_SESSIONS; i++)
	        {
	            sessionDataList.add(new AgendaData());
	        }
	        // For example, three sessions found give numSessions = 4: a banner at row 4 and
	        // sessions at rows 5 to 7, which map to list indexes 0 to 2 through position - 5.
	        numSessions = agendaTable.GetItemFromId(0, MAX_NUM_SPEAKER_SESSIONS, "personid", speakerData.GetId(), sessionDataList);
	        if (numSessions > 0) numSessions += 1;		// increment by one to cater to session title item
        }
        String mediaIds = speakerData.GetMedia();
        MediaTable videoTable = (MediaTable)App.data().getTable("media");
        // The media ids stored on the person are resolved in their stored order into the
        // placeholder list; two items found give numMedia = 3.
        numMedia = videoTable.GetListFromOrderedIds(mediaIds, mediaDataList, false);
        if (numMedia > 0) numMedia += 1;		  // increment by one to cater to title item
        
        // This lookup adds the date, start and session-number arguments. Its return value is not
        // kept, so numSessions still holds the count from the earlier lookup.
        agendaTable.GetItemFromId(0, MAX_NUM_SPEAKER_SESSIONS, "personid", speakerData.GetId(), sessionDataList, "date", "start", "sessnum");
		return true;
	}

	// code that needs to execute after GetView is called and the view is available
	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		return true;
	}

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
        // Rows 0 to 3 are fixed; sessions and media follow. With numSessions = 4 and numMedia = 3,
        // rows 4 to 7 are the sessions section and rows 8 to 10 are the media section.
        Context context = getBaseContext();

        // DEFINES HANDOUT
        if (position == 0)
        {
        	handoutView = new DefinesHandoutView(this);
            handoutView.setPaddingRelative(0, 0, 0, EPUtility.DP(10));

            // The like button starts selected (1) when the profile already holds a like for this
            // person, and unselected (0) otherwise. When likes are hidden by configuration, the
            // button is left out entirely.
            if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS)
            {
	            if (LikeExists(mSpeakerId))
	            {
	                handoutView.AddLike(true, 1);
	            }
	            else
	            {
	                handoutView.AddLike(true, 0);
	            }
            }

            //If available, add email handout
            if (email != null && !email.equals(""))
            {
                handoutView.AddEmail(true);
            }

            return handoutView.BuildView(context);
        }

        // DEFINES TITLE VIEW
        else if (position == 1) return titleView.BuildView(context);
       
        // DEFINES BUTTONS VIEW
        else if (position == (1 + 1))
        {
        	// These three lists run in parallel: each button adds an image, a name and an initial
        	// selected state at the same index. Their order sets the order of the buttons on
        	// screen.
        	ArrayList<String> imagesArrayList = new ArrayList<String>();
            ArrayList<String> buttonsArrayList = new ArrayList<String>();
            ArrayList<Integer> selectedArrayList = new ArrayList<Integer>();


            if (url != null && !url.equals(""))
            {
                imagesArrayList.add("btn-website");
                buttonsArrayList.add("url");
                selectedArrayList.add(0);
            }

            if (showMessageHandout())
            {
                imagesArrayList.add("btn-message");
                buttonsArrayList.add("message");
                selectedArrayList.add(0);
            }
            else if (showProfile())
            {
                imagesArrayList.add("btn-profile-sel");
                buttonsArrayList.add("profile");
                selectedArrayList.add(0);
            }

            if (!App.data().defines().EP_HIDE_ALL_NOTE_HANDOUTS)
            {
	            imagesArrayList.add("btn-notes");
	            buttonsArrayList.add("notes");
	            String noteText = NoteGet(mSpeakerId);
	            // The notes button is shown as selected only when a non-empty note is already
	            // stored for this person.
	            if (noteText != null && !noteText.equals(""))
	            {
	            	selectedArrayList.add(1);
	            }
	            else
	            {
	            	selectedArrayList.add(0);
	            }
            }
            

            DefinesDetailButtonsView buttonsView = null;
            String bannerColor = App.data().getDefine("BANNER_COLOR");
            
            // A banner colour configured without a leading "#" gets one added, so that a bare hex
            // value is turned into colour notation.
            if(!bannerColor.contains("#"))
            {
            	bannerColor = "#" + bannerColor;
            }
            buttonsView = new DefinesDetailButtonsView(this, bannerColor);

            buttonsView.SetImageArray(imagesArrayList, buttonsArrayList, selectedArrayList);
            View calView = buttonsView.BuildView(this);
            calView.setPadding(0, EPUtility.DP(20), 0, 0);
            return calView;
        }

        //  DESCRIPTION
        else if (position == (1 + 1 + 1))
        {
            View itemView = descriptionView.BuildNewView(context);
            itemView.setPadding(0, EPUtility.DP(15), 0, 0);
            return itemView;
        }

        // Associated Sessions
        else if (position >= 4 && position < numSessions + 4)
        {
	        // The first row of the section is the localized "sessions" banner; rows after it are
	        // shifted back by five to index into sessionDataList.
	        if (position-4 == 0)
	        {
                return NorbeRaViewFactory.CreateIconBannerCellView(context, null,  EPUtility.CaptionOverride("EP_CAPTION_SESSIONS", EPLocal.getString(107)), "", true);
	        }

	        AgendaData agendaData = (AgendaData)sessionDataList.get(position-5);
	        return SessionItemView.getView(this, convertView, null, agendaData, false, null);
        }

        // Associated Media
        else if (position >= 4+numSessions && position < (4+numSessions+numMedia))
        {
	        if (position-(4+numSessions) == 0)
	        {
                return NorbeRaViewFactory.CreateIconBannerCellView(context, null,  App.data().defines().getActivityTitle("Media"), "", true);
	        }

	        // Media rows are shifted back by 4 + numSessions + 1 to skip the fixed rows, the
	        // sessions section and the media banner. With numSessions = 4, row 9 maps to media
	        // index 0.
	        String mediaItemId = mediaDataList.get(position-(4+numSessions+1)).GetId();
	        boolean hasNotes = App.data().getUserProfile().ItemExists("media", "note", mediaItemId);
	        boolean hasLikes = App.data().getUserProfile().ItemExists("media", "like", mediaItemId);
	        MediaData data = (MediaData)mediaDataList.get(position-(4+numSessions+1));
 	        return NorbeRaViewFactory.CreateMediaCell(this, data, true, hasLikes, hasNotes, this);
        }
		// Positions outside every section get no view.
		return null;
	}


	@Override
	public BaseAdapter GetListViewAdapter()
	{
		// Created lazily on first request; Redraw and the long-click handler call listViewAdapter
		// directly and so rely on this having run first.
		if (listViewAdapter == null)
		{
			listViewAdapter = new CustomViewAdapter(this);
		}
		return listViewAdapter;
	}

	@Override
	public int NumDefinesListViewItems()
	{
		// Four fixed rows plus both section counts, which already include their banner rows.
		// Nothing beyond this count is requested.
		return 4+numSessions+numMedia;			//define handout view, title view, title button view, description view
	}

	@Override
	public void DefinesListViewOnItemClick(View selectedView, int position)
	{
		// The range starts at 5, which leaves out the sessions banner at row 4. Session rows open
		// the agenda detail screen for the selected session.
		if (position >= (5) && position < (4+numSessions))
		{
	        if (position-4 != 0)
	        {
	        	String id = sessionDataList.get(position-(5)).GetId();
	        	NorbeRaLaunchFactory.LaunchDetailActivity(this, "agenda", id, null);
	        }
		}
		else if (position >= (5)+numSessions && position < (5+numSessions+numMedia))
		{
	        if (position-4-numSessions != 0)
	        {
	        	// The person's id is set as a launch code only for the media launch and then
	        	// cleared, so it is not carried over to later launches.
	        	NorbeRaLaunchFactory.SetLaunchHashCodes("CURRENTID", mSpeakerId);
	        	NorbeRaLaunchFactory.LaunchMediaItem(this, (MediaData)mediaDataList.get(position-4-numSessions-1));
	        	NorbeRaLaunchFactory.ClearLaunchHashCodes();
	        }
		}
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View selectedView, int position)
	{
		if (position >= (5) && position < (4+numSessions))
		{
	        if (position-4 != 0)
	        {
	        	// When the schedule button is hidden, the press is consumed and nothing is toggled
	        	// or redrawn.
	        	if(App.data().getDefine("EP_HIDE_SCHEDULE_BUTTON").equals("true"))
	        	{
	        		return true;
	        	}
	        	AgendaData agendaData = (AgendaData)sessionDataList.get(position-(5));
	        	// A session with a date is toggled in the personal schedule. A session without a
	        	// date is toggled as an agenda like in the user profile.
	        	if (agendaData.GetDate().length() > 0)
	        	{
	        		if (SessionDetailActivity.ScheduleSessionExists(agendaData.GetId()))
	        		{
	        			SessionDetailActivity.ScheduleSessionRemove(agendaData.GetId());
	        		}
	        		else
	        		{
	        			SessionDetailActivity.ScheduleSessionAdd(agendaData.GetId());
	        		}
	        	}
	        	// 	item does not have a date and so should be stored into the "like" table
	        	else
	        	{
	        		if(App.data().getUserProfile().ItemExists("agenda", "like", agendaData.GetId()))
	        		{
	        			App.data().getUserProfile().Remove("agenda", "like", agendaData.GetId());
	        		}
	        		else
	        		{
	        			App.data().getUserProfile().Add("agenda", "like", agendaData.GetId(), "0","store", agendaData.GetId());
	        		}
	        	}
	        }
		}

		else if (position >= (5)+numSessions && position < (5+numSessions+numMedia))
		{
	        if (position-4-numSessions != 0)
	        {
	        	if(App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS").equals("true"))
	        	{
	        		return true;
	        	}
	        	String mediaId = mediaDataList.get(position-(4+numSessions+1)).GetId();
	        	MediaTable videoTable = (MediaTable)App.data().getTable("media");
	        	MediaData videoData = new MediaData(); 
	        	// PDF and xpub media cannot be liked this way; a long press on them is consumed
	        	// and nothing changes. If the media record cannot be found, the like is still
	        	// toggled.
	        	if(videoTable.GetTableData(mediaId, videoData))
	        	{
	        		String type = videoData.GetType();
	        		if(type.equals("xpub") || type.equals("pdf"))
	        		{
	        			return true;
	        		}
	        	}
	        	
	        	if(App.data().getUserProfile().ItemExists("media", "like", mediaId))
	        	{
	        		App.data().getUserProfile().Remove("media", "like", mediaId);
	        	}
	        	else
	        	{
	        		App.data().getUserProfile().Add("media", "like", mediaId, "0","store", mediaId);
	        	}
	        }
		}
		
		// Redraws the rows so that schedule and like markers show the new state; it also runs for
		// long presses that toggled nothing.
		listViewAdapter.notifyDataSetChanged();
		return true;
	}



	//==================================
	// LAUNCH
	//==================================
	@Override
	public boolean Launch(String val)
	{
		return NorbeRaLaunchFactory.LaunchURN(this, val);
	}

	@Override
	public void Close()
	{
		finish();			//close or go back
	}

	@Override
	public void Redraw(String id)
	{
		listViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void executeOnUIThread(Runnable runnable)
	{
		runOnUiThread(runnable);
	}

    public void onContentLoadFinished(WebView webView, String id)
    {
    }

	public void onDefinesImageViewUpdateFailed(String imgId)
    {
    }

    public void onDefinesImageViewUpdate(String imgId)
    {
		GetListViewAdapter().notifyDataSetChanged();
    }

	@Override
	public int onHandoutButtonClick(String buttonName, int buttonId , int val)
	{
		int result = 0;

		if (buttonName.equals("notes"))
		{
		    NorbeRaLaunchFactory.LaunchNotesActivity(this, mTableName, "note", mSpeakerId);
		}
		else if (buttonName.equals("url"))
		{
            NorbeRaLaunchFactory.LaunchExternalWebActivity(this, url);
		}
		else if (buttonName.equals("email"))
		{
			// When global email rerouting is on, the mail goes to the configured global address
			// instead of the person's own, with the person's full name added only when both the
			// first and last names are non-empty.
			if (App.data().getDefine("REROUTE_GLOBAL_EMAILS_ENABLED").equals("true"))
			{
				String firstName = speakerData.GetFirstName();
				String lastName = speakerData.GetLastName();
				
				if (firstName.equals("") || lastName.equals(""))
				{
					LogUtil.i(TAG, "Either the speaker first or the last name is not defined");
					NorbeRaLaunchFactory.LaunchEmailActivity(this, App.data().getDefine("GLOBAL_EMAIL_ADDRESS"), "", "");
				}
				else
				{
					NorbeRaLaunchFactory.LaunchEmailActivity(this, App.data().getDefine("GLOBAL_EMAIL_ADDRESS"), firstName + " " + lastName, "");
				}
			}
			else
			{
				NorbeRaLaunchFactory.LaunchEmailActivity(this, email, "", "");
			}
		}
		else if (buttonName.equals("like"))
            result = OnHandoutButtonClickLike(buttonId);
		else if (buttonName.equals("message"))
		{
            result = OnHandoutButtonClickMessage();
		}
		else if (buttonName.equals("profile"))
		{
			NorbeRaLaunchFactory.LaunchURN(this, "urn:norbera:all:user:profile:");
		}

		return result;
	}

	/**
	 * buttonId 0 means the like is currently off, so it is added and 1 is returned; any other id
	 * removes the like and returns 0. The like or unlike operation is launched only when the
	 * profile change succeeds.
	 */
	public int OnHandoutButtonClickLike(int buttonId)
	{
        if (buttonId == 0)
        {
            if (LikeAdd(mSpeakerId))
            {
                NorbeRaLaunchFactory.LaunchLikeOperation(this, mSpeakerId);
            }
        	return 1;
        }
        else
        {
            if (LikeRemove(mSpeakerId))
            {
                NorbeRaLaunchFactory.LaunchUnLikeOperation(this, mSpeakerId);
            }
    	    return 0;
        }
	}

	private int OnHandoutButtonClickMessage()
	{
		// current user hidden state
		UserProfile up = App.data().getUserProfile();
		UserData myUserData = new UserData();
		// A hidden current user is told to turn visibility on and cannot start a chat; if the user
		// record cannot be resolved, this check is skipped.
		if (up.GetUserDataFromId(up.GetMyId(), myUserData))
		{
			boolean isVisible = (myUserData.GetState().equals("hide")) ? false : true;
			if (!isVisible)
			{
				String txt = "You are currently invisible. In order to message other users, toggle visible to ON in your profile settings.";
				Toast.makeText(SpeakerDetailActivity.this, txt, Toast.LENGTH_LONG).show();
				return 0;
			}
		}

		// login if needed
		if (!up.IsLoggedIn()) NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
		// IsLoggedIn is checked again after the login page is launched, so messaging opens on this
		// tap only if the user is already logged in at that point.
		if (up.IsLoggedIn()) NorbeRaLaunchFactory.LaunchPrivateMessaging(this, speakerData.GetUpId(), speakerData.GetFirstName(), speakerData.GetLastName());
		// open private messaging to this attendee
		return 0;
	}

    // For detail buttons
    public int onDetailButtonClick(String buttonName, int buttonId)
    {
        // The detail button row shares the handout dispatch, always passing 0 as the extra value.
        return onHandoutButtonClick(buttonName, buttonId , 0);
    }

	@Override
	public void PostMessage(String txt)
	{
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
		// Refreshes the rows so that note and like changes made on other screens are shown on
		// return.
		GetListViewAdapter().notifyDataSetChanged();
        if ((mTableName.equals("speakers") && (App.data().defines().EP_ENABLE_SPEAKERS_FILTERING)) ||
                (mTableName.equals("members") && (App.data().defines().EP_ENABLE_MEMBERS_FILTERING   )))
        {
            // The filter icon is plain only when both the person selector metaid1 and the agenda
            // selector metaid2 are empty; otherwise the filter-on icon is shown. This applies only
            // when filtering is enabled for the current table.
            if(speakerTable.GetSelectorValue("metaid1").equals("") && agendaTable.GetSelectorValue("metaid2").equals(""))
            {
            	if(mDefinesTitleButtonHeaderView != null)
            	{
            		mDefinesTitleButtonHeaderView.SetImg("menuab_filter_b_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
            	}
            }
            else
            {
            	if(mDefinesTitleButtonHeaderView != null)
            	{
            		mDefinesTitleButtonHeaderView.SetImg("menuab_filteron_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
            	}
            }
        }

	}



	//==================================
	// NOTES, LIKES, EXISTS
	//==================================
    public String NoteGet(String uid)
    {
    	// Notes are stored under the current table name, so a speaker note and a member note with
    	// the same id are kept apart; an empty string is returned when no note exists.
    	UserProfileItem item = App.data().getUserProfile().GetItem(mTableName, "note", uid);
        if (item != null)
        {
            return item.GetVal();
        }
        return "";
    }

    public boolean LikeAdd(String uid)
    {
    	// Likes are also stored under the current table name; the id is used both as the item key
    	// and as the stored value.
    	return App.data().getUserProfile().Add(mTableName, "like", uid, "0", "store", uid);
    }

    public boolean LikeRemove(String uid)
    {
    	return App.data().getUserProfile().Remove(mTableName, "like", uid);
    }

    public boolean LikeExists(String uid)
    {
    	return App.data().getUserProfile().ItemExists(mTableName, "like", uid);
    }
}
