package com.fenvibex.play;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
