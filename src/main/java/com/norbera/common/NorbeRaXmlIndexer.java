/*
 * Builds a fixed-width index over an XML file so that single elements can be read without parsing
 * the whole file. Index scans the file byte by byte with FindElement, first to the top element and
 * then to each target element. For each target it writes one 24-byte record holding a handler-made
 * UID and the byte offset of its '<', then adds a sentinel record and finally writes the count
 * into the first record. GetOffset and GetUID read records back through a lazily opened index
 * file. GenerateMap fills a case-insensitive UID map on first lookup, and GetElement parses the
 * bytes between two consecutive offsets. Index must run before any lookup, and Validate checks the
 * header count against the file length.
 */
package com.norbera.common;

import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeMap;

public class NorbeRaXmlIndexer {
    private static final String TAG = "NorbeRaXmlIndexer";

    /**
     * CreateUID is called once for each target element with its attribute names, values and
     * running item number. It is called once more for the sentinel record with null lists and the
     * item count, so implementations must accept null lists. The returned text must hold no comma,
     * because readers split each record at the first comma.
     */
    public static interface NorbeRaXmlIndexerHandler {
        String CreateUID(String elementName, ArrayList<String> names, ArrayList<String> values, int index);
    }

    /**
     * Name of the XML file relative to the app files directory. Its last four characters are
     * replaced by ".idx" to name the index, so it must be at least four characters long or
     * substring throws.
     */
    private String filename = "";
    private String topElem = "";
    private String tarElem = "";
    private String subElem = "";

    private NorbeRaXmlIndexerHandler handler = null;

    /**
     * Every index record, header included, is this many bytes with a newline in its last byte.
     * Because of this, record n can be reached by seeking to n times this length without scanning.
     */
    private static int LINE_BYTE_LEN = 24;

    /**
     * Slots of the positions list shared by the scanners and Index. CNT is the running byte
     * offset, START the offset of the last matched '<', STOP the end of the matched tag, and OPEN
     * the tag state, where -1 means end of file.
     */
    final private int CNT = 0;
    final private int START = 1;
    final private int STOP = 2;
    final private int OPEN = 3;


    /**
     * Scratch arrays reused by the record writers and by GetOffset and GetUID, so calls on one
     * instance must not run concurrently.
     */
    private byte[] buffer = new byte[LINE_BYTE_LEN];
    private char[] cBuffer = new char[LINE_BYTE_LEN];
    /**
     * Maps each UID to its record index and is filled by GenerateMap on the first lookup. The
     * case-insensitive ordering makes "A1" and "a1" one key.
     */
    TreeMap<String, Integer> map = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Read-only handle to the index file, opened by GetIndexFile on first use and kept for later
     * reads.
     */
    private RandomAccessFile raf = null;
    ArrayList<String> nameList = new ArrayList<String>();
    StringBuffer stringBuffer = new StringBuffer();

    StringBuffer attrNameBuffer = new StringBuffer();
    StringBuffer attrValBuffer = new StringBuffer();
    StringBuffer elemTagBuffer = new StringBuffer();

    /**
     * Constructor - Initialize Object
     */
    public NorbeRaXmlIndexer(String filename, String topElement, String targetElement, String subElement, NorbeRaXmlIndexerHandler handler) {
        this.handler = handler;
        this.filename = filename;
        this.topElem = topElement;
        this.tarElem = targetElement;
        this.subElem = subElement;
    }



