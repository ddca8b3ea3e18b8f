/*
 * Checks the data layer from a cold start. firstLaunchData deletes the event directory and the
 * saved event id, resets App's statics and runs init again, which installs the bundled event. One
 * test edits the installed defines file and restarts, to show which copy is read afterwards. The
 * other runs failing statements on the course database and on a scratch one, and expects empty
 * values or false rather than exceptions.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The event data layer: the bundled event opened on the first launch, its defines and the course
 * database's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDataTest
{
    /** The data set-up the splash runs (SplashHandler.setupData) from a device that never ran the app. */
    private static void firstLaunchData()
    {
        // With the event directory gone and confid cleared, init behaves as on a fresh install.
        EPUtility.DeleteRecursive(new File(FilesUtil.getDir("sampleevent")));
        SettingsHelper.setMainSettingString("confid", "");
        App.resetData();
        assertTrue(App.data().init());
    }

    /** Once installed, the event's own files are read (an update replaces them), the bundled ones stay the parent's. */
    @Test
    public void definesComeFromTheEventsOwnCopy() throws Exception
    {
        firstLaunchData();
        assertEquals("Sample Event", App.data().getDefine("CONFERENCE_NAME"));
        // A define that does not exist reads as an empty string.
        assertEquals("", App.data().getDefine("NO_SUCH_DEFINE"));
        assertFalse(App.data().defines().userMustAuthenticate());

        File defines = new File(FilesUtil.getFile("sampleevent", "defines_0.xml"));
        String xml = new String(Files.readAllBytes(defines.toPath()), StandardCharsets.UTF_8);
        // Only the installed copy is edited. The bundled value stays in place, and getParentDefine
        // returns it below.
        xml = xml.replace("value=\"Sample Event\"", "value=\"Updated Event\"");
        Files.write(defines.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        // the next start reads the local manifest and keeps the event's files as they are
        App.resetData();
        // init is run again on the reset App to act as the next start, and it must keep the edited
        // file.
        assertTrue(App.data().init());
        assertEquals("Updated Event", App.data().getDefine("CONFERENCE_NAME"));
        assertEquals("Sample Event", App.data().getParentDefine("CONFERENCE_NAME"));
    }

    @Test
    public void databaseFailuresAreReportedNotThrown()
    {
        firstLaunchData();
        NorbeRaDatabase course = App.getManifest().getDatabase();
        // An empty string comes back for a missing row, a NULL column and a failed query alike, so
        // the result alone cannot tell them apart.
        assertEquals("", course.GetValue("SELECT label FROM layout WHERE layoutid='none'"));
        assertEquals("", course.GetValue("SELECT NULL"));
        assertEquals("", course.GetValue("SELECT label FROM no_such_table"));
        assertEquals(0, course.GetNumItems("SELECT count(*) FROM no_such_table"));
        assertNull(course.GetCursor("SELECT * FROM no_such_table"));
        assertFalse(course.Execute("THIS IS NOT SQL"));
        ArrayList<String> list = new ArrayList<String>();
        list.add("stale");
        // A failed GetList clears the list it was given, so the stale entry does not survive.
        assertFalse(course.GetList("SELECT nothing FROM nowhere", list));
        assertTrue(list.isEmpty());

        // a database of the event created on open; closed, it refuses statements
        NorbeRaDatabase scratch = new NorbeRaDatabase(null, "scratch.db", false);
        // Not read-only, the scratch file is created on open in the current event directory.
        assertTrue(scratch.OpenFile());
        assertTrue(new File(FilesUtil.getFile("sampleevent", "scratch.db")).isFile());
        assertTrue(scratch.Execute("CREATE TABLE t (a TEXT)"));
        assertTrue(scratch.Execute("INSERT INTO t VALUES (NULL)"));
        assertEquals("", scratch.GetValue("SELECT a FROM t"));
        assertFalse(scratch.Execute("INSERT INTO missing VALUES (1)"));
        scratch.close();
        // After close, statements return false and queries return empty strings; nothing is
        // thrown.
        assertFalse(scratch.Execute("INSERT INTO t VALUES ('x')"));
        assertEquals("", scratch.GetValue("SELECT count(*) FROM t"));

        // a read-only database is never created
        assertFalse(new NorbeRaDatabase(null, "missing.jet", true).OpenFile());
    }
}
