/*
 * Runs the screen where the player chooses the subjects (categories) for a new game. The chosen
 * subjects live in the shared app manager's NewGame.Categories, and the full list lives in its
 * ListOfCategories. The grid adapter reads both lists each time it draws a cell, so code that
 * changes either list calls notifyDataSetChanged afterwards to redraw. A tap toggles a subject,
 * and a long press on a custom subject opens an edit or delete dialog backed by SQLHandler. GO
 * refills the selection to the seek bar's count, and CREATE accepts 4 to 20 subjects before
 * opening the demo or options screen.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import java.util.ArrayList;
import java.util.Random;

public class CreateGameActivity extends BaseActivity {
	
	SQLHandler sqlHandler;
	RelativeLayout rootView;
	TextView lblNumOfSelected;
	EditText txtSubjectName;
	EditText txtSubjectDescription;
	TextView txtNumOfCategories;
	SeekBar seekBarNumOfCategories;
	
	/**
	 * Public grid adapter; the click handlers and dialogs below read items through it and ask it
	 * to redraw.
	 */
	public CategoriesAdapter ad; 
	GridView gridView;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_game);
		
		appManager = AppManagerSingleton.getAppManager();
		appManager.activeActivity = null;
		appManager.activeActivity = this;
		
		sqlHandler = new SQLHandler(this);
		
		mContext = this;
		
		if (appManager.playSound == 1)
			playSound(appManager.soundId_NewScreen, this);
		
		// NewGame is null only when no game is being built, for example after the back handlers
		// clear it, so coming back from a later screen keeps the earlier choice.
		if (appManager.NewGame == null) {
			appManager.NewGame = new Game();
			// Pre-select five random categories, never the first one in the list
			while (appManager.NewGame.Categories.size() < 5) {
				Random r = new Random();
				// The pick ranges from 1 to size-1; with 10 categories, nextInt(9) gives 0..8 and
				// adding 1 gives indexes 1..9, so index 0 is never chosen.
				int index = r.nextInt(appManager.ListOfCategories.size()-1) + 1;
				Category cat = appManager.ListOfCategories.get(index);		
				// A category that is already chosen is skipped, so the loop keeps going until five
				// distinct entries have been added.
				if (!appManager.NewGame.Categories.contains(cat))
					appManager.NewGame.Categories.add(cat);
			}
		}
		
		rootView = (RelativeLayout) findViewById(R.id.RootView);
		
		lblNumOfSelected = (TextView) findViewById(R.id.numOfSelected);
		lblNumOfSelected.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
		
		gridView = (GridView) findViewById(R.id.categories_grid);
		ad = new CategoriesAdapter(this);
		gridView.setAdapter(ad);
		
		gridView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				ArrayList<Category> list = appManager.NewGame.Categories;
				Category cat = ad.getItem(position);
				Category tempCat = new Category();
				Boolean containsCategory = false;
						
				// A category counts as selected when its CategoryName matches exactly, so a
				// different Category object with the same name still matches; that matched object
				// is the one removed.
				for (Category category : list) {
					if (category.CategoryName.equals(cat.CategoryName)) {
						containsCategory = true;
						tempCat = category;
						break;
					}
				}
				
				if (containsCategory) {
					appManager.NewGame.Categories.remove(tempCat);
					// The cell's colour is set directly here rather than through the adapter; the
					// adapter picks it again from the selection whenever it redraws the grid.
					item.setBackgroundColor(Color.TRANSPARENT);
				} else {
					item.setBackgroundColor(Color.YELLOW);
					appManager.NewGame.Categories.add(cat);
				}
				
				lblNumOfSelected = (TextView) findViewById(R.id.numOfSelected);
				lblNumOfSelected.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
			}
		});
				
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				final Category cat = ad.getItem(position);
				// Only custom subjects (IsCustom == 1) can be edited or deleted; other subjects
				// just show their description.
				if(cat.IsCustom == 1) {
					final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
					dialog.setContentView(R.layout.create_custom_subject_dialog);
					
					// The dialog's text fields are stored in activity fields that the create
					// dialog also uses, so they always point to the most recently opened dialog.
					txtSubjectName = (EditText) dialog.findViewById(R.id.txtSubjectName);
					txtSubjectName.setText(cat.CategoryName);
					txtSubjectDescription = (EditText) dialog.findViewById(R.id.txtSubjectDescription);
					txtSubjectDescription.setText(cat.Description);
					
					TextView title = (TextView)dialog.findViewById(R.id.lblLoginHeader);
					title.setText("Edit Subject");
					dialog.setTitle("Edit Subject");
					dialog.setCancelable(true);
					
					Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (appManager.playSound == 1)
								playSound(appManager.soundId_Tap, mContext);
							dialog.dismiss();
						}
					});
					
					Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
					btnDelete.setVisibility(View.VISIBLE);
					btnDelete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (appManager.playSound == 1)
								playSound(appManager.soundId_Tap, mContext);
							
							Boolean isIn = false;
							
							// A custom subject used by a saved game cannot be deleted
							ArrayList<Game> savedGames = sqlHandler.getGames(appManager);
							for(Game game : savedGames) {
								for(Category ct : game.Categories) {
									if(ct.Id == cat.Id && ct.IsCustom == 1) {
										isIn = true;
										break;
									}
								}
								
								if(isIn)
									break;
							}
							
							if(!isIn) {
								sqlHandler.deleteCategory(cat.Id);
								
								Category tempCat = new Category();
								
								// Reads the same entry the adapter returned, because the adapter
								// indexes ListOfCategories by position; the local name hides the
								// outer cat inside this block.
								Category cat = appManager.ListOfCategories.get(position);
								Boolean containsCategory = false;
										
								// The subject is removed from the current selection first, matched
								// by name, and the counter label is refreshed only when something
								// was removed.
								for (Category category : appManager.NewGame.Categories) {
									if (category.CategoryName.equals(cat.CategoryName)) {
										containsCategory = true;
										tempCat = category;
										break;
									}
								}
								
								if (containsCategory) {
									appManager.NewGame.Categories.remove(tempCat);
									
									lblNumOfSelected = (TextView) findViewById(R.id.numOfSelected);
									lblNumOfSelected.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
								}
								
								// The entry is removed by index only after its database row is
								// gone and it has left the selection; notifyDataSetChanged then
								// redraws the grid without it.
								appManager.ListOfCategories.remove(position);
								
								ad.notifyDataSetChanged();
								
								dialog.dismiss();
							} else {
								appManager.showDialogAlert("Delete Subject", "You cannot delete this Subject because it appears in a Saved Game.");
							}
						}
					});
					
					Button btnOk = (Button) dialog.findViewById(R.id.btnConfirm);
					btnOk.setText("Update");
					btnOk.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (appManager.playSound == 1)
								playSound(appManager.soundId_Tap, mContext);
							
							String subjectName = txtSubjectName.getText().toString();
							String subjectDesc = txtSubjectDescription.getText().toString();
							
							txtSubjectName.setError(null);
							
							boolean cancel = false;
							View focusView = null;
							
							// An empty name sets the error on the name field and keeps the dialog
							// open, with focus moved to that field.
							if (TextUtils.isEmpty(subjectName)) {
								txtSubjectName.setError(getString(R.string.error_field_required));
								focusView = txtSubjectName;
								cancel = true;
							}
						
							if (!cancel) {						
								// This object is used only for the duplicate check below; it
								// carries the edited subject's Id so that the entry being edited
								// can be told apart from the others.
								Category category = new Category(cat.Id, subjectName, subjectDesc, 0, 1);
								
								// count ends as 0 or 1, because the loop breaks at the first
								// clash.
								int count = 0;
								for(Category cat : appManager.ListOfCategories) {
									// The name must be unique ignoring case among the other
									// categories: the edited subject may keep its own name.
									if(cat.CategoryName.equalsIgnoreCase(category.CategoryName) && cat.Id != category.Id) {
										count++;
										break;
									}
								}
								
								if(count == 0) {
									//save to database
									sqlHandler.updateCategory(cat.Id, subjectName, subjectDesc);
									
									// The Category object from the list is changed in place after
									// the database update, so every reference to that same object
									// shows the new name and description.
									cat.CategoryName = subjectName;
									cat.Description = subjectDesc;
									
									lblNumOfSelected = (TextView) findViewById(R.id.numOfSelected);
									lblNumOfSelected.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
									
									ad.notifyDataSetChanged();
									
									dialog.dismiss();
								} else {
									txtSubjectName.setError(getString(R.string.error_custom_subject_duplicate));
									txtSubjectName.requestFocus();
								}
							} else {
								focusView.requestFocus();
							}	
						}
					});
					// Three buttons control this dialog: Cancel closes it, Delete closes it only
					// after a successful delete, and Update closes it only after a valid, unique
					// name.
					dialog.show();
					
				} else {
					appManager.showDialogAlert("More info...", cat.Description);
				}
				// The long press is consumed, so no item click follows it.
				return true;
			}
		});
		
		txtNumOfCategories = (TextView) findViewById(R.id.auto_value);
		seekBarNumOfCategories = (SeekBar) findViewById(R.id.num_of_categories_slider);
		seekBarNumOfCategories.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar arg0) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// The label shows progress plus 4: progress 0 shows "4 subjects!" and progress 6
				// shows "10 subjects!". The label changes only when the bar moves.
				txtNumOfCategories.setText(String.valueOf(arg1+4) + " subjects!");
			}				
		});
				
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers this screen again as the manager's delegate and active activity each time it
		// comes to the front, since other screens may have taken those roles meanwhile.
		appManager = AppManagerSingleton.getAppManager();
		appManager.appManagerDelegate = this;
		appManager.activeActivity = this;
		mContext = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * Handle the back button press.
	 */
	public void btnBack_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		Intent startIntent = new Intent(this, StartActivity.class);
		
		// Clearing NewGame makes the next visit to this screen pick a fresh random selection; demo
		// mode is turned off as well.
		appManager.NewGame = null;
		appManager.isDemoMode = 0;
		
		// CLEAR_TOP brings back an existing start screen and closes the screens above it, and
		// finish() closes this one.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
	}
	
	/*
	 * Handle the Back key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Does the same as btnBack_Click and consumes the key; any other key goes to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (appManager.playSound == 1)
				playSound(appManager.soundId_Tap, mContext);
			
			Intent startIntent = new Intent(this, StartActivity.class);
			
			appManager.NewGame = null;
			appManager.isDemoMode = 0;
			
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startIntent);
			finish();
			
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/*
	 * Handles the CREATE NEW SUBJECT button click.
	 */
	public void btnCustomSubject_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.create_custom_subject_dialog);
		
		txtSubjectName = (EditText) dialog.findViewById(R.id.txtSubjectName);
		txtSubjectDescription = (EditText) dialog.findViewById(R.id.txtSubjectDescription);
		
		dialog.setTitle("Create New Subject");
		dialog.setCancelable(true);
		
		
		
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				dialog.dismiss();
			}
		});
		
		Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
		// The Delete button is hidden here, because a subject that does not exist yet cannot be
		// deleted.
		btnDelete.setVisibility(View.GONE);
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnConfirm);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (appManager.playSound == 1)
					playSound(appManager.soundId_Tap, mContext);
				
				String subjectName = txtSubjectName.getText().toString();
				String subjectDesc = txtSubjectDescription.getText().toString();
				
				txtSubjectName.setError(null);
				
				boolean cancel = false;
				View focusView = null;
				
				if (TextUtils.isEmpty(subjectName)) {
					txtSubjectName.setError(getString(R.string.error_field_required));
					focusView = txtSubjectName;
					cancel = true;
				}
			
				if (!cancel) {						
					Category category = new Category(1, subjectName, subjectDesc, 0, 1);
					
					int count = 0;
					for(Category cat : appManager.ListOfCategories) {
						// The new name is compared, ignoring case, with every existing subject;
						// there is no Id to exclude, because nothing is stored yet.
						if(cat.CategoryName.equalsIgnoreCase(category.CategoryName)) {
							count++;
							break;
						}
					}
					
					if(count == 0) {
						//save to database
						int catId = sqlHandler.insertCategory(subjectName, subjectDesc, 1, 0);
						// The object's Id is replaced with the value insertCategory returns, so
						// later edits and deletes act on the stored row.
						category.Id = catId;
						
						//add to local list
						appManager.ListOfCategories.add(category);
						appManager.NewGame.Categories.add(category);
						
						lblNumOfSelected.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
						
						ad.notifyDataSetChanged();
						
						dialog.dismiss();
					} else {
						txtSubjectName.setError(getString(R.string.error_custom_subject_duplicate));
						txtSubjectName.requestFocus();
					}
				} else {
					focusView.requestFocus();
				}				
						
			}
		});
		
		dialog.show();
	}
	
	/*
	 * Handles the GO button click.
	 */
	public void btnGo_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		// The target size is progress+4. Default subjects (IsDefault == 1) come first in list
		// order, up to that size, and random distinct subjects fill the rest. With progress 2 the
		// target is 6, so 4 defaults are followed by 2 random picks.
		appManager.NewGame.Categories.clear();
		
		for(Category category : appManager.ListOfCategories) {
			if(category.IsDefault == 1 && appManager.NewGame.Categories.size() < (seekBarNumOfCategories.getProgress()+4))
				appManager.NewGame.Categories.add(category);
		}
		
		while(appManager.NewGame.Categories.size() < (seekBarNumOfCategories.getProgress()+4)) {
			Random r = new Random();		
			// Unlike the pick in onCreate, this random pick can use any index, including 0.
			Category cat = appManager.ListOfCategories.get(r.nextInt(appManager.ListOfCategories.size()));
			if(!appManager.NewGame.Categories.contains(cat))
				appManager.NewGame.Categories.add(cat);
		}
		
		lblNumOfSelected.setText("[" + String.valueOf(appManager.NewGame.Categories.size()) + " selected]");
		ad.notifyDataSetChanged();
	}
	
	/*
	 * Handle auto help button click.
	 */
	public void btnHelp_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		appManager.showHelp("Choose Subjects", "file:///android_asset/help_create_game.html", false);
	}
	
	/*
	 * Handle custom help button click.
	 */
	public void btnCustomHelp_Click(View view) {
		if (appManager.playSound == 1)
			playSound(appManager.soundId_Tap, mContext);
		
		appManager.showHelp("Choose Subjects", "file:///android_asset/help_create_game.html", false);
	}
	
	/*
	 * Handle CREATE button click.
	 */
	public void btnCreateClick(View view) {
		// The limits are inclusive: both 4 and 20 subjects are accepted.
		if (appManager.NewGame.Categories.size() < 4) {
			appManager.showDialogAlert("Warning", "You must select at least 4 subjects!");
		} else if (appManager.NewGame.Categories.size() > 20) {
			appManager.showDialogAlert("Warning", "You can't have more than 20 subjects!");
		} else {
			if(appManager.isDemoMode == 1) {
				Intent demoIntent = new Intent(this, DemoActivity.class);
				// Step 2 is passed to the demo screen when demo mode is on; otherwise the options
				// screen opens and the selection stays in NewGame.
				demoIntent.putExtra("step", 2);
				startActivity(demoIntent);
			} else {
				Intent optionsIntent = new Intent(this, CreateGameOptionsActivity.class);
				startActivity(optionsIntent);
			}			
		}
	}
	
	/**
	 * Holds no data of its own: count, items and cells all come from the shared app manager lists
	 * on each call.
	 */
	public class CategoriesAdapter extends BaseAdapter {
	    private Context mContext;

	    public CategoriesAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return appManager.ListOfCategories.size();
	    }

	    public Category getItem(int position) {
	        return appManager.ListOfCategories.get(position);
	    }

	    public long getItemId(int position) {
	        // Every item reports the same id, 0.
	        return 0;
	    }

	    // create or reuse a View for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        View v = convertView;
	        
	        // A recycled cell is reused when the grid offers one; a new cell is inflated only when
	        // there is none.
	        if(v == null) {
	        	LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.category_item, null);
	        }
	        
	        Category category = appManager.ListOfCategories.get(position);
	        if(category != null) {
	        	TextView txtName = (TextView)v.findViewById(R.id.categoryName);
	        	// Custom subjects are marked by adding "**" after their name.
	        	if(category.IsCustom == 0)
	        		txtName.setText(category.CategoryName);
	        	else
	        		txtName.setText(category.CategoryName.concat("**"));
	        	
	        	Boolean isPartOf = false;
	        	
	        	// Here a subject counts as selected when its name matches ignoring case, while the
	        	// tap handler compares names with exact case.
	        	for (Category c : appManager.NewGame.Categories) {
	        		if (c.CategoryName.equalsIgnoreCase(category.CategoryName)) {
	        			isPartOf = true;
	        			break;
	        		}
            	}
	        	
	        	if(isPartOf)
	        		v.setBackgroundColor(getResources().getColor(R.color.yellow));
	        	else
	        		v.setBackgroundColor(getResources().getColor(R.color.transparent));
	        }
	 
	        return v;
	    }
	}
}
