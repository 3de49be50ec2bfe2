/*
 * Finds the newest Android APK published for one fixed GitHub repository and downloads it with
 * integrity checks. query reads the repository's release list, and fromRelease builds a candidate
 * from one uploaded asset that carries a size and SHA-256 digest, or, when no asset name matches,
 * from a single marker line in the release body that pins a raw file or a numbered set of parts at
 * a commit. downloadTo streams the chosen URI through transferAsset and transferExactly into a
 * temporary file beside the destination, hashing as it goes, and renames it into place only after
 * the digest matches. Each network and copy loop checks the thread's interrupt flag, so
 * interrupting the calling thread aborts the work with InterruptedIOException.
 */
package ru.daltezo.walk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Looks up official APK releases and verifies their size and SHA-256 on download. */
final class AndroidRelease {
    /**
     * Used both for the release lookup and to build every expected download URL, so assets are
     * only accepted from this repository's paths.
     */
    private static final String REPO = "example-dev/pearl-plaza-android";
    private static final URI RELEASES = URI.create(
            "https://api.github.com/repos/" + REPO + "/releases?per_page=25");
    /**
     * 2L << 30 is 2,147,483,648 bytes (2 GiB); sizes must be strictly below it.
     */
    private static final long MAX_APK_BYTES = 2L << 30;
    /**
     * 100L << 20 is 104,857,600 bytes; caps a single raw file and each raw part.
     */
    private static final long MAX_RAW_APK_BYTES = 100L << 20;
    private static final int MAX_RAW_PARTS = 32;
    /**
     * 4 << 20 caps the release-list body at 4,194,304 bytes before JSON parsing.
     */
    private static final int MAX_RELEASE_BYTES = 4 << 20;
    /**
     * Counts followed redirects: the sixth request may still succeed, but a redirect on it fails.
     */
    private static final int MAX_ASSET_REDIRECTS = 5;
    private static final int BUFFER_BYTES = 32 * 1024;

    /**
     * Decimal without leading zeros, so "01" is rejected while "0" and "10" pass.
     */
    private static final String NUMBER = "(?:0|[1-9][0-9]*)";
    /**
     * A prerelease identifier is either such a number or an alphanumeric run with at least one
     * letter or hyphen, as in semantic versions.
     */
    private static final String PRERELEASE =
            "(?:" + NUMBER + "|[0-9A-Za-z-]*[A-Za-z-][0-9A-Za-z-]*)";
    private static final String BUILD = "[0-9A-Za-z-]+";
    /**
     * The captured digits become the version code; a leading zero or zero itself never matches.
     */
    private static final Pattern TAG = Pattern.compile("plaza-android-([1-9][0-9]*)");
    /**
     * Group 1 is the version name, for example "1.4.0-beta.2+7" from an asset named with that
     * version and the Android .apk suffix.
     */
    private static final Pattern APK_NAME = Pattern.compile(
            "Pearl-Plaza-(" + NUMBER + "[.]" + NUMBER + "[.]" + NUMBER
                    + "(?:-" + PRERELEASE + "(?:[.]" + PRERELEASE + ")*)?"
                    + "(?:[+]" + BUILD + "(?:[.]" + BUILD + ")*)?)-Android[.]apk");
    private static final Pattern SHA256 = Pattern.compile("sha256:([0-9a-fA-F]{64})");
    /**
     * Multiline so ^ and $ anchor one whole HTML comment line; groups are kind, 40-hex commit,
     * size of up to ten digits, lowercase digest, file name, and an optional part size of up to
     * nine digits, which always fits an int.
     */
    private static final Pattern RAW_DELIVERY = Pattern.compile(
            "(?m)^<!-- pearl-android-(apk|parts) "
                    + "([0-9a-f]{40}) ([1-9][0-9]{0,9}) ([0-9a-f]{64}) "
                    + "(Pearl-Plaza-[0-9A-Za-z.+-]+-Android[.]apk)(?: ([1-9][0-9]{0,8}))? -->$");
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Opens through URL.openConnection and casts to HttpsURLConnection; tests pass their own
     * factory instead.
     */
    private static final ConnectionFactory HTTPS = uri ->
            (HttpsURLConnection) uri.toURL().openConnection();

    final long versionCode;
    final String versionName;
    final long size;
    final String sha256;
    final URI apkUri;
    /**
     * Zero means one download (release asset or single raw file); a positive value is the size of
     * each raw part except the last.
     */
    private final int rawPartBytes;

    private AndroidRelease(long versionCode, String versionName, long size,
                           String sha256, URI apkUri, int rawPartBytes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.sha256 = sha256;
        this.apkUri = apkUri;
        this.rawPartBytes = rawPartBytes;
    }

