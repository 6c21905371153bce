/*
 * Connects the park data stream to a ShowsView while the presenter is started. onStart subscribes
 * to two streams. Show updates have their payload read as a ShowList and passed to the view on the
 * main thread. Loading and error updates toggle the refresh indicator or set the network-error
 * empty text. onStop clears both subscriptions so nothing reaches the view after it stops, and a
 * later onStart subscribes again; refresh asks the stream to reload, and the results arrive
 * through these same subscriptions.
 */
package com.zalratia.disney.tokyo.ui.home.shows;

import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.tokyo.infrastructure.activity.BasePresenter;
import com.zalratia.disney.tokyo.infrastructure.attraction.FlagUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.attraction.ShowList;
import com.zalratia.disney.tokyo.infrastructure.attraction.ShowUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.UiUpdate;
import com.zalratia.disney.tokyo3.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

public class ShowsPresenter extends BasePresenter<ShowsView> {

    private final ParkStream dataManager;
    /**
     * Holds both subscriptions from onStart; clear in onStop disposes them but keeps the container
     * usable for the next start.
     */
    private final CompositeDisposable disposables;

    public ShowsPresenter(ParkStream dataManager) {
        this.dataManager = dataManager;
        disposables = new CompositeDisposable();
    }

    @Override
    protected void onStart() {
        super.onStart();
        disposables.add(
                dataManager.showObservable()
                .map(new Function<ShowUpdate, List<Show>>() {
                    @Override
                    public List<Show> apply(ShowUpdate update) {
                        // Every ShowUpdate payload is read as a ShowList; any other payload fails
                        // the cast and goes to the error consumer, which ends this subscription
                        // until the next onStart.
                        return (((ShowList) update.payload).getShows());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Show>>() {
                    @Override
                    public void accept(List<Show> shows) {
                        view.showShows(shows);
                        // Hides the empty view on every delivery, even when the list is empty.
                        view.hideEmptyView();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        com.bosphere.logger.Logger.error(tag, error);
                        view.showError(error);
                    }
                }));

        disposables.add(
                dataManager.loadingObservable()
                        .cast(UiUpdate.class)
                        .mergeWith(dataManager.errorObservable())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<UiUpdate>() {
                               @Override
                               public void accept(UiUpdate update) {
                                   // Type 2 is read as a FlagUpdate whose boolean payload shows or
                                   // hides refreshing; type 4 sets the empty text to the network
                                   // error without changing its visibility; any other type is
                                   // ignored.
                                   switch (update.type) {
                                       case 2:
                                           if (((FlagUpdate)update).payload) {
                                               view.showRefreshing();
                                           } else {
                                               view.hideRefreshing();
                                           }
                                           break;
                                       case 4:
                                           view.showEmptyText(R.string.error_network);
                                           break;
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) {
                                // Errors on this stream are only logged; the view is not told.
                                com.bosphere.logger.Logger.error(tag, error);
                            }
                        }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.clear();
    }

    /**
     * Passes force straight to reloadAsync; new data and loading state come back through the
     * subscriptions, and only while started.
     */
    public void refresh(boolean force) {
        dataManager.reloadAsync(force);
    }
}
