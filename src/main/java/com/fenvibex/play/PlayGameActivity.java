/*
 * Runs one timed round of a letter-and-category word game. The player types an answer for each
 * category, and the answers go straight into the shared round model, while a one-second timer
 * counts the clock down. onCreate registers this activity as appManager's callback delegate,
 * builds the screen, fills one empty RoundAnswer per category and starts roundTimer. Each tick
 * then either drops an auto-paused player from the game, submits the answers when time is up, or
 * updates the countdown and the extend and done buttons. Server events arrive through the On...
 * methods and run on the UI thread. They can shorten, extend or resume the clock, restart this
 * screen for a new round, or move to another screen. elapsedRoundTimeSec, timeMin/timeSec, the
 * extension counters and appManager.CRE are shared by all of these paths.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.ResolvedAnswer;
import com.fenvibex.entity.RoundAnswer;
import com.fenvibex.networking.AppManager;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * Lint's DefaultLocale warning is suppressed for the String.format("%02d") calls that pad the
 * clock digits without passing a Locale.
 */
@SuppressLint("DefaultLocale")
public class PlayGameActivity extends BaseActivity  {

	TextView lblGameName;
	TextView lblLetter;
	TextView lblFirstLetter;
	TextView lblRound;
	/**
	 * Shows the remaining time. onCreate writes it as "m:ss", and later updates write "mm:ss". Its
	 * colour is cyan with time to spare, orange from 30 to 16 seconds left and red in the last 15
	 * seconds; lblTimerInWebView mirrors it while the web dialog exists.
	 */
	TextView lblTimer;	
	TextView lblPoints;
	TextView lblRank;
	/**
	 * Shows how many RoundAnswers are still empty. It is recounted after every edit, swipe and
	 * category button.
	 */
	TextView lblUnanswered;
	TextView lblCategory;
	
	PlayersAdapter playersAdapter;
	CategoriesAdapter categoriesAdapter;
	ResolvedAnswersAdapter resolvedAnswersAdapter;
	
	Intent startIntent;
	Intent profileViewActivity;
	Intent challengeIntent;
	Category SelectedCategory;//currently selected category in player's round
	RoundAnswer SelectedRoundAnswer;//selected roundAnswer for current category
	EditText txtAnswer;
	Button btnDone;
	Button btnExtend;
	Button btnNewLetterVote;
	
	/**
	 * Fires the per-second tick. StopTimer and the auto-pause exit cancel it and set it to null,
	 * so null means the round clock is stopped.
	 */
	Timer roundTimer;
	Timer tipTimer;
	/**
	 * timeMin and timeSec hold the remaining time that is shown, kept apart from
	 * elapsedRoundTimeSec. Extensions add 15 to timeSec without carrying into timeMin. The extend
	 * button only shows with timeMin at 0 and timeSec at 30 or less, so timeSec stays at 45 or
	 * below.
	 */
	int timeSec;
	int timeMin;
	Category NextCategory;
	Category PreviousCategory;
	int PreviousCategoryId;
	/**
	 * Index into CurrentGame.Categories of the category on screen. The swipe and button handlers
	 * keep it between 0 and size-1 before calling get().
	 */
	int CategoryIndex;
	/**
	 * Counts OnExtendRound events, which mean another player extended the round.
	 * btnExtendRoundClick uses it to decide whether its own extension must also move
	 * elapsedRoundTimeSec and CRE.
	 */
	int numExtendedByOthers;
	/**
	 * Counts this player's own extensions this round. Both extend handlers refuse a third one, and
	 * the tick dims the extend button once it has reached 2.
	 */
	int numOfExtensions;
	/**
	 * Becomes true once the player confirms Done and the endrbyplayer packet is sent.
	 * btnEndRound_Click then opens no more dialogs.
	 */
	Boolean isDonePressed;
	/**
	 * Allows one new-letter vote per screen instance. A new round recreates the activity, which
	 * resets it.
	 */
	Boolean isNewLetterVoted;
	
	/**
	 * Seconds since the round started, raised by one on every tick. The round ends when it reaches
	 * MaxRoundTime. Extensions subtract 15 to push that point back, and OnResumed and
	 * OnFinishRoundResponse set it directly.
	 */
	int elapsedRoundTimeSec;
	Boolean isLastSeconds;
	/**
	 * Base label of the vote button. OnLetterVoteResponse appends the running vote count, and a
	 * new round puts the bare label back.
	 */
	final String titleNewLetterVote = "New-Letter Vote ";
	int newLetterFor;
	
	Context mContext;
	Button btnNewLetter;
	/**
	 * The extend button and timer label inside the web dialog. They exist only after btnWeb_Click
	 * has run once, which is why every use is null-checked.
	 */
	Button btnExtendInWebView;
	TextView lblTimerInWebView;
	String startChatText;
	Boolean isUpTap = false;
	/**
	 * Set in onCreate when the player starts the round on auto-pause. The second tick
	 * (elapsedRoundTimeSec 2) then drops the player from the game and leaves the screen.
	 */
	Boolean isPausedAtNewRound;
	Vibrator vibrator;
	/**
	 * Scheduled by OnExtendRound to fire once the shown seconds run out, at which point it shows
	 * the "extended" indicator. This player's own extension, leaving the game and the other exit
	 * paths cancel it.
	 */
	Timer timerDelay;
	int isExtended;
	
	//Animations
	Animation animLetterBlinking;
	
	/**
	 * Static, so the looping round music survives the finish-and-restart that
	 * OnNewRoundRoundResponse performs. That path calls StopMediaPlayer before the new instance
	 * creates its own player.
	 */
	private static MediaPlayer mediaPlayer;

	String pressedUsername;

	/**
	 * Receives gestureDetector in onCreate, so flings over this layout reach the onFling handler.
	 */
	SwipeLayout swipeLayout;
	
	Button subjectButton;
	
	//Voting results of previous round
	Dialog dialogVotingResult;
	/**
	 * Dismisses the voting-results dialog 60 seconds after it opens. Tapping its Done button
	 * cancels it early.
	 */
	Timer timerVotes;
	
	Dialog dialogWebView;
	
	 //Swipe detection
    private GestureDetector gestureDetector;	   
    MotionEvent eventSwipe;
    /**
     * Horizontal distance of the last fling in pixels, positive when the finger moved right. The
     * category long-click uses it to tell a still press from a swipe, then resets it to 0.
     */
    float distX;
    /**
     * Duration in milliseconds of the last fling. The touch listeners on the category label and
     * answer box consume the touch when it is 100 or more, and reset it to 0 either way.
     */
    long diff;
	
