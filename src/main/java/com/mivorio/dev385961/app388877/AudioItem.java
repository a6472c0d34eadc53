/*
 * Holds one playlist track's text fields and type, made through Builder or rebuilt from a Parcel.
 * equals compares all seven fields, but hashCode uses only uri, so items with one uri share a hash
 * and still differ. writeToParcel and CREATOR must keep the same field order.
 */
package com.mivorio.dev385961.app388877;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset in the playlist's folder or a remote address. */
public class AudioItem implements Parcelable
{
	/** The names are the ones the track_types arrays use. */
	public enum TrackType
	{
		ASSET,
		REMOTE,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public static class Builder
	{
		public String file;
		public String title;
		public String description;
		public TrackType type;

		public AudioItem build()
		{
			AudioItem item = new AudioItem();
			item.uri = file;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	/**
	 * empty() returns this one shared instance, so changing its public fields changes it for every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	public AudioItem()
	{
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// True when both are the same object (both null included), or when a is non-null and
		// equals b.
		return (a == b) || ((a != null) && a.equals(b));
	}

	/** Two spellings of one address (scheme case, spaces around it) give the same text. */
	public static String normalizeUri(String uri)
	{
		return Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isRemote()
	{
		// Live streams count as remote, but isDownloadable is true only for REMOTE.
		return (type == TrackType.REMOTE) || (type == TrackType.LIVE_STREAM);
	}

	public boolean isDownloadable()
	{
		return type == TrackType.REMOTE;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year) && (type == other.type);
	}

	@Override
	public int hashCode()
	{
		// Equal items share a uri, so this agrees with equals.
		return (uri != null) ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// A null type is written as a null string, and createFromParcel reads it back as null.
		out.writeString((type != null) ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// valueOf throws for a name that TrackType does not declare.
			item.type = (type != null) ? TrackType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
