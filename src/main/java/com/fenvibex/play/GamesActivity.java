package com.fenvibex.play;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Game;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.ArrayList;

/**
 * Screen with two tabs, all games and my games, each hosting an embedded activity through a
 * LocalActivityManager.
 */
public class GamesActivity extends BaseActivity {

	LocalActivityManager mlam;
	TabHost tabHost;
	Button btnAllGames, btnMyGames;
	Context mContext;
	Menu optionsMenu;
	
	String usernameFriend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_games);

		// Get a reference of the Singleton.
		appManager = AppManagerSingleton.getAppManager();

		appManager.appManagerDelegate = null;
		appManager.appManagerDelegate = this;

		mContext = this;
		
		// A non-null "un" extra switches the initial request to one player's started games and is
		// passed on to the all-games tab.
		usernameFriend = getIntent().getStringExtra("un");
		
		// Refresh All-Games and Filtered-Games list
		if (appManager.IsConnected)
		{
			if (usernameFriend == null)
			{
				// By default, send request for all games that are not private					
				IQ iq = new IQ(null, null, "get");
				
				Query query = new Query(Query.NS_GET_GAMES);
				iq.AddInnerPacket(query);
				
				appManager.conn.sendNetworkPacket(iq);
			}
			else
			{
				// Request the started games of the given player, including private ones
				IQ iq = new IQ(null, null, "get");
				
				Query query = new Query(Query.NS_GET_FILTERED_GAMES);
				// The username is HTML-encoded because it is spliced into an XML attribute; quotes
				// or angle brackets would otherwise break the packet.
				String params = "<parameters MinPlayers=\"2\" MinSubjects=\"4\" MaxSubjects=\"20\" " +
						"GameEnds=\"0\" GameStarted=\"1\" Username=\"" + TextUtils.htmlEncode(usernameFriend) + "\" GameID=\"0\" " +
						"IncludePrivate=\"1\" StartIndex=\"" +
						String.valueOf(appManager.currentStartIndex) +
						"\"></parameters>";
				
				query.AddInnerText(params);
				iq.AddInnerPacket(query);
				
				appManager.conn.sendNetworkPacket(iq);
			}
		}
		
		// Get references to the tab indicator buttons
		btnAllGames = (Button)findViewById(R.id.btnAllGames);
		btnMyGames = (Button)findViewById(R.id.btnMyGames);
		
		// need to remove the button from the xml layout, before adding it as a tab indicator
		ViewGroup parent = (ViewGroup) btnAllGames.getParent();
		// A view can have only one parent, so each button is detached from the inflated layout
		// before it becomes a tab indicator.
		parent.removeView(btnAllGames);
		parent = (ViewGroup) btnMyGames.getParent();
		parent.removeView(btnMyGames);
		
		tabHost = (TabHost)findViewById(R.id.mytabhost);
		
		// setup(mlam) must come before any addTab with an Intent content, and dispatchCreate
		// restores the embedded activities' saved state.
		mlam = new LocalActivityManager(this, true);
		tabHost.setup(mlam);
		mlam.dispatchCreate(savedInstanceState);
		
		// All-Games
		
		TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("TAB_1");
		
		// Set the Tab name and Activity
		// that will be opened when particular Tab will be selected
		firstTabSpec.setIndicator(btnAllGames);
		
		Intent allGamesIntent = new Intent(this, AllGamesActivity.class);
		if (usernameFriend != null)
		{
			allGamesIntent.putExtra("un", usernameFriend);
		}
		firstTabSpec.setContent(allGamesIntent);
		
		tabHost.addTab(firstTabSpec);
		
		// My-Games
		
		TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("TAB_2");
		
		// Set the Tab name and Activity
		// that will be opened when particular Tab will be selected
		secondTabSpec.setIndicator(btnMyGames);
		
		Intent myGamesIntent = new Intent(this, MyGamesActivity.class);
		secondTabSpec.setContent(myGamesIntent);
		
		tabHost.addTab(secondTabSpec);
		
		String publish = getIntent().getStringExtra("pub");
		// Any non-null "pub" extra opens the second tab (index 1, My-Games) instead of the default
		// first tab.
		if (publish != null)
		{
			if (appManager.playSound == 1)
			{
				playSound(appManager.soundId_RoundBegin, mContext);
			}
			tabHost.setCurrentTab(1);
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			 
			   @Override
			   public void onTabChanged(String tabId) {
				// play tap sound
				   if (appManager.playSound == 1)
				   {
					   playSound(appManager.soundId_Tap, mContext);
				   }
				   
			   }
			  });
		
		// The indicator is hidden only when a games response arrives; if not connected no request
		// is sent, so it stays shown.
		showActivityIndicator(mContext, "");
		
		// These search defaults match the MinPlayers, MinSubjects and MaxSubjects values sent in
		// the filtered request above.
		searchMinPlayers = 2;
		searchMinSubjects = 4;
		searchMaxSubjects = 20;
	}
		
	@Override
	public void OnGetGamesResponse(final ArrayList<Game> listOfGames) {
		
		hideActivityIndicator();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Embedded tab activities only get lifecycle calls when the host forwards them.
		mlam.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing isFinishing() lets the manager tell a final pause from a temporary one.
		mlam.dispatchPause(isFinishing());
	}
}
