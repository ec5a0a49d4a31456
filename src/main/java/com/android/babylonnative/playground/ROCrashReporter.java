/*
 * Saves this process's log snapshot to evidence.json, every 10 seconds while resumed and once more
 * on pause. At start, collectExits reads the previous run's evidence and turns newer crash,
 * native-crash and ANR exits into report-<time>.json files. Each new report is then either sent at
 * once, when auto-send is on, or offered in a dialog whose buttons send it, send it and turn on
 * auto-send, or delete it. Reports are POSTed to the gateway's /api/reports. The store is pruned
 * to 8 reports, oldest first. One scheduled worker thread runs the file and network work in queue
 * order.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Keeps this process's own log as evidence for the next run, turns earlier crash and ANR exits
 * into report files under files/ro_reports, and sends them to the gateway with the player's
 * consent. All file and network work runs on one worker thread.
 */
final class ROCrashReporter {
	private static final String TAG = "ROCrashReporter";
	private static final String AUTO_SEND = "auto_send";
	private static final String HANDLED_AT = "handled_at";
	private final Activity activity;
	private final File directory;
	private final File evidence;
	private final SharedPreferences prefs;
	private final ROGatewayTLS tls;
	/**
	 * Single thread, so collectExits, the evidence saves, sends and deletes run strictly in the
	 * order they were queued.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private ROAppLog log;
	/**
	 * The periodic save, or null while paused.
	 */
	private ScheduledFuture<?> saving;

	public ROCrashReporter(Activity activity) {
		this.activity = activity;
		directory = new File(activity.getFilesDir(), "ro_reports");
		directory.mkdirs();
		evidence = new File(directory, "evidence.json");
		prefs = activity.getSharedPreferences("ro_crash_reports", Context.MODE_PRIVATE);
		tls = new ROGatewayTLS(activity);
		try {
			// If the log cannot be made it stays null, and every use below checks for that.
			log = new ROAppLog(activity, null);
			log.start();
		} catch (Exception error) {
			Log.w(TAG, "App log unavailable type=" + error.getClass().getSimpleName());
		}
		// Queued first, so the previous run's evidence is read before any save overwrites it.
		execute(this::collectExits);
	}

	public void onResume() {
		// The null check stops a second resume from starting a second schedule. With a fixed
		// delay, each save starts 10 seconds after the previous one ends.
		if (saving == null) saving = worker.scheduleWithFixedDelay(this::saveEvidence, 0, 10, TimeUnit.SECONDS);
	}

	public void onPause() {
		// cancel(false) lets a save in progress finish. One more save is then queued so the
		// evidence matches the moment of pausing.
		if (saving != null) saving.cancel(false);
		saving = null;
		execute(this::saveEvidence);
	}

	public void close() {
		// Queued sends are dropped, and later execute() calls drop their work through the catch.
		worker.shutdownNow();
		if (log != null) log.close();
	}

	public void setPatch(String hash) {
		if (log == null) return;
		// Locks the log's metadata object while the "patch" key is changed or, for a null hash,
		// removed.
		synchronized (log.metadata) {
			if (hash == null) log.metadata.remove("patch");
			else try { log.metadata.put("patch", hash); } catch (Exception ignored) { }
		}
	}

	public void tcpFailure(JSONObject event) {
		if (log != null) log.diagnostic(event);
	}

	/** The page's __REPORT__ text, a JSON object of game events. */
	public void handle(String text) {
		execute(new PairDispatchTask(this, text, 2));
	}

	static void handleReport(ROCrashReporter reporter, String text) {
		try {
			if (reporter.log != null) reporter.log.diagnostic(new JSONObject(text));
		} catch (Exception ignored) {
			// Text that is not a JSON object is dropped.
		}
	}