    /**
     * FindElement Method
     *
     * r: The file, read from its current position
     * names: A list of strings: the top element and the target element to drill through
     * nameIndex: the index (0 &| 1) into names, of the element we are currently searching for
     * positions: [0] current position (number of bytes from start of file), [1] start of the element found,
     *            [2] end of the matched tag, [3] open state (-1 at end of file)
     * attrNames, attrVals: receive the attribute names and values of the element found
     *
     * Find the first element matching the name names.get(nameIndex).
     */
    public boolean FindElement(
            RandomAccessFile r,
            ArrayList<String> names,
            int nameIndex,
            ArrayList<Integer> positions,
            ArrayList<String> attrNames,
            ArrayList<String> attrVals) {

        // Scans r one byte at a time until a tag named names[nameIndex] is complete, collecting
        // its attributes on the way. pos counts bytes from positions[0], so positions[0] must
        // equal r's file pointer on entry or every recorded offset shifts. The switch uses the
        // literal values of these constants as case labels, so the two must change together.
        int CHECK_START_BRACKET = 0;
        int CHECK_ELEMENT_NAME = 1;
        int CHECK_ATTRIBUTES = 2;
        int CHECK_ATTRIBUTE_NAME = 3;
        int CHECK_A = 4;
        int IN_APOST = 5;
        int CHECK_COMPLETE = 7;

        int state = CHECK_START_BRACKET;

        int b = 0;
        char c = 0;
        int pos = positions.get(0);
        // OPEN is reset on entry so that only this call's outcome remains: 0 for a self-closing
        // tag, -2 after a matching closing tag, and -1 at end of file.
        positions.set(OPEN, 1);
        // pos is advanced only after the switch, so pos + minus is the offset just past the
        // current '>'.
        int minus = 1;

        boolean slash = false;
        boolean afterSpace = false;

        while (state != CHECK_COMPLETE) {
            try {
                b = r.read();

                if (b != -1) {
                    switch (state) {
                        case 0:
                            c = (char) b;
                            if (c == '<') {
                                state = CHECK_ELEMENT_NAME;
                                slash = false;
                                afterSpace = false;

                                // b/c of early exiting.. I just do this here.... as it will get cleared anyway once we actually have a name to compare to
                                if (elemTagBuffer.length() > 0)
                                    elemTagBuffer.delete(0, elemTagBuffer.length());
                                if (attrNameBuffer.length() > 0)
                                    attrNameBuffer.delete(0, attrNameBuffer.length());
                                if (attrValBuffer.length() > 0)
                                    attrValBuffer.delete(0, attrValBuffer.length());

                                // Offset of the '<' itself, saved before the name is known. A
                                // later '<' overwrites it if this tag does not match.
                                positions.set(1, pos);
                            }
                            break;
                        case 1:
                            // Only ASCII letters build the name, while digits, '-', ':' and the
                            // like are skipped, so "<item2>" is compared as "item". The comparison
                            // is case-sensitive String.equals.
                            c = (char) b;
                            // A space ends the name: a match moves on to attribute parsing, and
                            // anything else goes back to looking for '<'.
                            if (c == ' ') {
                                String name = elemTagBuffer.toString();
                                String findName = names.get(nameIndex);
                                boolean b2 = name.equals(findName);
                                if (b2 == true) {
                                    state = CHECK_ATTRIBUTES;
                                } else {
                                    state = CHECK_START_BRACKET;
                                }
                            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                                // Letters after a '/' mean a closing tag such as "</item>", so
                                // slash is cleared and afterSpace is set. A '/' after the letters,
                                // as in "<item/>", stays set until '>'.
                                if (slash) {
                                    slash = false;
                                    afterSpace = true;
                                }
                                elemTagBuffer.append(c);
                            } else if (c == '/')
                                slash = true;
                            else if (c == '>') {
                                String name = elemTagBuffer.toString();
                                String findName = names.get(nameIndex);
                                boolean b2 = name.equals(findName);
                                if (b2 == true) {
                                    // STOP is set for any matching tag, closing ones included.
                                    // After a scan to end of file it therefore holds the end of
                                    // the last matching tag seen.
                                    positions.set(STOP, pos + minus);

                                    // A matching name at '>' has three outcomes. "<item/>"
                                    // completes with OPEN 0, and "<item>" completes with OPEN
                                    // still 1. "</item>" sets OPEN -2 and keeps scanning, so
                                    // closing tags never count as matches.
                                    if (slash) {
                                        positions.set(OPEN, 0);
                                        state = CHECK_COMPLETE;
                                    } else if (!afterSpace)
                                        state = CHECK_COMPLETE;
                                    else {
                                        positions.set(OPEN, -2);
                                        state = CHECK_START_BRACKET;
                                    }
                                } else
                                    state = CHECK_START_BRACKET;
                            }
                            break;
                        case 2:
                            c = (char) b;
                            // In the attribute section a letter starts a name, '/' marks a
                            // self-closing element and '>' finishes the tag. Spaces and other
                            // characters are skipped.
                            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                                attrNameBuffer.append(c);
                                state = CHECK_ATTRIBUTE_NAME;
                            } else if (c == '/')
                                positions.set(OPEN, 0);
                            else if (c == '>') {
                                positions.set(STOP, pos + minus);
                                state = CHECK_COMPLETE;
                            }
                            break;
                        case 3:
                            c = (char) b;
                            // '=' ends the attribute name, and other non-letters are dropped, so
                            // "data-id =" is stored as "dataid".
                            if (c == '=') {
                                attrNames.add(attrNameBuffer.toString());
                                attrNameBuffer.delete(0, attrNameBuffer.length());
                                state = CHECK_A;
                            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                                attrNameBuffer.append(c);
                            }
                            break;
                        case 4:
                            c = (char) b;
                            // Only a double quote opens a value, and everything before it is
                            // skipped.
                            if (c == '"') {
                                state = IN_APOST;
                            }
                            break;
                        case 5:
                            c = (char) b;
                            // The closing quote stores the value, keeping only letters and digits,
                            // so "a-1 b" is stored as "a1b". For <item id="a1"> the lists receive
                            // "id" and "a1", and STOP becomes the offset past '>'.
                            if (c == '"') {
                                attrVals.add(attrValBuffer.toString());
                                attrValBuffer.delete(0, attrValBuffer.length());
                                state = CHECK_ATTRIBUTES;
                            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                                attrValBuffer.append(c);
                            }
                            break;
                        case 6:
                            c = (char) b;
                            if (c == '>')
                                state = CHECK_COMPLETE;
                            break;
                    }
                    pos++;
                } else {
                    // End of file is reported through OPEN -1, which is what ends the loop in
                    // Index.
                    positions.set(3, -1);
                    return (false);
                }
            } catch (IOException ex) {
                LogUtil.e(TAG, "IOException: " + ex.getLocalizedMessage());
                return (false);
            }
        }

