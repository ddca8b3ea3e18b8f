/*
 * Keeps one SelectorVal per field in insertion order and supplies the filters of a table query.
 * Selectors arrive through Add and Set, or from a filter URN through initWithURN. initWithURN
 * splits the URN into field=value pairs, URL-decodes each pick and packs several picks into one
 * sub-value, and GetValueListAsString unpacks them again. GetField and the field-list helpers read
 * the fields in that same order. Copy and Merge share SelectorVal objects between sets instead of
 * creating new ones.
 */
package com.norbera.common;

import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The set of field filters (selectors) a table query is narrowed by: field name to SelectorVal.
 * EPTable turns each selector into a WHERE term on that field. A field holds one value; adding it
 * again replaces the value.
 */
public class SelectorSet
{
    /**
     * The map keeps insertion order, and a put that replaces a field's value leaves the field at
     * its original position.
     */
    protected Map<String, SelectorVal> selectorMap = new LinkedHashMap<String, SelectorVal>();

    public SelectorSet()
    {
    }

    public SelectorSet Copy()
    {
        SelectorSet temp = new SelectorSet();
        // The map is new, so adding or removing fields on the copy leaves this set unchanged, but
        // the SelectorVal values themselves are shared.
        temp.selectorMap = new LinkedHashMap<String, SelectorVal>(selectorMap);
        return temp;
    }

    public boolean Remove(String field)
    {
        return selectorMap.remove(field) != null;
    }

    public int Num()
    {
        return selectorMap.size();
    }

    /**
     * Number of selectors other than the given one.
     */
    public int Num(String selector)
    {
        int count = selectorMap.size();
        // A null or absent field leaves the full count; e.g. for {a, b}, Num("c") gives 2 and
        // Num("a") gives 1.
        if (selector != null && selectorMap.containsKey(selector))
            count--;
        return count;
    }

    /**
     * Number of selectors whose field is not in the given collection.
     */
    public int Num(Collection<String> selectors)
    {
        if (selectors == null)
            return selectorMap.size();
        int count = 0;
        for (String key : selectorMap.keySet()) {
            if (!selectors.contains(key))
                count++;
        }
        return count;
    }

    public boolean Add(String field, String value)
    {
        return Add(field, value, "");
    }

    public boolean Add(String field, String value, String wrapper)
    {
        // A null or empty field name is refused and nothing is stored; SelectorVal stores a null
        // value or wrapper as "".
        if (field == null || field.length() == 0)
            return false;
        selectorMap.put(field, new SelectorVal(value, wrapper));
        return true;
    }

    public void Clear()
    {
        selectorMap.clear();
    }

    public boolean Clear(String field)
    {
        // Removing an absent field is not an error, so the result is true either way; Remove
        // reports whether a selector was actually removed.
        selectorMap.remove(field);
        return true;
    }

    public boolean Empty()
    {
        return selectorMap.size() == 0;
    }

    public boolean IsSet(String field)
    {
        return selectorMap.containsKey(field);
    }

    /**
     * The value of the field's selector, or "" when the field has none.
     */
    public String GetValue(String field)
    {
        SelectorVal val = selectorMap.get(field);
        if (val == null)
            return "";
        return val.GetValue();
    }

    public String GetWrapper(String field)
    {
        SelectorVal val = selectorMap.get(field);
        if (val == null)
            return "";
        return val.GetWrapper();
    }

    /**
     * Sets the value of a field, keeping its wrapper; an unset field is added.
     */
    public boolean Set(String field, String value)
    {
        // GetWrapper gives "" for an unset field, so a new field gets no wrapper; e.g. a field
        // added with wrapper "UPPER" keeps that wrapper when Set changes its value.
        return Add(field, value, GetWrapper(field));
    }

    /**
     * The non-empty selector values joined by ", ", each pick of a multi-value selector on its
     * own, e.g. "Keynote, Track A".
     */
    public String GetValueListAsString()
    {
        String str = "";
        for (SelectorVal val : selectorMap.values()) {
            ArrayList<String> picks = new ArrayList<String>();
            EPUtility.ParseURNSubValue(val.GetValue(), picks);
            for (String pick : picks) {
                if (pick.length() == 0)
                    continue;
                if (str.length() > 0)
                    str += ", ";
                str += pick;
            }
        }
        return str;
    }

    public Map<String, SelectorVal> GetMap()
    {
        // Returns the live map, so any change a caller makes to it changes this set.
        return selectorMap;
    }

