package com.aviary.android.feather.plugins.filters.original;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
