/*
 * Downloads an app update package over HTTPS into the cache "updates" folder and then hands it to
 * the system installer, exposed to the web layer as two plugin calls used in order:
 * downloadUpdate, then installDownloadedUpdate. The download runs on a worker thread, writes a
 * ".part" file while hashing it with SHA-256 and posting "downloadProgress" events, and renames it
 * to the final name only when its byte count and hash match the caller's values. The two methods
 * share nothing but that fixed file path. Installing either opens the unknown-sources permission
 * screen or launches the installer through a FileProvider URI.
 */
package com.calsatec.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "NativeUpdate")
public class NativeUpdatePlugin extends Plugin {
    /**
     * 50 MiB (52,428,800 bytes), applied both to the declared size and to the running byte count.
     */
    private static final long MAX_APK_BYTES = 50L * 1024L * 1024L;
    /**
     * Fixed name, so each successful download replaces the previous package.
     */
    private static final String APK_NAME = "recycle-box-update.apk";

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        String rawUrl = call.getString("url");
        String expectedHash = call.getString("sha256");
        Integer sizeBytes = call.getInt("sizeBytes");

        // Checked before any network work: a missing key gives null, the hash must be exactly 64
        // hex digits in either case, and the size must lie between 1 and MAX_APK_BYTES.
        if (rawUrl == null || expectedHash == null || !expectedHash.matches("(?i)[0-9a-f]{64}") || sizeBytes == null || sizeBytes < 1 || sizeBytes > MAX_APK_BYTES) {
            call.reject("更新文件信息无效");
            return;
        }

        URL requestUrl;
        try {
            requestUrl = new URL(rawUrl);
            // Only https is accepted, and a URL carrying user info before the host is rejected.
            if (!"https".equalsIgnoreCase(requestUrl.getProtocol()) || requestUrl.getUserInfo() != null) {
                call.reject("更新文件必须使用 HTTPS 地址");
                return;
            }
        } catch (Exception error) {
            call.reject("更新文件地址无效");
            return;
        }

        // Network I/O runs off the calling thread, so the method returns at once and the call is
        // resolved or rejected later from this worker.
        new Thread(() -> {
            File updatesDir = new File(getContext().getCacheDir(), "updates");
            // One partial file per worker, so two downloads at once never write the same file.
            File partialFile = new File(updatesDir, APK_NAME + "." + Thread.currentThread().getId() + ".part");
            File targetFile = new File(updatesDir, APK_NAME);
            HttpURLConnection connection = null;

            try {
                if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                    throw new Exception("无法创建更新目录");
                }

                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Redirects are not followed, so any 3xx response fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("下载失败，服务器返回 " + connection.getResponseCode());
                }

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                int lastProgress = -1;

                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(partialFile)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        downloaded += read;
                        // Checked before writing, so the file never grows past the declared size
                        // and a longer body stops the download early.
                        if (downloaded > sizeBytes || downloaded > MAX_APK_BYTES) {
                            throw new Exception("更新文件大小不符");
                        }
                        outputStream.write(buffer, 0, read);
                        digest.update(buffer, 0, read);

                        // Percent of the declared size, e.g. 65,536 of 1,000,000 bytes gives 6; an
                        // event is posted on the UI thread only when this integer changes.
                        int progress = (int) ((downloaded * 100L) / sizeBytes);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            JSObject event = new JSObject();
                            event.put("percent", progress);
                            getActivity().runOnUiThread(() -> notifyListeners("downloadProgress", event));
                        }
                    }
                }

                // A body that ends before the declared size is rejected here.
                if (downloaded != sizeBytes) {
                    throw new Exception("更新文件大小不符");
                }

                StringBuilder hashBuilder = new StringBuilder();
                // Two lowercase hex digits per byte; masking with 0xff keeps a byte of -1 as "ff"
                // rather than a sign-extended value, and the compare ignores case so an uppercase
                // expected hash still matches.
                for (byte item : digest.digest()) hashBuilder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                if (!hashBuilder.toString().equalsIgnoreCase(expectedHash)) {
                    throw new Exception("更新文件校验失败，请重试");
                }
                if (targetFile.exists() && !targetFile.delete()) throw new Exception("无法替换旧更新文件");
                // Only a fully verified package reaches the final name that
                // installDownloadedUpdate looks for.
                if (!partialFile.renameTo(targetFile)) throw new Exception("无法保存更新文件");

                call.resolve();
            } catch (Exception error) {
                // Any failure removes the partial file; an earlier completed package survives
                // unless the failure came after its deletion.
                partialFile.delete();
                call.reject(error.getMessage() == null ? "更新下载失败" : error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void installDownloadedUpdate(PluginCall call) {
        // Same path that downloadUpdate writes on success.
        File updateFile = new File(new File(getContext().getCacheDir(), "updates"), APK_NAME);
        if (!updateFile.isFile()) {
            call.reject("更新文件不存在，请重新下载");
            return;
        }

        // From Android 8 the app needs per-app permission to install packages; without it the
        // settings screen opens and the call resolves with permissionRequired true, leaving the
        // web layer to call again later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent settingsIntent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            try {
                getActivity().startActivity(settingsIntent);
                JSObject data = new JSObject();
                data.put("permissionRequired", true);
                call.resolve(data);
            } catch (Exception error) {
                call.reject("无法打开安装权限设置", error);
            }
            return;
        }

        try {
            // The authority must match the FileProvider declared for this package, and the
            // read-permission flag lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                updateFile
            );
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(installIntent);
            JSObject data = new JSObject();
            data.put("permissionRequired", false);
            call.resolve(data);
        } catch (Exception error) {
            call.reject("无法打开系统安装界面", error);
        }
    }
}
