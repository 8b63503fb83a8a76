/*
 * Offers, downloads, verifies and hands to the system installer the optional release described by
 * the remote config. A release passes `valid` only with an https URL, a 64-digit hex SHA-256 and a
 * versionCode above the installed one. `settings` shows it in the drawer, and `download` runs
 * `fetch`, then `verify`, on the `main.io` executor. `fetch` follows redirects by hand, `verify`
 * checks the hash and the signing certificates, and the checked file is renamed to
 * `verified-update.apk` before `install` opens it through a content URI. The static `downloading`
 * flag allows one download at a time: the UI thread sets it and the worker clears it.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * The optional release offered by the remote config.
 *
 * Downloads use the application cache directory. Verification uses
 * SHA-256 plus the Android package signing certificate.
 */
final class AppUpdates {
    /**
     * Receives the running byte count and the value from `getContentLengthLong`, which is -1 when
     * the server sends no length.
     */
    interface Progress {
        void bytes(long bytesDownloaded, long contentLength);
    }

    /**
     * Volatile because the worker thread clears it in `download`'s finally block while the UI
     * thread reads and sets it.
     */
    static volatile boolean downloading;

    /**
     * Any parse failure, such as a missing or malformed url, yields false. A missing versionCode
     * reads as 0, so it never passes against a real installed build.
     */
    static boolean valid(JSONObject release) {
        try {
            URI uri = new URI(release.getString("url"));
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
                    && uri.getFragment() == null && release.optString("sha256").matches("[a-fA-F0-9]{64}")
                    && release.optLong("versionCode") > BuildConfig.VERSION_CODE;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Redraws the whole "App updates" page. A successful check calls this method again to show the
     * refreshed release.
     */
    static void settings(SettingsDrawer drawer) {
        MainActivity main = drawer.activity;
        drawer.title("App updates");
        drawer.note("Installed version · " + BuildConfig.VERSION_NAME);
        drawer.note(BuildConfig.UPDATE_CHANNEL.equals("testing") ? "Testing updates" : "Customer updates");
        JSONObject release = main.config.optJSONObject("release");
        if (release != null && valid(release)) {
            drawer.note("Available · " + release.optString("versionName") + "\n\n" + release.optString("notes"));
            drawer.action("Download update", () -> main.channelControls.gate(() -> download(drawer, release)));
        } else drawer.note("No newer app update has been published.");
        drawer.action("Check for updates", () -> {
            drawer.note("Checking…");
            // The network fetch runs on the io executor, and every UI change goes back through
            // `main.ui`.
            main.io.execute(() -> {
                try {
                    JSONObject latest = new JSONObject(main.get(RemoteConfig.configUrl()));
                    RemoteConfig.validate(latest);
                    main.ui(() -> {
                        try {
                            // `optJSONObject` gives null when the fresh config has no release
                            // object. That lets the next redraw show that no update is published.
                            main.config.put("release", latest.optJSONObject("release"));
                        } catch (Exception ignored) {
                        }
                        // Redraws only if the drawer is still open on this page, so navigating
                        // away during the check is not undone.
                        if (drawer.isShowing() && drawer.page.equals("App updates")) settings(drawer);
                    });
                } catch (Exception error) {
                    main.ui(() -> Toast.makeText(main, "Could not check for updates. Please try again.", Toast.LENGTH_LONG).show());
                }
            });
        });
        drawer.note("Updates keep your saved settings. The device asks for permission before installation.");
        drawer.focus();
    }

    static void download(SettingsDrawer drawer, JSONObject release) {
        MainActivity main = drawer.activity;
        // Repeated taps while a download runs return here at once, as do releases that no longer
        // pass `valid`.
        if (downloading || !valid(release)) return;
        downloading = true;
        ProgressDialog progress = new ProgressDialog(main);
        progress.setTitle("Sidekick Player update");
        progress.setMessage("Downloading and verifying…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until `fetch` reports a positive content length.
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        main.io.execute(() -> {
            // Both names are fixed. A partial download never sits under the verified name, because
            // only a file that has passed `verify` is renamed to it.
            File temp = new File(main.getCacheDir(), "update-download.tmp");
            File verified = new File(main.getCacheDir(), "verified-update.apk");
            try {
                // A matching cached APK skips the network, but it still goes through `verify` so
                // the version and certificates are rechecked.
                if (verified.exists() && sha256(verified).equalsIgnoreCase(release.getString("sha256"))) {
                    verify(main, verified, release);
                } else {
                    fetch(release.getString("url"), temp, (read, total) -> main.ui(() -> {
                        if (progress.isShowing()) {
                            // With 3,000,000 of 12,000,000 bytes read, the bar shows 3,000,000 ×
                            // 100 / 12,000,000 = 25. Without a length, it turns indeterminate.
                            progress.setIndeterminate(total <= 0);
                            if (total > 0) {
                                progress.setMax(100);
                                progress.setProgress((int) Math.min(100, read * 100 / total));
                            }
                        }
                    }));
                    verify(main, temp, release);
                    // The old verified file has to go first. If either the delete or the rename
                    // fails, the error path runs.
                    if (verified.exists() && !verified.delete()) throw new IOException();
                    if (!temp.renameTo(verified)) throw new IOException();
                }
                main.ui(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(main).setTitle("Your update is ready")
                            .setMessage("Install " + release.optString("versionName") + "? Your saved accounts and settings will be kept.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Install", (dialog, which) -> install(main, verified)).show();
                });
            } catch (Exception error) {
                // Only the partial temp file is removed. An earlier verified APK stays for reuse.
                temp.delete();
                main.ui(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(main).setTitle("Update could not be verified")
                            .setMessage("The download, version, or signing certificate did not pass verification. Your installed app is unchanged. Please contact your administrator or try again.")
                            .setNegativeButton("Close", null)
                            .setPositiveButton("Try again", (dialog, which) -> download(drawer, release)).show();
                });
            } finally {
                // Runs on success and on failure alike, so a later "Try again" or "Download
                // update" is not blocked.
                downloading = false;
            }
        });
    }

    static void fetch(String source, File target) throws Exception {
        // Same download with a progress callback that ignores every report.
        fetch(source, target, (read, total) -> { });
    }

    static void fetch(String source, File target, Progress progress) throws Exception {
        // Allows at most five requests, the first plus four redirects. Exhausting them reaches the
        // IOException after the loop.
        for (int redirects = 0; redirects < 5; redirects++) {
            URI uri = new URI(source);
            // Rechecked for every hop, so a redirect cannot switch to plain http or put
            // credentials in the URL.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IOException();
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // Redirects are followed manually so that each Location goes through the scheme check
            // above.
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException();
                    // Resolving against the current URI turns a relative Location such as
                    // "/files/app.apk" into an absolute https address on the same host.
                    source = uri.resolve(next).toString();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException();
                // `expected` is only passed through to the progress callback and is never compared
                // with `read`.
                long expected = connection.getContentLengthLong(), read = 0, lastReported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32768];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        read += count;
                        // A fixed ceiling prevents a malformed server from filling the cache volume
                        // before installation begins.
                        if (read > 150L * 1024 * 1024 || target.getParentFile().getUsableSpace() < 64L * 1024 * 1024
                                || Thread.currentThread().isInterrupted()) throw new IOException();
                        out.write(buffer, 0, count);
                        // Reports once per 64 KiB or more, which keeps the number of UI posts
                        // small on large files.
                        if (read - lastReported >= 65536) {
                            progress.bytes(read, expected);
                            lastReported = read;
                        }
                    }
                }
                // A final report lets the progress bar reach the full size after the loop ends.
                progress.bytes(read, expected);
                // An empty 200 response counts as a failed download.
                if (read == 0) throw new IOException();
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException();
    }

    /**
     * Returns 64 lowercase hex digits, the same form `verify` builds from the expected value.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        StringBuilder value = new StringBuilder();
        // `& 0xff` stops negative bytes from sign-extending, so 0xAB prints as "ab" rather than
        // "ffffffab".
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    static void verify(MainActivity main, File apk, JSONObject release) throws Exception {
        // The expected hash is lowercased to match `sha256`'s output. Both are compared as ASCII
        // bytes with `MessageDigest.isEqual`.
        byte[] actual = sha256(apk).getBytes(StandardCharsets.US_ASCII);
        byte[] expected = release.getString("sha256").toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(actual, expected)) throw new IOException();
        PackageManager packages = main.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // `getPackageArchiveInfo` returns null when the file cannot be parsed as a package, and
        // that counts as a failure here.
        if (archive == null || !compatible(installed, archive, release.optLong("versionCode"))) throw new IOException();
    }

    /**
     * Requires the same package name, a versionCode equal to the advertised one and above the
     * installed one, and non-empty signature arrays of equal length. For example, an installed 41
     * with an advertised 42 needs an archive versionCode of exactly 42.
     */
    static boolean compatible(PackageInfo installed, PackageInfo archive, long expectedVersionCode) {
        if (!installed.packageName.equals(archive.packageName) || archive.versionCode != expectedVersionCode
                || archive.versionCode <= installed.versionCode || installed.signatures == null
                || archive.signatures == null || installed.signatures.length == 0
                || installed.signatures.length != archive.signatures.length) return false;
        // Both packages must carry exactly the same set of signing certificates.
        Set<String> current = new HashSet<>(), candidate = new HashSet<>();
        // `toCharsString` gives each certificate as hex text, so the two sets compare by
        // certificate content.
        for (Signature item : installed.signatures) current.add(item.toCharsString());
        for (Signature item : archive.signatures) candidate.add(item.toCharsString());
        return current.equals(candidate);
    }

    static void install(MainActivity main, File apk) {
        try {
            // The authority comes from the package name plus ".updates", and the path names the
            // same file as `verified-update.apk`. The `apk` argument is not used to build it.
            Uri uri = Uri.parse("content://" + main.getPackageName() + ".updates/verified-update.apk");
            main.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) {
            // Shown when `startActivity` throws, for example when no activity handles the
            // package-archive intent.
            new AlertDialog.Builder(main).setTitle("Installation is unavailable")
                    .setMessage("Your device may require allowing app installation from Sidekick Player in its device settings. You can also install the administrator’s APK using your usual method.")
                    .setPositiveButton("Close", null).show();
        }
    }
}
