/*
 * Loads alert definitions from an XML file and renders the currently active alerts as HTML.
 * ReadAlertData parses the stored alert.xml, falling back to the bundled asset, and notifies
 * observers. A completed download reparses the stored file, while a failed one repeats
 * ReadAlertData. GetAlertItemsAsHtmlFragment keeps items by date and time window, location
 * boundary and type, emits one div for each and records each as viewed. All of these share one
 * lazily created AlertXml instance.
 */
package com.norbera.common.XmlData;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.norbera.common.App;
import com.norbera.common.Manifest.AlertXml;
import com.norbera.common.UrlFileStore;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPBoundary;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AlertXmlData extends XmlData implements UrlFileStore.UrlFileStoreHandler {

	private static final String TAG = "AlertXmlData";

	/**
	 * Created on first use by GetAlertXml and reused by every later read.
	 */
	private AlertXml alertXml = null;

	public AlertXmlData() {
	}

	public AlertXml GetAlertXml() {

		if (alertXml == null) {
			alertXml = new AlertXml(null, "alert");
		}
		return alertXml;

	}

	public int GetNumItems() {
		return alertXml.GetNumItems();
	}

	/**
	 * True means a source stream was found and handed to the parser; the stored file always takes
	 * precedence over the asset.
	 */
	public boolean ReadAlertData() {
		alertXml = GetAlertXml();
		boolean result = false;
		InputStream is = OpenFileInputStream("alert.xml");
		if (is != null) {

			LogUtil.d(TAG,"ReadAlertData - attempting to retrieve stored alert.xml");
			alertXml.parseXmlFile(is, true);
			NotifyObservers();
			LogUtil.d(TAG,"ReadAlertData - notified observers");
			result = true;
		}
		else {
			AssetManager assets = App.getAppContext().getAssets();
			InputStream isa = null;
			try {
				isa = assets.open("data/alert.xml");
				if (isa != null) {
					LogUtil.d(TAG,"ReadAlertData - attempting to retrieve stored alert.xml");
					alertXml.parseXmlFile(isa, true);
					NotifyObservers();
					result = true;
				} else {
					LogUtil.d(TAG,"ReadAlertData - no stored alert.xml");
					LogUtil.d(TAG,"AlertData Update Failed");
					result = false;
				}
			} catch (IOException e) {
				result = false;
				LogUtil.e(TAG, "Unable to get alert.xml from assets");
			}

		}

		return result;

	}


	String GetAlertItemsAsHtmlFragment() {

		String final_markup = "";
		List<String> active_item_ids = new ArrayList<String>();

		// The time is sampled once, so every item is judged against the same moment.
		int currentMoD = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
		String currentDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

		alertXml = GetAlertXml();

		if (alertXml != null) {
			int num_items = alertXml.getNumSubItems(0);

			for (int i = 0; i < num_items; i++) {
				String start = alertXml.GetStart(i);
				String stop = alertXml.GetStop(i);

				if (!start.equals("") && !stop.equals("")) {
					int startMoD = EPUtility.GetTimeInMinutesFromDateTime(start);
					int stopMoD = EPUtility.GetTimeInMinutesFromDateTime(stop);
					String startDate = EPUtility.GetDateFromDateTime(start);
					String stopDate = EPUtility.GetDateFromDateTime(stop);

					int currentVstart = EPUtility.CompareDate2(currentDate, startDate);
					int currentVstop = EPUtility.CompareDate2(currentDate, stopDate);
					if ((currentVstart >= 0) && (currentVstop <= 0)) {
						boolean hasBoundary = false;
						EPBoundary boundary = null;
						String location = alertXml.GetIcon(i).trim();
						hasBoundary = location.startsWith("urn:norbera:all:location:");
						if (hasBoundary) {
							boundary = new EPBoundary(location, alertXml.GetId(i));
						}

						// There is no device or user targeting here. An item with a location icon
						// shows only while its boundary is active, and the minute-of-day check
						// applies only on its start and stop days.
						if (!hasBoundary || ((boundary != null) && boundary.isActive())) {
							if (((currentVstart == 0) && (currentMoD < startMoD)) || ((currentVstop == 0) && (currentMoD > stopMoD))) {
								continue;
							}
							// Only items whose Type element has s equal to alert are kept; indices
							// are stored as strings and parsed back below.
							if (alertXml.GetElement(0, i).GetSubElement("Type")
									.GetAttribute("s").equals("alert")) {
								active_item_ids.add(String.valueOf(i));
							}
						}
					}
				} else {
					LogUtil.d(TAG,"Alert ".concat(String.valueOf(i)).concat(" missing start/stop time"));
				}
			}

			final_markup = "<div class='alerts'>";

			for (int i = 0; i < active_item_ids.size(); i++) {
				int index = Integer.valueOf(active_item_ids.get(i));
				String name = alertXml.GetName(index);
				String desc = alertXml.GetElement(index).GetSubElement("Desc").GetText();
				String url = alertXml.GetURL(index);

				final_markup += "<div class='alert' data-id='";
				final_markup += encodeHtml(alertXml.GetId(index));
				final_markup += "'>";
				Boolean hasUrl = false;
				if ((url != null) && !url.equals("")) {
					// Here the anchor uses the item's own URL and wraps only the title.
					final_markup += "<a href='";
					final_markup += encodeHtml(url);
					final_markup += "'>";
					hasUrl = true;
				}
				final_markup += "<div class='alert_title'>";
				final_markup += encodeHtml(name);
				final_markup += "</div>";
				if (hasUrl) {
					final_markup += "</a>";
				}
				final_markup += "<div class='alert_desc'>";
				final_markup += encodeHtml(desc);
				final_markup += "</div>";
				final_markup += "</div>";
				// Each rendered item is recorded as viewed, so every call counts views.
				UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "alert", alertXml.GetId(index));
			}

			final_markup += "</div>";

		}

		LogUtil.i(TAG,"No alert items found");

		return final_markup;

	}

	@Override
	public void UrlFileUpdate(String url, String path, String info) {

		// Reparses the stored alert.xml; the url, path and info arguments are not used.
		alertXml = GetAlertXml();
		InputStream is = OpenFileInputStream("alert.xml");
		alertXml.parseXmlFile(is, true);
		NotifyObservers();

	}

	@Override
	public void UrlFileUpdateFailed(String url, int failimg) {

		// A failed download falls back to whatever ReadAlertData can load: the stored file first,
		// then the bundled asset.
		ReadAlertData();

	}

	private static String encodeHtml(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}

	public void NotifyObservers() {
		setChanged();
		notifyObservers();
	}

}
