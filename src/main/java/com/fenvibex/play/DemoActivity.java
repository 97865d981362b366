/*
 * Shows one step of a guided demo. The step number comes from the "step" intent extra, and steps 1
 * to 3 each pick a background image. Step 1 also starts the intro music once, without looping. The
 * Next button maps the same step number to the real screen for that stage and closes the demo,
 * while Skip turns demo mode off and returns to the start screen.
 */
package com.fenvibex.play;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.networking.AppManager;
import com.fenvibex.singleton.AppManagerSingleton;

public class DemoActivity extends BaseActivity {

	int CurrentStep;
	TextView btnSkip;
	RelativeLayout pnlDemo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		appManager = AppManagerSingleton.getAppManager();
		
		btnSkip = (TextView) findViewById(R.id.btnSkip);
		btnSkip.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		pnlDemo = (RelativeLayout) findViewById(R.id.pnlDemo);
		// The step defaults to 0 when the extra is missing. Step 0, or any value outside 1 to 7,
		// gets no background change here and makes Next do nothing.
		CurrentStep = getIntent().getIntExtra("step", 0);
		
		switch (CurrentStep) {
		case 1:
			// The player is held in a static field on AppManager, where other code can still reach
			// it after this activity finishes.
			AppManager.mediaPlayerStart = MediaPlayer.create(this, R.raw.happy_little_family);
			AppManager.mediaPlayerStart.setLooping(false);
			AppManager.mediaPlayerStart.start();
			
			pnlDemo.setBackgroundResource(R.drawable.demo_before_subjects);
			break;
			
		case 2:
			pnlDemo.setBackgroundResource(R.drawable.demo_before_options);
			break;
		case 3:
			pnlDemo.setBackgroundResource(R.drawable.demo_before_summary);
			break;
		
		}
		
	}
	
	public void btnNext_Click(View view){
		switch (CurrentStep) {
		case 1:{
			Intent newGameIntent = new Intent(this, CreateGameActivity.class);
			startActivity(newGameIntent);
			this.finish();
		}
			
			break;
			
		case 2:
		{
			Intent optionsIntent = new Intent(this, CreateGameOptionsActivity.class);
			startActivity(optionsIntent);
			this.finish();
		}
			break;
		case 3:
		{
			Intent gameSummaryIntent = new Intent(this, GameReadyActivity.class);
			startActivity(gameSummaryIntent);
			this.finish();
		}
			break;
		case 4:
		{
			Intent playGameIntent = new Intent(this, PlayGameActivity.class);
			startActivity(playGameIntent);
			this.finish();
		}
			break;
			
		case 5:
		{
			Intent answersReviewIntent = new Intent(this, ChallengeActivity.class);
			startActivity(answersReviewIntent);
			this.finish();
		}
			break;
			
		case 6:
		{
			Intent voteChallengesIntent = new Intent(this, ChallengeReviewActivity.class);
			startActivity(voteChallengesIntent);
			this.finish();
		}
			break;
			
		case 7:
		{
			Intent endGameIntent = new Intent(this, GameStatsActivity.class);
			startActivity(endGameIntent);
			this.finish();
		}
			break;
		
		}
	}
	
	public void btnSkipDemo_Click(View view){
		appManager.isDemoMode = 0;
		Intent startIntent = new Intent(this, StartActivity.class);
		// CLEAR_TOP removes the activities above an existing StartActivity in the task, so the
		// back stack returns to it instead of stacking a new copy.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
	}

}
