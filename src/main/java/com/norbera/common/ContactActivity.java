/*
 * Shows a form for viewing and editing one MECard contact: the user's own card (id "0"), a blank
 * new card ("new"), or a stored contact looked up by id. BeforeActivityCreated reads the id extra
 * and loads the matching record from the user profile into meCard; for a stored contact it also
 * keeps tid and idx and enables deletion. SetHandler stacks a title header above the basic view,
 * and DefinesBasicViewItemView builds the field editors, each tagged so that SaveContact can find
 * it again with findViewWithTag. SaveContact copies the fields back into meCard, builds a key from
 * the names and writes the encoded card to the profile. onClick closes the screen after saving
 * unless a new card would duplicate an existing key, and the delete button opens a confirmation
 * dialog that removes the record by tid and idx.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own DefinesBasicViewHandler and click listener, so the form content comes from
 * DefinesBasicViewItemView and every button built there reports back to onClick.
 */
public class ContactActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler, View.OnClickListener {

	/**
	 * Mode selector taken from the "id" extra: "0" means the user's own info, "new" means a blank
	 * card, and any other value is passed to GetContact as a stored contact id. Later methods call
	 * equals on it, so they depend on BeforeActivityCreated having set it.
	 */
	String id;
	/**
	 * Set together with idx only when GetContact finds exactly one record; the delete dialog
	 * passes both to Remove.
	 */
	String tid;
	String idx;
    /**
     * Card shown in the form: decoded from the stored value on load, overwritten field by field in
     * SaveContact, then encoded for storage.
     */
    MECard meCard;
    /**
     * True only for a stored contact that GetContact found. It controls both the header delete
     * image and the red delete button inside the form.
     */
    boolean deleteButtonExists = false;
    /**
     * Encoded card text from the record's "val" entry, exactly as it was read, before decoding.
     */
    String meCardStr;
    boolean bEditMode = true;
    /**
     * Set by SaveContact when a new contact's key already exists, so that onClick keeps the screen
     * open. It is reset to false at the start of every save.
     */
    private boolean saveRejected = false;
	/**
	 * Kept from SetHandler so that SaveContact can search the built form by tag.
	 */
	DefinesBasicView definesBasicView = null;

