/*
 * Runs one timed single-player round. It shows the round letter and one subject at a time, and
 * keeps one RoundAnswer per category in the shared app manager's current round; the player moves
 * between subjects by swiping, tapping arrows or picking from a list, and typed text is saved as
 * they go. A one-second Timer posts to the UI thread, counting the displayed minutes and seconds
 * down and elapsedRoundTimeSec up, and changes the buttons and colours in the last 30 seconds.
 * When elapsed reaches MaxRoundTime it prefixes answers with the letter, collects the non-empty
 * ones and opens the challenge screen five seconds later. The extension, Done, new-letter, quit
 * and delegate callbacks all edit the same timer fields, and their exit paths stop timers and
 * release the shared static MediaPlayer before finishing.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.RoundAnswer;
import com.fenvibex.networking.AppManager;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DefaultLocale lint is suppressed because the time strings are built with String.format and no
 * explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class PlaySinglePlayerGameActivity extends BaseActivity {
	/**
	 * lblTimerInWebView and btnExtendInWebView (below) stay null until btnWeb_Click opens the
	 * browser dialog, which is why every use of them checks for null first.
	 */
	TextView lblTimer, lblLetter, lblRound, lblRank, lblUnanswered, lblPoints, lblCategory, lblFirstLetter, lblTimerInWebView, lblNewLetterVote;
	TextView lblGameName, lblNewLetterFor;
	Button btnDone, btnExtend, btnExtendInWebView, btnNewLetter, btnNewLetterVote;
	Button subjectButton;
	EditText txtAnswer;
	/**
	 * timeMin and timeSec hold the countdown that is shown, while elapsedRoundTimeSec counts up
	 * from 0 and decides when the round ends. numOfExtensions counts this player's purchased
	 * extensions and is kept at 2 or less. newLetterFor counts letter-vote responses for the vote
	 * button's caption.
	 */
	int timeMin, timeSec, CategoryIndex, elapsedRoundTimeSec, PreviousCategoryId, isExtended, numOfExtensions, numExtendedByOthers, newLetterFor;
	/**
	 * Horizontal distance of the last fling, written in onFling and read by the category label's
	 * long-click listener to tell a still press from a swipe.
	 */
	float distX;
	String startChatText, pressedUsername;
	/**
	 * Base caption of the vote button; OnLetterVoteResponse appends the running count and
	 * OnNewRoundRoundResponse restores it unchanged.
	 */
	final String titleNewLetterVote = "New-Letter Vote ";
	Intent startIntent, profileViewActivity, challengeIntent;
	Context mContext;
	/**
	 * roundTimer drives the per-second tick; timerDelay and tipTimer are cancelled, purged and
	 * nulled on the end, extension, quit and termination paths, each guarded by a null check.
	 */
	Timer roundTimer, timerDelay, tipTimer;
	RoundAnswer SelectedRoundAnswer;
	Category SelectedCategory, PreviousCategory, NextCategory;
	CategoriesAdapter categoriesAdapter;
	SwipeLayout swipeLayout;
	Dialog dialogWebView;
	/**
	 * Static, so the reference outlives one activity instance; each exit path stops, releases and
	 * nulls it so that the next onCreate can create a fresh player.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * isPausedAtNewRound is true when the player enters already on auto-pause and makes the second
	 * tick leave the game; isDonePressed blocks further Done taps once a round end has been
	 * confirmed.
	 */
	Boolean isPausedAtNewRound, isLastSeconds, isNewLetterVoted, isDonePressed;
	Vibrator vibrator;
	MotionEvent eventSwipe;
	/**
	 * Duration in milliseconds of the last fling. The touch listeners on the category label and
	 * answer box compare it with 100 and then reset it to 0, so it affects only one following
	 * touch.
	 */
	long diff;
	Boolean isUpTap = false;
	private GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs on first entry and again on each new-letter or new-round restart, which finishes
		// this activity and starts it anew with the "newL" extra.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_single_player_game);
		
		// Media Player
		if (AppManager.mediaPlayerStart != null) {
			// The start-screen music is stopped and dropped only when it is playing; a paused or
			// finished player is left referenced.
			if (AppManager.mediaPlayerStart.isPlaying()) {
				AppManager.mediaPlayerStart.stop();
				AppManager.mediaPlayerStart = null;
			}
		}
		
		// Non-null only when this screen was relaunched by showDialogNewLetter or
		// OnNewRoundRoundResponse; it is used to skip the demo hints on such restarts.
		String cameFromNewLetter = getIntent().getStringExtra("newL");
		
		this.appManager = AppManagerSingleton.getAppManager();
		// Clear previous delegate
		this.appManager.activeActivity = null;
		// The delegate and active activity are cleared and then set to this instance so that the
		// On... callbacks below reach this screen; onResume registers them again.
		this.appManager.appManagerDelegate = null;
		// Register this activity as delegate
		this.appManager.appManagerDelegate = this;
		this.appManager.activeActivity = this;
		
		profileViewActivity = new Intent(PlaySinglePlayerGameActivity.this, ProfileViewActivity.class);

		this.mContext = this;
		
		// Load game
		this.appManager.CurrentGame.CurrentRound.RoundId = this.appManager.SinglePLayerRoundId;
		// Both round ids take the single-player round id; the round label below shows
		// CurrentGame.RoundId.
		this.appManager.CurrentGame.RoundId = this.appManager.SinglePLayerRoundId;
		
		this.appManager.CurrentGame.CurrentRound.RoundState = 1;
		
		// Timer
		this.appManager.CRE = Calendar.getInstance();
		// CRE becomes now plus MaxRoundTime seconds, e.g. 120 gives now plus two minutes.
		// Extensions add 15 seconds to it, Done resets it to now plus 6, and every exit path
		// pushes it one year ahead.
		this.appManager.CRE.add(Calendar.SECOND, this.appManager.CurrentGame.MaxRoundTime);
		
		
		// Gestures
		gestureDetector = new GestureDetector(this.mContext, new MyGestureDetector());
		
		this.categoriesAdapter = new CategoriesAdapter(this.mContext);
		
		this.startIntent = new Intent(PlaySinglePlayerGameActivity.this, StartActivity.class);
		// With CLEAR_TOP, starting StartActivity removes any activities above an existing
		// StartActivity instance instead of stacking a new one on top.
		this.startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		this.challengeIntent = new Intent(PlaySinglePlayerGameActivity.this, ChallengeActivity.class);
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// Chat
		final ChatView chat = (ChatView) findViewById(R.id.chatId);
		
		// A new looping player is created on every onCreate and stored in the static field; it
		// only starts when PlayMusicOnAI is 1, and the chat's music button icon is set to match.
		mediaPlayer = MediaPlayer.create(this.mContext, R.raw.quiz_show_timer);
		mediaPlayer.setLooping(true);
		
		if (this.appManager.CurrentGame.PlayMusicOnAI == 1) {
			// Play music
			mediaPlayer.start();
			// Change image
			chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
		}
		else {
			// Change image
			chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
		}
		
		// If an exit path has already released and nulled the player, a tap creates and starts a
		// new looping one. Otherwise the tap toggles pause or resume and records the choice in
		// PlayMusicOnAI, so the next onCreate follows it.
		chat.btnPlayMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(mContext, R.raw.quiz_show_timer);
					mediaPlayer.setLooping(true);
					// Start
					mediaPlayer.start();
				}
				else {
					// If the media player is on, playing
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						// Change image
						chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
						// Set variable
						appManager.CurrentGame.PlayMusicOnAI = 0;
					}
					else {
						mediaPlayer.start();
						// Change image
						chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
						// Set variable
						appManager.CurrentGame.PlayMusicOnAI = 1;
					}
				}
			}
		});
		
		// Demo hints on the first round
		if (this.appManager.CurrentGame.CurrentRound.Id == 1 && cameFromNewLetter == null && this.appManager.isDemoMode == 1) {
			// Hand animation
			final ImageView imgHandSwipe = (ImageView) findViewById(R.id.imgHandSwipe);
			// Four hints are chained through onAnimationEnd, each hiding its hand image and
			// starting the next: swipe, tap to answer, tap for subjects, then chat. They run only
			// on round Id 1 in demo mode and not after a new-letter restart.
			imgHandSwipe.setVisibility(View.VISIBLE);
			// The hand slides 400 px to the left; a repeat count of 4 means five passes of 1500
			// ms, about 7.5 seconds before the next hint.
			TranslateAnimation swipeHint = new TranslateAnimation(0, -400, 0, 0);
			swipeHint.setDuration(1500);
			swipeHint.setRepeatCount(4);
			imgHandSwipe.setAnimation(swipeHint);
			swipeHint.start();
			// Two identical long toasts are queued, so the message stays up for about twice the
			// length of one toast.
			for (int i = 0; i < 2; i++)
				Toast.makeText(this.mContext, "Swipe left/right to change subjects...", Toast.LENGTH_LONG).show();
			swipeHint.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					imgHandSwipe.setVisibility(View.GONE);
					
					ImageView imgHandTapAnswer = (ImageView) findViewById(R.id.imgHandTapAnswer);
					imgHandTapAnswer.setVisibility(View.VISIBLE);
					// Fades from full to half opacity and back through REVERSE; a repeat count of
					// 4 gives five passes of 600 ms, three seconds in all.
					AlphaAnimation tapAnswerHint = new AlphaAnimation(1, 0.5f);
					tapAnswerHint.setDuration(600);
					tapAnswerHint.setRepeatCount(4);
					tapAnswerHint.setRepeatMode(Animation.REVERSE);
					imgHandTapAnswer.setAnimation(tapAnswerHint);
					tapAnswerHint.start();
					Toast.makeText(mContext, "Tap to answer...", Toast.LENGTH_LONG).show();
					tapAnswerHint.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {									
						}
						@Override
						public void onAnimationRepeat(Animation animation) {											
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							imgHandTapAnswer.setVisibility(View.GONE);
							
							final ImageView imgHandTap = (ImageView) findViewById(R.id.imgHandTap);
							imgHandTap.setVisibility(View.VISIBLE);
							// Same pulse as the previous hint but with 1000 ms passes, five in
							// all, about five seconds.
							AlphaAnimation tapSubjectsHint = new AlphaAnimation(1, 0.5f);
							tapSubjectsHint.setDuration(1000);
							tapSubjectsHint.setRepeatCount(4);
							tapSubjectsHint.setRepeatMode(Animation.REVERSE);
							imgHandTap.setAnimation(tapSubjectsHint);
							tapSubjectsHint.start();
							for (int i = 0; i < 3; i++)
								Toast.makeText(mContext, "Tap to see subjects...", Toast.LENGTH_SHORT).show();
							tapSubjectsHint.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {									
								}
								@Override
								public void onAnimationRepeat(Animation animation) {										
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									imgHandTap.setVisibility(View.GONE);
									final ImageView imgHandChat = (ImageView) findViewById(R.id.imgHandChat);
									imgHandChat.setVisibility(View.VISIBLE);
									AlphaAnimation chatHint = new AlphaAnimation(1, 0.5f);
									chatHint.setDuration(1000);
									// A repeat count of 5 gives six 1000 ms passes; this is the
									// last hint in the chain.
									chatHint.setRepeatCount(5);
									chatHint.setRepeatMode(Animation.REVERSE);
									imgHandChat.setAnimation(chatHint);
									chatHint.start();
									for (int i = 0; i < 3; i++)
										Toast.makeText(mContext, "Chat with other players in multiplayer mode...", Toast.LENGTH_SHORT).show();
									chatHint.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {									
										}
										@Override
										public void onAnimationRepeat(Animation animation) {											
										}
										@Override
										public void onAnimationEnd(Animation animation) {
											imgHandChat.setVisibility(View.GONE);
										}
									});
								}
							});
						}
					});
				}
			});
		}
		
		this.lblTimer = (TextView) findViewById(R.id.lblTimePlayGame);
		this.lblLetter = (TextView) findViewById(R.id.lblLetterPlayGame);
		this.lblFirstLetter = (TextView) findViewById(R.id.lblFirstLetter);
		this.lblRound = (TextView) findViewById(R.id.lblRoundPlayGame);
		this.lblRank = (TextView) findViewById(R.id.lblPositionPlayGame);
		this.lblUnanswered = (TextView) findViewById(R.id.lblUnansweredPlayGame);
		this.lblPoints = (TextView) findViewById(R.id.lblPointsPlayGame);
		this.lblCategory = (TextView) findViewById(R.id.lblCategoryNamePlayGame);
		this.txtAnswer = (EditText) findViewById(R.id.txtAnswerPlayGame);
		this.btnDone = (Button) findViewById(R.id.btnDonePlayGame);
		this.btnExtend = (Button) findViewById(R.id.btnExtendPlayGame);
		this.btnNewLetterVote = (Button) findViewById(R.id.btnNewLetterVotePlayGame);
		
		this.numExtendedByOthers = 0;
		this.numOfExtensions = 0;
		
		isDonePressed = false;
		
		isNewLetterVoted = false;
		
		// Initial settings, activity loaded
		elapsedRoundTimeSec = 0;
		
		isPausedAtNewRound = false;
		
		if (this.appManager.player.IsOnAutoPause == 1)
			isPausedAtNewRound = true;
		else {
			if (this.appManager.playSound == 1)
				playSound(this.appManager.soundId_RoundBegin, this);
		}
		
		// Invisible buttons
		btnDone.setVisibility(View.VISIBLE);
		// Extend stays hidden until the last 30 seconds of the tick; its web-view copy exists only
		// once the browser dialog has been opened.
		btnExtend.setVisibility(View.GONE);
		if (btnExtendInWebView != null)
			btnExtendInWebView.setVisibility(View.GONE);
		
		// elapsedRoundTimeSec was just set to 0, so both branches give the same start value here.
		// For example, MaxRoundTime 150 gives 2 minutes and 30 seconds, shown as "2:30".
		if (this.appManager.isPowerOn) {
			// Timer
			timeMin = this.appManager.CurrentGame.MaxRoundTime / 60;
			timeSec = this.appManager.CurrentGame.MaxRoundTime % 60;
			
		}
		else {
			timeMin = (this.appManager.CurrentGame.MaxRoundTime - elapsedRoundTimeSec) / 60;
			timeSec = (this.appManager.CurrentGame.MaxRoundTime - elapsedRoundTimeSec) % 60;
		}
		
		// Minutes are not padded here, but the tick pads both parts with %02d, so "2:30" turns
		// into "02:29" after the first second.
		String timeNow = String.valueOf(timeMin).concat(":").concat(String.format("%02d", timeSec));
		this.lblTimer.setText(timeNow);
		// Cyan is the normal colour; the tick switches to orange from 30 down to 16 seconds and to
		// red at 15 and below, both only when the minute is 0.
		this.lblTimer.setTextColor(Color.rgb(0, 253, 255));
		
		// Letter
		this.lblLetter.setText(this.appManager.CurrentGame.CurrentRound.Letter.toUpperCase());
		
		this.lblFirstLetter.setText(this.appManager.CurrentGame.CurrentRound.Letter.toUpperCase());
		
		// Round
		if (this.appManager.CurrentGame.NumberOfPoints == 0)
			this.lblRound.setText("Round: ".concat(String.valueOf(this.appManager.CurrentGame.RoundId)).concat("/").concat(String.valueOf(this.appManager.CurrentGame.NumberOfRounds)));
		else
			// No of rounds not known. Point game.
			this.lblRound.setText("Round: ".concat(String.valueOf(this.appManager.CurrentGame.RoundId)));
		
		// Rank
		this.lblRank.setText("(1/1)");
		
		// Round answers
		for (Category cat : this.appManager.CurrentGame.Categories) {
			// One empty RoundAnswer is added per category, in category order, so every lookup by
			// CategoryId below finds a match. The new-letter and new-round paths clear the list
			// before relaunching, so this loop does not add a second set.
			RoundAnswer rw = new RoundAnswer();
			rw.CategoryId = cat.Id;
			rw.Answer = "";
			this.appManager.CurrentGame.CurrentRound.RoundAnswers.add(rw);
		}
		
		// Count of letter-vote responses, starting at 0 for this screen instance.
		newLetterFor = 0;
		
		// Unanswered
		this.lblUnanswered.setText("Unanswered: ".concat(String.valueOf(this.appManager.CurrentGame.Categories.size())));
		
		// Points
		if (this.appManager.CurrentGame.NumberOfPoints == 0)
			this.lblPoints.setText(String.valueOf(this.appManager.CurrentGame.CurrentRound.Points));
		else
			// No of rounds not known. Point game.
			this.lblPoints.setText(String.valueOf(this.appManager.CurrentGame.CurrentRound.Points).concat("/").concat(String.valueOf(this.appManager.CurrentGame.NumberOfPoints)));
		
		// Selected Category and Answer
		CategoryIndex = 0;
		// The first category is selected on entry; an empty Categories list would make get(0)
		// throw IndexOutOfBoundsException.
		SelectedCategory = this.appManager.CurrentGame.Categories.get(CategoryIndex);
		
		this.lblCategory.setText(String.valueOf(SelectedCategory.CategoryName));
		
		if (TextUtils.isEmpty(startChatText))
			startChatText = "";

		// Timer - Seconds tick
		roundTimer = new Timer();
		// The Timer runs on its own thread, so each tick is posted through runOnUiThread; this
		// keeps the counter and view changes in order with the click and swipe handlers. With a
		// delay of 0 and a period of 1000 ms, the first tick fires at once.
		roundTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The display stops decreasing at 0:00 while elapsedRoundTimeSec keeps
						// rising. A negative second wraps to 59 and the minute drops, e.g. 2:00
						// becomes 1:59.
						if (timeSec > 0 || timeMin > 0)
							timeSec--;
						
						elapsedRoundTimeSec++;
						
						if (timeSec < 0) {
							timeSec = 59;
							timeMin--;
						}
						
						// On auto-pause the round is abandoned on the second tick, about one
						// second in because the first tick runs at once. The game is dropped from
						// the active list, CurrentGame is nulled, and StartActivity opens with
						// "inactive" set to "1".
						if (elapsedRoundTimeSec > 1 && isPausedAtNewRound) {
							// Timer - Seconds tick - STOP
							if (roundTimer != null) {
								roundTimer.cancel();
								roundTimer.purge();
								roundTimer = null;
							}
							
							// Expire cache
							appManager.CRE = Calendar.getInstance();
							// The same one-year push of CRE is done on every path that leaves the
							// round.
							appManager.CRE.add(Calendar.YEAR, 1);
							// Delete cached game
							if (appManager.CurrentGame != null) {
								appManager.ListOfActiveGames.remove(appManager.CurrentGame);
								appManager.CurrentGame = null;
							}
							
							appManager.isInPlayGame = false;
							
							appManager.player.IsOnAutoPause = 0;
							
							// Stop the mediaplayer
							if (mediaPlayer != null) {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
								}
								mediaPlayer.release();
								mediaPlayer = null;
							}
							
							startIntent.putExtra("inactive", "1");
							
							startActivity(startIntent);
							
							finish();
						}
						else if (elapsedRoundTimeSec >= appManager.CurrentGame.MaxRoundTime) {
							// Reached when elapsed meets MaxRoundTime. Extensions move this moment
							// 15 seconds later by lowering elapsed, and Done moves it to six
							// seconds away by setting elapsed to MaxRoundTime minus 6. Any
							// exception in this block is caught and dropped.
							try {
								// Round is over
								
								// Prefix answers with the round letter
								for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
									if (!TextUtils.isEmpty(rw.Answer)) {
										// Stored answers hold only what was typed after the
										// letter, which is shown separately in lblFirstLetter. For
										// letter "B" and typed "anana", this stores "Banana";
										// blank answers stay empty.
										String completeAnswer = lblLetter.getText().toString().concat(rw.Answer);
										rw.Answer = completeAnswer;
									}
								}
								
								// Play sound
								if (appManager.playSound == 1)
									playSound(appManager.soundId_RoundEnd, mContext);
								
								// Stop this timer
								StopTimer();
								
								// Stop delay timer
								if (timerDelay != null) {
									timerDelay.purge();
									timerDelay.cancel();
									timerDelay = null;
								}
								
								// IsOnAutoPause is set to 1 and cleared again if any answer is
								// non-empty. A round left fully blank therefore marks the player
								// as sitting out, and the next onCreate sets isPausedAtNewRound.
								appManager.player.IsOnAutoPause = 1;
								
								for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
									if (!rw.Answer.equals("")) {
										appManager.player.IsOnAutoPause = 0;
										break;
									}
								}
								
								// Expire cache
								appManager.CRE = Calendar.getInstance();
								appManager.CRE.add(Calendar.YEAR, 1);
								
								appManager.isInPlayGame = false;
								
								hideActivityIndicator();
								
								// If the registered active activity is a WebActivity it is
								// finished, so the player is not left on that screen when the
								// round ends.
								if (appManager.activeActivity.getClass() == WebActivity.class)
									appManager.activeActivity.finish();
								
								if (dialogWebView != null)
									dialogWebView.dismiss();
								
								// The indicator covers the 5000 ms wait before the challenge
								// screen opens.
								showActivityIndicator(mContext, "Gathering answers...");
								
								// After 5 seconds launch the review activity
								Timer tm = new Timer();
								// Runs once after 5000 ms on the Timer's own thread rather than
								// through runOnUiThread; it starts ChallengeActivity, finishes
								// this screen and then hides the indicator.
								tm.schedule(new TimerTask() {
									
									@Override
									public void run() {
										// Expire cache
										appManager.CRE = Calendar.getInstance();
										appManager.CRE.add(Calendar.YEAR, 1);
										
										// Play Game screen is off
										appManager.isInPlayGame = false;
										
										// Answers Review screen is on
										appManager.isInAnswersReview = true;
										
										// Stop the mediaplayer
										if (mediaPlayer != null) {
											if (mediaPlayer.isPlaying()) {
												mediaPlayer.stop();
											}
											mediaPlayer.release();
											mediaPlayer = null;
										}
										
										startActivity(challengeIntent);
										finish();
										
										hideActivityIndicator();
									}
								}, 5000);
								
								// The resolving lists are rebuilt in this same tick, well before
								// the delayed task fires, so the challenge screen finds them
								// filled. Only answers with text are kept, each stamped with this
								// player's id and the round id.
								appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.clear();
								appManager.CurrentGame.CurrentRound.RoundAnswersAll.clear();
								
								for (RoundAnswer answer : appManager.CurrentGame.CurrentRound.RoundAnswers) {
									// Only non-empty answers
									if (answer.Answer.length() > 0) {
										answer.PlayerId = appManager.player.PlayerId;
										answer.RoundId = appManager.CurrentGame.CurrentRound.RoundId;
										appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.add(answer);
										
										appManager.CurrentGame.CurrentRound.RoundAnswersAll.add(answer);
									}
								}
							}
							catch (Exception ex) {
							}
						}
						else {
							// Running branch: both parts are padded, so 1 minute 5 seconds shows
							// as "01:05".
							String time = String.format("%02d", timeMin).concat(":").concat(String.format("%02d", timeSec));
							
							// Orange window, 30 down to 16 seconds with minute 0: Done is hidden
							// and Extend is shown. Extend is dimmed by a zero-length 0.5 alpha
							// animation that stays applied; the dimming only changes looks, and
							// the click handlers check coins and the cap again themselves.
							if (timeSec <= 30 && timeSec > 15 && timeMin == 0) {
								
								// Disable Done button
								btnDone.setVisibility(View.GONE);
								
								// Show Extend button
								btnExtend.setVisibility(View.VISIBLE);
								if (btnExtendInWebView != null)
									btnExtendInWebView.setVisibility(View.VISIBLE);
								
								for (Player pl : appManager.CurrentGame.ListOfPlayers) {
									if (pl.PlayerId == appManager.player.PlayerId) {
										// If 5 or more coins
										// It is possible to buy up to 2 extensions
										if (pl.NumOfCoins >= 5 && numOfExtensions <= 1) {
											btnExtend.clearAnimation();
											if (btnExtendInWebView != null)
												btnExtendInWebView.clearAnimation();
										}
										else {
											// Disable extension button
											AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
											alpha.setDuration(0);
											alpha.setFillAfter(true);
											btnExtend.startAnimation(alpha);
											if (btnExtendInWebView != null)
												btnExtendInWebView.startAnimation(alpha);
										}
										break;
									}
								}
								
								// At exactly 30 seconds the system sound plays, or the device
								// vibrates for one second when sound is off. From 29 to 16 the low
								// counting sound plays on each tick.
								if (appManager.playSound == 1 && timeSec == 30)
									playSound(appManager.soundId_SystemMsg, mContext);
								else if (appManager.playSound == 1 && timeSec != 0 && timeSec <= 29) {
									playSound(appManager.soundId_Counting_Low, mContext);
								}
								else {
									if (appManager.playSound != 1 && timeSec == 30)
										vibrator.vibrate(1000);
								}
								
								// Color change
								lblTimer.setTextColor(getResources().getColor(R.color.orange)); // Orange
								if (lblTimerInWebView != null)
									lblTimerInWebView.setTextColor(getResources().getColor(R.color.orange)); // Orange
							}
							else {
								// Enable Done button
								btnDone.setVisibility(View.VISIBLE);
								
								// Hide Extend button
								btnExtend.setVisibility(View.GONE);
								if (btnExtendInWebView != null)
									btnExtendInWebView.setVisibility(View.GONE);
							}
							
							// Last 15 seconds with minute 0. The previous else branch has just
							// shown Done and hidden Extend, so this block sets them back within
							// the same tick. The counting sound plays each second except at 0, and
							// the timer turns red.
							if (timeSec <= 15 && timeMin == 0) {
								
								if (appManager.playSound == 1 && timeSec != 0)
									playSound(appManager.soundId_Counting, mContext);
								
								// Disable Done button
								btnDone.setVisibility(View.GONE);
								
								// Show Extend button
								btnExtend.setVisibility(View.VISIBLE);
								if (btnExtendInWebView != null)
									btnExtendInWebView.setVisibility(View.VISIBLE);
								
								for (Player pl : appManager.CurrentGame.ListOfPlayers) {
									if (pl.PlayerId == appManager.player.PlayerId) {
										// If 5 or more coins and not more than 2 extensions
										if (pl.NumOfCoins >= 5 && numOfExtensions <= 1) {
											// Enable extension button
											btnExtend.clearAnimation();
											if (btnExtendInWebView != null)
												btnExtendInWebView.clearAnimation();
										}
										else {
											// Disable extension button
											AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
											alpha.setDuration(0);
											alpha.setFillAfter(true);
											btnExtend.startAnimation(alpha);
											if (btnExtendInWebView != null)
												btnExtendInWebView.startAnimation(alpha);
										}
										break;
									}
								}
								
								// Color change
								lblTimer.setTextColor(Color.RED); // Red
								if (lblTimerInWebView != null)
									lblTimerInWebView.setTextColor(Color.RED); // Red
							}
							
							// The main label and, when the browser dialog has been opened, its
							// copy get the same text on every tick.
							lblTimer.setText(time);
							
							if (lblTimerInWebView != null)
								lblTimerInWebView.setText(time);
						}
					}
				});

			}
		}, 0, 1000);
		
		// Focus on category label
		lblCategory.requestFocus();
		// The hint is cleared while the field has focus and put back when focus leaves.
		txtAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				if (hasFocus) {
					txtAnswer.setHint("");
				}
				else {
					txtAnswer.setHint("_____Enter answer here");
				}
			}
		});
		
		// Listener for text change in an answer
		txtAnswer.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The whole field text is written into the selected category's answer and the
				// blanks are recounted. This also runs on programmatic setText when switching
				// subjects; by then SelectedCategory already points to the new category, so the
				// loaded text is written back to its own answer. Six categories with two filled
				// show "4 Unanswered".
				int cnt = 0;
				for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
					if (rw.CategoryId == SelectedCategory.Id) {
						rw.Answer = String.valueOf(txtAnswer.getText());
					}
					if (TextUtils.isEmpty(rw.Answer))
						cnt++;
				}
				lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				

			}
		});
		
		// Initialize layout for swipe gestures
		swipeLayout = (SwipeLayout) findViewById(R.id.swipeLayout);
		// Flings over the swipe layout are passed to this detector, which calls
		// MyGestureDetector.onFling.
		swipeLayout.gestureDetector = gestureDetector;
		
		// Consume the touch after a fling
		lblCategory.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// diff is set by every fling, including short ones. A fling of 100 ms or more
				// makes the next touch on the label be consumed (true), while shorter or no fling
				// lets it through. Either way diff resets to 0, so only one touch is affected.
				if (diff < 100) {
					diff = 0;
					return false;
				}
				else {
					diff = 0;
					return true;
				}

			}
		});
		
		lblCategory.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The description shows only when the last recorded horizontal movement is under 5
				// px in either direction. distX is reset afterwards, and returning false leaves
				// the event unconsumed.
				if (Math.abs(distX) < 5) {
					Category category = appManager.CurrentGame.Categories.get(CategoryIndex);
					appManager.showDialogAlert("More info...", category.Description);
				}
				distX = 0;
				return false;
			}
		});
		
		// Same rule as the category label: after a fling of at least 100 ms, the next touch on the
		// answer box is consumed and diff is reset.
		txtAnswer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (diff < 100) {
					diff = 0;
					return false;
				}
				else {
					diff = 0;
					return true;
				}

			}
		});
	}
	
	/**
	 * Only onFling does any work; the other callbacks return false or do nothing.
	 */
	class MyGestureDetector implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Flings shorter than 100 ms are ignored and return false. A positive distX means a
			// rightward swipe and goes to the previous subject; for example, x going from 300 to
			// 100 gives -200, a left swipe to the next subject.
			float x1 = e1.getX();
			float x2 = e2.getX();
			distX = x2 - x1;
			diff = e2.getEventTime() - e1.getEventTime();

			if (diff < 100) {
				return false;
			}

			// Swipe to the right: previous subject
			if (distX > 0) {
				if (CategoryIndex > 0) {
					// Play sound
					if (appManager.playSound == 1)
						playSound(appManager.soundId_Swipe, mContext);
					
					// The current text is saved before the index moves. Loading the next answer
					// with setText then fires the TextWatcher, which writes that same text back to
					// the new category.
					for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
						if (rw.CategoryId == SelectedCategory.Id) {
							// Save answer
							rw.Answer = txtAnswer.getText().toString();
						}
					}
					
					CategoryIndex--;
					
					// Set current category
					SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);
					
					// Set Answer
					for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
						if (rw.CategoryId == SelectedCategory.Id) {
							// Load answer
							txtAnswer.setText(rw.Answer);
						}
					}
					
					// Change Category
					lblCategory.setText(SelectedCategory.CategoryName);
					// The width is read when the swipe happens, so the slide distance follows the
					// label's laid-out size.
					int width = lblCategory.getWidth();
					// The new label slides in from the left by its own width. The next-subject
					// branch uses +width to slide in from the right.
					TranslateAnimation animation = new TranslateAnimation(-width, 0, 0, 0);
					lblCategory.clearAnimation();
					lblCategory.setAnimation(animation);
					animation.setDuration(300);
					animation.start();
				}
				else {
					// Play not swiped sound
					if (appManager.playSound == 1)
						playSound(appManager.soundId_NewScreen, mContext);
				}
				
				// Calculate the number of not answered
				int cnt = 0;
				for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
					if (TextUtils.isEmpty(rw.Answer))
						cnt++;
				}
				
				lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
			}
			// Swipe to the left: next subject
			else {
				// The last valid index is size minus 1; at that index a left swipe only plays the
				// edge sound.
				if (CategoryIndex < appManager.CurrentGame.Categories.size() - 1) {
					// Play sound
					if (appManager.playSound == 1)
						playSound(appManager.soundId_Swipe, mContext);
					
					for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
						if (rw.CategoryId == SelectedCategory.Id) {
							// Save answer
							rw.Answer = txtAnswer.getText().toString();
						}
					}
					
					CategoryIndex++;
					
					// Set current category
					SelectedCategory = appManager.CurrentGame.Categories.get(CategoryIndex);
					
					// Set Answer
					for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
						if (rw.CategoryId == SelectedCategory.Id) {
							// Load answer
							txtAnswer.setText(rw.Answer);
						}
					}
					
					lblCategory.setText(SelectedCategory.CategoryName);
					
					// Change Category
					int width = lblCategory.getWidth();
					// +width starts the label one width to the right and slides it back to its
					// place.
					TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
					lblCategory.clearAnimation();
					lblCategory.setAnimation(animation);
					animation.setDuration(300);
					animation.start();
				}
				else {
					// Play not swiped sound
					if (appManager.playSound == 1)
						playSound(appManager.soundId_NewScreen, mContext);
				}
				
				// Calculate the number of not answered
				int cnt = 0;
				for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
					if (TextUtils.isEmpty(rw.Answer))
						cnt++;
				}
				
				lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
			}
			// Any fling of 100 ms or more is reported as handled, including ones at either end of
			// the list.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// The delegate and active activity are registered again so that callbacks come to this
		// instance once it is back in the foreground.
		super.onResume();
		
		// Switch to this instance
		this.appManager = AppManagerSingleton.getAppManager();
		this.appManager.appManagerDelegate = this;
		this.appManager.activeActivity = this;
		
		this.mContext = this;
	}
	
	/**
	 * Cancels the tick, writes the final time to both labels, then resets timeMin and timeSec to
	 * the full MaxRoundTime, e.g. 90 gives 1 and 30. It reads CurrentGame, so callers run it
	 * before CurrentGame is nulled, as showQuitDialog does.
	 */
	public void StopTimer() {
		if (this.roundTimer != null) {
			this.roundTimer.cancel();
			this.roundTimer.purge();
			this.roundTimer = null;
		}
		
		// Last update
		String timeNow = String.format("%02d", this.timeMin).concat(":").concat(String.format("%02d", this.timeSec));
		this.lblTimer.setText(timeNow);
		
		if (this.lblTimerInWebView != null)
			this.lblTimerInWebView.setText(timeNow);
		
		timeMin = this.appManager.CurrentGame.MaxRoundTime / 60;
		timeSec = this.appManager.CurrentGame.MaxRoundTime % 60;
	}
	
	/**
	 * The cap of two extensions is checked first, with a coin hint added when coins are also under
	 * 5; after that, at least 5 coins are needed.
	 */
	public void btnExtendRoundClick(View view) {
		if (this.numOfExtensions == 2) {
			if (this.appManager.player.NumOfCoins < 5)
				this.appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round. [You're very low on coins! Tap gold coin in chat section to get more.]");
			else
				this.appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round.");
			return;
		}
		
		if (this.appManager.player.NumOfCoins >= 5) {
			TextView lblNumOfCoinsLeft = (TextView) ((ChatView) findViewById(R.id.chatId)).findViewById(R.id.lblNumOfCoinsChat);
			// The coin label is given the balance minus 5 before the two balances are actually
			// reduced below.
			lblNumOfCoinsLeft.setText(String.valueOf(this.appManager.player.NumOfCoins - 5));
			
			// Add 15 seconds
			this.timeSec += 15;
			
			// Seconds grow without a carry into minutes. Extend is shown only with minute 0 and 30
			// seconds or fewer, so the sum stays at 45 or less, e.g. 0:12 becomes "00:27".
			String timeNow = String.format("%02d", this.timeMin).concat(":").concat(String.format("%02d", this.timeSec));
			
			if (this.appManager.playSound == 1)
				playSound(this.appManager.soundId_ReceiveMessage, this.mContext);
			
			// After adding 15 seconds the time is above 15, so this branch normally picks cyan;
			// the next tick in the last 30 seconds sets orange or red again.
			if (this.timeSec <= 15 && this.timeMin == 0) {
				if (this.appManager.playSound == 1)
					playSound(this.appManager.soundId_Counting, this.mContext);
				
				this.lblTimer.setTextColor(Color.RED); // Red
				if (this.lblTimerInWebView != null)
					this.lblTimerInWebView.setTextColor(Color.RED); // Red
			}
			else {
				this.lblTimer.setTextColor(Color.rgb(0, 253, 255));
				if (this.lblTimerInWebView != null)
					this.lblTimerInWebView.setTextColor(Color.rgb(0, 253, 255));
			}
			
			this.lblTimer.setText(timeNow);
			
			if (this.lblTimerInWebView != null)
				this.lblTimerInWebView.setText(timeNow);
			
			// Update coins for this player
			for (Player pl : this.appManager.CurrentGame.ListOfPlayers) {
				if (pl.PlayerId == this.appManager.player.PlayerId) {
					// Five coins come off both this player's ListOfPlayers entry and
					// appManager.player, keeping the tick's coin check and this handler's check in
					// step.
					pl.NumOfCoins -= 5;
					break;
				}
			}
			
			this.appManager.player.NumOfCoins -= 5;
			
			// If 0 players extended time
			if (this.numExtendedByOthers == 0 || numExtendedByOthers == 1 && this.numOfExtensions == 1) {
				// Add actual time
				this.elapsedRoundTimeSec -= 15;
				this.appManager.CRE.add(Calendar.SECOND, 15);
			}
			
			// Disable Done button
			this.btnDone.setVisibility(View.GONE);
			
			// The increment comes after the cap check at the top, so the count stops at 2.
			numOfExtensions++;
			
			// Clean the timer
			if (this.timerDelay != null) {
				this.timerDelay.cancel();
				this.timerDelay.purge();
				this.timerDelay = null;
			}
			
			// Last chat refresh
			ChatView.refreshChat();
		}
		else {
			this.appManager.showDialogAlert("Warning", "Sorry, you do not have enough coins to extend time. Tap gold coin in chat section to get some.");
			return;
		}
	}
	
	/**
	 * Same save, move and load as a right swipe, without sound or animation; the blank count is
	 * refreshed even at the first subject.
	 */
	public void btnShowPrevCat_Click(View view)
	{
		// Moving back
		if (this.CategoryIndex > 0)  {
			for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
				if (rw.CategoryId == this.SelectedCategory.Id) {
					// Save answer
					rw.Answer = this.txtAnswer.getText().toString();
				}
			}
					
			this.CategoryIndex--;
			
			// Set current category
			this.SelectedCategory = this.appManager.CurrentGame.Categories.get(this.CategoryIndex);
			
			// Set Answer
			for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
				if (rw.CategoryId == this.SelectedCategory.Id) {
					// Load answer
					this.txtAnswer.setText(rw.Answer);
				}
			}
			
			this.lblCategory.setText(this.SelectedCategory.CategoryName);
		}
		
		// Calculate the number of not answered
		int cnt = 0;
		for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
			if (TextUtils.isEmpty(rw.Answer)) 
				cnt++;
		}
		
		this.lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
	}
	
	public void btnShowNextCat_Click(View view)
	{
		// Mirror of the previous-subject handler with the upper bound of size minus 1.
		if (this.CategoryIndex < (this.appManager.CurrentGame.Categories.size() - 1))
		{
			for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
				if (rw.CategoryId == this.SelectedCategory.Id) {
					// Save answer
					rw.Answer = this.txtAnswer.getText().toString();
				}
			}
			
			this.CategoryIndex++;
			
			// Set current category
			this.SelectedCategory = this.appManager.CurrentGame.Categories.get(this.CategoryIndex);
			
			// Set Answer
			for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
				if (rw.CategoryId == this.SelectedCategory.Id) {
					// Load answer
					this.txtAnswer.setText(rw.Answer);
				}
			}
			
			this.lblCategory.setText(this.SelectedCategory.CategoryName);
		}
		
		// Calculate the number of not answered
		int cnt = 0;
		for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
			if (TextUtils.isEmpty(rw.Answer)) 
				cnt++;
		}
		
		this.lblUnanswered.setText(String.valueOf(cnt).concat(" Unanswered"));
	}
	
	public void btnEndRound_Click(View view)
	{
		// The tap sound plays before the guards below, so it is heard even when the tap is
		// ignored.
		if (this.appManager.playSound == 1)
			playSound(this.appManager.soundId_Tap, this.mContext);
		
		// Set once a Done confirmation has moved the round to its last six seconds, so later taps
		// do nothing.
		if (isDonePressed)
			return;
		
		// Too late in the round to end it now
		if (this.elapsedRoundTimeSec >= this.appManager.CurrentGame.MaxRoundTime - 17)
			return;
		
		int cnt = 0;
		for (RoundAnswer rw : this.appManager.CurrentGame.CurrentRound.RoundAnswers) {
			if (TextUtils.isEmpty(rw.Answer))
				cnt++;
		}
		
		// With blanks, two dialogs run in a chain (showDialogEndRound, then
		// showDialogEndRoundConfirm); with none, a single standard confirmation is shown.
		if (cnt > 0) {
			// Popup "Are you sure" with [QUESTION]
			String msg = "Oops! You left " + cnt + " answer(s) BLANK!\nDo you still want to enter DONE now?";
			showDialogEndRound("Warning", msg);
		}
		else {
			// Popup "Are you sure" - standard
			showDialogEndRoundStandard("Warning", "Are you sure?");
		}
	}
	
	public void btnHelp_Click(View view)
	{
		if (this.appManager.playSound == 1)
			playSound(this.appManager.soundId_Tap, mContext);
		
		this.appManager.showHelp("Game Play", "file:///android_asset/help_play.html", false);
	}
	
	public void btnNewLetterVote_Click(View view) {
		// In this single-player screen, OK does not wait for a vote; showDialogNewLetter picks a
		// letter and restarts at once.
		showDialogNewLetter("New Letter", "In Multiplayer games, players can agree to vote for a new letter at any time. Tap OK if you want a new letter + timer restart now.");
	}
	
	public void btnPause_Click(View view) {
		// Both branches run the same steps, so the net effect is: whenever the player is not
		// already sitting out, play the sound, show the "Sitting Out" dialog and set IsOnAutoPause
		// to 1. A later onCreate then starts paused unless the round end clears the flag.
		if (this.appManager.alertAutoPaused != null && !this.appManager.alertAutoPaused.isShowing() && appManager.player.IsOnAutoPause == 0) {
			// Sound
			if (appManager.playSound == 1)
				playSound(appManager.soundId_GameEnds, this.mContext);
			
			this.appManager.showDialogOnAutopause("Sitting Out");
			appManager.player.IsOnAutoPause = 1;
		}
		else if (appManager.player.IsOnAutoPause == 0) {
			// Sound
			if (appManager.playSound == 1)
				playSound(appManager.soundId_GameEnds, this.mContext);
			
			this.appManager.showDialogOnAutopause("Sitting Out");
			appManager.player.IsOnAutoPause = 1;
		}
	}
	
	public void btnCategories_Click(View view) {
		if (this.appManager.playSound == 1)
			playSound(this.appManager.soundId_Tap, mContext);
		
		// The dialog lists the categories through categoriesAdapter, whose rows show each stored
		// answer with the first letter in front.
		final Dialog dialog = new Dialog(PlaySinglePlayerGameActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.categories_dialog);
		
		TextView header = (TextView) dialog.findViewById(R.id.players_dialog_header);
		header.setText("Subjects");
		
		dialog.setCancelable(true);
		
		ListView lstSubjects = (ListView) dialog.findViewById(R.id.lstPlayers);
		lstSubjects.setAdapter(this.categoriesAdapter);
		lstSubjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// The adapter indexes Categories by position, so the tapped row's position is also
				// the category index. No explicit save is needed because the TextWatcher has
				// already stored the current text, and the setText below recounts the blanks.
				CategoryIndex = position;
				
				// Set current category
				SelectedCategory = appManager.CurrentGame.Categories.get(position);
				
				// Load answer of the selected category
				for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
					if (rw.CategoryId == SelectedCategory.Id) {
						txtAnswer.setText(rw.Answer);
						break;
					}
				}
				
				lblCategory.setText(SelectedCategory.CategoryName);
				
				dialog.dismiss();
			}
		});
		
		// Long click description
		lstSubjects.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A long press shows the subject's description in an alert instead of selecting
				// it.
				Category cat = appManager.CurrentGame.Categories.get(position);
				appManager.showDialogAlert("More info...", cat.Description);
				return false;
			}
		});
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnOkPlayers);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	public void btnWeb_Click(View view) {
		// A full-screen dialog that neither a back press nor an outside touch can close; only the
		// Back to game button dismisses it.
		dialogWebView = new Dialog(PlaySinglePlayerGameActivity.this, R.style.AppTheme);
		dialogWebView.setContentView(R.layout.activity_web);
		dialogWebView.setCanceledOnTouchOutside(false);
		dialogWebView.setCancelable(false);
		
		WebView webBrowser = (WebView) dialogWebView.findViewById(R.id.webBrowser);
		webBrowser.setWebViewClient(new HelloWebViewClient());
		
		// Storing these views in fields lets the tick mirror the time and the extend state into
		// the browser dialog.
		lblTimerInWebView = (TextView) dialogWebView.findViewById(R.id.txtTimer);
		
		btnExtendInWebView = (Button) dialogWebView.findViewById(R.id.btnExtendPlayGameInWebView);
		
		btnExtendInWebView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This handler repeats btnExtendRoundClick step for step but checks coins before
				// touching any state; changes to one should be made to the other too.
				if (numOfExtensions == 2) {
					if (appManager.player.NumOfCoins < 5)
						appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round. [You're very low on coins! Tap gold coin in chat section to get more.]");
					else
						appManager.showDialogAlert("Warning", "Sorry, you've already added the maximum time for this round.");
					return;
				}
				else {
					if (appManager.player.NumOfCoins < 5) {
						appManager.showDialogAlert("Warning", "Sorry, you do not have enough coins to extend time. Tap gold coin in chat section to get some.");
						return;
					}
				}
				
				TextView lblNumOfCoinsLeft = (TextView) ((ChatView) findViewById(R.id.chatId)).findViewById(R.id.lblNumOfCoinsChat);
				lblNumOfCoinsLeft.setText(String.valueOf(appManager.player.NumOfCoins - 5));
				
				// Add 15 seconds
				timeSec += 15;
				
				String timeNow = String.format("%02d", timeMin).concat(":").concat(String.format("%02d", timeSec));
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_ReceiveMessage, mContext);
				
				if (timeSec <= 15 && timeMin == 0) {
					if (appManager.playSound == 1)
						playSound(appManager.soundId_Counting, mContext);
					
					lblTimer.setTextColor(Color.RED); // Red
					if (lblTimerInWebView != null)
						lblTimerInWebView.setTextColor(Color.RED); // Red
				}
				else {
					lblTimer.setTextColor(Color.rgb(0, 253, 255));
					if (lblTimerInWebView != null)
						lblTimerInWebView.setTextColor(Color.rgb(0, 253, 255));
				}
				
				lblTimer.setText(timeNow);
				
				if (lblTimerInWebView != null)
					lblTimerInWebView.setText(timeNow);
				
				// Update coins for this player
				for (Player pl : appManager.CurrentGame.ListOfPlayers) {
					if (pl.PlayerId == appManager.player.PlayerId) {
						pl.NumOfCoins -= 5;
						break;
					}
				}
				
				appManager.player.NumOfCoins -= 5;
				
				// If 0 players extended time
				if (numExtendedByOthers == 0 || numExtendedByOthers == 1 && numOfExtensions == 1) {
					// Add actual time
					elapsedRoundTimeSec -= 15;
					appManager.CRE.add(Calendar.SECOND, 15);
				}
				
				// Disable Done button
				btnDone.setVisibility(View.GONE);
				
				numOfExtensions++;
				
				// Clean the timer
				if (timerDelay != null) {
					timerDelay.cancel();
					timerDelay.purge();
					timerDelay = null;
				}
				
				// Last chat refresh
				ChatView.refreshChat();
			}
		});
		
		// The dialog starts with the current time in cyan; in the last 30 seconds the next tick
		// sets orange or red again.
		lblTimerInWebView.setText(lblTimer.getText().toString());
		lblTimerInWebView.setTextColor(Color.rgb(0, 253, 255));
		
		String url;
		
		// SearchEngine 1, 2 and 3 pick a start page; any other value falls back to the first.
		int defSearch = this.appManager.player.SearchEngine;
		switch (defSearch) {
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
		
		Button btnBackToGame = (Button) dialogWebView.findViewById(R.id.btnBackToGame);
		btnBackToGame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogWebView.dismiss();
			}
		});
		
		dialogWebView.show();
	}
	
	public void btnQuitGame_Click(View view) {
		if (this.appManager.playSound == 1)
			playSound(this.appManager.soundId_Tap, mContext);
		
		showQuitDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key other than Back is passed to the base class.
		boolean result = false;
		
		// Back asks for confirmation to quit instead of leaving straight away.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.appManager.playSound == 1)
				playSound(this.appManager.soundId_Tap, mContext);
			// Back button
			showQuitDialog();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	public void showDialogNewLetter(String title, String message) {
		final Dialog dialog = new Dialog(PlaySinglePlayerGameActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		
		Button btnOkPrompt = (Button) dialog.findViewById(R.id.btnConfirmDialog);
		Button btnCancelPrompt = (Button) dialog.findViewById(R.id.btnCancelDialog);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		
		txtMessage.setText(message);
		
		btnCancelPrompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnOkPrompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Random letter
				int index = new Random().nextInt(24) + 1;
				appManager.CurrentGame.CurrentRound.Letter = appManager.Letters[index];
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_RoundBegin, mContext);
				
				// StopTimer runs before the answers are cleared and CurrentGame is still set,
				// which it needs because it reads MaxRoundTime.
				StopTimer();
				
				// Reset elapsed time
				elapsedRoundTimeSec = 0;
				
				// Clean answers from previous round
				appManager.CurrentGame.CurrentRound.RoundAnswers.clear();
				txtAnswer.setText("");
				
				// The activity finishes and relaunches itself with its own intent plus "newL". The
				// new onCreate rebuilds the answers cleared above and skips the demo hints, and
				// releasing the static player first lets it create a fresh one.
				PlaySinglePlayerGameActivity.this.finish();
				
				Intent in = PlaySinglePlayerGameActivity.this.getIntent();
				in.putExtra("newL", "new");
				
				// Stop the mediaplayer
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				PlaySinglePlayerGameActivity.this.startActivity(in);
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	public void showQuitDialog() {
		final Dialog dialog = new Dialog(PlaySinglePlayerGameActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Quit");
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
		txtTitle.setText("Quit game");
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		txtMessage.setText("Are you sure you want to quit game \"" + this.appManager.CurrentGame.Name + "\"?");
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// StopTimer comes first because it reads CurrentGame, which this handler nulls a
				// few steps later.
				StopTimer();
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				dialog.dismiss();
				if (tipTimer != null) {
					tipTimer.cancel();
					tipTimer.purge();
					tipTimer = null;
				}
				
				appManager.ListOfActiveGames.remove(appManager.CurrentGame);
				appManager.CurrentGame = null;
				
				// Stop the mediaplayer
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				// Uses the field intent, so StartActivity gets CLEAR_TOP and none of the extras
				// set on the other exit paths.
				startActivity(startIntent);
				
				finish();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
	}
	
	public void showDialogEndRound(String title, String message) {
		final Dialog dialog = new Dialog(PlaySinglePlayerGameActivity.this, R.style.CustomDialogTheme);
		// The red layout marks the blank-answers warning; Yes leads to a second confirmation
		// listing the blank count.
		dialog.setContentView(R.layout.new_dialog_red);
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Yes");
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("Cancel");
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		txtMessage.setText(message);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// Only if more than 7 seconds are left
				if (elapsedRoundTimeSec < appManager.CurrentGame.MaxRoundTime - 7) {
					// Blanks are recounted at click time, and the second dialog opens only while
					// more than seven seconds remain; otherwise Yes just closes.
					int cnt = 0;
					for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
						if (TextUtils.isEmpty(rw.Answer))
							cnt++;
					}
					
					showDialogEndRoundConfirm("Warning", "Are you sure?\n Your " + cnt + " blank answer(s) will be automatically marked WRONG if you enter DONE now. Continue?");
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void showDialogEndRoundConfirm(String title, String message) {
		final Dialog dialog = new Dialog(PlaySinglePlayerGameActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Continue");
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("Cancel");
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		txtMessage.setText(message);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only if more than 7 seconds are left
				if (elapsedRoundTimeSec < appManager.CurrentGame.MaxRoundTime - 7) {
					// End the round in 6 seconds
					if (appManager.playSound == 1)
						playSound(appManager.soundId_NewScreen, mContext);
					
					// Done sets elapsed to MaxRoundTime minus 6 and the display to 0:06, so the
					// round ends after six more ticks; with 120 seconds, elapsed becomes 114 and
					// the end fires at 120. The display lands in the red window, so the counting
					// sound plays.
					elapsedRoundTimeSec = appManager.CurrentGame.MaxRoundTime - 6;
					appManager.CRE = Calendar.getInstance();
					appManager.CRE.add(Calendar.SECOND, 6);
					timeSec = 6;
					timeMin = 0;
					
					// Forbid consecutive clicks
					isDonePressed = true;
				}
				dialog.dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void showDialogEndRoundStandard(String title, String message) {
		final Dialog dialog = new Dialog(PlaySinglePlayerGameActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		dialog.setCanceledOnTouchOutside(false);
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Yes");
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("No");
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		txtMessage.setText(message);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only if more than 7 seconds are left
				if (elapsedRoundTimeSec < appManager.CurrentGame.MaxRoundTime - 7) {
					// End the round in 6 seconds
					if (appManager.playSound == 1)
						playSound(appManager.soundId_NewScreen, mContext);
					
					// Same six-second end as the blank-answers confirmation; the two handlers
					// should stay in step.
					elapsedRoundTimeSec = appManager.CurrentGame.MaxRoundTime - 6;
					appManager.CRE = Calendar.getInstance();
					appManager.CRE.add(Calendar.SECOND, 6);
					timeSec = 6;
					timeMin = 0;
					
					// Forbid consecutive clicks
					isDonePressed = true;
				}
				dialog.dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Builds a new TextView for every row without reusing convertView; each row shows the category
	 * name and its stored answer.
	 */
	public class CategoriesAdapter extends BaseAdapter {

		private Context mContext;
		
		public CategoriesAdapter(Context c) {
			mContext = c;
		}
		
		@Override
		public int getCount() {
			// With no current game the list is empty, so getView is not called and never reaches
			// its CurrentGame lookup.
			return appManager.CurrentGame != null ? appManager.CurrentGame.Categories.size() : 0;
		}
		
		@Override
		public Category getItem(int position) {
			return appManager.CurrentGame != null ? appManager.CurrentGame.Categories.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the item click handler works from the position only.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Category cat = appManager.CurrentGame.Categories.get(position);
			
			TextView catView = new TextView(mContext);
			catView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			catView.setPadding(0, 8, 0, 8);
			catView.setTextColor(Color.BLACK);
			
			String answ = "";
			// The last RoundAnswer matching the category wins; the answers list holds one per
			// category.
			for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.RoundAnswers) {
				if (rw.CategoryId == cat.Id) {
					answ = rw.Answer;
				}
			}
			
			// Blank answers show "Name - ", while filled ones get the first letter in front, e.g.
			// "B" and "anana" give "Name - Banana".
			if (answ.equals(""))
				catView.setText(cat.CategoryName.concat(" - ").concat(""));
			else
				catView.setText(cat.CategoryName.concat(" - ").concat(lblFirstLetter.getText().toString()).concat(answ));
			
			return catView;
			
		}
	}
	
	@Override
	public void OnUnJoinGameResponse() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Check last player status
				if (appManager.lastPlayer == 1) {
					try {
						// Play the last sound when timeout
						if (appManager.playSound == 1)
							playSound(appManager.soundId_GameEnds, mContext);

						// Stop all timers
						if (roundTimer != null) {
							roundTimer.cancel();
							roundTimer.purge();
							roundTimer = null;
						}
						if (timerDelay != null) {
							timerDelay.purge();
							timerDelay.cancel();
							timerDelay = null;
						}
						if (tipTimer != null) {
							tipTimer.cancel();
							tipTimer.purge();
							tipTimer = null;
						}
						
						// Expire cache
						appManager.CRE = Calendar.getInstance();
						appManager.CRE.add(Calendar.YEAR, 1);
						
						appManager.isInPlayGame = false;
						
						appManager.player.IsOnAutoPause = 0;
						
						if (appManager.CurrentGame != null) {
							// Delete cached game
							appManager.ListOfActiveGames.remove(appManager.CurrentGame);
							
							String name = appManager.CurrentGame.Name;
							appManager.CurrentGame = null;
							
							appManager.lastPlayer = 0;
							
							// Leave game and go to start screen
							Intent startIntent = new Intent(mContext, StartActivity.class);
							startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startIntent.putExtra("gameName", name);
							
							//Stop the mediaplayer
							if (mediaPlayer != null) {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
								}
								mediaPlayer.release();
								mediaPlayer = null;
							}
							
							startActivity(startIntent);
							
							finish();
						}
					}
					catch (Exception ex) {
					}
				}
			}
		});
	}
	
	@Override
	public void OnTerminated() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Stop everything
				StopTimer();
				// Timer - Seconds tick - STOP
				if (timerDelay != null) {
					timerDelay.purge();
					timerDelay.cancel();
					timerDelay = null;
				}
				if (tipTimer != null) {
					tipTimer.cancel();
					tipTimer.purge();
					tipTimer = null;
				}
				// Expire cache
				appManager.CRE = Calendar.getInstance();
				appManager.CRE.add(Calendar.YEAR, 1);
				
				appManager.isInPlayGame = false;
				
				// Set autopause
				appManager.player.IsOnAutoPause = 1;
				
				hideActivityIndicator();
				
				// Stop the mediaplayer
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				Intent tempIntent = new Intent(mContext, TempActivity.class);
				startActivity(tempIntent);
				finish();
			}
		});
	}
	
	@Override
	public void OnResumed(final int toResume) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// toResume is the number of seconds left; with MaxRoundTime 120 and toResume 45,
				// elapsed becomes 75 and the display 0:45, which the next tick picks up.
				elapsedRoundTimeSec = appManager.CurrentGame.MaxRoundTime - toResume;
				
				// Timer
				timeMin = toResume / 60;
				timeSec = toResume % 60;
			}
		});
	}
	
	@Override
	public void OnNewRoundRoundResponse() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_RoundBegin, mContext);

				// Same teardown and relaunch as the new-letter OK button, except that the letter
				// is not changed here and the vote caption is reset.
				StopTimer();
				
				// Reset elapsed time
				elapsedRoundTimeSec = 0;
				
				// Clean answers from previous round
				appManager.CurrentGame.CurrentRound.RoundAnswers.clear();
				txtAnswer.setText("");
				
				btnNewLetterVote.setText(titleNewLetterVote);
				
				PlaySinglePlayerGameActivity.this.finish();
				
				Intent in = PlaySinglePlayerGameActivity.this.getIntent();
				in.putExtra("newL", "new");
				
				// Stop the mediaplayer
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				PlaySinglePlayerGameActivity.this.startActivity(in);
			}
		});
	}
	
	@Override
	public void OnLetterVoteResponse() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_NewLetter, mContext);
				
				// Each response adds one, so after two of them the button reads "New-Letter Vote
				// 2".
				newLetterFor++;
				
				btnNewLetterVote.setText(titleNewLetterVote.concat(String.valueOf(newLetterFor)));
			}
		});
	}
	
	@Override
	public void OnEndOfRoundResponse() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Play sound
				if (appManager.playSound == 1)
					playSound(appManager.soundId_RoundEnd, mContext);
				
				// Unlike the tick's end branch, this path opens the challenge screen at once,
				// without prefixing answers with the letter or rebuilding the resolving lists.
				StopTimer();
				
				// Timer - Seconds tick - STOP
				if (timerDelay != null) {
					timerDelay.purge();
					timerDelay.cancel();
					timerDelay = null;
				}

				// Expire cache
				appManager.CRE = Calendar.getInstance();
				appManager.CRE.add(Calendar.YEAR, 1);
				
				appManager.isInPlayGame = false;
				appManager.isInAnswersReview = true;
				
				// Stop the mediaplayer
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				startActivity(challengeIntent);
				
				finish();
				
				hideActivityIndicator();
			}
		});
	}
}
