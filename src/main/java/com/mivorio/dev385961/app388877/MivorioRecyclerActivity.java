/*
 * A subclass supplies rows by calling swapCursor. Until then the list is empty. The adapter reads
 * the shared cursor afresh on every bind. The page fixes the layout to recycler_main, turns the
 * toolbar on and uses no detail theme. The Up arrow shows only when ActivityHelper finds this
 * class among activity_000_classes.
 */
package com.mivorio.dev385961.app388877;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A page listing the rows of a cursor (title, pubdate and thumb columns): each row shows the
 * title, the date and the thumbnail, which Glide loads.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
	private final ActivityHelper activityHelper = new ActivityHelper();
	private final CursorAdapter adapter = new CursorAdapter();

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView date;
		final ImageView thumbnail;

		RowHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.title);
			date = view.findViewById(R.id.date);
			thumbnail = view.findViewById(R.id.thumbnail);
		}
	}

	class CursorAdapter extends RecyclerView.Adapter<RowHolder>
	{
		Cursor cursor;

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_entry, parent, false));
		}

		@Override
		public void onBindViewHolder(RowHolder holder, int position)
		{
			// Holders are bound in any order, so the shared cursor must be moved to this row
			// before each read.
			cursor.moveToPosition(position);
			holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			// The feed's dates are ISO 8601 timestamps: the day comes before the 'T'.
			holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")).split("T")[0]);
			// Glide is tied to this activity, so its loads stop when the page is destroyed.
			Glide.with(MivorioRecyclerActivity.this).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumbnail);
		}

		@Override
		public int getItemCount()
		{
			// Before the first swapCursor, or after swapCursor(null), there are no rows.
			return cursor == null ? 0 : cursor.getCount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.setAdapter(adapter);
	}

	/** Shows the cursor's rows; null empties the list. The cursor's owner closes it. */
	protected void swapCursor(Cursor cursor)
	{
		adapter.cursor = cursor;
		// A new cursor may differ in any row, so the whole list is bound again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up shows only when this class's name is in activity_000_classes.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.recycler_main);
	}
}
