/*
 * Tests the Utils layer against the bundled event: URN building and parsing, the agenda's date and
 * time conversions, the localized string table and the event's file paths. Before each test App's
 * statics are reset, so every test starts from the bundled event. The profile test builds the web
 * screen but swaps its web view for a subclass that only records what would be posted. Tests that
 * change the default locale or language restore them in finally blocks, because both are
 * process-wide and would leak into later tests.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Utils.AtivLocal;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rules the Utils carry: URNs as NorbeRaLaunchFactory builds and parses them, the date and
 * time conversions of the agenda, the localized strings and the file layout of the current event.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest
{
    /**
     * Set before each test, and used as the context for intents and file paths.
     */
    private Application app;

    @Before
    public void openBundledEvent()
    {
        // App statics outlive a test; each test starts from this test's files dir
        app = RuntimeEnvironment.getApplication();
        // Without this reset, data changed by one test would still be there in the next.
        App.resetData();
        assertNotNull(App.getManifest());
    }

    /**
     * The user opens "My profile": the page address travels Base64-coded inside an html:post URN
     * and is posted to as it was, with the stored credentials in place of the hash codes.
     */
    @Test
    public void profileUrnPostsTheAttendeePageOfTheEvent()
    {
        // The credentials are stored under the profile URN and then stand in for the page's hash
        // codes.
        App.data().setUsername("urn:norbera:udent:userprofile", "ann@example.org");
        App.data().setPassword("urn:norbera:udent:userprofile", "p+w:1");
        Intent intent = NorbeRaLaunchFactory.CreateIntent(app, "urn:norbera:all:user:profile", null);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        String urn = intent.getStringExtra("url");
        assertTrue(urn, urn.startsWith("urn:norbera:all:html:post:b64url="));

        // Only create() runs, which is enough to get the screen whose web view is swapped next.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).create().get();
        final String[] posted = new String[2];
        // The override captures the URL and the form body in posted and returns true, so
        // LoadPageWithPost succeeds without loading anything.
        web.definesWebView = new DefinesWebView(web, null, null)
        {
            @Override
            public boolean loadPostUrl(String url, byte[] params)
            {
                posted[0] = url;
                posted[1] = new String(params, StandardCharsets.UTF_8);
                return true;
            }
        };
        assertTrue(web.LoadPageWithPost(urn));
        // The b64url value decodes to the attendee page address, which names the current event as
        // confid.
        assertEquals("http://127.0.0.1:8765/attendee/index.php?subpage=profile&confid=sampleevent&os=android", posted[0]);
        // The body is form-encoded: '@' becomes %40, '+' becomes %2B and ':' becomes %3A, so a
        // plus sign in the password is not read as a space.
        assertEquals("confid=sampleevent&username=ann%40example.org&password=p%2Bw%3A1", posted[1]);
    }

    @Test
    public void urnBuildingAndParsing()
    {
        // Leading spaces and the case of the prefix are both ignored.
        assertTrue(EPUtility.IsURN(" URN:NorbeRa:all:agenda:id:1"));
        assertFalse(EPUtility.IsURN("urn:other:all:agenda:id:1"));
        assertFalse(EPUtility.IsURN(null));
        // Case is ignored here too, and a null input gives false rather than an exception.
        assertTrue(EPUtility.IsHTTP("HTTPS://example.org/a"));
        assertFalse(EPUtility.IsHTTP("ftp://example.org/a"));
        assertFalse(EPUtility.IsHTTP(null));

        // One-element arrays serve as out parameters for the parsers.
        String[] type = new String[1];
        String[] command = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        // a link value takes the rest of the URN, colons included
        assertTrue(EPUtility.ParseURNForTypeAndActivity("urn:norbera:all:web:link:7:https://host:8080/a?b=c", type, command, values));
        assertEquals("web", type[0]);
        assertEquals("link", command[0]);
        assertEquals(Arrays.asList("7", "https://host:8080/a?b=c"), values);
        // a layout tab URN: no command, no values
        assertTrue(EPUtility.ParseURNForTypeAndActivity("urn:norbera:all:speakers::", type, command, values));
        assertEquals("speakers", type[0]);
        assertEquals("", command[0]);
        assertTrue(values.isEmpty());
        // A URN that stops before its type fails to parse.
        assertFalse(EPUtility.ParseURNForTypeAndActivity("urn:norbera:all", type, command, values));

        // Both the type and the command must match. In the second case the trailing colon adds no
        // empty value, so the values are 12 and 13.
        assertFalse(EPUtility.ParseURN("urn:norbera:all:agenda:id:12", "agenda", "track", values));
        assertTrue(EPUtility.ParseURN("urn:norbera:all:agenda:id:12:13:", "agenda", "id", values));
        assertEquals(Arrays.asList("12", "13"), values);

        // key=value values keep ':' '=' '|' inside through a whole URN
        ArrayList<String> items = new ArrayList<String>(Arrays.asList("a|b", "c:d=e"));
        ArrayList<String> in = new ArrayList<String>();
        // CreateURNValue makes a key=value pair, and CreateURNSubValue packs a whole list into a
        // single value.
        in.add(EPUtility.CreateURNValue("view", "page.html"));
        in.add("q=" + EPUtility.CreateURNSubValue(items));
        String urn = EPUtility.CreateURN("custom", "data-id", in);
        assertTrue(EPUtility.ParseURN(urn, "custom", "data-id", values));
        assertEquals(2, values.size());
        String[] key = new String[1];
        String[] value = new String[1];
        assertTrue(EPUtility.ParseURNValue(values.get(1), key, value));
        assertEquals("q", key[0]);
        ArrayList<String> out = new ArrayList<String>();
        assertTrue(EPUtility.ParseURNSubValue(value[0], out));
        // The list comes back equal after the full build and parse round trip, including the '|',
        // ':' and '=' inside its items.
        assertEquals(items, out);
        assertFalse(EPUtility.ParseURNValue("noequals", key, value));
        // An empty sub-value is rejected rather than parsed as an empty list.
        assertFalse(EPUtility.ParseURNSubValue("", out));

        // the URN's event id: all, the current event, nothing else
        assertTrue(EPUtility.isUrnIdValid("urn:norbera:all:agenda:id:1"));
        assertTrue(EPUtility.isUrnIdValid("urn:norbera:sampleevent:agenda:id:1"));
        assertFalse(EPUtility.isUrnIdValid("urn:norbera:otherevent:agenda:id:1"));
    }

    @Test
    public void agendaDateAndTimeConversions()
    {
        Locale saved = Locale.getDefault();
        try
        {
            // The locale is fixed to US, so weekday and month names and AM/PM come out
            // predictably.
            Locale.setDefault(Locale.US);
            // event-local times (TIMEZONE America/Chicago, UTC-6 in December)
            long nineAm = 1797260400000L; // 2026-12-14T15:00:00Z
            // Times with and without seconds both parse, while a dotted date gives -1.
            assertEquals(nineAm, EPUtility.GetTimeMs("2026-12-14 09:00:00"));
            assertEquals(nineAm, EPUtility.GetTimeMs("2026-12-14 09:00"));
            assertEquals(-1, EPUtility.GetTimeMs("14.12.2026"));
            assertEquals("20261214T150000Z", EPUtility.GetUTCFromDateTime2("2026-12-14 09:00"));
            // Text that cannot be parsed gives an empty string.
            assertEquals("", EPUtility.GetUTCFromDateTime2("later"));
            assertTrue(EPUtility.InFuture("2099-01-01 00:00:00"));
            assertFalse(EPUtility.InFuture("2000-01-01 00:00:00"));
            // the event's wall clock, read back as the agenda does to tell past sessions
            long now = EPUtility.GetTimeMs(EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS));
            // Now, formatted in the event's zone and parsed back, must come within 2000 ms of the
            // system clock, so the two conversions agree on the zone.
            assertTrue(Math.abs(now - System.currentTimeMillis()) < 2000);

            // times of day as minutes since midnight
            assertEquals("09:05:00", EPUtility.TsiTo24HourTime(545));
            // Worked example: 1440 + 30 = 1470 minutes wraps past midnight to 00:30, just as 545
            // minutes gives 9 h 5 min. A non-number gives midnight.
            assertEquals("00:30:00", EPUtility.TsiTo24HourTime(1440 + 30));
            assertEquals("00:00:00", EPUtility.TsiTo24HourTime("x"));
            assertEquals("09:05", EPUtility.TsiTo24HourTimeNoSec(545));
            // 13 h 45 min is 13 * 60 + 45 = 825 minutes.
            assertEquals(825, EPUtility.GetTimeInMinutesFromDateTime("2026-12-14 13:45:00"));
            assertEquals(825, EPUtility.GetTimeInMinutesFromTime("13:45"));
            assertEquals(0, EPUtility.GetTimeInMinutesFromTime("noon"));
            assertEquals("2026-12-14", EPUtility.GetDateFromDateTime("2026-12-14 09:00:00"));

            // CompareDate2 returns 1, 0 or -1 for yyyy-MM-dd strings, while CompareDate takes
            // MM/dd/yyyy.
            assertEquals(1, EPUtility.CompareDate2("2026-12-15", "2026-12-14"));
            assertEquals(0, EPUtility.CompareDate2("2026-12-14", "2026-12-14"));
            assertEquals(-1, EPUtility.CompareDate2("2026-12-14", "2027-01-01"));
            assertEquals(1, EPUtility.CompareDate("01/01/2027", "12/14/2026"));

            // day headers and times as the agenda shows them
            String day = EPUtility.ConvertDateToDayOfWeekPlusShortDate("2026-12-14");
            assertTrue(day, day.startsWith("Monday") && day.contains("Dec") && day.contains("14"));
            // A string that is not a date comes back unchanged.
            assertEquals("no date", EPUtility.ConvertDateToDayOfWeekPlusShortDate("no date"));
            String time = EPUtility.GetLocalizedTime2("13:05:00");
            assertTrue(time, time.contains("1:05") && time.contains("PM"));
        }
        finally
        {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void localizedStringsFallBackToEnglishAndEmpty()
    {
        Locale saved = Locale.getDefault();
        try
        {
            assertEquals("Cancel", EPLocal.getString(13));
            // a language without its own text shows the en_us text
            EPLocal.SetLanguage(AtivLocal.FR);
            // The French column has no text for this number, so the en_us text is returned.
            assertEquals("Cancel", EPLocal.getString(13));
            assertEquals("Cancel", AtivLocal.getString(13, AtivLocal.DE));
            // a number without any text, a number past the table, a language past the columns
            assertEquals("", EPLocal.getString(1));
            // A missing text is an empty string, never null or an exception.
            assertEquals("", AtivLocal.getString(100000, AtivLocal.EN_US));
            assertEquals("", AtivLocal.getString(13, 99));

            // the device locale picks the column
            Locale.setDefault(Locale.GERMANY);
            // The device's default locale picks the column, and language plus country decide
            // between pt and pt_BR, fr and fr_CA, es and es_MX.
            assertEquals(AtivLocal.DE, EPUtility.GetLocalForAtivLocal());
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals(AtivLocal.PT_BR, EPUtility.GetLocalForAtivLocal());
            Locale.setDefault(new Locale("pt", "PT"));
            assertEquals(AtivLocal.PT, EPUtility.GetLocalForAtivLocal());
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals(AtivLocal.FR_CA, EPUtility.GetLocalForAtivLocal());
            Locale.setDefault(new Locale("es", "MX"));
            assertEquals(AtivLocal.ES_MX, EPUtility.GetLocalForAtivLocal());
            Locale.setDefault(new Locale("fi", "FI"));
            // A locale with no column of its own falls back to EN_US.
            assertEquals(AtivLocal.EN_US, EPUtility.GetLocalForAtivLocal());
        }
        finally
        {
            Locale.setDefault(saved);
            EPLocal.SetLanguage(AtivLocal.EN_US);
        }
    }

    @Test
    public void fileLayoutOfTheCurrentEvent() throws Exception
    {
        File files = app.getFilesDir();
        assertEquals(files.getAbsolutePath(), FilesUtil.getDir(""));
        assertEquals(new File(files, "sampleevent").getAbsolutePath(), FilesUtil.getDir());
        // getFile with an empty name returns the directory path itself.
        assertEquals(FilesUtil.getDir("sampleevent"), FilesUtil.getFile("sampleevent", ""));
        // the bundled event was installed into the current event's directory
        assertTrue(new File(FilesUtil.getFile(App.data().getCurrentConfid(), "course_0.jet")).isFile());
        assertTrue(new File(FilesUtil.getFile("sampleevent", "manifest.xml")).isFile());

        // Databases live in the app's database directory, not in the event directory, and their
        // parent directory already exists.
        String alertDb = FilesUtil.getDatabaseFile("alert.jet");
        assertEquals(app.getDatabasePath("alert.jet").getAbsolutePath(), alertDb);
        assertTrue(new File(alertDb).getParentFile().isDirectory());

        // a static event image: the copy unpacked into the event directory first, else the bundled one
        assertEquals(256, FilesUtil.getStaticEventBitmap("icon_large").getWidth());
        // An image name that does not exist gives null instead of throwing.
        assertNull(FilesUtil.getStaticEventBitmap("no_such_image"));
        File local = new File(FilesUtil.getDir(), "event_static_images/icon_large.png");
        local.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("event_static_images/sponsor@2x.png"))
        {
            Files.copy(in, local.toPath());
        }
        // The 400-wide image copied into the event directory under the same name now wins over the
        // 256-wide bundled one.
        assertEquals(400, FilesUtil.getStaticEventBitmap("icon_large").getWidth());
    }
}
