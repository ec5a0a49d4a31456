/*
 * Installs and removes named content packs from JSON requests and answers each one through the
 * page's window.RO_PACK.onNative callback. request() queues each request on one single-thread
 * executor. An install checks that the archive sits directly in the ro_http cache and matches its
 * SHA-256, unzips it into a sibling .tmp folder, and renames that folder over the pack's folder.
 * packs.json, a name-to-version map, is then rewritten through a temporary file. bootScript()
 * hands the page the content root and that map, and after close() new requests are dropped and no
 * replies are sent.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.util.Log;

import com.library.babylonnative.BabylonView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Installs content packs that the page downloaded through the HTTP gateway's binary mode as
 * lasting content under files/ro_content, one folder per pack, listed in packs.json.
 */
final class ROContentInstaller {
	private static final String TAG = "ROContentInstaller";
	private final File cache;
	private final File root;
	private final File packs;
	private final BabylonView view;
	/**
	 * One thread, so requests queued by request() run one at a time and their read-then-write of
	 * packs.json does not interleave.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Volatile because close() sets it on the caller's thread while the worker reads it in emit().
	 */
	private volatile boolean stopped;

	public ROContentInstaller(Activity activity, BabylonView view) {
		this.view = view;
		cache = new File(activity.getCacheDir(), "ro_http");
		root = new File(activity.getFilesDir(), "ro_content");
		packs = new File(root, "packs.json");
	}

	/** Throws when packs.json exists but cannot be read as a JSON object. */
	public String bootScript() throws Exception {
		// The root ends in a slash, so a pack's URL is the root plus its name, as dispatchRequest
		// builds for the install reply.
		JSONObject content = new JSONObject().put("root", "file://" + root.getAbsolutePath() + "/")
				.put("packs", readPacks());
		return "window.RO_CONTENT = " + content + ";";
	}

	public void request(String text) {
		// Nothing is taken after close().
		if (stopped) return;
		try {
			// Execution can still be rejected if close() runs between the check above and this
			// call; the request is then dropped.
			worker.execute(new PairDispatchTask(this, text, 0));
		} catch (RejectedExecutionException ignored) {
		}
	}

	public void close() {
		stopped = true;
		// Interrupts the running task and discards queued ones.
		worker.shutdownNow();
	}

	static void dispatchRequest(ROContentInstaller installer, String text) {
		long id = 0;
		try {
			JSONObject request = new JSONObject(text);
			id = request.getLong("id");
			// Ids below 1, or a missing id that leaves id at 0, get no reply on any path.
			if (id < 1) return;
			String name = request.getString("name");
			// Keeps the name to one path segment: "pack_1" passes, while "Pack", "../x" or "a/b"
			// fail.
			if (!name.matches("[a-z0-9_-]{1,64}")) throw new IOException("Content pack name invalid");
			File folder = new File(installer.root, name);
			JSONObject reply = new JSONObject().put("name", name);
			String action = request.getString("action");
			if (action.equals("install")) {
				String version = request.getString("version");
				installer.install(folder, request.getString("file"), request.getString("sha256"));
				// packs.json changes only after install() returned without throwing.
				installer.writePacks(installer.readPacks().put(name, version));
				reply.put("version", version).put("root", "file://" + folder.getAbsolutePath() + "/");
			} else if (action.equals("remove")) {
				// Removing a pack that is not installed still succeeds and replies with its name.
				delete(folder);
				JSONObject installed = installer.readPacks();
				installed.remove(name);
				installer.writePacks(installed);
			} else {
				throw new IOException("Content action invalid");
			}
			installer.emit(id, reply);
		} catch (Exception error) {
			// Only the exception's class name is logged.
			Log.w(TAG, "id=" + id + " failed error=" + error.getClass().getSimpleName());
			// A failure replies with the id alone.
			if (id > 0) installer.emit(id, new JSONObject());
		}
	}

	/**
	 * The archive must lie directly in the HTTP gateway's cache and match its SHA-256. Entries
	 * are unpacked into a temporary folder that then replaces the pack's folder, so a failed
	 * install leaves the installed pack as it was.
	 */
	private void install(File folder, String file, String sha256) throws Exception {
		if (!file.startsWith("file://")) throw new IOException("Content file invalid");
		File archive = new File(file.substring(7)).getCanonicalFile();
		if (!archive.isFile() || !cache.getCanonicalFile().equals(archive.getParentFile())) {
			throw new IOException("Content file invalid");
		}
		// sha256() yields lowercase hex, so the requested checksum must be lowercase to match.
		if (!sha256(archive).equals(sha256)) throw new IOException("Content checksum mismatch");
		// Pack names cannot contain a dot, so "name.tmp" never clashes with a real pack folder.
		File temporary = new File(root, folder.getName() + ".tmp");
		// Clears whatever an earlier failed install left behind.
		delete(temporary);
		temporary.mkdirs();
		// The trailing separator stops a sibling such as "name.tmpx" from passing the prefix
		// check.
		String base = temporary.getCanonicalPath() + File.separator;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			byte[] buffer = new byte[65536];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File target = new File(temporary, entry.getName());
				// An entry whose path would leave the temporary folder fails the install.
				if (!target.getCanonicalPath().startsWith(base)) throw new IOException("Content entry invalid");
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives may hold files without entries for their folders.
				target.getParentFile().mkdirs();
				try (OutputStream output = new FileOutputStream(target)) {
					// read() returns -1 at the end of the current entry, not of the archive.
					for (int count; (count = zip.read(buffer)) != -1;) output.write(buffer, 0, count);
				}
			}
		} catch (Exception error) {
			delete(temporary);
			throw error;
		}
		delete(folder);
		if (!temporary.renameTo(folder)) throw new IOException("Cannot promote content pack");
	}

	private JSONObject readPacks() throws Exception {
		// A missing packs.json means no packs are installed.
		if (!packs.exists()) return new JSONObject();
		return new JSONObject(new String(Files.readAllBytes(packs.toPath()), StandardCharsets.UTF_8));
	}

	private void writePacks(JSONObject installed) throws IOException {
		root.mkdirs();
		// The list is written to a temporary file and then renamed over packs.json, so a failed
		// write leaves the old list in place.
		File temporary = new File(root, "packs.json.tmp");
		Files.write(temporary.toPath(), installed.toString().getBytes(StandardCharsets.UTF_8));
		if (!temporary.renameTo(packs)) throw new IOException("Cannot promote packs.json");
	}

	private void emit(long id, JSONObject response) {
		// After close() no reply is sent.
		if (stopped) return;
		try {
			response.put("id", id);
			// The script does nothing when RO_PACK is not defined, and an error thrown by onNative
			// is logged in the page's console with the id.
			view.eval("try{if(window.RO_PACK)window.RO_PACK.onNative(" + response +
					");}catch(error){console.log('[RO_PACK_CALLBACK] id=" + id + " failed');}",
					"pack-response.js");
		} catch (Exception error) {
			Log.w(TAG, "id=" + id + " stage=eval-failed error=" + error.getClass().getSimpleName());
		}
	}

	private static String sha256(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
		}
		StringBuilder hex = new StringBuilder();
		// "& 0xff" maps each byte to 0–255 so it prints as two hex digits: byte -1 gives "ff".
		for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		return hex.toString();
	}

	private static void delete(File file) {
		// listFiles() returns null for a plain file or a missing path, which ends the recursion;
		// failed deletes are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}
}
