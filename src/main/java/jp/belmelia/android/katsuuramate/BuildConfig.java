package jp.belmelia.android.katsuuramate;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.belmelia.android.katsuuramate";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 21101101;
    public static final String VERSION_NAME = "1.5.0";
    public static final boolean DEBUG = false;
}
