/*
 * Treats a device as a television when its comma-separated type list contains "tv", or when its
 * feature list contains the leanback or television feature; both checks ignore case and
 * surrounding whitespace.
 */
package com.obrilia.app.tvinstall;

import java.util.Locale;

public final class TvDeviceKindPolicy {
  private static final String LEANBACK = "feature:android.software.leanback";
  private static final String TELEVISION = "feature:android.hardware.type.television";

  private TvDeviceKindPolicy() {}

  public static boolean isTelevision(String deviceType, String variantFeatures) {
    if (deviceType != null) {
      String[] deviceTypes = deviceType.split(",");
      for (String type : deviceTypes) {
        if ("tv".equals(type.trim().toLowerCase(Locale.US))) {
          return true;
        }
      }
    }
    if (variantFeatures != null) {
      // Splits on LF or CRLF. A null value for either argument just skips that check.
      String[] features = variantFeatures.split("\\r?\\n");
      for (String feature : features) {
        feature = feature.trim().toLowerCase(Locale.US);
        if (LEANBACK.equals(feature) || TELEVISION.equals(feature)) {
          return true;
        }
      }
    }
    return false;
  }
}
