package com.vellafen.DoodleFit2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
