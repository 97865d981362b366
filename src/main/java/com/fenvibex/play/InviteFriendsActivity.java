/*
 * Builds the list of people to invite to the game held in appManager.NewGame, then publishes that
 * game and sends the invites. Invitees come from taps on the friends list, a typed username or a
 * typed e-mail address, and they collect in playersToInvite. Publishing goes ahead only when the
 * current server lists the game's language. If it does not, the user picks a server for that
 * language and the app manager is torn down and rebuilt against it. A chain of delegate callbacks
 * then runs: auth, user check, languages, friends, categories, and finally the publish request. A
 * 10-second timer guards that reconnect, and changeServerForPublish, OldServerIP and OldServer
 * carry the switch state between the callbacks.
 */
package com.fenvibex.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

public class InviteFriendsActivity extends BaseActivity
{

	EditText txtUsername;
	EditText txtEmail;
	Button btnSendInvite;
	/**
	 * Assigned only in OnGetPlayersToInviteResponse.
	 */
	ArrayList<Player> filteredPlayers;
	PlayersToInviteAdapter playersToInviteAdapter;
	FriendsAdapter friendsAdapter;
	/**
	 * Queued usernames and e-mail addresses, shown by PlayersToInviteAdapter. Every add path first
	 * checks contains, so entries stay unique. The Send Invite button is enabled exactly while
	 * this list is non-empty.
	 */
	ArrayList<String> playersToInvite;
	/**
	 * Row position saved by the long-press handler and read later by the action dialog's click
	 * listener.
	 */
	int deleteId;
	/**
	 * Reused for every long press; title and items are set again each time before create().
	 */
	AlertDialog.Builder builder;
	AlertDialog.Builder builderConfirm;
	Context mContext;
	SQLHandler mDbHelper;
	Intent gamesIntent;
	
