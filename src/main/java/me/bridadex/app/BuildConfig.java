package me.bridadex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "me.bridadex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 159;
  public static final String VERSION_NAME = "0.9.3+dae9b73";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("true");
  public static final String BRIDADEX_BUILD_COMMIT = "dae9b733a659357310283ea3df855d646a25c972";
  public static final String BRIDADEX_BUILD_DIRTY = "true";
  public static final String TENANT_HOST = "tenant.example";
  public static final String TENANT_ORIGIN = "https://tenant.example";
}
