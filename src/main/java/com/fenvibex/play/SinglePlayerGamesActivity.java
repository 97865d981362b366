/*
 * Shows the single-player games held in appManager.ListOfSinglePlayerGames and, for the tapped
 * game, a tabbed detail area of players, subjects and info. Three adapters draw that area, and all
 * of them read the shared SelectedGame field, so a selection change plus notifyDataSetChanged
 * redraws everything. Requests go out through appManager.conn, and their responses come back
 * through the On... overrides, which post their UI work with runOnUiThread. Playing a game opens a
 * full-screen waiting dialog that animates its text on one timer. After four seconds a second
 * timer turns the selected game into a one-player, round-one game in appManager.CurrentGame and
 * starts PlaySinglePlayerGameActivity. A past-players dialog lets the user view friends or queue
 * them for deletion, and the queue is sent as one batch when that dialog is confirmed.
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.fenvibex.entity.PlayerProfile;
import com.fenvibex.entity.Round;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * Registers itself as the appManager delegate while in front, so server responses arrive in the
 * On... overrides further down.
 */
public class SinglePlayerGamesActivity extends BaseActivity {

	/**
	 * None of these adapters keeps its own copy of data: players and subjects come from
	 * SelectedGame and games from appManager.ListOfSinglePlayerGames, so a notify call is all they
	 * need after that state changes.
	 */
	AllGamesAdapter adapterAllGames;
	CategoriesAdapter adapterCategories;
	PlayersAdapter adapterPlayers;
	ListView listViewPlayers, listViewCategories, listViewAllGames;

	AlertDialog.Builder builder;
	Context mContext;

	RadioButton rbPlayers, rbSubjects, rbInfo;

	TextView txtShowingGames;
	CheckBox chkPrivateGames;
	Button btnPlayGame, btnAvatars;
	
	LinearLayout pnlLanguageInfo;
	
	Dialog dialogPreStart;

	LinearLayout mainLayout;

	ScrollView listOfInfoData;
	TextView txtGameNameInfo, txtPublishedByInfo, txtNumOfSubjectsInfo,
			txtGameEndsTextInfo, txtGameEndsValueInfo, txtMaxRoundTimeInfo,
			txtLanguageInfo;
	EditText txtPrivateEmail;

	/**
	 * The game shown in the detail tabs and highlighted in the games list. It is null until a row
	 * is tapped or a play extra arrives, and it is reset to null when a server refresh no longer
	 * lists it; the adapters and the start timer all read it.
	 */
	Game SelectedGame;

	/**
	 * showAvatars enables the avatar image in player rows and becomes true only after a profile or
	 * game-profile response; showPrivateGames just mirrors the checkbox here.
	 */
	Boolean isReloadLast = false, showAvatars, showPrivateGames = false;

	Dialog dialogFriends, dialogPromptSearch;

	FriendsAdapter adapterFriends;
		
	/**
	 * Row of the friend being acted on, written by the context menu and by the friends list tap
	 * and read later by the view and delete handlers, so it must still point at that friend when
	 * they run.
	 */
	int friendIndex;

