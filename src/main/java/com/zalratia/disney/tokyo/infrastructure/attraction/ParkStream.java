/*
 * Keeps one park's attraction and show data in a set of Rx subjects that UI code observes as
 * UiUpdate streams. Both reload methods call fetchAll, which combines three remote responses with
 * two asset lists and hands each combination to combine, where buildParkData and buildShows
 * produce a ParkData and a ShowList. Results go to the park, show and open-state subjects, while
 * the loading and error subjects report progress and failures. The forceRunning flag and the
 * shared reloadTask keep one reload publishing at a time: a blocking reload cancels any async task
 * and makes async calls return until it ends.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.HourMinute;
import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.infrastructure.model.gson.gen.AttractionInfo;
import com.zalratia.disney.infrastructure.model.gson.gen.ShowInfo;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionNotifiable;
import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesConditionsResponse;
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesResponse;
import com.zalratia.disney.infrastructure.model.gson.server.app.ParksConditionsResponse;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.infrastructure.util.DateUtil;
import com.zalratia.disney.infrastructure.util.HtmlUtils;
import com.zalratia.disney.infrastructure.util.Logger;
import com.zalratia.disney.infrastructure.util.ParkCodes;
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 公园的项目数据流，可当作一个数据仓库来使用。
 */
public class ParkStream {

    private final Context context;
    private final int parkId;
    /**
     * Behavior subjects replay their latest value, so a new observer of park, show, loading or
     * state data at once gets the last published one.
     */
    private final io.reactivex.subjects.BehaviorSubject<ParkData> parkSubject;
    private final io.reactivex.subjects.BehaviorSubject<ShowList> showSubject;
    private final io.reactivex.subjects.BehaviorSubject<Boolean> loadingSubject;
    private final io.reactivex.subjects.BehaviorSubject<BooleanPair> stateSubject;
    /**
     * A publish subject: errors reach only observers subscribed when they happen and are not
     * replayed later.
     */
    private final io.reactivex.subjects.PublishSubject<Throwable> errorSubject;
    /**
     * Created once per stream, so every fetchAll reuses the same asset loaders and whatever they
     * keep.
     */
    private final AttractionExtraInfoStream attractionInfoStream;
    private final ShowStream showRepository;
    private final AttractionsRepository.AttractionCombiner attractionCombiner;

    /**
     * True only while reloadBlocking runs; reloadAsync reads it to skip starting a competing load.
     */
    private AtomicBoolean forceRunning = new AtomicBoolean();
    /**
     * Subscription of the latest async reload; each reload disposes it first, so an older load
     * cannot publish after a newer one starts.
     */
    private io.reactivex.disposables.Disposable reloadTask;

    ParkStream(Context context, int parkId) {
        this.context = context;
        this.parkId = parkId;
        parkSubject = io.reactivex.subjects.BehaviorSubject.create();
        showSubject = io.reactivex.subjects.BehaviorSubject.create();
        loadingSubject = io.reactivex.subjects.BehaviorSubject.create();
        stateSubject = io.reactivex.subjects.BehaviorSubject.create();
        errorSubject = io.reactivex.subjects.PublishSubject.create();
        attractionInfoStream = new AttractionExtraInfoStream(context);
        showRepository = new ShowStream(context);
        attractionCombiner = new AttractionsRepository.AttractionCombiner(context, -1);
    }

    /**
     * 项目数据发布事件源。
     */
    public io.reactivex.Observable<ParkUpdate> parkObservable() {
        // Each subscription maps subject values into ParkUpdate objects; the subject stays
        // private, so only this class can publish.
        return parkSubject.map(new io.reactivex.functions.Function<ParkData, ParkUpdate>() {
            @Override
            public ParkUpdate apply(ParkData data) throws Exception {
                return new ParkUpdate(data);
            }
        });
    }

    /**
     * 表演数据发布事件源。
     */
    public io.reactivex.Observable<ShowUpdate> showObservable() {
        return showSubject.map(new io.reactivex.functions.Function<ShowList, ShowUpdate>() {
            @Override
            public ShowUpdate apply(ShowList data) throws Exception {
                return new ShowUpdate(data);
            }
        });
    }