        // set needs an existing slot, so slot 0 is created on first use.
        if (nameList.size() == 0)
            nameList.add("");

        nameList.set(0, stringBuffer.toString());
        // Stored so that the next call counts on from where the reader stopped, keeping offsets
        // aligned with the file pointer across calls.
        positions.set(CNT, pos);
        return (true);
    }
    /**
     * FindElementName Method
     */
    public boolean FindElementName(
            RandomAccessFile raf,
            ArrayList<Integer> positions,
            ArrayList<String> names) {
        // Reads the rest of a tag whose '<' has already been consumed, up to and including '>',
        // and returns its name in names[0]. positions[CNT] must match raf's file pointer and is
        // advanced as bytes are read.
        int term = 0;
        int c = 0;
        int pos = positions.get(0);
        StringBuffer tempString = new StringBuffer();
        boolean slash = false;
        boolean finish = false;
        boolean firstSlash = false;

        while (term == 0) {
            try {
                c = raf.read();

                if (c != -1) {
                    char cvalue = (char)c;
                    // The name ends at the first space, at '>', or at a '/' that follows at least
                    // one character. A leading '/' does not end it, so "/item>" yields the name
                    // "/item".
                    if (cvalue == ' ' || cvalue == '>' || (tempString.length() > 0 && cvalue == '/'))
                        finish = true;

                    if(cvalue == '/'){
                        if(tempString.length() == 0)
                            firstSlash = true;
                        else
                            slash = true;
                    }

                    // At '>', STOP takes the count before the '>' is counted, which is the offset
                    // of '>' itself. A tag that began with '/' gets OPEN -1. End of file also sets
                    // -1, so callers tell the two apart by the return value.
                    if (cvalue == '>') {
                        positions.set(STOP, positions.get(CNT));
                        if (slash)
                            positions.set(OPEN, 0);
                        else if (firstSlash)
                            positions.set(OPEN, -1);
                        else
                            positions.set(OPEN, 1);
                        term = 1;
                    } else if(slash){
                        slash = false;
                    }

                    if(!finish)
                        tempString.append((char) cvalue);

                    // RandomAccessFile.read returns a single byte in 0 to 255, so each read
                    // advances the count by one.
                    if (c <= 255) {
                        pos = pos + 1;
                        positions.set(CNT, pos);
                    } else if (c <= 65535) {
                        pos = pos + 3;
                        positions.set(CNT, pos);
                    } else if (c <= 16777215) {
                        pos = pos + 3;
                        positions.set(CNT, pos);
                    } else if (c <= -1) {
                        pos = pos + 4;
                        positions.set(CNT, pos);
                    }
                } else {
                    positions.set(OPEN, -1);
                    return (false);
                }
            } catch (IOException ex) {
                LogUtil.e(TAG, "IOException: " + ex.getLocalizedMessage());
                return (false);
            }
        }

        if (names.size() == 0) {
            names.add("");
        }

        names.set(0, tempString.toString());
        return (true);
    }
    /**
     * Write Index Header
     */
    public boolean WriteIndexHeader(int num,  RandomAccessFile raf) {
        // Builds a line of spaces ending in a newline and puts the decimal count at its start, so
        // 5 gives "5", 22 spaces and "\n". The line is written at raf's current position, which
        // Index leaves at 0 so that the placeholder is overwritten.
        int i = 0;
        for (i = 0; i < LINE_BYTE_LEN; i++) {
            buffer[i] = 0x00000020;
            if (i == LINE_BYTE_LEN - 1) {
                buffer[i] = 0x0000000A;
            }
        }
        String record = num + "";
        // The deprecated getBytes keeps only the low eight bits of each char.
        record.getBytes(0, record.length(), buffer, 0);

        try {
            raf.write(buffer);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to write: " + e.getLocalizedMessage());
            return (false);
        }
        return (true);
    }

    /**
     * Write Index Item
     */
    public boolean WriteIndexItem(int index, String elementIdentifier, ArrayList<String> atList, ArrayList<String> avList, int offset, Writer w) {
        // The first item is preceded by a 24-space placeholder that WriteIndexHeader later
        // overwrites with the count. Record n therefore starts at byte 24 × (n + 1).
        if (index == 0) {
            for (int i = 0; i < LINE_BYTE_LEN; i++) {
                cBuffer[i] = ' ';
            }
            try {
                w.write(cBuffer, 0, LINE_BYTE_LEN);
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to write: " + e.getLocalizedMessage());
                return (false);
            }
        }
        for (int i = 0; i < LINE_BYTE_LEN; i++) {
            buffer[i] = 0x00000020;
        }
        // Record text is the handler UID, a comma and the offset: UID "A17" at offset 1042 gives
        // "A17,1042", 15 spaces and a newline. Text longer than 24 bytes makes getBytes throw
        // IndexOutOfBoundsException. Text of exactly 24 bytes loses its last character to the
        // newline.
        String uid = handler.CreateUID(elementIdentifier, atList, avList, index) + "," + offset;

        uid.getBytes(0, uid.length(), buffer, 0);

        // Bytes are turned back into chars for the Writer, and the last slot always becomes the
        // newline.
        for (int i = 0; i < LINE_BYTE_LEN; i++) {
            cBuffer[i] = (char)buffer[i];
            if ( i == LINE_BYTE_LEN - 1 ) { cBuffer[i] = 0x0000000A; }
        }
        try {
            w.write(cBuffer, 0, LINE_BYTE_LEN);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to write: " + e.getLocalizedMessage());
            return (false);
        }
        return (true);
    }

    /**
     * Drops the last four characters and adds ".idx", so "book.xml" becomes "book.idx" before
     * FilesUtil resolves it.
     */
    public static String GetIndexFilePath (String filename) {
        String toRet = "";
        String sub = filename.substring(0, filename.length() - 4);
        sub += ".idx";

        toRet = FilesUtil.getFile("", sub);
        return (toRet);
    }

    public RandomAccessFile GetIndexFile() {
        // Open the index file if we haven't
        if ( raf == null ) {
            // A failed open is only logged and leaves raf null, so the method returns null and the
            // next call tries again.
            String iFile = GetIndexFilePath(filename);
            File mFile = new File(iFile);

            try {
                raf = new RandomAccessFile(mFile, "r");
            } catch (FileNotFoundException e) {
                LogUtil.e(TAG, "GetOffset: Unable to create RandomAccessFile: " + iFile);
            }
        }

        return (raf);
    }
    public int GetNumIndices() {
        RandomAccessFile raf = GetIndexFile();

        if ( raf != null ) {
            try {
                // Subtracts one header and one sentinel record, so a 120-byte index holds 5
                // records and reports 3 elements. Returns -1 when the index cannot be opened.
                long numIndex = raf.length() / LINE_BYTE_LEN;
                return (int)numIndex - 2;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (-1);
    }
    public long GetOffset(int index)
    {
        try {
            RandomAccessFile raf = GetIndexFile();

            if ( raf != null ) {
                // The bound lets index reach the sentinel record, which GetElement needs for the
                // end of the last element. The +1 skips the header, so index 2 seeks to byte 72.
                if (index * LINE_BYTE_LEN < raf.length()) {
                    // Get the index they want
                    raf.seek(LINE_BYTE_LEN * (index + CNT + 1));

                    // read LINE_BYTE_LEN bytes
                    raf.read(buffer, 0, LINE_BYTE_LEN);
                    String buf = new String(buffer);
                    String[] parts = buf.split(",");
                    // trim strips the padding and the newline before parsing. A record without a
                    // comma throws ArrayIndexOutOfBoundsException, which the IOException handler
                    // does not catch.
                    int offset = Integer.parseInt(parts[1].trim());

                    return (offset);
                } else {
                    LogUtil.e(TAG, "GetOffset: index exceeds length of index file");
                }
            } else {
                LogUtil.e(TAG, "GetOffset: Unable to create random access file");
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "GetOffset exception: " + e.getLocalizedMessage());
        }

        return(-1);
    }
    public String GetUID(int index)
    {
        try {
            RandomAccessFile raf = GetIndexFile();

            if ( raf != null ) {
                if (index * LINE_BYTE_LEN < raf.length()) {
                    // Get the index they want
                    raf.seek(LINE_BYTE_LEN * (index + CNT + 1));

                    // read LINE_BYTE_LEN bytes
                    raf.read(buffer, 0, LINE_BYTE_LEN);
                    String buf = new String(buffer);

                    String[] parts = buf.split(",");
                    // START - 1 is 0, the text before the first comma, which is the UID. A failed
                    // open, read or bound check returns "" instead.
                    return (parts[START - 1]);
                } else {
                    LogUtil.e(TAG, "GetUID: index exceeds length of index file");
                }
            } else {
                LogUtil.e(TAG, "GetUID: Unable to create random access file");
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "GetUID exception: " + e.getLocalizedMessage());
        }

        return("");
    }
    /**
     * Index Exists Method
     *
     * Return: True if the Index exists
     */
    public static boolean IndexExists (String filename) {
        // Looks for the index under the app's private files directory, built from the package
        // name, using the same four-character extension swap as GetIndexFilePath.
        String sub = filename.substring(0, filename.length() - 4);
        String dirname = "/data/data/" + App.data().getPackageName() + "/files/";
        String fullFilename = dirname + sub + ".idx";
        File f = new File(fullFilename);
        boolean exists = f.exists();
        if (exists) {
            return (true);
        } else {
            LogUtil.e(TAG, "Index does not exist " + fullFilename);
        }

        return (false);
    }

    public int GetElementIndex(String key) {
        // Builds the map on first use. The key must be indexed, because a missing key gives null
        // and unboxing it to int throws NullPointerException.
        if ( map.size() == 0 ) {
            GenerateMap();
        }

        return (map.get(key));
    }
    public boolean GenerateMap() {
        int size = GetNumIndices();

        // A missing index gives size -1, so no entries are added.
        for ( int i = 0; i < size; i++ ) {
            String uid = GetUID(i);

            if ( uid != null ) {
                // Keys equal apart from case collapse into one, and the later record index
                // replaces the earlier. A failed read gives "" as the key.
                map.put(uid, i);
            }
        }

        return (true);
    }

    /**
     * Get Element (from index)
     */
    public NorbeRaElement GetElement(String key) {
        // Unlike GetElementIndex, a missing key returns null here.
        if ( map.size() == 0 ) {
            GenerateMap();
        }

        Integer elementIndex = map.get(key);
        if ( elementIndex != null) {
            int val = elementIndex.intValue();
            return (GetElement(val));
        }

        return (null);
    }

    public NorbeRaElement GetElement(int index) {
        int numIndices = GetNumIndices();
        // Only real elements qualify; the sentinel at numIndices serves only as the end of the
        // last element.
        if ( index < numIndices ) {
            // Both offsets move back one byte, so the byte count equals the gap between
            // consecutive records. Offsets 100 and 160 read 60 bytes starting at byte 99.
            long start = GetOffset(index) - 1;
            long end = GetOffset(index + 1) - 1;

            if( start != -1 ) {
                try {
                    String fullFilename = "/data/data/" + App.data().getPackageName() + "/files/" + filename;
                    File mpFile = new File(fullFilename);
                    try{
                        RandomAccessFile raf = new RandomAccessFile(mpFile, "r");
                        raf.seek(start);

                        long byteLength = end - start;

                        if(byteLength > 0) {
                            byte[] bigBuff = new byte[(int) byteLength];
                            raf.read(bigBuff, 0, bigBuff.length);

                            // The element is parsed from an in-memory copy of just these bytes, so
                            // no other part of the XML file is read.
                            ByteArrayInputStream byteInput = new ByteArrayInputStream(bigBuff);
                            NorbeRaElement elem;

                            elem = new NorbeRaElement(byteInput);

                            raf.close();

                            return (elem);
                        }
                        else
                            LogUtil.e(TAG, "Invalid offset difference: " + end + "-" + start + "= " + byteLength);
                    }
                    catch (FileNotFoundException e1){
                        LogUtil.e(TAG, "FileNotFoundException: " + e1.getLocalizedMessage());
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());

                }
            }
        }

        return(null);
    }

    /**
     * Index Method
     *
     * Create index of file
     */
    public boolean Index()
    {
        // Makes a full pass: find the top element, then every target after it until end of file,
        // writing one record per target and a sentinel, then the count header.
        String fullFilename = FilesUtil.getFile("", filename);
        LogUtil.i(TAG, "Indexing: " + fullFilename);

        File mpFile = new File(fullFilename);
        RandomAccessFile mpr = null;

        try {
            mpr = new RandomAccessFile(mpFile, "r");
        } catch (FileNotFoundException e1) {
            LogUtil.i(TAG, "file exception");
        }

        int i = 0;
        FileWriter w = null;
        try {
            // Create a file in our directory
            String filename = FilesUtil.getFile("", this.filename.substring(0, this.filename.length() - 4) + ".idx");
            LogUtil.i(TAG, "Writing index to: " + filename);
            // FileWriter truncates any existing index, so each run starts the file afresh.
            w = new FileWriter(filename);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open: " + e.getLocalizedMessage());
            return (false);
        }

        ArrayList<String> eList = new ArrayList<String>();
        ArrayList<Integer> pList = new ArrayList<Integer>();

        eList.add(topElem);
        eList.add(tarElem);

        int index = 0;

        // Four slots for CNT, START, STOP and OPEN, all starting at 0 to match a reader at the
        // start of the file.
        pList.add(0);
        pList.add(0);
        pList.add(0);
        pList.add(0);

        // The top element's attributes are not needed, so throwaway lists are passed. If it is
        // never found nothing is written, and the header alone makes a 24-byte file that Validate
        // rejects because 1 − 2 is not 0.
        if (FindElement(mpr, eList, 0, pList, new ArrayList<String>(), new ArrayList<String>())) {
            LogUtil.i(TAG, "Element(" + eList.get(0) + ") = " + pList.get(START));

            // Each FindElement call resets OPEN to 1 and only end of file sets -1, so the loop
            // runs until the file is exhausted. The last call returns false at end of file and
            // writes nothing.
            while(pList.get(OPEN) != -1) {
                // Do I have to clear this list? or could I just create once and pass an element every time?
                ArrayList<String> attrNames = new ArrayList<String>();
                // Fresh lists are needed for each target because FindElement only appends to them.
                ArrayList<String> attrValues = new ArrayList<String>();

                if (FindElement(mpr, eList, 1, pList, attrNames, attrValues)) {
                    LogUtil.i(TAG, "Element(" + eList.get(1) + ") = " + pList.get(START));
                    int size = attrNames.size();
                    for (int j = 0; j < size; j++) {
                        LogUtil.i(TAG, "    Attr(" + attrNames.get(j) + "=" + attrValues.get(j) + ") = " + pList.get(START));
                    }

                    // The recorded offset is START, the byte offset of the target's '<'. The name
                    // passed to CreateUID is the top element's name.
                    WriteIndexItem(index, eList.get(0), attrNames, attrValues, pList.get(START), w);
                    index++;
                }
            }

            // The sentinel marks where the last element ends: STOP is just past the last matching
            // tag's '>', and the extra 1 balances GetElement's subtraction. With no targets it
            // also writes the placeholder, so such an index validates with count 0.
            WriteIndexItem(index, eList.get(0), null, null, pList.get(STOP) + 1, w);
        }

        try {
            w.flush();
            w.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to close: " + e.getLocalizedMessage());
            return (false);
        }

        i = index;

        RandomAccessFile raf = null;
        try {
            // Update the index header -- add the number of indices found
            String fullIndexFilename = "/data/data/" + App.data().getPackageName() + "/files/" + filename.substring(0, filename.length() - 4) + ".idx";
            LogUtil.i(TAG, "Writing index num items to: " + fullIndexFilename);
            File iFile = new File(fullIndexFilename);
            // "rw" does not truncate, so the header write at position 0 replaces only the
            // placeholder.
            raf = new RandomAccessFile(iFile, "rw");
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open: " + e.getLocalizedMessage());
            return (false);
        }

        if (! WriteIndexHeader(i, raf)) {
            return (false);
        }

        try {
            raf.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to close: " + e.getLocalizedMessage());
            return (false);
        }

        return (true);
    }
    /**
     * Validate Method
     *
     * Return True if Index is valid
     */
    public boolean Validate () {
        // Builds the index path under the app files directory and checks that file.
        String fullIndexFilename = "/data/data/" + App.data().getPackageName() + "/files/" + filename.substring(0, filename.length() - 4) + ".idx";
        return Validate(fullIndexFilename);
    }
    public static boolean Validate (String filename) {
        int numInIndex = 0;
        RandomAccessFile raf = null;
        byte[] buffer = new byte[LINE_BYTE_LEN];

        try {
            File mFile = new File(filename);

            try {
                raf = new RandomAccessFile(mFile, "r");
            } catch (FileNotFoundException e) {
                LogUtil.e(TAG, "GetOffset: Unable to create RandomAccessFile");
            }

            if ( raf != null ) {
                // The count of records beyond header and sentinel, so a 120-byte file expects a
                // header count of 3. A blank header counts as 0, while non-numeric text throws
                // NumberFormatException, which is not caught here.
                long fSize = mFile.length() / LINE_BYTE_LEN;
                fSize -= 2;

                // read LINE_BYTE_LEN bytes
                raf.read(buffer, 0, LINE_BYTE_LEN);
                raf.close();

                String buf = new String(buffer);
                if (!buf.trim().equals("")) {
                    numInIndex = Integer.parseInt(buf.trim());
                }

                if (numInIndex == fSize) {
                    return (true);
                }
            } else {
                LogUtil.e(TAG, "GetOffset: Unable to create random access file");
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "GetOffset exception: " + e.getLocalizedMessage());
        }

        return (false);
    }
}
