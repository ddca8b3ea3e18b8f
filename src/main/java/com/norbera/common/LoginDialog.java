/*
 * Shows a login dialog, stores the entered credentials in App.data() under login_identifier and
 * reports the outcome to a handler. CreateLogin builds the view through NorbeRaViewFactory, and
 * clicks on its buttons come back to onClick through their String tags. For the ICS identifier,
 * the EP_ICS_LOGIN_TYPE define decides whether username/password fields, a badge field, or both
 * are shown. Cancel can store a "not set" username, which CancelledCredentials detects, while
 * NoCredentials detects an empty one.
 */
package com.norbera.common;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class LoginDialog implements View.OnClickListener
{
	/**
	 * Called after the dialog has dismissed itself: LoginOk receives the values just stored,
	 * LoginCancel receives nothing.
	 */
	public interface LoginDialogHandler
	{
		public abstract void LoginOk(Context ct, String user, String pass);
	   public abstract void LoginCancel();
	}
	
	private LoginDialogHandler handler;
	protected AlertDialog alertDialog;
	protected AlertDialog.Builder builder;
	
	/**
	 * Hold the last values read from the fields on OK or Cancel.
	 */
	protected String badgeId = "", user = "", pass = "";
	protected boolean bCancelled = false;
	
	protected String login_identifier;
	private String msg;
	private String icon;
	
	protected EditText badgeEdit = null;
	protected EditText userEdit = null;
	protected EditText passEdit = null;
	
	public LoginDialog(LoginDialogHandler han, String login_identifier_, String m, String i)
	{
	   user = pass = "";
	   bCancelled = false;
	   
	   handler = han;
		login_identifier = login_identifier_;
		
		msg = m;
		icon = i;
	}
	
	/**
	 * Builds the dialog on the current activity and shows it, on each call.
	 */
	public void Show()
	{
		CreateLogin();
		alertDialog.show();
	}
	
	/**
	 * True when the stored username for login_identifier is empty.
	 */
	public boolean NoCredentials()
	{
	   String user = App.data().getUsername(login_identifier);
	   if(user.equals(""))
	   	return true;
	   return false;
	}
	
	/**
	 * True when the stored username is the "not set" marker that a cancel writes.
	 */
	public boolean CancelledCredentials()
	{
	   String user = App.data().getUsername(login_identifier);
	   if(user.equals("not set"))
	   	return true;
	   return false;
	}
	
	/**
	 * Always returns true and creates fresh fields on each call. Only the ICS identifier changes
	 * which fields exist and how they are prefilled; others get a user field and a password field,
	 * and badgeEdit is left unchanged.
	 */
	public boolean CreateLogin() 
	{
		Context ctx = App.getCurrentActivity();
		String usernameLabel = "";
		String idLabel = "";
		
		builder = new AlertDialog.Builder(ctx, App.data().GetDialogTheme());
		
		userEdit = new EditText(ctx);
		passEdit = new EditText(ctx);
		
		if("urn:norbera:udent:ics".equals(login_identifier))
		{
		   // These locals shadow the fields and hold the stored credentials used for prefill. A
		   // non-empty stored password means the last login used the username form, so the
		   // username goes there; otherwise the stored username is treated as a badge id.
		   String user = App.data().getUsername(login_identifier);
		   String pass = App.data().getPassword(login_identifier);
			   
			builder = new AlertDialog.Builder(ctx, App.data().GetDialogTheme());

			usernameLabel = App.data().getDefine("EP_ICS_USER_DLG_ID_HINT");
			idLabel = App.data().getDefine("EP_ICS_USER_DLG_SUBTITLE");
			String loginType = App.data().getDefine("EP_ICS_LOGIN_TYPE");
			
			// if username display ICS username dialog
			if(loginType.contains("Username"))
			{
			   userEdit = new EditText(ctx);
			   if(pass.length() > 0)
			      userEdit.setText(user);
			   passEdit = new EditText(ctx);
			   passEdit.setText(pass);
			}
			else
			{
			   userEdit = null;
			   passEdit = null;
			}
			
			// Both kinds of field are present when the login type contains both words.
			if(loginType.contains("ID"))
			{
			   badgeEdit = new EditText(ctx);
			   if(pass.length() == 0)
			      badgeEdit.setText(user);
			}
			else
				badgeEdit = null;
		}
			
		View v = NorbeRaViewFactory.CreateUsernameDialogView(ctx, this, icon, msg, idLabel, usernameLabel, badgeEdit, userEdit, passEdit);			
		builder.setView(v);
		
		alertDialog = builder.create();		
		
		return true;
	}
		
	/**
	 * Buttons are recognised by their String tag; views without a tag are ignored.
	 */
	public void onClick(View v)
	{
		String tag = (String)v.getTag();
		if(tag != null)
   	{
			if(tag.equals("user:ok"))
      	{
		   	bCancelled = false;						   
			  	if(badgeEdit != null)
			  	{
			  		badgeId = badgeEdit.getText().toString().trim();
			  	}		  		
			  	
			  	if(userEdit != null)
			  	{
			  		user = userEdit.getText().toString().trim();		  		
			  	}
			  	if(passEdit != null)
			  	{		  		
			  		pass = passEdit.getText().toString().trim();	
			  	}
			  	
			  	// For a badge-only login, when no username or password was entered, the badge id
			  	// becomes the username, e.g. badge "A123" is saved as user "A123" with an empty
			  	// password.
			  	if(((userEdit == null) || (user.length() == 0)) &&
						((passEdit == null) || (pass.length() == 0)))
				{			
			  		user = badgeId;
				}
			  	
			  	App.data().setUsername(login_identifier, user);
			  	App.data().setPassword(login_identifier, pass);
			  	
        	alertDialog.dismiss();
        	handler.LoginOk(v.getContext(), user, pass);
			}			
			else if(tag.equals("user:cancel"))
			{
				// Cancel reads the fields untrimmed and leaves the stored password as it is.
				bCancelled = true;
	
			  	if(badgeEdit != null)
			  		badgeId = badgeEdit.getText().toString();			  		
			  	if(userEdit != null)
			  		user = userEdit.getText().toString();
			  	if(passEdit != null)
			  		pass = passEdit.getText().toString();
			  	// Writes the "not set" marker when the user field exists and both entries are
			  	// empty, or otherwise whenever a badge field exists; in any other case the stored
			  	// username is kept.
			  	if((userEdit != null) && (pass.length() == 0) && (user.length() == 0))
			  	{
			  		user = "not set";
			  		App.data().setUsername(login_identifier, user);
			  	}
			  	else if((badgeEdit != null))
			  	{
			  		user = "not set";
			  		App.data().setUsername(login_identifier, user);
			  	}
			  	
        	alertDialog.dismiss();
        	handler.LoginCancel();  	
			}
		}
	}
}