	/**
	 * Order matters here. Delegate registration comes first so server callbacks reach this screen.
	 * The views must be looked up before the timer starts, because the first tick runs at once.
	 * The RoundAnswers list must be filled before the first category is shown and before any tick
	 * can submit it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_game);

		// Stops and drops the music another screen started, so only this screen's round music
		// plays.
		if(AppManager.mediaPlayerStart != null && AppManager.mediaPlayerStart.isPlaying())
		{
			AppManager.mediaPlayerStart.stop();
			AppManager.mediaPlayerStart = null;
		}

		// Non-null only when OnNewRoundRoundResponse restarted this activity with the "newL"
		// extra. That suppresses the tip dialog and the voting results of the previous round.
		String cameFromNewLetter = getIntent().getStringExtra("newL");

		// Registers this activity as both the callback delegate and the active activity of the
		// shared appManager, so network responses are routed to the On... methods below.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;

		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		
		profileViewActivity = new Intent(this,ProfileViewActivity.class);
		
		mContext = this;
		
		appManager.CurrentGame.CurrentRound.RoundState = 1;


		// CRE is set to a full round length from now on every entry to this screen; the exit
		// paths overwrite it with a date one year ahead, which keeps any deadline check on it from
		// firing outside a round.
		appManager.CRE = Calendar.getInstance();
		appManager.CRE.add(Calendar.SECOND, appManager.CurrentGame.MaxRoundTime);
		
		// Only onFling acts. The other gesture callbacks return false, so taps and scrolls pass
		// through to the views.
		gestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
		      
		    @Override
		    public boolean onDown(MotionEvent e) {        
		        return false;
		    }
		  
		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		    {
		    	float x1 = e1.getX();
		    	float x2 = e2.getX();
		    	distX = x2 - x1; 
		    	diff = e2.getEventTime() - e1.getEventTime();
		    	
		    	// Flings shorter than 100 ms are ignored. Because diff stays below 100, the touch
		    	// listeners let the same touch through, for example a 60 ms flick.
		    	if(diff<100)
		    		return false;
		    	
		    	// A rightward finger movement (positive distX) shows the previous category, and a
		    	// leftward one shows the next.
		    	if(distX>0)		    	       
		    	{				    		
		    		//Move left
		        	if(CategoryIndex>0)
		        	{
		        		//play sound when cat changes

		        		if(appManager.playSound == 1)
		        			playSound(appManager.soundId_Swipe, mContext);
		        		
		        		//save current var into model
		        		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
						{
		    				if(rw.CategoryId == SelectedCategory.Id)
		    					rw.Answer = txtAnswer.getText().toString();
		    			}
		        		//switch to prev cat
		        		CategoryIndex--;			        		
		        		// SelectedCategory must change before txtAnswer.setText below. setText
		        		// fires the TextWatcher, which writes the box's text into the RoundAnswer
		        		// of SelectedCategory. Reversing the order would copy the new category's
		        		// answer into the old one.
		        		SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);
		        		//get current var from model
		        		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
						{
		    				if(rw.CategoryId == SelectedCategory.Id)
		    				{
		    					txtAnswer.setText(rw.Answer);
		    				}
		    			}	
		        		
		        		lblCategory.setText(SelectedCategory.CategoryName);

		        		//side swipe animation
		        		int width = lblCategory.getWidth();
		        		// The category name slides in from its own width to the left over 300 ms.
		        		// The mirror branch starts at +width so the name slides in from the right.
		        		TranslateAnimation animation = new  TranslateAnimation(-width,0,0,0);
		        		lblCategory.clearAnimation();
		        		lblCategory.setAnimation(animation);
		        		animation.setDuration(300);
		        		animation.start();			        			
		        	}	
		        	else//if you swipe left when cat is first, play sound 
		        	{
		        		// At the first category the index stays put and a different sound signals
		        		// the edge.
		        		if(appManager.playSound == 1)
		        			playSound(appManager.soundId_NewScreen, mContext);
		        	}
		        	
		        	//show also unanswered for clarity
					int cnt = 0;
					// Counts every empty answer across all categories, not just the one on screen.
					for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
					{
						if(TextUtils.isEmpty(rw.Answer))
							cnt ++;
					}
					lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));

		    	}
		    	else
		    	{
		    		//Move right		
		        	if(CategoryIndex<appManager.CurrentGame.Categories.size()-1)
		        	{
		        		//play sound when cat changes	
		        		if(appManager.playSound == 1)
		        			playSound(appManager.soundId_Swipe, mContext);
		        		
		        		//save current var into model
		        		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
						{
		    				if(rw.CategoryId == SelectedCategory.Id)
		    					rw.Answer = txtAnswer.getText().toString();
		    			}
		        		//switch to next cat
		        		CategoryIndex++;			        		
		        		SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);
		        		//get current var from model
		        		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
						{
		    				if(rw.CategoryId == SelectedCategory.Id)
		    				{
		    					txtAnswer.setText(rw.Answer);
		    				}
		    			}			        		
		        		lblCategory.setText(SelectedCategory.CategoryName);
		        		
		        		//side swipe animation
		        		int width = lblCategory.getWidth();
		        		TranslateAnimation animation = new  TranslateAnimation(width,0,0,0);
		        		lblCategory.clearAnimation();
		        		lblCategory.setAnimation(animation);
		        		animation.setDuration(300);
		        		animation.start();				        		
		        	}	
		        	else//if you swipe right when cat is last, play sound 
		        	{
		        		if(appManager.playSound == 1)
		        			playSound(appManager.soundId_NewScreen, mContext);
		        	}

		        	//show also unanswered for clarity
					int cnt = 0;
					for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
					{
						if(TextUtils.isEmpty(rw.Answer))
							cnt ++;
					}
					lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
		    	}
		        // Returns true for every fling of 100 ms or more, marking the gesture as consumed.
		        return true;
		    }       
		  
		    @Override
		    public void onLongPress(MotionEvent e) {                
		    }
		  
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		            float distanceY) {           
		        return false;
		    }
		  
		    @Override
		    public void onShowPress(MotionEvent e) {              
		    }
		  
		    @Override
		    public boolean onSingleTapUp(MotionEvent e) {            
		        return false;
		    }}
	    ); 			
		
		//load adapters
		playersAdapter = new PlayersAdapter(this);
		categoriesAdapter = new CategoriesAdapter(this);
		resolvedAnswersAdapter = new ResolvedAnswersAdapter(this);
		
		// CLEAR_TOP removes the activities stacked above StartActivity when the game screen
		// returns there.
		startIntent = new Intent(this,StartActivity.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		challengeIntent = new Intent(this, ChallengeActivity.class);

		// Used to vibrate for one second at the 30-second mark when sounds are off.
		vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		//add chat
		ChatView chat = (ChatView)findViewById(R.id.chatId); 
		
		//background music
		mediaPlayer = MediaPlayer.create(mContext, R.raw.quiz_show_timer);
		mediaPlayer.setLooping(true);

		if(appManager.CurrentGame.PlayMusicOnAI == 1)
		{
			mediaPlayer.start();
			chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
		}
		else
			chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);

		// Toggles music in three cases. With no player, it creates and starts one without changing
		// the icon or flag. While playing, it pauses, shows the off icon and stores 0. When
		// paused, it resumes, shows the on icon and stores 1.
		chat.btnPlayMusic.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{			
				if(mediaPlayer == null)
				{
					mediaPlayer = MediaPlayer.create(mContext, R.raw.quiz_show_timer);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				}
				else if(mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();

					chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
					appManager.CurrentGame.PlayMusicOnAI = 0;
				}
				else
				{	
					mediaPlayer.start();
					chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
					appManager.CurrentGame.PlayMusicOnAI = 1;
				}			
			}});		
		
		//show dialog tip
		if(appManager.player.UserType == 0 && appManager.player.GamesLeft > 3 && appManager.CurrentGame.CurrentRound.Id == 1 && cameFromNewLetter == null)
		{
			final Dialog dialogTutorial = new Dialog(this, R.style.CustomDialogTheme);
			dialogTutorial.setContentView(R.layout.new_dialog);
			
			Button btnOkPrompt = (Button)dialogTutorial.findViewById(R.id.btnConfirmDialog);		
			Button btnCancelPrompt = (Button)dialogTutorial.findViewById(R.id.btnCancelDialog);
			btnCancelPrompt.setVisibility(View.GONE);
			TextView txtTitle = (TextView)dialogTutorial.findViewById(R.id.dialog_header);
			txtTitle.setText("Tips");
			TextView txtMessage = (TextView)dialogTutorial.findViewById(R.id.dialog_message);			
			txtMessage.setText("Enter answers in black box, swipe or tap to get next Subjects. Tap Done when done. Tap Coin Icon to get coins (used to extend your time when you most want it). Tap Web button for Internet search.");
			
			btnOkPrompt.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dialogTutorial.dismiss();
				}});			
			
			dialogTutorial.show();		
			
			// Closes the tip after 25 seconds if the player has not closed it. The check runs on
			// the Timer's own thread.
			tipTimer = new Timer();
			tipTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					if(dialogTutorial != null && dialogTutorial.isShowing())
					{
						dialogTutorial.dismiss();
		         	  }
				}}, 25000);
			
		}
				
		lblTimer = (TextView) findViewById(R.id.lblTimePlayGame);
		lblLetter = (TextView) findViewById(R.id.lblLetterPlayGame);
		lblFirstLetter = (TextView) findViewById(R.id.lblFirstLetter);
		lblRound = (TextView) findViewById(R.id.lblRoundPlayGame);
		lblRank = (TextView) findViewById(R.id.lblPositionPlayGame);
		lblUnanswered = (TextView) findViewById(R.id.lblUnansweredPlayGame);
		lblPoints = (TextView) findViewById(R.id.lblPointsPlayGame);
		lblCategory = (TextView)findViewById(R.id.lblCategoryNamePlayGame);
		
   		txtAnswer = (EditText)findViewById(R.id.txtAnswerPlayGame);
   			    		
   		//Define Done Button
		btnDone = (Button)findViewById(R.id.btnDonePlayGame);
		btnExtend = (Button)findViewById(R.id.btnExtendPlayGame);
		btnNewLetterVote = (Button)findViewById(R.id.btnNewLetterVotePlayGame);
		// Per-round counters and flags start fresh here. Each new round recreates the activity, so
		// none of them carry over.
		numExtendedByOthers = 0;
		numOfExtensions = 0;
		isDonePressed = false;
		isNewLetterVoted = false;
		elapsedRoundTimeSec = 0;
		isPausedAtNewRound = false;
		
		//Flash letter
	 	animLetterBlinking = new AlphaAnimation(0.0f, 1.0f);
	 	animLetterBlinking.setDuration(500);
	 	animLetterBlinking.setStartOffset(20);
	 	animLetterBlinking.setRepeatMode(Animation.REVERSE);
	 	animLetterBlinking.setRepeatCount(Animation.INFINITE);
	 	lblLetter.startAnimation(animLetterBlinking);

		//if your state is isOnAutoPause, pause timer at start
		if(appManager.player.IsOnAutoPause == 1)
		{
			isPausedAtNewRound = true;
 		}
		else if(appManager.playSound == 1)
			playSound(appManager.soundId_RoundBegin, this);
		
		// The round opens with Done visible and Extend hidden. The tick swaps them once 30 seconds
		// or less remain.
		btnDone.setVisibility(View.VISIBLE);
		btnExtend.setVisibility(View.GONE);
		if(btnExtendInWebView != null)
			btnExtendInWebView.setVisibility(View.GONE);
		
		// elapsedRoundTimeSec was set to 0 just above, so both branches produce the full round
		// time. For MaxRoundTime 150, timeMin is 2 and timeSec is 30.
		if(appManager.isPowerOn)
		{
			//update timer display
	   		timeMin = appManager.CurrentGame.MaxRoundTime / 60; 
	   		timeSec = appManager.CurrentGame.MaxRoundTime % 60;			
		}
		else
		{
			//update timer display
			timeMin = (appManager.CurrentGame.MaxRoundTime - elapsedRoundTimeSec) / 60; 
	   		timeSec = (appManager.CurrentGame.MaxRoundTime - elapsedRoundTimeSec) % 60;		
		}
		
		// Minutes are unpadded here ("2:30"), while every later update pads them ("02:29").
		String timeNow = String.valueOf(timeMin).concat(":").concat(String.format("%02d",timeSec));	        		
		lblTimer.setText(timeNow);
   		lblTimer.setTextColor(Color.rgb(0, 253, 255));
   		
   		lblLetter.setText(appManager.CurrentGame.CurrentRound.Letter.toUpperCase());	
   		lblFirstLetter.setText(appManager.CurrentGame.CurrentRound.Letter.toUpperCase());
   		// With NumberOfPoints 0 the round label reads "Round: 3/5" using NumberOfRounds, and
   		// points show alone. Otherwise the round label shows only the round id, and points show as
   		// "Points/NumberOfPoints".
   		if(appManager.CurrentGame.NumberOfPoints == 0)
   			lblRound.setText("Round: ".concat(String.valueOf(appManager.CurrentGame.RoundId)).concat("/").concat(String.valueOf(appManager.CurrentGame.NumberOfRounds)));
   		else
   			lblRound.setText("Round: ".concat(String.valueOf(appManager.CurrentGame.RoundId)));
   		// Shows rank out of player count, for example "(2/5)".
   		lblRank.setText("(".concat(String.valueOf(appManager.CurrentGame.CurrentRound.CurrentRanking)).concat("/").concat(String.valueOf(appManager.CurrentGame.ListOfPlayers.size())).concat(")"));
   		
   		//populate roundanswers
		for(Category category: appManager.CurrentGame.Categories)
		{
			RoundAnswer rw = new RoundAnswer();
			rw.CategoryId = category.Id;
			rw.Answer = "";
			
			appManager.CurrentGame.CurrentRound.RoundAnswers.add(rw);
		}
		
		newLetterFor = 0;

   		// The first text reads "Unanswered: N", while every later update writes "N Unanswered".
   		lblUnanswered.setText("Unanswered: ".concat(String.valueOf(appManager.CurrentGame.Categories.size())));
   		//define points display
   		if( appManager.CurrentGame.NumberOfPoints == 0)
   			lblPoints.setText(String.valueOf(appManager.CurrentGame.CurrentRound.Points));
   		else
   			lblPoints.setText(String.valueOf(appManager.CurrentGame.CurrentRound.Points).concat("/").concat(String.valueOf(appManager.CurrentGame.NumberOfPoints)));
   			
		// Starts at the first category, so Categories must hold at least one entry or get(0)
		// throws.
		CategoryIndex = 0;
		SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);				
		lblCategory.setText(String.valueOf(SelectedCategory.CategoryName));
		
		if(TextUtils.isEmpty(startChatText))
			startChatText = "";
				
		//take care of voting in previous round
		if(appManager.ListOfResolvedAnswers.size() > 0 && cameFromNewLetter == null)
		{
			ShowVotingResults();
			
			timerVotes = new Timer();
			timerVotes.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					dialogVotingResult.dismiss();
		         }}, 60000);
		}
		
		//Create a timer to update the clock            
		roundTimer = new Timer();
		roundTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{						
						timerTick();
					}

					public void timerTick() 
					{			   				
   				   		// Counts down while any time is left, borrowing a minute when seconds go
   				   		// negative. For example, 1:00 becomes 0:59. At 0:00 the clock stays put.
   				   		if(timeSec>0 || timeMin>0)
   				                timeSec--;

   				    	// The elapsed count keeps rising even at 0:00, so the end-of-time branch
   				    	// below is still reached.
   				    	elapsedRoundTimeSec++;
   				    	
   						if (timeSec < 0) 
   						{
   					     	timeSec = 59;
   					     	timeMin--;
   				      	}
   						
   						// The letter stops blinking after 20 seconds of play.
   						if(elapsedRoundTimeSec == 20)
   						{
   							lblLetter.clearAnimation();
   							animLetterBlinking = null;
   						}

   						// The auto-pause exit runs on the second tick. It stops the clock, sends
   						// an unjoin for this player and game, drops the game from the active list
   						// and resets the pause flag. It then releases the music and opens
   						// StartActivity with "inactive" set to "1".
   						if(elapsedRoundTimeSec > 1 && isPausedAtNewRound)
   					 	{
   					 		//stop timer
   							if(roundTimer != null)
   							{
   								roundTimer.cancel();
   								roundTimer.purge();
   								roundTimer = null;
   							}

   							// Moves the deadline a year ahead, as every exit from the round does.
   							appManager.CRE = Calendar.getInstance();
   							appManager.CRE.add(Calendar.YEAR, 1);
   						
   							if(appManager.CurrentGame != null)
   							{		    								  						
   								IQ iq = new IQ(null, null, "set");                
   								Query query = new Query(Query.NS_UNJOIN_GAME);  
   								String xml = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
   								xml = xml.concat("GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></unjoin>"));
	   						    query.AddInnerText(xml);    		        
   								iq.AddInnerPacket(query); 
   								
   								appManager.conn.sendNetworkPacket(iq);

   								appManager.ListOfActiveGames.remove(appManager.CurrentGame);
   								appManager.CurrentGame = null;
   							}						
   							
   					 		appManager.isInPlayGame = false;
   							appManager.player.IsOnAutoPause = 0;

   					 		if(mediaPlayer != null)
   							{
   								if(mediaPlayer.isPlaying())
   									mediaPlayer.stop();

   								mediaPlayer.release();
   								mediaPlayer = null;
   							}

   							startIntent.putExtra("inactive", "1");                
   							startActivity(startIntent);                
   							finish(); 
   					 	}
   						else if (elapsedRoundTimeSec >= appManager.CurrentGame.MaxRoundTime) 
   				        {	
   							// Runs once: StopTimer below cancels roundTimer, so no later tick
   							// reaches this branch again.
   							try
				    		{
   								//at end of time, add letter for each not null answer
   								for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
   								{
   									// Each non-empty answer gets the round letter put in front
   									// before sending. With letter "B", an answer "anana" is sent
   									// as "Banana", while empty answers stay empty.
   									if(TextUtils.isEmpty(rw.Answer) == false)
   									{
   										String completeAnswer = lblLetter.getText().toString().concat(rw.Answer);
   									
   										rw.Answer = completeAnswer;
   									}
   								}
   	
   								IQ iq = new IQ(null, null, "set");                
   								Query query = new Query(Query.NS_END_OF_ROUND); 

   								// The endrbytime packet wraps CurrentRound.ToXML(), so the
   								// prefixed answers above are what the server receives.
   								String endofround = "<endrbytime PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
   								endofround = endofround.concat("GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\">"));
   								//add round to send
   								endofround = endofround.concat(appManager.CurrentGame.CurrentRound.ToXML());
   								endofround = endofround.concat("</endrbytime>");
   						        query.AddInnerText(endofround);         		        
   								iq.AddInnerPacket(query); 

   			        		 	appManager.conn.sendNetworkPacket(iq);	 
   			        		 	
   			        		 	// A player who left every answer blank is put on auto-pause. When
   			        		 	// the next round opens, onCreate sees IsOnAutoPause 1 and the tick
   			        		 	// removes them. Any non-empty answer clears the flag.
   			        		 	appManager.player.IsOnAutoPause = 1;
   			        		 	//check answers for escape state
   			        		 	for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
   								{
   			        		 		if(!rw.Answer.equals(""))
   									{
   			        		 			appManager.player.IsOnAutoPause = 0;
   			        		 			break;
   			        		 		}
   								}

   			        		 	// Cancels the clock and resets timeMin/timeSec to the full round
   			        		 	// time, ready for the next round.
   			        		 	StopTimer();

   			        		 	appManager.CRE = Calendar.getInstance();
   							 	appManager.CRE.add(Calendar.YEAR, 1);
   			        		 	
   					    		appManager.isInPlayGame = false;

   					    		//if web browser is open, close it
   					    		if(appManager.activeActivity.getClass() == WebActivity.class)
   					    			appManager.activeActivity.finish();	

   					    		if(dialogWebView != null)
   					    			dialogWebView.dismiss();

   					    		// The indicator stays up until OnEndOfRoundResponse hides it on
   					    		// leaving for the challenge screen.
   					    		showActivityIndicator(mContext, "Gathering answers...");   					    		

				    		}catch(Exception e)
				    		{
				    			
				    		}
   			         	}
   				    	else 
   						{                
   							//Format variables for printing            							
   							String timeNow = String.format("%02d",timeMin).concat(":").concat(String.format("%02d",timeSec));
   							//SetColorLabel colors based on time passed so far
   							if ((timeSec<=30) && (timeSec>15) && timeMin==0) 
   							{
   								btnDone.setVisibility(View.GONE);
   					    		btnExtend.setVisibility(View.VISIBLE);
   					    		if(btnExtendInWebView != null)
   									btnExtendInWebView.setVisibility(View.VISIBLE);
   								//disable extend button for player who's less than 5 coins
   					    		for(Player pl : appManager.CurrentGame.ListOfPlayers)
   								{
   					    			// Coins are read from this player's entry in the game's player
   					    			// list, not from appManager.player. The button is shown at
   					    			// full strength with 5 or more coins and fewer than 2
   					    			// extensions, and is dimmed to half alpha otherwise.
   					    			if(pl.PlayerId == appManager.player.PlayerId)
   					    			{
   					    				if(pl.NumOfCoins >= 5 &&  numOfExtensions <= 1 )
   							    		{	
   					    					btnExtend.clearAnimation();
   					    					if(btnExtendInWebView != null)
   					    						btnExtendInWebView.clearAnimation();
   							    		}
   						    			else
   						    			{
   						    				// A zero-length animation from 0.5 to 0.5 alpha with
   						    				// fillAfter keeps the button looking dimmed. The
   						    				// button still takes clicks, and the handler checks
   						    				// coins and the extension count itself.
   						    				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
   						    		        alpha.setDuration(0); // Make animation instant
   						    		        alpha.setFillAfter(true); // Tell it to persist after the animation ends		    		        
   						    		        btnExtend.startAnimation(alpha);
   						    		        
   						    		        if(btnExtendInWebView != null)
   						    		        	btnExtendInWebView.startAnimation(alpha);
   						    			}
   					    				break;
   					    			}
   								}

   							    // The system-message sound plays at exactly 30 seconds and a soft
   							    // count plays from 29 down. With sounds off, the phone vibrates
   							    // once at 30 seconds instead.
   							    if(appManager.playSound == 1 && timeSec == 30)
		        		    		playSound(appManager.soundId_SystemMsg, mContext);
		        		    	else if(appManager.playSound == 1 && timeSec != 0 && timeSec <= 29)
		        		    		playSound(appManager.soundId_Counting_Low, mContext);
		        		    	else if(appManager.playSound != 1 && timeSec == 30)//if beeps are off and time is = 30, vibrate
		        		    		vibrator.vibrate(1000); 

   							    	lblTimer.setTextColor(getResources().getColor(R.color.orange));//orange
   							    	if(lblTimerInWebView != null)
   							    		lblTimerInWebView.setTextColor(getResources().getColor(R.color.orange));//orange
   							} 
   							else if(numOfExtensions == 0)
   							{
   								btnDone.setVisibility(View.VISIBLE);
   	   							btnExtend.setVisibility(View.GONE);
   	   							if(btnExtendInWebView != null)
   									btnExtendInWebView.setVisibility(View.GONE);
   							}
   							
   							// The last 15 seconds: a count sound plays each second except at 0,
   							// Extend stays visible with the same coin and limit dimming, and the
   							// timer turns red.
   							if ((timeSec<=15) && timeMin==0) 
   							{   		
   								if(appManager.playSound == 1 && timeSec != 0)
   									playSound(appManager.soundId_Counting, mContext);

   								btnDone.setVisibility(View.GONE);
   					    		btnExtend.setVisibility(View.VISIBLE);		
   					    		if(btnExtendInWebView != null)
   									btnExtendInWebView.setVisibility(View.VISIBLE);
   					    		
   					    		//disable extend button for player who's less than 5 coins
   					    		for(Player pl : appManager.CurrentGame.ListOfPlayers)
   								{
   					    			if(pl.PlayerId == appManager.player.PlayerId)
   					    			{
   					    				if(pl.NumOfCoins >= 5 &&  numOfExtensions <= 1 )
   							    		{	
   					    					btnExtend.clearAnimation();
   					    					if(btnExtendInWebView != null)
   					    						btnExtendInWebView.clearAnimation();
   							    		}
   						    			else
   						    			{
   						    				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
   						    		        alpha.setDuration(0); // Make animation instant
   						    		        alpha.setFillAfter(true); // Tell it to persist after the animation ends	
   						    		        btnExtend.startAnimation(alpha);

   						    		        if(btnExtendInWebView != null)
   						    		        	btnExtendInWebView.startAnimation(alpha);
   						    			}
   					    				break;
   					    			}
   								}

   				    	    	lblTimer.setTextColor(Color.RED);//RED	
   				    	    	if(lblTimerInWebView != null)
   				    	    		lblTimerInWebView.setTextColor(Color.RED);	
   				    	    	
   							}    				  		            

   							// The main label and, when present, the web dialog's label both get
   							// the new time on every normal tick.
   							lblTimer.setText(timeNow);
   							if(lblTimerInWebView != null)
									lblTimerInWebView.setText(timeNow);

   							//timer is still running						
   					    }
   					}
   				});
			}
		}, 0,1000); // Updates every second
		
		//focus category label
		lblCategory.requestFocus();
		
		// The hint shows only while the answer box lacks focus.
		txtAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
		   	@Override
		   	public void onFocusChange(View v, boolean hasFocus) 
		   	{ 
		   		if(hasFocus)
				    txtAnswer.setHint("");
		   		else
		   			txtAnswer.setHint("_____Enter answer here");
		   	}
		});            		

		// Every edit writes the box text into the selected category's RoundAnswer and recounts
		// blanks. The model stays current, so the end-of-time submission sends the latest text
		// even without a category switch.
		txtAnswer.addTextChangedListener(new TextWatcher() 
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				int cnt = 0;
				for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
				{
					if(rw.CategoryId == SelectedCategory.Id)
						rw.Answer = String.valueOf(txtAnswer.getText());
					
					if(TextUtils.isEmpty(rw.Answer))
						cnt ++;
				}
				lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {	}
			@Override
			public void afterTextChanged(Editable s) {		}});	
		
		// Flings detected anywhere on this layout go to the gesture listener defined above.
		swipeLayout = (SwipeLayout)findViewById(R.id.swipeLayout);
		swipeLayout.gestureDetector = gestureDetector;
		
		//listen to taps on cat label
		lblCategory.setOnTouchListener(new View.OnTouchListener() 
	    {
	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent) 
	        {
	        	if(diff<100 )
	        	{
	        		diff = 0;
	        		return false;
	        	}
	        	else
	        	{
	        		diff = 0;
	        		return true;
	        	}
	        }
	    });

		// The category's description is shown only when the last fling moved less than 5 pixels,
		// which tells a still long press from a swipe. Returning false leaves the event
		// unconsumed.
		lblCategory.setOnLongClickListener(new View.OnLongClickListener() 
		{
            @Override
            public boolean onLongClick(View arg0) 
            {
            	if(Math.abs(distX) < 5)
            	{
	            	Category category = appManager.CurrentGame.Categories.get(CategoryIndex);

	            	appManager.showDialogAlert("More info...", category.Description);
	            }
            	distX = 0;
            	return false;
            }
        });

		// Same swipe filter as on the category label, so a swipe that ends over the answer box
		// does not focus it.
		txtAnswer.setOnTouchListener(new View.OnTouchListener() 
	    {
	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent) 
	        {
	        	if(diff<100 )
	        	{
	        		diff = 0;
	        		return false;
	        	}
	        	else
	        	{
	        		diff = 0;
	        		return true;
	        	}
	        }
	    });
	}	
	
	@Override
	protected void onPause() 
	{            
	    super.onPause();            
	}

	/**
	 * Takes back the delegate and active-activity slots, which another screen opened on top of
	 * this one may have claimed, so server callbacks reach this screen again.
	 */
	@Override
	protected void onResume() 
	{            
	    super.onResume();
	    
	    appManager = AppManagerSingleton.getAppManager();
	    appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
	    mContext = this;
	}
	
