package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order (shuffle and repeat modes) and the track being played.
 * PlaylistExpander builds one from the track arrays; PlaylistLoader saves and loads it.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum RefreshMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	/** The asset folder the list was built from (see PlaylistExpander). */
	public String name;
	public String properties;
	public String defaults;
	public String attributes;
	public String metadata;
	public String path;
	public RefreshMode updatePolicy;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long timestamp;
	public String extras;
	public List<AudioItem> items;
	public ArrayList<Integer> shuffleOrder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	Playlist()
	{
	}

	/** The playlist the loader has read. */
	public Playlist(PlaylistLoader loader, Context context)
	{
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		properties = p.properties;
		defaults = p.defaults;
		attributes = p.attributes;
		metadata = p.metadata;
		path = p.path;
		updatePolicy = p.updatePolicy;
		folder = p.folder;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		timestamp = p.timestamp;
		extras = p.extras;
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		currentIndex = p.currentIndex;
	}

	/** Nothing to prepare: a playlist's fields can be compared as they are. */
	public static void prepare()
	{
	}

	/**
	 * The list is expandable (built and saved by the playlist manager) when the app ships the
	 * four track arrays with tracks, all of one length.
	 */
	public static boolean isExpandable(Context context)
	{
		Resources res = context.getResources();
		int count = res.getStringArray(R.array.Audio46884_track_files).length;
		return (count > 0) && (res.getStringArray(R.array.Audio46884_track_titles).length == count)
				&& (res.getStringArray(R.array.Audio46884_track_descriptions).length == count)
				&& (res.getStringArray(R.array.Audio46884_track_types).length == count);
	}

	public int size()
	{
		return (items != null) ? items.size() : 0;
	}

	/** The same logical playlist (same id and path), not necessarily equal in every field. */
	public boolean sameAs(Playlist other)
	{
		return (other != null) && ((other == this) || (ObjectUtils.equal(id, other.id) && ObjectUtils.equal(path, other.path)));
	}

	public void shuffle()
	{
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < size());
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/** The position of the current track in play order (the shuffle order when shuffling). */
	private int orderPosition()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return currentIndex;
		if ((shuffleOrder == null) || (shuffleOrder.size() != size()))
			shuffle();
		return shuffleOrder.indexOf(currentIndex);
	}

	private int indexAt(int position)
	{
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous()
	{
		if (size() == 0)
			return;
		int position = orderPosition();
		currentIndex = indexAt((position <= 0) ? size() - 1 : position - 1);
	}

	/**
	 * Moves to the next track in play order. When a track ended, ONE_TRACK stays on it and, at the
	 * end of the list, only ALL_TRACKS starts over; a manual move always wraps. Returns false when
	 * there is no track to go on with.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (size() == 0)
			return false;
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		int position = orderPosition() + 1;
		if (position >= size())
		{
			if ((reason == AdvanceReason.COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS))
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Builds a Playlist from the track arrays, the same way for the manager and the audio page. */
	public static class PlaylistExpander
	{
		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String properties;
		public String defaults;
		public String attributes;
		public String metadata;
		/** The asset folder of the tracks. */
		public String path;
		public RefreshMode refreshMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String id;
		public List<AudioItem> items;
		public long timestamp;

		public PlaylistExpander(Context context)
		{
		}

		/** For a playlist's id and name; a playlist is named after its asset folder. */
		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.path = name;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		/**
		 * One track per entry of the four arrays, which must have one length (otherwise items stay
		 * null). Stops when cancelled; otherwise sets the timestamp and DONE.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			items = null;
			state = ExpanderState.RUNNING;
			if ((files.length == titles.length) && (files.length == descriptions.length) && (files.length == trackTypes.length))
			{
				items = new ArrayList<AudioItem>(files.length);
				for (int index = 0; index < files.length; index++)
				{
					if (state == ExpanderState.CANCELLED)
						return this;
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.file = files[index];
					builder.title = titles[index];
					builder.description = descriptions[index];
					builder.type = AudioItem.TrackType.valueOf(trackTypes[index]);
					items.add(builder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = ExpanderState.DONE;
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = path;
			playlist.path = path;
			playlist.folder = path;
			playlist.properties = properties;
			playlist.defaults = defaults;
			playlist.attributes = attributes;
			playlist.metadata = metadata;
			playlist.updatePolicy = refreshMode;
			if (shuffleMode != null)
				playlist.shuffleMode = shuffleMode;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			playlist.timestamp = timestamp;
			playlist.items = items;
			return playlist;
		}
	}

	/**
	 * Saves a playlist to a stream and loads it back from a file in the app's files folder. The
	 * file starts with the playlist's timestamp, which the manager checks for the maximum age.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try
			{
				Playlist p = new Playlist();
				p.timestamp = timestamp = in.readLong();
				p.id = readString(in);
				p.name = readString(in);
				p.path = readString(in);
				p.folder = readString(in);
				p.properties = readString(in);
				p.defaults = readString(in);
				p.attributes = readString(in);
				p.metadata = readString(in);
				p.extras = readString(in);
				String updatePolicy = readString(in);
				p.updatePolicy = (updatePolicy != null) ? RefreshMode.valueOf(updatePolicy) : null;
				p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
				p.repeatMode = RepeatMode.valueOf(in.readUTF());
				p.currentIndex = in.readInt();
				int count = in.readInt();
				if (count >= 0)
				{
					p.items = new ArrayList<>(count);
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = new AudioItem();
						item.uri = readString(in);
						item.title = readString(in);
						item.description = readString(in);
						item.album = readString(in);
						item.artist = readString(in);
						item.year = readString(in);
						String type = readString(in);
						item.type = (type != null) ? AudioItem.TrackType.valueOf(type) : null;
						p.items.add(item);
					}
				}
				if (isCancelled())
					return;
				count = in.readInt();
				if (count >= 0)
				{
					p.shuffleOrder = new ArrayList<>(count);
					for (int i = 0; i < count; i++)
						p.shuffleOrder.add(in.readInt());
				}
				playlist = p;
				state = LoaderState.DONE;
			}
			catch (IOException e)
			{
				if (!isCancelled())
					state = LoaderState.ERROR;
				throw e;
			}
			finally
			{
				in.close();
			}
		}

		public void save(DataOutputStream out) throws IOException
		{
			Playlist p = playlist;
			out.writeLong(p.timestamp);
			writeString(out, p.id);
			writeString(out, p.name);
			writeString(out, p.path);
			writeString(out, p.folder);
			writeString(out, p.properties);
			writeString(out, p.defaults);
			writeString(out, p.attributes);
			writeString(out, p.metadata);
			writeString(out, p.extras);
			writeString(out, (p.updatePolicy != null) ? p.updatePolicy.name() : null);
			out.writeUTF(p.shuffleMode.name());
			out.writeUTF(p.repeatMode.name());
			out.writeInt(p.currentIndex);
			out.writeInt((p.items != null) ? p.items.size() : -1);
			if (p.items != null)
			{
				for (AudioItem item : p.items)
				{
					writeString(out, item.uri);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.album);
					writeString(out, item.artist);
					writeString(out, item.year);
					writeString(out, (item.type != null) ? item.type.name() : null);
				}
			}
			out.writeInt((p.shuffleOrder != null) ? p.shuffleOrder.size() : -1);
			if (p.shuffleOrder != null)
			{
				for (Integer index : p.shuffleOrder)
					out.writeInt(index);
			}
		}

		private static void writeString(DataOutputStream out, String s) throws IOException
		{
			out.writeBoolean(s != null);
			if (s != null)
				out.writeUTF(s);
		}

		private static String readString(DataInputStream in) throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}
	}
}
