package com.fenvibex.play;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the stored announcement image and keeps OK disabled for five seconds so the user sees it
 * first.
 */
public class NewsActivity extends BaseActivity {

	ImageView imgNews;
	Button btnOk;
	SQLHandler mDbHelper;
	Context mContext;
	Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		// Get a reference of the Singleton.
		appManager = AppManagerSingleton.getAppManager();
		
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		
		mContext = this;
		mDbHelper = new SQLHandler(this);
		
		// Set up the disabled button state (fade out)
		btnOk = (Button)findViewById(R.id.btnOkNews);
		btnOk.setEnabled(false);
		
		// Equal start and end alpha with zero duration and fill-after leaves the button drawn at
		// half opacity until the animation is cleared.
		AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
		alpha.setDuration(0); // Make animation instant
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		
		btnOk.startAnimation(alpha);
		
		// Set up the Announcement to display
		imgNews = (ImageView)findViewById(R.id.imgNews);
		
		// May return null, in which case the layout's own image stays.
		Bitmap btm = mDbHelper.getAnnouncement();

		imgNews.setScaleType(ImageView.ScaleType.FIT_XY);
		
		if (btm != null)
		{
			imgNews.setImageBitmap(btm);
		}
		
		// Wait 5 seconds (5000milliseconds) before highlighting the OK button and letting them proceed from this screen
		timer = new Timer();
		// The timer thread cannot touch views, so the enable and un-dim step is posted to the UI
		// thread.
		timer.schedule(new TimerTask() 
		{
			@Override
		    public void run()
		    {
		      runOnUiThread(new Runnable() 
		      {
		        @Override
		        public void run() {
		        	
		        	btnOk.setEnabled(true);
		        	btnOk.clearAnimation();
		        }     
		      });
		    }

		}, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_news, menu);
		return true;
	}
	
	public void btnOk_Click(View view) {
		
		Intent startIntent = new Intent(mContext, StartActivity.class);
		startActivity(startIntent);
		// Finishing removes this screen from the back stack so Back from StartActivity does not
		// return here.
		finish();
		
	}
}
