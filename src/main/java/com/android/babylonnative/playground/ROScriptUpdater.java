/*
 * Runs Experience JavaScript from a signed, hash-checked cache when one is valid and falls back to
 * the bundled script otherwise. load() runs at launch. It writes a pending-launch marker before
 * evaluating a cached script, and scriptReady() clears it afterwards. A marker still present at
 * the next launch blocks that hash and rolls back to the previous manifest. After loading, a
 * single worker thread polls the signed manifest every 120 seconds, then verifies and downloads a
 * newer script and writes it together with the manifests. The new script is only used the next
 * time load() runs. close() stops the polling.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.library.babylonnative.BabylonView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/** Polls a signed catalogue and atomically stages newer Experience JavaScript. */
final class ROScriptUpdater {
  private static final String TAG = "ROScriptUpdater";
  /**
   * A 16 KiB cap on the manifest download and on every local manifest, marker and blocklist read.
   */
  private static final int MAX_MANIFEST = 16 * 1024;
  /**
   * A 10 MiB cap on both the compressed download and the decompressed script.
   */
  private static final int MAX_SCRIPT = 10 * 1024 * 1024;
  private static final String MANIFEST_PATH = "/content/updates/manifest.json";
  /**
   * Base64 of an X.509-encoded EC public key; parse() uses it to verify the manifest payload with
   * SHA256withECDSA.
   */
  private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/6sP7QxzmWORm2hq4SfAhTq/HqkQv8TtCzUgmJUSsAk+/cv7skrdnhfJI+fdIFcwma3A6p2ZBLBfPo7M26Lg+g==";
  private static final String BASE = ROGatewayTLS.BASE;

  private final Activity activity;
  private final ROCrashReporter reports;
  private final File directory;
  private final File activeManifest;
  private final File previousManifest;
  private final File pendingLaunch;
  /**
   * Holds the hashes, one a line, that checkForUpdate() will not download again.
   */
  private final File blockedHash;
  /**
   * One thread, so checks never overlap one another.
   */
  private final ScheduledExecutorService worker =
      Executors.newSingleThreadScheduledExecutor();

  private SSLSocketFactory socketFactory;
  /**
   * Set by close() and read on the worker thread, which makes it volatile; once true, no check
   * runs and none is started.
   */
  private volatile boolean stopped;
  /**
   * Guarded by the lock on startChecks, so the periodic check is scheduled at most once.
   */
  private boolean checksStarted;
  /**
   * Hash of the cached script evaluated on this launch, or null when the bundled script ran;
   * scriptReady() compares it with the marker.
   */
  private volatile String launchedHash;
  /**
   * The installed versionCode, or 0 if it could not be read; parse() treats only manifests
   * carrying this exact value as applicable.
   */
  private final int apkVersion;

  public ROScriptUpdater(Activity activity, ROCrashReporter reports) {
    this.activity = activity;
    this.reports = reports;
    directory = new File(activity.getFilesDir(), "ro_js");
    directory.mkdirs();
    activeManifest = new File(directory, "manifest.json");
    previousManifest = new File(directory, "previous.json");
    pendingLaunch = new File(directory, "pending-launch");
    blockedHash = new File(directory, "blocked-sha256");

    int version = 0;
    try {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    } catch (Exception exception) {
      Log.w(TAG, "Cannot read APK version", exception);
    }
    apkVersion = version;
  }

  public static void runScheduledCheck(ROScriptUpdater updater) {
    // Entry point called by DispatchTask kind 5 on the worker thread.
    updater.runCheck();
  }

