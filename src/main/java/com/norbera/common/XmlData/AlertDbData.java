/*
 * Keeps the alert database open and turns its rows into HTML fragments for display. Setup,
 * ReOpenDatabase and the download callback UrlFileUpdate each lead to a validated file being
 * copied into the app's database location and opened through OpenDatabase, which also builds the
 * shared AlertTable. The rendering methods then query that table for the current time and pass
 * each row through alertActive and ShouldDisplayAlert. While no database is open, both HTML
 * methods return an empty string. Observers are notified after a reopen on the first load, or when
 * the table version is higher than the one stored in the user profile.
 */
package com.norbera.common.XmlData;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.norbera.common.App;
import com.norbera.common.Data.AlertData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Table.AlertTable;
import com.norbera.common.UrlFileStore;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPBoundary;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AlertDbData extends XmlData implements UrlFileStore.UrlFileStoreHandler {

	private static final String TAG = "AlertDbData";

	/**
	 * Open handle to the copied database. It is null until OpenDatabase succeeds, and null again
	 * after CloseDatabase or a failed open; both HTML methods check it before touching the table.
	 */
	private NorbeRaDatabase mAlertDatabase;
	/**
	 * Created lazily by GetAlertTable once a database exists. It is kept across reopens and
	 * re-initialised against each new database.
	 */
	private AlertTable mAlertTable = null;

	/**
	 * Makes the first successful reopen notify observers even when the stored profile version is
	 * not lower than the table version.
	 */
	private boolean bFirstLoad = true;

	/**
	 * Sorted, pipe-joined ids of the ad banners drawn by the last GetAlertBannersAsHtmlFragment
	 * call; it is empty when none were drawn.
	 */
	private String mLastAlertBannerSignature = "";

	public AlertDbData() {
	}

	/**
	 * Synchronized so concurrent callers end up sharing one table. Returns null while no database
	 * has been opened and no table has been built.
	 */
	public synchronized AlertTable GetAlertTable() {
		if ((mAlertTable == null) && (mAlertDatabase != null)) {
			mAlertTable = new AlertTable(mAlertDatabase, "alert");
		}
		return mAlertTable;
	}

	public boolean Setup() {
		return Setup(App.data().getCurrentConfid());
	}

	/**
	 * Seeds the per-configuration alert.jet from the bundled asset when it is absent, then goes
	 * through ReOpenDatabase. A failed seed copy is only logged, and the reopen still runs.
	 */
	public boolean Setup(String confid) {
		String alertPath = FilesUtil.getFile(confid, "alert.jet");
		File alertFile = new File(alertPath);
		if (!alertFile.exists()) {
			if (!EPUtility.copyAssetToFile("data/alert.jet", alertPath)) {
				LogUtil.e(TAG, "Alert JET CopyResourceToLocal failed");
			}
		}

		return ReOpenDatabase(alertPath);
	}

	/**
	 * Also nulls the handle, so that the next OpenDatabase creates a fresh one.
	 */
	void CloseDatabase() {
		if (mAlertDatabase != null) {
			mAlertDatabase.close();
		}
		mAlertDatabase = null;
	}

	/**
	 * Opens only when no handle exists; if one exists, the field is set to null and null is
	 * returned. ReOpenDatabase closes first, so it never takes that branch. On success the table
	 * is created if needed and re-initialised against the new database.
	 */
	NorbeRaDatabase OpenDatabase(String path) {
		if (mAlertDatabase == null) {
			mAlertDatabase = new NorbeRaDatabase(null, "alert.jet", false);
			if (mAlertDatabase.OpenFile(path)) {
				GetAlertTable();
				if (mAlertTable != null)
					mAlertTable.Init(mAlertDatabase);
			} else {
				LogUtil.e(TAG, "NorbeRaDatabase::OpenFile failed");
				mAlertDatabase = null;
			}
		} else {
			LogUtil.e(TAG, "AlertDatabase file does not exist at " + path);
			mAlertDatabase = null;
		}
		return mAlertDatabase;
	}

	public int GetNumItems() {
		return mAlertTable.GetNumItems();
	}
	

	public String getLastAlertBannerSignature() {
		return mLastAlertBannerSignature;
	}


	/**
	 * Ad alerts are drawn, and counted in num_images_displayed, only when their image resolves
	 * locally.
	 * Other listed types always render.
	 */
	public String GetAlertBannersAsHtmlFragment(DownloadLibrary imageLibrary) {
		// One banners wrapper is opened before the first drawn entry and closed after the loop.
		// Despite its name, num_images_displayed counts entries of every drawn kind, not only
		// images.
		String final_markup = "";
		int num_images_displayed = 0;
		ArrayList<String> alert_ids = new ArrayList<String>();
		
		// ids of the ad banners actually rendered, joined into the banner signature
		ArrayList<String> sigEntries = new ArrayList<String>();

		if (mAlertDatabase != null) {
			final String LOCATION_IMAGE_PATH = "images/";

			// Read once per call; only the exact string true switches ad banners to the hidden
			// class.
			String isRotatingBanner = App.data().getDefine("EP_WIDGET_ROTATING_HOME_AD");

			String currentDateStr = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);

			// A null type selects rows of every type. alertActive then re-checks the minute-of-day
			// bounds, targeting rules and location boundary for each row.
			GetAlertTable().SearchTimeAndType(currentDateStr, null, alert_ids);

			for (int i = 0; i < alert_ids.size(); i++) {
				AlertData aData = new AlertData();
				if (alertActive(alert_ids.get(i), aData)) {

					String name = aData.GetName();
					String desc = aData.GetDesc();
					String color = aData.GetColor();
					String url = aData.GetURL();
					String icon = aData.GetIcon();
					String img = aData.GetImg();
					String type = aData.GetType();

					icon = EPUtility.StringByReplacingResourceImgPathHashCode(icon);

					// An ad image is resolved to a displayable path. A file/res URN becomes
					// images/<res>.png, and an HTTP URL becomes the local file of its
					// download-library item. Any other value is used unchanged, and an empty
					// result suppresses the banner.
					if (type.equals("ad")) {
						String final_img = img != null ? img : "";

						if (EPUtility.IsURN(final_img)) {
							ArrayList<String> result = new ArrayList<String>();
							if (EPUtility.ParseURN(final_img, "file", "res", result)) {
								// Only a single-segment parse result is used; otherwise final_img
								// keeps the raw URN.
								if (result.size() == 1) {
									final_img = LOCATION_IMAGE_PATH + result.get(0) + ".png";
								}
							}
						}
						else if (EPUtility.IsHTTP(final_img)) {
							// the emulator reaches the host machine's localhost through 10.0.2.2
							if (final_img.contains("localhost:8888")) {
								final_img = final_img.replace("localhost:8888", com.norbera.common.HttpConnection.EmulatorHost());
							}
							// A null argument falls back to the shared image library, for this
							// call only.
							if (imageLibrary == null)
								imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
							DownloadLibraryItem imageItem = imageLibrary.GetItem(final_img);
							if (imageItem != null) {
								if (imageItem.GetLocal()) {
									final_img = imageItem.GetFilePath();
								}
								else {
									// The item is known but not yet local, so the banner is
									// skipped on this render.
									final_img = "";
								}
							}
							else {
								// The image is unknown: its download is queued and the banner is
								// skipped, so a later render can show it once the item is local.
								if (!imageLibrary.AddItem(final_img)) {
									LogUtil.e(TAG, "Unable to download event image ".concat(final_img));
								}
								final_img = "";
							}

						}

						if (final_img.length() > 0) {

							if (num_images_displayed == 0) {
								final_markup += "<div class=\"banners\">";
							}

							// Only drawn ad banners enter the signature; the other types never do.
							sigEntries.add(aData.GetId());

							// An absent define counts as not rotating.
							if ("true".equals(isRotatingBanner)) {
								final_markup += "<div class=\"banner hidden_banner\" data-id=\"";
							} else {
								final_markup += "<div class=\"banner\" data-id=\"";
							}
							final_markup += encodeHtml(aData.GetId());
							final_markup += "\" ";
							final_markup += " style=\"background-color:#";
							final_markup += encodeHtml(color);
							final_markup += "\">";
							// The anchor targets the alert URN built from the id, not the raw URL.
							// The URL only decides whether the image is wrapped in a link.
							if (url.length() > 0) {
								final_markup += "<a href=\"";
								final_markup += "urn:norbera:all:alert:id:";
								final_markup += encodeHtml(aData.GetId());
								final_markup += "\">";
							}
							final_markup += "<img "
									+ "class=\"banner_img\" "
									+ "src=\""
									+ encodeHtml(final_img);
							final_markup += "\" onerror=\"$(this).addClass('missing_img');\" alt=\"";
							final_markup += encodeHtml(name);
							final_markup += "\" />";
							if (url.length() > 0) {
								final_markup += "</a>";
							}
							final_markup += "</div>";

							num_images_displayed++;
						}


					}
					else
					if (type.equals("pdf") || type.equals("youtube") || type.equals("int/html") || type.equals("xpub")
							|| type.equals("html")) {

						// These types never depend on a local image, so they are always drawn and
						// counted, and they share the wrapper opened here.
						if (num_images_displayed == 0) {
							final_markup += "<div class=\"banners\">";
						}

						String image = "";

						// image becomes a second CSS background layer after the icon. int/html
						// gets no second layer, and html gets the default one only when the alert
						// has no icon.
						switch (type) {
						case "pdf":
							image = ",url(file:///android_asset/images/icon_pdf@2x.png)";
							break;
						case "youtube":
							image = ",url(file:///android_asset/images/tab_youtube_sta_b@3x.png)";
							break;
						case "int/html":
							break;
						case "xpub":
							image = ",url(file:///android_asset/images/tab_video_sta_b@3x.png)";
							break;
						case "html":
							if (icon.isEmpty()) {
								image = ",url(file:///android_asset/images/tab_url_sta_b@3x.png)";
							}
							break;
						}

						final_markup += "<div class=\"";
						final_markup += type;
						final_markup += "\" data-id=\"";
						final_markup += encodeHtml(aData.GetId());
						final_markup += "\" ";
						String arrow = "";
						if (url.length() > 0) {
							final_markup += " onclick=\"window.location.href='";
							final_markup += "urn:norbera:all:alert:id:";
							// The id sits in a single-quoted JavaScript string inside a
							// double-quoted attribute, so it is JS-escaped first and HTML-encoded
							// second. In the opposite order, an encoded quote would decode back to
							// a bare quote inside the script.
							final_markup += encodeHtml(escapeJsString(aData.GetId()));
							final_markup += "'\"";
							// Only clickable rows get the arrow and the pointer cursor.
							arrow += "background-image: url(file:///android_asset/images/arrow.png);";
							arrow += "background-repeat: no-repeat;";
							arrow += "background-position: 98% center;";
							arrow += "background-size:10px;";
							arrow += "cursor:pointer;";
						}
						final_markup += " style=\"background-color:#";
						final_markup += encodeHtml(color);
						final_markup += ";";
						final_markup += arrow;
						final_markup += "\">";
						final_markup += "<div class=\"icon_img\" style=\"background-image:url(";
						final_markup += encodeHtml(icon);
						final_markup += ")";
						final_markup += image;
						final_markup += "\">";
						final_markup += "</div>";
						final_markup += "<span class=\"title\">";
						final_markup += encodeHtml(name);
						final_markup += "</span><span class=\"desc\">";
						final_markup += encodeHtml(desc);
						final_markup += "</span>";
						final_markup += "</div>";

						num_images_displayed++;

					}
				}
			}

			if (num_images_displayed > 0) {
				final_markup += "</div>";
			}
		}

		// Sorting makes the signature independent of row order. For example, ids b then a and ids
		// a then b both give a|b, so two renders of the same ad set give equal strings.
		if (sigEntries.size() > 0) {
			Collections.sort(sigEntries);

			StringBuilder csvBuilder = new StringBuilder();
			for (int i = 0; i < sigEntries.size(); i++) {
				if (i > 0) {
					csvBuilder.append("|");
				}
				csvBuilder.append(sigEntries.get(i));
			}
			mLastAlertBannerSignature = csvBuilder.toString();
		} else {
			mLastAlertBannerSignature = "";
		}

		return final_markup;
	}

	/**
	 * Loads the row into aData as a side effect and reports whether it should show now. A row that
	 * cannot be loaded, or that lacks a start or stop, is never active.
	 */
	private boolean alertActive(String id, AlertData aData) {

		boolean result = true;

		if (GetAlertTable().GetTableData(id, aData)) {
			int currentMoD = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
			String currentDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

			String start = aData.GetStart();
			String stop = aData.GetStop();

			if (!start.equals("") && !stop.equals("")) {
				int startMoD = EPUtility.GetTimeInMinutesFromDateTime(start);
				int stopMoD = EPUtility.GetTimeInMinutesFromDateTime(stop);
				String startDate = EPUtility.GetDateFromDateTime(start);
				String stopDate = EPUtility.GetDateFromDateTime(stop);

				// The current date must lie within the start and stop dates, inclusive. On a
				// boundary day the minute of day must also be inside. For example, with a start
				// time of 09:00 (540), the alert is hidden on its start day until minute 540, but
				// shows all day on later days before the stop day.
				int currentVstart = EPUtility.CompareDate2(currentDate, startDate);
				int currentVstop = EPUtility.CompareDate2(currentDate, stopDate);
				if ((currentVstart >= 0) && (currentVstop <= 0)) {
					if (((currentVstart == 0) && (currentMoD < startMoD)) || ((currentVstop == 0) && (currentMoD > stopMoD))) {
						result = false;
					} else if (!ShouldDisplayAlert(aData)) {
						result = false;
					} else {
						boolean hasBoundary = false;
						EPBoundary boundary = null;
						// The icon field doubles as a location reference: an icon with the
						// location URN prefix makes the alert depend on that boundary being
						// active.
						String location = aData.GetIcon();
						hasBoundary = location.startsWith("urn:norbera:all:location:");
						if (hasBoundary) {
							boundary = new EPBoundary(location, aData.GetId());
						}

						if (hasBoundary && ((boundary == null) || !boundary.isActive())) {
							result = false;
						}
					}
				}
				else {
					result = false;
				}
			} else {
				LogUtil.d(TAG, "Alert ".concat(id).concat(" missing start/stop time"));
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
	

	/**
	 * When both the device and user-type fields are empty, nothing is targeted and the alert
	 * passes. Each field is a colon-separated list of key=value rules whose values are |-separated
	 * alternatives. Every rule must match, and a malformed rule or an unknown key rejects the
	 * alert. For example, os=and|ios:vers=42 passes only when and is listed and the installed
	 * versionCode is 42.
	 */
	public boolean ShouldDisplayAlert(AlertData aData) {
	
		if (((aData.GetDevice() != null) && (aData.GetDevice().length() != 0))
					|| ((aData.GetUserType() != null) && (aData.GetUserType().length() != 0))) {
		String device = aData.GetDevice();
		if (device.length() > 0) {
			String[] device_split = device.split(":", -1);
			List<String> attribute_list = new ArrayList<String>(Arrays.asList(device_split));
			for (String attribute : attribute_list) {
				String[] attr_split = attribute.split("=", -1);
				List<String> pieces = new ArrayList<String>(Arrays.asList(attr_split));
				// A rule without exactly one equals sign rejects the alert: os splits into one
				// piece and os=a=b into three.
				if (pieces.size() != 2) {
					return false;
				}
				String key = pieces.get(0);
				String[] key_split = pieces.get(1).split("\\|", -1);
				List<String> key_attributes = new ArrayList<String>(Arrays.asList(key_split));
				if (key_attributes.size() == 0) {
					return false;
				}
				if (key.equals("os")) {
					boolean os_check_ok = false;
					for (int os_i = 0; os_i < key_attributes.size(); os_i++) {
						if (key_attributes.get(os_i).equals("and")) {
							os_check_ok = true;
							break;
						}
					}
					if (!os_check_ok) {
						return false;
					}
				}
				else if (key.equals("vers")) {
					boolean vers_check_ok = false;
					// If the package lookup fails the version stays 0, so only a vers list
					// containing 0 can match.
					int appVersion = 0;
					try {
						PackageInfo pinfo = App.getAppContext().getPackageManager()
								.getPackageInfo(App.data().getPackageName(), 0);
						appVersion = pinfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
					}
					String appVersionStr = new StringBuilder().append(appVersion).toString();
					for (int vers_i = 0; vers_i < key_attributes.size(); vers_i++) {
						if (key_attributes.get(vers_i).equals(appVersionStr)) {
							vers_check_ok = true;
							break;
						}
					}
					if (!vers_check_ok) {
						return false;
					}
				}
				else if (key.equals("sessionid")) {
					// Only the first alternative of a sessionid rule is checked.
					if (!UserProfileHelper.SessionIdInSchedule(key_attributes.get(0))) {
						return false;
					}
				}
				else {
					return false;
				}
			}
		}

		String userType = aData.GetUserType();
		if (userType.length() > 0) {
			UserProfile uProfile = App.data().getUserProfile();
			// User targeting needs a logged-in profile; without one the alert is rejected.
			if (uProfile != null && uProfile.IsLoggedIn()) {
				String[] user_split = userType.split(":", -1);
				List<String> user_attribute_list = new ArrayList<String>(Arrays.asList(user_split));
				for (String attribute : user_attribute_list) {
					String[] attr_split = attribute.split("=", -1);
					List<String> pieces = new ArrayList<String>(Arrays.asList(attr_split));
					if (pieces.size() != 2) {
						return false;
					}
					String key = pieces.get(0);
					String[] key_split = pieces.get(1).split("\\|", -1);
					List<String> key_attributes = new ArrayList<String>(Arrays.asList(key_split));
					if (key_attributes.size() == 0) {
						return false;
					}
					if (key.equals("user")) {
						boolean user_check_ok = false;
						for (int user_i = 0; user_i < key_attributes.size(); user_i++) {
							if (key_attributes.get(user_i).equals(uProfile.GetMyId())) {
								user_check_ok = true;
								break;
							}
						}
						if (!user_check_ok) {
							return false;
						}
					}
					else if (key.equals("type")) {
						boolean type_check_ok = false;
						// A profile without a user/profile/type item rejects any type rule.
						UserProfileItem tItem = uProfile.GetItem("user", "profile", "type");
						if (tItem != null) {
							for (int type_i = 0; type_i < key_attributes.size(); type_i++) {
								if (key_attributes.get(type_i).equals(tItem.GetVal())) {
									type_check_ok = true;
									break;
								}
							}
							if (!type_check_ok) {
								return false;
							}
						} else {
							return false;
						}
					}
					else {
						return false;
					}
				}
			}
			else {
				return false;
			}
		}
	}
	
	return true;

	}


	/**
	 * Searches with the alert type, then re-checks the type after alertActive. Each rendered alert
	 * is counted as viewed in the user profile, so every call records views. The wrapper div is
	 * emitted even when no alert qualifies.
	 */
	public String GetAlertItemsAsHtmlFragment() {

		String final_markup = "";
		UserProfile uProfile = App.data().getUserProfile();

		if (mAlertDatabase != null) {
			ArrayList<String> alert_ids = new ArrayList<String>();

			String currentDateStr = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);

			GetAlertTable().SearchTimeAndType(currentDateStr, "alert", alert_ids);

			final_markup = "<div class=\"alerts\">";

			for (int i = 0; i < alert_ids.size(); i++) {
				AlertData aData = new AlertData();
				if (alertActive(alert_ids.get(i), aData) && aData.GetType().equals("alert")) {
					String name = aData.GetName();
					String desc = aData.GetDesc();

					final_markup += "<div class=\"alert\" data-id=\"";
					final_markup += encodeHtml(aData.GetId());
					final_markup += "\"";
					final_markup += " onclick=\"window.location.href='";
					final_markup += "urn:norbera:all:alert:id:";
					final_markup += encodeHtml(escapeJsString(aData.GetId()));
					final_markup += "'\"";
					final_markup += ">";
					final_markup += "<div class=\"alert_title\">";
					final_markup += encodeHtml(name);
					final_markup += "</div>";
					final_markup += "<div class=\"alert_desc\">";
					final_markup += encodeHtml(desc);
					final_markup += "</div>";
					final_markup += "</div>";
					UserProfileHelper.incrementViewed(uProfile, "privt", "alert", aData.GetId());
				}
			}

			final_markup += "</div>";

		}
		else {
			final_markup = "";
		}
		return final_markup;
	}

	/**
	 * Joins by plain concatenation, so loc must end with its own separator.
	 */
	public boolean ReOpenDatabase(String loc, String fileName) {
		return ReOpenDatabase(loc+fileName);
	}
	
	/**
	 * Validates the candidate file before closing anything, so an invalid file leaves the current
	 * database open. It then closes the database, deletes the old app database, copies the file
	 * into the databases directory and opens the copy.
	 */
	public boolean ReOpenDatabase(String alertFilePath) {
		String alertDatabasePath = FilesUtil.getDatabaseFile("alert.jet");	
		boolean bSuccess = false;
		
		if (!NorbeRaDatabase.checkDatabaseWithPath(alertFilePath)) {
				LogUtil.e(TAG,"Downloaded alert database, does not validate: "+alertFilePath);
				return bSuccess;				
		}
				
		CloseDatabase();
		String alertDatabaseName = "alert.jet";
		App.getAppContext().deleteDatabase(alertDatabaseName);
		if (FilesUtil.copyFileToFile(alertFilePath,alertDatabasePath)) {
			LogUtil.i(TAG, "Copying alert.jet from " + alertFilePath + " to " + alertDatabasePath);

			// Success is set once the copy works, whatever the version check below finds; after
			// this point only a failed open returns false.
			bSuccess = true;
			NorbeRaDatabase pAlertDB = OpenDatabase(alertDatabasePath);
			if (pAlertDB != null) {
				UserProfile uProfile = App.data().getUserProfile();

				GetAlertTable();
				if (mAlertTable != null)
					mAlertTable.Init(pAlertDB);

				// Single-element array used as an out-parameter for the table version.
				int[] versionValue = new int[1];
				int uVersionVal = 0;
				if (mAlertTable.GetVersion(versionValue)) {
					// With no stored version, uVersionVal stays 0, so any positive table version
					// counts as new.
					UserProfileItem uItem = uProfile.GetItem("alert", "version", "");
					if (uItem != null) {
						try {
							uVersionVal = Integer.parseInt(uItem.GetVal());
						} catch (Exception e) {
							LogUtil.e(TAG, "Exception converting UserProfile alert version to integer");
							// An unparseable stored version is treated as equal to the table
							// version, so only bFirstLoad can trigger a notification.
							uVersionVal = versionValue[0];
						}
					} else {
						LogUtil.w(TAG, "Unable to fetch alert table version from UserProfile");
					}
				} else {
					LogUtil.e(TAG, "Unable to fetch alert table version from alertTable");
				}
				// For example, a stored 3 with a table version of 5 notifies and stores 5. A
				// stored 5 with a table version of 5 notifies only on this instance's first load.
				if ((bFirstLoad) || (uVersionVal < versionValue[0])) {
					LogUtil.i(TAG, "New alert DB available version: " + versionValue[0]);
					bFirstLoad = false;
					uProfile.AddWithSystem("alert", "version", "", String.valueOf(versionValue[0]));
					NotifyObservers();
					LogUtil.i(TAG, "Notifying observers");
				}
			} else {
				LogUtil.e(TAG, "Unable to open alert database");
				return false;
			}

		} else {
			LogUtil.e(TAG, "Unable to copy alert DB file to databases directory");
		}
		return bSuccess;
	}

	@Override
	public void UrlFileUpdate(String url, String path, String show) {
		// Unzips the downloaded alert archive and reopens the alert.jet extracted under path; a
		// failed unzip keeps the current database.
		if (FilesUtil.unzip(path, "/alert.zip")) {
			ReOpenDatabase(path, "alert.jet");
		} else {
			LogUtil.e(TAG, "Unable to unzip alert DB file to databases directory");
		}
	}

	@Override
	public void UrlFileUpdateFailed(String url, int error) {
		LogUtil.e(TAG, "UrlFileUpdateFailed(" + url + ") = " + error);
	}

	/**
	 * String.valueOf turns null into the text null before encoding, so a null field renders as
	 * that word instead of throwing.
	 */
	private static String encodeHtml(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}

	/**
	 * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
	 * for example, a'b becomes a\'b.
	 */
	private static String escapeJsString(String s) {
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'");
	}

	public void NotifyObservers() {
		setChanged();
		notifyObservers();
	}
}
