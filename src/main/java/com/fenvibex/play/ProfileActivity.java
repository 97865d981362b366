/*
 * Shows and edits the player's profile, held in the shared app manager. onCreate makes this
 * activity the manager's delegate and active activity, then sends a "get" profile IQ. The reply
 * comes through OnGetPlayerProfileResponse and fills the fields on the UI thread. Submit copies
 * the fields, plus any picked image, into appManager.profile and sends a "set" IQ;
 * OnSetPlayerProfileResponse then redirects. When the screen was opened after registration, that
 * reply can first request categories and then languages, ending in StartActivity in demo mode.
 * Back and Cancel share one exit routing, based on the "registered" and "settings" extras and the
 * player's UserType and GamesLeft.
 */
package com.fenvibex.play;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Achievement;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.PlayerProfile;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class ProfileActivity extends BaseActivity 
{
	/**
	 * Text inputs for the profile: submit copies their text into appManager.profile, and
	 * loadProfile overwrites them from the server reply.
	 */
	private EditText etFirstName, etLastName, etContact, etDescription;
	/**
	 * tvCounter shows how many of 140 description characters remain. The other views show profile
	 * stats, the player's coins, the share code and the achievement line.
	 */
	private TextView tvCounter, tvPoints, tvGStars, tvSStars, tvBStar, tvCoins, tvShareCode, tvAchievement;
	/**
	 * These two boxes act as a pair: chkGender_Click unchecks the other box when one is checked,
	 * so at most one stays checked through clicks.
	 */
	CheckBox chkMale, chkFemale;
	
	private ImageView img;
	/**
	 * Last picked image, decoded at reduced size in onActivityResult; onDestroy recycles it.
	 */
	Bitmap yourSelectedImage;
	/**
	 * Becomes true only after a picked image has been decoded and shown; btnSubmit_Click copies
	 * the image view into the profile only then.
	 */
	Boolean imgSet;
	
	// next variable is used to decide wether the ProfileActivity was called from RegisterActivity or from clicking the settings button
	String cameFromRegister, cameFromSettings;
	/**
	 * Share-code panel; onCreate fills its label but hides the panel.
	 */
	LinearLayout pnlShareCode;
	
	/**
	 * Context used for intents built inside the runOnUiThread runnables, where "this" would be the
	 * Runnable.
	 */
	Context mContext;
	/**
	 * Local database helper that supplies categories and stored single-player games, and stores
	 * new ones.
	 */
	SQLHandler mDbHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        // Makes this activity the delegate so that network replies such as
        // OnGetPlayerProfileResponse are routed here; onResume repeats this because another
        // activity may have claimed the manager meanwhile.
        appManager = AppManagerSingleton.getAppManager();
        appManager.activeActivity = null;
        appManager.appManagerDelegate = null;
        appManager.appManagerDelegate = this;
        appManager.activeActivity = this;
        
        mContext = this;
        imgSet = false;
        mDbHelper = new SQLHandler(this);
        
        Intent intent = getIntent();
		cameFromRegister = intent.getStringExtra("registered");
		
		// Only whether the "registered" extra is present matters; its value is never read. A
		// non-null value switches Back, Cancel and the save reply to the post-registration
		// routing.
		if (cameFromRegister != null)
        {
        	appManager.showDialogAlert("Welcome", "You registered successfully.\nYou may now enter (optional) "
     				+ "info into your FenviBex Profile.");
        }
		
		// As with "registered", only presence counts: a non-null "settings" extra makes Back and
		// Cancel just finish() back to the caller.
		cameFromSettings = intent.getStringExtra("settings");
		
        // Ensures a profile object exists before the gender handlers, submit or loadProfile write
        // into it, which can happen before the server reply arrives.
        if(appManager.profile == null)
        	appManager.profile = new PlayerProfile();
        
        this.etFirstName = (EditText)this.findViewById(R.id.etFirstNameProfile);
        this.etLastName = (EditText)this.findViewById(R.id.etLastNameProfile);
        this.etDescription = (EditText)this.findViewById(R.id.etDescriptionProfile);
        this.etContact = (EditText)this.findViewById(R.id.etContactProfile);

        this.tvPoints = (TextView)this.findViewById(R.id.tvPointsProfile);
        this.tvGStars = (TextView)this.findViewById(R.id.tvSGoldProfile);
        this.tvSStars = (TextView)this.findViewById(R.id.tvSSilverProfile);
        this.tvBStar = (TextView)this.findViewById(R.id.tvSBronseProfile);
        this.tvCounter = (TextView)this.findViewById(R.id.tvCounterProfile);
        this.tvCoins = (TextView)this.findViewById(R.id.tvCoinsProfile);
        this.tvShareCode = (TextView)this.findViewById(R.id.lblShareCode);
        this.tvAchievement = (TextView)this.findViewById(R.id.lblAchievement);
        this.chkMale = (CheckBox)this.findViewById(R.id.chkMale);
        this.chkFemale = (CheckBox)this.findViewById(R.id.chkFemale);
        
        tvShareCode.setText(appManager.player.Code);
        
        this.pnlShareCode = (LinearLayout)this.findViewById(R.id.pnlShareCode);
        pnlShareCode.setVisibility(View.GONE);
        
        img = (ImageView)this.findViewById(R.id.imgProfile1);
        
        if (appManager.playSound == 1)
	    	playSound(appManager.soundId_NewScreen, this);
        
        TextView header = (TextView)this.findViewById(R.id.headerProfile);
        header.setText("Profile - ".concat(String.valueOf(appManager.player.Username)));
        
        // Only onTextChanged does work; the watcher keeps the remaining-characters counter in step
        // with typing.
        etDescription.addTextChangedListener(new TextWatcher(){
        		@Override
				public void afterTextChanged(Editable s) {
					
								}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// s is the whole current text, so the update is skipped only when the entire
					// description is a single newline. Example: 12 characters gives 140 - 12 =
					// 128.
					if (!s.toString().equalsIgnoreCase("\n"))
				    {
		                int len = 140 - etDescription.getText().length();
		                tvCounter.setText(String.valueOf(len));
				    }

				}

        });
       
        // The indicator stays up until loadProfile hides it when the reply arrives.
        ProfileActivity.this.showActivityIndicator(this, "");
    	IQ iq = new IQ(null, null, "get");
    	Query query = new Query(Query.NS_PLAYER_PROFILE);
    	// Builds the request body from the player id, e.g. PlayerId 42 gives <profile
    	// PId="42"></profile>.
    	StringBuilder xml = new StringBuilder("<profile PId=\"");
    	xml.append(appManager.player.PlayerId).append("\"></profile>");
    	query.AddInnerText(xml.toString());
    	iq.AddInnerPacket(query);
    	// Sending does not wait for the reply; it arrives later through
    	// OnGetPlayerProfileResponse.
    	appManager.conn.sendNetworkPacket(iq);
        
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        appManager = AppManagerSingleton.getAppManager();
        // Reclaims the shared delegate and active activity each time the screen returns to the
        // front, so replies come here again.
        appManager.appManagerDelegate = this;
        appManager.activeActivity = this;
        
    	this.chkMale = (CheckBox)this.findViewById(R.id.chkMale);
        this.chkFemale = (CheckBox)this.findViewById(R.id.chkFemale);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		 // Only the gallery pick started by btnBrowse_Click is handled; a cancelled pick (result
		 // not RESULT_OK) changes nothing.
		 switch(requestCode) 
		 { 
		     case SELECT_PICTURE:
		         if(resultCode == RESULT_OK)
		         {
		              // When the image cannot be read or decoded, the shown image and imgSet stay
		              // as they were.
		              Uri selectedImage = imageReturnedIntent.getData();
		              
		              // Cleared first so that a decode that throws leaves null here, and the null
		              // check below then skips updating the view.
		              yourSelectedImage = null;

		    		  try {
		    		         // 120x120 only guides the choice of sample factor in decodeBitmap;
		    		         // the result is usually larger than this.
		    		         int dw=120; // the width you want
		    		         int dh=120; // the height you want
		    			
		    			yourSelectedImage = decodeBitmap(selectedImage, getContentResolver(),dw,dh);
		    		  } 
		    		  catch (IOException e) {
		    			  e.printStackTrace();
		    		  }
		    		  
		    		  if (yourSelectedImage != null) {
		    			  img.setImageBitmap(yourSelectedImage);
		    			  imgSet = true;
		    		  }
		         }
		     }
	}
	
	private static final int SELECT_PICTURE = 1;
	
	/**
	 * Decodes in two passes. The first reads only the image size (inJustDecodeBounds); the stream
	 * is used up, so it is opened again for the real decode with a power-of-two sample factor.
	 * Example with dw = dh = 120 and a 1000x750 image: 1000/120 = 8 and 750/120 = 6, min 6,
	 * highestOneBit gives 4, decoded to about 250x187. Both sides stay at least the target
	 * whenever the source is larger.
	 */
	public Bitmap decodeBitmap(Uri bitmapUri, ContentResolver cr, int dw, int dh) 
			  throws IOException {
		  InputStream is = cr.openInputStream(bitmapUri);
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  options.inJustDecodeBounds = true;
		  BitmapFactory.decodeStream(is,null,options);
		  is.close();

		  // Find the correct scale value. It should be the power of 2.
		  int scale = Math.min(options.outWidth / dw, options.outHeight / dh);
		  // highestOneBit keeps only the top set bit, e.g. 6 becomes 4 and 8 stays 8.
		  scale = Integer.highestOneBit((int) Math.floor(scale));
		  // A source smaller than the target on either side gives a ratio of 0; 1 means decode at
		  // full size.
		  if (scale == 0) scale = 1;

		  // load the bitmap as per scaling above
		  BitmapFactory.Options o2 = new BitmapFactory.Options();
		  o2.inSampleSize = scale;
		  is = cr.openInputStream(bitmapUri);
		  Bitmap b = BitmapFactory.decodeStream(is, null, o2);
		  is.close();
		  return b;
		 }
	
	// Routine to resize the image to fit the view
		public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) 
		{
			// Stays null if anything below throws, since the catch swallows every exception.
			Bitmap resizedBitmap = null;
			
			try	
			{
				int width = bm.getWidth();
				int height = bm.getHeight();
			
				float scaleWidth;
				float scaleHeight;
			
				// Fits the longer side to its target and scales the other side in proportion. Note
				// the parameter order, height before width. Example: 300x200 with newWidth 120
				// gives scaleHeight = 200*120/300 = 80, so the output is 120x80.
				if (width > height)
				{
					scaleWidth = newWidth;
					scaleHeight = height * newWidth / width;
				}
				else
				{
					// The division is integer arithmetic before the result is stored as float, so
					// fractions are dropped, e.g. 200x301 with newHeight 120 gives 24000/301 = 79.
					scaleWidth = width * newHeight / height;
					scaleHeight = newHeight;
				}
			
				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth / width, scaleHeight / height);
			
				// "RECREATE" THE NEW BITMAP
				resizedBitmap = Bitmap.createBitmap(bm, 0, 0,	width, height, matrix, false);
			} catch (Exception ex) {
			
			}
		
			return resizedBitmap;
		}
	
		@Override	
	protected void onDestroy()	
	{	
	  
		super.onDestroy();	
		// Frees the picked bitmap and also the profile image held by the shared app manager when
		// this screen is destroyed.
		if(yourSelectedImage != null)
			yourSelectedImage.recycle();
		
		if(appManager.profile != null &&appManager.profile.ProfileImage != null)
			appManager.profile.ProfileImage.recycle();
	}	
	
	/**
	 * Only Back is handled here and is consumed (true); every other key goes to the superclass.
	 * Back uses the same routing as btnCancel_Click.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {    
        boolean ret = true;
	    
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_Tap, this);
				
	        	// After registration, user type 0 with fewer than 3 games left goes to
	        	// AnnounceActivity. Other user type 0 players start StartActivity in demo mode,
	        	// and other user types start it with "new_user". Example: GamesLeft 2 goes to
	        	// announce; GamesLeft 3 goes to demo.
	        	if ((cameFromRegister != null))
	        	{
	        		if (appManager.player.UserType == 0 && appManager.player.GamesLeft < 3)
	        		{
	        			Intent i = new Intent(this, AnnounceActivity.class);
	        			startActivity(i);
	        			finish();
	        		}
	        		else if (appManager.player.UserType == 0)
	    		    {
		        		Intent startIntent = new Intent(mContext, StartActivity.class);
		        		appManager.isDemoMode = 1;
		        		startIntent.putExtra("isDemo", 1);
		        		startActivity(startIntent);
		        		finish();
	        		}
	        		else
	        		{
	        			Intent startIntent = new Intent(this, StartActivity.class);
	        			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startIntent.putExtra("new_user", 1);
	        			startActivity(startIntent);
		        		finish();
	        		}
	        	}
	        	else
	        	{
	        		// did not come from registration - continue with usual procedure
		        	if (cameFromSettings != null)
		        		finish();
		        	else
		        	{
		        		// CLEAR_TOP brings back an existing StartActivity and removes activities
		        		// above it, instead of stacking a new one.
		        		Intent startIntent = new Intent(this, StartActivity.class);
		        		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		startActivity(startIntent);
		        		finish();
		        	}
	        	}
				
				break;
			
			default:
				ret = super.onKeyDown(keyCode, msg);
	            break;
		}
	    
	    return ret;
    }
	
	/**
	 * Gender codes are 0 for neither, 1 for male and 2 for female, written to both
	 * appManager.player and appManager.profile.
	 */
	public void chkGender_Click(View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, this);
		
		// Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    
	    // Check which checkbox was clicked
	    switch(view.getId()) 
	    {
	    	case R.id.chkMale:
	    		if (checked)
	    		{
	    			appManager.player.Gender = 1;
	    			appManager.profile.Gender = 1;
	    			CheckBox chk = (CheckBox)findViewById(R.id.chkFemale);
	    	    	
	    			// setChecked in code does not raise a click, so this handler is not re-entered
	    			// for the other box.
	    			chk.setChecked(false);
	    		}
	    		else
	    		{
	    			CheckBox chk = (CheckBox)findViewById(R.id.chkFemale);
	    	    	
	    			
	     			// Unchecking one box resets gender to 0 only if the other box is also
	     			// unchecked.
	     			if (chk.isChecked() == false)
	     			{
	    				appManager.player.Gender = 0;
		    			appManager.profile.Gender = 0;
	     			}
	    		}
	    		break;
	    	
	    		
	        case R.id.chkFemale:
	        	if (checked)
	        	{
	        		appManager.player.Gender = 2;
	        		appManager.profile.Gender = 2;
	        		CheckBox chk = (CheckBox)findViewById(R.id.chkMale);
	    	    	
	        		chk.setChecked(false);
	        	}
	        	else
	        	{
	        		CheckBox chk = (CheckBox)findViewById(R.id.chkMale);
	    	    	
	        		if (chk.isChecked() == false)
	        		{
	        			appManager.player.Gender = 0;
	        			appManager.profile.Gender = 0;
	        		}
	        	}
	        	break;
	    }
	}
	
	public void btnCoins_Click(View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, this);
		
		Intent purchaseIntent = new Intent(ProfileActivity.this, PurchaseActivity.class);
		startActivity(purchaseIntent);		
	}
	
	public void btnSettings_Click(View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, this);
		
		// Opens RegisterActivity with extra "profile" set to "1".
		Intent settingsIntent = new Intent(this, RegisterActivity.class);
		settingsIntent.putExtra("profile", "1");
		startActivity(settingsIntent);
	}
	
	public void btnBrowse_Click(View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, this);
		
		 // Opens the system picker over external images; the choice returns to onActivityResult
		 // under SELECT_PICTURE.
		 Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 startActivityForResult(i, SELECT_PICTURE);
	}
	
	public void btnSubmit_Click(View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, this);
		
	    	showActivityIndicator(this, "");
	    	// The image is taken from the view's drawing cache, so what is saved is the view's
	    	// rendering, not the decoded source bitmap.
	    	img.buildDrawingCache();
			
			// Without a new pick in this session, ProfileImage keeps whatever loadProfile or
			// earlier code put there.
			if(imgSet)
				appManager.profile.ProfileImage = Bitmap.createBitmap(img.getDrawingCache());
			
			appManager.profile.FirstName = etFirstName.getText().toString();
			appManager.profile.LastName = etLastName.getText().toString();
			appManager.profile.Contact = etContact.getText().toString();
			appManager.profile.Description = etDescription.getText().toString();
						
			IQ iq = new IQ(null, null, "set");
			Query query = new Query(Query.NS_PLAYER_PROFILE);
			// The whole profile, text fields and gender included, is serialized by ToXML. The
			// reply goes to OnSetPlayerProfileResponse, which hides the indicator.
			query.AddInnerText(appManager.profile.ToXML());
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
	}
	
	public void btnCancel_Click(View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, this);
		
    	// Same routing as the Back key in onKeyDown; a change to one should be mirrored in the
    	// other.
    	if ((cameFromRegister != null))
    	{
    		if (appManager.player.UserType == 0 && appManager.player.GamesLeft < 3)
    		{
    			Intent i = new Intent(this, AnnounceActivity.class);
    			startActivity(i);
    			finish();
    		}
    		else if (appManager.player.UserType == 0)
		    {
        		Intent startIntent = new Intent(mContext, StartActivity.class);
        		appManager.isDemoMode = 1;
        		startIntent.putExtra("isDemo", 1);
        		startActivity(startIntent);
        		finish();
    		}
    		else
    		{
    			Intent startIntent = new Intent(this, StartActivity.class);
    			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startIntent.putExtra("new_user", 1);
    			startActivity(startIntent);
        		finish();
    		}
    	}
    	else
    	{
    		// did not come from registration - continue with usual procedure
        	if (cameFromSettings != null)
        		finish();
        	else
        	{
        		Intent startIntent = new Intent(this, StartActivity.class);
        		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(startIntent);
        		finish();
        	}
    	}
	}
	
	public void btnBuyMore_Click(View view)
	{
		// Unlike btnCoins_Click, plays no tap sound before opening the purchase screen.
		Intent pIntent = new Intent(this, PurchaseActivity.class);
		startActivity(pIntent);
	}
	
	/**
     * handle logo button click event
     * @param view
     */
    public void btnLogo_Click(View view)
    {
    	if (appManager.playSound == 1)
    		playSound(appManager.soundId_Tap, this);
    	
    	// Returns to an existing StartActivity, clearing screens above it, whatever extras opened
    	// this screen.
    	Intent startIntent = new Intent(this, StartActivity.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
    }
	
    /**
     * handle help button click event
     * @param view
     */
    public void btnHelp_Click(View view)
    {
    	if (appManager.playSound == 1)
    		playSound(appManager.soundId_Tap, this);
    	
    	appManager.showHelp("Profile Help", "file:///android_asset/help_profile.html", false);
    }
    
	/**
	 * Network callback; loadProfile moves the work onto the UI thread because the views can only
	 * be touched there.
	 */
	@Override
	public void OnGetPlayerProfileResponse(final Element response) 
	{
		loadProfile(response);	
	}
	
	/**
	 * this is run in the UI thread
	 * @param response
	 */
	public void loadProfile(final Element response)
	{
		runOnUiThread(new Runnable()
        {
            public void run() 
            {
            	hideActivityIndicator();
				// The reply is parsed into the shared profile first; every view below reads from
				// that object.
				appManager.profile.FromXml(response);
  			  	
  			  	etFirstName.setText(appManager.profile.FirstName);
  			  	etLastName.setText(appManager.profile.LastName);
  			  	etContact.setText(appManager.profile.Contact);
  			  	etDescription.setText(appManager.profile.Description);
  			  	
  			  	// Enables the description only when it has text; an empty one keeps whatever
  			  	// enabled state the layout gives it.
  			  	if (!etDescription.getText().toString().equalsIgnoreCase(""))
  			  		etDescription.setEnabled(true);
  			  	
  			  	// Gender 0 or any other value leaves both boxes as they are.
  			  	if (appManager.profile.Gender == 1)
  			  	{
  			  		chkMale.setChecked(true);
  			  		chkFemale.setChecked(false);
	  			}
	  			else if (appManager.profile.Gender == 2)
	  			{
	  				chkFemale.setChecked(true);
	  				chkMale.setChecked(false);
	  			} 
  			  	
  			  	// Recomputed here so the counter matches the loaded text, e.g. a 40-character
  			  	// description shows 100.
  			  	int len = 140 - etDescription.getText().length();
                tvCounter.setText(String.valueOf(len));
                
                // Groups digits in thousands, e.g. 1234567 becomes 1,234,567, using the default
                // locale's separator.
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                tvPoints.setText(formatter.format(appManager.profile.Points));
                tvGStars.setText(String.valueOf(appManager.profile.GoldStars));
                tvSStars.setText(String.valueOf(appManager.profile.SilverStars));
  			  	tvBStar.setText(String.valueOf(appManager.profile.BronzeStars));
  			  	tvCoins.setText(String.valueOf(appManager.player.NumOfCoins));
  			  	
  			  	// Weighted score: points + 2500 per gold + 1200 per silver + 600 per bronze.
  			  	// Example: 1000 points, 1 gold, 2 silver and 3 bronze give 1000 + 2500 + 2400 +
  			  	// 1800 = 7700, which GetAchievement maps to a rank and name.
  			  	Achievement ach = appManager.GetAchievement(appManager.profile.Points + (appManager.profile.GoldStars*2500) 
  			  			+ (appManager.profile.SilverStars*1200) + (appManager.profile.BronzeStars*600));
  			  	tvAchievement.setText("Ach. status: "+ach.Rank + "/100 (" + ach.Name +")");
  			  	
  			  	// With no image in the profile, the view keeps its current picture.
  			  	if (appManager.profile.ProfileImage != null)
            		img.setImageBitmap(appManager.profile.ProfileImage);
            }
		});
	}

	@Override
	public void OnSetPlayerProfileResponse(Element response) 
	{
		hideActivityIndicator();
		
		// Only a node named "success" (any case) counts as saved; any other reply shows the error
		// dialog and stays on this screen.
		if (response.getNodeName().equalsIgnoreCase("success"))
		{
			if (cameFromRegister != null)
	        {
				if (appManager.player.UserType == 0 && appManager.player.GamesLeft < 3)
	    		{
		        	// The dialog redirects to the announce screen when dismissed.
		        	Intent annIntent = new Intent(appManager.activeActivity, AnnounceActivity.class);
		        	showDialogAndRedirectOnClick("Save changes", "Changes saved successfully.", this, annIntent);
	    		}
				// request the categories when none are loaded yet
				else if (appManager.ListOfCategories.size() == 0)
				{
    				// The reply arrives in OnGetCategoriesResponse, which continues the chain
    				// toward languages and the demo start.
    				IQ iq = new IQ("", "", "get");
    		    	Query query = new Query(Query.NS_GET_CATEGORIES);
    		    	iq.AddInnerPacket(query);
    		    	appManager.conn.sendNetworkPacket(iq);
	    		}
				else
					OnGetLanguagesResponse();
	    	}
	    	else
	    	{
	    		// did not come from registration - continue with usual procedure
	    		Intent startIntent = new Intent(appManager.activeActivity, StartActivity.class);
	    		showDialogAndRedirectOnClick("Save changes", "Changes saved successfully.", this, startIntent);
	    	}
		}
		else
			appManager.showDialogAlert("Save error", "Unable to save changes");
	}
	
	public void pnlClick_Event(View view)
	{
		// Hides the soft keyboard when the panel background is tapped.
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	public void OnGetCategoriesResponse(ArrayList<Category> listOfCategories) {
		
		runOnUiThread(new Runnable()
        {
            public void run() 
            {
      			// Categories come from the local database and are appended to the shared list,
      			// which is not cleared first.
      			ArrayList<Category> lista = mDbHelper.getCategories();
      			
      			for (Category category : lista) 
      				appManager.ListOfCategories.add(category);
      				
      			// The shared list is replaced by the stored games. If the database has none,
      			// CreateSinglePlayerGames builds the default set, which needs the categories added
      			// just above.
      			appManager.ListOfSinglePlayerGames.clear();
      			appManager.ListOfSinglePlayerGames = mDbHelper.getSinglePlayerGame(appManager);
      			if (appManager.ListOfSinglePlayerGames.size() == 0)
      				CreateSinglePlayerGames();
      			
      			// Every game, stored or new, gets this player as creator and is given the player
      			// in its player list.
      			for (Game game : appManager.ListOfSinglePlayerGames) {
      				game.CreatorId = appManager.player.PlayerId;
      				game.ListOfPlayers.add(appManager.player);
      			}
      			
      			// Languages are requested only when none are loaded yet; their response, or this
      			// method when they are, ends the post-registration flow.
      			if (appManager.ListOfLanguages.size() == 0)
	    		{
  					//this will retrieve the languages from the server
			    	IQ iq = new IQ("", "", "get");
			    	Query query = new Query(Query.NS_GET_LANGUAGES);
			    	iq.AddInnerPacket(query);
			    	appManager.conn.sendNetworkPacket(iq);
	    		}
      			else
      				OnGetLanguagesResponse();
      				}
		});		
	}
	
	@Override
	public void OnGetLanguagesResponse() 
	{
		runOnUiThread(new Runnable()
        {
            public void run() 
            {
            	// Final step of the post-registration chain, reached either from the language
            	// reply or directly when data is already loaded. It turns on demo mode and shows
            	// the saved dialog, which then opens StartActivity with "isDemo".
            	hideActivityIndicator();
            	Intent startIntent = new Intent(mContext, StartActivity.class);
        		appManager.isDemoMode = 1;
        		startIntent.putExtra("isDemo", 1);
        		showDialogAndRedirectOnClick("Save changes", "Changes saved successfully.", mContext, startIntent);
            }
		});
	}
	
	/**
	 * Builds six fixed games. Each is stored through insertSinglePlayerGame and then added to the
	 * shared list. Categories are picked by fixed positions up to index 26, so ListOfCategories
	 * must hold at least 27 entries, or get throws IndexOutOfBoundsException. GameId is set only
	 * on the in-memory objects; the insert calls do not receive it.
	 */
	public void CreateSinglePlayerGames()
	{
		Game game = new Game();
		game.Name = "Admin Game #1";
		game.GameId = 1;
		game.MinNumOfPlayers = 2;
		game.MaxNumOfPlayers = 7;
		game.NumberOfRounds = 10;
		game.NumberOfPoints = 0;
		game.MaxRoundTime = 300;
		game.Language = "English";
		game.Categories.add(appManager.ListOfCategories.get(1));
		game.Categories.add(appManager.ListOfCategories.get(21));
		game.Categories.add(appManager.ListOfCategories.get(2));
		game.Categories.add(appManager.ListOfCategories.get(3));
		game.Categories.add(appManager.ListOfCategories.get(15));
		game.Categories.add(appManager.ListOfCategories.get(8));
		game.Categories.add(appManager.ListOfCategories.get(7));
		game.Categories.add(appManager.ListOfCategories.get(17));
		game.Categories.add(appManager.ListOfCategories.get(24));
		game.Categories.add(appManager.ListOfCategories.get(22));
		
		// Arguments pass MaxNumOfPlayers before MinNumOfPlayers; keep this order when editing or
		// adding games.
		mDbHelper.insertSinglePlayerGame(game.Name, game.MaxNumOfPlayers, game.MinNumOfPlayers, game.NumberOfPoints, 
				game.NumberOfRounds, game.MaxRoundTime, game.Language, game.Categories);
    		
		// Added after the insert; OnGetCategoriesResponse then sets the creator and player list on
		// it.
		appManager.ListOfSinglePlayerGames.add(game);
		
		Game game2 = new Game();
		game2.Name = "Admin Game #2";
		game2.GameId = 2;
		game2.MinNumOfPlayers = 2;
		game2.MaxNumOfPlayers = 10;
		game2.NumberOfRounds = 8;
		game2.NumberOfPoints = 0;
		game2.MaxRoundTime = 400;
		game2.Language = "English";
		game2.Categories.add(appManager.ListOfCategories.get(26));
		game2.Categories.add(appManager.ListOfCategories.get(20));
		game2.Categories.add(appManager.ListOfCategories.get(6));
		game2.Categories.add(appManager.ListOfCategories.get(15));
		game2.Categories.add(appManager.ListOfCategories.get(9));
		game2.Categories.add(appManager.ListOfCategories.get(7));
		game2.Categories.add(appManager.ListOfCategories.get(17));
		game2.Categories.add(appManager.ListOfCategories.get(24));
		
		mDbHelper.insertSinglePlayerGame(game2.Name, game2.MaxNumOfPlayers, game2.MinNumOfPlayers, game2.NumberOfPoints, 
				game2.NumberOfRounds, game2.MaxRoundTime, game2.Language, game2.Categories);
		
		appManager.ListOfSinglePlayerGames.add(game2);
		
		Game game3 = new Game();
		game3.Name = "Admin Game #3";
		game3.GameId = 3;
		game3.MinNumOfPlayers = 2;
		game3.MaxNumOfPlayers = 7;
		// Unlike the other games, this one sets NumberOfRounds to 0 and NumberOfPoints to 500.
		game3.NumberOfRounds = 0;
		game3.NumberOfPoints = 500;
		game3.MaxRoundTime = 400;
		game3.Language = "English";
		game3.Categories.add(appManager.ListOfCategories.get(7));
		game3.Categories.add(appManager.ListOfCategories.get(21));
		game3.Categories.add(appManager.ListOfCategories.get(9));
		game3.Categories.add(appManager.ListOfCategories.get(3));
		game3.Categories.add(appManager.ListOfCategories.get(10));
		game3.Categories.add(appManager.ListOfCategories.get(8));
		game3.Categories.add(appManager.ListOfCategories.get(1));
		game3.Categories.add(appManager.ListOfCategories.get(16));
		
		mDbHelper.insertSinglePlayerGame(game3.Name, game3.MaxNumOfPlayers, game3.MinNumOfPlayers, game3.NumberOfPoints, 
				game3.NumberOfRounds, game3.MaxRoundTime, game3.Language, game3.Categories);
		
		appManager.ListOfSinglePlayerGames.add(game3);
		
		Game game4 = new Game();
		game4.Name = "Admin Game #4";
		game4.GameId = 4;
		game4.MinNumOfPlayers = 2;
		game4.MaxNumOfPlayers = 10;
		game4.NumberOfRounds = 6;
		game4.NumberOfPoints = 0;
		game4.MaxRoundTime = 180;
		game4.Language = "English";
		game4.Categories.add(appManager.ListOfCategories.get(6));
		game4.Categories.add(appManager.ListOfCategories.get(21));
		game4.Categories.add(appManager.ListOfCategories.get(9));
		game4.Categories.add(appManager.ListOfCategories.get(24));
		game4.Categories.add(appManager.ListOfCategories.get(10));
		game4.Categories.add(appManager.ListOfCategories.get(8));
		
		mDbHelper.insertSinglePlayerGame(game4.Name, game4.MaxNumOfPlayers, game4.MinNumOfPlayers, game4.NumberOfPoints, 
				game4.NumberOfRounds, game4.MaxRoundTime, game4.Language, game4.Categories);
		
		appManager.ListOfSinglePlayerGames.add(game4);
		
		Game game5 = new Game();
		game5.Name = "Admin Game #5";
		game5.GameId = 5;
		game5.MinNumOfPlayers = 2;
		game5.MaxNumOfPlayers = 10;
		game5.NumberOfRounds = 5;
		game5.NumberOfPoints = 0;
		game5.MaxRoundTime = 420;
		game5.Language = "English";
		game5.Categories.add(appManager.ListOfCategories.get(3));
		game5.Categories.add(appManager.ListOfCategories.get(10));
		game5.Categories.add(appManager.ListOfCategories.get(8));
		game5.Categories.add(appManager.ListOfCategories.get(16));
		game5.Categories.add(appManager.ListOfCategories.get(7));
		game5.Categories.add(appManager.ListOfCategories.get(12));
		game5.Categories.add(appManager.ListOfCategories.get(5));
		
		mDbHelper.insertSinglePlayerGame(game5.Name, game5.MaxNumOfPlayers, game5.MinNumOfPlayers, game5.NumberOfPoints, 
				game5.NumberOfRounds, game5.MaxRoundTime, game5.Language, game5.Categories);
		
		appManager.ListOfSinglePlayerGames.add(game5);
		
		Game game6 = new Game();
		game6.Name = "Admin Game #6";
		game6.GameId = 6;
		game6.MinNumOfPlayers = 2;
		game6.MaxNumOfPlayers = 7;
		game6.NumberOfRounds = 5;
		game6.NumberOfPoints = 0;
		game6.MaxRoundTime = 150;
		game6.Language = "English";
		game6.Categories.add(appManager.ListOfCategories.get(3));
		game6.Categories.add(appManager.ListOfCategories.get(6));
		game6.Categories.add(appManager.ListOfCategories.get(12));
		game6.Categories.add(appManager.ListOfCategories.get(1));
		game6.Categories.add(appManager.ListOfCategories.get(22));
		
		mDbHelper.insertSinglePlayerGame(game6.Name, game6.MaxNumOfPlayers, game6.MinNumOfPlayers, game6.NumberOfPoints, 
				game6.NumberOfRounds, game6.MaxRoundTime, game6.Language, game6.Categories);
		
		// The list now holds six games, with GameId values 1 to 6 in insertion order.
		appManager.ListOfSinglePlayerGames.add(game6);
	}
}
