/*
 * Acts as the app's single connection and game-state hub: the constructor starts a Connection task
 * and an 8-second repeating timer, and the timer sends test-connection queries, each guarded by a
 * one-shot watchdog that reconnects, or gives up after three attempts, when no reply arrives.
 * Incoming packets reach OnDataArrived, and Process dispatches each IQ by its type ("result",
 * "get", "set") and its query namespace. It updates shared state such as ListOfGames,
 * ListOfActiveGames, ListOfFriends and CurrentGame before calling appManagerDelegate or
 * chatDelegate. Outgoing requests are XML strings placed in a Query, wrapped in an IQ and sent
 * through whichever Connection conn holds at that moment. Most UI work is posted to activeActivity
 * with runOnUiThread, so activeActivity and player have to be set before timers fire and replies
 * arrive.
 */
package com.fenvibex.networking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenvibex.base.Help;
import com.fenvibex.entity.Achievement;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.ChatMessage;
import com.fenvibex.entity.Friend;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.PlayerProfile;
import com.fenvibex.entity.PlayerStats;
import com.fenvibex.entity.ResolvedAnswer;
import com.fenvibex.entity.Round;
import com.fenvibex.entity.RoundAnswer;
import com.fenvibex.entity.Server;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Packet;
import com.fenvibex.packets.Query;
import com.fenvibex.packets.XmlUtil;
import com.fenvibex.play.ActivityIndicator;
import com.fenvibex.play.ChallengeActivity;
import com.fenvibex.play.ChallengeReviewActivity;
import com.fenvibex.play.DemoActivity;
import com.fenvibex.play.GameStatsActivity;
import com.fenvibex.play.GamesActivity;
import com.fenvibex.play.PlayGameActivity;
import com.fenvibex.play.R;
import com.fenvibex.play.RegisterActivity;
import com.fenvibex.play.StartActivity;
import com.fenvibex.play.WebActivity;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constructor registers this instance on its Connection as iConnection and as the jabber
 * filter delegate, which is how connection events and parsed packets come back here; every
 * reconnect path wires the new Connection to AppManagerSingleton.getAppManager() instead.
 */
@SuppressLint("NewApi")
public class AppManager implements IAppManager, IJabberFilter, IConnection {
	
	/////////////////
	// Other Servers
	public static Server CurrentServer;
	//
	private Boolean invitedToJoin = false;
	//
	public int GameFromOtherServerID;
	/**
	 * True from accepting a cross-server invitation until the NS_CHECK reply. While it is set, an
	 * NS_AUTH result sends NS_CHECK instead of calling OnAuthResponse, and the NS_CHECK result
	 * sends the join instead of calling OnCheckUserResponse.
	 */
	public Boolean isChangingServer = false;
	/////////////////
	
	public static final Object sDataLock = new Object();

	public static int SERVER_PORT;
	public static String SERVER_ADDRESS;
	public static MediaPlayer mediaPlayerStart;
	
	/**
	 * Current Connection task. Reconnect paths cancel it when it is still running and replace it,
	 * so every sender reads this field at send time rather than keeping an older reference.
	 */
	public Connection conn;
	public JabberFilter jabberFilter;
	/**
	 * Cleared by TestConnection and set again by an NS_TEST_CONNECTION or NS_AUTH result;
	 * timerElapsed reads it 8 seconds after a test to decide whether to reconnect.
	 */
	public Boolean IsConnected = false;
	public Boolean IsTestingConn = false;
	/**
	 * One-shot watchdog for the pending connection test. Non-null means a test is outstanding,
	 * which stops TestConnection from arming a second one; the test reply, timerElapsed and
	 * connectionTerminated each cancel it and set it back to null.
	 */
	public Timer connTimer;
	
	/**
	 * Receives the response callbacks from Process; most branches call it without a null check, so
	 * it has to be set before responses arrive.
	 */
	public IAppManagerDelegate appManagerDelegate;
	//
	public IChatDelegate chatDelegate;
	/**
	 * The signed-in player. Its PlayerId is written into most outgoing XML, and several Process
	 * branches update its IsLateJoiner, NumOfCoins and IsOnAutoPause.
	 */
	public Player player;

	/**
	 * Games listing refilled by FromXmlGames; join, profile, invite and creator replies patch its
	 * entries in place, matching them by GameId.
	 */
	public ArrayList<Game> ListOfGames;
	/**
	 * Games this player has joined or published and is waiting on; NS_PLAY_GAME empties it once a
	 * game starts, and so does this player's own late join.
	 */
	public ArrayList<Game> ListOfActiveGames;
	public ArrayList<Game> ListOfSinglePlayerGames;
	public ArrayList<Game> ListOfSavedGames;
	public ArrayList<Category> ListOfCategories;
	public ArrayList<Friend> ListOfFriends;
	public ArrayList<Friend> ListOfFriendsToRemove;
	/**
	 * Games whose start was announced by NS_START_GAME. Entries are inserted at index 0, and both
	 * buttons of the play-game dialog read index 0.
	 */
	public ArrayList<Game> ListOfPlayGameCandidates;
	public ArrayList<String> ListOfLanguages;
	public ArrayList<Server> ListOfServers;
	
	public Boolean checkUpdate = true;
	public String updateResponse = "";
	/**
	 * Filled from an NS_INVITE_REPORT result: emailInvited from the "emailInvited" attribute and
	 * InvitedPlayersOnline from the "ap" attribute of the invited list; both are zeroed first.
	 */
	public int emailInvited;
	public int InvitedPlayersOnline;

	/**
	 * Paging values from the games listing. FromXmlGames sets totalGames from "total" and
	 * currentStartIndex from "startIndex", and the NS_GET_GAMES branch then sets currentStartIndex
	 * back to 1.
	 */
	public int totalGames = 0;
	public int currentStartIndex = 1;

	public ActivityIndicator progressIndicator;
	public Game CurrentGame;
	/**
	 * Its category ids and GameId are filled in by the NS_PUBLISH_GAME result, so it has to be set
	 * before that reply arrives.
	 */
	public Game NewGame;					// used for publishing new game
	/**
	 * Game parsed from an NS_SEND_INVITE result. The invitation dialog's OK button sends a join
	 * for its GameId, so it must be set before that dialog is shown.
	 */
	public Game GameSendByInviter;
	public int lastPlayer;
	/**
	 * Running counter for player colors. Each parsed player gets colorCounter % 10 as its
	 * ColorIndex and the counter advances, so indices cycle through the ten entries of
	 * ListOfColors; for example, a counter of 23 gives index 3, which is RED.
	 */
	public int colorCounter;
	public int SinglePLayerRoundId;
	public Boolean isInPlayGame = false;	// when this is true game is running
	/**
	 * Decided by connRestored from the current screen state and the CRE/CCE deadlines. An
	 * NS_SET_RESUME push reaches OnResumed only while it is true; otherwise it ends in
	 * OnTerminated.
	 */
	private Boolean canResume = false;
	public boolean isInAnswersReview = false;
	public boolean isInChallengeReview = false;
	public boolean isPowerOn = true;
	/**
	 * Repeating 8-second timer created by StartTimer; its ticks run timerTick on the Timer's own
	 * background thread, not on the UI thread.
	 */
	public Timer timer;
	/**
	 * Ticks since the last test-connection reply. timerTick sends a test when the value is at
	 * least 1, and a reply resets it to 0, which pushes the next test back by one tick.
	 */
	public int activityCounter;
	/**
	 * Set after this player taps OK on the play-game dialog. NS_PLAY_GAME clears it and cancels
	 * timerPreparing; otherwise the 60-second task in timerPreparing hides the indicator.
	 */
	public Boolean isPreparing = false;
	public Timer timerPreparing;
	/**
	 * Gate that allows one pre-start screen at a time. Any branch that shows or schedules that
	 * screen first sets this to false. Cancelling the screen, its 45-second timeout, a game start,
	 * a creator change or a late unjoin set it back to true.
	 */
	public Boolean showPreLoad = true;
	public Toast toast;
	public AlertDialog alertAutoPaused;
	/**
	 * Activity used as the context and UI thread by nearly every method here, including code
	 * reached from timer threads. It is read at call time, so it must be non-null and point at the
	 * activity in front whenever a timer or packet can arrive.
	 */
	public Activity activeActivity;	
	public PlayerProfile profile;	
	public ArrayList<String> arrayList;	
	public int friendsPage = 0;
	public String deviceType;
	public ListView mList;
	/**
	 * Sounds play only when this is 1; each call site checks it before calling playSound.
	 */
	public int playSound;
	
	// Online sound files id
	public SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	/**
	 * These start as raw resource ids. loadSounds overwrites each of them, except
	 * soundId_PlayGame, with the sample id that soundPool.load returns, and playSound hands that
	 * id to soundPool.play, so loadSounds has to run before any sound is played.
	 */
	public int soundId_NewScreen = R.raw.reveal_bright_05;
	public int soundId_GameLoads = R.raw.marvelous_moment02;
	public int soundId_GameEnds = R.raw.fredrogers;
	public int soundId_ReceiveMessage = R.raw.goodmorning;
	public int soundId_SendMessage = R.raw.gadget_interface_04;
	public int soundId_GameWinner = R.raw.orchestral_ta_da_stinger_02;
	public int soundId_RoundBegin  = R.raw.magic_fairy_wand_01;
	public int soundId_RoundEnd  = R.raw.marvelous_moment02;
	public int soundId_Swipe  = R.raw.airwhoosh25;
	public int soundId_Tap  = R.raw.smooth_button_click27;
	public int soundId_Counting  = R.raw.organic_nav_01;
	public int soundId_Counting_Low  = R.raw.organic_nav_01_lowvol;
	public int soundId_Ting  = R.raw.playful_reveal_melodic_08;
	public int soundId_SystemMsg  = R.raw.rings_lower_vol_boxing_bell_08;
	public int soundId_Counting_Long  = R.raw.organic_nav_01_long;
	public int soundId_NewLetter  = R.raw.xfredrogers;
	public int soundId_PlayGame = R.raw.happy_little_family;
	
	public String[] Letters = new String[] { "a", "b", "c", "d", "e", "f", "g",
			"h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
			"u", "w", "x", "y", "z" };

	/**
	 * 0/1 flags. The help dialog's demo button sets isDemoMode to 1. isSinglePlayerMode is set
	 * back to 0 on each path that opens the multiplayer PlayGameActivity.
	 */
	public int isDemoMode = 0;
	public int isSinglePlayerMode = 0;
	/**
	 * Flattened list for the answers review that mixes two element types: each username String is
	 * followed by that player's ResolvedAnswer items. It is rebuilt from the "votes" element of
	 * next-round and end-of-game pushes and cleared when this player starts a game.
	 */
	public ArrayList<Object> ListOfResolvedAnswers;
	public ArrayList<String> ListOfResolvedAnswersPlayers;
	/**
	 * Ten colors indexed by Player.ColorIndex; the % 10 used when assigning indices relies on
	 * there being exactly ten entries.
	 */
	public ArrayList<Integer> ListOfColors;
	/**
	 * Automatic reconnect attempts since the last successful test or reconnect auth; once it
	 * reaches 3, timerElapsed shows the no-connection dialog instead of trying again.
	 */
	public int NumberOfReconnections = 0;
	public Boolean shouldSeePlayIntro = true;
	public Calendar CRE = Calendar.getInstance();  // Calendar Review End
	public Calendar CCE = Calendar.getInstance();   // Calendar Challenge End
	/**
	 * Set when a fresh Connection replaces a lost one; the NS_AUTH result then calls connRestored
	 * and sends a test that carries the player id.
	 */
	public boolean isReconnecting = false;
	/**
	 * Ticks once a second to animate the pre-start text, while timerEndPreload closes that screen
	 * after 45 seconds. Both are cancelled when a start announcement or the play-game dialog
	 * replaces the screen.
	 */
	public Timer timerPreLoad;
	Timer timerEndPreload;
	/**
	 * dialogPreStart is the waiting screen shown while a game fills up; dialogWinner shows the
	 * winner video.
	 */
	public Dialog dialogPreStart ,dialogWinner;
	public Dialog alertReconnect;
	/**
	 * The latest play-game dialog; an unjoin of this player dismisses it.
	 */
	Dialog dialogPlayGame;
	public Timer timerEndVideo;
	/**
	 * Every play-game dialog shown is added here, and tapping OK in any of them dismisses all of
	 * them; entries are not removed afterwards.
	 */
	ArrayList<Dialog> listOfDialogs = new ArrayList<Dialog>();
	/**
	 * Help dialog and its web view; the help OK button destroys the view and sets both fields to
	 * null.
	 */
	Dialog dialogHelp;
	WebView helpWebView;
	
	
	/**
	 * The Connection gets this object as its callback targets before it starts executing, and
	 * StartTimer runs last so that the lists exist before the first tick.
	 */
	public AppManager()
	{
		// The review and challenge deadlines start one year ahead, so the deadline checks in
		// connRestored pass until other code moves them closer.
		CRE.add(Calendar.YEAR, 1);
		CCE.add(Calendar.YEAR,1);
		isReconnecting = false;

		// The connection is created and started before any list exists, so its callbacks must not
		// arrive before the constructor finishes.
		conn = new Connection();
		if(conn.isCancelled())conn.cancel(true);
		conn.iConnection = this;
		conn.jabberFilter.delegateJabberFilter = this;	
		
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial executor, so
		// the long-lived connection task is put on the thread pool to avoid holding up other
		// AsyncTasks; older releases use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	          conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	    else
	          conn.execute("");
		
	    // Fields without initializers are still null inside the constructor, so each of these
	    // checks creates its list.
	    if(ListOfGames == null){
	    	ListOfGames = new ArrayList<Game>();
	    }
	    if(ListOfActiveGames == null){
	    	ListOfActiveGames = new ArrayList<Game>();
	    }
	    if(ListOfSinglePlayerGames == null){
	    	ListOfSinglePlayerGames = new ArrayList<Game>();
	    }
	    if(ListOfSavedGames == null){
	    	ListOfSavedGames = new ArrayList<Game>();
	    }
	    if(ListOfCategories == null){
	    	ListOfCategories = new ArrayList<Category>();
	    }
	    if(ListOfFriends == null){
	    	ListOfFriends = new ArrayList<Friend>();
	    }
	    if(ListOfFriendsToRemove == null){
	    	ListOfFriendsToRemove = new ArrayList<Friend>();
	    }
	    if(ListOfPlayGameCandidates == null){
	    	ListOfPlayGameCandidates = new ArrayList<Game>();
	    }
	    if(ListOfLanguages == null){
	    	ListOfLanguages = new ArrayList<String>();
	    }
	    if(ListOfServers == null){
	    	ListOfServers = new ArrayList<Server>();
	    }
	    if(ListOfResolvedAnswers == null){
	    	ListOfResolvedAnswers = new ArrayList<Object>();
	    }
	    if(ListOfResolvedAnswersPlayers == null){
	    	ListOfResolvedAnswersPlayers = new ArrayList<String>();
	    }
	    // Ten colors, matching the % 10 used for Player.ColorIndex; their order fixes which color
	    // an index gets, e.g. index 0 is BLUE and index 9 is the crimson red.
	    if(ListOfColors == null){
	    	ListOfColors = new ArrayList<Integer>();
	    	ListOfColors.add(Color.BLUE);
	    	ListOfColors.add(Color.YELLOW);
	    	ListOfColors.add(Color.GREEN);
	    	ListOfColors.add(Color.RED);
	    	ListOfColors.add(Color.parseColor("#FFA500")); //orange
	    	ListOfColors.add(Color.parseColor("#800080")); //purple
	    	ListOfColors.add(Color.MAGENTA); //pink
	    	ListOfColors.add(Color.CYAN); //turquoise
	      	ListOfColors.add(Color.parseColor("#A52A2A")); //brown
	      	ListOfColors.add(Color.parseColor("#FF002D")); //red_crimson
	    }
	    // Connection tests start on this timer right after construction.
	    StartTimer();
	}
	
