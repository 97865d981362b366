/*
 * Shows the games the current player has joined, held in appManager.ListOfActiveGames, and, for
 * the one picked, its players, its subjects or a panel of game details, switched by three radio
 * buttons. The SelectedGame field is the shared state: the players and subjects adapters read
 * their rows from it, and the games list highlights the row with the same GameId. The activity
 * registers itself as appManager's delegate, so server replies arrive through the On...Response
 * callbacks, which move to the UI thread and refresh the adapters. Requests go out as IQ packets
 * that wrap a Query whose inner text is a small XML fragment, sent through appManager.conn. A
 * "Past Players" dialog loads friends page by page and queues deletions locally until its OK
 * button sends them in one packet.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Friend;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The appManager field and the playSound, showActivityIndicator and hideActivityIndicator helpers
 * are inherited, as are the delegate callbacks overridden near the end of the class.
 */
public class MyGamesActivity extends BaseActivity {

	/**
	 * The activity itself; it is used as the Context for layout inflation in the adapters and for
	 * every dialog built here.
	 */
	Context mContext;
	SQLHandler mDbHelper;
	
	/**
	 * Stays null until ShowFriendsDialog first runs, and is replaced with a new adapter each time
	 * that dialog is built, so callbacks that touch it act on the latest dialog.
	 */
	FriendsAdapter adapterFriends;
	MyGamesAdapter adapterMyGames;
	PlayersAdapter adapterPlayers;
	CategoriesAdapter adapterCategories;
	/**
	 * Index into appManager.ListOfFriends of the friend last tapped in the friends dialog or
	 * long-pressed for the context menu; the delete confirmations remove the entry at this index.
	 */
	int friendIndex;
	/**
	 * Null means no game is selected: the players and subjects adapters then report zero rows and
	 * the unjoin button is hidden.
	 */
	Game SelectedGame;
	
	RadioButton rbPlayers;
	RadioButton rbSubjects;
	RadioButton rbInfo;
	/**
	 * A single Animation instance shared by every game row that shows the rocket icon, loaded once
	 * in onCreate.
	 */
	Animation blinkingAnimation;
	/**
	 * Shown only while a game is selected, because btnUnjoinClick reads SelectedGame.GameId.
	 */
	Button btnUnJoin;
    /**
     * Its background image follows the checked tab: game_l1 for players, game_l2 for subjects,
     * game_l3 for info.
     */
    LinearLayout mainLayout;
    
	ScrollView listOfInfoData;
	TextView txtGameNameInfo;
	TextView txtPublishedByInfo;
	TextView txtNumOfSubjectsInfo;
	TextView txtMinNumOfPlayersInfo;
	TextView txtMaxNumOfPlayersInfo;
	TextView txtGameEndsTextInfo;
	TextView txtGameEndsValueInfo;
	TextView txtMaxRoundTimeInfo;
	TextView txtLanguageInfo;
	LinearLayout pnlLanguageInfo;
    
    ListView listViewPlayers;
    ListView listViewCategories;
    ListView listViewMyGames;
    
