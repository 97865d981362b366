/*
 * Runs the answer-review phase of a round. onCreate groups the current round's answers by
 * category, and the player pages through those categories with Next and Previous, ticking the
 * answers to challenge. doneClick then sends every challenged answer to the server once. Four
 * java.util.Timer fields share the screen: reviewTimer ends review at MaxChallengingTime,
 * notificationTimer warns 45 s before that, inactivityTimer auto-pauses the player after 180 s
 * without a tap, and timerTutorial closes the tip dialog. Server replies arrive through the
 * delegate callbacks, which cancel the timers, release the static MediaPlayer and move on to the
 * next activity.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.RoundAnswer;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as appManagerDelegate and activeActivity in onCreate and onResume, so the
 * response callbacks near the end of the class reach this instance.
 */
public class ChallengeActivity extends BaseActivity {
    Context mContext;
	Intent startIntent;
	Button btnNextSubject;
	Button btnPreviousSubject;
	ListView listAnswers;
	Button btnCollapseExpand;
	LinearLayout llColapse;	
	/**
	 * Set by doneClick after the end-of-challenging packet is sent, so later calls send nothing.
	 * The 45-second warning also checks it.
	 */
	boolean isDone;
	/**
	 * 1 while the upper layout is shown and 0 while it is hidden; btnCollapseExpand_Click flips
	 * it.
	 */
	int chatCollapsed;
	RoundAnswer SelectedAnswer;
	/**
	 * Counts only categories with at least one answer, so after onCreate it equals keys.size().
	 * btnNext_Click compares subjectIndex against it.
	 */
	int numOfCategories;	
	Timer timerTutorial;
	Intent challengeReviewIntent;
	Timer reviewTimer;
	Timer notificationTimer;
	Button btnChallenge;
	Timer inactivityTimer;
	
	/**
	 * Adapter data, refilled in place by setListAnswers. It holds the same RoundAnswer objects as
	 * RoundAnswersAll, so a checkbox toggle is seen by doneClick.
	 */
	ArrayList<RoundAnswer> currentAnswersForCategory;
	/**
	 * Category name to that category's answers, filled once in onCreate.
	 */
	HashMap<String, ArrayList<RoundAnswer>> allAnswers; 
	/**
	 * Names of non-empty categories in the order of CurrentGame.Categories; subjectIndex indexes
	 * this list.
	 */
	ArrayList<String> keys;
	int subjectIndex;
	String startChatText;
	AnswersAdapter answersAdapter;
	TextView lblChallengingDoneTitle;
	
