/*
 * Plain holder for one message row, filled in one step by Init and read through getters that
 * return the fields unchanged; the fields are public, so callers can also set them directly.
 */
package com.norbera.common;

/**
 * One chat message or comment as shown in a message row: the text, the sender (display name,
 * first and last name, photo URN), the time in UTC seconds and the row's index in its list (-1
 * when it is not part of a list), plus how the row is drawn.
 */
public class MessageInfo
{
    public String message = "";
    public String name = "";
    public String first = "";
    public String last = "";
    public String photo = "";
    /**
     * Zero until Init or a caller sets it.
     */
    public int dateTime = 0;
    public int index = -1;
    /** Sent by this user (drawn on the other side, without the sender's photo). */
    public boolean bOutgoing = false;
    /** Not read yet. */
    public boolean bUnread = false;
    /** Show the date/time line above the message. */
    public boolean bShowDate = false;
    /** Show the sender's name and photo. */
    public boolean bShowSender = false;

    /**
     * Replaces every field at once. Null strings become "", so the string getters never return
     * null after Init, while dateTime and index are stored exactly as passed, including -1 for a
     * row outside a list.
     */
    public void Init(String message, String name, String first, String last, String photo, int dateTime, int index,
                     boolean bOutgoing, boolean bUnread, boolean bShowDate, boolean bShowSender)
    {
        this.message = (message == null) ? "" : message;
        this.name = (name == null) ? "" : name;
        this.first = (first == null) ? "" : first;
        this.last = (last == null) ? "" : last;
        this.photo = (photo == null) ? "" : photo;
        this.dateTime = dateTime;
        this.index = index;
        this.bOutgoing = bOutgoing;
        this.bUnread = bUnread;
        this.bShowDate = bShowDate;
        this.bShowSender = bShowSender;
    }

    public String GetMessage() { return message; }

    public String GetName() { return name; }

    public String GetFirst() { return first; }

    public String GetLast() { return last; }

    public String GetPhoto() { return photo; }

    public int GetDateTime() { return dateTime; }

    public int GetIndex() { return index; }

    public boolean IsOutgoing() { return bOutgoing; }

    public boolean IsUnread() { return bUnread; }

    public boolean ShowDate() { return bShowDate; }

    public boolean ShowSender() { return bShowSender; }
}
