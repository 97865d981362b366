/*
 * Lists the games held by the shared app manager, shows details for the tapped one, and lets the
 * player join or leave it, search games, and manage past players. The activity registers itself as
 * the manager's delegate and active activity, so network replies come back through the On…
 * callbacks, which hop onto the UI thread to refresh adapters. SelectedGame, filteredGames and the
 * search and round-time fields are shared state, read by the inner adapters and the dialogs.
 * Requests are built as XML strings, wrapped in a Query inside an IQ and sent over
 * appManager.conn.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Friend;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.networking.AppManager;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AllGamesActivity extends BaseActivity {

	Context mContext;
	SQLHandler mDbHelper;
		
	TextView lblLanguage;
	AllGamesAdapter adapterAllGames;
	ListView listViewAllGames;
	EditText txtMinMRTMin, txtMaxMRTMin, txtMinMRTSec, txtMaxMRTSec;
	TextWatcher txtMinMRTMinWatcher, txtMaxMRTMinWatcher;
	EditText txtPrivateEmail;
	/**
	 * Round-time search bounds in seconds. onCreate starts them at 5 and 1200 (20 min 0 s). The
	 * dialog watchers keep 5 ≤ minMRT ≤ maxMRT ≤ 1200, but the Search button can set maxMRT to
	 * 3000 when a max field is empty.
	 */
	int maxMRT, minMRT;
	TextView txtShowingGames, txtSearchMinNumOfPlayers, txtSearchMinNumOfSubjects, txtSearchMaxNumOfSubjects;
	SeekBar seekSearchMinNumOfPlayers, seekSearchMinNumOfSubjects, seekSearchMaxNumOfSubjects;
	CheckBox chkPrivateGames;
	Button btnAvatars, btnJoin, btnUnJoin;
	/**
	 * Holds only games whose IsPrivate is 0. It is rebuilt from a game list in onCreate, onResume
	 * and both games responses. AllGamesAdapter reads it while showPrivateGames is false, and
	 * reads appManager.ListOfGames directly otherwise.
	 */
	ArrayList<Game> filteredGames;
	Animation blinkingAnimation;
	AlertDialog.Builder builder;
	
	/**
	 * When true, sendFilterGames sends its fixed default parameter set instead of the search
	 * fields. Only the Search button's successful path sets it to false; reload, onCreate and
	 * onResume set it back to true.
	 */
	Boolean isReloadLast = false;
	Dialog dialogPromptSearch, dialogFriends;
	String usernameFriend;
	FriendsAdapter adapterFriends;
	/**
	 * Position of the friend last picked in the context menu or the friends list; the delete
	 * handlers remove the entry at this index from ListOfFriends.
	 */
	int friendIndex;
		
	TextView txtGameNameInfo, txtPublishedByInfo, txtNumOfSubjectsInfo, txtGameEndsTextInfo, txtGameEndsValueInfo, txtMaxRoundTimeInfo;
	TextView txtMinNumOfPlayersInfo, txtMaxNumOfPlayersInfo, txtLanguageInfo;
	ScrollView listOfInfoData;
	ListView listViewCategories, listViewPlayers;
	LinearLayout mainLayout, pnlLanguageInfo;
	
	/**
	 * Chooses the source list for AllGamesAdapter; toggled by the private-games checkbox.
	 */
	Boolean showPrivateGames = false;
	RadioButton rbPlayers, rbSubjects, rbInfo;
	PlayersAdapter adapterPlayers;
	CategoriesAdapter adapterCategories;
	/**
	 * Starts false and becomes true in OnGetGameProfilesResponse, after which PlayersAdapter makes
	 * the profile image of each row visible.
	 */
	Boolean showAvatars;
	/**
	 * Points at an element of the displayed list, not at a copy. PlayersAdapter and
	 * CategoriesAdapter read from it, and AllGamesAdapter compares rows to it by identity to draw
	 * the highlight.
	 */
	Game SelectedGame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_all_games);
	    // The delegate and active-activity fields are cleared and then set to this instance, so
	    // network callbacks arrive in this activity's On… methods.
	    appManager = AppManagerSingleton.getAppManager();
	    appManager.activeActivity = null;
	    appManager.appManagerDelegate = null;
    	appManager.appManagerDelegate = this;
	    appManager.activeActivity = this;
	    mContext = this;
	    showAvatars = false;
	    if (appManager.playSound == 1)
    	   playSound(appManager.soundId_NewScreen, mContext); 
	        
	    //Set up database
	    mDbHelper = new SQLHandler(this);
	    // Initial search criteria: at least 2 players, 4 to 20 subjects, any end type, username
	    // and game id empty, language "No filter".
	    searchMinPlayers = 2;
	    searchMinSubjects = 4; searchMaxSubjects = 20;
	    searchGameEnds = 0;
	    searchGameStarted = 0;
	    searchUsername = "";
	    searchLanguage = "No filter";
	    searchGameId = 0;
	    minMRT = 5; maxMRT = 1200;
	    
	    // Must run after setContentView and before any view field is used; btnAvatars is used on
	    // the next line.
	    findControls();
	    
	    // The avatars button stays hidden until a game that has players is selected on the Players
	    // tab.
	    btnAvatars.setVisibility(View.GONE);
	    blinkingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.blinking);
	    isReloadLast = true;
	    builder = new AlertDialog.Builder(this);
	    //Show all Games
	    filteredGames = new ArrayList<Game>();
	    
	    //Filter games for privacy settings
	    for (Game game: appManager.ListOfGames)
	    {
	    	if (game.IsPrivate == 0)
	    		filteredGames.add(game);
	    }
	    
	    // A username passed as "un" pre-fills the username box in the search dialog, ahead of the
	    // last searched username.
	    usernameFriend = getIntent().getStringExtra("un");
	    
	    adapterPlayers = new PlayersAdapter(this);
	    adapterCategories = new CategoriesAdapter(this);
	    adapterAllGames = new AllGamesAdapter(this);
	    adapterAllGames.notifyDataSetChanged();
	    
	    listViewCategories.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// Subtracts 1 because the header view added below takes position 0 of the
				// categories list. Position 1 is Categories index 0. Returning false leaves the
				// long press unconsumed.
				Category category = SelectedGame.Categories.get(position-1);
				appManager.showDialogAlert("More info...", category.Description);
				
				return false;
			}
	    });
	    
	    listViewPlayers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								
				// The players list has no header, so here the position maps straight to
				// ListOfPlayers.
				if (appManager.playSound == 1)
	    		   playSound(appManager.soundId_Swipe, mContext);
									
				Player player = SelectedGame.ListOfPlayers.get(position);
				Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);
				profileIntent.putExtra("playerId", String.valueOf(player.PlayerId));
				profileIntent.putExtra("un", player.Username);
				startActivity(profileIntent);
				overridePendingTransition(R.anim.slide_in_up, 0);
				
				return true;
			}
	    });
	    
		TextView header = new TextView(this);
		header.setText("Tap & hold for more info");
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		header.setTypeface(null, Typeface.BOLD);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		header.setTextColor(Color.rgb(200, 0, 0));
		// The header is added with isSelectable false, before setAdapter is called on the same
		// list.
		listViewCategories.addHeaderView(header, null, false);
	    
	    listViewPlayers.setAdapter(adapterPlayers);
	    listViewCategories.setAdapter(adapterCategories);
	    listViewAllGames.setAdapter(adapterAllGames);
		listViewAllGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View item,
				        final int position, final long id) 
			{
				if (appManager.playSound == 1)
	    		   playSound(appManager.soundId_Tap, mContext);
				
				// getItem reads the same list the adapter is showing, so the tapped position maps
				// to the right game in either privacy mode.
				Game game = adapterAllGames.getItem(position);
				SelectedGame = new Game();
				// SelectedGame ends as the very object stored in the list, which makes the
				// identity check in AllGamesAdapter.getView highlight this row.
				SelectedGame = game;
				
				// The avatars button appears only when the game has players and the Players tab is
				// active.
				if (SelectedGame.ListOfPlayers.size() > 0 && rbPlayers.isChecked() == true){
					btnAvatars.setVisibility(View.VISIBLE);
				}
				else
					btnAvatars.setVisibility(View.GONE);
				
				// The player counts as joined when any player of the game has the same PlayerId as
				// the logged-in player.
				Boolean isJoined = false;
				for (Player pl : SelectedGame.ListOfPlayers)
				{
					if (pl.PlayerId == appManager.player.PlayerId){
						isJoined = true;
						break;
					}
				}
				
				if (isJoined == true)
				{
					btnJoin.setVisibility(View.GONE);
					btnUnJoin.setVisibility(View.VISIBLE);
				}
				else
				{
					// Join is offered only while the player has fewer than 5 active games. With 5
					// or more, and not joined here, both Join and Unjoin stay hidden.
					if (appManager.ListOfActiveGames.size() < 5){
					btnJoin.setVisibility(View.VISIBLE);
					btnUnJoin.setVisibility(View.GONE);
					}
					else{
						btnJoin.setVisibility(View.GONE);
						btnUnJoin.setVisibility(View.GONE);
					}
				}
				
				// Shows the one detail panel that matches the checked tab: players, subjects, or
				// the info scroll view.
				if (rbPlayers.isChecked() == true)
				{
					listViewPlayers.setVisibility(View.VISIBLE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.GONE);
				}
				else if (rbSubjects.isChecked() == true)
				{
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.VISIBLE);
					listOfInfoData.setVisibility(View.GONE);
				}
				else
				{
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.VISIBLE);
				}
				
				txtGameNameInfo.setText(SelectedGame.Name);
				
				// The publisher is the player whose id equals CreatorId; with no players the text
				// is "Server". If players exist but none matches, the previous game's text is left
				// in place.
				if (SelectedGame.ListOfPlayers.size() > 0){
					for (Player p : SelectedGame.ListOfPlayers){
						if (p.PlayerId == SelectedGame.CreatorId)
							txtPublishedByInfo.setText(p.Username);
					}
				}
				else
					txtPublishedByInfo.setText("Server");
					
				txtNumOfSubjectsInfo.setText(String.valueOf(SelectedGame.Categories.size()));
				txtMinNumOfPlayersInfo.setText(String.valueOf(SelectedGame.MinNumOfPlayers));
				txtMaxNumOfPlayersInfo.setText(String.valueOf(SelectedGame.MaxNumOfPlayers));
				
				if (SelectedGame.NumberOfRounds > 0){
					txtGameEndsTextInfo.setText("End - number of rounds: ");
					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfRounds));
				}
				else{
					txtGameEndsTextInfo.setText("End - number of points: ");
					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfPoints ));
				}
				
				// MaxRoundTime is in seconds. For example, 95 gives 95 / 60 = 1 and 95 % 60 = 35,
				// shown as "1min 35s".
				int min = SelectedGame.MaxRoundTime / 60;
				int sec = SelectedGame.MaxRoundTime % 60;
				txtMaxRoundTimeInfo.setText(min + "min " + sec + "s");			
				
				txtLanguageInfo.setText(SelectedGame.Language);
				// The language row is shown only for games not in English.
				if (SelectedGame.Language.equals("English"))
					pnlLanguageInfo.setVisibility(View.GONE);
				else
					pnlLanguageInfo.setVisibility(View.VISIBLE);
				
				// All three adapters are refreshed so the highlight moves to the new row and the
				// player and subject lists refill.
				adapterPlayers.notifyDataSetChanged();
				adapterCategories.notifyDataSetChanged();
				adapterAllGames.notifyDataSetChanged();
			 }
			});
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Registration is repeated on every resume so replies reach this instance again after
	    // another activity took the delegate role.
	    appManager = AppManagerSingleton.getAppManager();
	    appManager.appManagerDelegate = this;
	    appManager.activeActivity = this;
	    
	    mContext = this;
	    
	    adapterAllGames.notifyDataSetChanged();
	    adapterCategories.notifyDataSetChanged();
	    adapterPlayers.notifyDataSetChanged();
	    
		// Each resume resets to the Players tab with the game_l1 background, whatever tab was
		// active before.
		listViewPlayers.setVisibility(View.VISIBLE);
		listViewCategories.setVisibility(View.GONE);
		listOfInfoData.setVisibility(View.GONE);
		mainLayout.setBackgroundResource(R.drawable.game_l1);
		rbPlayers.setChecked(true);
		
	    isReloadLast = true;
	    
	    // Buttons are recomputed for the game still selected, using the same joined test and
	    // 5-game limit as a row tap; avatars depend only on whether players exist, since the tab
	    // was just reset to Players.
	    if (SelectedGame != null)
	    {
		    if (SelectedGame.ListOfPlayers.size() > 0)
		    	btnAvatars.setVisibility(View.VISIBLE);
		    else
		    	btnAvatars.setVisibility(View.GONE);
		    
		    Boolean isJoined = false;
			for (Player pl : SelectedGame.ListOfPlayers)
			{
				if (pl.PlayerId == appManager.player.PlayerId){
					isJoined = true;
					break;
				}
			}
			
			if (isJoined == true)
			{
				btnJoin.setVisibility(View.GONE);
				btnUnJoin.setVisibility(View.VISIBLE);
			}
			else
			{
				if (appManager.ListOfActiveGames.size() < 5){
				btnJoin.setVisibility(View.VISIBLE);
				btnUnJoin.setVisibility(View.GONE);
				}
				else{
					btnJoin.setVisibility(View.GONE);
					btnUnJoin.setVisibility(View.GONE);
				}
			}
	    }
	    else
	    {
	    	btnAvatars.setVisibility(View.GONE);
	    	btnJoin.setVisibility(View.GONE);
	    	btnUnJoin.setVisibility(View.GONE);
	    }
	    
	    // The list is cleared and refilled in place from ListOfGames, so filteredGames reflects
	    // any change to the shared list while the activity was paused.
	    if (filteredGames == null)
	    	filteredGames = new ArrayList<Game>();
	    
	    filteredGames.clear();
	    
	    //Filter games for privacy settings
	    for (Game game: appManager.ListOfGames)
	    {
	    	if (game.IsPrivate == 0)
	    		filteredGames.add(game);
	    }
	    
	    adapterAllGames.notifyDataSetChanged();
	}
	
	/**
	 * Binds every view field used by onCreate, the tap handler and the On… callbacks; the search
	 * dialog binds its own views separately.
	 */
	public void findControls()
	{
	    txtShowingGames = (TextView) findViewById(R.id.txtShowingGames);
	    chkPrivateGames = (CheckBox) findViewById(R.id.chkPrivateGames);
	    btnJoin = (Button) findViewById(R.id.btnJoinGame);
	    btnUnJoin = (Button) findViewById(R.id.btnUnJoinGame);
	    
	    mainLayout = (LinearLayout) findViewById(R.id.mainLayoutAllGames);
	    
	    listOfInfoData = (ScrollView) findViewById(R.id.listInfoAllGames);
	    txtGameNameInfo = (TextView) findViewById(R.id.lblGameNameInfo);
	    txtPublishedByInfo = (TextView) findViewById(R.id.lblPublishedByInfo);
	    txtNumOfSubjectsInfo = (TextView) findViewById(R.id.lblNumOfSubjectsInfo);
	    txtMinNumOfPlayersInfo = (TextView) findViewById(R.id.lblMinNumPlayersInfo);
	    txtMaxNumOfPlayersInfo = (TextView) findViewById(R.id.lblMaxNumPlayersInfo);
	    txtGameEndsTextInfo = (TextView) findViewById(R.id.lblGameEndsTextInfo);
	    txtGameEndsValueInfo = (TextView) findViewById(R.id.lblGameEndsValueInfo);
	    txtMaxRoundTimeInfo = (TextView) findViewById(R.id.lblMaxRoundTimeInfo);
	    txtLanguageInfo = (TextView) findViewById(R.id.lblLanguageInfo);
	    pnlLanguageInfo = (LinearLayout) findViewById(R.id.pnlLanguageInfo);
	    
	    listViewPlayers = (ListView) findViewById(R.id.listOfPlayersAllGames);
	    listViewCategories = (ListView) findViewById(R.id.listOfSubjectsAllGames);
	    listViewAllGames = (ListView) findViewById(R.id.listAllGames);
	    
	    rbPlayers =  (RadioButton) findViewById(R.id.btnAllGamesPlayers);
	    rbSubjects =  (RadioButton) findViewById(R.id.btnAllGamesSubjects);
	    rbInfo =  (RadioButton) findViewById(R.id.btnAllGamesInfo);
	    btnAvatars = (Button) findViewById(R.id.btnAvatars);
	}
	
	/**
	 * Builds a menu for a friend row. If menuInfo is not adapter menu info, no items are added and
	 * the method returns early.
	 */
	@Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        AdapterView.AdapterContextMenuInfo info;
	        try {
	            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        } catch (ClassCastException e1) {
		        return;
		    }

		    // The position is treated as an index into ListOfFriends, so the menu only lines up
		    // for a list backed by that collection.
		    friendIndex = info.position;
		    final Friend fr = appManager.ListOfFriends.get(friendIndex);
		    menu.setHeaderTitle(fr.Username);
		    MenuItem profile = menu.add(0, 123, 0, "View profile");
		    MenuItem delete = menu.add(0, 124, 1, "Delete");
		    // Cancel has no listener; choosing it only closes the menu.
		    menu.add(0, 125, 1, "Cancel");
		    
		    profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	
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
		    
		    // Delete asks for confirmation in a custom dialog before anything changes.
		    delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					
					//Confirm to delete Friend
					final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
					dialog.setContentView(R.layout.new_dialog);
					dialog.setCanceledOnTouchOutside(false);
					
					Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
					btnOk.setText("Yes");
					Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
					btnCancel.setText("No");
					((TextView)dialog.findViewById(R.id.dialog_header)).setText("Delete Friend");
					((TextView)dialog.findViewById(R.id.dialog_message)).setText("Are you sure?");
					
					btnOk.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							
							try
							{
								// The friend is added to the pending-removal list before leaving
								// the visible list; the server is told only when OK is pressed in
								// the friends dialog. Any exception here is ignored and the dialog
								// still closes.
								appManager.ListOfFriendsToRemove.add(fr);
								appManager.ListOfFriends.remove(friendIndex);
								adapterFriends.notifyDataSetChanged();
							}
							catch (Exception ex){}
							dialog.dismiss();
						}
						
					});
					
					btnCancel.setOnClickListener(new View.OnClickListener(){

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
	    boolean handled = true;
	    
	    // Back plays a tap, clears NewGame, returns to StartActivity with CLEAR_TOP so activities
	    // above it in the task close, and finishes this one. All other keys go to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	if (appManager.playSound == 1)
	    	   playSound(appManager.soundId_Tap, mContext);
	        Intent startIntent = new Intent(this, StartActivity.class);
	        appManager.NewGame = null;
		    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(startIntent);
	        finish();
	    }
	    else
	    	handled = super.onKeyDown(keyCode, event);

	    return handled;
    }
		
	/**
	 * Same navigation as Back, but without finish(); CLEAR_TOP alone removes this activity if
	 * StartActivity is below it in the task.
	 */
	public void btnBack_Click(View view)
	{
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		Intent startIntent = new Intent(this, StartActivity.class);
		appManager.NewGame = null;
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
	}
	
	public void btnHelp_Click(View view)
	{
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		appManager.showHelp("Games", "file:///android_asset/help_games.html", false);
	}
	
	/**
	 * Requests profiles of the selected game's players, but only when connected. SelectedGame must
	 * be set, because its GameId goes into the request. The activity indicator is hidden again in
	 * OnGetGameProfilesResponse.
	 */
	public void btnShowAvatars_Click(View view)
	{
		if (appManager.IsConnected == true)
		{
			if (appManager.playSound == 1)
		    	playSound(appManager.soundId_Tap, mContext);    		
			IQ iq = new IQ(null, null, "get");
			Query query = new Query(Query.NS_GET_GAME_PROFILES);
			String xml = "<players GId=\"" + String.valueOf(SelectedGame.GameId) + "\"></players>";
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			
			appManager.conn.sendNetworkPacket(iq);
			showActivityIndicator(mContext, "");
		}
	}
	
	/**
	 * Opens the search dialog, pre-filled from the current search fields. Listeners on it keep the
	 * round-time bounds and subject range consistent, and the Search button stores the criteria
	 * and sends a filtered query.
	 */
	public void btnSearch_Click(View view)
	{
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

		dialog.setContentView(R.layout.search_dialog);	
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Search games");
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The activity window's attribute object gets match-parent width and height, and is then
		// applied to the dialog window so the dialog fills the screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
		dialog.setCancelable(true);
		
		lblLanguage = (TextView) dialog.findViewById(R.id.lblLanguage);
		if (searchLanguage != null)
			lblLanguage.setText(searchLanguage);
		
		EditText txtSearchUsername = (EditText) dialog.findViewById(R.id.txtSearchUsername);
		if (usernameFriend != null)
			txtSearchUsername.setText(usernameFriend);
		else
			txtSearchUsername.setText(searchUsername);
		
		EditText txtSearchGameId = (EditText) dialog.findViewById(R.id.txtSearchGameId);
		// A game id of 0 leaves the box empty rather than showing "0".
		if (searchGameId != 0)
			txtSearchGameId.setText(String.valueOf(searchGameId));
		
		seekSearchMinNumOfPlayers = (SeekBar) dialog.findViewById(R.id.sliderSearchMinNumOfPlayers);
		seekSearchMinNumOfSubjects = (SeekBar) dialog.findViewById(R.id.sliderSearchMinNumOfSubjects);
		seekSearchMaxNumOfSubjects = (SeekBar) dialog.findViewById(R.id.sliderSearchMaxNumOfSubjects);
		
		txtSearchMinNumOfPlayers = (TextView) dialog.findViewById(R.id.txtSearchMinNumOfPlayers);
		txtSearchMinNumOfSubjects = (TextView) dialog.findViewById(R.id.txtSearchMinNumOfSubjects);
		txtSearchMaxNumOfSubjects = (TextView) dialog.findViewById(R.id.txtSearchMaxNumOfSubjects);
		
		txtMinMRTMin = (EditText) dialog.findViewById(R.id.txtMinMRTMin);
		// The stored seconds are split into minutes and seconds boxes: minMRT 5 shows 0 and 5,
		// maxMRT 1200 shows 20 and 0.
		txtMinMRTMin.setText(String.valueOf(minMRT/60));
		txtMinMRTSec = (EditText) dialog.findViewById(R.id.txtMinMRTSec);
		txtMinMRTSec.setText(String.valueOf(minMRT % 60));
		
		txtMaxMRTMin = (EditText) dialog.findViewById(R.id.txtMaxMRTMin);
		txtMaxMRTMin.setText(String.valueOf(maxMRT/60));
		txtMaxMRTSec = (EditText) dialog.findViewById(R.id.txtMaxMRTSec);
		txtMaxMRTSec.setText(String.valueOf(maxMRT % 60));
		
		lblLanguage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				showListOfLanguages();
			}
			
		});
		
		// On each edit of the minimum-minutes box, it combines the minutes with the seconds box
		// and clamps the total to [5, maxMRT]. It then stores minMRT and writes both boxes back.
		// For example, with maxMRT 1200, typing 25 with 0 seconds gives 1500, clamped to 20 min 0
		// s; typing 0 with 3 seconds gives 3, raised to 0 min 5 s.
		txtMinMRTMinWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int minMRTMin = 0, minMRTSec = 0;
				if (s.toString().length() > 0)
					minMRTMin = Integer.parseInt(s.toString());
					
					minMRTSec = Integer.parseInt(txtMinMRTSec.getText().toString());
					int min = minMRTMin * 60 + minMRTSec;
					
					if (min < 5)
					{
						minMRTMin = 0; minMRTSec = 5;
					}
					else if (min > maxMRT)
					{
						minMRTMin = maxMRT / 60;
						minMRTSec = maxMRT % 60;
					}
					
					minMRT = minMRTMin * 60 + minMRTSec;
				
					// The watcher is detached while its own box is rewritten, so the setText does
					// not re-enter onTextChanged. The caret is moved to the end so typing
					// continues after the digits.
					txtMinMRTMin.removeTextChangedListener(txtMinMRTMinWatcher);
					txtMinMRTMin.setText(String.valueOf(minMRTMin));
					txtMinMRTMin.setSelection(txtMinMRTMin.getText().length());
					txtMinMRTSec.setText(String.valueOf(minMRTSec));
				
					txtMinMRTMin.addTextChangedListener(txtMinMRTMinWatcher);
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		};
		
		txtMinMRTMin.addTextChangedListener(txtMinMRTMinWatcher);
		
		// The minimum-seconds box is checked only when it loses focus. Seconds are capped at 59,
		// then the total gets the same clamp to [5, maxMRT] as the minutes watcher.
		txtMinMRTSec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	         @Override
	         public void onFocusChange(View v, boolean hasFocus) {
	             if(!hasFocus) {
	            	 
	            	int minMRTSec = 0;
	            	if (txtMinMRTSec.getText().toString().length() > 0)
	            		minMRTSec = Integer.parseInt(txtMinMRTSec.getText().toString());
	            	int minMRTMin = Integer.parseInt(txtMinMRTMin.getText().toString());
	            	
	            	if (minMRTSec > 59)
	            		minMRTSec = 59;
	            	
	            	int min = minMRTMin * 60 + minMRTSec;
	            	
	            	if (min < 5)
	            	{
	            		minMRTMin = 0;
	            		minMRTSec = 5;
	            	}
	            	else if (min > maxMRT)
	            	{
	            		minMRTMin = maxMRT / 60;
	            		minMRTSec = maxMRT % 60;
	            	}
	            	
	            	minMRT = minMRTMin * 60 + minMRTSec;
	            	
	            	txtMinMRTMin.removeTextChangedListener(txtMinMRTMinWatcher);
	            	txtMinMRTMin.setText(String.valueOf(minMRTMin));
	            	txtMinMRTSec.setText(String.valueOf(minMRTSec));
	            	txtMinMRTMin.addTextChangedListener(txtMinMRTMinWatcher);
	             }
	         }
		});
		
		// Mirrors the minimum watcher for the maximum, clamping to [minMRT, 1200]. For example,
		// with minMRT 90, entering 1 minute and 0 seconds gives 60, raised to 1 min 30 s; entering
		// 25 minutes gives 1500, lowered to 20 min 0 s.
		txtMaxMRTMinWatcher = new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
					int maxMRTMin = 0, maxMRTSec = 0;
					
					if (s.toString().length() > 0)
						maxMRTMin = Integer.parseInt(s.toString());
						maxMRTSec = Integer.parseInt(txtMaxMRTSec.getText().toString());
						
						int max = maxMRTMin * 60 + maxMRTSec;
						
						if (max < minMRT) 
						{
							maxMRTMin = minMRT / 60;
							maxMRTSec = minMRT % 60;
						}
						else if (max > 1200){
							maxMRTMin = 20; maxMRTSec = 00;
						}
									
						maxMRT = maxMRTMin * 60 + maxMRTSec;
				
						txtMaxMRTMin.removeTextChangedListener(txtMaxMRTMinWatcher);
						txtMaxMRTMin.setText(String.valueOf(maxMRTMin));
						txtMaxMRTMin.setSelection(txtMaxMRTMin.getText().length());
						txtMaxMRTSec.setText(String.valueOf(maxMRTSec));
					
						txtMaxMRTMin.addTextChangedListener(txtMaxMRTMinWatcher);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					
				}
				
			};
			
			txtMaxMRTMin.addTextChangedListener(txtMaxMRTMinWatcher);
			
			// This focus listener has no hasFocus test, so the clamp to [minMRT, 1200] runs both
			// when the box gains focus and when it loses it.
			txtMaxMRTSec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		         @Override
		         public void onFocusChange(View v, boolean hasFocus) {
	            	 
	            	int maxMRTSec = 0;
	            	if (txtMaxMRTSec.getText().toString().length() > 0)
	            		maxMRTSec = Integer.parseInt(txtMaxMRTSec.getText().toString());
	            	int maxMRTMin = Integer.parseInt(txtMaxMRTMin.getText().toString());
	            	
	            	if (maxMRTSec > 59)
	            		maxMRTSec = 59;
	            	
	            	int max = maxMRTMin * 60 + maxMRTSec;
						
					if (max < minMRT) {
						maxMRTMin = minMRT / 60;
						maxMRTSec = minMRT % 60;
					}
					else if (max > 1200){
						maxMRTMin = 20; maxMRTSec = 00;
					}
	            	
	            	maxMRT = maxMRTMin * 60 + maxMRTSec;
	            	
	            	txtMaxMRTMin.removeTextChangedListener(txtMaxMRTMinWatcher);
	            	txtMaxMRTMin.setText(String.valueOf(maxMRTMin));
	            	txtMaxMRTSec.setText(String.valueOf(maxMRTSec));
	            	txtMaxMRTMin.addTextChangedListener(txtMaxMRTMinWatcher);
		         }
			});
		
		// The seek bars start at zero offsets: subject progress p means p + 4 subjects and player
		// progress p means p + 2 players. The defaults 4 and 20 subjects map to progress 0 and 16.
		seekSearchMinNumOfSubjects.setProgress(searchMinSubjects-4);	    
		txtSearchMinNumOfSubjects.setText(String.valueOf(searchMinSubjects));
		
		seekSearchMaxNumOfSubjects.setProgress(searchMaxSubjects-4);
		txtSearchMaxNumOfSubjects.setText(String.valueOf(searchMaxSubjects));
		
		seekSearchMinNumOfPlayers.setProgress(searchMinPlayers-2);
		txtSearchMinNumOfPlayers.setText(String.valueOf(searchMinPlayers));
		
		seekSearchMinNumOfPlayers.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				
				txtSearchMinNumOfPlayers.setText(String.valueOf(arg1 + 2));
				searchMinPlayers = arg1 + 2;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		seekSearchMinNumOfSubjects.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				
				txtSearchMinNumOfSubjects.setText(String.valueOf(arg1 + 4));
				searchMinSubjects = arg1 + 4;
				// Pulls the max bar up so the minimum never exceeds the maximum. For example,
				// moving min to 12 while max is 10 sets max to 12, and the max listener then sees
				// both equal.
				if (searchMinSubjects >= searchMaxSubjects)
					seekSearchMaxNumOfSubjects.setProgress(searchMinSubjects - 4);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		seekSearchMaxNumOfSubjects.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				
				txtSearchMaxNumOfSubjects.setText(String.valueOf(arg1 + 4));
				searchMaxSubjects = arg1 + 4;
				// The opposite guard: lowering max to or below min drags the min bar down to the
				// same value.
				if (searchMaxSubjects <= searchMinSubjects)
					seekSearchMinNumOfSubjects.setProgress(searchMaxSubjects - 4);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_Tap, mContext);    		
				dialog.dismiss();
			}
			
		});
		
		Button btnHelp = (Button) dialog.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_Tap, mContext);    		
				appManager.showHelp("Search help", "file:///android_asset/help_search.html", false);
			}
			
		});
		
		Button btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_Tap, mContext);    		
				
				// Stores the username and language chosen in the dialog before the round times are
				// checked, so these two are kept even if the timespan check fails.
				EditText txtSearchUsername = (EditText) dialog.findViewById(R.id.txtSearchUsername);
				searchUsername = txtSearchUsername.getText().toString();
				searchLanguage = lblLanguage.getText().toString();
				
				String minMRTMin = txtMinMRTMin.getText().toString();
				String minMRTSec = txtMinMRTSec.getText().toString();
				
				// If either minimum box is empty, minMRT falls back to 5; if either maximum box is
				// empty, maxMRT falls back to 3000.
				if (minMRTMin.length() > 0 && minMRTSec.length() > 0)
					minMRT = Integer.parseInt(minMRTMin) * 60 + Integer.parseInt(minMRTSec);
				else
					minMRT = 5;
				
				String maxMRTMin = txtMaxMRTMin.getText().toString();
				String maxMRTSec = txtMaxMRTSec.getText().toString();
				
				if (maxMRTMin.length() > 0 && maxMRTSec.length() > 0)
					maxMRT = Integer.parseInt(maxMRTMin) * 60 + Integer.parseInt(maxMRTSec);
				else
					maxMRT = 3000;
				
				// An inverted range sends nothing and leaves the dialog open. The error goes on
				// the max-minutes box when the minutes already differ, and on the max-seconds box
				// otherwise. For example, min 3:00 and max 2:30 flags minutes because 3 > 2.
				if (minMRT > maxMRT)
				{
					txtMaxMRTSec.setError(null);

					if (Integer.parseInt(minMRTMin) > Integer.parseInt(maxMRTMin))
						txtMaxMRTMin.setError("Invalid timespan!");
					else
						txtMaxMRTSec.setError("Invalid timespan!");	
				}
				else
				{
					EditText txtSearchGameId = (EditText) dialog.findViewById(R.id.txtSearchGameId);
					// A blank game-id box keeps the previously stored searchGameId.
					if (!TextUtils.isEmpty(txtSearchGameId.getText().toString()))
						searchGameId = Integer.valueOf(txtSearchGameId.getText().toString());
					
					RadioButton rbSearchRounds = (RadioButton) dialog.findViewById(R.id.rbSearchRounds);
					RadioButton rbSearchPoints = (RadioButton) dialog.findViewById(R.id.rbSearchPoints);
					
					// End-type filter codes: 2 for the rounds button, 1 for the points button, 0
					// when neither is checked.
					if (rbSearchRounds.isChecked() == true)
						searchGameEnds = 2;
					else if (rbSearchPoints.isChecked() == true)
						searchGameEnds = 1;
					else searchGameEnds = 0;			
					
					// Switches sendFilterGames to the custom criteria and restarts paging at the
					// first game.
					isReloadLast = false;
					appManager.currentStartIndex = 1;
					
					Boolean supportslanguage = false;
					
					// The language is matched case-insensitively against the current server's
					// Languages; "No filter" always passes.
					if (!searchLanguage.equalsIgnoreCase("No filter")){
						for (String lang : AppManager.CurrentServer.Languages)
						{
							if (lang.equalsIgnoreCase(searchLanguage)){
								supportslanguage = true;
								break;
							}
						}
					}
					else supportslanguage = true;
					
					// An unsupported language opens a prompt on top of the search dialog, and no
					// query is sent. OK returns to StartActivity with the language in
					// "search_no_lang" and finishes this activity.
					if (supportslanguage == false){
						final Dialog dialogNoLangSupport = new Dialog(mContext, R.style.CustomDialogTheme);
						dialogNoLangSupport.setContentView(R.layout.new_dialog);
						dialogNoLangSupport.setCanceledOnTouchOutside(false);
						Button btnOk = (Button) dialogNoLangSupport.findViewById(R.id.btnConfirmDialog);
						Button btnCancel = (Button) dialogNoLangSupport.findViewById(R.id.btnCancelDialog);
						((TextView)dialogNoLangSupport.findViewById(R.id.dialog_header)).setText("Not Supported");
						TextView txtMessage = ((TextView)dialogNoLangSupport.findViewById(R.id.dialog_message));
						
						txtMessage.setText("Your current Game Room cannot host games in your selected language. Would you like " 
								+ "to view Game Rooms that do (and optionally switch over to one of them)?");
						
						btnOk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent startIntent = new Intent(mContext, StartActivity.class);
								startIntent.putExtra("search_no_lang", searchLanguage);
								startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        startActivity(startIntent);
						        finish();
						        dialogNoLangSupport.dismiss();
							}
						});
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogNoLangSupport.dismiss();
							}
						});
						
						dialogNoLangSupport.show();
					}
					else{
						// For a supported language, the dialog closes and the query goes out with
						// the criteria just stored.
						dialog.dismiss();
						sendFilterGames(isReloadLast);
						
				    }
				}			
			}
			
		});
		
		dialog.show();
	}
	
	/**
	 * With no friends cached, it requests page p="0" and sets friendsPage to 0, so
	 * OnGetFriendsResponse opens the dialog once the reply arrives; otherwise the dialog opens
	 * straight away.
	 */
	public void btnFriends_Click(View view){
		if (appManager.ListOfFriends.size() == 0){
			appManager.showActivityIndicator(mContext, "");
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_GET_FRIENDS);
			String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size()) + "\"></page>";
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
			appManager.friendsPage = 0;
		}else
			ShowFriendsDialog();
			
	}
	
	/**
	 * Builds the past-players dialog. It first asks the server which friends are online; that
	 * reply refreshes the rows through OnCheckFriendStatus. A new adapter is created on each call.
	 */
	public void ShowFriendsDialog(){
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		
		checkIfFriendIsOnline();
		
		dialogFriends = new Dialog(this, R.style.CustomDialogTheme);
		dialogFriends.setContentView(R.layout.friends_layout);
		adapterFriends = new FriendsAdapter(this);
		
		ListView lstFriends = (ListView)dialogFriends.findViewById(R.id.lstFriends);
		
		lstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    
		 @Override
		 public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			 
			 if (appManager.playSound == 1)
		    	   playSound(appManager.soundId_Tap, mContext);    		
			 
			 // The index is recorded before the list dialog is dismissed, because the delete
			 // handler below removes by friendIndex.
			 friendIndex = position;
			 final Friend friend = appManager.ListOfFriends.get(position);
			 dialogFriends.dismiss();
			 
			 // This local dialog shadows the dialogPromptSearch field; the action buttons below
			 // use the local one.
			 final Dialog dialogPromptSearch = new Dialog(mContext, R.style.CustomDialogTheme);
			 dialogPromptSearch.setContentView(R.layout.friend_actions_dialog);
				
			 Button btnProfile = (Button) dialogPromptSearch.findViewById(R.id.btnProfile);
			 Button btnDelete = (Button) dialogPromptSearch.findViewById(R.id.btnDelete);
			 Button btnCancel = (Button) dialogPromptSearch.findViewById(R.id.btnCancel);	
			 
			 btnProfile.setOnClickListener(new View.OnClickListener(){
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
				
				btnDelete.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						dialogPromptSearch.dismiss();
						
						//Confirm to delete Friend
						final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
						dialog.setContentView(R.layout.new_dialog);
						dialog.setCanceledOnTouchOutside(false);
						
						Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
						btnOk.setText("Yes");
						Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
						btnCancel.setText("No");
						((TextView)dialog.findViewById(R.id.dialog_header)).setText("Delete Friend");
						((TextView)dialog.findViewById(R.id.dialog_message)).setText("Are you sure?");
						
						btnOk.setOnClickListener(new View.OnClickListener(){
	
							@Override
							public void onClick(View v) {
								
								try
								{
									// As in the context menu, the friend is only queued for
									// removal. After the confirm dialog closes, the friends list
									// is shown again with the row gone.
									appManager.ListOfFriendsToRemove.add(friend);
									appManager.ListOfFriends.remove(friendIndex);
									adapterFriends.notifyDataSetChanged();
								}
								catch (Exception ex){}
								dialog.dismiss();
								dialogFriends.show();
							}
							
						});
						
						btnCancel.setOnClickListener(new View.OnClickListener(){
	
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
							
						});
						
						dialog.show();
					}
					
				});
				
				// Cancelling the action dialog returns to the friends list.
				btnCancel.setOnClickListener(new View.OnClickListener(){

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
		((TextView)dialogFriends.findViewById(R.id.friends_dialog_header)).setText("Past Players");
		Button btnMore = (Button) dialogFriends.findViewById(R.id.btnFriendsMore);
		// "More" is hidden when no friends are cached.
		if (appManager.ListOfFriends.size() == 0)
			btnMore.setVisibility(View.GONE);
		
		btnMore.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				IQ iq = new IQ("", "", "get");
				Query query = new Query(Query.NS_GET_FRIENDS);
				// The page offset counts both the shown friends and the pending removals, so
				// entries removed locally still count toward paging. For example, 8 shown and 2
				// pending send p="10". friendsPage 1 makes the reply refresh the list without
				// opening a new dialog.
				String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size() + appManager.ListOfFriendsToRemove.size()) + "\"></page>";
				query.AddInnerText(xml);
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				appManager.friendsPage = 1;
				showActivityIndicator(mContext, "");
			}
			
		});
		
		Button btnOk = (Button) dialogFriends.findViewById(R.id.btnFriendConfirmDialog);
		btnOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (appManager.playSound == 1)
			    	   playSound(appManager.soundId_Swipe, mContext);    		
				
				// Sends every pending removal in one request, one friend element each carrying the
				// player's id and the friend's id, then clears the queue. With nothing pending, no
				// request is sent.
				if (appManager.ListOfFriendsToRemove.size() > 0){
					IQ iq = new IQ("", "", "set");
					
					Query query = new Query(Query.NS_SET_DELETE_FRIEND);
					String frXML = "", xml = "<friends>";
					for (Friend fr : appManager.ListOfFriendsToRemove){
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
				// friendsPage becomes the friend count divided by 4 in integer division; for
				// example 10 friends give 2.
				appManager.friendsPage = (appManager.ListOfFriends.size() / 4);
				dialogFriends.dismiss();
			}
			
		});
		
		Button btnHelpFriends = (Button) dialogFriends.findViewById(R.id.btnFriendsHelp);
		btnHelpFriends.setOnClickListener(new View.OnClickListener(){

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
	 * Sends the player's id and each friend's HTML-encoded username for an online-status check;
	 * with no friends, nothing is sent.
	 */
	public void checkIfFriendIsOnline(){
		if (appManager.ListOfFriends.size() > 0){
			IQ iq = new IQ("", "", "get");
			
			Query query = new Query(Query.NS_CHECK_FRIEND_ONLINE);
			
			String xml = "<friends PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
			for (Friend fr : appManager.ListOfFriends)
				xml = xml.concat("<fr un=\"").concat(TextUtils.htmlEncode(fr.Username)).concat("\"></fr>");
			xml = xml.concat("</friends>");
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
		}
	}
	
	@Override
	public void OnCheckFriendStatus()
	{
		// The callback is posted to the UI thread because adapter changes must happen there.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				adapterFriends.notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Builds and shows a plain alert on the UI thread. OK removes the friend at position straight
	 * from ListOfFriends, without queuing a server removal, and refreshes the list.
	 */
	public void showConfirmDialog(final String title,final String message,final Context context,final int position) {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setMessage(message)
				       .setTitle(title)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           @Override
				   	       public void onClick(DialogInterface dialog, int id) {
						
				        	   appManager.ListOfFriends.remove(position);
				        	   adapterFriends.notifyDataSetChanged();
				        	   dialog.dismiss();
				           }
				       })
				        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int which) {
			
				        	  dialog.dismiss();
				           }
				    });
				
				AlertDialog dialog = builder.create();
				
				dialog.show();
			}
		});
	}
	
	public void btnCoins_Click(View view){	
		Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
		startActivity(purchaseIntent);
	}
	  
	/**
	 * Removes "English" and "No filter" wherever they sit in the shared language list, then
	 * re-inserts them so "No filter" is at index 0 and "English" at index 1. Each removal breaks
	 * out of its loop right away, so the for-each never continues over the changed list.
	 */
	public void showListOfLanguages()
	{
		for (String lang : appManager.ListOfLanguages)
		{
			if (lang.equals("English")){
				appManager.ListOfLanguages.remove(lang);
				break;
			}
		}
		
		for (String lang : appManager.ListOfLanguages)
		{
			if (lang.equals("No filter")){
				appManager.ListOfLanguages.remove(lang);
				break;
			}
		}
		
		if (!appManager.ListOfLanguages.contains("English"))
			appManager.ListOfLanguages.add(0, "English");
		
		if (!appManager.ListOfLanguages.contains("No filter"))
			appManager.ListOfLanguages.add(0, "No filter");
		
		final Dialog dialogLangs = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogLangs.setContentView(R.layout.langs);
		dialogLangs.setCanceledOnTouchOutside(true);
		
		ListView lstLanguages = (ListView)dialogLangs.findViewById(R.id.lstLanguages);
		
		LanguagesAdapter adapter = new LanguagesAdapter(mContext, appManager.ListOfLanguages);		
		lstLanguages.setAdapter(adapter);
		
		Button btnCancel = (Button) dialogLangs.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialogLangs.dismiss();
			}
			
		});
		
		lstLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				// The label is set from the tapped entry before index 0 is removed, so choosing
				// "No filter" still works. Index 0 is always "No filter" here, because it was just
				// re-inserted there; the next call puts it back.
				lblLanguage.setText(appManager.ListOfLanguages.get(position));
				appManager.ListOfLanguages.remove(0);
				dialogLangs.dismiss();
			}
		});
	
		dialogLangs.setCancelable(true);
		dialogLangs.show();
	}
	  
	/**
	 * Shows the languages with a check mark on the entry that equals the search dialog's current
	 * language label.
	 */
	public class LanguagesAdapter extends BaseAdapter {
	
    	ArrayList<String> list = new ArrayList<String>();
	   	private Context mContext;
	   	
	   	public LanguagesAdapter(Context c, ArrayList<String> langs) {
	   		this.mContext = c;
	   		// Holds a reference to the list it is given rather than a copy, so the insertions and
	   		// removals in showListOfLanguages apply to it directly.
	   		this.list = langs;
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
	   
	   	@Override
	   	public View getView(int position, View convertView, ViewGroup parent) {
	 
	   		View v = convertView;
	 
	   		if (v == null) {
	   			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   			v = mInflater.inflate(R.layout.item_language, null);
	   		}
	 
	   		String language = list.get(position);
	   		Drawable active = getResources().getDrawable(R.drawable.select);
	   		
	   		ImageView imgStatus = (ImageView) v.findViewById(R.id.imgSelectedLang);
	   		TextView lblLang = (TextView) v.findViewById(R.id.lblLanguage);
	   		
	   		lblLang.setText(language);

	   		// Compares against the outer lblLanguage, so the search dialog must have been opened
	   		// first to bind that view.
	   		if (language.equals(lblLanguage.getText().toString()))
	  			imgStatus.setImageDrawable(active);
  			else
  				imgStatus.setImageDrawable(null);
  			
	   		return v;
	   	}
	}
	
	/**
	 * Switches the game list between public-only and every game in ListOfGames; SelectedGame is
	 * kept.
	 */
	public void chkPrivateGamesClicked(View view)
	{
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
	  	// Is the view now checked?
	  	boolean checked = ((CheckBox) view).isChecked();
	  	
	  	if (checked)
	      	showPrivateGames = true;
	  	else
	  		showPrivateGames = false;
	  	
	  	adapterAllGames.notifyDataSetChanged();
	}
	
	public void btnPreviousClick(View view)
	{	
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		// Pages move by 20 games. Previous is ignored at index 1, so 21 goes back to 1. The query
		// is resent in whatever mode isReloadLast holds, so paging keeps the default or custom
		// criteria.
		if (appManager.currentStartIndex > 1)
			appManager.currentStartIndex -= 20;
		
		sendFilterGames(isReloadLast);
	}
	
	public void btnNextClick(View view)
	{	
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		// No upper bound is checked here; the server's reply decides what the next page holds.
		appManager.currentStartIndex += 20;
		
		sendFilterGames(isReloadLast);
	}
	
	/**
	 * Goes back to default criteria on the first page and clears the username, which also drops
	 * "for <username>" from the count label.
	 */
	public void btnReloadClick(View view)
	{	
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
		//Reset search parameters to default
	    searchUsername = "";
		isReloadLast = true;
		appManager.currentStartIndex = 1;
		
		sendFilterGames(isReloadLast);
	}
	
	/**
	 * Sends a filtered-games query only when connected, and shows the indicator that
	 * OnGetFilteredGamesResponse hides.
	 */
	public void sendFilterGames(Boolean useDefault)
	{
		if (appManager.IsConnected)
		{
			showActivityIndicator(mContext, "");
			IQ iq = new IQ(null, null, "get");
			Query query = new Query(Query.NS_GET_FILTERED_GAMES);
			String params = "";
			
			// Default mode sends a fixed parameter set with IncludePrivate="1"; only StartIndex
			// comes from current state.
			if (isReloadLast == true)
			{
				params = "<parameters MinPlayers=\"2\" MinSubjects=\"4\" MaxSubjects=\"20\" GameEnds=\"0\" GameStarted=\"1\" MinMRT=\"20\" MaxMRT=\"2400\" " +
						"Username=\"\" Lang=\"No filter\" GameID=\"0\" " +
						"IncludePrivate=\"1\" StartIndex=\"" + String.valueOf(appManager.currentStartIndex) + "\"></parameters>";
			}
			else
			{
				// Custom mode concatenates each search field as an attribute; only the username
				// goes through htmlEncode.
				params = "<parameters MinPlayers=\"";
				params = params.concat(String.valueOf(searchMinPlayers)).concat("\" ");
				params = params.concat("MinSubjects=\"").concat(String.valueOf(searchMinSubjects)).concat("\" ");
				params = params.concat("MaxSubjects=\"").concat(String.valueOf(searchMaxSubjects)).concat("\" ");
				params = params.concat("GameEnds=\"").concat(String.valueOf(searchGameEnds)).concat("\" ");
				params = params.concat("GameStarted=\"").concat(String.valueOf(searchGameStarted)).concat("\" ");
				params = params.concat("Username=\"").concat(TextUtils.htmlEncode(searchUsername)).concat("\" ");
				params = params.concat("Lang=\"").concat(searchLanguage).concat("\" ");
				params = params.concat("GameID=\"").concat(String.valueOf(searchGameId)).concat("\" ");
				params = params.concat("MinMRT=\"").concat(String.valueOf(minMRT)).concat("\" ");
				params = params.concat("MaxMRT=\"").concat(String.valueOf(maxMRT)).concat("\" ");
				params = params.concat("StartIndex=\"").concat(String.valueOf(appManager.currentStartIndex)).concat("\"></parameters>");
			}
			query.AddInnerText(params);
			iq.AddInnerPacket(query);
			
			appManager.conn.sendNetworkPacket(iq);
		}
	}
	
	public void btnJoinClick(View view)
	{	
		if (SelectedGame != null)
		{
			// For a private game, a player whose username is on the invite list joins directly.
			// Anyone else must enter an email that appears on that list. In both private paths the
			// Join button hides right away, with no activity indicator.
			if  (SelectedGame.IsPrivate == 1)
			{
				if (SelectedGame.ListOfInvitedPlayers.contains(appManager.player.Username))
				{	
					IQ iq = new IQ(null, null, "set");
					Query query = new Query(Query.NS_JOIN_GAME);
					String xml = "<join GId=\"".concat(String.valueOf(SelectedGame.GameId)).concat("\" ");
					xml = xml.concat("PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\"></join>"));
					query.AddInnerText(xml);
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
					
					appManager.appManagerDelegate = this;
					btnJoin.setVisibility(View.GONE);
				}
				else
				{	
					final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
					dialog.setContentView(R.drawable.verify_email_dialog);	
					txtPrivateEmail = (EditText) dialog.findViewById(R.id.txtEmailVerify);	
					dialog.setTitle("Email verification");
					dialog.setCancelable(true);
					
					Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
						
					});
					
					Button btnOk = (Button) dialog.findViewById(R.id.btnConfirm);
					btnOk.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							String email = txtPrivateEmail.getText().toString();
							txtPrivateEmail.setError(null);
							boolean cancel = false;
							View focusView = null;
							
							if (TextUtils.isEmpty(email))
							{
								txtPrivateEmail.setError(getString(R.string.error_field_required));
								focusView = txtPrivateEmail;
								cancel = true;
							}
							// Both checks run. An empty string also fails the address pattern, so
							// the invalid-email message replaces the required-field one.
							if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
							{
								txtPrivateEmail.setError(getString(R.string.error_invalid_email));
								focusView = txtPrivateEmail;
								cancel = true;
							}
							
							if (cancel) {
								focusView.requestFocus();
							}
							else
							{
								// The join is sent only when the entered address is on the game's
								// invite list; otherwise the box shows the invite error and keeps
								// focus.
								if (SelectedGame.ListOfInvitedPlayers.contains(email))
								{	
									IQ iq = new IQ(null, null, "set");
									Query query = new Query(Query.NS_JOIN_GAME);
									String xml = "<join GId=\"".concat(String.valueOf(SelectedGame.GameId)).concat("\" ");
									xml = xml.concat("PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\"></join>"));
									query.AddInnerText(xml);
									iq.AddInnerPacket(query);
									appManager.conn.sendNetworkPacket(iq);
									
									btnJoin.setVisibility(View.GONE);
									dialog.dismiss();
								}
								else
								{
									txtPrivateEmail.setError(getString(R.string.error_invalid_email_invite));
									txtPrivateEmail.requestFocus();
								}
							}
						}
						
					});
					
					dialog.show();
				}
			}
			else
			{
				// A public game joins at once, and the indicator stays until OnJoinGameResponse.
				IQ iq = new IQ(null, null, "set");
				Query query = new Query(Query.NS_JOIN_GAME);
				String xml = "<join GId=\"".concat(String.valueOf(SelectedGame.GameId)).concat("\" ");
				xml = xml.concat("PId=\"").concat(String.valueOf(appManager.player.PlayerId)).concat("\"></join>");
				query.AddInnerText(xml);
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				showActivityIndicator(mContext, "");
			}
		}
	}
	
	/**
	 * Sends the unjoin request and updates local state without waiting for the reply. The game
	 * leaves ListOfActiveGames, the player leaves its player list, the selection is cleared, and
	 * the view resets to an empty Players tab.
	 */
	public void btnUnjoinClick(View view)
	{
		if (appManager.playSound == 1)
    	   playSound(appManager.soundId_ReceiveMessage, mContext); 
		
		appManager.appManagerDelegate = this;
		IQ iq = new IQ(null, null, "set");
		Query query = new Query(Query.NS_UNJOIN_GAME);
		String xml = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ");
		xml = xml.concat("GId=\"".concat(String.valueOf(SelectedGame.GameId)).concat("\"></unjoin>"));
		query.AddInnerText(xml);
		iq.AddInnerPacket(query);
		appManager.conn.sendNetworkPacket(iq);
		
		Game activeG = null;
		for (Game g : appManager.ListOfActiveGames){
			if (g.GameId == SelectedGame.GameId){
				activeG = g;
				break;
			}
		}
		if (activeG != null)
			appManager.ListOfActiveGames.remove(activeG);
		
		Player currP = null;
		for (Player pl : SelectedGame.ListOfPlayers){
			if (pl.PlayerId == appManager.player.PlayerId){
				currP = pl;
				break;
			}
		}
		if (currP != null)
			SelectedGame.ListOfPlayers.remove(currP);
		
		btnAvatars.setVisibility(View.GONE);
		
		// With the selection cleared first, the later OnUnJoinGameResponse finds SelectedGame null
		// and only refreshes the adapters.
		SelectedGame = null;
		adapterAllGames.notifyDataSetChanged();
		
		if (listViewPlayers.getVisibility() == View.VISIBLE)
			listViewPlayers.setVisibility(View.GONE);
		
		if (listViewCategories.getVisibility() == View.VISIBLE)
			listViewCategories.setVisibility(View.GONE);
		
		if (listOfInfoData.getVisibility() == View.VISIBLE)
			listOfInfoData.setVisibility(View.GONE);
		
		btnUnJoin.setVisibility(View.GONE);
		mainLayout.setBackgroundResource(R.drawable.game_l1);
		rbPlayers.setChecked(true);
	}
			
	/**
	 * Each tab sets its own background: game_l1 for players, game_l2 for subjects, game_l3 for
	 * info. Panels switch only when a game is selected. The avatars button can only show on the
	 * Players tab.
	 */
	public void onRadioButtonClicked(View view) {
		if (appManager.playSound == 1)
	    	playSound(appManager.soundId_Tap, mContext);    		
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	   
	    // Check which radio button was clicked
	    switch (view.getId()) {
	    	case R.id.btnAllGamesPlayers:
	    	  	if (checked)
	    	  	{
	    	  		if (SelectedGame != null)
	    	  		{
		    	  		listViewPlayers.setVisibility(View.VISIBLE);
		    			listViewCategories.setVisibility(View.GONE);
		    			listOfInfoData.setVisibility(View.GONE);
		    			if (SelectedGame.ListOfPlayers.size() > 0)
		    		    	btnAvatars.setVisibility(View.VISIBLE);
		    		    else
		    		    	btnAvatars.setVisibility(View.GONE);
	    	  		}
    		    	mainLayout.setBackgroundResource(R.drawable.game_l1);
	    	  	}
	    	    break;
	    	case R.id.btnAllGamesSubjects:
	    	  	if (checked)
	    	  	{
	    	  		btnAvatars.setVisibility(View.GONE);
	    	  		if (SelectedGame != null)
	    	  		{
		    	  		listViewPlayers.setVisibility(View.GONE);
		    			listViewCategories.setVisibility(View.VISIBLE);
		    			listOfInfoData.setVisibility(View.GONE);
	    	  		}
		    		mainLayout.setBackgroundResource(R.drawable.game_l2);
	    	  	}
	    	    break;
	    	case R.id.btnAllGamesInfo:
	    		if (checked)
	    	  	{
	    	  		btnAvatars.setVisibility(View.GONE);
	    	  		if (SelectedGame != null)
	    	  		{
	    	  			listViewPlayers.setVisibility(View.GONE);
	        	  		listViewCategories.setVisibility(View.GONE);
	        	  		listOfInfoData.setVisibility(View.VISIBLE);
	    	  		}
    		    	mainLayout.setBackgroundResource(R.drawable.game_l3);
	    	  	}
	    		break;
	    	}
	}
	
	@Override
	public void OnGetFilteredGamesResponse(final ArrayList<Game> listOfGames)
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				hideActivityIndicator();
				
				if (appManager.ListOfGames == null)
					appManager.ListOfGames = new ArrayList<Game>();
				
				// The response replaces the shared game list, and filteredGames is rebuilt as a
				// new list of its public games.
				appManager.ListOfGames = listOfGames;
				filteredGames = new ArrayList<Game>();
				
				//Filter games for privacy settings
				for (Game game : listOfGames)
				{
					if (game.IsPrivate == 0)
						filteredGames.add(game);
				}
				
				if (filteredGames.size() == 0)
				{
					// With zero results and a language other than English or "No filter", a longer
					// hint about game rooms is queued three times as long toasts; otherwise a
					// single short notice is shown.
					if (!searchLanguage.equalsIgnoreCase("English") && !searchLanguage.equalsIgnoreCase("No filter"))
					{
						for (int i = 0; i < 3; i++)
						{
							Toast toast = Toast.makeText(mContext, "There are 0 games in the current Game Room which match your Search criteria.\n --------------------\n Please make sure you are in the right Game Room for the language you selected; for more info, tap \"Game Rooms\" (in Home screen) then \"Search All Rooms\".", Toast.LENGTH_LONG);
							TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
							if (v != null)
								v.setGravity(Gravity.CENTER);
							toast.show();
						}
					}
					else
						Toast.makeText(mContext, "There are 0 games in the current Game Room which match your Search criteria.", Toast.LENGTH_LONG).show();
				}
				
				adapterAllGames.notifyDataSetChanged();
				// Any selection is dropped because the old game may not be in the new list, and
				// every detail panel and button is hidden.
				SelectedGame = null;
				btnAvatars.setVisibility(View.GONE);
				btnUnJoin.setVisibility(View.GONE);
				btnJoin.setVisibility(View.GONE);
				listViewPlayers.setVisibility(View.GONE);
				listOfInfoData.setVisibility(View.GONE);
				listViewCategories.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void OnGetGamesResponse(final ArrayList<Game> listOfGames)
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Rebuilds filteredGames in place from the given list without replacing
				// appManager.ListOfGames.
				filteredGames.clear();
				
				//Filter games for privacy settings
				for (Game game : listOfGames)
				{
					if (game.IsPrivate == 0)
						filteredGames.add(game);
				}
				
				hideActivityIndicator();
				adapterAllGames.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnJoinGameResponse()
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				hideActivityIndicator();
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_GameEnds, mContext);
				
				// Switches to the Players tab only if this player now appears in SelectedGame's
				// player list; either way, the game and player lists are refreshed.
				if (SelectedGame != null)
				{
					Boolean isJoined = false;
					for (Player p : SelectedGame.ListOfPlayers)
					{
						if (p.PlayerId == appManager.player.PlayerId){
							isJoined = true;
							break;
						}
					}
					
					if (isJoined == true)
					{
						btnAvatars.setVisibility(View.VISIBLE);
						btnJoin.setVisibility(View.GONE);
						btnUnJoin.setVisibility(View.VISIBLE);
						listViewPlayers.setVisibility(View.VISIBLE);
						listViewCategories.setVisibility(View.GONE);
						listOfInfoData.setVisibility(View.GONE);
						mainLayout.setBackgroundResource(R.drawable.game_l1);
						rbPlayers.setChecked(true);
						rbSubjects.setChecked(false);
						rbInfo.setChecked(false);
					}
				}
				
				adapterAllGames.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnNewPlayerJoinedResponse()
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_RoundBegin, mContext);
				
				adapterAllGames.notifyDataSetChanged();
				adapterPlayers.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnUnJoinGameResponse()
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (appManager.playSound == 1)
			    	playSound(appManager.soundId_ReceiveMessage, mContext);
				
				if (SelectedGame != null)
				{
					// pl starts as a new Player so remove gets a non-null argument when this
					// player is not found in the list.
					Player pl = new Player();
					for (Player p : SelectedGame.ListOfPlayers)
					{
						if (p.PlayerId == appManager.player.PlayerId){
							pl = p;
							break;
						}
					}
					SelectedGame.ListOfPlayers.remove(pl);
				}
				
				adapterPlayers.notifyDataSetChanged();
				adapterAllGames.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnSetCreator()
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				adapterPlayers.notifyDataSetChanged();
				adapterAllGames.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnGetGameProfilesResponse()
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				hideActivityIndicator();
				
				// The selection is dropped when it is in neither the shared list nor
				// filteredGames, for example after a newer filtered response has replaced the
				// list.
				if (!appManager.ListOfGames.contains(SelectedGame) && !filteredGames.contains(SelectedGame))
				{
					SelectedGame = null;
					btnAvatars.setVisibility(View.GONE);
				}
				
				if (SelectedGame == null || SelectedGame.ListOfPlayers.size() == 0)
					btnAvatars.setVisibility(View.GONE);
				
				// From here on every player row shows its image view for the rest of this activity
				// instance.
				showAvatars = true;
				adapterPlayers.notifyDataSetChanged();
				adapterAllGames.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnGetFriendsResponse()
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// friendsPage 0 marks a first load from btnFriends_Click, which opens the dialog;
				// a "More" reply, with friendsPage 1, only refreshes the open list.
				if (appManager.friendsPage == 0)
					ShowFriendsDialog();
				
				if (adapterFriends != null)
					adapterFriends.notifyDataSetChanged();
				
				hideActivityIndicator();
			}
		});
	}

	/**
	 * Supplies the game rows from filteredGames or ListOfGames depending on showPrivateGames.
	 */
	public class AllGamesAdapter extends BaseAdapter {
	   	private Context mContext;
	   	
	   	public AllGamesAdapter(Context c) {
	   		mContext = c;
	   	}
	   
	   	public int getCount() {
	   		
	   		// getCount also rewrites the "Showing games" label. The range end is start +
	   		// ListOfGames.size() - 1, even when only public games are listed. For example, start
	   		// 21 with 20 games and total 57 gives "Showing games 21 - 40 of 57."
	   		int rowCount = 0;
	   		
	   		if (showPrivateGames == false)
	   			rowCount = filteredGames.size();
	   		else
	   			rowCount = appManager.ListOfGames.size();
	   		
	   		if (rowCount == 0)
	   			txtShowingGames.setText("No games available");
	   		else if (!TextUtils.isEmpty(searchUsername)){
	   			String msg = "Showing games ".concat(String.valueOf(appManager.currentStartIndex)).concat(" - ") + 
	   					String.valueOf(appManager.ListOfGames.size() + appManager.currentStartIndex - 1) + 
						" of " + String.valueOf(appManager.totalGames) + " for " + 
	   					searchUsername.concat(".");
	   			txtShowingGames.setText(msg);
	   		}
	   		else{
	   			String msg = "Showing games ".concat(String.valueOf(appManager.currentStartIndex)).concat(" - ") + 
	   					String.valueOf(appManager.ListOfGames.size() + appManager.currentStartIndex - 1) + 
						" of " + String.valueOf(appManager.totalGames).concat(".");
	   			txtShowingGames.setText(msg);
	   		}
	   	
	   		return rowCount;
	   	}
	   
	   	public Game getItem(int position) {
	   		
	   		return ( showPrivateGames==true ? appManager.ListOfGames.get(position) : filteredGames.get(position));
	   	}
	   
	   	public long getItemId(int position) {
	   		return 0;
	   	}
	   
	   	@Override
	   	public View getView(int position, View convertView, ViewGroup parent) {
	 
	   		View v = convertView;
	 
	   		if (v == null) {
	   			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   			v = mInflater.inflate(R.layout.game_item, null);
	   		}
	 
	   		Game game = ( showPrivateGames==true ? appManager.ListOfGames.get(position) : filteredGames.get(position));
	  		
	   		if (game != null) 
  			{
	  			TextView txtGameName = (TextView) v.findViewById(R.id.lblAllGamesName);
	  			String name = game.Name;
	  			// The name gets " - by <username>" once for every player whose id equals
	  			// CreatorId.
	  			for (Player p : game.ListOfPlayers)
	  			{
	  				if (p.PlayerId == game.CreatorId)
	  					name = name + " - by " + p.Username;
	  			}
	  			txtGameName.setText(name);
	  			
	  			TextView txtNumOfSubjects = (TextView) v.findViewById(R.id.lblAllGamesNumOfSubjects);
	  			txtNumOfSubjects.setText(String.valueOf(game.Categories.size()));
	  			
	  			TextView txtGamEnds = (TextView) v.findViewById(R.id.lblAllGamesRounds);
	  			TextView txtGamEndsText = (TextView) v.findViewById(R.id.lblAllGamesGameEndsText);
	  			
	  			if (game.NumberOfRounds > 0){
	  				txtGamEndsText.setText("Rounds: ");
	  				txtGamEnds.setText(String.valueOf(game.NumberOfRounds));
	  			}
	  			else{
	  				txtGamEndsText.setText("Points: ");
	  				txtGamEnds.setText(String.valueOf(game.NumberOfPoints ));
	  			}
	  			
	  			TextView txtPlayersJoined = (TextView) v.findViewById(R.id.lblAllGamesJoined);
	  			txtPlayersJoined.setText(String.valueOf(game.ListOfPlayers.size()));
	  			
	  			TextView txtPlayersNeeded = (TextView) v.findViewById(R.id.lblAllGamesNeeded);
	  			// Players still needed is MinNumOfPlayers minus joined; it is overwritten with 0
	  			// below when that is not positive.
	  			txtPlayersNeeded.setText(String.valueOf(game.MinNumOfPlayers - game.ListOfPlayers.size()));
	  			
	  	   		ImageView imgStatus = (ImageView) v.findViewById(R.id.imgGameStatus);
	  	   		// The image and animation are cleared first because a recycled row may still carry
	  	   		// the previous game's icon or blink.
	  	   		imgStatus.setImageDrawable(null);
  				imgStatus.setAnimation(null);
  				
	  	   		// The checks run in order and each later one overrides the icon: private, then
	  	   		// joined, then published by this player, then first round, then the rocket.
	  	   		if (game.IsPrivate == 1){
	  	   			
	  	   			imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.private_status));
	  	   		}
	  	   		for (Player player : game.ListOfPlayers)
	  	   		{
	  	   			if (player.PlayerId == appManager.player.PlayerId){
	  	   				
	  	   				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.joined_status));
	  	   				break;
	  	   			}
	  	   		}
	  	   		if (game.PublisherId == appManager.player.PlayerId){
	  	   			
	  	   			imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.published_status));
	  	   		}
	  	   		if (game.RoundId == 1){
	  	   			
	  	   			imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.first_round_status));
	  	   		}
	  	   		// The blinking rocket shows when exactly one more player is needed, or when enough
	  	   		// have joined and RoundId is 0. For example, min 4 with 3 joined gives 1 (rocket);
	  	   		// min 4 with 5 joined gives -1, so the text shows 0 and the rocket shows only if
	  	   		// RoundId is 0.
	  	   		int num = game.MinNumOfPlayers - game.ListOfPlayers.size();
	  			if (num > 0)
	  			{
	  				if (num == 1)
	  				{
		  				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.rocket_icon));
		  				imgStatus.setAnimation(blinkingAnimation);
		  				blinkingAnimation.start();
	  				}
	  			}
	  			else
	  			{
	  				if (game.RoundId == 0){
	  					
		  				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.rocket_icon));
		  				imgStatus.setAnimation(blinkingAnimation);
		  				blinkingAnimation.start();
	  				}
	  				txtPlayersNeeded.setText(String.valueOf(0));
	  			}
 			}
	   		
	   		// The highlight uses reference equality, so it only marks the object that SelectedGame
	   		// points to.
	   		if (SelectedGame == game)
	   			v.setBackgroundColor(getResources().getColor(R.color.yellow));
	   		else
	   			v.setBackgroundColor(getResources().getColor(R.color.transparent));
	   		
	   		return v;
	   	}
	}
	
	//SELECTED GAME
	public class PlayersAdapter extends BaseAdapter {
	   	private Context mContext;
	   	
	   	public PlayersAdapter(Context c) {
	   		mContext = c;
	   	}
	   
	   	public int getCount() {
	   		
	   		int playersJoined = 0;
	   		if (SelectedGame != null)
	   			playersJoined = SelectedGame.ListOfPlayers.size();
	   		
	   		return playersJoined;
	   	}
	   
	   	public Player getItem(int position) {
	   		
	   		Player player = null;
	   		if (SelectedGame != null)
	   			player = SelectedGame.ListOfPlayers.get(position);
	   		
	    	return player;
	   	}
	   
	   	public long getItemId(int position) {
	   		return 0;
	   	}
	   
	   	@Override
	   	public View getView(int position, View convertView, ViewGroup parent) {
	 
	   		View v = convertView;
	 
	   		if (v == null) {
	   			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   			v = mInflater.inflate(R.layout.item_player, null);
	   		}
	 
	   		if (SelectedGame != null) 
  			{
	   			Player player = SelectedGame.ListOfPlayers.get(position);
	   			
	  	   		ImageView imgStatus = (ImageView) v.findViewById(R.id.imgPlayerStatus);
	  	   		imgStatus.setImageDrawable(null);
	  	   		
	  	   		// The creator gets the gc_status badge; every other row's badge is cleared above.
	  	   		if (player.PlayerId == SelectedGame.CreatorId)
	  	   			imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.gc_status));
	  	   		
	  	   		ImageView imgProfile = (ImageView) v.findViewById(R.id.imgPlayerProfile);
	  	   		imgProfile.setImageBitmap(null);
	  	   		
	  	   		// This only ever makes the image visible, so rows stay visible once showAvatars is
	  	   		// true.
	  	   		if (showAvatars)
	  	   			imgProfile.setVisibility(View.VISIBLE);
	  	   		
	  	   		// A player with a profile but no image gets the unknown bitmap; with no profile at
	  	   		// all, the image stays cleared.
	  	   		if (player.Profile != null){
  	   				if (player.Profile.ProfileImage != null)
  						imgProfile.setImageBitmap(player.Profile.ProfileImage);
  					else
  						imgProfile.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.unknown)).getBitmap());
	  	   		}
	  			
	  			TextView lblPlayerUsername = (TextView) v.findViewById(R.id.lblPlayerUsername);
	  			lblPlayerUsername.setText(player.Username);	  			
  			}
	 
		   return v;
	  }
	}
	
	/**
	 * Lists the selected game's categories below the header row added in onCreate.
	 */
	public class CategoriesAdapter extends BaseAdapter {
		   	private Context mContext;
		   	
		   	public CategoriesAdapter(Context c) {
		   		mContext = c;
		   	}
		   
		   	public int getCount() {
		   		int subjects = 0;
		   		if (SelectedGame != null)
		   			subjects = SelectedGame.Categories.size();
		    	return subjects;
		   	}
		   
		   	public Category getItem(int position) {
		   		Category category = null;
		   		if (SelectedGame != null)
		   			category = SelectedGame.Categories.get(position);
		    	return category;
		   	}
		   
		   	public long getItemId(int position) {
		   		return 0;
		   	}
		   
		   	@Override
		   	public View getView(int position, View convertView, ViewGroup parent) {
		 
		   		// A new TextView is built on every call instead of reusing convertView. The null
		   		// return happens only when no game is selected, which is also when getCount
		   		// returns 0.
		   		TextView view = null;
		 
		   		if (SelectedGame != null) 
	  			{
		   			Category cat = SelectedGame.Categories.get(position);
		   			view = new TextView(mContext);
		   			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		   			view.setPadding(0, 4, 0, 4);
		   			// Custom categories are marked by appending "**" to the name.
		   			if (cat.IsCustom == 0)
		   				view.setText(cat.CategoryName);
		   			else
		   				view.setText(cat.CategoryName.concat("**"));
	  			}
			    return view;
		   	}
		}
	
	//FRIENDS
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
			@Override
		   	public View getView(int position, View convertView, ViewGroup parent) {
		 
		   		View v = convertView;
		 
		   		if (v == null) {
		   			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   			v = mInflater.inflate(R.layout.item_friend, null);
		   		}
		 
		   		final Friend friend = appManager.ListOfFriends.get(position);
		   		
		  		if (friend != null) 
	  			{
		  			final TextView lblFriendUsername = (TextView) v.findViewById(R.id.lblFriendUsername);
		  			lblFriendUsername.setText(friend.Username);
		  			
		  			// The friend's Date string is parsed with the pattern "MM/dd/yyyy HH:mm:ss a"
		  			// and shown as "MMM-dd-yyyy". On a parse failure, the stack trace is printed
		  			// and the current time is shown instead.
		  			SimpleDateFormat dateFor = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
		  			SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
		  			Date date = new Date(); 
		  			try {
		  				date = dateFor.parse(friend.Date);
		  			} catch (ParseException e) {
		  				e.printStackTrace();
		  			}
		  			
		  			String dateString = formatter.format(date.getTime());
		  			final TextView lblFriendPlayed = (TextView) v.findViewById(R.id.lblFriendDatePlayed);
		  			lblFriendPlayed.setText("Last played: ".concat(dateString).concat("  (USA ET)"));
		  			
		  	   		ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
		  	   		Drawable active = getResources().getDrawable(R.drawable.online);
		  	   		Drawable inactive = getResources().getDrawable(R.drawable.offline1);
		  	   				
		  	   		// The online icon is used only when IsOnline is 1, which OnCheckFriendStatus
		  	   		// refreshes; any other value shows the offline icon.
		  	   		if (friend.IsOnline == 1)
		  	   			imgStatus.setImageDrawable(active);
		  	   		else
		  	   			imgStatus.setImageDrawable(inactive);
	  			}
			    return v;
		   	}
		}
}