	ListView lstServers;
	ServersAdapter adapterFilteredServers;
	Player player;
	/**
	 * Set to true once a server is chosen for publishing (and again on Cancel in the reconnect
	 * dialog). OnAuthResponse and OnCheckUserResponse act only while it is true.
	 */
	Boolean changeServerForPublish;
	/**
	 * Ten-second reconnect guard. It is cancelled by OnAuthResponse, timerElapsed and onDestroy.
	 */
	Timer connTimer;
	/**
	 * Keeps the game being published across destroyAppManager. OnAuthResponse puts it back into
	 * the new app manager's NewGame.
	 */
	Game GameToPublishOnCHangeServer;
	/**
	 * Saved before switching servers, so Cancel in the reconnect dialog can go back.
	 * OnGetCategoriesResponse compares the current IP against it.
	 */
	String OldServerIP;
	Server OldServer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);

		// Registers this activity as the delegate and active activity, so network callbacks arrive
		// in the On... methods below.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;
		appManager.activeActivity = InviteFriendsActivity.this;
		
		gamesIntent = new Intent(InviteFriendsActivity.this, GamesActivity.class);
		mContext = this;
		mDbHelper = new SQLHandler(InviteFriendsActivity.this);

		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_NewScreen, InviteFriendsActivity.this);
		}

		txtUsername = (EditText) findViewById(R.id.txtInviteUsername);
		txtEmail = (EditText) findViewById(R.id.txtInviteEmail);

		builder = new AlertDialog.Builder(InviteFriendsActivity.this);
		builderConfirm = new AlertDialog.Builder(InviteFriendsActivity.this);

		filteredPlayers = new ArrayList<Player>();

		playersToInvite = new ArrayList<String>();
		ListView listPlToInvite = (ListView) findViewById(R.id.listPlayersToInvite);
		playersToInviteAdapter = new PlayersToInviteAdapter(
				InviteFriendsActivity.this);
		listPlToInvite.setAdapter(playersToInviteAdapter);
		
		btnSendInvite = (Button) findViewById(R.id.btnSendInvite);
		// Stays disabled until the first invitee is queued.
		btnSendInvite.setEnabled(false);

		listPlToInvite.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				// Tap - play
				if (appManager.playSound == 1)
				{
					playSound(appManager.soundId_Tap, mContext);
				}

				// The dialog title is the entry's text, and the position is stored in deleteId for
				// the listener to use.
				builder.setTitle(playersToInvite.get(position));
				deleteId = position;

				builder.setItems(R.array.action_list,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Whichever action_list item is picked, the entry at deleteId is
								// removed.
								playersToInvite.remove(deleteId);
								if (playersToInvite.size() == 0) {
									btnSendInvite.setEnabled(false);
								}
								playersToInviteAdapter.notifyDataSetChanged();
							}
						});

				AlertDialog dlg = builder.create();
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
				return false;
			}
		});

		ListView friendsList = (ListView) findViewById(R.id.listPrevPlayed);

		friendsAdapter = new FriendsAdapter(InviteFriendsActivity.this);

		friendsList.setAdapter(friendsAdapter);
		friendsList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id)
			{
				if (appManager.playSound == 1)
				{
					playSound(appManager.soundId_Tap, mContext);
				}
				
				// Positions map straight onto appManager.ListOfFriends, because FriendsAdapter
				// renders that same list. A friend already queued is ignored.
				if (!playersToInvite.contains(appManager.ListOfFriends.get(position).Username)) {
					playersToInvite.add(appManager.ListOfFriends.get(position).Username);
					btnSendInvite.setEnabled(true);
					playersToInviteAdapter.notifyDataSetChanged();
				}
				
			}
		});

		friendsList.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long id)
			{
				if (appManager.playSound == 1)
				{
					playSound(appManager.soundId_Swipe, mContext);
				}

				Friend friend = appManager.ListOfFriends.get(position);

				Intent profileIntent = new Intent(mContext,
						ProfileViewActivity.class);
				// The player id is passed as a String extra alongside the username.
				profileIntent.putExtra("playerId",
						String.valueOf(friend.PlayerId));
				profileIntent.putExtra("un", friend.Username);

				InviteFriendsActivity.this.startActivity(profileIntent);
				InviteFriendsActivity.this.overridePendingTransition(
						R.anim.slide_in_up, 0);

				// Returning true consumes the long press, so the item click that queues the friend
				// does not also fire.
				return true;
			}
		});

		// Sends a request only when friends are already loaded.
		checkIfFriendIsOnline();

		// With no friends loaded yet, this requests the first batch; p is the current count, 0
		// here. The reply lands in OnGetFriendsResponse, which hides the indicator or goes on to
		// fetch categories.
		if (appManager.ListOfFriends.size() == 0)
		{
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_GET_FRIENDS);

			String xml = "<page p=\""
					+ String.valueOf(appManager.ListOfFriends.size())
					+ "\"></page>";
			query.AddInnerText(xml);

			iq.AddInnerPacket(query);

			appManager.conn.sendNetworkPacket(iq);
			// Set to 0 here, while btnMoreFriends_Click and OnGetLanguagesResponse set it to 1.
			appManager.friendsPage = 0;

			showActivityIndicator(mContext, "");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers again so callbacks come back here after another screen, such as the profile
		// view, has been in front.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = InviteFriendsActivity.this;
		mContext = this;
	}

	public void btnBack_Click(View view)
	{
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, mContext);
		}

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retVal;
		// key press plays the tap sound
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, mContext);
		}

		// Back closes the screen and reports the key as handled; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			retVal = true;
		}
		else
		{
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	public void btnCoins_Click(View view)
	{
		Intent purchaseIntent = new Intent(InviteFriendsActivity.this,
				PurchaseActivity.class);
		startActivity(purchaseIntent);
	}

	public void btnHelp_Click(View view)
	{
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, mContext);
		}

		appManager.showHelp("Invite Friends",
				"file:///android_asset/help_invite_friends.html", false);
	}

	public void chkPrivateClick(View view)
	{
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, mContext);
		}

		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		if (checked)
		{
			// Stored as 1 or 0 rather than a boolean.
			appManager.NewGame.IsPrivate = 1;
		}
		else
		{
			appManager.NewGame.IsPrivate = 0;
		}
	}

	public void addByUsername(View view)
	{
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, mContext);
		}

		String checkUsername = txtUsername.getText().toString();

		// Reset errors.
		txtUsername.setError(null);

		boolean cancel = false;
		View focusView = null;

		// Only emptiness is checked; any non-empty text is accepted as a username.
		if (TextUtils.isEmpty(checkUsername))
		{
			txtUsername.setError(getString(R.string.error_field_required));
			focusView = txtUsername;
			cancel = true;
		}
		if (cancel)
		{
			// There was an error; focus the field with the error.
			focusView.requestFocus();
		}
		else
		{
			// A duplicate is dropped without feedback: the text stays in the field and the
			// keyboard stays open.
			if (!playersToInvite.contains(txtUsername.getText().toString()))
			{
				playersToInvite.add(txtUsername.getText().toString());
				playersToInviteAdapter.notifyDataSetChanged();
				txtUsername.setText("");
				btnSendInvite.setEnabled(true);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(
			            Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);
			}
		}
	}

	public void addByEmail(View view)
	{
		if (appManager.playSound == 1)
		{
			playSound(appManager.soundId_Tap, mContext);
		}

		String checkEmail = txtEmail.getText().toString();

		// Reset errors.
		txtEmail.setError(null);

		boolean cancel = false;
		View focusView = null;
		
		// An empty field fails this pattern too, so it shows the invalid-email error instead of a
		// required-field one.
		if (!Patterns.EMAIL_ADDRESS.matcher(checkEmail).matches())
		{
			txtEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtEmail;
			cancel = true;
		}
		
		if (cancel)
		{
			// There was an error; focus the field with the error.
			focusView.requestFocus();
		}
		else
		{
			if (!playersToInvite.contains(checkEmail))
			{
				playersToInvite.add(checkEmail);
				playersToInviteAdapter.notifyDataSetChanged();
				txtEmail.setText("");
				btnSendInvite.setEnabled(true);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(
			            Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
			}
		}
	}

	// "Send Invites"
	public void sendInvites(View view)
	{
		// True only when a current server exists and its Languages list contains the game's
		// language.
		Boolean canPublish = false;
				
		if (AppManager.CurrentServer != null) {
			for (String language : AppManager.CurrentServer.Languages) {
				if (appManager.NewGame.Language.equals(language)) {
					canPublish = true;
					break;
				}
			}
		}
		
		// Merges queued invitees into the game's invite list before the language check, so they
		// travel with the game even when a server switch follows. For example, queued [ann, bo]
		// with invited [bo] gives [bo, ann].
		for (String pl : playersToInvite)
		{
			Boolean contains = false;

			for (String invPl : appManager.NewGame.ListOfInvitedPlayers)
			{
				if (pl.equals(invPl))
				{
					contains = true;
					break;
				}
			}
			if (contains == false)
			{
				appManager.NewGame.ListOfInvitedPlayers.add(pl);
			}
		}
		
		if (canPublish) {
			if (appManager.playSound == 1)
			{
				playSound(appManager.soundId_Tap, mContext);
			}
			
			// Publishing is refused once five or more active games are held.
			if (appManager.ListOfActiveGames.size() >= 5)
			{
				appManager.showDialogAlert("Warning", "You can join max 5 games!");
			}
			else
			{
				// Send PublishGame packet
				appManager.showActivityIndicator(mContext, "");

				IQ iq = new IQ("", "", "set");
				Query query = new Query(Query.NS_PUBLISH_GAME);

				// The local player becomes creator and publisher and is added to the player list
				// once. The reply arrives in OnPublishGameResponse.
				appManager.NewGame.CreatorId = appManager.player.PlayerId;
				appManager.NewGame.PublisherId = appManager.player.PlayerId;
				if (!appManager.NewGame.ListOfPlayers.contains(appManager.player)) {
					appManager.NewGame.ListOfPlayers.add(appManager.player);
				}

				query.AddInnerText(appManager.NewGame.ToXML());
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
			}			
		}
		else {
			showDialogPublishOnOtherServer();
		}
		
	}

	public void btnMoreFriends_Click(View view)
	{
		IQ iq = new IQ("", "", "get");
		Query query = new Query(Query.NS_GET_FRIENDS);

		// The count of friends already loaded is sent as p; with 20 loaded the request carries
		// p="20".
		String xml = "<page p=\""
				+ String.valueOf(appManager.ListOfFriends.size())
				+ "\"></page>";
		query.AddInnerText(xml);

		iq.AddInnerPacket(query);

		appManager.conn.sendNetworkPacket(iq);
		appManager.friendsPage = 1;

		showActivityIndicator(mContext, "");
	}

	public void showDialogPublishOnOtherServer() {
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.new_dialog);
         
        Button btnOkPrompt = (Button)dialog.findViewById(R.id.btnConfirmDialog);
        Button btnCancelPrompt = (Button)dialog.findViewById(R.id.btnCancelDialog);
        
        TextView tvHeader = (TextView) dialog.findViewById(R.id.dialog_header);
        tvHeader.setText("Warning");
        
        TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_message);
        tvMessage.setText("You can't publish this game here because of its Language setting. View the Game Room(s) where it can be published?");
         
        btnOkPrompt.setOnClickListener(new OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 dialog.dismiss();
                 
 				// Keeps the game before the app manager holding it is destroyed in
 				// showServersDialog.
 				GameToPublishOnCHangeServer = appManager.NewGame;
 				
 				IQ iq = new IQ("", "", "get");
 				Query query = new Query(Query.NS_GET_SERVERS_BY_LANGUAGE);

 				// The language is HTML-encoded because it goes inside an XML attribute. The reply
 				// reaches OnGetServersByLanguageResponse.
 				query.AddInnerText("<server lang=\""
 						+ TextUtils.htmlEncode(appManager.NewGame.Language) + "\"></server>");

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

	public void showServersDialog(ServersAdapter adapter, final ArrayList<Server> listOfServers) {
		final Dialog dialogServers = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogServers.setContentView(R.layout.servers_dialog);
		dialogServers.setCanceledOnTouchOutside(true);
		dialogServers.setCancelable(true);

		TextView tvTip = (TextView)dialogServers.findViewById(R.id.lblTip);
		tvTip.setText("Your special-language game can be published here...");
		
		lstServers = (ListView) dialogServers.findViewById(R.id.lstServers);

		// The adapter argument is replaced with a new adapter built over the same server list.
		adapter = new ServersAdapter(mContext, listOfServers);
		lstServers.setAdapter(adapter);

		lstServers.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Server s = listOfServers.get(position);
				if (s != null) {
					// Rows whose IP is "Virtual" stand for full rooms and cannot be chosen.
					if (s.ServerIP.equalsIgnoreCase("Virtual")) {
						appManager.showDialogAlert("Game Room full",
								"This Game Room is full. Please select another.");
					} else {
						// disconnect first
						IQ iq = new IQ("", "", "get");
						// Disconnects from the current server before the static server address is
						// changed.
						Query query = new Query(Query.NS_DISCONNECT);

						iq.AddInnerPacket(query);

						appManager.conn.sendNetworkPacket(iq);
						
						// Old values are saved first so the reconnect dialog's Cancel button can
						// restore them.
						OldServerIP = Connection.SERVERIP;
						OldServer = AppManager.CurrentServer;
						Connection.SERVERIP = s.ServerIP;
						AppManager.CurrentServer = s;

						// A fresh app manager is taken after the address change. Delegate, active
						// activity and sounds are set again because they belonged to the discarded
						// instance.
						AppManagerSingleton.destroyAppManager();
						
						appManager = AppManagerSingleton.getAppManager();
						appManager.appManagerDelegate = (IAppManagerDelegate) mContext;
						appManager.activeActivity = (Activity) mContext;
						appManager.loadSounds();

						dialogServers.dismiss();

						changeServerForPublish = true;
						
						showActivityIndicator(mContext, "");

						// If OnAuthResponse does not cancel this within 10 seconds, timerElapsed
						// runs on the UI thread.
						connTimer = new Timer();

						connTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								((Activity) mContext)
										.runOnUiThread(new Runnable() {
											public void run() {
												timerElapsed();
											}
										});
							}
							// 10 secs
						}, 10000);
					}
				}
			}
		});

		Button btnHelp = (Button) dialogServers.findViewById(R.id.btn_help);
		btnHelp.setVisibility(View.GONE);

		Button btnCancel = (Button) dialogServers.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogServers.dismiss();
				// Backing out of the server list also clears the switch flag.
				changeServerForPublish = false;
			}
		});

		dialogServers.show();
	}

	public void checkIfFriendIsOnline() {
		if (appManager.ListOfFriends.size() > 0) {
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_CHECK_FRIEND_ONLINE);

			// For friends ann and bo with player id 7, this builds <friends PId="7"><fr
			// un="ann"></fr><fr un="bo"></fr></friends>. The reply arrives in OnCheckFriendStatus.
			String xml = "<friends PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
			for (Friend fr : appManager.ListOfFriends) {
				xml = xml.concat("<fr un=\"").concat(TextUtils.htmlEncode(fr.Username)).concat("\"></fr>");
			}
			xml = xml.concat("</friends>");
			
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);

			appManager.conn.sendNetworkPacket(iq);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops a pending reconnect timer so it cannot fire into a finished activity.
		if (connTimer != null) {
			connTimer.cancel();
		}
		super.onDestroy();
	}
	
	public void timerElapsed() {
		// Runs on the UI thread via the timer's runOnUiThread.
		hideActivityIndicator();

		if (connTimer != null) {
			connTimer.cancel();
			connTimer.purge();
			connTimer = null;
		}

		// appManager stays null until a reconnect dialog button obtains a new one.
		AppManagerSingleton.destroyAppManager();
		appManager = null;

		showReconnectDialog("Connection failed", "Could not connect to server.", mContext);
	}
	
	public void showReconnectDialog(String title, String message,
			Context context) {
		final Context ctx = context;

		runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dialogRec = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogRec.setContentView(R.layout.dialog_reconnect);
				// Neither outside touches nor Back close it, so the user must pick Retry or
				// Cancel.
				dialogRec.setCanceledOnTouchOutside(false);
				dialogRec.setCancelable(false);

				Button btnOk = (Button) dialogRec.findViewById(R.id.btnConfirmDialog);
				Button btnCancel = (Button) dialogRec
						.findViewById(R.id.btnCancelDialog);

				btnOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogRec.dismiss();

						// Retry connects again to the address already in Connection.SERVERIP, with
						// a new 10-second guard.
						appManager = AppManagerSingleton.getAppManager();
						appManager.appManagerDelegate = (IAppManagerDelegate) ctx;
						appManager.activeActivity = (Activity) ctx;
						appManager.loadSounds();

						connTimer = new Timer();

						connTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								((Activity) ctx).runOnUiThread(new Runnable() {
									public void run() {
										timerElapsed();
									}
								});
							}
							// 10 secs
						}, 10000);
						showActivityIndicator(ctx, "");
					}
				});

				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogRec.dismiss();
						
						// The old server is restored. changeServerForPublish stays true, so the
						// user logs in there again, but OnGetCategoriesResponse publishes nothing.
						Connection.SERVERIP = OldServerIP;
						AppManager.CurrentServer = OldServer;
						appManager = AppManagerSingleton.getAppManager();

						appManager.appManagerDelegate = (IAppManagerDelegate) ctx;
						appManager.activeActivity = (Activity) ctx;

						appManager.loadSounds();
						changeServerForPublish = true;
						connTimer = new Timer();

						connTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								((Activity) ctx).runOnUiThread(new Runnable() {
									public void run() {
										timerElapsed();
									}
								});
							}
							// 10 secs
						}, 10000);
						showActivityIndicator(ctx, "");
					}
				});

				dialogRec.show();
			}
		});
	}
	
	@Override
	public void OnGetServersByLanguageResponse(final ArrayList<Server> listOfServers) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The adapter built here is replaced inside showServersDialog.
				adapterFilteredServers = new ServersAdapter(mContext, listOfServers);
				showServersDialog(adapterFilteredServers, listOfServers);
			}
		});
	}
	
	@Override
	public void OnCheckFriendStatus() {
		runOnUiThread(new Runnable() {
			public void run() {			
				// Redraws the rows so changed IsOnline values show their icons.
				friendsAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnPublishGameResponse(int gameId)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (appManager.playSound == 1)
				{
					playSound(appManager.soundId_RoundBegin, mContext);
				}
				
				// With invitees, an invite request follows instead of leaving the screen.
				if (appManager.NewGame.ListOfInvitedPlayers.size() > 0) {
					IQ iq = new IQ("", "", "set");
					Query query = new Query(Query.NS_INVITE_PLAYER);
					
					String xml = "<invites GameIP=\"" + Connection.SERVERIP + "\" GId=\"".concat(String.valueOf(appManager.NewGame.GameId)).concat("\">");
					
					for (String inv : appManager.NewGame.ListOfInvitedPlayers) {
						xml = xml.concat("<invite in=\"").concat(TextUtils.htmlEncode(inv)).concat("\"></invite>");
					}
					
					xml = xml.concat("</invites>");
					query.AddInnerText(xml);
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
				}
				else {
					hideActivityIndicator();
					
					// Without invitees, the app goes straight to the games screen with pub=1 and
					// this screen closes.
					gamesIntent.putExtra("pub", "1");
					startActivity(gamesIntent);
					InviteFriendsActivity.this.finish();
				}
			}
	        
		});
	}
	
	@Override
	public void OnUnJoinGameResponse() 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appManager.NewGame.ListOfPlayers.clear();
			}
		});
	}
	
	@Override
	public void OnGetPlayersToInviteResponse(final ArrayList<Player> response) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideActivityIndicator();
				
				// Stores the list and redraws the friends rows, which come from
				// appManager.ListOfFriends.
				filteredPlayers = response;
				friendsAdapter.notifyDataSetChanged();
			}
		});
	}

	// when Auth on diff server is OK
	@Override
	public void OnAuthResponse() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Ignored unless a server switch for publishing is under way.
				if (changeServerForPublish) {

					// cancel timer
					if (connTimer != null) {
						connTimer.cancel();
						connTimer.purge();
						connTimer = null;
					}

					appManager.IsConnected = true;
					// The local player comes from the database. If it is missing, no user check is
					// sent, but the game is still restored below.
					player = mDbHelper.getPlayer();
					
					// restore the sound setting and check the local user
					if (player != null) {
						appManager = AppManagerSingleton.getAppManager();
						// The sound setting is read back from the local database into the rebuilt
						// app manager.
						appManager.playSound = mDbHelper.getPlayerSound();

						if (appManager.IsConnected) {
							IQ iq = new IQ("", "", "get");
							Query query = new Query(Query.NS_CHECK);

							query.AddInnerText(player.ToXML());
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						}
					}

					// Hands the saved game to the new app manager, for the publish in
					// OnGetCategoriesResponse.
					appManager.NewGame = GameToPublishOnCHangeServer;
				}
			}
		});
	}
	
	// when check Usr on different server is OK
		@Override
		public void OnCheckUserResponse(final Element element) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (changeServerForPublish) {
						
						if (element.getNodeName().equals("error")) {

							// Only the exact text "No such user" gives the local-user message; any
							// other error is reported as a parse error.
							if (element.getTextContent().equals("No such user")) {
								appManager.showDialogAlert("Local user error",
										"Local user cannot be verified on server");
							} else {
								appManager.showDialogAlert("Parse error",
										"Malformed check request");
							}

						} else if (element.getNodeName().equals("success")) {
							if (appManager.playSound == 1) {
								playSound(appManager.soundId_GameLoads, mContext);
							}

							// The locally stored UserType is read here, before UT from the server
							// overwrites it below. Type 0 takes GamesLeft from the server and any
							// other type gets 4.
							if (player.UserType == 0) {
								// Each attribute goes through Integer.valueOf, so a missing
								// attribute (an empty string from getAttribute) throws
								// NumberFormatException.
								player.GamesLeft = Integer.valueOf(element
										.getAttribute("GamesLeft"));
							} else {
								player.GamesLeft = 4;
							}
							player.PlayerId = Integer.valueOf(element
									.getAttribute("PlayerId"));
							player.NumOfCoins = Integer.valueOf(element
									.getAttribute("NumOfCoins"));
							player.displayA = Integer.valueOf(element
									.getAttribute("Display"));
							player.downloadA = Integer.valueOf(element
									.getAttribute("Download"));
							player.UserType = Integer.valueOf(element
									.getAttribute("UT"));

							player.Code = String
									.valueOf(element.getAttribute("Code"));
							
							player.Gender = Integer.valueOf(element
									.getAttribute("Gender"));

							appManager.player = player;

							// Languages are requested only when none are loaded; otherwise no next
							// request is sent from here.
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
		
		// when get langs on different server is OK
		@Override
		public void OnGetLanguagesResponse() {
			runOnUiThread(new Runnable() {
				public void run() {
					IQ iq = new IQ("", "", "get");
					Query query = new Query(Query.NS_GET_FRIENDS);

					// Next step of the chain: friends are requested from the current count, with
					// friendsPage set to 1.
					String xml = "<page p=\""
							+ String.valueOf(appManager.ListOfFriends.size())
							+ "\"></page>";
					query.AddInnerText(xml);

					iq.AddInnerPacket(query);

					appManager.conn.sendNetworkPacket(iq);
					appManager.friendsPage = 1;
				}
			});
		}
		
		// when get friends on different server is OK
		@Override
		public void OnGetFriendsResponse() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Guarded because this callback may arrive while the adapter has not been set.
					if (friendsAdapter != null) {
						friendsAdapter.notifyDataSetChanged();
					}
					
					// Categories are fetched only when none are loaded; otherwise the chain ends
					// here and the indicator is hidden.
					if (appManager.ListOfCategories.size() == 0) {
						IQ iq = new IQ("", "", "get");
						Query query = new Query(Query.NS_GET_CATEGORIES);

						iq.AddInnerPacket(query);

						appManager.conn.sendNetworkPacket(iq);
					}
					else {
						hideActivityIndicator();
					}
				}
			});
		}
		
		// when get categories on different server is OK
		@Override
		public void OnGetCategoriesResponse(ArrayList<Category> listOfCategories) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Categories come from the local database and are appended to the app
					// manager's list; the listOfCategories argument is not read.
					ArrayList<Category> lista= mDbHelper.getCategories();
					
					for (Category category : lista){
						appManager.ListOfCategories.add(category);
					}
					
					// Back on the old server after Cancel in the reconnect dialog: nothing is
					// published there.
					if (Connection.SERVERIP.equals(OldServerIP)) {
						changeServerForPublish = false;
						hideActivityIndicator();
						return;
					}
					
					// Same publish request as sendInvites, on the new server and without the
					// five-game check. Its reply goes to OnPublishGameResponse, which tags invites
					// with the new server's IP.
					IQ iq = new IQ("", "", "set");
					Query query = new Query(Query.NS_PUBLISH_GAME);

					appManager.NewGame.CreatorId = appManager.player.PlayerId;
					appManager.NewGame.PublisherId = appManager.player.PlayerId;
					if (!appManager.NewGame.ListOfPlayers
							.contains(appManager.player)) {
						appManager.NewGame.ListOfPlayers.add(appManager.player);
					}

					query.AddInnerText(appManager.NewGame.ToXML());
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
				}
			});
		}
	
	///////////////Adapters/////////////////////////////	
	public class FriendsAdapter extends BaseAdapter
	{
		private Context mContext;

		public FriendsAdapter(Context c)
		{
			mContext = c;
		}

		public int getCount()
		{
			// Reads appManager.ListOfFriends live, so notifyDataSetChanged is enough after that
			// list changes.
			return appManager.ListOfFriends.size();
		}

		public Friend getItem(int position)
		{
			return appManager.ListOfFriends.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			Friend friend = appManager.ListOfFriends.get(position);

			// A new TextView is built on every call; convertView is not reused.
			TextView friendView = new TextView(mContext);
			friendView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			friendView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			friendView.setText(friend.Username);
			friendView.setGravity(Gravity.CENTER_VERTICAL);				
			
			Drawable active = getResources().getDrawable(R.drawable.online);
			// setCompoundDrawables uses the drawable's own bounds, so 30 by 30 must be set first
			// or the icon would not show.
			active.setBounds(0, 0, 30, 30);
			
			Drawable inactive = getResources().getDrawable(R.drawable.offline1);
			inactive.setBounds(0, 0, 30, 30);
			
			friendView.setCompoundDrawablePadding(5);
			// 1 shows the online icon; any other value shows the offline one.
			if (friend.IsOnline == 1)
				friendView.setCompoundDrawables(active, null, null, null);
			else
				{
				friendView.setCompoundDrawables(inactive, null, null, null);
					}
			return friendView;
		}
	}

	public class PlayersToInviteAdapter extends BaseAdapter
	{
		private Context mContext;

		public PlayersToInviteAdapter(Context c)
		{
			mContext = c;
		}

		public int getCount()
		{
			// Backed directly by playersToInvite; callers call notifyDataSetChanged after each add
			// or remove.
			return playersToInvite.size();
		}

		public String getItem(int position)
		{
			return playersToInvite.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			String playerName = playersToInvite.get(position);

			TextView playerView = new TextView(mContext);
			playerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			playerView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			playerView.setText(playerName);
			
			return playerView;
		}
	}
	
	public class ServersAdapter extends BaseAdapter {

		private Context mContext;
		ArrayList<Server> list = new ArrayList<Server>();

		// Constructor
		public ServersAdapter(Context c, ArrayList<Server> servers) {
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

			// The row layout is inflated only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.server_item, null);
			}

			Server server = list.get(position);
			if (server != null) {
				TextView lblServerName = (TextView) v
						.findViewById(R.id.lblServerName);
				TextView lblNumOfPlayers = (TextView) v
						.findViewById(R.id.lblNumOfPlayers);

				ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbFullness);

				// A full room shows name and capacity only, with the counter and bar hidden.
				// Reused rows get visibility restored in the else branch.
				if (server.ServerIP.equalsIgnoreCase("Virtual")) {
					lblServerName.setText(server.ServerName + "  *Game Room Full*  "
							+ server.MaxUsersCount + "/users");

					lblNumOfPlayers.setVisibility(View.GONE);
					pb.setVisibility(View.GONE);
					v.setBackgroundResource(R.drawable.edit_mask);
				} else {
					lblServerName.setText(server.ServerName);
					lblNumOfPlayers.setVisibility(View.VISIBLE);
					pb.setVisibility(View.VISIBLE);
					// A max of 999 prints "users" instead of the number, so 12 of 999 shows
					// "12/users" while 12 of 50 shows "12/50".
					lblNumOfPlayers.setText(""
							+ server.CurrentUsersCount
							+ "/"
							+ (server.MaxUsersCount == 999 ? "users"
									: server.MaxUsersCount));

					// The bar's max is the room's capacity, so 12 of 50 fills about a quarter.
					pb.setMax(server.MaxUsersCount);
					pb.setProgress(server.CurrentUsersCount);

					// The current server is green
					if (server.ServerIP.equals(Connection.SERVERIP)) {
						v.setBackgroundResource(R.drawable.edit_mask_green);
					} else {
						v.setBackgroundResource(R.drawable.edit_mask);
					}
				}
			}
			return v;
		}
	}
	
}
