/*
 * Lets the player tune the shared appManager.NewGame before saving it: player range, round time,
 * end condition and language. onCreate fills defaults for an unnamed game, maps the stored values
 * onto slider positions, and then attaches listeners that write each slider change back into
 * NewGame. The Done button opens a naming dialog that proposes an unused name and rejects
 * duplicates for new games. It then inserts or updates the game through SQLHandler and starts the
 * demo or game-ready screen. The language dialog shows appManager's language list with English
 * first, and LanguagesAdapter marks the language currently in the label.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.util.ArrayList;

/**
 * The activity keeps no game settings of its own; every value lives in appManager.NewGame, which
 * the listeners and dialogs read and write directly.
 */
public class CreateGameOptionsActivity extends BaseActivity{

	TextView minNumPlayersValue;
	SeekBar minNumPlayersSlider;
	
	TextView maxNumPlayersValue;
	SeekBar maxNumPlayersSlider;
	
	TextView maxRoundTimeValue;
	SeekBar maxRoundTimeSlider;
	
	SeekBar gameEndsPointsSlider;
	SeekBar gameEndsRoundsSlider;
	RadioButton rbRounds;
	RadioButton rbPoints;
	
	TextView gamesEndValue;
	
	Intent gameReadyIntent;
	Intent demoIntent;
	
	Context mContext;
	
	TextView lblTPR;
	TextView lblLanguage;
	LinearLayout pnlLanguage;
	
