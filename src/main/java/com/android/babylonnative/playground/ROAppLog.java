/*
 * Captures a size-, count- and age-bounded tail of this process's own logcat output, mixed with
 * formatted event lines, and turns it into JSON log reports with secrets and personal data
 * redacted. readOwnLog streams logcat filtered by pid, uid and the FILTERS tags. It runs each line
 * through parse and appends survivors to the shared tail deque, whose lock also guards the running
 * byte total. diagnostic feeds the same deque, and snapshot copies metadata and the pruned tail
 * into a report built by log. The static forExit and nativeCrashTrace run one-shot logcat dumps,
 * each limited by a line cap, a time window around crashAt and a timeout thread.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small Armageddon-owned logcat capture and redaction helper. */
final class ROAppLog {
	/**
	 * Age window in milliseconds: prune drops head entries older than now minus 120000, and log
	 * reports from as until minus WINDOW.
	 */
	static final long WINDOW = 120_000L;
	/**
	 * Cap of 65536 bytes on the summed UTF-8 size of each stored event's JSON text.
	 */
	static final int MAX_BYTES = 64 * 1_024;
	/**
	 * Matches logcat "threadtime" lines with "epoch" timestamps: group 1 is seconds with a
	 * fraction, 2 pid, 3 tid, 4 level, 5 tag, 6 message.
	 */
	private static final Pattern LINE = Pattern.compile("^\\s*(\\d+\\.\\d+)\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEF])\\s+([^:]+): ?(.*)$");
	/**
	 * Logcat filter specs, where "*:S" silences every other tag; parse also uses them as a tag
	 * allowlist by matching the "tag:" prefix.
	 */
	private static final String[] FILTERS = {"ROGatewayTCP:W", "ROCrashReporter:W", "AndroidRuntime:E", "BabylonNative:I", "BGFX:W", "libc:F", "DEBUG:F", "*:S"};
	/**
	 * Guarded by synchronizing on itself; bytes is read and changed only under that lock so it
	 * always equals the summed size of the entries.
	 */
	private final ArrayDeque<JSONObject> tail = new ArrayDeque<>();
	private int bytes;
	final JSONObject metadata;
	/**
	 * These three are volatile because the reader thread writes them while close and snapshot read
	 * them from other threads.
	 */
	private volatile boolean closed;
	private volatile String status = "starting";
	private volatile Process reader;

	/**
	 * Throws if the package info lookup fails; the first event records versionCode under "status",
	 * which diagnostic prints through optInt.
	 */
	public ROAppLog(Activity activity, String armageddonVersion) throws PackageManager.NameNotFoundException, JSONException {
		PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		metadata = new JSONObject()
				.put("id", UUID.randomUUID().toString()).put("pid", android.os.Process.myPid()).put("uid", android.os.Process.myUid()).put("started_at", System.currentTimeMillis())
				.put("apk", new JSONObject().put("version", packageInfo.versionName).put("code", packageInfo.versionCode))
				.put("patch", armageddonVersion);
		diagnostic(new JSONObject().put("event", "process-start").put("status", packageInfo.versionCode));
	}