	/**
	 * Prepares for a server switch. It clears connection and game-flow flags, moves the review and
	 * challenge deadlines a year ahead again, and replaces the three game lists with new empty
	 * lists. Friends, categories, servers, languages, player and conn are left as they are, and
	 * code that still holds the old list objects sees their old contents.
	 */
	public void resetAppManager()
	{
		IsConnected = false;
		IsTestingConn = false;
		
		updateResponse = "";

		totalGames = 0;
		currentStartIndex = 1;

		isInPlayGame = false;	// when this is true game is running
		canResume = false;
		isInAnswersReview = false;
		isInChallengeReview  = false;
		isPowerOn = true;
		isPreparing = false;
		showPreLoad = true;
		isChangingServer = false;
		friendsPage = 0;

		CRE = Calendar.getInstance();  // Calendar Review End
		CRE.add(Calendar.YEAR, 1);
		CCE = Calendar.getInstance();   // Calendar Challenge End
		CCE.add(Calendar.YEAR,1);
		isReconnecting = false;

		 ListOfGames = new ArrayList<Game>();
		 ListOfActiveGames = new ArrayList<Game>();
		 ListOfPlayGameCandidates = new ArrayList<Game>();
	}
	
	/**
	 * soundPool.load returns at once and decodes in the background, so a sound played right after
	 * this call may stay silent; activeActivity must already be set because it is the load
	 * context.
	 */
	public void loadSounds(){

		soundId_NewScreen = soundPool.load(activeActivity, R.raw.reveal_bright_05, 1);
		soundId_GameLoads = soundPool.load(activeActivity, R.raw.marvelous_moment02, 1);
		soundId_GameEnds = soundPool.load(activeActivity, R.raw.fredrogers, 1);
		soundId_ReceiveMessage = soundPool.load(activeActivity, R.raw.goodmorning, 1);
		soundId_SendMessage = soundPool.load(activeActivity, R.raw.gadget_interface_04, 1);
		soundId_GameWinner = soundPool.load(activeActivity, R.raw.orchestral_ta_da_stinger_02, 1);
		soundId_RoundBegin = soundPool.load(activeActivity,R.raw.magic_fairy_wand_01, 1);
		soundId_RoundEnd = soundPool.load(activeActivity,R.raw.marvelous_moment02, 1);
		soundId_Swipe = soundPool.load(activeActivity,R.raw.airwhoosh25, 1);
		soundId_Tap = soundPool.load(activeActivity,R.raw.smooth_button_click27, 1);
		soundId_Counting = soundPool.load(activeActivity,R.raw.organic_nav_01, 1);
		soundId_Counting_Low = soundPool.load(activeActivity,R.raw.organic_nav_01_lowvol, 1);
		soundId_Ting = soundPool.load(activeActivity, R.raw.playful_reveal_melodic_08, 1);		
		soundId_SystemMsg = soundPool.load(activeActivity, R.raw.rings_lower_vol_boxing_bell_08, 1);
		soundId_Counting_Long = soundPool.load(activeActivity, R.raw.organic_nav_01_long, 1);
		soundId_NewLetter  = soundPool.load(activeActivity, R.raw.xfredrogers, 1);
	}
		
	/**
	 * Only the flag changes here; the pending watchdog, timerElapsed, is what starts the next
	 * attempt.
	 */
	@Override
	public void connectionAttemptFailed() 
	{
		IsConnected = false;
	}

	/**
	 * Cancels the dead task, then on the UI thread starts a replacement wired to the singleton and
	 * sets isReconnecting, so the next NS_AUTH result calls connRestored. The watchdog is
	 * cancelled afterwards because a reconnect is already under way.
	 */
	@Override
	public void connectionTerminated(Connection connection) 
	{
		IsConnected = false;
		try {
			// The status check lets cancel run only while the old task is still running.
			if (conn != null && conn.getStatus() == AsyncTask.Status.RUNNING) {
				conn.cancel(true);
			}

			// The new Connection is created and executed on the UI thread, where AsyncTask
			// instances are meant to be created and started.
			activeActivity.runOnUiThread(new Runnable() {
				public void run() 
				{
					
					Toast.makeText(activeActivity, "Connection lost. Reconnecting...", Toast.LENGTH_SHORT).show();								
					
					conn = new Connection();
					conn.jabberFilter.delegateJabberFilter = AppManagerSingleton.getAppManager();
					conn.iConnection = AppManagerSingleton.getAppManager();
					conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					isReconnecting = true;
				}
			});
		} catch (Exception e) {
		}
		// The field is nulled before the timer is cancelled, so a TestConnection on another thread
		// sees no pending test and can arm a fresh watchdog for the new connection.
		Timer elapsed = connTimer;
		connTimer = null;
		if (elapsed != null) {
			elapsed.cancel();
			elapsed.purge();
		}
	}

	public void receivedNetworkPacket(String string, Connection connection) 
	{
		
	}
	
	/**
	 * Fixed-rate schedule with no initial delay and an 8000 ms period; timerTick runs on the Timer
	 * thread.
	 */
	public void StartTimer() 
	{
		timer = new Timer();
	    timer.scheduleAtFixedRate(new TimerTask() 
	    {
                @Override
                public void run()
                {
                	timerTick();
                }
	      }, 0, 8000);
	}
	
	/**
	 * Tests go out on every tick while replies are missing and every second tick while they come
	 * back. Starting from 0, tick 1 only raises the counter to 1, and tick 2 sends a test and
	 * leaves the counter at 1. If the reply resets it to 0 before tick 3, tick 3 skips and tick 4
	 * sends.
	 */
	public void timerTick() 
	{	
		if (activityCounter >= 1) {
			TestConnection(1, false);
			activityCounter = 0;
		}
		activityCounter++;
	}

