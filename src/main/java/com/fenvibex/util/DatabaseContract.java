/*
 * Names the SQLite tables and columns used by the app's local database, one nested holder class
 * per table, so that queries and schema code share the same strings. Each holder implements
 * BaseColumns, which adds the standard _ID and _COUNT names alongside the table's own Id column.
 */
package com.fenvibex.util;

import android.provider.BaseColumns;

public class DatabaseContract {

	/**
	 * Holds only constants, so nothing needs to be set up when an instance is created.
	 */
	public DatabaseContract() {}
	
	/**
	 * Game and SinglePlayerGame use identical column names, so code written against one table's
	 * columns reads the other unchanged apart from the table name.
	 */
	public static abstract class Game implements BaseColumns{
		public static final String TABLE_NAME = "Game";
		public static final String COLUMN_ID = "Id";
		public static final String COLUMN_NAME = "Name";
		public static final String COLUMN_MAX_ROUND_TIME = "MaxRoundTime";
		public static final String COLUMN_NUMBER_OF_ROUNDS = "NumberOfRounds";
		public static final String COLUMN_NUMBER_OF_POINTS = "NumberOfPoints";
		public static final String COLUMN_MAX_PLAYERS = "MaxPlayers";
		public static final String COLUMN_MIN_PLAYERS = "MinPlayers";
		public static final String COLUMN_LANGUAGE = "Language";
	}
	
	public static abstract class SinglePlayerGame implements BaseColumns{
		public static final String TABLE_NAME = "SinglePlayerGame";
		public static final String COLUMN_ID = "Id";
		public static final String COLUMN_NAME = "Name";
		public static final String COLUMN_MAX_ROUND_TIME = "MaxRoundTime";
		public static final String COLUMN_NUMBER_OF_ROUNDS = "NumberOfRounds";
		public static final String COLUMN_NUMBER_OF_POINTS = "NumberOfPoints";
		public static final String COLUMN_MAX_PLAYERS = "MaxPlayers";
		public static final String COLUMN_MIN_PLAYERS = "MinPlayers";
		public static final String COLUMN_LANGUAGE = "Language";
	}
	
	/**
	 * Link table in which each row pairs a game id with a category id, plus a flag for custom
	 * categories.
	 */
	public static abstract class GameCategories implements BaseColumns {
        public static final String TABLE_NAME = "GameCategories";
        public static final String COLUMN_GAME_ID = "GameId";
        public static final String COLUMN_CATEGORY_ID = "CategoryId";
        public static final String COLUMN_IS_CUSTOM = "IsCustom";
    }
	
	/**
	 * The same three-column layout as GameCategories, kept in a separate table for single-player
	 * games.
	 */
	public static abstract class SinglePlayerGameCategories implements BaseColumns {
        public static final String TABLE_NAME = "SinglePlayerGameCategories";
        public static final String COLUMN_GAME_ID = "GameId";
        public static final String COLUMN_CATEGORY_ID = "CategoryId";
        public static final String COLUMN_IS_CUSTOM = "IsCustom";
    }
	
	/**
	 * Category rows carry a default flag and a custom flag, matching the IsCustom column of the
	 * two link tables.
	 */
	public static abstract class Category implements BaseColumns {
        public static final String TABLE_NAME = "Category";
        public static final String COLUMN_ID = "Id";
        public static final String COLUMN_CATEGORY_NAME = "CategoryName";
        public static final String COLUMN_DESCRIPTION = "Description";
        public static final String COLUMN_IS_DEFAULT = "IsDefault";
        public static final String COLUMN_IS_CUSTOM = "IsCustom";
    }
	
	/**
	 * Holds announcement rows keyed by Id together with an image column.
	 */
	public static abstract class Announcement implements BaseColumns {
        public static final String TABLE_NAME = "Announcement";
        public static final String COLUMN_ANNOUNCEMENT_ID = "Id";
        public static final String COLUMN_ANNOUNCEMENT_IMG = "AnnouncementImg";
    }
	
	/**
	 * Stores a user's login fields next to per-user preferences such as automatic login, sound and
	 * browse engine.
	 */
	public static abstract class User implements BaseColumns {
        public static final String TABLE_NAME = "User";
        public static final String COLUMN_ID = "Id";
        public static final String COLUMN_USERNAME = "Username";
        public static final String COLUMN_PASSWORD = "Password";
        public static final String COLUMN_EMAIL = "Email";
        public static final String COLUMN_USER_TYPE = "UserType";
        public static final String COLUMN_AUTOMATIC_LOGIN = "AutomaticLogin";
        public static final String COLUMN_PLAY_SOUND = "PlaySound";
        public static final String COLUMN_BROWSE_ENGINE = "BrowseEngine";
    }
}
