/*
 * Returns fixed insets for each item, which the RecyclerView adds around the child when it lays it
 * out.
 */
package com.telralin.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given space in pixels around the rows of a RecyclerView: above the first row, and
 * left, right and below every row.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

	private final int space;

	public SpacesItemDecoration(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.left = space;
		outRect.right = space;
		outRect.bottom = space;
		// Top space only for adapter position 0, so the gap between rows is one space (the bottom
		// of the row above), not two: space 8 gives 8 above the first row and 8 between rows.
		outRect.top = parent.getChildAdapterPosition(view) == 0 ? space : 0;
	}
}
