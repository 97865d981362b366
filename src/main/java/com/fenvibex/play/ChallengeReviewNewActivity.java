/*
 * Runs the vote-on-challenges step of a round, listing the current round's challenged answers so
 * the player can mark each one Accept, Deny or Compromise next to a chat panel with looping music.
 * onCreate registers the activity as the shared app manager's delegate and, when answers exist,
 * starts three timers: a warning one minute before the deadline, the deadline itself (which calls
 * btnDone_Click), and a six-minute inactivity timer that triggers autopause. Every interaction
 * calls RestartInactivityTimer to push that timer back. btnDone_Click either sends the votes to
 * the server or, in single-player and demo modes, scores them locally and moves to the next round
 * or the stats screen. The server callbacks and the quit dialog each cancel the timers, stop the
 * static media player and navigate away.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.PlayerStats;
import com.fenvibex.entity.Round;
import com.fenvibex.entity.RoundAnswer;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ChallengeReviewNewActivity extends BaseActivity
{
	Context mContext;
	AnswersAdapter answersAdapter;
	ListView listAnswers;
	TextView tvHeader,tvWebSearch;
	ChatView chat;
	Button btnCollapseExpand,btnCollapseExpandDown, btnCollapseExpandUp, btnDone;
	/**
	 * Layout flags holding 0 or 1; btnCollapseExpand_Click keeps at most one of them at 1, so the
	 * screen is either fully shown, chat-hidden or answers-hidden.
	 */
	int chatCollapsed,answersCollapsed;
	LinearLayout pnlChat,llColapse;
	Intent startIntent, gameStatsIntent, playGameIntent;
	Dialog dialogTutorial;
	/**
	 * All four timers are one-shot; every exit path cancels and nulls each one so no late task
	 * fires after the screen is left.
	 */
	Timer timerTutorial, inactivityTimer, votingTimer, notificationTimer;
	TextView lblDone;

	/**
	 * Static, so one player is shared by all instances of this activity; StopMediaPlayer releases
	 * it and sets it to null, which the music button treats as "create a new one".
	 */
	private static MediaPlayer mediaPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_challenge_review_new);
		// The app manager delivers its callbacks (OnNextRoundResponse, OnEndOfGameResponse and the
		// rest below) to whatever delegate and active activity it holds, so both must point here
		// before any server reply arrives.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;

		appManager.CurrentGame.CurrentRound.RoundState = 3;
		appManager.isInChallengeReview = true;
		appManager.isInPlayGame = false;
		appManager.isInAnswersReview = false;

		if(appManager.isSinglePlayerMode == 1){
			TextView lblHeader = (TextView) findViewById(R.id.lblHeader);
			lblHeader.setText("Right or Wrong?");
		}

		gameStatsIntent = new Intent(this, GameStatsActivity.class);
		startIntent = new Intent(this, StartActivity.class);
		btnCollapseExpand = (Button) findViewById(R.id.btnCollapseExpandChallenge);
		btnCollapseExpandDown = (Button) findViewById(R.id.btnCollapseExpandDown);
		btnCollapseExpandUp = (Button) findViewById(R.id.btnCollapseExpandUp);
		llColapse = (LinearLayout) findViewById(R.id.llCollapseExpandChallenge);
		pnlChat = (LinearLayout) findViewById(R.id.pnlChat);
		chatCollapsed = 0;
		answersCollapsed = 0;
		// btnDone and lblDone must be looked up before the empty-list check below, because
		// btnDone_Click changes their visibility.
		btnDone = (Button) findViewById(R.id.btnDone);
		lblDone = (TextView) findViewById(R.id.lblDone);

		if (appManager.player.IsOnAutoPause == 1){
			appManager.showDialogOnAutopause("AutoPause");
		}
		// With nothing to vote on, voting ends at once. listAnswers is still null at this point,
		// which is why btnDone_Click null-checks it and the adapter.
		if(appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.size() == 0){
			btnDone_Click(null);
		}

		// This local shadows the chat field, which stays unassigned; the music and send listeners
		// below capture this local.
		final ChatView chat = (ChatView) findViewById(R.id.chatId);

		if(appManager.isDemoMode == 1 || appManager.isSinglePlayerMode == 1){
			chat.pnlBuy.setVisibility(View.GONE);
			chat.btnBuyCoins.setVisibility(View.INVISIBLE);
			chat.lblNumOfCoins.setVisibility(View.GONE);
		}

		// Music starts only if the game's PlayMusicOnVOC flag is 1; the button icon mirrors that
		// flag (treble on, treble_off off).
		mediaPlayer = MediaPlayer.create(mContext, R.raw.happy_little_family);
		mediaPlayer.setLooping(true);
		if(appManager.CurrentGame.PlayMusicOnVOC == 1){
			mediaPlayer.start();
			chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
		}
		else{
			chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
		}

		chat.btnPlayMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null player means StopMediaPlayer already released it, so a fresh looping
				// player is created and started. Otherwise the tap toggles play and pause and
				// stores the choice in PlayMusicOnVOC.
				if (mediaPlayer == null) {

					mediaPlayer = MediaPlayer.create(mContext, R.raw.happy_little_family);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				} else if (mediaPlayer.isPlaying()) {

					mediaPlayer.pause();
					chat.btnPlayMusic.setBackgroundResource(R.drawable.treble_off);
					appManager.CurrentGame.PlayMusicOnVOC = 0;
				} else {
					mediaPlayer.start();
					chat.btnPlayMusic.setBackgroundResource(R.drawable.treble);
					appManager.CurrentGame.PlayMusicOnVOC = 1;
				}
			}
		});

		chat.btnSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Sending a chat message counts as activity; failures while restarting the
					// timer are swallowed so the message is still sent.
					ChallengeReviewNewActivity.this.RestartInactivityTimer();
				}catch (Exception ex){}
				chat.btnSendMessage_Click(chat.btnSendMessage);
			}
		});


		// The tips dialog appears only when UserType is 0, GamesLeft is above 3 and the round Id
		// is 1. timerTutorial closes it after 25 seconds if the player has not already.
		if(appManager.player.UserType == 0 && appManager.player.GamesLeft > 3 && appManager.CurrentGame.CurrentRound.Id==1)
		{
			dialogTutorial = new Dialog(this, R.style.CustomDialogTheme);
			dialogTutorial.setContentView(R.layout.new_dialog);
			Button btnOkPrompt = (Button) dialogTutorial.findViewById(R.id.btnConfirmDialog);
			Button btnCancelPrompt = (Button) dialogTutorial.findViewById(R.id.btnCancelDialog);
			btnCancelPrompt.setVisibility(View.GONE);
			TextView tvMessage = (TextView) dialogTutorial.findViewById(R.id.dialog_message);
			TextView tvTitle = (TextView) dialogTutorial.findViewById(R.id.dialog_header);
			tvTitle.setText("Tips");
			tvMessage.setText("Vote to Accept or Deny each answer. Tap any answer to search Web for it. Use \"Compromise\" " +
					"to settle disagreements, or if you're not 100% sure. You MUST tap \"Done\" to finish voting! ");
			btnOkPrompt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialogTutorial.dismiss();
				}
			});

			dialogTutorial.show();

			timerTutorial = new Timer();
			timerTutorial.schedule(new TimerTask() {
				@Override
				public void run() {
					if(dialogTutorial != null && dialogTutorial.isShowing())
						dialogTutorial.dismiss();
				}
			}, 25000);
		}




		listAnswers = (ListView) findViewById(R.id.listOfChallengedAnswers);
		// Timers and the adapter are set up only when there is something to vote on; an empty list
		// was already handled by the early btnDone_Click call.
		if(appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.size() > 0) {

			answersAdapter = new AnswersAdapter(mContext);
			listAnswers.setAdapter(answersAdapter);

			// 40 seconds per answer, at least 3 minutes
			int vocTime = ((appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.size()) * 40000);
			// Worked example: 3 answers give 120000 ms, which is raised to the 180000 ms floor, so
			// the warning fires at 120000 ms. 6 answers give 240000 ms, with the warning at 180000
			// ms.
			if (vocTime < 180000) vocTime = 180000;

			notificationTimer = new Timer();
			notificationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {

							// The timer cancels itself from inside its own task so its background
							// thread ends after this single run.
							notificationTimer.cancel();
							notificationTimer.purge();

							if (appManager.playSound == 1) {
								playSound(appManager.soundId_SystemMsg, mContext);
							}
							// Three identical long toasts are queued, so the warning stays on
							// screen for three toast durations in a row.
							for (int i = 0; i < 3; i++) {
								Toast.makeText(mContext, "Please complete this Vote On Challenges within the next 60 seconds."
										, Toast.LENGTH_LONG).show();
							}

						}

					});
				}
			}, vocTime - 60000);

			votingTimer = new Timer();
			// When the deadline passes, the vote is submitted as it stands through btnDone_Click,
			// exactly as if Done had been tapped.
			votingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {

							votingTimer.cancel();
							votingTimer.purge();

							if (appManager.playSound == 1)
								playSound(appManager.soundId_SystemMsg, mContext);
							btnDone_Click(null);

						}

					});
				}
			}, vocTime);

			inactivityTimer = new Timer();
			// Fires after 360000 ms (six minutes) without a restart. If the player is not already
			// autopaused, it shows the autopause dialog and, in multiplayer, sends an autopause
			// packet with ap set to 1 and sets IsOnAutoPause.
			inactivityTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {

							if (appManager.player.IsOnAutoPause == 0) {

								if (appManager.playSound == 1)
									playSound(appManager.soundId_GameEnds, mContext);
								appManager.showDialogOnAutopause("AutoPause");
								if (appManager.isSinglePlayerMode == 0 && appManager.isDemoMode == 0) {

									IQ iqPause = new IQ(null, null, "set");
									Query qPause = new Query(Query.NS_SET_UNPAUSE);
									String pauseQueryText = "<autopause ap=\"" + 1 + "\"></autopause>";
									qPause.AddInnerText(pauseQueryText);
									iqPause.AddInnerPacket(qPause);

									appManager.conn.sendNetworkPacket(iqPause);

									appManager.player.IsOnAutoPause = 1;
								}
							}

						}

					});
				}
			}, 360000);


		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
	}

	@Override
	protected void onPause(){
		super.onPause();
		try {
			ChallengeReviewNewActivity.this.RestartInactivityTimer();
		}catch (Exception ex){}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed (returns true) and opens the quit confirmation instead of closing the
		// activity; every other key goes to the default handling.
		boolean result = true;

		switch(keyCode)
		{

			case KeyEvent.KEYCODE_BACK:
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				showQuitDialog();
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;

		}

		return result;
	}

	/**
	 * Builds a modal confirmation that cannot be dismissed by touching outside it. Cancel only
	 * closes the dialog; Quit leaves the game entirely.
	 */
	public void showQuitDialog()
	{
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		dialog.setCanceledOnTouchOutside(false);
		Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Quit");
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
		txtTitle.setText("Quit game \"" + appManager.CurrentGame.Name + "\"");
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		txtMessage.setText("Are you sure?");

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);

				appManager.isInPlayGame=false;
				appManager.isInAnswersReview=false;
				appManager.isInChallengeReview = false;


				// In multiplayer, an unjoin packet carrying the player and game ids is sent. It
				// must be built before CurrentGame is set to null below, because it reads GameId.
				if(appManager.isSinglePlayerMode == 0 && appManager.isDemoMode == 0) {
					IQ iq = new IQ(null, null, "set");
					Query query = new Query(Query.NS_UNJOIN_GAME);
					String strUnJoinGame = "<unjoin PId=\"" + String.valueOf(appManager.player.PlayerId) + "\" ";
					strUnJoinGame = strUnJoinGame.concat("GId=\"" + String.valueOf(appManager.CurrentGame.GameId) + "\"></unjoin>");
					query.AddInnerText(strUnJoinGame);
					iq.AddInnerPacket(query);

					appManager.conn.sendNetworkPacket(iq);
				}
				dialog.dismiss();



				// The game is dropped from the active list and cleared locally without waiting for
				// a server reply, then timers and music are shut down before returning to
				// StartActivity.
				appManager.ListOfActiveGames.remove(appManager.CurrentGame);
				appManager.CurrentGame = null;

				if (dialogTutorial != null && dialogTutorial.isShowing())
					dialogTutorial.dismiss();
				if (timerTutorial != null) {
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
				}
				if (votingTimer != null) {
					votingTimer.purge();
					votingTimer.cancel();
					votingTimer = null;
				}
				if (notificationTimer != null) {
					notificationTimer.purge();
					notificationTimer.cancel();
					notificationTimer = null;
				}
				if (inactivityTimer != null) {
					inactivityTimer.purge();
					inactivityTimer.cancel();
					inactivityTimer = null;
				}

				StopMediaPlayer();

				// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing StartActivity in
				// the back stack, so the player lands on the start screen.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Called from every user interaction. It discards any pending inactivity task and schedules a
	 * new one 360000 ms out, so autopause only happens after six minutes with no restart.
	 */
	public void RestartInactivityTimer()
	{
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer.purge();
			inactivityTimer = null;
		}

		inactivityTimer = new Timer();
		inactivityTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (appManager.player.IsOnAutoPause == 0) {

							if (appManager.playSound == 1)
								playSound(appManager.soundId_GameEnds, mContext);

							appManager.showDialogOnAutopause("AutoPause");
							if (appManager.isSinglePlayerMode == 0 && appManager.isDemoMode == 0) {

								IQ iqPause = new IQ(null, null, "set");
								Query qPause = new Query(Query.NS_SET_UNPAUSE);
								String pauseQueryText = "<autopause ap=\"" + 1 + "\"></autopause>";
								qPause.AddInnerText(pauseQueryText);
								iqPause.AddInnerPacket(qPause);

								appManager.conn.sendNetworkPacket(iqPause);

							}

							// Unlike the first inactivity timer in onCreate, this one sets
							// IsOnAutoPause in every mode, not only in multiplayer.
							appManager.player.IsOnAutoPause = 1;
						}

					}

				});
			}
		}, 360000);
	}

	/**
	 * Calls stop only while playing, then releases and nulls the shared player, so it is safe to
	 * call more than once and from several exit paths.
	 */
	public void StopMediaPlayer(){
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Opens the bundled review help page through the app manager.
	 */
	public void btnHelp_Click(View v){
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		appManager.showHelp("Game Play", "file:///android_asset/help_review.html", false);
	}

	/**
	 * Ends voting, whether from the Done button, the deadline timer or an empty answer list (v is
	 * null for the last two). Both branches first cancel every timer so none can call this method
	 * a second time.
	 */
	public void btnDone_Click(View v){
		if(appManager.isDemoMode != 1 && appManager.isSinglePlayerMode != 1){
			if (timerTutorial != null) {
				timerTutorial.purge();
				timerTutorial.cancel();
				timerTutorial = null;
			}
			if (votingTimer != null) {
				votingTimer.purge();
				votingTimer.cancel();
				votingTimer = null;
			}
			if (notificationTimer != null){
				notificationTimer.purge();
				notificationTimer.cancel();
				notificationTimer = null;
			}
			if (inactivityTimer != null){
				inactivityTimer.cancel();
				inactivityTimer.purge();
				inactivityTimer = null;
			}

			// The Done button is swapped for a label, and the list is disabled.
			// notifyDataSetChanged redraws the rows, and getView then disables each row's vote
			// buttons because the list is disabled.
			btnDone.setVisibility(View.GONE);
			lblDone.setVisibility(View.VISIBLE);
			if(listAnswers != null) {
				listAnswers.setEnabled(false);
			}
			if(answersAdapter != null)
				answersAdapter.notifyDataSetChanged();

			// Builds an endofvoting element with the game id, adds each answer's ToXMLVoted output
			// in list order and sends it. This branch does not leave the screen; navigation comes
			// later through the server callbacks such as OnNextRoundResponse.
			IQ iq = new IQ(null, null, "set");
			Query query = new Query(Query.NS_END_OF_VOTING);
			StringBuilder endofvoting = new StringBuilder("<endofvoting GId=\"");
			endofvoting.append(appManager.CurrentGame.GameId).append("\">");

			for(RoundAnswer rw : appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers){
				endofvoting.append(rw.ToXMLVoted());
			}

			endofvoting.append("</endofvoting>");

			query.AddInnerText(endofvoting.toString());
			iq.AddInnerPacket(query);

			appManager.conn.sendNetworkPacket(iq);

		}
		else{

			if (timerTutorial != null) {
				timerTutorial.purge();
				timerTutorial.cancel();
				timerTutorial = null;
			}
			if (votingTimer != null) {
				votingTimer.purge();
				votingTimer.cancel();
				votingTimer = null;
			}
			if (notificationTimer != null){
				notificationTimer.purge();
				notificationTimer.cancel();
				notificationTimer = null;
			}
			if (inactivityTimer != null){
				inactivityTimer.cancel();
				inactivityTimer.purge();
				inactivityTimer = null;
			}

			// Scores locally: accepted adds 10, denied adds 0, and compromised or unvoted adds 5.
			// For example, one answer of each kind adds 10 + 0 + 5 + 5 = 20 to the round's points.
			for (RoundAnswer rw : appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers) {
				if(rw.IsAccepted == 1)
					appManager.CurrentGame.CurrentRound.Points += 10;
				else if(rw.IsDenied == 1)
					appManager.CurrentGame.CurrentRound.Points += 0;
				else if(rw.IsCompromised == 1)
					appManager.CurrentGame.CurrentRound.Points += 5;
				else
					appManager.CurrentGame.CurrentRound.Points += 5;
			}

			btnDone.setVisibility(View.GONE);
			lblDone.setVisibility(View.VISIBLE);
			if(listAnswers != null)
				listAnswers.setEnabled(false);
			if(answersAdapter != null)
				answersAdapter.notifyDataSetChanged();

			// A positive NumberOfRounds means a fixed-length game, which ends when
			// CurrentRound.RoundId reaches it. Otherwise the game runs until NumberOfPoints is
			// reached.
			if (appManager.CurrentGame.NumberOfRounds > 0) {
				if (appManager.CurrentGame.NumberOfRounds == appManager.CurrentGame.CurrentRound.RoundId) { //last round
					// The single-player result becomes the only stats entry, with a gold star,
					// before GameStatsActivity opens.
					int points = appManager.CurrentGame.CurrentRound.Points;
					PlayerStats ps = new PlayerStats();
					ps.PlayerId = appManager.player.PlayerId;
					ps.Points = points;
					ps.Username = appManager.player.Username;
					ps.GoldStar = 1;
					appManager.CurrentGame.ListOfStats.clear();
					appManager.CurrentGame.ListOfStats.add(ps);

					StopMediaPlayer();
					Intent gameStatsIntent = new Intent(mContext, GameStatsActivity.class);
					startActivity(gameStatsIntent);
					finish();
				} else { //next round
					// Points are read before CurrentRound is replaced with a fresh Round, then
					// copied onto it so the running total carries into the next round.
					int points = appManager.CurrentGame.CurrentRound.Points;
					appManager.CurrentGame.CurrentRound = new Round(appManager.CurrentGame.RoundId, 100);

					appManager.SinglePLayerRoundId++;
					appManager.CurrentGame.CurrentRound.Points = points;

					Random r = new Random();
					// The offset gives an index from 1 to 24 into Letters, so index 0 is never
					// chosen. The points branch below does the same.
					int index = r.nextInt(24) + 1;
					appManager.CurrentGame.CurrentRound.Letter = appManager.Letters[index];
					appManager.CurrentGame.CurrentRound.RoundId++;

					playGameIntent = new Intent(mContext, PlaySinglePlayerGameActivity.class);
					StopMediaPlayer();
					startActivity(playGameIntent);
					finish();
				}
			} else { //points
				// Continues while the target is still above the total. For example, a target of
				// 100 with 95 points plays another round, while exactly 100 ends the game.
				if (appManager.CurrentGame.NumberOfPoints > appManager.CurrentGame.CurrentRound.Points) {//next round
					int points = appManager.CurrentGame.CurrentRound.Points;
					appManager.CurrentGame.CurrentRound = new Round(appManager.CurrentGame.RoundId, 100);
					appManager.SinglePLayerRoundId++;
					appManager.CurrentGame.CurrentRound.Points = points;

					Random r = new Random();
					int index = r.nextInt(24) + 1;
					appManager.CurrentGame.CurrentRound.Letter = appManager.Letters[index];
					appManager.CurrentGame.CurrentRound.RoundId++;

					playGameIntent = new Intent(mContext, PlaySinglePlayerGameActivity.class);
					StopMediaPlayer();
					startActivity(playGameIntent);
					finish();
				} else {//last round
					int points = appManager.CurrentGame.CurrentRound.Points;
					PlayerStats ps = new PlayerStats();
					ps.PlayerId = appManager.player.PlayerId;
					ps.Points = points;
					ps.Username = appManager.player.Username;
					ps.GoldStar = 1;
					appManager.CurrentGame.ListOfStats.clear();
					appManager.CurrentGame.ListOfStats.add(ps);

					StopMediaPlayer();
					Intent gameStatsIntent = new Intent(mContext, GameStatsActivity.class);
					startActivity(gameStatsIntent);
					finish();
				}
			}
		}
	}

	/**
	 * Any tap restarts the inactivity timer. When either panel is collapsed, a tap on the single
	 * toggle restores both panels and brings back the separate up and down buttons.
	 */
	public void btnCollapseExpand_Click(View v){
		try {
			ChallengeReviewNewActivity.this.RestartInactivityTimer();
		}catch (Exception ex){}
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Swipe, mContext);
		LinearLayout llUpLayout = (LinearLayout) findViewById(R.id.pnlHeaders);
		View viewSep = findViewById(R.id.viewSeparator);
		if(chatCollapsed == 1 || answersCollapsed == 1){
			chatCollapsed = 0;
			answersCollapsed = 0;
			btnCollapseExpandDown.setVisibility(View.VISIBLE);
			btnCollapseExpandUp.setVisibility(View.VISIBLE);
			btnCollapseExpand.setVisibility(View.GONE);

			llUpLayout.setVisibility(View.VISIBLE);
			viewSep.setVisibility(View.VISIBLE);
			listAnswers.setVisibility(View.VISIBLE);
			pnlChat.setVisibility(View.VISIBLE);
		}
		else{
			btnCollapseExpandDown.setVisibility(View.GONE);
			btnCollapseExpandUp.setVisibility(View.GONE);
			btnCollapseExpand.setVisibility(View.VISIBLE);
			// Only the up and down buttons reach this line; their tags must be strings holding
			// integers. Tag "1" hides the chat; any other value hides the headers, separator and
			// answer list and leaves the chat showing.
			int mode = Integer.valueOf((String)v.getTag());
			if(mode == 1){
				chatCollapsed = 1;
				answersCollapsed = 0;
				btnCollapseExpand.setBackgroundResource(R.drawable.expand_bg1);

				llUpLayout.setVisibility(View.VISIBLE);
				viewSep.setVisibility(View.VISIBLE);
				listAnswers.setVisibility(View.VISIBLE);
				pnlChat.setVisibility(View.GONE);
			}
			else{
				chatCollapsed = 0;
				answersCollapsed = 1;
				btnCollapseExpand.setBackgroundResource(R.drawable.collapse_bg1);

				llUpLayout.setVisibility(View.GONE);
				viewSep.setVisibility(View.GONE);
				listAnswers.setVisibility(View.GONE);
				pnlChat.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void OnNextRoundResponse() {
		// Posted with runOnUiThread so the dialog, timer and activity work runs on the UI thread
		// whichever thread invokes this callback.
		runOnUiThread(new Runnable() {
			public void run() {

				if (appManager.playSound == 1)
					playSound(appManager.soundId_RoundBegin, mContext);

				if (dialogTutorial != null && dialogTutorial.isShowing())
					dialogTutorial.dismiss();
				if (timerTutorial != null) {
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
				}
				if (votingTimer != null) {
					votingTimer.purge();
					votingTimer.cancel();
					votingTimer = null;
				}
				if (notificationTimer != null) {
					notificationTimer.purge();
					notificationTimer.cancel();
					notificationTimer = null;
				}
				if (inactivityTimer != null) {
					inactivityTimer.cancel();
					inactivityTimer.purge();
					inactivityTimer = null;
				}

				// Cleanup comes before navigation so no voting or inactivity task fires after
				// PlayGameActivity has started.
				StopMediaPlayer();
				playGameIntent = new Intent(mContext, PlayGameActivity.class);
				startActivity(playGameIntent);
				finish();
			}
		});
	}
	@Override
	public void OnEndOfGameResponse() {
		// Clears the review flag, timers, tutorial dialog and music only; it starts no activity
		// and does not finish this one.
		runOnUiThread(new Runnable() {
			public void run() {
				appManager.isInChallengeReview = false;
				if (dialogTutorial != null && dialogTutorial.isShowing())
					dialogTutorial.dismiss();
				if (timerTutorial != null) {
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
				}
				if (votingTimer != null) {
					votingTimer.purge();
					votingTimer.cancel();
					votingTimer = null;
				}
				if (notificationTimer != null) {
					notificationTimer.purge();
					notificationTimer.cancel();
					notificationTimer = null;
				}
				if (inactivityTimer != null) {
					inactivityTimer.cancel();
					inactivityTimer.purge();
					inactivityTimer = null;
				}

				StopMediaPlayer();
			}
		});
	}

	@Override
	public void OnUnJoinGameResponse(){
		runOnUiThread(new Runnable() {
			public void run() {

				// Acts only when the app manager's lastPlayer flag is 1, and resets it to 0
				// afterwards. Any exception in the teardown is swallowed.
				if (appManager.lastPlayer == 1) {
					try {
						if (appManager.playSound == 1)
							playSound(appManager.soundId_GameEnds, mContext);

						if (dialogTutorial != null && dialogTutorial.isShowing())
							dialogTutorial.dismiss();
						if (timerTutorial != null) {
							timerTutorial.purge();
							timerTutorial.cancel();
							timerTutorial = null;
						}
						if (votingTimer != null) {
							votingTimer.purge();
							votingTimer.cancel();
							votingTimer = null;
						}
						if (notificationTimer != null) {
							notificationTimer.purge();
							notificationTimer.cancel();
							notificationTimer = null;
						}
						if (inactivityTimer != null) {
							inactivityTimer.cancel();
							inactivityTimer.purge();
							inactivityTimer = null;
						}

						if (appManager.alertAutoPaused != null && appManager.alertAutoPaused.isShowing()) {
							appManager.alertAutoPaused.dismiss();
						}

						appManager.isInChallengeReview = false;
						appManager.player.IsOnAutoPause = 0;

						// The game name is captured before CurrentGame is cleared so it can go to
						// StartActivity as the gameName extra.
						String name = "";
						if (appManager.CurrentGame != null) {
							appManager.ListOfActiveGames.remove(appManager.CurrentGame);
							name = appManager.CurrentGame.Name;
							appManager.CurrentGame = null;
						}

						appManager.lastPlayer = 0;

						StopMediaPlayer();

						Intent startIntent = new Intent(mContext, StartActivity.class);
						startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startIntent.putExtra("gameName", name);
						startActivity(startIntent);
						finish();
					}catch (Exception ex){

					}

				}
			}
		});
	}

	@Override
	public void OnTerminated() {
		// Marks the player as autopaused and hides the activity indicator, then shuts down timers
		// and music and opens TempActivity. Unlike the other callbacks, this one runs directly
		// without runOnUiThread.
		appManager.isInChallengeReview = false;
		appManager.player.IsOnAutoPause = 1;
		hideActivityIndicator();

		if (dialogTutorial != null && dialogTutorial.isShowing())
			dialogTutorial.dismiss();
		if (timerTutorial != null) {
			timerTutorial.purge();
			timerTutorial.cancel();
			timerTutorial = null;
		}
		if (votingTimer != null) {
			votingTimer.purge();
			votingTimer.cancel();
			votingTimer = null;
		}
		if (notificationTimer != null) {
			notificationTimer.purge();
			notificationTimer.cancel();
			notificationTimer = null;
		}
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer.purge();
			inactivityTimer = null;
		}

		StopMediaPlayer();

		Intent tempIntent = new Intent(this, TempActivity.class);
		startActivity(tempIntent);
		finish();
	}

	@Override
	public void OnResumed(int toResume) {
		int playerId = appManager.player.PlayerId;
		int answerPlayerId = appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		if (dialogTutorial != null && dialogTutorial.isShowing())
			dialogTutorial.dismiss();
		if (timerTutorial != null) {
			timerTutorial.purge();
			timerTutorial.cancel();
			timerTutorial = null;
		}
		if (votingTimer != null) {
			votingTimer.purge();
			votingTimer.cancel();
			votingTimer = null;
		}
		if (notificationTimer != null) {
			notificationTimer.purge();
			notificationTimer.cancel();
			notificationTimer = null;
		}
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer.purge();
			inactivityTimer = null;
		}

		StopMediaPlayer();
	}

	/**
	 * Reads the current round's ListOfResolvingAnswers on every call instead of copying it. Votes
	 * are written straight into those RoundAnswer objects, and btnDone_Click scores or serializes
	 * those same objects.
	 */
	public class AnswersAdapter extends BaseAdapter
	{
		/**
		 * Shadows the activity's mContext; the web-search listener names
		 * ChallengeReviewNewActivity.this.mContext explicitly to reach the outer one.
		 */
		private Context mContext;

		public AnswersAdapter(Context c)
		{
			mContext = c;
		}

		public int getCount()
		{
			return appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.size();
		}

		public RoundAnswer getItem(int position)
		{
			return appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			// Reuses the recycled row when the ListView supplies one; otherwise it inflates
			// item_answer without a parent.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_answer, null);
			}

			final RoundAnswer answer = appManager.CurrentGame.CurrentRound.ListOfResolvingAnswers.get(position);

			if(answer != null) {
				TextView tvPlayer = (TextView) v.findViewById(R.id.lblPlayer);
				// Shows the username of the first player whose id matches the answer's PlayerId.
				// The category loop below keeps the name of the last match.
				for (Player pl : appManager.CurrentGame.ListOfPlayers) {
					if (pl.PlayerId == answer.PlayerId) {
						tvPlayer.setText(pl.Username);
						break;
					}
				}
				TextView tvSubject = (TextView) v.findViewById(R.id.lblSubject);
				for (Category cat : appManager.CurrentGame.Categories) {
					if (cat.Id == answer.CategoryId) {
						tvSubject.setText(cat.CategoryName);
					}
				}
				TextView tvAnswer = (TextView) v.findViewById(R.id.lblAnswer);
				tvAnswer.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				tvAnswer.setText(answer.Answer);
				// Tapping the underlined answer opens WebActivity with the answer text as the
				// param extra and counts as activity for the inactivity timer.
				tvAnswer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appManager.playSound == 1)
							playSound(appManager.soundId_Tap, mContext);
						try {
							ChallengeReviewNewActivity.this.RestartInactivityTimer();
						} catch (Exception ex) {
						}
						Intent webIntent = new Intent(ChallengeReviewNewActivity.this.mContext, WebActivity.class);
						webIntent.putExtra("param", answer.Answer);
						startActivity(webIntent);
					}
				});

				final Button btnAccept = (Button) v.findViewById(R.id.btnAccept);
				final Button btnDeny = (Button) v.findViewById(R.id.btnDeny);
				final Button btnComp = (Button) v.findViewById(R.id.btnComp);

				// The three flags are treated as mutually exclusive. When none is 1, all three
				// buttons show as selected, marking an answer that has not been voted on yet.
				if (answer.IsAccepted == 1) {
					btnAccept.setSelected(true);
					btnDeny.setSelected(false);
					btnComp.setSelected(false);
				} else if (answer.IsDenied == 1) {
					btnAccept.setSelected(false);
					btnDeny.setSelected(true);
					btnComp.setSelected(false);
				} else if (answer.IsCompromised == 1) {
					btnAccept.setSelected(false);
					btnDeny.setSelected(false);
					btnComp.setSelected(true);
				} else {
					btnAccept.setSelected(true);
					btnDeny.setSelected(true);
					btnComp.setSelected(true);
				}

				// Once btnDone_Click has disabled the list, every row redrawn afterwards has its
				// vote buttons disabled.
				if(!ChallengeReviewNewActivity.this.listAnswers.isEnabled()) {
					btnAccept.setEnabled(false);
					btnDeny.setEnabled(false);
					btnComp.setEnabled(false);
				}

				// Each vote button sets its own flag to 1 and the other two to 0, so exactly one
				// vote is recorded. It then mirrors that choice in the button states and restarts
				// the inactivity timer.
				btnAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChallengeReviewNewActivity.this.RestartInactivityTimer();
						answer.IsAccepted = 1;
						answer.IsDenied = 0;
						answer.IsCompromised = 0;
						btnAccept.setSelected(true);
						btnDeny.setSelected(false);
						btnComp.setSelected(false);
					}
				});

				btnDeny.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChallengeReviewNewActivity.this.RestartInactivityTimer();
						answer.IsAccepted = 0;
						answer.IsDenied = 1;
						answer.IsCompromised = 0;
						btnAccept.setSelected(false);
						btnDeny.setSelected(true);
						btnComp.setSelected(false);
					}
				});

				btnComp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChallengeReviewNewActivity.this.RestartInactivityTimer();
						answer.IsAccepted = 0;
						answer.IsDenied = 0;
						answer.IsCompromised = 1;
						btnAccept.setSelected(false);
						btnDeny.setSelected(false);
						btnComp.setSelected(true);
					}
				});
			}

			return v;
		}
	}
}
