/*
 * Parses and builds MECARD contact strings for QR codes. Decode splits the body on unescaped
 * semicolons, finds each key at its first unescaped colon and unescapes the value, so escaped
 * separators survive inside values. Encode escapes every field and can drop optional fields to
 * meet a length limit. Escape, Unescape, IndexOfUnescaped and SplitUnescaped share one rule: a
 * backslash makes the next character literal. The setters turn null into "", so the getters never
 * return null.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * A contact card in the MECARD format used by QR codes, e.g.
 * "MECARD:N:Doe,Jane;ORG:Acme;TITLE:CTO;TEL:+15551234;EMAIL:jane@acme.com;URL:acme.com;NOTE:Met at booth 4;;".
 * N is "last,first". Inside values the characters \ ; , : are escaped with a backslash.
 */
public class MECard
{
    private static final String PREFIX = "MECARD:";

    private String firstName = "";
    private String lastName = "";
    private String org = "";
    private String title = "";
    private String phone = "";
    private String email = "";
    private String url = "";
    private String note = "";

    /**
     * Reads a MECARD string into this card. Returns false, leaving the card unchanged, when the
     * text is not a MECARD.
     */
    public boolean Decode(String text)
    {
        if (text == null)
            return false;
        String str = text.trim();
        // The prefix match ignores case, so "mecard:" is accepted too.
        if (!str.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            return false;

        // Values collect in locals and are copied to the fields only after the loop, so the card
        // is replaced as a whole.
        String first = "", last = "", o = "", t = "", tel = "", mail = "", u = "", n = "";
        for (String field : SplitUnescaped(str.substring(PREFIX.length()), ';')) {
            int colon = IndexOfUnescaped(field, ':');
            // A field with no colon, or with the colon first (an empty key), is skipped; the empty
            // piece between the closing ";;" ends up here too.
            if (colon <= 0)
                continue;
            String key = field.substring(0, colon).trim().toUpperCase();
            String raw = field.substring(colon + 1);
            if (key.equals("N")) {
                ArrayList<String> parts = SplitUnescaped(raw, ',');
                // With "Doe,Jane" the first piece is the last name, so last=Doe and first=Jane;
                // any further pieces are ignored.
                if (parts.size() >= 2) {
                    last = Unescape(parts.get(0)).trim();
                    first = Unescape(parts.get(1)).trim();
                } else {
                    // "N:Jane Doe" without a comma: the last word is the last name
                    String full = Unescape(raw).trim();
                    int sp = full.lastIndexOf(' ');
                    if (sp > 0) {
                        first = full.substring(0, sp).trim();
                        last = full.substring(sp + 1).trim();
                    } else {
                        last = full;
                    }
                }
            } else if (key.equals("ORG")) {
                o = Unescape(raw);
            } else if (key.equals("TITLE")) {
                t = Unescape(raw);
            } else if (key.equals("TEL")) {
                // For TEL, EMAIL and URL only the first occurrence is kept, while a repeated ORG,
                // TITLE or NOTE overwrites the earlier one.
                if (tel.length() == 0)
                    tel = Unescape(raw);
            } else if (key.equals("EMAIL")) {
                if (mail.length() == 0)
                    mail = Unescape(raw);
            } else if (key.equals("URL")) {
                if (u.length() == 0)
                    u = Unescape(raw);
            } else if (key.equals("NOTE")) {
                n = Unescape(raw);
            }
        }

        firstName = first;
        lastName = last;
        org = o;
        title = t;
        phone = tel;
        email = mail;
        url = u;
        note = n;
        return true;
    }

    /**
     * Builds the MECARD string. Empty fields are left out. With maxLen > 0 the optional fields
     * are dropped, NOTE first, then URL, TITLE and ORG, until the text fits; -1 means no limit.
     */
    public String Encode(int maxLen)
    {
        String[] optional = { note, url, title, org };
        String card = Build(optional);
        // Worked: a 90-character card with maxLen 80 first loses NOTE; if it is still too long,
        // URL goes, then TITLE, then ORG. N, TEL and EMAIL are never dropped, so the result can
        // still exceed maxLen.
        for (int drop = 0; maxLen > 0 && card.length() > maxLen && drop < optional.length; drop++) {
            optional[drop] = "";
            card = Build(optional);
        }
        return card;
    }

    private String Build(String[] optional)
    {
        // optional holds note, url, title, org
        StringBuilder sb = new StringBuilder(PREFIX);
        // N is always written, even when both names are empty, giving "N:,;".
        sb.append("N:").append(Escape(lastName)).append(',').append(Escape(firstName)).append(';');
        Append(sb, "ORG", optional[3]);
        Append(sb, "TITLE", optional[2]);
        Append(sb, "TEL", phone);
        Append(sb, "EMAIL", email);
        Append(sb, "URL", optional[1]);
        Append(sb, "NOTE", optional[0]);
        // This extra semicolon makes the card end in ";;" after its last field.
        sb.append(';');
        return sb.toString();
    }

    private static void Append(StringBuilder sb, String key, String value)
    {
        if (value == null || value.length() == 0)
            return;
        sb.append(key).append(':').append(Escape(value)).append(';');
    }

    private static String Escape(String value)
    {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Escaping the backslash itself keeps Unescape reversible: "a;b" becomes "a\;b" and
            // back again.
            if (c == '\\' || c == ';' || c == ',' || c == ':')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    private static String Unescape(String value)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone backslash at the very end is kept as a literal character.
            if (c == '\\' && i + 1 < value.length()) {
                i++;
                c = value.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static int IndexOfUnescaped(String value, char sep)
    {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Skipping the character after a backslash means "a\:b:c" finds its colon at index 4.
            if (c == '\\')
                i++;
            else if (c == sep)
                return i;
        }
        return -1;
    }

    /**
     * Splits on sep where it is not escaped; the pieces keep their escapes.
     */
    private static ArrayList<String> SplitUnescaped(String value, char sep)
    {
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The escape pair is copied whole, so an escaped separator is not split on; Unescape
            // removes the backslash later.
            if (c == '\\' && i + 1 < value.length()) {
                cur.append(c).append(value.charAt(i + 1));
                i++;
            } else if (c == sep) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // A trailing empty piece is dropped, but empty pieces between two separators are kept.
        if (cur.length() > 0)
            parts.add(cur.toString());
        return parts;
    }

    public String GetFirstName() { return firstName; }

    public String GetLastName() { return lastName; }

    public String GetOrg() { return org; }

    public String GetTitle() { return title; }

    public String GetPhone() { return phone; }

    public String GetEmail() { return email; }

    public String GetURL() { return url; }

    public String GetNote() { return note; }

    /**
     * Null becomes "", so Encode and Escape never get null from these setters.
     */
    public void SetFirstName(String value) { firstName = (value == null) ? "" : value; }

    public void SetLastName(String value) { lastName = (value == null) ? "" : value; }

    public void SetOrg(String value) { org = (value == null) ? "" : value; }

    public void SetTitle(String value) { title = (value == null) ? "" : value; }

    public void SetPhone(String value) { phone = (value == null) ? "" : value; }

    public void SetEmail(String value) { email = (value == null) ? "" : value; }

    public void SetURL(String value) { url = (value == null) ? "" : value; }

    public void SetNote(String value) { note = (value == null) ? "" : value; }
}
