/*
 * Reads a list file of Item entries in one of two modes. In index mode, used when a file path is
 * given and UsesIndex() returns true, a NorbeRaXmlIndexer reads entry i from the file on demand.
 * In parse mode, the whole DOM is kept as a list of top-level elements. Open loads the file in
 * whichever mode applies, and parseXmlFile always switches the object to parse mode for good.
 * Every accessor branches on bUseIndex, and until Open or parseXmlFile succeeds they report no
 * entries.
 */
package com.norbera.common.Manifest;

import com.norbera.common.NorbeRaXmlIndexer;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A list file of media-like entries:
 * <pre>
 * &lt;root&gt;
 *   &lt;Item id="..."&gt;&lt;Name s="..."/&gt;&lt;Img s="..." c="#RRGGBB"/&gt;&lt;URL s="..."/&gt;&lt;Desc&gt;text&lt;/Desc&gt;&lt;/Item&gt;
 *   ...
 * &lt;/root&gt;
 * </pre>
 * The top-level elements are the elements named after the root (normally just the document
 * element); GetElement(top, i) is entry i of top-level element top. Subclasses that keep the file
 * indexed (UsesIndex) read entry i straight from the file through a NorbeRaXmlIndexer instead of
 * parsing it whole.
 */
public class MediaXml {
    private static final String TAG = "MediaXml";

    /**
     * One entry of the list.
     */
    public static class Element extends NorbeRaElement {
        public Element(org.w3c.dom.Element element) {
            super(element);
        }

        /**
         * Re-wraps the DOM element of an existing NorbeRaElement. A null argument produces an
         * Element wrapping null.
         */
        Element(NorbeRaElement element) {
            super(element != null ? element.GetDomElement() : null);
        }
    }

    protected String mFilePath;
    protected String mRootName;
    /**
     * True only when the subclass indexes and a path exists. parseXmlFile clears it for good.
     */
    protected boolean bUseIndex;

    /**
     * Filled only in parse mode. Each element is one top-level node, and its sub-elements are the
     * entries.
     */
    private final ArrayList<NorbeRaElement> mTopElements = new ArrayList<NorbeRaElement>();
    /**
     * Set only by a successful Open in index mode. While it is null, index-mode accessors return
     * nothing.
     */
    private NorbeRaXmlIndexer mIndexer = null;

    /**
     * filePath: the file (relative to the app's files directory), or null for a list only ever
     * parsed from a stream; rootName: the root element's name.
     */
    public MediaXml(final String filePath, final String rootName) {
        mFilePath = filePath;
        mRootName = rootName;
        // A null path forces parse mode, since there is no file to index.
        bUseIndex = UsesIndex() && filePath != null;
    }

    /**
     * Whether the entries are read through the file's index rather than a full parse.
     */
    protected boolean UsesIndex() {
        return true;
    }

