/*
 * Registers itself as the shared app manager's delegate and active activity, then reacts to server
 * responses that arrive through the delegate callbacks. A next-round response sends an unpause
 * query and opens the play screen. An end-of-game response opens the stats screen. An unjoin
 * response ends the game only when the last-player flag is 1. The Quit button opens a confirmation
 * dialog that sends an unjoin query, drops the current game and returns to the start screen.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

public class TempActivity extends BaseActivity{
	/**
	 * Kept so the anonymous Runnable and listener classes below can build intents and dialogs,
	 * since `this` inside them refers to the inner class.
	 */
	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temp);
		// The callbacks below reach this activity only after it is set as the delegate, so this
		// must happen in onCreate before any response is handled.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
	}
	
	/** Called when the user clicks the Quit button */
	public void btnQuit_Click(View view) {
	   showQuitDialog();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_temp, menu);
		return true;
	}
@Override
	public void OnNextRoundResponse() {
		// Runs the work on the UI thread whatever thread the callback is invoked on, because it
		// starts activities and finishes this one.
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// Builds a "set" IQ whose unpause query carries autopause ap="0", sends it, then
	        	// clears the local IsOnAutoPause flag so it matches what was sent.
	        	IQ iq = new IQ(null,null, "set");
	            Query query = new Query(Query.NS_SET_UNPAUSE);
	            query.AddInnerText("<autopause ap=\"0\"></autopause>");
	            iq.AddInnerPacket(query);
	            appManager.conn.sendNetworkPacket(iq);
	            appManager.player.IsOnAutoPause = 0;
	            
	            final Intent plIntent = new Intent(mContext, PlayGameActivity.class);
		   		startActivity(plIntent);
		   		// Finishing removes this screen from the back stack, so Back from the play screen
		   		// does not return here.
		   		finish();
	        }
		});
	}
	@Override
	public void OnEndOfGameResponse() {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
		        final Intent statsIntent = new Intent(mContext, GameStatsActivity.class);
		   		startActivity(statsIntent);
		   		finish();
	        }
		});
	}

	@Override
	public void OnUnJoinGameResponse() {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		// Any other lastPlayer value makes this response a no-op here.
	    		if (appManager.lastPlayer == 1) 
	    		{
	    			if(appManager.playSound == 1){
	    				playSound(appManager.soundId_GameEnds, mContext);
	    			}
	    			appManager.isInPlayGame = false;
	    			appManager.player.IsOnAutoPause = 0;
	    			// For a game named Trivia the title reads: Game end "Trivia".
	    			appManager.showDialogEndGame("Game end \"".concat(appManager.CurrentGame.Name).concat("\""),"Game ended: all other players quit the game");
	    		}
	        }
		});
	}
	
	/**
	 * Builds the quit confirmation dialog from the new_dialog layout, reusing its confirm button
	 * as "Quit". Touching outside does not dismiss it, so the player must choose one of the two
	 * buttons.
	 */
	public void showQuitDialog(){
		final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
	    dialog.setContentView(R.layout.new_dialog);
   	 	dialog.setCanceledOnTouchOutside(false);
	    final Button btnOk = (Button)dialog.findViewById(R.id.btnConfirmDialog);
	    btnOk.setText("Quit");
	    final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancelDialog);
	    final TextView txtTitle = (TextView)dialog.findViewById(R.id.dialog_header);
	    txtTitle.setText("Quit game \"".concat(appManager.CurrentGame.Name).concat("\""));
	    final TextView txtMsg = (TextView)dialog.findViewById(R.id.dialog_message);
	    txtMsg.setText("Are you sure?");
	    btnOk.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		if(appManager.playSound == 1){
	    			playSound(appManager.soundId_Tap, mContext);
	    		}
	        	// The in-game flag is cleared before the unjoin is sent, so the app no longer
	        	// treats the player as in a game while leaving.
	        	appManager.isInPlayGame = false;
	        	IQ iq = new IQ(null,null, "set"); 
	            Query query = new Query(Query.NS_UNJOIN_GAME);
	            // With PlayerId 7 and GameId 42 this yields <unjoin PId="7" GId="42"></unjoin>.
	            final String strIqUnjoin = "<unjoin PId=\"".concat(String.valueOf(appManager.player.PlayerId)).concat("\" ").concat("GId=\"").concat(String.valueOf(appManager.CurrentGame.GameId)).concat("\"></unjoin>");
	            query.AddInnerText(strIqUnjoin);
	            iq.AddInnerPacket(query);
	            appManager.conn.sendNetworkPacket(iq);
	            dialog.dismiss();
	            // Removal must come before CurrentGame is set to null, because it uses that
	            // reference to find the entry in the list.
	            appManager.ListOfActiveGames.remove(appManager.CurrentGame);
	            appManager.CurrentGame = null;
			    final Intent myIntent = new Intent(mContext, StartActivity.class);
			    // CLEAR_TOP returns to an existing start screen and drops the activities above it
			    // from the stack.
			    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(myIntent);
			    finish();
	        }
	    });
	    btnCancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		if(appManager.playSound == 1){
	    			playSound(appManager.soundId_Tap, mContext);
	    		}
	            dialog.dismiss();
	        }
	    });
	    dialog.show();
	}
}
