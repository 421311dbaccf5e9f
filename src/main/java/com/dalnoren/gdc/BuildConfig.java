package com.dalnoren.gdc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