    /**
     * 加载状态变更事件源。
     */
    public io.reactivex.Observable<FlagUpdate> loadingObservable() {
        return loadingSubject.map(new io.reactivex.functions.Function<Boolean, FlagUpdate>() {
            @Override
            public FlagUpdate apply(Boolean flag) throws Exception {
                return new FlagUpdate(flag);
            }
        });
    }

    /**
     * 公园开放状态事件源。
     */
    public io.reactivex.Observable<PairUpdate> stateObservable() {
        return stateSubject.map(new io.reactivex.functions.Function<BooleanPair, PairUpdate>() {
            @Override
            public PairUpdate apply(BooleanPair pair) throws Exception {
                return new PairUpdate(pair);
            }
        });
    }

    /**
     * 加载异常事件源。
     */
    public io.reactivex.Observable<ErrorUpdate> errorObservable() {
        return errorSubject.map(new io.reactivex.functions.Function<Throwable, ErrorUpdate>() {
            @Override
            public ErrorUpdate apply(Throwable error) throws Exception {
                return new ErrorUpdate(error);
            }
        });
    }

    /**
     * 异步刷新数据。
     * <p/>
     * 新的任务会取消既有的未完成任务。
     *
     * @param forceNetwork 是否强制从网络加载。{@code true}-从网络加载。
     */
    public synchronized void reloadAsync(final boolean forceNetwork) {
        // Holds the same monitor that reloadBlocking takes when setting the flag, so this check
        // and the task swap below cannot interleave with that step.
        if (forceRunning.get()) {
            com.bosphere.logger.Logger.debug("ParkStream", "blocking force reload on-going, skip async reload");
            return;
        }

        com.bosphere.logger.Logger.debug("ParkStream", "reload async: force=%s", forceNetwork);

        // Once disposed, the old task's handlers do not run, so its completion cannot lower a
        // loading flag raised by this newer task.
        if (reloadTask != null && !reloadTask.isDisposed()) {
            com.bosphere.logger.Logger.debug("ParkStream", "canceled on-going async reload task");
            reloadTask.dispose();
        }

        // Only a forced reload raises the loading flag, but any reload lowers it on completion or
        // error.
        if (forceNetwork) {
            loadingSubject.onNext(true);
        }

        // fetchAll is a combineLatest stream, so this handler can run several times per reload,
        // once for every new combination of source values, and each run republishes state, park
        // and show data.
        reloadTask = fetchAll(forceNetwork).subscribe(new io.reactivex.functions.Consumer<ParkStreamResult>() {
            @Override
            public void accept(ParkStreamResult result) {
                // The open-state pair is published before the park data; its first value is the
                // open flag and its second tells whether the park status came from cache.
                if (result.parkData != null) {
                    if (result.parkData.isOpen()) {
                        stateSubject.onNext(new BooleanPair(true, result.parkData.cached));
                    } else {
                        stateSubject.onNext(new BooleanPair(false, result.parkData.cached));
                    }
                    parkSubject.onNext(result.parkData);
                }
                if (result.showData != null) {
                    showSubject.onNext(result.showData);
                }
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // With the delay-error combine, this runs after the values that did arrive were
                // published; onComplete is not called after an error, so the loading flag is
                // lowered here as well.
                com.bosphere.logger.Logger.error("ParkStream", throwable);
                errorSubject.onNext(throwable);
                loadingSubject.onNext(false);
            }
        }, new io.reactivex.functions.Action() {
            @Override
            public void run() {
                com.bosphere.logger.Logger.debug("ParkStream", "park stream load complete");
                loadingSubject.onNext(false);
            }
        });
    }

