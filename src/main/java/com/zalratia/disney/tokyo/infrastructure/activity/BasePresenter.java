package com.zalratia.disney.tokyo.infrastructure.activity;

/**
 * Holds its view; the presenter starts its work once a view is attached and stops it on detach.
 */
public abstract class BasePresenter<V extends BaseView> {

    protected final String tag = getClass().getSimpleName();
    protected V view;

    public void attachView(V view) {
        if (this.view != null) {
            onStop();
        }
        this.view = view;
        onStart();
    }

    public void detachView() {
        if (view != null) {
            onStop();
            view = null;
        }
    }

    protected void onStart() {
    }

    protected void onStop() {
    }
}
