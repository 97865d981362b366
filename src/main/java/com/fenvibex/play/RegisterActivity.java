/*
 * Runs one screen in three modes chosen by the integer intent extra user_exists_flag: 0 edits the
 * settings of the locally stored player, 1 registers a new account and 2 logs in an existing one.
 * onCreate makes the activity the AppManager delegate, loads the stored player through SQLHandler
 * into the form and keeps copies of the loaded values. Button handlers validate input, wrap
 * Player.ToXML or small change elements in IQ/Query packets and send them over appManager.conn.
 * The On...Response callbacks switch to the UI thread, hide the activity indicator and, for
 * register, switch, update and check replies, fill the shared player field from the reply's
 * attributes before storing it and navigating. Fields such as Flag, player, loginUsername,
 * loginPassword, isLogin, isSwitching and the dialog EditTexts carry state from a request to the
 * handler of its reply.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Player;
import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.IAppManagerDelegate;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.packets.XmlUtil;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.FenviBexAppDelegate;
import com.fenvibex.util.SQLHandler;

import org.w3c.dom.Element;

/**
 * Register, login and settings screen.
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * Reads the mode from the intent, binds every view, then shapes the screen for that mode; only
	 * when the mode is not register does it load the stored player, so register always starts from
	 * an empty form with auto login, sounds and the first search option preselected.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		setContentView(R.layout.activity_register);

		appManager = AppManagerSingleton.getAppManager();

		// register current activity as active and set delegate to handle server
		// events
		appManager.activeActivity = null;
		// After these assignments the AppManager holds this instance for its callbacks; onResume
		// repeats the assignment so they point back here whenever the screen returns to the
		// foreground.
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;

		// One SQLHandler per screen instance; it supplies the prefilled form and is written by
		// savePlayerToDatabase and several response handlers.
		mDBHandler = new SQLHandler(this);

		mContext = this;
		mDelegate = this;
		
		// If the package lookup fails, pInfo stays null and the version label keeps its layout
		// text.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		 TextView lblVersion = (TextView)findViewById(R.id.txtVersion);
		 if(pInfo !=null)
			 lblVersion.setText("V "+pInfo.versionName);
		 
		 // checkedAnimation plays on the radio button that becomes selected and uncheckedAnimation
		 // on the other two; both are loaded once here and reused by every handler.
		 checkedAnimation = AnimationUtils.loadAnimation(this, R.anim.default_search_animation);

	        
	        uncheckedAnimation = AnimationUtils.loadAnimation(this, R.anim.unchecked_animation);
		
		// Sounds follow the shared appManager.playSound value, where 1 means on, not this screen's
		// PlaySound field, which only reaches the AppManager in btnDoneClick and the response
		// handlers.
		if(appManager.playSound == 1)
				playSound(appManager.soundId_NewScreen,
					this);
				
		
		// Both flags are boxed Booleans, so they must be given a value here before any handler
		// compares them; isLogin marks a login started from the register screen and isSwitching a
		// pending account switch.
		isSwitching = false;
		isLogin = false;
	

		// get flag from startActivity if local user is not valid
		Intent intent = getIntent();
		// A missing extra gives 0, so a plain launch opens settings mode; any value other than 0,
		// 1 or 2 reaches the default branch below, which only sets the header.
		Flag = intent.getIntExtra("user_exists_flag", 0);
		// Only null versus non-null matters: non-null makes cancel and back just finish instead of
		// reopening StartActivity.
		cameFromProfile = intent.getStringExtra("profile");
		// A positive not_verified extra only shows an alert; the mode still comes from Flag.
		int not_verified = intent.getIntExtra("not_verified", 0);
		if(not_verified > 0)
			appManager.showDialogAlert("Local user error", "Local user cannot be verified on server");
		
		// Kept as fields because several handlers reuse them; startIntent gets
		// FLAG_ACTIVITY_CLEAR_TOP added before each use and profileIntent gets the registered
		// extra after a new registration.
		startIntent = new Intent(this, StartActivity.class);
		profileIntent = new Intent(this, ProfileActivity.class);
	
		btnCoins = (Button) findViewById(R.id.btnCoins);
		btnHelp = (Button) findViewById(R.id.btnHelp);
		btnProfile = (Button) findViewById(R.id.btnProfile);
		btnSwitch = (Button) findViewById(R.id.btnSwitchUser);
		btnDone = (Button) findViewById(R.id.btnDoneRegister);
		btnLogo = (Button) findViewById(R.id.btnLogo);
		btnEditData = (TextView)findViewById(R.id.btnEditData);
		
		pnlForgotPasswordLogin = (LinearLayout)findViewById(R.id.pnlForgotPassword);
		txtUsername = (EditText)findViewById(R.id.txtRegisterUsername);
		txtPassword = (EditText)findViewById(R.id.txtRegisterPassword);
		txtEmail = (EditText)findViewById(R.id.txtRegisterEmail);
		txtShareCode = (EditText)findViewById(R.id.txtShareCode);
		pnlLogin = (LinearLayout) findViewById(R.id.pnlLogin);
		chkAutoLogin = (CheckBox) findViewById(R.id.chkLoginAuto);
		chkPlaySounds = (CheckBox) findViewById(R.id.chkPlaySound);
		rbList = (RadioGroup)findViewById(R.id.rbList);
		rbGoogle = (RadioButton)findViewById(R.id.rbGoogle);
		rbBing = (RadioButton) findViewById(R.id.rbBing);
		rbYahoo = (RadioButton)findViewById(R.id.rbYahoo);
		
		
		Button btnCancel = (Button)findViewById(R.id.btnCancelRegister);
		// Cancel and feedback are offered only in settings mode.
		if(Flag!=0)
			btnCancel.setVisibility(View.GONE);
		
		Button btnFeedback = (Button)findViewById(R.id.btnFeedbackRegister);
		if(Flag!=0)
			btnFeedback.setVisibility(View.GONE);
		
		TextView header = (TextView) findViewById(R.id.headerSettings);
		// Each case only adjusts visibility, text and enabled state; in settings the username,
		// email and password boxes are read-only, so those values change through the edit-data
		// dialogs or server replies rather than by typing in the main form.
		switch (Flag) {
		case 0: // settings
			header.setText("Settings");
			btnCoins.setVisibility(View.VISIBLE);
			btnProfile.setVisibility(View.VISIBLE);
			btnHelp.setVisibility(View.VISIBLE);
			txtUsername.setEnabled(false);
			
			// Gender 2 selects the alternate profile image; the same test runs again after an
			// account switch.
			if(appManager!=null && appManager.player!=null && appManager.player.Gender== 2)
				btnProfile.setBackgroundResource(R.drawable.female);
			
			btnEditData.setVisibility(View.VISIBLE);
			
			btnLogo.setVisibility(View.VISIBLE);
			txtEmail.setEnabled(false);
			txtPassword.setEnabled(false);
			
			
			break;
		case 1: // register flag
			header.setText("Register");
			pnlLogin.setVisibility(View.VISIBLE);
			btnHelp.setVisibility(View.VISIBLE);
			// set checkboxes checked
			chkAutoLogin.setChecked(true);
			chkPlaySounds.setChecked(true);
			// These fields must agree with the checkboxes set just above, because btnDoneClick and
			// savePlayerToDatabase read the fields rather than the widgets.
			PlaySound = 1;
			AutoLogin = 1;
			btnSwitch.setVisibility(View.GONE);
			rbGoogle.setChecked(true);
			 rbGoogle.startAnimation(checkedAnimation);
			btnEditData.setVisibility(View.GONE);
			btnDone.setText("Register");
			// isTablet counts large and extra-large screens, for which the button text is
			// enlarged.
			if(isTablet(mContext))
				btnDone.setTextSize(30);
			btnDone.setTypeface(null,Typeface.BOLD);
			
			
			break;
		case 2:
			// login
			header.setText("Login");
			pnlForgotPasswordLogin.setVisibility(View.VISIBLE);
			btnEditData.setVisibility(View.GONE);
			
			break;
		default:
			header.setText("Settings");
		}
	
	// Runs after the earlier GONE calls, so for any mode other than 0 the cancel button ends up
	// INVISIBLE and keeps its space in the layout.
	if(Flag!=0){
		btnCancel.setVisibility(View.INVISIBLE);
	}
		// if user was not switched on start activity we read data from local
		// database and fill textboxes
		if (Flag != 1) {
			// The new Player is replaced at once by the database result; a null result skips all
			// filling and leaves the old* snapshots at null or 0.
			Player tempPlayer = new Player();
			tempPlayer = mDBHandler.getPlayer();
			
			
			if (tempPlayer != null) {
				// Only settings mode shows the stored credentials; the other modes keep the
				// username and password boxes empty for typing and hide the email, sound, search
				// and switch controls.
				if (Flag == 0){
					txtUsername.setText(tempPlayer.Username);
					oldUsername = tempPlayer.Username;
				
					txtPassword.setText(tempPlayer.Password);
					oldPassword = tempPlayer.Password;
				
				}
				else {
					txtEmail.setVisibility(View.GONE);
					chkPlaySounds.setVisibility(View.GONE);
					rbList.setVisibility(View.GONE);
					btnSwitch.setVisibility(View.GONE);
					TextView lblEmail = (TextView)findViewById(R.id.lblRegisterEmail);
					TextView lblDefault = (TextView)findViewById(R.id.lblSearch);
					lblEmail.setVisibility(View.GONE);
					lblDefault.setVisibility(View.GONE);
					
				}
			
					
				// The old* copies taken here are the baseline that btnDoneClick and
				// savePlayerToDatabase compare against to decide whether anything changed.
				txtEmail.setText(tempPlayer.EMail);
				oldEmail = tempPlayer.EMail;
			
				AutoLogin = tempPlayer.AutomaticLogin;
				oldAutoLogin = tempPlayer.AutomaticLogin;
			
				DefSearch = tempPlayer.SearchEngine;
				oldDefSearch = tempPlayer.SearchEngine;
			
				// The sound preference comes from its own database call rather than from the
				// Player record.
				PlaySound = mDBHandler.getPlayerSound();
				oldPlaySound = PlaySound;
			
				UserType = (tempPlayer.UserType);
				// Search codes 1, 2 and 3 map to the three search radio buttons in the order their
				// fields are declared; any other code leaves none checked while DefSearch keeps
				// that code.
				switch(DefSearch)
				{
				case 1: rbGoogle.setChecked(true);
				rbGoogle.startAnimation(checkedAnimation);
				break;
				case 2: rbBing.setChecked(true);
				rbBing.startAnimation(checkedAnimation);
				break;
				case 3: rbYahoo.setChecked(true);
				rbYahoo.startAnimation(checkedAnimation);
				break;
				default : 
					break;
				}
				
				// A value other than 0 or 1 leaves the checkbox in its layout default while the
				// field keeps the unexpected value.
				switch(AutoLogin)
				{
				case 0: chkAutoLogin.setChecked(false);break;
				case 1: chkAutoLogin.setChecked(true);break;
				default : 
					break;
				}
				
				switch(PlaySound)
				{
				case 0: chkPlaySounds.setChecked(false);break;
				case 1: chkPlaySounds.setChecked(true);break;
				default : 
					break;
				}
				

			}
		}
		
	}
	
	/**
	 * Masks the size bits out of screenLayout and compares them with SCREENLAYOUT_SIZE_LARGE, so
	 * large and xlarge return true while small and normal return false.
	 */
	public static boolean isTablet(Context context)
	{
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 
	          Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	@Override
	protected void onResume(){
		// Re-fetches the singleton and re-registers as delegate and active activity, so replies
		// that arrive after returning from another activity reach this instance; sounds are
		// reloaded before super.onResume.
		appManager = AppManagerSingleton.getAppManager();
		// reset AppManager back pointer to current instance 
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		
		appManager.loadSounds();
		mContext = this;
		mDelegate= this;
		super.onResume();		
	}
	
	protected void onDestroy(){	
		super.onDestroy();
	}

	Animation checkedAnimation;
	Animation uncheckedAnimation;
	 
	/**
	 * Bound from the layout for each search radio button. Only the button that is now checked sets
	 * DefSearch, to 1, 2 or 3, and gets the checked animation while the other two play the
	 * unchecked one; the swipe sound plays on every click.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    if(appManager.playSound == 1 )
			playSound(appManager.soundId_Swipe,this);
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.rbGoogle:
	            if (checked)
	            {
	     	         rbGoogle.startAnimation(checkedAnimation);
	     	        
	     	       rbBing.startAnimation(uncheckedAnimation);
	     	       rbYahoo.startAnimation(uncheckedAnimation);
	     	        
	     	        
	            	DefSearch = 1;
	            }
	            
	            break;
	        case R.id.rbBing:
	            if (checked)
	            {
	            	 rbBing.startAnimation(checkedAnimation);
	      	       rbGoogle.startAnimation(uncheckedAnimation);
	      	       rbYahoo.startAnimation(uncheckedAnimation);
	      	       
	      	       
	            	DefSearch = 2;
	            }
	            
	            break;
	        case R.id.rbYahoo:
	            if (checked)
	            {
	            	 rbBing.startAnimation(uncheckedAnimation);
	       	         rbGoogle.startAnimation(uncheckedAnimation);
	       	         rbYahoo.startAnimation(checkedAnimation);
	       	         
	                 
	            	DefSearch = 3;
	            }
	            
	            break;
	    }
	}
	
	/**
	 * Keeps AutoLogin and PlaySound in step with the two checkboxes as 1 or 0; the sound choice
	 * reaches the AppManager only when Done is pressed.
	 */
	public void checkboxClick(View view)
	{
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    
	    // Check which checkbox was clicked
	    switch(view.getId()) {
	        case R.id.chkLoginAuto:
	            if (checked)
	            	AutoLogin=1;
	            else
	            	AutoLogin = 0;
	            break;
	        case R.id.chkPlaySound:
	        	
	        	 if (checked)
	             	PlaySound=1;
	             else
	             	PlaySound = 0;   
	            break;
	        
	    }
	}
	
	/**
	* Login Section
	*/
	
	 public void btnPerson_Click(View view) 
	    {  
	    	// Builds its own intent with the extra settings set to 1, separate from the
	    	// profileIntent field used after registration.
	    	if (appManager.playSound == 1  ) 
				playSound(appManager.soundId_Tap,mContext);

			Intent profileIntent = new Intent(this, ProfileActivity.class);
			profileIntent.putExtra("settings", "1");
			startActivity(profileIntent);

	    }
	 
	 public void btnCoins_Click(View view) 
	    {  
		 	// Opens the purchase screen without saving anything from this form first.
		 	if (appManager.playSound == 1  ) 
				playSound(appManager.soundId_Tap,mContext);
		 
		 	Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
			startActivity(purchaseIntent);

	    }
	 

	/**
	 * Dispatches on Flag: 1 sends a registration, 0 sends an update only when something changed,
	 * any other value sends a check of the typed credentials. Nothing is sent when validation
	 * fails or appManager.IsConnected is false, and in the second case no message is shown.
	 */
	public void btnDoneClick(View view) {
		// Copied first so the tap sound below already follows the checkbox the user just changed.
		appManager.playSound = PlaySound;
		if (appManager.playSound == 1  ) 
			playSound(appManager.soundId_Tap,mContext);
		
		
		
		

		if (validate()) {
			
			
			// Re-reads the singleton so the connection test and the send use the current
			// AppManager.
			appManager = AppManagerSingleton.getAppManager();
			
			if(appManager.IsConnected)
			{
			// Every response handler starts with hideActivityIndicator, and the unchanged-settings
			// branch below hides it directly.
			showActivityIndicator(mContext, "");
				// update player
			String username = txtUsername.getText().toString();
			String password =  txtPassword.getText().toString();
			String mail =  txtEmail.getText().toString();
			
			
			
			if (Flag == 1)  // register user
			{
				// A registration always starts as UserType 0 with 0 coins; the share code goes
				// into ParentCode XML-encoded, and an empty box gives an empty code.
				IQ iq = new IQ(null, null,"set");
				Query query = new Query(Query.NS_REG);
				player = new Player(username,password,mail,DefSearch,AutoLogin,0);
				player.UserType = 0;
				UserType = 0;
				String shareCode = XmlUtil.EncodeXml(txtShareCode.getText().toString());
				player.ParentCode = shareCode;
				query.AddInnerText(player.ToXML());
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				
			}
			else if (Flag == 0)	{ // settings	
				
				
				// Username is left out because its box is disabled in settings mode. Example:
				// changing only the sound checkbox from 1 to 0 makes different true and sends an
				// update even though no server-side field changed.
				Boolean different = (!password.equals(oldPassword) || !mail.equals(oldEmail) || DefSearch != oldDefSearch || AutoLogin != oldAutoLogin
						|| PlaySound != oldPlaySound);
								
				if(different)
				{
					IQ iq = new IQ(null, null,"set");
					Query query = new Query(Query.NS_UPDATE);
					// Coins come from appManager.player, which must be non-null in settings mode,
					// so the update carries the current balance instead of 0.
					player = new Player(username,password,mail,DefSearch,AutoLogin, appManager.player.NumOfCoins);
					player.UserType = UserType;
					query.AddInnerText(player.ToXML());
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
				}
				else
				{
					// Nothing to send: close the indicator and go straight back to StartActivity.
					hideActivityIndicator();
					
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startIntent);
					finish();
				}
							

			}
			else {// login flag; check if user exists on server
				// Stored so OnCheckUserResponse can put the typed credentials into the player when
				// the reply arrives.
				this.loginUsername = username;
				this.loginPassword = password;
				player = new Player(username,password,mail,DefSearch,AutoLogin,0);
				// A check uses a get IQ, while register, update and account switch use set.
				IQ iq = new IQ(null, null,"get");
				Query query = new Query(Query.NS_CHECK);
				player.UserType = UserType;
				query.AddInnerText(player.ToXML());
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);	
				
			}

			}	
		}

	}
	
	/**
	 * Credentials captured when a check or switch request is sent; the response handlers copy them
	 * into the player, so they must be set before sendNetworkPacket.
	 */
	String loginUsername;
	String loginPassword;
	/**
	 * The Player sent with the latest request; response handlers fill it with the reply's
	 * attributes and then publish it as appManager.player, so it must be non-null before those
	 * handlers run.
	 */
	Player player;
	/**
	 * User type of the stored or newly registered player, passed on with check and update requests
	 * and to updatePlayer.
	 */
	int UserType;
	/**
	 * Screen mode read from the intent: 0 settings, 1 register, 2 login.
	 */
	int Flag;
	
	/**
	 * Shows the login/switch dialog. In register mode the Login button checks the typed account
	 * with the server and sets isLogin so the later save does not open the profile; in any other
	 * mode it sends an account-switch request. The dialog also leads to the forgot-password dialog
	 * and ignores touches outside it.
	 */
	public void btnLoginExisting_Click(View view)
	{
		
		final Dialog dialogLogin = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogLogin.setContentView(R.layout.dialog_switch_user);
		dialogLogin.setCanceledOnTouchOutside(false);
		final EditText txtLoginUsername = (EditText) dialogLogin.findViewById(R.id.txtLoginUsername);
		final EditText txtLoginPassword = (EditText) dialogLogin.findViewById(R.id.txtLoginPassword);
		
		// The keyboard is shown when a box gains focus and hidden when it loses focus, using that
		// box's window token.
		txtLoginUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	   
		        	    imm.showSoftInput(txtLoginUsername, InputMethodManager.SHOW_IMPLICIT);
		         // Open keyboard
		        }else{
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(txtLoginUsername.getWindowToken(), 0); 
		         // Close keyboard
		        }
		    }
		});
		
		txtLoginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	   
		        	    imm.showSoftInput(txtLoginPassword, InputMethodManager.SHOW_IMPLICIT);
		         // Open keyboard
		        }else{
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(txtLoginPassword.getWindowToken(), 0); 
		         // Close keyboard
		        }
		    }
		});
		
		Button btnLogin = (Button) dialogLogin.findViewById(R.id.btnLogin);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				
				if(Flag == 1)
				{
					
					isLogin = true;
					String username = txtLoginUsername.getText().toString();
					String password =  txtLoginPassword.getText().toString();
					// The email comes from the main form, which in register mode is empty unless
					// the user typed one there.
					String mail =  txtEmail.getText().toString();
					
					loginUsername = username;
					loginPassword = password;
					player = new Player(username,password,mail,DefSearch,AutoLogin,0);
					IQ iq = new IQ(null, null,"get");
					Query query = new Query(Query.NS_CHECK);
					player.UserType = UserType;
					query.AddInnerText(player.ToXML());
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);	
					
					// The dialog stays open; on a success reply OnCheckUserResponse finishes the
					// whole screen.
					showActivityIndicator(mContext,"");
					
					
				}
				else
				{
					// Marks a switch in progress so savePlayerToDatabase shows the switch alert
					// and resets the friends list when the reply is handled.
					isSwitching = true;
					IQ iq = new IQ(null, null,"set");
					Query query = new Query(Query.NS_CHANGE);

					// These locals shadow the final fields above but look up the same views in the
					// dialog.
					EditText txtLoginUsername = (EditText) dialogLogin
							.findViewById(R.id.txtLoginUsername);
					EditText txtLoginPassword = (EditText) dialogLogin
							.findViewById(R.id.txtLoginPassword);

					// Reset errors.
					txtLoginUsername.setError(null);
					txtLoginPassword.setError(null);

					loginUsername = txtLoginUsername.getText()
							.toString();
					loginPassword = txtLoginPassword.getText()
							.toString();

					// The password is checked only once a username is present, so at most one
					// error is shown per click.
					boolean cancel = false;
					View focusView = null;

					// Check for a username.
					if (TextUtils.isEmpty(loginUsername)) {
						txtLoginUsername
								.setError(getString(R.string.error_field_required));
						focusView = txtLoginUsername;
						cancel = true;
					}

					if (cancel) {
						// There was an error; don't attempt login and focus the first
						// form field with an error.
						focusView.requestFocus();
					} else {
						// Check for a password.
						if (TextUtils.isEmpty(loginPassword)) {
							txtLoginPassword
									.setError(getString(R.string.error_field_required));
							focusView = txtLoginPassword;
							cancel = true;
						}

						if (cancel) {
							// There was an error; don't attempt login and focus the first
							// form field with an error.
							focusView.requestFocus();
						} else {
							// The switch request carries only credentials: empty email, search
							// code 0, auto login 1, 0 coins and UserType 0.
							Player loginPlayer = new Player(
									loginUsername, loginPassword,
									"", 0, 1, 0);

							loginPlayer.UserType = 0;

							// Builds change PlayerId="N" around the player XML, where N is the
							// current player's id or 0 when there is no current player; for id 42
							// the opening tag carries PlayerId="42" and the nested player element
							// follows.
							String change = "<change PlayerId=\"";
							if(appManager.player!=null)
								change = change.concat(String.valueOf(appManager.player.PlayerId));
							else
								change = change.concat(String.valueOf(0));
							change = change.concat("\">");
							change = change.concat(loginPlayer.ToXML())
									.concat("</change>");
							query.AddInnerText(change);
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
							// Dismissed only after a valid request is sent, so validation errors
							// stay visible in the open dialog.
							dialogLogin.dismiss();

						}
					}
				}
									
			}
		});
		
		
		Button btnForgotPassword = (Button) dialogLogin.findViewById(R.id.btnForgotPassword);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialogLogin.dismiss();
				ShowDialogForgotPassword();
			}
		});

		Button btnCancelLogin = (Button) dialogLogin.findViewById(R.id.btnCancelLogin);
		btnCancelLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialogLogin.dismiss();
			}
		});
		
		dialogLogin.setCancelable(true);
		dialogLogin.show();
		
	}
	
	/**
	 * Same dialog and request logic as btnLoginExisting_Click, reached from the switch-user
	 * button, which is hidden in register mode; this copy also plays the tap sound.
	 */
	public void switchUser_Click(View view) {
		
		if (appManager.playSound == 1 ) 
			playSound(appManager.soundId_Tap,mContext);
		
		// Switch from different account
		final Dialog dialogLogin = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogLogin.setContentView(R.layout.dialog_switch_user);
		dialogLogin.setCanceledOnTouchOutside(false);
		final EditText txtLoginUsername = (EditText) dialogLogin.findViewById(R.id.txtLoginUsername);
		final EditText txtLoginPassword = (EditText) dialogLogin.findViewById(R.id.txtLoginPassword);
		
		txtLoginUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	   
		        	    imm.showSoftInput(txtLoginUsername, InputMethodManager.SHOW_IMPLICIT);
		         // Open keyboard
		        }else{
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(txtLoginUsername.getWindowToken(), 0); 
		         // Close keyboard
		        }
		    }
		});
		
		txtLoginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	   
		        	    imm.showSoftInput(txtLoginUsername, InputMethodManager.SHOW_IMPLICIT);
		         // Open keyboard
		        }else{
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(txtLoginUsername.getWindowToken(), 0); 
		         // Close keyboard
		        }
		    }
		});
		
		Button btnLogin = (Button) dialogLogin.findViewById(R.id.btnLogin);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				
				if(Flag == 1)
				{
					
					isLogin = true;
					String username = txtLoginUsername.getText().toString();
					String password =  txtLoginPassword.getText().toString();
					String mail =  txtEmail.getText().toString();
					
					loginUsername = username;
					loginPassword = password;
					player = new Player(username,password,mail,DefSearch,AutoLogin,0);
					IQ iq = new IQ(null, null,"get");
					Query query = new Query(Query.NS_CHECK);
					player.UserType = UserType;
					query.AddInnerText(player.ToXML());
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);	
					
					showActivityIndicator(mContext,"");
					
					
				}
				else
				{
					isSwitching = true;
					IQ iq = new IQ(null, null,"set");
					Query query = new Query(Query.NS_CHANGE);

					EditText txtLoginUsername = (EditText) dialogLogin
							.findViewById(R.id.txtLoginUsername);
					EditText txtLoginPassword = (EditText) dialogLogin
							.findViewById(R.id.txtLoginPassword);

					// Reset errors.
					txtLoginUsername.setError(null);
					txtLoginPassword.setError(null);

					loginUsername = txtLoginUsername.getText()
							.toString();
					loginPassword = txtLoginPassword.getText()
							.toString();

					boolean cancel = false;
					View focusView = null;

					// Check for a username.
					if (TextUtils.isEmpty(loginUsername)) {
						txtLoginUsername
								.setError(getString(R.string.error_field_required));
						focusView = txtLoginUsername;
						cancel = true;
					}

					if (cancel) {
						// There was an error; don't attempt login and focus the first
						// form field with an error.
						focusView.requestFocus();
					} else {
						// Check for a password.
						if (TextUtils.isEmpty(loginPassword)) {
							txtLoginPassword
									.setError(getString(R.string.error_field_required));
							focusView = txtLoginPassword;
							cancel = true;
						}

						if (cancel) {
							// There was an error; don't attempt login and focus the first
							// form field with an error.
							focusView.requestFocus();
						} else {
							Player loginPlayer = new Player(
									loginUsername, loginPassword,
									"", 0, 1, 0);

							loginPlayer.UserType = 0;

							String change = "<change PlayerId=\"";
							if(appManager.player!=null)
								change = change.concat(String.valueOf(appManager.player.PlayerId));
							else
								change = change.concat(String.valueOf(0));
							change = change.concat("\">");
							change = change.concat(loginPlayer.ToXML())
									.concat("</change>");
							query.AddInnerText(change);
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
							dialogLogin.dismiss();

						}
					}
				}
									
			}
		});
		
		
		Button btnForgotPassword = (Button) dialogLogin
				.findViewById(R.id.btnForgotPassword);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialogLogin.dismiss();
				ShowDialogForgotPassword();
			}
		});

		Button btnCancelLogin = (Button) dialogLogin
				.findViewById(R.id.btnCancelLogin);
		btnCancelLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialogLogin.dismiss();
			}
		});
		
		dialogLogin.setCancelable(true);
		dialogLogin.show();
		
		
	}
	
	/**
	 * Opens an email chooser for feedback after parking the AppManager in
	 * FenviBexAppDelegate.tempAppManager; if no app can handle the intent, a toast is shown
	 * instead of a crash.
	 */
	public void btnFeedback_Click(View view){
		
		if (appManager.playSound == 1 ) 
			playSound(appManager.soundId_Tap,mContext);
		
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	FenviBexAppDelegate.tempAppManager = appManager;
		    	
		    	Intent i = new Intent(Intent.ACTION_SEND);
		    	i.setType("message/rfc822");
		    	
		    	String[] recipients  = {"feedback@wordgame.example"};
		    	i.putExtra(Intent.EXTRA_EMAIL,recipients);
		    	
		    	i.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		    	i.putExtra(Intent.EXTRA_TEXT, "");
		    	
		    	// NEW_TASK and EXCLUDE_FROM_RECENTS are set on both the inner intent and the
		    	// chooser, so the mail app starts in its own task and is left out of the recents
		    	// list.
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    	
		    	Intent emailChooser = Intent.createChooser(i, "Send feedback using:");
		    	
		    	emailChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	emailChooser.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    
		            try{
		            	startActivity(emailChooser);
		            }catch(ActivityNotFoundException ex){
		            	 Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		            }		    
		    }
		});
			
	}
	
	/**
	 * Any exception in the sound or navigation steps is caught and reported through a generic
	 * alert instead of crashing the screen.
	 */
	public void btnCancel_Click(View view)
	{
		
		try{
		appManager = AppManagerSingleton.getAppManager();
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap,mContext);
		
		// return user back to StartActivity
		if(cameFromProfile!=null)
		{
			// Opened from the profile, finishing alone is enough; otherwise StartActivity is
			// started with CLEAR_TOP, which removes the activities above an existing instance.
			finish();
		}
		else {
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startIntent);
			finish();
		}	}		
		catch(Exception ex)
		{
			appManager.showDialogAlert("Error", "Greska");
		
		}
	}
	
	/**
	 * Always returns to StartActivity with CLEAR_TOP, whatever the mode or cameFromProfile.
	 */
	public void btnLogo_Click(View view)
	{
				
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap,mContext);

		// return user back to StartActivity
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
		
	}

	public void btnHelp_Click(View view)
	{
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap,mContext);
		// Register mode has its own help page; every other mode shows the settings page.
		if(Flag == 1)
			appManager.showHelp("Help", "file:///android_asset/help_register.html", false);
		else 
			appManager.showHelp("Help", "file:///android_asset/help_settings.html",false);
		
	}
	
	/**
	 * Two-level dialog: the menu is dismissed before the password or email dialog opens. The inner
	 * dialogs' EditTexts are stored in fields because the validators and the change-password and
	 * change-email response handlers read them after the dialog is gone.
	 */
	public void btnEditData_Click(View view) {
		final Dialog dialogEditData = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogEditData.setContentView(R.layout.edit_data);
		dialogEditData.setCanceledOnTouchOutside(false);
		dialogEditData.setCancelable(true);
		
		Button btnEditPassword = (Button)dialogEditData.findViewById(R.id.btnEditPassword);
		btnEditPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogEditData.dismiss();
				final Dialog dialogEditPassword = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogEditPassword.setContentView(R.layout.edit_password);
				dialogEditPassword.setCanceledOnTouchOutside(false);
				dialogEditPassword.setCancelable(true);
				
				txtCurrentPassword=(EditText)dialogEditPassword.findViewById(R.id.txtCurrentPassword);
				txtNewPassword=(EditText)dialogEditPassword.findViewById(R.id.txtNewPassword);
				txtRetypeNewPassword=(EditText)dialogEditPassword.findViewById(R.id.txtRetypeNewPassword);
				
				
				Button btnDoneEditPassword = (Button)dialogEditPassword.findViewById(R.id.btnDoneEditPassword);
				btnDoneEditPassword.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// On valid input the dialog closes and only the new password is sent,
						// XML-encoded as the pass attribute of a change element; local storage
						// changes only when OnChangePasswordResponse sees success.
						if(validateEditPassword())
						{
							dialogEditPassword.dismiss();
							appManager.showActivityIndicator(mContext, "");
							IQ iq = new IQ(null, null,"set");
							Query query = new Query(Query.NS_SET_CHANGE_PASSWORD);
							query.AddInnerText("<change pass=\"" + XmlUtil.EncodeXml(txtNewPassword.getText().toString()) + "\"></change>");
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						}
					}
				});
				
				Button btnCancelEditPassword = (Button)dialogEditPassword.findViewById(R.id.btnCancelEditPassword);
				btnCancelEditPassword.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogEditPassword.dismiss();
					}
				});
				
				dialogEditPassword.show();
			}
		});
		
		Button btnEditEmail = (Button)dialogEditData.findViewById(R.id.btnEditEmail);
		btnEditEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogEditData.dismiss();
				
				final Dialog dialogEditEmail = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogEditEmail.setContentView(R.layout.edit_email);
				dialogEditEmail.setCanceledOnTouchOutside(false);
				dialogEditEmail.setCancelable(true);
				
				txtCurrentEmail = (EditText)dialogEditEmail.findViewById(R.id.txtCurrentEmail);
				txtNewEmail = (EditText)dialogEditEmail.findViewById(R.id.txtNewEmail);
				txtRetypeNewEmail = (EditText)dialogEditEmail.findViewById(R.id.txtRetypeNewEmail);
				
				// Prefilled from the main form; validateEditEmail checks its format but never
				// compares it with the stored address.
				txtCurrentEmail.setText(txtEmail.getText().toString());
				
				Button btnDoneEditEmail = (Button)dialogEditEmail.findViewById(R.id.btnDoneEditEmail);
				btnDoneEditEmail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same pattern as the password change: the new address is sent XML-encoded
						// as the mail attribute and stored locally only after a success reply.
						if(validateEditEmail())
						{
							dialogEditEmail.dismiss();
							appManager.showActivityIndicator(mContext, "");
							IQ iq = new IQ(null, null,"set");
							Query query = new Query(Query.NS_SET_CHANGE_EMAIL);
							query.AddInnerText("<change mail=\"" + XmlUtil.EncodeXml(txtNewEmail.getText().toString()) + "\"></change>");
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						}
					}
					
				});
				
				Button btnCancelEditEmail = (Button)dialogEditEmail.findViewById(R.id.btnCancelEditEmail);
				btnCancelEditEmail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogEditEmail.dismiss();	
					}
				});
				
				dialogEditEmail.show();
				
			}
		});
		
		Button btnCancel = (Button)dialogEditData.findViewById(R.id.btnCancelEdit);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogEditData.dismiss();
				
			}
		});
		
		dialogEditData.show();
	}


	/**
	 * Back is consumed in every mode. In register mode the AppManager singleton is destroyed, with
	 * any exception ignored, before finishing; the other modes behave like the cancel button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(appManager.playSound == 1)
				playSound(appManager.soundId_Tap,mContext);
			
			
			if(Flag == 1){
				try {
					AppManagerSingleton.destroyAppManager();
				} catch (Exception e) {
				
				}
				finish();
			}
			else 
				if(cameFromProfile!=null)
				{
					finish();
				}
				else {
			    	startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startIntent);
					finish();
					
				}
			
				ret = true;
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret; 
	}
	
	public void btnForgotPassword_Click(View view)
	{
		ShowDialogForgotPassword();
	}
	
	/**
	 * Kept in a field so the click listener and validateForgotPasswordUsername read the box of the
	 * dialog opened most recently.
	 */
	EditText txtForgotPasswordUsername;
	public void ShowDialogForgotPassword()
	{
		if (appManager.playSound == 1 ) 
			playSound(appManager.soundId_Tap,mContext);
		
		
		final Dialog dialogForgot = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogForgot.setContentView(R.layout.dialog_forgot_password);
		dialogForgot.setCanceledOnTouchOutside(false);
		txtForgotPasswordUsername = (EditText)dialogForgot.findViewById(R.id.txtLoginUsername);
		
		txtForgotPasswordUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	    imm.showSoftInput(txtForgotPasswordUsername, InputMethodManager.SHOW_IMPLICIT);
		         // Open keyboard
		        }else{
		        	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(txtForgotPasswordUsername.getWindowToken(), 0); 
		         // Close keyboard
		        }
		    }
		});
				
		Button btnLogin = (Button) dialogForgot.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				
				// A valid username closes the dialog and sends a get request with the name
				// XML-encoded in the un attribute; the outcome is reported only through
				// OnForgetPasswordResponse.
				if (validateForgotPasswordUsername()) {
					dialogForgot.dismiss();
					appManager.showActivityIndicator(mContext, "");
					IQ iq = new IQ(null, null,"get");
					Query query = new Query(Query.NS_GET_FORGET_PASSWORD);
					query.AddInnerText("<username un=\"" + XmlUtil.EncodeXml(txtForgotPasswordUsername.getText().toString()) + "\"></username>");
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
				}											
			}
		});
		
		Button btnCancelLogin = (Button) dialogForgot.findViewById(R.id.btnCancelLogin);
		btnCancelLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialogForgot.dismiss();
			}
		});
		
		dialogForgot.setCancelable(true);
		dialogForgot.show();
	}
	 
	
	
	/**
	* Validations Section
	*/

	public Boolean validate() {
		// Reset errors.
		String checkUsername = txtUsername.getText().toString();
		txtUsername.setError(null);
		
		String checkPassword = txtPassword.getText().toString();
		txtPassword.setError(null);
		
		String checkEmail = txtEmail.getText().toString();
		txtEmail.setError(null);

		String checkCode = XmlUtil.EncodeXml(txtShareCode.getText().toString());
		txtShareCode.setError(null);

		// Every check runs, so each failing box gets its error; focusView ends on the last failure
		// in the order username, password, email, share code, email format.
		boolean cancel = false;
		View focusView = null;

		// Check for a username.
		if (TextUtils.isEmpty(checkUsername)) {
			txtUsername.setError(getString(R.string.error_field_required));
			focusView = txtUsername;
			cancel = true;
		}

		// Check for a password.
		if (TextUtils.isEmpty(checkPassword)) {
			txtPassword.setError(getString(R.string.error_field_required));
			focusView = txtPassword;
			cancel = true;
		}

		// Check for an email.
		if (TextUtils.isEmpty(checkEmail)) {
			txtEmail.setError(getString(R.string.error_field_required));
			focusView = txtEmail;
			cancel = true;
		}

		// share code is optional, but must have 10 characters when given
		if (checkCode.length()>0 && checkCode.length() != 10) {
			// The length is taken after XmlUtil.EncodeXml, so the encoded text must be exactly 10
			// characters; an empty code passes and a 9-character one fails.
			txtShareCode.setError(getString(R.string.error_field_format_error));
			focusView = txtShareCode;
			cancel = true;
		}

		// An empty email fails both the required check and this pattern, so its box ends up with
		// the invalid-email message, which is set last.
		if (!Patterns.EMAIL_ADDRESS.matcher(
				txtEmail.getText().toString()).matches()) {
			txtEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtEmail;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with an error.
			focusView.requestFocus();

		}

		return (!cancel);
	}

	
	/**
	 * The current password must equal the main form's password box, which in settings mode holds
	 * the stored password. Checks are independent: an empty current password with a non-empty
	 * stored one first gets the required error, then the mismatch error replaces it.
	 */
	public Boolean validateEditPassword()
	{
		// Reset errors.
		String checkCurrentPassword = txtCurrentPassword.getText().toString();
		txtCurrentPassword.setError(null);
				
		String checkNewPassword = txtNewPassword.getText().toString();
		txtNewPassword.setError(null);
		
		String checkRetypeNewPassword = txtRetypeNewPassword.getText().toString();
		txtRetypeNewPassword.setError(null);

		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(checkCurrentPassword)) {
			txtCurrentPassword.setError(getString(R.string.error_field_required));
			focusView = txtCurrentPassword;
			cancel = true;
		}
		if(!txtPassword.getText().toString().equals(txtCurrentPassword.getText().toString()))
		{
			txtCurrentPassword.setError(getString(R.string.error_incorrect_password_missmatch));
			focusView = txtCurrentPassword;
			cancel = true;
		}
		if (TextUtils.isEmpty(checkNewPassword)) {
			txtNewPassword.setError(getString(R.string.error_field_required));
			focusView = txtNewPassword;
			cancel = true;
		}
		if (TextUtils.isEmpty(checkRetypeNewPassword)) {
			txtRetypeNewPassword.setError(getString(R.string.error_field_required));
			focusView = txtRetypeNewPassword;
			cancel = true;
		}
		// New and retyped passwords must be identical; two empty boxes pass this step but have
		// already failed the required checks.
		if(!txtNewPassword.getText().toString().equals(txtRetypeNewPassword.getText().toString()))
		{
			txtRetypeNewPassword.setError(getString(R.string.error_incorrect_password_missmatch));
			focusView = txtRetypeNewPassword;
			cancel = true;
		}
		
		if (cancel) {
			// There was an error; focus the form field with an error.
			focusView.requestFocus();

		}

		return (!cancel);
	}

	/**
	 * All three boxes must match the platform email pattern and the new address must equal the
	 * retyped one; every check runs and focus lands on the last failure.
	 */
	public Boolean validateEditEmail()
	{
		boolean cancel = false;
		View focusView = null;
		
		if (!Patterns.EMAIL_ADDRESS.matcher(
				txtCurrentEmail.getText().toString()).matches()) {
			txtCurrentEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtCurrentEmail;
			cancel = true;
		}
		
		if (!Patterns.EMAIL_ADDRESS.matcher(
				txtNewEmail.getText().toString()).matches()) {
			txtNewEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtNewEmail;
			cancel = true;
		}
		
		if (!Patterns.EMAIL_ADDRESS.matcher(
				txtRetypeNewEmail.getText().toString()).matches()) {
			txtRetypeNewEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtRetypeNewEmail;
			cancel = true;
		}
		if(!txtNewEmail.getText().toString().equals(txtRetypeNewEmail.getText().toString()))
		{
			txtRetypeNewEmail.setError(getString(R.string.error_invalid_email_missmatch));
			focusView = txtRetypeNewEmail;
			cancel = true;
		}
	if (cancel) {
		// There was an error; focus the form field with an error.
		focusView.requestFocus();
		}

		return (!cancel);
	}
	
	/**
	 * Only checks that the username box is not empty.
	 */
	public Boolean validateForgotPasswordUsername()
	{
		
		boolean cancel = false;
		View focusView = null;
		
		// Check for a username.
		if (TextUtils.isEmpty(txtForgotPasswordUsername.getText().toString())) {
			txtForgotPasswordUsername.setError(getString(R.string.error_field_required));
			focusView = txtForgotPasswordUsername;
			cancel = true;
		}
		if (cancel) {
			// There was an error; focus the form field with an error.
			focusView.requestFocus();

		}

		return (!cancel);
	}
	
	/**
	* DATABASE Section
	*/
	
	
	
	int AutoLogin;
	/**
	 * PlaySound and AutoLogin above are 0/1 flags mirrored from the checkboxes; DefSearch holds
	 * the search code 1 to 3.
	 */
	int PlaySound;
	int DefSearch;
	
	/**
	 * Snapshots of the values loaded in onCreate, used only to detect changes; nothing here
	 * refreshes them after a save.
	 */
	int oldAutoLogin;
	int oldPlaySound;
	int oldDefSearch;
	
	/**
	 * Created in onCreate; its insert and update calls in savePlayerToDatabase run under
	 * AppManager.sDataLock.
	 */
	SQLHandler mDBHandler;

	
	/**
	 * Stores the form and then navigates by mode and flags. Called from the registration,
	 * change-user, update and check response handlers after they have filled player.
	 */
	public void savePlayerToDatabase()
	{
		// read player's data from form
		// update player
		String username = txtUsername.getText().toString();
		String password =  txtPassword.getText().toString();
		String mail =  txtEmail.getText().toString();
		
		
		
		// DefSearch is re-derived from the radios: when none is checked the final else gives 3.
		if(rbGoogle.isChecked())
			DefSearch=1;
		else if(rbBing.isChecked())
			DefSearch=2;
		else DefSearch = 3;
		
		// Only ever raises AutoLogin to 1; an unchecked box leaves the value that onCreate or
		// checkboxClick set.
		if(chkAutoLogin.isChecked())
			AutoLogin = 1;
		
		// Unlike btnDoneClick this also compares the username. In register mode the string
		// snapshots are null, so equals returns false and different is always true, which makes
		// the insert below run.
		Boolean different = (!username.equals(oldUsername) || !password.equals(oldPassword) || !mail.equals(oldEmail) || DefSearch != oldDefSearch || AutoLogin != oldAutoLogin
				|| PlaySound != oldPlaySound);
		
		
		
		if(different)
		{
			// Register inserts a new local row; every other mode updates the existing one.
			if(Flag == 1)
			{			
				// insert player into local database
				synchronized(AppManager.sDataLock)
				{
						mDBHandler.insertPlayer(username, password, mail, DefSearch,AutoLogin, PlaySound,0);
				}
			}
			else  // settings or switching user
			{
				synchronized(AppManager.sDataLock)
				{
					mDBHandler.updatePlayer(username, password, mail,DefSearch,AutoLogin, PlaySound, UserType);                   
				}  
			}
		}
		
		// After a registration the profile opens with registered=1; a login from the register
		// screen (isLogin true) stays here because OnCheckUserResponse navigates after this call
		// returns.
		if(Flag == 1)
		{
			// Register User
		

			if(isLogin == false)
			{
				profileIntent.putExtra("registered", "1");
				startActivity(profileIntent);
				finish();
			}
			
		}
		else if(isSwitching)
		{ //login by user
			// Account switch: confirm, empty the shared friends list, reset its page to 0 and
			// clear the flag so a later settings save shows the saved-changes dialog instead.
			if(appManager.playSound == 1)
				playSound(appManager.soundId_NewScreen,this);
			
			appManager.showDialogAlert("Switch Account", "Account successfully switched.");
			appManager.ListOfFriends.clear();
			appManager.friendsPage=0;
			isSwitching = false;
		}
		else {
			
			// Plain settings save: the helper gets startIntent as the place to go once its dialog
			// is clicked.
			showDialogAndRedirectOnClick("Save changes", "Changes saved successfully.",mContext, startIntent);
			
		}
		
	}
	
	/**
	 * Username, email and password as loaded in onCreate; null when no player was stored or in
	 * register mode.
	 */
	String oldUsername;
	String oldEmail;
	String oldPassword;
	
	/**
	* SERVER EVENTS
	*/
	@Override
	public void OnRegistrationResponse(final Element element) {
		// Runs on the UI thread because it touches views and dialogs. Error text is matched
		// exactly; any other error text gives the parse-error alert.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    
			// hide activity indicator
			hideActivityIndicator();
			if(element.getNodeName().equals("error")){
				//if error
				if(element.getTextContent().equals("Username already taken"))
				{
					appManager.showDialogAlert("Username duplicate", "Username is already taken:\n try with different username.");
				}
				else if(element.getTextContent().equals("Password mismatch"))
				{
					appManager.showDialogAlert("Password mismatch", "Unable to upgrade user: password doesn't match.");
				}
				else if(element.getTextContent().equals("Unable to register user"))
				{
					appManager.showDialogAlert("Game Room error", "Unable to register user; please try later");
				}
				
				else {
					appManager.showDialogAlert("Parse error", "Malformed register user");
				}
				
			}
			// if success
			else if(element.getNodeName().equals("success")){			
				if(element.getTextContent().equals("Registration success")){	
					// save user to local db
					player.PlayerId = Integer.valueOf(element.getAttribute("PlayerId"));
					// GamesLeft comes from the reply only for UserType 0; other types get 4.
					// btnDoneClick sets UserType 0 for every registration, so the attribute is
					// read. getAttribute returns an empty string for a missing attribute, which
					// Integer.valueOf rejects with NumberFormatException.
					if(player.UserType == 0) // anonymous
						player.GamesLeft =  Integer.valueOf(element.getAttribute("GamesLeft"));
					
					else player.GamesLeft = 4;
					
					player.NumOfCoins =  Integer.valueOf(element.getAttribute("NumOfCoins"));
					player.Code = String.valueOf(element.getAttribute("Code"));
					// fill player property for rest of the app
					appManager.player = player;
					// The screen's sound choice becomes the shared setting before
					// savePlayerToDatabase, which for a fresh registration inserts the row and
					// opens the profile.
					appManager.playSound = PlaySound;
					savePlayerToDatabase();
				}			
				else {
							
					// Any other success text is handled as a known account: id, email, coins and
					// search code come from the reply, GamesLeft is fixed at 4, and the form's
					// email and radio are updated before saving.
					player.PlayerId = Integer.valueOf(element.getAttribute("PlayerId"));
					player.GamesLeft = 4;
					player.EMail = element.getAttribute("Email");
					txtEmail.setText(player.EMail);
					player.NumOfCoins =  Integer.valueOf(element.getAttribute("NumOfCoins"));
					player.SearchEngine =   Integer.valueOf(element.getAttribute("SearchEngine"));  
					DefSearch = player.SearchEngine ;
					
						switch(DefSearch)
						{
						case 1: rbGoogle.setChecked(true);break;
						case 2: rbBing.setChecked(true);break;
						case 3: rbYahoo.setChecked(true);break;
						default : 
							break;
						}
				

					appManager.player = player;
					savePlayerToDatabase();
				}
				
			}
		    }
		});
	}

	@Override
	public void OnChangeUserResponse(final Element element) {
		// Builds a fresh Player from the switch reply plus the credentials typed in the dialog,
		// applies it to the AppManager and the form, then saves; isSwitching makes that save
		// update the existing row and show the switch alert.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    
			// hide activity indicator
			hideActivityIndicator();
			if(element.getNodeName().equals("error")){
				//if error
				if(element.getTextContent().equals("Unable to switch users"))
				{
					appManager.showDialogAlert("Change user fail", "Unable to change user");
				}
				else {
					appManager.showDialogAlert("Parse error", "Malformed change user");
				}
				
			}
			//if success
			else if(element.getNodeName().equals("success")){
				 player = new Player();
				 player.PlayerId = Integer.valueOf(element.getAttribute("PlayerId"));
				 player.EMail = String.valueOf(element.getAttribute("Email"));
				 player.Username = loginUsername;
				 player.Password = loginPassword;
				 player.SearchEngine = Integer.valueOf(element.getAttribute("SearchEngine"));
				 player.NumOfCoins = Integer.valueOf(element.getAttribute("NumOfCoins"));
				 player.UserType = Integer.valueOf(element.getAttribute("UT"));
				 player.Gender = Integer.valueOf(element.getAttribute("Gender"));
				 // Gender 2 shows the alternate profile image, any other value the default one.
				 if(player.Gender == 2)
					 btnProfile.setBackgroundResource(R.drawable.female);
				 else btnProfile.setBackgroundResource(R.drawable.person);
				 if(player.UserType == 0) // anonymous
						player.GamesLeft =  Integer.valueOf(element.getAttribute("GamesLeft"));
				 else player.GamesLeft = 4;
				 player.Code =String.valueOf(element.getAttribute("Code"));
				 // after switching user always turn on auto login and sounds
				 player.AutomaticLogin = 1;
				 appManager.playSound = 1;
				 appManager.player = player;
				 
				// The checkboxes and PlaySound are forced on because savePlayerToDatabase reads
				// them, so sounds and auto login are stored as 1.
				chkAutoLogin.setChecked(true);
				chkPlaySounds.setChecked(true);
				PlaySound = 1;
			 
				txtUsername.setText(player.Username);
				txtPassword.setText(player.Password);
				txtEmail.setText(player.EMail);
				
				// Checking the radio matters: savePlayerToDatabase derives DefSearch from the
				// checked button, so code 2 is stored as 2, while an unknown code keeps whichever
				// radio was already checked.
				switch(player.SearchEngine)
				{
				case 1: rbGoogle.setChecked(true);break;
				case 2: rbBing.setChecked(true);break;
				case 3: rbYahoo.setChecked(true);break;
				default : 
					break;
				}
				savePlayerToDatabase();
			
			}
		    }
		});
	}

	@Override
	public void OnUpdateUserResponse(final Element element) {
		// Copies password, email and search code from the sent player into the shared one only
		// after success, then saves; in settings mode that ends with the saved-changes dialog.
		// Coins and user type on appManager.player stay as they were.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	
			// hide activity indicator
			hideActivityIndicator();
			if(element.getNodeName().equals("error")){
				//if error
				if(element.getTextContent().equals("Unable to update user"))
				{
					appManager.showDialogAlert("Update user failed", "Unable to update user");
				}
				else {
					appManager.showDialogAlert("Parse error", "Malformed change user");
				}
				
			}
			//if success
			else if(element.getNodeName().equals("success")){
				appManager.player.Password = player.Password;
				appManager.player.EMail = player.EMail;
				appManager.player.SearchEngine = player.SearchEngine;
				savePlayerToDatabase();
			}
		    }
		});
	}

	@Override
	public void OnUpgradeUserResponse(final Element element) {
		// Reports the upgrade outcome with an alert only; no state or storage changes here.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    
			// hide activity indicator
			hideActivityIndicator();
			if(element.getNodeName().equals("error")){
				//if error
				if(element.getTextContent().equals("Unable to upgrade user"))
				{
					appManager.showDialogAlert("Upgrade user failed", "Unable to upgrade user");
				}
				else if(element.getTextContent().equals("Already upgraded"))
				{
					appManager.showDialogAlert("Already upgraded", "This user is already upgraded");
				}
				else {
					appManager.showDialogAlert("Parse error", "Malformed upgrade user");
				}
				
			}
			//if success
			else if(element.getNodeName().equals("success")){
				appManager.showDialogAlert("User upgraded", "User successfully upgraded. \n Install full version of the game and register with same username and password.");
				
				
	
			}
		    }
		});

	}

	@Override
	public void OnCheckUserResponse(final Element element) {
		// Completes a credential check: the reply's attributes overwrite the request player,
		// storage is updated according to Flag, and every success path finishes the screen.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	
			// hide activity indicator
			hideActivityIndicator();
			if(element.getNodeName().equals("error")){
				//if error
				if(element.getTextContent().equals("No such user"))
				{
					appManager.showDialogAlert("Local user error", "Local user cannot be verified on Game Room");
				}
				else {
					appManager.showDialogAlert("Parse error", "Malformed check request");
				}
				
			}
			//if success
			else if(element.getNodeName().equals("success")){
				// update player fields
				// player should have Usertype field filled with client usertype and PlayerId
				player.PlayerId = Integer.valueOf(element.getAttribute("PlayerId"));
				player.NumOfCoins = Integer.valueOf(element.getAttribute("NumOfCoins"));
								
				// In register mode the credentials are already in player from the dialog, so only
				// login mode reassigns them.
				if(Flag == 2) // login
				{				
					player.Username = loginUsername;
					player.Password = loginPassword;				
				}
				player.EMail = String.valueOf(element.getAttribute("Email"));
				player.SearchEngine = Integer.valueOf(element.getAttribute("SearchEngine"));
				player.UserType = Integer.valueOf(element.getAttribute("UT"));
				
				// Example: UserType 0 with GamesLeft 2 leads to AnnounceActivity below; UserType 1
				// gets GamesLeft 4 and skips it.
				if(player.UserType == 0) // anonymous
					player.GamesLeft =  Integer.valueOf(element.getAttribute("GamesLeft"));
				else player.GamesLeft = 4;
			
				player.downloadA =  Integer.valueOf(element.getAttribute("Download"));
				player.displayA =  Integer.valueOf(element.getAttribute("Display"));  
				
				player.Code =String.valueOf(element.getAttribute("Code"));
				player.Gender = Integer.valueOf(element.getAttribute("Gender"));
				
				
				// Register-mode login: show the account on the form and turn shared sounds on
				// before saving.
				if(Flag == 1)
				{
					appManager.playSound =  1;
					txtUsername.setText(player.Username);
					txtEmail.setText(player.EMail);
					txtPassword.setText(player.Password);
					
					switch(player.SearchEngine)
					{
					case 1: rbGoogle.setChecked(true);
							rbGoogle.startAnimation(checkedAnimation);
							break;
					case 2: rbBing.setChecked(true);
							rbBing.startAnimation(checkedAnimation);
							break;
					case 3: rbYahoo.setChecked(true);
							rbYahoo.startAnimation(checkedAnimation);
							break;
					default : 
						break;
					}
					
				}
								
				// Login and settings modes update the stored row directly; register mode first
				// runs savePlayerToDatabase, which inserts a row with isLogin suppressing its
				// navigation, then updates that row with the server's values and user type.
				if(Flag != 1) { // update local database ; Flag is 2 or 0
					mDBHandler.updatePlayer(player.Username,player.Password, player.EMail, player.SearchEngine,player.AutomaticLogin, PlaySound, player.UserType);
					
				}
				else {
					savePlayerToDatabase();
							
					mDBHandler.updatePlayer(player.Username, player.Password, player.EMail, player.SearchEngine,player.AutomaticLogin,PlaySound, player.UserType);

				}
				
				appManager.player = player;
				
				// For modes 1 and 2: anonymous users with fewer than 3 games go to
				// AnnounceActivity; otherwise displayA 1 with downloadA 0 opens NewsActivity;
				// otherwise StartActivity with starting_game 1. Mode 0 returns to StartActivity
				// without that extra.
				if(Flag>0) // not display announcement on settings update
				{
					if(appManager.player.UserType == 0 && appManager.player.GamesLeft<3 )
					{
						Intent annIntent = new Intent(mContext, AnnounceActivity.class);
						startActivity(annIntent);
						finish();
					}
					else {
					// display ad
						if(appManager.player.displayA == 1 && appManager.player.downloadA == 0)
						{
							Intent newsIntent = new Intent(mContext, NewsActivity.class);
							startActivity(newsIntent);
							finish();
						}
						else {
							startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startIntent.putExtra("starting_game", 1);
							startActivity(startIntent);				
							finish();
						}
					}
				}
				else {
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startIntent);				
					finish();
				}
				
			
				
				}
		    }
		});
	}

	@Override
	public void OnForgetPasswordResponse(final Element element) {
		// Any reply whose node name is not error counts as success; either way only an alert is
		// shown.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	
			// hide activity indicator
			hideActivityIndicator();
			
			if(element.getNodeName().equals("error")){
				appManager.showDialogAlert("Warning", "Your password could not be emailed to you. Please contact Customer Service (service@wordgame.example).");
			}
			else {
				
				appManager.showDialogAlert("Password sent", " Your password will be emailed to the last email address we have on record for you.");
				
				
			}
			
		    }
		});
	}

	@Override
	public void OnChangePasswordResponse(final Element element) {
		// On success the new password is read from the dialog field still held by the activity and
		// written to the database, the form and appManager.player; an error changes nothing
		// locally.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	
			// hide activity indicator
			hideActivityIndicator();
			
			if(element.getNodeName().equals("error")){
				appManager.showDialogAlert("Warning", "Your password could not be changed. Please contact Customer Service (service@wordgame.example).");
			}
			else {
				
				appManager.showDialogAlert("Password changed", "Your password was successfully changed. Please safely record it.");
				mDBHandler.updatePlayerPassword(txtNewPassword.getText().toString());
				txtPassword.setText(txtNewPassword.getText().toString());
				appManager.player.Password = txtNewPassword.getText().toString();
				
			}
			
		    }
		});
	}

	@Override
	public void OnChangeEmailResponse(final Element element) {
		// On success the new address is read from the dialog field still held by the activity and
		// written to the database, the form and appManager.player; an error changes nothing
		// locally.
		runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	
			// hide activity indicator
			hideActivityIndicator();
			
			if(element.getNodeName().equals("error")){
				appManager.showDialogAlert("Warning", " Your email address could not be changed. Please contact Customer Service (service@wordgame.example).");
			}
			else {
				
				appManager.showDialogAlert("Email changed", "Your email address was successfully changed.");
				mDBHandler.updatePlayerEmail(txtNewEmail.getText().toString());
				txtEmail.setText(txtNewEmail.getText().toString());
				appManager.player.EMail = txtNewEmail.getText().toString();			
				
			}
			
		    }
		});
	}
	
	public void pnlClick_Event(View view)
	{
		// Bound from the layout; hides the soft keyboard using the window token of the clicked
		// view.
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
	}
		
	Button btnDone;
	Button btnProfile;
	Button btnCoins;
	
	Intent startIntent ;
	Intent profileIntent;
	
	/**
	 * pnlLogin is made visible only in register mode and pnlForgotPasswordLogin only in login
	 * mode.
	 */
	LinearLayout pnlLogin,pnlForgotPasswordLogin;
	TextView btnEditData; 
	
	/**
	 * Main form boxes; in settings mode the first three are disabled and change only through the
	 * edit dialogs or server replies.
	 */
	EditText txtUsername,txtPassword,txtEmail, txtShareCode;
	/**
	 * Assigned each time the edit-password dialog opens and null before that;
	 * OnChangePasswordResponse reads the new-password box again when the reply comes.
	 */
	EditText txtCurrentPassword,txtNewPassword,txtRetypeNewPassword;
	/**
	 * Assigned each time the edit-email dialog opens and null before that; OnChangeEmailResponse
	 * reads the new-email box again when the reply comes.
	 */
	EditText txtCurrentEmail,txtNewEmail,txtRetypeNewEmail;
	
	CheckBox chkAutoLogin;
	CheckBox chkPlaySounds;
	RadioButton rbGoogle,rbBing,rbYahoo;
	RadioGroup rbList;
	Button btnHelp;
	Button btnSwitch;
	Button btnLogo;
	/**
	 * isLogin is set to true only by the login dialog in register mode; only onCreate sets it back
	 * to false.
	 */
	Boolean isLogin;
	Boolean isSwitching;
	String cameFromProfile;
	/**
	 * mContext and mDelegate both refer to this activity and are reassigned in onResume.
	 */
	Context mContext;
	IAppManagerDelegate mDelegate;
}
