package fold.app;

/** Compile-time build configuration. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.hondogarage.roadbook";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "roadbook";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  public static final String CATALOG_URL = "https://catalog.example/packs/catalog.json";
  public static final boolean ROADBOOK = true;
}
