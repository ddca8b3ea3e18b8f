/*
 * Builds the outgoing sync packet as text and reads the server's reply into fields. Sending needs
 * the order Create, then SetHeader and AddItem, then GetXmlAsString, because Create clears the
 * header and items and GetXmlAsString returns "" until Create has run. Receiving goes through
 * parseXmlFileValid, which parses with NorbeRaElement, copies the header attributes and item
 * elements into fields read by the getters and GetItem, and writes the raw bytes to the cache
 * path. Outgoing and received state are kept apart, so building a packet leaves the last reply
 * untouched.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The user-profile sync packet, sent to and received from the profile server:
 * <pre>
 * &lt;userprofile confid="..." queue="norm" ts="..." lastts="..." rate="30" user="..." err="false"&gt;
 *   &lt;log&gt;server log text&lt;/log&gt;
 *   &lt;items&gt;
 *     &lt;item user="" perm="" eptable="" type="" tid="" idx="" ts="" oper=""&gt;value&lt;/item&gt;
 *   &lt;/items&gt;
 * &lt;/userprofile&gt;
 * </pre>
 * The app sends the header (confid, queue, ts, lastts, rate) and its changed items; the server
 * answers with err ("false" on success, else an error code), user (the user's id), queue, lastts
 * (the sync point to send next time), rate (the next query rate in seconds), log, and the items
 * to merge. A received packet is kept in this object's file as the last sync's cache.
 */
public class UserProfileXml {
    private static final String TAG = "UserProfileXml";

    /**
     * Cache file for received packets; null or empty turns caching off.
     */
    private final String mPath;

    // outgoing packet
    private StringBuilder mOut = null;
    /**
     * Attribute text placed between '<userprofile' and '>', starting with a space; when empty, the
     * root tag has no attributes.
     */
    private String mHeader = "";
    /**
     * Serialized item elements in AddItem order, cleared by Create.
     */
    private final StringBuilder mOutItems = new StringBuilder();

    // received packet
    private String mConfid = "";
    private String mErr = "";
    private String mLog = "";
    private String mQueue = "";
    private String mUser = "";
    private String mLastTs = "";
    private String mRate = "";
    /**
     * The received packet's item elements, kept as wrappers so GetItem reads their attributes on
     * demand.
     */
    private final ArrayList<NorbeRaElement> mItems = new ArrayList<NorbeRaElement>();

    public UserProfileXml(String path) {
        mPath = path;
    }

    /**
     * Starts a new outgoing packet.
     */
    public boolean Create() {
        mOut = new StringBuilder();
        mHeader = "";
        mOutItems.setLength(0);
        return true;
    }

    /**
     * Escapes the five XML special characters for use in both attribute values and text, so
     * 'a<b"c' becomes 'a&lt;b&quot;c'. Null becomes "", and control characters below 0x20 other
     * than tab, newline and carriage return are dropped, since XML 1.0 does not allow them.
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                        continue;
                    }
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces any earlier header, so call it after Create, which resets it. Every value is
     * escaped, so null arguments give empty attributes.
     */
    public void SetHeader(String confid, String queue, String ts, String lastTs, String rate) {
        mHeader = " confid=\"" + esc(confid) + "\" queue=\"" + esc(queue) + "\" ts=\"" + esc(ts)
                + "\" lastts=\"" + esc(lastTs) + "\" rate=\"" + esc(rate) + "\"";
    }

    /**
     * Each call appends one item element; the value goes in as escaped element text, so apart from
     * removed control characters it comes back as written through GetText on the receiving side.
     */
    public void AddItem(String user, String perm, String table, String type, String tid, String idx,
                        String ts, String oper, String val) {
        mOutItems.append("<item user=\"").append(esc(user))
                .append("\" perm=\"").append(esc(perm))
                .append("\" eptable=\"").append(esc(table))
                .append("\" type=\"").append(esc(type))
                .append("\" tid=\"").append(esc(tid))
                .append("\" idx=\"").append(esc(idx))
                .append("\" ts=\"").append(esc(ts))
                .append("\" oper=\"").append(esc(oper))
                .append("\">").append(esc(val)).append("</item>");
    }

