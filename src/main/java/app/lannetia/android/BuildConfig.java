package app.lannetia.android;

/**
 * Derleme yapılandırması değerleri.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "app.lannetia.android";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.3.6";
    public static final int VERSION_CODE = 17;

    /** Açılış URL'i. */
    public static final String START_URL = "https://home.example/";

    /** Ana domain. */
    public static final String HOME_DOMAIN = "home.example";

    /** true ise uygulama kilitli görev (kiosk) moduyla başlar. */
    public static final boolean LOCK_TASK = false;

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