	/**
	 * The thread is a daemon so a blocking logcat read never keeps the process alive.
	 */
	public void start() {
		Thread thread = new Thread(new DispatchTask(this, 0), "ro-own-log");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * closed is set before reader is read: either this call sees the process and stops it, or
	 * readOwnLog sees closed right after publishing it and stops it itself.
	 */
	public void close() { closed = true; Process p = reader; if (p != null) stop(p); }

	/**
	 * Builds one line: the event name capped at 48 chars, then known keys in a fixed order, for
	 * example {"event":"warp","map":"m1","x":5} gives "warp map=m1 x=5"; non-numeric values under
	 * the numeric keys print as 0.
	 */
	public void diagnostic(JSONObject detail) {
		try {
			StringBuilder text = new StringBuilder(safeText(detail.optString("event"), 48));
			for (String key : new String[] {"map", "route", "type"}) {
				if (!detail.has(key)) continue;
				text.append(' ').append(key).append('=').append(safeText(detail.optString(key), 80));
			}
			for (String key : new String[] {"skill", "target", "x", "y", "status", "generation"}) if (detail.has(key)) text.append(' ').append(key).append('=').append(detail.optInt(key));
			// Only tcp-failure events carry the extra text and counter keys, and they are stored
			// at level W instead of I.
			if ("tcp-failure".equals(detail.optString("event"))) {
				for (String key : new String[] {"phase", "cause", "exception", "message"}) if (detail.has(key)) text.append(' ').append(key).append('=').append(safeText(detail.optString(key), 240));
				for (String key : new String[] {"link_id", "packet", "expected_bytes", "buffered_bytes", "last_packet", "received_packets", "received_bytes", "last_receive_age_ms", "queued_packets", "queued_bytes", "batch", "batch_age_ms"}) if (detail.has(key)) text.append(' ').append(key).append('=').append(detail.optLong(key));
			}
			append(new JSONObject().put("at", System.currentTimeMillis()).put("level", "tcp-failure".equals(detail.optString("event")) ? "W" : "I").put("tag", "RO_EVENT").put("text", text.toString()));
		} catch (Exception ignored) { }
	}

	/**
	 * Locks tail, then metadata. The metadata copy is made via toString, so adding updated_at
	 * never changes the shared object. logcat_status keeps the raw status even when log reports
	 * "empty".
	 */
	public JSONObject snapshot() throws JSONException {
		synchronized (tail) {
			prune(System.currentTimeMillis());
			synchronized (metadata) {
				return new JSONObject(metadata.toString()).put("updated_at", System.currentTimeMillis())
						.put("app_log", log(new JSONArray(tail), status, System.currentTimeMillis()).put("logcat_status", status));
			}
		}
	}

	/**
	 * Makes two passes over the crash buffer. The first finds the pids that logged "Cmdline:
	 * <cmdline>" within 2.5 s of crashAt. The second takes each pid in order and returns the first
	 * trace that names processId. Returns null if none qualifies or anything throws.
	 */
	public static byte[] nativeCrashTrace(int processId, int applicationId, long crashAt, String cmdline) {
		try {
			List<String> readArguments = new ArrayList<>();
			Set<Integer> processIds = new LinkedHashSet<>();
			// The -e filter is a regex, so dots in cmdline are escaped to match literally.
			Collections.addAll(readArguments, "/system/bin/logcat", "-d", "-b", "crash", "--uid=" + applicationId, "-t", "400", "-v", "threadtime", "-v", "epoch", "-e", "Cmdline: " + cmdline.replace(".", "\\."), "DEBUG:F", "*:S");
			for (String dumpLine : boundedLines(new ProcessBuilder(readArguments))) {
				Matcher dump = LINE.matcher(dumpLine); if (!dump.matches()) continue;
				long dumpAt = (long)(Double.parseDouble(dump.group(1)) * 1_000d);
				// The exact comparison after trim rejects lines where the -e regex matched only a
				// substring or a longer command line.
				if (dumpAt < crashAt - 2_500L || dumpAt > crashAt + 2_500L || !dump.group(6).trim().equals("Cmdline: " + cmdline)) continue;
				processIds.add(Integer.parseInt(dump.group(2)));
			}

			for (int dumpPid : processIds) {
				List<String> pidArguments = new ArrayList<>();
				Collections.addAll(pidArguments, "/system/bin/logcat", "-d", "-b", "crash", "--uid=" + applicationId, "--pid=" + dumpPid, "-t", "400", "-v", "threadtime", "-v", "epoch", "DEBUG:F", "*:S");
				List<String> trace = new ArrayList<>(); boolean selected = false; int selectedBytes = 0;
				for (String line : boundedLines(new ProcessBuilder(pidArguments))) {
					Matcher match = LINE.matcher(line); if (!match.matches() || Integer.parseInt(match.group(2)) != dumpPid) continue;
					long lineAt = (long)(Double.parseDouble(match.group(1)) * 1_000d); if (lineAt < crashAt - 2_500L || lineAt > crashAt + 2_500L) continue;
					// Once a "pid: <processId>, ... >>> cmdline <<<" header is seen, selected
					// stays true; Pattern.quote keeps cmdline literal.
					String message = match.group(6); selected |= message.matches("^pid: " + processId + ",.*" + Pattern.quote(">>> " + cmdline + " <<<") + ".*");
					// Only header, signal, cause and backtrace frame lines such as "#00 pc ..."
					// are kept.
					if (!(message.startsWith("Cmdline: ") || message.startsWith("pid: ") || message.startsWith("signal ") || message.startsWith("Cause: ") || message.trim().matches("^#\\d+\\s+pc\\s+.*"))) continue;
					// selectedBytes also counts lines that are skipped, so once 64 KiB is passed
					// every later line is dropped; at most 96 lines are kept.
					String reported = safeText(message.replaceAll("/data/app/[^\\s]+/base\\.apk", "base.apk"), 1_500); selectedBytes += reported.getBytes(StandardCharsets.UTF_8).length; if (selectedBytes > 64 * 1_024 || trace.size() >= 96) continue; trace.add(reported);
				}
				if (!selected || trace.isEmpty()) continue;
				return String.join("\n", trace).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception ignored) { }
		return null;
	}

	/**
	 * reader is published before closed is checked, so a concurrent close cannot miss the process.
	 * The loop ends on close or end of stream. Lines dated before started_at or over 1 s in the
	 * future are rejected.
	 */
	static void readOwnLog(ROAppLog log) {
		try {
			Process process = command(android.os.Process.myPid(), android.os.Process.myUid(), false).start(); log.reader = process; if (log.closed) { stop(process); return; }
			log.status = "available";
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; !log.closed && (line = reader.readLine()) != null;) { JSONObject event = parse(line, android.os.Process.myPid(), log.metadata.getLong("started_at"), System.currentTimeMillis() + 1_000L); if (event != null) log.append(event); }
			}
			// The stream ending without close means logcat quit, so the status reports
			// unavailable.
			if (!log.closed) log.status = "unavailable";
		} catch (Exception ignored) { log.status = "unavailable"; }
		finally { Process process = log.reader; if (process != null) stop(process); log.reader = null; }
	}

