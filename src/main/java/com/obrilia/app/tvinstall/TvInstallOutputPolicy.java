package com.obrilia.app.tvinstall;

final class TvInstallOutputPolicy {
  private TvInstallOutputPolicy() {}

  /** Succeeds only when the last non-blank output line is exactly "Success". */
  static boolean isSuccessful(String output) {
    if (output == null) return false;
    // Limit -1 keeps trailing empty lines. The backward scan skips them and any stray spaces, so
    // "Success\n" passes.
    String[] lines = output.split("\\r?\\n", -1);
    for (int index = lines.length - 1; index >= 0; index--) {
      String line = lines[index].trim();
      if (!line.isEmpty()) return "Success".equals(line);
    }
    return false;
  }
}
