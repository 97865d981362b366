/*
 * Application subclass that keeps a game, a player and an IAppManager in public fields; its
 * onCreate only calls the superclass.
 */
package com.fenvibex.util;

import android.app.Application;

import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.networking.IAppManager;

public class GlobalApp extends Application{
	public Game newGame;
	public Player player;
	public IAppManager iAppManager;
	@Override
	public void onCreate() {
	    super.onCreate();
	}
}
