/*
 * Display operations that ShowsPresenter calls on its view; ShowsViewImpl implements them over a
 * ShowsLayout.
 */
package com.zalratia.disney.tokyo.ui.home.shows;

import com.zalratia.disney.tokyo.infrastructure.activity.BaseView;

import java.util.List;

public interface ShowsView extends BaseView {

    void showShows(List<?> shows);
    void showRefreshing();
    void hideRefreshing();

    void hideEmptyView();

    void showEmptyText(int resId);

    void showError(Throwable error);
}