	/**
	 * Merges events embedded in an earlier snapshot with a fresh 256-line dump for pid and uid,
	 * keeping times from crashAt minus 120 s to crashAt plus 1 s. Exact duplicates, compared by
	 * JSON text, are skipped.
	 */
	public static JSONObject forExit(int pid, int uid, long crashAt, JSONObject evidence) throws JSONException {
		ArrayDeque<JSONObject> filtered = new ArrayDeque<>();
		JSONArray embedded = evidence != null && evidence.optJSONObject("app_log") != null ? evidence.getJSONObject("app_log").optJSONArray("lines") : null;
		if (embedded != null) for (int i = 0; i < embedded.length(); i++) { JSONObject event = embedded.getJSONObject(i); if (event.optLong("at") < crashAt - WINDOW || event.optLong("at") > crashAt + 1_000L) continue; filtered.add(event); }
		String status = "unavailable"; Process process = null;
		try {
			process = command(pid, uid, true).start(); Thread timeout = new Thread(new ProcessTask(process, 1), "ro-log-timeout"); timeout.setDaemon(true); timeout.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				int processed = 0;
				// At most 512 dumped lines are processed; duplicate checking scans every kept
				// event.
				for (String line; (line = reader.readLine()) != null && processed++ < 512;) { JSONObject event = parse(line, pid, crashAt - WINDOW, crashAt + 1_000L); if (event == null) continue; boolean duplicate = false; for (JSONObject seen : filtered) if (seen.toString().equals(event.toString())) { duplicate = true; break; } if (!duplicate) filtered.add(event); }
			}
			// Logcat status counts as available only if the dump exits with code 0 within the
			// brief wait.
			if (ApiCompat.waitForProcessBriefly(process) && process.exitValue() == 0) status = "available";
		} catch (Exception ignored) { } finally { if (process != null) stop(process); }
		ArrayList<JSONObject> lines = new ArrayList<>(filtered); lines.sort(new JsonObjectComparator());
		// After sorting, entries are dropped from the front until at most 128 remain and the total
		// is within MAX_BYTES. Any kept line makes the status "available".
		ArrayDeque<JSONObject> bounded = new ArrayDeque<>(lines); int bytes = 0; for (JSONObject event : bounded) bytes += event.toString().getBytes(StandardCharsets.UTF_8).length;
		while (!bounded.isEmpty() && (bytes > MAX_BYTES || bounded.size() > 128)) bytes -= bounded.removeFirst().toString().getBytes(StandardCharsets.UTF_8).length;
		return log(new JSONArray(bounded), bounded.isEmpty() ? status : "available", crashAt);
	}

	/**
	 * Events without "at" compare as time 0.
	 */
	static int compareByTime(JSONObject first, JSONObject second) {
		return Long.compare(first.optLong("at"), second.optLong("at"));
	}

	/**
	 * Stops the process if the wait reports false or is interrupted.
	 */
	static void awaitOrStopBounded(Process process) {
		try { if (!ApiCompat.waitForProcess(process)) stop(process); } catch (InterruptedException e) { stop(process); }
	}

	static void awaitOrStopForExit(Process process) {
		awaitOrStopBounded(process);
	}

	/**
	 * Counts RO_EVENT lines and W, E or F lines, skipping non-object entries; an available log
	 * with no lines is reported as "empty".
	 */
	public static JSONObject log(JSONArray lines, String status, long until) throws JSONException {
		int events = 0, errors = 0; for (int i = 0; i < lines.length(); i++) {
			JSONObject entry = lines.optJSONObject(i); if (entry == null) continue;
			if ("RO_EVENT".equals(entry.optString("tag"))) events++; if (entry.optString("level").matches("[WEF]")) errors++;
		}
		return new JSONObject().put("scope", "Armageddon process only").put("status", lines.length() == 0 && "available".equals(status) ? "empty" : status).put("from", until - WINDOW).put("until", until).put("max_bytes", MAX_BYTES)
				.put("lines", lines).put("line_count", lines.length()).put("event_count", events).put("error_count", errors);
	}

	private void append(JSONObject event) {
		// The size added here must match the size prune subtracts, both measured from toString.
		synchronized (tail) { tail.add(event); bytes += event.toString().getBytes(StandardCharsets.UTF_8).length; prune(System.currentTimeMillis()); }
	}

	/**
	 * Only the head's age is checked, so age pruning depends on entries arriving in time order.
	 */
	private void prune(long now) {
		while (!tail.isEmpty() && (tail.size() > 128 || bytes > MAX_BYTES || tail.peekFirst().optLong("at") < now - WINDOW)) bytes -= tail.removeFirst().toString().getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Dump mode uses "-t 256" to print the last 256 lines and exit; stream mode uses "-T 1" and
	 * keeps following new lines. Both read the main and crash buffers and discard stderr.
	 */
	private static ProcessBuilder command(int pid, int uid, boolean dump) {
		ArrayList<String> arguments = new ArrayList<>(); arguments.add("/system/bin/logcat"); arguments.add("--pid=" + pid); arguments.add("--uid=" + uid); arguments.add("-b"); arguments.add("main"); arguments.add("-b"); arguments.add("crash"); arguments.add("-v"); arguments.add("threadtime"); arguments.add("-v"); arguments.add("epoch"); arguments.add(dump ? "-t" : "-T"); arguments.add(dump ? "256" : "1"); for (String filter : FILTERS) arguments.add(filter); return new ProcessBuilder(arguments).redirectError(new File("/dev/null"));
	}

	/**
	 * Reads at most 512 lines, drops lines over 8 KiB, and always stops the process, even when
	 * reading fails.
	 */
	private static List<String> boundedLines(ProcessBuilder arguments) throws IOException {
		Process process = arguments.redirectError(new File("/dev/null")).start();
		Thread timeout = new Thread(new ProcessTask(process, 0), "ro-tombstone-timeout");
		timeout.setDaemon(true); timeout.start(); List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) { int read = 0; for (String line; (line = reader.readLine()) != null && read++ < 512;) if (line.length() <= 8 * 1_024) lines.add(line); } finally { stop(process); }
		return lines;
	}

	/** Parses only bounded lines owned by this app and drops product data. */
	private static JSONObject parse(String line, int pid, long from, long until) throws JSONException {
		// Rejects over-long lines, lines not in the expected format, and lines from other pids.
		if (line.length() > 8 * 1_024) return null; Matcher match = LINE.matcher(line); if (!match.matches() || Integer.parseInt(match.group(2)) != pid) return null;
		// The seconds timestamp becomes milliseconds, for example "12.345" gives 12345; both
		// window ends are inclusive.
		long at = (long)(Double.parseDouble(match.group(1)) * 1_000d); if (at < from || at > until) return null; String text = match.group(6), tag = match.group(5).trim();
		for (String filter : FILTERS) if (filter.startsWith(tag + ":")) {
			// Info lines survive only when they look like an uncaught error, an exception or a
			// stack frame; W, E and F lines skip this check.
			if ("I".equals(match.group(4)) && !text.matches("(?is).*(\\[Uncaught Error\\]|Unhandled exception|^\\s*(?:at\\s|[A-Za-z]*Error:)).*")) return null;
			// Drops lines that may carry chat, login or credential data.
			if (text.matches("(?is).*(\\bchat\\b|\\bnpc\\b|\\blogin\\b|request body|payload[=:]|packet[=:]|authorization|password|passwd|cookie|secret|token[=:]|session[_-]?(?:id|key)[=:]).*")) return null;
			return new JSONObject().put("at", at).put("level", match.group(4)).put("tag", tag).put("text", safeText(text, 1_500));
		}
		return null;
	}

	/**
	 * Treats null as empty. Masks key=value secrets, bearer tokens, URLs, emails and runs of 80 or
	 * more base64-like chars, for example "token: abc, x" becomes "token=[redacted], x". Then
	 * truncates to limit chars.
	 */
	public static String safeText(String value, int limit) {
		String text = (value == null ? "" : value)
				.replaceAll("(?i)(password|passwd|authorization|cookie|token|session[_-]?(?:id|key)?|secret)\\s*[=:]\\s*[^\\s,;]+", "$1=[redacted]")
				.replaceAll("(?i)Bearer\\s+[^\\s]+", "Bearer [redacted]").replaceAll("https?://[^\\s)]+", "[URL]")
				.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "[email]").replaceAll("[A-Za-z0-9_+/=-]{80,}", "[data]");
		return text.length() > limit ? text.substring(0, limit) : text;
	}

	/**
	 * On API 26 and later, uses the ApiCompat force path; any exception falls back to plain
	 * destroy.
	 */
	private static void stop(Process process) {
		try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.forceDestroy(process); else process.destroy(); } catch (Exception ignored) { process.destroy(); }
	}

}
