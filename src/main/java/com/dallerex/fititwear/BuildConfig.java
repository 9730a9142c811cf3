package com.dallerex.fititwear;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
