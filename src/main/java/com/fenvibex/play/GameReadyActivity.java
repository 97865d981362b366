/*
 * Shows a summary of the game being built in the shared app manager's NewGame and lets the user
 * publish it, play it alone, edit it or start over. The activity registers itself as the manager's
 * delegate, and server replies arrive through the On...Response callbacks, each of which switches
 * to the UI thread. Publishing goes straight to the current server when one of its languages
 * matches the game's language. Otherwise the user picks a room for that language. The activity
 * then sends a disconnect, changes the static server address, gets the manager again, and runs a
 * chain of auth, user check, languages, friends and categories under changeServerForPublish and a
 * 10-second timer before it sends the publish request. A timeout offers a retry on the new room or
 * a return to the old one.
 */
package com.fenvibex.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.Round;
import com.fenvibex.entity.Server;
import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.Connection;
import com.fenvibex.networking.IAppManagerDelegate;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * Holds the summary screen and the state of a pending room switch; the appManager field it uses is
 * reassigned whenever the singleton is destroyed and fetched again.
 */
public class GameReadyActivity extends BaseActivity {

	/**
	 * The pending 10-second connection timeout; only one is kept at a time, and OnAuthResponse,
	 * timerElapsed and onDestroy cancel it.
	 */
	Timer connTimer;
	Context mContext;
	SQLHandler mDbHelper;
	Player player;
	Intent gamesIntent;
	/**
	 * Parsed from the "options" extra as an integer, e.g. "1" gives 1; it is 0 when the extra is
	 * absent.
	 */
	int CameFromOptions;
	CategoriesAdapter ad;
	ServersAdapter adapterFilteredServers;
	ListView lstServers;
	/**
	 * True while a room switch for publishing is in progress; OnAuthResponse and
	 * OnCheckUserResponse act only while it is set.
	 */
	Boolean changeServerForPublish;
	/**
	 * The address and server in use before a switch, kept so that Cancel in the reconnect dialog
	 * can restore them and the categories callback can tell it is back on the old server.
	 */
	String OldServerIP;
	Server OldServer;
	/**
	 * A reference to NewGame taken before the manager is destroyed; OnAuthResponse puts it back on
	 * the manager it then holds.
	 */
	Game GameToPublishOnCHangeServer;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_ready);
		
		// Clears any previous registration and then registers this activity, so replies to the
		// packets sent below reach this screen's callbacks.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		
		// Asks the server for its server list as soon as the screen opens.
		IQ iq = new IQ("", "", "get");
		Query query = new Query(Query.NS_GET_SERVERS);
		iq.AddInnerPacket(query);
		appManager.conn.sendNetworkPacket(iq);
		
		Intent intent = getIntent();
		if(intent.getStringExtra("options") != null){
			// Integer.valueOf throws NumberFormatException if the extra is not numeric.
			CameFromOptions = Integer.valueOf(intent.getStringExtra("options"));
		}
		else
		{
			CameFromOptions = 0;
		}
		// No room switch is pending when the screen opens.
		changeServerForPublish = false;
		
		mDbHelper = new SQLHandler(this);
		mContext = this;
		
		if(appManager.playSound == 1)
			playSound(appManager.soundId_NewScreen, this);
		
		// In demo mode the back image fades from opaque to clear over one second and repeats
		// endlessly, and the invite, publish and restart buttons are disabled.
		if (appManager.isDemoMode == 1){
			final Button btnInvite = (Button) findViewById(R.id.btn_invite);
			final Button btnPublish = (Button) findViewById(R.id.btn_publish);
			final Button btnRestart = (Button) findViewById(R.id.btn_restart);
			final ImageView imgBack = (ImageView) findViewById(R.id.img_back);
			imgBack.setVisibility(View.VISIBLE);
			AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
			animation1.setDuration(1000);
			animation1.setRepeatCount(Animation.INFINITE);
			imgBack.setAnimation(animation1);
			animation1.start();
			// With an infinite repeat count, the end callback that hides the image runs only if
			// the animation is stopped or cleared.
			animation1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					imgBack.setVisibility(View.GONE);
				}
			});
			
			btnInvite.setEnabled(false);
			btnPublish.setEnabled(false);
			btnRestart.setEnabled(false);
		}
		
		gamesIntent = new Intent(this, GamesActivity.class);
				
		//prikaz nove igre
		ListView listView = (ListView) findViewById(R.id.listReviewCategories);

        // The adapter reads NewGame.Categories on each call, so the list shows whatever that list
        // holds when it is drawn.
        ad = new CategoriesAdapter(this);

		listView.setAdapter(ad);

        // A long press shows the category's description; returning false leaves the event
        // unconsumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Category cat = appManager.NewGame.Categories.get(position);
				appManager.showDialogAlert("More info...", cat.Description);
				return false;
			}
				
		});

		TextView txtCategories = (TextView)findViewById(R.id.txt_review_cat_num);
		txtCategories.setText("Subjects (" + String.valueOf(appManager.NewGame.Categories.size()) + ")");
				
		TextView txtName = (TextView)findViewById(R.id.txt_review_name);
		txtName.setText(appManager.NewGame.Name);
		
		TextView txtMinPlayers = (TextView)findViewById(R.id.txt_review_min_np);
		txtMinPlayers.setText(String.valueOf(appManager.NewGame.MinNumOfPlayers));
		
		TextView txtMaxPlayers = (TextView)findViewById(R.id.txt_review_max_np);
		txtMaxPlayers.setText(String.valueOf(appManager.NewGame.MaxNumOfPlayers));
		
		TextView txtGameEnds = (TextView)findViewById(R.id.txt_review_game_ends);
		// A points target of zero means the game ends by rounds, e.g. NumberOfPoints 0 and
		// NumberOfRounds 5 shows "5 rounds".
		if(appManager.NewGame.NumberOfPoints == 0)
			txtGameEnds.setText(String.valueOf(appManager.NewGame.NumberOfRounds) + " rounds");
		else
			txtGameEnds.setText(String.valueOf(appManager.NewGame.NumberOfPoints) + " points");
		
		TextView txtMaxRoundTime = (TextView)findViewById(R.id.txt_review_max_rt);
		// MaxRoundTime is in seconds: 125 gives min 2 and sec 5, shown as "2min 5s".
		int min = appManager.NewGame.MaxRoundTime / 60;
		int sec = appManager.NewGame.MaxRoundTime % 60;
		txtMaxRoundTime.setText(min + "min " + sec + "s");
		
		TextView txtLanguage = (TextView)findViewById(R.id.txt_language);
		txtLanguage.setText(appManager.NewGame.Language);
		LinearLayout pnlLanguage = (LinearLayout)findViewById(R.id.pnlLanguage);
		// The language panel is shown only for games that are not in English.
		if(appManager.NewGame.Language.equals("English"))
			pnlLanguage.setVisibility(View.GONE);
		else
			pnlLanguage.setVisibility(View.VISIBLE);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetches the singleton again and re-registers this screen, so callbacks reach it after it
		// returns to the front.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
	}
	
	public void btnBack_Click(View view){
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		finish();
	}
	
	public void btnHome_Click(View view){
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Drops the draft game and returns to the start screen, clearing the activities above it
		// in the back stack.
		Intent startActivity = new Intent(this, StartActivity.class);
		appManager.NewGame = null;
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startActivity);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		// Replace the default 'Back' button action
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		     finish();  
		} else {
		    return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	public void inviteClick(View view){
		Intent inviteActivity = new Intent(this, InviteFriendsActivity.class);
		startActivity(inviteActivity);
	}
	
	public void publishClick(View view) {
		Boolean canPublish=false;
		// The labeled break leaves the whole if block at the first language of the current server
		// that matches the game's language. With no current server, canPublish stays false and the
		// other-room prompt is shown.
		scope1: if(AppManager.CurrentServer != null)
		{
			for (String lang : AppManager.CurrentServer.Languages) {
				if(appManager.NewGame.Language.equals(lang))
				{
					canPublish = true;
					break scope1;
				}
			}			
		}
		
		if(canPublish){
			// With 5 or more active games the publish is refused before any packet is sent.
			if(appManager.ListOfActiveGames.size() >= 5){
				appManager.showDialogAlert("Warning", "You can join max 5 games!");
				return;
			}
			IQ iq = new IQ("", "", "set");
			Query query = new Query(Query.NS_PUBLISH_GAME);
			// The local player becomes creator and publisher and is added to the player list at
			// most once. The game is then serialized into the publish query, and the spinner stays
			// up until OnPublishGameResponse hides it.
			appManager.NewGame.CreatorId = appManager.player.PlayerId;
			appManager.NewGame.PublisherId = appManager.player.PlayerId;
			if(!appManager.NewGame.ListOfPlayers.contains(appManager.player))
				appManager.NewGame.ListOfPlayers.add(appManager.player);
			query.AddInnerText(appManager.NewGame.ToXML());
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			
			showActivityIndicator(mContext, "");
		}
		else
		{
			showDialogPublishOnOtherServer();
		}
	};
	
	public void singlePlayerClick(View view){
		// Turns the draft into a single-player game that shares the NewGame object; its player
		// list is reduced to the local player alone.
		appManager.isSinglePlayerMode = 1;
		appManager.SinglePLayerRoundId = 1;
		appManager.CurrentGame = appManager.NewGame;
		appManager.CurrentGame.ListOfPlayers.clear();
		appManager.CurrentGame.ListOfPlayers.add(appManager.player);
		// The round is built with the game's current RoundId, and only after that are the game's
		// and the round's ids set to 1.
		appManager.CurrentGame.CurrentRound = new Round(appManager.CurrentGame.RoundId, 100);
		appManager.CurrentGame.RoundId = 1;
		appManager.CurrentGame.CurrentRound.Id = 1;
		appManager.CurrentGame.CreatorId = appManager.player.PlayerId;
		Random ran = new Random();
		// x ranges from 1 to 24, so Letters[0] is never picked.
		int x = ran.nextInt(24) + 1;
		appManager.CurrentGame.CurrentRound.Letter = appManager.Letters[x];
		// The new single-player game goes to the front of the list, and the next screen is told to
		// play it.
		appManager.ListOfSinglePlayerGames.add(0, appManager.CurrentGame);
		
		Intent intentSinglePlayerGames = new Intent(this, SinglePlayerGamesActivity.class);
		intentSinglePlayerGames.putExtra("play", 1);
		startActivity(intentSinglePlayerGames);
	}	
	
	public void restartClick(View view){
		// Same reset as Home, but without the tap sound.
		appManager.NewGame = null;
		Intent startActivity = new Intent(this, StartActivity.class);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startActivity);
	}
	
	public void editClick(View view){
		Intent intentCreateGame = new Intent(this, CreateGameActivity.class);		
		startActivity(intentCreateGame);
	}
	
	public void savedGamesClick(View view){
		Intent intentSavedGames = new Intent(this, SavedGamesActivity.class);		
		startActivity(intentSavedGames);
	}
	
	public void btnHelp_Click(View view) {
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		appManager.showHelp("Game Summary", "file:///android_asset/help_game_summary.html", false);
	}
	
	/**
	 * Confirm keeps a reference to the draft and asks for rooms that accept the game's language;
	 * the reply arrives in OnGetServersByLanguageResponse.
	 */
	public void showDialogPublishOnOtherServer(){
		final Dialog dialog = new Dialog(GameReadyActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		final Button btnOkPrompt = (Button)dialog.findViewById(R.id.btnConfirmDialog);
		final Button btnCancelPrompt = (Button)dialog.findViewById(R.id.btnCancelDialog);
		((TextView) dialog.findViewById(R.id.dialog_header)).setText("Warning");
		((TextView) dialog.findViewById(R.id.dialog_message)).setText("You can't publish this game here because of its Language setting. View the Game Room(s) where it can be published?");
		
		btnOkPrompt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				GameToPublishOnCHangeServer = appManager.NewGame; 
				
				IQ iq = new IQ("", "", "get");
	        	Query query = new Query(Query.NS_GET_SERVERS_BY_LANGUAGE);
	        	// The language text is placed into the XML as is, e.g. German gives a server
	        	// element with lang set to German.
	        	query.AddInnerText("<server lang=\"" + appManager.NewGame.Language + "\"></server>");
	        	iq.AddInnerPacket(query);
	        	appManager.conn.sendNetworkPacket(iq);
			}
		});
		btnCancelPrompt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shows the rooms in a cancelable picker; tapping a usable room starts the switch.
	 */
	public void showServersDialog(ServersAdapter adapter, final ArrayList<Server> listOfServers)
	{
		final Dialog dialogServers = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogServers.setContentView(R.layout.servers_dialog);
		dialogServers.setCanceledOnTouchOutside(true);
		dialogServers.setCancelable(true);
		
		((TextView)dialogServers.findViewById(R.id.lblTip)).setText("Your special-language game can be published here...");
		
		lstServers=(ListView) dialogServers.findViewById(R.id.lstServers);
		ServersAdapter adapter1 = new ServersAdapter(mContext, listOfServers);
        lstServers.setAdapter(adapter1);
        lstServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Server s = listOfServers.get(position);
				if (s != null) {
					// A "Virtual" address marks a full room, so it is only reported and never
					// joined.
					if(s.ServerIP.equalsIgnoreCase("Virtual"))
					{
						appManager.showDialogAlert("Game Room full", "This Game Room is full. Please select another.");
					}
					else
					{
						//disconnect current
						IQ iq = new IQ("", "", "get");
		            	// The disconnect goes out on the current connection before the static
		            	// address changes. The old address and server are saved first, so Cancel
		            	// can restore them later.
		            	Query query = new Query(Query.NS_DISCONNECT);
		            	iq.AddInnerPacket(query);
		            	appManager.conn.sendNetworkPacket(iq);
		            	
		            	//connect to other
		            	OldServerIP = Connection.SERVERIP;
		            	OldServer = AppManager.CurrentServer;
		            	Connection.SERVERIP = s.ServerIP;
		            	AppManager.CurrentServer = s;
		        		// The manager is destroyed and fetched again after the address change, and
		        		// this screen must be registered on the new instance, or the auth reply
		        		// would not reach it.
		        		AppManagerSingleton.destroyAppManager();
		        		appManager = AppManagerSingleton.getAppManager();
		        		appManager.appManagerDelegate = (IAppManagerDelegate) mContext;
		        		appManager.activeActivity = (Activity) mContext;
		        		appManager.loadSounds();
		        		dialogServers.dismiss();
		        		changeServerForPublish = true;
		        		showActivityIndicator(mContext, "");
		        		//enable timer
		        		connTimer= new Timer();
		        		connTimer.schedule(new TimerTask() {
		        		    @Override
		        		    public void run() {
		        		    	runOnUiThread(new Runnable()
		        		    	{
		        		    		public void run()
		        		    		{
		        		    			timerElapsed();
		        		    		}
		        		    	});
		        		    }
		        		}, 10000); //10s timeout
					}
				}
			}
        });
		Button btnHelp = (Button)dialogServers.findViewById(R.id.btn_help);
		btnHelp.setVisibility(View.GONE);
		Button btnCancel = (Button) dialogServers.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogServers.dismiss();
				// Clears the flag so that later auth and check replies are ignored.
				changeServerForPublish = false;
			}
		});
		dialogServers.show();
	}
	
	@Override
	protected void onDestroy() {
		// Stops a pending timeout from calling timerElapsed after the screen is gone.
		if(connTimer != null)
			connTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs when no auth reply came within 10 seconds: it hides the spinner, cancels the timer,
	 * destroys the manager and asks the user whether to retry.
	 */
	public void timerElapsed(){
		hideActivityIndicator();
		if(connTimer != null)
		{
			connTimer.cancel();
			connTimer.purge();
			connTimer = null;
		}
		AppManagerSingleton.destroyAppManager();
    	// appManager stays null until a button in the reconnect dialog fetches it again.
    	appManager = null;		
    	//Show reconnect question...
		showReconnectDialog("Connection failed", "Could not connect to server.", mContext);
	}
	
	/**
	 * The dialog cannot be dismissed with Back or by tapping outside it, so the user must choose
	 * between retrying and going back.
	 */
	public void showReconnectDialog(final String title, final String message, Context context){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialogRec = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogRec.setContentView(R.layout.dialog_reconnect);
				dialogRec.setCanceledOnTouchOutside(false);
				dialogRec.setCancelable(false);
				
				Button btnOk = (Button)dialogRec.findViewById(R.id.btnConfirmDialog);
				Button btnCancel = (Button)dialogRec.findViewById(R.id.btnCancelDialog);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogRec.dismiss();
						
						// Retry fetches the manager with the address still set to the new room,
						// registers this screen on it, and restarts the 10-second timeout.
						appManager = AppManagerSingleton.getAppManager();
						appManager.appManagerDelegate = (IAppManagerDelegate) mContext;
		        		appManager.activeActivity = (Activity) mContext;
		        		appManager.loadSounds();
		        		
		        		connTimer= new Timer();
		        		connTimer.schedule(new TimerTask() {
		        		    @Override
		        		    public void run() {
		        		    	runOnUiThread(new Runnable()
		        		    	{
		        		    		public void run() 
		        		    		{
		        		    			timerElapsed();
		        		    		}
		        		    	});
		        		    }
		        		}, 10000); //10s timeout
		        		showActivityIndicator(mContext, "");
					}
				});
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogRec.dismiss();
						
						//set back on normal server
		            	Connection.SERVERIP = OldServerIP;
		            	AppManager.CurrentServer = OldServer;
		            	appManager = AppManagerSingleton.getAppManager();
		        		appManager.appManagerDelegate = (IAppManagerDelegate) mContext;
		        		appManager.activeActivity = (Activity) mContext;
		        		appManager.loadSounds();
		        		changeServerForPublish = true;
		        		
		        		//connect and auth
		        		connTimer= new Timer();
		        		connTimer.schedule(new TimerTask() {
		        		    @Override
		        		    public void run() {
		        		    	runOnUiThread(new Runnable()
		        		    	{
		        		    		public void run()
		        		    		{
		        		    			timerElapsed();
		        		    		}
		        		    	});
		        		    }
		        		}, 10000); //10s timeout
		        		showActivityIndicator(mContext, "");
					}
				});
				dialogRec.show();
			}
		});	
	}
	
	@Override
	public void OnGetServersByLanguageResponse(final ArrayList<Server> listOfServers) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapterFilteredServers = new ServersAdapter(mContext, listOfServers);
				showServersDialog(adapterFilteredServers, listOfServers);
			}
		});		
	}
	
	@Override
	public void OnPublishGameResponse(int gameId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideActivityIndicator();
				
				changeServerForPublish = false;
					
				gamesIntent.putExtra("pub", "1");
				startActivity(gamesIntent);
				
				finish();
			}
		});
	}
	
	@Override
	public void OnAuthResponse() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only during a switch: it stops the timeout, marks the manager as connected and,
				// if a local player is stored, sends a user check with that player's XML.
				if (changeServerForPublish) {
					//stop timer
					if(connTimer != null)
					{
						connTimer.cancel();
						connTimer.purge();
						connTimer = null;
					}
					
					appManager.IsConnected = true;
					player = mDbHelper.getPlayer();
					if (player != null) {
						appManager = AppManagerSingleton.getAppManager();

						appManager.playSound = mDbHelper.getPlayerSound();
						if (appManager.IsConnected) {
							IQ iq = new IQ("", "", "get");
							Query query = new Query(Query.NS_CHECK);
							query.AddInnerText(player.ToXML());
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						}
					}
					
					//postavi na AppManager selektovanu igru
					appManager.NewGame = GameToPublishOnCHangeServer;
				}
			}
		});
	}
	
	@Override
	public void OnCheckUserResponse(final Element element) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (changeServerForPublish) {
					// The reply is handled by node name: "error" shows one of two alerts based on
					// its text, "success" loads the player, and any other name is ignored.
					if (element.getNodeName().equals("error")) {
						if (element.getTextContent().equals("No such user"))
							appManager.showDialogAlert("Local user error",
									"Local user cannot be verified on server");
						else
							appManager
									.showDialogAlert("Parse error",
											"Malformed check request");
					} else if (element.getNodeName().equals("success")) {
						if (appManager.playSound == 1)
							playSound(appManager.soundId_GameLoads, mContext);

						// UserType is checked before it is overwritten from "UT" below, so the
						// stored value decides the rule: type 0 reads GamesLeft from the reply,
						// and any other type gets 4.
						if (player.UserType == 0)
						{
							player.GamesLeft = Integer
									.valueOf(element.getAttribute("GamesLeft"));
						} else
							player.GamesLeft = 4;
						// Each attribute is parsed with Integer.valueOf, which throws
						// NumberFormatException on a non-numeric value.
						player.PlayerId = Integer.valueOf(element
								.getAttribute("PlayerId"));
						player.NumOfCoins = Integer.valueOf(element.getAttribute("NumOfCoins"));
						player.displayA = Integer.valueOf(element.getAttribute("Display"));
						player.downloadA = Integer.valueOf(element.getAttribute("Download"));
						player.UserType = Integer.valueOf(element.getAttribute("UT"));
						player.Code = String.valueOf(element.getAttribute("Code"));

						player.Gender = Integer.valueOf(element.getAttribute("Gender"));
						appManager.player = player;

						// uzmi jezike
						if (appManager.ListOfLanguages.size() == 0) {
							IQ iq = new IQ("", "", "get");
							Query query = new Query(Query.NS_GET_LANGUAGES);
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						}
					}
				}
			}
		});
	}
	
	@Override
	public void OnGetLanguagesResponse() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		  		// Requests friends whenever a languages reply arrives, whether or not a switch is
		  		// pending.
		  		IQ iq = new IQ("", "", "get");
        		Query query = new Query(Query.NS_GET_FRIENDS);
        		iq.AddInnerPacket(query);
        		appManager.conn.sendNetworkPacket(iq);
			}
		});
	}
	
	@Override
	public void OnGetFriendsResponse() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// uzmi kategorije
				if (appManager.ListOfCategories.size() == 0) {
					IQ iq = new IQ("", "", "get");
					Query query = new Query(Query.NS_GET_CATEGORIES);
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
				}
			}
		});
	}
	
	@Override
	public void OnGetCategoriesResponse(final ArrayList<Category> listOfCategories) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Local categories are appended to the shared list, and listOfCategories is not
				// used here. The publish below is the last step after a server change; back on the
				// old server after Cancel, nothing is published.
				ArrayList<Category> lista = mDbHelper.getCategories();

				for (Category category : lista) {
					appManager.ListOfCategories.add(category);
				}
				
				if (Connection.SERVERIP.equals(OldServerIP)) {
					changeServerForPublish = false;
					hideActivityIndicator();
					return;
				}

				// This is the same publish request as in publishClick, sent on the new room's
				// connection; the reply arrives in OnPublishGameResponse.
				IQ iq = new IQ("", "", "set");
				Query query = new Query(Query.NS_PUBLISH_GAME);
				appManager.NewGame.CreatorId = appManager.player.PlayerId;
				appManager.NewGame.PublisherId = appManager.player.PlayerId;
				if(!appManager.NewGame.ListOfPlayers.contains(appManager.player))
					appManager.NewGame.ListOfPlayers.add(appManager.player);
				query.AddInnerText(appManager.NewGame.ToXML());
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
			}
		});		
	}
	
	/**
	 * Lists NewGame's categories by reading the shared manager on every call, without holding its
	 * own copy.
	 */
	public class CategoriesAdapter extends BaseAdapter {
        private Context mContext;

        public CategoriesAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return appManager.NewGame.Categories.size();
        }

        public Category getItem(int position) {
            return appManager.NewGame.Categories.get(position);
        }

        public long getItemId(int position) {
            // Every item id is 0, so the ids cannot tell rows apart.
            return 0;
        }

        // create a new TextView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A new TextView is built on each call and convertView is not reused. Custom
        	// categories get "**" appended, e.g. "Animals" becomes "Animals**".
        	Category cat = appManager.NewGame.Categories.get(position);
            TextView catView = new TextView(mContext);
            catView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            
            if(cat.IsCustom == 0)
            {
            	catView.setText(cat.CategoryName);
            }
            else
            {
            	catView.setText(cat.CategoryName.concat("**"));
            }

            return catView;
        }
	}
	
	 /**
	  * Wraps the list it is given for the room picker; the constructor's list replaces the initial
	  * empty one.
	  */
	 public class ServersAdapter extends BaseAdapter {
	        ArrayList<Server> list = new ArrayList<Server>();
	        
	        private Context mContext;
	
	        public ServersAdapter(Context context, ArrayList<Server> Servers) {
	            mContext = context;
	            list = Servers;
	        }
	
	        public int getCount() {
	            return list.size();
	        }
	
	        public Server getItem(int position) {
	            return list.get(position);
	        }
	
	        public long getItemId(int position) {
	            return 0;
	        }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when one is given, and inflates server_item only for new rows.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.server_item, null);
			}
			
			Server server = list.get(position);
			if (server != null) {
				TextView lblServerName = (TextView) v.findViewById(R.id.lblServerName);
				TextView lblNumOfPlayers = (TextView) v.findViewById(R.id.lblNumOfPlayers);
				ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbFullness);
				// A full room shows its capacity in the name and hides the player count and the
				// fullness bar.
				if(server.ServerIP.equalsIgnoreCase("Virtual"))
				{
					lblServerName.setText(server.ServerName + "  *Game Room Full*  " + server.MaxUsersCount + "/users");
					lblNumOfPlayers.setVisibility(View.GONE);
					pb.setVisibility(View.GONE);
					v.setBackgroundResource(R.drawable.edit_mask);
				}
				else
				{
					lblServerName.setText(server.ServerName);
					lblNumOfPlayers.setVisibility(View.VISIBLE);
					pb.setVisibility(View.VISIBLE);
					// A capacity of 999 shows "users" instead of the number, e.g. 12 current users
					// gives "12/users" rather than "12/50". The bar's maximum is still set to the
					// raw capacity.
					lblNumOfPlayers.setText(server.CurrentUsersCount + "/"
							+ (server.MaxUsersCount == 999 ? "users"
									: server.MaxUsersCount ));
					pb.setMax(server.MaxUsersCount);
					pb.setProgress(server.CurrentUsersCount);
					
					// The room whose address equals the current static address is highlighted in
					// green.
					if(server.ServerIP.equals(Connection.SERVERIP))
						v.setBackgroundResource(R.drawable.edit_mask_green);
					else
						v.setBackgroundResource(R.drawable.edit_mask);
				}
			}
			return v;
		}
	 }
}
