/*
 * Chooses where app updates come from and, for the direct channel, fetches a signed manifest,
 * compares its version with the installed one, downloads the APK and rechecks it before install.
 * For store sources it opens a store intent and falls back to a web page. The direct path runs
 * checkDirect and then downloadVerifiedApk on worker threads, each reporting through its callback
 * on that thread. performDownload leaves a verified.json record beside the APK in the cache
 * "updates" directory, and validateDownloadedApk re-reads it to recheck size, hash, version and
 * signer before the file is used.
 */
package com.ixtevik.taghvimeshift.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import com.ixtevik.taghvimeshift.R;
import com.ixtevik.taghvimeshift.data.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateManager {

    /**
     * The manifest and its signature URL are always passed together to
     * SecureUpdateTransport.getVerifiedManifest in performDirectCheck.
     */
    private static final String CHANNEL_MANIFEST_URL = UpdateConfig.APP_MANIFEST_URL;
    private static final String CHANNEL_SIGNATURE_URL = UpdateConfig.APP_MANIFEST_SIGNATURE_URL;
    public static final String BAZAAR_DEVELOPER_ID = "vendor";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap maybeCheckDirectInBackground keeps
     * between automatic checks.
     */
    private static final long AUTO_CHECK_INTERVAL = 24L * 60 * 60 * 1000;

    public enum Status { UP_TO_DATE, UPDATE_AVAILABLE, NOT_PUBLISHED, ERROR }

    /**
     * Carries manifest fields out of a direct check, and performDownload relies on versionCode,
     * downloadUrl, sha256, size and signingCertificateSha256; for NOT_PUBLISHED and ERROR results
     * they are zero or empty.
     */
    public static final class Result {
        public final Status status;
        public final String message;
        public final int versionCode;
        public final String versionName;
        public final String changelog;
        public final String downloadUrl;
        public final String sha256;
        public final long size;
        public final String signingCertificateSha256;
        public final String publishedAt;

        Result(Status status, String message, int versionCode, String versionName,
                String changelog, String downloadUrl, String sha256, long size,
                String signingCertificateSha256, String publishedAt) {
            this.status = status;
            this.message = message;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.changelog = changelog;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.size = size;
            this.signingCertificateSha256 = signingCertificateSha256;
            this.publishedAt = publishedAt;
        }
    }

    public interface Callback { void onFinished(Result result); }

    /**
     * file is set only on success; error results carry null.
     */
    public static final class DownloadResult {
        public final boolean success;
        public final String message;
        public final File file;

        private DownloadResult(boolean success, String message, File file) {
            this.success = success;
            this.message = message;
            this.file = file;
        }

        static DownloadResult success(File file) {
            return new DownloadResult(true, "APK با موفقیت دریافت و اعتبارسنجی شد.", file);
        }

        static DownloadResult error(String message) {
            return new DownloadResult(false, message, null);
        }
    }

    public interface DownloadCallback { void onFinished(DownloadResult result); }

    private AppUpdateManager() {}

    /**
     * Reading the source can also write it: when the install is Play-restricted and the stored
     * choice is anything else, the preference is overwritten with GOOGLE_PLAY so later reads agree
     * without repeating the correction.
     */
    public static UpdateSource selectedSource(Context context) {
        UpdateSource source = Prefs.updateSource(context);
        if (isPlayPolicyRestricted(context)
                && source != UpdateSource.GOOGLE_PLAY) {
            Prefs.setUpdateSource(context, UpdateSource.GOOGLE_PLAY);
            return UpdateSource.GOOGLE_PLAY;
        }
        return source;
    }

    /**
     * A restricted install gets Play as its only option; otherwise five fixed-order choices are
     * returned, including ASK, which openStore rejects as a target.
     */
    public static List<UpdateSource> selectableSources(Context context) {
        if (isPlayPolicyRestricted(context)) {
            return Arrays.asList(UpdateSource.GOOGLE_PLAY);
        }
        return Arrays.asList(
                UpdateSource.GOOGLE_PLAY,
                UpdateSource.BAZAAR,
                UpdateSource.MYKET,
                UpdateSource.DIRECT,
                UpdateSource.ASK);
    }

    /**
     * True if any one of three signals points to Play: the build_channel resource is "play", the
     * currently detected installer is the Play package, or the installer recorded at first install
     * was. Because of the recorded value, a later change in the detected installer does not lift
     * the restriction.
     */
    public static boolean isPlayPolicyRestricted(Context context) {
        return "play".equals(context.getString(R.string.build_channel))
                || InstallSourceDetector.PLAY_PACKAGE.equals(
                        InstallSourceDetector.detect(context).packageName)
                || InstallSourceDetector.PLAY_PACKAGE.equals(
                        Prefs.initialInstallSourcePackage(context));
    }

    public static final class OpenResult {
        public final boolean opened;
        public final String message;
        OpenResult(boolean opened, String message) {
            this.opened = opened;
            this.message = message;
        }
    }

    /**
     * Checks run in order: ASK is refused, a restricted install may only open Play, DIRECT is
     * redirected to the in-app check, then GOOGLE_PLAY and BAZAAR get their own links. MYKET, and
     * any source not matched above, reaches the final link.
     */
    public static OpenResult openStore(Context context, UpdateSource source) {
        if (source == UpdateSource.ASK) {
            return new OpenResult(false, "ابتدا یکی از منابع به‌روزرسانی را انتخاب کنید");
        }
        if (isPlayPolicyRestricted(context)
                && source != UpdateSource.GOOGLE_PLAY) {
            return new OpenResult(false,
                    "نسخه نصب‌شده از گوگل‌پلی فقط از سازوکار خود گوگل‌پلی به‌روزرسانی می‌شود");
        }
        String appId = context.getPackageName();
        if (source == UpdateSource.DIRECT) {
            return new OpenResult(false,
                    "برای دانلود مستقیم از دکمه بررسی به‌روزرسانی استفاده کنید");
        }
        if (source == UpdateSource.GOOGLE_PLAY) {
            return open(context, Uri.parse("market://details?id=" + appId),
                    InstallSourceDetector.PLAY_PACKAGE,
                    "https://play.google.com/store/apps/details?id=" + appId);
        }
        if (source == UpdateSource.BAZAAR) {
            return open(context, Uri.parse("bazaar://details/modal?id=" + appId),
                    InstallSourceDetector.BAZAAR_PACKAGE,
                    "https://cafebazaar.ir/app/" + appId);
        }
        return open(context, Uri.parse("myket://check-update?id=" + appId),
                InstallSourceDetector.MYKET_PACKAGE,
                "https://myket.ir/app/" + appId);
    }

    /**
     * Counts the store as available only when the package manager returns a launch intent for its
     * package.
     */
    public static boolean isBazaarAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(
                InstallSourceDetector.BAZAAR_PACKAGE) != null;
    }

    /**
     * Any exception from the edit intent, not only a missing activity, falls through to open(),
     * which itself falls back to the web page.
     */
    public static OpenResult openBazaarReview(Context context) {
        Intent intent = new Intent(Intent.ACTION_EDIT,
                Uri.parse("bazaar://details?id=" + context.getPackageName()));
        intent.setPackage(InstallSourceDetector.BAZAAR_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return new OpenResult(true, "صفحه ثبت نظر بازار باز شد");
        } catch (Exception ignored) {
            return open(context,
                    Uri.parse("bazaar://details?id=" + context.getPackageName()),
                    InstallSourceDetector.BAZAAR_PACKAGE,
                    "https://cafebazaar.ir/app/" + context.getPackageName());
        }
    }

    /**
     * If the store app cannot take the collection URI, the web fallback goes to this app's own
     * page rather than a developer listing.
     */
    public static OpenResult openBazaarDeveloper(Context context) {
        return open(context,
                Uri.parse("bazaar://collection?slug=by_author&aid="
                        + BAZAAR_DEVELOPER_ID),
                InstallSourceDetector.BAZAAR_PACKAGE,
                "https://cafebazaar.ir/app/" + context.getPackageName());
    }

    /**
     * Tries an intent pinned to the store package first. Only ActivityNotFoundException triggers
     * the web fallback, which drops the package so any browser may handle it; other failures of
     * the first attempt return a failure result directly.
     */
    private static OpenResult open(
            Context context, Uri uri, String packageName, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a non-Activity context, and
        // starting an activity from one without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return new OpenResult(true, "منبع به‌روزرسانی باز شد");
        } catch (ActivityNotFoundException ignored) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(fallbackUrl));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                return new OpenResult(true, "صفحه وب منبع به‌روزرسانی باز شد");
            } catch (Exception ignoredFallback) {
                return new OpenResult(false,
                        "برنامه یا مرورگر مناسب برای این منبع پیدا نشد");
            }
        } catch (Exception ignored) {
            return new OpenResult(false, "باز کردن منبع به‌روزرسانی ممکن نشد");
        }
    }

    /**
     * Runs only with auto-update on and DIRECT selected. last == 0 means no check has happened
     * yet, so one runs at once. Example: a check 10 hours ago gives 36,000,000 < 86,400,000, so
     * nothing happens. Only UPDATE_AVAILABLE produces a notification; errors stay silent.
     */
    public static void maybeCheckDirectInBackground(Context context) {
        if (!Prefs.autoAppUpdate(context)
                || selectedSource(context) != UpdateSource.DIRECT) {
            return;
        }
        long last = Prefs.lastAppCheck(context);
        if (last > 0
                && System.currentTimeMillis() - last < AUTO_CHECK_INTERVAL) {
            return;
        }
        checkDirect(context, result -> {
            if (result.status == Status.UPDATE_AVAILABLE) {
                AppUpdateNotifications.show(context, result);
            }
        });
    }

    /**
     * The application context keeps the thread from holding an Activity. The callback runs on this
     * worker thread, so UI callers must post back to the main thread themselves; a null callback
     * simply discards the result.
     */
    public static void checkDirect(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Result result = performDirectCheck(app);
            if (callback != null) callback.onFinished(result);
        }, "taghvimeshift-app-update").start();
    }

    private static Result performDirectCheck(Context context) {
        if (isPlayPolicyRestricted(context)) {
            return error("این نسخه فقط از گوگل‌پلی به‌روزرسانی می‌شود.");
        }
        // The timestamp is written before any network work, so a failed attempt also starts the
        // one-day wait in maybeCheckDirectInBackground.
        Prefs.setLastAppCheck(context, System.currentTimeMillis());
        try {
            JSONObject manifest = SecureUpdateTransport.getVerifiedManifest(
                    CHANNEL_MANIFEST_URL, CHANNEL_SIGNATURE_URL);
            // An exception thrown by these validators, or by the JSON getters below, ends in one
            // of the catch blocks and becomes a Result rather than escaping the thread.
            UpdateValidation.identity(manifest, true);
            int versionCode = UpdateValidation.integer(
                    manifest, "versionCode");
            String versionName = manifest.optString("versionName", "").trim();
            String publishedAt = manifest.optString("publishedAt", "").trim();
            // A version code below 1 or an empty name or publish date rejects the manifest;
            // SecurityException maps to the validation message below.
            if (versionCode < 1 || versionName.isEmpty()
                    || publishedAt.isEmpty()) {
                throw new SecurityException("مشخصات نسخه برنامه ناقص است");
            }

            JSONObject apk = manifest.getJSONObject("apk");
            String url = apk.optString("url", "").trim();
            String sha256 = apk.optString("sha256", "").trim();
            // The upper bound for the APK size is also used for the download limit and both later
            // checks.
            long size = UpdateValidation.size(apk, "size", UpdateConfig.MAX_APK_BYTES);
            String signer = apk.optString("signingCertificateSha256", "").trim();
            // The host is checked here and again in performDownload just before the request,
            // because the Result may be handed in later.
            SecureUpdateTransport.requireHttpsHost(
                    url, UpdateConfig.DOWNLOAD_HOST);
            // The APK must be signed with the pinned release certificate.
            if (!SecureUpdateTransport.isSha256(sha256)
                    || size < 1 || size > UpdateConfig.MAX_APK_BYTES
                    || !UpdateConfig.APP_SIGNING_CERT_SHA256.equals(signer)) {
                throw new SecurityException("مشخصات امنیتی APK معتبر نیست");
            }

            // Changelog text falls back from "fa" to "en" to "fr"; a missing object or three empty
            // entries leave it "".
            JSONObject localized = manifest.optJSONObject("changelog");
            String changelog = "";
            if (localized != null) {
                changelog = localized.optString("fa", "").trim();
                if (changelog.isEmpty()) {
                    changelog = localized.optString("en", "").trim();
                }
                if (changelog.isEmpty()) {
                    changelog = localized.optString("fr", "").trim();
                }
            }
            // An equal version counts as up to date, and any stored pending update is cleared so
            // stale notices do not linger.
            if (!isRemoteNewer(versionCode, currentVersionCode(context))) {
                Prefs.clearPendingAppUpdate(context);
                return new Result(Status.UP_TO_DATE,
                        "نسخه نصب‌شده به‌روز است.",
                        versionCode, versionName, changelog, url, sha256,
                        size, signer, publishedAt);
            }
            // Only version, name, changelog and URL are kept in preferences; the hash, size and
            // signer live only in the returned Result, which the download needs.
            Prefs.setPendingAppUpdate(
                    context, versionCode, versionName, changelog, url);
            return new Result(Status.UPDATE_AVAILABLE,
                    "نسخه جدید آماده دریافت است.",
                    versionCode, versionName, changelog, url, sha256,
                    size, signer, publishedAt);
        } catch (SecureUpdateTransport.HttpStatusException e) {
            // These specific catches come before the generic Exception handler so HTTP and
            // validation failures keep their own messages. A 404 means nothing is published yet
            // and also clears the pending record.
            if (e.statusCode == 404) {
                Prefs.clearPendingAppUpdate(context);
                return new Result(Status.NOT_PUBLISHED,
                        "نسخه مستقیم عمومی هنوز روی سرور منتشر نشده است.",
                        0, "", "", "", "", 0, "", "");
            }
            // The wait hint is appended only when the server gave a positive Retry-After, e.g. 120
            // yields a "120 seconds" suggestion.
            if (e.statusCode == 429) {
                return error("تعداد درخواست‌ها موقتاً محدود شده است."
                        + (e.retryAfterSeconds > 0
                                ? " لطفاً حدود " + e.retryAfterSeconds
                                        + " ثانیه بعد دوباره تلاش کنید."
                                : ""));
            }
            return error("سرور به‌روزرسانی پاسخ معتبر نداد (HTTP "
                    + e.statusCode + ").");
        } catch (SecurityException e) {
            return error("اعتبارسنجی امنیتی اطلاعات به‌روزرسانی ناموفق بود.");
        } catch (Exception ignored) {
            return error("بررسی نسخه انجام نشد. اتصال اینترنت و "
                    + "دسترسی به سرور را بررسی کنید.");
        }
    }

    public static void downloadVerifiedApk(
            Context context, Result result, DownloadCallback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            DownloadResult downloadResult = performDownload(app, result);
            if (callback != null) callback.onFinished(downloadResult);
        }, "taghvimeshift-apk-download").start();
    }

    /**
     * Static synchronized, so it shares the class lock with validateDownloadedApk; a validation
     * cannot read the APK or its record while a download is rewriting them.
     */
    private static synchronized DownloadResult performDownload(
            Context context, Result result) {
        if (isPlayPolicyRestricted(context)) {
            return DownloadResult.error(
                    "دانلود مستقیم در نسخه گوگل‌پلی مجاز نیست.");
        }
        if (result == null || result.status != Status.UPDATE_AVAILABLE) {
            return DownloadResult.error("اطلاعات نسخه جدید معتبر نیست");
        }
        File directory = new File(context.getCacheDir(), "updates");
        File apk = new File(directory, "Vendor-Taghvim-Shift-update.apk");
        File metadata = new File(directory, "verified.json");
        // Removing the old record first means an interrupted or failed download never leaves a
        // verified.json vouching for a partly written APK.
        metadata.delete();
        try {
            // The installed version is checked again because the app may have been updated since
            // the Result was produced.
            if (!isRemoteNewer(result.versionCode, currentVersionCode(context))) {
                throw new SecurityException("نسخه جدید نیست");
            }
            SecureUpdateTransport.requireHttpsHost(
                    result.downloadUrl, UpdateConfig.DOWNLOAD_HOST);
            SecureUpdateTransport.DownloadInfo info =
                    SecureUpdateTransport.downloadToFile(
                            result.downloadUrl, apk,
                            UpdateConfig.MAX_APK_BYTES,
                            "application/vnd.android.package-archive, "
                            + "application/octet-stream",
                            UpdateConfig.PAYLOAD_READ_TIMEOUT_MS);
            // Compares the measured size and hash of the written file with the manifest values
            // before the archive is parsed.
            UpdateValidation.downloaded(info.size, info.sha256,
                    result.size, result.sha256,
                    UpdateConfig.MAX_APK_BYTES);
            verifyArchive(context, apk, result);
            JSONObject verified = new JSONObject()
                    .put("versionCode", result.versionCode)
                    .put("size", result.size)
                    .put("sha256", result.sha256)
                    .put("signer", result.signingCertificateSha256);
            // The record is written only after every check passes; syncing the descriptor pushes
            // it to storage before success is reported.
            try (FileOutputStream output = new FileOutputStream(metadata)) {
                output.write(verified.toString()
                        .getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            return DownloadResult.success(apk);
        } catch (Exception e) {
            apk.delete();
            metadata.delete();
            return DownloadResult.error(
                    e instanceof SecurityException
                            ? "اعتبارسنجی APK دانلودشده ناموفق بود."
                            : "دانلود APK کامل نشد. اتصال اینترنت را بررسی کنید.");
        }
    }

    /**
     * API level picks the flag: P and later read signing certificates and the long version code,
     * older releases use the legacy signatures and int code. The parsed package name, code and
     * signer hash go to UpdateValidation.archive with the expected values.
     */
    private static void verifyArchive(
            Context context, File apk, Result expected) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        if (archive == null) {
            throw new SecurityException("APK قابل خواندن نیست");
        }
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;
        UpdateValidation.archive(
                archive.packageName, code, archiveSignerSha256(archive),
                expected.versionCode, expected.signingCertificateSha256);
    }

    /**
     * Before install, repeats the download checks against the saved record so a file changed after
     * download is caught. On any failure inside the try, including a missing verified.json, both
     * files are deleted and the exception is rethrown.
     */
    public static synchronized void validateDownloadedApk(
            Context context, File apk) throws Exception {
        if (isPlayPolicyRestricted(context)) {
            throw new SecurityException("Direct installer disabled");
        }
        File directory = new File(context.getCacheDir(), "updates");
        File expectedApk = new File(
                directory, "Vendor-Taghvim-Shift-update.apk");
        // Canonical paths resolve ".." and symbolic links, so only the one cache file is accepted;
        // this check runs before the try, so a wrong path deletes nothing.
        if (!apk.getCanonicalFile().equals(expectedApk.getCanonicalFile())) {
            throw new SecurityException("Unexpected APK path");
        }
        try (FileInputStream input = new FileInputStream(
                     new File(directory, "verified.json"))) {
            // readLimited caps the record at 4096 bytes before it is parsed.
            JSONObject verified = new JSONObject(new String(
                    SecureUpdateTransport.readLimited(input, 4096),
                    StandardCharsets.UTF_8));
            int versionCode = UpdateValidation.integer(
                    verified, "versionCode");
            if (!isRemoteNewer(versionCode, currentVersionCode(context))) {
                throw new SecurityException("Stale APK");
            }
            long size = UpdateValidation.size(
                    verified, "size", UpdateConfig.MAX_APK_BYTES);
            String expectedSha = verified.getString("sha256");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The cheap length comparison runs before hashing a possibly large file.
            if (apk.length() != size) {
                throw new SecurityException("APK size changed");
            }
            try (FileInputStream apkInput = new FileInputStream(apk)) {
                byte[] buffer = new byte[32 * 1024];
                for (int n; (n = apkInput.read(buffer)) != -1;) {
                    digest.update(buffer, 0, n);
                }
            }
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. -1
            // becomes "ff" and 10 becomes "0a", giving 64 characters; Locale.US keeps the digits
            // ASCII.
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                actual.append(String.format(Locale.US, "%02x",
                        value & 0xff));
            }
            UpdateValidation.downloaded(apk.length(), actual.toString(),
                    size, expectedSha, UpdateConfig.MAX_APK_BYTES);
            // A Result is rebuilt only for verifyArchive, which reads just versionCode and
            // signingCertificateSha256 from it.
            verifyArchive(context, apk, new Result(
                    Status.UPDATE_AVAILABLE, "", versionCode, "", "", "",
                    expectedSha, size, verified.getString("signer"), ""));
        } catch (Exception e) {
            apk.delete();
            new File(directory, "verified.json").delete();
            throw e;
        }
    }

    /**
     * Requires exactly one signer; zero, null or several signers are rejected. The SHA-256 of that
     * certificate's encoded bytes is returned as 64 lowercase hex characters, the form the
     * manifest's signer field is compared in.
     */
    private static String archiveSignerSha256(PackageInfo archive)
            throws Exception {
        final Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (archive.signingInfo == null) {
                throw new SecurityException("SigningInfo وجود ندارد");
            }
            signers = archive.signingInfo.getApkContentsSigners();
        } else {
            signers = archive.signatures;
        }
        if (signers == null || signers.length != 1) {
            throw new SecurityException("تعداد امضاکنندگان APK نامعتبر است");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(signers[0].toByteArray());
        StringBuilder result = new StringBuilder(64);
        for (byte value : hash) {
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * On P and later the long code is clamped, e.g. 3,000,000,000 becomes 2,147,483,647, so the
     * int comparisons in isRemoteNewer stay well defined.
     */
    public static int currentVersionCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) Math.min(Integer.MAX_VALUE, info.getLongVersionCode());
        }
        return info.versionCode;
    }

    /**
     * Error results carry zero codes and empty strings so no caller mistakes them for real
     * manifest data.
     */
    private static Result error(String message) {
        return new Result(Status.ERROR, message, 0, "", "", "", "", 0, "", "");
    }

    /**
     * Strictly greater: remote 43 against installed 42 is newer, 42 against 42 is not.
     */
    static boolean isRemoteNewer(int remoteCode, int installedCode) {
        return remoteCode > installedCode;
    }
}
