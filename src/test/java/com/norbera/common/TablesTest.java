/*
 * Checks the data layer through the same table objects the screens use, after StartTest.launch has
 * installed and opened the sample event. Each test looks up a table in App.data() by name and
 * casts it to its type. Ids are strings, and the expected values are rows of the sample event.
 * Query methods fill a list the caller passes in. The agenda table keeps selector and override
 * state between calls, so the tests clear the date selector after time searches and clear the
 * global selector set around each filter case. Lists are compared as sorted copies where row order
 * is not part of the check.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Table.DataIndexTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.MemberTable;
import com.norbera.common.Table.SpeakerTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tables, their data rows and the queries the screens run against the sample event; the
 * selector filtering of the agenda table; MECard parsing and building.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest
{
    /**
     * Set before each test from the freshly launched app, and shared by all queries in that test.
     */
    private AgendaTable agenda;

    @Before
    public void start() throws Exception
    {
        // Every test starts the whole app first, so the tables are loaded the way the running app
        // loads them. It fails with AssertionError if MainTabsActivity is not reached within 60
        // seconds.
        StartTest.launch(MainTabsActivity.class);
        agenda = (AgendaTable) App.data().getTable("agenda");
    }

    @Test
    public void agendaRowsDaysTimesAndIndexes() throws Exception
    {
        AgendaData session = new AgendaData();
        // GetTableData fills the given data object and returns whether the id exists; the unknown
        // id 9999 gives false below.
        assertTrue(agenda.GetTableData("1004", session));
        assertEquals("Offline Data with SQLite", session.GetTitle());
        assertEquals("Room 101", session.GetLocation());
        assertEquals("2026-12-14", session.GetDate());
        assertEquals("13:00:00", session.GetStart());
        assertFalse(agenda.GetTableData("9999", new AgendaData()));

        // The 12 sessions span two dates, and GetDays returns them in ascending order.
        assertEquals(12, agenda.GetNumItems());
        assertEquals(Arrays.asList("2026-12-14", "2026-12-15"), agenda.GetDays());
        assertEquals(0, agenda.GetNumOnDemandSessions());

        // the "now" list at 13:30 on day 1, the time-block list of 10:30 on day 1, upcoming 10:20-10:35
        ArrayList<String> ids = new ArrayList<>();
        // Session 1004 starts at 13:00 on day 1, so at 13:30 it is the only session the "now"
        // search returns.
        agenda.SearchInTimeIds("2026-12-14", "13:30:00", "start", "sessnum", "title", ids, true);
        assertEquals(Arrays.asList("1004"), ids);
        // The date selector is cleared after each time search, so the next query starts without a
        // day filter.
        agenda.clearSelector("date");
        // The 10:30 to 11:30 block on day 1 holds 1002 and 1003. ids is not cleared first, yet
        // holds only these two, so this search replaces the list's contents.
        agenda.SearchTimeIds("2026-12-14", "10:30:00", "11:30:00", "start", "sessnum", "title", ids, true);
        assertEquals(Arrays.asList("1002", "1003"), ids);
        agenda.clearSelector("date");
        ids.clear();
        agenda.SearchTimeFromIdsExcludeSubMatchingParentStart("2026-12-15", "10:20:00", "10:35:00", false, true, ids, false);
        assertEquals(Arrays.asList("1008", "1009"), ids); // track position: Development before Design
        // The count covers sessions overlapping 10:30 to 11:30 on day 2.
        assertEquals(2, agenda.SearchConcurrentTimeCount("2026-12-15", "10:30:00", "11:30:00"));
        agenda.clearSelector("date");

        ids.clear();
        agenda.GetIndexList("1004", "personid", ids);
        // Sorted because the index order is not under test. The speaker string on the next line
        // keeps its own order.
        assertEquals(Arrays.asList("2002", "2004"), sorted(ids));
        assertEquals("James Chen, Tom Becker", ((SpeakerTable) App.data().getTable("speakers")).GetSpeakersStringForSession(session));
    }

    @Test
    public void peopleExhibitorsMediaAndCategoryQueries() throws Exception
    {
        SpeakerTable speakers = (SpeakerTable) App.data().getTable("speakers");
        SpeakerData speaker = new SpeakerData();
        assertTrue(speakers.GetTableData("2003", speaker));
        assertEquals("Priya Nair", speaker.GetName());
        ArrayList<String> ids = new ArrayList<>();
        // The quick-search fields come from the table itself, so this search covers exactly the
        // fields the search screen uses.
        speakers.GetItemIdsFromSearch("Ch", speakers.GetTableQuickSearchFields(), ids);
        assertEquals(Arrays.asList("2002"), ids);
        // ids held 2002 from the previous search and now holds only 2003, so GetItemIdsFromSearch
        // replaces rather than appends.
        speakers.GetItemIdsFromSearch("Studio", speakers.GetTableQuickSearchFields(), ids); // by organisation
        assertEquals(Arrays.asList("2003"), ids);
        assertEquals(6, speakers.GetNumItems());

        MemberTable members = (MemberTable) App.data().getTable("members");
        assertEquals(5, members.GetNumItems());
        members.GetItemIdsFromSearch("Ava", members.GetTableQuickSearchFields(), ids);
        assertEquals(Arrays.asList("5005"), ids);

        ExhibitorTable exhibitors = (ExhibitorTable) App.data().getTable("exhibitors");
        ExhibitorData exhibitor = new ExhibitorData();
        assertTrue(exhibitors.GetTableData("3002", exhibitor));
        assertEquals("Mapwise", exhibitor.GetTitle());
        // The category is looked up by exhibitor id, not from the filled ExhibitorData.
        assertEquals("Gold Sponsors", exhibitors.GetCategoryById("3002"));
        ArrayList<String> locations = new ArrayList<>();
        exhibitors.GetLocationsFromId("3005", locations);
        assertEquals(Arrays.asList("Booth 4"), locations);
        ArrayList<String> categories = new ArrayList<>();
        exhibitors.GetCategoriesByPosition(categories);
        // Categories are listed by their position field, which puts Gold Sponsors before
        // Exhibitors.
        assertEquals(Arrays.asList("Gold Sponsors", "Exhibitors"), categories);

        CategoriesTable tracks = (CategoriesTable) App.data().getTable("categories");
        categories.clear();
        assertTrue(tracks.GetCategories(categories));
        assertEquals(Arrays.asList("Keynotes", "Development", "Design"), categories);
        assertEquals(3, tracks.GetNumCategories());

        MediaTable media = (MediaTable) App.data().getTable("media");
        MediaData item = new MediaData();
        assertTrue(media.GetTableData("4001", item));
        assertEquals("pdf", item.GetType());

        MapsTable maps = (MapsTable) App.data().getTable("maps");
        ArrayList<String> near = new ArrayList<>();
        // The lookup starts from a room name, while GetRoomnameFromMapId below maps map id 102
        // back to that same room.
        maps.GetLocationsNearLoc("Room 101", near);
        assertEquals(Arrays.asList("Hall A"), near); // Registration is 304 away, beyond 300
        assertEquals("Room 101", maps.GetRoomnameFromMapId("102"));

        DataIndexTable index = (DataIndexTable) App.data().getTable("dataindex");
        assertTrue(index.DataIndexExists("agenda"));
        ArrayList<String> results = new ArrayList<>();
        // The two empty lists and the one-element array are passed in as arguments; the first
        // result for the prefix "key" must be "keynote".
        index.AutoComplete("agenda", "key", new ArrayList<String>(), new ArrayList<String>(), results, new String[1]);
        assertEquals("keynote", results.get(0));
    }

    @Test
    public void selectorsFilterTheAgenda() throws Exception
    {
        // Cleared first so selectors left from an earlier query cannot narrow the counts below.
        agenda.getGlobalSelectorSet().Clear();
        agenda.AddSelector("categoryid", "Design");
        assertEquals(Arrays.asList("1003", "1005", "1009", "1011"), sortedById(agenda.GetIdListBlankLast("start", "sessnum", "title")));
        // A selector on a second field narrows the result further: of the four Design sessions,
        // only 1009 and 1011 are on 2026-12-15. Their order is compared as returned.
        agenda.AddSelector("date", "2026-12-15");
        assertEquals(Arrays.asList("1009", "1011"), agenda.GetIdListBlankLast("start", "sessnum", "title"));
        agenda.getGlobalSelectorSet().Clear();

        // several values of one field: either matches
        agenda.AddSelector("categoryid", com.norbera.common.Utils.EPUtility.CreateURNSubValue(new ArrayList<>(Arrays.asList("Keynotes", "Design"))));
        assertEquals(8, agenda.GetIdListBlankLast("start", "sessnum", "title").size());
        agenda.getGlobalSelectorSet().Clear();

        // extended modes: afternoon, a day, a map's rooms
        AgendaSelectorSet set = (AgendaSelectorSet) agenda.getGlobalSelectorSet();
        // The two extended modes combine: afternoon and 2026-12-14 leave 1004, 1005 and 1006,
        // compared in the order returned.
        set.addExtendedMode(AgendaSelectorSet.MODE_TIME, AgendaSelectorSet.TIME_AFTERNOON);
        set.addExtendedMode(AgendaSelectorSet.MODE_DAY, "2026-12-14");
        assertEquals(Arrays.asList("1004", "1005", "1006"), agenda.GetIdListBlankLast("start", "sessnum", "title"));
        set.Clear();
        // Both the mode and the rooms value take map id 102, which the maps table resolves to Room
        // 101.
        set.addExtendedMode(AgendaSelectorSet.MODE_LOC, "102");
        set.SetLocRoomsValue("102");
        assertEquals(Arrays.asList("1002", "1004", "1008", "1010"), sortedById(agenda.GetIdListBlankLast("start", "sessnum", "title")));
        set.Clear();
        // Clear removes the extended modes as well, so all 12 sessions return.
        assertEquals(12, agenda.GetIdListBlankLast("start", "sessnum", "title").size());

        // an override set (a pre-filtered list) wins over the global one until it is cleared
        AgendaSelectorSet override = new AgendaSelectorSet();
        // initWithURN returns true once it has read the filter field from the URN, checked against
        // the table's filterable fields.
        assertTrue(override.initWithURN("urn:norbera:all:agenda:filter:categoryid=Development", agenda.filterableFieldList(), true));
        agenda.AddSelector("categoryid", "Design");
        agenda.SetOverrideSelectorSet(new SelectorSet[]{override});
        // The override set is consulted instead of the global one: the result holds the
        // Development sessions although the global selector asks for Design.
        assertEquals(Arrays.asList("1002", "1004", "1008", "1010"), sortedById(agenda.GetIdListBlankLast("start", "sessnum", "title")));
        agenda.clearOverrideSelectorSet();
        assertEquals(4, agenda.GetIdListBlankLast("start", "sessnum", "title").size());
        // After the override is cleared, the global Design selector applies again (4 sessions) and
        // still holds its value.
        assertEquals("Design", agenda.GetSelectorValue("categoryid"));
        agenda.getGlobalSelectorSet().Clear();
    }

    @Test
    public void meCardParsesAndBuilds()
    {
        MECard card = new MECard();
        // The Java string's doubled backslashes become \, and \: in the card text, which decode to
        // a plain comma and colon. N:Doe,Jane is read as last name, then first name.
        assertTrue(card.Decode("MECARD:N:Doe,Jane;ORG:Acme\\, Inc.;TITLE:CTO;TEL:+15551234;EMAIL:jane@acme.com;URL:http\\://acme.com;NOTE:Met at booth 4;;"));
        assertEquals("Jane", card.GetFirstName());
        assertEquals("Doe", card.GetLastName());
        assertEquals("Acme, Inc.", card.GetOrg());
        assertEquals("http://acme.com", card.GetURL());
        assertEquals("Met at booth 4", card.GetNote());

        // a round trip keeps every field; a length limit drops the note first
        MECard copy = new MECard();
        // Encode(-1) imposes no length limit; decoding that output and encoding again gives an
        // identical string.
        assertTrue(copy.Decode(card.Encode(-1)));
        assertEquals(card.Encode(-1), copy.Encode(-1));
        // A limit one character below the full length forces a drop; the note goes and the URL
        // stays.
        String short1 = card.Encode(card.Encode(-1).length() - 1);
        assertFalse(short1.contains("NOTE:"));
        assertTrue(short1.contains("URL:"));

        // "N:First Last" without a comma, and text that is no card
        MECard plain = new MECard();
        // The lower-case prefix is accepted. Without a comma the last word is the last name and
        // the rest is the first name, so "Ana Maria Lopez" gives "Ana Maria" and "Lopez".
        assertTrue(plain.Decode("mecard:N:Ana Maria Lopez;;"));
        assertEquals("Ana Maria", plain.GetFirstName());
        assertEquals("Lopez", plain.GetLastName());
        // Decode returns false for text without the card prefix and leaves the previously decoded
        // fields in place.
        assertFalse(plain.Decode("BEGIN:VCARD"));
        assertEquals("Lopez", plain.GetLastName());
    }

    private static List<String> sorted(List<String> ids)
    {
        // Sorting a copy leaves the caller's list, and the order it was returned in, untouched.
        List<String> copy = new ArrayList<>(ids);
        java.util.Collections.sort(copy);
        return copy;
    }

    private static List<String> sortedById(List<String> ids)
    {
        // Only delegates to sorted; ids are compared as strings.
        return sorted(ids);
    }
}
