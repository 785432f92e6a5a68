package site.torvavio.app;

/**
 * Constantes espelhadas do BuildConfig gerado pelo Gradle.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "site.torvavio.app";
    public static final String VERSION_NAME = "1.2.49";
    public static final int VERSION_CODE = 62;
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
