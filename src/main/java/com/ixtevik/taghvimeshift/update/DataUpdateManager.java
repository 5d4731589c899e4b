/*
 * Checks for, and optionally installs, the calendar events data pack published on the update
 * server. A signed manifest is fetched, and its version, coverage range and payload description
 * are validated. The gzip payload is downloaded only when the remote version is newer and
 * installing is allowed. It is then checked against the manifest's size and SHA-256, decompressed
 * under a size limit, and swapped in through AtomicCalendarStore with a reload that must report
 * the new version. Every outcome, failures included, is returned as a Result and written to
 * preferences when the caller asks.
 */
package com.ixtevik.taghvimeshift.update;

import android.content.Context;

import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.events.EventRepository;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

public final class DataUpdateManager {
    private DataUpdateManager() {}

    public interface Callback { void onFinished(Result result); }

    /**
     * NOT_PUBLISHED is kept apart from ERROR so that a missing pack is never marked retryable.
     */
    public enum Status { UP_TO_DATE, UPDATE_AVAILABLE, INSTALLED, NOT_PUBLISHED, ERROR }

    public static final class Result {
        public final Status status;
        public final String message;
        public final int dataVersion;
        public final String version;
        public final int coverageFrom;
        public final int coverageTo;
        public final long size;
        public final String publishedAt;
        public final String payloadUrl;
        public final String sha256;
        /**
         * Fixed to an empty string for every data result.
         */
        public final String changelog = "";
        /**
         * Only the error factory can set this to true; the worker reads it to choose between retry
         * and success.
         */
        public final boolean retryable;

        Result(Status status, String message, int dataVersion, int coverageFrom, int coverageTo,
               long size, String publishedAt, String payloadUrl, String sha256, boolean retryable) {
            this.status = status;
            this.message = message;
            this.dataVersion = dataVersion;
            // A dataVersion of 0 or less, as in NOT_PUBLISHED and ERROR results, gives an empty
            // version string instead of "0".
            this.version = dataVersion > 0 ? String.valueOf(dataVersion) : "";
            this.coverageFrom = coverageFrom;
            this.coverageTo = coverageTo;
            this.size = size;
            // Null text fields are stored as empty strings, so readers of a Result need no null
            // checks.
            this.publishedAt = publishedAt == null ? "" : publishedAt;
            this.payloadUrl = payloadUrl == null ? "" : payloadUrl;
            this.sha256 = sha256 == null ? "" : sha256;
            this.retryable = retryable;
        }

        static Result upToDate(String message, int version, int from, int to, long size, String publishedAt) {
            return new Result(Status.UP_TO_DATE, message, version, from, to, size, publishedAt, "", "", false);
        }
        static Result available(String message, int version, int from, int to, long size,
                                String publishedAt, String payloadUrl, String sha256) {
            return new Result(Status.UPDATE_AVAILABLE, message, version, from, to, size,
                    publishedAt, payloadUrl, sha256, false);
        }
        static Result installed(String message, int version, int from, int to, long size, String publishedAt) {
            return new Result(Status.INSTALLED, message, version, from, to, size, publishedAt, "", "", false);
        }
        static Result notPublished(String message) {
            return new Result(Status.NOT_PUBLISHED, message, 0, 0, 0, 0, "", "", "", false);
        }
        static Result error(String message, boolean retryable) {
            return new Result(Status.ERROR, message, 0, 0, 0, 0, "", "", "", retryable);
        }
    }

