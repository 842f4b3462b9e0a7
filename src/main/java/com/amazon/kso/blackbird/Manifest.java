package com.amazon.kso.blackbird;

public final class Manifest {
  /**
   * Permission names as plain strings. Each value only has effect if it matches, character for
   * character, the permission declared or requested in the app manifest.
   */
  public static final class permission {
    /**
     * Permission to get information from and authorize with the Amazon Account
     * registered to the device.
     */
    public static final String AUTH_SDK = "com.amazon.identity.auth.device.perm.AUTH_SDK";

    /**
     * Permission used for CLP webview.
     */
    public static final String LAUNCH_CLP_WEBVIEW = "com.amazon.kso.blackbird.webview.LAUNCH_CLP_WEBVIEW";

    public static final String SDK_ACCESS = "com.amazon.avod.SDK_ACCESS";

    public static final String BUELLER_CONTENT_PROVIDER_ACCESS = "com.amazon.avod.BUELLER_CONTENT_PROVIDER_ACCESS";

    /**
     * Permission used to receive notifications about amazon account changes.
     */
    public static final String changed = "com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";
  }
}
