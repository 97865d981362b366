/*
 * Shows another player's profile. onCreate reads the player id and username from the launching
 * intent, registers this activity with the app singleton, sends a profile request and shows a busy
 * indicator. OnGetPlayerProfileResponse parses the reply on the UI thread and fills the labels
 * that findViews looked up. The back key and the OK button both close the screen with a slide-down
 * animation. The report button opens a confirmation dialog whose Yes choice sends an abuse report
 * by e-mail through a chooser.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Achievement;
import com.fenvibex.entity.PlayerProfile;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

import java.text.DecimalFormat;

import org.w3c.dom.Element;

public class ProfileViewActivity extends BaseActivity {

	ImageView imgProfile;
	TextView lblFirstName, lblLastName, lblGStars, lblSStars, lblBStars;
	TextView lblPoints, lblContact, lblScreenName, lblDesc, lblGender;
	TextView lblAchName, lblAchRank;
	TextView headerLabel, headerReport;
	
	Context mContext;
	/**
	 * Holds the most recently parsed profile; each response replaces it with a new object.
	 */
	PlayerProfile Profile;
	String Username;
	int PlayerId;
	/**
	 * Any positive value hides the report header; it defaults to 0 when the extra is absent.
	 */
	int hideFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_view);
		
		// Must run before the hideFlag check, because headerReport is only assigned here.
		findViews();
		
		// Get a reference of the Singleton and set this Activity as the
		// delegate (to receive network responses)
		appManager = AppManagerSingleton.getAppManager();
		// Clearing and then setting both fields replaces whichever activity was registered before,
		// so this activity becomes the current delegate and active activity.
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;		
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;

		mContext = this;
		
		// Get username and Player-ID of the player whose profile will be shown
		Intent intent = getIntent();
		// Integer.valueOf throws NumberFormatException if the "playerId" extra is missing or not
		// numeric, which ends onCreate early.
		PlayerId = Integer.valueOf(intent.getStringExtra("playerId"));
		Username = intent.getStringExtra("un");
		hideFlag = intent.getIntExtra("hideFlag", 0);
		
		if (hideFlag > 0)
		{
			headerReport.setVisibility(View.GONE);
		}
		
		// Request the Profile of player
		IQ iq = new IQ(null, null, "get");
		
		Query query = new Query(Query.NS_PLAYER_PROFILE);
		// For PlayerId 42 this builds <profile PId="42"></profile>, which is wrapped in the query
		// and then in a "get" IQ.
		String xml = "<profile PId=\"".concat(String.valueOf(PlayerId)).concat("\"></profile>");
		query.AddInnerText(xml);
		iq.AddInnerPacket(query);
		
		appManager.conn.sendNetworkPacket(iq);
		
		// The indicator is only hidden in OnGetPlayerProfileResponse, so it stays visible until a
		// reply arrives.
		showActivityIndicator(this, "");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Only the back key is consumed here; every other key goes to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        
	    	if (appManager.playSound == 1)
	    	{
	    		playSound(appManager.soundId_Tap, this);
	    	}
	    	
	    	this.finish();
	    	// Called after finish: 0 gives the returning screen no enter animation, while this
	    	// screen slides out downward.
	    	overridePendingTransition(0, R.anim.slide_out_down);
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public void btnOk_Click(View view) {
		
		// play tap sound
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, this);
		}
		
		// Uses the same close path as the back key, so both exits look the same.
		finish();
		overridePendingTransition(0, R.anim.slide_out_down);
	}
	
	public void findViews()
	{
		imgProfile = (ImageView)findViewById(R.id.imgP);
		
		lblFirstName = (TextView)findViewById(R.id.lblFirstNameProfile);
		lblLastName = (TextView)findViewById(R.id.lblLastNameProfile);
		lblGStars = (TextView)findViewById(R.id.lblNumOfGoldStars);
		lblSStars = (TextView)findViewById(R.id.lblNumOfSilverStars);
		lblBStars = (TextView)findViewById(R.id.lblNumOfBronzeStars);
		lblPoints = (TextView)findViewById(R.id.lblSumPoints);
		lblContact = (TextView)findViewById(R.id.lblContact);
		lblScreenName = (TextView)findViewById(R.id.lblScreenName);
		lblDesc = (TextView)findViewById(R.id.lblProfileDesc);
		lblGender = (TextView)findViewById(R.id.lblGender);
		lblAchRank = (TextView)findViewById(R.id.lblAchRank);
		lblAchName = (TextView)findViewById(R.id.lblAchName);
		headerLabel = (TextView)findViewById(R.id.headerProfile);
		headerReport = (TextView)findViewById(R.id.headerReport);
	}
	
	public void btnHelp_Click(View view)
	{
		// play tap sound
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, this);
		}
		
		appManager.showHelp("Profile Help", "file:///android_asset/help_profile_other_user.html", false);
	}
	
	@Override
	public void OnGetPlayerProfileResponse(final Element response)
	{
		// The labels are only updated inside runOnUiThread, so the UI work happens on the main
		// thread whichever thread delivers the response.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				hideActivityIndicator();
				
				Profile = new PlayerProfile();
				Profile.FromXml(response);
				
				headerLabel.setText("Profile - ".concat(Username));
				
				lblFirstName.setText(Profile.FirstName);
				lblLastName.setText(Profile.LastName);
				lblGStars.setText(String.valueOf(Profile.GoldStars));
				lblSStars.setText(String.valueOf(Profile.SilverStars));
				lblBStars.setText(String.valueOf(Profile.BronzeStars));
				
				// Groups thousands with commas: 1234567 points shows as "1,234,567".
				DecimalFormat formatter = new DecimalFormat("#,###,###");
				lblPoints.setText(formatter.format(Profile.Points));
				
				lblContact.setText(String.valueOf(Profile.Contact));
				lblScreenName.setText(Username);

				// Achievement is based on points plus weighted star counts
				Achievement ach = appManager.GetAchievement(Profile.Points + (Profile.GoldStars*2500) + (Profile.SilverStars*1200) + (Profile.BronzeStars*600));
				
				// For example, 1000 points with 1 gold, 2 silver and 0 bronze stars gives a score
				// of 1000 + 2500 + 2400 = 5900, which is passed to GetAchievement.
				lblAchName.setText("(" + ach.Name + ")");
				lblAchRank.setText(String.valueOf(ach.Rank));
				
				lblDesc.setText(Profile.Description);
				
				// Without an image in the response, the layout's default picture stays in place.
				if (Profile.ProfileImage != null)
				{
					imgProfile.setImageBitmap(Profile.ProfileImage);
				}				
				
				
				// Gender code 2 shows Female and 1 shows Male; any other value leaves the label
				// blank.
				if (Profile.Gender == 2)
				{
					lblGender.setText("Gender: Female");
				}
				else if (Profile.Gender == 1)
				{
					lblGender.setText("Gender: Male");
				}
				else
				{
					lblGender.setText("");
				}
			}
		});
	}
	
	/**
	 * Nothing is sent until the user confirms with Yes; Cancel only dismisses the dialog.
	 */
	public void btnReport_Click(View sender)
	{
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		
		dialog.setContentView(R.layout.new_dialog);
		
		//Start Dialog Settings
		final Button btnOkPrompt = (Button)dialog.findViewById(R.id.btnConfirmDialog);
		btnOkPrompt.setText("Yes");
		final Button btnCancelPrompt = (Button)dialog.findViewById(R.id.btnCancelDialog);
		btnCancelPrompt.setText("Cancel");
		
		TextView headerLabelDlg = (TextView)dialog.findViewById(R.id.dialog_header);
		headerLabelDlg.setText("Flag This Profile?");
		
		TextView promptMsg = (TextView)dialog.findViewById(R.id.dialog_message);
		promptMsg.setText("Are you sure you want to flag this Profile?\n" +
						  "If yes, an email form will appear next, for you to send your report to FenviBex.");
		
		btnOkPrompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				
				// Compose the report as an e-mail
				Intent i = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle e-mail.
				i.setType("message/rfc822");
				
				// Set the recipient, subject and body
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"flag@reports.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "Abuse Report");
				// The body names the reporter (the logged-in player) and the reported user, and
				// ends with blank lines where the user can add comments.
				i.putExtra(Intent.EXTRA_TEXT, "Reporter: " + appManager.player.Username + "\n" +
						   "Flagging Profile of: " + Username + "\n\n" +
						   "I am reporting " + Username + "'s FenviBex Profile for inappropriate content. " +
						   "I understand that my identity will remain confidential. My (optional) comments " +
						   " are below.\n\n");
				
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				
				// Bring up chooser
				Intent emailChooser = Intent.createChooser(i, "Flag profile using:");
				
				emailChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailChooser.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				
				// If no app can handle the chooser intent, a short toast is shown instead of
				// crashing.
				try {
				    startActivity(emailChooser);
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(mContext, 
				    		       "There are no email clients installed.", 
				    		       Toast.LENGTH_SHORT).show();
				}
						
			}
		});
		
		btnCancelPrompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				
			}
		});
		
		dialog.show();

	}
}
