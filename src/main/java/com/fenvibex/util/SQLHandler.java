/*
 * Stores the app's local data in one SQLite file: multiplayer and single-player game setups with
 * their category links, the local user's settings, custom categories and one announcement image.
 * Each public method opens the database through the helper, runs one insert, update, delete or
 * query, and mostly closes it again before returning. Game reads rebuild each game's category list
 * from its link table. Custom categories come from the Category table; the others are matched
 * against the category list held by the AppManager the caller passes in. The private category
 * helpers share the caller's open database and leave it open, so the caller can keep using its
 * cursor or handle.
 */
package com.fenvibex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.networking.AppManager;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper hands back the same open database from every getWritableDatabase call until it
 * is closed. That is why the nested helpers below can reuse the handle their caller already holds.
 */
public class SQLHandler extends SQLiteOpenHelper {

	Context mContext;
	
	/**
	 * Each type string starts with a space so it can follow a column name directly: "Name" +
	 * TEXT_TYPE gives "Name TEXT".
	 */
	private static final String TEXT_TYPE = " TEXT";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String BLOB_TYPE = " BLOB";
	private static final String COMMA_SEP = ",";
	// Database Version
	public static final int DATABASE_VERSION = 1;

	// Database Name
	public static final String DATABASE_NAME = "GameNameDB.db";
	
	/**
	 * Expands to "CREATE TABLE Category (Id INTEGER PRIMARY KEY,CategoryName TEXT,Description
	 * TEXT,IsCustom INTEGER,IsDefault INTEGER )". An INTEGER PRIMARY KEY is SQLite's row id, so an
	 * insert that leaves Id out gets the next id, and insert returns it.
	 */
	private static final String SQL_CREATE_CATEGORY ="CREATE TABLE "+ "Category" + " (" +
			"Id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
			"CategoryName" + TEXT_TYPE + COMMA_SEP+
			"Description" + TEXT_TYPE + COMMA_SEP+
			"IsCustom" +INTEGER_TYPE + COMMA_SEP +
			"IsDefault" +INTEGER_TYPE + 
			" )";

	/**
	 * Game and SinglePlayerGame have identical columns but separate tables, so their Id values are
	 * counted independently. Id 3 in one has no relation to Id 3 in the other.
	 */
	private static final String SQL_CREATE_GAME ="CREATE TABLE "+ "Game" + " (" +
			"Id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
			"Name" + TEXT_TYPE + COMMA_SEP +
			"MinPlayers" +INTEGER_TYPE + COMMA_SEP +
			"MaxPlayers" +INTEGER_TYPE + COMMA_SEP+
			"NumberOfPoints" +INTEGER_TYPE + COMMA_SEP+
			"NumberOfRounds" +INTEGER_TYPE + COMMA_SEP+
			"MaxRoundTime" +INTEGER_TYPE + COMMA_SEP+
			"Language" + TEXT_TYPE + 
			" )";

	private static final String SQL_CREATE_SINGLE_PLAYER_GAME ="CREATE TABLE "+ "SinglePlayerGame" + " (" +
			"Id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
			"Name" + TEXT_TYPE + COMMA_SEP +
			"MinPlayers" +INTEGER_TYPE + COMMA_SEP +
			"MaxPlayers" +INTEGER_TYPE + COMMA_SEP+
			"NumberOfPoints" +INTEGER_TYPE + COMMA_SEP+
			"NumberOfRounds" +INTEGER_TYPE + COMMA_SEP+
			"MaxRoundTime" +INTEGER_TYPE + COMMA_SEP+
			"Language" + TEXT_TYPE + 
			" )";

	/**
	 * The update methods address this table only through row Id 1, while the reads take whatever
	 * row the query returns first.
	 */
	private static final String SQL_CREATE_USER ="CREATE TABLE "+ "User" + " (" +
			"Id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
			"Username" + TEXT_TYPE + COMMA_SEP+
			"Password" + TEXT_TYPE + COMMA_SEP+
			"Email" +TEXT_TYPE + COMMA_SEP +
			"BrowseEngine" +INTEGER_TYPE + COMMA_SEP+
			"AutomaticLogin" + INTEGER_TYPE + COMMA_SEP+
			"PlaySound" + INTEGER_TYPE + COMMA_SEP+
			"UserType" + INTEGER_TYPE + 
			" )";

