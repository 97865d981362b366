/*
 * Tells the player how many games remain and keeps the OK button disabled for a few seconds. After
 * that, OK sends the player to the start screen or the purchase screen, depending on the count. On
 * creation the screen registers itself with the shared app manager as both delegate and active
 * activity, and a Timer enables the button later.
 */
package com.fenvibex.play;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.singleton.AppManagerSingleton;

import java.util.Timer;
import java.util.TimerTask;

public class AnnounceActivity extends BaseActivity {

	Button btnOk;
	Context mContext;
	TextView txtGamesLeft;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announce);

		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;

		mContext = this;

		btnOk = (Button) findViewById(R.id.btnOkAnnounce);
		txtGamesLeft = (TextView) findViewById(R.id.txtGamesLeft);

		btnOk.setEnabled(false);

		txtGamesLeft.setText("YOU NOW HAVE *" + String.valueOf(appManager.player.GamesLeft) + "* GAMES LEFT.");

		timer = new Timer();
		// The Timer task runs on a background thread, so the button is enabled through
		// runOnUiThread. The delay is 7000 ms when 1 or 2 games remain and 4000 ms otherwise,
		// including at 0; e.g. GamesLeft 2 gives 7000.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						btnOk.setEnabled(true);
					}
				});
			}

		}, (appManager.player.GamesLeft < 3 && appManager.player.GamesLeft !=0) ? 7000 : 4000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending enable task from running after the screen is destroyed.
		timer.cancel();
	}

	public void btnOk_Click(View v) {
		// With one or zero games left, the player goes to purchase instead. CLEAR_TOP reuses a
		// StartActivity already on the back stack.
		if(appManager.player.GamesLeft > 1){		
			Intent i = new Intent(this, StartActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}else{
			Intent i = new Intent(this, PurchaseActivity.class);
			i.putExtra("flag", "1");
			startActivity(i);
		}
		
		finish();
	}

	public void btnCoins_Click(View v) {
		Intent i = new Intent(this, PurchaseActivity.class);
		i.putExtra("flag", "1");
		startActivity(i);
		finish();
	}
}