    static AndroidRelease query(long installedVersionCode) throws IOException {
        return query(installedVersionCode, HTTPS);
    }

    /**
     * Returns the release with the highest version code above installedVersionCode, or null when
     * none qualifies.
     */
    static AndroidRelease query(long installedVersionCode, ConnectionFactory transport)
            throws IOException {
        HttpURLConnection connection = open(RELEASES, transport);
        try {
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            // Any status other than 200, including redirects that are not followed here, fails the
            // lookup.
            requireOk(connection.getResponseCode(), "Release lookup");
            try (InputStream stream = connection.getInputStream()) {
                JSONArray releases = new JSONArray(readMetadata(stream));
                AndroidRelease best = null;
                for (int index = 0; index < releases.length(); index++) {
                    // Passing the best code so far as the minimum makes later candidates replace
                    // it only when strictly newer, so on equal codes the first listed wins.
                    AndroidRelease candidate = fromRelease(
                            releases.optJSONObject(index),
                            best == null ? installedVersionCode : best.versionCode);
                    if (candidate != null) best = candidate;
                }
                return best;
            }
        } catch (JSONException error) {
            throw new IOException("Invalid release metadata", error);
        } finally {
            connection.disconnect();
        }
    }

    private static AndroidRelease fromRelease(JSONObject release, long minimumVersionCode) {
        // Draft releases and non-object array entries are skipped rather than failing the lookup.
        if (release == null || release.optBoolean("draft")) return null;
        String tag = release.optString("tag_name");
        Matcher tagMatcher = TAG.matcher(tag);
        if (!tagMatcher.matches()) return null;
        long versionCode;
        try {
            // A tag whose digits overflow a long is treated as unusable instead of an error.
            versionCode = Long.parseLong(tagMatcher.group(1));
        } catch (NumberFormatException ignored) {
            return null;
        }
        JSONArray assets = release.optJSONArray("assets");
        // Releases not newer than the minimum are dropped before any asset work.
        if (versionCode <= minimumVersionCode || assets == null) return null;

        JSONObject apk = null;
        String fileName = null;
        String versionName = null;
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.optJSONObject(index);
            // Only assets in the "uploaded" state count, so incomplete uploads never become
            // candidates.
            if (asset == null || !"uploaded".equals(asset.optString("state"))) continue;
            String candidateName = asset.optString("name");
            Matcher nameMatcher = APK_NAME.matcher(candidateName);
            if (!nameMatcher.matches()) continue;
            // Ambiguous release metadata cannot identify the one binary to trust.
            if (apk != null) return null;
            apk = asset;
            fileName = candidateName;
            versionName = nameMatcher.group(1);
        }
        // With no matching asset, the release body's marker line is the only other source.
        if (apk == null) return fromRawRelease(release.optString("body"), versionCode);

        Object rawSize = apk.opt("size");
        // Rejects sizes given as strings or decimals; JSON integers parse as Integer or Long.
        if (!(rawSize instanceof Integer) && !(rawSize instanceof Long)) return null;
        long size = ((Number) rawSize).longValue();
        Matcher digest = SHA256.matcher(apk.optString("digest"));
        if (size <= 0L || size >= MAX_APK_BYTES || !digest.matches()) return null;

