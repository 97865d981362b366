/*
 * Fetches the list of game rooms from a SOAP web service, shows or auto-selects one, and starts
 * the connection and login check before handing off to the next screen. onCreate waits 2.5 seconds
 * and then runs GetServersTask; its onPostExecute fills listOfServers, which also backs
 * ServersAdapter. Depending on the stored player, it then either opens the room dialog or picks a
 * room itself. Each connection attempt sets Connection.SERVERIP, registers this activity as the
 * app manager's delegate and arms a 10-second connTimer. OnAuthResponse and OnCheckUserResponse
 * move the flow on to the next screen, while timerElapsed tears the attempt down and offers a
 * retry; all of them post their work onto the UI thread.
 */
package com.fenvibex.play;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.Server;
import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.Connection;
import com.fenvibex.networking.IAppManagerDelegate;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.packets.XmlUtil;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * appManager and the showActivityIndicator, hideActivityIndicator and playSound methods are
 * inherited from BaseActivity, and assigning this to the IAppManagerDelegate field only compiles
 * because BaseActivity's type allows it.
 */
public class MainViewActivity extends BaseActivity {
	
	// view 
	RelativeLayout rootView;
	// Context
	Context mContext;
	// delegate
	IAppManagerDelegate mDelegate;
	// Intent
	Intent startIntent,registerIntent;
	// db helper
	SQLHandler mDbHelper;
	// progressIndicator
	ActivityIndicator progressIndicator;
	// background bitmap
	Bitmap bgBitmap;
	// list of servers
	ArrayList<Server> listOfServers;
	// adapter
	ServersAdapter adapterServers;
	// timers
	Timer waitTimer;
	/**
	 * Armed for 10 seconds at each connection attempt; OnAuthResponse and timerElapsed cancel it
	 * and set it back to null, so it is non-null only while an attempt is pending.
	 */
	Timer connTimer;
	// player
	Player player;
	// flag
	int connectionTimeout;
	// task retrieving the servers
	GetServersTask task;
	Boolean goNextScreen;
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Set the content view of the layout resource file
		setContentView(R.layout.activity_main_view);
		// change the stream to music for volume control
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// get the view -relativeLayout
		rootView = (RelativeLayout) findViewById(R.id.RootView);
		// initialize context
		mContext = this;
		// initialize delegate
		mDelegate = this;
		// initialize the connectionTimeout flag
		connectionTimeout = 0;
		// initialize intents
		startIntent = new Intent(this, StartActivity.class);
		// Reused by several branches, which add extras to this same Intent object before starting
		// it.
		registerIntent = new Intent(this, RegisterActivity.class);
		// initialize db
		mDbHelper = new SQLHandler(this);
		mDbHelper.getWritableDatabase();
		// initialize servers list
		listOfServers = new ArrayList<Server>();
		// initialize adapter
		adapterServers = new ServersAdapter(mContext);
		// wait 2.5 seconds before retrieving the servers
		waitTimer = new Timer();
		// TimerTask runs on the Timer's own thread, so the indicator and the AsyncTask launch are
		// posted to the UI thread, where AsyncTask must be started.
		waitTimer.schedule(new TimerTask() {
            public void run() {
            	runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						progressIndicator = ActivityIndicator.show(mContext, "");
						// Execute the transmissionTask to retrieve the servers
						task = new GetServersTask();
						// From API 11 plain execute runs tasks one at a time on a shared serial
						// queue, so the thread pool executor is chosen explicitly there; older
						// versions call execute.
						if (android.os.Build.VERSION.SDK_INT >= 11){
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://rooms.example/namegame/ServerProvider.asmx");						
						} 
						else { 
							task.execute("http://rooms.example/namegame/ServerProvider.asmx"); 
						}
					}
                });
            }
        }, 2500);
	}
	/**
	 * Cancelling the task with interruption and both timers stops any late callback from touching
	 * the dialogs or the database after the activity is gone; waitTimer is always set by onCreate,
	 * so it needs no null check.
	 */
	@Override
	  protected void onDestroy() {
	    super.onDestroy();
	    if (task != null) {
	    	task.cancel(true);
	    }
	    waitTimer.cancel();
	    if (connTimer != null) {
	    	connTimer.cancel();
	    }
	    mDbHelper.close();
	}
	/**
	 * Back tears down the shared app manager, ignoring any failure, and finishes without calling
	 * super, so the key is consumed; every other key goes to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {			
			try {
				AppManagerSingleton.destroyAppManager();
            } catch (Exception e) {}
			this.finish();			
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
	/**
	 * Runs on the UI thread when connTimer fires before OnAuthResponse has cancelled it. It drops
	 * the timer, destroys the singleton and clears the local reference so that a retry builds a
	 * fresh manager.
	 */
	public void timerElapsed(){
		hideActivityIndicator();
		if (connTimer != null) { 
			connTimer.cancel(); 
			connTimer.purge(); 
			connTimer = null; 
		}
		AppManagerSingleton.destroyAppManager();
		appManager = null;
		showReconnectDialog("Connection failed", "Could not connect to Game Room.\nRetry?", mContext);
	}
	/**
	 * Retry does not change Connection.SERVERIP or AppManager.CurrentServer, so it reconnects to
	 * the room chosen on the previous attempt. Cancel destroys the manager and closes the
	 * activity.
	 */
	public void showReconnectDialog(final String title, final String message, Context context) {
		runOnUiThread(new Runnable() {			 	
			public void run(){
				final Dialog dialogRec = new Dialog(mContext, R.style.CustomDialogTheme);
				dialogRec.setContentView(R.layout.dialog_reconnect);				
				dialogRec.setCanceledOnTouchOutside(false);
				Button btnOk = (Button) dialogRec.findViewById(R.id.btnConfirmDialog);
				Button btnCancel = (Button) dialogRec.findViewById(R.id.btnCancelDialog);
				
				btnOk.setOnClickListener(new View.OnClickListener() {            
					public void onClick(View v) {
						dialogRec.dismiss();
						appManager = AppManagerSingleton.getAppManager();
						appManager.appManagerDelegate = mDelegate;
						appManager.activeActivity = (Activity)mContext;
						// load sounds to be used
						appManager.loadSounds();
						// create a timer to stop authentication request if there's no response in 10 secs
						connTimer = new Timer();
						// Same 10-second guard as the first attempt; a retry that also times out
						// comes back through timerElapsed and shows this dialog again.
						connTimer.schedule(new TimerTask() {
			                public void run() {
			                	runOnUiThread(new Runnable() {
									@Override
									public void run() {		                        
										timerElapsed();
									}
			                	});
			                }
			            }, 10000);
						// show the progressIndicator
						showActivityIndicator(mContext, "");
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {            
					public void onClick(View v) {
						dialogRec.dismiss();
						try {
							AppManagerSingleton.destroyAppManager();
				        } catch (Exception e) {}
						MainViewActivity.this.finish();
					}
				});
				dialogRec.show();
			}
		});
	}
	/**
	 * Loads the given URL, here a bundled asset page, into the dialog's WebView; both buttons only
	 * dismiss the dialog.
	 */
	public void showHelp(String title, String url){
		final Dialog dialogHelp = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogHelp.setContentView(R.layout.help_layout);				
		dialogHelp.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialogHelp.findViewById(R.id.dialog_header);
		txtTitle.setText(title);
		WebView wv = (WebView) dialogHelp.findViewById(R.id.webViewHelp);
		wv.loadUrl(url);
		
		Button btnOkHelp = (Button) dialogHelp.findViewById(R.id.btnConfirmDialog);
		btnOkHelp.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {				
				dialogHelp.dismiss();
			}
		});
		Button btnManualHelp = (Button) dialogHelp.findViewById(R.id.btnManualDialog);
		btnManualHelp.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {
				dialogHelp.dismiss();				
			}
		});
		
		dialogHelp.setCancelable(true);
		dialogHelp.show();
	}
	/**
	 * Lets the user pick a room from listOfServers. The later setCancelable(true) overrides the
	 * earlier false, so Back can close the dialog while outside taps cannot.
	 */
	public void showServersDialog(){
		final Dialog dialogServers = new  Dialog(mContext, R.style.CustomDialogTheme);
		dialogServers.setContentView(R.layout.servers_dialog);				
		dialogServers.setCanceledOnTouchOutside(false);
		dialogServers.setCancelable(false);
		// get the listView
		ListView lstServers = (ListView) dialogServers.findViewById(R.id.lstServers);
		lstServers.setAdapter(adapterServers);
		lstServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	             // The position maps straight into listOfServers because ServersAdapter reads the
	             // same list.
	             Server server = listOfServers.get(position);	             
	             if (server != null) {
	            	 // A ServerIP of "Virtual" marks a full room; it only raises an alert and
	            	 // leaves the dialog open so another room can be chosen.
	            	 if (server.ServerIP.equalsIgnoreCase("Virtual")){
	            		 appManager.showDialogAlert("Game Room full", "This Game Room is full. Please select another.");
	            	 }
	            	 else{
	            		 // close the dialog
		            	 Connection.SERVERIP = server.ServerIP;
		            	 // Stored before the app manager is fetched, so the manager can read the
		            	 // chosen server and IP when it starts up.
		            	 AppManager.CurrentServer = server; 
		            	 dialogServers.dismiss();	
		            	 appManager = AppManagerSingleton.getAppManager();
		            	 appManager.appManagerDelegate = mDelegate;
		            	 appManager.activeActivity = (Activity)mContext;
		            	 // load sounds to be used
		            	 appManager.loadSounds();
		            	 // create a timer to stop authentication request if there's no response in 10 secs
		            	 connTimer = new Timer();
		            	 connTimer.schedule(new TimerTask() {
		            		 public void run() {
		            			 runOnUiThread(new Runnable() {
		            				 @Override
		            				 public void run() {		                        
		            					 timerElapsed();
		            				 }
		            			 });
		            		 }
		            	 }, 10000);
		            	 // show the progressIndicator
		            	 showActivityIndicator(mContext, "");
	            	 }
	            }
	          }
	    });
		Button btnCancel = (Button) dialogServers.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {
				try {
					AppManagerSingleton.destroyAppManager();
		        } catch (Exception e) {}
				MainViewActivity.this.finish();
			}
		});
		Button btnHelp = (Button) dialogServers.findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {
				showHelp("Help", "file:///android_asset/help_choose_room.html");
			}
		});
		dialogServers.setCancelable(true);
		dialogServers.show();
	}
	/**
	 * Shown both when the room list cannot be fetched or parsed and when no usable room is found;
	 * OK closes the activity.
	 */
	public void showNoServersDialog(){
		final Dialog dialogNoServers = new Dialog(mContext, R.style.CustomDialogTheme);
		dialogNoServers.setContentView(R.layout.new_dialog);				
		dialogNoServers.setCanceledOnTouchOutside(false);		
		Button btnOk = (Button) dialogNoServers.findViewById(R.id.btnConfirmDialog);				
		Button btnCancel = (Button) dialogNoServers.findViewById(R.id.btnCancelDialog);
		btnCancel.setVisibility(View.GONE);
		TextView title = (TextView) dialogNoServers.findViewById(R.id.dialog_header);
		title.setText("Game Rooms");
		TextView message = (TextView) dialogNoServers.findViewById(R.id.dialog_message);
		message.setText("No internet connection. Please try later.");
		
		btnOk.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {
				dialogNoServers.dismiss();
				MainViewActivity.this.finish();
			}
		});
		dialogNoServers.show();
	}
	/**
	 * Cancels the connection guard first, so timerElapsed cannot fire afterwards, then branches on
	 * the locally stored player. The sound preference is copied from the database into the manager
	 * before any sound plays.
	 */
	public void OnAuthResponse(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				if (connTimer != null) { 
					connTimer.cancel(); 
					connTimer.purge(); 
					connTimer = null; 
				}				
				hideActivityIndicator();
				player = mDbHelper.getPlayer();
				if (player != null){
					appManager = AppManagerSingleton.getAppManager();
					appManager.playSound = mDbHelper.getPlayerSound();
					// Only automatic-login players send a check query carrying their XML, and only
					// while connected; if not connected nothing is sent and the screen stays as it
					// is. Other stored players go to registration with user_exists_flag 2.
					if (player.AutomaticLogin == 1){
						if (appManager.IsConnected){					
							IQ iq = new IQ("", "", "get");
							Query query = new Query(Query.NS_CHECK);
							query.AddInnerText(player.ToXML());
							iq.AddInnerPacket(query);
							appManager.conn.sendNetworkPacket(iq);
						}						
					}
					else{
						registerIntent.putExtra("user_exists_flag", 2);
						startActivity(registerIntent);
						MainViewActivity.this.finish();
					}

				}
				else{
					// try playing the sound unconditionally bcoz we are not registered
					playSound(appManager.soundId_GameLoads, mContext);
					// show the registration dialog
					appManager.showDialogRegister("Register", "Please register to play FenviBex!");
				}
			}
		});
	}
	/**
	 * The server replies with either an error element or a success element; for any other element
	 * name this method does nothing. getAttribute returns an empty string for a missing attribute,
	 * and Integer.valueOf then throws NumberFormatException.
	 */
	public void OnCheckUserResponse(final Element element){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (element.getNodeName().equals("error")){
					// Only this exact text leads to registration with the not_verified extra; any
					// other error text is shown as a parse alert.
					if (element.getTextContent().equals("No such user")){
						registerIntent.putExtra("user_exists_flag", 2);
						registerIntent.putExtra("not_verified", 1);
						startActivity(registerIntent);
						MainViewActivity.this.finish();
					}
					else{
						appManager.showDialogAlert("Parse error", "Malformed check request");
					}
				}
				else if (element.getNodeName().equals("success")){
					// try playing the sound
					if (appManager.playSound == 1) { playSound(appManager.soundId_GameLoads, mContext); }
					// This test uses the UserType value stored before this response, because the
					// new "UT" attribute is only read a few lines below.
					if (player.UserType == 0) {
						player.GamesLeft = Integer.valueOf(element.getAttribute("GamesLeft"));
					}
					else{
						player.GamesLeft = 4;
					}
					player.PlayerId = Integer.valueOf(element.getAttribute("PlayerId"));
					player.NumOfCoins = Integer.valueOf(element.getAttribute("NumOfCoins"));
					player.displayA = Integer.valueOf(element.getAttribute("Display"));
					player.downloadA = Integer.valueOf(element.getAttribute("Download"));
					player.UserType = Integer.valueOf(element.getAttribute("UT"));
					player.Code = String.valueOf(element.getAttribute("Code"));
					player.Gender = Integer.valueOf(element.getAttribute("Gender"));
					// store the current player
					appManager.player = player;	
					// query for the online friends
					IQ iq = new IQ("", "", "get");							
					// The friends request goes out before the navigation below, so it is sent
					// whichever screen comes next.
					Query query = new Query(Query.NS_GET_FRIENDS);
					// adding child Query to main iq
					iq.AddInnerPacket(query);
					// send the packet
					appManager.conn.sendNetworkPacket(iq);
					// Routing order matters: for example, a type-0 user with 2 games left goes to
					// the announcement screen even if a news display is also pending.
					if (appManager.player.UserType == 0 && appManager.player.GamesLeft < 3){
						// launch the announcement
						Intent annIntent = new Intent(mContext, AnnounceActivity.class);
						startActivity(annIntent);
						MainViewActivity.this.finish();
					}
					else if (appManager.player.displayA == 1 && appManager.player.downloadA == 0){
						// lanch the news
						Intent newsIntent = new Intent(mContext, NewsActivity.class);
						startActivity(newsIntent);
						MainViewActivity.this.finish();
					}
					else{
						startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startIntent.putExtra("starting_game", 1);
						startActivity(startIntent);
						MainViewActivity.this.finish();
					}
				}
			}
		});
	}	
		
	/**
	 * Parses a string into a DOM Document and returns null on any configuration, parse or I/O
	 * failure, which callers treat as no usable server list.
	 */
	public Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 
        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return doc;
    }
	
	/**
	 * Sends a fixed SOAP 1.2 GetServerList envelope by POST with a 15-second connect timeout and a
	 * 10-second read timeout, and returns the whole response body as text. The stream is closed in
	 * finally, and any failure propagates to the caller.
	 */
	private String getServers(String myurl) throws IOException{
		String contentAsString;
		InputStream is = null;
		 
		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000); 
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.addRequestProperty("SOAPAction", "http://rooms.example/GetServerList");			
			String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetServerList xmlns=\"http://rooms.example/\" /></soap12:Body></soap12:Envelope>";		
			// The envelope is plain ASCII, so its character count equals its UTF-8 byte count and
			// the header matches the body sent.
			conn.addRequestProperty("Content-Length", String.valueOf(query.length()));
			conn.getOutputStream().write(query.getBytes("UTF8"));
			conn.connect();				
			is = conn.getInputStream();			
			contentAsString = readIt(is, 10000); // Convert the InputStream into a string
			return contentAsString;
		 
		    // Makes sure that the InputStream is closed after the app is finished using it.
		} finally {
		    if (is != null) {
		        is.close();
		    } 
		}
	}
	
	/**
	 * Decodes the stream as UTF-8 and appends chunks of up to 10000 chars until read returns -1,
	 * so the whole body is kept whatever its size.
	 */
	public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
	    Reader reader = null;
	    reader = new InputStreamReader(stream, "UTF-8");        
	    StringBuilder sb = new StringBuilder();
	    char[] buf = new char[10000];
	    while(true){
	    	int read = reader.read(buf);
	    	if (read == -1) break;
	    	sb.append(buf, 0, read);
	    }
	    return sb.toString();
	}
	
	/**
	 * Runs the network request off the UI thread; onPostExecute runs back on the UI thread, where
	 * it may touch the list, the adapter and the dialogs.
	 */
	private class GetServersTask extends AsyncTask<String, Void, String> {
				
		@Override
        protected String doInBackground(String... urls) {
	              // params comes from the execute() call: params[0] is the url.
	    	String s = "Unable to retrieve web page. URL may be invalid.";
	    	try {
	    		s = getServers(urls[0]);
			} catch (Exception e) {}            
            return s;
	    }
		@Override
	    protected void onPostExecute(String result) {
	        // The indicator opened in onCreate is dismissed before any branch can open another
	        // dialog.
	        progressIndicator.dismiss();
	        String xml = XmlUtil.DecodeXml(result);
	        Document doc = getDomElement(xml);
	        if (doc != null)
	        {
	    		// getElementsByTagName matches "server" elements at any depth, so the list does
	    		// not depend on where the SOAP body nests them.
	    		NodeList servers = doc.getElementsByTagName("server");
	    		for(int i = 0; i < servers.getLength(); i++)
	            {
	                Element element = (Element)servers.item(i);
	                Server server = new Server();
	                server.FromXML(element);
	                listOfServers.add(server);                
	            }
	    		adapterServers.notifyDataSetChanged();

	    		// With no stored player, or one with AutomaticLogin other than 0, a room is picked
	    		// automatically; only AutomaticLogin 0 shows the picker.
	    		player = mDbHelper.getPlayer();
			    if (player != null){
			    	if (player.AutomaticLogin == 0){
				    	// show the servers
			    		showServersDialog();
				    }
			    	else{
			    		// Starting from the first entry, "Virtual" rooms are skipped. A
			    		// non-virtual room replaces a virtual pick, a room with more than 10 users
			    		// replaces a pick that has more users, and a room with more than 10 users
			    		// replaces a pick that has under 10. For example, non-virtual counts 5,
			    		// 30, 20: the pick starts at 5, becomes 30 (5 is under 10), then 20 (fewer
			    		// users, still over 10).
			    		Server newerServer = null;
			    		if (listOfServers.size() > 0) { newerServer = listOfServers.get(0); }	    	            
			    		for(Server serv : listOfServers){
				            if (serv.ServerIP.equalsIgnoreCase("Virtual")){
				            	continue;
				            }
				            else if (newerServer.ServerIP.equalsIgnoreCase("Virtual")){
				            	newerServer = serv;
				            }
				            else if (serv.CurrentUsersCount < newerServer.CurrentUsersCount && serv.CurrentUsersCount > 10){
				            	newerServer = serv;
				            }
				            else if (newerServer.CurrentUsersCount < 10 && serv.CurrentUsersCount > 10){
				            	newerServer = serv;
				            }
			    		 }
			    		// An empty list leaves the pick null, and a list of only "Virtual" rooms
			    		// leaves a virtual pick; both cases fall to the no-servers dialog.
			    		if (newerServer != null && !newerServer.ServerIP.equalsIgnoreCase("Virtual")){
			            	Connection.SERVERIP = newerServer.ServerIP;
			            	appManager = AppManagerSingleton.getAppManager();
			            	appManager.appManagerDelegate = mDelegate;
			            	appManager.activeActivity = (Activity)mContext;
			            	// load sounds to be used
			            	appManager.loadSounds();
			            	AppManager.CurrentServer = newerServer; 
			            	// create a timer to stop authentication request if there's no response in 10 secs
			            	connTimer = new Timer();
			            	connTimer.schedule(new TimerTask() {
			            		public void run() {
			            			runOnUiThread(new Runnable() {
			            				@Override
			            				public void run() {		                        
			            					timerElapsed();
			            				}
			            				});
			            			}
			            		}, 10000);
			            	// show the progressIndicator
			            	showActivityIndicator(mContext, "");
			    		}
			    		else{
			    			// we could not find sutabble server
				    		showNoServersDialog();
			    		}
			    	}
			    }
			    else{
			    	// user has never logged in
		    		Server newerServer = null;
		    		// Same selection rule as the automatic-login branch: prefer the
		    		// least-populated room above 10 users over rooms with under 10, skipping full
		    		// rooms.
		    		if (listOfServers.size() > 0) { newerServer = listOfServers.get(0); }	    	            
		    		for(Server serv : listOfServers){
			            if (serv.ServerIP.equalsIgnoreCase("Virtual")){
			            	continue;
			            }
			            else if (newerServer.ServerIP.equalsIgnoreCase("Virtual")){
			            	newerServer = serv;
			            }
			            else if (serv.CurrentUsersCount < newerServer.CurrentUsersCount && serv.CurrentUsersCount > 10){
			            	newerServer = serv;
			            }
			            else if (newerServer.CurrentUsersCount < 10 && serv.CurrentUsersCount > 10){
			            	newerServer = serv;
			            }
		    		}
		    		if (newerServer != null && !newerServer.ServerIP.equalsIgnoreCase("Virtual")){
		            	Connection.SERVERIP = newerServer.ServerIP;
		            	appManager = AppManagerSingleton.getAppManager();
		            	appManager.appManagerDelegate = mDelegate;
		            	appManager.activeActivity = (Activity)mContext;
		            	// load sounds to be used
		            	appManager.loadSounds();
		            	AppManager.CurrentServer = newerServer; 
		            	// create a timer to stop authentication request if there's no response in 10 secs
		            	connTimer = new Timer();
		            	connTimer.schedule(new TimerTask() {
		            		public void run() {
		            			runOnUiThread(new Runnable() {
		            				@Override
		            				public void run() {		                        
		            					timerElapsed();
		            				}
		            				});
		            			}
		            		}, 10000);
		            	// show the progressIndicator
		            	showActivityIndicator(mContext, "");
		    		}
		    		else{
		    			// we could not find sutabble server
		    			showNoServersDialog();
		    		}
			    }
	        }	        
	        else{
	        	showNoServersDialog();
	        }
	    }
	}
	/**
	 * A view over the activity's listOfServers, so notifyDataSetChanged after the list is filled
	 * is enough to refresh the room dialog.
	 */
	public class ServersAdapter extends BaseAdapter {
	    private Context mContext;	
	    public ServersAdapter(Context c) {
	        mContext = c;
	    }
	    public int getCount() {
	        return listOfServers.size();
	    }
	    public Server getItem(int position) {
	        return listOfServers.get(position);
	    }
	    public long getItemId(int position) {
	        // Every row reports id 0; the click handler locates rooms by position, not by id.
	        return 0;
	    }
	    @SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) {    
	       // Rows are recycled, so each branch below sets the visibility of both the count label
	       // and the bar, so that a reused row never keeps the state of a full room.
	       View v = convertView;
	       if (v == null) {
	           LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	           v = vi.inflate(R.layout.server_item, null);
	       }   
	       Server server = listOfServers.get(position);       
	       if (server != null) {	              
	              TextView lblServerName = (TextView) v.findViewById(R.id.lblServerName);	                
	              TextView lblNumOfPlayers = (TextView) v.findViewById(R.id.lblNumOfPlayers);
	              ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbFullness);
	                         
	              if (server.ServerIP.equalsIgnoreCase("Virtual")){
	            	  lblServerName.setText(server.ServerName + "  *Game Room Full*  " + server.MaxUsersCount + "/users");
	            	  lblNumOfPlayers.setVisibility(View.GONE);
	            	  pb.setVisibility(View.GONE);
	              }
	              else{
	            	  lblServerName.setText(server.ServerName);	
	            	  lblNumOfPlayers.setVisibility(View.VISIBLE);
	            	  pb.setVisibility(View.VISIBLE);
		              // A maximum of 999 is shown as the word "users": 12 users of 50 reads
		              // "12/50" with the bar at 12 of 50, while 12 of 999 reads "12/users".
		              lblNumOfPlayers.setText(String.valueOf(server.CurrentUsersCount + "/" + (server.MaxUsersCount == 999 ? "users" : server.MaxUsersCount)));
		              pb.setMax(server.MaxUsersCount);
		              pb.setProgress(server.CurrentUsersCount);
	              }
	       }	      
	       return v;
	    }	    
	}
}
