/*
 * IntentService hands requests one by one to a single worker thread in onHandleIntent. Meanwhile
 * onStartCommand runs on the main thread and writes cancelTimes, which the worker reads; that
 * shared map is why it is concurrent. Bytes go to TO_PATH plus ".part" and are renamed to TO_PATH
 * only after the whole body has been read. A failed or cancelled download deletes that part file.
 */
package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras. CANCEL is
 * taken in onStartCommand, so it reaches a running download instead of waiting behind it: it stops
 * every download of its FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.mivorio.dev385961.app388877.FileDownloader.action.CANCEL";
	/**
	 * Prefix of every extra key, as in EXTRA + "FROM_URI".
	 */
	private static final String EXTRA = "com.mivorio.dev385961.app388877.extra.";
	/**
	 * Prefix of every broadcast action, as in BROADCAST + "PROGRESS".
	 */
	private static final String BROADCAST = "com.mivorio.dev385961.app388877.FileDownloader.broadcast.";
	/**
	 * At most one PROGRESS broadcast in each 250 ms.
	 */
	private static final long PROGRESS_INTERVAL = 250;

	/** The latest cancel time by uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// Without a TIMESTAMP the cancel takes the current time, so it catches every request
			// stamped up to that moment. Each cancel replaces the uri's earlier entry.
			if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is queued as well; its later turn in onHandleIntent returns at once.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// The comparison is >=, so a request stamped in the same millisecond is cancelled. A
		// request with no TIMESTAMP counts as 0, so any recorded cancel stops it. Example: cancel
		// at 1000 stops a request at 999 but not one at 1001.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	private void broadcast(String name, Intent request, Intent extras)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first, so on a shared key the extra values win.
		intent.putExtras(request);
		if (extras != null) intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// A cancel was recorded when it arrived; its turn in the queue has nothing left to do.
		if (ACTION_CANCEL.equals(request.getAction())) return;
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File partFile = new File(file.getPath() + ".part");
		// Checked before connecting, so a request cancelled while it waited makes no HTTP call.
		if (isCancelled(request))
		{
			broadcast("CANCELLED", request, null);
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
			// charset=x" becomes "audio/mpeg". Entries in the list must be lowercase to match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				broadcastError(request, "Unacceptable content type " + type);
				return;
			}
			broadcast("DOWNLOADING", request, null);
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 means the first chunk always sends PROGRESS.
			long lastProgress = 0;
			byte[] buffer = new byte[16384];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try
			{
				for (int read; (read = in.read(buffer)) >= 0; )
				{
					// Checked once per chunk, so a cancel takes effect within one read of at most
					// 16384 bytes.
					if (isCancelled(request))
					{
						out.close();
						partFile.delete();
						broadcast("CANCELLED", request, null);
						return;
					}
					out.write(buffer, 0, read);
					done += read;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL)
					{
						lastProgress = now;
						broadcast("PROGRESS", request, new Intent()
								.putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// Runs after both streams are closed. A failed rename reaches the catch below, which
			// deletes the part file and reports ERROR.
			if (!partFile.renameTo(file)) throw new IOException("Unable to write " + file);
			broadcast("DOWNLOADED", request, null);
		}
		catch (IOException e)
		{
			partFile.delete();
			broadcastError(request, e.toString());
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}
}
