/*
 * Lists the categories chosen for the game being built, reading them straight from
 * appManager.NewGame.Categories through the inner adapter, and shows their count in a header
 * label. onCreate and onResume both register this screen as the shared app manager's active
 * activity, and onResume also makes it the delegate that receives the manager's callbacks. Back,
 * from the on-screen button or the hardware key, plays the tap sound when playSound is 1 and
 * closes the screen, while createGameClick moves on to the options screen.
 */
package com.fenvibex.play;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.singleton.AppManagerSingleton;

public class CreateGameReviewActivity extends BaseActivity{
	
	CategoriesAdapter ad;
	Context mContext;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_game_review);
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = this;
		mContext = this;
		listView = (ListView)findViewById(R.id.listOfCategories);
		ad = new CategoriesAdapter(this);  
		listView.setAdapter(ad);
		
		TextView lblNumOfSubjects = (TextView)findViewById(R.id.numOfSelectedReview);
		// The count is set only here, so the label (for example "[3 selected]" for three
		// categories) is not refreshed when the screen resumes.
		lblNumOfSubjects.setText("["+String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appManager = AppManagerSingleton.getAppManager();
		// This is repeated on each resume so that, after returning from another screen, the shared
		// manager points at this one again.
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
		
	}
	
	public void btnBack_Click(View view){
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean eventConsumed = true;
	    // Only the back key is consumed here and returns true; every other key goes to the
	    // superclass, and its result is returned.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext);
	        finish();  // exit
	    } else
	        eventConsumed = super.onKeyDown(keyCode, event);

	    return eventConsumed;
	}
	
	public void createGameClick(View view)
	{
		if(appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		Intent optionsIntent = new Intent(this, CreateGameOptionsActivity.class);
		startActivity(optionsIntent);
	}

	
	/**
	 * The adapter keeps no copy of the data: its count, items and rows all read the shared
	 * NewGame.Categories list whenever the list redraws.
	 */
	public class CategoriesAdapter extends BaseAdapter 
	{
	    private Context mContext;
	    
	    
	    public CategoriesAdapter(Context c)
	    {
	        mContext = c;
	    }

	    public int getCount() 
	    {
	        return appManager.NewGame.Categories.size();
	    }

	    public Category getItem(int position) 
	    {
	        return appManager.NewGame.Categories.get(position);
	    }

	    public long getItemId(int position)
	    {
	        return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;
	        if (v == null)
	        {              
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.category_item, null);  
	        }
	        Category category = appManager.NewGame.Categories.get(position);
	        
	        // A null entry leaves a recycled row showing its previous name.
	        if (category != null) 
	        {
	            TextView txtName = (TextView) v.findViewById(R.id.categoryName);
	            txtName.setText(category.CategoryName);
	        }
	        return v;
	    }
	}
	
}