	/**
	 * Static, so the player is shared by every instance of this activity. It is stopped, released
	 * and nulled on each exit path so a later instance creates its own.
	 */
	private static MediaPlayer mediaPlayer = null;
	Dialog dialogTutorial;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge);

		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
		
		// Puts the shared app flags into answers-review state. Only the exit paths switch
		// isInChallengeReview on.
		appManager.CurrentGame.CurrentRound.RoundState = 2;
		appManager.isInChallengeReview = false;
		appManager.isInPlayGame = false;
		appManager.isInAnswersReview = true; 
        
		// In demo or single-player mode a full-screen dialog appears that cannot be cancelled. Its
		// Next button skips straight to ChallengeReviewNewActivity. onCreate keeps running after
		// show(), so the timers below are still created, and the button cancels them before
		// leaving.
		if(appManager.isDemoMode == 1 || appManager.isSinglePlayerMode == 1)
		{
			final Dialog dialogDemo = new Dialog(this, R.style.CustomDialogTheme);
			dialogDemo.setContentView(R.layout.challenge_demo);
			dialogDemo.setCanceledOnTouchOutside(false);
			dialogDemo.setCancelable(false);

			Button btnNext = (Button)dialogDemo.findViewById(R.id.btnNextDemo);
			btnNext.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialogDemo.dismiss();

					// Puts CCE a year ahead, the same value that the other exit paths store before
					// leaving.
					appManager.CCE = Calendar.getInstance();
					appManager.CCE.add(Calendar.YEAR, 1);
										
					appManager.isInAnswersReview = false;
					appManager.isInChallengeReview = true;
					
					if(appManager.playSound == 1)
						playSound(appManager.soundId_RoundBegin, mContext);
					
					if(dialogTutorial != null && dialogTutorial.isShowing())
						dialogTutorial.dismiss();
					if(timerTutorial != null)
					{
						timerTutorial.purge();
						timerTutorial.cancel();
						timerTutorial = null;
					}
					if(reviewTimer != null)
					{
						reviewTimer.purge();
						reviewTimer.cancel();
						reviewTimer = null;
					}
					if(notificationTimer != null)
					{
						notificationTimer.purge();
						notificationTimer.cancel();
						notificationTimer = null;
					}
					if(inactivityTimer != null)
					{
						inactivityTimer.purge();
						inactivityTimer.cancel();
						inactivityTimer = null;
					}
					if(mediaPlayer != null)
					{
						if(mediaPlayer.isPlaying())
							mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
										
					challengeReviewIntent = new Intent(mContext, ChallengeReviewNewActivity.class);
					startActivity(challengeReviewIntent);
					finish();
						
				}
			});
					
			dialogDemo.show();
			WindowManager.LayoutParams params = dialogDemo.getWindow().getAttributes();
			// MATCH_PARENT makes the demo dialog fill the screen. The attributes are applied
			// after show().
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialogDemo.getWindow().setAttributes(params);		
		}
		
		// The auto-pause dialog is shown on entry if the player is already auto-paused, except in
		// demo mode.
		if(appManager.player.IsOnAutoPause == 1 && appManager.isDemoMode == 0)
			appManager.showDialogOnAutopause("AutoPause");
                    
        // Hidden until doneClick reveals it.
        lblChallengingDoneTitle = (TextView)findViewById(R.id.lblChallengingDoneTitle);
        lblChallengingDoneTitle.setVisibility(View.GONE);
                
        final ChatView chat = (ChatView)findViewById(R.id.chatId);
        
        // A new looping player is created on each onCreate and kept in the static field. It only
        // starts if the game's PlayMusicOnCH is 1, and the treble icon shows which state it is in.
        mediaPlayer = MediaPlayer.create(mContext, R.raw.happy_little_family);       
        mediaPlayer.setLooping(true);        
        if(appManager.CurrentGame.PlayMusicOnCH==1)
        {
        	mediaPlayer.start();
        	chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
        }
        else
        	chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
                  
        chat.btnPlayMusic.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// StopMediaPlayer nulls the field, so a tap after a release builds and starts a
				// fresh player.
				if(mediaPlayer == null) 
				{
					mediaPlayer = MediaPlayer.create(mContext, R.raw.happy_little_family);       
			        mediaPlayer.setLooping(true);
			        mediaPlayer.start();
				}
				else
				{
					// Pausing or resuming also stores the choice in PlayMusicOnCH, so the next
					// onCreate starts or stays silent to match.
					if(mediaPlayer.isPlaying())
					{
					    // Pause mediaPlayer
					    mediaPlayer.pause();
					    chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
					    appManager.CurrentGame.PlayMusicOnCH = 0;
					}
					else
					{
					    // Resume mediaPlayer
					    mediaPlayer.start();
					    chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
					    appManager.CurrentGame.PlayMusicOnCH = 1;
					}
				}
			}
		});
        
		// Sending a chat message counts as activity: the pending auto-pause is cancelled and a new
		// one scheduled at 3*60*1000 = 180000 ms. Only then is the message passed to the chat
		// view.
		chat.btnSendMessage.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(inactivityTimer != null)
				{
			    	inactivityTimer.cancel();
			    	inactivityTimer.purge();
			    	inactivityTimer = null;				    	
				}
					
				inactivityTimer = new Timer();
				inactivityTimer.schedule(new TimerTask() 
				{
				    @Override
				    public void run() {
				    	runOnUiThread( new Runnable() {
				    		@Override
				    		public void run() {
				    			// The auto-pause only runs if the player is not paused yet. It
				    			// plays a sound, shows the dialog, sends an IQ set whose
				    			// NS_SET_UNPAUSE query carries autopause ap="1", and sets
				    			// IsOnAutoPause to 1 so a later firing does nothing.
				    			if(appManager.player.IsOnAutoPause == 0)
								{
				    				if(appManager.playSound == 1)
				    					playSound(appManager.soundId_GameEnds, mContext);
				    				appManager.showDialogOnAutopause("AutoPause");
									IQ iq = new IQ(null, null, "set");
									Query query = new Query(Query.NS_SET_UNPAUSE);
									query.AddInnerText("<autopause ap=\"1\"></autopause>");
									iq.AddInnerPacket(query);
									appManager.conn.sendNetworkPacket(iq);
									
									appManager.player.IsOnAutoPause = 1;
								}
								
							}
						});
				    }
				                    
			}, 3*60*1000);

				
				chat.btnSendMessage_Click(chat.btnSendMessage);
			}
		});
		
		//========Tutorial tip, shown on the first round of multiplayer games==========//
		if(appManager.player.UserType == 0 && appManager.player.GamesLeft > 3 && appManager.CurrentGame.CurrentRound.Id == 1 && appManager.isSinglePlayerMode == 0 && appManager.isDemoMode == 0)
		{
			dialogTutorial = new Dialog(this, R.style.CustomDialogTheme);
			dialogTutorial.setContentView(R.layout.new_dialog);
			
			Button btnOkPrompt = (Button)dialogTutorial.findViewById(R.id.btnConfirmDialog);
			Button btnNotPrompt = (Button)dialogTutorial.findViewById(R.id.btnCancelDialog);
			btnNotPrompt.setVisibility(View.GONE);
			TextView txtTitle = (TextView)dialogTutorial.findViewById(R.id.dialog_header);
			txtTitle.setText("Tips");
			TextView txtMessage = (TextView)dialogTutorial.findViewById(R.id.dialog_message);
			txtMessage.setText("Review all other players' answers, challenge those you think are incorrect.");
			btnOkPrompt.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialogTutorial.dismiss();
				}
			});
			
			dialogTutorial.show();
			
			// Closes the tip after 25*1000 = 25000 ms if the player has not dismissed it.
			timerTutorial = new Timer();
			timerTutorial.schedule(new TimerTask() 
			{
			    @Override
			    public void run() 
			    {
			    	if(dialogTutorial != null && dialogTutorial.isShowing())
			    		dialogTutorial.dismiss();							
			    }
			    	                    
			}, 25*1000);
												
		}
        
		btnNextSubject = (Button)findViewById(R.id.btnNextSubjectChallenge);
		btnPreviousSubject = (Button)findViewById(R.id.btnPreviousSubjectChallenge);
		listAnswers = (ListView)findViewById(R.id.lvAnswersChallenge);
		
		currentAnswersForCategory = new ArrayList<RoundAnswer>();
				
		startIntent = new Intent(this, StartActivity.class);
		challengeReviewIntent = new Intent(this, ChallengeReviewNewActivity.class);
		
		btnCollapseExpand = (Button)findViewById(R.id.btnCollapseExpandChallenge);
		llColapse = (LinearLayout)findViewById(R.id.llCollapseExpandChallenge);
		isDone = false;
		chatCollapsed = 1;
		allAnswers = new HashMap<String, ArrayList<RoundAnswer>>();		
		
		keys = new ArrayList<String>();
		subjectIndex = 0;
		
		// Groups answers by matching CategoryId. Empty categories are left out. For example, with
		// categories A, B and C where only A and C have answers, keys becomes [A, C] and
		// numOfCategories becomes 2. An answer whose CategoryId matches no category is not listed.
		for (Category cat : appManager.CurrentGame.Categories)
		{
			ArrayList<RoundAnswer> answersForCategory = new ArrayList<RoundAnswer>();
			for(RoundAnswer answer : appManager.CurrentGame.CurrentRound.RoundAnswersAll)
			{
				if(answer.CategoryId == cat.Id)
					answersForCategory.add(answer);
			}
			
			String catName = cat.CategoryName;
			if(answersForCategory.size() > 0)
			{
				numOfCategories++;
				keys.add(cat.CategoryName);								
				allAnswers.put(catName, answersForCategory);
			}
		}
		
		// In demo or single-player mode the time allowed is 20 s per answer, so 6 answers give 120
		// s.
		if(appManager.isDemoMode == 1 || appManager.isSinglePlayerMode == 1)		
			appManager.CurrentGame.CurrentRound.MaxChallengingTime = appManager.CurrentGame.CurrentRound.RoundAnswersAll.size() * 20;
		
		// Timers, the deadline and the list adapter are all set up only when more than 10 s is
		// allowed and at least one category has answers.
		if(appManager.CurrentGame.CurrentRound.MaxChallengingTime > 10 && keys.size() > 0)
		{
			// When MaxChallengingTime seconds have passed, doneClick runs on the UI thread. For
			// example, 120 s gives a delay of 120000 ms.
			reviewTimer = new Timer();
			reviewTimer.schedule(new TimerTask() 
			{
			    @Override
			    public void run() 
			    {
			    	runOnUiThread( new Runnable() {
			    		@Override
			    		public void run() {
			    			doneClick();
							}
						});
			                            
				}			    	                    
			}, appManager.CurrentGame.CurrentRound.MaxChallengingTime * 1000);
			
			notificationTimer = new Timer();
			if(appManager.CurrentGame.CurrentRound.MaxChallengingTime > 10 && keys.size() > 0)
			{
				// The warning is scheduled only if more than 45 s is allowed, at T*1000 - 45000
				// ms. For T = 120 that is 75000 ms, leaving 45 s. Three identical long toasts are
				// queued one after another, and none is shown if doneClick has already run.
				if(appManager.CurrentGame.CurrentRound.MaxChallengingTime > 45)
				{
					notificationTimer.schedule(new TimerTask() 
					{
					    @Override
					    public void run() 
					    {                    	
					    	runOnUiThread( new Runnable() {
					    		@Override
					    		public void run() {
					    			if(!isDone)
					    			{
					    				if(appManager.playSound == 1)
											playSound(appManager.soundId_SystemMsg, mContext);
					    				
					    				for(int i=0; i<3; i++)
					    					Toast.makeText(mContext, "WARNING! There are only 45 seconds left to finish your Answers Review and Tap Done.", Toast.LENGTH_LONG).show();
									}
								}});            

					}},(appManager.CurrentGame.CurrentRound.MaxChallengingTime * 1000)-45000);
				}
			}
			// CCE becomes now plus MaxChallengingTime seconds. Each exit path later replaces it
			// with a date a year ahead.
			appManager.CCE = Calendar.getInstance();
			appManager.CCE.add(Calendar.SECOND, appManager.CurrentGame.CurrentRound.MaxChallengingTime);
			
			if(keys.size() > 0)
			{
				//============inactivity timer==============//
				inactivityTimer = new Timer();
				inactivityTimer.schedule(new TimerTask() 
				{
				    @Override
				    public void run() {
				    	runOnUiThread( new Runnable() {
				    		@Override
				    		public void run() {
				    			if(appManager.player.IsOnAutoPause == 0)
								{
				    				if(inactivityTimer != null)
				    				{
				    					inactivityTimer.purge();
				    					inactivityTimer.cancel();
				    					inactivityTimer = null;
				    				}
				    				if(appManager.playSound == 1)
				    					playSound(appManager.soundId_GameEnds, mContext);
									
				    				appManager.showDialogOnAutopause("AutoPause");
									IQ iq = new IQ(null, null, "set");
									Query query = new Query(Query.NS_SET_UNPAUSE);
									query.AddInnerText("<autopause ap=\"1\"></autopause>");
									iq.AddInnerPacket(query);
									appManager.conn.sendNetworkPacket(iq);
									
									appManager.player.IsOnAutoPause = 1;
								}
								
							}
						});
				    }
				                    
			}, 180*1000);
			//=================end of inactivity timer=============//
			}
			else
			{
				doneClick();
			}
	    	
			// The adapter must exist before setListAnswers, because that method calls
			// notifyDataSetChanged on answersAdapter.
			answersAdapter = new AnswersAdapter(this);
						
		    setListAnswers();	        			
			listAnswers.setAdapter(answersAdapter);
		
			// With one category the Next button reads Done from the start. A tap moves
			// subjectIndex to 1, which is at least numOfCategories, so btnNext_Click calls
			// doneClick.
			if(numOfCategories == 1)
				btnNextSubject.setText("Done");		
		}
	}
	
	@Override	
	protected void onResume(){
		super.onResume();
		
		// Re-registers as delegate and active activity, since another screen may have taken those
		// slots while this one was hidden.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
	}
	
	@Override	
	protected void onPause(){
		super.onPause();
				
		try {
			// Leaving the screen starts a fresh 180 s inactivity countdown. Exceptions are
			// ignored.
			RestartInactivityTimer();
		} catch (Exception ex) {}
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // Back opens the quit confirmation instead of closing the screen, and returning true
        // consumes the key. Other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 	
        	if(appManager.playSound == 1)
        		playSound(appManager.soundId_Tap, mContext);
        	showQuitDialog();
        }
        else
        	return super.onKeyDown(keyCode, event);
            
        return true;
    }
		
	/**
	 * Shows keys[subjectIndex] as an underlined title. Tapping the title shows that category's
	 * Description from ListOfCategories, using the last name match or an empty string if none
	 * matches. The answer list is refilled in place. Needs keys non-empty, subjectIndex in range
	 * and answersAdapter set.
	 */
	private void setListAnswers()
	{
		TextView tvSubject = (TextView)findViewById(R.id.tvSubjectChallenge);
		tvSubject.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		currentAnswersForCategory.clear();
		
		if(keys.size() > 0)
		{
			final String cat = keys.get(subjectIndex);
			tvSubject.setText(cat);
			tvSubject.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					String desc = "";
					for(Category c : appManager.ListOfCategories)
					{
						if(c.CategoryName.equals(cat))
						{
							desc = c.Description;
						}
					}
					appManager.showDialogAlert("More info...", desc);
				}
			});
					
			currentAnswersForCategory.addAll(allAnswers.get(cat));	        
	        answersAdapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Binds currentAnswersForCategory to the list. getItemId returns 0 for every row.
     */
    public class AnswersAdapter extends BaseAdapter {
    	public  AnswersAdapter(Context c) {
            // Assigns the adapter's own mContext field, declared at the end of the class, which
            // hides the activity's field inside the adapter.
            mContext = c;
        }

        public int getCount() {
            return currentAnswersForCategory.size();
        }

        public RoundAnswer getItem(int position) {
            return currentAnswersForCategory.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

        	View v = convertView;
        	
    		// A recycled row view is reused, and a layout is inflated only when none is given.
    		if (v == null) {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_challenge, null);                
            }
                        
            final RoundAnswer answer = currentAnswersForCategory.get(position);
            
            if (answer != null) 
            {             	            
                TextView tvPlayer = (TextView) v.findViewById(R.id.tvPlayerChallenge);
                // The author name is found by PlayerId in ListOfPlayers. If no player matches,
                // tvPlayer keeps whatever text it had.
                for(Player pl : appManager.CurrentGame.ListOfPlayers)
                {
                	if(pl.PlayerId == answer.PlayerId)
                	{
                		tvPlayer.setText(pl.Username);
                		break;
                	}
                }
                        
                TextView tvAnswer = (TextView) v.findViewById(R.id.tvAnswerChallenge);
                tvAnswer.setText(answer.Answer);
                
                TextView tvChallenge = (TextView) v.findViewById(R.id.tvChallengeChalenge);
                CheckBox chkChallenge = (CheckBox) v.findViewById(R.id.chkChallengeChallenge);
                
                // Detach the listener of a recycled row before updating its state
                chkChallenge.setOnCheckedChangeListener(null);
                if(answer.IsChallenged == 1)
                	chkChallenge.setChecked(true);
                else
                	chkChallenge.setChecked(false);
                
                // The player's own answers hide the checkbox and its label with INVISIBLE, which
                // keeps the row's layout but means they cannot be challenged.
                if(answer.PlayerId == appManager.player.PlayerId)
                {
                	chkChallenge.setVisibility(View.INVISIBLE);
                	tvChallenge.setVisibility(View.INVISIBLE);
                }
                else
                {
                	chkChallenge.setVisibility(View.VISIBLE);
                	tvChallenge.setVisibility(View.VISIBLE);
                }
                
                // Re-attached only after setChecked, so the binding above does not fire it.
                // Math.abs(x - 1) flips the flag: 1 becomes 0 and 0 becomes abs(-1) = 1.
                chkChallenge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(appManager.playSound == 1)
							playSound(appManager.soundId_Tap, mContext);

						currentAnswersForCategory.get(position).IsChallenged = Math.abs(answer.IsChallenged - 1);						
					}
				});
            }
            return v;
        }
        
        private Context mContext;
    }
    
    /**
     * Cancels any pending auto-pause and schedules a new one 180000 ms ahead. Called on each
     * button tap and from onPause, so any interaction pushes the pause back.
     */
    public void RestartInactivityTimer()
    {
    //============inactivity timer==============//
    	if(inactivityTimer != null)
    	{
        	inactivityTimer.purge();
        	inactivityTimer.cancel();
        	inactivityTimer = null;
    	}
    	
    	
		inactivityTimer = new Timer();
		inactivityTimer.schedule(new TimerTask() 
		{
		    @Override
		    public void run() {
		    	runOnUiThread( new Runnable() {
			    	@Override
			    	public void run() {
			    		if(appManager.player.IsOnAutoPause == 0)
						{
		    				if(inactivityTimer != null)
		    				{
		    					inactivityTimer.purge();
		    					inactivityTimer.cancel();
		    					inactivityTimer = null;
		    				}
		    				if(appManager.playSound == 1)
		    					playSound(appManager.soundId_GameEnds, mContext);
							
		    				appManager.showDialogOnAutopause("AutoPause");
							IQ iq = new IQ(null, null, "set");
							Query query = new Query(Query.NS_SET_UNPAUSE);
							query.AddInnerText("<autopause ap=\"1\"></autopause>");
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
							
							appManager.player.IsOnAutoPause = 1;
						}
						
					}
				});
		    }
		                    
	}, 180*1000);
    //=================end of inactivity timer=============//

    }
    
    /**
     * Calls stop only while the player is playing, then releases it and nulls the static field so
     * a later instance or the music button creates a new one.
     */
    public void StopMediaPlayer()
    {
    	if(mediaPlayer != null)
		{
    		if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;	
		}
    }
    
    /**
     * Counts as activity, then opens the bundled help_challenge.html page.
     */
    public void btnHelp_Click(View view)
    {
    	if(appManager.playSound == 1)
    		playSound(appManager.soundId_Tap, mContext);
    	
    	try {
    		RestartInactivityTimer();
		} catch (Exception ex) {}
    	
    	appManager.showHelp("Game Play", "file:///android_asset/help_challenge.html", false);
    }
    
	/**
	 * Moves back one category, hides Previous on reaching index 0, and sets Next back to "Next"
	 * because the last category is no longer showing.
	 */
	public void btnPrevious_Click(View view)
	{
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		try {
    		RestartInactivityTimer();
		} catch (Exception ex) {}

		subjectIndex--;
		if(subjectIndex == 0)
		{
			btnPreviousSubject = (Button)findViewById(R.id.btnPreviousSubjectChallenge);
			btnPreviousSubject.setVisibility(View.INVISIBLE);
		}
		
		btnNextSubject = (Button)findViewById(R.id.btnNextSubjectChallenge);
		btnNextSubject.setText("Next");
		setListAnswers();
	}
	
	/**
	 * Example with numOfCategories 3: a tap from 0 goes to 1 (less than 2) and shows it. From 1 it
	 * goes to 2, shows it and relabels the button Done. From 2 it goes to 3, which is at least 3,
	 * so doneClick runs. Previous is made visible on every tap.
	 */
	public void btnNext_Click(View view)
	{
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		try {
    		RestartInactivityTimer();
		} catch (Exception ex) {}

		subjectIndex++;
									
		btnPreviousSubject = (Button)findViewById(R.id.btnPreviousSubjectChallenge);
		btnPreviousSubject.setVisibility(View.VISIBLE);
			
		if(subjectIndex < numOfCategories-1)			
			setListAnswers();
		else if(subjectIndex == numOfCategories-1 && subjectIndex>0)
		{
			setListAnswers();
			btnNextSubject = (Button)findViewById(R.id.btnNextSubjectChallenge);
			btnNextSubject.setText("Done");
		}
		else if(subjectIndex >= numOfCategories || subjectIndex == 0) 
		{
			doneClick();
		}
	}
	
	/**
	 * Runs only once, guarded by isDone. Any answer in RoundAnswersAll with IsChallenged 1 is
	 * serialized, whichever category page it is on. For example, game 42 with nothing challenged
	 * sends <endofchallenging GId="42"></endofchallenging>. This screen stays open until
	 * OnEndOfChallengingResponse arrives.
	 */
	public void doneClick()
	{
		if(!isDone)
		{
			IQ iq = new IQ(null, null, "set");
			
			if(inactivityTimer != null)
			{
				inactivityTimer.purge();
				inactivityTimer.cancel();
				inactivityTimer = null;
			}
							
			Query query = new Query(Query.NS_END_OF_CHALLENGING);
			
			StringBuilder endofchallenging = new StringBuilder(250);
			endofchallenging.append("<endofchallenging GId=\"");
			endofchallenging.append(appManager.CurrentGame.GameId);
			endofchallenging.append("\">");
			for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswersAll)
			{
				if(rw.IsChallenged == 1)
				{
					endofchallenging.append(rw.ToXML());
				}
			}
			endofchallenging.append("</endofchallenging>");
			query.AddInnerText(endofchallenging.toString());
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			isDone = true;
			// Locks the review after sending: the Done title appears and navigation, the list and
			// the row checkboxes are disabled. Exceptions during this are ignored.
			lblChallengingDoneTitle.setVisibility(View.VISIBLE);			
			
			try{
				if(btnNextSubject != null)
					btnNextSubject.setEnabled(false);
				if(btnPreviousSubject != null)
					btnPreviousSubject.setEnabled(false);
				if(listAnswers != null)
				{
					listAnswers.setEnabled(false);
					listAnswers.setClickable(false);
				}
				CheckBox chkChallenge;
				for(int i=0; i<currentAnswersForCategory.size(); i++)
				{
					if(listAnswers != null)
					{
						// Disables the checkbox by child position among the row views the list
						// currently holds.
						chkChallenge = (CheckBox)listAnswers.getChildAt(i).findViewById(R.id.chkChallengeChallenge);
						chkChallenge.setEnabled(false);
					}
				}
			}
			catch(Exception ex){}
		}
	}
	
	/**
	 * Counts as activity, then shows or hides the upper layout and swaps the button background to
	 * match.
	 */
	public void btnCollapseExpand_Click(View view)
	{
		try {
    		RestartInactivityTimer();
		} catch (Exception ex) {}
		
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Swipe, mContext);
		
		LinearLayout llUpLayout = (LinearLayout)findViewById(R.id.llUpLayoutChallenge);
				
		if(chatCollapsed == 1)
		{
			chatCollapsed = 0;
			btnCollapseExpand.setBackgroundResource(R.drawable.collapse_bg1);
			llUpLayout.setVisibility(View.GONE);
		}
		else
		{
			chatCollapsed = 1;
			btnCollapseExpand.setBackgroundResource(R.drawable.expand_bg1);
			llUpLayout.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * Quit sends an unjoin packet with PId and GId, cancels all timers, removes the game from
	 * ListOfActiveGames, clears CurrentGame and returns to StartActivity with CLEAR_TOP. Cancel
	 * only closes the dialog. A touch outside does not close it.
	 */
	public void showQuitDialog()
	{
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Quit");
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
		txtTitle.setText("Quit game \"".concat(appManager.CurrentGame.Name).concat("\""));
		TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		txtMessage.setText("Are you sure?");

		btnOk.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(appManager.playSound == 1)
        			playSound(appManager.soundId_Tap, mContext);
				
				appManager.isInAnswersReview = false;
				appManager.isInPlayGame = false;
									
				IQ iq = new IQ(null, null, "set");
				Query query = new Query(Query.NS_UNJOIN_GAME);
				String quitGame = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ").		
									concat("GId=\"").concat(String.valueOf(appManager.CurrentGame.GameId)).				
									concat("\"></unjoin>");
				query.AddInnerText(quitGame);
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
								
				dialog.dismiss();
										
				if(reviewTimer != null)
				{
					reviewTimer.purge();
					reviewTimer.cancel();
					reviewTimer = null;
				}
				if(inactivityTimer != null)
				{
					inactivityTimer.purge();
					inactivityTimer.cancel();
					inactivityTimer = null;
				}
				if(notificationTimer != null)
				{
					notificationTimer.purge();
					notificationTimer.cancel();
					notificationTimer = null;
				}
								
				// CurrentGame is null from here on. OnUnJoinGameResponse checks for null before
				// using it.
				appManager.ListOfActiveGames.remove(appManager.CurrentGame);		
				appManager.CurrentGame = null;
				
				if(dialogTutorial != null && dialogTutorial.isShowing())
					dialogTutorial.dismiss();
				if(timerTutorial != null)
				{
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
				}
				
				StopMediaPlayer();
				
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
				finish();
			}
		});
					
	 	btnCancel.setOnClickListener(new View.OnClickListener() {				
	 		@Override
	 		public void onClick(View v) {
	 			if(appManager.playSound == 1)
	 				playSound(appManager.soundId_Tap, mContext);
	 			dialog.dismiss();
	 		}
		});
	 				
		dialog.show();
	}
	
	/**
	 * The server has accepted the end of challenging. This runs on the UI thread because it
	 * touches views and starts an activity. The flags switch to challenge review, the timers and
	 * music are stopped, and ChallengeReviewNewActivity opens.
	 */
	@Override
	public void OnEndOfChallengingResponse() {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				hideActivityIndicator();
				appManager.CCE = Calendar.getInstance();
				appManager.CCE.add(Calendar.YEAR, 1);
					
				appManager.isInAnswersReview = false;
				appManager.isInChallengeReview = true;
				
				if(dialogTutorial != null && dialogTutorial.isShowing())
					dialogTutorial.dismiss();
				
				if(timerTutorial != null)
				{
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
				}
				if(reviewTimer != null)
				{
					reviewTimer.purge();
					reviewTimer.cancel();
					reviewTimer = null;
				}
				if(notificationTimer != null)
				{
					notificationTimer.purge();
					notificationTimer.cancel();
					notificationTimer = null;
				}
				if(inactivityTimer != null)
				{
					inactivityTimer.purge();
					inactivityTimer.cancel();
					inactivityTimer = null;
				}
				StopMediaPlayer();
				
				
				if(appManager.playSound == 1)
					playSound(appManager.soundId_RoundBegin, mContext);
										
				startActivity(challengeReviewIntent);
				finish();
			}
		});		
	}	
	
	/**
	 * Acts only when lastPlayer is 1, then resets it to 0. The game name goes to StartActivity as
	 * the "gameName" extra, or an empty string if CurrentGame was already cleared.
	 */
	@Override
	public void OnUnJoinGameResponse() {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if(appManager.lastPlayer == 1)
				{
					if(appManager.playSound == 1)
						playSound(appManager.soundId_GameEnds, mContext);
					
					if(reviewTimer != null)
					{
						reviewTimer.purge();
						reviewTimer.cancel();
						reviewTimer = null;
					}
					if(notificationTimer != null)
					{
						notificationTimer.purge();
						notificationTimer.cancel();
						notificationTimer = null;
					}
					if(dialogTutorial != null && dialogTutorial.isShowing())
					{
						dialogTutorial.dismiss();
					}
					if(timerTutorial != null)
					{
						timerTutorial.purge();
						timerTutorial.cancel();
						timerTutorial = null;
					}
					
					if(inactivityTimer != null)
					{
						inactivityTimer.purge();
						inactivityTimer.cancel();
						inactivityTimer = null;
					}
						
					appManager.CCE = Calendar.getInstance();
					appManager.CCE.add(Calendar.YEAR, 1);
					
					appManager.isInChallengeReview = false;
					appManager.player.IsOnAutoPause = 0;
					appManager.isInAnswersReview = false;
					appManager.isInPlayGame = false;
					
					String name = "";
					if(appManager.CurrentGame != null)
					{
						appManager.ListOfActiveGames.remove(appManager.CurrentGame);
						name = appManager.CurrentGame.Name;
						appManager.CurrentGame = null;
					}
					appManager.lastPlayer = 0;
					Intent startIntent = new Intent(mContext, StartActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startIntent.putExtra("gameName", name);
					StopMediaPlayer();
					startActivity(startIntent);
					finish();
				}
			}});
	}
	
	/**
	 * Unlike the other callbacks this runs directly, not through runOnUiThread. It marks the
	 * player auto-paused, cleans up and moves to TempActivity.
	 */
	@Override
	public void OnTerminated() {
		appManager.CCE = Calendar.getInstance();
		appManager.CCE.add(Calendar.YEAR, 1);
		
		appManager.isInAnswersReview = false;
		appManager.player.IsOnAutoPause = 1;
					
		hideActivityIndicator();
		
		if(dialogTutorial != null && dialogTutorial.isShowing())
			dialogTutorial.dismiss();
		
		if(timerTutorial != null)
		{
			timerTutorial.purge();
			timerTutorial.cancel();
			timerTutorial = null;
		}
		if(reviewTimer != null)
		{
			reviewTimer.purge();
			reviewTimer.cancel();
			reviewTimer = null;
		}
		if(notificationTimer != null)
		{
			notificationTimer.purge();
			notificationTimer.cancel();
			notificationTimer = null;
		}
		
		if(inactivityTimer != null)
		{
			inactivityTimer.purge();
			inactivityTimer.cancel();
			inactivityTimer = null;
		}
		StopMediaPlayer();
		
		Intent tempIntent = new Intent(this, TempActivity.class);		
		startActivity(tempIntent);
		finish();
		
	}
	
	/**
	 * Replaces the review deadline with (toResume - 1) seconds; for example, 30 gives 29000 ms.
	 * toResume must be at least 1, because Timer.schedule rejects a negative delay. The warning
	 * timer and CCE are left unchanged.
	 */
	@Override
	public void OnResumed(int toResume) {
				
		if(reviewTimer != null)
		{
			reviewTimer.purge();
			reviewTimer.cancel();
		}
		reviewTimer = new Timer();
		reviewTimer.schedule(new TimerTask() {
			@Override
			public void run() 
			{
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						doneClick();
					}
				});		                            
			}			    	                    
		}, (toResume - 1) * 1000);
	}
	
	/**
	 * Final cleanup. Each block checks for null and the exit paths null the fields, so running it
	 * after them does nothing twice.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if(dialogTutorial != null && dialogTutorial.isShowing())
			dialogTutorial.dismiss();
		if(timerTutorial != null)
		{
			timerTutorial.purge();
			timerTutorial.cancel();
			timerTutorial = null;
		}
		if(reviewTimer != null)
		{
			reviewTimer.purge();
			reviewTimer.cancel();
			reviewTimer = null;
		}
		if(notificationTimer != null)
		{
			notificationTimer.purge();
			notificationTimer.cancel();
			notificationTimer = null;
		}							
		if(inactivityTimer != null)
		{
			inactivityTimer.purge();
			inactivityTimer.cancel();
			inactivityTimer = null;
		}
		StopMediaPlayer();
	}
}
