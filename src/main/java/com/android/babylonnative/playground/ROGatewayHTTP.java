/*
 * Bridges HTTP requests from the JavaScript side of a BabylonView to native HTTPS connections.
 * request() parses a JSON message and handles release and cancel commands. Any other message
 * registers a Task under its id and submits execute() to a fixed worker pool. execute() checks the
 * route and method, opens the connection through ROGatewayTLS, reads the response into memory or a
 * cache file, and returns it through emit(), which runs a callback script in the view. request(),
 * execute() and close() share the tasks map; once close() runs, emit() delivers nothing.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.library.babylonnative.BabylonView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ROGatewayHTTP {
	private static final String TAG = "ROGatewayHTTP";
	private final File cache;
	/**
	 * Keyed by the id the script sends; an entry leaves when execute() finishes, on cancel, or
	 * when close() clears the map.
	 */
	private final ConcurrentHashMap<Long, Task> tasks = new ConcurrentHashMap<>();
	private final ROGatewayTCP tcp;
	private final BabylonView view;
	private final ROGatewayTLS tls;
	/**
	 * Eight threads and a queue of 32: a submission beyond that throws RejectedExecutionException,
	 * which request() answers with an empty response.
	 */
	private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
			8, 8, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32));
	private volatile boolean stopped;

	public ROGatewayHTTP(Activity activity, BabylonView view, ROGatewayTCP tcp) {
		this.tcp = tcp;
		this.view = view;
		this.tls = new ROGatewayTLS(activity);
		cache = new File(activity.getCacheDir(), "ro_http");
		// Files left over from an earlier run are no longer referenced by any script, so they are
		// deleted at startup.
		cache.mkdirs();
		File[] records = cache.listFiles();
		if (records != null) {
			for (File record : records) record.delete();
		}
	}

	/**
	 * Stamps the id into the response and returns false when stopped or when eval throws; on
	 * failure the body file is deleted, since the script will never get to release it.
	 */
	private boolean emit(long id, JSONObject response) {
		if (stopped) return false;
		try {
			response.put("id", id);
			view.eval("try{if(window.RO_HTTP)window.RO_HTTP.onNative(" + response +
					");}catch(error){console.log('[RO_HTTP_CALLBACK] id=" + id + " failed');}",
					"gateway-response.js");
			return true;
		} catch (Exception error) {
			Log.w(TAG, "id=" + id + " stage=eval-failed error=" + error.getClass().getSimpleName());
			new File(cache, id + ".bin").delete();
			return false;
		}
	}

	private void execute(long id, JSONObject request, Task task) {
		File body = new File(cache, id + ".bin");
		try {
			// A task can be cancelled while it waits in the queue, so this is checked before any
			// network work.
			if (task.cancelled || stopped) return;
			URL url = new URL(request.getString("url"));
			String path = url.getPath();
			task.route = path;
			// Only these two routes get log lines from trace().
			task.traced = path.equals("/api/game/events") ||
					path.equals("/api/game/commands");
			trace(id, task, "start", "active=" + workers.getActiveCount() +
					" queued=" + workers.getQueue().size());
			if (!path.startsWith("/api/") && !path.startsWith("/ro_maps/") &&
					!path.startsWith("/content/") && !path.startsWith("/ro_bgm/")) throw new IOException("Gateway route invalid");
			String method = request.getString("method");
			if (!method.equals("GET") && !method.equals("POST")) {
				throw new IOException("Gateway method invalid");
			}
			boolean binary = request.optBoolean("binary");
			// Binary responses may reach 64 MiB and text responses 4 MiB.
			long limit = binary ? 64 * 1024 * 1024 : 4 * 1024 * 1024;
			task.phase = "connect";
			HttpsURLConnection connection = tls.open(url);
			task.connection = connection;
			// Clamped to 1000..90000 ms, so 120000 becomes 90000 and 200 becomes 1000; connect
			// gets at most 15000, so the default 30000 gives connect 15000 and read 30000.
			int timeout = Math.max(1000, Math.min(90000, request.optInt("timeout", 30000)));
			connection.setConnectTimeout(Math.min(15000, timeout));
			connection.setReadTimeout(timeout);
			connection.setRequestMethod(method);
			JSONObject headers = request.optJSONObject("headers");
			if (headers != null) {
				// Only these two headers are passed on to the server; all others are dropped.
				for (String name : new String[] { "Content-Type", "X-RO-Session" }) {
					if (headers.has(name)) {
						connection.setRequestProperty(name, headers.getString(name));
					}
				}
			}
			if (method.equals("POST")) {
				byte[] payload = request.optString("body", "")
						.getBytes(StandardCharsets.UTF_8);
				// Measured in UTF-8 bytes, so 20000 two-byte characters (40000 bytes) are
				// rejected.
				if (payload.length > 32 * 1024) throw new IOException("Gateway request too large");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(payload.length);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(payload);
				}
			}
			task.phase = "headers";
			int status = connection.getResponseCode();
			trace(id, task, "headers", "status=" + status);
			// An unknown length is -1 and passes; the read loop enforces the limit in that case.
			if (connection.getContentLengthLong() > limit) {
				throw new IOException("Gateway response too large");
			}
			JSONObject result = new JSONObject().put("status", status);
			JSONObject responseHeaders = new JSONObject();
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				// The null key holds the status line, not a header.
				if (entry.getKey() != null) {
					responseHeaders.put(entry.getKey().toLowerCase(Locale.ROOT),
							TextUtils.join(", ", entry.getValue()));
				}
			}
			result.put("headers", responseHeaders);
			// Error responses are read from the error stream, which can be null.
			InputStream input = status >= 400 ? connection.getErrorStream() :
					connection.getInputStream();
			task.phase = "body";
			ByteArrayOutputStream bytes = binary ? null : new ByteArrayOutputStream();
			// The output is closed before the input; the input may be null.
			try (InputStream source = input;
					OutputStream file = binary ? new FileOutputStream(body) : null) {
				if (source != null) {
					byte[] buffer = new byte[65536];
					long total = 0;
					for (int count; (count = source.read(buffer)) != -1;) {
						// Returning here still runs the finally block, which disconnects and
						// removes the task.
						if (task.cancelled || stopped) return;
						total += count;
						if (total > limit) throw new IOException("Gateway response too large");
						if (binary) file.write(buffer, 0, count);
						else bytes.write(buffer, 0, count);
					}
				}
			}
			if (binary) {
				result.put("file", "file://" + body.getAbsolutePath());
			} else {
				String responseBody =
						new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				// A 2xx body from this route must be JSON; a parse error takes the failure path,
				// and a success flag hands the payload to the TCP gateway.
				if (status >= 200 && status < 300 &&
						path.equals("/api/game/enter-tcp")) {
					JSONObject payload = new JSONObject(responseBody);
					if (payload.optBoolean("success")) tcp.registerHandoff(payload);
					responseBody = payload.toString();
				}
				result.put("body", responseBody);
			}
			trace(id, task, "read-complete", "status=" + status + " bytes=" +
					(binary ? body.length() : bytes.size()));
			task.phase = "delivery";
			if (!task.cancelled && !stopped && emit(id, result)) {
				trace(id, task, "eval-enqueued", "");
			}
		} catch (Exception error) {
			// A cancelled task's body is left to the finally block below.
			if (!task.cancelled) body.delete();
			trace(id, task, "failed", "phase=" + task.phase + " error=" +
					error.getClass().getSimpleName() + " cancelled=" + task.cancelled);
			// A response holding only the id tells the script the request failed.
			if (!task.cancelled && !stopped) emit(id, new JSONObject());
		} finally {
			if (task.connection != null) task.connection.disconnect();
			// Only this task's own entry goes: a cancelled id may already be submitted again.
			tasks.remove(id, task);
			// A successful binary body file is kept until JS sends a release for its id; cancelled
			// tasks lose theirs here, unless the id runs again as a new task that owns the file.
			if (task.cancelled && !tasks.containsKey(id)) body.delete();
		}
	}

	/**
	 * Elapsed time is measured from when the Task was created in request(), so it includes queue
	 * wait.
	 */
	private void trace(long id, Task task, String stage, String detail) {
		if (!task.traced) return;
		Log.i(TAG, "id=" + id + " route=" + task.route + " stage=" + stage +
				" elapsed=" + (SystemClock.elapsedRealtime() - task.queuedAt) +
				(detail.isEmpty() ? "" : " " + detail));
	}

	public void close() {
		// Set first so request() refuses new tasks and emit() stays silent while workers unwind.
		stopped = true;
		for (Task task : tasks.values()) {
			task.cancelled = true;
			if (task.connection != null) task.connection.disconnect();
		}
		// Interrupts running workers and drops tasks still waiting in the queue.
		workers.shutdownNow();
		tasks.clear();
	}

	/**
	 * Parse failures before an id is read produce no callback, and ids below 1 are ignored.
	 */
	public void request(String text) {
		long id = 0;
		try {
			JSONObject request = new JSONObject(text);
			id = request.getLong("id");
			if (id < 1) return;
			if (request.optBoolean("release")) {
				new File(cache, id + ".bin").delete();
				return;
			}
			if (request.optBoolean("cancel")) {
				Task task = tasks.remove(id);
				if (task != null) {
					task.cancelled = true;
					if (task.connection != null) task.connection.disconnect();
					if (task.future != null) task.future.cancel(true);
				}
				new File(cache, id + ".bin").delete();
				return;
			}
			if (stopped || tasks.size() >= 40) throw new IOException("Gateway queue busy");
			Task task = new Task();
			// A second request for an id that is still active is dropped without a response.
			if (tasks.putIfAbsent(id, task) != null) return;
			try {
				// The lambda needs an effectively final copy, since id is reassigned above.
				long taskId = id;
				task.future = workers.submit(() -> execute(taskId, request, task));
			} catch (RejectedExecutionException error) {
				// Removed so the id can be used again after the rejection is reported.
				tasks.remove(id);
				throw error;
			}
		} catch (Exception ignored) {
			if (id > 0) emit(id, new JSONObject());
		}
	}

	/**
	 * Task holds per-request state. The volatile fields are also written from the request and
	 * close threads, while traced, route and phase are touched only by the worker.
	 */
	public static final class Task {
		final long queuedAt = SystemClock.elapsedRealtime();
		volatile HttpsURLConnection connection;
		volatile Future<?> future;
		volatile boolean cancelled;
		boolean traced;
		String route = "";
		String phase = "queued";
	}
}