    /**
     * The outgoing packet as text.
     */
    public String GetXmlAsString() {
        if (mOut == null) {
            return "";
        }
        // The buffer is rebuilt from the header and items on each call, so repeated calls return
        // the same text and include items added in between.
        mOut.setLength(0);
        mOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        mOut.append("<userprofile").append(mHeader).append(">");
        mOut.append("<items>").append(mOutItems).append("</items>");
        mOut.append("</userprofile>");
        return mOut.toString();
    }

    /**
     * Reads a received packet; false when the stream is not a userprofile packet.
     */
    public boolean parseXmlFileValid(ByteArrayInputStream stream) {
        if (stream == null) {
            return false;
        }
        // The bytes are copied first so the same data can be both parsed and written to the cache.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = stream.read(buf, 0, buf.length)) != -1) {
            copy.write(buf, 0, n);
        }
        byte[] data = copy.toByteArray();
        Document doc = NorbeRaElement.ParseDocument(new ByteArrayInputStream(data));
        // On a parse failure or a wrong root element, the fields from the previous packet are left
        // as they were.
        if (doc == null) {
            return false;
        }
        Element root = doc.getDocumentElement();
        if (!root.getTagName().equals("userprofile")) {
            LogUtil.e(TAG, "Not a userprofile packet: " + root.getTagName());
            return false;
        }
        NorbeRaElement top = new NorbeRaElement(root);
        mConfid = top.GetAttribute("confid");
        mErr = top.GetAttribute("err");
        mQueue = top.GetAttribute("queue");
        mUser = top.GetAttribute("user");
        mLastTs = top.GetAttribute("lastts");
        mRate = top.GetAttribute("rate");
        NorbeRaElement log = top.GetSubElement("log");
        mLog = log != null ? log.GetText() : "";
        // Items are cleared only after the packet has proved valid; children of <items> not named
        // 'item' are ignored.
        mItems.clear();
        NorbeRaElement items = top.GetSubElement("items");
        if (items != null) {
            ArrayList<NorbeRaElement> list = items.GetSubElements();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).GetName().equals("item")) {
                    mItems.add(list.get(i));
                }
            }
        }
        // Caching comes last and cannot change the result, so a valid packet returns true even
        // when the cache file could not be written.
        cache(data);
        return true;
    }

    private void cache(byte[] data) {
        if (mPath == null || mPath.length() == 0) {
            return;
        }
        File file = new File(mPath);
        File parent = file.getParentFile();
        // Writes only into a directory that already exists; a missing parent skips caching rather
        // than creating it.
        if (parent == null || !parent.isDirectory()) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "Unable to cache " + mPath + ": " + e.getLocalizedMessage());
        }
    }

    public String GetErr() {
        return mErr;
    }

    public String GetLog() {
        return mLog;
    }

    public String GetQueue() {
        return mQueue;
    }

    public String GetUser() {
        return mUser;
    }

    public String GetLastTS() {
        return mLastTs;
    }

    public String GetRate() {
        return mRate;
    }

    /**
     * Number of items in the received packet (its only list is list 0).
     */
    public int getNumSubItems(int list) {
        // Any list number other than 0 counts as empty.
        return list == 0 ? mItems.size() : 0;
    }

    /**
     * Received item i; null when out of range.
     */
    public UserProfileItem GetItem(int i) {
        if (i < 0 || i >= mItems.size()) {
            return null;
        }
        NorbeRaElement e = mItems.get(i);
        UserProfileItem item = new UserProfileItem();
        // Every item takes the packet's confid, and attributes missing from the item arrive as ""
        // through GetAttribute.
        item.Init(mConfid, e.GetAttribute("user"), e.GetAttribute("perm"), e.GetAttribute("eptable"),
                e.GetAttribute("type"), e.GetAttribute("tid"), e.GetAttribute("idx"), e.GetAttribute("ts"),
                e.GetAttribute("oper"), e.GetText());
        return item;
    }
}
