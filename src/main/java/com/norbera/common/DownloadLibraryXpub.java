/*
 * Downloads one xpub package found at baseURL. It first fetches OEBPS/default.opf, then parses it
 * and queues a jpg and a png for every chapter it lists. Progress is driven by the
 * DownloadLibraryUpdate callback. When the opf arrives it is parsed, which adds the chapter files.
 * Any other arrival either notifies listeners once everything is local or fetches the next item.
 */
package com.norbera.common;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class DownloadLibraryXpub extends DownloadLibrary implements DownloadLibraryItem.DownloadLibraryHandler{
	String opfURL;
	ParseOpf opf;
	String baseURL;

	/**
	 * The library file name is the MD5 of baseURL plus ".xpub", so each package URL gets its own
	 * stored library.
	 */
	public DownloadLibraryXpub(String baseURL, boolean bForcePath, DownloadLibraryItem owner) {
		super(baseURL, false, EPUtility.md5(baseURL)+".xpub", "xpub", bForcePath, owner, "");

		this.opfURL = "";
		this.opf = null;
		this.baseURL = baseURL;
	}

	/**
	 * If a stored opf parses, the remaining files are queued. If a stored opf does not parse, it
	 * is reset and fetched again. If there is no opf, it is added and fetched. Always returns
	 * true.
	 */
	@Override
	public boolean init() {
		super.init();

		this.opfURL = this.baseURL+"/OEBPS/default.opf";
		DownloadLibraryItem item = GetItem(baseURL+"/OEBPS/default.opf");
		if (item != null && item.Local()) {
			if (!ParseOpf(item)) {
				LogUtil.e("DownloadLibraryXpub","ParseOpf Failed");
				ResetItem(item.GetURL());
				Download();
			} else {
				Download();
			}
		} else {
			AddItem(opfURL);
			Download();
		}
		return true;
	}

	/**
	 * Queues only the next pending item. Later items follow because DownloadLibraryUpdate calls
	 * Download again.
	 */
	@Override
	public boolean Download() {
		return AddNextToDownload();
	}

	@Override
	public void DownloadLibraryFileNotFoundError(String filename) {

	}

	@Override
	public void DownloadLibraryAuthenticationError(String filename) {
		super.DownloadLibraryAuthenticationError(filename);
		LogUtil.i("DownloadLibraryXpub","DownloadLibraryAuthenticationError: "+filename);
	}

	/**
	 * Returns false and deletes the file when parsing fails. Returns false but keeps the file when
	 * there are no chapters. Otherwise it adds each chapter's jpg and png URL that is not already
	 * in the library, so 3 chapters give up to six URLs under baseURL/OEBPS/. It then notifies
	 * listeners and starts downloading.
	 */
	private boolean ParseOpf(DownloadLibraryItem item) {
		ArrayList<String> list = new ArrayList<String>();

		// opf is replaced before parsing, so GetNumSlides and GetTitle read this new parser even
		// if parsing fails.
		opf = new ParseOpf();
		opf.Clear();

		String filename = item.GetFilePath();
		if (opf.Parse(filename)) {
			if (opf.GetNumChapters() == 0)
				return false;

			ParsedOpfDataSet od = opf.GetOpfData();

			int nz = od.GetNumChapters();
			for (int i=0;i<nz;i++) {
				String tmpURL = "";
				tmpURL = this.baseURL +"/OEBPS/"+od.GetJpgFile(i);
				if (GetItem(tmpURL) == null) {
					list.add(tmpURL);
				}
				tmpURL = this.baseURL +"/OEBPS/"+ od.GetPngFile(i);
				if (GetItem(tmpURL) == null) {
					list.add(tmpURL);
				}
			}

			// add the list and tell the library to start it's downloads
			AddItemList(list);
			NotifyDownloadLibraryUpdate(item.GetURL());

			Download();

			return true;
		} else {
			File delFile = new File(item.GetFilePath());
			delFile.delete();
		}

		return false;
	}

	public int GetNumSlides() {
		if (opf!=null)
			return opf.GetNumChapters();
		else return 0;
	}

	public String GetTitle() {
		if (opf!=null)
			return opf.GetTitle();
		else return "";
	}

	// This is called when a file has been downloaded from the web
	@Override
	public void DownloadLibraryUpdate(String url) {
		super.DownloadLibraryUpdate(url);
		LogUtil.i("DownloadLibraryXpub","DownloadLibraryUpdate: "+ EPUtility.GetLastPathItemFromString(url));
		// The opf's arrival triggers parsing. Any other arrival notifies with the library's own
		// URL once all items are local, and otherwise fetches the next item.
		if (url.equals(this.opfURL)) {
			DownloadLibraryItem item = GetItem(url);
			if (item.Local()) {
				if (!ParseOpf(item)) {
					LogUtil.e("XpubDownloadLibrary","ParseOpf Failed");
				}
			} else {
				LogUtil.i("DownloadLibraryXpub","Opf File not local");
			}
		} else {
			if (AllLocal()) {
				NotifyDownloadLibraryUpdate(GetURL());
			} else {
				Download();
			}
		}
	}


	@Override
	public void SetUsernamePassword(String user, String pass) {
		// Stores the credentials in the inherited fields without calling the superclass version.
		this.user = user;
		this.pass = pass;
	}

	@Override
	public void DownloadLibraryUpdatePercent(String downloaded, int percent) {
	}

	@Override
	public void DownloadLibraryUpdateFailed(String url, boolean bDownloadErrors) {
		super.DownloadLibraryUpdateFailed(url, bDownloadErrors);
	}
}