	public void showSettings() {
		activity.runOnUiThread(() -> {
			if (activity.isFinishing() || activity.isDestroyed()) return;
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView waiting = new TextView(activity);
			// Counts waiting report files on the UI thread when the dialog opens.
			waiting.setText("Laporan menunggu: " + reports().length);
			layout.addView(waiting);
			Button send = new Button(activity);
			resetButton(send);
			send.setOnClickListener(view -> {
				// The button stays disabled until sendAll() has finished on the worker and a task
				// has been posted back to the UI thread.
				send.setEnabled(false);
				send.setText("Menghantar...");
				execute(() -> {
					sendAll();
					activity.runOnUiThread(new DispatchTask(send, 1));
				});
			});
			layout.addView(send);
			Button auto = new Button(activity);
			auto.setOnClickListener(view -> {
				// Flips the stored flag, which is false when never set.
				prefs.edit().putBoolean(AUTO_SEND, !prefs.getBoolean(AUTO_SEND, false)).apply();
				auto.post(new PairDispatchTask(this, auto, 1));
			});
			auto.post(new PairDispatchTask(this, auto, 1));
			layout.addView(auto);
			new AlertDialog.Builder(activity).setTitle("Laporan ranap").setView(layout)
					.setNegativeButton("Tutup", null).show();
		});
	}

	static void updateButton(ROCrashReporter reporter, Button button) {
		button.setText(reporter.prefs.getBoolean(AUTO_SEND, false) ? "Auto-hantar: Hidup" : "Auto-hantar: Mati");
	}

	static void resetButton(Button button) {
		button.setEnabled(true);
		button.setText("Hantar laporan");
	}

	static void onReportDialogPositive(ROCrashReporter reporter, String message, DialogInterface dialog, int which) {
		// The message is the report's file name, as passed to the dialog by ask().
		reporter.execute(() -> reporter.send(new File(reporter.directory, message)));
	}

	static void onReportDialogNeutral(ROCrashReporter reporter, String message, DialogInterface dialog, int which) {
		reporter.prefs.edit().putBoolean(AUTO_SEND, true).apply();
		onReportDialogPositive(reporter, message, dialog, which);
	}

	static void onReportDialogNegative(ROCrashReporter reporter, String message, DialogInterface dialog, int which) {
		// The delete is queued behind any earlier work on the worker, including sends.
		reporter.execute(() -> new File(reporter.directory, message).delete());
	}

	private void execute(Runnable task) {
		try {
			worker.execute(task);
		} catch (RejectedExecutionException ignored) {
			// Closed: the work is dropped.
		}
	}

