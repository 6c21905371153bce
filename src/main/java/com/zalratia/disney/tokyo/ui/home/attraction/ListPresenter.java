/*
 * Base presenter that turns the stream of park updates into list results for an
 * AttractionsListView. setSortType pushes a loader built by the subclass into a BehaviorSubject;
 * subscribe combines each park update with the latest loader, runs it, and delivers either items
 * or an error to the view on the main thread. A second subscription turns loading and error
 * updates into loading, message and empty-text calls. onStart subscribes and registers for
 * preference changes, and onStop undoes both. No list result appears until setSortType has been
 * called at least once.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.content.SharedPreferences;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.activity.BasePresenter;
import com.zalratia.disney.tokyo.infrastructure.attraction.FlagUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkData;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.UiUpdate;
import com.zalratia.disney.tokyo.infrastructure.exception.FpAllFinishedException;
import com.zalratia.disney.tokyo.infrastructure.exception.NoFavoriteException;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo3.R;
import com.bosphere.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

public abstract class ListPresenter extends BasePresenter<AttractionsListView> implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected final ParkStream repository;
    /**
     * Holds the latest loader and replays it to each new subscriber, so a park update reuses the
     * current sort and a new sort reruns on the current update.
     */
    private final BehaviorSubject<Function<ParkData, ListResult>> loaderSubject;
    /**
     * Holds both subscriptions made by subscribe, so onStop and the next subscribe can drop them
     * together.
     */
    private final CompositeDisposable disposables;
    /**
     * Kept only for onSharedPreferenceChanged, which ignores changes while it is 0.
     */
    private int sortType;
    private Callback callback;

    public ListPresenter(ParkStream repository) {
        this.repository = repository;
        this.loaderSubject = BehaviorSubject.create();
        this.disposables = new CompositeDisposable();
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
        // Emitting a new loader makes the inner switchMap drop any run still in progress for the
        // old one and load again with the new one.
        loaderSubject.onNext(createLoader(sortType));
    }

    protected abstract Function<ParkData, ListResult> createLoader(int sortType);

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void subscribe() {
        Logger.debug(tag, "subscribe");
        // Clearing first stops repeated calls from stacking duplicate subscriptions; a cleared
        // CompositeDisposable stays usable.
        disposables.clear();
        disposables.add(repository.parkObservable().switchMap(new Function<ParkUpdate, ObservableSource<Result>>() {
            @Override
            public ObservableSource<Result> apply(final ParkUpdate update) {
                return loaderSubject.hide().switchMap(new Function<Function<ParkData, ListResult>, ObservableSource<? extends Result>>() {
                    // Declared in the function created for each park update, so every new update
                    // starts with a fresh flag.
                    private final AtomicBoolean firstLoad = new AtomicBoolean(true);

                    @Override
                    public ObservableSource<? extends Result> apply(final Function<ParkData, ListResult> loader) {
                        Logger.debug(tag, "composing data");

                        return Observable.fromCallable(new Callable<Result>() {
                            @Override
                            public Result call() throws Exception {
                                // compareAndSet succeeds only once. So Result.scrollToDefaultPosition is
                                // false for the first result from a given update and true for every later
                                // one, such as a re-sort of the same data.
                                return new Result(loader.apply(update.payload), !firstLoad.compareAndSet(true, false));
                            }
                        }).onErrorReturn(new Function<Throwable, Result>() {
                            @Override
                            public Result apply(Throwable throwable) {
                                // No favourites is an expected case and is only logged at debug
                                // level; any other loader failure is logged as an error. In both
                                // cases the error becomes a Result, so the stream keeps running.
                                if (throwable instanceof NoFavoriteException) {
                                    Logger.debug(tag, "no favourites");
                                } else {
                                    Logger.error(tag, throwable);
                                }
                                return new Result(throwable);
                            }
                        });
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Result>() {
            @Override
            public void accept(Result result) {
                if (result.data != null) {
                    view.showItems(result.data, result.scrollToDefaultPosition);
                    // With AttractionListView, hideEmptyView does nothing after showItems has
                    // marked the park closed.
                    view.hideEmptyView();
                } else {
                    // The callback fires before showError, and only for the all-finished error.
                    if (result.error instanceof FpAllFinishedException && callback != null) {
                        callback.onAllFinished();
                    }
                    view.showError(result.error);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // An error from the park stream itself ends this subscription; nothing resumes
                // until subscribe runs again.
                Logger.error(tag, throwable);
                view.showError(throwable);
            }
        }));

        disposables.add(repository.loadingObservable().cast(UiUpdate.class).mergeWith(repository.errorObservable()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<UiUpdate>() {
            @Override
            public void accept(UiUpdate update) {
                switch (update.type) {
                    case 2: {
                        // Type 2 carries a FlagUpdate: true shows loading, and false shows the
                        // condition refresh time and hides loading.
                        if (((FlagUpdate) update).payload) {
                            view.showLoading();
                            return;
                        } else {
                            // getConditionRefreshTime() is read as seconds. The 1000L widens the product to
                            // long, so values beyond about 2.1 million seconds do not overflow.
                            // For example, 3600 becomes 3,600,000 ms and is shown as HH:mm in the
                            // default time zone.
                            final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                            final int time = PrefsHolder.getStore().getConditionRefreshTime();
                            view.showMessage(format.format(new Date(time * 1000L)));
                            view.hideLoading();
                        }
                        break;
                    }
                    // Type 4 sets the network error empty text; other types are ignored.
                    case 4: {
                        view.showEmptyText(R.string.error_network);
                        break;
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error(tag, throwable);
            }
        }));
    }

    public void refresh(boolean force) {
        repository.reloadAsync(force);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The store from PrefsHolder must be a SessionPreferences, or the cast after this call
        // throws.
        subscribe();
        ((SessionPreferences) PrefsHolder.getStore()).registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing rather than disposing lets onStart subscribe again on the same presenter.
        disposables.clear();
        ((SessionPreferences) PrefsHolder.getStore()).unregisterListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (sortType == 0) {
            return;
        }

        // The keys include the park id, so for park 2 only FAVOURITE_ATTRACTIONS_2 and
        // VISITED_ATTRACTIONS_2 trigger a refresh, along with the shared notify key.
        final String favoriteKey = "FAVOURITE_ATTRACTIONS_" + repository.getParkId();
        final String visitedKey = "VISITED_ATTRACTIONS_" + repository.getParkId();
        if (key.equals(favoriteKey) || key.equals(visitedKey) || key.equals("NOTIFY_ITEMS_v2")) {
            refresh(false);
        }
    }

    public interface Callback {
        void onAllFinished();
    }

    /**
     * Holds either data or an error, never both. The error form always has null data and a false
     * scrollToDefaultPosition.
     */
    private static class Result {
        final ListResult data;
        final boolean scrollToDefaultPosition;

        final Throwable error;

        Result(ListResult data, boolean scrollToDefaultPosition) {
            this.data = data;
            this.scrollToDefaultPosition = scrollToDefaultPosition;
            this.error = null;
        }

        Result(Throwable error) {
            this.error = error;
            this.data = null;
            this.scrollToDefaultPosition = false;
        }
    }
}
