/*
 * Fetches and checks update data over HTTPS. `getVerifiedManifest` downloads a manifest and a
 * detached signature envelope from `UPDATE_HOST` under size caps. `verifyRawManifestWithKey`
 * checks the envelope fields and an RSA signature over the raw manifest bytes before any manifest
 * JSON is parsed. `downloadToFile` streams a payload to disk while hashing it and enforcing a byte
 * cap. `gunzipLimited` and `readLimited` cap how much is decompressed or held in memory. Every
 * connection goes through `open`, which follows redirects itself under a fixed host and turns
 * non-2xx statuses into `HttpStatusException`.
 */
package com.ixtevik.taghvimeshift.update;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

final class SecureUpdateTransport {
    private static final int MAX_REDIRECTS = 3;

    private SecureUpdateTransport() {}

    /**
     * The manifest is fetched first, then the envelope, both with the metadata read timeout. Any
     * failure throws, and nothing is parsed until the signature has been checked.
     */
    static JSONObject getVerifiedManifest(String url, String signatureUrl) throws Exception {
        byte[] manifest = getHttps(url, UpdateConfig.MAX_MANIFEST_BYTES, "application/json", UpdateConfig.META_READ_TIMEOUT_MS);
        byte[] envelope = getHttps(signatureUrl, UpdateConfig.MAX_SIGNATURE_BYTES, "application/json", UpdateConfig.META_READ_TIMEOUT_MS);
        return verifyRawManifest(manifest, envelope);
    }

    static JSONObject verifyRawManifest(byte[] manifestBytes, byte[] envelopeBytes) throws Exception {
        return verifyRawManifestWithKey(manifestBytes, envelopeBytes, pinnedPublicKey(UpdateConfig.MANIFEST_KEY_ID));
    }