	/**
	 * Cancels the clock, shows the time at which it stopped, and only then resets timeMin/timeSec
	 * to the full round. For MaxRoundTime 90 they become 1 and 30. It reads
	 * appManager.CurrentGame, which must still be set when this runs.
	 */
	public void StopTimer()
	{
		if(roundTimer != null)
		{
			roundTimer.cancel();
			roundTimer.purge();
			roundTimer = null;
		}
		
		String timeNow = String.format("%02d",timeMin).concat(":").concat(String.format("%02d",timeSec));
		lblTimer.setText(timeNow);
		if(lblTimerInWebView != null)
			lblTimerInWebView.setText(timeNow);
		
		//reset to full round time
		timeMin = appManager.CurrentGame.MaxRoundTime / 60; 
		timeSec = appManager.CurrentGame.MaxRoundTime % 60;
	}
	
	/**
	 * Stops the static player if it is playing, then releases it and sets it to null, so later
	 * calls do nothing.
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
	
	//extend 15 seconds on this round
	public void btnExtendRoundClick(View view)
	{
		// An extension costs 5 coins and adds 15 seconds. There are at most two per round.
		int costOfExtension = 5;
		
		// At the limit, only a warning shows; the low-coin variant adds a hint where to get coins.
		if(numOfExtensions == 2)
		{
			if(appManager.player.NumOfCoins < costOfExtension)
				appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round. [You're very low on coins! Tap gold coin in chat section to get more.]");
			else
				appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round.");
		}
		else
		{
			if(appManager.player.NumOfCoins >= costOfExtension)
			{		
				// The coin label in the chat view shows the balance after the charge, computed
				// before the deduction below.
				TextView lblNumOfCoinsLeft = (TextView)(((ChatView)findViewById(R.id.chatId))).findViewById(R.id.lblNumOfCoinsChat);
				lblNumOfCoinsLeft.setText(String.valueOf(appManager.player.NumOfCoins - costOfExtension));
					
				// For example, 0:12 becomes 0:27. That is above 15, so the timer goes cyan, and
				// the next tick turns it orange.
				timeSec = timeSec+15;
				
				String timeNow = String.format("%02d",timeMin).concat(":").concat(String.format("%02d",timeSec));	
				
				if(appManager.playSound == 1)
					playSound(appManager.soundId_ReceiveMessage, mContext);
				
            	if ((timeSec <= 15) && timeMin == 0) 
				{            		
            		if(appManager.playSound == 1)
    					playSound(appManager.soundId_Counting, mContext);
            		
            		lblTimer.setTextColor(Color.RED);//RED	
            		
            		if(lblTimerInWebView != null)
            			lblTimerInWebView.setTextColor(Color.RED);//RED	
				}
				else
				{
					lblTimer.setTextColor(Color.rgb(0, 253, 255));//CYAN
					if(lblTimerInWebView != null)
						lblTimerInWebView.setTextColor(Color.rgb(0, 253, 255));//CYAN
				}
				
	    		lblTimer.setText(timeNow);
	    		if(lblTimerInWebView != null)
					lblTimerInWebView.setText(timeNow);
	    	
		    	//update player's coins in the game model
		    	for(Player pl : appManager.CurrentGame.ListOfPlayers)
				{
		    		if(pl.PlayerId == appManager.player.PlayerId)
		    		{
		    			pl.NumOfCoins = pl.NumOfCoins - costOfExtension;
		    			break;
		    		}
				}
		    	
		    	//update local model
		    	appManager.player.NumOfCoins = appManager.player.NumOfCoins - costOfExtension;

		    	// elapsedRoundTimeSec and CRE move back 15 seconds only when no other player has
		    	// extended, or exactly one has and this is the player's second extension. With one
		    	// outside extension and none of the player's own, OnExtendRound has already moved
		    	// them, so only the shown time changes here.
		    	if(numExtendedByOthers == 0 || (numExtendedByOthers == 1 && numOfExtensions == 1 ))
		    	{
		    		elapsedRoundTimeSec = elapsedRoundTimeSec - 15;	
		    		appManager.CRE.add(Calendar.SECOND, 15);
		    	}
	    		
				btnDone.setVisibility(View.GONE);
	    		// The counter rises after the check above, so that check sees the count from
	    		// before this extension.
	    		numOfExtensions++;
	    		
	    		// Cancels the pending indicator from another player's extension, because this
	    		// extension changes when the shown time runs out.
	    		if(timerDelay != null)
	    		{
					timerDelay.cancel();
					timerDelay.purge();
					timerDelay = null;
				}

	    		//send XML to server
	    		IQ iq = new IQ(null, null, "set");                
	    		Query query = new Query(Query.NS_SET_EXTEND);                		                		        
	    		String extend = "<extend GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\" ");
	    		extend = extend.concat("PId=\"").concat(String.valueOf(appManager.player.PlayerId)).concat("\"></extend>");
	    		query.AddInnerText(extend);  
	    		iq.AddInnerPacket(query); 

	     	    appManager.conn.sendNetworkPacket(iq);
	     	   
	     	    ChatView.refreshChat();
			}
	    	else
	    	{
	    		appManager.showDialogAlert("Warning", "Sorry, you do not have enough coins to extend time. Tap gold coin in chat section to get some.");
	    	}
		}
	}	
	
	public void btnShowPrevCat_Click(View view)
	{
		// Like a rightward swipe but without sound or animation: saves the current text, steps
		// back and loads the stored answer. The blank count is refreshed even when already at the
		// first category.
		if(CategoryIndex>0)
		{
			//save current var into model
    		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
			{
				if(rw.CategoryId == SelectedCategory.Id)
					rw.Answer = txtAnswer.getText().toString();
			}
    		
    		//switch to prev cat
    		CategoryIndex--;			        		
    		SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);
    		
    		//get current var from model
    		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
			{
				if(rw.CategoryId == SelectedCategory.Id)
				{
					txtAnswer.setText(rw.Answer);
				}
			}			        		
    		lblCategory.setText(SelectedCategory.CategoryName);
		}
		
		//show also unanswered for clarity
		int cnt = 0;
		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
		{
			if(TextUtils.isEmpty(rw.Answer))
				cnt ++;
		}
		lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
	}
	
	public void btnShowNextCat_Click(View view)
	{
		// Mirror of the previous-category button, stepping forward while a later category exists.
		if(CategoryIndex<appManager.CurrentGame.Categories.size()-1)
		{
			//save current var into model
    		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
			{
    			if(rw.CategoryId == SelectedCategory.Id)
    				rw.Answer = txtAnswer.getText().toString();
			}
    		//switch to next cat
    		CategoryIndex++;			        		
    		SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);
    		//get current var from model
    		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
			{
    			if(rw.CategoryId == SelectedCategory.Id)
    			{
    				txtAnswer.setText(rw.Answer);
    			}
			}			        		
    		
    		lblCategory.setText(SelectedCategory.CategoryName);
		}

		//show also unanswered for clarity
		int cnt = 0;
		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
		{
			if(TextUtils.isEmpty(rw.Answer))
				cnt ++;
		}
		lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
	}
	
	public void btnEndRound_Click(View view)
	{
		//play sound 
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Done is allowed once per round and only while more than 17 seconds remain. For
		// MaxRoundTime 120, elapsed must be 102 or less. The player gets a blank-answer warning
		// chain or a plain confirmation.
		if(isDonePressed == false && elapsedRoundTimeSec < (appManager.CurrentGame.MaxRoundTime - 17))//exclude last seconds
		{
			int cnt = 0;
			for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
			{
				if(TextUtils.isEmpty(rw.Answer))
					cnt ++;
			}
			
			//ask if they want to proceed with blank categories
			if(cnt>0)
			{
				// For example, two blank answers produce "Oops! You left 2 answer(s) BLANK!".
				String msg = "Oops! You left ".concat(String.valueOf(cnt)).concat(" answer(s) BLANK!\nDo you still want to enter DONE now?");
				
				showDialogEndRound("Warning",msg);
			}
			else
			{
				showDialogEndRoundStandard("Warning","Are you sure?");
			}
		}
	}
	

	public void btnHelp_Click(View view)
	{
		//play sound 
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		String url = "file:///android_asset/help_play.html";
		
		// Opens the bundled help page for game play through appManager.
		appManager.showHelp("Game Play", url, false);
	}
	
	public void btnNewLetterVote_Click(View view)
	{
		//play sound 
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Sends one new-letter vote with player and game ids. Further taps on this screen send
		// nothing.
		if(isNewLetterVoted == false)
		{
	    	IQ iq = new IQ(null, null, "set");                
			Query query = new Query(Query.NS_SET_NEW_LETTER_VOTE);                		                		        
			String newletter = "<newletter PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
			newletter = newletter.concat("GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></newletter>"));
			query.AddInnerText(newletter);  
			iq.AddInnerPacket(query);              

		 	appManager.conn.sendNetworkPacket(iq);

		 	isNewLetterVoted = true;
		}
	}
	
	public void btnPause_Click(View view)
	{
		// Both branches send the same autopause request with ap="1" and set IsOnAutoPause to 1.
		// Nothing is sent once the player is already marked as paused.
		if(appManager.alertAutoPaused != null && appManager.alertAutoPaused.isShowing() == false && appManager.player.IsOnAutoPause == 0) //you paused manually
		{
			//play sound 
			if(appManager.playSound == 1)
				playSound(appManager.soundId_GameEnds, mContext);

			appManager.showDialogOnAutopause("Sitting Out");

	    	IQ iq = new IQ(null, null, "set");                
			Query query = new Query(Query.NS_SET_UNPAUSE);              		                		        
			query.AddInnerText("<autopause ap=\"1\"></autopause>");  
			iq.AddInnerPacket(query);     

		 	appManager.conn.sendNetworkPacket(iq);

		 	appManager.player.IsOnAutoPause = 1;
		}
		else if(appManager.player.IsOnAutoPause == 0)
		{
			//play sound 
			if(appManager.playSound == 1)
				playSound(appManager.soundId_GameEnds, mContext);

			appManager.showDialogOnAutopause("Sitting Out");

	    	IQ iq = new IQ(null, null, "set");                
			Query query = new Query(Query.NS_SET_UNPAUSE);              		                		        
			query.AddInnerText("<autopause ap=\"1\"></autopause>");  
			iq.AddInnerPacket(query);     

		 	appManager.conn.sendNetworkPacket(iq);

		 	appManager.player.IsOnAutoPause = 1;
		}
	}
	
	public void btnPlayers_Click(View view)
	{
		//play sound 
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Lists the game's players with their points. Tapping a row opens that player's profile
		// with "hideFlag" set to 1, sliding up over this screen.
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.players_dialog);
		dialog.setTitle("Search games");
		dialog.setCancelable(true);

		ListView lstPlayers = (ListView)dialog.findViewById(R.id.lstPlayers);
		lstPlayers.setAdapter(playersAdapter);
		lstPlayers.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
			{
				// The list position indexes CurrentGame.ListOfPlayers directly, the same list
				// PlayersAdapter draws from.
				Player player = appManager.CurrentGame.ListOfPlayers.get(position);

				Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
				profileIntent.putExtra("playerId", String.valueOf(player.PlayerId));
				profileIntent.putExtra("un", player.Username);
				profileIntent.putExtra("hideFlag", 1);											

				startActivity(profileIntent);
				
				overridePendingTransition(R.anim.slide_in_up,0);
			}
		});		

		Button btnOk = (Button)dialog.findViewById(R.id.btnOkPlayers);		
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	public void btnCategories_Click(View view)
	{
		//play sound 
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Lists every category with its current answer. A tap jumps to that category and a long
		// press shows its description.
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.categories_dialog);
		TextView txtHeader = (TextView)dialog.findViewById(R.id.players_dialog_header);
		txtHeader.setText("Subjects");							
		dialog.setCancelable(true);

		ListView lstSubjects = (ListView)dialog.findViewById(R.id.lstPlayers);
		lstSubjects.setAdapter(categoriesAdapter);
		lstSubjects.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
			{
				// Nothing is saved before jumping, because the TextWatcher has already stored
				// every edit. SelectedCategory changes before setText so the watcher writes into
				// the category being opened.
				CategoryIndex = position;			        		
	    		SelectedCategory = appManager.CurrentGame.Categories.get(position);
	    		for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
				{
					if(rw.CategoryId == SelectedCategory.Id)
					{
						txtAnswer.setText(rw.Answer);
						break;
					}
				}
	    		lblCategory.setText(SelectedCategory.CategoryName);

	    		dialog.dismiss();
			}
		});	

		lstSubjects.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
			{
				Category cat = appManager.CurrentGame.Categories.get(position);

				appManager.showDialogAlert("More info...", cat.Description);

				return false;
			}
		});

		Button btnOk = (Button)dialog.findViewById(R.id.btnOkPlayers);		
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	public void btnWeb_Click(View view)
	{
		// Opens a full-screen dialog that cannot be cancelled by back or an outside touch, so the
		// Back button inside is the only way out. Its timer label and extend button are kept in
		// fields so the tick and extend logic can update them.
		dialogWebView = new Dialog(this, R.style.AppTheme);
		dialogWebView.setContentView(R.layout.activity_web);
		dialogWebView.setCanceledOnTouchOutside(false);
		dialogWebView.setCancelable(false);
		
		final WebView webBrowser = (WebView) dialogWebView.findViewById(R.id.webBrowser);
	    webBrowser.setWebViewClient(new HelloWebViewClient());

		lblTimerInWebView = (TextView) dialogWebView.findViewById(R.id.txtTimer);
		btnExtendInWebView = (Button)dialogWebView.findViewById(R.id.btnExtendPlayGameInWebView);
		btnExtendInWebView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Same 5-coin, 15-second, two-per-round extension as btnExtendRoundClick, with
				// early returns for the limit and for low coins.
				int costOfExtension = 5;
				
				if(numOfExtensions == 2)
				{
					if(appManager.player.NumOfCoins < costOfExtension)
						appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round. [You're very low on coins! Tap gold coin in chat section to get more.]");
					else
						appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round.");
					return;
				}
				else
				{
					if(appManager.player.NumOfCoins < costOfExtension)
					{
						appManager.showDialogAlert("Warning", "Sorry, you do not have enough coins to extend time. Tap gold coin in chat section to get some.");
						return;
					}
				}
				
					TextView lblNumOfCoinsLeft = (TextView)(((ChatView)findViewById(R.id.chatId))).findViewById(R.id.lblNumOfCoinsChat);
					lblNumOfCoinsLeft.setText(String.valueOf(appManager.player.NumOfCoins - costOfExtension));
						
					timeSec = timeSec+15;
					
					String timeNow = String.format("%02d",timeMin).concat(":").concat(String.format("%02d",timeSec));	
					
					if(appManager.playSound == 1)
						playSound(appManager.soundId_ReceiveMessage, mContext);
					
	            	if ((timeSec <= 15) && timeMin == 0) 
					{            		
	            		if(appManager.playSound == 1)
	    					playSound(appManager.soundId_Counting, mContext);
	            		
	            		lblTimer.setTextColor(Color.RED);//RED	
	            		
	            		if(lblTimerInWebView != null)
	            			lblTimerInWebView.setTextColor(Color.RED);//RED	
					}
					else
					{
						lblTimer.setTextColor(Color.rgb(0, 253, 255));//CYAN
						if(lblTimerInWebView != null)
							lblTimerInWebView.setTextColor(Color.rgb(0, 253, 255));//CYAN
					}
					
		    		lblTimer.setText(timeNow);
		    		if(lblTimerInWebView != null)
						lblTimerInWebView.setText(timeNow);
		    	
			    	//update player's coins in the game model
			    	for(Player pl : appManager.CurrentGame.ListOfPlayers)
					{
			    		if(pl.PlayerId == appManager.player.PlayerId)
			    		{
			    			pl.NumOfCoins = pl.NumOfCoins - costOfExtension;
			    			break;
			    		}
					}
			    	
			    	//update local model
			    	appManager.player.NumOfCoins = appManager.player.NumOfCoins - costOfExtension;
			    	
			    	// Same rule as btnExtendRoundClick for whether this extension moves
			    	// elapsedRoundTimeSec and CRE.
			    	if(numExtendedByOthers == 0 || (numExtendedByOthers == 1 && numOfExtensions == 1 ))
			    	{
			    		elapsedRoundTimeSec = elapsedRoundTimeSec - 15;	
					 	appManager.CRE.add(Calendar.SECOND, 15);
			    	}
		    		
		    		btnDone.setVisibility(View.GONE);
		    		numOfExtensions++;
		    		
		    		if(timerDelay != null)
		    		{
						timerDelay.cancel();
						timerDelay.purge();
						timerDelay = null;
					}

		    		//send XML to server
		    		IQ iq = new IQ(null, null, "set");                
		    		Query query = new Query(Query.NS_SET_EXTEND);                		                		        
		    		String extend = "<extend GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\" ");
		    		extend = extend.concat("PId=\"").concat(String.valueOf(appManager.player.PlayerId)).concat("\"></extend>");
		    		query.AddInnerText(extend);  
		    		iq.AddInnerPacket(query); 

		     	    appManager.conn.sendNetworkPacket(iq);
		     	   
		     	    ChatView.refreshChat();
			}
		});
		
		// The dialog copies the current time but starts cyan; the next tick sets it orange or red
		// again if needed.
		lblTimerInWebView.setText(lblTimer.getText().toString());
		lblTimerInWebView.setTextColor(Color.rgb(0, 253, 255));
		
		String url;
		// SearchEngine values 1, 2 and 3 pick one of three search start pages, and any other value
		// falls back to the first.
		int defSearch = appManager.player.SearchEngine;
		switch(defSearch)
		{
		case 1:
			url = "http://www.google.com";
			break;
		case 2:
			url = "http://www.bing.com";
			break;
		case 3:
			url = "http://search.yahoo.com";
			break;
			default:
			url = "http://www.google.com";
			break;
		}
		
		webBrowser.loadUrl(url);

	    Button btnBackToGame = (Button)dialogWebView.findViewById(R.id.btnBackToGame);
		btnBackToGame.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only dismisses the dialog; the round clock kept running while the browser was
				// open.
				dialogWebView.dismiss();
			}
		});
		
		dialogWebView.show();
	}
	
	public void btnQuitGame_Click(View view)
	{
		//play sound 
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);

		// Quitting always goes through the confirmation dialog.
		showQuitDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    boolean retValue = true;
	    // Back opens the quit dialog instead of leaving the screen. Returning true consumes the
	    // key; other keys get default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	//play sound 
			if(appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext);
			
			showQuitDialog();	               
	    }
	    else
	    {
	       retValue = super.onKeyDown(keyCode, event);    
	    }

	    return retValue;
	}
	
	public void showQuitDialog()
	{
		//create a dialog
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);       
		dialog.setContentView(R.layout.new_dialog); 
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);		
		btnOk.setText("Quit");
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
		txtTitle.setText("Quit game");
		TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		txtMessage.setText("Are you sure you want to quit game \"" + appManager.CurrentGame.Name + "\"?");
		
		//listener for the button   
		btnOk.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
	    		// Quit order matters: StopTimer and the unjoin packet both read
	    		// appManager.CurrentGame, so they must run before CurrentGame is set to null
	    		// further down.
	    		StopTimer();

	    		//play sound 
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				//leave the game and tell the server
		 	    appManager.CRE = Calendar.getInstance();
			 	appManager.CRE.add(Calendar.YEAR, 1);
				appManager.isInPlayGame = false;
				
				IQ iq = new IQ(null, null, "set");                
				Query query = new Query(Query.NS_UNJOIN_GAME);  
				String quitGame = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
				quitGame = quitGame.concat("GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></unjoin>"));
			    query.AddInnerText(quitGame);    		        
				iq.AddInnerPacket(query); 
				          
				appManager.conn.sendNetworkPacket(iq);
				
				dialog.dismiss();

				// Every timer is cancelled before leaving, so no later task touches this finished
				// screen.
				if(timerDelay != null)
				{
					timerDelay.purge();
					timerDelay.cancel();
					timerDelay = null;
				}

				if(tipTimer != null)
				{
					tipTimer.cancel();
					tipTimer.purge();
					tipTimer = null;
				}

				if(timerVotes != null)
				{
					timerVotes.cancel();
					timerVotes.purge();
					timerVotes = null;
				}

				// The game leaves the active list and the current-game slot before StartActivity
				// opens.
				appManager.ListOfActiveGames.remove(appManager.CurrentGame);
				
				appManager.CurrentGame = null;

				StopMediaPlayer();
				
				startActivity(startIntent);
				finish();
		    }                     	    
	    }); 
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//play sound 
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);

				dialog.dismiss();
			}
		});

		dialog.show();		
	}
	
	public void showDialogEndRound(String title,String message)
	{
		//create a dialog
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);    
		dialog.setContentView(R.layout.new_dialog_red); 
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);		
		btnOk.setText("Yes");
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("Cancel");
		TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		txtMessage.setText(message);
		
		btnOk.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{
				//close dialog
	    		dialog.dismiss();
	    		
	    		// A second, stricter cutoff of 22 seconds. With MaxRoundTime 120 and elapsed 100,
	    		// the first warning opens (100 < 103), but Yes does nothing since 100 is not below
	    		// 98.
	    		if(elapsedRoundTimeSec < (appManager.CurrentGame.MaxRoundTime - 22) )//exclude last seconds
				{
					int cnt = 0;
					for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
					{
						if(TextUtils.isEmpty(rw.Answer))
							cnt ++;
					}
					
					//ask again if they want to proceed with blank categories
					showDialogEndRoundConfirm("Warning", "Are you sure?\n Your ".concat(String.valueOf(cnt)).concat(" blank answer(s) will be automatically marked WRONG if you enter DONE now. Continue?"));
				}
	    	}
	    }); 
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	public void showDialogEndRoundConfirm(String title,String message)
	{
		//create a dialog
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);       
		dialog.setContentView(R.layout.new_dialog); 
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);		
		btnOk.setText("Continue");
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("Cancel");
		TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		txtMessage.setText(message);

		btnOk.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
	    		// Rechecks the 22-second cutoff at confirm time, since the clock kept running
	    		// while the dialog was open. Past the cutoff, the dialog just closes.
	    		if(elapsedRoundTimeSec < (appManager.CurrentGame.MaxRoundTime - 22) )//exclude last seconds
				{
	    			//player is done, send end of round to server
			    	IQ iq = new IQ(null, null, "set");                
					Query query = new Query(Query.NS_END_OF_ROUND);                		                		        
					String endofround = "<endrbyplayer PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
					endofround = endofround.concat("GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></endrbyplayer>"));
					query.AddInnerText(endofround);  
					iq.AddInnerPacket(query);              

				 	appManager.conn.sendNetworkPacket(iq);
				 	
					// Marks Done so btnEndRound_Click ignores further taps this round.
					isDonePressed = true;
	    		}
				
				dialog.dismiss();
		    }                     	    
	    }); 
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	//user ended current round
	public void showDialogEndRoundStandard(String title,String message)
	{
		//create a dialog
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);        
		dialog.setContentView(R.layout.new_dialog); 
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);		
		btnOk.setText("Yes");
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("No");
		TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		txtMessage.setText(message);
		
		// Same send-and-mark logic as showDialogEndRoundConfirm, reached when no answer is blank.
		btnOk.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{
	    		if(elapsedRoundTimeSec < (appManager.CurrentGame.MaxRoundTime - 22) )//exclude last seconds
				{
	    			//player is done, send end of round to server
			    	IQ iq = new IQ(null, null, "set");                
					Query query = new Query(Query.NS_END_OF_ROUND);                		                		        
					String endofround = "<endrbyplayer PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
					endofround = endofround.concat("GId=\"".concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></endrbyplayer>"));
					query.AddInnerText(endofround);  
					iq.AddInnerPacket(query);              

				 	appManager.conn.sendNetworkPacket(iq);

				 	isDonePressed = true;
	    		}

				dialog.dismiss();
		    }                     	    
	    }); 
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	@Override
	public void OnUnJoinGameResponse()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Acts only when appManager reports this player as the last one left. It stops
				// every timer, clears the round state and returns to StartActivity with the game's
				// name. Exceptions in this path are swallowed.
				if(appManager.lastPlayer == 1)
				{
					try
					{
						//play sound 
						if(appManager.playSound == 1)
							playSound(appManager.soundId_GameEnds, mContext);

						if(roundTimer != null)
						{
							roundTimer.cancel();
							roundTimer.purge();
							roundTimer = null;
						}

						if(timerDelay != null)
						{
							timerDelay.purge();
							timerDelay.cancel();	
							timerDelay = null;
						}

						if(tipTimer != null)
						{
							tipTimer.cancel();
							tipTimer.purge();
							tipTimer = null;
						}

						if(timerVotes != null)
						{
							timerVotes.cancel();
							timerVotes.purge();
							timerVotes = null;
						}

						appManager.CRE = Calendar.getInstance();
						appManager.CRE.add(Calendar.YEAR, 1);
						appManager.isInPlayGame = false;
						
						appManager.player.IsOnAutoPause = 0;

						if(appManager.CurrentGame != null)
						{
							appManager.ListOfActiveGames.remove(appManager.CurrentGame);
							String name  = appManager.CurrentGame.Name;

							appManager.CurrentGame = null;
							// lastPlayer is reset here. The local startIntent carries "gameName"
							// and is separate from the startIntent field.
							appManager.lastPlayer = 0;
							Intent startIntent = new Intent(mContext, StartActivity.class);
							startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startIntent.putExtra("gameName",name);
							StopMediaPlayer();
							startActivity(startIntent);            
							finish();
						}
					}
					catch(Exception ex)
					{

					}
				}
			}});
	} 

	@Override
	public void OnExtendRound()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Another player extended the round, so the end point moves back 15 seconds for
				// everyone. The shown clock itself is not changed here.
				elapsedRoundTimeSec = elapsedRoundTimeSec - 15;	
				numExtendedByOthers++;
			 	appManager.CRE.add(Calendar.SECOND, 15);
			 	
			 	if(timerDelay != null)
			 	{
			 		timerDelay.purge();
			 		timerDelay.cancel();
			 	}
			 	// The indicator is scheduled for when the shown seconds run out. With timeSec at
			 	// 10, extendRound runs 10 seconds later on the Timer's thread.
			 	timerDelay = new Timer();
			 	timerDelay.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						//extend round
						extendRound();						
					}
				}, timeSec*1000);
			}});
	}

	public void extendRound()
	{
		// Replaces any current indicator with the "extended" message, after closing a browser
		// activity or the web dialog.
		hideActivityIndicator();
		
		//if web browser is open, close it
		if(appManager.activeActivity.getClass() == WebActivity.class)
			appManager.activeActivity.finish();
		
		if(dialogWebView != null)
			dialogWebView.dismiss();
		
		showActivityIndicator(mContext,getResources().getString(R.string.title_extended));		
	}

	@Override
	public void OnTerminated()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{		
				// The server ended this player's session. Everything stops, the player is marked
				// auto-paused and TempActivity takes over.
				StopTimer();

				if(timerDelay != null)
		    	{
					timerDelay.purge();
					timerDelay.cancel();	
					timerDelay = null;
				}

				if(tipTimer != null)
				{
					tipTimer.cancel();
					tipTimer.purge();
					tipTimer = null;
				}

				if(timerVotes != null)
				{
					timerVotes.cancel();
					timerVotes.purge();
					timerVotes = null;
				}

				appManager.CRE = Calendar.getInstance();
				appManager.CRE.add(Calendar.YEAR, 1);
				appManager.isInPlayGame = false;
				
				appManager.player.IsOnAutoPause = 1;
				
				hideActivityIndicator();
								
				StopMediaPlayer();

				Intent tempIntent = new Intent(mContext, TempActivity.class);
				startActivity(tempIntent);
				finish();
			}});	
	}
	
	@Override
	public void OnResumed(final int toResume)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{				
				// The server sends the seconds left. Elapsed is set so that MaxRoundTime minus
				// elapsed equals that value. With MaxRoundTime 120 and toResume 45, elapsed
				// becomes 75 and the clock shows 0:45.
				elapsedRoundTimeSec = appManager.CurrentGame.MaxRoundTime - toResume;
		 		
				timeMin = toResume / 60;
		   		timeSec = toResume % 60;
			}});
	}

	@Override
	public void OnGetPlayerProfileResponse(Element response) 
	{	
	}

	@Override
	public void OnFinishRoundResponse() 
	{
		runOnUiThread(new Runnable(){                
            public void run()
            {             	
            	if(appManager.playSound == 1)
					playSound(appManager.soundId_NewScreen, mContext);
            	
            	//clear animation if it's still running
             	if(animLetterBlinking != null)
             	{
             		lblLetter.clearAnimation();
             		animLetterBlinking = null;
             	}

             	// Cuts the round down to 21 seconds: the deadline becomes now plus 21 and the
             	// display 0:21. The next tick shows 0:20 inside the extend window.
             	elapsedRoundTimeSec = appManager.CurrentGame.MaxRoundTime - 21;
    	    	appManager.CRE = Calendar.getInstance();
    		 	appManager.CRE.add(Calendar.SECOND, 21);
             	//update UI timer
    		 	timeSec = 21;
	    		timeMin = 0;
            }});
	}

	@Override
	public void OnNewRoundRoundResponse() 
	{
		runOnUiThread(new Runnable(){                
            public void run()
            {            	
            	if(appManager.playSound == 1)
					playSound(appManager.soundId_RoundBegin, mContext);
            	
            	// Stops the clock, clears the answers so onCreate can refill them, and resets the
            	// vote label.
            	StopTimer();

            	elapsedRoundTimeSec = 0;
            	
            	appManager.CurrentGame.CurrentRound.RoundAnswers.clear();
            	
            	txtAnswer.setText("");
            	
            	btnNewLetterVote.setText(titleNewLetterVote);

            	//refresh intent
            	finish();
				Intent in = getIntent();
				in.putExtra("newL", "new");
				
				StopMediaPlayer();
				
            	startActivity(in);            	
            }
        });
	}

	@Override
	public void OnLetterVoteResponse() 
	{
		runOnUiThread(new Runnable(){                
            public void run()
            {            	
            	if(appManager.playSound == 1)
					playSound(appManager.soundId_NewLetter, mContext);
            	
            	// Counts new-letter votes reported by the server and shows the total next to the
            	// base label.
            	newLetterFor++;

            	btnNewLetterVote.setText(titleNewLetterVote.concat(String.valueOf(newLetterFor)));
            }
        });
	}

	@Override
	public void OnEndOfRoundResponse() 
	{
		runOnUiThread(new Runnable(){                
            public void run()
            {            	
            	//play sound 
				if(appManager.playSound == 1)
					playSound(appManager.soundId_RoundEnd, mContext);
								
				// The round is over. It stops all timers, marks the app as reviewing answers,
				// releases the music and opens the challenge screen, hiding the indicator shown
				// when time ran out.
				StopTimer(); 
         	   	      
         	   	if(timerDelay != null)
		    	{
					timerDelay.purge();
					timerDelay.cancel();	
					timerDelay = null;
				}

				if(tipTimer != null)
				{
					tipTimer.cancel();
					tipTimer.purge();
					tipTimer = null;
				}

				if(timerVotes != null)
				{
					timerVotes.cancel();
					timerVotes.purge();
					timerVotes = null;
				}
		    	
         	   	appManager.CRE = Calendar.getInstance();
         	   	appManager.CRE.add(Calendar.YEAR, 1);
                appManager.isInPlayGame = false;
                appManager.isInAnswersReview = true;
                
        		StopMediaPlayer();

                startActivity(challengeIntent);            
                finish(); 
                
                hideActivityIndicator();
            }
        });
	}
	
	@Override
	public void OnCheckIfInGame(final Element element)
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Only a "removed" reply acts here. A late joiner stays on the screen, and anyone
				// else leaves for StartActivity after the timers stop and the game is dropped.
				if(element.getNodeName().equalsIgnoreCase("removed"))
				{	
		       		int isLateJoiner = 0;
		       		//check if you're a late joiner
		       		for (Player pl : appManager.CurrentGame.ListOfPlayers)            
	        		{
		       			if(pl.PlayerId == appManager.player.PlayerId && pl.IsLateJoiner == 1)
		       				isLateJoiner = 1;
	        		}
		       		
		       		if( isLateJoiner == 0)
		       		{
			       		StopTimer();

			       		//play sound 
		       			if(appManager.playSound == 1)
		       				playSound(appManager.soundId_Tap, mContext);

			       		//removed from game, leave play screen
				 	    appManager.CRE = Calendar.getInstance();
					 	appManager.CRE.add(Calendar.YEAR, 1);
						appManager.isInPlayGame = false;
						
						if(tipTimer != null)
						{
							tipTimer.cancel();
							tipTimer.purge();
							tipTimer = null;
						}
						
						if(timerVotes != null)
						{
							timerVotes.cancel();
							timerVotes.purge();
							timerVotes = null;
						}

						//remove from active list
						appManager.ListOfActiveGames.remove(appManager.CurrentGame);
      					appManager.CurrentGame = null;

      					StopMediaPlayer();

				 	    startActivity(startIntent);
				 	    finish();
		       		}
				}
		   	}
		});	   	
	}
	

	public void ShowVotingResults()
	{
		dialogVotingResult = new Dialog(this, R.style.CustomDialogTheme);
		dialogVotingResult.setContentView(R.layout.vote_results_dialog);
		TextView txtHeader = (TextView)dialogVotingResult.findViewById(R.id.players_dialog_header);
		// The header names the previous round, CurrentRound.Id minus 1. For example, round 3 shows
		// "Round 2".
		txtHeader.setText("Voting results - Round ".concat(String.valueOf(appManager.CurrentGame.CurrentRound.Id-1)));							
		dialogVotingResult.setCancelable(true);

		ListView lstSubjects = (ListView)dialogVotingResult.findViewById(R.id.lstPlayers);
		lstSubjects.setAdapter(resolvedAnswersAdapter);
		
		Button btnOk = (Button)dialogVotingResult.findViewById(R.id.btnDoneVotes);		
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(timerVotes != null)
				{
					timerVotes.cancel();
					timerVotes.purge();
					timerVotes = null;
				}

				dialogVotingResult.dismiss();

			}
		});

		dialogVotingResult.show();
		// The window is widened to fill the screen after show(), on the window the dialog has just
		// built.
		WindowManager.LayoutParams params = dialogVotingResult.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogVotingResult.getWindow().setAttributes(params);
	}
	
	//Adapter for categories
	public class CategoriesAdapter extends BaseAdapter 
	{
		private Context mContext;
		
		public CategoriesAdapter(Context c) 
		{
			mContext = c;
		}
		
		/**
		 * getCount and getItem return 0 and null when there is no current game. getView assumes a
		 * current game exists.
		 */
		public int getCount() 
		{
			return (appManager.CurrentGame != null) ? appManager.CurrentGame.Categories.size() : 0;
		}
	
