package online.rendatra.hub;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "online.rendatra.hub";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.62";
  public static final int VERSION_CODE = 96;
}
