/*
 * Creates and caches download libraries for images, downloads, event static images and event
 * images, each built and initialised on first request. There are two cache sets. One is for the
 * current confid. The other is for a confid passed in explicitly, and an empty confid falls back
 * to the current set. The path methods turn an image name into a URL and return a local file path
 * when one exists, or queue the download otherwise. The aggregate methods check locality or count
 * items across libraries for one confid.
 */
package com.norbera.common;

import com.norbera.common.Manifest.ManifestManager;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Table.ImageTable;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

public class DownloadLibraryManager {
	private static final String TAG = "DownloadLibraryManager";

	/**
	 * Cache for the current confid. Each getter builds and initialises its library on first use
	 * and returns the same instance afterwards.
	 */
	private DownloadLibrary imageLibrary = null;
	private DownloadLibrary downloadLibrary = null;
	private DownloadLibrary eventStaticImageLibrary = null;
	private DownloadLibrary eventImageLibrary = null;

	/**
	 * Cache for an explicitly passed confid. The first non-empty confid fixes each instance, and
	 * later calls with any other confid get that same instance until closeEventLibraries clears
	 * it.
	 */
	private DownloadLibrary confidImageLibrary  = null;
	private DownloadLibrary confidDownloadLibrary = null;;
	private DownloadLibrary confidEventStaticImageLibrary = null;;
	private DownloadLibrary confidEventImageLibrary = null;;

	private ManifestManager mManifestManager;

	public DownloadLibraryManager(ManifestManager manifestManager) {
		this.mManifestManager = manifestManager;
	}

	public DownloadLibrary getImageLibrary() {
		if (imageLibrary == null) {
			String confid = App.data().getCurrentConfid();
			imageLibrary = new DefaultDownloadLibrary("Images.lib", confid);
			imageLibrary.init();
		}
		return imageLibrary;
	}

	/**
	 * An empty confid shares the imageLibrary field with getImageLibrary(). Any other value uses
	 * confidImageLibrary.
	 */
	public DownloadLibrary getImageLibrary(final String confid) {
		if (confid.equals("")) {
			if (imageLibrary == null) {
				String myconfid = App.data().getCurrentConfid();
				imageLibrary = new DefaultDownloadLibrary("Images.lib", myconfid);
				imageLibrary.init();
			}
			return imageLibrary;
		}

		if (confidImageLibrary == null) {
			confidImageLibrary = new DefaultDownloadLibrary("Images.lib", confid);
			confidImageLibrary.init();
		}
		return confidImageLibrary;
	}

	public DownloadLibrary getDownloadLibrary() {
		if (downloadLibrary == null) {
			String confid = App.data().getCurrentConfid();
			// The library file is renamed from its older name before the library is created and
			// initialised, so it opens as Downloads.lib. The log line appears only when
			// RenameLibrary returns true.
			String oldName = FilesUtil.getFile(confid, "DownloadLibrary.lib");
			String libName = FilesUtil.getFile(confid, "Downloads.lib");
			if (DownloadLibrary.RenameLibrary(oldName, libName)) {
				LogUtil.i(TAG, "Renamed library " + oldName + " to " + libName);
			}
			downloadLibrary = new DefaultDownloadLibrary("Downloads.lib", confid);
			downloadLibrary.init();
		}
		return downloadLibrary;
	}

	public DownloadLibrary getStaticImageLibrary() {
		if (eventStaticImageLibrary == null) {
			eventStaticImageLibrary = new DefaultDownloadLibrary("event_static_image", App.data().getCurrentConfid());
			eventStaticImageLibrary.init();
		}
		return eventStaticImageLibrary;
	}

	public DownloadLibrary getStaticImageLibrary(final String confid) {
		if (confid.equals("")) {
			if (eventStaticImageLibrary == null) {
				String myconfid = App.data().getCurrentConfid();
				eventStaticImageLibrary = new DefaultDownloadLibrary("event_static_image", myconfid);
				eventStaticImageLibrary.init();
			}
			return eventStaticImageLibrary;
		}

		if (confidEventStaticImageLibrary == null) {
			confidEventStaticImageLibrary = new DefaultDownloadLibrary("event_static_image", confid);
			confidEventStaticImageLibrary.init();
		}

		return confidEventStaticImageLibrary;
	}

