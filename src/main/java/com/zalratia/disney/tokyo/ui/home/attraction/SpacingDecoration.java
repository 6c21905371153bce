/*
 * Divider decoration whose lines start at the common horizontal padding, except around area header
 * rows, where they run from the left edge.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalratia.disney.tokyo.infrastructure.widget.decoration.DividerItemDecoration;
import com.zalratia.disney.tokyo3.R;

public class SpacingDecoration extends DividerItemDecoration {

    public SpacingDecoration(Context context) {
        super(context, R.color.divider);
        setLeftOffset(context.getResources().getDimensionPixelSize(R.dimen.common_padding_hor));
    }

    @Override
    protected int getLeftOffset(RecyclerView parent, View child) {
        // Area header rows, and the row right above one, get a zero offset.
        if (parent.getChildViewHolder(child) instanceof AttractionListAdapter.AreaViewHolder) {
            return 0;
        }

        // indexOfChild is the index among attached child views, not the adapter position; the last
        // attached child has no next child and keeps the default offset.
        final int position = parent.indexOfChild(child);
        if (position < parent.getChildCount() - 1) {
            final View nextChild = parent.getChildAt(position + 1);
            if (nextChild != null && parent.getChildViewHolder(nextChild) instanceof AttractionListAdapter.AreaViewHolder) {
                return 0;
            }
        }

        return super.getLeftOffset(parent, child);
    }
}
