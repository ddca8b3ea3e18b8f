/*
 * Builds and reads iCalendar text for the sessions in a user profile's agenda schedule.
 * CreateICS_FromSchedule writes a header, one VEVENT per scheduled session id and a footer, and
 * every event UID has the form scheduleId_confID_sesID_appID@host. ReadICS and ValidICS walk the
 * text from each "UID:" to the next "@", split that span on underscores and treat the third piece
 * as the session id, so ids that contain no underscores survive a write-then-read round trip. The
 * class holds no state, so its methods can be called in any order.
 */
package com.norbera.common;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

//
//
// iCal Read/Write Java file
//
//

public class iCal {

    public iCal() {
    }

    /**
     * Returns the index of the first exact match, or -1 when the session is not in the list or the
     * list is empty.
     */
    public int GetSessionIndex(ArrayList<String> sessions, String _session) {
        int sesCnt = sessions.size();
        for (int i = 0; i < sesCnt; i++) {
            String ses = sessions.get(i);
            if (ses.equals(_session))
                return i;
        }

        return -1;
    }

    //-----------------------
    //ValidICS
    //
    public int ValidICS(String buff) {
        // Counts UID spans that split into exactly four pieces, the shape WriteICS_Entry produces;
        // spans with more or fewer pieces are not counted.
        int validEntries = 0;

        int startPos = 0;
        int lastEndPos = 0;

        int UIDStartPos = buff.indexOf("UID:", 0);                //start UID with dummy offset

        while (true)
        {

            if (UIDStartPos == lastEndPos) break;  //first iteration
            if (UIDStartPos == -1) break;                         //start UID invalid
            int pos1 = buff.indexOf("@", UIDStartPos);
            if (pos1 == -1) break;                                //end UID invalid
            // The next search starts at the previous "@", which can never be a "UID:" position, so
            // the lastEndPos check above can only stop the loop before its first pass.
            if (UIDStartPos >= pos1) break;                         //start can't be after end

            lastEndPos = pos1;
            LogUtil.i("iCal", "endPos: " + pos1);

            startPos = UIDStartPos;

            String spanPattern = buff.substring(startPos, pos1);

            // For example, "UID:S1_C9_ses42_app7" splits into "UID:S1", "C9", "ses42" and "app7",
            // giving a count of four.
            String[] portions = spanPattern.split("_");

            int portCount = portions.length;
            if (portCount == 4) {
                validEntries++;     // Three underscores found between the UID and @
                LogUtil.i("iCal", "ValidICS: " + portions[2]);
            }

            UIDStartPos = buff.indexOf("UID:", pos1);

        }

        return validEntries;
    }

    //-----------------------
    //ReadICS
    //
    public boolean ReadICS(String buff, UserProfile userProfile, AgendaTable aTable, Map<String, String> nonScheduledSessions)
    {
        // Because a valid buffer starts with this marker, the first "UID:" can never sit at index
        // 0, so the lastEndPos check does not stop the first pass.
        if (!buff.startsWith("BEGIN:VCALENDAR"))  //starts with BEGIN?
        {
            LogUtil.e("iCal", "Invalid ICS file received: " + buff);

            return false;
        }

        int startPos;
        int lastEndPos = 0;
        int pos1;
        int UIDStartPos = buff.indexOf("UID:", 0);                //start UID with dummy offset
        while (true)
        {
            if (UIDStartPos == lastEndPos) break;  //first iteration
            if (UIDStartPos == -1) break;                 //start UID invalid
            pos1 = buff.indexOf("@", UIDStartPos);
            if (pos1 == -1) break;                               //end UID invalid
            if (UIDStartPos >= pos1) break;             //start can't be after end

            lastEndPos = pos1;

            startPos = UIDStartPos;

            String spanPattern = buff.substring(startPos, pos1);

            String[] portions = spanPattern.split("_");

            int portCount = portions.length;
            // Unlike ValidICS, this accepts extra underscores after the session id; the id is
            // still taken from the third piece.
            if (portCount >= 4)
            {
                String idTag = portions[2];

                //---add session to schedule
                boolean wasAdded = !userProfile.ItemExists("agenda", "schedule", idTag);  //add if not already in schedule
                // A session already in the schedule leaves wasAdded false, so it is logged as not
                // added even though it is already scheduled.
                if (wasAdded)
                {
                    wasAdded = userProfile.Add("agenda", "schedule", idTag, "0", "store", idTag);
                }

                // The id is removed whether or not it was added, so when the loop ends the map
                // holds only sessions that appear nowhere in the file.
                if (nonScheduledSessions != null) {
                    nonScheduledSessions.remove(idTag);
                }

                //---logging
                if (wasAdded)
                    LogUtil.i("iCal", "Added session: " + idTag);
                else
                    LogUtil.i("iCal", "Unable to add session: " + idTag);
            }


            UIDStartPos = buff.indexOf("UID:", pos1);            //search for next start

        }

        // Returns true for any buffer with the right start, even one with no UID entries at all.
        return true;

    }


