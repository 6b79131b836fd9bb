package com.syrorio.rewinder;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
