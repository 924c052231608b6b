package xyz.valvovik.device;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "xyz.valvovik.device";
  public static final String BUILD_TYPE = "release";
  public static final boolean VALVOVIK_DIAGNOSTICS = false;
}