    /**
     * The field name of the i-th selector, or "" when there is none.
     */
    public String GetField(int i)
    {
        if (i < 0 || i >= selectorMap.size())
            return "";
        // Walks the keys in insertion order, so the cost grows with i; e.g. after Add("a"),
        // Add("b") and Add("a") again, GetField(1) is still "b".
        int n = 0;
        for (String key : selectorMap.keySet()) {
            if (n == i)
                return key;
            n++;
        }
        return "";
    }

    public ArrayList<String> GetKeys()
    {
        return new ArrayList<String>(selectorMap.keySet());
    }

    /**
     * Adds the selectors of other whose fields this set does not have; this set's own values win.
     */
    public void Merge(SelectorSet other)
    {
        if (other == null)
            return;
        for (Map.Entry<String, SelectorVal> entry : other.GetMap().entrySet()) {
            if (!selectorMap.containsKey(entry.getKey()))
                selectorMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Appends the selector fields that are also in otherFieldNames.
     */
    public void SetMatchingFieldList(ArrayList<String> otherFieldNames, ArrayList<String> fieldList)
    {
        for (String key : selectorMap.keySet()) {
            if (otherFieldNames.contains(key) && !fieldList.contains(key))
                fieldList.add(key);
        }
    }

    /**
     * Appends every selector field.
     */
    public void SetSelectorFieldList(ArrayList<String> fieldList)
    {
        for (String key : selectorMap.keySet()) {
            if (!fieldList.contains(key))
                fieldList.add(key);
        }
    }

    public boolean initWithURN(String urn, ArrayList<String> filterableFields)
    {
        return initWithURN(urn, filterableFields, false);
    }

    /**
     * Adds a selector for each field=value item of a filter URN, e.g.
     * urn:norbera:all:agenda:filter:categoryid=Keynote gives the selector categoryid=Keynote.
     * Values may be URL encoded, and several picks for one field are separated by '|' (kept as
     * a URN sub-value list, which EPTable turns into OR terms). filterableFields are the fields
     * the table offers as filters; other fields of the URN are applied as well, since they name
     * the table's own columns. With bWhereIn an "id" item is not a selector: its ids become the
     * where-in list of the URN's table, for the caller to take over. Returns false when the URN
     * is not a filter URN or gives nothing.
     */
    public boolean initWithURN(String urn, ArrayList<String> filterableFields, boolean bWhereIn)
    {
        if (urn == null || urn.length() == 0)
            return false;

        String[] type = new String[1];
        String[] activity = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        // The parser fills the one-element arrays type and activity and the values list; only URNs
        // whose activity is "filter" go on.
        if (!EPUtility.ParseURNForTypeAndActivity(urn, type, activity, values))
            return false;
        if (activity[0] == null || !activity[0].equals("filter"))
            return false;

        boolean bAdded = false;
        for (String item : values) {
            if (item == null)
                continue;
            // An item may hold several pairs joined by '&'; e.g. "categoryid=Keynote&roomid=2"
            // gives two selectors.
            for (String pair : item.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=', or with nothing before it such as "=Keynote", are skipped.
                if (eq <= 0)
                    continue;
                // The field is trimmed, so " =x" yields an empty field, which Add refuses.
                String field = pair.substring(0, eq).trim();
                ArrayList<String> picks = new ArrayList<String>();
                // The limit -1 keeps empty picks; e.g. "Keynote|Track%20A|" gives "Keynote",
                // "Track A" and "". Each pick is split before it is decoded, so an encoded '|'
                // (%7C) stays inside its own pick.
                for (String pick : pair.substring(eq + 1).split("\\|", -1))
                    picks.add(DecodeValue(pick));

                // The id pair never becomes a selector. Its non-empty ids go to the table looked
                // up by the URN type, and when no such table exists the pair is dropped without
                // setting bAdded.
                if (bWhereIn && field.equals("id")) {
                    EPTable table = App.data().getTable(type[0]);
                    if (table != null) {
                        ArrayList<String> ids = new ArrayList<String>();
                        for (String id : picks)
                            if (id.length() > 0)
                                ids.add(id);
                        table.setWhereIn(ids);
                        bAdded = true;
                    }
                    continue;
                }

                // A single pick is stored unpacked, so "categoryid=Keynote" stores just "Keynote".
                String value = (picks.size() == 1) ? picks.get(0) : EPUtility.CreateURNSubValue(picks);
                // A later pair for the same field replaces the earlier one; e.g. "a=1&a=2" leaves
                // a=2.
                if (Add(field, value))
                    bAdded = true;
            }
        }
        return bAdded;
    }

    private static String DecodeValue(String value)
    {
        if (value.indexOf('%') == -1 && value.indexOf('+') == -1)
            return value;
        try {
            // Decoding turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and then the raw value is kept.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
