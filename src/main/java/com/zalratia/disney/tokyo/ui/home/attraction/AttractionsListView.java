/*
 * Callbacks through which the attraction list screen is driven: loading, empty text, result items
 * with a scroll flag, messages, errors and hiding.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import com.zalratia.disney.tokyo.infrastructure.activity.BaseView;

public interface AttractionsListView extends BaseView {
    void showLoading();

    void showEmptyText(int textId);

    void showItems(ListResult result, boolean scrollToDefaultPosition);

    void showMessage(String message);

    void showError(Throwable error);

    void hideLoading();

    void hideEmptyView();
}
