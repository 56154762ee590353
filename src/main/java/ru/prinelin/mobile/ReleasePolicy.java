/*
 * Checks an update description when it is constructed and throws IllegalArgumentException for any
 * bad field. Accepted instances are immutable. isNewer then decides whether the update applies to
 * the installed build and the device.
 */
package ru.prinelin.mobile;

import java.net.URI;
import java.util.Locale;

public final class ReleasePolicy {
  /**
   * 64 MiB.
   */
  public static final long MAX_BYTES = 64L * 1024 * 1024;
  public final long code; public final String version; public final String url;
  public final String sha256; public final long bytes; public final int minSdk;
  public final String notes;

  public ReleasePolicy(long code, String version, String url, String sha256, long bytes,
      int minSdk, String notes) {
    // The code must fit in an int, and the version must be exactly three dot-separated numbers.
    if (code < 1 || code > Integer.MAX_VALUE || version == null ||
        !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
      throw new IllegalArgumentException("Invalid version");
    // URI.create throws IllegalArgumentException on a malformed URL, which is the same exception
    // type as the checks below.
    URI parsed = URI.create(url);
    // The path is derived from the version: 1.4.12 requires /static/downloads/PrineLin-1.4.12.apk
    // on that host over https, default port only.
    if (!"https".equals(parsed.getScheme()) || !"updates.example".equals(parsed.getHost()) ||
        (parsed.getPort() != -1 && parsed.getPort() != 443) ||
        parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getFragment() != null ||
        !("/static/downloads/PrineLin-" + version + ".apk").equals(parsed.getRawPath()))
      throw new IllegalArgumentException("Invalid update URL");
    // The hash must be 64 hex characters, the size must be from 1 byte to MAX_BYTES, and minSdk
    // must be from 29 to 100.
    if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}") || bytes < 1 || bytes > MAX_BYTES ||
        minSdk < 29 || minSdk > 100)
      throw new IllegalArgumentException("Invalid update bounds");
    this.code = code; this.version = version; this.url = url;
    this.sha256 = sha256.toLowerCase(Locale.ROOT); this.bytes = bytes;
    // Notes are cut to 600 characters, and null becomes "".
    this.minSdk = minSdk; this.notes = notes == null ? "" : notes.substring(0, Math.min(notes.length(), 600));
  }

  public boolean isNewer(long installedCode, int deviceSdk) {
    // Example: code 12 against installed 11 on SDK 30 with minSdk 29 returns true; an equal code
    // returns false.
    return code > installedCode && deviceSdk >= minSdk;
  }
}