    /**
     * The checks run in order: byte-size bounds, envelope `schemaVersion`, algorithm, encoding,
     * `keyId`, signature shape, then the cryptographic verify. The signature covers the exact raw
     * manifest bytes, so any server-side reformatting of the JSON, even whitespace, makes
     * verification fail.
     */
    static JSONObject verifyRawManifestWithKey(byte[] manifestBytes, byte[] envelopeBytes, PublicKey publicKey) throws Exception {
        if (manifestBytes == null || manifestBytes.length == 0 || manifestBytes.length > UpdateConfig.MAX_MANIFEST_BYTES) {
            throw new SecurityException("اندازه Manifest نامعتبر است");
        }
        if (envelopeBytes == null || envelopeBytes.length == 0 || envelopeBytes.length > UpdateConfig.MAX_SIGNATURE_BYTES) {
            throw new SecurityException("اندازه امضای Manifest نامعتبر است");
        }
        JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
        if (UpdateValidation.integer(envelope, "schemaVersion") != UpdateConfig.MANIFEST_SCHEMA_VERSION) {
            throw new SecurityException("نسخه ساختار امضا پشتیبانی نمی‌شود");
        }
        if (!UpdateConfig.MANIFEST_SIGNATURE_ALGORITHM.equals(envelope.optString("algorithm"))) {
            throw new SecurityException("الگوریتم امضا نامعتبر است");
        }
        if (!UpdateConfig.MANIFEST_SIGNATURE_ENCODING.equals(envelope.optString("encoding"))) {
            throw new SecurityException("Encoding امضا نامعتبر است");
        }
        // The empty default makes a missing `keyId` fail the comparison rather than throw.
        if (!UpdateConfig.MANIFEST_KEY_ID.equals(envelope.optString("keyId", ""))) {
            throw new SecurityException("کلید امضا شناخته‌شده نیست");
        }
        String signature = envelope.optString("signature", "");
        // Only the standard Base64 alphabet with at most two trailing '=' is accepted. Any
        // whitespace or line wrapping in the signature is therefore rejected before decoding.
        if (signature.isEmpty() || !signature.matches("[A-Za-z0-9+/]+={0,2}")) {
            throw new SecurityException("امضای Manifest وجود ندارد");
        }
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new SecurityException("Base64 امضا نامعتبر است", error);
        }
        if (!verifySignature(publicKey, manifestBytes, signatureBytes)) {
            throw new SecurityException("امضای Manifest معتبر نیست");
        }
        return new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
    }

    /**
     * With `SHA256withRSA` the verifier hashes `manifestBytes` itself and checks a PKCS#1 v1.5
     * signature. A mismatch returns false, while a structurally malformed signature can throw
     * instead.
     */
    static boolean verifySignature(PublicKey publicKey, byte[] manifestBytes, byte[] signatureBytes) throws Exception {
        Signature verifier = Signature.getInstance(UpdateConfig.MANIFEST_SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update(manifestBytes);
        return verifier.verify(signatureBytes);
    }

    /**
     * The key comes from the X.509-encoded constant in `UpdateConfig`, never from the network. It
     * is rebuilt on each call, and any id other than `MANIFEST_KEY_ID` is refused.
     */
    private static PublicKey pinnedPublicKey(String keyId) throws Exception {
        if (!UpdateConfig.MANIFEST_KEY_ID.equals(keyId)) {
            throw new SecurityException("کلید امضا Pin نشده است");
        }
        byte[] encoded = Base64.decode(UpdateConfig.MANIFEST_PUBLIC_KEY_BASE64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * The declared `Content-Length` is checked first so an oversized response fails before
     * reading. An unknown length (-1) passes, and `readLimited` then enforces the real cap.
     */
    static byte[] getHttps(String url, int maxBytes, String accept, int readTimeoutMs) throws IOException {
        requireHttpsHost(url, UpdateConfig.UPDATE_HOST);
        HttpURLConnection connection = open(url, accept, readTimeoutMs, 0, UpdateConfig.UPDATE_HOST);
        try {
            if (contentLength(connection) > maxBytes) {
                throw new IOException("حجم پاسخ بیشتر از حد مجاز است");
            }
            try (InputStream input = connection.getInputStream()) {
                return readLimited(input, maxBytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The allowed host is whatever host this URL has, so redirects must stay on it. Each early
     * failure below disconnects explicitly, because the try/finally that normally does so has not
     * been entered yet.
     */
    static DownloadInfo downloadToFile(String url, File destination, long maxBytes, String accept, int readTimeoutMs) throws Exception {
        HttpURLConnection connection = open(url, accept, readTimeoutMs, 0, new URL(url).getHost());
        File parent = destination.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            connection.disconnect();
            throw new IOException("پوشه فایل موقت ساخته نشد");
        }
        if (destination.exists() && !destination.delete()) {
            connection.disconnect();
            throw new IOException("فایل موقت قبلی پاک نشد");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long declaredSize = contentLength(connection);
            if (declaredSize > maxBytes) {
                throw new IOException("حجم فایل بیشتر از حد مجاز است");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, false)) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                int read;
                // The running total is checked before writing, so the file never exceeds
                // `maxBytes`. For example, with `maxBytes` 100, chunks of 60 and then 50 give 110,
                // which throws before the second write, and the catch then deletes the file.
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    if (total > maxBytes) {
                        throw new IOException("حجم واقعی فایل بیشتر از حد مجاز است");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.flush();
                // Syncing forces the bytes to storage before the size and hash are reported as
                // final.
                output.getFD().sync();
                // `finalUrl` is the last redirect hop, because `open` returns the connection for
                // that hop.
                return new DownloadInfo(total, hex(digest.digest()), connection.getURL().toExternalForm());
            }
        } catch (Throwable error) {
            destination.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The cap applies to decompressed output, so a small gzip file that expands hugely still stops
     * at `maxUncompressedBytes`. The compressed file size is not checked here.
     */
    static byte[] gunzipLimited(File source, int maxUncompressedBytes) throws IOException {
        try (InputStream file = new FileInputStream(source);
             GZIPInputStream gzip = new GZIPInputStream(file)) {
            return readLimited(gzip, maxUncompressedBytes);
        }
    }

    static String sha256(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    static boolean isSha256(String value) {
        // Only 64 lowercase hex characters pass, matching what `hex` produces; uppercase digests
        // are rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Rejects any scheme other than https, another host, embedded user info, or an explicit port
     * other than 443.
     */
    static void requireHttpsHost(String url, String expectedHost) throws IOException {
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())
                || !expectedHost.equalsIgnoreCase(parsed.getHost())
                || parsed.getUserInfo() != null
                || (parsed.getPort() != -1 && parsed.getPort() != 443)) {
            throw new IOException("نشانی سرور به‌روزرسانی معتبر نیست");
        }
    }

    /**
     * `redirectCount` starts at 0 and rises by one per 3xx hop. Counts 1, 2 and 3 are followed, so
     * at most four requests are made, and a fourth redirect (count 4) throws.
     */
    private static HttpURLConnection open(String url, String accept, int readTimeoutMs, int redirectCount, String expectedHost) throws IOException {
        if (redirectCount > MAX_REDIRECTS) {
            throw new IOException("تعداد تغییر مسیر بیش از حد مجاز است");
        }
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new IOException("فقط HTTPS مجاز است");
        }
        if (expectedHost == null || !expectedHost.equalsIgnoreCase(parsed.getHost())) {
            throw new IOException("تغییر دامنه در مسیر به‌روزرسانی مجاز نیست");
        }
        requireHttpsHost(url, expectedHost);
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        connection.setConnectTimeout(UpdateConfig.CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        // Automatic redirects are off so every hop's target passes the HTTPS and host checks here.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "AppVendor-TaghvimShift/1.0.0 (Android)");
        // Calling `getResponseCode` sends the request.
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new IOException("تغییر مسیر بدون مقصد معتبر دریافت شد");
            }
            // The `Location` value is resolved against the current URL so relative redirects work.
            // Its host is checked in the recursive call.
            URL next = new URL(parsed, location);
            if (!"https".equalsIgnoreCase(next.getProtocol())) {
                throw new IOException("تغییر مسیر ناامن رد شد");
            }
            return open(next.toExternalForm(), accept, readTimeoutMs, redirectCount + 1, expectedHost);
        }
        // 1xx, 4xx, 5xx and any other non-2xx status end here, carrying the parsed Retry-After
        // value.
        if (status < 200 || status >= 300) {
            int retryAfter = parseRetryAfter(connection.getHeaderField("Retry-After"));
            connection.disconnect();
            throw new HttpStatusException(status, retryAfter);
        }
        return connection;
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            // `getContentLengthLong` (API 24+) avoids int overflow above 2 GiB. Either call
            // returns -1 when the length is unknown.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connection.getContentLengthLong() : connection.getContentLength();
        } catch (Throwable ignored) {
            return connection.getContentLength();
        }
    }

    /**
     * Only the integer-seconds form is understood. An HTTP-date, garbage or a missing header gives
     * 0, and negative values are clamped to 0.
     */
    private static int parseRetryAfter(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        // The initial capacity is min(`maxBytes`, 32 KiB), so small limits do not preallocate a
        // larger buffer.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 32 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            total += read;
            if (total > maxBytes) {
                throw new IOException("حجم واقعی داده بیشتر از حد مجاز است");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Each byte becomes two lowercase hex digits, with -1 becoming "ff". `Locale.US` keeps the
     * digits ASCII.
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            builder.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    static final class DownloadInfo {
        final long size;
        final String sha256;
        final String finalUrl;

        DownloadInfo(long size, String sha256, String finalUrl) {
            this.size = size;
            this.sha256 = sha256;
            this.finalUrl = finalUrl;
        }
    }

    /**
     * A `retryAfterSeconds` of 0 means the Retry-After header was absent or could not be parsed.
     */
    static final class HttpStatusException extends IOException {
        final int statusCode;
        final int retryAfterSeconds;

        HttpStatusException(int statusCode, int retryAfterSeconds) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }
}