    /**
     * Loads the file: builds its index when missing (index mode), else parses it.
     */
    public boolean Open() {
        if (mFilePath == null) {
            return false;
        }
        if (bUseIndex) {
            // Indexes the "Item" elements under mRootName. The handler decides each entry's UID.
            NorbeRaXmlIndexer indexer = new NorbeRaXmlIndexer(mFilePath, mRootName, "Item", "",
                    new NorbeRaXmlIndexer.NorbeRaXmlIndexerHandler() {
                        @Override
                        public String CreateUID(String elementName, ArrayList<String> names, ArrayList<String> values, int index) {
                            // The UID is the value of the entry's id attribute, or else its
                            // position as text. Example: an Item with id="a7" gets "a7", and an
                            // id-less entry at position 3 gets "3".
                            if (names != null) {
                                // Bounded by both lists, so a names list longer than the values
                                // list cannot overrun it.
                                for (int i = 0; i < names.size() && i < values.size(); i++) {
                                    if (names.get(i).equals("id")) {
                                        return values.get(i);
                                    }
                                }
                            }
                            return String.valueOf(index);
                        }
                    });
            // A negative count means no index exists yet, so one is built. An existing index is
            // reused, and only a failed build makes Open fail.
            if (indexer.GetNumIndices() < 0 && !indexer.Index()) {
                LogUtil.e(TAG, "Unable to index " + mFilePath);
                return false;
            }
            mIndexer = indexer;
            return true;
        }
        try {
            // The path is resolved against the app's files directory through the empty event id.
            return parseXmlFile(new FileInputStream(FilesUtil.getFile("", mFilePath)), true);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open " + mFilePath + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Parses the whole list from the stream (replacing what was loaded). bClose closes the stream
     * afterwards. False when the stream holds no such list.
     */
    public synchronized boolean parseXmlFile(InputStream is, boolean bClose) {
        if (is == null) {
            return false;
        }
        Document doc = NorbeRaElement.ParseDocument(is, bClose);
        if (doc == null) {
            return false;
        }
        // Cleared only after the document parsed, so an unparsable stream leaves the earlier
        // entries in place.
        mTopElements.clear();
        org.w3c.dom.Element root = doc.getDocumentElement();
        // Example: with a root named "data" and rootName "media", every "media" element below the
        // root becomes a top element in document order. With rootName null or "data", the root
        // itself is the single top element.
        if (mRootName == null || root.getTagName().equals(mRootName)) {
            mTopElements.add(new NorbeRaElement(root));
        } else {
            NodeList tops = root.getElementsByTagName(mRootName);
            for (int i = 0; i < tops.getLength(); i++) {
                mTopElements.add(new NorbeRaElement((org.w3c.dom.Element) tops.item(i)));
            }
        }
        // From here on the object stays in parse mode, even for a subclass that indexes.
        bUseIndex = false;
        mIndexer = null;
        // False when no top element matched. The old entries are gone and the mode has already
        // switched by then.
        return !mTopElements.isEmpty();
    }

    /**
     * Number of entries of top-level element top (0 when there is no such element).
     */
    public synchronized int getNumSubItems(int top) {
        if (bUseIndex) {
            // Index mode ignores top, and a negative indexer count is reported as 0.
            return mIndexer != null ? Math.max(mIndexer.GetNumIndices(), 0) : 0;
        }
        if (top < 0 || top >= mTopElements.size()) {
            return 0;
        }
        return mTopElements.get(top).GetSubElements().size();
    }

    /**
     * Entry index of the list (of the first top-level element when not indexed); null when there
     * is none.
     */
    public synchronized Element GetElement(int index) {
        if (bUseIndex) {
            if (mIndexer == null) {
                return null;
            }
            NorbeRaElement e = mIndexer.GetElement(index);
            // A missing or invalid element from the indexer becomes null rather than an empty
            // Element.
            return (e != null && e.IsValid()) ? new Element(e) : null;
        }
        return GetElement(0, index);
    }

    /**
     * Entry index of top-level element top; null when there is none.
     */
    public synchronized Element GetElement(int top, int index) {
        if (bUseIndex) {
            // In index mode top is ignored and the entry comes straight from the index.
            return GetElement(index);
        }
        if (top < 0 || top >= mTopElements.size()) {
            return null;
        }
        // The entries are the sub-elements NorbeRaElement reports for the chosen top element.
        ArrayList<NorbeRaElement> entries = mTopElements.get(top).GetSubElements();
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return new Element(entries.get(index));
    }

    /**
     * The text of entry pageNum's Desc element.
     */
    public String GetDescriptionFirst(int pageNum) {
        // Goes through the one-argument GetElement, so in parse mode the entry comes from the
        // first top element.
        Element ele = GetElement(pageNum);
        if (ele == null) {
            return "";
        }
        NorbeRaElement desc = ele.GetSubElement("Desc");
        return desc != null ? desc.GetText() : "";
    }

    /**
     * The "s" attribute of sub-element name of entry index; "" when missing.
     */
    protected String GetEntryValue(int index, String name) {
        // The entry comes from the first top element in parse mode, or from the index in index
        // mode. A missing entry or sub-element yields "".
        Element ele = GetElement(0, index);
        if (ele == null) {
            return "";
        }
        NorbeRaElement sub = ele.GetSubElement(name);
        return sub != null ? sub.GetAttribute("s") : "";
    }
}
