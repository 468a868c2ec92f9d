// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a
// file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A download request: GET of the URL by OkHttp, the body written to the file.
 */
public class ANRequest {
	private static final OkHttpClient ourClient = new OkHttpClient();

	private final Handler myMainHandler = new Handler(Looper.getMainLooper());
	private final String myUrl;
	private final File myFile;
	private final Object myTag;
	private volatile DownloadProgressListener myProgressListener;
	private volatile DownloadListener myDownloadListener;
	private volatile boolean myIsCancelled = false;
	private Call myCall;

	ANRequest(DownloadBuilder builder) {
		myUrl = builder.myUrl;
		myFile = new File(builder.myDirPath, builder.myFileName);
		myTag = builder.myTag;
	}

	/**
	 * Sets the progress listener, null for none.
	 */
	public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
		myProgressListener = listener;
		return this;
	}

	/**
	 * Starts the download; the listener hears of its end.
	 */
	public void startDownload(DownloadListener listener) {
		myDownloadListener = listener;
		Request request = new Request.Builder().url(myUrl).tag(myTag).build();
		myCall = ourClient.newCall(request);
		myCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException exception) {
				deliverError(new ANError(exception));
			}

			@Override
			public void onResponse(Call call, Response response) {
				ResponseBody body = response.body();
				try {
					if (!response.isSuccessful()) {
						deliverError(new ANError(response.code(), response.message()));
						return;
					}
					save(body.byteStream(), body.contentLength());
					deliverComplete();
				} catch (IOException exception) {
					deliverError(new ANError(exception));
				} finally {
					body.close();
				}
			}
		});
	}

	/**
	 * Stops the download; no listener hears from it afterwards.
	 */
	public void cancel(boolean force) {
		// force is ignored here; in the library it overrides the percentage threshold for
		// cancelling, which this stub lacks.
		myIsCancelled = true;
		if (myCall != null) {
			myCall.cancel();
		}
	}

	/**
	 * Drops the listeners.
	 */
	public void destroy() {
		myProgressListener = null;
		myDownloadListener = null;
	}

	private void save(InputStream in, final long total) throws IOException {
		OutputStream out = new FileOutputStream(myFile);
		try {
			byte[] buffer = new byte[8192];
			long count = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				count += n;
				deliverProgress(count, total);
			}
		} finally {
			out.close();
		}
	}

	private void deliverProgress(final long bytes, final long total) {
		myMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadProgressListener listener = myProgressListener;
				if (myIsCancelled || listener == null) return;
				listener.onProgress(bytes, total);
			}
		});
	}

	private void deliverComplete() {
		myMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = myDownloadListener;
				if (myIsCancelled || listener == null) return;
				listener.onDownloadComplete();
			}
		});
	}

	private void deliverError(final ANError error) {
		myMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = myDownloadListener;
				if (myIsCancelled || listener == null) return;
				listener.onError(error);
			}
		});
	}

	/**
	 * Builds a download request.
	 */
	public static class DownloadBuilder {
		private final String myUrl;
		private final String myDirPath;
		private final String myFileName;
		private Object myTag;

		public DownloadBuilder(String url, String dirPath, String fileName) {
			myUrl = url;
			myDirPath = dirPath;
			myFileName = fileName;
		}

		/**
		 * The request's tag.
		 */
		public DownloadBuilder setTag(Object tag) {
			myTag = tag;
			return this;
		}

		/**
		 * The request's priority; OkHttp runs every request alike, so the priority is not used.
		 */
		public DownloadBuilder setPriority(Priority priority) {
			return this;
		}

		/**
		 * The request.
		 */
		public ANRequest build() {
			return new ANRequest(this);
		}
	}
}
