/*
 * A release is only accepted when its manifest and the downloaded package meet fixed rules.
 * Release reads a manifest and throws on any field outside its limits. packageMatches then
 * compares the downloaded APK's package name, version code and signer digest with that release.
 */
package cn.cynerio.shiji;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

/** Checks update manifests and downloaded APKs against the expected package, signer and limits. */
public final class UpdatePolicy {
    public static final String PACKAGE = "cn.cynerio.shiji";
    /**
     * 300 MiB, i.e. 314,572,800 bytes.
     */
    public static final long MAX_APK_BYTES = 300L * 1024L * 1024L;
    /**
     * packageMatches compares this as an exact string, so the signer digest given there must be
     * lowercase hex with no separators.
     */
    public static final String CERT_SHA256 =
            "e6d1a6e57686c22171fc011bfc555d251ca176339ce7dfaec5205efc3f25cf92";

    private UpdatePolicy() {}

    /**
     * Accepts only https with a host, no user info, no fragment, and the default port or 443. It
     * also rejects localhost, ".local" hosts, digit-and-dot hosts, and any host containing ":".
     * Each failure becomes one IOException, and a URI that passes is returned as parsed.
     */
    public static URI https(String raw) throws IOException {
        try {
            URI uri = new URI(raw);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty() ||
                    uri.getRawUserInfo() != null || uri.getFragment() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443))
                throw new Exception();
            String normalized = host.toLowerCase(Locale.ROOT);
            if (normalized.equals("localhost") || normalized.endsWith(".localhost") ||
                    normalized.endsWith(".local") || normalized.matches("[0-9.]+") ||
                    normalized.contains(":")) throw new Exception();
            return uri;
        } catch (Exception error) {
            throw new IOException("更新地址必须是有效的公网 HTTPS 地址");
        }
    }

    public static void packageMatches(Release release, String packageName, long versionCode, String signer)
            throws IOException {
        if (!PACKAGE.equals(packageName) || versionCode != release.code || !CERT_SHA256.equals(signer))
            throw new IOException("安装包包名、版本或发布签名不匹配，已停止安装");
    }

    public static final class Release {
        public final int code; public final String name; public final String url;
        public final String sha256; public final long bytes; public final String notes;

        /**
         * Missing fields make getInt, getString or getLong throw, so construction fails on any
         * incomplete manifest.
         */
        public Release(JSONObject manifest) throws Exception {
            if (manifest.getInt("schemaVersion") != 1 || !PACKAGE.equals(manifest.getString("packageName")))
                throw new IOException("更新清单不属于拾记");
            long rawCode = manifest.getLong("versionCode");
            // versionCode is read as a long, so values beyond the int range are rejected instead
            // of wrapping when cast.
            if (rawCode < 1 || rawCode > Integer.MAX_VALUE) throw new IOException("更新版本号无效");
            code = (int) rawCode; name = manifest.getString("versionName");
            url = https(manifest.getString("apkUrl")).toASCIIString();
            // The digest is lowercased first, so uppercase hex also passes the 64-character check.
            sha256 = manifest.getString("sha256").toLowerCase(Locale.ROOT);
            bytes = manifest.getLong("bytes"); notes = manifest.optString("notes", "");
            // Requires a name of 1 to 64 characters, bytes from 1024 up to MAX_APK_BYTES, and
            // notes of at most 8000 characters.
            if (code < 1 || name.isEmpty() || name.length() > 64 || !sha256.matches("[0-9a-f]{64}") ||
                    bytes < 1024 || bytes > MAX_APK_BYTES || notes.length() > 8000)
                throw new IOException("更新清单格式或安装包大小无效");
        }
    }
}