    /**
     * 阻塞式强制刷新数据。
     *
     * <p>
     * <b>警告：请勿在主线程使用。</b>
     * </p>
     */
    public void reloadBlocking() {
        // compareAndSet collapses concurrent blocking calls into one. The losing callers return at
        // once without waiting for the winner. It takes the lock of reloadAsync, so an async
        // reload past its flag check has stored its task, which is disposed below.
        final boolean started;
        synchronized (this) {
            started = forceRunning.compareAndSet(false, true);
        }
        if (!started) {
            com.bosphere.logger.Logger.debug("ParkStream", "blocking force reload already on-going");
            return;
        }

        com.bosphere.logger.Logger.debug("ParkStream", "start blocking force reload");

        // Start time only feeds the duration in the final log line.
        final long startAt = System.currentTimeMillis();

        // Cancels an async load so its results cannot overwrite the blocking result.
        if (reloadTask != null && !reloadTask.isDisposed()) {
            com.bosphere.logger.Logger.debug("ParkStream", "canceled on-going async reload task");
            reloadTask.dispose();
        }

        // Unlike reloadAsync, the loading flag is raised on every call, since this path always
        // forces the network.
        loadingSubject.onNext(true);

        try {
            // Forces network loading and fails with a timeout if no combined value arrives within
            // 30 seconds; blockingFirst takes only the first combined value and then disposes the
            // stream, so later source emissions are not published.
            ParkStreamResult result = fetchAll(true).timeout(30L, TimeUnit.SECONDS).blockingFirst();
            if (result.parkData != null) {
                if (result.parkData.isOpen()) {
                    stateSubject.onNext(new BooleanPair(true, result.parkData.cached));
                } else {
                    stateSubject.onNext(new BooleanPair(false, result.parkData.cached));
                }
                parkSubject.onNext(result.parkData);
            }
            if (result.showData != null) {
                showSubject.onNext(result.showData);
            }
        } catch (Throwable throwable) {
            // Every failure, the timeout included, is logged and published rather than thrown to
            // the caller.
            com.bosphere.logger.Logger.error("ParkStream", throwable);
            errorSubject.onNext(throwable);
        }

        // Runs after both success and failure, because the catch above takes every throwable.
        loadingSubject.onNext(false);

        // Cleared last, so async reloads stay blocked until the results above are published.
        forceRunning.set(false);

        com.bosphere.logger.Logger.debug("ParkStream", "blocking force reload complete (%d ms)",
                System.currentTimeMillis() - startAt);
    }

    /**
     * 获取公园 ID。
     */
    public int getParkId() {
        return parkId;
    }