        // The download URI is rebuilt from the repository, tag and file name rather than taken
        // from metadata; the metadata URL only has to agree with it.
        URI expectedUri = URI.create("https://github.com/" + REPO
                + "/releases/download/" + tag + "/" + fileName);
        if (!isOfficialReleaseUrl(apk.optString("browser_download_url"), expectedUri)) {
            return null;
        }
        return new AndroidRelease(versionCode, versionName, size,
                digest.group(1).toLowerCase(Locale.ROOT), expectedUri, 0);
    }

    private static AndroidRelease fromRawRelease(String body, long versionCode) {
        // find scans the whole body, so the marker may sit on any line.
        Matcher delivery = RAW_DELIVERY.matcher(body);
        if (!delivery.find()) return null;
        boolean multipart = "parts".equals(delivery.group(1));
        String commit = delivery.group(2);
        String sha256 = delivery.group(4);
        String fileName = delivery.group(5);
        String partDigits = delivery.group(6);
        long size = Long.parseLong(delivery.group(3));
        int partBytes = partDigits == null ? 0 : Integer.parseInt(partDigits);
        Matcher apkName = APK_NAME.matcher(fileName);
        // The second find rejects bodies with more than one marker, just as duplicate assets are
        // rejected above.
        if (!apkName.matches() || delivery.find() || size >= MAX_APK_BYTES) return null;
        if (multipart) {
            // Example: size 250,000,000 with parts of 104,857,600 passes, since it exceeds one
            // part and stays below 32 parts; it downloads as three parts, the last holding
            // 40,284,800 bytes.
            if (partBytes == 0 || partBytes > MAX_RAW_APK_BYTES
                    || size <= partBytes || size > (long) partBytes * MAX_RAW_PARTS) {
                return null;
            }
        } else if (partBytes != 0 || size > MAX_RAW_APK_BYTES) {
            return null;
        }
        // Pinning the commit hash in the raw URL fixes the content the digest refers to.
        URI apkUri = URI.create("https://raw.githubusercontent.com/" + REPO
                + "/" + commit + "/" + fileName);
        return new AndroidRelease(versionCode, apkName.group(1), size, sha256,
                apkUri, partBytes);
    }

    private static boolean isOfficialReleaseUrl(String rawUrl, URI expectedUri) {
        try {
            URI actual = new URI(rawUrl);
            // Only the path is compared, so host case and an explicit port 443 do not matter, but
            // any query string fails.
            return strictHttps(actual)
                    && "github.com".equalsIgnoreCase(actual.getHost())
                    && actual.getRawQuery() == null
                    && expectedUri.getPath().equals(actual.getPath());
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    void downloadTo(File destination, Progress progress) throws IOException {
        downloadTo(destination, HTTPS, progress);
    }

    void downloadTo(File destination, ConnectionFactory transport) throws IOException {
        downloadTo(destination, transport, null);
    }

    void downloadTo(File destination, ConnectionFactory transport, Progress progress)
            throws IOException {
        // An absolute path guarantees getParentFile is non-null, and the temporary file shares the
        // destination's directory so renameTo stays on one filesystem.
        destination = destination.getAbsoluteFile();
        File partial = File.createTempFile("pearl-release-", ".part",
                destination.getParentFile());
        Throwable downloadFailure = null;
        try (FileOutputStream output = new FileOutputStream(partial)) {
            MessageDigest digest = newDigest();
            if (rawPartBytes == 0) {
                transferAsset(apkUri, transport, output, digest, size, progress);
            } else {
                long copied = 0L;
                // Parts are numbered from 1 and suffixed ".part01", ".part02" and so on, each
                // appended to the same output and digest in order.
                for (int part = 1; copied < size; part++) {
                    final long base = copied;
                    long bytes = Math.min(rawPartBytes, size - copied);
                    transferAsset(URI.create(apkUri + String.format(
                                    Locale.ROOT, ".part%02d", part)),
                            transport, output, digest, bytes,
                            progress == null ? null : value -> progress.transferred(base + value));
                    copied += bytes;
                }
            }
            // The digest covers every byte written, so a mismatch here rejects the file before it
            // is published.
            if (!digestMatches(digest)) {
                throw new IOException("APK SHA-256 did not match the release");
            }
            // Flushes the data to disk before the rename makes it visible under the final name.
            output.getFD().sync();
        } catch (Throwable failure) {
            downloadFailure = failure;
            throw failure;
        } finally {
            try {
                if (downloadFailure == null) {
                    // An interrupt arriving after verification still prevents publishing.
                    requireRunning();
                    if (!partial.renameTo(destination)) {
                        throw new IOException("Could not publish the verified APK");
                    }
                }
            } catch (Throwable publishFailure) {
                downloadFailure = publishFailure;
                throw publishFailure;
            } finally {
                // Any failure, including a failed rename, deletes the partial file; a failed
                // delete is attached to the original exception rather than replacing it.
                if (downloadFailure != null && partial.exists() && !partial.delete()) {
                    downloadFailure.addSuppressed(new IOException("Could not remove the partial APK"));
                }
            }
        }
    }

    private void transferAsset(URI requestedUri, ConnectionFactory transport,
                               OutputStream output, MessageDigest digest, long expectedBytes,
                               Progress progress) throws IOException {
        URI assetUri = requestedUri;
        for (int redirect = 0;; redirect++) {
            // Each loop pass opens a fresh connection, and finally disconnects it even when a
            // redirect continues the loop.
            HttpURLConnection connection = open(assetUri, transport);
            try {
                connection.setRequestProperty("Accept", "application/octet-stream");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    // Raw parts are fetched only from their exact pinned URL.
                    if (rawPartBytes != 0) {
                        throw new IOException("APK part redirected away from its pinned URL");
                    }
                    if (redirect == MAX_ASSET_REDIRECTS) {
                        throw new IOException("Too many release asset redirects");
                    }
                    // assetRedirect throws unless the target is one of the allowed asset hosts.
                    assetUri = assetRedirect(assetUri, connection.getHeaderField("Location"));
                    continue;
                }
                requireOk(status, "APK download");
                String contentLength = connection.getHeaderField("Content-Length");
                // Content-Length is optional, but when present it must equal the expected size as
                // a plain decimal.
                if (contentLength != null
                        && !Long.toString(expectedBytes).equals(contentLength.trim())) {
                    throw new IOException("APK download reported the wrong size");
                }
                try (InputStream stream = connection.getInputStream()) {
                    // Bytes are written before the size check ends, so a short or long body leaves
                    // a bad partial file that downloadTo deletes.
                    if (!transferExactly(stream, output, digest, expectedBytes, progress)) {
                        throw new IOException("APK download did not match its expected size");
                    }
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
    }

    boolean matches(File file) throws IOException {
        // The cheap length check runs first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != size) return false;
        MessageDigest digest = newDigest();
        try (InputStream input = new FileInputStream(file)) {
            // A null output makes transferExactly only hash the file.
            return transferExactly(input, null, digest, size, null) && digestMatches(digest);
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is a required Java platform algorithm, so this branch signals a broken
            // runtime.
            throw new AssertionError(error);
        }
    }

    private static boolean transferExactly(InputStream input, OutputStream output,
                                           MessageDigest digest, long expectedBytes,
                                           Progress progress) throws IOException {
        byte[] buffer = new byte[BUFFER_BYTES];
        long copied = 0;
        while (copied < expectedBytes) {
            requireRunning();
            // Never requests more than the remaining byte count, so no bytes past expectedBytes
            // are consumed by the loop.
            int read = input.read(buffer, 0,
                    (int) Math.min(buffer.length, expectedBytes - copied));
            // An early end of stream means the body was shorter than expected.
            if (read < 0) return false;
            if (read == 0) continue;
            if (output != null) output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            copied += read;
            if (progress != null) progress.transferred(copied);
        }
        requireRunning();
        // One more read must hit end of stream; any extra byte makes the transfer fail as too
        // long.
        return input.read() == -1;
    }

    private boolean digestMatches(MessageDigest digest) {
        byte[] bytes = digest.digest();
        StringBuilder actual = new StringBuilder(sha256.length());
        for (byte value : bytes) {
            // Masking with 0xff keeps negative bytes in 0..255; for example 0xAB gives index 10
            // ('a') then 11 ('b').
            actual.append(HEX[(value & 0xff) >> 4]).append(HEX[value & 0x0f]);
        }
        // Both sides are lowercase hex, since the stored digest is lowercased or matched as
        // lowercase.
        return sha256.contentEquals(actual);
    }

    private static HttpURLConnection open(URI uri, ConnectionFactory transport)
            throws IOException {
        requireRunning();
        HttpURLConnection connection = transport.open(uri);
        // Redirects are handled by hand so transferAsset can check each target host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(25_000);
        // Identity encoding keeps Content-Length and the hashed bytes equal to the file itself.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "PearlPlaza-Android-Updater/1");
        return connection;
    }

    private static String readMetadata(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[BUFFER_BYTES];
        while (true) {
            requireRunning();
            int read = stream.read(bytes);
            if (read < 0) {
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            // The chunk is checked before buffering so the body never exceeds the limit.
            if (read > MAX_RELEASE_BYTES - buffer.size()) {
                throw new IOException("Release metadata is too large");
            }
            buffer.write(bytes, 0, read);
        }
    }

    private static URI assetRedirect(URI current, String location) throws IOException {
        if (location == null || location.isEmpty()) {
            throw new IOException("Release asset redirect has no destination");
        }
        final URI next;
        try {
            // Resolving against the current URI allows relative Location headers.
            next = current.resolve(new URI(location));
        } catch (URISyntaxException error) {
            throw new IOException("Invalid release asset redirect");
        }
        // A URI that fails strictHttps yields a null host and so falls through to the rejection.
        String host = strictHttps(next) ? next.getHost().toLowerCase(Locale.ROOT) : null;
        if ("release-assets.githubusercontent.com".equals(host)
                || "objects.githubusercontent.com".equals(host)
                || "github-releases.githubusercontent.com".equals(host)) {
            return next;
        }
        throw new IOException("Unsupported release asset redirect");
    }

    private static boolean strictHttps(URI uri) {
        // Rejects user info, fragments and any port other than the default or 443.
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && uri.getRawFragment() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static void requireOk(int status, String operation) throws IOException {
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(operation + " returned HTTP " + status);
        }
    }

    private static void requireRunning() throws InterruptedIOException {
        // isInterrupted leaves the flag set, so callers further up still see the interrupt.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Release update interrupted");
        }
    }

    @FunctionalInterface
    interface ConnectionFactory {
        /**
         * Must return a fresh, unconnected connection; open then applies timeouts and headers to
         * it.
         */
        HttpURLConnection open(URI uri) throws IOException;
    }

    interface Progress {
        /**
         * Receives the running count of bytes copied so far, not the size of each chunk.
         */
        void transferred(long copiedBytes);
    }
}