	/**
	 * Link rows have no key, so the same GameId/CategoryId pair can be stored more than once.
	 * IsCustom decides whether getGameCategories resolves CategoryId against the local Category
	 * table (1) or the AppManager list (any other value).
	 */
	private static final String SQL_CREATE_GAME_CATEGORY ="CREATE TABLE "+ "GameCategories" + " (" +
			"GameId" + INTEGER_TYPE + COMMA_SEP +
			"CategoryId" + INTEGER_TYPE + COMMA_SEP +
			"IsCustom" + INTEGER_TYPE +
			" )";

	/**
	 * GameId here refers to SinglePlayerGame.Id, not Game.Id.
	 */
	private static final String SQL_CREATE_SINGLE_PLAYER_GAME_CATEGORY ="CREATE TABLE "+ "SinglePlayerGameCategories" + " (" +
			"GameId" + INTEGER_TYPE + COMMA_SEP +
			"CategoryId" + INTEGER_TYPE + COMMA_SEP +
			"IsCustom" + INTEGER_TYPE +
			" )";
	
	/**
	 * Holds image bytes as a BLOB. updateAnnouncement only touches the row with Id 1.
	 */
	private static final String SQL_CREATE_ANNOUNCEMENT ="CREATE TABLE "+ "Announcement" + " (" +
			"Id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
			"AnnouncementImg" + BLOB_TYPE + 
			" )";

	 
	/**
	 * The null cursor factory selects the default cursors. The database file is not opened or
	 * created until the first getWritableDatabase call.
	 */
	public SQLHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext= context;
	}
	/**
	 * Runs only when the database file does not exist yet, creating all seven tables in one pass.
	 * Tables added here reach existing installs only through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creating Tables
		db.execSQL(SQL_CREATE_CATEGORY);
		db.execSQL(SQL_CREATE_GAME);
		db.execSQL(SQL_CREATE_SINGLE_PLAYER_GAME);
		db.execSQL(SQL_CREATE_USER);
		db.execSQL(SQL_CREATE_GAME_CATEGORY);
		db.execSQL(SQL_CREATE_SINGLE_PLAYER_GAME_CATEGORY);
		db.execSQL(SQL_CREATE_ANNOUNCEMENT);
	}
	/**
	 * Called when DATABASE_VERSION is raised above the stored version. It ignores oldVersion and
	 * newVersion and always adds the same column to User. SQLite rejects ADD COLUMN for a column
	 * that already exists.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String t = "ALTER TABLE "+"User"+" ADD COLUMN name_of_column_to_be_added INTEGER";

		 db.execSQL(t);
	}  
	
	/**
	 * Note the argument order: the maximum player count comes before the minimum. Writes one Game
	 * row and then one GameCategories row per category, all using the new row's id. An empty list
	 * stores a game with no links.
	 */
	public int insertGame(String name, int maxNumOfPlayers, int minNumOfPlayers, int numOfPoints, int numOfRounds, int maxRoundTime,String language,ArrayList<Category> categories) 
	{ 
		int result= 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("MaxPlayers", maxNumOfPlayers);
		values.put("MinPlayers", minNumOfPlayers);
		values.put("NumberOfPoints", numOfPoints);
		values.put("NumberOfRounds", numOfRounds);
		values.put("MaxRoundTime", maxRoundTime);
		values.put("Language", language);

		
		try{
			 long newRowId;
			 // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
			 // so the catch below does not see that case.
			 newRowId = db.insert("Game",null,values);
			 for (Category category : categories)
			 {
				 ContentValues catValues = new ContentValues(); 
				 // Every link row for this game stores the same row id, for example 12 for all
				 // three categories of the twelfth game.
				 catValues.put("GameId", newRowId);
				 catValues.put("CategoryId", category.Id);
				 catValues.put("IsCustom", category.IsCustom);
				 db.insert("GameCategories",null,catValues);
			 }	 
			  
			  db.close();
		 
			  // The caller receives the new Game id, -1 from a failed insert, or 0 when an
			  // exception skips this line.
			  result=(int)newRowId; 
			}catch (Exception ex){
			}
		  
		return result;
			 
		
	} 
	
	/**
	 * Overwrites all seven game columns for the given id, then replaces the game's links with
	 * exactly the supplied list. It returns true even when no row has that id, because the count
	 * returned by update is not checked.
	 */
	public Boolean updateGame(int gameId,String name, int maxNumOfPlayers, int minNumOfPlayers, int numOfPoints, int numOfRounds, int maxRoundTime,String language,ArrayList<Category> categories) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("MaxPlayers", maxNumOfPlayers);
		values.put("MinPlayers", minNumOfPlayers);
		values.put("NumberOfPoints", numOfPoints);
		values.put("NumberOfRounds", numOfRounds);
		values.put("MaxRoundTime", maxRoundTime);
		values.put("Language", language);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(gameId)};
		
		try{	
			  db.update("Game", values, selection, selectionArgs);
			  // The old links must be removed before the new ones are inserted, or unchanged
			  // categories would end up linked twice. deleteGameCategories gets the same open
			  // handle and does not close it, so db stays usable for the inserts that follow.
			  deleteGameCategories(gameId);
			  
			  for (Category category : categories)
			  {
		         ContentValues categoryVal = new ContentValues();
		         categoryVal.put("GameId", gameId);
				 categoryVal.put("CategoryId", category.Id);
				 categoryVal.put("IsCustom", category.IsCustom);
				 db.insert("GameCategories",null,categoryVal);
			  }
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Removes the links first and then the Game row, both keyed by gameId. It returns true whether
	 * or not a row matched.
	 */
	public Boolean deleteGame(int gameId)
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(gameId)};
		
		try{
			 deleteGameCategories(gameId);
			 db.delete("Game", selection, selectionArgs);
			 db.close();
			 result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}

	/**
	 * Never returns null. When no row has gameId, the caller gets the default-constructed Game, so
	 * check its fields rather than testing for null.
	 */
	public Game getGame(int gameId, AppManager appManager)
	{
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"Id",
				"Name",
				"MaxPlayers",
				"MinPlayers",
				"NumberOfPoints",
				"NumberOfRounds",
				"MaxRoundTime",
				"Language"
			};
		String[] args = {String.valueOf(gameId)};

		cursor = db.query("Game",columns,
				"Id" + "= ?", args,
				null, null, null);

		Game game = new Game();
		if (cursor.moveToFirst()) {
					Game newGame = new Game(); 
					// Cursor indexes follow the order of the columns array: 0 is Id, 2 is
					// MaxPlayers, 3 is MinPlayers and 7 is Language.
					newGame.GameId = cursor.getInt(0);
					newGame.Name = cursor.getString(1);		
					newGame.MaxNumOfPlayers=cursor.getInt(2);
					newGame.MinNumOfPlayers=cursor.getInt(3);
					newGame.NumberOfPoints =cursor.getInt(4);
					newGame.NumberOfRounds=cursor.getInt(5);
					newGame.MaxRoundTime = cursor.getInt(6);
					newGame.Language = cursor.getString(7);
					// The category lookup reuses this open handle and leaves it open, so the
					// cursor can still be read and closed afterwards.
					ArrayList<Category> cats = getGameCategories(cursor.getInt(0),appManager);
					for (Category category : cats)
					{
						newGame.Categories.add(category);
					}

					game =newGame;
			}		

		cursor.close();
		db.close();
		  
		return game;
	}

	
	/**
	 * Returns every Game row in whatever order SQLite yields, since no orderBy is given. It issues
	 * one extra category query per game, and an empty table gives an empty list.
	 */
	public ArrayList<Game> getGames(AppManager appManager)
	{
		ArrayList<Game> games= new ArrayList<>();

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"Id",
				"Name",
				"MaxPlayers",
				"MinPlayers",
				"NumberOfPoints",
				"NumberOfRounds",
				"MaxRoundTime",
				"Language"
			};
		cursor = db.query("Game",columns,
				null, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Game newGame = new Game(); 
				newGame.GameId = cursor.getInt(0);
				newGame.Name = cursor.getString(1);	
				newGame.MaxNumOfPlayers=cursor.getInt(2);
				newGame.MinNumOfPlayers=cursor.getInt(3);
				newGame.NumberOfPoints =cursor.getInt(4);
				newGame.NumberOfRounds=cursor.getInt(5);
				newGame.MaxRoundTime = cursor.getInt(6);
				newGame.Language = cursor.getString(7);
				ArrayList<Category> cats = getGameCategories(cursor.getInt(0),appManager);
				for (Category category : cats)
				{
					newGame.Categories.add(category);
				}
				games.add(newGame);
			} while (cursor.moveToNext());
		}	
		
		cursor.close();
		db.close();
		return games;
	}

	/**
	 * Walks the game's link rows and turns each one into a Category object. A custom link becomes
	 * a new Category built from the Category row with that id. A non-custom link adds every
	 * AppManager entry whose Id matches and whose IsCustom is 0. A link that finds nothing is
	 * dropped silently.
	 */
	private ArrayList<Category> getGameCategories(int gameId, AppManager appManager)
	{
		ArrayList<Category> categories =new ArrayList<>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"GameId",
				"CategoryId",
				"IsCustom"
			};
		String[] args = {String.valueOf(gameId)};

		cursor = db.query("GameCategories",columns,
				"GameId" + "= ?", args,
				null, null, null);

		
					
		
		if (cursor.moveToFirst()) {
			do {
				
				// Column 0 (GameId) is selected but not read. Only CategoryId at index 1 and
				// IsCustom at index 2 are used.
				int categoryId =cursor.getInt(1);
				int isCustom =cursor.getInt(2);
				
				// custom categories are read from the local table, the others from the app's category list
				if(isCustom==1)
				{
					String[] columnsCategory = {
							"Id",
							"CategoryName",
							"Description"
						};
					String[] argsCategory = {String.valueOf(categoryId)};
					
					Cursor cursorCategory = db.query("Category",columnsCategory,
							"Id" + "= ?", argsCategory,
							null, null, null);
					if (cursorCategory.moveToFirst()) {
						
						int cId = cursorCategory.getInt(0);
						String name =cursorCategory.getString(1);
						String desc =cursorCategory.getString(2);
						// The link row already says the category is custom, so the flags are set
						// here instead of read. The constructor takes isDefault before isCustom,
						// giving Category(cId, name, desc, 0, 1).
						int isCust = 1;
						int isDef =0;
						
						
							Category cat = new Category(cId,name,desc,isDef,isCust);
							categories.add(cat);	
						
					}
					cursorCategory.close();
					
				}
				else
				{
					// Example: for link (5, 7, 0), the loop scans the list for Id 7 with IsCustom
					// 0. If two such entries exist, both are added.
					for(Category cat : appManager.ListOfCategories)
					{
						if(cat.Id==categoryId && cat.IsCustom==0)
						{
							categories.add(cat);
						}
					}
				}
				
			} while (cursor.moveToNext());
		}	

		// The database is left open on purpose, because getGame and getGames still hold a cursor
		// on it.
		cursor.close();
		
		
		return categories;
	}
	
	/**
	 * Deletes every link row for gameId and leaves the database open for the calling method. It
	 * returns true whether zero or many rows were removed.
	 */
	private Boolean deleteGameCategories(int gameId)
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "GameId"+" = ?";
	    selectionArgs=new String[] {String.valueOf(gameId)};
		
		try{
			 db.delete("GameCategories", selection, selectionArgs);
			 result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Same steps and return values as insertGame, but it writes to SinglePlayerGame and
	 * SinglePlayerGameCategories, so the returned id belongs to the single-player id sequence.
	 */
	public int insertSinglePlayerGame(String name, int maxNumOfPlayers, int minNumOfPlayers, int numOfPoints, int numOfRounds, int maxRoundTime,String language,ArrayList<Category> categories) 
	{ 
		int result= 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("MaxPlayers", maxNumOfPlayers);
		values.put("MinPlayers", minNumOfPlayers);
		values.put("NumberOfPoints", numOfPoints);
		values.put("NumberOfRounds", numOfRounds);
		values.put("MaxRoundTime", maxRoundTime);
		values.put("Language", language);

		
		try{
			 long newRowId;
			 newRowId = db.insert("SinglePlayerGame",null,values);
			 for (Category category : categories)
			 {
				 ContentValues catValues = new ContentValues(); 
				 catValues.put("GameId", newRowId);
				 catValues.put("CategoryId", category.Id);
				 catValues.put("IsCustom", category.IsCustom);
				 db.insert("SinglePlayerGameCategories",null,catValues);
			 }	 
			  
			  db.close();
		 
			  result=(int)newRowId; 
			}catch (Exception ex){
			}
		  
		return result;
			 
		
	} 
	
	/**
	 * Mirrors updateGame on the single-player tables. The old links are cleared through the shared
	 * open handle before the new list is inserted.
	 */
	public Boolean updateSinglePlayerGame(int gameId,String name, int maxNumOfPlayers, int minNumOfPlayers, int numOfPoints, int numOfRounds, int maxRoundTime,String language,ArrayList<Category> categories) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("MaxPlayers", maxNumOfPlayers);
		values.put("MinPlayers", minNumOfPlayers);
		values.put("NumberOfPoints", numOfPoints);
		values.put("NumberOfRounds", numOfRounds);
		values.put("MaxRoundTime", maxRoundTime);
		values.put("Language", language);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(gameId)};
		
		try{	
			  db.update("SinglePlayerGame", values, selection, selectionArgs);
			  deleteSinglePlayerGameCategories(gameId);
			  for (Category category : categories)
			  {
		         ContentValues categoryVal = new ContentValues();
		         categoryVal.put("GameId", gameId);
				 categoryVal.put("CategoryId", category.Id);
				 categoryVal.put("IsCustom", category.IsCustom);
				 db.insert("SinglePlayerGameCategories",null,categoryVal);
			  }
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Removes the single-player links before the game row, both keyed by gameId.
	 */
	public Boolean deleteSinglePlayerGame(int gameId)
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(gameId)};
		
		try{
			 deleteSinglePlayerGameCategories(gameId);
			 db.delete("SinglePlayerGame", selection, selectionArgs);
			 db.close();
			 result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}

	/**
	 * As in getGame, a missing id yields the default-constructed Game rather than null.
	 */
	public Game getSinglePlayerGame(int gameId, AppManager appManager)
	{
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"Id",
				"Name",
				"MaxPlayers",
				"MinPlayers",
				"NumberOfPoints",
				"NumberOfRounds",
				"MaxRoundTime",
				"Language"
			};
		String[] args = {String.valueOf(gameId)};

		cursor = db.query("SinglePlayerGame",columns,
				"Id" + "= ?", args,
				null, null, null);

		Game game = new Game();
		if (cursor.moveToFirst()) {
					Game newGame = new Game(); 
					newGame.GameId = cursor.getInt(0);
					newGame.Name = cursor.getString(1);		
					newGame.MaxNumOfPlayers=cursor.getInt(2);
					newGame.MinNumOfPlayers=cursor.getInt(3);
					newGame.NumberOfPoints =cursor.getInt(4);
					newGame.NumberOfRounds=cursor.getInt(5);
					newGame.MaxRoundTime = cursor.getInt(6);
					newGame.Language = cursor.getString(7);
					ArrayList<Category> cats = getSinglePlayerGameCategories(cursor.getInt(0), appManager);
					for (Category category : cats)
					{
						newGame.Categories.add(category);
					}

					game =newGame;
			}		

		cursor.close();
		db.close();
		  
		return game;
	}

	/**
	 * This overload takes no id and returns every SinglePlayerGame row, each with its categories
	 * resolved.
	 */
	public ArrayList<Game> getSinglePlayerGame(AppManager appManager)
	{
		ArrayList<Game> games= new ArrayList<>();

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"Id",
				"Name",
				"MaxPlayers",
				"MinPlayers",
				"NumberOfPoints",
				"NumberOfRounds",
				"MaxRoundTime",
				"Language"
			};
		cursor = db.query("SinglePlayerGame",columns,
				null, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Game newGame = new Game(); 
				newGame.GameId = cursor.getInt(0);
				newGame.Name = cursor.getString(1);	
				newGame.MaxNumOfPlayers=cursor.getInt(2);
				newGame.MinNumOfPlayers=cursor.getInt(3);
				newGame.NumberOfPoints =cursor.getInt(4);
				newGame.NumberOfRounds=cursor.getInt(5);
				newGame.MaxRoundTime = cursor.getInt(6);
				newGame.Language = cursor.getString(7);
				ArrayList<Category> cats = getSinglePlayerGameCategories(cursor.getInt(0),appManager);
				for (Category category : cats)
				{
					newGame.Categories.add(category);
				}
				games.add(newGame);
			} while (cursor.moveToNext());
		}	
		
		db.close();
		return games;
	}

	/**
	 * Resolves links only against the AppManager list. The stored IsCustom column is fetched but
	 * not read, so a link can only yield a list entry whose IsCustom is 0.
	 */
	private ArrayList<Category> getSinglePlayerGameCategories(int gameId, AppManager appManager)
	{
		ArrayList<Category> categories =new ArrayList<>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"GameId",
				"CategoryId",
				"IsCustom"
			};
		String[] args = {String.valueOf(gameId)};

		cursor = db.query("SinglePlayerGameCategories",columns,
				"GameId" + "= ?", args,
				null, null, null);

					
		if (cursor.moveToFirst()) {
			do {
				
				int categoryId =cursor.getInt(1);
				
				// Example: link CategoryId 4 adds each list entry with Id 4 and IsCustom 0. If
				// none exists, that link contributes nothing.
				for(Category cat : appManager.ListOfCategories)
				{
					if(cat.Id==categoryId && cat.IsCustom==0)
					{
						categories.add(cat);
					}
				}
			
				
			} while (cursor.moveToNext());
		}	
		
		return categories;
	}
	
	/**
	 * Deletes the single-player link rows for gameId and leaves the handle open for the caller's
	 * following inserts.
	 */
	private Boolean deleteSinglePlayerGameCategories(int gameId)
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "GameId"+" = ?";
	    selectionArgs=new String[] {String.valueOf(gameId)};
		
		try{
			 db.delete("SinglePlayerGameCategories", selection, selectionArgs);
			 result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}

	/**
	 * Each call adds a new User row with the next row id. The first row in an empty table gets Id
	 * 1, which is the row the update methods address.
	 */
	public Boolean insertPlayer(String username, String pass, String mail, int browseEngine, int automaticLogin,int playSound,int userType) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Username", username);
		values.put("Password", pass);
		values.put("Email", mail);
		values.put("BrowseEngine", browseEngine);
		values.put("AutomaticLogin", automaticLogin);
		values.put("PlaySound", playSound);
		values.put("UserType", userType);

		try{
			 // A failed insert returns -1 instead of throwing, so true here means no exception
			 // occurred, not that a row was stored.
			 db.insert("User",null,values);
			  
			  db.close();
			  	
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	// the local user is always the row with Id 1
	public Boolean updatePlayer(String username, String pass, String mail, int browseEngine, int automaticLogin,int playSound,int userType) 
	{
		// Overwrites all seven settings in row 1 at once. If row 1 does not exist, nothing changes
		// and true is still returned.
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Username", username);
		values.put("Password", pass);
		values.put("Email", mail);
		values.put("BrowseEngine", browseEngine);
		values.put("AutomaticLogin", automaticLogin);
		values.put("PlaySound", playSound);
		values.put("UserType", userType);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(1)};
		
		try{	
			  db.update("User", values, selection, selectionArgs);
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}

	/**
	 * Changes only Email in row 1 and leaves the other settings as they are.
	 */
	public Boolean updatePlayerEmail(String mail) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Email", mail);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(1)};
		
		try{	
			  db.update("User", values, selection, selectionArgs);
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Changes only Password in row 1.
	 */
	public Boolean updatePlayerPassword(String pass) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Password", pass);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(1)};
		
		try{	
			  db.update("User", values, selection, selectionArgs);
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Changes only UserType in row 1.
	 */
	public Boolean updatePlayerType(int userType) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("UserType", userType);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(1)};
		
		try{	
			  db.update("User", values, selection, selectionArgs);
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Deletes by the given id. Without AUTOINCREMENT, SQLite gives the next insert the largest
	 * remaining id plus one, or 1 when the table is empty, so deleting the only row lets a new
	 * insertPlayer become row 1 again.
	 */
	public Boolean deletePlayer(int playerId)
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(playerId)};
		
		try{
			 db.delete("User", selection, selectionArgs);
			 db.close();
			 result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Reads the first row the query returns, with no filter. It returns null when User is empty.
	 */
	public Player getPlayer()
	{
		Player player=null;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"Username",
				"Password",
				"Email",
				"BrowseEngine",
				"AutomaticLogin",
				"PlaySound",
				"UserType"
			};
		cursor = db.query("User",columns,
				null, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			// PlaySound (index 5) is selected but not passed here. The constructor's last argument
			// is the literal 0, and UserType from index 6 is assigned separately afterwards.
			player = new Player(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getInt(3), cursor.getInt(4), 0);
			player.UserType=cursor.getInt(6);
			
			db.close();
			
		}	
		return player;
	}
	
	/**
	 * Returns the PlaySound value of the first User row, or 0 when the table has no rows.
	 */
	public int getPlayerSound()
	{
		int sound=0;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"Username",
				"Password",
				"Email",
				"BrowseEngine",
				"AutomaticLogin",
				"PlaySound"
			};
		cursor = db.query("User",columns,
				null, null,
				null, null, null);
		if (cursor.moveToFirst()) {		
			// Index 5 is PlaySound because this columns array lists it sixth.
			sound=cursor.getInt(5);
			db.close();
			
		}	
		return sound;
	}
	
	/**
	 * Returns the new Category id, -1 if insert fails, or 0 on an exception. That id is what
	 * GameCategories rows with IsCustom 1 point to.
	 */
	public int insertCategory(String categoryName, String description, int isCustom, int isDefault) 
	{
		int result= 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("CategoryName", categoryName);
		values.put("Description", description);
		values.put("IsCustom", isCustom);
		values.put("IsDefault", isDefault);
		
		try{
			  long newRowId = db.insert("Category",null,values);
			  
			  db.close();
			  
			  result=(int)newRowId; 
			}catch (Exception ex){
			}
		  
		return result;
			 
		
	} 
	
	/**
	 * Only the name and description change. IsCustom and IsDefault keep their stored values.
	 */
	public Boolean updateCategory(int categoryId,String categoryName,String description) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("CategoryName", categoryName);
		values.put("Description", description);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(categoryId)};
		
		try{	
			  db.update("Category", values, selection, selectionArgs);
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Only the Category row is removed. Link rows that still point to it then find no row in
	 * getGameCategories and drop out of the game's category list.
	 */
	public Boolean deleteCategory(int catId)
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(catId)};
		
		try{
			 db.delete("Category", selection, selectionArgs);
			 db.close();
			 result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Returns every stored category with all five columns, or an empty list when the table is
	 * empty.
	 */
	public ArrayList<Category> getCategories()
	{
		ArrayList<Category> result = new ArrayList<>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columnsCategory = {
				"Id",
				"CategoryName",
				"Description",
				"IsCustom",
				"IsDefault"
			};
		cursor = db.query("Category",columnsCategory,
				null, null,
				null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
						
				int cId = cursor.getInt(0);
				String name =cursor.getString(1);
				String desc =cursor.getString(2);
				int isCustom =cursor.getInt(3);
				int isDefault=cursor.getInt(4);
				
				// The constructor takes isDefault before isCustom, which is the reverse of their
				// column order (IsCustom is 3, IsDefault is 4).
				Category cat = new Category(cId,name,desc,isDefault,isCustom);
				result.add(cat);
				
			} while (cursor.moveToNext());
		}	
		
		db.close();

		return result;
	}
	
	/**
	 * Adds a new row on each call. Only the row with Id 1 can later be changed by
	 * updateAnnouncement.
	 */
	public Boolean insertAnnouncement(byte[] img) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("AnnouncementImg", img);

		try{
			 db.insert("Announcement",null,values);
			  
			  db.close();
			  	
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Replaces the image in row 1 only. Before any insert there is no such row, so nothing is
	 * written, yet true is returned.
	 */
	public Boolean updateAnnouncement(byte[] img) 
	{
		Boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("AnnouncementImg", img);
		
		String selection="";
		String[] selectionArgs = null;
		
 	    selection = "Id"+" = ?";
	    selectionArgs=new String[] {String.valueOf(1)};
		
		try{	
			  db.update("Announcement", values, selection, selectionArgs);
			  
			  db.close();
			  result=true; 
			}catch (Exception ex){
				result=false;	
			}
		  
		return result;
	}
	
	/**
	 * Decodes the blob of the first Announcement row into a Bitmap. It returns null when the table
	 * is empty or the blob is null, and BitmapFactory also returns null for bytes it cannot
	 * decode.
	 */
	public Bitmap getAnnouncement()
	{
		byte[] img=null;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String[] columns = {
				"AnnouncementImg"
			};
		cursor = db.query("Announcement",columns,
				null, null,
				null, null, null);
		if (cursor.moveToFirst()) {		
			img=cursor.getBlob(0);
			
		}	
		
		db.close();
		
		Bitmap bmp = null;
		
		// decodeByteArray is only reached with real bytes, and decodes the whole array from offset
		// 0.
		if(img != null)
		
		bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
       
		return bmp;
	}
}
