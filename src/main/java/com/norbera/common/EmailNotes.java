/*
 * Gathers the user's stored likes, notes and scanned contacts from the user profile and renders
 * them either as an HTML email report or as JSON text. email() clears the per-category lists and
 * refills them through UserProfile.GetLikesAndNotes. It then walks the categories in a fixed order
 * (sessions, speakers, members, exhibitors, journal, slides, contacts), pushing headers, rows and
 * columns into the shared Email builder, whose text GetEmail returns. The JSON builders map each
 * table name to the field types to export and pass that map to BuildTableJSONWithIdList, which
 * writes one dictionary per table keyed by item id; the "contact" table goes to BuildContactsJSON
 * instead. BuildURN composes a page URL and wraps it with the conference id and, for logged-in
 * users, credential placeholders.
 */
package com.norbera.common;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Journal.JournalManager;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailNotes {

	String uid = "";
	/**
	 * The single builder that email() writes into and GetEmail reads back, so GetEmail reflects
	 * whatever the last email() call produced.
	 */
	Email email = new Email();

	/**
	 * Set only when the layout has a "Journal" tab; it gates the whole journal section in email().
	 */
	private boolean toggleJournal;

	private String sessionsTitle;
	private String speakersTitle;
	private String exhibitorsTitle;
	private String slidesTitle;
	private String contactsTitle;
	private String membersTitle;
	private String journalTitle;

	/**
	 * Parallel lists: for each category, GetLikesAndNotes fills the id, like and note lists
	 * together, and email() reads them with the same index i, so entry i of each belongs to one
	 * item. Like entries may be null, meaning no like.
	 */
	private ArrayList<String> sessionList;
	private ArrayList<String> sessionLikeList;
	private ArrayList<String> sessionNoteList;
	private ArrayList<String> speakerList;
	private ArrayList<String> speakerLikeList;
	private ArrayList<String> speakerNoteList;
	private ArrayList<String> memberList;
	private ArrayList<String> memberLikeList;
	private ArrayList<String> memberNoteList;
	private ArrayList<String> exhibitorList;
	private ArrayList<String> exhibitorLikeList;
	private ArrayList<String> exhibitorNoteList;
	private ArrayList<String> slidesList;
	private ArrayList<String> slidesLikeList;
	private ArrayList<String> slidesNoteList;
	/**
	 * One entry per slide, holding a comma-separated list of note indices or null; it is filled
	 * only for media.
	 */
	private ArrayList<String> slidesIndexList;

	/**
	 * Titles start as localized strings and are then overridden in order: the sessions caption
	 * override, then layout tab titles for sessions, contacts and journal, then activity titles
	 * for slides, members, exhibitors and speakers.
	 */
	public EmailNotes() {
		toggleJournal = false;

		sessionsTitle   = EPLocal.getString(107);
		speakersTitle   = EPLocal.getString(115);
		exhibitorsTitle = EPLocal.getString(45);
		slidesTitle     = EPLocal.getString(59);
		contactsTitle   = EPLocal.getString(17);
		membersTitle    = EPLocal.getString(60);
		journalTitle 	= EPLocal.getString(333);

		sessionList = new ArrayList<String>();
		sessionLikeList = new ArrayList<String>();
		sessionNoteList = new ArrayList<String>();
		speakerList = new ArrayList<String>();
		speakerLikeList = new ArrayList<String>();
		speakerNoteList = new ArrayList<String>();
		memberList = new ArrayList<String>();
		memberLikeList = new ArrayList<String>();
		memberNoteList = new ArrayList<String>();
		exhibitorList = new ArrayList<String>();
		exhibitorLikeList = new ArrayList<String>();
		exhibitorNoteList = new ArrayList<String>();
		slidesList = new ArrayList<String>();
		slidesLikeList = new ArrayList<String>();
		slidesNoteList = new ArrayList<String>();
		slidesIndexList = new ArrayList<String>();

		// Runs before the layout loop, so an "AgendaCategories" tab title still wins over this
		// override.
		sessionsTitle = EPUtility.CaptionOverride("EP_CAPTION_SESSIONS", sessionsTitle);

		// titles from the tab layout take precedence
		DefinesLayout layout = App.data().GetDefinesLayout();
		// If several tabs share one activity name, the title of the last matching tab wins because
		// each match overwrites the field.
		int cnt = layout.GetNumLayoutItems();
		for (int i = 0; i < cnt; i++) {
			String tab = layout.GetLayoutActivity(i);
			if (tab.equals("AgendaCategories")) {
				sessionsTitle = layout.GetLayoutTitle(i);
			} else if (tab.equals("Contacts")) {
				contactsTitle = layout.GetLayoutTitle(i);
			} else if (tab.equals("Journal")) {
				toggleJournal = true;
				journalTitle = layout.GetLayoutTitle(i);
			}
		}

		// These four assignments are unconditional, so the localized defaults set at the top of
		// the constructor never survive for slides, members, exhibitors or speakers.
		slidesTitle      = App.data().defines().getActivityTitle("Media");
		membersTitle     = App.data().defines().getActivityTitle("Members");
		exhibitorsTitle  = App.data().defines().getActivityTitle("Expo");
		speakersTitle    = App.data().defines().getActivityTitle("Speakers");

	}

	// ============================== NOTE ==============================

	public void email() {
		int size, i;
		boolean like;
		String val;
		String name, title, speakers, note, url, image, emailAddr, phone;

		// The lists are instance fields reused across calls, so they must be emptied first;
		// otherwise a second email() would append every item again and the parallel indices would
		// still line up but report duplicates.
		sessionList.clear();
		sessionLikeList.clear();
		sessionNoteList.clear();
		speakerList.clear();
		speakerLikeList.clear();
		speakerNoteList.clear();
		memberList.clear();
		memberLikeList.clear();
		memberNoteList.clear();
		exhibitorList.clear();
		exhibitorLikeList.clear();
		exhibitorNoteList.clear();
		slidesList.clear();
		slidesLikeList.clear();
		slidesNoteList.clear();
		slidesIndexList.clear();

		UserProfile profile = App.data().getUserProfile();
		// Only the media call passes an index list; the other categories pass null because their
		// notes use the single index "0".
		profile.GetLikesAndNotes("agenda",     sessionList,  sessionLikeList,  sessionNoteList,  null);
		profile.GetLikesAndNotes("speakers",   speakerList,  speakerLikeList,  speakerNoteList,  null);
		profile.GetLikesAndNotes("members",    memberList,   memberLikeList,   memberNoteList,   null);
		profile.GetLikesAndNotes("exhibitors", exhibitorList,exhibitorLikeList,exhibitorNoteList,null);
		profile.GetLikesAndNotes("media",      slidesList ,  slidesLikeList ,  slidesNoteList , slidesIndexList);

		LogUtil.i("EmailNotesActivity","Session   Notes: " + sessionList.size());
		LogUtil.i("EmailNotesActivity","Speaker   Notes: " + speakerList.size());
		LogUtil.i("EmailNotesActivity","Member    Notes: " + memberList.size());
		LogUtil.i("EmailNotesActivity","Exhibitor Notes: " + exhibitorList.size());
		LogUtil.i("EmailNotesActivity","Slide     Notes: " + slidesList.size());
		// Reads slidesIndexList by the size of slidesList, relying on GetLikesAndNotes having
		// filled both to the same length.
		for (int k = 0; k < slidesList.size(); k++) {
			LogUtil.i("EmailNotesActivity","Slide     Index: " + slidesIndexList.get(k));
		}

		email.InitEmail(App.data().getDefine("EP_EMAIL_REPORT_TITLE") + ": ");

		// Each section is emitted only when its list is non-empty, so a category with no likes or
		// notes produces no table at all.
		if (sessionList.size() > 0) {
			email.InitTable(sessionsTitle);
			size = sessionList.size();
			for (i = 0; i < size; i++) {
				// Non-slide notes are fetched with index "0", the single-note slot; slides instead
				// pass each of their stored page indices.
				note = NotesViewActivity.GetNote("agenda", "note", sessionList.get(i), "0");
				AgendaTable item = (AgendaTable)App.data().getTable("agenda");
				AgendaData data = new AgendaData();
				// An item whose agenda row cannot be loaded is skipped, but i still advances, so
				// the like list stays aligned with the id list.
				if (item.GetTableData(sessionList.get(i), data) == true) {
					name = data.GetTitle();
					if (sessionLikeList.get(i) != null)
						like = sessionLikeList.get(i).equals("like");
					else
						like = false;
					if (like)
						name = name + " " + "&#9733";
					int speakerCnt = data.GetNumSpeaker();
					SpeakerTable speakerTable = (SpeakerTable)App.data().getTable("speakers");
					ArrayList<SpeakerData> speakers_list = new ArrayList<>();
					// The list is pre-filled with GetNumSpeaker empty SpeakerData objects, which
					// GetListFromIds then fills from the speaker ids. The names are joined with a
					// trailing space, so speakers "Ann" and "Bo" give "Ann Bo ".
					for (int k=0; k<speakerCnt; k++)
						speakers_list.add(new SpeakerData());
					speakerTable.GetListFromIds(data.GetSpeaker(), (ArrayList) speakers_list, false);
					speakers = "";
					for (int k=0; k<speakers_list.size(); k++)
						speakers = speakers + speakers_list.get(k).GetName() + " ";
					// The header carries the title (with star if liked) and the speaker names; the
					// note goes in the row below it, escaped by Replacer.
					email.PushTableHeader(name, "", speakers);
					email.PushRow(Replacer(note));
				}
			}
			email.FinishTable();
		}

		if (speakerList.size() > 0) {
			email.InitTable(speakersTitle);
			// Prefix for the fallback contact image used when a speaker has none.
			String root = App.data().getDefine("ROOT_DOMAIN");
			size = speakerList.size();
			for (i = 0; i < size; i++) {
				val = speakerList.get(i);
				note = NotesViewActivity.GetNote("speakers", "note", val, "0");
				SpeakerTable db = (SpeakerTable)App.data().getTable("speakers");
				// A missing speakers table makes every entry skip; a speaker id not found in the
				// table skips just that entry.
				if (db == null)
					continue;
				SpeakerData data = new SpeakerData();
				if (!db.GetTableData(val, data))
					continue;
				// speaker data, name email title, etc..
				name  = "";
				// Builds "First Last"; for "Ann" and "Lee" with a like this yields "Ann Lee
				// &#9733".
				name = name + data.GetFirstName();
				name = name + " ";
				name = name + data.GetLastName();
				title = data.GetTitle();
				url   = data.GetURL();
				emailAddr = data.GetEmail();
				image = data.GetImage();
				if (image.equals(""))
					image = root + "doc/common/images/tab_contacts_sta_b.png";
				if (speakerLikeList.get(i) != null)
					like = speakerLikeList.get(i).equals("like");
				else
					like = false;
				if (like)
					name = name + " " + "&#9733";
				email.PushTableHeader(name, "", title);
				// URL and email rows appear only when the values are non-empty; the email row
				// starts with a line break and uses localized label string 35.
				if (!url.equals(""))
					email.PushRow("URL: <a href=\"" + url + "\">" + url + "</a>");
				if (!emailAddr.equals(""))
					email.PushRow("<br/>\n" + EPLocal.getString(35) + ": <a href=\"mailto:" + emailAddr + "\">" + emailAddr + "</a>");
				// The note column is opened and closed even when the note is empty, so every
				// speaker block ends with the same column structure.
				email.StartColumn();
				if (!note.equals(""))
					email.PushColumnString("<br/>" + Replacer(note));
				email.EndColumn();
			}
			email.FinishTable();
		}

		// Same layout as the speakers section, but reads the "members" table through the
		// SpeakerTable type.
		if (memberList.size() > 0) {
			email.InitTable(membersTitle);
			String root = App.data().getDefine("ROOT_DOMAIN");
			size = memberList.size();
			for (i = 0; i < size; i++) {
				val = memberList.get(i);
				note = NotesViewActivity.GetNote("members", "note", val, "0");
				SpeakerTable db = (SpeakerTable)App.data().getTable("members");
				if (db == null)
					continue;
				SpeakerData data = new SpeakerData();
				if (!db.GetTableData(val, data))
					continue;
				// member data, name email title, etc..
				name  = "";
				name = name + data.GetFirstName();
				name = name + " ";
				name = name + data.GetLastName();
				title = data.GetTitle();
				url   = data.GetURL();
				emailAddr = data.GetEmail();
				image = data.GetImage();
				if (image.equals(""))
					image = root + "doc/common/images/tab_contacts_sta_b.png";
				if (memberLikeList.get(i) != null)
					like = memberLikeList.get(i).equals("like");
				else
					like = false;
				if (like)
					name = name + " " + "&#9733";
				email.PushTableHeader(name, "", title);
				if (!url.equals(""))
					email.PushRow("URL: <a href=\"" + url + "\">" + url + "</a>");
				if (!emailAddr.equals(""))
					email.PushRow("<br/>\n" + EPLocal.getString(35) + ": <a href=\"mailto:" + emailAddr + "\">" + emailAddr + "</a>");
				email.StartColumn();
				if (!note.equals(""))
					email.PushColumnString("<br/>" + Replacer(note));
				email.EndColumn();
			}
			email.FinishTable();
		}

		if (exhibitorList.size() > 0) {
			email.InitTable(exhibitorsTitle);
			size = exhibitorList.size();
			for (i = 0; i < size; i++) {
				val = exhibitorList.get(i);
				note = NotesViewActivity.GetNote("exhibitors", "note", val, "0");
				ExhibitorTable db = (ExhibitorTable)App.data().getTable("exhibitors");
				if (db == null)
					continue;
				ExhibitorData data = new ExhibitorData();
				if (!db.GetTableData(val, data))
					continue;
				// exhibitor data, name email title, etc..
				name  = "";
				// Exhibitors have no first or last name; the title serves as the display name and
				// the header's third field stays empty.
				title = data.GetTitle();
				name  = name + title;
				url   = data.GetURL();
				emailAddr = data.GetEmail();

				if (exhibitorLikeList.get(i) != null)
					like = exhibitorLikeList.get(i).equals("like");
				else
					like = false;
				if (like)
					name = name + " " + "&#9733";
				email.PushTableHeader(name, "", "");
				if (!url.equals(""))
					email.PushRow("URL: <a href=\"" + url + "\">" + url + "</a>");
				if (!emailAddr.equals(""))
					email.PushRow("<br/>\n" + EPLocal.getString(35) + ": <a href=\"mailto:" + emailAddr + "\">" + emailAddr + "</a>");
				email.StartColumn();
				if (!note.equals(""))
					email.PushColumnString("<br/>" + Replacer(note));
				email.EndColumn();
			}
			email.FinishTable();
		}

		// Walks every volume, issue, category and article known to the JournalManager and keeps
		// only articles that are liked or carry a note. The table is started lazily on the first
		// such article, so no empty journal table is written.
		if (toggleJournal) {
			JournalManager journalManager = App.data().getJournalManager(null);
			MediaTable db = (MediaTable) App.data().getTable("mediaext");
			MediaData data = new MediaData();

			boolean firstTable = true;
			boolean tableInit = false;
			for (int volumeIdx = 0; volumeIdx < journalManager.GetNumVolumes(); volumeIdx++) {
				for (int issueIdx = 0; issueIdx < journalManager.GetNumIssues(volumeIdx); issueIdx++) {
					// One-element arrays act as out parameters that GetIssue fills.
					String[] issueTitle = new String[1];
					String[] caption = new String[1];
					String[] date = new String[1];
					boolean issueExists = false;
					// An issue that GetIssue cannot read is skipped along with all its categories.
					if (journalManager.GetIssue(volumeIdx, issueIdx, issueTitle, caption, date)) {
						for (int categoryIdx = 0; categoryIdx < journalManager.GetNumCategories(volumeIdx, issueIdx); categoryIdx++) {
							String[] categoryTitle = new String[1];
							if (journalManager.GetCategory(volumeIdx, issueIdx, categoryIdx, categoryTitle)) {
								ArrayList<String> list = new ArrayList<>();
								// Returns the count of article ids collected into list for this
								// category title; the loop below relies on that count.
								int articleCount = journalManager.GetArticlesIdList(categoryTitle[0], volumeIdx, issueIdx, list);
								for (int articleIdx = 0; articleIdx < articleCount; articleIdx++) {
									db.GetTableData(list.get(articleIdx), data);

									// only articles that are liked or have a note
									boolean articleLiked = App.data().getUserProfile().ItemExists("mediaext", "like", list.get(articleIdx));
									String articleNote = NotesViewActivity.GetNote("mediaext", "note", list.get(articleIdx), "0");
									if (articleLiked || articleNote.length() > 0) {
										if (tableInit == false) {
											email.InitTable(journalTitle);
											tableInit = true;
										}

										// issue header once per issue
										if (!issueExists) {
											// Every issue header after the first emitted one is
											// preceded by a ruled break, so issues are visually
											// separated.
											if (firstTable == false)
												email.BreakWithLine();
											email.PushTableHeader(issueTitle[0], "", "");
											issueExists = true;
											firstTable = false;
										}

										String articleTitle = data.GetName();
										String articleCap = data.GetMetaId3();
										// Here the star is prefixed to the title, unlike the list
										// sections where it is appended.
										if (articleLiked)
											articleTitle = "&#9733" + articleTitle;
										// A non-empty caption is shown in italics above the note,
										// separated by two line breaks.
										if (articleCap.length() > 0)
											articleNote = "<i>" + articleCap + "</i>" + "<br><br>" + articleNote;
										email.PushTableHeader(articleTitle, "", articleNote);
										email.Break();
										// Each article block is closed with a break and an end of
										// column.
										email.EndColumn();
									}
								}
							}
						}
					}
					// An issue that produced at least one article gets one more EndColumn, closing
					// the block opened with its issue header.
					if (issueExists)
						email.EndColumn();
				}
			}
			// FinishTable runs only if InitTable did, keeping the start and finish calls paired.
			if (tableInit == true)
				email.FinishTable();
		}

		// Unlike the other sections, this one calls EndColumn for every slide, including slides
		// whose media row cannot be loaded.
		if (slidesList.size() > 0) {
			MediaData slide = new MediaData();
			MediaTable slideTable = (MediaTable) App.data().getTable("media");
			email.InitTable(slidesTitle);
			for (i = 0; i < slidesList.size(); i++) {
				val = slidesList.get(i);
				if (slideTable.GetTableData(val, slide) == true) {
					name = slide.GetName();
					if (slidesLikeList.get(i) != null)
						like = slidesLikeList.get(i).equals("like");
					else
						like = false;
					if (like)
						name = name + " " + "&#9733";
					String desc = slide.GetDesc();
					// Descriptions that contain a full HTML document are dropped so they are not
					// embedded in the header.
					if (desc.contains("<html>"))
						desc = "";
					email.PushTableHeader(name, "", desc);

					// A null index entry leaves the array empty, which falls back to the single
					// index "0". A stored "3,7" splits into two indices and yields two rows.
					String[] indexArray = new String[0];

					if (slidesIndexList.get(i) != null)
						indexArray = slidesIndexList.get(i).split(",");

					if (indexArray.length == 0) {
						indexArray = new String[1];
						indexArray[0] = "0";
					}

					for (int k = 0; k < indexArray.length; k++) {
						note = NotesViewActivity.GetNote("media", "note", val, indexArray[k]);
						url = "";
						title = "";
						String link = "";
						String prefix = "";
						// For "xpub" slides the index doubles as a page number: index "7" links to
						// the slide URL plus "/index.php?page=7". Any slide type other than "xpub"
						// or "pdf" gets an empty link, title and prefix.
						if (slide.GetType().equals("xpub")) {
							int current = Integer.parseInt(indexArray[k]);
							int idx = current;
							link = slide.GetURL() + "/index.php?page=" + idx;
							url = "<br>";
							prefix = "<br/>";
							title = EPLocal.getString(391) + " " + EPLocal.getString(478);
						}
						// The two type checks cannot both match, so prefix ends up as a single
						// "<br/>" for either type.
						if (slide.GetType().equals("pdf")) {
							link = slide.GetURL();
							url = "<br>";
							prefix = prefix + "<br/>";
							title = EPLocal.getString(391) + " " + EPLocal.getString(478);
						}

						// One row per stored index, each holding that index's note escaped by
						// Replacer.
						email.PushTableRow(url, link, "", title, prefix + Replacer(note), false);
					}
				}
				email.EndColumn();
			}
			email.FinishTable();
		}
		// Each contact map holds its encoded card text under "val", which MECard decodes into
		// fields.
		ArrayList<Map<String,String>> list =  new ArrayList<>();
		App.data().getUserProfile().GetContacts(list);
		size = list.size();
		if (size > 0) {
			email.InitTable(contactsTitle);
			for (i = 0; i < size; i++){
				MECard mcard = new MECard();
				mcard.Decode(list.get(i).get("val"));
				String first     = mcard.GetFirstName();
				String last      = mcard.GetLastName();
				String cTitle    = mcard.GetTitle();
				String org       = mcard.GetOrg();
				phone       = mcard.GetPhone();
				String cEmail       = mcard.GetEmail();
				url         = mcard.GetURL();
				note        = mcard.GetNote();
				name = first + " " + last;
				email.PushTableHeader(name, "","");
				// Every contact gets a name header and a contact block; one EndColumn after the
				// loop closes the section.
				email.PushTableContact(org, cTitle, cEmail, phone, url, note);
			}
			email.EndColumn();
			email.FinishTable();
		}

		// Closes the report; GetEmail returns the finished text.
		email.FinishEmail();
	}

	/**
	 * Writes a "contact" object keyed by each entry's "idx" whose value is {"val": raw card text}.
	 * Entries that MECard cannot decode are left out, and a repeated idx replaces the earlier
	 * entry. With idx "1" decodable and idx "2" not, the result is {"contact":{"1":{"val":...}}}.
	 * Returns true whenever GetContacts reports contacts, even if a JSON error was only logged.
	 */
	boolean BuildContactsJSON(JSONObject json) {

		ArrayList<Map<String, String>> list = new ArrayList<>();
		int result = App.data().getUserProfile().GetContacts(list);
		if (result > 0) {
			try {
				JSONObject dictionary = new JSONObject();
				for (int i = 0; i < list.size(); i++) {
					JSONObject obj = new JSONObject();
					MECard mecard = new MECard();
					if (mecard.Decode(list.get(i).get("val"))) {
						obj.put("val", list.get(i).get("val"));
						dictionary.put(list.get(i).get("idx"), obj);
					}
				}
				json.put("contact", dictionary);
			} catch (JSONException e) {
				LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs the "contact" branch of BuildTableJSON into a local object and logs the resulting JSON
	 * text; on success err is left untouched.
	 */
	boolean BuildContactsJSON(JSONObject json, String[] err) {

		JSONObject _json = new JSONObject();
		HashMap<String, ArrayList<String>> builderTlT = new HashMap<>();
		builderTlT.put("contact", new ArrayList<String>());
		BuildTableJSON(_json, builderTlT);
		String jsonValue = _json.toString();
		if (jsonValue != null && !jsonValue.isEmpty()) {
			LogUtil.i("EmailNotes", jsonValue);
			return true;
		}
		err[0] = "ConvertToJSON failed";
		return false;
	}

	/**
	 * Looks up the last profile item for this type, field and id, and uses it only when its oper
	 * is "store" and its val is non-empty. Notes are decoded when they are in ATIV note format.
	 * "like" and "credit" store the item id itself, "schedule" stores "true", and any other field
	 * stores the raw val: "credit" on item "A12" gives {"credit":"A12"}. Returns false for a
	 * missing item, any other oper, an empty val or a JSON error.
	 */
	boolean GetItemAndAddToDictionary(UserProfile up, JSONObject dictionary, String type, String typeVal, String itemId, String[] err) {
		ArrayList<Map<String, String>> itemList = new ArrayList<>();
		if (up.GetLastItem(type, typeVal, itemId, itemList) > 0 && itemList.get(0).get("oper").equals("store")) {
			if (itemList.get(0).get("val").isEmpty() == false) {
				try {
					if (typeVal.equals("note")) {
						String note = new String();
						if (ATIVNoteFormat.IsATIVNote(itemList.get(0).get("val")))
							note = ATIVNoteFormat.ReadNote(itemList.get(0).get("val"));
						else
							note = itemList.get(0).get("val");
						dictionary.put("note", note);
					} else {
						// like and credit store the item id, schedule stores "true"
						String value = itemId;
						if (!typeVal.equals("like") && !typeVal.equals("credit")) {
							if (typeVal.equals("schedule"))
								value = "true";
							else
								value = itemList.get(0).get("val");
						}
						dictionary.put(typeVal, value);
					}
					return true;
				} catch(JSONException e) {
					LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
					return false;
				}
			}
		} else {
			err[0] += "GetItemsOrderByIdx failed: " + err[0];
		}

		return false;
	}

	/**
	 * Gets every stored item for this type, field and id ordered by idx, and merges each non-empty
	 * stored value into a nested object under its idx key. Because an existing idx object is
	 * reused, separate calls for "note" and "like" on idx "4" combine into
	 * {"4":{"note":...,"like":...}}. A field other than note, like or current adds an idx key with
	 * no new value. Returns true whenever the lookup succeeds, even when JSON errors were only
	 * logged.
	 */
	boolean GetXpubItemAndAddToDictionary(UserProfile up, JSONObject dictionary, String type, String typeVal, String itemId, String[] err) {
		ArrayList<UserProfileItem> itemList = new ArrayList<>();
		if (up.GetItemsOrderByIdx(type, typeVal, itemId, itemList, err) == false) {
			err[0] += "GetItemsOrderByIdx failed: " + err[0];
			return false;
		}
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.get(i).GetVal().isEmpty() )
				continue;
			if (itemList.get(i).GetOper().equals("store") ) {
				try {
					JSONObject value = new JSONObject();
					if (dictionary.has(itemList.get(i).GetIdx())) {
						value = (JSONObject) dictionary.get(itemList.get(i).GetIdx());
					}
					if (typeVal.equals("note")) {
						String note = new String();
						if (ATIVNoteFormat.IsATIVNote(itemList.get(i).GetVal()))
							note = ATIVNoteFormat.ReadNote(itemList.get(i).GetVal());
						else
							note = itemList.get(i).GetVal();
						value.put("note", note);
					} else if (typeVal.equals("like")) {
						value.put("like", itemList.get(i).GetVal());
					} else if (typeVal.equals("current")) {
						value.put("current", itemList.get(i).GetVal());
					}
					dictionary.put(itemList.get(i).GetIdx(), value);
				} catch(JSONException e) {
					LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
				}
			}
		}
		return true;
	}

	boolean BuildTableJSON(JSONObject json, HashMap<String, ArrayList<String>> builder) {

		return BuildTableJSONWithIdList(json, builder, new HashMap<>());
	}

	/**
	 * Produces json[table] = {id: {field: value}} for each table in builder; tables with no stored
	 * items are omitted. A non-empty list in itemIds restricts that table to the listed ids, while
	 * a missing or empty list keeps all ids. An id whose fields all fail still gets an empty
	 * object. Always returns true.
	 */
	boolean BuildTableJSONWithIdList(JSONObject json, HashMap<String, ArrayList<String>> builder, HashMap<String, ArrayList<String>> itemIds) {

		MediaTable media = (MediaTable)App.data().getTable("media");
		// for each table build dictionary
		for (Map.Entry<String, ArrayList<String>> builderEntry : builder.entrySet()) {
			String table = builderEntry.getKey();

			// Contacts have their own layout, so the field list for "contact" is not consulted.
			if (table.equals("contact")) {
				BuildContactsJSON(json);
				continue;
			}

			ArrayList<String> ids = itemIds.get(table);
			ArrayList<String> itemList = new ArrayList<>();
			ArrayList<String> xpubIdList = new ArrayList<>();
			ArrayList<String> timestampList = new ArrayList<>();
			UserProfile up = App.data().getUserProfile();
			// Fills itemList with the distinct ids that have any of the requested field types,
			// ordered by timestamp.
			up.GetDistinctFieldArrayFromTypesOrderedByTs(table, builderEntry.getValue(), itemList, timestampList);
			if (itemList.size() > 0) {
				try {
					JSONObject dictionary = new JSONObject();
					if (table.equals("media")) {
						// Media ids are translated through the media table, and the id filter is
						// compared against these translated ids rather than the profile ids.
						media.GetIdsFromIds(itemList, xpubIdList);

						for (int i = 0; i < xpubIdList.size(); i++) {
							if (ids != null && ids.size() > 0 && !ids.contains(xpubIdList.get(i))) {
								continue;
							}
							JSONObject entry = new JSONObject();
							for (int j = 0; j < builderEntry.getValue().size(); j++) {
								String[] err = new String[1];
								if (!GetXpubItemAndAddToDictionary(up, entry, table, builderEntry.getValue().get(j), xpubIdList.get(i), err))
									LogUtil.i("EmailNotes", "GetItemAndAddToDictionary failed: " + err[0]);
							}
							dictionary.put(xpubIdList.get(i), entry);
						}
					} else {
						// for each item
						for (int i = 0; i < itemList.size(); i++) {

							if (ids != null && ids.size() >  0 && !ids.contains(itemList.get(i))) {
								continue;
							}

							JSONObject entry = new JSONObject();
							for (int j = 0; j < builderEntry.getValue().size(); j++) {
								String[] err = new String[1];
								if (!GetItemAndAddToDictionary(up, entry, table, builderEntry.getValue().get(j), itemList.get(i), err))
										LogUtil.e("EmailNotes", "GetItemAndAddToDictionary failed: " + err[0]);
							}
							dictionary.put(itemList.get(i), entry);
						}
					}
					json.put(table, dictionary);
				} catch (JSONException e) {
					LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
				}
			}
		}
		return true;
	}

	/**
	 * Exports agenda likes, notes, credits and schedule flags as JSON text into json[0]. For a
	 * liked, scheduled session "S1" this gives {"agenda":{"S1":{"like":"S1","schedule":"true"}}}.
	 */
	public boolean BuildAgendaJSON(String[] json, String[] err) {
		JSONObject _json = new JSONObject();
		HashMap<String, ArrayList<String>> builderTlT = new HashMap<>();
		ArrayList<String> values = new ArrayList<>();
		values.add("like");
		values.add("note");
		values.add("credit");
		values.add("schedule");
		builderTlT.put("agenda", values);
		if (BuildTableJSON(_json, builderTlT) == false) {
			err[0] = "ConvertToJSON failed";
			return false;
		}
		String jsonValue = _json.toString();
		if (jsonValue != null && !jsonValue.isEmpty()) {
			json[0] = jsonValue;
			LogUtil.i("EmailNotes", jsonValue);
		} else {
			err[0] = "BuildAllJSON";
			return false;
		}
		return true;
	}

	/**
	 * Exports only the "contact" object; the empty field list is enough because the contact branch
	 * ignores it.
	 */
	public boolean BuildContactsJSON(String[] json, String[] err) {
		JSONObject _json = new JSONObject();
		HashMap<String, ArrayList<String>> builderTlT = new HashMap<>();
		builderTlT.put("contact", new ArrayList<String>());
		if (BuildTableJSON(_json, builderTlT) == false) {
			err[0] = "ConvertToJSON failed";
			return false;
		}
		String jsonValue = _json.toString();
		if (jsonValue != null && !jsonValue.isEmpty()) {
			json[0] = jsonValue;
			LogUtil.i("EmailNotes", jsonValue);
		} else {
			err[0] = "BuildAllJSON";
			return false;
		}
		return true;
	}

	/**
	 * Exports the current, like and note values of one media item, filtered to guid, nested as
	 * {"media":{guid:{idx:{field:value}}}}.
	 */
	public boolean BuildXpubJSON(String guid, String[] json, String[] err)
	{
		JSONObject _json = new JSONObject();
		HashMap<String, ArrayList<String>> builderTlT = new HashMap<>();
		ArrayList<String> values = new ArrayList<>();
		values.add("current");
		values.add("like");
		values.add("note");
		builderTlT.put("media", values);

		HashMap<String, ArrayList<String>> itemIds = new HashMap<>();
		ArrayList<String> filterIds = new ArrayList<>();
		filterIds.add(guid);
		itemIds.put("media", filterIds);
		if (BuildTableJSONWithIdList(_json, builderTlT, itemIds) == false) {
			err[0] = "ConvertToJSON failed";
			return false;
		}
		String jsonValue = _json.toString();
		if (jsonValue != null && !jsonValue.isEmpty()) {
			json[0] = jsonValue;
			LogUtil.i("EmailNotes", jsonValue);
		} else {
			err[0] = "BuildAllJSON";
			return false;
		}
		return true;
	}

	/**
	 * Exports every category at once. Agenda omits "schedule" here, and the "mecard" field listed
	 * for contacts is ignored by the contact branch.
	 */
	public boolean BuildAllJSON(String[] json, String[] err)
	{
		JSONObject _json = new JSONObject();
		HashMap<String, ArrayList<String>> builderTlT = new HashMap<>();
		ArrayList<String> values = new ArrayList<>();
		values.add("like");
		values.add("note");
		values.add("credit");
		builderTlT.put("agenda", values);

		values = new ArrayList<>();
		values.add("like");
		values.add("note");
		builderTlT.put("speakers", values);

		values = new ArrayList<>();
		values.add("like");
		values.add("note");
		builderTlT.put("members", values);

		values = new ArrayList<>();
		values.add("like");
		values.add("note");
		builderTlT.put("exhibitors", values);

		values = new ArrayList<>();
		values.add("like");
		values.add("note");
		builderTlT.put("media", values);
		values = new ArrayList<>();
		values.add("mecard");
		builderTlT.put("contact", values);

		if (BuildTableJSON(_json, builderTlT) == false) {
			err[0] = "ConvertToJSON failed";
			return false;
		}
		String jsonValue = _json.toString();
		if (jsonValue != null && !jsonValue.isEmpty()) {
			json[0] = jsonValue;
			LogUtil.i("EmailNotes", jsonValue);
		} else {
			err[0] = "BuildAllJSON";
			return false;
		}
		return true;
	}

	/**
	 * Builds a page URL from ROOT_DOMAIN with its http or https scheme removed, plus the page name
	 * xml, the current conference id, the URL-encoded slideTitle and nav=false. The ##CONFID## and
	 * ##TITLE## markers are written first and replaced immediately after. The URL, the guid as
	 * data and the conference id become URN values, and logged-in users also get literal username
	 * and password placeholders with webauth set. encode selects the URL-form URN; the method
	 * always returns true.
	 */
	public boolean BuildURN(String xml, String slideTitle, String guid, String[] urn, String[] err, boolean encode) {
		String ConfID = App.data().getCurrentConfid();
		String root = App.data().getDefine("ROOT_DOMAIN").replace("https://", "");
		root = root.replace("http://", "");
		root += "web/page.php?page=";
		String url = root + xml;
		url = url + "&project=" + "##CONFID##";
		url = url + "&title="   + "##TITLE##";
		url = url + "&nav=false";
		url = url.replace("##TITLE##", EPUtility.URLEncodeStr(slideTitle));
		url = url.replace("##CONFID##", App.data().getCurrentConfid());
		ArrayList<String> subValue = new ArrayList<>(Arrays.asList(guid));
		ArrayList<String> values = new ArrayList<>();
		values.add(EPUtility.CreateURNValue("url", url));
		values.add(EPUtility.CreateURNValue("data",EPUtility.CreateURNSubValue(subValue)));
		values.add(EPUtility.CreateURNValue("confid", ConfID));
		if (App.data().getUserProfile().IsLoggedIn()) {
			values.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
			values.add(EPUtility.CreateURNValue("password", "++PASSWORD++"));
			values.add(EPUtility.CreateURNValue("webauth", "true"));
		}
		if (encode)
			urn[0] = EPUtility.CreateURNAsURL("html", "post", values);
		else
			urn[0] = EPUtility.CreateURN("html", "post", values);
		return true;
	}

	String GetEmail() {
		return email.GetEmail();
	}

	/**
	 * Escapes angle brackets and apostrophes so note text shows as text in the HTML mail. The
	 * newline step runs last so its inserted <br/> is not escaped again: "a<b\nc" becomes
	 * "a&lt;b<br/>c". Ampersands are left as they are.
	 */
	String Replacer(String s) {
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("'", "&apos;");
		s = s.replace("\n", "<br/>");
		return(s);
	}

}