	private void saveEvidence() {
		if (log == null) return;
		try {
			// write() renames a finished temporary file over evidence.json, so a failed save
			// leaves the last good snapshot.
			write(evidence, log.snapshot().toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception error) {
			Log.w(TAG, "Evidence not saved type=" + error.getClass().getSimpleName());
		}
	}

	/**
	 * Turns each crash, native crash or ANR newer than the last one handled into a report file,
	 * with the previous run's evidence when it came from the same process.
	 */
	private void collectExits() {
		JSONObject previous = null;
		try {
			// This runs before any save because the constructor queues it first.
			previous = new JSONObject(new String(Files.readAllBytes(evidence.toPath()), StandardCharsets.UTF_8));
		} catch (Exception ignored) {
			// No evidence was left by an earlier run.
		}
		List<File> created = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				// Timestamp of the newest exit already looked at; 0 on a first run, so every
				// listed exit counts as new.
				long handled = prefs.getLong(HANDLED_AT, 0);
				long newest = handled;
				ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				for (Object item : ExitReasons.historicalExitReasons(manager, activity.getPackageName())) {
					ApplicationExitInfo exit = (ApplicationExitInfo) item;
					if (exit.getTimestamp() <= handled) continue;
					// The mark moves past every newer exit, including those that give no report,
					// so none is looked at twice.
					newest = Math.max(newest, exit.getTimestamp());
					int reason = exit.getReason();
					if (reason != ApplicationExitInfo.REASON_CRASH && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
							&& reason != ApplicationExitInfo.REASON_ANR) continue;
					// Evidence belongs to this exit only when its pid matches: evidence pid 4321
					// and exit pid 4321.
					JSONObject same = previous != null && previous.optInt("pid") == exit.getPid() ? previous : null;
					JSONObject report = new JSONObject().put("exit", new JSONObject().put("reason", reason)
							.put("description", exit.getDescription()).put("pid", exit.getPid())
							.put("timestamp", exit.getTimestamp()));
					if (same != null) {
						// Copied so that removing app_log leaves previous unchanged for later
						// exits in the loop.
						JSONObject metadata = new JSONObject(same.toString());
						metadata.remove("app_log");
						report.put("metadata", metadata);
					}
					report.put("app_log", ROAppLog.forExit(exit.getPid(), exit.getRealUid(), exit.getTimestamp(), same));
					if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
						byte[] trace = ROAppLog.nativeCrashTrace(exit.getPid(), exit.getRealUid(), exit.getTimestamp(), exit.getProcessName());
						if (trace != null) report.put("native_trace", new String(trace, StandardCharsets.UTF_8));
					}
					File file = new File(directory, "report-" + exit.getTimestamp() + ".json");
					write(file, report.toString().getBytes(StandardCharsets.UTF_8));
					created.add(file);
				}
				// If an exception ends the loop, the mark does not move and these exits are read
				// again next run.
				prefs.edit().putLong(HANDLED_AT, newest).apply();
			} catch (Exception error) {
				Log.w(TAG, "Exit reasons unavailable type=" + error.getClass().getSimpleName());
			}
		}
		// Pruning comes first, so a new report that was pruned away fails the isFile check below
		// and is neither sent nor offered.
		prune();
		for (File file : created) {
			if (!file.isFile()) continue;
			if (prefs.getBoolean(AUTO_SEND, false)) send(file);
			else activity.runOnUiThread(() -> ask(file.getName()));
		}
	}

	private void ask(String name) {
		// No dialog while the activity is going away; the report stays waiting.
		if (activity.isFinishing() || activity.isDestroyed()) return;
		new AlertDialog.Builder(activity)
				.setTitle("Laporan ranap")
				.setMessage("Permainan ditutup secara tidak dijangka sebelum ini. Hantar laporan untuk membantu kami membaikinya?")
				.setPositiveButton("Hantar", new CrashDialogClickListener(this, name, 0))
				.setNeutralButton("Sentiasa hantar", new CrashDialogClickListener(this, name, 1))
				.setNegativeButton("Buang", new CrashDialogClickListener(this, name, 2))
				.show();
	}

	/** Makes a report of this session now, then sends it with every waiting report. */
	private void sendAll() {
		if (log != null) {
			try {
				// A report of the running session is added and then counted in the 8 that pruning
				// keeps.
				JSONObject report = new JSONObject().put("session", log.snapshot());
				write(new File(directory, "report-" + System.currentTimeMillis() + ".json"),
						report.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception error) {
				Log.w(TAG, "Session report not saved type=" + error.getClass().getSimpleName());
			}
			prune();
		}
		// Sent one by one in the order reports() returns.
		for (File file : reports()) send(file);
	}

	/** A 2xx answer deletes the report; anything else leaves it waiting. */
	private void send(File file) {
		try {
			byte[] body = Files.readAllBytes(file.toPath());
			HttpsURLConnection connection = tls.open(new URL(ROGatewayTLS.BASE + "/api/reports"));
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				// Sends exactly body.length bytes as the request body, with no chunking.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(body);
				}
				int status = connection.getResponseCode();
				// A non-2xx status, like any exception below, keeps the file for a later send.
				if (status >= 200 && status < 300) file.delete();
				else Log.w(TAG, "Report not sent status=" + status);
			} finally {
				connection.disconnect();
			}
		} catch (Exception error) {
			Log.w(TAG, "Report not sent type=" + error.getClass().getSimpleName());
		}
	}

	private File[] reports() {
		// The filter leaves out evidence.json and "report-….json.tmp" files.
		File[] files = directory.listFiles((folder, name) -> name.startsWith("report-") && name.endsWith(".json"));
		// listFiles() returns null when the folder is missing or unreadable.
		if (files == null) return new File[0];
		Arrays.sort(files, Comparator.comparingLong(new FileModifiedFunction()));
		return files;
	}

	/** Keeps at most 8 reports, deleting the oldest first. */
	private void prune() {
		File[] files = reports();
		// With 11 reports the files at indexes 0, 1 and 2 are deleted; with 8 or fewer nothing is.
		for (int i = 0; i < files.length - 8; i++) files[i].delete();
	}

	private static void write(File target, byte[] data) throws IOException {
		File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
		Files.write(temporary.toPath(), data);
		// The target is replaced whole or left as it was.
		if (!temporary.renameTo(target)) throw new IOException("Cannot promote " + target.getName());
	}
}