	public DownloadLibrary getEventImageLibrary() {
		if (eventImageLibrary == null) {
			// Passes an empty confid, while getEventImageLibrary("") fills the same field with the
			// current confid. Whichever runs first decides what the cached library holds.
			eventImageLibrary = new DefaultDownloadLibrary("event_image", "");
			eventImageLibrary.init();
		}
		return eventImageLibrary;
	}

	public DownloadLibrary getEventImageLibrary(final String confid) {
		if (confid.equals("")) {
			if (eventImageLibrary == null) {
				String myconfid = App.data().getCurrentConfid();
				eventImageLibrary = new DefaultDownloadLibrary("event_image", myconfid);
				eventImageLibrary.init();
			}
			return eventImageLibrary;
		}

		if (confidEventImageLibrary == null) {
			confidEventImageLibrary = new DefaultDownloadLibrary("event_image", confid);
			confidEventImageLibrary.init();
		}
		return confidEventImageLibrary;
	}

	/**
	 * Returns the local path of an event static image, or "" when no downloaded copy exists. A
	 * miss also adds or queues the download, so a later call can find it.
	 */
	public String getEventStaticImagePath(final String name) {
		String show = "";
		DownloadLibrary staticImageLibrary = getStaticImageLibrary("");
		ImageTable itab = (ImageTable)EPTableFactory.getTable("image");
		// A version of "0" skips the versioned lookup and goes straight to the by-name fallback.
		String version = itab.GetImageVersion(name, App.data().defines().isProof());

		if (!version.equals("0")) {
			// For name "logo.png" and version "3", the URL ends in
			// /event_static_images/logo.png?3. A new version therefore gives a different library
			// item.
			String url = App.data().getDefine("ROOT_DOMAIN") + "doc/clients/";
			url += App.data().getDefine("EP_ORG_NAME");
			url += "/";
			url += App.data().getDefine("EP_PROJECT_NAME");
			url += "/event_static_images/";
			url += name;
			url += "?";
			url += version;
			DownloadLibraryItem item = staticImageLibrary.GetItem(url);
			if (item != null) {
				if (item.GetLocal()) {
					show = item.GetFilePath();
				} else {
					// Queue up any item not downloaded if
					// we have a valid local filename
					if (!item.GetFileNameNoPath().equals(""))
						staticImageLibrary.Download();
				}
			} else {
				// The URL is not known yet, so it is registered now and this call returns "".
				staticImageLibrary.AddItem(url);
			}
		}

		// Check for older images stored on phone that werent downloaded
		if (show.isEmpty()) {
			// Falls back to an item matched by the bare name, so a copy already on the device is
			// still shown while the versioned one is missing.
			DownloadLibraryItem item = staticImageLibrary.GetItemByPath(name);
			if (item != null && item.GetLocal()) {
				if (!item.GetFileNameNoPath().equals(""))
					show = item.GetFilePath();
				else LogUtil.i(TAG, "Item has no file path: " + item.GetURL());
			}
		}
		LogUtil.i(TAG, show);
		return show;
	}

	/**
	 * Same lookup as getEventStaticImagePath, but the URL has no version suffix and it goes
	 * through getEventImageLibrary().
	 */
	public String getEventImagePath(final String name) {
		String show = "";
		String url;

		DownloadLibrary eventImageLibrary = getEventImageLibrary();
		url = App.data().getDefine("ROOT_DOMAIN") + "doc/clients/";
		url += App.data().getDefine("EP_ORG_NAME");
		url += "/";
		url += App.data().getDefine("EP_PROJECT_NAME");
		url += "/event_images/";
		url += name;

		DownloadLibraryItem item = eventImageLibrary.GetItem(url);
		if (item != null) {
			if (item.GetLocal()) {
				show = item.GetFilePath();
			} else {
				// Queue up any item not downloaded if we have a
				// valid local filename
				if (item.GetFileNameNoPath().equals(""))
					show = "";
				else {
					eventImageLibrary.Download();
					show = "";
				}
			}
		} else {
			eventImageLibrary.AddItem(url);
			show = "";
		}

		// Check for older images stored on phone that werent downloaded
		if (show.isEmpty()) {
			item = eventImageLibrary.GetItemByPath(name);
			if (item != null && item.GetLocal()) {
				if (!item.GetFileNameNoPath().equals(""))
					show = item.GetFilePath();
				else LogUtil.i(TAG, "Item has no file path: " + item.GetURL());
			}
		}
		LogUtil.i(TAG, show);
		return show;
	}

