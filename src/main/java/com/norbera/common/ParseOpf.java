/*
 * Reads an OPF package with a pull parser in a single pass. The pass collects the first title's
 * text, the manifest items in order and the spine idrefs, and the chapters are built from those
 * lists afterwards. Every Parse clears the shared ParsedOpfDataSet first, so GetOpfData always
 * returns the same object, and its contents change with each call.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the OPF package file of an xpub (OEBPS/default.opf): the dc:title of its metadata, the
 * manifest items (id, href, media-type) and the spine. Each spine itemref is one chapter (slide);
 * its images are the manifest images named like the chapter (slide3.xhtml -> images/slide3.jpg and
 * images/slide3.png), or those default names when the manifest lists none. A package without a
 * spine takes its chapters from the jpeg images of the manifest, in order.
 */
public class ParseOpf {
	private static final String TAG = "ParseOpf";

	/**
	 * This single object is reused and refilled by every Parse, so a caller holding it sees the
	 * newest result.
	 */
	private final ParsedOpfDataSet opfData = new ParsedOpfDataSet();

	public void Clear() {
		opfData.Clear();
	}

	/**
	 * Parses the OPF file at filename; false when it cannot be read or is not an OPF package.
	 */
	public boolean Parse(String filename) {
		InputStream in = null;
		try {
			in = new FileInputStream(filename);
			return Parse(in);
		} catch (Exception e) {
			LogUtil.e(TAG, "Parse " + filename + ": " + e.getLocalizedMessage());
			// A failure leaves an empty result, not data from an earlier file.
			opfData.Clear();
			return false;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
	}

	public boolean Parse(InputStream in) throws Exception {
		opfData.Clear();

		HashMap<String, String> hrefById = new HashMap<String, String>();
		ArrayList<String> manifestHrefs = new ArrayList<String>();
		ArrayList<String> manifestTypes = new ArrayList<String>();
		ArrayList<String> spine = new ArrayList<String>();
		boolean bPackage = false;
		boolean bInTitle = false;
		String title = null;

		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// With namespaces off, names arrive with their prefixes, such as "dc:title"; LocalName
		// strips the prefix so "dc:title" and "title" both match.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = LocalName(parser.getName());
				if (name.equals("package")) {
					bPackage = true;
				} else if (name.equals("title") && title == null) {
					bInTitle = true;
					title = "";
				} else if (name.equals("item")) {
					String id = Attr(parser, "id");
					String href = Attr(parser, "href");
					// Items without an href are skipped entirely, which keeps manifestHrefs and
					// manifestTypes the same length, index for index. A repeated id overwrites the
					// earlier href in hrefById.
					if (href.length() > 0) {
						hrefById.put(id, href);
						manifestHrefs.add(href);
						manifestTypes.add(Attr(parser, "media-type"));
					}
				} else if (name.equals("itemref")) {
					spine.add(Attr(parser, "idref"));
				}
			} else if (event == XmlPullParser.TEXT && bInTitle) {
				title += parser.getText();
			} else if (event == XmlPullParser.END_TAG) {
				if (bInTitle && LocalName(parser.getName()).equals("title"))
					bInTitle = false;
			}
			event = parser.next();
		}

		// Without a package element the input is rejected, and opfData stays cleared.
		if (!bPackage)
			return false;

		opfData.SetTitle(title);

		if (spine.size() > 0) {
			for (String idref : spine) {
				String chapter = hrefById.get(idref);
				// An idref with no matching manifest item is skipped, so there can be fewer
				// chapters than itemrefs.
				if (chapter == null)
					continue;
				String base = BaseName(chapter);
				opfData.AddChapter(chapter,
						FindImage(manifestHrefs, manifestTypes, base, ".jpg", "image/jpeg"),
						FindImage(manifestHrefs, manifestTypes, base, ".png", "image/png"));
			}
		} else {
			// Without a spine, each jpeg item serves as both the chapter file and its slide image,
			// and its png is looked up by the same base name.
			for (int i = 0; i < manifestHrefs.size(); i++) {
				if (manifestTypes.get(i).equals("image/jpeg")) {
					String jpg = manifestHrefs.get(i);
					String base = BaseName(jpg);
					opfData.AddChapter(jpg, jpg, FindImage(manifestHrefs, manifestTypes, base, ".png", "image/png"));
				}
			}
		}
		return true;
	}

	private static String Attr(XmlPullParser parser, String name) {
		// Attributes are matched by local name; a missing attribute gives "", so an item without
		// an id is stored under the key "".
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (LocalName(parser.getAttributeName(i)).equals(name))
				return parser.getAttributeValue(i);
		}
		return "";
	}

	private static String LocalName(String name) {
		int i = name.indexOf(':');
		return (i >= 0) ? name.substring(i + 1) : name;
	}

	// "text/slide3.xhtml" -> "slide3"
	private static String BaseName(String href) {
		String s = href.substring(href.lastIndexOf('/') + 1);
		int dot = s.lastIndexOf('.');
		// A dot at position 0 is not treated as an extension: ".cover" stays ".cover", while
		// "slide3.xhtml" becomes "slide3".
		return (dot > 0) ? s.substring(0, dot) : s;
	}

	private static String FindImage(ArrayList<String> hrefs, ArrayList<String> types, String base, String ext, String type) {
		for (int i = 0; i < hrefs.size(); i++) {
			String href = hrefs.get(i);
			// Either the media type or the extension must fit, and the base name must match. For
			// base "slide3", ".jpg" and "image/jpeg", "images/slide3.jpg" matches, while
			// "text/slide3.xhtml" does not. With no match the default "images/slide3.jpg" is
			// returned even though the manifest does not list it.
			if ((types.get(i).equals(type) || href.toLowerCase().endsWith(ext)) && BaseName(href).equals(base))
				return href;
		}
		return "images/" + base + ext;
	}

	public int GetNumChapters() {
		return opfData.GetNumChapters();
	}

	public String GetTitle() {
		return opfData.GetTitle();
	}

	public ParsedOpfDataSet GetOpfData() {
		return opfData;
	}
}
