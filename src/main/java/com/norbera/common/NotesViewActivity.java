/*
 * Edits the note for one item. BeforeActivityCreated reads the item key from the extras and loads
 * the stored text into mSavedText. SetHandler wraps a basic view in a header with a done button,
 * and DefinesBasicViewItemView builds the item's title and an editor filled with that text.
 * SaveNote writes to the user profile only when the editor differs from mSavedText. It runs from
 * both onPause and the done button, and updating mSavedText after each write keeps the second call
 * from writing again.
 */
package com.norbera.common;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

/**
 * The user's note on one item. Notes are user profile items (table, type "note", the item's id,
 * an index, e.g. a slide number, "0" otherwise); the extras "table", "type", "uid" and "idx" name
 * the item. The text is saved whenever the screen is left; clearing it removes the note.
 */
public class NotesViewActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler
{
    private static final String TAG = "NotesViewActivity";

    private String mTable = "";
    /**
     * mType and mIdx keep these defaults when the extras do not supply them; table and uid have no
     * usable default.
     */
    private String mType = "note";
    private String mUid = "";
    private String mIdx = "0";
    /**
     * The text last known to be in the profile; SaveNote compares the editor against it.
     */
    private String mSavedText = "";
    /**
     * Stays null until DefinesBasicViewItemView runs, and until then SaveNote does nothing.
     */
    private EditText mEditText = null;

    /**
     * The current text of a stored note, "" when there is none (or it was removed).
     */
    public static String GetNote(String table, String type, String uid, String idx)
    {
        UserProfileItem item = App.data().getUserProfile().GetItem(table, type, uid, idx);
        // Only an item whose oper is "store" counts as a note; an item with any other oper reads
        // as "".
        if (item == null || !"store".equals(item.GetOper()) || item.GetVal() == null)
        {
            return "";
        }
        return item.GetVal();
    }

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.getString("table") != null)
                mTable = extras.getString("table");
            if (extras.getString("type") != null)
                mType = extras.getString("type");
            if (extras.getString("uid") != null)
                mUid = extras.getString("uid");
            if (extras.getString("idx") != null)
                mIdx = extras.getString("idx");
        }
        // Without a table and uid there is no key to load or save a note under, so the activity
        // reports failure here.
        if (mTable.equals("") || mUid.equals(""))
        {
            LogUtil.e(TAG, "No item for the note: " + mTable + "/" + mUid);
            return false;
        }
        // Loaded before the views are built so the editor can start with the stored text.
        mSavedText = GetNote(mTable, mType, mUid, mIdx);
        return true;
    }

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
        mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(145));
        // The tag "note:done" is what onClick matches to save and close.
        mDefinesTitleButtonHeaderView.SetButtonTxt("note:done", EPLocal.getString(26), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);

        return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, basicView);
    }

    @Override
    public View DefinesBasicViewItemView()
    {
        int pad = EPUtility.DP(10);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPaddingRelative(pad, pad, pad, pad);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // The title of the item the note belongs to.
        String title = GetItemTitle();
        if (title.length() > 0)
        {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleView.setPaddingRelative(0, 0, 0, pad);
            layout.addView(titleView);
        }

        mEditText = new EditText(this);
        // A height of 0 with weight 1 makes the editor fill the space left below the title.
        mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        mEditText.setGravity(Gravity.TOP | Gravity.START);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setSingleLine(false);
        mEditText.setHint(EPLocal.getString(145));
        mEditText.setText(mSavedText);
        layout.addView(mEditText);

        return layout;
    }

    private String GetItemTitle()
    {
        // A missing table, a missing record or any exception gives "", and the title row is then
        // left out.
        try
        {
            EPTable table = App.data().getTable(mTable);
            if (table == null)
                return "";
            TableData data = table.createDataObject();
            if (!table.GetTableData(mUid, data))
                return "";
            String title = table.GetTitleFromData(data);
            return (title == null) ? "" : title;
        } catch (Exception e)
        {
            LogUtil.e(TAG, "GetItemTitle: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Stores the text when it changed; an empty text removes the note.
     */
    private void SaveNote()
    {
        if (mEditText == null)
            return;
        String text = mEditText.getText().toString();
        // Leaving without an edit writes nothing; for example, opening an existing note and
        // pressing done makes no profile call.
        if (text.equals(mSavedText))
            return;
        UserProfile up = App.data().getUserProfile();
        // Whitespace-only text such as "  " counts as empty and removes the note instead of
        // storing blanks.
        if (text.trim().length() == 0)
        {
            up.Remove(mTable, mType, mUid, mIdx);
        }
        else
        {
            up.Add(mTable, mType, mUid, mIdx, "store", text);
        }
        // Recording the saved text makes the onPause that follows finish() a no-op.
        mSavedText = text;
    }

    @Override
    protected void onPause()
    {
        // Saving before super.onPause keeps the text whenever the screen is left, not only through
        // the done button.
        SaveNote();
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        // Only the done button is handled here; every other click goes to the base class.
        if (v != null && "note:done".equals(v.getTag()))
        {
            SaveNote();
            finish();
        }
        else
        {
            super.onClick(v);
        }
    }
}