    /**
     * Runs a full check-and-install on a new thread. The callback is invoked on that background
     * thread, not on the main thread, so UI callers must post the result back themselves.
     */
    public static void check(Context context, boolean rememberResult, Callback callback) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Result result = perform(appContext, rememberResult, true);
            if (callback != null) callback.onFinished(result);
        }, "taghvimeshift-data-update").start();
    }

    /** Checks for new data without ever downloading it. */
    public static void preview(Context context, Callback callback) {
        // Unlike check, the preview result is always recorded in preferences.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Result result = perform(appContext, true, false);
            if (callback != null) callback.onFinished(result);
        }, "taghvimeshift-data-preview").start();
    }

    /**
     * Never throws: every failure below is caught and turned into a Result. Because the method is
     * static synchronized, a second caller waits until the first finishes, so two downloads or
     * installs never overlap.
     */
    static synchronized Result perform(Context context, boolean rememberResult, boolean installIfNeeded) {
        try {
            JSONObject manifest = SecureUpdateTransport.getVerifiedManifest(
                    UpdateConfig.CALENDAR_MANIFEST_URL,
                    UpdateConfig.CALENDAR_MANIFEST_SIGNATURE_URL);
            UpdateValidation.identity(manifest, false);
            int version = UpdateValidation.integer(manifest, "dataVersion");
            int from = UpdateValidation.integer(manifest, "coverageFrom");
            int to = UpdateValidation.integer(manifest, "coverageTo");
            String publishedAt = manifest.optString("publishedAt", "").trim();
            // Rejects, for example, coverage 1403 to 1402 (end before start), any end above 2000,
            // any start below 1200, version 0, or a blank publish date.
            if (version < 1 || from < 1200 || to < from || to > 2000 || publishedAt.isEmpty())
                throw new SecurityException("مشخصات بانک داده نامعتبر است");
            JSONObject payload = manifest.getJSONObject("payload");
            String url = payload.optString("url", "").trim();
            String compression = payload.optString("compression", "").trim();
            String expectedSha = payload.optString("sha256", "").trim();
            long compressedSize = UpdateValidation.size(payload, "size", UpdateConfig.MAX_CALENDAR_GZIP_BYTES);
            SecureUpdateTransport.requireHttpsHost(url, UpdateConfig.UPDATE_HOST);
            // Ties the file name to the manifest version: for dataVersion 7 the URL path must end
            // in /events-7.json.gz, so the manifest cannot point at another version's pack.
            if (!new URL(url).getPath().endsWith("/events-" + version + ".json.gz"))
                throw new SecurityException("نام بسته بانک نامعتبر است");
            // The size is also checked here, so the value passed on to download verification and
            // to the Result lies between 1 and the gzip limit.
            if (!"gzip".equals(compression) || !SecureUpdateTransport.isSha256(expectedSha)
                    || compressedSize < 1 || compressedSize > UpdateConfig.MAX_CALENDAR_GZIP_BYTES) {
                throw new SecurityException("مشخصات امنیتی بسته بانک داده معتبر نیست");
            }

            int installed = EventRepository.get(context).info().dataVersion;
            // Only a strictly higher remote version counts: with 7 installed, a remote 7 or 6
            // returns UP_TO_DATE and nothing is downloaded.
            if (!isRemoteNewer(version, installed)) {
                Result upToDate = Result.upToDate("بانک مناسبت‌ها به‌روز است.", version,
                        from, to, compressedSize, publishedAt);
                if (rememberResult) Prefs.recordDataCheck(context, upToDate.message, false);
                return upToDate;
            }
            // Preview mode stops here and returns the URL and hash that the install path would
            // use.
            if (!installIfNeeded) {
                Result available = Result.available("نسخه جدید بانک مناسبت‌ها آماده دریافت است.",
                        version, from, to, compressedSize, publishedAt, url, expectedSha);
                if (rememberResult) Prefs.recordDataCheck(context, available.message, false);
                return available;
            }

            File workDir = new File(context.getCacheDir(), "calendar-update");
            // Each version has one fixed path in the cache directory, so a retry for the same
            // version writes to the same file.
            File compressedTemp = new File(workDir, "events-" + version + ".json.gz");
            SecureUpdateTransport.DownloadInfo downloaded = SecureUpdateTransport.downloadToFile(url,
                    compressedTemp, UpdateConfig.MAX_CALENDAR_GZIP_BYTES,
                    "application/gzip, application/octet-stream", UpdateConfig.PAYLOAD_READ_TIMEOUT_MS);
            byte[] canonical;
            try {
                // Size and hash are checked against the manifest before decompression.
                UpdateValidation.downloaded(downloaded.size, downloaded.sha256,
                        compressedSize, expectedSha, UpdateConfig.MAX_CALENDAR_GZIP_BYTES);
                canonical = SecureUpdateTransport.gunzipLimited(compressedTemp, UpdateConfig.MAX_CALENDAR_JSON_BYTES);
            } finally {
                // The compressed file is deleted whether verification and decompression succeed or
                // throw.
                compressedTemp.delete();
            }
            // The validator checks the decompressed bytes against the manifest's version, coverage
            // and date before the target changes. The activation step then reloads the repository
            // and throws if the active pack differs, which makes AtomicCalendarStore put the
            // previous file back.
            try {
                AtomicCalendarStore.replace(EventRepository.installedFile(context), canonical,
                        bytes -> EventRepository.validateCanonical(bytes, version, from, to, publishedAt),
                        () -> {
                    EventRepository.get(context).reload();
                    EventRepository.PackInfo active = EventRepository.get(context).info();
                    if (active.dataVersion != version || active.coverageFrom != from
                            || active.coverageTo != to) {
                        throw new SecurityException("فعال‌سازی بانک داده تأیید نشد");
                    }
                });
            } catch (Exception failure) {
                // Reload so the repository reflects the pack left on disk after the failed replace.
                EventRepository.get(context).reload();
                throw failure;
            }
            Result installedResult = Result.installed("بانک مناسبت‌ها با موفقیت به‌روزرسانی شد.",
                    version, from, to, compressedSize, publishedAt);
            if (rememberResult) Prefs.recordDataCheck(context, installedResult.message, true);
            return installedResult;
        } catch (SecureUpdateTransport.HttpStatusException failure) {
            if (failure.statusCode == 404) {
                Result notPublished = Result.notPublished("نسخه عمومی بانک مناسبت‌ها هنوز روی سرور منتشر نشده است.");
                if (rememberResult) Prefs.recordDataCheck(context, notPublished.message, false);
                return notPublished;
            }
            // Rate limiting (429) and server errors (500 and above) are marked retryable; any
            // other status, such as 403, is not.
            boolean retryable = failure.statusCode == 429 || failure.statusCode >= 500;
            String message = failure.statusCode == 429
                    ? "تعداد درخواست‌ها موقتاً محدود شده است."
                    : "سرور بانک مناسبت‌ها پاسخ معتبر نداد (HTTP " + failure.statusCode + ").";
            Result error = Result.error(message, retryable);
            if (rememberResult) Prefs.recordDataCheck(context, error.message, false);
            return error;
        } catch (SecurityException failure) {
            Result error = Result.error("اعتبارسنجی امنیتی بانک مناسبت‌ها ناموفق بود.", false);
            if (rememberResult) Prefs.recordDataCheck(context, error.message, false);
            return error;
        } catch (Exception failure) {
            Result error = Result.error("بررسی یا دریافت بانک مناسبت‌ها انجام نشد. اتصال اینترنت را بررسی کنید.", true);
            if (rememberResult) Prefs.recordDataCheck(context, error.message, false);
            return error;
        }
    }

    /**
     * Strict comparison, so an equal version is never considered newer and the installed pack is
     * not reinstalled through this path.
     */
    static boolean isRemoteNewer(int remoteDataVersion, int installedDataVersion) {
        return remoteDataVersion > installedDataVersion;
    }
}
