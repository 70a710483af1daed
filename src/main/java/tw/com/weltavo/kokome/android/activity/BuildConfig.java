package tw.com.weltavo.kokome.android.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