	/**
	 * Registers this screen with the shared app manager, looks up every view once, and installs
	 * the list listeners; the players and subjects adapters are only created here and are attached
	 * in onResume or when a game is tapped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_games);
		
		// Setting activeActivity and appManagerDelegate to this activity makes later network
		// replies call the On...Response methods below.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;
		appManager.activeActivity = MyGamesActivity.this;
		
		mContext = this;
		mDbHelper = new SQLHandler(this);
		
		rbPlayers = (RadioButton) findViewById(R.id.btnMyGamesPlayers);
		rbSubjects = (RadioButton) findViewById(R.id.btnMyGamesSubjects);
		rbInfo = (RadioButton)  findViewById(R.id.btnMyGamesInfo);
		// Loaded once and reused by MyGamesAdapter for every row that needs it.
		blinkingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.blinking);
		btnUnJoin = (Button) findViewById(R.id.btnUnJoinGameMyGames);
		mainLayout =  (LinearLayout) findViewById(R.id.mainLayoutMyGames);
		
		//INFO
		listOfInfoData = (ScrollView) findViewById(R.id.listInfoMyGames);
		txtGameNameInfo = (TextView) findViewById(R.id.lblGameNameInfoMyGames);
		txtPublishedByInfo = (TextView) findViewById(R.id.lblPublishedByInfoMyGames);
		txtNumOfSubjectsInfo = (TextView) findViewById(R.id.lblNumOfSubjectsInfoMyGames);
		txtMinNumOfPlayersInfo = (TextView) findViewById(R.id.lblMinNumPlayersInfoMyGames);
		txtMaxNumOfPlayersInfo = (TextView) findViewById(R.id.lblMaxNumPlayersInfoMyGames);
		txtGameEndsTextInfo = (TextView) findViewById(R.id.lblGameEndsTextInfoMyGames);
		txtGameEndsValueInfo = (TextView) findViewById(R.id.lblGameEndsValueInfoMyGames);
		txtMaxRoundTimeInfo = (TextView) findViewById(R.id.lblMaxRoundTimeInfoMyGames);
		txtLanguageInfo = (TextView) findViewById(R.id.lblLanguageInfoMyGames);
		pnlLanguageInfo = (LinearLayout) findViewById(R.id.pnlLanguageInfo);
		//*****************************************************************
		
		listViewPlayers = (ListView) findViewById(R.id.listOfPlayersMyGames);
		// Not attached to its ListView yet; onResume and the game tap set it after SelectedGame
		// has been decided.
		adapterPlayers = new PlayersAdapter(this);
		
		listViewCategories = (ListView) findViewById(R.id.listOfSubjectsMyGames);
		adapterCategories = new CategoriesAdapter(this);
		
		listViewMyGames = (ListView) findViewById(R.id.listMyGames);
		// The adapter keeps the same ArrayList object as appManager.ListOfActiveGames, so games
		// added or removed there appear after notifyDataSetChanged without passing a new list.
		adapterMyGames = new MyGamesAdapter(this, appManager.ListOfActiveGames);
		listViewMyGames.setAdapter(adapterMyGames);
		
		// Long-pressing a subject shows its Description in an alert; returning false leaves the
		// long click unconsumed.
		listViewCategories.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// Position indexes SelectedGame.Categories directly because CategoriesAdapter maps
				// its rows one-to-one onto that list.
				Category category = SelectedGame.Categories.get(position);
				appManager.showDialogAlert("More info...", category.Description);
				return false;
			}
		});
		
		// Long-pressing a player opens ProfileViewActivity with the player id passed as a string
		// extra "playerId" and the name as "un"; returning true consumes the click.
		listViewPlayers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				Player player = SelectedGame.ListOfPlayers.get(position); 
				Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
				profileIntent.putExtra("playerId", String.valueOf(player.PlayerId));
				profileIntent.putExtra("un", player.Username);
	            startActivity(profileIntent);
	          	overridePendingTransition(R.anim.slide_in_up, 0);
	          	
				return true;
			}
		});
		
		// Tapping a game makes it the selection, shows the pane that matches the checked radio
		// button, and fills the info labels so the Info tab is already current.
		listViewMyGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				
				// Every tap sound in this class is gated by the playSound setting being exactly 1.
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				Game game = adapterMyGames.getItem(position);
				
				SelectedGame = new Game();
				SelectedGame = game;
				
				// A game is now selected, so unjoining becomes possible.
				btnUnJoin.setVisibility(View.VISIBLE);
				
				// Players is checked first, then Subjects; any other state falls through to the
				// Info pane.
				if(rbPlayers.isChecked()){
					listViewPlayers.setVisibility(View.VISIBLE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.GONE);
				}
				else if (rbSubjects.isChecked()){
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.VISIBLE);
					listOfInfoData.setVisibility(View.GONE);
				}
				else{
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.VISIBLE);
				}
				
				txtGameNameInfo.setText(SelectedGame.Name);
				
				// The publisher label takes the username of the player whose id equals CreatorId,
				// and if several match the last one wins; with no players at all it reads
				// "Server".
				if (SelectedGame.ListOfPlayers.size() > 0){
					for (Player p : SelectedGame.ListOfPlayers) {
						if (p.PlayerId == SelectedGame.CreatorId){
							txtPublishedByInfo.setText(p.Username);
						}
					}
				}
				else{
					txtPublishedByInfo.setText("Server");
				}
				txtNumOfSubjectsInfo.setText(String.valueOf(SelectedGame.Categories.size()));
				txtMinNumOfPlayersInfo.setText(String.valueOf(SelectedGame.MinNumOfPlayers));
				txtMaxNumOfPlayersInfo.setText(String.valueOf(SelectedGame.MaxNumOfPlayers));
				
				// A game ends either after a round count or at a point target: a positive
				// NumberOfRounds selects the rounds wording, otherwise NumberOfPoints is shown.
				if (SelectedGame.NumberOfRounds > 0) {
					txtGameEndsTextInfo.setText("Number of rounds: ");
					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfRounds));
				} else {
					txtGameEndsTextInfo.setText("Number of points: ");
					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfPoints));
				}
				
				// MaxRoundTime is split as seconds into minutes and remainder, e.g. 150 gives 2
				// and 30, shown as "2min 30s".
				int min = SelectedGame.MaxRoundTime / 60;
				int sec = SelectedGame.MaxRoundTime % 60;

				txtMaxRoundTimeInfo.setText(min + "min " + sec + "s");
				txtLanguageInfo.setText(SelectedGame.Language);
				
				// The language row is hidden for the exact string "English" and shown for any
				// other value.
				if (SelectedGame.Language.equals("English")){
					pnlLanguageInfo.setVisibility(View.GONE);
				}
				else{
					pnlLanguageInfo.setVisibility(View.VISIBLE);
				}
				
				// Notifying and then setting the adapter again makes both panes rebuild from the
				// newly assigned SelectedGame.
				adapterPlayers.notifyDataSetChanged();
				listViewPlayers.setAdapter(adapterPlayers);
				
				adapterCategories.notifyDataSetChanged();
				listViewCategories.setAdapter(adapterCategories);
				
				// Redraws the games list so the yellow highlight moves to the tapped game.
				adapterMyGames.notifyDataSetChanged();
				
			}
		});
	}
	
	/**
	 * Runs on every return to the foreground: re-registers as delegate, picks a default game and
	 * resets the view to the Players tab.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mContext = this;
		
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = MyGamesActivity.this;
		
		// Defaults the selection to the last game in the list, e.g. with three joined games the
		// one at index 2; with none the unjoin button is hidden.
		if (appManager.ListOfActiveGames.size() > 0){
			SelectedGame = appManager.ListOfActiveGames.get(appManager.ListOfActiveGames.size() - 1);
		}
		else{
			SelectedGame = null;
			
			btnUnJoin.setVisibility(View.GONE);
		}
		
		if (SelectedGame != null){
			btnUnJoin.setVisibility(View.VISIBLE);
		} 
		
		// The Players pane is shown even when SelectedGame is null; its adapter then reports zero
		// rows, so the pane is empty.
		listViewPlayers.setVisibility(View.VISIBLE);
		listViewCategories.setVisibility(View.GONE);
		listOfInfoData.setVisibility(View.GONE);
		
		adapterMyGames.notifyDataSetChanged();
		adapterCategories.notifyDataSetChanged();
		adapterPlayers.notifyDataSetChanged();
		
		listViewMyGames.setAdapter(adapterMyGames);
		listViewPlayers.setAdapter(adapterPlayers);
		listViewCategories.setAdapter(adapterCategories);
		// Background and radio button are reset together so the tab and its image stay matched
		// after resuming.
		mainLayout.setBackgroundResource(R.drawable.game_l1);
		RadioButton rb = (RadioButton)findViewById(R.id.btnMyGamesPlayers);
		rb.setChecked(true);
		
		// Clears any loading indicator still showing when the screen comes back.
		hideActivityIndicator();
	}
	
	/**
	 * Builds a friend menu with View profile, Delete and Cancel items; it reads
	 * appManager.ListOfFriends by the row position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		// A menuInfo of any other type means no list row is behind the menu, so no items are
		// added.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// Stored in the field so the item listeners, which run later, know which friend was
		// chosen.
		friendIndex = info.position;

		final Friend fr = appManager.ListOfFriends.get(friendIndex);
		
		menu.setHeaderTitle(fr.Username);
		// Items use ids 123, 124 and 125; Cancel has no listener of its own, so choosing it only
		// closes the menu.
		MenuItem profile = menu.add(0, 123, 0, "View profile");
		MenuItem delete = menu.add(0, 124, 1, "Delete");
		menu.add(0, 125, 1, "Cancel");
		
		profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Swipe, mContext);
				
	            Friend friend = appManager.ListOfFriends.get(friendIndex);
				Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
				profileIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
				profileIntent.putExtra("un", friend.Username);
	            startActivity(profileIntent);
	          	overridePendingTransition(R.anim.slide_in_up, 0);
	          	
				return true;
			}
		});
		
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// Deletion asks for confirmation first; Yes only queues the friend and removes it
				// from the local list, and the server request is sent later from the friends
				// dialog's OK button.
				final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
				dialog.setContentView(R.layout.new_dialog);
				dialog.setCanceledOnTouchOutside(false);
				
				Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				btnOk.setText("Yes");
				Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setText("No");
				
				TextView tvDialogHeader = (TextView)dialog.findViewById(R.id.dialog_header); 
				tvDialogHeader.setText("Delete Friend");
				TextView tvDialogText = (TextView)dialog.findViewById(R.id.dialog_message); 
				tvDialogText.setText("Are you sure?");
				
				btnOk.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	try{
	                		appManager.ListOfFriendsToRemove.add(fr);
	                		// Removal is by index, so friendIndex must still point at the same
	                		// friend as when the menu opened.
	                		appManager.ListOfFriends.remove(friendIndex);
	                		
	                		adapterFriends.notifyDataSetChanged();
	                		
	                	}catch(Exception ex){
	                		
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
				
				return true;
			}
		});
	}

	//HANDLE BACK BUTTON
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Handle the back button
		    if(keyCode == KeyEvent.KEYCODE_BACK) {
		    	// Back always returns to StartActivity, clears appManager.NewGame and finishes
		    	// this screen; returning true stops the default back handling.
		    	if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				Intent startIntent = new Intent(MyGamesActivity.this, StartActivity.class);
				appManager.NewGame = null;
				// With CLEAR_TOP, an existing StartActivity in the task is brought forward and the
				// activities above it are closed.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
		    	finish();
		    	return true;
		    } else {
		        return super.onKeyDown(keyCode, event);
		    }
		}
		//**************************************************************************

	public void btnBack_Click(View view){
		// Same steps as the back key so both routes leave the screen in the same way.
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		Intent startIntent = new Intent(MyGamesActivity.this, StartActivity.class);
		appManager.NewGame = null;
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
	}
	
	/**
	 * Opens the bundled games help page from the app's assets through appManager.
	 */
	public void btnHelp_Click(View view){
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		appManager.showHelp("Games", "file:///android_asset/help_games.html", false);
	}
	
