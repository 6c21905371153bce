/*
 * Adapts an AttractionsView to the AttractionsListView calls a presenter makes, turning results
 * and errors into list items, empty-view visibility and empty text. A parkClosed flag overrides
 * them: while it is set, the empty text is always the park-closed string, hideEmptyView does
 * nothing, and the all-finished and no-favourite errors are ignored.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.widget.Toast;

import com.zalratia.disney.tokyo.infrastructure.exception.FpAllFinishedException;
import com.zalratia.disney.tokyo.infrastructure.exception.NoFavoriteException;
import com.zalratia.disney.tokyo3.R;

public class AttractionListView implements AttractionsListView {
    private final AttractionsView view;
    private final String tag = getClass().getSimpleName();
    private boolean parkClosed;

    public AttractionListView(AttractionsView view) {
        this.view = view;
    }

    @Override
    public void showItems(ListResult result, boolean scrollToDefaultPosition) {
        if (result != null) {
            // A result with hasMore set but no items is read as a closed park; for example,
            // hasMore true with an empty list shows the closed text instead of an empty list.
            if (result.hasMore && (result.items == null || result.items.isEmpty())) {
                setParkClosed(true);
                view.setItems(null, scrollToDefaultPosition);
            } else {
                setParkClosed(false);
                view.setItems(result.items, scrollToDefaultPosition);
                // waitForLayout is skipped for results taken from the cache.
                if (!result.fromCache) {
                    view.waitForLayout();
                }
            }
        } else {
            view.setItems(null, scrollToDefaultPosition);
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void hideEmptyView() {
        if (!parkClosed) {
            view.setShowEmptyView(false);
        }
    }

    public void setParkClosed(boolean parkClosed) {
        this.parkClosed = parkClosed;

        // The flag is stored first, so the showEmptyText calls below already see the new value.
        if (parkClosed) {
            showItems(null, false);
            showEmptyText(R.string.park_closed);
            showEmptyView();
        } else {
            showEmptyText(R.string.loading);
        }
    }

    @Override
    public void showError(Throwable error) {
        if (error instanceof FpAllFinishedException) {
            if (parkClosed) {
                return;
            }

            showItems(null, true);
            showEmptyText(R.string.all_fp_finished);
            showEmptyView();
            view.setSelectedSortType(1);
        } else if (error instanceof NoFavoriteException) {
            if (parkClosed) {
                return;
            }

            showItems(null, true);
            showEmptyText(R.string.no_favorite);
            showEmptyView();
        } else {
            // Network and other errors also reach here while the park is closed; showEmptyText
            // then still writes the closed text, but the toast is shown anyway.
            showEmptyText(R.string.error_network);
            Toast.makeText(view.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    }

    public void showEmptyView() {
        view.setShowEmptyView(true);
    }

    @Override
    public void showEmptyText(int textId) {
        if (!parkClosed) {
            view.setEmptyText(textId);
        } else {
            view.setEmptyText(R.string.park_closed);
        }
    }

    @Override
    public void showMessage(String message) {

    }
}