    //----------------------------
    //iCSHeader
    //
    public String WriteICS_Header(String version, String schedID)
    {
        String HeaderStr = "BEGIN:VCALENDAR\n" +
                "VERSION:2.0\n" +
                "PRODID:-//" + schedID + "/NORBERA//EN\n";

        return HeaderStr;
    }

    //----------------------------
    //iCSEntry
    //
    public String WriteICS_Entry(String scheduleId, String sesID, String confID, String appID, String today,
                                 String start, String end, String speaker, String speakerEmail, String title, String location, String description)
    {

        String eventStr = "BEGIN:VEVENT\n" +
                "UID:" + scheduleId + "_" + confID + "_" + sesID + "_" + appID+ "@eventpilotapp.com\n";

        // Each optional property is written only when its value is non-empty, so passing all empty
        // strings yields an event with just a UID.
        if (!today.equals("")) {
            eventStr += "CATEGORIES:MEETING\n" +
                    "STATUS:CONFIRMED\n" +
                    "DTSTAMP:" + today + "\n";
        }

        if (!speaker.equals(""))
        {
            eventStr += "ORGANIZER;CN=" + speaker +
                    ":MAILTO:" + speakerEmail + "\n";
        }

        if (!start.equals(""))
        {
            eventStr += "DTSTART:" + start + "\n";
        }

        if (!end.equals(""))
        {
            eventStr += "DTEND:" + end + "\n";
        }

        if (!title.equals(""))
        {
            eventStr += "SUMMARY:" + title + "\n";
        }

        if (!location.equals(""))
        {
            eventStr += "LOCATION:" + location + "\n";
        }

        if (!description.equals(""))
        {
            // Line breaks in the description become the two characters backslash and n, which
            // keeps the property on a single line of the file.
            eventStr += "DESCRIPTION:" + description.replace("\n", "\\n") + "\n" +
                    "CLASS:PRIVATE\n";
		}

        eventStr += "END:VEVENT\n";

        return eventStr;
    }


    //----------------------------
    //iCSFooter
    //
    public String WriteICS_Footer()
    {
        return "END:VCALENDAR";
    }


    //----------------------------
    //GenericICSSchedule
    public String CreateICS_FromSchedule(UserProfile userProfile, AgendaTable aTable, String appID,
                                          String schedID, String confID, boolean extended)
    {
        //---get array of session ids
        ArrayList<String> theSessions = new ArrayList<String>();
        int sessionCount = userProfile.GetFieldArrayFromType("agenda", "schedule", theSessions);
        // An empty schedule yields an empty string with no header or footer at all.
        if (sessionCount == 0) return "";

        String ics = WriteICS_Header("2", schedID);      //2.0 entire file

        //write entries
        for (int i = 0; i < sessionCount; i++)
        {
            AgendaData agDataSession = new AgendaData();

            String iCalFilekey = theSessions.get(i);

            // In the short form each entry carries only its UID; the extended form also looks the
            // session up in the agenda table.
            if (!extended) {
                ics += WriteICS_Entry(schedID, iCalFilekey,
                        confID, appID,
                        "", "", "", "", "", "", "", "");
            }
            else if (aTable.GetTableData(iCalFilekey, agDataSession))   //session found
            {
                String date = agDataSession.GetDate();
                // Start and stop times are joined to the session date and then passed through
                // GetUTCFromDateTime2 below, the same conversion used for the DTSTAMP value.
                String start = date + " " + EPUtility.TsiTo24HourTimeNoSec(agDataSession.GetStartInt());
                String end = date + " " + EPUtility.TsiTo24HourTimeNoSec(agDataSession.GetStopInt());
                String dtStamp = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM);
                dtStamp = EPUtility.GetUTCFromDateTime2(dtStamp);

                start = EPUtility.GetUTCFromDateTime2(start);
                end = EPUtility.GetUTCFromDateTime2(end);

                // Only the first speaker is written, and because the email is empty the organizer
                // line ends in a bare MAILTO.
                String speaker = agDataSession.GetSpeaker(0);
                String speakerEmail = "";
                String title = agDataSession.GetTitle();
                String location = agDataSession.GetLocation();
                String description = agDataSession.GetDesc();

                ics += WriteICS_Entry(schedID, iCalFilekey,
                        confID, appID,
                        dtStamp, start, end,
                        speaker, speakerEmail, title, location, description);
            }
        }

        // In the extended form, a session id that the agenda table cannot find produces no entry,
        // so the file may hold fewer events than sessionCount.
        ics += WriteICS_Footer();

        LogUtil.i("iCal", ics);

        return ics;
    }


}
