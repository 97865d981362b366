/*
 * Application subclass that exposes one static AppManager slot, tempAppManager, shared across the
 * process.
 */
package com.fenvibex.util;

import android.app.Application;

import com.fenvibex.networking.AppManager;

public class FenviBexAppDelegate extends Application {
  public static AppManager tempAppManager;
}
