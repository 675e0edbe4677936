package alverel.agyei.liz.meyadeliveryapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.meyadeliveryapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meyalive";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "3.4";
}