	/**
	 * Runs 8 seconds after a test unless the test's reply cancelled this watchdog. When still not
	 * connected, it reconnects on the UI thread up to three times, counting attempts, and then
	 * shows the no-connection dialog instead. The watchdog is cleared either way so that the next
	 * tick can arm a new one.
	 */
	public void timerElapsed() 
	{
		if (!IsConnected) 
		{
			try {
				hideActivityIndicator();
				activeActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Example: counts 0, 1 and 2 each start a new Connection and raise the
						// count to 1, 2 and 3; the fourth unanswered watchdog finds 3 and shows
						// the dialog. A successful test or reconnect auth resets the count to 0.
						if (NumberOfReconnections < 3) {

							Toast.makeText(activeActivity, "Connection lost. Reconnecting...", Toast.LENGTH_LONG).show();								
							
							if (conn != null && conn.getStatus() == AsyncTask.Status.RUNNING) {
								conn.cancel(true);
							}						
							conn = new Connection();
							conn.jabberFilter.delegateJabberFilter = AppManagerSingleton.getAppManager();
							conn.iConnection = AppManagerSingleton.getAppManager();
							conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
							isReconnecting = true;
							NumberOfReconnections++;
						} else {
							// This dialog's OK leaves the current game and returns to
							// StartActivity.
							showDialogNoConnection("Network problem", "System couldn't recover your network connection. Please try to fix connection problems manually.");
						}

					}
				});
			} catch (Exception e) {
			}
		}
		Timer elapsed = connTimer;
		connTimer = null;
		if (elapsed != null) {
			elapsed.cancel();
			elapsed.purge();
		}
	}
	
	/**
	 * Entry point for parsed packets from the connection; all of the handling is done in Process
	 * on the calling thread.
	 */
	@Override
	public void OnDataArrived(ArrayList<Packet> pakets)
	{		
		Process(pakets);
	}
	
	/**
	 * The parameter isReconnecting shadows the field of the same name and only decides whether the
	 * test carries the player element.
	 */
	public void TestConnection(double timeInterval, Boolean isReconnecting)
	{	
		// Arms the 8-second watchdog only when none is pending, so ticks that overlap do not stack
		// timers; IsConnected is then cleared until a reply arrives.
		if (connTimer == null) {
			connTimer = new Timer();
			connTimer.schedule(new TimerTask() {
				public void run() {
					timerElapsed();					
				}
			}, 8000);
		}
		//
		IsConnected = false;
		// 
		SendTestConnection(isReconnecting);
	}

	
	/**
	 * Builds <test>, adds <pl PId=".."> when reconnecting, then adds one <game> element: the
	 * current game's id, else GId 1 when there are active games, else GId 0. With player 42, no
	 * current game and one active game the text is <test><game GId="1" PId="42"></game></test>.
	 * player must be non-null when reconnecting or when CurrentGame is set, because those branches
	 * read it unguarded.
	 */
	public void SendTestConnection(Boolean isReconnecting) 
	{
		IQ iq = new IQ(null, null, "result");
		Query query = new Query(Query.NS_TEST_CONNECTION);
		String xml = "<test>";
		if (isReconnecting) { 
			xml = xml.concat("<pl PId=\"").concat(
					String.valueOf(player.PlayerId)).concat("\"></pl>");
		}
		
		if (CurrentGame != null) 
		{
			xml = xml.concat("<game GId=\"").concat(
					String.valueOf(CurrentGame.GameId)).concat("\" ").concat(
					"PId=\"").concat(String.valueOf(player.PlayerId)).concat(
					"\"></game>");
		} else if (ListOfActiveGames.size() > 0) 
		{
			if (player != null) {
				xml = xml.concat("<game GId=\"").concat(String.valueOf(1))
						.concat("\" ").concat("PId=\"").concat(
								String.valueOf(player.PlayerId)).concat(
								"\"></game>");
			}
		} else if (player != null) 
		{
			xml = xml.concat("<game GId=\"").concat(String.valueOf(0)).concat(
					"\" ").concat("PId=\"").concat(
					String.valueOf(player.PlayerId)).concat("\"></game>");
		}
		
		xml = xml.concat("</test>");
		query.AddInnerText(xml);

		iq.AddInnerPacket(query);
		conn.sendNetworkPacket(iq);
	}

	/**
	 * Handles a batch in order, matching each IQ's "query" child by IQ type and then by namespace
	 * in independent if-blocks. The whole loop shares one try with an empty catch, so an exception
	 * in any branch, such as a missing numeric attribute, a non-element child or a null delegate,
	 * ends handling of the rest of the batch without a trace.
	 */
	public void Process(ArrayList<Packet> Packets) 
	{
		try 
		{
			for (Packet p : Packets) 
			{
				if (p instanceof IQ) 
				{
					IQ q = (IQ) p;
					// The cast expects each IQ to carry a Query named "query"; if there is none,
					// query is null and the first namespace check throws, ending the batch.
					Query query = (Query) q.GetInnerPacket("query");
					
					// Response
					if (q.Type.equalsIgnoreCase("result")) 
					{
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_TEST_CONNECTION)) 
						{
							// IsConnected is set later on the UI thread, while the counter and
							// watchdog are reset right away on this thread; cancelling the
							// watchdog here keeps timerElapsed from running for this test.
							activeActivity.runOnUiThread(new Runnable() {
								public void run() 
								{
									IsConnected = true;
								}
							});
							activityCounter = 0;
							Timer answered = connTimer;
							connTimer = null;
							if (answered != null) {
								answered.cancel();
								answered.purge();
							}
							
							NumberOfReconnections = 0;
							if (IsTestingConn) {
								IsTestingConn = false;
							}
						}
						
						// An auth result counts as connected. During a server change it goes on to
						// NS_CHECK carrying player.ToXML(). Otherwise, after a reconnect,
						// connRestored asks the server to resume and a test with the player
						// element is sent before the delegate hears of the login.
						if (query.XmlNs.equalsIgnoreCase(Query.NS_AUTH)) 
						{
							IsConnected = true;
							//
							if (isChangingServer) 
							{
								IQ iq = new IQ("", "", "get");
								Query query1 = new Query(Query.NS_CHECK);
								query1.AddInnerText(player.ToXML());
								iq.AddInnerPacket(query1);
								conn.sendNetworkPacket(iq);
							}
							else
							{
								if (isReconnecting) 
								{
									NumberOfReconnections = 0;
									connRestored();
									//
									TestConnection(1, true);
								}
								// 
								appManagerDelegate.OnAuthResponse();
							}
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_REG)) 
						{
							appManagerDelegate.OnRegistrationResponse(query.GetInnerNode());
						}
						if (query.XmlNs.equalsIgnoreCase(Query.NS_CHECK_IF_IN_GAME)) 
						{
							appManagerDelegate.OnCheckIfInGame(query.GetInnerNode());
						}
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_FORGET_PASSWORD)) 
						{
							appManagerDelegate.OnForgetPasswordResponse(query.GetInnerNode());
						}
						if (query.XmlNs.equalsIgnoreCase(Query.NS_SET_CHANGE_PASSWORD)) 
						{
							appManagerDelegate.OnChangePasswordResponse(query.GetInnerNode());
						}
						if (query.XmlNs.equalsIgnoreCase(Query.NS_SET_CHANGE_EMAIL)) 
						{
							appManagerDelegate.OnChangeEmailResponse(query.GetInnerNode());
						}
						if (query.XmlNs.equalsIgnoreCase(Query.NS_PLAYER_PROFILE)) 
						{
							appManagerDelegate.OnGetPlayerProfileResponse(query.GetInnerNode());
						}
						// Second step of a server change: once the new server answers the check, a
						// join for GameFromOtherServerID is sent and invitedToJoin is set, so the
						// join reply opens GamesActivity.
						if (query.XmlNs.equalsIgnoreCase(Query.NS_CHECK)) 
						{
							if (isChangingServer) 
							{
								isChangingServer = false;
								IQ iq = new IQ("", "", "set");
								Query query1 = new Query(Query.NS_JOIN_GAME);
								String xml = "<join GId=\"".concat(
										String.valueOf(this.GameFromOtherServerID)).concat("\" ").concat(
										"PId=\"").concat(
										String.valueOf(player.PlayerId))
										.concat("\"></join>");
								query1.AddInnerText(xml);
								iq.AddInnerPacket(query1);
								conn.sendNetworkPacket(iq);
								//
								invitedToJoin = true;
							} 
							else
							{
								appManagerDelegate.OnCheckUserResponse(query.GetInnerNode());
							}
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_CHANGE)) 
						{
							appManagerDelegate.OnChangeUserResponse(query.GetInnerNode());
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_UPDATE)) 
						{
							appManagerDelegate.OnUpdateUserResponse(query.GetInnerNode());
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_UPGRADE)) 
						{
							appManagerDelegate.OnUpgradeUserResponse(query.GetInnerNode());
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_NEWS)) 
						{
							// The "image" attribute holds base64 data. It is decoded to a Bitmap
							// and re-encoded as PNG, so the stored bytes are always PNG; the
							// quality argument 100 has no effect because PNG is lossless.
							SQLHandler mDbHelper = new SQLHandler(activeActivity);							
							Element res = query.GetInnerNode();							
							Bitmap result = Help.decodeBase64(res.getAttribute("image"));
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							result.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byte[] bitmapdata = stream.toByteArray();
							// The first image adds the row (Id 1) that later ones overwrite.
							if (mDbHelper.getAnnouncement() == null)
								mDbHelper.insertAnnouncement(bitmapdata);
							else
								mDbHelper.updateAnnouncement(bitmapdata);								
							player.downloadA = 0;
						}
						
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_GAMES)) {
							
							if (ListOfGames == null) {
								ListOfGames = new ArrayList<Game>();
							}
							
							// The inner node holds two lists: its first child is the games listing
							// and its last child is the list of games this player is in. Both
							// casts expect element children.
							FromXmlGames((Element) query.GetInnerNode().getFirstChild());
							
							if (ListOfActiveGames == null) {
								ListOfActiveGames = new ArrayList<Game>();
							}
							
							FromXmlActiveGames((Element) query.GetInnerNode().getLastChild());
							
							// Overrides any startIndex read by FromXmlGames, so a full games reply
							// always restarts paging at 1.
							currentStartIndex = 1;
							appManagerDelegate.OnGetGamesResponse(ListOfGames);
						}
						// Filtered results arrive as one list directly under the inner node and
						// replace ListOfGames, keeping the startIndex the reply carries.
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_FILTERED_GAMES)) 
						{
							if (ListOfGames == null) {
						    	ListOfGames = new ArrayList<Game>();
						    }
							//
							FromXmlGames(query.GetInnerNode());
							//
							appManagerDelegate.OnGetFilteredGamesResponse(ListOfGames);
						}
						// Invitation to a game hosted on another server: the attributes go to the
						// confirmation dialog, which performs the server switch if the user
						// accepts.
						if (query.XmlNs.equalsIgnoreCase(Query.NS_INVITE_ON_OTHER_SERVER)) 
						{
							Element node = query.GetInnerNode();
							//
							String inviter = node.getAttribute("Inviter");
							String serverIP = node.getAttribute("ServerIP");
							// A non-numeric GId throws here and ends the batch before the dialog
							// is shown.
							int gameId = Integer.valueOf(node.getAttribute("GId"));
							String serverName = node.getAttribute("ServerName");
							//
							showDialogInvitedFromOtherServer(inviter, serverIP, serverName, gameId);
							//
							appManagerDelegate.OnGetInviteFromOtherServerResponse();
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_GAME_PROFILES)) 
						{
							// Only a "players" reply is handled. A missing or bad GId leaves
							// gameId at 0, so no game matches unless one has id 0.
							if (query.GetInnerNode().getNodeName().equalsIgnoreCase("players")) 
							{
								int gameId = 0;
								try {
									gameId = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}	
								
								// If the server reports an error, remove the game from the list of games
								if (query.GetInnerNode().getFirstChild().getNodeName().equalsIgnoreCase("error")) {
									// The match is found first and removed after the loop, because
									// removing from ListOfGames while iterating over it would
									// throw ConcurrentModificationException.
									Game erroredGame = null;
									for(Game g : ListOfGames){
										if(g.GameId == gameId){
											erroredGame = g;
											break;
										}
									}
									if(erroredGame != null){
										ListOfGames.remove(erroredGame);
									}
								}
								
								// Else just update players in the game
								else{							
									// Each game with this id gets its player list rebuilt from the
									// "player" children, in document order.
									for (Game g : ListOfGames) {
										if (g.GameId == gameId)
										{
											g.ListOfPlayers.clear();
											//
											NodeList playerNode = query.InnerNode.getChildNodes();
											//
											for (int i = 0; i < playerNode.getLength(); i++) {
												if (playerNode.item(i).getNodeName().equalsIgnoreCase("player")) {
													Player pl = new Player();
													pl.FromXml((Element) playerNode.item(i));
													//
													g.ListOfPlayers.add(pl);
													//
													if (playerNode.item(i).getFirstChild() != null){
														// A player element that has any child is taken to
														// carry a profile in its last child.
														PlayerProfile pr = new PlayerProfile();
														pr.FromXml((Element) playerNode.item(i).getLastChild());
														pl.Profile = pr;
													}	
												}
											}
										}
									}
								}
								//
								appManagerDelegate.OnGetGameProfilesResponse();
								hideActivityIndicator();
							}
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_PLAYERS_TO_INVITE)) 
						{
							// Each child is cast to Element, so the list may contain only element
							// nodes; the result goes to the delegate and is not stored here.
							ArrayList<Player> filteredPlayers = new ArrayList<Player>();
							//
							NodeList child = query.GetInnerNode().getChildNodes();
							for (int i = 0; i < child.getLength(); i++) 
							{
								Player pl = new Player();
					            pl.FromXml((Element)child.item(i));
					            filteredPlayers.add(pl);
					        }
							//
							appManagerDelegate.OnGetPlayersToInviteResponse(filteredPlayers);
						}
						
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_CATEGORIES)) 
						{
							// The category list is replaced in place; the vote parsing further
							// down looks category names up here by Id.
							if (ListOfCategories == null){
								ListOfCategories = new ArrayList<Category>();
							}
							FromXmlCategories(query.GetInnerNode());
							appManagerDelegate.OnGetCategoriesResponse(ListOfCategories);
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_FRIENDS)) 
						{
							// FromXmlFriends clears the list only for page 0, so later pages are
							// appended before the age filter runs over the whole list.
							if (ListOfFriends == null){
								ListOfFriends = new ArrayList<Friend>();
							} 
							FromXmlFriends(query.GetInnerNode());
							
							// Drop friends whose date is more than 90 days old
							Iterator<Friend> friendIterator = ListOfFriends.iterator();
							while(friendIterator.hasNext())
							{
								Friend friend = friendIterator.next();
								// Friend.Date is parsed as yyyy-MM-dd; an unparsable date keeps
								// "now", giving an age of 0 days, so that friend stays in the
								// list.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
								Date date = new Date();
					    		try {
									date = formatter.parse(friend.Date);									
								} catch (ParseException e) {
									e.printStackTrace();
								}								
								// Age in whole days by integer division: a date 91 days back gives
								// 91 and is removed, while 90 days and 20 hours gives 90 and
								// stays. The iterator's remove is used because removing through
								// the list during iteration would throw.
								long timeDiff = new Date().getTime() - date.getTime();
								if (timeDiff / (24 * 60 * 60 * 1000) > 90){
									friendIterator.remove();
								}
								
							}
							
							appManagerDelegate.OnGetFriendsResponse();
						}
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_SERVERS))  
						{
							// After the list is refilled, CurrentServer is pointed at the entry
							// whose IP equals Connection.SERVERIP.
							if (ListOfServers == null){
								ListOfServers = new ArrayList<Server>();
							} 
							//
							FromXmlServers(query.GetInnerNode());
							//							
							for (Server ser : ListOfServers) {
								// The first match wins, and IPs are compared exactly, including
								// case.
								if (ser.ServerIP.equals(Connection.SERVERIP)) {
									CurrentServer = ser;
									break;
								}
							}
													
							appManagerDelegate.OnGetServersResponse();
						}
						

						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_SERVER_BY_USERNAME))  
						{
							
							// A "success" node carries the server's ip and name; any other node is
							// reported to the delegate as two empty strings.
							if (query.GetInnerNode().getNodeName().equalsIgnoreCase("success")) {
								//
								String serverIP = query.GetInnerNode().getAttribute("ip");
								String name = query.GetInnerNode().getAttribute("name");
								//
								appManagerDelegate.OnGetServerByUsernameResponse(name, serverIP);
							} else {
								appManagerDelegate.OnGetServerByUsernameResponse("", "");
							}
						}	
					
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_SERVERS_BY_LANGUAGE))  
						{
							
							// The parsed servers are passed to the delegate as a new list and are
							// not stored in ListOfServers.
							ArrayList<Server> result = new ArrayList<Server>();
							result = FromXmlServersReturnList(query.GetInnerNode());					
							
							appManagerDelegate.OnGetServersByLanguageResponse(result);
						}
						
						//
						if (query.XmlNs.equalsIgnoreCase(Query.NS_GET_LANGUAGES))  
						{
							// Names are replaced, XML-decoded and then sorted case-insensitively
							// before the delegate is told.
							if (ListOfLanguages == null){
								ListOfLanguages = new ArrayList<String>();
							} 
							//
							FromXmlLanguages(query.GetInnerNode());
							//
							Collections.sort(ListOfLanguages, String.CASE_INSENSITIVE_ORDER);
							//
							appManagerDelegate.OnGetLanguagesResponse();
						}
						
						
						//
						// If user joins a game
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_JOIN_GAME)){


							// A "game" node answers this player's own join with the full game,
							// "newplayer" reports another player joining an active game, and
							// "maxplayer" reports that the game is full.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("game"))
							{
								// Late Joiner - set to default
								player.IsLateJoiner = 0;							
								// Make new Game
								Game game = new Game();
								// Parsing builds the whole game. IsLateJoiner was reset to 0 just
								// above and is set again only if this player's own entry is marked
								// late, so a stale flag cannot carry over.
								game.FromXml(query.GetInnerNode());
								
								// Fill in Listofplayercandidates of game and assign color
								for(Player pl : game.ListOfPlayers){
									// Colors follow arrival order across games: with colorCounter
									// at 8 and three players, the players get 8, 9 and 0.
									pl.ColorIndex = this.colorCounter % 10;
									this.colorCounter++;
									// If partcipant of the game is me
									if(pl.PlayerId == player.PlayerId)
									{
										// A late joiner's game becomes CurrentGame at once and the
										// pending list is emptied. A Round is built from the
										// game's RoundId and RoundId is then set to 1; play itself
										// starts when the next-letter or next-round push arrives.
										if(pl.IsLateJoiner == 1)
										{
											player.IsLateJoiner = 1;
											if(CurrentGame == null){
												CurrentGame = new Game();
											}
											CurrentGame = game;
											ListOfActiveGames.clear();
											CurrentGame.CurrentRound = new Round(CurrentGame.RoundId, 100);
											CurrentGame.RoundId = 1;
											
											// Late joiner info message - for round being played
											activeActivity.runOnUiThread(new Runnable() {
											        public void run() {
											        	Toast.makeText(activeActivity, "Waiting for next round to begin...", Toast.LENGTH_LONG).show();						 
											        }});											
										}
										else if(game.MinNumOfPlayers == game.ListOfPlayers.size())
										{
											if(playSound == 1){
												playSound(soundId_ReceiveMessage, activeActivity);								
											}
											String notification = "Game \"";
											notification = notification.concat(game.Name).concat(
											"\" reached minimum number of players!\nYour game will start in a few seconds...");
											showMessage(notification,activeActivity);				
										}
										
										// A player who is not a late joiner gets the pre-start
										// screen once the game has enough players. Exactly the
										// minimum schedules it 4 seconds later so the notice shows
										// first, more than the minimum shows it now, and fewer
										// shows nothing; with a minimum of 3, 3 players wait 4 s,
										// 4 players see it at once and 2 see nothing.
										if(player.IsLateJoiner == 0)
										{
											// booting preprocess
											if(game.MinNumOfPlayers == game.ListOfPlayers.size())
											{
												// The Timer callback runs off the UI thread;
												// showDialogPreStart posts its own work to the UI
												// thread.
												if(showPreLoad){
													showPreLoad = false;
													Timer tc = new Timer();
													tc.schedule(new TimerTask() {
										                public void run() {
										                	showDialogPreStart();									                	
										                }
										            }, 4000);
												}
											}
											else if(game.MinNumOfPlayers < game.ListOfPlayers.size())
												if(showPreLoad){
													showPreLoad = false;
													showDialogPreStart();								
													hideActivityIndicator();							
												}
										}
										// The game is added once; contains decides what counts as
										// a duplicate.
										if (!ListOfActiveGames.contains(game)) {
											ListOfActiveGames.add(game);
				        				}
										// The loop stops at this player's own entry, so color
										// indices are assigned only to entries up to and including
										// it.
										break;
									}
								}
								
								// Entries in ListOfGames with this id are made to share the parsed
								// game's player-list object and take its creator; GId is parsed
								// again on each iteration.
								for(Game g : ListOfGames){
									if(g.GameId == Integer.valueOf(query.GetInnerNode().getAttribute("GId")))
									{
										g.ListOfPlayers = game.ListOfPlayers;
										g.CreatorId = game.CreatorId;
									}
								}
								
								//
								if(invitedToJoin)
								{
									// A join sent from an invitation moves the user to the games
									// screen with "pub" set to "1" and finishes the current
									// activity.
									hideActivityIndicator();
									Intent gamesIntent = new Intent(activeActivity, GamesActivity.class);
									gamesIntent.putExtra("pub", "1");
									activeActivity.startActivity(gamesIntent);
									activeActivity.finish();
									//
									invitedToJoin = false;
								}
								
								// On join game response
								if(game != null) {
									appManagerDelegate.OnJoinGameResponse();
								}
							}
							
							// new player is joining a game 
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("newplayer")){
								// Make new player
								int joinToGame = 0;
								try {
									joinToGame = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								
								// The new player's element is the first child of the "newplayer"
								// node, and the player takes the next color index.
								Player NewPlayerJoined = new Player();
								// Get player
								
								NewPlayerJoined.FromXml((Element)query.GetInnerNode().getFirstChild());
								// Assign color index to the player
								NewPlayerJoined.ColorIndex = colorCounter % 10;
								this.colorCounter++;
								// add new player to the game listofplayers
								
								
								// If newcomer is late joiner - keep the game as is
								if(NewPlayerJoined.IsLateJoiner == 1)
								{
									// The profile, when there is one, is the last child of the
									// player element.
									if (query.GetInnerNode().getFirstChild().getFirstChild() != null) {
										PlayerProfile pr = new PlayerProfile();
										pr.FromXml((Element) query.GetInnerNode().getFirstChild().getLastChild());
										NewPlayerJoined.Profile = pr;
									}									
									// If it's in game already - remove it and add again | update version
									
									Player old = null;
									// CurrentGame must be non-null here. Any entry with the same
									// PlayerId is removed first, so the list holds a single,
									// newest copy of the player.
									for(Player pl : CurrentGame.ListOfPlayers)
									{
										if(pl.PlayerId == NewPlayerJoined.PlayerId)
										{
											old = pl;
										}
									}
									if(old != null)
									{
										CurrentGame.ListOfPlayers.remove(old);
									}
									
									CurrentGame.ListOfPlayers.add(NewPlayerJoined);
								}
								else
								{									
									// A newcomer who is not late is added to the matching active
									// game, which may then reach its minimum and bring up the
									// pre-start screen.
									for(Game g : ListOfActiveGames)
									{
										if(g.GameId == joinToGame)
										{
											g.ListOfPlayers.add(NewPlayerJoined);
											// The notice appears only when the count lands exactly
											// on the minimum, not on later joins.
											if(g.MinNumOfPlayers == g.ListOfPlayers.size())
											{
												String notification = "Game \"";
												notification = notification.concat(g.Name).concat(
												"\" reached minimum number of players!\nYour game will start in a few seconds...");
												showMessage(notification,activeActivity);							
											}
											
											
											if(player.IsLateJoiner == 0)
											{	
												// Unlike the own-join case, the pre-start screen
												// here is always delayed 4 seconds, for any count
												// equal to or above the minimum.
												if(g.MinNumOfPlayers <= g.ListOfPlayers.size())
													if(showPreLoad){
														showPreLoad = false;
														Timer tc = new Timer();
														tc.schedule(new TimerTask() {
											                public void run() {
											                	showDialogPreStart();									                	
											                }
											            }, 4000);
													}
												
											}
											// Both callbacks fire once for each matching active
											// game.
											appManagerDelegate.OnJoinGameResponse();
											appManagerDelegate.OnNewPlayerJoinedResponse();
										}
									}
								}	
							}
							
							// The full game's name comes from "GameName"; the delegate's join
							// callback is still called.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("maxplayer")){													
								String name = query.GetInnerNode().getAttribute("GameName");
								showDialogAlert("Can't join", "Game ".concat(name).concat(" already has its maximum number of players!"));							
								appManagerDelegate.OnJoinGameResponse();		
							}
						}
						
						//
						// somebody left a game: remove the player from that game,
						// or the whole game if the player is me
						if(query.XmlNs.equalsIgnoreCase(Query.NS_UNJOIN_GAME)){
							// Each attribute is parsed in its own try, so one missing value leaves
							// only that value at 0, or lastPlayer unchanged, while the others are
							// still read.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("unjoin")){

								int unjoinPlayerId = 0;
								try {
									unjoinPlayerId = Integer.valueOf(query.GetInnerNode().getAttribute("PId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								int unjoinGameId = 0;
								try {
									unjoinGameId = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								// A CId of 0 means no creator change arrived; a nonzero value
								// replaces CreatorId further down.
								int creatorId = 0;
								try {
									creatorId = Integer.valueOf(query.GetInnerNode().getAttribute("CId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								try {
									this.lastPlayer = Integer.valueOf(query.GetInnerNode()
											.getAttribute("last"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}

								// If this player is the one who left, the game is dropped from the
								// active list and any play-game dialog is closed; otherwise only
								// the leaving player is removed, from CurrentGame and from the
								// active list's entry.
								if(player.PlayerId == unjoinPlayerId)
									//delete the whole game	
								{
									// The last matching game is kept and removed outside the loop,
									// so the list is not changed while it is iterated.
									Game refOnGame = null;
									for(Game g : ListOfActiveGames){
										if(g.GameId == unjoinGameId)
										{
											refOnGame = g;
										}
									}
									if(refOnGame != null)
									{
										ListOfActiveGames.remove(refOnGame);
									}
									if(dialogPlayGame != null)
									dialogPlayGame.dismiss();
								}
								else{
									
									// delete player from Game in the currentGame
									Player refOnPlayer;
									// CurrentGame and the active-list entry can be separate
									// objects, so the player is removed from both.
									if(CurrentGame != null && CurrentGame.GameId == unjoinGameId){
										refOnPlayer = null;
										for(Player pl : CurrentGame.ListOfPlayers)
										{
											if(pl.PlayerId == unjoinPlayerId)
											{
												refOnPlayer = pl;
											}
										}
										if(refOnPlayer != null)
										{
											CurrentGame.ListOfPlayers.remove(refOnPlayer);
										}
										
										if(creatorId != 0){
											CurrentGame.CreatorId = creatorId;
										}
									}
										
										
									for(Game g : ListOfActiveGames){
										if(g.GameId == unjoinGameId)
										{
											// delete player from Game in the listofactivegames 
											refOnPlayer = null;
											for(Player pl : g.ListOfPlayers)
											{
												if(pl.PlayerId == unjoinPlayerId)
												{
													refOnPlayer = pl;
												}
											}
											if(refOnPlayer != null)
											{
												g.ListOfPlayers.remove(refOnPlayer);
											}
											
											if(creatorId != 0){
												g.CreatorId = creatorId;
											}
										}
									}

								}
								
								// A visible indicator means a start was being prepared. If this
								// player was removed and CurrentGame has no round yet, the
								// pre-start gate is reopened and the late-join hint is shown;
								// CurrentGame must be non-null on that path.
								if(progressIndicator !=null && progressIndicator.isShowing()){
									hideActivityIndicator();
									if(player.PlayerId == unjoinPlayerId && CurrentGame.CurrentRound == null){
										showPreLoad = true;
										showMessageLate("You agreed playing the game too late: game has already started.\n You can still play this game as late joiner",activeActivity);
									}
								}
								
							}							
							// Called for every unjoin result, including replies whose node is not
							// "unjoin".
							appManagerDelegate.OnUnJoinGameResponse();
						}
						//
						
						if(query.XmlNs.equalsIgnoreCase(Query.NS_START_GAME)){

							// Announces that a game is ready to start with NumOfP players. The
							// matching active game becomes the newest play candidate and, if one
							// is found, the start dialog with OK and cancel is shown.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("startgame")){
														
								int numofPlayers = 0;
								try {
									numofPlayers = Integer.valueOf(query.GetInnerNode().getAttribute("NumOfP"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								int gameId = 0;
								try {
									gameId = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								// Find Game in ListOfActiveGames and get game name
								String nameOfGame = "";
								// Candidates are inserted at the front, so the dialog buttons,
								// which read index 0, act on the most recent announcement.
								boolean isCandidate = false;
								for(Game g : ListOfActiveGames){
									if(g.GameId == gameId){																		
										nameOfGame = g.Name;
										ListOfPlayGameCandidates.add(0, g);
										isCandidate = true;
									}
								}
								
								String msg = "Number of players: ".concat(String.valueOf(numofPlayers)).concat("\nGame: ").concat(nameOfGame);
								try {
									// The waiting screen and both of its timers are stopped before
									// the start dialog takes its place.
									if (dialogPreStart != null && dialogPreStart.isShowing()) {

										if (timerPreLoad != null) {
											timerPreLoad.purge();
											timerPreLoad.cancel();
											timerPreLoad = null;
										}
										if (timerEndPreload != null) {
											timerEndPreload.purge();
											timerEndPreload.cancel();
											timerEndPreload = null;
										}

										dialogPreStart.dismiss();

									}
									if (isCandidate) {
										showDialogPlayGame("Tap OK to Start Game", msg);
									}
								} catch (Exception e) {

								}
								
							}							
						}
						if(query.XmlNs.equalsIgnoreCase(Query.NS_PLAY_GAME)){
							
							// Start of play. The game is taken from the active list, its players
							// are replaced with those in this push, and the active list is
							// emptied. Round 1 is set up with the pushed letter, and the app moves
							// to PlayGameActivity.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("playgame")){
								
								int gameId = 0;
								try {
									gameId = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								// The round letter comes from attribute "L" and is stored as it
								// arrives.
								String letter = null;
								try {
									letter = query.GetInnerNode().getAttribute("L");
								} catch (Exception e) {
									Log.e("Exception: %@", e.toString());
								}
								
				
								// From this game, get ListOfPlayers and fill the CurrentGame											
								for(Game g : ListOfActiveGames){
									// If no active game matches, CurrentGame keeps its earlier
									// value, and that game is the one set up and started.
									if(g.GameId == gameId){																		
										if(CurrentGame == null){
											CurrentGame = new Game();
										}
										CurrentGame = g;
										CurrentGame.ListOfPlayers.clear();
										//
										NodeList playerNode = query.GetInnerNode().getChildNodes();
										//
										for (int i = 0; i < playerNode.getLength(); i++) {
											if (playerNode.item(i).getNodeName().equalsIgnoreCase("player")) {
												Player pl = new Player();
												pl.FromXml((Element) playerNode.item(i));
												pl.ColorIndex = colorCounter % 10;
												this.colorCounter++;

												// The server's coin count for this player replaces
												// the local one.
												if (pl.PlayerId == player.PlayerId) {
													player.NumOfCoins = pl.NumOfCoins;
												}
												//
												CurrentGame.ListOfPlayers.add(pl);
												if (playerNode.item(i).getFirstChild() != null) {
													PlayerProfile pr = new PlayerProfile();
													pr.FromXml((Element) playerNode.item(i).getLastChild());
													pl.Profile = pr;
												}
												
											}
										}										
									}
								}
								
								// Clear ListOfActiveGames
								ListOfActiveGames.clear();
								
								// Set round id
								CurrentGame.CurrentRound = new Round(CurrentGame.RoundId,100);
								// The Round was built with the previous RoundId before RoundId is
								// set to 1, and its Id is then forced to 1 as well, so the first
								// round is numbered 1 either way.
								CurrentGame.RoundId = 1;
					    		//
								CurrentGame.CurrentRound.Id = 1;
								CurrentGame.CurrentRound.Letter = letter;
								//
								hideActivityIndicator();		
								// Preparation ends here: the 60-second fallback is cancelled and
								// the pre-start gate is reopened for the next game.
								isPreparing = false;
								if(timerPreparing != null){
									timerPreparing.cancel();
									timerPreparing.purge();
									timerPreparing = null;
								}
								showPreLoad = true;
								isInPlayGame = true;
								player.IsOnAutoPause = 0;
								isSinglePlayerMode = 0;
								// PlayGameActivity is started before the current activity
								// finishes.
								Intent playGameIntent = new Intent(activeActivity, PlayGameActivity.class);
					 		    activeActivity.startActivity(playGameIntent); 
					    		activeActivity.finish();
							}							
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_INVITE_REPORT))
						{
							// Builds three comma-separated name lists from the "invitedList",
							// "uninvitedList" and "crossServerList" children; names x and y give
							// "x, y", and an empty list becomes "None". The dialog is then shown
							// on the UI thread.
							InvitedPlayersOnline = 0;
							emailInvited = 0;
							String invited = "";
							String uninvited = "";
							String crossServer = "";
							//
							if (query.GetInnerNode().getNodeName().equalsIgnoreCase("report")) {
								
								// "emailInvited" has to be numeric; a missing value throws and
								// ends the batch.
								emailInvited = Integer.valueOf(query.GetInnerNode().getAttribute("emailInvited"));
								//
								NodeList el = query.GetInnerNode().getChildNodes();
								for (int i = 0; i < el.getLength(); i++) {
		                			if (el.item(i).getNodeName().equalsIgnoreCase("uninvitedList")) {
		                				NodeList listItems = el.item(i).getChildNodes();
		                				for (int j = 0; j < listItems.getLength(); j++) {
		                					// Each list item is cast to Element and its "name"
		                					// read; the empty-string check decides whether a
		                					// separator comes first.
		                					String str = ((Element) listItems.item(j)).getAttribute("name");
		                					if (uninvited.equalsIgnoreCase(""))
		                						uninvited = uninvited.concat(str);
										        else
		                						uninvited = uninvited.concat(", ").concat(str);
		                				}
		                			} else
		                				if (el.item(i).getNodeName().equalsIgnoreCase("invitedList")) {
		                					// The "ap" attribute on the invited list gives the
		                					// number of those players who are online.
		                					InvitedPlayersOnline = Integer.valueOf(((Element)el.item(i)).getAttribute("ap"));
		                					NodeList listItems = el.item(i).getChildNodes();
		                					for (int j = 0; j < listItems.getLength(); j++) {
		                						String str = ((Element) listItems.item(j)).getAttribute("name");
		                						if (invited.equalsIgnoreCase(""))
		                							invited = invited.concat(str);
											        else
		                							invited = invited.concat(", ").concat(str);
		                					}
		                				} else if (el.item(i).getNodeName()
										.equalsIgnoreCase("crossServerList")) {
									NodeList listItems = el.item(i).getChildNodes();
									for (int j = 0; j < listItems.getLength(); j++) {
										String str = ((Element) listItems.item(j)).getAttribute("name");
										if (crossServer.equalsIgnoreCase(""))
											crossServer = crossServer.concat(str);
										else
											crossServer = crossServer.concat(
													", ").concat(str);
									}
								}
								}
							}
							//
							if(playSound == 1){
								playSound(soundId_RoundEnd, activeActivity);
							}
							//
							if (TextUtils.isEmpty(invited)) {invited = "None";}
							if (TextUtils.isEmpty(uninvited)) {uninvited = "None";}
							if (TextUtils.isEmpty(invited)) {invited = "None";}
							if (TextUtils.isEmpty(crossServer)) {crossServer = "None";}
							//
							final String messageInvited = invited;
							final String messageUnavailable = uninvited;
							final String messageCrossServer = crossServer;
							// The strings are copied into finals for the Runnable, which runs
							// later on the UI thread.
							activeActivity.runOnUiThread(new Runnable() {
								public void run() {
									hideActivityIndicator();
									try {
										showDialogInvitationReport("Invitation report", messageInvited, messageUnavailable, messageCrossServer);
									} catch (Exception e) {
									}
								}
							});
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SEND_INVITE))
						{
							// The default text is used unless the parsed game lists its publisher
							// among its players, in which case that username is named.
							String msg = "You are invited to join the game!";
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("game")){
								GameSendByInviter = new Game();
								GameSendByInviter.FromXml(query.GetInnerNode());
								// Add the game to ListOfGames unless it is already there
								if(!ListOfGames.contains(GameSendByInviter))
									ListOfGames.add(GameSendByInviter);
								// Only the first player whose id equals PublisherId is used.
								for(Player pl : GameSendByInviter.ListOfPlayers)
								{
									if(GameSendByInviter.PublisherId == pl.PlayerId)
									{
										msg = String.valueOf(pl.Username).concat(" invites you to join the game!");
										break;
									}
								}
							}
							if(playSound == 1){
								playSound(soundId_RoundEnd, activeActivity);
							}
			     			// The dialog's OK sends the join for GameSendByInviter.
			     			try 
			     			{	     				
			     				showDialogInvited("Invitation", msg);			
			     			} catch (Exception e) {
							}		
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_PUBLISH_GAME)){
							
							// Publish confirmation. Category ids from the reply are copied onto
							// NewGame.Categories by case-insensitive name, and a nonzero GId makes
							// NewGame an active game; NewGame must be set before publishing.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("game")){
								// gameId
								
								int gameId = 0;
								try {
									gameId = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
								} catch (Exception e) {
									Log.e("Exception: ", e.toString());
								}
								
								// Walks the "categories" children down to each "category", which
								// carries Name and Id.
								NodeList el = query.GetInnerNode().getChildNodes();
			    				for(int i = 0 ; i < el.getLength() ; i++){
			    					Node node = el.item(i);
			    					if(node.getNodeName().equalsIgnoreCase("categories")){
			    						NodeList categoryNodes = node.getChildNodes();
			    						for(int j = 0 ; j < categoryNodes.getLength() ; j++){
			    							if(categoryNodes.item(j).getNodeName().equalsIgnoreCase("category")){
			    								for(Category cat : NewGame.Categories)
			    								{
			    									// Each category with a matching name gets the id, so
			    									// categories with duplicate names all get the same
			    									// id.
			    									if(cat.CategoryName.equalsIgnoreCase(((Element)categoryNodes.item(j)).getAttribute("Name")))
			    											cat.Id = Integer.valueOf(((Element)categoryNodes.item(j)).getAttribute("Id"));
			    								}
			    							}
			    					}
			    					}
			    				}
			    				// 
			    				if(gameId != 0){ 
			    					// A GId of 0, meaning missing or bad, skips registration and
			    					// the delegate callback.
			    					NewGame.GameId = gameId;
			    					if(!ListOfActiveGames.contains(NewGame))
			    						ListOfActiveGames.add(NewGame);
			    					
									
			    					appManagerDelegate.OnPublishGameResponse(gameId);
			    				}
							}
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_CHECK_FRIEND_ONLINE))
						{
							// Each "fr" child carries a username in "un" and a numeric status in
							// "st"; the first friend whose name matches case-insensitively takes
							// the status.
							NodeList el = query.GetInnerNode().getChildNodes();
			    			for(int i = 0; i < el.getLength() ; i++){
			    				if (el.item(i).getNodeName().equalsIgnoreCase("fr")) 
			    				{
			    					String username = ((Element) el.item(i)).getAttribute("un");
			    					//
			    					int status = Integer.valueOf(((Element) el.item(i)).getAttribute("st"));
			    					//
			    					for(Friend fr : ListOfFriends)
			    					{
			    						if (fr.Username.equalsIgnoreCase(username)) {
			    							fr.IsOnline = status;
											break;
										}
			    					}
			    				}
			    			}
			    			//
			    			appManagerDelegate.OnCheckFriendStatus();
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_PROMO_CODE))
						{
							appManagerDelegate.OnPromoCodeResponse(query.GetInnerNode());
						}
					}
					
					
					
					// Requests
					// Get Challenge Answers
					if(q.Type.equalsIgnoreCase("get")){
						// The server asks for this player's challenged answers: only
						// RoundAnswersAll entries with IsChallenged 1 are written into
						// <challanswers> and sent back as a "set", so flags 1, 0 and 1 send two
						// answers. CurrentGame.CurrentRound must exist.
						if(query.XmlNs.equalsIgnoreCase(Query.NS_GET_CHALLENGE_ANSWERS)){
							IQ iq = new IQ(null, null, "set");
							Query query1 = new Query(Query.NS_GET_CHALLENGE_ANSWERS);							
							StringBuilder challAnswer = new StringBuilder("<challanswers>");
							for(RoundAnswer answer : CurrentGame.CurrentRound.RoundAnswersAll){
								if(answer.IsChallenged == 1)
									challAnswer.append(answer.ToXML());
							}
							challAnswer.append("</challanswers>");
							query1.AddInnerText(challAnswer.toString());
							iq.AddInnerPacket(query1);
							conn.sendNetworkPacket(iq);
						}
					}
					
					//
					// Post
					//
					if(q.Type.equalsIgnoreCase("set")){
						
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_CREATOR)){
							
							// Creator change after a failed start. For the matching active game
							// the creator is replaced, players not listed in the push are removed,
							// and the ListOfGames entry with the same id is replaced by this
							// object; the user is then told the game could not start.
							int gameId = 0;
							try {
								gameId = Integer.valueOf(query.GetInnerNode().getAttribute("GId"));
							} catch (Exception e) {
								Log.e("Exception: ", e.toString());
							}	 
							for(Game g : ListOfActiveGames){
								if(g.GameId == gameId){
									g.CreatorId = Integer.valueOf(query.GetInnerNode().getAttribute("PId"));
									
									// remove players that are no longer in the game
									// ids of the players that remain
									int plCount = query.GetInnerNode().getChildNodes().getLength();
									// Ids of the players who stay, one per child element; with
									// players 5, 7 and 9 and remaining ids 5 and 9, player 7 is
									// removed.
									int[] plRemained = new int[plCount];
									for(int i = 0; i < plCount; i++)
									{
										plRemained[i] = Integer.valueOf(((Element)query.GetInnerNode().getChildNodes().item(i)).getAttribute("PId"));
									}
									
									boolean toRemain;
									// Removals are collected first and applied after the loop, so
									// g.ListOfPlayers is not changed while it is iterated.
									ArrayList<Player> playersToRemove = new ArrayList<Player>();
									//Get players who must be removed
									for(Player pl : g.ListOfPlayers)
									{
										toRemain = false;
										for(int i = 0; i < plCount; i++)
										{
											if(pl.PlayerId == plRemained[i])
											{
												toRemain = true;
												break;
											}
										}
										//
										if(toRemain == false){
											playersToRemove.add(pl);
										}
									}
									//Remove from the listofplayers these players
									for(Player pl : playersToRemove){
										g.ListOfPlayers.remove(pl);
									}
									
									// The listing entry is swapped for the active game object, so
									// both lists then share it.
									int gameIndex = -1;
									//Replace g in ListOfGames
									for(Game fg : ListOfGames){
										if(g.GameId == fg.GameId){
											gameIndex = ListOfGames.indexOf(fg);
											break;
										}
									}
									if(gameIndex != -1){
										ListOfGames.set(gameIndex, g);
									}										
								}
							}
							
							// These steps run even when no active game matched.
							hideActivityIndicator();		
							showPreLoad = true;
							// Not enough players accepted the game
							showDialogAlert("Game start", "Cannot start the game:\nNot enough players accepted playing this game");
							
							appManagerDelegate.OnSetCreator();
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_FINISH_ROUND)){
							// A WebActivity in front is closed before the delegate hears that the
							// round finished; the end-of-round and extend branches repeat the same
							// check.
							if(activeActivity.getClass() == WebActivity.class){
								activeActivity.finish();
							}
							appManagerDelegate.OnFinishRoundResponse();
						}						
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_NEW_LETTER_VOTE)){
							
							// A null inner node is a plain vote acknowledgement; a "newletter"
							// node starts the next round with the pushed letter.
							if(query.GetInnerNode() != null) {
								// New round begins with this if : RoundStartType -> NEW LETTER
								
								if(query.GetInnerNode().getNodeName().equalsIgnoreCase("newletter")){
								
									String letter = null;
									try {
										letter = query.GetInnerNode().getAttribute("L");
									} catch (Exception e) {
										Log.e("Exception: ", e.toString());
									}
									// Assign new value of round letter.
									CurrentGame.CurrentRound.Letter = letter;																	
									
									// A waiting late joiner enters play on the new letter and
									// stops being a late joiner.
									if(this.player.IsLateJoiner == 1)
									{
										// go to the Playgameactivity
										this.isInPlayGame = true;
										this.player.IsLateJoiner = 0;
										isSinglePlayerMode = 0;
										Intent playGameIntent = new Intent(activeActivity, PlayGameActivity.class);
							 		    activeActivity.startActivity(playGameIntent); 
							    		activeActivity.finish();
									}
									
									appManagerDelegate.OnNewRoundRoundResponse();
								}
							} else {
								appManagerDelegate.OnLetterVoteResponse();
							}
							
							
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_END_OF_ROUND)){
							
							// A "round" node updates the current round. Late joiners are not told,
							// and a player on auto-pause gets a sound and the autopause dialog.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("round")){
								
								CurrentGame.CurrentRound.FromXml(query.GetInnerNode());     								
							}
							if(activeActivity.getClass() == WebActivity.class){
								activeActivity.finish();
							}
							if(player.IsLateJoiner == 0)
								appManagerDelegate.OnEndOfRoundResponse();
							
							if(player.IsOnAutoPause == 1)
							{
								if(playSound == 1){
									playSound(soundId_RoundEnd, activeActivity);
								}
								showDialogOnAutopause("AutoPause");
							}							
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_END_OF_CHALLENGING) && player.IsLateJoiner == 0){
							
							// Skipped entirely for late joiners. The resolving list is rebuilt
							// from the "roundanswer" children, and this player's own answers are
							// marked accepted.
							Element node = query.GetInnerNode();
							if(node != null){
								Node child = node.getFirstChild();
								if(child != null && child.getNodeName().equalsIgnoreCase("roundanswer")){													
									// Clear list of resolving answers
									CurrentGame.CurrentRound.ListOfResolvingAnswers.clear();
									NodeList nl = query.GetInnerNode().getChildNodes();							
									
									for(int i = 0 ;  i < nl.getLength() ; i++){
										RoundAnswer ra = new RoundAnswer();
										ra.FromXml((Element)nl.item(i));
										if(ra.PlayerId == player.PlayerId)
											ra.IsAccepted = 1;
										CurrentGame.CurrentRound.ListOfResolvingAnswers.add(ra);
									}
								}
							}
							appManagerDelegate.OnEndOfChallengingResponse();
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_RESOLVE))
						{
							// The first child becomes the answer being voted on, and a
							// "roundanswerResult" last child is shown as a toast.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("resans")){							
								if(query.GetInnerNode().getFirstChild().getNodeName().equalsIgnoreCase("roundanswer")){
									CurrentGame.CurrentRound.ResolvingAnswer = new RoundAnswer();
									CurrentGame.CurrentRound.ResolvingAnswer.FromXml((Element)query.GetInnerNode().getFirstChild());
									if(player.IsLateJoiner == 0)
										appManagerDelegate.OnResolveAnswerResponse();
								}	
								if(query.GetInnerNode().getLastChild().getNodeName().equalsIgnoreCase("roundanswerResult"))
									ShowChallengeResult((Element)query.GetInnerNode().getLastChild());
							 }							
							
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_ANSWER_COUNT))
						{
							// Vote counts update the answer set by the last resolve push, which
							// must already exist.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("pt")){																	
								CurrentGame.CurrentRound.ResolvingAnswer.FromXmlCount(query.GetInnerNode());     								
								Log.d("","count changed app manager..." + String.valueOf(CurrentGame.CurrentRound.ResolvingAnswer.AcceptedCount));									
								if(player.IsLateJoiner == 0)
									appManagerDelegate.OnChangeAnswerCount();
							}
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_EXTEND))
						{
							if(activeActivity.getClass() == WebActivity.class){
								activeActivity.finish();
							}
							appManagerDelegate.OnExtendRound();
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_PURCHASE))
						{
							appManagerDelegate.OnPurchaseCoins();
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_NEXT_ROUND)){
							
							// Next round: a "votes" last child rebuilds the review lists, the
							// first child becomes the new round and sets RoundId, a "playerScores"
							// second child updates points, and a "roundanswerResult" last child
							// shows a toast.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("rresans")){							
								if(query.GetInnerNode().getFirstChild().getNodeName().equalsIgnoreCase("round")){  
									
									// Read Votes  
									if(query.GetInnerNode().getLastChild().getNodeName().equalsIgnoreCase("votes")){
										
										// The review lists are rebuilt from scratch for each next
										// round.
										ListOfResolvedAnswers.clear();
										ListOfResolvedAnswersPlayers.clear();
										ArrayList<ResolvedAnswer> listHelper = new ArrayList<ResolvedAnswer>();
										
										NodeList nl = query.GetInnerNode().getLastChild().getChildNodes();
										for(int i = 0 ; i < nl.getLength() ; i++){
											
											Element node = (Element)nl.item(i);													
											
											String answer = XmlUtil.DecodeXml(node.getAttribute("answ"));
											int acceptedCount = Integer.valueOf(node.getAttribute("A"));
											int deniedCount = Integer.valueOf(node.getAttribute("D"));
											int compromisedCount = Integer.valueOf(node.getAttribute("C"));
											int plId = Integer.valueOf(node.getAttribute("PId"));
											// Player and category names are looked up by id; an
											// unknown id leaves an empty string, so such answers
											// are grouped under "".
											String playerUsername = "";
											for(Player pl : CurrentGame.ListOfPlayers)
											{
												if(pl.PlayerId == plId)
												{
													playerUsername = pl.Username;
													break;
												}
											}
											int catId = Integer.valueOf(node.getAttribute("CatId"));
											String categoryName = "";
											for(Category cat : ListOfCategories)
											{
												if(cat.Id == catId)
												{
													categoryName = cat.CategoryName;
													break;
												}
											}
											
											ResolvedAnswer rsAns = new ResolvedAnswer();
											rsAns.playerUsername = playerUsername;
											rsAns.categoryName = categoryName;
											rsAns.answer = answer;
											rsAns.countAccepted= acceptedCount;
											rsAns.countDenied = deniedCount;
											rsAns.countCompromised = compromisedCount; 
											
											// Each username is collected once, in order of first
											// appearance, comparing case-insensitively.
											Boolean contains = false;
											for(String str : ListOfResolvedAnswersPlayers){
												if(str.equalsIgnoreCase(playerUsername)){
													contains = true;
													break;
												}
											}
											
											if(!contains){
												ListOfResolvedAnswersPlayers.add(playerUsername);
											}
											
											listHelper.add(rsAns);
										}
										
										// Flattening: votes by alice, bob and alice give players
										// [alice, bob] and the list [alice, answer1, answer3, bob,
										// answer2].
										for(String user : ListOfResolvedAnswersPlayers)
										{
											ListOfResolvedAnswers.add(user);
											for(ResolvedAnswer ra : listHelper){
												if(ra.playerUsername.equalsIgnoreCase(user)){
													ListOfResolvedAnswers.add(ra);
												}
											}												
										}		
									}
									
									// The new round gets the previous RoundId at construction,
									// then FromXml fills it and RoundId takes its Id.
									CurrentGame.CurrentRound = new Round(CurrentGame.RoundId, 100);
									CurrentGame.CurrentRound.FromXml((Element)query.GetInnerNode().getFirstChild());
									CurrentGame.RoundId = CurrentGame.CurrentRound.Id;
									
									// A late joiner enters play here with the "lateJoiner" extra;
									// other players get OnNextRoundResponse.
									if(player.IsLateJoiner == 1)
									{
										this.isInPlayGame = true;
										this.player.IsLateJoiner = 0;
										isSinglePlayerMode = 0;
										Intent playGameIntent = new Intent(activeActivity, PlayGameActivity.class);
										playGameIntent.putExtra("lateJoiner", "ss");	 		    
							    		activeActivity.startActivity(playGameIntent); 
							    		activeActivity.finish();
									}
									else
									{
										appManagerDelegate.OnNextRoundResponse();
									}
								}
												
								// The second child is checked for scores; with fewer than two
								// children item(1) is null and the block is skipped.
								Element node = (Element)query.GetInnerNode().getChildNodes().item(1);
								if(node != null && node.getNodeName().equalsIgnoreCase("playerScores")){
									for(int i = 0; i < node.getChildNodes().getLength(); i++){
										Element score = (Element)node.getChildNodes().item(i);
										int playerId = Integer.valueOf(score.getAttribute("PId"));
										int scoreValue = Integer.valueOf(score.getAttribute("Score"));
										
										for(Player pl : CurrentGame.ListOfPlayers)
										{
											if(pl.PlayerId == playerId){
												pl.Points = scoreValue;
												break;
											}
										}
									}		      					
								}
								// The last child cannot be both "votes" and "roundanswerResult",
								// so one reply carries either the vote summary or the single
								// result.
								if(query.GetInnerNode().getLastChild().getNodeName().equalsIgnoreCase("roundanswerResult"))
									ShowChallengeResult((Element)query.GetInnerNode().getLastChild()); 
							}
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_END_OF_GAME)){							
							// Acts only while in challenge review, and that flag is cleared first.
							// The coin total is updated, statistics and votes are parsed, and
							// GameStatsActivity starts.
							if(query.GetInnerNode().getNodeName().equalsIgnoreCase("statres")){
								if (isInChallengeReview) {									
									isInChallengeReview = false;
																		
									// "NumOfCoins" has to be numeric; a missing value throws and
									// ends the batch.
									int numOfCoins = Integer.valueOf(query.GetInnerNode().getAttribute("NumOfCoins"));
									Intent gameStatsIntent = new Intent(activeActivity, GameStatsActivity.class);
									
									// The extra holds only a gain: 120 coins before and 150 now
									// put 30 into "coins", and no gain leaves the extra out.
									if(player.NumOfCoins < numOfCoins){
										gameStatsIntent.putExtra("coins" , numOfCoins - player.NumOfCoins);
									}								
									player.NumOfCoins = numOfCoins;
																											
									// Statistics are the first child, and each of its children is
									// one PlayerStats.
									if(query.GetInnerNode().getFirstChild().getNodeName().equalsIgnoreCase("statistics")){						
										ArrayList<PlayerStats> playersStats = new ArrayList<PlayerStats>();
										NodeList child = ((Element)query.GetInnerNode().getFirstChild()).getChildNodes();
										for (int i = 0; i < child.getLength(); i++) {
											PlayerStats pl = new PlayerStats();
								            pl.FromXml((Element)child.item(i));
								            playersStats.add(pl);
								        }
										CurrentGame.ListOfStats = playersStats;
									}									
									
									
									// Votes are flattened the same way as in the next-round
									// branch.
									if(query.GetInnerNode().getLastChild().getNodeName().equalsIgnoreCase("votes")){
										
										ListOfResolvedAnswers.clear();
										ListOfResolvedAnswersPlayers.clear();
										ArrayList<ResolvedAnswer> listHelper = new ArrayList<ResolvedAnswer>();
										
										NodeList nl = query.GetInnerNode().getLastChild().getChildNodes();
										for(int i = 0 ; i < nl.getLength() ; i++){
											
											Element node = (Element)nl.item(i);													
											
											String answer = XmlUtil.DecodeXml(node.getAttribute("answ"));
											int acceptedCount = Integer.valueOf(node.getAttribute("A"));
											int deniedCount = Integer.valueOf(node.getAttribute("D"));
											int compromisedCount = Integer.valueOf(node.getAttribute("C"));
											int plId = Integer.valueOf(node.getAttribute("PId"));
											String playerUsername = "";
											for(Player pl : CurrentGame.ListOfPlayers)
											{
												if(pl.PlayerId == plId)
												{
													playerUsername = pl.Username;
													break;
												}
											}
											int catId = Integer.valueOf(node.getAttribute("CatId"));
											String categoryName = "";
											for(Category cat : ListOfCategories)
											{
												if(cat.Id == catId)
												{
													categoryName = cat.CategoryName;
													break;
												}
											}
											
											ResolvedAnswer rsAns = new ResolvedAnswer();
											rsAns.playerUsername = playerUsername;
											rsAns.categoryName = categoryName;
											rsAns.answer = answer;
											rsAns.countAccepted= acceptedCount;
											rsAns.countDenied = deniedCount;
											rsAns.countCompromised = compromisedCount; 
											
											Boolean contains = false;
											for(String str : ListOfResolvedAnswersPlayers){
												if(str.equalsIgnoreCase(playerUsername)){
													contains = true;
													break;
												}
											}
											
											if(!contains){
												ListOfResolvedAnswersPlayers.add(playerUsername);
											}
											
											listHelper.add(rsAns);
										}
										
										for(String user : ListOfResolvedAnswersPlayers)
										{
											ListOfResolvedAnswers.add(user);
											for(ResolvedAnswer ra : listHelper){
												if(ra.playerUsername.equalsIgnoreCase(user)){
													ListOfResolvedAnswers.add(ra);
												}
											}												
										}		
									}									
									
									// The stats screen starts before the optional result toast,
									// which is posted to the UI thread.
									activeActivity.startActivity(gameStatsIntent);
									activeActivity.finish();
									
	        						if(query.GetInnerNode().getLastChild().getNodeName().equalsIgnoreCase("roundanswerResult"))
	        							ShowChallengeResult((Element)query.GetInnerNode().getLastChild()); 									
	        																		
								}
							}
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_CHAT_MESSAGE))
						{
							// chatDelegate must be set, or the call throws and the batch ends.
							ChatMessage message = new ChatMessage();
							message.FromXml(query.GetInnerNode());
	        				chatDelegate.OnChatMessageReceive(message);
						}
						
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_END_OF_GAME_STATISTICS))
						{
							appManagerDelegate.OnEndOfGameStatistics();
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_PLAYER_PROFILE))
						{
							appManagerDelegate.OnSetPlayerProfileResponse(query.GetInnerNode());
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_RESUME)) {	
							// With canResume set and a "data" node, a nonzero cR resumes at that
							// value and 0 ends the game; without canResume the game ends whatever
							// the push says.
							if(canResume){
								if (query.GetInnerNode().getNodeName().equalsIgnoreCase("data")) {									
									int toResume = Integer.valueOf(query.GetInnerNode().getAttribute("cR"));  
									if(toResume != 0){
										appManagerDelegate.OnResumed(toResume);
									}
									else
									{
										appManagerDelegate.OnTerminated();
									}						
								}
							}
							else
							{
								appManagerDelegate.OnTerminated();
							}
						}
						//
						if(query.XmlNs.equalsIgnoreCase(Query.NS_SET_NO_SERVER))
						{	
							// The dialog offers a manual reconnect.
							showDialogServerDown("Warning", "Server is down! Try to reconnect?", activeActivity);
						}
					}
				}
				//Just packet
				if(p instanceof Packet){
				
				}
			}

		} catch (Exception e) {
		}
	}
	
	//
	// UI methods
	public void showMessageLate(final String message,final Context context){
		// Two long toasts are queued back to back, which keeps the text on screen about twice as
		// long; toast holds the second one.
		activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	for(int i = 0; i < 2 ; i++){
	                	toast = Toast.makeText(context, message, Toast.LENGTH_LONG);	         			     
	         			toast.show();
         			}
                }
           });	
	}
	
	/**
	 * Posted so that callers on network or timer threads can use it; toast holds the last one
	 * shown.
	 */
	public void showMessage(final String message,final Context context){
		activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
	                	toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
	         			     
	         			
	         			toast.show();
                }
           });	
	}

	//
	// Dialogs
	public void showDialogAlert(final String title, final String message) { 
		// Builds the shared new_dialog layout with the cancel button hidden; it is posted to the
		// UI thread so that Process can call it.
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setContentView(R.layout.new_dialog);
				Button btnOkPrompt = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				Button btnCancelPrompt = (Button)dialog.findViewById(R.id.btnCancelDialog);
				btnCancelPrompt.setVisibility(View.GONE);
				// set the custom dialog components - text, image and button
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText(title);


				TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				txtMessage.setText(message);


				btnOkPrompt.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {  
				        dialog.dismiss(); 
				    }  			
				});
				//
				dialog.show();
            	
            }
      });
	}

	/**
	 * Full-screen waiting screen that cannot be cancelled. A 1-second timer animates its text and
	 * a 45-second timer closes it; cancel and timeout both reopen the showPreLoad gate.
	 */
	public void showDialogPreStart(){
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
			    dialogPreStart = new Dialog(activeActivity,R.style.CustomDialogTheme);
				dialogPreStart.setContentView(R.layout.waiting_game_screen);
				
				Button btnCancel = (Button) dialogPreStart.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() 
				{  										  
				    @Override  
				    public void onClick(View v) {  
				        dialogPreStart.dismiss();
				        showPreLoad = true;
				        // Only the text timer is cancelled here; the 45-second task checks
				        // isShowing before it acts.
				        if (timerPreLoad != null) {
				        	timerPreLoad.purge();
				        	timerPreLoad.cancel();
				        	timerPreLoad = null;
				        }
				    }  			
				}); 
				
				// setCancelable(false) blocks the back key, so the cancel button is the way out.
				dialogPreStart.setCancelable(false);
				dialogPreStart.show();
			    
			  //for dialog width
				WindowManager.LayoutParams params = dialogPreStart.getWindow().getAttributes();
				params.width = WindowManager.LayoutParams.FILL_PARENT;
				params.height = WindowManager.LayoutParams.FILL_PARENT;
				dialogPreStart.getWindow().setAttributes(params);
			
				// Each tick appends a dot until the text reaches 40 characters, then switches to a
				// 30-character loading line that grows again; text of 39 characters becomes 40,
				// the next tick resets it, and ten ticks later it is back at 40.
				timerPreLoad = new Timer();
				timerPreLoad.schedule(new TimerTask() 
				{
	                public void run()
	                {
	                	String msg = "";
	                	// The view is only read here on the Timer thread; setTextMsg posts the
	                	// write to the UI thread because views may be changed only there.
	                	TextView txtWillStart = (TextView) dialogPreStart.findViewById(R.id.txtWillStart);
	                	if (txtWillStart.getText().toString().length() < 40) {
	                		msg = txtWillStart.getText().toString().concat(".");	
						} else {
							msg = "Your game is loading right now";
						}
	                	setTextMsg(msg);
	                }
		        }, 0, 1000);
				
				// After 45 seconds without a start announcement the screen closes by itself.
				timerEndPreload = new Timer();
				timerEndPreload.schedule(new TimerTask() 
				{
	                public void run()
	                {
	                	if (dialogPreStart != null && dialogPreStart.isShowing()){
	                		if (timerPreLoad != null) {
								timerPreLoad.purge();
								timerPreLoad.cancel();
								timerPreLoad = null;
							}																			
							showPreLoad = true;
							dialogPreStart.dismiss();
	                	}
	                }
		        }, 45000);
            }
      });
	}
	/*
	 * Winner Intro
	 */
	public void showDialogWinner(final int coinsWon){
			    dialogWinner = new Dialog(activeActivity,R.style.CustomDialogTheme);
				dialogWinner.setContentView(R.layout.winner_screen);
				
				VideoView videoHolder = (VideoView) dialogWinner.findViewById(R.id.myvideoview);
		        
		        MediaController mediaController = new MediaController(activeActivity);
		        videoHolder.setMediaController(mediaController);
		       
			    // An android.resource URI built from the package name and the raw id addresses the
			    // bundled video.
			    Uri video = Uri.parse("android.resource://" + activeActivity.getPackageName() + "/" + R.raw.winner_video);
			    videoHolder.setVideoURI(video);
			    videoHolder.requestFocus();
			    videoHolder.start();
			    
			    dialogWinner.setCancelable(false);
			    dialogWinner.show();
			    
			    //for dialog width
				WindowManager.LayoutParams params = dialogWinner.getWindow().getAttributes();
				params.width = WindowManager.LayoutParams.FILL_PARENT;
				params.height = WindowManager.LayoutParams.FILL_PARENT;
				dialogWinner.getWindow().setAttributes(params);
				
				timerEndVideo = new Timer();
				timerEndVideo.schedule(new TimerTask() 
				{
	                public void run()
	                {
	                	if (dialogWinner != null && dialogWinner.isShowing()){
	                		if (timerEndVideo != null) {
	                			timerEndVideo.purge();
	                			timerEndVideo.cancel();
	                			timerEndVideo = null;
							}																			
							
							dialogWinner.dismiss();
							
							// showDialogAlert posts to the UI thread, which this Timer callback is
							// not on.
							if(coinsWon > 0){
								String msg = "YOU'VE WON " + coinsWon +" COIN(S)!";
								showDialogAlert("Coins Won!", msg);								
							}
	                	}
	                }
		        }, 3000);
	}
	
	/**
	 * Posts the write to the UI thread; dialogPreStart must be set.
	 */
	public void setTextMsg(final String msg) {
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	TextView txtWillStart = (TextView) dialogPreStart.findViewById(R.id.txtWillStart);
               	txtWillStart.setText(msg);
            }
		});
	}
	
	/**
	 * Start prompt for the front candidate. OK makes it CurrentGame, sends <startgame>, closes
	 * every play-game dialog, clears the candidates and waits up to 60 seconds for NS_PLAY_GAME.
	 * Cancel unjoins the game if it is still active and drops that one candidate.
	 */
	public void showDialogPlayGame(final String title, final String message){  
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (playSound == 1) {
    				playSound(soundId_RoundEnd, activeActivity);
    			}
            	// The waiting screen and both of its timers are stopped before this dialog
            	// appears.
            	if (dialogPreStart != null && dialogPreStart.isShowing()) {

					if (timerPreLoad != null) {
						timerPreLoad.purge();
						timerPreLoad.cancel();
						timerPreLoad = null;
					}
					if (timerEndPreload != null) {
						timerEndPreload.purge();
						timerEndPreload.cancel();
						timerEndPreload = null;
					}

					dialogPreStart.dismiss();

				}
            	
            	dialogPlayGame = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialogPlayGame.setContentView(R.layout.new_dialog);
			    dialogPlayGame.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialogPlayGame.findViewById(R.id.btnConfirmDialog);
				final Button btnCancel = (Button) dialogPlayGame.findViewById(R.id.btnCancelDialog);
				// set the custom dialog components - text, image and button
				TextView txtTitle = (TextView) dialogPlayGame.findViewById(R.id.dialog_header);
				txtTitle.setText(title);
				
				TextView txtMessage = (TextView) dialogPlayGame.findViewById(R.id.dialog_message);
				txtMessage.setText(message);
				
				btnOk.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	// ListOfPlayGameCandidates must not be empty when a button is tapped,
				    	// because get(0) throws on an empty list.
				    	CurrentGame = ListOfPlayGameCandidates.get(0);
				    	if(CurrentGame == null){
				    		CurrentGame = new Game();
				    	}
				    	ListOfResolvedAnswers.clear();
				    	ListOfResolvedAnswersPlayers.clear();
				    	// tell the server this player starts the game
				    	IQ iq = new IQ("", "", "set");
						// For player 42 and game 7 the text is <startgame PId="42"
						// GId="7"></startgame>.
						Query query = new Query(Query.NS_START_GAME);
						
						// Start game attributes -> playerId , gameId 
						String xml = "<startgame PId=\""
								.concat(String.valueOf(player.PlayerId)).concat("\" ")
								.concat("GId=\"").concat(
										String.valueOf(CurrentGame.GameId)).concat(
										"\"></startgame>");																		 
						query.AddInnerText(xml);
						iq.AddInnerPacket(query);
						conn.sendNetworkPacket(iq);
						
						// Every play-game dialog shown so far is dismissed, including ones already
						// closed.
						for(Dialog d : listOfDialogs){
							d.dismiss();
						}
						//
				    	ListOfPlayGameCandidates.clear();
				    	dialogPlayGame.dismiss();
				    	
				    	showActivityIndicator(activeActivity, "Preparing your game...");
				    	isPreparing = true;
				    	// Fallback if the game never starts: after 60 s, if still preparing, the
				    	// indicator is hidden and the pre-start gate reopened; NS_PLAY_GAME
				    	// cancels this timer.
				    	timerPreparing = new Timer();
				    	timerPreparing.schedule(new TimerTask() {
			                public void run() {
			                	if(isPreparing){
			                		hideActivityIndicator();
			                		showPreLoad = true;
			                	}								                	
			                }
			            }, 60000);
				    }  			
				});  								
				
				btnCancel.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	
				    	// Cancel acts on index 0 as well, then removes only that candidate.
				    	CurrentGame = ListOfPlayGameCandidates.get(0);
				    	Game refOnGame = null;
						showPreLoad = true;
						for(Game g : ListOfActiveGames){
							if(g.GameId == CurrentGame.GameId)
							{
								refOnGame = g;
								break;
							}
						}
						if(refOnGame != null)
						{
							ListOfActiveGames.remove(refOnGame);						
						    	
					    	// The unjoin is sent only if the game was still in the active list.
					    	IQ iq = new IQ(null, null, "set");
							Query query = new Query(Query.NS_UNJOIN_GAME);
							
							// Unjoin attributes -> playerId , gameId 
							String xml = "<unjoin PId=\""
									.concat(String.valueOf(player.PlayerId)).concat("\" ");
							xml = xml.concat("GId=\"").concat(
									String.valueOf(refOnGame.GameId)).concat(
									"\"></unjoin>");																		 
							query.AddInnerText(xml);
							iq.AddInnerPacket(query);
							conn.sendNetworkPacket(iq);
						}		
				    	
						// The delegate hears of the unjoin even when nothing was sent.
						appManagerDelegate.OnUnJoinGameResponse();
				    	ListOfPlayGameCandidates.remove(0);
				    	dialogPlayGame.dismiss();
				    }  			
				});  								

				dialogPlayGame.show();
				// Tracked so that a later OK can close it together with the others.
				listOfDialogs.add(dialogPlayGame);
			    
            }
		});
	}  
	
	/**
	 * One-button notice with the game-end sound that cannot be cancelled; the cancel button is
	 * hidden.
	 */
	public void showDialogEndGame(final String title, final String message){  
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (playSound == 1) {
    				playSound(soundId_GameEnds, activeActivity);
    			}
			    final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setCancelable(false);
			    dialog.setContentView(R.layout.new_dialog);
			    dialog.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setVisibility(View.GONE);
				// set the custom dialog components - text, image and button   
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText(title);
				
				TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				txtMessage.setText(message);
				
				btnOk.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	dialog.dismiss();
				    	//
				    }  			
				});  								
				
				btnCancel.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	//
						Game refOnGame = null;
						for(Game g : ListOfActiveGames){
							if(g.GameId == CurrentGame.GameId)
							{
								refOnGame = g;
								break;
							}
						}
						if(refOnGame != null)
						{
							ListOfActiveGames.remove(refOnGame);
						}
				    	appManagerDelegate.OnUnJoinGameResponse();
				    	ListOfPlayGameCandidates.remove(0);
				    	dialog.dismiss();
				    }  			
				});  								

				dialog.show();
            }
		});
	}
	/**
	 * OK asks to join GameSendByInviter and sets invitedToJoin, so the join reply moves the user
	 * to the games screen; "Not now" only closes the dialog.
	 */
	public void showDialogInvited(final String title, final String message){  
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (playSound == 1) {
    				playSound(soundId_GameEnds, activeActivity);
    			}
			    final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setContentView(R.layout.new_dialog);
			    dialog.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setText("Not now");
				// set the custom dialog components - text, image and button   
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText(title);
				
				TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				txtMessage.setText(message);
				
				btnOk.setText("OK");
				btnOk.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	// GameSendByInviter must be set by an earlier NS_SEND_INVITE result.
				    	IQ iq = new IQ("", "", "set");
						Query query = new Query(Query.NS_JOIN_GAME);
						String xml = "<join GId=\""
								.concat(String.valueOf(GameSendByInviter.GameId)).concat(
										"\" ").concat("PId=\"").concat(
										String.valueOf(player.PlayerId))
								.concat("\"></join>");
						query.AddInnerText(xml);
						iq.AddInnerPacket(query);
						conn.sendNetworkPacket(iq);
						invitedToJoin = true;
						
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
            }
		});
	}
	
	/**
	 * Shows the three name lists from an invitation report. OK goes to the games screen and
	 * finishes the current activity, and the help button opens the bundled invite_report.html.
	 */
	public void showDialogInvitationReport(final String title, final String invited, final String unavailable, final String crossServer)
	{  
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (playSound == 1) {
    				playSound(soundId_GameEnds, activeActivity);
    			}
			    final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setContentView(R.layout.dialog_invite_report);
			    dialog.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setVisibility(View.GONE);
				Button btnHelp = (Button) dialog.findViewById(R.id.btn_help_context);
				//
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText(title);
				//
				TextView txtMessageInvited = (TextView) dialog.findViewById(R.id.dialog_message_invited);
				txtMessageInvited.setText(invited);
				//
				TextView txtMessageUnavailable = (TextView) dialog.findViewById(R.id.dialog_message_unavailable);
				txtMessageUnavailable.setText(unavailable);
				//
				TextView txtMessageCrossServer = (TextView) dialog.findViewById(R.id.dialog_message_cross_server);
				txtMessageCrossServer.setText(crossServer);

				//
				btnOk.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	// Go to Games
						Intent gamesIntent = new Intent(activeActivity, GamesActivity.class);
						// The same "pub" extra as the join-after-invite path in Process.
						gamesIntent.putExtra("pub", "1");					 		    
			    		activeActivity.startActivity(gamesIntent); 
			    		activeActivity.finish();
				    }  			
				});
				// 
				btnCancel.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	//
				    	dialog.dismiss();
				    }  			
				});
				// 
				btnHelp.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	//
				    	showHelp("Invitation report", "file:///android_asset/invite_report.html", false);
				    }  			
				});
				//
				dialog.show();
            }
		});
	}
	
	/**
	 * Accepting switches servers in a fixed order: disconnect from the old server, reset state,
	 * record the game id and new IP, stop the old connection, start a new one and set
	 * isChangingServer so that the auth and check replies carry on with the join.
	 */
	public void showDialogInvitedFromOtherServer(final String inviter, final String serverIP, final String serverName, final int gameId)
	{  
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (playSound == 1) {
    				playSound(soundId_GameEnds, activeActivity);
    			}
			    final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setContentView(R.layout.new_dialog);
			    dialog.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setText("Not now");
				// 
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText("Invitation");
				//
				TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				txtMessage.setText("Player \"" + inviter + "\" invites you to join his/her game in Game Room \"" + serverName + "\". OK to leave current game room and join " + inviter + "'s game?");
				//
				btnOk.setText("OK");
				btnOk.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	// 
				    	IQ iq = new IQ("", "", "get");
						// The disconnect goes out on the old conn before that connection is
						// replaced.
						Query query = new Query(Query.NS_DISCONNECT);
						iq.AddInnerPacket(query);
						conn.sendNetworkPacket(iq);
						// 
						resetAppManager();
						//
						GameFromOtherServerID = gameId;
						// The new IP is stored before the new Connection is created;
						// NS_GET_SERVERS later matches CurrentServer against it.
						Connection.SERVERIP = serverIP;
						//
						for (Server s : ListOfServers) {
							if (s.ServerIP.equals(serverIP)) {
								CurrentServer = s;
								break;
							}
						}
						//
						if (conn != null && conn.getStatus() == AsyncTask.Status.RUNNING) {
							conn.cancel(true);
						}
						//
						conn = new Connection();
						// The new connection is wired to the singleton and run on the thread pool;
						// isChangingServer, set next, tells its NS_AUTH result to send NS_CHECK.
						conn.jabberFilter.delegateJabberFilter = AppManagerSingleton.getAppManager();
						conn.iConnection = AppManagerSingleton.getAppManager();
						conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						//
						isChangingServer = true;
						//
						showActivityIndicator(activeActivity, "");
				    	//
				    	dialog.dismiss();
				    }  			
				});  								
				//
				btnCancel.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	//
				    	dialog.dismiss();
				    }  			
				});  								
				//
				dialog.show();
            }
		});
	}
	
	/**
	 * OK opens RegisterActivity with "user_exists_flag" set to 1 and finishes the current
	 * activity.
	 */
	public void showDialogRegister(final String title, final String message){  
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (playSound == 1) {
    				playSound(soundId_GameEnds, activeActivity);
    			}
			    final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setContentView(R.layout.new_dialog);
			    dialog.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setVisibility(View.GONE);
				// 
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText(title);
				//
				TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				txtMessage.setText(message);
				//
				btnOk.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	//
						Intent registerIntent = new Intent(activeActivity, RegisterActivity.class);	
						registerIntent.putExtra("user_exists_flag", 1); 
						activeActivity.startActivity(registerIntent); 
						activeActivity.finish();
						//
				    	dialog.dismiss();
				    }  			
				});  								
				//
				btnCancel.setOnClickListener(new View.OnClickListener() {   										  
				    @Override  
				    public void onClick(View v) {
				    	//
				    	dialog.dismiss();
				    }  			
				});  								
				//
				dialog.show();
            }
		});
	}
	
	
	/**
	 * The OK button replaces the connection, sends a test carrying the player element and shows an
	 * indicator; the dialog is kept in alertReconnect.
	 */
	public void showDialogServerDown(final String title, final String message,final Context context){
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {	
            	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setTitle(title)
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            
					        public void onClick(DialogInterface dialog, int id) {
					        	
					        	// This path cancels the old task without a status check, so conn
					        	// must be non-null.
					        	conn.cancel(true);
								conn = new Connection();
								conn.jabberFilter.delegateJabberFilter = AppManagerSingleton.getAppManager();
								conn.iConnection = AppManagerSingleton.getAppManager();
								conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
								// TestConnection arms the watchdog, so if the new connection still
								// gets no answer, timerElapsed carries on with the automatic
								// attempts.
								TestConnection(1, true);
								showActivityIndicator(activeActivity, "");
							
								dialog.dismiss();
					        }
				        })
				        .setNegativeButton("No", new DialogInterface.OnClickListener() {
				            
					        public void onClick(DialogInterface dialog, int id) {
					        	dialog.dismiss();
					        }
				        });
				
				alertReconnect = builder.create();
				alertReconnect.show();
            }
		});
	}
	
	
	/**
	 * Final notice that cannot be cancelled. OK leaves any current game by sending an unjoin,
	 * clears the play and review flags, and returns to StartActivity with "shouldExit" set to 1
	 * and FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public void showDialogNoConnection(final String title,final String message){
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(activeActivity,R.style.CustomDialogTheme);
			    dialog.setContentView(R.layout.new_dialog);
			    dialog.setCancelable(false);
			    dialog.setCanceledOnTouchOutside(false);
			    final Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmDialog);
				Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelDialog);
				btnCancel.setVisibility(View.GONE);
				// set the custom dialog components - text, image and button
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_header);
				txtTitle.setText(title);

				TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message);
				txtMessage.setText(message);
				btnOk.setOnClickListener(new View.OnClickListener() {
                                        
                    @Override
					public void onClick(View v) {
					    // The unjoin is sent only when both a current game and a player exist.
					    if(CurrentGame != null && player != null) // quit from game lock
					    {
				        	if(isInAnswersReview){										
								isInAnswersReview = false;									    	
							}
				        	isInPlayGame = false;
				        	
							IQ iq = new IQ(null, null, "set");
							Query query = new Query(Query.NS_UNJOIN_GAME);
							
							String quitGame = "<unjoin PId=\""
									.concat(String.valueOf(player.PlayerId)).concat("\" ");
							
							
							quitGame = quitGame.concat("GId=\"").concat(
									String.valueOf(CurrentGame.GameId)).concat(
									"\"></unjoin>");
							
							query.AddInnerText(quitGame);
							iq.AddInnerPacket(query);
							conn.sendNetworkPacket(iq);											

					    }
					    
				    	// CLEAR_TOP removes the activities above an existing StartActivity.
				    	Intent startIntent = new Intent(activeActivity, StartActivity.class);
				    	startIntent.putExtra("shouldExit", 1);
				    	startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	activeActivity.startActivity(startIntent);
				    	
				        dialog.dismiss();
				    }
				});
				
				
				dialog.show();
            }
        });
	}
	
	/**
	 * Manual reconnect prompt: OK stops a running connection, starts a new one wired to the
	 * singleton and sets isReconnecting, so the next auth result restores the game through
	 * connRestored.
	 */
	public void showDialogReconnect() 
	{
		activeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	alertReconnect = new Dialog(activeActivity, R.style.CustomDialogTheme);
            	alertReconnect.setContentView(R.layout.dialog_reconnect);
            	alertReconnect.setCanceledOnTouchOutside(false);
            	Button btnOk = (Button) alertReconnect.findViewById(R.id.btnConfirmDialog);
                Button btnCancel = (Button) alertReconnect.findViewById(R.id.btnCancelDialog);
                btnCancel.setVisibility(View.GONE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                                        
                    @Override
					public void onClick(View v) {
                         alertReconnect.dismiss();
                         // The status check lets cancel run only on a task that is still running.
                         if (conn != null && conn.getStatus() == AsyncTask.Status.RUNNING) {
	     						conn.cancel(true);
	     					}
                         conn = new Connection();
	     				 conn.jabberFilter.delegateJabberFilter = AppManagerSingleton.getAppManager();
	     				 conn.iConnection = AppManagerSingleton.getAppManager();
	     				 conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	     				 isReconnecting = true;
	     				 showActivityIndicator(activeActivity, "");
				    }
				});
                btnCancel.setOnClickListener(new View.OnClickListener() {
                            
                         @Override
					public void onClick(View v) {
                              
                        	 alertReconnect.dismiss();
				       }
				});
                
                
                alertReconnect.show();
            }
    });
  }
	
	/**
	 * Reads the bundled countries JSON object and returns its values, not its keys, sorted
	 * case-insensitively; it returns null if the resource cannot be read or parsed. For example,
	 * {"k1":"b","k2":"A"} gives ["A", "b"].
	 */
	public ArrayList<String> getAllCountries()
	{
		ArrayList<String> list = new ArrayList<String>();
		try 
		{
			String allCountriesString = "";
						
			allCountriesString = readCountriesFromFile();
			JSONObject jsonObject = new JSONObject(allCountriesString);			
			
			// Key order from JSONObject is not fixed, which is why the values are sorted
			// afterwards.
			Iterator<?> keys = jsonObject.keys();

			while(keys.hasNext()){
			  String key = (String)keys.next();			 
			  list.add(jsonObject.getString(key));			  
			}
			
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

			return list;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Concatenates the raw resource's lines without separators before the JSON is parsed.
	 */
	private String readCountriesFromFile() throws IOException 
	{

	    InputStream inputStream = activeActivity.getResources().openRawResource(R.raw.countries);
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	    StringBuffer result = new StringBuffer();
	    String lineString = null;
	    while ((lineString = reader.readLine()) != null) 
	    {
	    	result.append(lineString);
	    }
	    reader.close();

	    return result.toString();
	}
	
	/**
	 * Runs after a reconnect's auth: it clears auto-pause, sends NS_SET_RESUME and decides
	 * canResume for the server's answer.
	 */
	public void connRestored(){

		player.IsOnAutoPause = 0;
		canResume = false;
	
		IQ iq = new IQ(null, null, "set");
		Query query = new Query(Query.NS_SET_RESUME);
		
		// The resume data is sent only when a round exists, otherwise the query goes out empty;
		// game 7, round 3 and state 2 give <data GId="7" RId="3" RSt="2"></data>.
		if (this.CurrentGame != null && this.CurrentGame.CurrentRound != null) {
			query.AddInnerText("<data GId=\"".concat(String.valueOf(this.CurrentGame.GameId)).concat("\" RId=\"").concat(String.valueOf(this.CurrentGame.CurrentRound.Id)).concat("\" RSt=\"").concat(String.valueOf(this.CurrentGame.CurrentRound.RoundState)).concat("\"></data>"));
		}
		
		iq.AddInnerPacket(query);
		conn.sendNetworkPacket(iq);
		
		// Resume is allowed during play when CRE is more than 5 s away, during answers review when
		// CCE is more than 10 s away, and during challenge review unconditionally. Otherwise a
		// game screen in front is terminated at once; for example, in play with CRE 3 s away and
		// PlayGameActivity in front, the result is OnTerminated.
		if (this.isInPlayGame && this.CRE.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() > 5000) {
			canResume = true;
		} else if (this.isInAnswersReview && this.CCE.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() > 10000) {
			canResume = true;
		} else if (this.isInChallengeReview) {
			canResume = true;
		} else if (appManagerDelegate != null 
				&& (activeActivity.getClass() == PlayGameActivity.class
				|| activeActivity.getClass() == ChallengeActivity.class
				|| activeActivity.getClass() == ChallengeReviewActivity.class)) {
			// The class check compares exact classes, so subclasses do not match; activeActivity
			// must be set.
			appManagerDelegate.OnTerminated();
		}
	
	}
	
	public void showDialogOnAutopause(final String msg){
		if(!activeActivity.isFinishing()){
			activeActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	AlertDialog.Builder builder = new AlertDialog.Builder(activeActivity);
	    				builder.setMessage("").setTitle(msg)
	    				        .setPositiveButton("I'm back", new DialogInterface.OnClickListener() {
	    				            
	    					        public void onClick(DialogInterface dialog, int id) {
	    					        	IQ iq = new IQ(null, null, "set");
	    					    		Query query = new Query(Query.NS_SET_UNPAUSE);
	    					    		query.AddInnerText("<autopause ap=\"0\"></autopause>");
	    					    		iq.AddInnerPacket(query);
	    					    		conn.sendNetworkPacket(iq);					    						
	    					    		
	    								player.IsOnAutoPause = 0;	
	    					            dialog.dismiss();
	    					        }
	    				        });
	    				
	    				alertAutoPaused = builder.create();
	    				alertAutoPaused.show();
	                }
	           });	
		}
	}
	
	/**
	 * Runs directly, so it must be called on the UI thread. Loads url in a web view with caching,
	 * storage, geolocation and form saving turned off; OK destroys the view and sets both fields
	 * to null.
	 */
	public void showHelp(String title, String url, Boolean showDemoButton) 
	{
		dialogHelp = new Dialog(activeActivity,R.style.CustomDialogTheme);
	    dialogHelp.setContentView(R.layout.help_layout);
	    dialogHelp.setCanceledOnTouchOutside(false);
		//
		TextView txtTitle = (TextView) dialogHelp.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		//
		helpWebView = (WebView) dialogHelp.findViewById(R.id.webViewHelp);
		// The caching and storage settings are turned off before the page is loaded.
		helpWebView.getSettings().setAppCacheEnabled(false);
		helpWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		helpWebView.getSettings().setDatabaseEnabled(false);
		helpWebView.getSettings().setDomStorageEnabled(false);
		helpWebView.getSettings().setGeolocationEnabled(false);
		helpWebView.getSettings().setSaveFormData(false);
		helpWebView.getSettings().setSavePassword(false);
		//
		helpWebView.loadUrl(url);	
		//
		Button btnOkHelp = (Button) dialogHelp.findViewById(R.id.btnConfirmDialog);
		btnOkHelp.setOnClickListener(new View.OnClickListener() 
		{  										  
		    @Override
			public void onClick(View v) {
		    	// The web view is cleared and destroyed before the dialog closes.
		    	helpWebView.clearCache(true);
		    	helpWebView.clearHistory();
		    	helpWebView.clearView();
		    	helpWebView.destroyDrawingCache();
		    	helpWebView.destroy();
		    	helpWebView = null;
		    	//
		    	dialogHelp.dismiss();
		    	dialogHelp = null;
		    }  			
		});
		
		Button btnPlayDemo = (Button) dialogHelp.findViewById(R.id.btnPlayDemo);
		if (showDemoButton)
			btnPlayDemo.setVisibility(Button.VISIBLE);
		else
			btnPlayDemo.setVisibility(Button.GONE);
		//	
		btnPlayDemo.setOnClickListener(new View.OnClickListener() 
		{  										  
		    @Override  
		    public void onClick(View v) 
		    {		    	
				// Demo starts DemoActivity at step 1 with CLEAR_TOP and sets isDemoMode to 1; the
				// help dialog is not dismissed first.
				Intent startIntent = new Intent(activeActivity, DemoActivity.class);
				isDemoMode = 1;						
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					    	
				//				
				startIntent.putExtra("step", 1);
				activeActivity.startActivity(startIntent);						    			    	
		    }  			
		});
			
		Button btnManualHelp = (Button) dialogHelp.findViewById(R.id.btnManualDialog);
		btnManualHelp.setOnClickListener(new View.OnClickListener() 
		{  										  
		    @Override  
		    public void onClick(View v) 
		    {  
		    	// Opens the manual as a second dialog on top of help.
		    	showManual("file:///android_asset/manual.html");		    		
		    }  			
		});
		dialogHelp.setCancelable(true);
		dialogHelp.show();

	}
	
	/**
	 * Works like showHelp, but the web view is a local variable and the demo and manual buttons
	 * are hidden; page loads show and hide the progress indicator.
	 */
	public void showManual(String url) {
		
		final Dialog dialogManual = new Dialog(activeActivity,R.style.CustomDialogTheme);
	    dialogManual.setContentView(R.layout.help_layout);
	    dialogManual.setCanceledOnTouchOutside(false);
		//
		TextView txtTitle = (TextView) dialogManual.findViewById(R.id.dialog_header);
		txtTitle.setText("Complete Manual");
		//
		final WebView webView = (WebView) dialogManual.findViewById(R.id.webViewHelp);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setGeolocationEnabled(false);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		//
		webView.loadUrl(url);
		//
		webView.setWebViewClient(new WebViewClient(){

		        // Each page start shows a new indicator, and each page finish hides the current
		        // one.
		        @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		            super.onPageStarted(view, url, favicon);
		            
		            showActivityIndicator(activeActivity, "");
		        }

		        @Override
		        public void onPageFinished(WebView view, String url) { 	            
		        	
		            super.onPageFinished(view, url);
		            hideActivityIndicator();
		        }

		});
		
		Button btnOkHelp = (Button) dialogManual.findViewById(R.id.btnConfirmDialog);
		btnOkHelp.setOnClickListener(new View.OnClickListener() 
		{  										  
		    @Override
			public void onClick(View v) {
		    	// The web view is torn down before the dialog closes.
		    	webView.clearCache(true);
		    	webView.clearHistory();
		    	webView.clearView();
		    	webView.destroyDrawingCache();
		    	webView.destroy();
		    	
		    	dialogManual.dismiss();
		    					    	
		    }  			
		});
		Button btnManualPlayDemo = (Button) dialogManual.findViewById(R.id.btnPlayDemo);
		btnManualPlayDemo.setVisibility(Button.GONE);
		//	
		Button btnManualHelp = (Button) dialogManual.findViewById(R.id.btnManualDialog);
		btnManualHelp.setVisibility(Button.GONE);
		//
		dialogManual.setCancelable(true);
		dialogManual.show();

	}
	
	/**
	 * resId must be a sample id from loadSounds. The current music-stream volume index is passed
	 * as both left and right volume; SoundPool expects 0.0 to 1.0, so an index of 0 plays
	 * silently.
	 */
	public void playSound(final int resId, final Context c)
	{		
		if (!activeActivity.isFinishing()) 
		{		
			activeActivity.runOnUiThread(new Runnable(){
				public void run() {
					AudioManager audioManager = (AudioManager) activeActivity.getSystemService(Context.AUDIO_SERVICE);
		        	// The sound plays at priority 1, with no loop and at normal rate.
		        	float streamVolumeCurrent = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        	//
			        soundPool.play(resId, streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);				
				}});			
		}	
	}
	
	/**
	 * True only when an active network exists and reports that it is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	//
	// From Xml methods
	public void FromXmlGames(Element node) {
		//
		totalGames = Integer.valueOf(node.getAttribute("total"));
		//
		String start = node.getAttribute("startIndex");
		//			
		if (!TextUtils.isEmpty(start)) {
			// "total" must be numeric, while "startIndex" is optional and changes
			// currentStartIndex only when present.
			currentStartIndex = Integer.valueOf(start);
		}
		
		// The list is cleared, then filled with one Game per child, skipping any game that
		// contains reports as already present.
		ListOfGames.clear();
		//
		NodeList nodeList = node.getChildNodes();
		//
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Each child is cast to Element, so whitespace text nodes between games would throw.
			Element child = (Element) nodeList.item(i);
			//
			Game game = new Game();
			//
			game.FromXml(child);
			//
			if (!ListOfGames.contains(game)) {
				ListOfGames.add(game);
			}
		}
	}
	/**
	 * Works like FromXmlGames without the paging attributes, replacing the active list.
	 */
	public void FromXmlActiveGames(Element node) {
		//
		ListOfActiveGames.clear();
		//
		NodeList nodeList = node.getChildNodes();
		//
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element child = (Element) nodeList.item(i);
			//
			Game game = new Game();
			//
			game.FromXml(child);
			//
			if (!ListOfActiveGames.contains(game)) {
				ListOfActiveGames.add(game);
			}
			
		}
	}
	/**
	 * Replaces the categories in place, one per child element.
	 */
	public void FromXmlCategories(Element node) {
		//
		ListOfCategories.clear();
		//
		NodeList child = node.getChildNodes();
		//
		for (int i = 0; i < child.getLength(); i++) {
			Category cat = new Category();
			cat.FromXML((Element) child.item(i));
			//
			ListOfCategories.add(cat);
		}
	}
	/**
	 * Page 0 replaces the list, and any other friendsPage appends to it; resetAppManager sets
	 * friendsPage back to 0.
	 */
	public void FromXmlFriends(Element node) {
	//				
		if (friendsPage == 0) {
			ListOfFriends.clear();			
		} 	
		//
		NodeList child = node.getChildNodes();
		//
		for (int i = 0; i < child.getLength(); i++) {
			Friend fr = new Friend();
			fr.FromXML((Element) child.item(i));
			//
			ListOfFriends.add(fr);
		}
	}
	//
	public void FromXmlServers(Element node) {
		//
		ListOfServers.clear();
		//
		NodeList child = node.getChildNodes();
		//
		for (int i = 0; i < child.getLength(); i++) {
			// Rebuilds ListOfServers in place from the element children; Process then picks
			// CurrentServer from it.
			Server server = new Server();
			server.FromXML((Element) child.item(i));
			//
			ListOfServers.add(server);
		}
	}
	/**
	 * Parses into a new list without touching ListOfServers.
	 */
	public ArrayList<Server> FromXmlServersReturnList(Element node) {
		ArrayList<Server> res = new ArrayList<Server>();
		NodeList child = node.getChildNodes();
		for (int i = 0; i < child.getLength(); i++) {
				Server server = new Server();
				server.FromXML((Element) child.item(i));
				//
				res.add(server);
		}
		return res;
	}
	//
	public void FromXmlLanguages(Element node) {
		//
		ListOfLanguages.clear();
		//
		NodeList child = node.getChildNodes();
		//
		for (int i = 0; i < child.getLength(); i++) {
			// Names are XML-decoded before they are stored.
			String lang = XmlUtil.DecodeXml(((Element) child.item(i)).getAttribute("Name"));
			//
			ListOfLanguages.add(lang);
		}
	}
	//
	// Hide && Show progress indicator
	public void showActivityIndicator(final Context context , final String msg){
			 // Posted to the UI thread; progressIndicator then holds the newest indicator, which
			 // is the one hideActivityIndicator dismisses.
			 activeActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	progressIndicator = ActivityIndicator.show(context, msg);
	         			
	                }
	           });
	}
	/**
	 * Posted to the UI thread, so Timer and network callbacks can call it; it does nothing when no
	 * indicator is showing, and errors from dismiss are ignored.
	 */
	public void hideActivityIndicator() {
		
				activeActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	try{
	                		if(progressIndicator != null){
	                			if (progressIndicator.isShowing()) {
	                				progressIndicator.dismiss();
	                			}
	                		}
	                	} catch (Exception e) {
						
	                	}
	                }
				});    
	}
	
	/**
	 * Toasts a vote outcome: ACCEPTED or DENIED only when that count is strictly above both
	 * others, COMPROMISED otherwise. A 4, D 2, C 2 gives ACCEPTED, and A 3, D 3, C 1 gives
	 * COMPROMISED because of the tie.
	 */
	public void ShowChallengeResult(final Element node){
		activeActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				final StringBuilder answer = new StringBuilder();
	            answer.append("\"").append(XmlUtil.DecodeXml((node.getAttribute("answ")))).append("\"");
	
	            final int acceptedCount = Integer.valueOf(node.getAttribute("A"));
	            final int deniedCount = Integer.valueOf(node.getAttribute("D"));
	            final int compromisedCount = Integer.valueOf(node.getAttribute("C"));
	
	            final StringBuilder answerResolution = new StringBuilder();
	
	            answerResolution.append(answer.toString()).append(" resolved:");
	
	            // Ties between the two leading counts fall through to the final branch.
	            if(acceptedCount > deniedCount && acceptedCount > compromisedCount){
	                  answerResolution.append(" **ACCEPTED**");
	            }else if(deniedCount > acceptedCount && deniedCount > compromisedCount){
	                  answerResolution.append(" **DENIED**");
	            }else{
	                  answerResolution.append(" **COMPROMISED**");
	            }
	
	            answerResolution.append("\nAccepted:         ").append(String.valueOf(acceptedCount)).append(" votes\n");
	
	            answerResolution.append("Denied:             ").append(String.valueOf(deniedCount)).append(" votes\n");
	
	            answerResolution.append("Compromise:  ").append(String.valueOf(compromisedCount)).append(" votes");
	           
	            Toast.makeText(activeActivity, answerResolution.toString(), Toast.LENGTH_LONG).show();
	     			           
			}
		});
	}
	
	/**
	 * Maps points to a rank by walking ascending upper bounds, each exclusive: 599 gives New rank
	 * 1, 600 gives New rank 2, 2,499,999 gives Super-Royale 99, 2,500,000 gives MASTER 100, and
	 * 5,000,000 or more gives Mega-MASTER 110. Negative totals fall into rank 1.
	 */
	public Achievement GetAchievement(int points){
		
		Achievement ach = new Achievement();
		String name = "New";
		int rank = 1;
					
		// Titles change at ranks 3, 5, 7, 10 and then at every tenth rank up to 90; rank 100 and
		// rank 110 stand alone.
		if(points < 600)
		{
			name = "New";
			rank = 1;
		}
		else if(points < 1400)
		{
			name = "New";
			rank = 2;
		}
		else if(points < 2200)
		{
			name = "WordLover";
			rank = 3;
		}
		else if(points < 3000)
		{
			name = "WordLover";
			rank = 4;
		}
		else if(points < 5000)
			{
			name = "Hotshot";
				rank = 5;
			}
		else if(points < 7500)
			{
			name = "Hotshot";
				rank = 6;
			}
		else if(points < 11000)
			{
			name = "Super-Hotshot";
				rank = 7;
			}
		else if(points < 15000)
			{
			name = "Super-Hotshot";
				rank = 8;
			}
		else if(points < 20000)
			{
			name = "Super-Hotshot";
				rank = 9;
			}
		else if(points < 25000)
			{
			name = "Ace";
				rank = 10;
			}
		else if(points < 32000)
			{
			name = "Ace";
				rank = 11;
			}
		else if(points < 40000)
			{
			name = "Ace";
				rank = 12;
			}
		else if(points < 50000)
			{
			name = "Ace";
				rank = 13;
			}
		else if(points < 60000)
			{
			name = "Ace";
				rank = 14;
			}
		else if(points < 72000)
			{
			name = "Ace";
				rank = 15;
			}
		else if(points < 85000)
			{
			name = "Ace";
				rank = 16;
			}
		else if(points < 100000)
			{
			name = "Ace";
				rank = 17;
			}
		else if(points < 118000)
			{
			name = "Ace";
				rank = 18;
			}
		else if(points < 140000)
			{
			name = "Ace";
				rank = 19;
			}
		else if(points < 162000)
			{
			name = "WinWizard";
				rank = 20;
			}
		else if(points < 185000)
			{
			name = "WinWizard";
				rank = 21;
			}
		else if(points < 210000)
			{
			name = "WinWizard";
				rank = 22;
			}
		else if(points < 238000)
			{
			name = "WinWizard";
				rank = 23;
			}
		else if(points < 270000)
			{
			name = "WinWizard";
				rank = 24;
			}
		else if(points < 305000)
			{
			name = "WinWizard";
				rank = 25;
			}
		else if(points < 345000)
			{
			name = "WinWizard";
				rank = 26;
			}
		else if(points < 390000)
			{
			name = "WinWizard";
				rank = 27;
			}
		else if(points < 440000)
			{
			name = "WinWizard";
				rank = 28;
			}
		else if(points < 500000)
			{
			name = "WinWizard";
				rank = 29;
			}
		else if(points < 525000)
			{
			name = "Phenom";
				rank = 30;
			}
		else if(points < 550000)
			{
			name = "Phenom";
				rank = 31;
			}
		else if(points < 575000)
			{
			name = "Phenom";
				rank = 32;
			}
		else if(points < 600000)
			{
			name = "Phenom";
				rank = 33;
			}
		else if(points < 630000)
			{
			name = "Phenom";
				rank = 34;
			}
		else if(points < 660000)
			{
			name = "Phenom";
				rank = 35;
			}
		else if(points < 692000)
			{
			name = "Phenom";
				rank = 36;
			}
		else if(points < 726000)
			{
			name = "Phenom";
				rank = 37;
			}
		else if(points < 765000)
			{
			name = "Phenom";
				rank = 38;
			}
		else if(points < 835000)
			{
			name = "Phenom";
				rank = 39;
			}
		else if(points < 860000)
			{
			name = "Super-Phenom";
				rank = 40;
			}
		else if(points < 885000)
			{
			name = "Super-Phenom";
				rank = 41;
			}
		else if(points < 910000)
			{
			name = "Super-Phenom";
				rank = 42;
			}
		else if(points < 938000)
			{
			name = "Super-Phenom";
				rank = 43;
			}
		else if(points < 966000)
			{
			name = "Super-Phenom";
				rank = 44;
			}
		else if(points < 996000)
			{
			name = "Super-Phenom";
				rank = 45;
			}
		else if(points < 1026000)
			{
			name = "Super-Phenom";
				rank = 46;
			}
		else if(points < 1058000)
			{
			name = "Super-Phenom";
				rank = 47;
			}
		else if(points < 1090000)
			{
			name = "Super-Phenom";
				rank = 48;
			}
		else if(points < 1150000)
			{
			name = "Super-Phenom";
				rank = 49;
			}
		else if(points < 1175000)
			{
			name = "Prodigy";
				rank = 50;
			}
		else if(points < 1200000)
			{
			name = "Prodigy";
				rank = 51;
			}
		else if(points < 1225000)
			{
			name = "Prodigy";
				rank = 52;
			}
		else if(points < 1252000)
			{
			name = "Prodigy";
				rank = 53;
			}
		else if(points < 1280000)
			{
			name = "Prodigy";
				rank = 54;
			}
		else if(points < 1310000)
			{
			name = "Prodigy";
				rank = 55;
			}
		else if(points < 1340000)
			{
			name = "Prodigy";
				rank = 56;
			}
		else if(points < 1372000)
			{
			name = "Prodigy";
				rank = 57;
			}
		else if(points < 1404000)
			{
			name = "Prodigy";
				rank = 58;
			}
		else if(points < 1450000)
			{
			name = "Prodigy";
				rank = 59;
			}
		else if(points < 1475000)
			{
			name = "Pro";
				rank = 60;
			}
		else if(points < 1500000)
			{
			name = "Pro";
				rank = 61;
			}
		else if(points < 1525000)
			{
			name = "Pro";
				rank = 62;
			}
		else if(points < 1552000)
			{
			name = "Pro";
				rank = 63;
			}
		else if(points < 1582000)
			{
			name = "Pro";
				rank = 64;
			}
		else if(points < 1612000)
			{
			name = "Pro";
				rank = 65;
			}
		else if(points < 1642000)
			{
			name = "Pro";
				rank = 66;
			}
		else if(points < 1672000)
			{
			name = "Pro";
				rank = 67;
			}
		else if(points < 1705000)
			{
			name = "Pro";
				rank = 68;
			}
		else if(points < 1750000)
			{
			name = "Pro";
				rank = 69;
			}
		else if(points < 1770000)
			{
			name = "Super-Pro";
				rank = 70;
			}
		else if(points < 1790000)
			{
			name = "Super-Pro";
				rank = 71;
			}
		else if(points < 1812000)
			{
			name = "Super-Pro";
				rank = 72;
			}
		else if(points < 1836000)
			{
			name = "Super-Pro";
				rank = 73;
			}
		else if(points < 1860000)
			{
			name = "Super-Pro";
				rank = 74;
			}
		else if(points < 1885000)
			{
			name = "Super-Pro";
				rank = 75;
			}
		else if(points < 1910000)
			{
			name = "Super-Pro";
				rank = 76;
			}
		else if(points < 1935000)
			{
			name = "Super-Pro";
				rank = 77;
			}
		else if(points < 1960000)
			{
			name = "Super-Pro";
				rank = 78;
			}
		else if(points < 2000000)
			{
			name = "Super-Pro";
				rank = 79;
			}
		else if(points < 2022000)
			{
			name = "Royale";
				rank = 80;
			}
		else if(points < 2044000)
			{
			name = "Royale";
				rank = 81;
			}
		else if(points < 2066000)
			{
			name = "Royale";
				rank = 82;
			}
		else if(points < 2090000)
			{
			name = "Royale";
				rank = 83;
			}
		else if(points < 2114000)
			{
			name = "Royale";
				rank = 84;
			}
		else if(points < 2140000)
			{
			name = "Royale";
				rank = 85;
			}
		else if(points < 2166000)
			{
			name = "Royale";
				rank = 86;
			}
		else if(points < 2192000)
			{
			name = "Royale";
				rank = 87;
			}
		else if(points < 2220000)
			{
			name = "Royale";
				rank = 88;
			}
		else if(points < 2250000)
			{
			name = "Royale";
				rank = 89;
			}
		else if(points < 2272000)
			{
			name = "Super-Royale";
				rank = 90;
			}
		else if(points < 2295000)
			{
			name = "Super-Royale";
				rank = 91;
			}
		else if(points < 2318000)
			{
			name = "Super-Royale";
				rank = 92;
			}
		else if(points < 2342000)
			{
			name = "Super-Royale";
				rank = 93;
			}
		else if(points < 2366000)
			{
			name = "Super-Royale";
				rank = 94;
			}
		else if(points < 2390000)
			{
			name = "Super-Royale";
				rank = 95;
			}
		else if(points < 2415000)
			{
			name = "Super-Royale";
				rank = 96;
			}
		else if(points < 2440000)
			{
			name = "Super-Royale";
				rank = 97;
			}
		else if(points < 2465000)
			{
			name = "Super-Royale";
				rank = 98;
			}
		else if(points < 2500000)
			{
			name = "Super-Royale";
				rank = 99;
			}
		else if(points < 5000000)
			{
			// Everything from 2,500,000 up to 4,999,999 shares this single rank.
			name = "MASTER";
				rank = 100;
			}
		else
			{
			name = "Mega-MASTER";
				rank = 110;
			}
		
		ach.Rank = rank;
		ach.Name = name;
		
		return ach;
	}

	/**
	 * These interface overrides return fixed values, null or false, or do nothing; connection
	 * state is kept in IsConnected, which the test replies update.
	 */
	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public boolean sendMessage(String username, String message) {
		return false;
	}

	@Override
	public String authenticateUser(String usernameText, String passwordText) {
		return null;
	}

	@Override
	public void messageReceived(String message) {
	}

	@Override
	public boolean isNetworkConnected() {
		return false;
	}

	@Override
	public boolean isUserAuthenticated() {
		return false;
	}

	@Override
	public String getLastRawFriendList() {
		return null;
	}

	@Override
	public void exit() {
	}

	@Override
	public String signUpUser(String usernameText, String passwordText, String email) {
		return null;
	}

	@Override
	public String addNewFriendRequest(String friendUsername) {
		return null;
	}

	@Override
	public String sendFriendsReqsResponse(String approvedFriendNames, String discardedFriendNames) {
		return null;
	}
}
