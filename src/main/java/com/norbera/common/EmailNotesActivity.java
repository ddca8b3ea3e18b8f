package com.norbera.common;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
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
    private static final int EMAIL_REQUEST = 1;

    private boolean bSending = false;

    @Override
    protected boolean HasHandler()
    {
        return true;
    }

    @Override
    protected DefinesView SetHandler(DefinesView body)
    {
        DefinesBasicView basicView = (body instanceof DefinesBasicView) ? (DefinesBasicView) body : new DefinesBasicView();
        basicView.SetHandler(this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle((mTitle != null && !mTitle.equals("")) ? mTitle : EPLocal.getString(37));

        DefinesLinearView mainLayout = new DefinesLinearView(false);
        mainLayout.SetBackgroundColor(Color.WHITE);
        mainLayout.AddDefinesView(mDefinesTitleButtonHeaderView);
        mainLayout.AddDefinesView(basicView);
        return mainLayout;
    }

    @Override
    public View DefinesBasicViewItemView()
    {
        int pad = EPUtility.DP(20);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPaddingRelative(pad, pad, pad, pad);

        TextView text = new TextView(this);
        text.setText(EPLocal.getString(37));
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(text);

        Button button = new Button(this);
        button.setText(EPLocal.getString(35));
        button.setTag("email:send");
        button.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        layout.addView(button, lp);

        return layout;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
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
            super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == EMAIL_REQUEST && bSending)
        {
            bSending = false;
            if (!isRoot())
            {
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