    /**
     * 从网络/本地获取并聚合所有项目的数据。
     *
     * @param forceNetwork 是否强制从网络获取并聚合项目的数据。
     */
    private io.reactivex.Observable<ParkStreamResult> fetchAll(boolean forceNetwork) {
        // 公园的营业状态、营业时间
        final ParksConditionsStream parkCondition = new ParksConditionsStream(context, forceNetwork);
        // 公园的项目基本信息
        final FacilitiesStream facility = new FacilitiesStream(context, forceNetwork);
        // 公园的项目状态
        final FacilitiesConditionsStream facilityCondition = new FacilitiesConditionsStream(context, forceNetwork);

        // Combines three remote responses with the two asset lists. The remote streams are created
        // fresh on each fetch with the given forceNetwork flag. A failed live load after a cached
        // value ends the fetch only once the cached values are combined and published.
        return io.reactivex.Observable.combineLatestDelayError(java.util.Arrays.<io.reactivex.ObservableSource<?>>asList(
                parkCondition.observe(),
                facility.observe(),
                facilityCondition.observe(),
                attractionInfoStream.getItems().toObservable(),
                showRepository.getItems().toObservable()),
                new io.reactivex.functions.Function<Object[], ParkStreamResult>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public ParkStreamResult apply(Object[] values) throws Exception {
                        // Indices follow the order of the sources listed above: park conditions,
                        // facilities, facility conditions, attraction extras, show extras.
                        return combine((CachedDataStream.CachedData<ParksConditionsResponse>) values[0],
                                (CachedDataStream.CachedData<FacilitiesResponse>) values[1],
                                (CachedDataStream.CachedData<FacilitiesConditionsResponse>) values[2],
                                (List<AttractionInfo>) values[3], (List<ShowInfo>) values[4]);
                    }
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private ParkStreamResult combine(CachedDataStream.CachedData<ParksConditionsResponse> parkResponse,
                                     CachedDataStream.CachedData<FacilitiesResponse> facilityResponse,
                                     CachedDataStream.CachedData<FacilitiesConditionsResponse> conditionResponse,
                                     List<AttractionInfo> extras,
                                     List<ShowInfo> showExtras) {
        // Both builders read the same facility and condition responses, so park and show data in
        // one result come from one combination.
        ParkStreamResult result = new ParkStreamResult();
        result.parkData = buildParkData(parkResponse, facilityResponse, conditionResponse, extras);
        result.showData = buildShows(facilityResponse, conditionResponse, showExtras);
        return result;
    }

    private ParkData buildParkData(CachedDataStream.CachedData<ParksConditionsResponse> parkResponse,
                                   CachedDataStream.CachedData<FacilitiesResponse> facilityResponse,
                                   CachedDataStream.CachedData<FacilitiesConditionsResponse> conditionResponse,
                                   List<AttractionInfo> extras) {
        //收藏列表
        List<String> favouriteList = PrefsHolder.getStore().getFavourites(parkId);
        // A null list from prefs gives an empty set, so the membership checks below just return
        // false.
        Set<String> favouriteSet = new HashSet<String>(favouriteList != null ? favouriteList.size() : 0);
        if (favouriteList != null) {
            favouriteSet.addAll(favouriteList);
        }
        //步行足迹
        List<String> footprintList = PrefsHolder.getStore().getFootprints(parkId);
        Set<String> footprintSet = new HashSet<String>(footprintList != null ? footprintList.size() : 0);
        if (footprintList != null) {
            footprintSet.addAll(footprintList);
        }
        //提醒
        List<Notifiable> notifyList = PrefsHolder.getStore().getNotifiables();
        Map<String, AttractionNotifiable> attractionsNotifyMap = new HashMap<String, AttractionNotifiable>();
        // Only attraction reminders are kept, keyed by id; a later entry with the same id replaces
        // an earlier one.
        for (Notifiable notifiable : notifyList) {
            if (notifiable instanceof AttractionNotifiable) {
                AttractionNotifiable attractionNotifiable = (AttractionNotifiable) notifiable;
                attractionsNotifyMap.put(attractionNotifiable.id, attractionNotifiable);
            }
        }

        // The closed flag is written to prefs on every combine, including combinations built from
        // cached responses.
        boolean isParkClosed = isParkClosed(parkResponse.getValue());
        PrefsHolder.getStore().setParkClosed(parkId, isParkClosed);

        // Attractions are indexed by id so each condition below finds its attraction directly; a
        // duplicate id keeps the last one.
        List<Attraction> attractions = attractionCombiner.apply(facilityResponse, extras);
        Map<String, Attraction> attractionData = new HashMap<String, Attraction>();
        for (Attraction a : attractions) {
            attractionData.put(a.id, a);
        }

        ParkData data = new ParkData();
        data.parkId = parkId;
        // State 2 marks a closed park and 1 an open one, matching ParkData.isOpen.
        data.state = isParkClosed ? 2 : 1;
        // The cached flag comes only from the park conditions response, not from the facility
        // responses.
        data.cached = parkResponse.getFromCache();

        // SparseArray keeps keys sorted, so reading it back with valueAt lists areas in ascending
        // areaId order, each with its attractions in condition order.
        SparseArray<Area> areas = new SparseArray<>();

        FacilitiesConditionsResponse conditions = conditionResponse.getValue();
        // With no attraction conditions, the park gets an empty area list.
        if (conditions.attractions != null)
            for (FacilitiesConditionsResponse.AttractionCondition condition : conditions.attractions) {
                Attraction attraction = attractionData.get(condition.facilityCode);
                // A condition with no known facility is left out, and the stored facilities
                // refresh time is reset to 0.
                if (attraction == null) {
                    Logger.debug("ParkStream", "no data found for attraction: %s", condition.facilityCode);
                    Logger.warn("ParkStream", "reset facilities refresh time");
                    PrefsHolder.getStore().setFacilitiesRefreshTime(0);
                    continue;
                }
                // Conditions for another park are skipped, so only this park's attractions reach
                // the areas.
                if (attraction.parkId != parkId) {
                    continue;
                }
                // The Attraction objects from attractionCombiner are changed in place.
                attraction.waitTimeMins = condition.standbyTime;
                //noinspection MagicConstant
                attraction.setWaitTimeType(condition.standbyTimeDisplayType);
                //noinspection MagicConstant
                attraction.setStatus(condition.operatingStatus);
                attraction.updateFastPassFinished(condition.fastPassStatus);
                // Fast pass times are replaced only when the condition has a non-empty value;
                // otherwise the values set by the combiner stay.
                if (!TextUtils.isEmpty(condition.fastPassStartAt)) {
                    attraction.fastPassStartTime = HourMinute.parse(condition.fastPassStartAt);
                }
                if (!TextUtils.isEmpty(condition.fastPassEndAt)) {
                    attraction.fastPassEndTime = HourMinute.parse(condition.fastPassEndAt);
                }
                // Per-user flags come from the prefs sets built above; notify stays null when
                // there is no reminder.
                attraction.favourite = favouriteSet.contains(attraction.id);
                attraction.footprinted = footprintSet.contains(attraction.id);
                attraction.notify = attractionsNotifyMap.get(attraction.id);
                /* Area */
                Area area = areas.get(attraction.areaId);
                // The first attraction seen for an area creates it and supplies its id, park and
                // name.
                if (area == null) {
                    area = new Area();
                    area.id = attraction.areaId;
                    area.parkId = attraction.parkId;
                    area.name = attraction.areaName;
                    area.attractions = new ArrayList<>();
                    areas.put(attraction.areaId, area);
                }
                area.attractions.add(attraction);

                // For a closed park, the attraction already added to its area by reference gets
                // wait time and type 0, status 6, and its fast pass flag and times cleared.
                if (!data.isOpen()) {
                    attraction.waitTimeMins = 0;
                    attraction.waitTimeType = 0;
                    attraction.status = 6;
                    attraction.fastPassFinished = false;
                    attraction.fastPassEndTime = null;
                    attraction.fastPassStartTime = null;
                }
            }

        data.areas = new ArrayList<>(areas.size());
        for (int i = 0, s = areas.size(); i < s; i++) {
            data.areas.add(areas.valueAt(i));
        }

        return data;
    }

    /**
     * Builds the park's shows from entertainment conditions, taking names, area and weight from
     * the facilities response and extra info from the show assets, then sorts them by weight.
     */
    private ShowList buildShows(CachedDataStream.CachedData<FacilitiesResponse> facilityResponse,
                                CachedDataStream.CachedData<FacilitiesConditionsResponse> conditionResponse,
                                List<ShowInfo> extras) {
        FacilitiesResponse facilities = facilityResponse.getValue();
        FacilitiesConditionsResponse conditions = conditionResponse.getValue();

        // Entertainments keyed by facility code; the sort comparator below reads this map too.
        final Map<String, FacilitiesResponse.Entertainment> entertainmentMap = new HashMap<String, FacilitiesResponse.Entertainment>();
        if (facilities.entertainments != null) {
            for (FacilitiesResponse.Entertainment entertainment : facilities.entertainments) {
                entertainmentMap.put(entertainment.facilityCode, entertainment);
            }
        }

        Map<String, ShowInfo> showMap = new HashMap<String, ShowInfo>();
        // Null extras only leave every show without info.
        if (extras != null) {
            for (ShowInfo show : extras) {
                showMap.put(show.id, show);
            }
        }

        List<Show> shows = new ArrayList<Show>();
        if (conditions.entertainments != null)
            for (FacilitiesConditionsResponse.EntertainmentCondition condition : conditions.entertainments) {
                FacilitiesResponse.Entertainment entertainment = entertainmentMap.get(condition.facilityCode);
                // As for attractions, a condition without a facility entry is dropped and the
                // facilities refresh time reset to 0.
                if (entertainment == null) {
                    Logger.debug("ParkStream", "no network data found for show: %d", condition.id);
                    Logger.warn("ParkStream", "reset facilities refresh time");
                    PrefsHolder.getStore().setFacilitiesRefreshTime(0);
                    continue;
                }
                Show show = new Show();
                // Park id comes from the entertainment's park type; shows of another park are
                // dropped before any other field is filled.
                show.parkId = ParkCodes.toParkId(entertainment.parkType);
                if (show.parkId != parkId) {
                    continue;
                }
                show.id = condition.facilityCode;
                show.name = entertainment.name;
                show.thumbUrl = entertainment.thumbnail;
                if (entertainment.area != null) {
                    show.areaId = entertainment.area.id;
                    show.areaName = entertainment.area.name;
                }
                show.isLottery = entertainment.lottery;
                // Every show built here uses time type 1 with a list of start times.
                show.timeType = 1;
                show.times = new ArrayList<HourMinute>();
                if (condition.operatings != null) {
                    // Each operating start becomes one time; a start that fails to parse is logged
                    // and only that time is left out.
                    for (FacilitiesConditionsResponse.EntertainmentOperating operating : condition.operatings) {
                        try {
                            Date today = DateUtil.parse(operating.startAt);
                            show.times.add(HourMinute.parse(DateUtil.toTimeString(today)));
                        } catch (ParseException e) {
                            com.bosphere.logger.Logger.error("ParkStream", e);
                        }
                    }
                }

                // Missing asset info is logged, but the show is still listed.
                show.info = showMap.get(show.id);
                if (show.info == null) {
                    Logger.debug("ParkStream", "info is null: id=%s", show.id);
                }

                //名称覆盖
                show.displayName = LocalizedLabels.getShowName(context, show);
                if (!TextUtils.isEmpty(show.subDisplayName)) {
                    show.subDisplayName = LocalizedLabels.replaceKnownNames(context, show.subDisplayName);
                }

                //处理 HTML 标记
                show.displayName = HtmlUtils.stripHtml(show.displayName);
                show.subDisplayName = HtmlUtils.stripHtml(show.subDisplayName);

                String displayName = show.displayName;
                String subDisplayName = show.subDisplayName;

                if (TextUtils.isEmpty(subDisplayName)) {
                    subDisplayName = "";
                }

                // The display name is cut at its first '(' and the rest moves to the sub name,
                // e.g. a normalized 'Parade (Day)' with an empty sub name becomes 'Parade' with
                // sub name '(Day)'.
                if (!TextUtils.isEmpty(displayName)) {
                    displayName = LocalizedLabels.normalizeParentheses(displayName);

                    int indexOfParentheses = displayName.indexOf("(");
                    if (indexOfParentheses != -1) {
                        show.displayName = displayName.substring(0, indexOfParentheses).trim();
                        subDisplayName += displayName.substring(indexOfParentheses);
                    }
                }

                // Each leading or parenthesized piece becomes one item joined by '. ', e.g. a
                // normalized 'Extra(Day) (Rain)' splits into 'Extra', 'Day) ' and 'Rain)', which
                // end as 'Extra. Day. Rain'; empty pieces are skipped.
                if (!TextUtils.isEmpty(subDisplayName)) {
                    subDisplayName = LocalizedLabels.normalizeParentheses(subDisplayName);
                    StringBuilder sb = new StringBuilder();
                    for (String item : subDisplayName.split("\\(")) {
                        item = item.replaceAll("\\)", "").trim();
                        if (!TextUtils.isEmpty(item)) {
                            if (sb.length() > 0) {
                                sb.append(". ");
                            }
                            sb.append(item);
                        }
                    }
                    show.subDisplayName = sb.toString();
                }

                shows.add(show);
            }

        // 按权重倒序
        Collections.sort(shows, new Comparator<Show>() {
            @Override
            public int compare(Show o1, Show o2) {
                FacilitiesResponse.Entertainment e1 = entertainmentMap.get(o1.id);
                FacilitiesResponse.Entertainment e2 = entertainmentMap.get(o2.id);
                int w1 = e1 == null ? 0 : e1.weight;
                int w2 = e2 == null ? 0 : e2.weight;
                return w2 - w1;
            }
        });

        return new ShowList(parkId, shows);
    }

    private boolean isParkClosed(ParksConditionsResponse parkConditions) {
        // No schedules, or a park id other than 1 or 2, counts as open.
        if (parkConditions.schedules != null && !parkConditions.schedules.isEmpty()) {
            String targetParkCode;
            if (parkId == 1) {
                targetParkCode = "TDL";
            } else if (parkId == 2) {
                targetParkCode = "TDS";
            } else {
                return false;
            }

            // The first schedule whose park type matches decides; with no match the park counts as
            // open.
            for (ParksConditionsResponse.Schedule schedule : parkConditions.schedules) {
                if (targetParkCode.equals(schedule.parkType)) {
                    return !schedule.open;
                }
            }
        }

        return false;
    }

    /**
     * Carries one combined emission from fetchAll; combine fills both fields.
     */
    private static class ParkStreamResult {

        ParkData parkData;

        ShowList showData;

    }

}
