/*
 * Runs the home screen: it binds itself to the shared app manager, reads launch extras, and sends
 * the first requests for news, categories, languages, or rooms by language. Buttons open other
 * screens or build dialogs for past players, game rooms and room searches. Each request is an IQ
 * wrapping a Query packet sent on appManager.conn. Each reply arrives through an On...Response
 * callback that moves to the UI thread and updates a dialog. To switch rooms, the code
 * disconnects, points Connection.SERVERIP at the new address, rebuilds the app manager and starts
 * a 10 s timer; OnAuthResponse cancels it and sends a user check, and otherwise timerElapsed
 * offers to reconnect. Friend deletions are held in ListOfFriendsToRemove and sent only when the
 * friends dialog is confirmed.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Friend;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.Server;
import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.Connection;
import com.fenvibex.networking.IAppManagerDelegate;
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

import org.w3c.dom.Element;

/**
 * The activity acts as the app manager's delegate, so the network layer calls its On...Response
 * methods. Room switches cast mContext to IAppManagerDelegate and Activity, which works because
 * mContext always holds this activity.
 */
public class StartActivity extends BaseActivity {
	/**
	 * Wraps appManager.ListOfServers itself rather than a copy, so notifyDataSetChanged after a
	 * servers reply shows the refilled shared list.
	 */
	ServersAdapter adapterServers;
	/**
	 * Built fresh for each language-search reply, over the server list that reply delivered.
	 */
	ServersAdapter adapterFilteredServers;
	/**
	 * Null until ShowFriendsDialog first runs; OnGetFriendsResponse checks for null before
	 * refreshing it.
	 */
	FriendsAdapter adapterFriends;
	Button btnCreateGames;
	Button btnPlayGames;
	Button btnSavedGames;	
	TextView lblCreateGameTip;
	TextView lblPlayGameTip;
	TextView lblSavedGameTip;	
	LinearLayout pnlGamesLeft;
	TextView lblGamesLeft;
	/**
	 * Holds the name last submitted in the search-by-username dialog; the reply alerts and the
	 * redirect prompt print it.
	 */
	String username;
	/**
	 * Holds the server address in use before a room switch. Cancel in the reconnect dialog writes
	 * it back to Connection.SERVERIP.
	 */
	String OldServerIP;
	/**
	 * Set to true once a room switch or a reconnect starts. OnAuthResponse does nothing unless it
	 * is true, so an auth reply outside a switch leaves this screen untouched.
	 */
	Boolean changeServer;
	ListView lstServers;
	Dialog dialogSearch;
	/**
	 * A 10 s watchdog for a room switch. OnAuthResponse or timerElapsed cancels, purges and nulls
	 * it, so at most one timer is live after either runs.
	 */
	Timer connTimer;
	RelativeLayout pnlNoGamesLeft;
	/**
	 * Loaded from the local database in OnAuthResponse and completed from the server's reply in
	 * OnCheckUserResponse, which therefore depends on OnAuthResponse having run first.
	 */
	Player player;
	/**
	 * Position in appManager.ListOfFriends of the friend last long-pressed or tapped; the delete
	 * handlers remove by this index.
	 */
	int friendIndex;
	Context mContext;
	/**
	 * Created in onCreate. onResume reads saved games through it, which works because Android
	 * always calls onCreate before the first onResume.
	 */
	SQLHandler mDbHelper;
	/**
	 * Wires the screen to the shared app manager, then handles launch extras in order, builds the
	 * buttons according to the player's type, and requests any reference data not yet cached.
	 */
	@Override	
	protected void onCreate(Bundle savedInstanceState) {		

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_start);	
		
		// Registering as delegate and active activity first means replies to the requests sent
		// later in this method are delivered here.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;		
		
		appManager.activeActivity = null;		
		appManager.activeActivity = this;
		
		// NewGame is cleared on every entry to this screen, here and again in onResume.
		appManager.NewGame = null;
		
		appManager.loadSounds();

		changeServer = false;
		
		// Both mode flags are reset on every creation; the isDemo extra below sets isDemoMode back
		// to 1 when it launches the demo.
		appManager.isDemoMode = 0;
		appManager.isSinglePlayerMode = 0;
		
		mContext = this;
		
		// A positive shouldExit extra tears down the app manager and closes this activity; any
		// exception from the teardown is ignored so that finish() is still reached.
		int flagExit = getIntent().getIntExtra("shouldExit", 0);
		if (flagExit > 0){
			try{
				AppManagerSingleton.destroyAppManager();			
			}catch(Exception ex){	
			}
			finish();
		}
		// A positive isDemo extra starts DemoActivity at step 1 on top of this screen.
		int demoFlag = getIntent().getIntExtra("isDemo", 0);
		if(demoFlag > 0)
		{
			Intent intent = new Intent(mContext, DemoActivity.class); 
			appManager.isDemoMode = 1;
			intent.putExtra("step", 1);
			startActivity(intent);
		}
		// A positive new_user extra shows the first-time welcome naming the current room.
		// Otherwise, a player with AutomaticLogin 1 gets a short welcome only when the
		// starting_game extra is positive.
		int newUser = getIntent().getIntExtra("new_user", 0);
		if(newUser > 0)
		{		
			appManager.showDialogAlert("Welcome", "Welcome " + appManager.player.Username + ",\n" +
						"You are now in Game Room \n \"" + appManager.CurrentServer.ServerName + "\". \nTap Game Rooms button anytime to see or search all available rooms.");
		}else if(appManager != null && appManager.player!= null && appManager.player.AutomaticLogin == 1)
		{
			int from_game = getIntent().getIntExtra("starting_game", 0);
			if(from_game > 0)
			{
				appManager.showDialogAlert("Welcome", "Welcome " + appManager.player.Username + ",\n" +
						"You are in Game Room \"" + appManager.CurrentServer.ServerName + "\".");
			}
		}
		
		// The gameName extra is present only when a game closed because every other player left;
		// the dialog names that game.
		if(getIntent().getStringExtra("gameName") != null)
		{
			appManager.showDialogEndGame("Game ended", "Game \"" + getIntent().getStringExtra("gameName") + "\" ended: all other players quit the game.");			
		}
		// News is requested only for a player with UserType 1 and downloadA 1. Any exception here,
		// such as from a null player or connection, is swallowed so the rest of the screen still
		// builds.
		try{
			if(appManager.player.UserType == 1 && appManager.player.downloadA == 1){
				IQ iq = new IQ("", "","get");
				Query netwPacket = new Query(Query.NS_NEWS);				
				StringBuilder innerText = new StringBuilder();								
				innerText.append("<news Device=\"Android\"></news>");
				netwPacket.AddInnerText(innerText.toString());
				iq.AddInnerPacket(netwPacket);
				appManager.conn.sendNetworkPacket(iq);		
			}
		}catch(Exception ex){
			
		}		
		
		Button btnProfile = (Button)findViewById(R.id.btnProfile);
		
		// Gender 2 switches the profile button to the female drawable; every other value keeps the
		// layout default.
		if(appManager != null && appManager.player!= null && appManager.player.Gender == 2)
		{
			btnProfile.setBackgroundResource(R.drawable.female);
		}
		
		btnCreateGames = (Button)findViewById(R.id.btnCreateGames);		
		btnPlayGames = (Button)findViewById(R.id.btnPlayGames);
		btnSavedGames = (Button)findViewById(R.id.btnSavedGames);	
		pnlNoGamesLeft = (RelativeLayout)findViewById(R.id.pnlNoGamesLeft);
		
		// For UserType 0 the games-left panel shows the current count, and the three button tips
		// are made visible. onResume hides the tips again for UserType 1.
		if(appManager != null && appManager.player!= null && appManager.player.UserType == 0)
		{
			pnlGamesLeft = (LinearLayout)findViewById(R.id.pnlGamesLeft);
			pnlGamesLeft.setVisibility(View.VISIBLE);
			lblGamesLeft = (TextView)findViewById(R.id.lblGamesLeft);
			lblGamesLeft.setText("Games left to play: " + String.valueOf(appManager.player.GamesLeft));
			lblCreateGameTip = (TextView)findViewById(R.id.lblCreateGameTip);
			lblPlayGameTip = (TextView)findViewById(R.id.lblPlayGameTip);
			lblSavedGameTip = (TextView)findViewById(R.id.lblSavedGameTip);
				
			lblCreateGameTip.setVisibility(View.VISIBLE);
			lblPlayGameTip.setVisibility(View.VISIBLE);
			lblSavedGameTip.setVisibility(View.VISIBLE);
			
		}
		
		// Any non-null inactive extra triggers the removed-for-inactivity alert; the extra's value
		// is not read.
		String inactive = getIntent().getStringExtra("inactive");
		if(inactive != null)
		{
			appManager.showDialogAlert("Player removed", "You have been removed from the game because of inactivity");
		}
		
		if(appManager.playSound == 1)
			playSound(appManager.soundId_NewScreen, this);
		
		adapterServers = new ServersAdapter(mContext, appManager.ListOfServers);		
		
		mDbHelper = new SQLHandler(this);
		
		// Categories and languages are requested only while their cached lists are empty, so
		// returning to this screen does not fetch them again.
		if(appManager.ListOfCategories.size() == 0)
			{
			IQ iq = new IQ("", "","get");
			Query netwPacket = new Query(Query.NS_GET_CATEGORIES);
			iq.AddInnerPacket(netwPacket);						
			appManager.conn.sendNetworkPacket(iq);	
		}
		
		if(appManager.ListOfLanguages.size() == 0)
		{
			IQ iq = new IQ("", "","get");
			Query netwPacket = new Query(Query.NS_GET_LANGUAGES);
			iq.AddInnerPacket(netwPacket);						
			appManager.conn.sendNetworkPacket(iq);	
		}
		
