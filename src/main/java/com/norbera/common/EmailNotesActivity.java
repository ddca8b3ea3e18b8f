/*
 * Builds a mail body with EmailNotes and hands it, with a subject, to the mail launcher under the
 * request code EMAIL_REQUEST. A root screen shows a button tagged email:send and sends only when
 * it is tapped; any other screen sends as soon as its views are built. bSending marks a send in
 * progress, so that only the result that follows a send closes a non-root screen.
 */
package com.norbera.common;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

/**
 * Mails the user's likes, notes and contacts: EmailNotes builds the HTML summary and the system
 * share sheet sends it. As a tab the screen offers a button; launched from a URN or a menu it
 * opens the mail at once and closes when the share sheet returns.
 */
public class EmailNotesActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler
{
    private static final String TAG = "EmailNotesActivity";
    /**
     * Request code that onActivityResult matches to recognise the mail launcher's result.
     */
    private static final int EMAIL_REQUEST = 1;

    /**
     * Set just before the launch and cleared on the matching result; a result with this code but
     * no send in progress is passed to the base class.
     */
    private boolean bSending = false;

    @Override
    protected boolean HasHandler()
    {
        return true;
    }

    @Override
    protected DefinesView SetHandler(DefinesView body)
    {
        DefinesBasicView basicView = NorbeRaViewFactory.SetupBasicView(body, this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        // An empty or null title falls back to the same localized string the page body shows.
        mDefinesTitleButtonHeaderView.SetTitle((mTitle != null && !mTitle.equals("")) ? mTitle : EPLocal.getString(37));
        return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, basicView);
    }

    @Override
    public View DefinesBasicViewItemView()
    {
        int pad = EPUtility.DP(20);
        LinearLayout layout = NorbeRaViewFactory.CreateCenteredColumn(this, pad);
        NorbeRaViewFactory.AddCenteredText(this, layout, Color.DKGRAY, 16, 0).setText(EPLocal.getString(37));
        // The tag is what onClick compares against to start a send.
        NorbeRaViewFactory.AddColumnButton(this, layout, EPLocal.getString(35), "email:send", this, pad);
        return layout;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
        // A non-root screen opens the mail at once; a root screen waits for the button.
        if (!isRoot())
        {
            SendEmail();
        }
        return true;
    }

    /**
     * Builds the summary and hands it to the share sheet.
     */
    private void SendEmail()
    {
        EmailNotes emailNotes = new EmailNotes();
        emailNotes.email();

        // A null or empty define falls back to the localized title as the subject.
        String subject = App.data().getDefine("EP_EMAIL_REPORT_TITLE");
        if (subject == null || subject.equals(""))
        {
            subject = EPLocal.getString(37);
        }
        bSending = true;
        NorbeRaLaunchFactory.LaunchEmailActivity(this, "", subject, emailNotes.GetEmail(), null, EMAIL_REQUEST);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null && "email:send".equals(v.getTag()))
        {
            SendEmail();
        }
        else
        {
            // Taps with other tags (header buttons) go to the base handler.
            super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == EMAIL_REQUEST && bSending)
        {
            bSending = false;
            // A non-root screen was only a step towards the mail, so it finishes and skips the
            // base handling; a root screen stays open.
            if (!isRoot())
            {
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
