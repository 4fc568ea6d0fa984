package com.lordatro.coveragetester;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
