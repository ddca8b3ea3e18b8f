/*
 * Builds a list screen over the user profile's scanned history. LoadItems copies the history into
 * mItems, keeping only contact rows when bContact is set. The DefinesListView reads that list
 * through NumDefinesListViewItems and DefinesListViewItemView, via one CustomViewAdapter made in
 * GetListViewAdapter. BeforeActivityCreated reads the extra and loads before the views exist;
 * onResume reloads and notifies the adapter so the rows follow the profile. GetItemTitle and
 * GetItemSubtitle build row text by decoding MECARD values or resolving URNs to table titles, and
 * a tap dispatches on the row's table and value kind.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The QR codes the user has scanned, newest first (the "scanned" user profile items QRActivity
 * writes): contact cards, web links and app links. A tap opens the item again; the title bar
 * starts a new scan. With the "contact" extra only scanned contact cards are listed, the scan
 * reads contact cards, and the user's own card can be shown for sending.
 */
public class QRHistoryActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler
{
    private static final String TAG = "QRHistoryActivity";

    /**
     * Set once from the "contact" extra before LoadItems and SetHandler run; it decides both the
     * history filter and which scan and title-bar buttons are used.
     */
    private boolean bContact = false;
    /**
     * Final, so the adapter always reads the same list object, which LoadItems clears and refills
     * in place; the keys read from each map are eptable, val, tid, idx and ts.
     */
    private final ArrayList<Map<String, String>> mItems = new ArrayList<Map<String, String>>();
    private DefinesListView mListView = null;
    /**
     * Created lazily by GetListViewAdapter and null until the list view asks for it, which is why
     * onResume checks it.
     */
    private BaseAdapter mAdapter = null;

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            bContact = extras.getBoolean("contact", false);
        }
        // Loading here gives NumDefinesListViewItems a count before the list view is built; a
        // missing extra just leaves the full, unfiltered history.
        LoadItems();
        return true;
    }

    private void LoadItems()
    {
        // The profile is read into a scratch list, so mItems is emptied only after the query
        // returns. With bContact false every row is kept; otherwise only rows whose eptable is
        // exactly "contact" remain, so a row with no eptable is dropped.
        ArrayList<Map<String, String>> all = new ArrayList<Map<String, String>>();
        App.data().getUserProfile().GetScannedHistory(all);
        mItems.clear();
        for (Map<String, String> item : all)
        {
            if (!bContact || "contact".equals(item.get("eptable")))
            {
                mItems.add(item);
            }
        }
    }

    protected String getActivityTitle()
    {
        // A title passed to the activity wins; only a null or empty one falls back to the
        // localized string chosen by bContact.
        if (mTitle != null && !mTitle.equals(""))
        {
            return mTitle;
        }
        return bContact ? EPLocal.getString(297) : EPLocal.getString(576);
    }

    @Override
    protected boolean HasHandler()
    {
        return true;
    }

    @Override
    protected DefinesView SetHandler(DefinesView body)
    {
        mListView = NorbeRaViewFactory.SetupListView(body, this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(getActivityTitle());
        // onClick matches the tag "qr:scan". The send button is added only in contact mode, so
        // "qr:send" can only arrive then.
        mDefinesTitleButtonHeaderView.SetButtonTxt("qr:scan", EPLocal.getString(258), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
        if (bContact)
        {
            mDefinesTitleButtonHeaderView.SetButtonTxt("qr:send", EPLocal.getString(11), DefinesTitleButtonHeaderView.BUTTON_RIGHT_2, false);
        }

        return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, mListView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A scan made meanwhile adds a row.
        LoadItems();
        // Null on a resume before the list has asked for an adapter; mItems is still refilled so
        // the first count is current.
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v)
    {
        Object tag = (v == null) ? null : v.getTag();
        if ("qr:scan".equals(tag))
        {
            // Contact mode starts the receive scanner, passing true; any other mode starts the
            // general QR screen.
            if (bContact)
                NorbeRaLaunchFactory.LaunchQRReceiveActivity(this, true);
            else
                NorbeRaLaunchFactory.LaunchQRActivity(this);
        }
        else if ("qr:send".equals(tag))
        {
            NorbeRaLaunchFactory.LaunchQRSendActivity(this);
        }
        else
        {
            // Any other tag goes to the base activity's click handling.
            super.onClick(v);
        }
    }

    // Row text

    private String GetItemTitle(Map<String, String> item)
    {
        // Chooses the title by kind. A contact that decodes shows its names; one that does not
        // shows its tid, which is null when the row has none. A URN tries the linked table row's
        // title, then the URN's own title. Anything else, such as a web link, shows the raw value.
        // A null val is turned into "" so the checks below never see null.
        String table = item.get("eptable");
        String val = item.get("val");
        if (val == null)
            val = "";
        if ("contact".equals(table))
        {
            MECard card = new MECard();
            if (card.Decode(val))
            {
                // The names are joined with a space and then trimmed: first name "Ana" and an
                // empty last name give "Ana " and then "Ana".
                return (card.GetFirstName() + " " + card.GetLastName()).trim();
            }
            return item.get("tid");
        }
        if (EPUtility.IsURN(val))
        {
            // Single-element arrays serve as out parameters for the URN parser.
            String[] type = new String[1];
            String[] command = new String[1];
            ArrayList<String> values = new ArrayList<String>();
            // An item link shows the item's own title.
            if (EPUtility.ParseURNForTypeAndActivity(val, type, command, values) && command[0].equals("id") && values.size() == 1)
            {
                // Any exception in the table lookup is logged and falls through to the URN's own
                // title, so a broken link still gets a row title.
                try
                {
                    EPTable epTable = App.data().getTable(type[0]);
                    if (epTable != null)
                    {
                        TableData data = epTable.createDataObject();
                        if (epTable.GetTableData(values.get(0), data))
                        {
                            String title = epTable.GetTitleFromData(data);
                            // tables without their own GetTitleFromData (agenda) give the data's title
                            if (title == null || title.length() == 0)
                                title = data.GetTitle();
                            if (title != null && title.length() > 0)
                                return title;
                        }
                    }
                } catch (Exception e)
                {
                    LogUtil.e(TAG, "GetItemTitle: " + e.getLocalizedMessage());
                }
            }
            String[] title = new String[1];
            // Reached when the URN is not a single-id link, or the row is missing or untitled; an
            // empty parsed title falls through to the raw URN text.
            if (EPUtility.GeTitleFromURN(val, title) && title[0] != null && title[0].length() > 0)
                return title[0];
        }
        return val;
    }

    private String GetItemSubtitle(Map<String, String> item)
    {
        // Produces "Org - date" for a contact and just the date otherwise. Either part may be
        // missing; when both are, the result is empty and the row gets no subtitle line.
        String sub = "";
        if ("contact".equals(item.get("eptable")))
        {
            MECard card = new MECard();
            if (card.Decode(item.get("val")))
                sub = card.GetOrg();
        }
        String ts = item.get("ts");
        try
        {
            // ts holds seconds and is scaled to milliseconds, so "90" becomes a Date of 90000 ms.
            // A null or non-numeric ts throws, and the date is simply left out.
            long sec = Long.parseLong(ts);
            String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(sec * 1000L));
            sub = (sub.length() > 0) ? sub + " - " + date : date;
        } catch (Exception e)
        {
            // no readable time
        }
        return sub;
    }

    // DefinesListViewHandler

    @Override
    public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
    {
        // Builds a fresh row on every call and ignores convertView, so nothing from an earlier row
        // carries over. The title is one ellipsized line, and the grey subtitle line is added only
        // when it is not empty.
        Map<String, String> item = mItems.get(position);
        int pad = EPUtility.DP(10);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPaddingRelative(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText(GetItemTitle(item));
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(title);

        String subtitle = GetItemSubtitle(item);
        if (subtitle.length() > 0)
        {
            TextView sub = new TextView(this);
            sub.setText(subtitle);
            sub.setTextColor(Color.GRAY);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(sub);
        }
        return layout;
    }

    @Override
    public boolean DefinesListViewOnItemLongClick(View view, int position)
    {
        // Returns true for every row and does nothing else.
        return true;
    }

    @Override
    public void DefinesListViewOnItemClick(View view, int position)
    {
        // Dispatches on the same kinds as GetItemTitle, with web links checked before URNs; a
        // value that is neither opens nothing.
        final Map<String, String> item = mItems.get(position);
        String table = item.get("eptable");
        String val = item.get("val");
        if (val == null)
            val = "";

        if ("contact".equals(table))
        {
            // tid and idx are captured as finals because the dialog callback below runs later and
            // reads them.
            final String tid = item.get("tid");
            final String idx = item.get("idx");
            UserProfile up = App.data().getUserProfile();
            // A card that was saved opens in the contact form (contacts are keyed by idx, the
            // time of the scan); one that was not is offered for saving, as after the scan.
            if (up.ItemExists("contact", "mecard", tid))
            {
                NorbeRaLaunchFactory.LaunchContactActivity(this, idx);
            }
            else
            {
                final MECard card = new MECard();
                // A card that does not decode gets no dialog at all, unlike its title, which falls
                // back to tid.
                if (!card.Decode(val))
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
                builder.setMessage(card.GetFirstName() + " " + card.GetLastName() + " " + EPLocal.getString(221));
                builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Stores the card re-encoded from its decoded fields, under the same tid
                        // that the saved-state check above uses; a false result shows a short
                        // toast.
                        if (!App.data().getUserProfile().AddWithPrivate("contact", "mecard", tid, idx, card.Encode(-1)))
                            Toast.makeText(App.getAppContext(), EPLocal.getString(222), Toast.LENGTH_SHORT).show();
                    }
                });
                // The negative button has no listener, so it only closes the dialog.
                builder.setNegativeButton(EPLocal.getString(13), null);
                builder.create().show();
            }
        }
        else if (EPUtility.IsHTTP(val))
        {
            // Values that IsHTTP accepts open in the in-app web screen before the URN check is
            // reached.
            NorbeRaLaunchFactory.LaunchWebActivity(this, val);
        }
        else if (EPUtility.IsURN(val))
        {
            NorbeRaLaunchFactory.LaunchURN(this, val);
        }
    }

    @Override
    public BaseAdapter GetListViewAdapter()
    {
        if (mAdapter == null)
        {
            // One adapter for the activity's life, built with this handler, which supplies its
            // counts and rows.
            mAdapter = new CustomViewAdapter(this);
        }
        return mAdapter;
    }

    @Override
    public int NumDefinesListViewItems()
    {
        return mItems.size();
    }
}