	@Override
	protected boolean HasHandler() {
		return true;
	}

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		// Without extras nothing is loaded here, and id and meCard stay unset.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			id = bundle.getString("id");
			LogUtil.i("ContactActivity", "BeforeActivityCreated: "+ id);
			meCard = new MECard();
			ArrayList<Map<String, String>> info = new ArrayList<Map<String, String>>();
			UserProfile userProfile = App.data().getUserProfile();
			// Own card: it is decoded only when GetMyContactInfo reports exactly one entry. With
			// zero or several entries meCard stays empty and the form opens blank.
			if(id.equals("0")) {
				int foundCount = userProfile.GetMyContactInfo(info);
				if(foundCount ==1) {
					meCardStr = info.get(0).get("val");
					meCard.Decode(meCardStr);
					bEditMode = true;
				}
			} else if(id.equals("new")) {
				deleteButtonExists = false;
				bEditMode = true;
			} else {
				// Stored contact: with exactly one match, the record's tid and idx are kept for
				// deletion and the form opens with delete controls. With zero or several matches
				// nothing is decoded, and the form shows an empty card without delete controls.
				int foundCount = userProfile.GetContact(id, info);
				if(foundCount ==1) {
                    meCardStr = info.get(0).get("val");
                    tid = info.get(0).get("tid");
                    idx = info.get(0).get("idx");
					meCard.Decode(meCardStr);
					deleteButtonExists = true;
					bEditMode = false;
				}


			}
						
		}
		return true;
	}

	@Override
	public void CallDidYouKnow(Context context, int pageNum) {

	}

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		return true;
	}

	@Override
	protected DefinesView SetHandler(DefinesView view) {


		// The background colour comes from the shared defines as a colour string; parseColor
		// throws IllegalArgumentException if that string is malformed.
		int bgr_color = Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR);
		DefinesLinearView linearView = new DefinesLinearView(false);
		// Title
		DefinesLinearView titleContainer = new DefinesLinearView(true);
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		// The title text depends only on the mode: one string for the user's own card, another for
		// new and stored contacts.
		if(id.equals("0")) {
			mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(137));
		} else {
			mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(192));
		}

		// The header's right-hand delete image appears only for a stored contact; its colour is
		// set to red later, in DefinesBasicViewItemView.
		if(deleteButtonExists) {
		    mDefinesTitleButtonHeaderView.SetButtonImg("delete", "sp_tb_donexml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
        }
		titleContainer.AddDefinesView(mDefinesTitleButtonHeaderView);

		// The view handed in must be a DefinesBasicView, otherwise this cast throws
		// ClassCastException. Keeping it in the field is what lets SaveContact look up the editors
		// later.
		definesBasicView = (DefinesBasicView) view;
		definesBasicView.SetHandler(this);
		definesBasicView.SetBackgroundColor(bgr_color);
		linearView.AddDefinesView(titleContainer);
		linearView.AddDefinesView(definesBasicView);
		// The returned layout places the title header above the form view, in the order they were
		// added.
		return linearView;
	}
	
	
	//================================================================================
    // DefinesBasicView.DefinesBasicViewHandler  interface

	@Override
	public View DefinesBasicViewItemView() {
	    /*
        Main box with contents	LinearLayout;
        - Header hint
        - Input fields for first and last name
        - Input field for title
        - Input field for organization
        - Input field for phone
        - Input field for email
        - Input field for URL
        - Input field for note
        - Accept or cancel buttons
        - Delete button for an existing contact
        */

        // Spacing
        int spaceHeight = EPUtility.DP(5);
		// Start and end padding differ (20 and 25) and are applied with setPaddingRelative, so
		// they follow the layout direction.
		int paddingTop = EPUtility.DP(10);
        int paddingLeft = EPUtility.DP(20);
        int paddingRight = EPUtility.DP(25);
        
        // Contact fields
        String firstName = meCard.GetFirstName();
        // These values are read from meCard once, when the form is built; edits go back into
        // meCard only when SaveContact runs.
        String lastName = meCard.GetLastName();
		String title = meCard.GetTitle();
		String org =  meCard.GetOrg();
		String phone =  meCard.GetPhone();
		String email =  meCard.GetEmail();
		String url =  meCard.GetURL();
		String note =  meCard.GetNote();
        
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the scroll view fills its parent in both
        // directions.
        ScrollView cardScrollView = new ScrollView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        cardScrollView.setLayoutParams(params);
        cardScrollView.setBackgroundColor(Color.WHITE);

        // Main box with contents
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.START);
        linearLayout.setBackgroundColor(Color.WHITE);

        // MeCard
        LinearLayout meCardLayout = new LinearLayout(this);
        meCardLayout.setOrientation(LinearLayout.VERTICAL);
        // Uses the copy constructor, so this layout gets its own match-parent params instead of
        // sharing the scroll view's object.
        meCardLayout.setLayoutParams(new ViewGroup.LayoutParams(params));

        // Header
        LinearLayout linearLl = new LinearLayout(this);
        linearLl.setGravity(Gravity.CENTER);
        TextView mcName = new TextView(this);
        // The header only ever holds a hint and no text, so the localized hint serves as its
        // caption. SaveContact does not look up this tag.
        mcName.setTag("header");
        mcName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mcName.setBackgroundColor(Color.TRANSPARENT);
        mcName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        mcName.setPaddingRelative(paddingLeft,paddingTop, paddingRight, paddingTop);
        mcName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mcName.setTextColor(Color.BLACK);
        mcName.setHintTextColor(Color.parseColor("#999999"));
        mcName.getBackground().setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_IN);
        // The caption text differs between the user's own card and any other contact.
        if(id.equals("0")) {
            mcName.setHint(EPLocal.getString(158));
        } else {
            mcName.setHint(EPLocal.getString(193));
        }

        linearLl.addView(mcName);
        meCardLayout.addView(linearLl);

        // First name and last name
        LinearLayout llName  = new LinearLayout(this);
        llName.setGravity(Gravity.START);
        EditText firstNamePerson = new EditText(this);
        // The tags are the only link between these editors and SaveContact. Renaming a tag here
        // means changing the matching findViewWithTag call, or the save silently stops.
        firstNamePerson.setTag("first");
        firstNamePerson.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Both name editors carry weight 1 and sit side by side in the same horizontal row.
        firstNamePerson.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1));



        firstNamePerson.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        firstNamePerson.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        firstNamePerson.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, paddingTop);
        firstNamePerson.setTextColor(Color.BLACK);
        firstNamePerson.setHintTextColor(Color.parseColor("#999999"));
        firstNamePerson.getBackground().setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_IN);
        firstNamePerson.setHint(EPLocal.getString(138));
        firstNamePerson.setText(firstName);


        EditText lastNamePerson = new EditText(this);
        lastNamePerson.setTag("last");
        lastNamePerson.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        lastNamePerson.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1));



        lastNamePerson.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lastNamePerson.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        lastNamePerson.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, paddingTop);
        lastNamePerson.setTextColor(Color.BLACK);
        lastNamePerson.setHintTextColor(Color.parseColor("#999999"));
        lastNamePerson.setHint(EPLocal.getString(139));
        lastNamePerson.setText(lastName);
        // For a stored contact the name editors cannot take focus, so the names, and the key that
        // SaveContact builds from them, stay as loaded; all other fields remain editable.
        if(!id.equals("new") && !id.equals("0")) {
            firstNamePerson.setFocusable(false);
            lastNamePerson.setFocusable(false);
        }
        llName.addView(firstNamePerson);
        llName.addView(lastNamePerson);
        meCardLayout.addView(llName);

        // Title
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.START);
        EditText mcTitle = new EditText(this);
        mcTitle.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mcTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        mcTitle.setTag("title");
        mcTitle.setText("");
        mcTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mcTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mcTitle.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, paddingTop);
        mcTitle.setTextColor(Color.BLACK);
        mcTitle.setHintTextColor(Color.parseColor("#999999"));
        mcTitle.setHint(EPLocal.getString(140));
        mcTitle.setText(title);

        ll.addView(mcTitle);
        meCardLayout.addView(ll);

        // Org
        LinearLayout llOrg = new LinearLayout(this);
        llOrg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llOrg.setGravity(Gravity.START);
        EditText mcOrg = new EditText(this);
        mcOrg.setTag("org");
        mcOrg.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mcOrg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        mcOrg.setText("");
        mcOrg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mcOrg.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mcOrg.setPaddingRelative(paddingRight,spaceHeight, paddingRight, paddingTop);
        mcOrg.setTextColor(Color.BLACK);
        mcOrg.setHintTextColor(Color.parseColor("#999999"));
        mcOrg.setHint(EPLocal.getString(142));

        mcOrg.setText(org);
        llOrg.addView(mcOrg);
        meCardLayout.addView(llOrg);
        
        // Phone
        LinearLayout llPhone = new LinearLayout(this);
        llPhone.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llPhone.setGravity(Gravity.START);
        EditText meCardPhone = new EditText(this);
        meCardPhone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        meCardPhone.setTag("phone");
        meCardPhone.setText("");
        meCardPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        meCardPhone.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        meCardPhone.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, paddingTop);
        meCardPhone.setTextColor(Color.BLACK);
        meCardPhone.setHintTextColor(Color.parseColor("#999999"));
        meCardPhone.setHint(EPLocal.getString(141));

        meCardPhone.setText(phone);
        llPhone.addView(meCardPhone);
        meCardLayout.addView(llPhone);

        // Email
        LinearLayout llEmail = new LinearLayout(this);
        llEmail.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llEmail.setGravity(Gravity.START);
        EditText meCardEmail = new EditText(this);
        meCardEmail.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        meCardEmail.setTag("email");
        meCardEmail.setText("");
        meCardEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        meCardEmail.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        meCardEmail.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, paddingTop);
        meCardEmail.setTextColor(Color.BLACK);
        meCardEmail.setHintTextColor(Color.parseColor("#999999"));
        meCardEmail.setHint(EPLocal.getString(143));

        meCardEmail.setText(email);
        llEmail.addView(meCardEmail);
        meCardLayout.addView(llEmail);
        
        // Url
        LinearLayout llUrl = new LinearLayout(this);
        llUrl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llUrl.setGravity(Gravity.START);
        EditText meCardUrl = new EditText(this);
        meCardUrl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        meCardUrl.setTag("url");
        meCardUrl.setText("");
        meCardUrl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        meCardUrl.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        meCardUrl.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, paddingTop);
        meCardUrl.setTextColor(Color.BLACK);
        meCardUrl.setHintTextColor(Color.parseColor("#999999"));
        meCardUrl.setHint(EPLocal.getString(144));

        meCardUrl.setText(url);
        llUrl.addView(meCardUrl);
        meCardLayout.addView(llUrl);
        
        // Note
        LinearLayout llNote = new LinearLayout(this);
        llNote.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llNote.setGravity(Gravity.START);
        EditText meCardNote = new EditText(this);
        meCardNote.setMinimumHeight(EPUtility.DP(80));
        meCardNote.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        meCardNote.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        meCardNote.setTag("note");
        meCardNote.setText("");
        meCardNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        meCardNote.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        meCardNote.setPaddingRelative(paddingLeft,spaceHeight, paddingRight, 0);
        meCardNote.setTextColor(Color.BLACK);
        meCardNote.setHintTextColor(Color.parseColor("#999999"));
        meCardNote.setHint(EPLocal.getString(268));

		meCardNote.setText(note);
		// Called after setText. It turns the note into a single line, so the Enter key cannot
		// insert line breaks; the minimum height set earlier still applies.
		meCardNote.setSingleLine();
        llNote.addView(meCardNote);
        meCardLayout.addView(llNote);
        
        // Space
        LinearLayout llSpace = new LinearLayout(this);
        // Empty row between the card fields and the button area.
        llSpace.setGravity(Gravity.CENTER_VERTICAL);
        meCardLayout.addView(llSpace);
        linearLayout.addView(meCardLayout);
        
        // Buttons
        LinearLayout linearLayoutButtonContainer = new LinearLayout(this);
        linearLayoutButtonContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayoutButtonContainer.setOrientation(LinearLayout.VERTICAL);
        // Save or Cancel Buttons
        LinearLayout linearLayoutButton = new LinearLayout(this);
        linearLayoutButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayoutButton.setGravity(Gravity.BOTTOM);
        linearLayoutButton.setPaddingRelative(EPUtility.DP(5),EPUtility.DP(5),EPUtility.DP(5),EPUtility.DP(5));

        Button okButton = new Button(this);
        // OK and Cancel each carry weight 1, so they split the row's width equally.
        okButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        okButton.setText(EPLocal.getString(82));
        okButton.setTag("ok");
        // This activity handles every button click and tells them apart in onClick by their tag
        // strings.
        okButton.setOnClickListener(this);
        linearLayoutButton.addView(okButton);
        
        Button cancelButton = new Button(this);
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cancelButton.setText(EPLocal.getString(13));
        cancelButton.setTag("cancel");
        cancelButton.setOnClickListener(this);
        linearLayoutButton.addView(cancelButton);
        
        linearLayoutButtonContainer.addView(linearLayoutButton);
        linearLayout.addView(linearLayoutButtonContainer);

        // The delete controls exist only for a stored contact, the same condition that adds the
        // header delete image in SetHandler.
        if(deleteButtonExists) {
            LinearLayout linearLayoutButtonBackground = new LinearLayout(this);
            linearLayoutButtonBackground.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams linearLayoutButtonParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutButtonBackground.setLayoutParams(linearLayoutButtonParams);


            // Delete contact button
            Button deleteButton = new Button(this);
            deleteButton.setLayoutParams(new ViewGroup.LayoutParams(EPUtility.DP(200), EPUtility.DP(50)));
            deleteButton.setGravity(Gravity.CENTER);
            deleteButton.setText(EPLocal.getString(171));
            deleteButton.setTextColor(Color.WHITE);
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            deleteButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            deleteButton.setBackgroundColor(Color.RED);
            deleteButton.setTag("delete");
            deleteButton.setOnClickListener(this);
            linearLayoutButtonBackground.addView(deleteButton);
            linearLayout.addView(linearLayoutButtonBackground);
            // Recolors the header delete image red to match the in-form delete button; this relies
            // on SetHandler having created the header first.
            mDefinesTitleButtonHeaderView.SetImgColor(DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, Color.RED);

        }

        cardScrollView.addView(linearLayout);
        // getInsetsController needs API level 30 or higher. Light status bars give dark status
        // icons, so they stay readable against the white form.
        WindowInsetsController controller = getWindow().getInsetsController();
        if(controller != null) {
            controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }

        return cardScrollView;
	}
	
    /**
     * Writes the form back to storage. Its only signal back to onClick is saveRejected, which is
     * true only when a new card's key already exists.
     */
    public void SaveContact() {

    	// Save the contact fields
    	saveRejected = false;

    	// Every editor is found by the tag set in DefinesBasicViewItemView, searching the view
    	// held by definesBasicView.
    	EditText firstPerson = definesBasicView.GetView().findViewWithTag("first");
        EditText lastPerson = definesBasicView.GetView().findViewWithTag("last");

		EditText meCardTitle = definesBasicView.GetView().findViewWithTag("title");
        EditText meCardOrg = definesBasicView.GetView().findViewWithTag("org");
        EditText meCardPhone = definesBasicView.GetView().findViewWithTag("phone");
        EditText meCardEmail = definesBasicView.GetView().findViewWithTag("email");
        EditText meCardUrl = definesBasicView.GetView().findViewWithTag("url");
        EditText meCardNote = definesBasicView.GetView().findViewWithTag("note");
    	
    	// Null check
    	if((firstPerson == null) || (lastPerson == null) || (meCardTitle == null) ||
    			(meCardOrg == null) || (meCardPhone == null) || (meCardEmail == null) ||
    			(meCardUrl == null) || (meCardNote == null)) {
    		// A missing editor ends the save with nothing written, while saveRejected stays false,
    		// so onClick still closes the screen.
    		return;
    	}
    	meCard.SetFirstName(firstPerson.getText().toString());
    	meCard.SetLastName(lastPerson.getText().toString());
		meCard.SetTitle(meCardTitle.getText().toString());
		meCard.SetOrg(meCardOrg.getText().toString());
		meCard.SetPhone(meCardPhone.getText().toString());
		meCard.SetEmail(meCardEmail.getText().toString());
		meCard.SetURL(meCardUrl.getText().toString());
		meCard.SetNote(meCardNote.getText().toString());
		// Item key: "last:first" without '&' and '<', at most 20 characters
		String k = meCard.GetLastName()+":"+meCard.GetFirstName();
		k = k.replace("&", "");
		k = k.replace("<", "");
		// The length test uses the raw field lengths. For example, "Christopher" (11) plus
		// "Montgomery" (10) plus 1 gives 22, which is more than 20, so the key
		// "Montgomery:Christopher" is cut to "Montgomery:Christoph". Because the test counts
		// characters before '&' and '<' are removed, a key can end up shorter than 20.
		if((firstPerson.length() + lastPerson.length() + 1) > 20) {
			k = k.substring(0, Math.min(20, k.length()));
		}

    	UserProfile userProfile = App.data().getUserProfile();
        // Duplicate keys are refused only for new cards, and the toast joins the first name with a
        // localized message. Saving the own card or a stored contact overwrites without this
        // check.
        if(id.equals("new") && userProfile.ItemExists("contact", "mecard", k)) {
            Toast.makeText(this, meCard.GetFirstName()+"'s "+EPLocal.getString(15), Toast.LENGTH_SHORT).show();
            saveRejected = true;


        } else {
        	String val = meCard.Encode(-1);
        	String dt = UserProfile.GetTime();
        	// The own card is stored through AddMyContactInfo with just the encoded value, without
        	// the name key or a timestamp.
        	if(id.equals("0")) {
        			userProfile.AddMyContactInfo(val);
        	} else if(id.equals("new")) {

        		// A new card is stored under the name key, with the current time from GetTime in
        		// the fourth argument.
        		userProfile.AddWithPrivate("contact", "mecard", k, dt, val);
        	} else {
        		// A stored contact is rewritten under the freshly built key, with its id in the
        		// position where the new-card branch passes the time.
        		userProfile.AddWithPrivate("contact", "mecard", k, id, val);
				if(!id.equals("0")) userProfile.AddWithPrivate("contact", "scanned", k, id, val);	// mark as scanned
			}
        }

    }
    
    
    
    
    //===================================================================================
    // Listeners
    
	@Override
	public void onClick(View view) {
		// getTag is called on every clicked view, so every view routed here must carry a tag, or a
		// NullPointerException follows. OK finishes unless SaveContact rejected a duplicate; a
		// missing field still finishes without storing anything.
		if(view.getTag().equals("ok")){
			// SaveContact runs first, so saveRejected reflects this click's save before the finish
			// decision is made.
			SaveContact();
			if(!saveRejected) finish();
			
		} else if(view.getTag().equals("cancel")){
			finish();
		} else if(view.getTag().equals("HomeButton")) {
			// The home button is first handled by the base activity's onClick, and then this
			// screen is closed.
			super.onClick(view);
			finish();
		} else if(view.getTag().equals("delete")){
            // Deleting goes through a confirmation dialog rather than removing the record at once.
            CreateDeleteContactDialog();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * The dialog uses the app's dialog theme. Only the positive button changes any data.
     */
    protected void CreateDeleteContactDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this, App.data().GetDialogTheme());

        // Add the buttons
        builder.setTitle(EPLocal.getString(160)+"?");
        builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
            // Inside these listeners the parameter id is the clicked dialog button's id and hides
            // the contact id field.
            public void onClick(DialogInterface dialog, int id) {

                UserProfile userProfile = App.data().getUserProfile();
                // Removes the record by the tid and idx saved in BeforeActivityCreated. On success
                // the screen closes; on failure a localized toast appears and the screen stays
                // open.
                if(userProfile.Remove("contact", "mecard", tid, idx)) {
                    finish();
                } else {
                    Toast.makeText(ContactActivity.this, EPLocal.getString(196), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel does nothing beyond the dialog's default dismissal.
        builder.setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }
}
