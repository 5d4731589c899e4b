/*
 * Holds fixed settings for the update subsystem: the server host and URLs, size caps, timeouts,
 * and the pinned manifest-signing key. `SecureUpdateTransport` reads the schema, algorithm,
 * encoding and key values to validate signature envelopes, and uses the caps and timeouts on every
 * fetch.
 */
package com.ixtevik.taghvimeshift.update;

public final class UpdateConfig {
    public static final String UPDATE_HOST = "update.appvendor.example";
    public static final String DOWNLOAD_HOST = "downloads.appvendor.example";
    public static final String APP_SLUG = "shift-calendar";
    public static final String RELEASE_CHANNEL = "stable";
    public static final String PACKAGE_NAME = "com.ixtevik.taghvimeshift";
    public static final int MANIFEST_SCHEMA_VERSION = 1;
    public static final String MANIFEST_SIGNATURE_ALGORITHM = "SHA256withRSA";
    public static final String MANIFEST_SIGNATURE_ENCODING = "base64";

    /**
     * Every URL here is built from `UPDATE_HOST` and `APP_SLUG`, so changing either moves all of
     * them. `getHttps` rejects any host other than `UPDATE_HOST`, so these URLs must keep that
     * host.
     */
    public static final String APP_MANIFEST_URL = "https://" + UPDATE_HOST
            + "/v1/apps/" + APP_SLUG + "/app/manifest.json";
    public static final String APP_MANIFEST_SIGNATURE_URL = "https://" + UPDATE_HOST
            + "/v1/apps/" + APP_SLUG + "/app/manifest.sig";
    public static final String CALENDAR_MANIFEST_URL = "https://" + UPDATE_HOST
            + "/v1/apps/" + APP_SLUG + "/calendar/manifest.json";
    public static final String CALENDAR_MANIFEST_SIGNATURE_URL = "https://" + UPDATE_HOST
            + "/v1/apps/" + APP_SLUG + "/calendar/manifest.sig";
    public static final String PUBLIC_KEY_URL = "https://" + UPDATE_HOST
            + "/v1/keys/manifest-rsa-3072-2026-10.pem";

    /**
     * In bytes these are 65536 for manifests and 4096 for envelopes, 256 MiB for APKs, 16 MiB for
     * compressed calendar data, and 64 MiB for decompressed calendar JSON. The caps passed to
     * `readLimited` or `gunzipLimited` are int, because those methods take an int limit.
     */
    public static final int MAX_MANIFEST_BYTES = 64 * 1024;
    public static final int MAX_SIGNATURE_BYTES = 4 * 1024;
    public static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    public static final long MAX_CALENDAR_GZIP_BYTES = 16L * 1024L * 1024L;
    public static final int MAX_CALENDAR_JSON_BYTES = 64 * 1024 * 1024;
    /**
     * In milliseconds: 15 s to connect, 30 s of read inactivity for manifests, and 120 s for large
     * payloads.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int META_READ_TIMEOUT_MS = 30000;
    public static final int PAYLOAD_READ_TIMEOUT_MS = 120000;

    /**
     * The envelope's `keyId` must equal this value, and `pinnedPublicKey` accepts no other.
     */
    public static final String MANIFEST_KEY_ID = "137d3e4972b6401f";
    /**
     * It is in the same 64-character lowercase hex form that `isSha256` accepts.
     */
    public static final String APP_SIGNING_CERT_SHA256 = "5e24b4794a5c4b2fcc3a1f688706c779c64ec09b52a06d7b717cd7908c644104";
    /**
     * This is an X.509 SubjectPublicKeyInfo encoding in Base64, decoded by `KeyFactory` as an RSA
     * key.
     */
    public static final String MANIFEST_PUBLIC_KEY_BASE64 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAppfYTcxyrP3VXv/y7l1SxqDprKheNq1s9vZHL3CxhAzG7aU3kp70q2MYoRSjY6hqxN6eRIqVXPiBXRJcVdmIHMQmYhZg092K/PdNtULV5YX1NEaNxi7Mo84qGTsRKwhQxO9Mn7Fr/9q4e0Wk7KrD+s6FIN9xuiadduTLoAkSbIwNHJ2PYtdp0uauscExjqzTH+CpauJORmZONrlgb4yIVoMTQOBKHUnSYrEJLMIKqwr/uqj7Ch/D0F0I0cvpLqyyqbFTYXsE95CsdshYhwRaEBXuEUjHsXRGGKClHOg7qi5jAgYWX2XhDz6iGfLcke6/RdrS24Xc77B4sm4LUybuv/B+/554d3wXxGYx08ghmdn6osGxUoiHiGi2jDEUzKy6YsQgBtNn4JxdjBHML2hEYQ87pco21cIVrDdQgvJBOuJYxZLlTzmtOf7AzC96LPoVdveG3h1ylGZB5YppY8jEzjilZ+Zb24D57fNBR2NtQyp2HOOSd/pTcRp5z/izYzjZAgMBAAE=";

    private UpdateConfig() {}
}