	SQLHandler mDbHelper;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_player_games);
		
		// Delegate and active-activity registration is repeated in onResume, so it holds again
		// each time this screen comes back to the front.
		appManager = AppManagerSingleton.getAppManager();		
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		
		mContext = this;		
		// Single-player mode is set here and set again by the start timer just before launching
		// the game.
		appManager.isSinglePlayerMode = 1;
		
        showAvatars = false;
        
		if(appManager.playSound == 1)
		playSound(appManager.soundId_NewScreen, mContext);

		mDbHelper = new SQLHandler(this);
		
		// Search filters go back to fixed defaults every time this screen is created.
		searchMinPlayers = 2;
		searchMinSubjects = 4;
		searchMaxSubjects = 20;
		searchGameEnds = 0;
		searchGameStarted = 0;
		searchUsername = "";
		searchGameId = 0;
		
		findControls();
		
		// The avatars button stays hidden until a game with at least one player is selected on the
		// Players tab.
		btnAvatars.setVisibility(View.GONE);		
		
		// A positive "play" extra skips the list: appManager.CurrentGame becomes SelectedGame and
		// the waiting dialog starts at once. This happens before the adapters below are built, but
		// the dialog and its timers only use mContext, SelectedGame and appManager, all set by
		// now.
		int play = getIntent().getIntExtra("play", 0);
		if (play > 0) {
			this.SelectedGame = appManager.CurrentGame;
			btnPlayGame_Click(null);
		}

		isReloadLast = true;
		
		builder = new AlertDialog.Builder(this);
				
		adapterPlayers = new PlayersAdapter(this);
		
		adapterCategories = new CategoriesAdapter(this);
		
		adapterAllGames = new AllGamesAdapter(this);
		adapterAllGames.notifyDataSetChanged();

		listViewCategories
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// the header row takes position 0
						Category cat = SelectedGame.Categories.get(position - 1);
						appManager.showDialogAlert("More info...", cat.Description);
						
						// Returning false leaves the long press unconsumed, unlike the players
						// list below, which returns true.
						return false;
					}
				});
		
		listViewPlayers
		.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
		
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Swipe, mContext);
				
				// The players list has no header row, so position indexes ListOfPlayers directly.
				Player player = SelectedGame.ListOfPlayers.get(position);

				Intent myIntent = new Intent(mContext, ProfileViewActivity.class);
				// The profile screen receives the player id as a string together with the
				// username.
				myIntent.putExtra("playerId", String.valueOf(player.PlayerId));
				myIntent.putExtra("un", player.Username);
				startActivity(myIntent);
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
		// Added before setAdapter and as non-selectable, so the header takes position 0 and shifts
		// every subject's click position up by one.
		listViewCategories.addHeaderView(header, null, false);

		listViewPlayers.setAdapter(adapterPlayers);
		
		listViewCategories.setAdapter(adapterCategories);
		
		listViewAllGames.setAdapter(adapterAllGames);

		listViewAllGames.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View item,
					int position, long id) {				

				if(appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext); 
				
				// Selection keeps the list's own Game object, which AllGamesAdapter compares by
				// reference to highlight the row.
				Game game = adapterAllGames.getItem(position);   	
				SelectedGame = new Game();
				SelectedGame = game;

				// The avatars button is shown only on the Players tab and only when the game has
				// players.
				if ( SelectedGame.ListOfPlayers.size() > 0 && rbPlayers.isChecked()) btnAvatars.setVisibility(View.VISIBLE);
				else btnAvatars.setVisibility(View.GONE);
				btnPlayGame.setVisibility(View.VISIBLE);
				
				// The tab that is already checked stays active, and only its view is shown for the
				// newly selected game.
				if (rbPlayers.isChecked()) {
					listViewPlayers.setVisibility(View.VISIBLE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.GONE);
				} else if (rbSubjects.isChecked()) {
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.VISIBLE);
					listOfInfoData.setVisibility(View.GONE);
				} else {
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.VISIBLE);
				}
				
				txtGameNameInfo.setText(SelectedGame.Name);
				// The publisher is the username of the player whose id equals CreatorId. A game
				// with no players is labelled as coming from the server, and if players exist but
				// none matches, the label keeps its previous text.
				if ( SelectedGame.ListOfPlayers.size() > 0)
				{
					for (Player p : SelectedGame.ListOfPlayers)
					{
						if (p.PlayerId == SelectedGame.CreatorId)
						{
							txtPublishedByInfo.setText(p.Username);
						}
					}
				}
				else
				{
					txtPublishedByInfo.setText("Server");
				}
				txtNumOfSubjectsInfo.setText(String.valueOf(SelectedGame.Categories.size()));
				// A positive round count means the game ends after that many rounds; zero or less
				// means it ends on points.
				if (SelectedGame.NumberOfRounds > 0)
				{
					txtGameEndsTextInfo.setText("End - number of rounds: ");
					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfRounds));
				}
				else
				{
					txtGameEndsTextInfo.setText("End - number of points: ");
					txtGameEndsValueInfo.setText(String.valueOf(SelectedGame.NumberOfPoints));
				}
				// Seconds are split into whole minutes and the remainder, so 125 becomes "2min
				// 5s".
				int min = SelectedGame.MaxRoundTime / 60;
				int sec = SelectedGame.MaxRoundTime % 60;
				txtMaxRoundTimeInfo.setText(min + "min " +  sec + "s");
				txtLanguageInfo.setText(SelectedGame.Language);
				
				// The language row appears only for games whose Language is not "English";
				// Language must be non-null here.
				if (SelectedGame.Language.equals("English")) pnlLanguageInfo.setVisibility(View.GONE);
				else pnlLanguageInfo.setVisibility(View.VISIBLE);
				
				// Refreshing all three adapters redraws the detail lists for the new game and
				// moves the yellow highlight in the games list.
				adapterPlayers.notifyDataSetChanged();	
				adapterCategories.notifyDataSetChanged();	
				adapterAllGames.notifyDataSetChanged();
			}
		}); 
		
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Re-fetches the singleton and re-registers, since the delegate and the active activity
		// must point here whenever this screen is visible.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
		
        adapterAllGames.notifyDataSetChanged();
        adapterCategories.notifyDataSetChanged();
        adapterPlayers.notifyDataSetChanged();

        // Each return to the screen resets the detail area to the Players tab and its background,
        // matching rbPlayers being checked just below.
        listViewPlayers.setVisibility(View.VISIBLE);
        listViewCategories.setVisibility(View.GONE);
        listOfInfoData.setVisibility(View.GONE);
        
        mainLayout.setBackgroundResource(R.drawable.game_l1);
        rbPlayers.setChecked(true);
        
        isReloadLast = true;   
        
		// The buttons follow whether a game is still selected. No tab check is needed because
		// Players has just been forced on.
		if ( SelectedGame != null)
		{
			if ( SelectedGame.ListOfPlayers.size() > 0) btnAvatars.setVisibility(View.VISIBLE);
			else btnAvatars.setVisibility(View.GONE);
			btnPlayGame.setVisibility(View.VISIBLE);
		}
		else 
		{
			btnAvatars.setVisibility(View.GONE);
			btnPlayGame.setVisibility(View.GONE);
		}
		adapterAllGames.notifyDataSetChanged();
	}

	/**
	 * Binds every view field from activity_single_player_games; onCreate calls it before any
	 * listener or adapter touches these fields.
	 */
	public void findControls() {
		txtShowingGames = (TextView) findViewById(R.id.txtShowingGames);
		chkPrivateGames = (CheckBox) findViewById(R.id.chkPrivateGames);
		 btnPlayGame = (Button) findViewById(R.id.btnPlayGame);
		 
		mainLayout = (LinearLayout) findViewById(R.id.mainLayoutAllGames);
		listOfInfoData = (ScrollView) findViewById(R.id.listInfoAllGames);
		txtGameNameInfo = (TextView) findViewById(R.id.lblGameNameInfo);
		txtPublishedByInfo = (TextView) findViewById(R.id.lblPublishedByInfo);
		txtNumOfSubjectsInfo = (TextView) findViewById(R.id.lblNumOfSubjectsInfo);
		txtGameEndsTextInfo = (TextView) findViewById(R.id.lblGameEndsTextInfo);
		txtGameEndsValueInfo = (TextView) findViewById(R.id.lblGameEndsValueInfo);
		txtMaxRoundTimeInfo = (TextView) findViewById(R.id.lblMaxRoundTimeInfo);
		txtLanguageInfo = (TextView) findViewById(R.id.lblLanguageInfo);
		pnlLanguageInfo = (LinearLayout) findViewById(R.id.pnlLanguageInfo);
		
		listViewPlayers = (ListView) findViewById(R.id.listOfPlayersAllGames);
		listViewCategories = (ListView) findViewById(R.id.listOfSubjectsAllGames);
		listViewAllGames = (ListView) findViewById(R.id.listAllGames);

		 rbPlayers = (RadioButton) findViewById(R.id.btnAllGamesPlayers);
		 rbSubjects = (RadioButton) findViewById(R.id.btnAllGamesSubjects);
		 rbInfo = (RadioButton) findViewById(R.id.btnAllGamesInfo);
		 
		 btnAvatars = (Button) findViewById(R.id.btnAvatars);		 
		
	}


	/**
	 * Builds a friend menu for a long-pressed row. If menuInfo is not adapter menu info, the
	 * method returns without adding items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// The row position is used as an index into appManager.ListOfFriends, so the menu only
		// matches rows that come from a list bound to that list.
		friendIndex = info.position;
		final Friend fr = appManager.ListOfFriends
				.get(friendIndex);

		menu.setHeaderTitle(fr.Username);

		// Ids 123 to 125 are local to this menu; Cancel has no listener and only closes the menu.
		MenuItem profile = menu.add(0, 123, 0, "View profile");
		MenuItem delete = menu.add(0, 124, 1, "Delete");
		menu.add(0, 125, 1, "Cancel");

		profile.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				if(appManager.playSound == 1)
					playSound(appManager.soundId_Swipe, mContext);
				
				// Reads friendIndex again instead of fr, so it follows whichever row the field
				// holds when the item is clicked.
				Friend friend = appManager.ListOfFriends
						.get(friendIndex);

				Intent myIntent = new Intent(mContext, ProfileViewActivity.class);
				myIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
				myIntent.putExtra("un", friend.Username);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_up, 0);

				return true;

			}
		});

		delete.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				final Dialog dialog = new Dialog(mContext,
						R.style.CustomDialogTheme);
				dialog.setContentView(R.layout.new_dialog);
				dialog.setCanceledOnTouchOutside(false);
				Button btnOk = (Button) dialog
						.findViewById(R.id.btnConfirmDialog);
				btnOk.setText("Yes");
				Button btnCancel = (Button) dialog
						.findViewById(R.id.btnCancelDialog);
				btnCancel.setText("No");
				TextView dialog_header = (TextView) dialog
						.findViewById(R.id.dialog_header);
				dialog_header.setText("Delete Friend");
				TextView dialog_message = (TextView) dialog
						.findViewById(R.id.dialog_message);
				dialog_message.setText("Are you sure?");
				btnOk.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Deletion is only queued here: the friend goes into ListOfFriendsToRemove
						// and out of ListOfFriends, and the server is told later when the friends
						// dialog's OK is pressed. Any exception in these steps is swallowed, and
						// the dialog closes regardless.
						try {
							appManager.ListOfFriendsToRemove.add(fr);
							appManager.ListOfFriends
									.remove(friendIndex);
							adapterFriends.notifyDataSetChanged();
						} catch (Exception e) {

						}

						dialog.dismiss();
					}
				});
				btnCancel.setOnClickListener(new OnClickListener() {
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
	 * Back drops appManager.NewGame, returns to StartActivity with CLEAR_TOP and finishes this
	 * activity; every other key falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
	    	Intent myIntent = new Intent(this, StartActivity.class);
			appManager.NewGame = null;
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
	    	finish();
	    } else {
	        ret = super.onKeyDown(keyCode,  event); 
	    } 
	 
	    return ret;
    }
	
	/**
	 * Same route as the back key, except that this method does not call finish() itself.
	 */
	public void btnBack_Click(View view) {
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
		Intent myIntent = new Intent(this, StartActivity.class);
		appManager.NewGame = null;
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}
	
	public void btnHelp_Click(View view) {
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
		appManager.showHelp("Games", "file:///android_asset/help_games.html", false);
	}
	
	/**
	 * Requests the local player's own profile, with PId set to the local player id. The activity
	 * indicator stays up until OnGetPlayerProfileResponse hides it, and nothing happens when there
	 * is no connection.
	 */
	public void btnShowAvatars_Click(View view) {
		
		if (appManager.IsConnected) 
		{
			if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
			
			IQ iq = new IQ( null, null, "get");
			Query query = new Query( Query.NS_PLAYER_PROFILE );
			StringBuilder xml = new StringBuilder("<profile "); 
			xml.append("PId=\"").append(appManager.player.PlayerId).append("\">");
			xml.append("</profile>");
			query.AddInnerText(xml.toString());
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);	
			
			showActivityIndicator(mContext, "");	
		}
	}
	
	public void btnSearch_Click(View view) {
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
	}

	/**
	 * With no friends cached, this requests page 0 and sets friendsPage to 0, so
	 * OnGetFriendsResponse opens the dialog once data arrives. Otherwise the dialog opens straight
	 * from the cached list.
	 */
	public void btnFriends_Click(View view) {

		if (appManager.ListOfFriends.size() == 0) {
			
			appManager.showActivityIndicator(mContext, "");

			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_GET_FRIENDS);
			// The page attribute is the number of friends already held, which is always 0 inside
			// this branch.
			String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size())
					+ "\"></page>";
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);	
			appManager.friendsPage = 0;
		} else
			this.ShowFriendsDialog();

	}
	
	/**
	 * Each call builds a new dialog and replaces adapterFriends, so later notify calls refresh the
	 * newest dialog's list.
	 */
	public void ShowFriendsDialog() {
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
		
		// Online status is requested before the dialog opens; OnCheckFriendStatus redraws the rows
		// when the answer arrives.
		checkIfFriendIsOnline();

		dialogFriends = new Dialog(this, R.style.CustomDialogTheme);
		dialogFriends.setContentView(R.layout.friends_layout);

		adapterFriends = new FriendsAdapter(this);

		ListView lstFriends = (ListView) dialogFriends
				.findViewById(R.id.lstFriends);
		
		lstFriends.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext);
				
				// Tapping a friend hides the list and opens an action dialog. Cancel, or a
				// confirmed delete, brings the list back.
				friendIndex = position;
				final Friend friend = appManager.ListOfFriends.get(position);	
				
				dialogFriends.dismiss();
				final Dialog dialogPromptSearch = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogPromptSearch.setContentView(R.layout.friend_actions_dialog);						
								
				Button btnProfile = (Button) dialogPromptSearch
						.findViewById(R.id.btnProfile);
				Button btnDelete = (Button) dialogPromptSearch
						.findViewById(R.id.btnDelete);
				Button btnCancel = (Button) dialogPromptSearch
						.findViewById(R.id.btnCancel);
				
				btnProfile.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogPromptSearch.dismiss();
						if(appManager.playSound == 1)
							playSound(appManager.soundId_Swipe, mContext);						
						
						Intent myIntent = new Intent(mContext, ProfileViewActivity.class);
						myIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
						myIntent.putExtra("un", friend.Username);
						startActivity(myIntent);
						overridePendingTransition(R.anim.slide_in_up, 0);
					}
				});
				
				btnDelete.setOnClickListener(new OnClickListener() {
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
						
						TextView dialog_header = (TextView) dialog.findViewById(R.id.dialog_header);
						dialog_header.setText("Delete Friend");
						TextView dialog_message = (TextView) dialog.findViewById(R.id.dialog_message);
						dialog_message.setText("Are you sure?");
						
						btnOk.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Same queued delete as the context menu; afterwards the friends
								// dialog is shown again without the removed row.
								try {
									appManager.ListOfFriendsToRemove.add(friend);
									appManager.ListOfFriends.remove(friendIndex);
									adapterFriends.notifyDataSetChanged();
								} catch (Exception e) {									
								}
								
								dialog.dismiss();
								dialogFriends.show();
							}
						});
						
						btnCancel.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
										
						dialog.show();
					}
				});
				
				btnCancel.setOnClickListener(new OnClickListener() {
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

		TextView dialog_header = (TextView) dialogFriends
				.findViewById(R.id.friends_dialog_header);
		dialog_header.setText("Past Players");

		Button btnMore = (Button) dialogFriends.findViewById(R.id.btnFriendsMore);
		// With an empty list there is nothing to page past, so the More button is hidden.
		if (appManager.ListOfFriends.size() == 0)
			btnMore.setVisibility(View.GONE);

		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				IQ iq = new IQ("", "", "get");
				Query query = new Query(Query.NS_GET_FRIENDS);

				// The offset counts friends still shown plus friends queued for deletion, so it
				// equals the number received so far even after local removals. For example, 8
				// shown and 2 queued request p="10".
				String xml = "<page p=\""
						+ String.valueOf(appManager.ListOfFriends.size() + appManager.ListOfFriendsToRemove.size())
						+ "\"></page>";

				query.AddInnerText(xml);

				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				
				// A friendsPage of 1 keeps OnGetFriendsResponse from opening a second dialog; it
				// only refreshes the open list.
				appManager.friendsPage = 1;
				showActivityIndicator(mContext, "");
			}
		});

		Button btnOk = (Button) dialogFriends
				.findViewById(R.id.btnFriendConfirmDialog);
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Swipe, mContext);
				
				// Queued deletions go out as one set request with a friend element per removal,
				// each holding the local player id and the friend's id. The queue is then cleared
				// so the same removals are not sent again.
				if (appManager.ListOfFriendsToRemove.size() > 0) {
					IQ iq = new IQ("", "", "set");

					Query query = new Query(Query.NS_SET_DELETE_FRIEND);

					String xml = "<friends>";
					for (Friend fr : appManager.ListOfFriendsToRemove) {
						String frXML = "<friend pId=\"";
						frXML = frXML.concat(
								String.valueOf(appManager.player.PlayerId))
								.concat("\" fId=\"");
						frXML = frXML.concat(String.valueOf(fr.PlayerId))
								.concat("\"></friend>");
						xml = xml.concat(frXML);
					}

					xml = xml.concat("</friends>");
					query.AddInnerText(xml);
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);

					appManager.ListOfFriendsToRemove.clear();
				}

				// Stores the friend count divided by 4 using integer division, so 9 friends give
				// 2.
				appManager.friendsPage = appManager.ListOfFriends.size() / 4;
				
				dialogFriends.dismiss();
			}
		});

		Button btnHelpFriends = (Button) dialogFriends.findViewById(R.id.btnFriendsHelp);
		btnHelpFriends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				appManager.showHelp("Past Players Help", "file:///android_asset/help_friends.html", false);
			}
		});

		dialogFriends.show();
	}

	/**
	 * Sends every cached username, HTML-encoded so quotes and angle brackets stay inside the un
	 * attribute. Nothing is sent when the list is empty.
	 */
	public void checkIfFriendIsOnline() {
		if ( appManager.ListOfFriends.size() > 0)
		{
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_CHECK_FRIEND_ONLINE);
			String xml = "<friends PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
			for (Friend fr : appManager.ListOfFriends)
			{
				xml = xml.concat("<fr un=\"").concat(TextUtils.htmlEncode(fr.Username)).concat("\"></fr>");
			}
			xml = xml.concat("</friends>");
			query.AddInnerText(xml);	
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
		}
	}
	
	/**
	 * Posts the refresh to the UI thread; adapterFriends must already have been created by
	 * ShowFriendsDialog.
	 */
	@Override
	public void OnCheckFriendStatus() {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapterFriends.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows a plain confirm dialog whose OK removes the friend at position from ListOfFriends
	 * directly. It bypasses ListOfFriendsToRemove, so this path queues no delete request.
	 */
	public void showConfirmDialog(String title, String message, Context context, final int position)
	{
		final String msg=message;
		final String tlt=title;
		final Context cntxt = context;

		runOnUiThread(new Runnable() { public void run() {

			AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);

			builder.setMessage(msg).setTitle(tlt)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					appManager.ListOfFriends.remove(position); 
					adapterFriends.notifyDataSetChanged();

					dialog.dismiss();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();    
			dialog.show();}});
	}

	public void btnCoins_Click(View view) {
		
		Intent myIntent = new Intent(this, PurchaseActivity.class);
		startActivity(myIntent);
	}
	
	/**
	 * Copies the checkbox state into showPrivateGames and redraws the games list.
	 */
	public void chkPrivateGamesClicked(View view) {
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
		boolean checked = ((CheckBox) view).isChecked();
		
		if (checked == true) showPrivateGames = true;
		else showPrivateGames = false;
		
		adapterAllGames.notifyDataSetChanged();
	}
	
	public void btnPreviousClick(View view)
	{
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
	}
	
	public void btnNextClick(View view)
	{
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
	}
	
	public void btnReloadClick(View view)
	{
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
	}
	
	/**
	 * Does nothing without a selected game. The waiting dialog cannot be cancelled by back or by
	 * touch and fills the window. Its Cancel button stops the dots timer and dismisses the dialog,
	 * and that also stops the launch, because the end timer checks that the dialog is still
	 * showing.
	 */
	public void btnPlayGame_Click(View view)
	{
		if (SelectedGame != null)
		{
			dialogPreStart = new Dialog(mContext, R.style.CustomDialogTheme);
			dialogPreStart.setContentView(R.layout.waiting_game_screen);
			Button btnCancel = (Button)dialogPreStart.findViewById(R.id.btnCancel);
			final Timer timerPreLoad = new Timer();
			
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					timerPreLoad.cancel();
					dialogPreStart.dismiss();
				}
			});
			
			dialogPreStart.setCancelable(false);
			dialogPreStart.show();
			
			WindowManager.LayoutParams params = dialogPreStart.getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialogPreStart.getWindow().setAttributes(params);
	
			// Runs every 1000 ms from time 0, adding a dot to the text until it reaches 40 or more
			// characters, then switching to a fixed loading message. The text is set through
			// setTextMsg because this code runs on the timer's thread.
			timerPreLoad.schedule(new TimerTask() {
			@Override
			public void run() {
					
					TextView txtWillStart = (TextView) dialogPreStart.findViewById(R.id.txtWillStart);
					String msg = "";
					
					if ( txtWillStart.getText().toString().length() < 40 )
						msg = txtWillStart.getText().toString().concat(".");
					else 
						msg = "Your game is loading right now" ;
					
					setTextMsg(msg);
				}
			}, 0, 1000);
			
			final Intent singlePlayerIntent = new Intent(this, PlaySinglePlayerGameActivity.class);
			
			// Fires once after 4000 ms, and launches only if the dialog is still up.
			Timer timerEndPreload = new Timer(); 
		    timerEndPreload.schedule(new TimerTask() {
				@Override
				public void run() {
		   
					if(dialogPreStart != null && dialogPreStart.isShowing())
				 	{
						if (timerPreLoad != null)
						{
							timerPreLoad.purge();
							timerPreLoad.cancel();
						}
						
						dialogPreStart.dismiss();
						
						appManager.isSinglePlayerMode = 1;
						appManager.SinglePLayerRoundId = 1;
						appManager.CurrentGame = SelectedGame;
						// Turns the chosen game into a solo game by replacing its player list with
						// the local player alone. This changes the same Game object that
						// SelectedGame and the games list hold.
						appManager.CurrentGame.ListOfPlayers.clear();
						appManager.CurrentGame.ListOfPlayers.add(appManager.player);					
						
						// The new round is built from the game's existing RoundId before RoundId
						// is reset to 1; after that, both the game and the round count from 1.
						appManager.CurrentGame.CurrentRound = new Round(appManager.CurrentGame.RoundId, 100);
						appManager.CurrentGame.RoundId = 1;
						appManager.CurrentGame.CurrentRound.Id = 1;
						// pick a random round letter, skipping index 0
						Random randomLetter = new Random();
						// nextInt(24) yields 0 to 23, so index runs from 1 to 24 and
						// appManager.Letters needs at least 25 entries.
						int index = randomLetter.nextInt(24) + 1;
						appManager.CurrentGame.CurrentRound.Letter = appManager.Letters[index];
												
						startActivity(singlePlayerIntent);	
				 	}
				}					
			}, 4000);	
		}
	}
	/**
	 * Posts the text change to the UI thread; dialogPreStart must still be the dialog that holds
	 * txtWillStart.
	 */
	public void setTextMsg(final String msg) {

		runOnUiThread(new Runnable() {
			public void run() {

				TextView txtWillStart = (TextView) dialogPreStart.findViewById(R.id.txtWillStart);
				txtWillStart.setText(msg);				
			}
		});
	}
	
	/**
	 * Each tab sets its own background even with no game selected, but it switches list visibility
	 * only when SelectedGame is set. The avatars button can become visible only on the Players
	 * tab.
	 */
	public void onRadioButtonClicked(View view) {
		if(appManager.playSound == 1)
		playSound(appManager.soundId_Tap, mContext);
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
		case R.id.btnAllGamesPlayers:
			if (checked) {
				if (SelectedGame != null) {
					listViewPlayers.setVisibility(View.VISIBLE);
					listViewCategories.setVisibility(View.GONE);
					listOfInfoData.setVisibility(View.GONE);
					if ( SelectedGame.ListOfPlayers.size() > 0) btnAvatars.setVisibility(View.VISIBLE);
					else btnAvatars.setVisibility(View.GONE);
				}
				mainLayout.setBackgroundResource(R.drawable.game_l1);
			}
			break;
		case R.id.btnAllGamesSubjects:
			if (checked) {
				btnAvatars.setVisibility(View.GONE);
				if (SelectedGame != null) {
					listViewPlayers.setVisibility(View.GONE);
					listViewCategories.setVisibility(View.VISIBLE);
					listOfInfoData.setVisibility(View.GONE);					
				}	
				mainLayout.setBackgroundResource(R.drawable.game_l2);
			}
			break;
		case R.id.btnAllGamesInfo:
			if (checked) {
				btnAvatars.setVisibility(View.GONE);
				if (SelectedGame != null) {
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
	 * The profile parsed from the XML is applied only if the local player has none yet, so later
	 * responses leave it unchanged. After that the selection is checked, avatars are enabled and
	 * every list is redrawn.
	 */
	@Override
	public void OnGetPlayerProfileResponse(final Element response) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				hideActivityIndicator();			
				
				if (appManager.player.Profile == null) {
					appManager.player.Profile = new PlayerProfile();
					appManager.player.Profile.FromXml(response);

				}

				// If the refreshed game list no longer holds the selected game, the selection is
				// cleared so the detail adapters show nothing.
				if (!appManager.ListOfSinglePlayerGames.contains(SelectedGame))
				{
					SelectedGame = null;
					btnAvatars.setVisibility(View.GONE);
				}
				
				if ( SelectedGame != null && SelectedGame.ListOfPlayers.size() == 0) btnAvatars.setVisibility(View.GONE);
				
				showAvatars = true;
				adapterPlayers.notifyDataSetChanged();
				adapterCategories.notifyDataSetChanged();
				adapterAllGames.notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Same refresh as the profile response, but without touching the player's profile.
	 */
	@Override
	public void OnGetGameProfilesResponse() {
		
		runOnUiThread(new Runnable() {
			public void run() {
				
				hideActivityIndicator();			
				if (!appManager.ListOfSinglePlayerGames.contains(SelectedGame))
				{
					SelectedGame = null;
					btnAvatars.setVisibility(View.GONE);
				}
				
				if ( SelectedGame != null && SelectedGame.ListOfPlayers.size() == 0) btnAvatars.setVisibility(View.GONE);
				
				showAvatars = true;
				adapterPlayers.notifyDataSetChanged();
				adapterCategories.notifyDataSetChanged();
				adapterAllGames.notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * friendsPage 0 marks the first load from btnFriends_Click, which opens the dialog; a More
	 * request has set 1, so only the open list is refreshed.
	 */
	@Override
	public void OnGetFriendsResponse() {
		
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (appManager.friendsPage == 0)				
					ShowFriendsDialog();
				
				if (adapterFriends != null) 					
					adapterFriends.notifyDataSetChanged();
				
				hideActivityIndicator();
			}
		});
	}
	
	/**
	 * Rows for SelectedGame's players; the count is 0 while nothing is selected.
	 */
	public class PlayersAdapter extends BaseAdapter {
		private Context mContext;

		public PlayersAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			if ( SelectedGame != null) return SelectedGame.ListOfPlayers.size();
			else return 0;
		}

		public Player getItem(int position) {
			if ( SelectedGame != null) return SelectedGame.ListOfPlayers.get(position);
			else return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_player, null);
			}
			
			if ( SelectedGame != null)
			{
				Player player = SelectedGame.ListOfPlayers.get(position);
				
				ImageView imgStatus = (ImageView) v.findViewById(R.id.imgPlayerStatus);
				// A recycled row is cleared first, so an old creator badge or avatar does not
				// carry over; only the creator gets the gc_status badge.
				imgStatus.setImageDrawable(null);
				if ( player.PlayerId == SelectedGame.CreatorId)
					imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.gc_status));
				
				ImageView imgProfile = (ImageView) v.findViewById(R.id.imgPlayerProfile);
				imgProfile.setImageBitmap(null);
				// The avatar is made visible once showAvatars is true; a player with a null
				// Profile keeps an empty image.
				if (showAvatars) imgProfile.setVisibility(View.VISIBLE);
				
				if (player.Profile != null ) {
					// A player whose profile has no image gets the bitmap of the "unknown"
					// drawable instead.
					if (player.Profile.ProfileImage != null)
						imgProfile.setImageBitmap(player.Profile.ProfileImage);			
					else imgProfile
							.setImageBitmap(((BitmapDrawable) getResources()
									.getDrawable(R.drawable.unknown)).getBitmap());
				}
	
				TextView lblPlayerUsername = (TextView) v.findViewById(R.id.lblPlayerUsername);	
				lblPlayerUsername.setText(player.Username);
			}
			
			return v;
		}
	}
	
	/**
	 * Rows read appManager.ListOfFriends live, so queued deletions disappear on the next notify
	 * call.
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

			Friend friend = appManager.ListOfFriends.get(position);

			if (friend != null) {

				TextView lblFriendUsername = (TextView) v
						.findViewById(R.id.lblFriendUsername);

				lblFriendUsername.setText(friend.Username);

				// Friend.Date is parsed with the month/day/year time pattern and shown again as a
				// short month name, day and year. If parsing fails, the current date is shown
				// instead.
				SimpleDateFormat dateFor = new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss a");
				SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");

				Date date = new Date();
				try {
					date = dateFor.parse(friend.Date);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String dateString = formatter.format(date.getTime());

				TextView lblFriendPlayed = (TextView) v
						.findViewById(R.id.lblFriendDatePlayed);

				lblFriendPlayed.setText("Last played: ".concat(dateString)
						.concat("  (USA ET)"));

				ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);

				Drawable active = getResources().getDrawable(R.drawable.online);
				Drawable inactive = getResources().getDrawable(
						R.drawable.offline1);

				// Only an IsOnline value of 1 shows the online icon; any other value shows the
				// offline one.
				if (friend.IsOnline == 1) {
					imgStatus.setImageDrawable(active);
				} else {
					imgStatus.setImageDrawable(inactive);
				}
			}

			return v;
		}
	}
		
	/**
	 * Subject rows for SelectedGame; the header added in onCreate is handled by the ListView and
	 * is not counted here.
	 */
	public class CategoriesAdapter extends BaseAdapter {
		private Context mContext;

		public CategoriesAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {		
			if (SelectedGame != null) return SelectedGame.Categories.size();
			else return 0;
		}

		public Category getItem(int position) {
			if (SelectedGame != null) return SelectedGame.Categories.get(position);
			else return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
						
			TextView view = null;
			
			if (SelectedGame != null)
			{
				Category cat = SelectedGame.Categories.get(position); 
				
				// A new TextView is built on every call, so convertView is never reused and no
				// view is returned while nothing is selected.
				view = new TextView(mContext);
			    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			    view.setPadding(0, 4, 0, 4);
			    
			    // Custom subjects, where IsCustom is not 0, get a trailing "**" after their name.
			    if ( cat.IsCustom == 0)	view.setText(cat.CategoryName);
			    else view.setText(cat.CategoryName.concat("**"));
			    
			}
			
			return view;
		}
	}
	
	/**
	 * Rows for appManager.ListOfSinglePlayerGames, with the selected game's row highlighted.
	 */
	public class AllGamesAdapter extends BaseAdapter {
		private Context mContext;

		public AllGamesAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Besides returning the row count, this rewrites the "Showing games" label each time the
		 * list asks for the count.
		 */
		public int getCount() {

			int rowCount = appManager.ListOfSinglePlayerGames.size();
			
			if (rowCount == 0)
				txtShowingGames.setText("No games available");
			else
			{
				// The range runs from currentStartIndex to currentStartIndex plus the size of
				// appManager.ListOfGames minus one. For example, a start of 11 with 10 games reads
				// "Showing games 11 - 20 of" followed by totalGames.
				String msg = "Showing games ".concat(String.valueOf(appManager.currentStartIndex)).concat(" - ");
				msg = msg.concat(String.valueOf(appManager.ListOfGames.size() + appManager.currentStartIndex - 1)).concat(" of ");
				msg = msg.concat(String.valueOf(appManager.totalGames)).concat(".");
				
				txtShowingGames.setText(msg);
			}
			
			return rowCount;
		}

		public Game getItem(int position) {
			return appManager.ListOfSinglePlayerGames.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.single_player_game_item, null);
			}

			Game game = appManager.ListOfSinglePlayerGames.get(position);
			String name = "";
			
			if (game != null) {

				TextView txtGameName = (TextView) v
						.findViewById(R.id.lblAllGamesName);
				name = game.Name;
				// Every game title has " - for " and the local player's username appended.
				name = name + " - for " + appManager.player.Username;
				txtGameName.setText(name);

				TextView txtNumOfSubjects = (TextView) v
						.findViewById(R.id.lblAllGamesNumOfSubjects);
				txtNumOfSubjects
						.setText(String.valueOf(game.Categories.size()));

				TextView txtGamEnds = (TextView) v
						.findViewById(R.id.lblAllGamesRounds);
				
				TextView txtGamEndsText = (TextView) v
						.findViewById(R.id.lblAllGamesGameEndsText);				
				
				// The same rule as the info tab: a positive round count shows rounds, otherwise
				// the point target.
				if (game.NumberOfRounds > 0)
				{
					txtGamEndsText.setText("Rounds: ");
					txtGamEnds.setText(String.valueOf(game.NumberOfRounds));
				}
				else
				{
					txtGamEndsText.setText("Points: ");
					txtGamEnds.setText(String.valueOf(game.NumberOfPoints));
				}				
			}
			
			// Reference comparison: a row is yellow only when it holds the exact object stored in
			// SelectedGame, and recycled rows are reset to transparent otherwise.
			if (SelectedGame == game) {
				v.setBackgroundColor(getResources().getColor(R.color.yellow));
			} else {
				v.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			
			return v;
		}
	}
	
}
