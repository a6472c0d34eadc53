/*
 * The adapter reads everything from the shared Playlist: its size gives the row count, getItem
 * gives each title, and the current index plus playerState decide the playing mark. Taps and long
 * presses go to the two listeners with the row's position, so the owner decides what playing or
 * the menu does. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, with its title and a mark on the track the player holds. A tap
 * plays the track; a long press opens the track's menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	interface OnTrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	Playlist playlist;

	PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// With no playlist yet the list shows no rows, so onBindViewHolder is only reached once a
		// playlist is set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// getItem gives null for a position outside the list, and the row then shows an empty
		// title.
		holder.title.setText(item != null ? item.title : "");
		// The mark needs both the current index and a player state other than Stopped, so a
		// stopped player marks no row.
		boolean playing = playlist.isCurrent(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
		holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final View playing;

		TrackHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.track_row_title);
			playing = row.findViewById(R.id.track_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition gives the row's present place in the data, which can be
			// RecyclerView.NO_POSITION (-1) while rows are changing; the value is passed on as it
			// is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