	/**
	 * With no friends cached it sends a request for the first page and shows a spinner;
	 * OnGetFriendsResponse then opens the dialog because friendsPage is 0. Otherwise the dialog
	 * opens at once.
	 */
	public void btnFriends_Click(View view){
		if (appManager.ListOfFriends.size() == 0){
			appManager.showActivityIndicator(mContext, "");
			
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_GET_FRIENDS);
			// The offset is the current list size, which is 0 in this branch, so the fragment is
			// <page p="0"></page>.
			String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size()) + "\"></page>";
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			
			appManager.friendsPage = 0;
		}
		else
			ShowFriendsDialog();
			
	}
	
	/**
	 * Opens the purchase screen on top of this one without finishing it.
	 */
	public void btnCoins_Click(View view) {
		Intent purchaseIntent = new Intent(MyGamesActivity.this, PurchaseActivity.class);
        startActivity(purchaseIntent);
	}
	
	/**
	 * Sends an NS_UNJOIN_GAME set request and, without waiting for the reply, removes the game and
	 * the current player locally and clears the selection; SelectedGame must be non-null.
	 */
	public void btnUnjoinClick(View view) {
		
		if (appManager.playSound == 1)
			playSound(appManager.soundId_ReceiveMessage, mContext);
		
		appManager.appManagerDelegate = this;
		IQ iq = new IQ(null, null, "set");
		Query query = new Query(Query.NS_UNJOIN_GAME);
		
		// For player 7 and game 42 the fragment becomes <unjoin PId="7" GId="42"></unjoin>.
		String xml = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
		xml = xml.concat("GId=\"".concat(String.valueOf(SelectedGame.GameId)).concat("\"></unjoin>"));
		
		query.AddInnerText(xml);
		iq.AddInnerPacket(query);
		
		appManager.conn.sendNetworkPacket(iq);
		
		Game activeG = null;
		// The active game is matched by GameId rather than by reference, then removed from the
		// shared list.
		for (Game g : appManager.ListOfActiveGames) {
			if (g.GameId == SelectedGame.GameId){
				activeG = g;
				break;
			}
		}
		if (activeG != null)
			appManager.ListOfActiveGames.remove(activeG);
		
		Player currP = null;
		// The current player is also removed from the game's own player list, so that Game object
		// no longer shows them as joined.
		for (Player pl : SelectedGame.ListOfPlayers) {
			if (pl.PlayerId == appManager.player.PlayerId){
				currP = pl;
				break;
			}
		}
		
		if (currP != null)
			SelectedGame.ListOfPlayers.remove(currP);
		
		SelectedGame.ListOfPlayers.size();
		
		// With no selection the players and subjects adapters report zero rows.
		SelectedGame = null;
		
		adapterMyGames.notifyDataSetChanged();
		
		if (listViewPlayers.getVisibility() == View.VISIBLE)
			listViewPlayers.setVisibility(View.GONE);
		if (listViewCategories.getVisibility() == View.VISIBLE)
			listViewCategories.setVisibility(View.GONE);
		if (listOfInfoData.getVisibility() == View.VISIBLE)
			listOfInfoData.setVisibility(View.GONE);
		btnUnJoin.setVisibility(View.GONE);
		mainLayout.setBackgroundResource(R.drawable.game_l1);
		RadioButton rb = (RadioButton)findViewById(R.id.btnMyGamesPlayers);
		rb.setChecked(true);
	}
	
	/**
	 * Called by the three tab radio buttons: each checked tab swaps the visible pane when a game
	 * is selected and always sets that tab's background image.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        // Players tab uses background game_l1.
	        case R.id.btnMyGamesPlayers:
	            if (checked) {
	                // Show players info
	                if (SelectedGame != null){
	                	listViewPlayers.setVisibility(View.VISIBLE);
	    				listViewCategories.setVisibility(View.GONE);
	    				listOfInfoData.setVisibility(View.GONE);
	                }
	                
	                mainLayout.setBackgroundResource(R.drawable.game_l1);
	            }
	            break;
	        // Subjects tab uses background game_l2.
	        case R.id.btnMyGamesSubjects:
	            if (checked) {
	                // Show categories list
	            	if (SelectedGame != null){
	                	listViewPlayers.setVisibility(View.GONE);
	    				listViewCategories.setVisibility(View.VISIBLE);
	    				listOfInfoData.setVisibility(View.GONE);
	                }
	            	mainLayout.setBackgroundResource(R.drawable.game_l2);
	            }
	            break;
	        // Info tab uses background game_l3 and refills every info label first, using the same
	        // rules as the game tap in onCreate.
	        case R.id.btnMyGamesInfo:
	            if (checked) {
	                // Show game info
	            	if (SelectedGame != null){
	            		txtGameNameInfo.setText(SelectedGame.Name);
	    				
	    				if (SelectedGame.ListOfPlayers.size() > 0){
	    					for (Player p : SelectedGame.ListOfPlayers) {
	    						if (p.PlayerId == SelectedGame.CreatorId){
	    							txtPublishedByInfo.setText(p.Username);
	    						}
	    					}
	    				}
	    				else{
	    					txtPublishedByInfo.setText("Server");
	    				}
	    				txtNumOfSubjectsInfo.setText(String.valueOf(SelectedGame.Categories.size()));
	    				txtMinNumOfPlayersInfo.setText(String.valueOf(SelectedGame.MinNumOfPlayers));
	    				txtMaxNumOfPlayersInfo.setText(String.valueOf(SelectedGame.MaxNumOfPlayers));
	    				
	    				if (SelectedGame.NumberOfRounds > 0) {
	    					txtGameEndsTextInfo.setText("Number of rounds: ");
	    					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfRounds));
	    				} else {
	    					txtGameEndsTextInfo.setText("Number of points: ");
	    					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfPoints));
	    				}
	    				
	    				int min = SelectedGame.MaxRoundTime / 60;
	    				int sec = SelectedGame.MaxRoundTime % 60;

	    				txtMaxRoundTimeInfo.setText(min + "min " + sec + "s");
	    				txtLanguageInfo.setText(SelectedGame.Language);
	    				
	    				if (SelectedGame.Language.equals("English")){
	    					pnlLanguageInfo.setVisibility(View.GONE);
	    				}
	    				else{
	    					pnlLanguageInfo.setVisibility(View.VISIBLE);
	    				}
	            		
	    				listViewPlayers.setVisibility(View.GONE);
	    				listViewCategories.setVisibility(View.GONE);
	    				listOfInfoData.setVisibility(View.VISIBLE);
	                }
	            	mainLayout.setBackgroundResource(R.drawable.game_l3);
	            }
	            break;
	    }
	}
	
	/**
	 * Builds a new friends dialog on each call, backed by a fresh FriendsAdapter over
	 * appManager.ListOfFriends; the list dialog is reopened after a delete or a cancel in the
	 * follow-up dialogs.
	 */
	public void ShowFriendsDialog() {
    	
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// The online-status request is sent before the dialog is built; its reply arrives in
		// OnCheckFriendStatus, which refreshes adapterFriends.
		checkIfFriendIsOnline();
		
		final Dialog dialogFriends = new Dialog(this, R.style.CustomDialogTheme);
		
		dialogFriends.setContentView(R.layout.friends_layout);

		adapterFriends = new FriendsAdapter(mContext);
		ListView lstFriends = (ListView) dialogFriends.findViewById(R.id.lstFriends);
		
		// Tapping a friend closes the list and opens a Profile, Delete and Cancel dialog for that
		// friend.
		lstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				friendIndex = position;
				
	            // The Friend object is captured here so the profile and delete actions use the
	            // tapped friend even if friendIndex changes later.
	            final Friend friend = appManager.ListOfFriends.get(position);
				dialogFriends.dismiss();
				
				final Dialog dialogPromptSearch = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogPromptSearch.setContentView(R.layout.friend_actions_dialog);
				
				Button btnProfile = (Button) dialogPromptSearch.findViewById(R.id.btnProfile);
	            Button btnDelete = (Button) dialogPromptSearch.findViewById(R.id.btnDelete);
	            Button btnCancel = (Button) dialogPromptSearch.findViewById(R.id.btnCancel);
	            
	            btnProfile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPromptSearch.dismiss();
						
						if (appManager.playSound == 1)
							playSound(appManager.soundId_Swipe, mContext);
						
						Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
						profileIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
						profileIntent.putExtra("un", friend.Username);
			            startActivity(profileIntent);
			          	overridePendingTransition(R.anim.slide_in_up, 0);
					}
				});
	            
	            // Delete asks for confirmation; on Yes the friend is queued for server deletion
	            // and removed locally, then the list dialog is shown again.
	            btnDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPromptSearch.dismiss();
						
						final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
						dialog.setContentView(R.layout.new_dialog);
						dialog.setCanceledOnTouchOutside(false);
						
						Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
						btnOk.setText("Yes");
						Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
						btnCancel.setText("No");
						
						TextView tvDialogHeader = (TextView)dialog.findViewById(R.id.dialog_header); 
						tvDialogHeader.setText("Delete Friend");
						TextView tvDialogText = (TextView)dialog.findViewById(R.id.dialog_message); 
						tvDialogText.setText("Are you sure?");
						
						btnOk.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			                	try{
			                		appManager.ListOfFriendsToRemove.add(friend);
			                		// Removal uses the index stored when the friend was tapped.
			                		appManager.ListOfFriends.remove(friendIndex);
			                		
			                		adapterFriends.notifyDataSetChanged();
			                		
			                	}catch(Exception ex){
			                		
			                	}
			                	
			                	dialog.dismiss();
			                	// Reopens the same dialog instance, whose adapter was just
			                	// notified of the removal.
			                	dialogFriends.show();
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
				});
	            
	            btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPromptSearch.dismiss();
						dialogFriends.show();
					}
				});
	            
	            
				
				dialogPromptSearch.show();
				
			}
		});
		
		lstFriends.setAdapter(adapterFriends);
		
		TextView tvFriendsDialogHeader = (TextView) dialogFriends.findViewById(R.id.friends_dialog_header); 
		// The dialog header reads "Past Players" regardless of the layout's default text.
		tvFriendsDialogHeader.setText("Past Players");
		
		final Button btnMore = (Button) dialogFriends.findViewById(R.id.btnFriendsMore);
		
		// More is hidden while the friends list is empty.
		if (appManager.ListOfFriends.size() == 0)
			btnMore.setVisibility(View.GONE);
		
		// More asks for the next page starting after every friend already loaded, counting those
		// queued for removal whose deletion has not been sent yet; 8 shown plus 2 queued gives
		// <page p="10"></page>.
		btnMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// next page
				IQ iq = new IQ("", "", "get");
				Query query = new Query(Query.NS_GET_FRIENDS);
				String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size() + appManager.ListOfFriendsToRemove.size()) + "\"></page>";
				query.AddInnerText(xml);
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				
				// A friendsPage of 1 makes OnGetFriendsResponse refresh this open dialog instead
				// of opening a new one.
				appManager.friendsPage = 1;
				showActivityIndicator(mContext, "");
				
				
			}
		});
		
		// OK sends all queued deletions in one set request, empties the queue, and closes the
		// dialog.
		final Button btnOk = (Button) dialogFriends.findViewById(R.id.btnFriendConfirmDialog);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (appManager.ListOfFriendsToRemove.size() > 0) {
					IQ iq = new IQ("", "", "set");
					Query query = new Query(Query.NS_SET_DELETE_FRIEND);
					String xml = "<friends>";
					
					for (Friend fr : appManager.ListOfFriendsToRemove) {
						String frXML = "<friend pId=\"";
						
						// Each entry pairs the current player with the friend, e.g. <friend
						// pId="7" fId="15"></friend>, all inside one <friends> element.
						frXML = frXML.concat(String.valueOf(appManager.player.PlayerId)).concat("\" fId=\"");
						frXML = frXML.concat(String.valueOf(fr.PlayerId)).concat("\"></friend>") ;
						
						xml = xml.concat(frXML);
					}
					
					xml = xml.concat("</friends>");
					
					query.AddInnerText(xml);
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
					appManager.ListOfFriendsToRemove.clear();
				}
				
				// Integer division by 4, e.g. 10 friends gives 2 and 3 friends gives 0.
				appManager.friendsPage = appManager.ListOfFriends.size()/4;
				
				dialogFriends.dismiss();
			}
		});
		
		Button btnHelpFriends = (Button) dialogFriends.findViewById(R.id.btnFriendsHelp);
		btnHelpFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				appManager.showHelp("Past Players Help", "file:///android_asset/help_friends.html", false);
			}
		});
		
		dialogFriends.show();
	}
	
	/**
	 * Sends one get request listing every friend's username; nothing is sent while the list is
	 * empty.
	 */
	public void checkIfFriendIsOnline(){
		if (appManager.ListOfFriends.size() > 0) {
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_CHECK_FRIEND_ONLINE);
			String xml = "<friends PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
			
			// Usernames are HTML-encoded so quotes or ampersands in a name stay inside the un
			// attribute.
			for (Friend fr : appManager.ListOfFriends) 
				xml = xml.concat("<fr un=\"").concat(TextUtils.htmlEncode(fr.Username)).concat("\"></fr>");
			
			xml = xml.concat("</friends>");
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			
		}
	}
	
	//**************************** DELGATE ***************************************************************
	@Override
	public void OnGetPlayerProfileResponse(Element response) {}

	/**
	 * Each delegate callback wraps its work in runOnUiThread because adapters and views may only
	 * be changed on the main thread.
	 */
	@Override
	public void OnNewPlayerJoinedResponse() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_GameEnds, mContext);
				
				adapterMyGames.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}

		});
		}

	/**
	 * After a join the selection falls back to the last active game and the Players pane is shown,
	 * the same defaults as onResume.
	 */
	@Override
	public void OnJoinGameResponse() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_GameEnds, mContext);
				
				if (appManager.ListOfActiveGames.size() > 0){
					SelectedGame = appManager.ListOfActiveGames.get(appManager.ListOfActiveGames.size() - 1);
				}
				else{
					SelectedGame = null;
					
					btnUnJoin.setVisibility(View.GONE);
				}
				
				if (SelectedGame != null){
					btnUnJoin.setVisibility(View.VISIBLE);
				} 
				
				listViewPlayers.setVisibility(View.VISIBLE);
				listViewCategories.setVisibility(View.GONE);
				listOfInfoData.setVisibility(View.GONE);
				
				adapterMyGames.notifyDataSetChanged();
				adapterCategories.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}

		});
	}

	/**
	 * The server reply to an unjoin clears the selection and hides all three panes and the unjoin
	 * button.
	 */
	@Override
	public void OnUnJoinGameResponse() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (appManager.playSound == 1)
					playSound(appManager.soundId_ReceiveMessage, mContext);
				
				SelectedGame = null;
				
				btnUnJoin.setVisibility(View.GONE);
				
				listViewPlayers.setVisibility(View.GONE);
				listViewCategories.setVisibility(View.GONE);
				listOfInfoData.setVisibility(View.GONE);
				
				adapterMyGames.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}

		});
	}
	
	/**
	 * Only redraws the lists so creator labels and status icons reflect the updated creator.
	 */
	@Override
	public void OnSetCreator() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				adapterMyGames.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Redraws online status icons in the friends dialog; it uses adapterFriends, which
	 * ShowFriendsDialog creates.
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
	 * The passed list is not read; the adapters redraw from appManager.ListOfActiveGames and
	 * SelectedGame.
	 */
	@Override
	public void OnGetGamesResponse(ArrayList<Game> listOfGames) {
		runOnUiThread(new Runnable() {
			public void run() {
				adapterMyGames.notifyDataSetChanged();
				adapterCategories.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}

		});
		
	}
	
	@Override
	public void OnGetFriendsResponse() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Page 0 means the first load started by btnFriends_Click, so the dialog is
				// opened; later pages only refresh the adapter of the open dialog.
				if (appManager.friendsPage == 0)
					ShowFriendsDialog();
				if (adapterFriends != null)
					adapterFriends.notifyDataSetChanged();
				hideActivityIndicator();
			}

		});
		
	}

	//**************************** MY GAMES ***************************************************************
	
	public class MyGamesAdapter extends BaseAdapter {
		
		private Context mContext;
		/**
		 * Replaced by the constructor with the caller's list, so the adapter reads the shared list
		 * directly.
		 */
		private ArrayList<Game> listOfGames = new ArrayList<Game>(); 
		
		public MyGamesAdapter(Context c, ArrayList<Game> list) {
			mContext = c;
			listOfGames = list;
		}

		public int getCount() {
			return listOfGames.size();
		}

		public Game getItem(int position) {
			return listOfGames.get(position);
		}

		/**
		 * Every row reports id 0, so the listeners above rely on the position argument instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

	     /**
	      * Reuses a recycled row when one is given, otherwise inflates game_item, and then sets
	      * every field so no value carries over from the row's previous game.
	      */
	     public View getView(int position, View convertView, ViewGroup parent) {
	         View v = convertView;
	         
	         if (v == null) {
	             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = vi.inflate(R.layout.game_item, null);
	         }
	         
	             Game game = listOfGames.get(position);
	             if (game != null) {
	                 
	                 TextView txtGameName = (TextView) v.findViewById(R.id.lblAllGamesName);
	                 String name = game.Name;
	                 
	                 // The creator's name is appended when a joined player's id matches CreatorId,
	                 // e.g. "Quiz - by player1".
	                 for (Player p: game.ListOfPlayers) {
	                	
	    				if (p.PlayerId == game.CreatorId){
	    					name = name + " - by " + p.Username;
	    				}
	                 }
	                 txtGameName.setText(name);
	                 
	                 TextView txtNumOfSubjects = (TextView) v.findViewById(R.id.lblAllGamesNumOfSubjects);
	                 txtNumOfSubjects.setText(String.valueOf(game.Categories.size()));
	                 
	                 TextView txtGamEnds =(TextView) v.findViewById(R.id.lblAllGamesRounds);
	                 TextView txtGamEndsText = (TextView) v.findViewById(R.id.lblAllGamesGameEndsText);
	                 
	                 if (game.NumberOfRounds > 0) {
						txtGamEndsText.setText("Rounds: ");
						txtGamEnds.setText(String.valueOf(game.NumberOfRounds));
					} else {
						txtGamEndsText.setText("Points: ");
						txtGamEnds.setText(String.valueOf(game.NumberOfPoints));
					}
	                 
	                 TextView txtPlayersJoined = (TextView)v.findViewById(R.id.lblAllGamesJoined);
	                 txtPlayersJoined.setText(String.valueOf(game.ListOfPlayers.size()));
	                 
	                 TextView txtPlayersNeeded = (TextView) v.findViewById(R.id.lblAllGamesNeeded);
	                 // Players still needed is the minimum minus those joined: minimum 4 with 2
	                 // joined shows 2; with 5 joined it would be -1, which is reset to 0 below.
	                 txtPlayersNeeded.setText(String.valueOf(game.MinNumOfPlayers - game.ListOfPlayers.size()));
	                 
	                 // Icon and animation are cleared first because recycled rows may still carry
	                 // the previous game's status.
	                 ImageView imgStatus = (ImageView) v.findViewById(R.id.imgGameStatus);
	                 imgStatus.setImageDrawable(null);
	                 imgStatus.setAnimation(null);
	                 
	                 // Status icons are checked in order and each later match overwrites the
	                 // earlier one: private, joined, first round, published by this player, then
	                 // the rocket.
	                 if (game.IsPrivate == 1)
	                	 imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.private_status));
	                 
	                 for (Player player : game.ListOfPlayers) {
	                	 
	                	 if (player.PlayerId ==  appManager.player.PlayerId) {
	                		 imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.joined_status));
	                		 break;
	                	 }
	                 }
	                 
	                 if (game.RoundId == 1)
	                	 imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.first_round_status));
	                 
	                 if (game.PublisherId == appManager.player.PlayerId)
	                	 imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.published_status));
	                 
	                 // The rocket icon blinks only when exactly one more player is needed; at zero
	                 // or fewer the needed count is shown as 0.
	                 int num = game.MinNumOfPlayers - game.ListOfPlayers.size();
	                 
	                 if (num > 0) {
	                	 if (num == 1) {
	                		 imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.rocket_icon));
	                		 imgStatus.setAnimation(blinkingAnimation);
	                		 blinkingAnimation.start();
	                	 }
	                 }
	                 else{
	                	 txtPlayersNeeded.setText(String.valueOf(0));
	                 }
	                 
	                 // The selected game's row is painted yellow; all other rows are set back to
	                 // transparent so recycled rows lose a stale highlight.
	                 if (SelectedGame != null && SelectedGame.GameId == game.GameId){
	                	 v.setBackgroundColor(getResources().getColor(R.color.yellow));
	                 }
	                 else{
	                	 v.setBackgroundColor(getResources().getColor(R.color.transparent));
	                 }
	             }
	             
	         return v;
	     }
	}	
	
	// **************************** PLAYERS ***************************************************************
	
	public class PlayersAdapter extends BaseAdapter {
		private Context mContext;
		
		public PlayersAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// Zero rows while no game is selected, so getView is only asked for rows of a selected
			// game.
			return SelectedGame != null ? SelectedGame.ListOfPlayers.size() : 0;
		}

		public Player getItem(int position) {
			return SelectedGame != null ? SelectedGame.ListOfPlayers.get(position) : null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Reuses or inflates item_player, then shows the player's name, a creator badge and a
		 * profile picture.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	         View v = convertView;
	         
	         if (v == null) {
	             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = vi.inflate(R.layout.item_player, null);
	         }
	         
	         if (SelectedGame != null){

	             Player player = SelectedGame.ListOfPlayers.get(position);

                 ImageView imgStatus =(ImageView) v.findViewById(R.id.imgPlayerStatus);
                 imgStatus.setImageDrawable(null);
                 
                 // Only the game's creator gets the gc_status badge; other rows keep the cleared
                 // icon.
                 if (player.PlayerId == SelectedGame.CreatorId) 
                     imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.gc_status));
                 
                 ImageView imgProfile = (ImageView) v.findViewById(R.id.imgPlayerProfile);
                 imgProfile.setImageBitmap(null);
                 
                 // A player with no Profile gets a blank picture; a Profile without an image gets
                 // the unknown placeholder, decoded from resources each time the row is drawn.
                 if (player.Profile != null) {
                	 if (player.Profile.ProfileImage != null)
                		 imgProfile.setImageBitmap(player.Profile.ProfileImage);
                	 else {
                		 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
	                	 imgProfile.setImageBitmap(bm);
                	 }
                 } 
                

                 TextView lblPlayerUsername =(TextView) v.findViewById(R.id.lblPlayerUsername);
                 lblPlayerUsername.setText(player.Username);
	         }
	         return v;
	     }
	}
	
	//**************************** FRIENDS ***************************************************************
	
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
		
		/**
		 * SimpleDateFormat is built without a Locale, which the lint warning suppressed here
		 * flags.
		 */
		@SuppressLint("SimpleDateFormat") 
		public View getView(int position, View convertView, ViewGroup parent) {
	         View v = convertView;
	         
	         if (v == null) {
	             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = vi.inflate(R.layout.item_friend, null);
	         }
	         
	         // Rows come straight from appManager.ListOfFriends, so removals there show after
	         // notifyDataSetChanged.
	         Friend friend = appManager.ListOfFriends.get(position);
	         
	         if (friend != null) {

                 TextView lblFriendUsername = (TextView) v.findViewById(R.id.lblFriendUsername);
                 lblFriendUsername.setText(friend.Username);
                 
                 // Friend.Date is parsed as month/day/year with hours, minutes, seconds and an
                 // AM/PM marker, then shown as a short month name, day and year.
                 SimpleDateFormat dateFor = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
                 SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
                 Date date = new Date();
                 
                 // If parsing fails the date keeps the value from new Date(), so the row shows the
                 // current day.
                 try {
                	 date = dateFor.parse(friend.Date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
                 
                 // Both formatters use the device's default time zone; the "(USA ET)" text is
                 // appended as a fixed label.
                 String dateString = formatter.format(date.getTime());
                 
                 TextView lblFriendPlayed = (TextView) v.findViewById(R.id.lblFriendDatePlayed);
                 lblFriendPlayed.setText("Last played: ".concat(dateString).concat("  (USA ET)"));
                 
                 ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
                 
                 Drawable active = getResources().getDrawable(R.drawable.online);
                 Drawable inactive = getResources().getDrawable(R.drawable.offline1);
                 
                 // IsOnline equal to 1 shows the online icon; any other value shows the offline
                 // one.
                 if (friend.IsOnline == 1)
                	 imgStatus.setImageDrawable(active);
                 else
                	 imgStatus.setImageDrawable(inactive);
	         }
	         
	         return v;
	     }
	}
	
	//**************************** SUBJECTS ***************************************************************
	
	public class CategoriesAdapter extends BaseAdapter {
		private Context mContext;
		
		public CategoriesAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			
			// Zero rows while no game is selected.
			return SelectedGame != null ? SelectedGame.Categories.size() : 0;
		}

		public Category getItem(int position) {
			
			return SelectedGame != null ? SelectedGame.Categories.get(position) : null;
		}

		public long getItemId(int position) {
			return 0;
		}

	     /**
	      * Builds a new TextView for every row rather than reusing convertView, and marks custom
	      * subjects by appending "**".
	      */
	     public View getView(int position, View convertView, ViewGroup parent) {

	         if (SelectedGame != null){
	        	 
	        	 Category cat = SelectedGame.Categories.get(position);
	        	 
	        		TextView item = new TextView(mContext);
	        		
	        		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	        		// setPadding takes pixels, so the 4 here is 4 px above and below, not
	        		// density-scaled.
	        		item.setPadding(0, 4, 0, 4);
	        		
	        		// custom categories are marked with "**"
	        		if (cat.IsCustom == 0) 
	        			item.setText(cat.CategoryName);
	        		else
	        			item.setText(cat.CategoryName.concat("**"));
	        		return item;
	        	 
	         }
	             
	         // Reached only when SelectedGame is null, and getCount then reports zero rows.
	         return null;
	     }
	}	
}
