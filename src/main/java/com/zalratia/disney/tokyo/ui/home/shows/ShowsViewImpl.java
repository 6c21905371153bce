/*
 * Adapts ShowsView calls to a ShowsLayout, forwarding each one to a matching layout setter; only
 * showError acts on its own, with a toast.
 */
package com.zalratia.disney.tokyo.ui.home.shows;

import android.widget.Toast;

import com.zalratia.disney.tokyo3.R;

import java.util.List;

public class ShowsViewImpl implements ShowsView {

    private final ShowsLayout view;

    public ShowsViewImpl(ShowsLayout view) {
        this.view = view;
    }

    @Override
    public void showShows(List<?> shows) {
        view.setData(shows);
    }

    @Override
    public void showRefreshing() {
        view.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        view.setRefreshing(false);
    }

    @Override
    public void showError(Throwable error) {
        // The error itself is ignored; every failure shows the same short network-error toast.
        Toast.makeText(view.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideEmptyView() {
        view.setShowEmptyView(false);
    }

    @Override
    public void showEmptyText(int resId) {
        view.setEmptyText(resId);
    }
}
