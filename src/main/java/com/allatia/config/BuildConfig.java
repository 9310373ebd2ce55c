package com.allatia.config;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
