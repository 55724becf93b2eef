package net.selvevio.android.pos.us;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
