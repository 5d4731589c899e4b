/*
 * Static checks on update data that reject bad input by throwing SecurityException instead of
 * returning a status. integer and size accept only JSON integer values and bound them, and
 * publishedAt requires a strict UTC timestamp. identity, downloaded and archive compare manifest
 * fields, a downloaded file's size and hash, and an APK's package, version and signer against
 * UpdateConfig constants and declared values. Callers proceed only if no exception escapes.
 */
package com.ixtevik.taghvimeshift.update;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class UpdateValidation {
  private UpdateValidation() {}

  public static int integer(JSONObject object, String name) {
    Object value = object.opt(name);
    // Only Integer and Long pass, so a Double such as 3.0 or the string "3" is rejected. A missing
    // field gives null and is rejected too.
    if (!(value instanceof Integer || value instanceof Long)) throw new SecurityException("Integer required: " + name);
    long number = ((Number) value).longValue();
    // A Long outside int range, e.g. 2147483648, is rejected here rather than wrapping on the cast
    // below.
    if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) throw new SecurityException("Integer out of range: " + name);
    return (int) number;
  }

  static long size(JSONObject object, String name, long maxSizeBytes) {
    Object value = object.opt(name);
    if (!(value instanceof Integer || value instanceof Long)) throw new SecurityException("Integer size required");
    long size = ((Number) value).longValue();
    // The accepted range is 1 to maxSizeBytes inclusive, so zero and negative sizes fail.
    if (size < 1L || size > maxSizeBytes) throw new SecurityException("Invalid size");
    return size;
  }

  public static void publishedAt(String value) {
    // The regex fixes the shape and the Z suffix but not field ranges. Month 13 or hour 25 pass
    // here and are caught by the non-lenient parse below.
    if (value == null ||
        !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z")) {
      throw new SecurityException("Invalid UTC publication time");
    }
    // SimpleDateFormat only handles millisecond precision, so the fraction is cut or padded to
    // exactly three digits before strict parsing.
    String patternText = value.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
    String parseText = value;
    if (value.contains(".")) {
      int dot = value.indexOf('.');
      String fraction = value.substring(dot + 1, value.length() - 1);
      // For example, ...:05.5Z becomes ...:05.500Z, and ...:05.123456789Z becomes ...:05.123Z.
      parseText = value.substring(0, dot + 1) + (fraction + "000").substring(0, 3) + "Z";
    }
    SimpleDateFormat format = new SimpleDateFormat(patternText, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    java.util.Date parsed = format.parse(parseText, position);
    // A null result means strict parsing failed. The index check also rejects any text left
    // unparsed.
    if (parsed == null || position.getIndex() != parseText.length()) {
      throw new SecurityException("Invalid UTC publication time");
    }
  }

  static void identity(JSONObject root, boolean distributedApk) {
    // Schema version and app slug are always checked, while packageName and releaseChannel are
    // checked only for a distributed APK. optString yields an empty string for absent fields, so
    // they fail the comparison.
    if (integer(root, "schemaVersion") != UpdateConfig.MANIFEST_SCHEMA_VERSION ||
        !UpdateConfig.APP_SLUG.equals(root.optString("appSlug")) ||
        (distributedApk && (!UpdateConfig.PACKAGE_NAME.equals(root.optString("packageName")) ||
            !UpdateConfig.RELEASE_CHANNEL.equals(root.optString("releaseChannel"))))) {
      throw new SecurityException("Invalid manifest identity");
    }
    // A missing publishedAt becomes an empty string, which fails the regex.
    publishedAt(root.optString("publishedAt", ""));
  }

  static void downloaded(long actualBytes, String actualSha, long declaredBytes,
                         String declaredSha, long maxSizeBytes) {
    // The declared size must lie in 1 to maxSizeBytes and equal the actual byte count. The
    // declared hash must pass isSha256 and equal the computed hash exactly, including letter case.
    if (declaredBytes < 1L || declaredBytes > maxSizeBytes ||
        actualBytes != declaredBytes ||
        !SecureUpdateTransport.isSha256(declaredSha) ||
        !declaredSha.equals(actualSha)) {
      throw new SecurityException("Downloaded size/hash mismatch");
    }
  }

  static void archive(String packageName, long versionCode, String signatureSha256,
                      int expectedVersionCode, String expectedSignatureSha256) {
    // Both the signer read from the APK and the expected signer must equal the configured
    // certificate digest. The long versionCode is compared with the int expectation after
    // widening.
    if (!UpdateConfig.PACKAGE_NAME.equals(packageName) ||
        versionCode != expectedVersionCode ||
        !UpdateConfig.APP_SIGNING_CERT_SHA256.equals(signatureSha256) ||
        !UpdateConfig.APP_SIGNING_CERT_SHA256.equals(expectedSignatureSha256)) {
      throw new SecurityException("APK package/version/signer mismatch");
    }
  }
}
