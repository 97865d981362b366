/*
 * Shows a small dialog-styled screen whose buttons and actions depend on the numeric "type" extra,
 * with "title" and "message" filling the header and body. Most types act on the shared app
 * manager: they send join, start or unjoin requests as IQ packets over appManager.conn, edit
 * ListOfActiveGames, ListOfPlayGameCandidates and CurrentGame, and then restart screens through
 * appManager.activeActivity, the screen beneath this dialog. Type 8 instead swaps in a friends
 * layout. There, FriendsAdapter draws appManager.ListOfFriends, and a long press asks through
 * showConfirmDialog before removing that friend.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class DialogActivity extends BaseActivity {
	TextView txtTitle;
	TextView txtMessage;
	Button btnOk;
	Button btnCancel;
	
	//Friends section
	Context mContext;
	SQLHandler mDbHelper;
	ArrayList<Friend> friendsToKeep;
	ArrayList<Friend> friendsToDelete;
	ListView lstFriends;
	FriendsAdapter adapterFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		appManager = AppManagerSingleton.getAppManager();
		mContext = this;
		
		txtTitle = (TextView) findViewById(R.id.dialog_header);
		txtMessage = (TextView) findViewById(R.id.dialog_message);
		
		btnOk = (Button) findViewById(R.id.btnConfirmDialog);
		btnCancel = (Button) findViewById(R.id.btnCancelDialog);
		
		final Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		
		txtTitle.setText(title);
		txtMessage.setText(message);
		
		// The type must be a numeric string, because a missing or non-numeric extra makes
		// Integer.valueOf throw. Unknown numbers fall to default, and no button listeners are set
		// here for them.
		switch (Integer.valueOf(type)) {
		case 1: //invite
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("Join");
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText("Not now");
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IQ iq = new IQ("", "", "set");
					Query query = new Query(Query.NS_JOIN_GAME);
					
					// With GameId 12 and PlayerId 7 this builds <join GId="12" PId="7"></join>,
					// which is wrapped in an NS_JOIN_GAME query inside a "set" IQ.
					String xml = "<join GId=\"".concat(String.valueOf(appManager.GameSendByInviter.GameId)).concat("\" ").concat("PId=\"").concat(String.valueOf(appManager.player.PlayerId)).concat("\"></join>");
					  
					query.AddInnerText(xml);
					iq.AddInnerPacket(query);		
					
					appManager.conn.sendNetworkPacket(iq);
					
					// The invited game is added only if the list does not already contain it, so
					// repeated joins do not list it twice.
					if(!appManager.ListOfActiveGames.contains(appManager.GameSendByInviter))
						appManager.ListOfActiveGames.add(appManager.GameSendByInviter);	
					
					// GamesActivity is launched from the underlying screen, and that screen is
					// then finished together with this dialog, so the games list replaces it.
					Intent gamesIntent =  new Intent(appManager.activeActivity, GamesActivity.class);
					appManager.activeActivity.startActivity(gamesIntent);
					appManager.activeActivity.finish();
					DialogActivity.this.finish();
				}
			});
			
			btnCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogActivity.this.finish();
				}
			});
			break;
			
			
		case 2: //message
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			btnCancel.setText("Not now");
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent gamesIntent =  new Intent(appManager.activeActivity, GamesActivity.class);
					appManager.activeActivity.startActivity(gamesIntent);
					appManager.activeActivity.finish();
					DialogActivity.this.finish();
				}
			});
			
			break;
		
		case 3:	// start game confirmation
			
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("Play");
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText("No");		
			
			if(appManager.playSound == 1)
				playSound(appManager.soundId_GameEnds, this);
			
			// Takes the head of the candidate queue, so the list must not be empty here or get(0)
			// throws. Both buttons later remove index 0, so each dialog uses up one candidate.
			appManager.CurrentGame = appManager.ListOfPlayGameCandidates.get(0);

			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If CurrentGame was cleared while the dialog was open, a new Game supplies
					// the GameId written into the request.
					if (appManager.CurrentGame == null){
						appManager.CurrentGame = new Game();
					}
					IQ iq = new IQ("", "", "set");
					Query query = new Query(Query.NS_START_GAME);
					
					String xml = "<startgame PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ").
							concat("GId=\"").concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></startgame>");
					  
					query.AddInnerText(xml);
					iq.AddInnerPacket(query);			
					
					appManager.conn.sendNetworkPacket(iq);
					
					// The candidate is dropped from the queue once the start request is sent. The
					// dialog then finishes, and the "Preparing your game..." indicator appears on
					// the underlying screen, which stays open.
					appManager.ListOfPlayGameCandidates.remove(0);				
					
					DialogActivity.this.finish();
					
					showActivityIndicator(appManager.activeActivity, "Preparing your game...");
				}
			});			
			
			btnCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Declining looks up the active game by matching GameId rather than by object,
					// so an entry with the same id is removed even if it is a different instance.
					Game refOnGame = null;
					for (Game g : appManager.ListOfActiveGames)
					{
						if (g.GameId == appManager.CurrentGame.GameId){
							refOnGame = g;
							break;
						}
					}
					
					if (refOnGame != null){
						appManager.ListOfActiveGames.remove(refOnGame);
					}
					
					// The delegate is notified as if an unjoin response had arrived, so the
					// registered screen can refresh. No unjoin packet is sent on this path.
					appManager.appManagerDelegate.OnUnJoinGameResponse();
					appManager.ListOfPlayGameCandidates.remove(0);
					DialogActivity.this.finish();
				}
			});
			
			break;	
		
		case 4: //quit game
			
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Clears the in-game flag first, then sends <unjoin PId=... GId=...> for
					// CurrentGame, which must not be null at this point.
					appManager.isInPlayGame = false;
					
					IQ iq = new IQ(null, null, "set");
					Query query = new Query(Query.NS_UNJOIN_GAME);
					
					String quitGame = "<unjoin PId=\"".concat(
							String.valueOf(appManager.player.PlayerId)).concat("\" ").concat("GId=\"").concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></unjoin>");
					query.AddInnerText(quitGame);
					iq.AddInnerPacket(query);
					appManager.conn.sendNetworkPacket(iq);
					// The game is removed from the active list and CurrentGame is cleared only
					// after its id has been written into the packet.
					appManager.ListOfActiveGames.remove(appManager.CurrentGame);
					appManager.CurrentGame = null;
					
					Intent startIntent =  new Intent(appManager.activeActivity, StartActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// startActivity is called on the dialog itself here. The underlying screen is
					// not finished explicitly; CLEAR_TOP removes it if it sits above an existing
					// StartActivity.
					startActivity(startIntent);
					DialogActivity.this.finish();
				}
			});
			
			
			
			
			
			btnCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogActivity.this.finish();
				}
			});
			
			break;
		
		case 5: // super challenge no answers
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogActivity.this.finish();
				}
			});
			
			break;
			
		case 6: // super challenge proposed answers
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogActivity.this.finish();
				}
			});
			
			
			break;
		
		case 7: // game has expired
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent startIntent =  new Intent(appManager.activeActivity, StartActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startIntent);
					appManager.activeActivity.finish();
					DialogActivity.this.finish();
				}
			});
			
			break;
			
		case 8:
		{
			// Replaces the dialog layout with friends_layout, so btnOk and txtTitle are looked up
			// again below before use.
			setContentView(R.layout.friends_layout);
			mDbHelper = new SQLHandler(this);
			adapterFriends = new FriendsAdapter(this);
			lstFriends = (ListView) findViewById(R.id.lstFriends);
			lstFriends.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
					// Alert the User on every press
					showConfirmDialog("Delete", "Are you sure?", mContext, position);
					
					// Returning false reports the long press as not consumed.
					return false;
				}
			});
			lstFriends.setAdapter(adapterFriends);
			btnOk = (Button) findViewById(R.id.btnFriendConfirmDialog);
			txtTitle = (TextView) findViewById(R.id.friends_dialog_header);
			txtTitle.setText(title);
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("Done");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogActivity.this.finish();
				}
			});
		}
			break;
		case 9: // leave challenge review activity
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					appManager.isInChallengeReview = false;
					// Leaving challenge review drops the current game entirely and resets
					// lastPlayer to 0 before returning to the start screen.
					appManager.ListOfActiveGames.remove(appManager.CurrentGame);
					appManager.CurrentGame = null;
					appManager.lastPlayer = 0;
					
					Intent startIntent =  new Intent(appManager.activeActivity, StartActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startIntent);
					DialogActivity.this.finish();
				}
			});
			
			break;
			
		case 10: // game has already been won
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent startIntent =  new Intent(appManager.activeActivity, StartActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startIntent);
					DialogActivity.this.finish();
				}
			});
			
			break;
			
		case 11: // user already exists in database
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText("OK");
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent registerIntent =  new Intent(appManager.activeActivity, RegisterActivity.class);
					// RegisterActivity receives user_exists_flag set to 1, and the screen beneath
					// is finished so the new register screen replaces it.
					registerIntent.putExtra("user_exists_flag",1);
					startActivity(registerIntent);
					appManager.activeActivity.finish();
					DialogActivity.this.finish();
				}
			});
			
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Builds the confirmation on the UI thread, so it can be called from any thread. The position
	 * is captured at call time. OK removes that index from appManager.ListOfFriends and refreshes
	 * the adapter, while Cancel only dismisses the dialog.
	 */
	public void showConfirmDialog(final String title, final String message, final Context context, final int position) {   
		runOnUiThread(new Runnable() {
			public void run() {			
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setMessage(message)
						.setTitle(title)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								appManager.ListOfFriends.remove(position);
								adapterFriends.notifyDataSetChanged();
								dialog.dismiss();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// User cancelled the dialog
								dialog.dismiss();
							}
						});
				// Create the AlertDialog
				AlertDialog dialog = builder.create();

				dialog.show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_dialog, menu);
		return true;
	}

	/**
	 * The adapter reads ListOfFriends directly, so removing an entry and calling
	 * notifyDataSetChanged is enough to redraw the list.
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
	        // Every row id is 0; the long-click handler works by position, not by id.
	        return 0;
	    }

	    @SuppressLint("SimpleDateFormat") public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;
	        if (v == null)
	        {              
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.item_friend, null);  
	        }
	        Friend friend = appManager.ListOfFriends.get(position);
	        
	        // A null entry leaves a recycled row showing its previous texts.
	        if (friend != null) 
	        {          
	    		
	            TextView lblFriendUsername = (TextView) v.findViewById(R.id.lblFriendUsername);
	            lblFriendUsername.setText(friend.Username);
	            
	            
	            // friend.Date is parsed with the yyyy-MM-dd pattern and formatted back with the
	            // same pattern. If parsing fails, the stack trace is printed and date keeps its
	            // initial value of the current time, so the row shows today's date.
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	            Date date = new Date();
	            
	            try
	            {
	            	date = formatter.parse(friend.Date);
	            }
	            catch (ParseException e) {

					e.printStackTrace();
				}
	            
	            String dateString = formatter.format(date.getTime());
	            
	            TextView lblFriendPlayed = (TextView)v.findViewById(R.id.lblFriendDatePlayed);
	            lblFriendPlayed.setText("Last played: ".concat(dateString));
	          
	        }
	        return v;
	    }
	}

}
