/*
 * Shows the saved single-player games read from the local SQL store, opens one by storing it in
 * appManager.NewGame before starting GameReadyActivity, and deletes one on long press from the
 * shared list, the database and the adapter together. It also hosts the "Past Players" dialog:
 * when the friend list is empty it requests the first page over the connection, and when friends
 * exist it asks for their online status. Friends are marked for removal locally and are sent as
 * one batched delete when the dialog's OK button is pressed. All state lives in the
 * AppManagerSingleton. Network replies arrive through OnGetFriendsResponse and
 * OnCheckFriendStatus, which move their work onto the UI thread, and friendsPage tells the reply
 * handler whether to open the dialog.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Friend;
import com.fenvibex.entity.Game;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SavedGamesActivity extends BaseActivity {
	/**
	 * Holds this activity so anonymous listeners can pass it as a Context without qualifying the
	 * outer class.
	 */
	Context mContext;
	SQLHandler mDbHelper;
	/**
	 * Wraps the same games list that onCreate keeps, so removing an entry from that list and
	 * calling notifyDataSetChanged is enough to drop its row.
	 */
	public GamesAdapter ad;
	AlertDialog.Builder builder, builderConfirm;
	/**
	 * deleteId and friendIndex are fields rather than locals because listeners created later read
	 * them. A newer long press or friend selection overwrites the value that an open dialog will
	 * use.
	 */
	int deleteId, friendIndex; 
	Button btnProfile;
	Intent startIntent;
	/**
	 * Stays null until ShowFriendsDialog builds it, and each call replaces it with a new adapter.
	 */
	FriendsAdapter adapterFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_saved_games);
		
		// Registers this screen as the active one in the shared manager, which holds the player,
		// sound settings, friend lists and the connection.
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.activeActivity = this;
		
		mContext = this;
		
		mDbHelper = new SQLHandler(this);
		// The list is loaded once here. Later deletions change this same instance instead of
		// reloading it from the database.
		final ArrayList<Game> games = mDbHelper.getGames(appManager);
		
		if (appManager.playSound == 1)
			playSound(appManager.soundId_NewScreen, this); 
		
		startIntent = new Intent(mContext, StartActivity.class);
		
		btnProfile = (Button) findViewById(R.id.btnProfile);
	    // A Gender value of 2 swaps the profile button to the female image. Any other value keeps
	    // the layout's default background.
	    if (appManager.player.Gender == 2)
	    	btnProfile.setBackgroundResource(R.drawable.female);
	    
		builder = new AlertDialog.Builder ( SavedGamesActivity.this );
		builderConfirm = new AlertDialog.Builder ( SavedGamesActivity.this );		
		
		ListView savedList = (ListView) findViewById(R.id.saved_games_list);
		ad = new GamesAdapter(SavedGamesActivity.this, games);
		savedList.setAdapter(ad);
		
	    // The intent is built once and reused for every row click, because it carries no per-row
	    // extras.
	    final Intent gameSummaryIntent = new Intent(this, GameReadyActivity.class);
	    savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View item, int position, long id) {
	        	// The selected game goes into the shared manager before the activity starts, since
	        	// the intent itself carries nothing.
	        	appManager.NewGame = games.get(position);
				startActivity(gameSummaryIntent);
	        }
	    });
		
		savedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
				// The builder is shared across long presses, so the title and items are set again
				// each time before create() is called.
				builder.setTitle(games.get(position).Name);				
				// Saves the pressed row so the item callback, which runs after the dialog is
				// picked from, still knows which game is meant.
				deleteId = position;
				// The `which` argument is not checked, so choosing any entry of action_list runs
				// the removal below.
				builder.setItems(R.array.action_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {							
						// Entries are matched case-insensitively by name. The break stops the loop
						// right after remove, so the for-each iterator never advances over a
						// changed list and no ConcurrentModificationException is thrown.
						for (Game game : appManager.ListOfSinglePlayerGames) {
							if (game.Name.equalsIgnoreCase(games.get(deleteId).Name)) {
								appManager.ListOfSinglePlayerGames.remove(game);
								break;
							}
						}
						// The database row is deleted by GameId before the list entry is removed,
						// because games.get(deleteId) cannot be read once it is gone.
						mDbHelper.deleteGame(games.get(deleteId).GameId);
						games.remove(deleteId);
						
						// Refreshes the ListView, which reads from the same list through
						// GamesAdapter.
						ad.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
				
				AlertDialog dlg = builder.create();
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
				
				// The long press is consumed, so no item click follows it.
				return true;
			}
		});			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs again on every return to this screen so the shared manager's callbacks and
		// active-activity pointer point back here after another screen has changed them.
		appManager = AppManagerSingleton.getAppManager(); 
		// Sends replies such as OnGetFriendsResponse and OnCheckFriendStatus to this instance.
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		
		if (appManager.player.Gender == 2)
	    	btnProfile.setBackgroundResource(R.drawable.female);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
       super.onCreateContextMenu(menu, v, menuInfo);
       AdapterView.AdapterContextMenuInfo info;

       // Menus not opened from an AdapterView carry a different info type. In that case the cast
       // fails and the menu is left without the custom items.
       try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
       } catch (ClassCastException e) {
            return;
       }
       
       // The row position is used as an index into appManager.ListOfFriends, so the view that
       // raised the menu must be backed by that list.
       friendIndex = info.position;
       final Friend fr = appManager.ListOfFriends.get(friendIndex);
              
       menu.setHeaderTitle(fr.Username);
       
       // IDs 123, 124 and 125 only separate the items. Actions are attached with per-item
       // listeners below, and Cancel has none.
       MenuItem profile = menu.add(0, 123, 0, "View profile");
       MenuItem delete = menu.add(0, 124, 1, "Delete");
       menu.add(0, 125, 1, "Cancel");	
       
       profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Swipe, mContext);
				
				// Reads the friend again at friendIndex instead of using the captured fr, so it
				// takes whatever index the field holds when the item is clicked.
				Friend friend = appManager.ListOfFriends.get(friendIndex);
				final Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);							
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
				// Builds a Yes/No confirmation from the shared new_dialog layout, whose buttons
				// and labels are relabeled for this use.
				final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);	
				dialog.setContentView(R.layout.new_dialog);
				 
				// Only the buttons can close this dialog. A touch outside is ignored.
				dialog.setCanceledOnTouchOutside(false);					
									
				Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);	
				btnOk.setText("Yes");
				Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setText("No");
				
				TextView lblHeader = (TextView) dialog.findViewById(R.id.dialog_header);
				lblHeader.setText("Delete Friend");
				TextView lblMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				lblMessage.setText("Are you sure?");

				btnOk.setOnClickListener(new View.OnClickListener() {
				    @Override
					public void onClick(View v) {
				    	// Any exception in these three steps is discarded, so the confirmation
				    	// always closes even if the removal or refresh fails partway.
				    	try {
				    		// Marks the friend for the batched server delete that the friends
				    		// dialog's OK button sends. Until then, only the local list changes.
				    		appManager.ListOfFriendsToRemove.add(fr);
				    		appManager.ListOfFriends.remove(friendIndex);
				    		adapterFriends.notifyDataSetChanged();
				    	} catch (Exception ex) { }				    	
				    	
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
	
	public void btnBack_Click(View view) {	
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back plays the tap sound and closes the screen like btnBack_Click. Returning true stops
	    // the default handling, and other keys go to the superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext);
	    	
	    	finish();   
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
    }
	
	
	public void btnPerson_Click(View view) {	
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		final Intent profileIntent = new Intent(this, ProfileActivity.class);
		// The extra "settings" set to "1" is passed to ProfileActivity, and RegisterActivity gets
		// "profile" set to "1" the same way.
		profileIntent.putExtra("settings", "1");
		startActivity(profileIntent);      
	}
	
	public void btnFriends_Click(View view) {
		// With no cached friends, the dialog is not opened yet. It opens when the reply reaches
		// OnGetFriendsResponse, which checks that friendsPage is 0.
		if (appManager.ListOfFriends.size() == 0) {
			appManager.showActivityIndicator(mContext, "");
  			IQ iq = new IQ("", "", "get");
  			Query query = new Query(Query.NS_GET_FRIENDS);
  			// The size is always 0 on this branch, so the request is for page p="0".
  			String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size()) + "\"></page>";
  			query.AddInnerText(xml);
  			iq.AddInnerPacket(query);
  			appManager.conn.sendNetworkPacket(iq);           
  			// A value of 0 tells OnGetFriendsResponse that this was the first fetch and the dialog
  			// should be shown.
  			appManager.friendsPage = 0;  			
		} else {
			ShowFriendsDialog();
		}
	}

	public void btnCoins_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		final Intent purchaseIntent = new Intent(this, PurchaseActivity.class); 
		startActivity(purchaseIntent);
	}
	
	public void btnSettings_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		final Intent settingsIntent = new Intent(this, RegisterActivity.class);
		settingsIntent.putExtra("profile", "1");
		startActivity(settingsIntent);   
	}
	
	public void btnHelp_Click(View view) {	
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Opens the bundled help page for this screen through the shared manager.
		appManager.showHelp("Saved Games", "file:///android_asset/help_saved_games.html", false);
	}
	
	public void ShowFriendsDialog() {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// Sends the online-status request before building the dialog. The status icons show the
		// IsOnline values the list holds at that moment, and OnCheckFriendStatus refreshes the
		// adapter afterwards.
		checkIfFriendIsOnline();
		
		final Dialog dialogFriends = new Dialog(this, R.style.CustomDialogTheme);		
		dialogFriends.setContentView(R.layout.friends_layout);
		
		// A new adapter is created on each call and stored in the field, so later refreshes go to
		// the dialog shown most recently.
		adapterFriends =  new FriendsAdapter(this);
		ListView lstFriends = (ListView) dialogFriends.findViewById(R.id.lstFriends);
		lstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				// Stores the tapped position for the delete confirmation, which removes by index.
				friendIndex = position;
				final Friend friend = appManager.ListOfFriends.get(position);						
				// The friends dialog is hidden, not discarded. Cancel and a confirmed delete show
				// it again. Viewing the profile and cancelling the delete confirmation do not.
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
						
						final Intent profileIntent = new Intent(mContext, ProfileViewActivity.class);							
    	    	        profileIntent.putExtra("playerId", String.valueOf(friend.PlayerId));
    	    	        profileIntent.putExtra("un", friend.Username);
    	    	        startActivity(profileIntent);   
    	    	        overridePendingTransition(R.anim.slide_in_up, 0);
				    }
				});
				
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
						
						TextView lblHeader = (TextView) dialog.findViewById(R.id.dialog_header);
						lblHeader.setText("Delete Friend");
						TextView lblMessage = (TextView) dialog.findViewById(R.id.dialog_message);
						lblMessage.setText("Are you sure?");

						btnOk.setOnClickListener(new View.OnClickListener() {
						    @Override
							public void onClick(View v) {
						    	try {
						    		// Queues the friend for the server delete, removes it from the
						    		// shared list, and refreshes the hidden friends dialog before
						    		// showing it again.
						    		appManager.ListOfFriendsToRemove.add(friend);
						    		appManager.ListOfFriends.remove(friendIndex);
						    		adapterFriends.notifyDataSetChanged();
						    	} catch (Exception ex) { }				    	
						    	
						        dialog.dismiss(); 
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
		
		TextView lblHeader = (TextView) dialogFriends.findViewById(R.id.friends_dialog_header);
		lblHeader.setText("Past Players");
		
		Button btnMore = (Button) dialogFriends.findViewById(R.id.btnFriendsMore);
		// With an empty list there is no page to continue from, so the More button is removed from
		// the layout.
		if (appManager.ListOfFriends.size() == 0)
			btnMore.setVisibility(View.GONE);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {						                   
				IQ iq = new IQ("", "", "get");
				Query query = new Query(Query.NS_GET_FRIENDS);
				// Friends marked for removal have left ListOfFriends, but their delete has not
				// been sent yet, so they are added back to get the count received so far. For
				// example, 8 listed plus 2 pending gives p="10".
				String xml = "<page p=\"" + String.valueOf(appManager.ListOfFriends.size() + appManager.ListOfFriendsToRemove.size()) + "\"></page>";
				query.AddInnerText(xml);
				iq.AddInnerPacket(query);
				appManager.conn.sendNetworkPacket(iq);
				// A value of 1 makes OnGetFriendsResponse only refresh the open dialog instead of
				// opening a second one.
				appManager.friendsPage = 1;
				
				showActivityIndicator(mContext, "");
			}
		});
		
		Button btnOk = (Button) dialogFriends.findViewById(R.id.btnFriendConfirmDialog);
		btnOk.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	// The batch is sent only when something is pending. Otherwise OK just records the
		    	// page and closes the dialog.
		    	if (appManager.ListOfFriendsToRemove.size() > 0) {
		    		IQ iq = new IQ("", "", "set");
		    		Query query = new Query(Query.NS_SET_DELETE_FRIEND);
		    		String xml = "<friends>";
		    		
		    		// Each pending friend becomes one friend element that pairs the player's id
		    		// (pId) with the friend's id (fId), all inside a single friends element.
		    		for (Friend fr : appManager.ListOfFriendsToRemove) {
		    			String frXML = "<friend pId=\"";
		    			frXML = frXML.concat(String.valueOf(appManager.player.PlayerId)).concat("\" fId=\"");
		    			frXML = frXML.concat(String.valueOf(fr.PlayerId)).concat("\"></friend>");
		    			
		    			xml = xml.concat(frXML);
		    		}
		    		
		    		xml = xml.concat("</friends>");
		    		
		    		query.AddInnerText(xml);
		    		iq.AddInnerPacket(query);
		    		appManager.conn.sendNetworkPacket(iq);
		    		
		    		// Clearing after sending keeps the same friends out of the next batch and out
		    		// of the More offset.
		    		appManager.ListOfFriendsToRemove.clear();
		    	}
		    	
		    				    	
		    	// Integer division by 4. For example, 9 friends gives page 2, and 3 friends gives
		    	// page 0.
		    	appManager.friendsPage = appManager.ListOfFriends.size() / 4;
		    	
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
	
	public void showConfirmDialog(final String title, final String message, 
			final Context context, final int position)
    {
               // Runs the dialog on the UI thread, so the method can be called from a non-UI
               // thread.
               runOnUiThread(new Runnable() 
               {
                    public void run() 
                    {
                              AlertDialog.Builder builder = new AlertDialog.Builder(context);
                              builder.setMessage(message).setTitle(title).setPositiveButton ( "OK", new DialogInterface.OnClickListener()
                            {

                                  @Override
                                  public void onClick(DialogInterface dialog, int id)
                                  {   
                                	  // Removes by the position captured when the dialog was built
                                	  // and then refreshes adapterFriends.
                                	  appManager.ListOfFriends.remove(position);
                                	  adapterFriends.notifyDataSetChanged();
                                	   
                                      dialog.dismiss();                                     
                                  }
                            }).setNegativeButton ( "Cancel", new DialogInterface.OnClickListener()
                            {

                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {                	  
                                      dialog.dismiss();
                                  }
                            } );     

                            AlertDialog dialog = builder.create();
                            dialog.show();
                             
                    }
                    
               });

    }
	
	public void checkIfFriendIsOnline() {
		if (appManager.ListOfFriends.size() > 0) {
			IQ iq = new IQ("", "", "get");
			Query query = new Query(Query.NS_CHECK_FRIEND_ONLINE);	
			// Runs only when there is at least one friend.
			String xml = "<friends PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
			// Each username is HTML-encoded before it goes into the un attribute, so quotes or
			// angle brackets in a name cannot break the XML.
			for (Friend fr : appManager.ListOfFriends) {
				xml = xml.concat("<fr un=\"").concat(TextUtils.htmlEncode(fr.Username)).concat("\"></fr>");				
			}	
			xml = xml.concat("</friends>");
			query.AddInnerText(xml);
			iq.AddInnerPacket(query);
			appManager.conn.sendNetworkPacket(iq);
		}		
	}
	
    /**
     * Reads appManager.ListOfFriends directly instead of holding a copy, so any change to that
     * list appears after notifyDataSetChanged.
     */
    public class FriendsAdapter extends BaseAdapter 
    {
    	private Context mContext;

        public FriendsAdapter(Context c) 
        {
            mContext = c;
        }

        public int getCount() 
        {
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

        @SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) 
        {
              View v = convertView;
              // Reuses the recycled row when one is given and inflates item_friend only for new
              // rows.
              if (v == null) {
                 LayoutInflater inflater = (LayoutInflater) this.mContext
                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 v = inflater.inflate(R.layout.item_friend, null);
              }

              Friend friend = appManager.ListOfFriends.get(position);
              if (friend != null) {   	  
                     TextView lblFriendUsername = (TextView) v.findViewById(R.id.lblFriendUsername);
                     lblFriendUsername.setText(friend.Username);
                     
                     // Friend.Date is parsed with the month/day/year time pattern and shown as a
                     // short month name, day and year. The formatters are created for each row.
                     SimpleDateFormat dateFor = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
             		 SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
             		
        			 // Starts as the current time, so when parsing fails the row shows today's
        			 // date and the stack trace is printed.
        			 Date date = new Date();
        			 try {
        				 date = dateFor.parse(friend.Date);		
        			 } catch (ParseException e) {  e.printStackTrace(); }
        			 
        			 String dateString = formatter.format(date.getTime());

                     TextView lblFriendPlayed = (TextView) v.findViewById(R.id.lblFriendDatePlayed);
                     lblFriendPlayed.setText("Last played: ".concat(dateString).concat("  (USA ET)"));
                     
                 	 ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
                 	 Drawable active = getResources().getDrawable(R.drawable.online);
                 	 Drawable inactive = getResources().getDrawable(R.drawable.offline1);
                 	 
                 	 // Only IsOnline equal to 1 shows the online icon. Every other value shows the
                 	 // offline one.
                 	 if (friend.IsOnline == 1)
                 		 imgStatus.setImageDrawable(active);
                 	 else
                 		 imgStatus.setImageDrawable(inactive);  
             }
             return v;
        }
    }
    
    @Override
	public void OnCheckFriendStatus() {
		// Adapter changes must happen on the UI thread, so the refresh is posted there. The reply
		// may arrive from the connection's thread.
		runOnUiThread(new Runnable()
        {  
              public void run()
              {
            	  adapterFriends.notifyDataSetChanged();
              }
        });
	}
    
    @Override
	public void OnGetFriendsResponse() {
		runOnUiThread(new Runnable()
        {  
              public void run()
              {
            	  // friendsPage 0 means this is the first fetch from btnFriends_Click, so the
            	  // dialog is opened. ShowFriendsDialog creates adapterFriends, which the next
            	  // check then finds set.
            	  if (appManager.friendsPage == 0)
            		  ShowFriendsDialog(); 
            	  
            	  if (adapterFriends != null)
            		  adapterFriends.notifyDataSetChanged();
            	  
            	  // Hides the indicator shown when the request was sent, for both the first page
            	  // and the More button.
            	  hideActivityIndicator();
              }
        });
	}
    
    /**
     * Displays one row per saved game from the list handed over by onCreate. It shares that list,
     * so it does not hold its own copy.
     */
    public class GamesAdapter extends BaseAdapter 
    {
        private ArrayList<Game> allGames;
        private Context mContext;

        public GamesAdapter(Context c, ArrayList<Game> games) 
        {
              allGames = games;
              mContext = c;
        }

        public int getCount() 
        {
        return allGames.size();
        }

        public Game getItem(int position) 
        {
        return allGames.get(position);
        }

        public long getItemId(int position) 
        {
        return 0;
        }      

        public View getView(int position, View convertView, ViewGroup parent) 
        {
              View v = convertView;
              if (v == null) {
                 LayoutInflater inflater = (LayoutInflater) this.mContext
                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 v = inflater.inflate(R.layout.saved_game_item, null);
              }

              Game game = allGames.get(position);
              if (game != null) {	  	  
                     TextView txtName = (TextView) v.findViewById(R.id.saved_game_name);
                     // Names of games whose language is not English get the language appended, so
                     // a game named Quiz in Spanish shows as "Quiz (Spanish)".
                     if (!game.Language.equals("English"))
                    	 txtName.setText(String.valueOf(game.Name).concat(" (").concat(game.Language).concat(")"));
                     else
                    	 txtName.setText(game.Name);

                     int numCategories = game.Categories.size();
                     TextView txtNumOfCategories = (TextView) v.findViewById(R.id.num_of_categories_value);
                     txtNumOfCategories.setText(String.valueOf(numCategories));

                     TextView txtMaxRoundTime = (TextView) v.findViewById(R.id.max_round_time_value);
                     // MaxRoundTime is in seconds and is split into minutes and remainder. For
                     // example, 125 shows as "2min 5s".
                     int min = game.MaxRoundTime / 60;
                     int sec = game.MaxRoundTime % 60;
                     txtMaxRoundTime.setText(min + "min " + sec + "s");

                     TextView txtMinNumOfPlayers = (TextView) v.findViewById(R.id.min_num_players_value);
                     txtMinNumOfPlayers.setText(String.valueOf(game.MinNumOfPlayers));

                     TextView txtMaxNumOfPlayers = (TextView) v.findViewById(R.id.max_num_players_value);
                     txtMaxNumOfPlayers.setText(String.valueOf(game.MaxNumOfPlayers));
                                
                     TextView txtGameEnds = (TextView) v.findViewById(R.id.game_ends_value);
                     // A positive point target takes priority. For example, 50 shows "50 points.",
                     // and a value of 0 falls back to the round count, such as "5 rounds."
                     if (game.NumberOfPoints > 0)
                    	 txtGameEnds.setText(String.valueOf(game.NumberOfPoints) + " points.");
                     else
                    	 txtGameEnds.setText(String.valueOf(game.NumberOfRounds) + " rounds.");
             }

             return v;
        }
    }	
}