	/**
	 * Starts the next download in each of the four current-confid libraries, building any that do
	 * not exist yet: event images, static images, downloads, then images.
	 */
	public void startDownloadLibraryDownloads() {
		DownloadLibrary dl;

		dl = getEventImageLibrary();
		dl.AddNextToDownload();
		dl = getStaticImageLibrary();
		dl.AddNextToDownload();
		dl = getDownloadLibrary();
		dl.AddNextToDownload();
		dl = getImageLibrary();
		dl.AddNextToDownload();
	}

	/**
	 * Closes and forgets only the confid-specific libraries. The current-confid ones stay cached,
	 * and the next non-empty confid call builds fresh instances.
	 */
	public void closeEventLibraries() {
		if (confidImageLibrary != null) {
			confidImageLibrary.Close();
			confidImageLibrary = null;
		}
		if (confidDownloadLibrary != null) {
			confidDownloadLibrary.Close();
			confidDownloadLibrary = null;
		}
		if (confidEventStaticImageLibrary != null) {
			confidEventStaticImageLibrary.Close();
			confidEventStaticImageLibrary = null;
		}
		if (confidEventImageLibrary != null) {
			confidEventImageLibrary.Close();
			confidEventImageLibrary = null;
		}
	}

	/**
	 * Checks event images, static images, then images. It stops at the first library that is not
	 * fully local and logs which one it was. The downloads library is not checked.
	 */
	public boolean allLibrariesLocal(final String confid) {
		if (!getEventImageLibrary(confid).AllLocal()) {
			LogUtil.i(TAG, "Event images not local: confid: " + confid);
			return false;
		}

		if (!getStaticImageLibrary(confid).AllLocal()) {
			LogUtil.i(TAG, "Event static images not local: confid: " + confid);
			return false;
		}

		if (!getImageLibrary(confid).AllLocal()) {
			LogUtil.i(TAG, "Images not local: confid: " + confid);
			return false;
		}

		return true;
	}

	/**
	 * Same as allLibrariesLocal but without the event image library.
	 */
	public boolean allEventLibrariesLocal(final String confid) {
		if (!getStaticImageLibrary(confid).AllLocal()) {
			LogUtil.i(TAG, "Event static images not local: confid: " + confid);
			return false;
		}

		if (!getImageLibrary(confid).AllLocal()) {
			LogUtil.i(TAG, "Images not local: confid: " + confid);
			return false;
		}

		return true;
	}

	// Includes all images local to the event plus static content
	public int totalFiles(final String confid) {
		int numFiles = 0;

		numFiles += getEventImageLibrary(confid).GetNumItems();
		numFiles += getStaticImageLibrary(confid).GetNumItems();
		numFiles += getImageLibrary(confid).GetNumItems();

		return numFiles;
	}

	/**
	 * Counts items already local across the same three libraries as totalFiles.
	 */
	public int totalLocalFiles(final String confid) {
		int numFiles = 0;

		numFiles += getEventImageLibrary(confid).GetNumItemLocal();
		numFiles += getStaticImageLibrary(confid).GetNumItemLocal();
		numFiles += getImageLibrary(confid).GetNumItemLocal();

		return numFiles;
	}

	/**
	 * Like totalFiles and totalLocalFiles, but without the event image library, matching
	 * allEventLibrariesLocal.
	 */
	public int totalEventFiles(final String confid) {
		int numFiles = 0;
		numFiles += getStaticImageLibrary(confid).GetNumItems();
		numFiles += getImageLibrary(confid).GetNumItems();

		return numFiles;
	}

	public int totalLocalEventFiles(final String confid) {
		int numFiles = 0;
		numFiles += getStaticImageLibrary(confid).GetNumItemLocal();
		numFiles += getImageLibrary(confid).GetNumItemLocal();

		return numFiles;
	}
}
