/*
 * Builds and drives a search bar made of an EditText with optional clear and search buttons, plus
 * an optional autocomplete path. Each edit reaches the TextWatcher, which either waits for a pause
 * in typing and then asks SearchManager for autocomplete, or starts an exact search when the text
 * ends in a space. SearchManager answers through AutoCompleteResults, ExactSearchResults and
 * SearchComplete, which fill the gray inline suggestion in textView2 and the AutoCompleteView
 * dropdown, and pass results on to the EnhancedSearchHandler. Button taps and the Enter key go to
 * DefinesSearchBarViewHandler. SetClearButton, SetFocus and SetHint are read only inside
 * BuildView, so they must be called before it, and SetSearchManager must come before SetTableName.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.SearchManager;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.View.AutoCompleteView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DefinesSearchBarView extends DefinesView implements View.OnClickListener, View.OnKeyListener, SearchManager.SearchManagerHandler, AutoCompleteView.AutoCompleteViewHandler {

    /**
     * Receives search outcomes: exact-search results, an id list, or the query string in place of
     * a large list; enhancedSearchGetWhereInList supplies the list sent to SearchManager with each
     * search.
     */
    public interface EnhancedSearchHandler {
        public void autoSearchResults(String exactTerm);
        public void searchResults(ArrayList<String> whereInList);
        public void searchResults(String searchTerm);
        public ArrayList<String> enhancedSearchGetWhereInList();
    }

    private static final int AUTO_COMPLETE_DELAY_MS = 600;
    private static final int AUTO_COMPLETE_MIN_CHAR_LENGTH = 3;
    /**
     * Set in the constructor to screen width / 32; for a width of 1080 this is (int)33.75 = 33, so
     * the delayed autocomplete runs only for text of 3 to 32 characters.
     */
    private int AUTO_COMPLETE_MAX_CHAR_LENGTH = 0;
    public interface DefinesSearchBarViewHandler {
        /**
         * Called with "ok" and the field text, or with "cancel" and an empty string; the returned
         * int is not used here.
         */
        int onSearchBarButtonClick(String which, String text);
        void onSearchBarSelect(String text);
        int onSearchBarButtonKeyInput(String t);
    }

    // Data
    private DefinesSearchBarViewHandler handler = null;
    private EditText textView = null;				// textview for input
    /**
     * Overlaid on textView by SetupTextView2 to show the gray completion of the typed prefix.
     */
    private TextView textView2 = null;				// helper textview for autocomplete
    private LinearLayout overallLayout = null;
    private RelativeLayout relLayout = null;
    private ImageButton mButtonClear;
    private AutoCompleteView autoCompleteView = null;
    private int statusBarHeight = 0;

    private int linLayoutTopPad = 8;
    /**
     * Pending debounce for autocomplete; each edit cancels it and may schedule a new one.
     */
    private Timer mACTimer = null;
    /**
     * Text the latest autocomplete request was made for; AutoCompleteResults drops answers for any
     * other text.
     */
    private String mACText = "";
    private String mSearchText = "";
    /**
     * Set to mSearchText when an exact-search result arrives and cleared on new typing, so
     * AutoCompleteViewTap writes back only a term that has results.
     */
    private String mAutoSearchText = "";
    private ArrayList<String> mACResults = new ArrayList<>();

    private String mTableName = "";
    private SearchManager mSearchManager = null;

    private boolean bIncludeButton = false;		// control whether to include the button or not
    private boolean bClearButton = false;
    private boolean setFocus = true;			// control whether this search bar area gets focus & pops up virtual keyboard
    String hint = EPLocal.getString(102);
    private boolean bUseAutocomplete = false;
    /**
     * True while this class changes the field's text itself, so the TextWatcher skips its
     * autocomplete handling for that change.
     */
    private boolean bSettingText = false;
    /**
     * textView2 is laid out lazily on first use, because its padding depends on textView's
     * on-screen position.
     */
    private boolean bInitializedTextView2 = false;

    private EnhancedSearchHandler mEnhancedSearchHandler = null;

    public DefinesSearchBarView(DefinesSearchBarViewHandler _handler, boolean _includeButton) {
        handler = _handler;			// save away handler
        bIncludeButton = _includeButton;
        // On Kindle Fire devices the search button is shown whatever _includeButton was.
        if (Build.MANUFACTURER.equals("Amazon")) {
            if ((Build.MODEL.equals("Kindle Fire")) || (Build.MODEL.startsWith("KF"))) {
                bIncludeButton = true;		// Always display a search button on a Kindle Fire
            }
        }
        AUTO_COMPLETE_MAX_CHAR_LENGTH = (int)(EPUtility.getScreenWidth() / 32.0F);
    }

    public void SetClearButton(boolean _clearButton) {
        bClearButton = _clearButton;
    }

    public void HideKeyboard(Context ctx) {
        if (textView != null) {
            InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
    }

    /**
     * The first call lays textView2 out via SetupTextView2; later calls only copy textView's
     * current width onto it.
     */
    protected void ShowSuggestText(SpannableString t) {

        if (textView2 != null) {
            if (!bInitializedTextView2) {
                SetupTextView2();
            } else {
                // Sync textView2
                textView2.setWidth(textView.getWidth());
            }
            textView2.setText(t);
            textView2.setVisibility(View.VISIBLE);
        }
    }

    public void HideSuggestText() {
        if (textView2 != null) {
            textView2.setVisibility(View.GONE);
            textView2.setText("");
        }
    }

    /**
     * A non-empty table name turns on exact search after a trailing space and makes HandleSearch
     * return true; mSearchManager must already be set.
     */
    public void SetTableName(String _tableName) {
        mTableName = _tableName;
        mSearchManager.SetTableName(_tableName);
    }

    public void SetFocus(boolean _setFocus) {
        setFocus = _setFocus;
    }

    public void SetHint(String _hint) {
        hint = _hint;
    }

    public void SetText(String t) {
        if (textView != null) {
            textView.setText(t);
        }
    }

    public String GetText() {
        if (textView != null) {
            return textView.getText().toString();
        }
        return "";
    }

    public String GetSearchTerm() {
        return mSearchText;
    }

    @Override
    public View GetView() {
        return overallLayout;
    }

    /**
     * textView2 exists only when autocomplete is enabled; the suggestion helpers check it for
     * null, so they do nothing otherwise.
     */
    public void SetUseAutocomplete(Context context, boolean _autocomplete) {
        bUseAutocomplete = _autocomplete;
        if (bUseAutocomplete) {
            textView2 = new TextView(context);
            // delay init here, since we must ensure getLocationOnScreen() returns valid data
        }
    }

    public void SetAutoCompleteView(AutoCompleteView _acView) {
        autoCompleteView = _acView;
    }

    public void SetEnhancedSearchHandler(EnhancedSearchHandler handler) {
        mEnhancedSearchHandler = handler;
    }

    public void SetSearchManager(SearchManager smgr) {
        mSearchManager = smgr;
    }

    public void SetStatusBarHeight(int _statusBarHeight) {
        statusBarHeight = _statusBarHeight;
    }

    /**
     * Switches input to plain text, focuses the field and asks the input method to show the
     * keyboard.
     */
    public void Activate() {
        textView.setInputType(InputType.TYPE_CLASS_TEXT);
        textView.requestFocus();
        textView.setCursorVisible(true);
        // pop up keypad
        InputMethodManager imm = (InputMethodManager)App.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Results come back through SearchComplete.
     */
    public void Search() {
        if (mSearchManager != null) {
            HideSuggestText();
            // enhancedSearchGetWhereInList is called without a null check, so
            // SetEnhancedSearchHandler must have been called first.
            mSearchManager.Search(textView.getText().toString(), mEnhancedSearchHandler.enhancedSearchGetWhereInList());
        }
    }

    /**
     * An empty field sends nothing to the handler.
     */
    public void StartSearch() {
        String searchTxt = textView.getText().toString();
        if (searchTxt.length() > 0) {
            handler.onSearchBarButtonClick("ok", textView.getText().toString());
        }
    }

    @Override
    public View BuildView(Context context) {
        // Every child view is created with the Holo Light theme wrapper.
        ContextThemeWrapper tw = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
        LinearLayout mainLayout;			// the overall layout
        LinearLayout linLayout;		// inner layout

        // overall LinearLayout
        mainLayout = new LinearLayout(tw);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.setGravity(Gravity.BOTTOM);

        overallLayout = mainLayout;

        // Relative layout is created so that dropdown views can be inserted
        relLayout = new RelativeLayout(tw);
        relLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Inner layout
        linLayout = new LinearLayout(tw);
        linLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linLayout.setOrientation(LinearLayout.HORIZONTAL);
        // linLayoutTopPad is also added to textView2's top padding so the overlay lines up with
        // the typed text.
        linLayout.setPaddingRelative(10, linLayoutTopPad, 5, 2);

        // do background
        linLayout.setBackgroundColor(bgColor);
        int[] gradientColors = new int[]{0xFFF7F7F7, 0xFFF7F7F7, 0xFFF7F7F7};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        // This gradient replaces the plain bgColor background set just above.
        linLayout.setBackground(gradientDrawable);

        textView = new EditText(tw);
        textView.setTag("text");
        textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));

        // Search bar drawable left image
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(FilesUtil.getDrawableResource("ic_searchbar"), 0, 0, 0);
        textView.setCompoundDrawablePadding(5);
        textView.setHintTextColor(0xFF888888);  // gray
        textView.setHint(hint);
        textView.setText("");
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setMinHeight(35);
        textView.setMaxHeight(35);
        textView.setTextColor(0xFF000000);      // black
        textView.setOnKeyListener(this);
        textView.setOnClickListener(this);
        // Suggestions are off until Activate switches the field to TYPE_CLASS_TEXT.
        textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // With setFocus false the field is only made focusable; otherwise it takes focus at build
        // time.
        if (!setFocus) {
            textView.setFocusable(true);
        } else {
            textView.requestFocus();
        }
        TextWatcher te = new TextWatcher() {
            @Override
            public void afterTextChanged (Editable s) {
                // Runs for every edit, including ones made by this class, so the clear button and
                // the key-input callback always reflect the current text.
                final String searchTxt = textView.getText().toString();
                if (searchTxt == null) {
                    return;
                }
                if (mButtonClear != null) {
                    if (searchTxt.length() > 0) {
                        mButtonClear.setVisibility(View.VISIBLE);
                    } else {
                        mButtonClear.setVisibility(View.GONE);
                    }
                }
                if (bUseAutocomplete && (searchTxt.length() > 0)) {

                    // Cancelling the pending timer on each keystroke means a request fires only
                    // after 600 ms without typing.
                    if (mACTimer != null) {
                        mACTimer.cancel();
                        mACTimer = null;
                        mACText = "";
                    }

                    if (!bSettingText) {
                        HideSuggestText();
                        // A trailing space on text of at least 4 characters, e.g. "data " (5
                        // chars), closes the dropdown and runs an exact search for "data " with
                        // its space; autoCompleteView must have been set.
                        if ((searchTxt.charAt(searchTxt.length() - 1) == ' ') && (searchTxt.length() >= 4)) {
                            if (mTableName.length() > 0) {
                                autoCompleteView.setVisibility(LinearLayout.GONE);
                                mSearchText = searchTxt;
                                DataIndexSearch(searchTxt);
                            }
                        } else if ((searchTxt.length() >= AUTO_COMPLETE_MIN_CHAR_LENGTH) && (searchTxt.length() < AUTO_COMPLETE_MAX_CHAR_LENGTH)) {
                            // Delay to allow user time to finish typing. If timer reaches AUTO_COMPLETE_DELAY_MS
                            // then we execute autocomplete.
                            mACTimer = new Timer();
                            // java.util.Timer runs this task on its own background thread, not the
                            // UI thread.
                            mACTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    GetAutoComplete();
                                }
                            }, AUTO_COMPLETE_DELAY_MS);

                        } else {
                            // Search term is too short or too long for autocomplete
                            ClearAutoComplete();
                        }

                        // Clearing it means a later dropdown tap won't write back a term from
                        // before this edit.
                        mAutoSearchText = "";
                    }
                }

                // Sent for every change, including empty text and programmatic sets.
                handler.onSearchBarButtonKeyInput(searchTxt);		// issue key event to handler
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }
        };
        textView.addTextChangedListener(te);

        linLayout.addView(textView);

        // The clear button starts hidden; the TextWatcher shows it once the field has text.
        if (bClearButton) {
            mButtonClear = new ImageButton(tw);
            mButtonClear.setTag("cancel");
            mButtonClear.setVisibility(View.GONE);
            mButtonClear.setImageResource(FilesUtil.getDrawableResource("btn_cancel"));
            mButtonClear.setBackgroundColor(0x00000000);
            mButtonClear.setOnClickListener(this);
            linLayout.addView(mButtonClear);
        }

        if (bIncludeButton) {
            ImageButton okBt = new ImageButton(tw);
            okBt.setTag("ok");
            okBt.setImageResource(FilesUtil.getDrawableResource("btn_search"));
            okBt.setBackgroundColor(0x00000000);
            okBt.setOnClickListener(this);
            linLayout.addView(okBt);
        }

        // relLayout holds the input row and, later, the textView2 overlay added on top of it.
        relLayout.addView(linLayout);
        mainLayout.addView(relLayout);

        return mainLayout;
    }

    /**
     * Lays out textView2 if it isn't yet, then hides both the inline suggestion and the dropdown.
     */
    public void ClearAutoComplete() {
        if (!bInitializedTextView2) {
            SetupTextView2();
        }
        HideSuggestText();
        autoCompleteView.setVisibility(LinearLayout.GONE);
    }


    /**
     * With an empty field this toggles the soft keyboard; otherwise it hides it, which is how
     * onKey closes the keyboard after a search.
     */
    public void onResume() {
        InputMethodManager imm = (InputMethodManager)App.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (textView.getText().toString().equals("")) {
            // Toggle the keyboard, i.e. bring up, softkeyboard:
            imm.toggleSoftInput(0, 0);
        }
        else {
            HideKeyboard(App.getAppContext());
        }

    }


    // Hide the keyboard
    public void onPause(Context ctx) {
        HideKeyboard(ctx);
    }


    /* OnClickListener call */
    @Override
    public void onClick(View v){
        // Views are told apart by the tags set in BuildView: "text", "ok" and "cancel".
        if (v.getTag().equals("text")) {

            handler.onSearchBarSelect(textView.getText().toString());

            String s = textView.getText().toString();

            bSettingText = true;
            textView.setText(s);        // required, otherwise the auto complete textchanged event will mess with the search term
            bSettingText = false;

            // Puts the cursor at the end of the text before reactivating the field.
            textView.setSelection(s.length(), s.length());
            textView.setCursorVisible(true);

            Activate();

        } else if (v.getTag().equals("ok")) {

            // if input empty do nothing, we don't want an empty search
            if (textView.getText().toString().length() > 0) {
                // Otherwise send to the button handler
                handler.onSearchBarButtonClick("ok", textView.getText().toString());
            }
            HideKeyboard(v.getContext());
        } else if (v.getTag().equals("cancel")) {
            // Notifies the handler first, then empties the field with bSettingText set; the
            // watcher still hides the clear button and reports the empty text.
            handler.onSearchBarButtonClick("cancel", "");
            textView.setCursorVisible(false);
            bSettingText = true;
            textView.setText("");
            bSettingText = false;
            mAutoSearchText = "";
            HideSuggestText();
            HideKeyboard(v.getContext());
        }
    }


    /* OnKeyListener call */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Check if enter key has been pressed
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;                 // must consume up or this will appear like 2 key at once to the handler
            }
            // Act like the button was clicked
            if (textView.getText().toString().length() == 0) {
                return true;
            }
            // Stops a pending timer so no new autocomplete request starts after Enter; a request
            // already sent may still answer.
            if (bUseAutocomplete) {
                if (mACTimer != null) {
                    mACTimer.cancel();
                    mACTimer = null;
                }
                autoCompleteView.setVisibility(LinearLayout.GONE);
            }
            handler.onSearchBarButtonClick("ok", textView.getText().toString());
            mSearchText = textView.getText().toString();
            HideSuggestText();
            onResume(); // This hides the keyboard
            return true;
        }
        return false;
    }

    /**
     * Matches textView2's text size to textView's and aligns its text with the typed text: the
     * left padding adds textView's screen x to its total left padding, e.g. 60 + 0 = 60 px when
     * the field starts at the left edge.
     */
    protected void SetupTextView2() {
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
        // Transparent text hides the typed prefix in the overlay, so only the gray span added in
        // AutoCompleteResults shows.
        textView2.setTextColor(0x00000000);
        textView2.setSingleLine();
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        int leftPadding = textView.getTotalPaddingLeft();
        int topPadding = textView.getTotalPaddingTop();
        int rightPadding = textView.getTotalPaddingRight();
        int[] loc = new int[2];
        textView.getLocationOnScreen(loc);
        leftPadding += loc[0];
        topPadding += linLayoutTopPad;

        textView2.setPaddingRelative(leftPadding, topPadding, rightPadding, 0);

        relLayout.addView(textView2);

        bInitializedTextView2 = true;
    }


    /**
     * Records mACText before the request, and checks the length again because the text may have
     * changed during the delay.
     */
    protected void GetAutoComplete() {
        mACText = textView.getText().toString();
        if (mSearchManager != null && mACText.length() >= AUTO_COMPLETE_MIN_CHAR_LENGTH) {
            mSearchManager.GetAutoComplete(mACText);
        }
    }


    protected void DataIndexSearch(String s) {
        // Needs autocomplete on, an enhanced handler, and more than 3 characters.
        if (bUseAutocomplete && mEnhancedSearchHandler != null && s.length() > 3) {
            mSearchText = s;
            // Results are returned through ExactSearchResults()
            mSearchManager.RunExactSearch(s, mEnhancedSearchHandler.enhancedSearchGetWhereInList());
        }
    }

    /**
     * True only when a table name is set; it chooses between SearchManager searching and handing
     * the word to the handler.
     */
    protected boolean HandleSearch() {
        if (mTableName.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void SearchComplete() {
        // With more than 200 ids and a non-empty query, the query string is sent instead of the
        // list; e.g. 250 ids send the query, 150 send the ids.
        ArrayList<String> idList = mSearchManager.GetIdList();
        if (idList.size() > 200) {
            String searchQuery = mSearchManager.GetSearchQuery();
            if (searchQuery.length() > 0) {
                mEnhancedSearchHandler.searchResults(searchQuery);
                return;
            }
        }
        mEnhancedSearchHandler.searchResults(idList);
    }

    @Override
    public void AutoCompleteResults(ArrayList<String> acList, String ACText) {
        // Text still exists?
        if (ACText.equals(mACText)) {
            mACResults.clear();
            mACResults.addAll(acList);
            mAutoSearchText = "";
            // Show results?
            if (mACResults.size() > 0) {
                autoCompleteView.UpdateData(mACResults);

                int[] loc = new int[2];
                textView.getLocationOnScreen(loc);
                // Places the dropdown under the field: field's screen y plus its height, minus the
                // status bar height and 6 dp, at the field's width.
                autoCompleteView.SetPosition(loc[0], loc[1] + textView.getHeight() - statusBarHeight - EPUtility.DP(6), textView.getWidth());
                autoCompleteView.setVisibility(LinearLayout.VISIBLE);
                autoCompleteView.getParent().bringChildToFront(autoCompleteView);


                // The first result becomes the inline suggestion.
                String suggest = mACResults.get(0);
                // It would be nice if editText had a way to set the cursor to an invisible state
                // Then we could leave the cursor in click mode and wouldn't have to manipulate the
                // setSelection() command
                if (mACText.length() < suggest.length()) {
                    // Keeps the typed characters and appends the rest of the suggestion; typing
                    // "conf" with result "Conference" gives "conference", grayed from index 4 to
                    // 10.
                    suggest = mACText + suggest.substring(mACText.length());
                    SpannableString s = new SpannableString(suggest);

                    // Gray
                    s.setSpan(new ForegroundColorSpan(0xFF888888), mACText.length(), suggest.length(), 0);
                    bSettingText = true;

                    ShowSuggestText(s);

                    try {
                        // setSelection throws if the field is now shorter than mACText; the
                        // exception is caught and the cursor is left where it is.
                        if (mACText.length() > 0) {
                            textView.setSelection(mACText.length(), mACText.length());
                        }
                    }
                    catch (IndexOutOfBoundsException ex) {

                    }

                    bSettingText = false;
                }

                // Check search results
                if (HandleSearch()) {
                    DataIndexSearch(mACResults.get(0));
                }

            }
        }
    }

    @Override
    public void ExactSearchResults(String ACResult, String exactTerm) {
        // If search term is still valid, process results
        if (exactTerm.equals(mSearchText)) {
            mAutoSearchText = mSearchText;
            mEnhancedSearchHandler.autoSearchResults(ACResult);
        }
    }


    @Override
    public void AutoCompleteWordPress(int selectedPos) {
        // A position past the results list only closes the dropdown and hides the keyboard.
        if (selectedPos < mACResults.size()) {
            // The chosen word replaces the field text without starting a new autocomplete round.
            bSettingText = true;
            String word = mACResults.get(selectedPos);
            SetText(word);
            textView.setSelection(word.length(), word.length());
            bSettingText = false;

            HideSuggestText();

            // With a table name set, the word is searched through SearchManager; otherwise it goes
            // to the handler as an "ok" click.
            if (HandleSearch()) {
                Search();
            } else {
                handler.onSearchBarButtonClick("ok", word);
            }
        }
        autoCompleteView.setVisibility(LinearLayout.GONE);
        HideKeyboard(App.getAppContext());
    }

    @Override
    public void AutoCompleteViewTap() {
        autoCompleteView.setVisibility(LinearLayout.GONE);
        // If an exact search has matched, its term is written back into the field with the cursor
        // at the end.
        if (mAutoSearchText.length() > 0) {
            bSettingText = true;
            SetText(mAutoSearchText);
            textView.setSelection(mAutoSearchText.length(), mAutoSearchText.length());
            bSettingText = false;
            HideSuggestText();
        }
        HideKeyboard(App.getAppContext());
    }

    @Override
    public int GetMinWidth() {
        return textView.getWidth();
    }

    public void hide() {
        overallLayout.setVisibility(View.GONE);
    }

}