		// The search_no_lang extra carries a language name. The name is HTML-encoded so that
		// quotes or ampersands cannot break the lang attribute of the request.
		String noServers = getIntent().getStringExtra("search_no_lang");
		if(noServers != null)
		{
			IQ iq = new IQ("", "","get");
			Query netwPacket = new Query(Query.NS_GET_SERVERS_BY_LANGUAGE);
			StringBuilder innerText = new StringBuilder();
			innerText.append("<server lang=\"");
			innerText.append(TextUtils.htmlEncode(noServers));
			innerText.append("\"></server>");
			netwPacket.AddInnerText(innerText.toString());
			iq.AddInnerPacket(netwPacket);						
			appManager.conn.sendNetworkPacket(iq);	
		}
	}	
	
	
	 /**
	  * Builds the long-press menu for a friends list row, with View profile, Delete and Cancel
	  * under the friend's name as header. Cancel has no listener attached.
	  */
	 @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {	        
	        super.onCreateContextMenu(menu, v, menuInfo);
	            AdapterView.AdapterContextMenuInfo info = null;
	        try
	        {
	        	// Menus opened from views that are not adapter rows carry another ContextMenuInfo
	        	// type; the cast fails and no items are added.
	        	info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        }catch(ClassCastException e )
	        {
	        	return;
	        }
	        
	        friendIndex = info.position;
	        // fr is captured now for the Delete handler, while the View profile handler looks the
	        // friend up again by friendIndex when it is clicked.
	        final Friend fr = appManager.ListOfFriends.get(friendIndex);
	              
	                  
	        menu.setHeaderTitle(fr.Username);
	        
	        // 123, 124 and 125 are the menu item ids; both listeners are attached directly to the
	        // items instead of through onContextItemSelected.
	        MenuItem profile = menu.add(0, 123, 0,"View profile");
	        MenuItem delete = menu.add(0, 124, 1,"Delete");
	        menu.add(0, 125, 1,"Cancel");
	        
	        profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) 
	            {           
	            	if(appManager.playSound == 1)
						playSound(appManager.soundId_Swipe, mContext);
	            	
	            	Friend friend = appManager.ListOfFriends.get(friendIndex);
	            
	            	Intent profile = new Intent(mContext, ProfileViewActivity.class);
	            	profile.putExtra("playerId", String.valueOf(friend.PlayerId));
	            	profile.putExtra("un", friend.Username);
	        		startActivity(profile);
	        		overridePendingTransition(R.anim.slide_in_up, 0);
	            	return true;
	            }
	          });
	        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) 
	            {   
	            	final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
					dialog.setContentView(R.layout.new_dialog);
					dialog.setCanceledOnTouchOutside(false);
					Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
					btnOk.setText("Yes");
					Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
					btnCancel.setText("No");
					TextView title = (TextView)dialog.findViewById(R.id.dialog_header);
					title.setText("Delete Friend");
					TextView message = (TextView)dialog.findViewById(R.id.dialog_message);
					message.setText("Are you sure?");					
				
	            	btnOk.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					try {
	    						// Deleting is staged locally: the friend goes onto
	    						// ListOfFriendsToRemove and leaves the visible list, and the
	    						// server hears of it only when the friends dialog's OK button is
	    						// pressed.
	    						appManager.ListOfFriendsToRemove.add(fr); 						
	    						appManager.ListOfFriends.remove(friendIndex);
	    						adapterFriends.notifyDataSetChanged();
	    					} catch (Exception ex) {
	    					}
	    					dialog.dismiss();
	    				}
	    			});	    			
					btnCancel.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					dialog.dismiss();
	    				}
	    			});
					dialog.show();				
					return true;
	            }
	          });	
	    }
	 
	/**
	 * Runs on every return to the foreground. It re-binds this activity to the app manager and
	 * recomputes which buttons are enabled, dimmed or visible from the player's type, remaining
	 * games and saved games.
	 */
	@Override
	protected void onResume() {
        super.onResume();
        
        // The app manager is fetched again and this activity re-registered as delegate and active
        // activity, so replies keep reaching this screen after other screens have run.
        appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
		appManager.NewGame = null;
		
		// For UserType 1, an AlphaAnimation from 1.0 to 1.0 with fill-after and zero duration
		// restores create and play to full opacity, undoing any earlier 0.5 dim, and the tips are
		// hidden.
		if(appManager != null && appManager.player!= null && appManager.player.UserType == 1 )
		{
			lblGamesLeft = (TextView)findViewById(R.id.lblGamesLeft);
			lblGamesLeft.setVisibility(View.GONE);
		
			AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F );
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true); // Tell it to persist after the animation            
			btnCreateGames.setEnabled(true);
	        btnCreateGames.startAnimation(alpha);
	        
	        btnPlayGames.setEnabled(true);
	        btnPlayGames.startAnimation(alpha);
	        
	        lblCreateGameTip = (TextView)findViewById(R.id.lblCreateGameTip);
			lblPlayGameTip = (TextView)findViewById(R.id.lblPlayGameTip);
			lblSavedGameTip = (TextView)findViewById(R.id.lblSavedGameTip);
				
			lblCreateGameTip.setVisibility(View.INVISIBLE);
			lblPlayGameTip.setVisibility(View.INVISIBLE);
			lblSavedGameTip.setVisibility(View.INVISIBLE);			
		}			
		
		// Saved games is enabled only when the local database returns at least one game; with none
		// it is disabled and held at half opacity by a persisted 0.5 animation.
		ArrayList<Game> games = mDbHelper.getGames(appManager);
		
		if(games.size() > 0)		
		{
			btnSavedGames.setEnabled(true);
		}
		else
		{
			btnSavedGames.setEnabled(false);
			AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F );
	        alpha.setDuration(0); // Make animation instant
	        alpha.setFillAfter(true); // Tell it to persist after the animation              
	        btnSavedGames.startAnimation(alpha);
		}
		
		// A free user with 0 games left gets the create, play and saved buttons disabled and
		// dimmed.
		if(appManager != null && appManager.player!= null && appManager.player.UserType == 0 && appManager.player.GamesLeft == 0)
		{
			// Reached only for UserType 0 with GamesLeft 0. Even a player with saved games gets
			// Saved Games disabled here, because this runs after the saved-games check.
			AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F );
	        alpha.setDuration(0); // Make animation instant
	        alpha.setFillAfter(true); // Tell it to persist after the animation              
			btnCreateGames.setEnabled(false);
	        btnCreateGames.startAnimation(alpha);
	        
	        btnPlayGames.setEnabled(false);
	        btnPlayGames.startAnimation(alpha);
	        
	        btnSavedGames.setEnabled(false);	
	        btnSavedGames.startAnimation(alpha);
	        
	        pnlGamesLeft = (LinearLayout)findViewById(R.id.pnlGamesLeft);
	        pnlGamesLeft.setVisibility(View.GONE);			
	        
	        // The no-games panel replaces the games-left panel.
	        pnlNoGamesLeft.setVisibility(View.VISIBLE);
		}
		else
		{
			// Any other player, such as UserType 0 with games left or UserType 1, never sees the
			// no-games panel.
			pnlNoGamesLeft.setVisibility(View.GONE);
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}		
	
	/**
	 * Back is always consumed and returns true, so the activity is not closed by default; the quit
	 * dialog decides. Every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean result = true;
		if( keyCode == KeyEvent.KEYCODE_BACK ){					
			if (appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext);
				showQuitDialog();
		} 
		else 
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public void createNewGame(View view){			
		Intent createIntent = new Intent(this, CreateGameActivity.class);		
		startActivity(createIntent);	
	}
	
	/**
	 * Opens the multiplayer games list. The full-screen intro is shown first while
	 * appManager.shouldSeePlayIntro is true, and its Next button clears that flag, so later taps
	 * go straight to the list.
	 */
	public void playGame(View view){	
		final Intent gamesIntent = new Intent(this, GamesActivity.class);	
				
		appManager.isSinglePlayerMode = 0;
		
		if(appManager.shouldSeePlayIntro)
		{
			final Dialog dialogDemo = new Dialog(this, R.style.CustomDialogTheme);
			dialogDemo.setContentView(R.layout.intro_play_game);
			dialogDemo.setCanceledOnTouchOutside(false);
			dialogDemo.setCancelable(false);
			
			Button btnNext = (Button) dialogDemo.findViewById(R.id.btnNextDemo);
			btnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					dialogDemo.dismiss();
					appManager.shouldSeePlayIntro = false;
					appManager.isSinglePlayerMode = 0;
					startActivity(gamesIntent);
				}
			});
			dialogDemo.show();		
			
			// The size is applied after show(), once the dialog window has its attributes, so the
			// intro fills the screen.
			WindowManager.LayoutParams params = dialogDemo.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            dialogDemo.getWindow().setAttributes(params);
		}
		else
		{
			appManager.shouldSeePlayIntro = false;
			startActivity(gamesIntent);
		}		
	}
	
	public void savedGames(View view){
		Intent savedGamesIntent = new Intent(this, SavedGamesActivity.class);		
		startActivity(savedGamesIntent);		
	}	
	
	/**
	 * Requests every room; OnGetServersResponse hides the busy indicator and opens the rooms
	 * dialog with its search button shown.
	 */
	public void searchAllServers_Click (View view)
	{
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		IQ iq = new IQ("", "","get");
		Query netwPacket = new Query(Query.NS_GET_SERVERS);		
		iq.AddInnerPacket(netwPacket);						
		appManager.conn.sendNetworkPacket(iq);
		showActivityIndicator(mContext, "");
	}	
	
	public void btnSinglePlayer_Click (View view)
	{			
		Intent singlePlayerGamesIntent = new Intent(this, SinglePlayerGamesActivity.class);		
		startActivity(singlePlayerGamesIntent);		
	}	
	
	public void btnPerson_Click(View view)
	{	
		Intent profileIntent = new Intent(this, ProfileActivity.class);		
		startActivity(profileIntent);		
	}	
	
	/**
	 * With no cached friends, it requests page offset 0 (the list size, which is 0 here) and sets
	 * friendsPage to 0, so OnGetFriendsResponse opens the dialog when the list arrives. With
	 * friends cached, the dialog opens at once.
	 */
	public void btnFriends_Click(View view)
	{	
		if(appManager.ListOfFriends.size() == 0)
		{
			appManager.showActivityIndicator(mContext, "");
			IQ iq = new IQ("", "","get");
			Query netwPacket = new Query(Query.NS_GET_FRIENDS);
			StringBuilder innerText = new StringBuilder();
			innerText.append("<page p=\"");
			innerText.append(String.valueOf(appManager.ListOfFriends.size()));
			innerText.append("\"></page>");
			netwPacket.AddInnerText(innerText.toString());
			iq.AddInnerPacket(netwPacket);						
			appManager.conn.sendNetworkPacket(iq);
			appManager.friendsPage = 0;
		}
		else
		{
			ShowFriendsDialog();	
		}
	}
	
	/**
	 * Builds the Past Players dialog over the shared friends list. It sends an online-status
	 * check, wires row taps to a profile/delete/cancel action dialog, pages in more friends with
	 * More, and sends staged deletions when OK is pressed.
	 */
	public void ShowFriendsDialog(){
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		// The status request goes out before the dialog is built; OnCheckFriendStatus later
		// refreshes the rows so that the online icons update.
		checkIfFriendIsOnline();
		
		final Dialog dialogFriends = new Dialog(this, R.style.CustomDialogTheme);
		dialogFriends.setContentView(R.layout.friends_layout);				
		
		adapterFriends = new FriendsAdapter(this);
		final ListView lstFriends = (ListView)dialogFriends.findViewById(R.id.lstFriends);
		// Row taps are wired only for UserType 1 or a player with games left; for any other player
		// the rows just display.
		if(appManager.player != null && (appManager.player.UserType == 1 || appManager.player.GamesLeft > 0)){
			lstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					if(appManager.playSound == 1)
						playSound(appManager.soundId_Tap, mContext);
					
					friendIndex = position;
	        		Friend friend = appManager.ListOfFriends.get(position);
	        		
					// The friends dialog is dismissed, not discarded. Cancel in the action dialog
					// and Yes in the delete confirmation call show() on the same instance to bring
					// it back with its state.
					dialogFriends.dismiss();
					final Dialog dialogPromptSearch = new Dialog(mContext, R.style.CustomDialogTheme);
	        		dialogPromptSearch.setContentView(R.layout.friend_actions_dialog);
	        		final Button btnProfile = (Button) dialogPromptSearch.findViewById(R.id.btnProfile); 
	        		final Button btnDelete = (Button) dialogPromptSearch.findViewById(R.id.btnDelete); 
	        		final Button btnCancel = (Button) dialogPromptSearch.findViewById(R.id.btnCancel); 

	        		btnProfile.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {
	        				dialogPromptSearch.dismiss();
	        				if(appManager.playSound == 1)
	        				{
	        					playSound(appManager.soundId_Swipe, mContext);
	        				}
	        				Intent profile = new Intent(mContext, ProfileViewActivity.class);
	                		profile.putExtra("playerId", String.valueOf(friend.PlayerId));
	                		profile.putExtra("un", friend.Username);
	                		startActivity(profile);
	                		overridePendingTransition(R.anim.slide_in_up, 0);
	                		
	                	}
	                });
	                		
	    			btnDelete.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					dialogPromptSearch.dismiss();
	    					final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
							dialog.setContentView(R.layout.new_dialog);
							dialog.setCanceledOnTouchOutside(false);
							Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
							btnOk.setText("Yes");
							Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
							btnCancel.setText("No");
							TextView title = (TextView)dialog.findViewById(R.id.dialog_header);
							title.setText("Delete Friend");
							TextView message = (TextView)dialog.findViewById(R.id.dialog_message);
							message.setText("Are you sure?");					

							btnOk.setOnClickListener(new View.OnClickListener() {
			    				public void onClick(View v) {
			    					try {
			    						// Same staging as the context-menu delete: the friend is
			    						// queued for removal and dropped from the visible list,
			    						// and any exception is swallowed before the dialogs
			    						// change.
			    						appManager.ListOfFriendsToRemove.add(friend); 						
			    						appManager.ListOfFriends.remove(friendIndex);
			    						adapterFriends.notifyDataSetChanged();
			    					} catch (Exception ex) {
			    					}
			    					dialog.dismiss();
			    					dialogFriends.show();
			    				}
			    			});	    			
							btnCancel.setOnClickListener(new View.OnClickListener() {
			    				public void onClick(View v) {
			    					dialog.dismiss();
			    				}
			    			});
							dialog.show();				
	    				}
	    			});		    			
	        		
	        		btnCancel.setOnClickListener(new View.OnClickListener() {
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
		
		TextView lblHeader = (TextView)dialogFriends.findViewById(R.id.friends_dialog_header);
		lblHeader.setText("Past Players");	
		
		Button btnMore = (Button)dialogFriends.findViewById(R.id.btnFriendsMore);
		
		// More is hidden when there are no friends to page beyond.
		if(appManager.ListOfFriends.size() == 0)
			btnMore.setVisibility(View.GONE);
		
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				IQ iq = new IQ("", "","get");
				Query netwPacket = new Query(Query.NS_GET_FRIENDS);
				StringBuilder innerText = new StringBuilder();
				// The offset counts staged removals as well, since the server still holds them.
				// Example: 8 friends shown and 2 staged for deletion gives p="10".
				int size = appManager.ListOfFriends.size() + appManager.ListOfFriendsToRemove.size();
				innerText.append("<page p=\"");
				innerText.append(String.valueOf(size));
				innerText.append("\"></page>");
				netwPacket.AddInnerText(innerText.toString());
				iq.AddInnerPacket(netwPacket);						
				appManager.conn.sendNetworkPacket(iq);
				// friendsPage 1 tells OnGetFriendsResponse to refresh the open list instead of
				// opening a second dialog.
				appManager.friendsPage = 1;
				showActivityIndicator(mContext, "");
			}
		});		
		
		Button btnOk = (Button)dialogFriends.findViewById(R.id.btnFriendConfirmDialog);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All staged removals go in one set request as <friend pId fId> pairs under
				// <friends>, and the staging list is cleared so they are not sent twice.
				if(appManager.ListOfFriendsToRemove.size() > 0)
				{
					IQ iq = new IQ("", "","set");
					Query netwPacket = new Query(Query.NS_SET_DELETE_FRIEND);
					StringBuilder innerText = new StringBuilder();
					innerText.append("<friends>");
					for (Friend fr : appManager.ListOfFriendsToRemove)
					{
						StringBuilder friend = new StringBuilder();
						friend.append("<friend pId=\"");
						friend.append(String.valueOf(appManager.player.PlayerId));
						friend.append("\" fId=\"");
						friend.append(String.valueOf(fr.PlayerId));						
						friend.append("\"></friend>");
						innerText.append(friend);
					}					
					innerText.append("</friends>");
					netwPacket.AddInnerText(innerText.toString());
					iq.AddInnerPacket(netwPacket);						
					appManager.conn.sendNetworkPacket(iq);
					appManager.ListOfFriendsToRemove.clear();
				}
				// Integer division by 4, e.g. 9 friends gives 2 and 3 friends gives 0.
				appManager.friendsPage = appManager.ListOfFriends.size() / 4;
				dialogFriends.dismiss();
							
			}
		});
		
		Button btnHelpFriends = (Button)dialogFriends.findViewById(R.id.btnFriendsHelp);
		btnHelpFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				appManager.showHelp("Past Players Help", "file:///android_asset/help_friends.html", false);				
			}
		});
		
		dialogFriends.show();		
	}
	
	public void btnCoins_Click(View view)
	{	
		Intent intentPurchase = new Intent(this, PurchaseActivity.class);		
		startActivity(intentPurchase);		
	}
	
	public void btnSettings_Click(View view)
	{
		Intent regIntent = new Intent(this, RegisterActivity.class);		
		startActivity(regIntent);
	}
	
	public void btnHelp_Click(View view)
    {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		appManager.showHelp("Home", "file:///android_asset/help_home.html", true);
    }
	
	/**
	 * Shows a room list in a cancelable dialog. Tapping the current room closes the dialog, a room
	 * whose ServerIP is "Virtual" is refused as full, and any other room starts a switch. A fresh
	 * adapter is built over listOfServers, and the same list is indexed on tap.
	 */
	public void showServersDialog(final ServersAdapter adapter, final ArrayList<Server> listOfServers, Boolean showSerachButton){
		final Dialog dialogServers = new Dialog(mContext, R.style.CustomDialogTheme);		
		dialogServers.setContentView(R.layout.servers_dialog);
		dialogServers.setCanceledOnTouchOutside(true);
		dialogServers.setCancelable(true);
		lstServers = (ListView)dialogServers.findViewById(R.id.lstServers);
		
		ServersAdapter serversAdapter = new ServersAdapter(mContext, listOfServers);	    		        
		lstServers.setAdapter(serversAdapter);	
		
		lstServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Server s = listOfServers.get(position);
				if(s != null){
					// The current room is recognised by comparing its address with the static
					// Connection.SERVERIP.
					if(s.ServerIP.equals(Connection.SERVERIP))
					{
						dialogServers.dismiss();
					}
					else if(s.ServerIP.equalsIgnoreCase("Virtual"))
					{							
						appManager.showDialogAlert("Game Room full", "This Game Room is full. Please select another.");
					}else{
						// Switch order: tell the old server to disconnect, remember its address,
						// point Connection.SERVERIP at the new one, record the room, then destroy
						// and rebuild the app manager and re-register this activity on it before
						// waiting for OnAuthResponse.
						dialogServers.dismiss();
						IQ iq = new IQ("", "","get");
						Query netwPacket = new Query(Query.NS_DISCONNECT);
						iq.AddInnerPacket(netwPacket);
						appManager.conn.sendNetworkPacket(iq);
						OldServerIP = Connection.SERVERIP;
						Connection.SERVERIP = s.ServerIP;
						appManager.CurrentServer = s;
						
						AppManagerSingleton.destroyAppManager();
						appManager = null;
						appManager = AppManagerSingleton.getAppManager(); 
						appManager.appManagerDelegate = (IAppManagerDelegate)mContext;
						appManager.activeActivity = (Activity)mContext;		
						appManager.loadSounds();
												
						changeServer = true;
						
						showActivityIndicator(mContext, "");
						
						// If no auth reply cancels it within 10000 ms, the task fires on the
						// timer's own thread and hops to the UI thread before timerElapsed touches
						// any views.
						connTimer = new Timer();
						connTimer.schedule(new TimerTask() 
						{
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
						}, 10000);
					}
				}							
			}
		});
		
		Button btnCancel = (Button)dialogServers.findViewById(R.id.btn_cancel);		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogServers.dismiss();
			}
		});
		
		Button btnSearch = (Button)dialogServers.findViewById(R.id.btn_search);		
		// Search closes the rooms list and offers two searches, by username or by language, each
		// opening its own dialog.
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogServers.dismiss();
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				dialogSearch = new Dialog(mContext, R.style.CustomDialogTheme);		
				dialogSearch.setContentView(R.layout.search_all_servers_dialog);
				dialogSearch.setCanceledOnTouchOutside(true);
				dialogSearch.setCancelable(true);
				
				Button btnSearchUsername = (Button)dialogSearch.findViewById(R.id.btn_search_un);
				btnSearchUsername.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogSearch.dismiss();
						showDialogSearchByUsername();
					}
				});
				
				Button btnSearchLanguage = (Button)dialogSearch.findViewById(R.id.btn_search_ln);
				btnSearchLanguage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogSearch.dismiss();
						showDialogSearchByLanguage();
					}
				});
				
				Button btnCancel = (Button)dialogSearch.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogSearch.dismiss();
					}
				});
				
				dialogSearch.show();				
			}
		});
		
		Button btnHelp = (Button)dialogServers.findViewById(R.id.btn_help);		
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				appManager.showHelp("Help", "file:///android_asset/help_choose_room.html", false);
			}
		});
		
		// Language-search results pass false, which hides the tip, search and help so that only
		// the filtered list and Cancel remain.
		if(showSerachButton)
		{
			btnSearch.setVisibility(View.VISIBLE);
		}else
		{
			TextView tip = (TextView)dialogServers.findViewById(R.id.lblTip);
			tip.setVisibility(View.INVISIBLE);
			btnSearch.setVisibility(View.GONE);		
			btnHelp.setVisibility(View.GONE);
		}
		
		dialogServers.show();		
	}
	/**
	 * Offers to retry after a failed switch, in a dialog that cannot be cancelled. Retry keeps the
	 * current Connection.SERVERIP. Cancel first restores OldServerIP. Either way a new app manager
	 * is fetched, because timerElapsed destroyed the last one, and a new 10 s watchdog and busy
	 * indicator start.
	 */
	public void showReconnectDialog(final String title, final String message, final Context context){
		runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dialogRec = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogRec.setContentView(R.layout.dialog_reconnect);
				dialogRec.setCanceledOnTouchOutside(false);				
				dialogRec.setCancelable(false);
					
				Button btnOk = (Button)dialogRec.findViewById(R.id.btnConfirmDialog);
				Button btnCancel = (Button)dialogRec.findViewById(R.id.btnCancelDialog);		
					
				btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogRec.dismiss();
						appManager = AppManagerSingleton.getAppManager();     	
						appManager.appManagerDelegate = (IAppManagerDelegate)mContext;
						appManager.activeActivity = (Activity)mContext;
						appManager.loadSounds();
						connTimer = new Timer();
						connTimer.schedule(new TimerTask() 
						{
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
						}, 10000);
						showActivityIndicator(mContext, "");
					}
				});
					
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogRec.dismiss();
						Connection.SERVERIP = OldServerIP;
						appManager = AppManagerSingleton.getAppManager();     	
						appManager.appManagerDelegate = (IAppManagerDelegate)mContext;
						appManager.activeActivity = (Activity)mContext;
						appManager.loadSounds();
						// Setting changeServer here makes OnAuthResponse handle the reconnection
						// to the old room the same way as a switch.
						changeServer = true;
						connTimer = new Timer();
						connTimer.schedule(new TimerTask() 
						{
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
						}, 10000);
						showActivityIndicator(mContext, "");
					}
				});				
				dialogRec.show();				
			}
		});									
	}
	
	/**
	 * Asks whether to join the room where the searched player was found. Join runs the same
	 * disconnect, readdress, rebuild and 10 s watchdog sequence as picking a room from the list.
	 */
	public void showDialogRedirectToServer(final String serverName, final String serverIP){		
				final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
				dialog.setContentView(R.layout.new_dialog);
				Button btnOkPrompt = (Button)dialog.findViewById(R.id.btnConfirmDialog);
				Button btnCancelPrompt = (Button)dialog.findViewById(R.id.btnCancelDialog);
				TextView title = (TextView)dialog.findViewById(R.id.dialog_header);
				title.setText("User found");
				TextView txtMessage = (TextView)dialog.findViewById(R.id.dialog_message);
				txtMessage.setText("Player \"" + username + "\" is active in Game Room " + "\"" + serverName + "\"" + ". Do you want to join this Game Room?");				
									
				btnOkPrompt.setText("Join");
				btnOkPrompt.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					dialog.dismiss();
    					IQ iq = new IQ("", "","get");
						Query netwPacket = new Query(Query.NS_DISCONNECT);
						iq.AddInnerPacket(netwPacket);
						appManager.conn.sendNetworkPacket(iq);
						
						OldServerIP = Connection.SERVERIP;
						Connection.SERVERIP = serverIP;
						// The room is matched by address in the cached list; with several matches
						// the last one wins, and with none AppManager.CurrentServer keeps its
						// previous value.
						for (Server server : appManager.ListOfServers) {
							if (server.ServerIP.equals(serverIP)) {
								AppManager.CurrentServer = server;
							}
						}
						
						AppManagerSingleton.destroyAppManager();
						appManager = null;
						appManager = AppManagerSingleton.getAppManager(); 
						appManager.appManagerDelegate = (IAppManagerDelegate)mContext;
						appManager.activeActivity = (Activity)mContext;		
						appManager.loadSounds();
												
						changeServer = true;
						
						showActivityIndicator(mContext, "");
						
						connTimer = new Timer();
						connTimer.schedule(new TimerTask() 
						{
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
						}, 10000);     					
    				}
    			});	    			
				btnCancelPrompt.setText("No");
				btnCancelPrompt.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
				dialog.show();		
	}
	
	/**
	 * Confirms leaving. Yes tears down the app manager, ignoring any exception from that, and
	 * finishes the activity; No only closes the dialog.
	 */
	public void showQuitDialog ()
	{			
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.new_dialog);
		dialog.setCanceledOnTouchOutside(false);
		Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
		btnOk.setText("Yes");
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
		btnCancel.setText("No");
		TextView title = (TextView)dialog.findViewById(R.id.dialog_header);
		title.setText("Quit game");
		TextView message = (TextView)dialog.findViewById(R.id.dialog_message);
		message.setText("Are you sure?");					
			
			btnOk.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dialog.dismiss();
    				try{
    					AppManagerSingleton.destroyAppManager();			
    				}catch(Exception ex){	
    				}					
    				finish();
    			}
    		});	    			
			btnCancel.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});
			dialog.show();				
	}
	
	/**
	 * Asks for a username and requests the room where that player is active. The reply reaches
	 * OnGetServerByUsernameResponse, which reads the name back from the username field.
	 */
	public void showDialogSearchByUsername(){
		final Dialog dialogSearchByUsername = new Dialog(mContext, R.style.CustomDialogTheme);		
		dialogSearchByUsername.setContentView(R.layout.search_by_username_dialog);
		dialogSearchByUsername.setCanceledOnTouchOutside(true);
		dialogSearchByUsername.setCancelable(true);		
		
		Button btnCancel = (Button)dialogSearchByUsername.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogSearchByUsername.dismiss();
			}
		});
		
		final EditText txtUsername = (EditText)dialogSearchByUsername.findViewById(R.id.txt_username);
		Button btnSearch = (Button)dialogSearchByUsername.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				username = txtUsername.getText().toString();
				
				txtUsername.setError(null);
				boolean cancel = false;
		        View focusView = null;
		         
		        // An empty entry marks the field with the required-field error and focuses it; the
		        // dialog stays open and nothing is sent.
		        if (TextUtils.isEmpty(username)) {
		            txtUsername.setError(getString(R.string.error_field_required));
		            focusView = txtUsername;
		            cancel = true;		            
		        } 
		         
		        if (cancel) {
		           focusView.requestFocus();
		        } 
		         else
		        {
					dialogSearchByUsername.dismiss();
					IQ iq = new IQ("", "","get");
					Query netwPacket = new Query(Query.NS_GET_SERVER_BY_USERNAME);
					StringBuilder innerText = new StringBuilder();
					innerText.append("<server un=\"");
					// The name is HTML-encoded so that quotes or angle brackets in it cannot break
					// the un attribute.
					innerText.append(TextUtils.htmlEncode(username));
					innerText.append("\"></server>");
					netwPacket.AddInnerText(innerText.toString());
					iq.AddInnerPacket(netwPacket);						
					appManager.conn.sendNetworkPacket(iq);
					showActivityIndicator(mContext, "");
		        }
			}
		});
		
		dialogSearchByUsername.show();					
	}
	
	/**
	 * Lists languages to filter rooms by. It edits the shared language list in place so that
	 * English comes first and "No filter" is absent; a tap requests the rooms for that language.
	 */
	public void showDialogSearchByLanguage(){
		final Dialog dialogLangs = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogLangs.setContentView(R.layout.langs);
		dialogLangs.setCanceledOnTouchOutside(true);
			
		TextView lblHeader = (TextView)dialogLangs.findViewById(R.id.lbl_header);
		lblHeader.setText("Show Game Room(s) for this language...");
		TextView lblHeaderTip = (TextView)dialogLangs.findViewById(R.id.lbl_header_tip);		
		lblHeaderTip.setVisibility(View.VISIBLE);
		
		ListView lstLanguages = (ListView)dialogLangs.findViewById(R.id.lstLanguages);		
		
		// Each loop removes at most one entry and breaks at once, so the list is never changed
		// while it is still being iterated. Example: [French, English, No filter] becomes
		// [French], and then [English, French] after the insert below.
		for(String lang: appManager.ListOfLanguages){
			if(lang.equals("English")){
				appManager.ListOfLanguages.remove(lang);
				break;
			}			
		}
		
		for(String lang: appManager.ListOfLanguages){
			if(lang.equals("No filter")){
				appManager.ListOfLanguages.remove(lang);
				break;
			}			
		}
		
		if(!appManager.ListOfLanguages.contains("English"))
			appManager.ListOfLanguages.add(0, "English");
		
		LanguagesAdapter adapter = new LanguagesAdapter(mContext, appManager.ListOfLanguages);			
		lstLanguages.setAdapter(adapter);
		
		Button btnCancel = (Button)dialogLangs.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogLangs.dismiss();
			}
		});
		
		lstLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialogLangs.dismiss();
				
				IQ iq = new IQ("", "","get");
				Query netwPacket = new Query(Query.NS_GET_SERVERS_BY_LANGUAGE);
				StringBuilder innerText = new StringBuilder();
				innerText.append("<server lang=\"");
				// The position indexes the same reordered shared list that the adapter displays.
				innerText.append(TextUtils.htmlEncode(appManager.ListOfLanguages.get(position)));
				innerText.append("\"></server>");
				netwPacket.AddInnerText(innerText.toString());
				iq.AddInnerPacket(netwPacket);						
				appManager.conn.sendNetworkPacket(iq);
				showActivityIndicator(mContext, "");
			}
		});
		
		dialogLangs.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialogLangs.dismiss();
			}
		});
		
		dialogLangs.setCancelable(true);
		dialogLangs.show();		
	}
	
	/**
	 * Sends the player's id with every friend's HTML-encoded username inside one <friends>
	 * element. Nothing is sent when the friends list is empty or there is no player.
	 */
	public void checkIfFriendIsOnline(){
		if(appManager.ListOfFriends.size() > 0)
		{
			if(appManager.player != null)
			{
				IQ iq = new IQ("", "","get");
				Query netwPacket = new Query(Query.NS_CHECK_FRIEND_ONLINE);
				
				StringBuilder innerText = new StringBuilder();
				innerText.append("<friends PId=\"");
				
				innerText.append(String.valueOf(appManager.player.PlayerId));
				innerText.append("\">");
				for(Friend f: appManager.ListOfFriends)
				{
					innerText.append("<fr un=\"");
					innerText.append(TextUtils.htmlEncode(f.Username));
					innerText.append("\"></fr>");
				}
				innerText.append("</friends>");
								
				netwPacket.AddInnerText(innerText.toString());
				iq.AddInnerPacket(netwPacket);						
				appManager.conn.sendNetworkPacket(iq);
			}
		}
	}
	
	/**
	 * Runs only when a switch watchdog fires without an auth reply. It clears the busy indicator
	 * and the timer, destroys the app manager and nulls the field, then leaves the next step to
	 * the reconnect dialog.
	 */
	public void timerElapsed ()
	{
		hideActivityIndicator();
		
		if(connTimer != null)
		{
			connTimer.cancel();
			connTimer.purge();
			connTimer = null;
		}		
		
		AppManagerSingleton.destroyAppManager();
		appManager = null;
		showReconnectDialog("Connection failed", 
				"Could not connect to server.", 
				mContext);
	}	
	
	/**
	 * Reads appManager.ListOfFriends directly on every call, so rows follow additions and removals
	 * once notifyDataSetChanged is called.
	 */
	public class FriendsAdapter extends BaseAdapter {			
		private Context mContext;
		
		public FriendsAdapter(Context c)
		{
			mContext = c;		
		}
		
		public int getCount() {			
			return appManager.ListOfFriends.size();
		}
	
		public Friend getItem(int position) {			
			return appManager.ListOfFriends.get(position);
		}
	
		/**
		 * Every row reports id 0; callers here use positions only.
		 */
		public long getItemId(int position) {			
			return 0;
		}
		
		@SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) {			
			View v = convertView;
			
			// A recycled row view is reused when given, and a new one is inflated only when none
			// is passed in.
			if(v == null)
			{
				LayoutInflater  vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_friend, null);
			}			
			
			Friend friend  = appManager.ListOfFriends.get(position);
			
			if(friend != null)
			{		                 
				 TextView lblFriendUsername = (TextView) v.findViewById(R.id.lblFriendUsername);				 
				 lblFriendUsername.setText(friend.Username);	
				 
				 // The stored date string is parsed with the first pattern and shown with the
				 // second, as month name, day and year. When parsing fails the trace is printed
				 // and date1 keeps the current time from new Date(), so the row still shows a
				 // date.
				 SimpleDateFormat dateFor = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
				 SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
				 Date date1 = new Date();
				 try{
					 date1 = dateFor.parse(friend.Date);
				 }catch(ParseException e)
				 {
					 e.printStackTrace();
				 }
				 String date = formatter.format(date1.getTime());
				 
				 TextView lblFriendPlayed = (TextView) v.findViewById(R.id.lblFriendDatePlayed);
				 lblFriendPlayed.setText("Last played: ".concat(date).concat("  (USA ET)"));
				 
				 ImageView imgStatus = (ImageView)v.findViewById(R.id.imgStatus);				
				 Drawable active = getResources().getDrawable(R.drawable.online);
				 Drawable inactive = getResources().getDrawable(R.drawable.offline1);
				 
				 // IsOnline 1 shows the online icon; any other value shows the offline one.
				 if(friend.IsOnline == 1)
				 {
					 imgStatus.setImageDrawable(active);
				 }
				 else
				 {
					 imgStatus.setImageDrawable(inactive);
				 }				 
			}	
			return v;
		}
	}	
	
	/**
	 * Holds the list it is given by reference, so in-place edits to appManager.ListOfLanguages
	 * appear here; the initial empty list is replaced in the constructor.
	 */
	public class LanguagesAdapter extends BaseAdapter {	
		ArrayList<String> list = new ArrayList<String>();
		private Context mContext;
		
		public LanguagesAdapter(Context c, ArrayList<String> langs)
		{
			mContext = c;
			list = langs;
		}
		
		public int getCount() {			
			return list.size();
		}
	
		public String getItem(int position) {			
			return list.get(position);
		}
	
		public long getItemId(int position) {			
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {			
			View v = convertView;			
			if(v == null)
			{
				LayoutInflater  vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_language, null);
			}			
			
			String language  = list.get(position);	                 
        	
            TextView lblLang = (TextView) v.findViewById(R.id.lblLanguage);
            lblLang.setText(language);
			
			return v;
		}
	}	
	
	/**
	 * Shows one room per row, with its name, player count and a fill bar. Rows for "Virtual" rooms
	 * show a full marker, and the room this client is connected to gets the green background.
	 */
	public class ServersAdapter extends BaseAdapter {	
		ArrayList<Server> list = new ArrayList<Server>();
		private Context mContext;
		
		public ServersAdapter(Context c, ArrayList<Server> servers)
		{
			mContext = c;
			list = servers;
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
		
		public View getView(int position, View convertView, ViewGroup parent) {			
			View v = convertView;			
			if(v == null)
			{
				LayoutInflater  vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.server_item, null);
			}			
			
			Server server  = list.get(position);
			
			if(server != null)
			{		                 
				 TextView lblServerName = (TextView) v.findViewById(R.id.lblServerName);
				 TextView lblNumOfPlayers = (TextView)v.findViewById(R.id.lblNumOfPlayers);				
				 ProgressBar pb = (ProgressBar)v.findViewById(R.id.pbFullness);
				 
				 // A room whose ServerIP is "Virtual", compared ignoring case, shows its name, the
				 // full marker and MaxUsersCount, with the count and bar hidden.
				 if(server.ServerIP.equalsIgnoreCase("Virtual"))
				 {
					 lblServerName.setText(server.ServerName + "  *Game Room Full*  " + 
							 String.valueOf(server.MaxUsersCount) + "/users");					
					 lblNumOfPlayers.setVisibility(View.GONE);
					 pb.setVisibility(View.GONE);
				 }
				 else
				 {
					 lblServerName.setText(server.ServerName);					
					 // Example: 12 current users and a maximum of 50 shows "12/50"; with
					 // MaxUsersCount 999 the same room shows "12/users". The bar's maximum is 999
					 // either way.
					 lblNumOfPlayers.setText(String.valueOf(server.CurrentUsersCount) + "/" +
				 		(server.MaxUsersCount == 999? "users" : String.valueOf(server.MaxUsersCount)));				 
				 
					 pb.setMax(server.MaxUsersCount);
					 pb.setProgress(server.CurrentUsersCount);
					 // The background is set in both branches, so a recycled row never keeps the
					 // green highlight from another room.
					 if(server.ServerIP.equals(Connection.SERVERIP)){
						 v.setBackgroundResource(R.drawable.edit_mask_green);
					 }
					 else
					 {
						 v.setBackgroundResource(R.drawable.edit_mask);
					 }
				 }
			}	
			return v;
		}
	}
	
	/**
	 * Reply to checkIfFriendIsOnline; the statuses are assumed already written into the shared
	 * friends list, so a redraw is all that remains.
	 */
	@Override	
	public void OnCheckFriendStatus() {		
		runOnUiThread(new Runnable() {		
			public void run() {				
				adapterFriends.notifyDataSetChanged();				
			}
		});
	}
	
	/**
	 * Reply to searchAllServers_Click: clears the indicator and opens the full room list with
	 * search enabled.
	 */
	@Override	
	public void OnGetServersResponse() {		
		runOnUiThread(new Runnable() {		
					public void run() {				
						hideActivityIndicator();
						adapterServers.notifyDataSetChanged();
						
						showServersDialog(adapterServers, appManager.ListOfServers, true);										
					}
				});		
	}
	
	/**
	 * A null or empty address means the player was not found. The current address means the player
	 * is already in this room. Any other address leads to the join prompt.
	 */
	@Override	
	public void OnGetServerByUsernameResponse(final String serverName, final String serverIP) {		
		runOnUiThread(new Runnable() {		
					public void run() {				
						hideActivityIndicator();
						if(serverIP != null && !serverIP.isEmpty())
						{ 
							if(serverIP.equals(Connection.SERVERIP))
							{									
								appManager.showDialogAlert("User found", "Player \"" + username + "\" is active in your current Game Room.");
							}
							else
							{
								showDialogRedirectToServer(serverName, serverIP);
							}
						}
						else
						{									
							appManager.showDialogAlert("User not found", "Player \"" + username + "\" is not active in any of our Game Rooms.");
						}												
					}
				});		
	}	
	
	/**
	 * The filtered list comes from the reply and is shown without the search, tip and help
	 * controls.
	 */
	@Override	
	public void OnGetServersByLanguageResponse(final ArrayList<Server> listOfServers) {		
		runOnUiThread(new Runnable() {		
					public void run() {				
						hideActivityIndicator();
						adapterFilteredServers = new ServersAdapter(mContext, listOfServers);							
						showServersDialog(adapterFilteredServers, listOfServers, false);												
					}
				});		
	}			
	
	/**
	 * Acts only after a switch or reconnect has started. It stops the watchdog, marks the manager
	 * connected, loads the stored player and sound setting, and sends an NS_CHECK with the
	 * player's XML. With no stored player nothing is sent.
	 */
	@Override	
	public void OnAuthResponse() {		
		runOnUiThread(new Runnable() {		
					public void run() {	
						
						if(changeServer){
							if(connTimer != null)
							{
								connTimer.cancel();
								connTimer.purge();
								connTimer = null;
							}
							
							appManager.IsConnected = true;
							player = mDbHelper.getPlayer();
							if (player != null)
							{
								appManager = AppManagerSingleton.getAppManager();
								appManager.playSound = mDbHelper.getPlayerSound();
								
								if(appManager.IsConnected)
								{
									IQ iq = new IQ("", "","get");
									Query netwPacket = new Query(Query.NS_CHECK);
									netwPacket.AddInnerText(player.ToXML());
									iq.AddInnerPacket(netwPacket);						
									appManager.conn.sendNetworkPacket(iq);		
								}
							}
						}										
					}
				});		
	}	
	
	/**
	 * Handles the server's reply to the NS_CHECK sent in OnAuthResponse. An error element shows
	 * one of two alerts. A success element copies the server's figures into player and installs it
	 * on the app manager.
	 */
	@Override	
	public void OnCheckUserResponse(final Element element) {		
		runOnUiThread(new Runnable() {		
					public void run() {				
						
						if(element.getNodeName().equals("error")){
							hideActivityIndicator();
							if(element.getTextContent().equals("No such user")){
								appManager.showDialogAlert("Local user error", "Local user cannot be verified on server");
							}
							else
							{
								appManager.showDialogAlert("Parse error", "Malformed check request");
							}
						}
						else if(element.getNodeName().equals("success")){	
							
							if (appManager.playSound == 1)
								playSound(appManager.soundId_GameLoads, mContext);
							
							// GamesLeft is decided from the UserType stored locally before it is
							// overwritten from the UT attribute below. UserType 0 reads the count
							// from the reply; every other type is set to 4.
							if(player.UserType == 0)
							{
								player.GamesLeft = Integer.valueOf(element.getAttribute("GamesLeft"));
							}
							else
							{
								player.GamesLeft = 4;
							}
							// Integer.valueOf throws NumberFormatException when an attribute is
							// absent, because DOM getAttribute then returns an empty string.
							player.PlayerId = Integer.valueOf(element.getAttribute("PlayerId"));
							player.NumOfCoins = Integer.valueOf(element.getAttribute("NumOfCoins"));
							player.displayA = Integer.valueOf(element.getAttribute("Display"));
							player.downloadA = Integer.valueOf(element.getAttribute("Download"));
							player.UserType = Integer.valueOf(element.getAttribute("UT"));
							player.Code = String.valueOf(element.getAttribute("Code"));
							player.Gender = Integer.valueOf(element.getAttribute("Gender"));
							
							appManager.player = player;
							// Unlike the error branch, this branch does not call
							// hideActivityIndicator before the welcome alert.
							appManager.showDialogAlert("Welcome", "You are in Game Room \"" + appManager.CurrentServer.ServerName + "\".");
							
							if(appManager.ListOfCategories.size() == 0)
							{
								IQ iq = new IQ("", "","get");
								Query netwPacket = new Query(Query.NS_GET_CATEGORIES);
								iq.AddInnerPacket(netwPacket);						
								appManager.conn.sendNetworkPacket(iq);	
							}
						}
					}
				});		
	}	
	
	/**
	 * Appends the categories stored in the local database to the shared list. It reloads the
	 * single-player games and seeds the defaults when there are none, makes the current player
	 * creator and member of each game, then requests languages if they are missing.
	 */
	@Override	
	public void OnGetCategoriesResponse(final ArrayList<Category> listOfCategories) {		
		runOnUiThread(new Runnable() {		
					public void run() {
						
						ArrayList<Category> lista = mDbHelper.getCategories();				
						
						for(Category category: lista)
						{
							appManager.ListOfCategories.add(category);
						}
						
						appManager.ListOfSinglePlayerGames.clear();
						appManager.ListOfSinglePlayerGames = mDbHelper.getSinglePlayerGame(appManager);
						
						if(appManager.ListOfSinglePlayerGames.size() == 0)
						{
							CreateSinglePlayerGames();
						}
						
						// Each call adds the player to every game's ListOfPlayers again; the list
						// is rebuilt from the database just above, which starts it afresh.
						for (Game game: appManager.ListOfSinglePlayerGames){					
							game.CreatorId = appManager.player.PlayerId;
							game.ListOfPlayers.add(appManager.player);
						}
						
						if(appManager.ListOfLanguages.size() == 0)
						{
							IQ iq = new IQ("", "","get");
							Query netwPacket = new Query(Query.NS_GET_LANGUAGES);
							iq.AddInnerPacket(netwPacket);						
							appManager.conn.sendNetworkPacket(iq);	
						}					
					}
				});		
	}		
	
	/**
	 * Reply to a languages request; the list is assumed already stored on the app manager, so only
	 * the indicator is cleared.
	 */
	@Override	
	public void OnGetLanguagesResponse() {		
		runOnUiThread(new Runnable() {		
					public void run() {
						hideActivityIndicator();					
					}
				});		
	}		
	
	/**
	 * friendsPage 0, set by btnFriends_Click, opens the dialog; friendsPage 1, set by More, only
	 * refreshes the one already open.
	 */
	@Override	
	public void OnGetFriendsResponse() {		
		runOnUiThread(new Runnable() {		
					public void run() {
						
						if(appManager.friendsPage == 0)
							ShowFriendsDialog();
						if(adapterFriends != null)
							adapterFriends.notifyDataSetChanged();
						hideActivityIndicator();
					}
				});		
	}
	
	/**
	 * Seeds 16 fixed single-player games, each saved through mDbHelper and added to the shared
	 * list. Categories are picked by index up to 35, so at least 36 categories must be loaded;
	 * otherwise an IndexOutOfBoundsException stops the run after the earlier games are already
	 * saved.
	 */
	public void CreateSinglePlayerGames(){
		Game game_1 = new Game();
		game_1.Name = "Admin Game #1";
		game_1.GameId = 1;
		game_1.MinNumOfPlayers = 2;
		game_1.MaxNumOfPlayers = 7;
		game_1.NumberOfRounds = 4;
		game_1.NumberOfPoints = 0;
		game_1.MaxRoundTime = 100;
		game_1.Language = "English";
		game_1.Categories.add(appManager.ListOfCategories.get(0));
		game_1.Categories.add(appManager.ListOfCategories.get(10));
		game_1.Categories.add(appManager.ListOfCategories.get(16));
		game_1.Categories.add(appManager.ListOfCategories.get(31));
		game_1.Categories.add(appManager.ListOfCategories.get(32));
		game_1.Categories.add(appManager.ListOfCategories.get(33));
		
		mDbHelper.insertSinglePlayerGame(game_1.Name, game_1.MaxNumOfPlayers, game_1.MinNumOfPlayers, game_1.NumberOfPoints, game_1.NumberOfRounds, game_1.MaxRoundTime, game_1.Language, game_1.Categories);
		appManager.ListOfSinglePlayerGames.add(game_1);
		
		// Each block follows the same steps: set the fields, add categories by index, insert into
		// the database, then add to the in-memory list so both stay in the same order.
		Game game_2 = new Game();
		game_2.Name = "Admin Game #2";
		game_2.GameId = 2;
		game_2.MinNumOfPlayers = 2;
		game_2.MaxNumOfPlayers = 7;
		game_2.NumberOfRounds = 2;
		game_2.NumberOfPoints = 0;
		game_2.MaxRoundTime = 100;
		game_2.Language = "English";
		game_2.Categories.add(appManager.ListOfCategories.get(4));
		game_2.Categories.add(appManager.ListOfCategories.get(15));
		game_2.Categories.add(appManager.ListOfCategories.get(19));
		game_2.Categories.add(appManager.ListOfCategories.get(22));
		
		mDbHelper.insertSinglePlayerGame(game_2.Name, game_2.MaxNumOfPlayers, game_2.MinNumOfPlayers, game_2.NumberOfPoints, game_2.NumberOfRounds, game_2.MaxRoundTime, game_2.Language, game_2.Categories);
		appManager.ListOfSinglePlayerGames.add(game_2);
		
		Game game_3 = new Game();
		game_3.Name = "Admin Game #3";
		game_3.GameId = 3;
		game_3.MinNumOfPlayers = 2;
		game_3.MaxNumOfPlayers = 7;
		game_3.NumberOfRounds = 4;
		game_3.NumberOfPoints = 0;
		game_3.MaxRoundTime = 100;
		game_3.Language = "English";
		game_3.Categories.add(appManager.ListOfCategories.get(18));
		game_3.Categories.add(appManager.ListOfCategories.get(20));
		game_3.Categories.add(appManager.ListOfCategories.get(24));
		game_3.Categories.add(appManager.ListOfCategories.get(23));
		game_3.Categories.add(appManager.ListOfCategories.get(8));
		
		mDbHelper.insertSinglePlayerGame(game_3.Name, game_3.MaxNumOfPlayers, game_3.MinNumOfPlayers, game_3.NumberOfPoints, game_3.NumberOfRounds, game_3.MaxRoundTime, game_3.Language, game_3.Categories);
		appManager.ListOfSinglePlayerGames.add(game_3);
		
		Game game_4 = new Game();
		game_4.Name = "Admin Game #4";
		game_4.GameId = 4;
		game_4.MinNumOfPlayers = 2;
		game_4.MaxNumOfPlayers = 7;
		game_4.NumberOfRounds = 3;
		game_4.NumberOfPoints = 0;
		game_4.MaxRoundTime = 100;
		game_4.Language = "English";
		game_4.Categories.add(appManager.ListOfCategories.get(3));
		game_4.Categories.add(appManager.ListOfCategories.get(20));
		game_4.Categories.add(appManager.ListOfCategories.get(13));
		game_4.Categories.add(appManager.ListOfCategories.get(14));
		game_4.Categories.add(appManager.ListOfCategories.get(5));
		
		mDbHelper.insertSinglePlayerGame(game_4.Name, game_4.MaxNumOfPlayers, game_4.MinNumOfPlayers, game_4.NumberOfPoints, game_4.NumberOfRounds, game_4.MaxRoundTime, game_4.Language, game_4.Categories);
		appManager.ListOfSinglePlayerGames.add(game_4);
		
		Game game_5 = new Game();
		game_5.Name = "Admin Game #5";
		game_5.GameId = 5;
		game_5.MinNumOfPlayers = 2;
		game_5.MaxNumOfPlayers = 7;
		game_5.NumberOfRounds = 3;
		game_5.NumberOfPoints = 0;
		game_5.MaxRoundTime = 100;
		game_5.Language = "English";
		game_5.Categories.add(appManager.ListOfCategories.get(31));
		game_5.Categories.add(appManager.ListOfCategories.get(32));
		game_5.Categories.add(appManager.ListOfCategories.get(7));
		game_5.Categories.add(appManager.ListOfCategories.get(28));
		game_5.Categories.add(appManager.ListOfCategories.get(15));
		game_5.Categories.add(appManager.ListOfCategories.get(25));
		game_5.Categories.add(appManager.ListOfCategories.get(33));
		
		mDbHelper.insertSinglePlayerGame(game_5.Name, game_5.MaxNumOfPlayers, game_5.MinNumOfPlayers, game_5.NumberOfPoints, game_5.NumberOfRounds, game_5.MaxRoundTime, game_5.Language, game_5.Categories);
		appManager.ListOfSinglePlayerGames.add(game_5);
		
		Game game_6 = new Game();
		game_6.Name = "Admin Game #6";
		game_6.GameId = 6;
		game_6.MinNumOfPlayers = 2;
		game_6.MaxNumOfPlayers = 7;
		game_6.NumberOfRounds = 4;
		game_6.NumberOfPoints = 0;
		game_6.MaxRoundTime = 100;
		game_6.Language = "English";
		game_6.Categories.add(appManager.ListOfCategories.get(0));
		game_6.Categories.add(appManager.ListOfCategories.get(5));
		game_6.Categories.add(appManager.ListOfCategories.get(17));
		game_6.Categories.add(appManager.ListOfCategories.get(25));
		game_6.Categories.add(appManager.ListOfCategories.get(12));
		game_6.Categories.add(appManager.ListOfCategories.get(31));
		game_6.Categories.add(appManager.ListOfCategories.get(10));
		
		mDbHelper.insertSinglePlayerGame(game_6.Name, game_6.MaxNumOfPlayers, game_6.MinNumOfPlayers, game_6.NumberOfPoints, game_6.NumberOfRounds, game_6.MaxRoundTime, game_6.Language, game_6.Categories);
		appManager.ListOfSinglePlayerGames.add(game_6);
		
		Game game_7 = new Game();
		game_7.Name = "Admin Game #7";
		game_7.GameId = 7;
		game_7.MinNumOfPlayers = 2;
		game_7.MaxNumOfPlayers = 7;
		game_7.NumberOfRounds = 3;
		game_7.NumberOfPoints = 0;
		game_7.MaxRoundTime = 100;
		game_7.Language = "English";
		game_7.Categories.add(appManager.ListOfCategories.get(23));
		game_7.Categories.add(appManager.ListOfCategories.get(11));
		game_7.Categories.add(appManager.ListOfCategories.get(28));
		game_7.Categories.add(appManager.ListOfCategories.get(13));
		game_7.Categories.add(appManager.ListOfCategories.get(33));
		game_7.Categories.add(appManager.ListOfCategories.get(20));
		game_7.Categories.add(appManager.ListOfCategories.get(4));
		
		mDbHelper.insertSinglePlayerGame(game_7.Name, game_7.MaxNumOfPlayers, game_7.MinNumOfPlayers, game_7.NumberOfPoints, game_7.NumberOfRounds, game_7.MaxRoundTime, game_7.Language, game_7.Categories);
		appManager.ListOfSinglePlayerGames.add(game_7);
		
		Game game_8 = new Game();
		game_8.Name = "Admin Game #8";
		game_8.GameId = 8;
		game_8.MinNumOfPlayers = 2;
		game_8.MaxNumOfPlayers = 7;
		game_8.NumberOfRounds = 4;
		game_8.NumberOfPoints = 0;
		game_8.MaxRoundTime = 100;
		game_8.Language = "English";
		game_8.Categories.add(appManager.ListOfCategories.get(31));
		game_8.Categories.add(appManager.ListOfCategories.get(32));
		game_8.Categories.add(appManager.ListOfCategories.get(35));
		game_8.Categories.add(appManager.ListOfCategories.get(7));
		game_8.Categories.add(appManager.ListOfCategories.get(28));
		game_8.Categories.add(appManager.ListOfCategories.get(15));
		game_8.Categories.add(appManager.ListOfCategories.get(25));
		game_8.Categories.add(appManager.ListOfCategories.get(33));
		
		mDbHelper.insertSinglePlayerGame(game_8.Name, game_8.MaxNumOfPlayers, game_8.MinNumOfPlayers, game_8.NumberOfPoints, game_8.NumberOfRounds, game_8.MaxRoundTime, game_8.Language, game_8.Categories);
		appManager.ListOfSinglePlayerGames.add(game_8);
		
		Game game_9 = new Game();
		game_9.Name = "Admin Game #9";
		game_9.GameId = 9;
		game_9.MinNumOfPlayers = 2;
		game_9.MaxNumOfPlayers = 7;
		game_9.NumberOfRounds = 4;
		game_9.NumberOfPoints = 0;
		game_9.MaxRoundTime = 100;
		game_9.Language = "English";
		game_9.Categories.add(appManager.ListOfCategories.get(17));
		game_9.Categories.add(appManager.ListOfCategories.get(5));
		game_9.Categories.add(appManager.ListOfCategories.get(12));
		game_9.Categories.add(appManager.ListOfCategories.get(10));
		game_9.Categories.add(appManager.ListOfCategories.get(28));
		game_9.Categories.add(appManager.ListOfCategories.get(23));
		game_9.Categories.add(appManager.ListOfCategories.get(2));
		
		mDbHelper.insertSinglePlayerGame(game_9.Name, game_9.MaxNumOfPlayers, game_9.MinNumOfPlayers, game_9.NumberOfPoints, game_9.NumberOfRounds, game_9.MaxRoundTime, game_9.Language, game_9.Categories);
		appManager.ListOfSinglePlayerGames.add(game_9);
		
		// From here on the games vary more: more rounds, longer MaxRoundTime and up to 10 players.
		Game game_10 = new Game();
		game_10.Name = "Admin Game #10";
		game_10.GameId = 10;
		game_10.MinNumOfPlayers = 2;
		game_10.MaxNumOfPlayers = 7;
		game_10.NumberOfRounds = 5;
		game_10.NumberOfPoints = 0;
		game_10.MaxRoundTime = 100;
		game_10.Language = "English";
		game_10.Categories.add(appManager.ListOfCategories.get(17));
		game_10.Categories.add(appManager.ListOfCategories.get(21));
		game_10.Categories.add(appManager.ListOfCategories.get(27));
		game_10.Categories.add(appManager.ListOfCategories.get(35));
		game_10.Categories.add(appManager.ListOfCategories.get(12));
		game_10.Categories.add(appManager.ListOfCategories.get(9));
		game_10.Categories.add(appManager.ListOfCategories.get(10));
		
		mDbHelper.insertSinglePlayerGame(game_10.Name, game_10.MaxNumOfPlayers, game_10.MinNumOfPlayers, game_10.NumberOfPoints, game_10.NumberOfRounds, game_10.MaxRoundTime, game_10.Language, game_10.Categories);
		appManager.ListOfSinglePlayerGames.add(game_10);
		
		Game game_11 = new Game();
		game_11.Name = "Admin Game #11";
		game_11.GameId = 11;
		game_11.MinNumOfPlayers = 2;
		game_11.MaxNumOfPlayers = 7;
		game_11.NumberOfRounds = 10;
		game_11.NumberOfPoints = 0;
		game_11.MaxRoundTime = 300;
		game_11.Language = "English";
		game_11.Categories.add(appManager.ListOfCategories.get(1));
		game_11.Categories.add(appManager.ListOfCategories.get(21));
		game_11.Categories.add(appManager.ListOfCategories.get(2));
		game_11.Categories.add(appManager.ListOfCategories.get(3));
		game_11.Categories.add(appManager.ListOfCategories.get(15));
		game_11.Categories.add(appManager.ListOfCategories.get(8));
		game_11.Categories.add(appManager.ListOfCategories.get(7));
		game_11.Categories.add(appManager.ListOfCategories.get(17));
		game_11.Categories.add(appManager.ListOfCategories.get(24));
		game_11.Categories.add(appManager.ListOfCategories.get(22));
		
		mDbHelper.insertSinglePlayerGame(game_11.Name, game_11.MaxNumOfPlayers, game_11.MinNumOfPlayers, game_11.NumberOfPoints, game_11.NumberOfRounds, game_11.MaxRoundTime, game_11.Language, game_11.Categories);
		appManager.ListOfSinglePlayerGames.add(game_11);
		
		Game game_12 = new Game();
		game_12.Name = "Admin Game #12";
		game_12.GameId = 12;
		game_12.MinNumOfPlayers = 2;
		game_12.MaxNumOfPlayers = 10;
		game_12.NumberOfRounds = 8;
		game_12.NumberOfPoints = 0;
		game_12.MaxRoundTime = 400;
		game_12.Language = "English";
		game_12.Categories.add(appManager.ListOfCategories.get(26));
		game_12.Categories.add(appManager.ListOfCategories.get(20));
		game_12.Categories.add(appManager.ListOfCategories.get(6));
		game_12.Categories.add(appManager.ListOfCategories.get(15));
		game_12.Categories.add(appManager.ListOfCategories.get(9));
		game_12.Categories.add(appManager.ListOfCategories.get(7));
		game_12.Categories.add(appManager.ListOfCategories.get(17));
		game_12.Categories.add(appManager.ListOfCategories.get(24));
		
		mDbHelper.insertSinglePlayerGame(game_12.Name, game_12.MaxNumOfPlayers, game_12.MinNumOfPlayers, game_12.NumberOfPoints, game_12.NumberOfRounds, game_12.MaxRoundTime, game_12.Language, game_12.Categories);
		appManager.ListOfSinglePlayerGames.add(game_12);
		
		// Game 13 has 0 rounds and a NumberOfPoints of 500, where every other seeded game has 0
		// points and a positive round count.
		Game game_13 = new Game();
		game_13.Name = "Admin Game #13";
		game_13.GameId = 13;
		game_13.MinNumOfPlayers = 2;
		game_13.MaxNumOfPlayers = 7;
		game_13.NumberOfRounds = 0;
		game_13.NumberOfPoints = 500;
		game_13.MaxRoundTime = 400;
		game_13.Language = "English";
		game_13.Categories.add(appManager.ListOfCategories.get(7));
		game_13.Categories.add(appManager.ListOfCategories.get(21));
		game_13.Categories.add(appManager.ListOfCategories.get(9));
		game_13.Categories.add(appManager.ListOfCategories.get(3));
		game_13.Categories.add(appManager.ListOfCategories.get(10));
		game_13.Categories.add(appManager.ListOfCategories.get(8));
		game_13.Categories.add(appManager.ListOfCategories.get(1));
		game_13.Categories.add(appManager.ListOfCategories.get(16));
		
		mDbHelper.insertSinglePlayerGame(game_13.Name, game_13.MaxNumOfPlayers, game_13.MinNumOfPlayers, game_13.NumberOfPoints, game_13.NumberOfRounds, game_13.MaxRoundTime, game_13.Language, game_13.Categories);
		appManager.ListOfSinglePlayerGames.add(game_13);
		
		Game game_14 = new Game();
		game_14.Name = "Admin Game #14";
		game_14.GameId = 14;
		game_14.MinNumOfPlayers = 2;
		game_14.MaxNumOfPlayers = 10;
		game_14.NumberOfRounds = 6;
		game_14.NumberOfPoints = 0;
		game_14.MaxRoundTime = 180;
		game_14.Language = "English";
		game_14.Categories.add(appManager.ListOfCategories.get(6));
		game_14.Categories.add(appManager.ListOfCategories.get(21));
		game_14.Categories.add(appManager.ListOfCategories.get(9));
		game_14.Categories.add(appManager.ListOfCategories.get(24));
		game_14.Categories.add(appManager.ListOfCategories.get(10));
		game_14.Categories.add(appManager.ListOfCategories.get(8));
		
		mDbHelper.insertSinglePlayerGame(game_14.Name, game_14.MaxNumOfPlayers, game_14.MinNumOfPlayers, game_14.NumberOfPoints, game_14.NumberOfRounds, game_14.MaxRoundTime, game_14.Language, game_14.Categories);
		appManager.ListOfSinglePlayerGames.add(game_14);
		
		Game game_15 = new Game();
		game_15.Name = "Admin Game #15";
		game_15.GameId = 15;
		game_15.MinNumOfPlayers = 2;
		game_15.MaxNumOfPlayers = 10;
		game_15.NumberOfRounds = 5;
		game_15.NumberOfPoints = 0;
		game_15.MaxRoundTime = 420;
		game_15.Language = "English";
		game_15.Categories.add(appManager.ListOfCategories.get(3));
		game_15.Categories.add(appManager.ListOfCategories.get(10));
		game_15.Categories.add(appManager.ListOfCategories.get(8));
		game_15.Categories.add(appManager.ListOfCategories.get(16));
		game_15.Categories.add(appManager.ListOfCategories.get(7));
		game_15.Categories.add(appManager.ListOfCategories.get(12));
		game_15.Categories.add(appManager.ListOfCategories.get(5));
		
		mDbHelper.insertSinglePlayerGame(game_15.Name, game_15.MaxNumOfPlayers, game_15.MinNumOfPlayers, game_15.NumberOfPoints, game_15.NumberOfRounds, game_15.MaxRoundTime, game_15.Language, game_15.Categories);
		appManager.ListOfSinglePlayerGames.add(game_15);
		
		// The last seeded game; after it the shared list holds these 16 entries with GameId 1 to
		// 16.
		Game game_16 = new Game();
		game_16.Name = "Admin Game #16";
		game_16.GameId = 16;
		game_16.MinNumOfPlayers = 2;
		game_16.MaxNumOfPlayers = 7;
		game_16.NumberOfRounds = 5;
		game_16.NumberOfPoints = 0;
		game_16.MaxRoundTime = 150;
		game_16.Language = "English";
		game_16.Categories.add(appManager.ListOfCategories.get(3));
		game_16.Categories.add(appManager.ListOfCategories.get(6));
		game_16.Categories.add(appManager.ListOfCategories.get(12));
		game_16.Categories.add(appManager.ListOfCategories.get(1));
		game_16.Categories.add(appManager.ListOfCategories.get(22));
		
		mDbHelper.insertSinglePlayerGame(game_16.Name, game_16.MaxNumOfPlayers, game_16.MinNumOfPlayers, game_16.NumberOfPoints, game_16.NumberOfRounds, game_16.MaxRoundTime, game_16.Language, game_16.Categories);
		appManager.ListOfSinglePlayerGames.add(game_16);
	}
}