	EditText txtGameName;
	SQLHandler sqlHandler;
	/**
	 * Set in btnDoneClick from whether NewGame already has a name; the confirm handler reads it to
	 * choose update versus insert and to decide whether to run the duplicate-name check.
	 */
	Boolean isEditing = false;
		
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_game_options);
		// This activity is registered as the app manager's active activity and delegate, so the
		// shared manager works against this screen; onResume repeats the registration.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;		
		appManager.activeActivity = this;
		sqlHandler = new SQLHandler(this);
		
		mContext = this;
		
		findControls();
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_NewScreen, this);
		}
		
		// A null Name marks a game that has not been saved yet, so it gets defaults; a named game
		// keeps its stored player, language and end settings.
		if (appManager.NewGame.Name == null)
		{
			appManager.NewGame.MinNumOfPlayers = 2;
			appManager.NewGame.MaxNumOfPlayers = 7;
			appManager.NewGame.Language = "English";
			appManager.NewGame.NumberOfPoints = 0;
			appManager.NewGame.NumberOfRounds = 5;
		}
		// Round time is reset to 20 s per selected category on every open, so 3 categories give 60
		// s, whatever value was stored. This line and the divisions below assume at least one
		// category.
		appManager.NewGame.MaxRoundTime = appManager.NewGame.Categories.size() * 20;
		
		// Player sliders use progress = count - 2, so progress 0 means 2 players; the default
		// range 2..7 maps to progress 0 and 5. These setProgress calls run before any listener is
		// attached, so they do not write back into NewGame.
		minNumPlayersSlider.setProgress(appManager.NewGame.MinNumOfPlayers - 2);		
		minNumPlayersValue.setText(String.valueOf(appManager.NewGame.MinNumOfPlayers));
				
		maxNumPlayersSlider.setProgress(appManager.NewGame.MaxNumOfPlayers - 2);		
		maxNumPlayersValue.setText(String.valueOf(appManager.NewGame.MaxNumOfPlayers));
		
		// The round-time slider moves in steps of 5 s per category, so progress = time / (5 *
		// categories) - 1. With 3 categories and 60 s that is 60 / 15 - 1 = 3, and the listener
		// maps 3 back to (3 + 1) * 3 * 5 = 60.
		maxRoundTimeSlider.setProgress((appManager.NewGame.MaxRoundTime / (5 * appManager.NewGame.Categories.size())) - 1);
		int min = appManager.NewGame.MaxRoundTime / 60;
		int sec = appManager.NewGame.MaxRoundTime % 60;
		maxRoundTimeValue.setText(min + "min " + sec + "s");
		
		// timeAll equals MaxRoundTime again; split over the categories, 60 s with 3 categories
		// gives 20 s, shown as "0:20 per Subject".
		int timeAll = min * 60 + sec;
		int timePerS = timeAll / appManager.NewGame.Categories.size();
		int timeMin = timePerS / 60;
		int timeSec = timePerS % 60;
		lblTPR.setText(timeMin + ":" + timeSec + " per Subject");
		
		lblLanguage.setText(appManager.NewGame.Language);
		
	
		// Language can be chosen only when at least one category is custom; otherwise the game is
		// forced to English and the language panel is hidden.
		Boolean hasCustomCats = false;
		for (Category cat : appManager.NewGame.Categories)
		{
			if (cat.IsCustom == 1)
			{
				hasCustomCats = true;
				break;
			}
		}
		
		if (hasCustomCats)
		{
			pnlLanguage.setVisibility(View.VISIBLE);
		}
		else
		{
			appManager.NewGame.Language = "English";
			pnlLanguage.setVisibility(View.GONE);
		}
		
		TextView lblNumOfSubjects = (TextView)this.findViewById(R.id.numOfSelectedOptions);
		lblNumOfSubjects.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " subjects]");
		
		// A NumberOfPoints of 0 means the game ends after a number of rounds. The rounds slider
		// uses progress = rounds - 2, so 5 rounds is 3. The points slider counts in 50s from 100,
		// so 250 points gives 250 / 50 - 2 = 3.
		if (appManager.NewGame.NumberOfPoints == 0)
		{
			gameEndsPointsSlider.setVisibility(View.GONE);
			gameEndsRoundsSlider.setVisibility(View.VISIBLE);
			gameEndsRoundsSlider.setProgress(appManager.NewGame.NumberOfRounds - 2);		
			gamesEndValue.setText(String.valueOf(appManager.NewGame.NumberOfRounds));
			rbRounds.setChecked(true);
		}
		else
		{
			gameEndsPointsSlider.setVisibility(View.VISIBLE);
			gameEndsRoundsSlider.setVisibility(View.GONE);
			gameEndsPointsSlider.setProgress((appManager.NewGame.NumberOfPoints / 50) - 2);			
			gamesEndValue.setText(String.valueOf(appManager.NewGame.NumberOfPoints));
			rbPoints.setChecked(true);
		}
		
		// Demo mode pins the game to 2 rounds and locks the end-condition controls. No listener is
		// attached yet, so setProgress(0) does not update NewGame; NumberOfRounds has to be set
		// explicitly.
		if (appManager.isDemoMode == 1)
		{
			gameEndsRoundsSlider.setProgress(0);
			appManager.NewGame.NumberOfRounds = 2;
			gameEndsRoundsSlider.setEnabled(false);			
			gamesEndValue.setText(String.valueOf(2));
			rbRounds.setEnabled(false);
			rbPoints.setEnabled(false);
		}
		
		gameReadyIntent = new Intent(this, GameReadyActivity.class);
		demoIntent = new Intent(this, DemoActivity.class);
		
		// Listeners are attached only after the initial slider positions are set, so those
		// positions do not overwrite NewGame.
		minNumPlayersSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				minNumPlayersValue.setText(String.valueOf(arg1 + 2));
				appManager.NewGame.MinNumOfPlayers = arg1 + 2;
				
				// If the minimum rises above the maximum, the max slider is moved to the same
				// progress, and its own listener then raises MaxNumOfPlayers. For example, min 8
				// against max 7 sets max to 8. The calls back and forth stop because the second
				// listener's condition is then false.
				if ((arg1 + 2) > appManager.NewGame.MaxNumOfPlayers)
				{
					maxNumPlayersSlider.setProgress(arg1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
		});
		
		maxNumPlayersSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				maxNumPlayersValue.setText(String.valueOf(arg1 + 2));
				appManager.NewGame.MaxNumOfPlayers = arg1 + 2;
				// This mirrors the min listener: lowering the maximum below the minimum pulls the
				// min slider down to match, so Min never exceeds Max.
				if ((arg1 + 2) < appManager.NewGame.MinNumOfPlayers)
				{
					minNumPlayersSlider.setProgress(arg1);
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			
		});
		
		maxRoundTimeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Round time = (progress + 1) * categories * 5 s. Progress 3 with 4 categories
				// gives 80 s, shown as "1min 20s".
				int min = ((arg1 + 1) * appManager.NewGame.Categories.size() * 5) / 60;
				int sec = ((arg1 + 1) * appManager.NewGame.Categories.size() * 5) % 60;
				maxRoundTimeValue.setText(min + "min " + sec + "s");
				appManager.NewGame.MaxRoundTime = (arg1 + 1) * appManager.NewGame.Categories.size() * 5;	
	
				// The total is always a multiple of the category count, so the time per subject is
				// exactly (progress + 1) * 5 s. Seconds below ten get a leading zero, so progress
				// 0 shows "0:05 per Subject".
				int timeAll = min * 60 + sec;
				int timePerS = timeAll / appManager.NewGame.Categories.size();
				int timeMin = timePerS / 60;
				int timeSec = timePerS % 60;
				StringBuilder sbPer = new StringBuilder();
				sbPer.append(timeMin);
				if (timeSec < 10)
				{
					sbPer.append(":0");
				}
				else
				{
					sbPer.append(":");
				}
				sbPer.append(timeSec);
				sbPer.append(" per Subject");
				lblTPR.setText(sbPer.toString());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
		});
		
		gameEndsPointsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Points = (progress + 2) * 50, so progress 0 means 100 points and each step adds
				// 50.
				gamesEndValue.setText(String.valueOf((arg1 + 2) * 50));
				appManager.NewGame.NumberOfPoints = (arg1 + 2) * 50;				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
		});
		
		gameEndsRoundsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Rounds = progress + 2, so the fewest rounds the slider offers is 2.
				gamesEndValue.setText(String.valueOf(arg1 + 2));
				appManager.NewGame.NumberOfRounds = arg1 + 2;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registration is repeated whenever the screen returns to the foreground, because onCreate
		// runs only once per instance.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
		
	}

	/**
	 * Must run after setContentView and before onCreate uses any slider or label; otherwise the
	 * fields are still null.
	 */
	public void findControls()
	{
		lblTPR = (TextView)findViewById(R.id.lblTPR);
		
		minNumPlayersValue = (TextView)findViewById(R.id.options_min_np);
		minNumPlayersSlider = (SeekBar)findViewById(R.id.slider_options_min_np);
		
		maxNumPlayersValue = (TextView)findViewById(R.id.options_max_np);		
		maxNumPlayersSlider = (SeekBar)findViewById(R.id.slider_options_max_np);
		
		maxRoundTimeValue = (TextView)findViewById(R.id.options_max_rt);
		maxRoundTimeSlider = (SeekBar)findViewById(R.id.slider_options_max_rt);
		
		gamesEndValue = (TextView)findViewById(R.id.game_ends_num);
		
		gameEndsPointsSlider = (SeekBar)findViewById(R.id.slider_options_game_ends_points);
		gameEndsRoundsSlider = (SeekBar)findViewById(R.id.slider_options_game_ends_rounds);
		
		rbRounds = (RadioButton)findViewById(R.id.radio_rounds);
		rbPoints = (RadioButton)findViewById(R.id.radio_points);
		
		lblLanguage = (TextView)findViewById(R.id.lblLanguage);
		
		pnlLanguage = (LinearLayout)findViewById(R.id.cg_pnl7);
	}
	
	public void changeLanguage_Click (View arg0)
	{
		showListOfLanguages();
	}
	
	public void btnBack_Click(View v)
	{
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	if (appManager.playSound == 1) {
				playSound(appManager.soundId_Tap, mContext);
			}
			
	        finish();
	    } 
	    else 
	    {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	public void btnHelp_Click(View v)
	{
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		
		// Opens help from a bundled asset page through the app manager.
		appManager.showHelp("Game Options", "file:///android_asset/help_create_game_options.html", false);
	}
	
	public void btnDoneClick(View v)
	{	
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_RoundEnd, mContext);
		}
		
		// A new dialog is built on every tap, and txtGameName is rebound to that dialog's field,
		// which the confirm handler then reads.
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

		dialog.setContentView(R.layout.save_game_dialog);

		txtGameName = (EditText) dialog.findViewById(R.id.txtGameName);
		
		// A non-empty name means the game was saved before, so the dialog is pre-filled with it
		// and switches to editing, which updates the existing row by GameId.
		if (!TextUtils.isEmpty(appManager.NewGame.Name))
		{
			txtGameName.setText(appManager.NewGame.Name);
			isEditing = true;
		}
		else
		{
			isEditing = false;
			
			// Existing names come from the cached ListOfSavedGames, or from SQLHandler when the
			// cache is empty.
			ArrayList<Game> savedGames = appManager.ListOfSavedGames;
			if (appManager.ListOfSavedGames.size() == 0) {
				savedGames = sqlHandler.getGames(appManager);
			}
			// The suggested name is username + "-" + n, with n counting up from 1. After each
			// clash the scan restarts with the next n, so existing "bob-1" and "bob-2" lead to
			// "bob-3". The text is set only when a full scan finds no match.
			String autoName = appManager.player.Username.concat("-");
			int num = 1;
			
			String name = autoName.concat(String.valueOf(num));		
			
			Boolean nameExists = true;
			while (nameExists)
			{
				nameExists = false;
				
				for (Game game : savedGames) {		
					if (game.Name.equals(name)) {
						nameExists = true;
						num++;
						name = autoName.concat(String.valueOf(num));
						break;
					}
				}
				
				if (nameExists == false)
				{
					txtGameName.setText(name);
				}
			}
		}		
		
		
		dialog.setTitle("Create Game");
		dialog.setCancelable(true);

		Button dialogCancel = (Button) dialog.findViewById(R.id.btnCancel);
		dialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_Tap, mContext);
				}
				
				dialog.dismiss();

			}
		});

		Button dialogOk = (Button) dialog.findViewById(R.id.btnConfirm);
		dialogOk.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View arg0) {
				
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_Tap, mContext);
				}
				
				// Reset errors.
				String gameName = txtGameName.getText().toString();
				txtGameName.setError(null);
				
				boolean cancel = false;
				View focusView = null;
				
				// The game name is required.
		        if (TextUtils.isEmpty(gameName)) {
		            txtGameName.setError(getString(R.string.error_field_required));
		            focusView = txtGameName;
		            cancel = true;
		        }
	            
		        // Duplicates are checked only when creating a new game. The comparison uses exact,
		        // case-sensitive String.equals against the cached list, or against the database
		        // when the cache is empty.
		        if (!isEditing)
		        {
		        	ArrayList<Game> savedGames = appManager.ListOfSavedGames;
		    		if (appManager.ListOfSavedGames.size() == 0)
		    		{
		    			savedGames = sqlHandler.getGames(appManager);
		    		}
		    		
		    		Boolean gameExists = false;
		    		
		    		for (Game game : savedGames)
		    		{
		    			if (game.Name.equals(txtGameName.getText().toString()))
		        		{
		    				gameExists = true;
		        			break;
		        		}
		    		}
		    		
		    		if (gameExists)
	        		{
	        			txtGameName.setError(getString(R.string.error_game_name_duplicate));
	                    focusView = txtGameName;
	                    cancel = true;  
	        		}
		        }

	     		// On any error, focus goes to the name field and nothing is saved. Otherwise the
	     		// name is stored in NewGame first, so both insert and update persist it.
	     		if (cancel) {
	     			focusView.requestFocus();
	     		} else {
	     			appManager.NewGame.Name = txtGameName.getText().toString();
	     			
	     			if (isEditing)
	     			{
	     				sqlHandler.updateGame(appManager.NewGame.GameId, appManager.NewGame.Name, appManager.NewGame.MaxNumOfPlayers, appManager.NewGame.MinNumOfPlayers, 
	     						appManager.NewGame.NumberOfPoints, appManager.NewGame.NumberOfRounds, appManager.NewGame.MaxRoundTime, appManager.NewGame.Language, appManager.NewGame.Categories);
	     			}
	     			else
	     			{
	     				// insertGame's return value becomes GameId. Because the name is now set, a
	     				// later Done tap edits this same row instead of inserting again.
	     				appManager.NewGame.GameId = sqlHandler.insertGame(appManager.NewGame.Name, appManager.NewGame.MaxNumOfPlayers, appManager.NewGame.MinNumOfPlayers, 
	     						appManager.NewGame.NumberOfPoints, appManager.NewGame.NumberOfRounds, appManager.NewGame.MaxRoundTime, appManager.NewGame.Language, appManager.NewGame.Categories);
	     			}
	     			
	     			dialog.dismiss();
	     			
	     			// Demo mode moves on to step 3 of the demo; otherwise the game-ready screen is
	     			// started with an "options" extra of "1".
	     			if (appManager.isDemoMode == 1)
	     			{
	     				demoIntent.putExtra("step", 3);
	     				startActivity(demoIntent);
	     			}
	     			else
	     			{
	     				gameReadyIntent.putExtra("options", String.valueOf(1));
	     				startActivity(gameReadyIntent);
	     			}
	     		}		     	
			
			}
		});
		dialog.show();
	}
	
	/**
	 * After a switch, exactly one of NumberOfRounds and NumberOfPoints is nonzero, and onCreate
	 * uses points == 0 to choose rounds mode. Each value is read from its slider's current
	 * position, so switching back restores the last value chosen.
	 */
	public void onRadioButtonClicked(View view)
	{
		boolean checked = ((RadioButton) view).isChecked();
		
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		
		switch(view.getId()) {
	        case R.id.radio_rounds:
	        	if (checked)
	        	{
	        		appManager.NewGame.NumberOfRounds = gameEndsRoundsSlider.getProgress() + 2;
	        		appManager.NewGame.NumberOfPoints = 0;
	        		gameEndsPointsSlider.setVisibility(View.GONE);
	    			gameEndsRoundsSlider.setVisibility(View.VISIBLE);			
	    			gamesEndValue.setText(String.valueOf(gameEndsRoundsSlider.getProgress() + 2));
	        	}
	        	
	        	break;
	        case R.id.radio_points:
	        	if (checked)
	        	{
	        		appManager.NewGame.NumberOfRounds = 0;
	        		appManager.NewGame.NumberOfPoints = (gameEndsPointsSlider.getProgress() + 2) * 50;
	        		gameEndsPointsSlider.setVisibility(View.VISIBLE);
	    			gameEndsRoundsSlider.setVisibility(View.GONE);			
	    			gamesEndValue.setText(String.valueOf((gameEndsPointsSlider.getProgress() + 2) * 50));
	        	}
	        	
	            break;
		}
	}
	
	/**
	 * This rewrites the shared ListOfLanguages in place. It removes the first "English" and the
	 * first "No filter", then puts "English" back at index 0, so English heads the list. Each
	 * removal is followed straight away by break, so the for-each loop never continues over the
	 * changed list.
	 */
	public void showListOfLanguages()
	{
		for (String lang : appManager.ListOfLanguages)
		{
			if (lang.equals("English"))
			{
				appManager.ListOfLanguages.remove(lang);
				break;
			}
		}
		for (String lang : appManager.ListOfLanguages)
		{
			if (lang.equals("No filter"))
			{
				appManager.ListOfLanguages.remove(lang);
				break;
			}
		}	
		
		if (!appManager.ListOfLanguages.contains("English"))
		{
			appManager.ListOfLanguages.add(0, "English");
		}
	
		final Dialog dialogLangs = new Dialog(mContext, R.style.CustomDialogTheme);		

		dialogLangs.setContentView(R.layout.langs);
		dialogLangs.setCanceledOnTouchOutside(true);
		
		ListView lstLanguages = (ListView) dialogLangs.findViewById(R.id.lstLanguages);
		
		// The adapter is given the same list object that the click handler indexes, so a row's
		// position always matches the language stored.
		LanguagesAdapter adapter = new LanguagesAdapter(mContext, appManager.ListOfLanguages);
		lstLanguages.setAdapter(adapter);

		Button btnCancel = (Button) dialogLangs.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogLangs.dismiss();
			}
		});	
		
		lstLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, 
    		int arg2, long arg3) {
              
            	// The label and NewGame.Language both take the tapped entry; the adapter checks
            	// this label later to mark the selected row.
            	lblLanguage.setText(appManager.ListOfLanguages.get(arg2));
            	appManager.NewGame.Language = appManager.ListOfLanguages.get(arg2);
            	        	
            	dialogLangs.dismiss();
        	}
        });		
		
		dialogLangs.setCancelable(true);
        dialogLangs.show();
	}


	/**
	 * Holds the list it is given, not a copy, so later changes to appManager.ListOfLanguages show
	 * up in this adapter.
	 */
	public class LanguagesAdapter extends BaseAdapter {

		ArrayList<String> list = new ArrayList<String>();
		private Context mContext;

		public LanguagesAdapter(Context c, ArrayList<String> langs) {
			mContext = c;
			list = langs;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A recycled row view is reused when the list passes one in; item_language is inflated
			// only when there is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_language, null);
			}
			
			String language = list.get(position);
			
			// getResources here is the enclosing activity's, since this is a non-static inner
			// class.
			Drawable active = getResources().getDrawable(R.drawable.select);
			
			ImageView imgStatus = (ImageView) v.findViewById(R.id.imgSelectedLang);
			TextView lblLang = (TextView) v.findViewById(R.id.lblLanguage);
	        lblLang.setText(language);
	        
            // The check mark goes on the row matching the outer activity's lblLanguage text, which
            // holds the game's current language; every other row has its image cleared, since
            // recycled rows may still show the mark.
            if (language.equals(lblLanguage.getText().toString()))
            {
            	imgStatus.setImageDrawable(active);
            }
            else
            {
            	imgStatus.setImageDrawable(null);
            }
	       
			return v;

		}

	}
}
