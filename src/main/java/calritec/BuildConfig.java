package calritec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.abb.calritec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "abbWorld";
  public static final int VERSION_CODE = 179;
  public static final String VERSION_NAME = "3.0.6";
  // Fields from build type: release
  // Fields from product flavor: abbWorld
  public static final String FLAVOR_brand = "abb";
  public static final String FLAVOR_region = "world";
  public static final String GIT_HASH = "9d0f146b31ca33f8f3ff41eb29d0fddede3d8ae5";
  public static final String GIT_HASH_SHORT = "9d0f146";
}
