/*
 * Runs the screen where the players of a game vote to accept, deny or compromise on one challenged
 * answer, and sends this player's vote to the server as a rate packet. Three timers run per
 * answer: after 30 seconds a compromise option appears, after 2 minutes a reminder is shown, and
 * after 6 minutes of no input the player is auto-paused. Each tap restarts the inactivity timer.
 * Callbacks from the shared app manager load the next answer, refresh the vote tallies, or leave
 * the screen; every exit path cancels the timers first.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Player;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.Timer;
import java.util.TimerTask;

public class ChallengeReviewActivity extends BaseActivity {
	Button btnAccept, btnDeny, btnCompromise;
	TextView tvPlayer, tvCategory, tvAccepted, tvDenied, tvCompromised, btnAnswer,  tvHeader, tvWebSearch;
	/**
	 * This player's vote on the current answer: 0 means not cast, 1 means current vote, and -1
	 * marks a vote being withdrawn while a new rate is sent. After each vote at most one of the
	 * three is 1.
	 */
	int Accepted;
	int Denied; 
	int Compromise;
	Dialog dialogTutorial;
	/**
	 * One Timer object per pending job, so each can be cancelled on its own when the answer
	 * changes or the screen is left.
	 */
	Timer timerTutorial, compromiseTimer, notificationTimer, inactivityTimer;
	Context mContext;
	Intent playGameIntent, gameStatsIntent, startIntent;
	Animation blinkingAnimation;
	
	public ChallengeReviewActivity() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_review);
		appManager = AppManagerSingleton.getAppManager();
		// Registers this activity as the app manager's delegate and active activity, so the On*
		// response methods below run for this screen.
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
		blinkingAnimation  = AnimationUtils.loadAnimation(mContext, R.anim.resolve_blink);
		appManager.CurrentGame.CurrentRound.RoundState = 3;

		// Only the challenge-review flag is left set, so shared code can tell which game screen is
		// showing.
		appManager.isInChallengeReview = true;
		appManager.isInPlayGame = false;
		appManager.isInAnswersReview = false;
		
		findControl();

		// runOnUiThread runs the task at once when called from the UI thread, so the counters are
		// zero before the auto-accept check further down.
		resetState();
		
		// In demo mode all of the following is skipped: no chat hook, tutorial, answer display,
		// timers or automatic vote.
		if (appManager.isDemoMode != 1) {		
			if (appManager.player.IsOnAutoPause == 1) {
				appManager.showDialogOnAutopause("AutoPause");
			}
			final ChatView chat = (ChatView)findViewById(R.id.chatId);
			// Sending a chat message counts as activity, so it restarts the 6-minute inactivity
			// timer before the ChatView's own send handler runs.
			chat.btnSendMessage.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	try {
	            		RestartInactivityTimer();
	            	} catch (Exception e) {
	            		
	            	}
	            	chat.btnSendMessage_Click(chat.btnSendMessage);
	            }
	        });

			if (appManager.player.UserType == 0) {
				// The tips dialog appears only for UserType 0, when GamesLeft is above 6, and only
				// in round Id 1.
				if (appManager.player.GamesLeft > 6 && appManager.CurrentGame.CurrentRound.Id == 1) {
					dialogTutorial = new Dialog(this, R.style.CustomDialogTheme);
					dialogTutorial.setContentView(R.layout.new_dialog);		
					final Button btnOkPrompt = (Button)dialogTutorial.findViewById(R.id.btnConfirmDialog);				
					final Button btnCancel = (Button)dialogTutorial.findViewById(R.id.btnCancelDialog);
					btnCancel.setVisibility(View.GONE);				
					TextView txtTitle = (TextView)dialogTutorial.findViewById(R.id.dialog_header);
					txtTitle.setText("Tips");		
					TextView txtMessage = (TextView)dialogTutorial.findViewById(R.id.dialog_message);
					txtMessage.setText("Vote to Accept or Deny each answer. Tap any answer to search Web for it. If there's no agreement after 30 seconds, \"Compromise\" button appears; answers accepted by Compromise get 1/2-credit. ");
					btnOkPrompt.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogTutorial.dismiss();												
						}
					});
	
					dialogTutorial.show();
					
					// Closes the tips dialog after 25 seconds if the player has not done so.
					timerTutorial = new Timer();
					timerTutorial.schedule(new TimerTask() {				
						@Override
						public void run() {
							if (dialogTutorial != null && dialogTutorial.isShowing()) {
								dialogTutorial.dismiss();
							}
						}
					}, 25 * 1000);
				}
			}
			
			
			
			// Without a resolving answer nothing is shown and no timers start; they start later in
			// OnResolveAnswerResponse.
			if (appManager.CurrentGame.CurrentRound.ResolvingAnswer != null) {
				btnAnswer.setText(appManager.CurrentGame.CurrentRound.ResolvingAnswer.Answer);
				
				// Scans the whole list; if several entries match, the last one's name is used, and
				// if none match the text stays unchanged. The player loop below works the same
				// way.
				for (final Category cat : appManager.CurrentGame.Categories) {
					if (cat.Id == appManager.CurrentGame.CurrentRound.ResolvingAnswer.CategoryId) {
						tvCategory.setText(cat.CategoryName);												
					}
				}
				for (Player pl : appManager.CurrentGame.ListOfPlayers) {
					if (pl.PlayerId == appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId) {
						tvPlayer.setText(pl.Username);
					}
				}
				
				// Reveals the compromise button and its tally 30 seconds after the answer appears;
				// the task cancels its own timer since it runs once.
				compromiseTimer = new Timer();				
				compromiseTimer.schedule(new TimerTask() {				
					@Override
					public void run() {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {							
								compromiseTimer.cancel();
								compromiseTimer.purge();
								btnCompromise.setVisibility(View.VISIBLE);							
								tvCompromised.setVisibility(View.VISIBLE);							
							}
						});
					}
				}, 30000);

					
				// Two minutes in, plays the system sound if enabled and queues the same long toast
				// three times, which keeps the reminder on screen longer.
				notificationTimer = new Timer();
				notificationTimer.schedule(new TimerTask() {			
					@Override
					public void run() {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {	
								notificationTimer.cancel();
								notificationTimer.purge();
								if (appManager.playSound == 1) {
									playSound(appManager.soundId_SystemMsg, mContext);
								}
								for(int i = 0; i < 3; i++) {
									Toast.makeText(mContext, "Please complete this Vote On Challenges within the next 60 seconds.", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}, 2 * 60 * 1000);
				
				
				// If six minutes pass with no tap, the player is auto-paused: the auto-pause
				// dialog is shown and the server is told. RestartInactivityTimer installs the same
				// task again on each input.
				inactivityTimer = new Timer();				
				inactivityTimer.schedule(new TimerTask() {				
					@Override
					public void run() {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {							
								if (appManager.player.IsOnAutoPause == 0) {
									if (appManager.playSound == 1) {
										playSound(appManager.soundId_GameEnds, mContext);
									}
									appManager.showDialogOnAutopause("AutoPause");
									
									// Sends the auto-pause packet <autopause ap="1"></autopause>
									// as an IQ "set" in the NS_SET_UNPAUSE namespace.
									IQ iq = new IQ(null, null, "set");
									Query query = new Query(Query.NS_SET_UNPAUSE);
									String data = "<autopause ap=\"1\"></autopause>";
									query.AddInnerText(data);
									iq.AddInnerPacket(query);
									appManager.conn.sendNetworkPacket(iq);
								
									// Setting the flag keeps a later timer run from sending the
									// packet again.
									appManager.player.IsOnAutoPause = 1;
								}
							}
						});
					}
				}, 6 * 60 * 1000);

				// The player who gave the answer automatically votes to accept it
				if (appManager.player.PlayerId == appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId && Accepted == 0) {
					// Example: with all three at 0, setState changes nothing, Accepted becomes 1,
					// and the packet carries Acc="1" Den="0" Comp="0"; the Accepted == 0 check
					// stops a repeat.
					setState();
					Accepted++;				
					sendRate();
					setStateAfter();
				}		
			}		
		}
	}
	
	/**
	 * Re-registers this activity as delegate and active activity, so callbacks target this screen
	 * again once it is back in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		appManager = AppManagerSingleton.getAppManager();    
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen counts as activity, so the 6-minute countdown starts over from the
		// moment of the pause.
		try {
    		RestartInactivityTimer();
    	} catch (Exception e) {
    		
    	}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        boolean res = false;
         
        switch(keyCode)
        { 
            // Back is consumed (returns true) and shows the quit dialog instead of closing the
            // screen; other keys keep their default handling.
            case KeyEvent.KEYCODE_BACK: 
            {
            	if (appManager.playSound == 1) {
    				playSound(appManager.soundId_Tap, mContext);
    			}

            	res = true;
            	showQuitDialog();
            	break;
            } 

            default:
                res =  super.onKeyDown(keyCode, event);
                break;
        }
         
        return res;
    }
	
	/**
	 * Caches the views and the two intents used later; must run before resetState and before any
	 * method that touches these fields.
	 */
	private void findControl() {
		gameStatsIntent = new Intent(ChallengeReviewActivity.this, GameStatsActivity.class);
		startIntent = new Intent(ChallengeReviewActivity.this, StartActivity.class);
		btnAccept = (Button)findViewById(R.id.btnAcceptChallengeReview);
		btnDeny = (Button)findViewById(R.id.btnDenyChallengeReview);
		btnCompromise = (Button)findViewById(R.id.btnCompromiseChallengeReview);
		tvPlayer = (TextView)findViewById(R.id.tvPlayerChallengeReview);
		tvCategory = (TextView)findViewById(R.id.tvCategoryChallengeReview);
		
		tvCategory.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvAccepted = (TextView)findViewById(R.id.tvAcceptedChallengeReview);
		tvDenied = (TextView)findViewById(R.id.tvDeniedChallengeReview);
		tvCompromised = (TextView)findViewById(R.id.tvCompromisedChallengeReview);
		btnAnswer = (TextView)findViewById(R.id.tvAnswerChallengeReview);
		
		btnAnswer.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
	}	
	
	/**
	 * Asks the player to confirm leaving; on Quit it sends the unjoin packet, drops the game
	 * locally, stops every timer and returns to the start screen.
	 */
	public void showQuitDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);		
		dialog.setContentView(R.layout.new_dialog);		
		dialog.setCanceledOnTouchOutside(false);
		
		final Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);				
		btnOk.setText("Quit");
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);		
		TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
		txtTitle.setText("Quit game \"".concat(appManager.CurrentGame.Name).concat("\""));
		TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		txtMessage.setText("Are you sure?");
				
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_Tap, mContext);
				}
				appManager.isInPlayGame = false;
				appManager.isInAnswersReview = false;
				appManager.isInChallengeReview = false;
				IQ iq = new IQ(null, null, "set");
				Query query = new Query(Query.NS_UNJOIN_GAME);
				// For PlayerId 7 and GameId 42 the text is <unjoin PId="7" GId="42"></unjoin>.
				String data = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
				data = data.concat("GId=\"").concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></unjoin>");				
				query.AddInnerText(data);
				iq.AddInnerPacket(query);
				
				appManager.conn.sendNetworkPacket(iq);
												
				dialog.dismiss();
																
				// The game is removed and CurrentGame is cleared before navigating, so code run
				// later cannot reach this game through the app manager.
				appManager.ListOfActiveGames.remove(appManager.CurrentGame);
				appManager.CurrentGame = null;
							
				if (dialogTutorial != null && dialogTutorial.isShowing()) {
					dialogTutorial.dismiss();
				}
				
				if (timerTutorial != null) {
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
				}	
				
				if (compromiseTimer != null) {
					compromiseTimer.purge();
					compromiseTimer.cancel();
					compromiseTimer = null;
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
				
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing start screen
				// instead of stacking a new one on top.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
				finish();
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_Tap, mContext);
				}
				dialog.dismiss();				
			}
		});
		
		dialog.show();				
	}	
	
	/**
	 * Shows 0 in all three tallies and clears this player's vote, ready for a new answer.
	 */
	private void resetState() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {				
				tvAccepted.setText(String.valueOf(0));
				tvDenied.setText(String.valueOf(0));
				tvCompromised.setText(String.valueOf(0));
				
				Accepted = 0;
				Denied = 0;
				Compromise = 0;				
			}
		});
	}
	
	// Marks the previously cast vote as withdrawn (-1) before a new vote is sent
	private void setState() {
		if (Accepted == 1) {
			Accepted = -1;
		}
		
		if (Denied == 1) {
			Denied = -1;
		}
		
		if (Compromise == 1) {
			Compromise = -1;
		}
	}
	
	// Clears the withdrawn vote once the rate has been sent
	private void setStateAfter() {
		// Run after sendRate, so the -1 reaches the server once and the local state goes back to
		// plain 0 or 1.
		if (Accepted == -1) {
			Accepted = 0;
		}
		
		if (Denied == -1) {
			Denied = 0;
		}
		
		if (Compromise == -1) {
			Compromise = 0;
		}
	}
	
	/**
	 * Builds the rate packet from the three vote fields. PId is the id of the player who gave the
	 * answer, not of the voter. Example: answer by player 5 in game 42, category 3, after
	 * switching from Deny to Accept: <rate PId="5" GId="42" CatId="3" Acc="1" Den="-1" Comp="0"
	 * ></rate>.
	 */
	private void sendRate() {
		IQ iq = new IQ(null, null, "set");
		Query query = new Query(Query.NS_SET_RATE);
		StringBuilder queryString = new StringBuilder("<rate PId=\"");
		
		queryString.append(String.valueOf(appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId)).append("\" ");
		queryString.append("GId=\"").append(String.valueOf(appManager.CurrentGame.GameId)).append("\" ");
		queryString.append("CatId=\"").append(String.valueOf(appManager.CurrentGame.CurrentRound.ResolvingAnswer.CategoryId)).append("\" ");
		queryString.append("Acc=\"").append(String.valueOf(Accepted)).append("\" ");
		queryString.append("Den=\"").append(String.valueOf(Denied)).append("\" ");
		queryString.append("Comp=\"").append(String.valueOf(Compromise)).append("\" ></rate> ");
				
		query.AddInnerText(queryString.toString());
		iq.AddInnerPacket(query);
		
		appManager.conn.sendNetworkPacket(iq);
	}
	
	/**
	 * Cancels any pending inactivity task and schedules a fresh 6-minute one; called on every
	 * vote, answer tap, chat send and pause.
	 */
	public void RestartInactivityTimer() {
		
		// A cancelled Timer cannot take new tasks, so a new Timer is created each time.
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
					@Override
					public void run() {							
						if (appManager.player.IsOnAutoPause == 0) {
							if (appManager.playSound == 1) {
								playSound(appManager.soundId_GameEnds, mContext);
							}
							appManager.showDialogOnAutopause("AutoPause");
							
							IQ iq = new IQ(null, null, "set");
							Query query = new Query(Query.NS_SET_UNPAUSE);
							String data = "<autopause ap=\"1\"></autopause>";
							query.AddInnerText(data);
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						
							appManager.player.IsOnAutoPause = 1;
						}
					}
				});
			}
		}, 6 * 60 * 1000);
		
	}
	
	public void btnHelp_Click(View v) {
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		// Opens the bundled help page from the app's assets under the title "Game Play".
		appManager.showHelp("Game Play", "file:///android_asset/help_review.html", false);
	}
	
	public void btnAccept_Click(View v) {
		
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, this);
		}
		
		try {
    		RestartInactivityTimer();
    	} catch (Exception e) {
    		
    	}
		
		// A second tap on Accept while Accepted is 1 sends nothing. When switching, setState first
		// marks the old vote -1 so the server can remove it, for example Deny to Accept sends
		// Acc="1" Den="-1" Comp="0".
		if (Accepted == 0) {
			setState();
			Accepted++;				
			sendRate();
			setStateAfter();
		}		
	}
	
	public void btnDeny_Click(View v){
		
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, this);
		}
		
		try {
    		RestartInactivityTimer();
    	} catch (Exception e) {
    		
    	}
		
		// Same switch logic as Accept: only a new Deny is sent, with any earlier Accept or
		// Compromise marked -1 in the same packet.
		if (Denied == 0) {
			setState();
			Denied++;
			sendRate();
			setStateAfter();
		}		
	}	
		
	public void btnCompromise_Click(View v) {
		
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, this);
		}
		
		try {
    		RestartInactivityTimer();
    	} catch (Exception e) {
    		
    	}
		
		// The compromise button only shows after 30 seconds, but the same rules apply: one packet
		// per change, with the previous vote marked -1.
		if (Compromise == 0) {
			setState();
			Compromise++;
			sendRate();
			setStateAfter();
		}		
	}	
	
	public void btnAnswer_Click(View v) {
		
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		
		try {
    		RestartInactivityTimer();
    	} catch (Exception e) {
    		
    	}
		
		// Passes the answer text as the "param" extra, for the web search screen to use.
		Intent webIntent = new Intent(this, WebActivity.class);
		webIntent.putExtra("param", btnAnswer.getText());	
		startActivity(webIntent);
	}

	/**
	 * Loads the next answer to be voted on. It plays the flash animation, clears the vote and
	 * tallies, shows the new answer, category and author, and restarts the compromise and reminder
	 * timers. If the author is this player, an accept is cast at once.
	 */
	@Override
	public void OnResolveAnswerResponse() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {	
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_NewScreen, mContext);
				}
				ShowAnimationResolved();
				resetState();
				tvAccepted.setText(String.valueOf(0));
				tvDenied.setText(String.valueOf(0));
				tvCompromised.setText(String.valueOf(0));
				Accepted = 0;
				Denied = 0;
				Compromise = 0;
				
				btnAnswer.setText(appManager.CurrentGame.CurrentRound.ResolvingAnswer.Answer);
				
				for (final Category cat : appManager.CurrentGame.Categories) {
					if (cat.Id == appManager.CurrentGame.CurrentRound.ResolvingAnswer.CategoryId) {
						tvCategory.setText(cat.CategoryName);
						
						// The category link is only set up here, for answers after the first.
						// Tapping it looks up the description by category name in the global list;
						// the last match wins, and with no match the alert is empty.
						tvCategory.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								String desc = "";
								for (Category c : appManager.ListOfCategories) {
									if (c.CategoryName.equals(cat.CategoryName)) {
										desc = c.Description;
									}
								}
								
								appManager.showDialogAlert("More info...", desc);
							}
						});
					}
				}
				for (Player pl : appManager.CurrentGame.ListOfPlayers) {
					if (pl.PlayerId == appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId) {
						tvPlayer.setText(pl.Username);
					}
				}	
				
				// The old compromise task is cancelled and the button hidden again, so the
				// 30-second delay counts from this answer.
				if (compromiseTimer != null) {
					compromiseTimer.cancel();
					compromiseTimer.purge();
				}
				
				btnCompromise.setVisibility(View.INVISIBLE);							
				tvCompromised.setVisibility(View.INVISIBLE);
								
				compromiseTimer = new Timer();				
				compromiseTimer.schedule(new TimerTask() {				
					@Override
					public void run() {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {							
								compromiseTimer.cancel();
								compromiseTimer.purge();
								btnCompromise.setVisibility(View.VISIBLE);							
								tvCompromised.setVisibility(View.VISIBLE);							
							}
						});
					}
				}, 30000);		
					
				// The reminder timer is replaced as well; the inactivity timer is left running,
				// since loading a new answer is not player input.
				if (notificationTimer != null) {
					notificationTimer.cancel();
					notificationTimer.purge();	
					notificationTimer = null;
				}
				notificationTimer = new Timer();				
				notificationTimer.schedule(new TimerTask() {			
					@Override
					public void run() {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {	
								notificationTimer.cancel();
								notificationTimer.purge();
								notificationTimer = null;
								if (appManager.playSound == 1) {
									playSound(appManager.soundId_SystemMsg, mContext);
								}
								for(int i = 0; i < 3; i++) {
									Toast.makeText(mContext, "Please complete this Vote On Challenges within the next 60 seconds.", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}, 2 * 60 * 1000);
				
				// Counters were just reset to 0, so the author's own automatic accept is sent
				// again for each new answer.
				if (appManager.player.PlayerId == appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId && Accepted == 0) {
					setState();
					Accepted++;				
					sendRate();
					setStateAfter();
				}	
			}
		});		
	}
	
	/**
	 * Shows the anim_view layout as a full-screen dialog that cannot be cancelled and closes it
	 * after 300 ms, as a cue that a new answer is up.
	 */
	public void ShowAnimationResolved() {
		final Dialog dialogAnimation = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogAnimation.setContentView(R.layout.anim_view);		
		dialogAnimation.setCancelable(false);
		dialogAnimation.show();
		
		LayoutParams params = dialogAnimation.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		dialogAnimation.getWindow().setAttributes(params);

		// A one-off timer that cancels itself in its own task.
		final Timer timerAnim = new Timer(); 			
		timerAnim.schedule(new TimerTask() {
			 @Override
			 public void run() {
				 timerAnim.cancel();
				 timerAnim.purge();
				 
				 if (dialogAnimation != null && dialogAnimation.isShowing()) {
					dialogAnimation.dismiss();
				 }				 
			 }
		}, 300);
	}

	/**
	 * Voting is over for this round: every dialog and timer owned by this screen is stopped, then
	 * the game screen opens and this screen closes.
	 */
	@Override
	public void OnNextRoundResponse() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_RoundBegin, mContext);
				}
				if (compromiseTimer != null) {
					compromiseTimer.cancel();
					compromiseTimer.purge();
					compromiseTimer = null;
				}
				
				if (dialogTutorial != null && dialogTutorial.isShowing()) {
					dialogTutorial.dismiss();
				}
				
				if (timerTutorial != null) {
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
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
				playGameIntent = new Intent(mContext, PlayGameActivity.class);
				startActivity(playGameIntent);
				finish();
			}
		});	
	}

	/**
	 * Stops the timers and clears the challenge-review flag but stays on this screen.
	 */
	@Override
	public void OnEndOfGameResponse() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (compromiseTimer != null) {
					compromiseTimer.cancel();
					compromiseTimer.purge();
				}
				appManager.isInChallengeReview = false;
				if (dialogTutorial != null && dialogTutorial.isShowing()) {
					dialogTutorial.dismiss();
				}
				
				if (timerTutorial != null) {
					timerTutorial.purge();
					timerTutorial.cancel();
					timerTutorial = null;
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
			}
		});
	}

	/**
	 * Acts only when the app manager's lastPlayer flag is 1: everything is cleared and the player
	 * goes to the start screen. Any exception in that path is ignored.
	 */
	@Override
	public void OnUnJoinGameResponse() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {	
				if (appManager.lastPlayer == 1){
					try {
						if (appManager.playSound == 1) {
							playSound(appManager.soundId_GameEnds, mContext);
						}
						if (dialogTutorial != null && dialogTutorial.isShowing()) {
							dialogTutorial.dismiss();
						}
						
						if (timerTutorial != null) {
							timerTutorial.purge();
							timerTutorial.cancel();
							timerTutorial = null;
						}
						
						if (compromiseTimer != null) {
							compromiseTimer.purge();
							compromiseTimer.cancel();
							compromiseTimer = null;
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
						
						// The auto-pause dialog is held by the app manager, so it is closed here
						// or it would stay on top of the start screen.
						if (appManager.alertAutoPaused != null && appManager.alertAutoPaused.isShowing()) {
							appManager.alertAutoPaused.dismiss();
						}

						appManager.isInChallengeReview = false;
						appManager.player.IsOnAutoPause = 0;
						// The game name is read before CurrentGame is cleared and passed as
						// "gameName"; if there was no current game it stays the empty string.
						String name = "";
						if (appManager.CurrentGame != null) {
							appManager.ListOfActiveGames.remove(appManager.CurrentGame);
							name = appManager.CurrentGame.Name;
							appManager.CurrentGame = null;
						}
						appManager.lastPlayer = 0;
						Intent startIntent = new Intent(mContext, StartActivity.class);
						startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startIntent.putExtra("gameName", name);
						startActivity(startIntent);
						finish();
					} catch (Exception e) {
						
					}			
				} 
			}
		});
	}

	/**
	 * Shows the server's tallies for the current answer, replacing the local zeros set by
	 * resetState; the local counters track only this player's vote.
	 */
	@Override
	public void OnChangeAnswerCount() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (appManager.playSound == 1) {
					playSound(appManager.soundId_NewScreen, mContext);
				}
				Log.d("","count changed inside..." + String.valueOf(appManager.CurrentGame.CurrentRound.ResolvingAnswer.AcceptedCount));
				tvAccepted.setText(String.valueOf(appManager.CurrentGame.CurrentRound.ResolvingAnswer.AcceptedCount));
				tvDenied.setText(String.valueOf(appManager.CurrentGame.CurrentRound.ResolvingAnswer.DeniedCount));
				tvCompromised.setText(String.valueOf(appManager.CurrentGame.CurrentRound.ResolvingAnswer.CompromisedCount));				
			}
		});
	}

	/**
	 * Unlike the other callbacks this runs on the calling thread. It marks the player auto-paused,
	 * hides the activity indicator, stops everything and moves to TempActivity.
	 */
	@Override
	public void OnTerminated() {
		appManager.isInChallengeReview = false;
		appManager.player.IsOnAutoPause = 1;
		hideActivityIndicator();
		
		if (dialogTutorial != null && dialogTutorial.isShowing()) {
			dialogTutorial.dismiss();
		}
		
		if (timerTutorial != null) {
			timerTutorial.purge();
			timerTutorial.cancel();
			timerTutorial = null;
		}
		
		if (compromiseTimer != null) {
			compromiseTimer.purge();
			compromiseTimer.cancel();
			compromiseTimer = null;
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
		
		Intent tempIntent = new Intent(this, TempActivity.class);
		startActivity(tempIntent);
		finish();
	}

	/**
	 * The toResume value is not used; it repeats the author's automatic accept if it has not been
	 * cast yet, with the same Accepted == 0 check.
	 */
	@Override
	public void OnResumed(int toResume) {
		if (appManager.player.PlayerId == appManager.CurrentGame.CurrentRound.ResolvingAnswer.PlayerId && Accepted == 0) {
			setState();
			Accepted++;				
			sendRate();
			setStateAfter();
		}	
	}
	
	/**
	 * Last chance to stop the timers when the screen is closed by any route, so no pending task
	 * touches views of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		if (dialogTutorial != null && dialogTutorial.isShowing()) {
			dialogTutorial.dismiss();
		}
		
		if (timerTutorial != null) {
			timerTutorial.purge();
			timerTutorial.cancel();
			timerTutorial = null;
		}
		
		if (compromiseTimer != null) {
			compromiseTimer.purge();
			compromiseTimer.cancel();
			compromiseTimer = null;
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
	}
	
}
