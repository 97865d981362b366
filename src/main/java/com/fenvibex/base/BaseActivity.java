/*
 * Base class for the app's screens: it gives empty defaults for every IAppManagerDelegate callback
 * and adds UI-thread helpers for a one-button redirecting dialog, sound playback and a shared
 * progress indicator. The indicator helpers reload the shared AppManager from its singleton and
 * keep the indicator on that object, so one screen can show it and another can hide it. On resume,
 * a screen whose AppManager has no player restarts the app at the main view when the locally saved
 * player has automatic login on. Otherwise the lifecycle methods keep the screen on, bind the
 * volume keys to the music stream and log.
 */
package com.fenvibex.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.Server;
import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.IAppManagerDelegate;
import com.fenvibex.play.ActivityIndicator;
import com.fenvibex.play.MainViewActivity;
import com.fenvibex.play.RegisterActivity;
import com.fenvibex.play.R;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class BaseActivity extends Activity implements
		IAppManagerDelegate {

	protected String searchUsername;
	protected int searchGameId;
	protected String searchLanguage;
	protected int searchMinPlayers;
	protected int searchMinSubjects;
	protected int searchMaxSubjects;
	protected int searchGameEnds;
	protected int searchGameStarted;

	protected AppManager appManager;

	/**
	 * Builds and shows a themed dialog inside runOnUiThread, so any thread can call it; pressing
	 * OK dismisses the dialog and then opens the given intent.
	 */
	public void showDialogAndRedirectOnClick(final String title,
			final String message, final Context context, final Intent intent) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Dialog dialog = new Dialog(context,
						R.style.CustomDialogTheme);
				dialog.setContentView(R.layout.new_dialog);
				Button btnOkPrompt = (Button) dialog
						.findViewById(R.id.btnConfirmDialog);
				Button btnCancelPrompt = (Button) dialog
						.findViewById(R.id.btnCancelDialog);
				// The layout's cancel button is hidden, which leaves OK as the only button.
				btnCancelPrompt.setVisibility(View.GONE);

				TextView txtTitle = (TextView) dialog
						.findViewById(R.id.dialog_header);
				txtTitle.setText(title);

				TextView txtMessage = (TextView) dialog
						.findViewById(R.id.dialog_message);
				txtMessage.setText(message);

				btnOkPrompt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						// open the activity
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// CLEAR_TOP is added to the caller's own Intent object: if the target is
						// already in the task, the screens above it are closed.
						startActivity(intent);
						// This finishes whichever screen appManager records as active, which need
						// not be this one, so appManager must be set by the time OK is pressed.
						appManager.activeActivity.finish();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Every callback from here through OnCheckIfInGame is an empty default, so a subclass
	 * overrides only the responses it handles.
	 */
	@Override
	public void OnAuthResponse() {
	}

	@Override
	public void OnRegistrationResponse(Element response) {
	}

	@Override
	public void OnGetPlayerProfileResponse(Element response) {
	}

	@Override
	public void OnSetPlayerProfileResponse(Element response) {
	}

	@Override
	public void OnCheckUserResponse(Element response) {
	}

	@Override
	public void OnChangeUserResponse(Element response) {
	}

	@Override
	public void OnUpdateUserResponse(Element response) {
	}

	@Override
	public void OnUpgradeUserResponse(Element response) {
	}

	@Override
	public void OnDisconnectResponse() {
	}

	@Override
	public void OnGetGamesResponse(ArrayList<Game> listOfGames) {
	}

	@Override
	public void OnGetFilteredGamesResponse(ArrayList<Game> listOfGames) {
	}

	@Override
	public void OnGetGameProfilesResponse() {
	}

	@Override
	public void OnGetPlayersToInviteResponse(
			ArrayList<Player> filteredPlayers) {
	}

	@Override
	public void OnGetInviteFromOtherServerResponse() {
	}

	@Override
	public void OnGetCategoriesResponse(ArrayList<Category> listOfCategories) {
	}

	@Override
	public void OnGetFriendsResponse() {
	}

	@Override
	public void OnGetServersResponse() {
	}

	@Override
	public void OnGetServerByUsernameResponse(String username, String serverIP) {
	}

	@Override
	public void OnGetServersByLanguageResponse(ArrayList<Server> listOfServers) {
	}

	@Override
	public void OnGetLanguagesResponse() {
	}

	@Override
	public void OnPublishGameResponse(int gameId) {
	}

	@Override
	public void OnJoinGameResponse() {
	}

	@Override
	public void OnUnJoinGameResponse() {
	}

	@Override
	public void OnNewPlayerJoinedResponse() {
	}

	@Override
	public void OnStartGameResponse() {
	}

	@Override
	public void OnFinishRoundResponse() {
	}

	@Override
	public void OnEndOfRoundResponse() {
	}

	@Override
	public void OnEndOfChallengingResponse() {
	}

	@Override
	public void OnResolveAnswerResponse() {
	}

	@Override
	public void OnNextRoundResponse() {
	}

	@Override
	public void OnEndOfGameResponse() {
	}

	@Override
	public void OnEndOfGameStatistics() {
	}

	@Override
	public void OnSetCreator() {
	}

	@Override
	public void OnChangeAnswerCount() {
	}

	@Override
	public void OnNewRoundRoundResponse() {
	}

	@Override
	public void OnLetterVoteResponse() {
	}

	@Override
	public void OnTerminated() {
	}

	@Override
	public void OnCheckFriendStatus() {
	}

	@Override
	public void OnExtendRound() {
	}

	@Override
	public void OnPurchaseCoins() {
	}

	@Override
	public void OnPromoCodeResponse(Element response) {
	}

	@Override
	public void OnForgetPasswordResponse(Element response) {
	}

	@Override
	public void OnChangePasswordResponse(Element response) {
	}

	@Override
	public void OnChangeEmailResponse(Element response) {
	}

	@Override
	public void OnResumed(int toResume) {
	}

	@Override
	public void OnCheckIfInGame(Element response) {
	}

	/**
	 * Runs on the UI thread and uses the shared AppManager's SoundPool, so appManager must be set
	 * before this is called.
	 */
	public void playSound(final int resId, final Context context) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Both channels use the current music-stream volume, which is the stream onCreate
				// binds the volume keys to.
				float actualVolume = (float) audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// resId goes to SoundPool.play as the sound ID, so it must be an ID the pool
				// returned when the sound was loaded; the sound plays at priority 1, with no loop,
				// at normal rate.
				appManager.soundPool.play(resId, actualVolume, actualVolume, 1,
						0, 1f);
			}
		});
	}

	public void showActivityIndicator(final Context context, final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// appManager is refreshed from the singleton before the new indicator is stored on
				// it, so a later hideActivityIndicator in this or another screen finds that
				// indicator.
				appManager = AppManagerSingleton.getAppManager();
				appManager.progressIndicator = ActivityIndicator.show(context,
						msg);
			}
		});

	}

	public void hideActivityIndicator() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				appManager = AppManagerSingleton.getAppManager();
				// The null check covers a hide that runs before any indicator has been shown.
				if (appManager.progressIndicator != null)
					appManager.progressIndicator.dismiss();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while a screen of this type is in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The numbers in these lifecycle logs give the callback order, 1 for onCreate through 6
		// for onDestroy.
		Log.i("OnCreate: ", "1");
		// Hardware volume keys then change the music stream that playSound uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("onStart: ", "2");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume: ", "3");

		// Player lost (e.g. process restarted): restart from the main view if auto-login is on.
		// The register screen is where a player logs in, so it has none yet.
		if (appManager != null && appManager.player == null && !(this instanceof RegisterActivity)) {
			SQLHandler mDbHelper;
			// A new SQLHandler is opened on every such resume to read the locally saved player.
			mDbHelper = new SQLHandler(this);
			Player savedPlayer = mDbHelper.getPlayer();
			if (savedPlayer != null) {
				// Only automatic login triggers the restart; without it the screen stays as it is,
				// with no player.
				if (savedPlayer.AutomaticLogin == 1) {
					// The shared AppManager is destroyed and this field cleared, so this screen no
					// longer holds the old instance.
					AppManagerSingleton.destroyAppManager();
					appManager = null;
					Intent in = new Intent(this, MainViewActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	startActivity(in);
					// This screen is finished so that it is not left beneath the restarted main
					// view.
					finish();

				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("onPause: ", "4");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("onStop: ", "5");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("onDestroy: ", "6");
	}

	/**
	 * Walks the view tree depth first, clearing each background drawable's callback so the
	 * drawable no longer points back to its view, and empties every group after visiting its
	 * children.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// Children are visited before removeAllViews runs, because after it the child count is
			// zero and they would be skipped.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
