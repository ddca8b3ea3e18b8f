/*
 * Shows a search bar over a list of matching item ids from one table, named by the "table" intent
 * extra. Typing or pressing OK calls the table's quick search, which fills the static idList and
 * refreshes the list adapter. Each row loads that id's main data and shows its title. Tapping a
 * row opens the user profile or a detail view and then closes the overlay.
 */
package com.norbera.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesSearchBarView;
import com.norbera.common.Defines.DefinesSeparatorView;
import com.norbera.common.Defines.DefinesTextView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class SearchOverlayActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler, DefinesSearchBarView.DefinesSearchBarViewHandler,
      DefinesActionBarView.DefinesActionBarViewHandler
{
   private String table = "";
   /**
    * Default hint from EPLocal, replaced by the "hint" extra when one is given.
    */
   private String hint = EPLocal.getString(314);
   private boolean bPost = false;
   private String search_term = "";
   private String myId = "";
   private boolean bReplaceApostrophe = false;

   /**
    * Static, so every instance shares it; it is also passed whole to the detail view, and onResume
    * empties it.
    */
   private static ArrayList<String> idList = new ArrayList<String>();

   private DefinesSearchBarView searchBar = null;
   protected DefinesActionBarView actionBar = null;
   protected DefinesListView definesListView = null;
   private BaseAdapter listViewAdapter = null;
   private EPTable epTable = null;

   @Override
   protected boolean BeforeActivityCreated(Bundle savedInstanceState)
   {
      // If the extras bundle is missing, the exception is caught and logged and the defaults stay,
      // so table stays empty.
      try
      {
         Bundle extras = getIntent().getExtras();
         if (extras.getString("table") != null)
            table = extras.getString("table");
         if (extras.getString("hint") != null)
            hint = extras.getString("hint");
         bReplaceApostrophe = extras.getBoolean("replaceApostrophe");
         bPost = extras.getBoolean("bPost");
      } catch (Exception e)
      {
         LogUtil.e("SearchOverLayActivity", "BeforeActivityCreated: " + e.getLocalizedMessage());
      }

      epTable = App.data().getTable(table);

      // The signed-in user's id is needed only for user searches, where tapping your own row opens
      // your profile.
      if (table.equals("user"))
         myId = App.data().getUserProfile().GetMyId();

      return true;
   }

   @Override
   protected boolean HasHandler()
   {
      return true;
   }

   @Override
   protected DefinesView SetHandler(DefinesView definesActivityController)
   {
      definesListView = new DefinesListView();
      definesListView.SetBackgroundColor(Color.WHITE);
      definesListView.SetSeparator(true);
      definesListView.SetVisible(false);
      definesListView.SetHandler(this);

      // Keeps the soft keyboard open so that typing can start at once.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

      searchBar = new DefinesSearchBarView(this, false);
      searchBar.SetHint(hint);

      actionBar = new DefinesActionBarView(this);
      actionBar.SetHidden(true);

      DefinesLinearView mainLayout = new DefinesLinearView(false);
      mainLayout.SetBackgroundColor(Color.TRANSPARENT);

      mainLayout.AddDefinesView(searchBar);
      mainLayout.AddDefinesView(new DefinesSeparatorView());
      // The list starts hidden and is shown once a search term is entered.
      mainLayout.AddDefinesView(definesListView);

      return mainLayout;
   }

   @Override
   protected boolean BuildActivityAfterViewsCreated()
   {
      return true;
   }

   // DefinesListView

   @Override
   public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
   {
      // A new text view is built on every call; the row text is the title taken from the item's
      // main-only data.
      TableData data = epTable.createDataObject();
      String id = idList.get(position);
      epTable.GetTableDataMainOnly(id, data);

      // create text view
      DefinesTextView definesTextView = new DefinesTextView();
      definesTextView.SetGravity(Gravity.START);
      definesTextView.SetBackgroundColor(Color.TRANSPARENT);
      definesTextView.SetBold(false);
      definesTextView.SetSingleLine(true);
      definesTextView.SetTextSize(18);
      definesTextView.SetText(epTable.GetTitleFromData(data));

      return definesTextView.BuildView(this);
   }

   @Override
   public boolean DefinesListViewOnItemLongClick(View view, int position)
   {
      // Returning true consumes the long click without doing anything.
      return true;
   }

   @Override
   public void DefinesListViewOnItemClick(View view, int position)
   {
      String id = idList.get(position);

      // In a user search, your own id opens the profile screen; every other id opens the detail
      // view with the whole result list.
      if (table.equals("user") && idList.get(position).equals(myId))
      {
         NorbeRaLaunchFactory.LaunchUserProfileActivity(this, myId, table);
      } else
      {
         NorbeRaLaunchFactory.LaunchDetailViewActivity(this, id, idList, table, bPost);
      }
      finish();
   }

   // DefinesActionBarViewHandler

   @Override
   public String getActionBarIcon()
   {
      return "button_action_search_xml";
   }

   @Override
   public String getActionBarTitleText()
   {
      return "";
   }

   @Override
   public String getActionBarText()
   {
      return "";
   }

   @Override
   public String getActionBarCenterText()
   {
      return "";
   }

   // UI

   @Override
   public int getActionBarHeight()
   {
      return 50;
   }

   @Override
   public boolean isActionBarHidden()
   {
      return true;
   }

   @Override
   public void onActionBarClick()
   {
   }

   @Override
   public BaseAdapter GetListViewAdapter()
   {
      // Created lazily so that every caller shares one adapter.
      if (listViewAdapter == null)
      {
         listViewAdapter = new CustomViewAdapter(this);
      }

      return listViewAdapter;
   }


   @Override
   public int NumDefinesListViewItems()
   {
      return idList.size();
   }

   @Override
   public void onSearchBarSelect(String name)
   {

   }

   // Button callbacks

   /**
    * buttonCallback
    *
    * @param button  "ok" and "cancel" supported
    * @param searchTerm  typed string for searching
    */
   @Override
   public int onSearchBarButtonClick(String button, String searchTerm)
   {
      // OK runs the search on the text as typed and shows the list for any non-empty term; the
      // return value is the number of ids found.
      if (button.equals("ok"))
      {
         epTable.GetItemIdsFromSearch(searchTerm, epTable.GetTableQuickSearchFields(), idList);
         GetListViewAdapter().notifyDataSetChanged();
         if (searchTerm.length() > 0)
         {
            definesListView.SetVisible(true);
         } else
         {
            definesListView.SetVisible(false);
         }
         searchBar.HideKeyboard(this);
         return idList.size();
      }
      if (button.equals("cancel"))
      {
         // Cancel closes the overlay; other button names fall through and return 0.
         definesListView.SetVisible(true);
         finish();
      }

      return 0;
   }

   /**
    * buttonCallback
    *
    * @param  searchTerm  typed string for searching
    */
   @Override
   public int onSearchBarButtonKeyInput(String searchTerm)
   {
      if (bReplaceApostrophe)
      {
         // Replaces each ASCII apostrophe with U+2019 before searching, when the
         // "replaceApostrophe" extra asks for it.
         searchTerm = searchTerm.replace("\'", "\u2019");
      }
      epTable.GetItemIdsFromSearch(searchTerm, epTable.GetTableQuickSearchFields(), idList);
      GetListViewAdapter().notifyDataSetChanged();
      // While typing, the list appears only from two characters on, whereas OK shows it from one.
      if (searchTerm.length() > 1)
      {
         definesListView.SetVisible(true);
         actionBar.SetHidden(false);
      } else
      {
         definesListView.SetVisible(false);
      }

      this.search_term = searchTerm;

      return idList.size();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // Clears the shared results so that returning to the overlay starts with an empty list.
      idList.clear();
      GetListViewAdapter().notifyDataSetChanged();
   }
}
