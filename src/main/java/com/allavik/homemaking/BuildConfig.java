package com.allavik.homemaking;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
