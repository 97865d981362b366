/*
 * Backs up and restores the app's database file through the Android backup framework. It registers
 * one file helper and holds a shared lock during each backup and restore pass.
 */
package com.fenvibex.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import com.fenvibex.networking.AppManager;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
	    // FileBackupHelper resolves names against the app's files directory, so the ../databases
	    // prefix reaches the sibling databases directory.
	    FileBackupHelper db = new FileBackupHelper(this,
	                 "../databases/GameNameDB.db");
	    addHelper("db", db);
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
	        ParcelFileDescriptor newState) throws IOException {
	    // Holding AppManager.sDataLock keeps any code that locks the same object from writing the
	    // database while its file is being copied out or replaced.
	    synchronized (AppManager.sDataLock) {
	        super.onBackup(oldState, data, newState);
	    }
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
	        ParcelFileDescriptor newState) throws IOException {
	    synchronized (AppManager.sDataLock) {
	        super.onRestore(data, appVersionCode, newState);
	    }
	}

}