  public void load(BabylonView view) {
    Patch active = readManifest(activeManifest);
    // A marker left over from an earlier launch means that launch's cached script never reached
    // scriptReady().
    if (active != null && pendingLaunch.isFile()) {
      try {
        // Only a marker naming the current active hash blames it; any other marker content is
        // simply deleted below.
        if (active.hash.equals(readFile(pendingLaunch, 128))) {
          // Appended, so a hash blocked by an earlier rollback stays blocked.
          writeAtomic(blockedHash, (readOptional(blockedHash) + active.hash + "\n")
              .getBytes(StandardCharsets.US_ASCII));
          // Rolls back only if the previous manifest verifies and its script file still matches
          // its size and hash.
          Patch previous = readManifest(previousManifest);
          if (previous != null && scriptBytes(previous) != null) {
            // The previous manifest's bytes are copied over the active one, which makes the older
            // script active again.
            writeAtomic(activeManifest, readBytes(previousManifest, MAX_MANIFEST));
            // The restored script is now the active one; if it fails too, the bundled script runs.
            previousManifest.delete();
            active = previous;
          } else {
            // With no usable fallback, the active manifest is removed and the bundled script runs.
            activeManifest.delete();
            active = null;
          }
          Log.w(TAG, "Cached JS did not finish loading; restored previous script");
        }
      } catch (Exception exception) {
        // Any read or write failure during rollback also drops the cached script for this launch.
        activeManifest.delete();
        active = null;
      }
      // The marker is cleared in every branch here, so the rollback decision is made once per
      // leftover marker.
      pendingLaunch.delete();
    }
    if (active != null) {
      try {
        byte[] js = scriptBytes(active);
        if (js != null) {
          // The marker is written before eval, so a crash during evaluation leaves it behind for
          // the next launch to act on.
          writeAtomic(pendingLaunch, active.hash.getBytes(StandardCharsets.US_ASCII));
          launchedHash = active.hash;
          if (reports != null) reports.setPatch(launchedHash);
          view.eval(new String(js, StandardCharsets.UTF_8), "ro-patch://experience.js");
          // The hash is always 64 hex characters after parse(), so the 12-character prefix is
          // always present.
          Log.i(TAG, "Loaded signed JS patch " + active.hash.substring(0, 12));
          startChecks();
          return;
        }
      } catch (Exception exception) {
        Log.w(TAG, "Cached JS could not be loaded", exception);
      }
      // Reached when the script bytes fail their check or eval throws; the cached patch is
      // discarded so the bundled script loads.
      pendingLaunch.delete();
      activeManifest.delete();
    }
    launchedHash = null;
    if (reports != null) reports.setPatch(null);
    view.loadScript("app:///Scripts/experience.js");
    startChecks();
  }

  public void scriptReady() {
    // The marker is deleted only while it still names this launch's script; a read failure leaves
    // it, so the next load() treats the script as failed.
    if (launchedHash != null) {
      try {
        if (launchedHash.equals(readFile(pendingLaunch, 128))) pendingLaunch.delete();
      } catch (Exception exception) {
        // The launch marker is left in place.
      }
    }
  }

  private synchronized void startChecks() {
    if (checksStarted || stopped) return;
    checksStarted = true;
    // The first check runs right away; each later one starts 120 seconds after the previous one
    // finishes, not on a fixed clock.
    worker.scheduleWithFixedDelay(new DispatchTask(this, 5), 0, 120, TimeUnit.SECONDS);
  }

  public void close() {
    stopped = true;
    // shutdownNow also interrupts a check in progress; stopped prevents further runs and any later
    // startChecks().
    worker.shutdownNow();
  }

  private void runCheck() {
    if (stopped) return;
    try {
      checkForUpdate();
    } catch (Exception exception) {
      Log.w(TAG, "JS patch check unavailable: " + exception.getClass().getSimpleName());
    }
  }

