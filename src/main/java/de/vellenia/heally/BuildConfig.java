package de.vellenia.heally;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
