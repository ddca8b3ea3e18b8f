/*
 * Builds an HTML mail body in one StringBuilder through ordered calls. InitEmail comes first, then
 * InitTable and its rows for each section, then FinishEmail and GetEmail. Two flags track whether
 * a section div and a column div are open. Every row-adding call closes an open column first, so
 * the divs stay balanced whatever order the rows come in. All text is appended as given, without
 * escaping.
 */
package com.norbera.common;

/**
 * Builds the HTML body of the notes mail: a title, then titled sections whose rows hold an item's
 * header (name, optional link, subtitle) and its notes, links and contact details. Each row is a
 * block of its own, so it keeps its own line when the mail is sent as text. Column text pushed
 * between StartColumn and EndColumn shares one row; EndColumn and FinishTable close only what is
 * open, so a section may end with either.
 */
public class Email {
    /**
     * InitEmail replaces the builder, so one Email can be reused for a new mail.
     */
    private StringBuilder body = new StringBuilder();
    private boolean bTableOpen = false;
    private boolean bColumnOpen = false;

    public void InitEmail(String title) {
        body = new StringBuilder();
        bTableOpen = false;
        bColumnOpen = false;
        body.append("<html><body>\n");
        body.append("<h2>").append(title).append("</h2>\n");
    }

    public void InitTable(String title) {
        // Any open section is closed first, so sections never nest.
        FinishTable();
        body.append("<h3>").append(title).append("</h3>\n");
        body.append("<div>\n");
        bTableOpen = true;
    }

    /** A header row: name in bold (a link when link is given), subtitle below it. */
    public void PushTableHeader(String name, String link, String subtitle) {
        EndColumn();
        body.append("<div>");
        if (link != null && link.length() > 0) {
            body.append("<a href=\"").append(link).append("\"><b>").append(name).append("</b></a>");
        } else {
            body.append("<b>").append(name).append("</b>");
        }
        if (subtitle != null && subtitle.length() > 0) {
            body.append("<br/>\n<i>").append(subtitle).append("</i>");
        }
        body.append("</div>\n");
    }

    /** A row holding html as it is. */
    public void PushRow(String html) {
        EndColumn();
        body.append("<div>").append(html).append("</div>\n");
    }

    public void StartColumn() {
        if (!bColumnOpen) {
            body.append("<div>");
            bColumnOpen = true;
        }
    }

    public void PushColumnString(String html) {
        StartColumn();
        body.append(html);
    }

    public void EndColumn() {
        if (bColumnOpen) {
            body.append("</div>\n");
            bColumnOpen = false;
        }
    }

    /**
     * One entry: pre, then title (linked to link when given), an optional image and the text.
     * With bOwnRow the entry is a row of its own; otherwise it joins the open column.
     */
    public void PushTableRow(String pre, String link, String image, String title, String text, boolean bOwnRow) {
        // With bOwnRow false, successive entries collect in the same column div until a row call
        // or EndColumn closes it. Example: two entries with false and then PushRow give one div
        // holding both entries, followed by the row.
        if (bOwnRow) {
            EndColumn();
        }
        StartColumn();
        body.append(pre);
        if (link != null && link.length() > 0) {
            // An empty title shows the link itself as the anchor text. title must not be null
            // here.
            body.append("<a href=\"").append(link).append("\">").append(title.length() > 0 ? title : link).append("</a>");
        } else {
            body.append(title);
        }
        if (image != null && image.length() > 0) {
            body.append("<br/><img src=\"").append(image).append("\"/>");
        }
        // text follows the title or image with no separator.
        body.append(text).append("\n");
        if (bOwnRow) {
            EndColumn();
        }
    }

    /** A contact's details, one per line, leaving out the empty ones. */
    public void PushTableContact(String org, String title, String email, String phone, String url, String note) {
        EndColumn();
        StringBuilder sb = new StringBuilder();
        // Title comes before org. Each non-empty item after the first is preceded by a line break.
        AppendLine(sb, title);
        AppendLine(sb, org);
        if (email != null && email.length() > 0) {
            AppendLine(sb, "<a href=\"mailto:" + email + "\">" + email + "</a>");
        }
        if (phone != null && phone.length() > 0) {
            AppendLine(sb, "<a href=\"tel:" + phone + "\">" + phone + "</a>");
        }
        if (url != null && url.length() > 0) {
            AppendLine(sb, "<a href=\"" + url + "\">" + url + "</a>");
        }
        AppendLine(sb, note);
        body.append("<div>").append(sb).append("</div>\n");
    }

    private static void AppendLine(StringBuilder sb, String s) {
        if (s != null && s.length() > 0) {
            if (sb.length() > 0) {
                sb.append("<br/>\n");
            }
            sb.append(s);
        }
    }

    /**
     * The open column is not closed, so the break lands inside it.
     */
    public void Break() {
        body.append("<br/>\n");
    }

    public void BreakWithLine() {
        EndColumn();
        body.append("<div><hr/></div>\n");
    }

    public void FinishTable() {
        EndColumn();
        if (bTableOpen) {
            body.append("</div>\n");
            bTableOpen = false;
        }
    }

    public void FinishEmail() {
        FinishTable();
        // Calling GetEmail before FinishEmail returns the body with its tags still open.
        body.append("</body></html>\n");
    }

    public String GetEmail() {
        return body.toString();
    }
}