  private void checkForUpdate() throws IOException, InvalidKeyException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, SignatureException, CertificateException,
      InvalidKeySpecException, JSONException {
    byte[] manifestBytes = get(MANIFEST_PATH, MAX_MANIFEST);
    // A null result means the manifest verified but targets another schema or APK version, so the
    // check ends quietly.
    Patch fetched = parse(manifestBytes);
    if (fetched == null) return;
    // This is a substring test on the whole blocklist text, matched against the 64-character hash.
    if (readOptional(blockedHash).contains(fetched.hash)) return;

    Patch current = readManifest(activeManifest);
    // Skips unless the fetched version is strictly higher. For example, current 5 and fetched 5
    // with an intact script returns here, but if that script file is missing or corrupt, the same
    // version is downloaded again.
    if (current != null && fetched.version <= current.version && scriptBytes(current) != null) return;

    // The limit is one byte above the expected size, so an over-long body either exceeds the limit
    // in readStream or fails the length check below; downloadSize is at most 10 MiB, so adding one
    // cannot overflow.
    byte[] download = get(fetched.path, fetched.downloadSize + 1);
    if (download.length != fetched.downloadSize || !sha256(download).equals(fetched.downloadHash)) {
      throw new IOException("JS patch archive checksum mismatch");
    }
    byte[] js;
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(download))) {
      js = readStream(gzip, MAX_SCRIPT);
    }
    // The decompressed script must match the signed size and hash as well as the archive checks.
    if (js.length != fetched.size || !sha256(js).equals(fetched.hash)) {
      throw new IOException("JS patch checksum mismatch");
    }
    // Checked after the download and before any file is written, so a close() during download
    // changes nothing on disk.
    if (stopped) return;

    // The script is written before the manifest, so the active manifest never names a script file
    // that does not yet exist.
    writeAtomic(scriptFile(fetched), js);
    // The outgoing manifest becomes the rollback target only if its script is intact; otherwise no
    // fallback is kept.
    if (current != null && scriptBytes(current) != null) {
      writeAtomic(previousManifest, readBytes(activeManifest, MAX_MANIFEST));
    } else {
      previousManifest.delete();
    }
    writeAtomic(activeManifest, manifestBytes);
    // Keeps the new script and the one it replaces, which the previous manifest now names.
    pruneScripts(fetched, current);
    Log.i(TAG, "Signed JS patch downloaded; it will load on next launch: " + fetched.hash.substring(0, 12));
  }

  private byte[] get(String path, int maxBytes) throws IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    // The path is either the fixed manifest path or one parse() has checked against the
    // hash-derived pattern.
    URL url = new URL(BASE + path);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setSSLSocketFactory(socketFactory());
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      // Only 200 is accepted; because redirects are not followed, a 3xx response also ends in an
      // exception.
      if (connection.getResponseCode() != 200) {
        throw new IOException("Patch HTTP " + connection.getResponseCode());
      }
      // A missing Content-Length gives -1 and passes this check; readStream still enforces the cap
      // while reading.
      long length = connection.getContentLengthLong();
      if (length > maxBytes) throw new IOException("Patch too large");
      try (InputStream stream = connection.getInputStream()) {
        return readStream(stream, maxBytes);
      }
    } finally {
      connection.disconnect();
    }
  }

  private Patch parse(byte[] manifestBytes) throws IOException, InvalidKeyException,
      NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
    JSONObject envelope = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
    byte[] payloadBytes = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
    byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
    // The decoded sizes are capped before any signature work.
    if (payloadBytes.length > 4096 || signature.length > 256) throw new IOException("Patch manifest too large");

    PublicKey key = KeyFactory.getInstance("EC")
        .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(payloadBytes);
    // The signature covers the exact payload bytes, and the payload is parsed as JSON only after
    // it verifies.
    if (!verifier.verify(signature)) throw new IOException("Patch signature invalid");

    JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
    // Returns null instead of throwing, so readManifest treats a manifest for another APK version
    // as absent, and load() then uses the bundled script.
    if (payload.getInt("schema") != 1 || payload.getInt("apkVersion") != apkVersion) return null;

    Patch patch = new Patch(
        payload.getLong("version"),
        payload.getString("sha256"),
        payload.getString("path"),
        payload.getInt("bytes"),
        payload.getString("downloadSha256"),
        payload.getInt("downloadBytes"));
    // Both hashes must be 64 lowercase hex characters. The path must be exactly the one derived
    // from the hash, sizes must be between 1 and 10 MiB, and the version must be at least 1.
    if (!patch.hash.matches("[a-f0-9]{64}")
        || !patch.downloadHash.matches("[a-f0-9]{64}")
        || !patch.path.equals("/content/updates/experience-" + patch.hash + ".js.gz")
        || patch.size < 1
        || patch.size > MAX_SCRIPT
        || patch.downloadSize < 1
        || patch.downloadSize > MAX_SCRIPT
        || patch.version < 1) {
      throw new IOException("Patch metadata invalid");
    }
    return patch;
  }

  /**
   * Serves as the validity test for a cached script: it returns the bytes only when the file
   * exists and matches the patch's size and hash, and null on any mismatch or error.
   */
  private byte[] scriptBytes(Patch patch) {
    try {
      byte[] data = readBytes(scriptFile(patch), MAX_SCRIPT);
      return data.length == patch.size && sha256(data).equals(patch.hash) ? data : null;
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Deletes cached script files other than the ones for the two given patches; the null check on
   * retainedFallback covers a first download.
   */
  private void pruneScripts(Patch retained, Patch retainedFallback) {
    File[] files = directory.listFiles();
    if (files == null) return;
    for (File file : files) {
      // Only files named like a script are touched; manifests, the marker, the blocklist and .tmp
      // files are left alone.
      if (!file.getName().matches("experience-[a-f0-9]{64}\\.js")) continue;
      if (file.equals(scriptFile(retained))) continue;
      if (retainedFallback != null && file.equals(scriptFile(retainedFallback))) continue;
      file.delete();
    }
  }

  private File scriptFile(Patch patch) {
    return new File(directory, "experience-" + patch.hash + ".js");
  }

  private Patch readManifest(File file) {
    // Every stored manifest is verified again on each read, so a changed file or one for another
    // APK version reads as null.
    if (!file.isFile()) return null;
    try {
      return parse(readBytes(file, MAX_MANIFEST));
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Returns an empty string when the file is missing, unreadable or larger than 16 KiB.
   */
  private static String readOptional(File file) {
    try {
      return readFile(file, MAX_MANIFEST);
    } catch (Exception exception) {
      return "";
    }
  }

  private static byte[] readBytes(File file, int maxBytes) throws IOException {
    // The length check up front rejects an oversized file before it is opened; readStream checks
    // again while reading.
    if (!file.isFile() || file.length() > maxBytes) throw new IOException("Patch file unavailable");
    try (InputStream stream = new FileInputStream(file)) {
      return readStream(stream, maxBytes);
    }
  }

  private static String readFile(File file, int maxBytes) throws IOException {
    return new String(readBytes(file, maxBytes), StandardCharsets.US_ASCII);
  }

  private static byte[] readStream(InputStream stream, int maxBytes) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    int count;
    while ((count = stream.read(buffer)) != -1) {
      // Exactly maxBytes is allowed; with a limit of 16384, reading a 16385th byte throws.
      if (output.size() + count > maxBytes) throw new IOException("Patch exceeds size limit");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * Data is written to a sibling .tmp file and synced to disk before the rename, so the target
   * name never points at a partly written file. If the rename fails, an exception is thrown and
   * the .tmp file is left behind.
   */
  private static void writeAtomic(File target, byte[] data) throws IOException {
    File parent = target.getParentFile();
    File temporary = new File(parent, target.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(data);
      output.getFD().sync();
    }
    if (!temporary.renameTo(target)) throw new IOException("Cannot promote patch file");
  }

  private static String sha256(byte[] data) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(data);
    StringBuilder hex = new StringBuilder(hash.length * 2);
    // The mask turns a negative byte into 0 to 255 before formatting; for example, byte -1 becomes
    // 255 and prints as ff, so the result is always 64 lowercase hex characters.
    for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return hex.toString();
  }

  /**
   * Builds a factory trusting only the bundled gateway certificate the first time it is called and
   * reuses it after that; synchronized so concurrent checks share one factory.
   */
  private synchronized SSLSocketFactory socketFactory() throws IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    if (socketFactory != null) return socketFactory;

    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
    Certificate certificate;
    try (InputStream stream = activity.getAssets().open("certs/ro-patch.crt")) {
      certificate = certificateFactory.generateCertificate(stream);
    }
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null);
    store.setCertificateEntry("ro-patch-gateway", certificate);
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, factory.getTrustManagers(), new SecureRandom());
    socketFactory = context.getSocketFactory();
    return socketFactory;
  }

  /**
   * Metadata from a verified payload. Version orders the patches, while hash and size describe the
   * decompressed script. The download hash and download size describe the gzip archive fetched
   * from path.
   */
  public static final class Patch {
    final long version;
    final String hash;
    final String path;
    final int size;
    final String downloadHash;
    final int downloadSize;

    public Patch(long version, String hash, String path, int size, String downloadHash, int downloadSize) {
      this.version = version;
      this.hash = hash;
      this.path = path;
      this.size = size;
      this.downloadHash = downloadHash;
      this.downloadSize = downloadSize;
    }
  }
}
