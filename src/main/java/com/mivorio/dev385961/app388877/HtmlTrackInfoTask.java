package com.mivorio.dev385961.app388877;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a SHOUTcast server's stats from the 7.html page of the stream's server. */
final class HtmlTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
	interface Listener
	{
		/** info is null when the page could not be read. */
		void onShoutcastInfo(ShoutcastInfo info);
	}

	private final Listener listener;

	HtmlTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris)
	{
		Uri stream = Uri.parse(uris[0]);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// The server gives the page to browsers only; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while(!isCancelled() && out.size() < 8192 && (count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return ShoutcastInfo.parse(out.toString("UTF-8"));
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		listener.onShoutcastInfo(info);
	}
}