		public Category getItem(int position) 
		{
			return (appManager.CurrentGame != null) ? appManager.CurrentGame.Categories.get(position) : null;
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		// create a text row for each category, showing the current answer
		public View getView(int position, View convertView, ViewGroup parent) 
		{    
			// Builds a new TextView for every row instead of reusing convertView.
			Category cat = appManager.CurrentGame.Categories.get(position);
			
		    TextView catView = new TextView(mContext);
		    catView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); 
		    catView.setPadding(0, 8, 0, 8);
		    catView.setTextColor(Color.BLACK);

		    String answ = "";
		    // If several RoundAnswers share a category id, the last one wins.
		    for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers)
				if(rw.CategoryId == cat.Id)
					answ = rw.Answer;
		    
		    // An answered row reads "Name - " plus the round letter and the answer, so "Fruit -
		    // Banana" for letter B. An unanswered row ends at the dash.
		    if(answ.equals(""))
		    	catView.setText(cat.CategoryName.concat(" - ").concat(""));
		    else
		    	catView.setText(cat.CategoryName.concat(" - ").concat(lblFirstLetter.getText().toString()).concat(answ));

		    return catView;
	    }
	}

	//Adapter for players
	public class PlayersAdapter extends BaseAdapter 
	{
		private Context mContext;
		
		public PlayersAdapter(Context c) 
		{
			mContext = c;
		}
		
		public int getCount() 
		{
			return (appManager.CurrentGame != null) ? appManager.CurrentGame.ListOfPlayers.size() : 0;
		}
	
		public Player getItem(int position) 
		{
			return (appManager.CurrentGame != null) ? appManager.CurrentGame.ListOfPlayers.get(position) : null;
		}

		public long getItemId(int position) 
		{
			return 0;
		}	
	
		// create a row with name and score for each player
		public View getView(int position, View convertView, ViewGroup parent) 
		{              
	        // Rows reuse convertView when given one, and only inflate a new item layout when there
	        // is none.
	        View v = convertView;
	        if (v == null) 
	        {
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.item_player_stats, null);
	        }        
	
	        Player player = appManager.CurrentGame.ListOfPlayers.get(position);               
	
	        if (player != null) 
	        {
	            TextView lblPlayer = (TextView) v.findViewById(R.id.lblPlayer);  
	            lblPlayer.setText(player.Username);
	
	            TextView lblScore = (TextView) v.findViewById(R.id.lblScore);  
	            lblScore.setText(String.valueOf(player.Points));
	        }
	
	        return v;
	    }
	}

	/**
	 * ListOfResolvedAnswers mixes two item kinds, ResolvedAnswer rows and String player names used
	 * as headers. getView picks the layout by exact class.
	 */
	public class ResolvedAnswersAdapter extends BaseAdapter 
	{
		private Context mContext;

		public ResolvedAnswersAdapter(Context c) 
		{
			mContext = c;
		}

		public int getCount() 
		{
			return appManager.ListOfResolvedAnswers.size();
		}

		public Object getItem(int position) 
		{
			return appManager.ListOfResolvedAnswers.get(position);
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		// items are either a resolved answer row or a player header row
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View viewToReturn;
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Object itemObj = appManager.ListOfResolvedAnswers.get(position);

			if(itemObj.getClass() == ResolvedAnswer.class)
			{
				ResolvedAnswer ra = (ResolvedAnswer) itemObj;

				viewToReturn = vi.inflate(R.layout.resolved_votes_item, null); 

				TextView lblCategory = (TextView) viewToReturn.findViewById(R.id.lblCategory);
				lblCategory.setText(ra.categoryName);

				TextView lblAnswer = (TextView) viewToReturn.findViewById(R.id.lblAnswer);  
				lblAnswer.setText(ra.answer);

				TextView lblAccepted = (TextView) viewToReturn.findViewById(R.id.lblAccept);  
				lblAccepted.setText(String.valueOf(ra.countAccepted));

				TextView lblDenied = (TextView) viewToReturn.findViewById(R.id.lblDeny);  
				lblDenied.setText(String.valueOf(ra.countDenied));

				TextView lblComp = (TextView) viewToReturn.findViewById(R.id.lblComp);
				lblComp.setText(String.valueOf(ra.countCompromised));

				TextView lblFinal = (TextView) viewToReturn.findViewById(R.id.lblFinal);	
				// The verdict needs a strict majority over both other counts, and any tie falls to
				// COMPR. For example, 3 accepted, 1 denied and 0 compromised gives OK'd, while 2
				// accepted and 2 denied gives COMPR.
				if(ra.countAccepted > ra.countDenied && ra.countAccepted > ra.countCompromised)
				{
					lblFinal.setText("OK'd");
					lblFinal.setTextColor(Color.WHITE);
				}
				else if(ra.countDenied > ra.countAccepted && ra.countDenied > ra.countCompromised)
				{
					lblFinal.setText("DENIED");
					lblFinal.setTextColor(Color.rgb(153, 0, 0));
				}
				else
				{
					lblFinal.setText("COMPR.");
					lblFinal.setTextColor(Color.rgb(41, 0, 145));
				}
			}
			else
			{
				String playerName = (String) itemObj;

				viewToReturn = vi.inflate(R.layout.resolved_votes_header, null);

				TextView lblPlayer = (TextView) viewToReturn.findViewById(R.id.lblPlayer);  
				lblPlayer.setText(playerName);

				TextView lblAnswer = (TextView) viewToReturn.findViewById(R.id.lblAnswer);
				// Header rows underline their column labels. Every header except the first row
				// also switches them to black text.
				if(position > 0)
					lblAnswer.setTextColor(Color.BLACK);
				lblAnswer.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

				TextView lblAccepted = (TextView) viewToReturn.findViewById(R.id.lblAccept);
				if(position > 0)
					lblAccepted.setTextColor(Color.BLACK);
				lblAccepted.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

				TextView lblDenied = (TextView) viewToReturn.findViewById(R.id.lblDeny);
				if(position > 0)
					lblDenied.setTextColor(Color.BLACK);
				lblDenied.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

				TextView lblComp = (TextView) viewToReturn.findViewById(R.id.lblComp);
				if(position > 0)
					lblComp.setTextColor(Color.BLACK);
				lblComp.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

				TextView lblFinal = (TextView) viewToReturn.findViewById(R.id.lblFinal);
				if(position > 0)
					lblFinal.setTextColor(Color.BLACK);
				lblFinal.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			}

			return viewToReturn;
		}
	}
}
