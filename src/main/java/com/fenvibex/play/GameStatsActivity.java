/*
 * Runs the screen shown after a game ends. It plays a winner video, then replaces it with a coins
 * or end-game alert, lists each player's points and medal, keeps the chat view usable, and lets
 * the user view the final round's voting results and manage past players. On creation it makes
 * itself AppManager's delegate and active activity, sends the other players of the finished game
 * as friend additions, and starts a 15-minute timer. The On... methods do their work on the UI
 * thread through runOnUiThread and act on lists held in AppManager. Every way out of the screen
 * uses the same three-way routing: the announce, news or start screen. Friend deletions are queued
 * in ListOfFriendsToRemove and sent in one batch from the friends dialog's OK button.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Friend;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.PlayerStats;
import com.fenvibex.entity.ResolvedAnswer;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GameStatsActivity extends BaseActivity{
	ListView listStats;
	Intent startIntent;
	Context mContext;
	ResolvedAnswersAdapter resolvedAnswersAdapter;
	/**
	 * Fires once after 15 minutes. The back key, the Home button, OnEndOfGameStatistics and
	 * onDestroy each cancel it and set it to null, so every user checks for null before
	 * cancelling.
	 */
	private Timer timer;
	/**
	 * timerVotes dismisses the voting results dialog after 60 seconds. timerEndVideo hides the
	 * video panel after 2.5 seconds and sets itself to null when it fires.
	 */
	Timer timerVotes, timerEndVideo;
	/**
	 * Created anew by each ShowFriendsDialog call and null until the first one. The delete, paging
	 * and online-status code refreshes whichever instance is current.
	 */
	FriendsAdapter adapterFriends;
	/**
	 * Set to 1 only by btnFriends_Click when no friends are loaded, so OnGetFriendsResponse knows
	 * the reply should open the friends dialog. That method resets it to 0.
	 */
	int getFriends;
	/**
	 * Index into appManager.ListOfFriends of the friend last chosen from the context menu or the
	 * friends list. The delete handlers remove this index when Yes is tapped, so it must still
	 * point at the same entry by then.
	 */
	int friendIndex;
	
    public SQLHandler mDbHelper;
    
	/**
	 * The same list object as appManager.CurrentGame.ListOfStats, assigned in onCreate before
	 * StatsAdapter is attached. StatsAdapter reads it on every draw.
	 */
	private ArrayList<PlayerStats> playerStats;
	StatsAdapter statsAdapter;
	
	ChatView chat;
	int timerSec;
	private Object startChatText;
	
	/**
	 * Replaced on every ShowVotingResults call. The Done button and the 60-second task both
	 * dismiss whichever dialog this field holds at that moment.
	 */
	Dialog dialogVotingResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_stats);
		this.appManager = AppManagerSingleton.getAppManager();
		// The delegate and active activity are cleared and then set to this screen, so AppManager
		// callbacks from here on reach this activity.
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		appManager.player.IsOnAutoPause = 0;
		
		mContext = this;
		
		this.mDbHelper = new SQLHandler(this);
		
		// Reused by each exit path that ends on the start screen. FLAG_ACTIVITY_CLEAR_TOP is added
		// just before each start.
		startIntent = new Intent(GameStatsActivity.this, StartActivity.class);
		
		// Coins won arrive as an Intent extra and default to 0 when absent. A value of 0 selects
		// one of the plain end-game alerts in PlayVideo.
		int coinsWon = getIntent().getIntExtra("coins", 0);
		
		// mContext is set just above, which PlayVideo needs to build the video URI.
		this.PlayVideo(coinsWon);
		
		getFriends = 0;
		
		// Adds every other player of the finished game as a friend of this player, using one set
		// request whose body CreateXML builds.
		IQ iq =  new IQ("", "", "set");
		Query query = new Query(Query.NS_SET_ADD_FRIEND);
		query.AddInnerText(CreateXML());
		iq.AddInnerPacket(query);
		appManager.conn.sendNetworkPacket(iq);
		
		// friendsPage 0 marks that no further page of friends has been requested yet.
		appManager.friendsPage = 0;
		
		playerStats = appManager.CurrentGame.ListOfStats;
		
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_GameWinner, mContext);
		}
		
		// Only regular users (UserType 0) in a game that is neither demo nor single-player use up
		// a game here. This decremented count is what the exit routing compares against 3.
		if (appManager.isDemoMode == 0 && appManager.isSinglePlayerMode == 0
				&& appManager.player.UserType == 0) {
			appManager.player.GamesLeft--;
		}
		
		if (startChatText == null)
			startChatText = "";
		
		// Leave the end-of-game screen automatically after 15 minutes
		timer = new Timer();
		// The task runs on the Timer's thread, so it posts to the UI thread before starting any
		// activity.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						timerTick();
					}

					// Cancels its own timer first, then routes like the back key but sends no
					// end-of-game statistics. Example: a UserType 0 player with GamesLeft 2 goes
					// to AnnounceActivity. With GamesLeft 5, displayA 1 and downloadA 0, the
					// player goes to NewsActivity; otherwise to the start screen.
					private void timerTick() {
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						
						if (appManager.player.UserType == 0
								&& appManager.player.GamesLeft < 3) {
							Intent annIntent = new Intent(mContext,
									AnnounceActivity.class);
							annIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(annIntent);
							finish();
						} else if (appManager.player.displayA == 1
								&& appManager.player.downloadA == 0) {
							Intent newsIntent = new Intent(mContext,
									NewsActivity.class);
							startActivity(newsIntent);
							finish();
						} else {
							startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(startIntent);
							finish();
						}
					}
				});
			}
		}, 900000L);
		
		// Built once and shared by every voting results dialog. It reads
		// appManager.ListOfResolvedAnswers each time it draws.
		this.resolvedAnswersAdapter = new ResolvedAnswersAdapter(mContext);
		
		listStats = (ListView)findViewById(R.id.lvPlayersGameStats);
		
		this.statsAdapter = new StatsAdapter(this);
		listStats.setAdapter(this.statsAdapter);

		
		chat = (ChatView) findViewById(R.id.chatId);
		// The chat view is flagged with GameStats 1, and its coin-buying and music controls are
		// hidden.
		chat.GameStats = 1;		
		
		chat.pnlBuy.setVisibility(View.GONE);
		chat.btnBuyCoins.setVisibility(View.INVISIBLE);
		chat.lblNumOfCoins.setVisibility(View.GONE);
		chat.btnPlayMusic.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Re-registers on every resume, so that after returning from the profile or purchase
		// screen AppManager again points at this activity.
		this.appManager = AppManagerSingleton.getAppManager();
		this.appManager.appManagerDelegate = this;
		this.appManager.activeActivity = this;
		mContext = this;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);

	    AdapterView.AdapterContextMenuInfo info;
	    try {      
	         // Only adapter-view menus carry a row position; for any other menu info the cast
	         // fails and no menu is built.
	         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	                  
	    } catch (ClassCastException e) {
	        return;
	    }

	    // The row position is used directly as an index into appManager.ListOfFriends.
	    friendIndex = info.position;
	    
	    // fr is captured now for the delete handler, while the profile handler reads friendIndex
	    // again when tapped.
	    final Friend fr = this.appManager.ListOfFriends.get(friendIndex);
	    
	    menu.setHeaderTitle(fr.Username);
	    // Item ids are 123, 124 and 125. Cancel has no listener of its own.
	    MenuItem profile = menu.add(0, 123, 0, "View profile");
	    MenuItem delete = menu.add(0, 124, 1, "Delete");
	    menu.add(0, 125, 1, "Cancel");
	    
	    profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
		    	if(appManager.playSound == 1) {
		    		playSound(appManager.soundId_Swipe, mContext);
		    	}
		    	
		    	final Friend friend = appManager.ListOfFriends.get(friendIndex);
		    	Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
		    	profileIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
		    	profileIntent.putExtra("un", friend.Username);
		    	startActivity(profileIntent);
				overridePendingTransition(R.anim.slide_in_up, 0);
		        return true;
		    }
		});
	    
	    delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
		    	final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
		        dialog.setContentView(R.layout.new_dialog);
		        dialog.setCanceledOnTouchOutside(false);
		        
		        Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
		        btnOk.setText("Yes");
		        Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		        btnCancel.setText("No");
		        
		        TextView text = (TextView) dialog.findViewById(R.id.dialog_header);
		        text.setText("Delete Friend");
				TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
				message.setText("Are you sure?");
		        
		        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The friend is queued for deletion and dropped from the visible list, but
						// nothing is sent until the friends dialog's OK button. Any exception from
						// these steps is swallowed so the dialog still closes.
						try {
							appManager.ListOfFriendsToRemove.add(fr);
							appManager.ListOfFriends.remove(friendIndex);
							adapterFriends.notifyDataSetChanged();
						} catch(Exception e){}
						dialog.dismiss();
					}
		        });

		        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
		        });
		        dialog.show();
		        
		        return true;
		    }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true; every other key goes to the default
		// handling.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// The auto-leave timer is stopped first so it cannot start a second navigation after
			// this one.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			
			// Tells the server this player has left the end-of-game screen. Example: PlayerId 12
			// and GameId 40 give <endgamestat PId="12" GId="40"></endgamestat>.
			IQ iq = new IQ(null, null, "set");
			Query query = new Query(Query.NS_END_OF_GAME_STATISTICS);
			StringBuilder gameStatistics = new StringBuilder("<endgamestat PId=\"");
			gameStatistics.append(String.valueOf(appManager.player.PlayerId)).append("\" ");
			gameStatistics.append("GId=\"").append(String.valueOf(appManager.CurrentGame.GameId)).append("\"></endgamestat>");
			query.AddInnerText(gameStatistics.toString());
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			
			// Same routing as the timer: the announce screen, then the news screen, otherwise the
			// start screen. finish() closes this screen in every branch.
			if (appManager.player.UserType == 0 && appManager.player.GamesLeft < 3) {
				Intent annIntent = new Intent(mContext, AnnounceActivity.class);
				annIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(annIntent);
				finish();
			} else if (appManager.player.displayA == 1
					&& appManager.player.downloadA == 0) {
				Intent newsIntent = new Intent(mContext, NewsActivity.class);
				startActivity(newsIntent);
				finish();
			} else {
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
				finish();
			}
		} else {
	        ret =  super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Stopping the timers here keeps their tasks from running against a destroyed activity.
    	if (timer != null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
    	if (timerVotes != null) {
    		timerVotes.cancel();
    		timerVotes.purge();
    		timerVotes = null;
    	}
    }
    
    /**
     * Builds one friend element for each player in the current game except the local player, who
     * is matched by username ignoring case. Example: local id 3 with two other players of ids 7
     * and 9 gives <friends><friend pId="3" fId="7"></friend><friend pId="3"
     * fId="9"></friend></friends>. A game holding only the local player gives <friends></friends>.
     */
    public String CreateXML() {
    	String xml = "<friends>";
    	String frXML = "";
    	for (Player pl : appManager.CurrentGame.ListOfPlayers) {
    		if (!pl.Username.equalsIgnoreCase(appManager.player.Username)) {
    			frXML = "<friend pId=\"";
    			frXML = frXML.concat(String.valueOf(appManager.player.PlayerId)).concat("\" fId=\"");
    			frXML = frXML.concat(String.valueOf(pl.PlayerId)).concat("\"></friend>");
    			xml = xml.concat(frXML);
    		}
    	}
    	xml = xml.concat("</friends>");
    	
    	return xml;
    }
    
    public void btnFriends_Click(View view) {
		// With no friends loaded, this requests the first page (p is 0 here because the list is
		// empty) and leaves opening the dialog to OnGetFriendsResponse through getFriends.
		// Otherwise it opens the dialog at once with the cached list.
		if (appManager.ListOfFriends.size() == 0) {
			getFriends = 1;
			
			appManager.showActivityIndicator(mContext, "");
			IQ iq =  new IQ("", "", "get");
			Query query = new Query(Query.NS_GET_FRIENDS);
			
			String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size()) + "\"></page>";
			query.AddInnerText(xml);
				    
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			
			appManager.friendsPage = 0;
		} else {
			ShowFriendsDialog();
		}
	}
    
    public void ShowFriendsDialog() {
		if(appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		
		// The online-status request goes out before the dialog is built; its reply refreshes the
		// status icons through OnCheckFriendStatus.
		checkIfFriendIsOnline();
		
    	final Dialog dialogFriends = new Dialog(this, R.style.CustomDialogTheme);
    	dialogFriends.setContentView(R.layout.friends_layout);
    	
    	adapterFriends = new FriendsAdapter(this);
        
        ListView lstFriends = (ListView) dialogFriends.findViewById(R.id.lstFriends);
        // Java precedence makes this (player not null and UserType 1) or GamesLeft above 0. When
        // it is false the rows are still shown, but tapping them does nothing.
        if (appManager.player != null && appManager.player.UserType == 1 || appManager.player.GamesLeft > 0) {
            lstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				if (appManager.playSound == 1) {
	    				playSound(appManager.soundId_Tap, mContext);
	    			}
	    			
	    			// friendIndex is set for the delete confirmation, which reads it later, while
	    			// friend is captured for the profile button.
	    			friendIndex = position;
	    			final Friend friend = appManager.ListOfFriends.get(position);
	    			
	    			dialogFriends.dismiss();
	    	    	
	    	    	final Dialog dialogPromptSearch = new Dialog(mContext, R.style.CustomDialogTheme);
	    	    	dialogPromptSearch.setContentView(R.layout.friend_actions_dialog);
	    	    	
	    	    	Button btnProfile = (Button)dialogPromptSearch.findViewById(R.id.btnProfile);
	    	    	Button btnDelete = (Button)dialogPromptSearch.findViewById(R.id.btnDelete);
	    	    	Button btnCancel = (Button)dialogPromptSearch.findViewById(R.id.btnCancel);
	    	    	
	    	    	btnProfile.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogPromptSearch.dismiss();
							
							if(appManager.playSound == 1) {
					    		playSound(appManager.soundId_Swipe, mContext);
					    	}
					    	
					    	Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
					    	profileIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
					    	profileIntent.putExtra("un", friend.Username);
					    	startActivity(profileIntent);
							overridePendingTransition(R.anim.slide_in_up, 0);
						}
	    	    	});
	    	    	
	    	    	btnDelete.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogPromptSearch.dismiss();
							
					    	final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
					        dialog.setContentView(R.layout.new_dialog);
					        dialog.setCanceledOnTouchOutside(false);
					        
					        Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
					        btnOk.setText("Yes");
					        Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
					        btnCancel.setText("No");
					        
					        TextView text = (TextView) dialog.findViewById(R.id.dialog_header);
					        text.setText("Delete Friend");
							TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
							message.setText("Are you sure?");
					        
					        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										appManager.ListOfFriendsToRemove.add(friend);
										appManager.ListOfFriends.remove(friendIndex);
										adapterFriends.notifyDataSetChanged();
									} catch(Exception e){}
									dialog.dismiss();
								}
					        });

					        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
					        });
					        dialog.show();
						}
	    	    	});
	    	    	
	    	    	// Cancel reshows the same friends dialog instance, which was only dismissed
	    	    	// and not recreated.
	    	    	btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogPromptSearch.dismiss();
			    			dialogFriends.show();
						}
	    	    	});
	    	    	
	    	    	dialogPromptSearch.show();
    			}
            });
        }
        
        lstFriends.setAdapter(adapterFriends);
        
        TextView headerTitle = (TextView) dialogFriends.findViewById(R.id.friends_dialog_header);
		headerTitle.setText("Past Players");
		
		Button btnMore = (Button)dialogFriends.findViewById(R.id.btnFriendsMore);
		
		// With an empty list there is nothing to page past, so More is hidden.
		if (appManager.ListOfFriends.size() == 0) {
			btnMore.setVisibility(View.GONE);
		}
		
		btnMore.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IQ iq =  new IQ("", "", "get");
				Query query = new Query(Query.NS_GET_FRIENDS);
					    
				// The offset also counts friends marked for removal, because they stay on the
				// server until OK sends the deletion. Example: 8 loaded with 2 marked leaves 6 in
				// the list, so p is 6 + 2 = 8.
				String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size() + appManager.ListOfFriendsToRemove.size()) + "\"></page>";
				query.AddInnerText(xml);
				    
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				
				// friendsPage 1 stops OnGetFriendsResponse from reopening the dialog; that reply
				// only refreshes the rows and hides the indicator.
				appManager.friendsPage = 1;
				
				showActivityIndicator(mContext, "");
			}
        });
		
		Button btnOk = (Button)dialogFriends.findViewById(R.id.btnFriendConfirmDialog);
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {					   
				// All marked deletions go out in one set request and the queue is then cleared.
				// With nothing marked, no packet is sent.
				if (appManager.ListOfFriendsToRemove.size() > 0) {
					IQ iq =  new IQ("", "", "set");
					Query query = new Query(Query.NS_SET_DELETE_FRIEND);
					String xml = "<friends>";
					String frXML = "";
					for (Friend fr : appManager.ListOfFriendsToRemove) {
						frXML = "<friend pId=\"";
						frXML = frXML.concat(String.valueOf(appManager.player.PlayerId)).concat("\" fId=\"");
						frXML = frXML.concat(String.valueOf(fr.PlayerId)).concat("\"></friend>");
						xml = xml.concat(frXML);
					}
					xml = xml.concat("</friends>");
					query.AddInnerText(xml);
					
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
					
					appManager.ListOfFriendsToRemove.clear();
				}
				
				// Integer division by 4: 10 friends give 2, and 3 friends give 0.
				appManager.friendsPage = appManager.ListOfFriends.size() / 4;
				
				dialogFriends.dismiss();
			}

        });
		
		Button btnHelpFriends = (Button)dialogFriends.findViewById(R.id.btnFriendsHelp);
		btnHelpFriends.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(appManager.playSound == 1) {
					playSound(appManager.soundId_Tap, mContext);
				}
				appManager.showHelp("Past Players Help", "file:///android_asset/help_friends.html", false);
			}
        });
		
        dialogFriends.show();
    }
    
    public void checkIfFriendIsOnline() {
    	// Returns without sending when no friends are loaded or no player is set. Example: player
    	// id 5 with friends x and y gives <friends PId="5"><fr un="x"></fr><fr
    	// un="y"></fr></friends>.
    	if (appManager.ListOfFriends.size() <= 0 || appManager.player == null) {
			return;
		}
    	
    	IQ iq =  new IQ("", "", "get");
		Query query = new Query(Query.NS_CHECK_FRIEND_ONLINE);
		
		String xml = "<friends PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
		
		for (Friend fr : appManager.ListOfFriends) {
			xml = xml.concat("<fr un=\"").concat(fr.Username).concat("\"></fr>");
		}
		
		xml = xml.concat("</friends>");
		query.AddInnerText(xml);
			    
		iq.AddInnerPacket(query);
		appManager.conn.sendNetworkPacket(iq);
    }
    
    public void PlayVideo(final int coinsWon) {
    	final RelativeLayout videoPanel = (RelativeLayout)findViewById(R.id.pnlVideo);
    	VideoView videoHolder = (VideoView)findViewById(R.id.winnerVideo);
		videoHolder.setMediaController(null);
		// The video is a raw resource addressed by an android.resource URI built from the package
		// name, played with no media controller.
		Uri video = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.winner_video);
		videoHolder.setVideoURI(video);
		videoHolder.requestFocus();
		videoHolder.start();
		
		timerEndVideo = new Timer();
		// One-shot task 2500 ms after playback starts. It posts to the UI thread because it
		// changes views.
		timerEndVideo.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
			    	public void run() {
						// The panel is hidden after 2.5 seconds whether or not playback has ended,
						// and the timer then cancels itself. The alert is a coins message when
						// coinsWon is above 0. Otherwise one of two end-game texts is shown,
						// chosen by whether the game was neither single-player nor demo.
						videoPanel.setVisibility(View.GONE);
			    		
			    		if (timerEndVideo != null) {
			    			timerEndVideo.purge();
			    			timerEndVideo.cancel();
			    			timerEndVideo = null;
			    	    }
			    		
			    		if (coinsWon > 0) {
			    			String msg = "YOU'VE WON " + coinsWon + " COIN(S)!\n--------------\nThis page will close automatically in 15 minutes. Chat will remain available here throughout.";
			    			appManager.showDialogAlert("Coins Won!", msg);
			    		} else {
			    			if (appManager.isSinglePlayerMode != 1 && appManager.isDemoMode != 1) {
				    			appManager.showDialogAlert("End-Game", "Chat will remain available so long as you stay here.\n(This page will close automatically in 15 minutes.)");
				    		} else {
				    			appManager.showDialogAlert("End-Game", "In a MultiPlayer game, chat remains available here until everyone leaves.\n(Also, this page closes automatically after 15 minutes.)");
				    		}
			    		}
			    	}
			    });
			}
		}, 2500L);
    }

    public void btnHelp_Click(View view) {
		if(appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		appManager.showHelp("End Game", "file:///android_asset/help_end_game.html", false);
	}
    
    /**
     * Opens the purchase screen without finishing this one, so the 15-minute timer keeps running.
     */
    public void btnCoins_Click(View view) {
		if(appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, mContext);
		}
		Intent purchaseIntent = new Intent(GameStatsActivity.this, PurchaseActivity.class);
		startActivity(purchaseIntent);
	}
    
    /**
     * Same sequence as the back key, after the tap sound: stop the auto-leave timer, send the
     * end-of-game statistics, then route away.
     */
    public void btnHome_Click(View view) {
		if (appManager.playSound == 1) {
			playSound(appManager.soundId_Tap, GameStatsActivity.this);
		}
		
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		IQ iq = new IQ(null, null, "set");
		Query query = new Query(Query.NS_END_OF_GAME_STATISTICS);
		StringBuilder gameStatistics = new StringBuilder("<endgamestat PId=\"");
		gameStatistics.append(String.valueOf(appManager.player.PlayerId)).append("\" ");
		gameStatistics.append("GId=\"").append(String.valueOf(appManager.CurrentGame.GameId)).append("\"></endgamestat>");
		query.AddInnerText(gameStatistics.toString());
		iq.AddInnerPacket(query);
		appManager.conn.sendNetworkPacket(iq);
		
		if (appManager.player.UserType == 0 && appManager.player.GamesLeft < 3) {
			Intent annIntent = new Intent(mContext, AnnounceActivity.class);
			annIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(annIntent);
			finish();
		} else if (appManager.player.displayA == 1
				&& appManager.player.downloadA == 0) {
			Intent newsIntent = new Intent(mContext, NewsActivity.class);
			startActivity(newsIntent);
			finish();
		} else {
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startIntent);
			finish();
		}
	}
    
    public void btnShowResults_Click(View view) {
    	// ShowVotingResults assigns dialogVotingResult before the timer is scheduled, so the task
    	// dismisses the newest dialog.
    	ShowVotingResults();
    	
    	// The voting results dialog is given 60000 ms, that is 60 seconds. The Done button cancels
    	// this timer when the dialog is closed earlier; a reopening cancels the one still running.
    	if (timerVotes != null) {
    		timerVotes.cancel();
    		timerVotes.purge();
    	}
    	timerVotes = new Timer();
		timerVotes.schedule(new TimerTask() {
		  @Override
		  public void run() {
			  // Runs on the Timer's thread and leaves timerVotes set. If Done has already
			  // cancelled the timer, this never runs.
			  dialogVotingResult.dismiss();
		  }
		}, 60000L);
	}
	
    public void OnUnJoinGameResponse() {
    	
    }
    
	/**
	 * Stops the auto-leave timer, then routes like the other exits without sending end-of-game
	 * statistics from here.
	 */
	public void OnEndOfGameStatistics() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				   if (timer != null) {
					   timer.cancel();
					   timer.purge();
					   timer = null;
				   }
				   
				   // The notice is queued twice as short toasts, so it stays on screen for two
				   // short durations in a row.
				   for (int i=0; i<2; i++) {
					   Toast.makeText(mContext, "All other players have left the end-of-game screen.", Toast.LENGTH_SHORT).show();
				   }
				   
				   if (appManager.player.UserType == 0
							&& appManager.player.GamesLeft < 3) {
						Intent annIntent = new Intent(mContext, AnnounceActivity.class);
						annIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(annIntent);
						finish();
					} else if (appManager.player.displayA == 1
							&& appManager.player.downloadA == 0) {
						Intent newsIntent = new Intent(mContext, NewsActivity.class);
						startActivity(newsIntent);
						finish();
					} else {
						startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(startIntent);
						finish();
					}
			}
		});
	}
	
	/**
	 * Row icons come from each Friend's IsOnline value, so a data-set change is enough to redraw
	 * them.
	 */
	public void OnCheckFriendStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapterFriends.notifyDataSetChanged();
			}
		});
	}
	
	public void OnGetFriendsResponse() {		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the reply to btnFriends_Click's first request (friendsPage 0 and getFriends
				// 1) opens the dialog. getFriends is cleared first so a later reply does not open
				// a second dialog.
				if (appManager.friendsPage == 0 && getFriends == 1) {
					getFriends = 0;
					ShowFriendsDialog();
				}
								
				if (adapterFriends != null) {
					adapterFriends.notifyDataSetChanged();
				}
				
				// The indicator is hidden on every reply, which matches the one shown by
				// btnFriends_Click or the More button.
				hideActivityIndicator();
			}
		});
	}
	
    /**
     * Reads appManager.ListOfFriends on every call, so rows follow additions and deletions once
     * notifyDataSetChanged runs. Item ids are always 0.
     */
    public class FriendsAdapter extends BaseAdapter {
		private Context mContext;

		public FriendsAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return appManager.ListOfFriends.size();
		}

		public Friend getItem(int position) {
			return appManager.ListOfFriends.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}
		
		@SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_friend, null);
			}

			final Friend friend = appManager.ListOfFriends.get(position);
			if (friend != null) {
				TextView lblFriendUsername = (TextView) v.findViewById(R.id.lblFriendUsername);
				lblFriendUsername.setText(friend.Username);
								
				// The stored date text is parsed with the first pattern and shown with the second,
				// as an abbreviated month, day and year joined by hyphens. If parsing fails, date
				// keeps its new Date() value and the current time is shown instead.
				SimpleDateFormat dateFor = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
				SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
				Date date = new Date();

				try {
					date = dateFor.parse(friend.Date);
				} catch(ParseException e) {
					e.printStackTrace();
				}

				String dateString = formatter.format(date.getTime());
				TextView lblFriendPlayed = (TextView) v.findViewById(R.id.lblFriendDatePlayed);
				lblFriendPlayed.setText("Last played: " + dateString + "  (USA ET)");
				
				ImageView imgStatus = ((ImageView) v.findViewById(R.id.imgStatus));
				
				Drawable active = null;
				Drawable inactive = null;
				
				active = getResources().getDrawable(R.drawable.online);
				inactive = getResources().getDrawable(R.drawable.offline1);
				
				// IsOnline 1 shows the online icon; any other value shows the offline icon.
				if (friend.IsOnline == 1) {
					imgStatus.setImageDrawable(active);
				} else {
					imgStatus.setImageDrawable(inactive);
				}
			}

			return v;
		}
	}
    
    public void ShowVotingResults() {
		// A new dialog is built on each call, and the shared resolvedAnswersAdapter supplies its
		// rows.
		dialogVotingResult = new Dialog(this, R.style.CustomDialogTheme);
		dialogVotingResult.setContentView(R.layout.vote_results_dialog);
    	
    	TextView headerTitle = (TextView) dialogVotingResult.findViewById(R.id.players_dialog_header);
		headerTitle.setText("Voting results - Final round");
    	
    	dialogVotingResult.setCancelable(true);
    	
    	TextView lblVotesTip = (TextView) dialogVotingResult.findViewById(R.id.lblVotesTip);
    	lblVotesTip.setText("Here is how players voted in the last round");
        
        ListView lstSubjects = (ListView) dialogVotingResult.findViewById(R.id.lstPlayers);		
		lstSubjects.setAdapter(resolvedAnswersAdapter);
        
        Button btnOk = (Button)dialogVotingResult.findViewById(R.id.btnDoneVotes);
		// Done stops timerVotes before dismissing, so the 60-second task does not act on this
		// dialog later.
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timerVotes != null) {
					timerVotes.cancel();
					timerVotes.purge();
					timerVotes = null;
				}
				
				dialogVotingResult.dismiss();
			}

        });
		
		dialogVotingResult.show();
		
		// Width and height are set to MATCH_PARENT after show(), so the results fill the window.
		WindowManager.LayoutParams params = dialogVotingResult.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogVotingResult.getWindow().setAttributes(params);
	}
    
    /**
     * Shows appManager.ListOfResolvedAnswers, which mixes ResolvedAnswer rows with String
     * player-name headers. Each row is inflated fresh, and convertView is never reused, because
     * the two kinds use different layouts.
     */
    public class ResolvedAnswersAdapter extends BaseAdapter {
		private Context mContext;

		public ResolvedAnswersAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return appManager.ListOfResolvedAnswers.size();
		}

		public Object getItem(int position) {
			return appManager.ListOfResolvedAnswers.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View viewToReturn = null;
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Object itemObj = appManager.ListOfResolvedAnswers.get(position);
			// An exact class comparison: a ResolvedAnswer draws a vote row, and any other item is
			// cast to String and drawn as a header.
			if (itemObj.getClass() == ResolvedAnswer.class) {
				final ResolvedAnswer ra = (ResolvedAnswer)itemObj;
				viewToReturn = vi.inflate(R.layout.resolved_votes_item, null);
				
				//Set the category name
				TextView lblCategory = (TextView)viewToReturn.findViewById(R.id.lblCategory);
				lblCategory.setText(ra.categoryName);
				
				//Set the answer name
				TextView lblAnswer = (TextView)viewToReturn.findViewById(R.id.lblAnswer);
				lblAnswer.setText(ra.answer);
				
				//Set the OK count
				TextView lblAccepted = (TextView)viewToReturn.findViewById(R.id.lblAccept);
				lblAccepted.setText(String.valueOf(ra.countAccepted));
				
				//Set the DENIED count
				TextView lblDenied = (TextView)viewToReturn.findViewById(R.id.lblDeny);
				lblDenied.setText(String.valueOf(ra.countDenied));
				
				//Set the COMPROMISEd count
				TextView lblComp = (TextView)viewToReturn.findViewById(R.id.lblComp);
				lblComp.setText(String.valueOf(ra.countCompromised));
				
				//Set the FINAL result
				TextView lblFinal = (TextView)viewToReturn.findViewById(R.id.lblFinal);
				
				// A verdict needs a strict majority over both other counts. Example: accepted 2,
				// denied 1 and compromised 1 gives OK'd. Accepted 3, denied 3 and compromised 1
				// has no strict winner, so it falls to COMPR.
				if (ra.countAccepted > ra.countDenied && ra.countAccepted > ra.countCompromised) {
					lblFinal.setText("OK'd");
					lblFinal.setTextColor(Color.WHITE);
				} else if (ra.countDenied > ra.countAccepted && ra.countDenied > ra.countCompromised) {
					lblFinal.setText("DENIED");
					lblFinal.setTextColor(Color.rgb(153, 0, 0));
				} else {
					lblFinal.setText("COMPR.");
					lblFinal.setTextColor(Color.rgb(41, 0, 145));
				}
			} else {
				final String playerName = (String)itemObj;
				viewToReturn = vi.inflate(R.layout.resolved_votes_header, null);
				
				TextView lblPlayer = (TextView)viewToReturn.findViewById(R.id.lblPlayer);
				lblPlayer.setText(playerName);
				
				TextView lblAnswer = (TextView)viewToReturn.findViewById(R.id.lblAnswer);
				// Headers after the first get black column titles, while the header at position 0
				// keeps the layout's own colour. Every header underlines its titles.
				if (position > 0)
					lblAnswer.setTextColor(Color.BLACK);
				lblAnswer.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				
				TextView lblAccepted = (TextView)viewToReturn.findViewById(R.id.lblAccept);
				if (position > 0)
					lblAccepted.setTextColor(Color.BLACK);
				lblAccepted.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				
				TextView lblDenied = (TextView)viewToReturn.findViewById(R.id.lblDeny);
				if (position > 0)
					lblDenied.setTextColor(Color.BLACK);
				lblDenied.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				
				TextView lblComp = (TextView)viewToReturn.findViewById(R.id.lblComp);
				if (position > 0)
					lblComp.setTextColor(Color.BLACK);
				lblComp.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				
				TextView lblFinal = (TextView)viewToReturn.findViewById(R.id.lblFinal);
				if (position > 0)
					lblFinal.setTextColor(Color.BLACK);
				lblFinal.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			}

			return viewToReturn;
		}
	}
    
    /**
     * Rows come from playerStats in list order, and views are recycled through convertView.
     */
    public class StatsAdapter extends BaseAdapter {
		private Context mContext;

		public StatsAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return playerStats.size();
		}

		public PlayerStats getItem(int position) {
			return playerStats.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_stats, null);
			}

			final PlayerStats currStats = playerStats.get(position);
			if (currStats != null) {
				TextView tvUsername = (TextView) v.findViewById(R.id.tvUsernameStatsItem);
				tvUsername.setText(String.valueOf(currStats.Username));

				TextView tvPoints = (TextView) v.findViewById(R.id.tvPointsStatsItem);
				tvPoints.setText(String.valueOf(currStats.Points));

				ImageView imgStar = (ImageView)v.findViewById(R.id.imgStarStatsItem);
				
				// The star is hidden first because a recycled view may still show the previous
				// row's star.
				imgStar.setVisibility(View.INVISIBLE);
				
				// At most one star is shown, with gold over silver and silver over bronze.
				// GoldStar 1 with SilverStar 1 shows gold, and no flag set leaves the star hidden.
				// setImageResource(0) clears the old image before the new one is set.
				if (currStats.GoldStar == 1) {
					imgStar.setImageResource(0);
					imgStar.setImageResource(R.drawable.star_gold_48);
					imgStar.setVisibility(View.VISIBLE);
				} else if (currStats.SilverStar == 1) {
					imgStar.setImageResource(0);
					imgStar.setImageResource(R.drawable.star_silver_48);
					imgStar.setVisibility(View.VISIBLE);
				} else if (currStats.BronzeStar == 1) {
					imgStar.setImageResource(0);
					imgStar.setImageResource(R.drawable.star_bronze_48);
					imgStar.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}
	}
}
