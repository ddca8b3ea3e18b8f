/*
 * The More tab, built in code: a title header above a list of overflow layout items. BuildItemList
 * fills mItems with layout indexes from the replaced tab onward that match the user's type. The
 * adapter maps each row to its index for title and icon, and a tap opens that item's URL or layout
 * intent. The activity registers with App.data() in onCreate and unregisters in onDestroy, so
 * CheckTabsStatus can rebuild the rows. The rebuild runs on the UI thread because the adapter
 * reads mItems there.
 */
package com.norbera.common.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * The "More" tab: the layout items that do not fit on the tab bar, from the item the More tab
 * replaces (its "tab_index" extra) to the last, limited to the current user type. A tap opens the
 * item as MainTabsActivity opens an overflow item.
 */
public class MoreActivity extends NorbeRaActivity implements AdapterView.OnItemClickListener
{
    private static final String TAG = "MoreActivity";

    /**
     * When the app has no layout definitions, an empty DefinesLayout is used, which gives no rows.
     */
    private DefinesLayout mDefinesLayout;
    /** Layout indexes of the rows shown. */
    private final ArrayList<Integer> mItems = new ArrayList<Integer>();
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mDefinesLayout = App.data().GetDefinesLayout();
        if (mDefinesLayout == null)
        {
            mDefinesLayout = new DefinesLayout();
        }
        // The rows are filled before the adapter exists, so its first getCount already sees them.
        BuildItemList();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        DefinesTitleButtonHeaderView header = new DefinesTitleButtonHeaderView(this, bRoot);
        header.SetTitle(EPLocal.getString(73));
        layout.addView(header.BuildView(this));

        mAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return mItems.size();
            }

            @Override
            public Object getItem(int position)
            {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                // The row id is the layout index itself; for example, the row showing layout item
                // 7 has id 7.
                return mItems.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                return GetItemView(position, convertView, parent);
            }
        };

        ListView listView = new ListView(this);
        // Height 0 with weight 1 makes the list fill the space below the header.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        layout.addView(listView);

        setContentView(layout);

        // This registration lets ApplicationData call CheckTabsStatus; onDestroy clears it.
        App.data().setMoreActivity(this);
    }

    /**
     * The overflow items that match the logged-in user's type.
     */
    private void BuildItemList()
    {
        mItems.clear();
        String userType = "";
        UserProfile up = App.data().getUserProfile();
        // A logged-out user keeps the empty type "", and ItemMatchesUserType decides which items
        // match that.
        if (up.IsLoggedIn())
        {
            UserProfileItem item = up.GetItem("user", "profile", "type");
            if (item != null)
            {
                userType = item.GetVal();
            }
        }

        // Without a "tab_index", the list starts at maxTabs - 1, the last tab-bar slot. For
        // example, with maxTabs 5 it starts at item 4, and items 0 to 3 stay on the tab bar. A
        // negative result is clamped to 0.
        int first = (mTabIndex >= 0) ? mTabIndex : MainTabsActivity.maxTabs - 1;
        if (first < 0)
        {
            first = 0;
        }
        int nItems = mDefinesLayout.GetNumLayoutItems();
        for (int i = first; i < nItems; i++)
        {
            if (mDefinesLayout.ItemMatchesUserType(i, userType))
            {
                mItems.add(i);
            }
        }
    }

    private View GetItemView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            // Recycled rows are reused; only new rows are inflated.
            v = LayoutInflater.from(this).inflate(R.layout.item_icon_text, parent, false);
        }
        int idx = mItems.get(position);

        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(mDefinesLayout.GetLayoutTitle(idx));

        // The same icon file the tab bar uses for the item.
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        String img = "images/" + mDefinesLayout.GetLayoutImg(idx) + "_sta_b" + ((EPUtility.getDensity() > 160) ? "@2x.png" : ".png");
        Bitmap bitmap = EPUtility.CreateBitmapFromAssets(img);
        if (bitmap != null)
        {
            icon.setImageBitmap(bitmap);
            icon.setVisibility(View.VISIBLE);
        }
        else
        {
            // A recycled row may still hold the previous item's bitmap, so it is cleared.
            // INVISIBLE keeps the icon's space so the titles stay aligned.
            icon.setImageDrawable(null);
            icon.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        int idx = mItems.get(position);
        String url = mDefinesLayout.GetLayoutURL(idx);
        // As for the overflow items of MainTabsActivity, an http link opens in the browser.
        if (EPUtility.IsHTTP(url))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        Intent intent = NorbeRaLaunchFactory.CreateLayoutIntent(this, idx);
        if (intent != null)
        {
            // The URL is passed as the "url" extra only when the layout item has one.
            if (url.length() > 0)
            {
                intent.putExtra("url", url);
            }
            startActivityForResult(intent, 0);
        }
        else
        {
            // Only the layout index is logged, since no intent could be made for it.
            LogUtil.e(TAG, "Unable to create intent: " + idx);
        }
    }

    /**
     * Called by ApplicationData when the user's profile (and so the user type) may have changed:
     * rebuilds the rows on the UI thread. alertShown tells whether the main tab bar has just shown
     * an alert; the rows are the same either way.
     */
    public void CheckTabsStatus(boolean alertShown)
    {
        LogUtil.d(TAG, "CheckTabsStatus(" + alertShown + ")");
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The rows are rebuilt from the current profile, so items for another user type
                // appear or disappear.
                BuildItemList();
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering before the base teardown stops ApplicationData from calling into a screen
        // being destroyed.
        App.data().setMoreActivity(null);
        super.onDestroy();
    }
}
