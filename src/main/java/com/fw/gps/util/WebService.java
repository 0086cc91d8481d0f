/*
 * Each call sends one POST request. The properties become a form body, request sends it and reads
 * the reply as UTF-8, and deliver dismisses the loading dialog, shows a toast on failure and calls
 * every listener with the method name, the id and the body. The id only travels back to the
 * listeners, so one listener can tell several requests apart. SyncGet delivers on the UI thread,
 * SyncGetReturnByThread on the worker thread.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.sst.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the watch platform's web service. The properties are posted as form fields to
 * <server>/<method> and the reply body is handed to the listeners as the result. The server
 * address is the setting "webservice.url" (a system property). A failed request shows
 * waring_internet_error and hands the listeners a null result.
 */
public class WebService {

	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	/**
	 * All dialog and toast work goes through this handler, so it runs on the UI thread in the
	 * order it was posted.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private int id;
	private String methodName;
	private String loadingText;
	private ProgressDialog dialog;
	private List<WebServiceListener> listeners = new ArrayList<WebServiceListener>();

	/** showDialog true shows the default loading message while the request runs. */
	public WebService(Context context, int id, boolean showDialog, String methodName) {
		this(context, id, showDialog ? context.getString(R.string.loading) : null, methodName);
	}

	/** A non-null loadingText is shown in a dialog while the request runs. */
	public WebService(Context context, int id, String loadingText, String methodName) {
		this.context = context;
		this.id = id;
		this.loadingText = loadingText;
		this.methodName = methodName;
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	/** Runs the request off the UI thread; the listeners are called on the UI thread. */
	public void SyncGet(final HashMap<String, Object> property) {
		showDialog();
		new Thread() {
			public void run() {
				final String result = request(property);
				mainHandler.post(new Runnable() {
					public void run() {
						deliver(result);
					}
				});
			}
		}.start();
	}

	/** Runs the request on a thread of its own with a Looper; the listeners are called there. */
	public void SyncGetReturnByThread(final HashMap<String, Object> property) {
		showDialog();
		new Thread() {
			public void run() {
				// Looper.prepare comes first so that the listeners can create Handlers on this
				// thread.
				Looper.prepare();
				deliver(request(property));
				// Messages the listeners posted to this thread run before it ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	private void deliver(String result) {
		// Posted after showDialog's post on the same handler, so the dialog is always shown before
		// this dismisses it.
		dismissDialog();
		if (result == null) {
			mainHandler.post(new Runnable() {
				public void run() {
					// The toast is posted to the UI thread even when delivery runs on the worker
					// thread.
					CToast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Listeners run in the order they were added, and a null result reaches them too.
		for (WebServiceListener listener : listeners) {
			listener.onWebServiceReceive(methodName, id, result);
		}
	}

	private String request(HashMap<String, Object> property) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// {"a": "x y", "b": null} gives a=x+y&b=, and the HashMap's iteration order decides
			// the field order.
			for (Map.Entry<String, Object> entry : property.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
			}
			// If webservice.url is unset, the URL starts with "null" and fails to build, so the
			// request returns null.
			conn = (HttpURLConnection) new URL(System.getProperty("webservice.url") + "/" + methodName).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as a failure, and the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream and does not return 0 for a non-empty
			// buffer.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early null return.
				conn.disconnect();
			}
		}
	}

	private void showDialog() {
		// Only an Activity can show a ProgressDialog, and one that is finishing is skipped on the
		// UI thread.
		if (loadingText == null || !(context instanceof Activity)) {
			return;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (!((Activity) context).isFinishing()) {
					dialog = ProgressDialog.show(context, null, loadingText);
				}
			}
		});
	}

	private void dismissDialog() {
		mainHandler.post(new Runnable() {
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}
}
