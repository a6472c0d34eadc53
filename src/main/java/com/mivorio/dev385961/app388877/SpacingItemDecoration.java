package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Spacing in dp between the cells of a grid, half of it on each edge of every cell. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int halfSpacing;

	public SpacingItemDecoration(Context context, float spacing) {
		halfSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing,
				context.getResources().getDisplayMetrics()) / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
