package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track uri. Shared between threads (the registry, receivers, the loader and
 * saver), so every access holds the map's lock; the status listener is called outside it.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String uri, String path, boolean deleted);
	}

	/** A shared sentinel that never gets listeners. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile AudioCacheController.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	/** The entry for uri; an empty item when there is none. */
	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	/** The local path of uri's file; empty when it has none. */
	synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	synchronized void setPath(String uri, String path)
	{
		obtain(uri).filePath = path;
	}

	synchronized void setCached(String uri, boolean cached)
	{
		obtain(uri).downloaded = cached;
	}

	synchronized void setProgress(String uri, int progress)
	{
		obtain(uri).progress = progress;
	}

	synchronized CacheItem.CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	/** Every status set is reported to the status listener. */
	void setStatus(String uri, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			obtain(uri).status = status;
		}
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(uri, status);
	}

	/** The folder downloads go to: "audio" in the external cache folder, or in the internal one without external storage. */
	String getDirectory()
	{
		Context context = MivorioApplication.getInstance();
		File base = context.getExternalCacheDir();
		return new File(base != null ? base : context.getCacheDir(), "audio").getAbsolutePath();
	}

	/** A path in the cache folder for uri: its hash (so equal names from different places differ) and its last segment. */
	String createPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null) name = "";
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}

	/** Copies other's entries into this map; where both hold a uri, other's entry wins. */
	void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		synchronized (other)
		{
			copy = new HashMap<>(other.items);
		}
		synchronized (this)
		{
			items.putAll(copy);
		}
	}

	/** Writes the entries as the cache map file holds them. */
	synchronized void save(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	/** Reads the entries that save wrote into this map. */
	synchronized void load(DataInputStream in) throws IOException
	{
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = obtain(in.readUTF());
			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
	}
}
