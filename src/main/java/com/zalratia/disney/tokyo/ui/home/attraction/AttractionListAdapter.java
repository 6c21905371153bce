/*
 * Feeds a RecyclerView with a mixed list of attractions, area headers and ad slots, choosing a row
 * type per element and binding it through one of three holders. setItems diffs the new list
 * against the current one, forwards the changes to the adapter, and only then replaces its
 * contents. Attraction rows store their model as the row tag at bind time, and every click handler
 * reads that tag. The handlers toggle favourites and footprints, open map or detail pages, or
 * start reminder dialogs, and the reminder handler also reads the adapter's unlocked flag and
 * listener at click time. Ad rows pull a native ad from the shared pool and show a loading state
 * until one is available.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionReopenNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.image.ImageLoader;
import com.zalratia.disney.tokyo.infrastructure.util.LocaleUrls;
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels;
import com.zalratia.disney.tokyo.infrastructure.util.SpringUtils;
import com.zalratia.disney.tokyo.infrastructure.util.ToastUtils;
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView;
import com.zalratia.disney.tokyo.ui.ads.pool.AdPool;
import com.zalratia.disney.tokyo.ui.ads.pool.AdSlot;
import com.zalratia.disney.tokyo.ui.home.SessionTimer;
import com.zalratia.disney.tokyo.ui.home.reminder.ReminderDialogs;
import com.zalratia.disney.tokyo.ui.map.MapActivity;
import com.zalratia.disney.tokyo.ui.web.WebActivity;
import com.zalratia.disney.tokyo3.R;
import com.bosphere.logger.Logger;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

public class AttractionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds Attraction, Area and AdSlot elements in display order. getItemViewType and
     * onBindViewHolder assume only these three types, so any other element falls into the ad
     * branch and fails its AdSlot cast.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Fixed for the adapter's lifetime. Each attraction holder reads it once, in its constructor,
     * to choose the footprint tint: 1 picks one selector and any other value picks the other.
     */
    private final int parkType;
    /**
     * Read by the reminder handlers at click time rather than at bind time, so a change through
     * setUnlocked applies to rows already on screen without rebinding them.
     */
    private boolean unlocked;
    /**
     * Captured by each ad holder when it is created, so it must be set before the first ad row is
     * built; later calls to setAdLoader do not reach holders that already exist.
     */
    private AdPool adLoader;
    /**
     * May be null; both unlock paths check it before calling it.
     */
    private ActionListener listener;

    /**
     * Only the park type is fixed here; the listener, the ad pool and the unlocked flag are set
     * afterwards through their setters.
     */
    public AttractionListAdapter(int parkType) {
        this.parkType = parkType;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list through a DiffUtil pass so that only changed rows are notified. A null
     * list counts as empty: the new size is 0, the item comparisons are never asked, every old row
     * is reported removed, and items ends up empty.
     */
    public void setItems(final List<?> newItems) {
        DiffUtil.Callback callback = new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return items.size();
            }

            @Override
            public int getNewListSize() {
                return newItems != null ? newItems.size() : 0;
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows match by identity. Attractions match by string id and areas by numeric id.
                // Any ad slot matches any other ad slot, so ads keep their rows across updates.
                // Elements of different types never match.
                Object oldObj = items.get(oldItemPosition);
                Object newObj = newItems.get(newItemPosition);
                if (oldObj instanceof Attraction && newObj instanceof Attraction) {
                    return TextUtils.equals(((Attraction) oldObj).id, ((Attraction) newObj).id);
                } else if (oldObj instanceof Area && newObj instanceof Area) {
                    return ((Area) oldObj).id == ((Area) newObj).id;
                } else if (oldObj instanceof AdSlot && newObj instanceof AdSlot) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Asked only for pairs that areItemsTheSame accepted. Attractions compare with
                // equals, so a changed model rebinds its row. Ad slots count as changed when their
                // index differs, and areas are never rebound by a diff. For example, old [Area 1,
                // Attraction x, AdSlot index 0] and new [Area 1, AdSlot index 2] yield the removal
                // of x and a change on the ad row.
                Object oldObj = items.get(oldItemPosition);
                Object newObj = newItems.get(newItemPosition);
                if (oldObj instanceof Attraction && newObj instanceof Attraction) {
                    return oldObj.equals(newObj);
                } else if (oldObj instanceof AdSlot && newObj instanceof AdSlot) {
                    return ((AdSlot) oldObj).getIndex() == ((AdSlot) newObj).getIndex();
                }
                return true;
            }
        };
        // The diff must be computed while items still holds the old list, because the callback
        // indexes into both lists. The old list is cleared and refilled only after the updates
        // have been dispatched.
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(new AdapterListUpdateCallback(this));
        items.clear();
        if (newItems != null) {
            this.items.addAll(newItems);
        }
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setAdLoader(AdPool adLoader) {
        this.adLoader = adLoader;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for attractions, 2 for areas and 3 for anything else. These numbers must match
        // the branches in onCreateViewHolder.
        Object o = items.get(position);
        if (o instanceof Attraction) {
            return 1;
        } else if (o instanceof Area) {
            return 2;
        }
        return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bp_view_list_item_attraction, parent, false);
            // Built here rather than through a static factory because the holder is an inner class
            // and needs this adapter instance.
            return new AttractionViewHolder(itemView);
        } else if (viewType == 2) {
            return AreaViewHolder.create(parent);
        }
        // Any view type other than 1 and 2 becomes an ad row tied to the pool held right now.
        return AdViewHolder.create(parent, adLoader);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class, not the view type, picks the cast, so the element at the position must
        // be of the type its view type mapped to.
        if (holder instanceof AttractionViewHolder) {
            ((AttractionViewHolder) holder).bind((Attraction) items.get(position));
        } else if (holder instanceof AreaViewHolder) {
            ((AreaViewHolder) holder).bind((Area) items.get(position));
        } else {
            ((AdViewHolder) holder).bind((AdSlot) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The unlock source is 2 when a drop reminder is blocked by an existing reminder while locked,
     * and 3 when a reopen reminder is blocked while locked.
     */
    public interface ActionListener {
        /**
         * Called only while unlocked is false. For source 2 the tap then ends without opening a
         * dialog; for source 3 the reopen dialog's callback still returns false.
         */
        void onUnlockRequested(int unlockFrom);
    }

    public static class AreaViewHolder extends RecyclerView.ViewHolder {

        public static AreaViewHolder create(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bp_view_list_item_area, parent, false);
            return new AreaViewHolder(itemView);
        }

        private AreaViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The layout root must be a TextView, since the whole item view is cast to one. The label
         * comes from LocalizedLabels for the area.
         */
        public void bind(Area area) {
            ((TextView) itemView).setText(LocalizedLabels.getAreaNameFromRef(itemView.getContext(), area));
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * The pool shared with the adapter. Ads and AdChoices views are drawn from it on bind, and
         * AdChoices views are handed back to it when a row shows a new ad.
         */
        private final AdPool adLoader;

        private final TextView titleView;
        private final TextView bodyView;
        private final TextView socialContextView;
        private final TextView ctaView;
        private final ImageView iconView;
        private final FrameLayout adChoiceContainer;
        private final AVLoadingIndicatorView loadingIndicator;

        /**
         * Views that respond to taps on the ad: title, icon, body and call to action. The social
         * context text and the AdChoices container are left out of the list.
         */
        private final List<View> clickableViews;

        public static AdViewHolder create(ViewGroup parent, AdPool adLoader) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bp_view_list_item_ad, parent, false);
            return new AdViewHolder(itemView, adLoader);
        }

        private AdViewHolder(View itemView, AdPool adLoader) {
            super(itemView);
            // Fixed for this holder's lifetime, even if the adapter later receives another pool.
            this.adLoader = adLoader;

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            bodyView = (TextView) itemView.findViewById(R.id.tv_body);
            socialContextView = (TextView) itemView.findViewById(R.id.tv_social_context);
            ctaView = (TextView) itemView.findViewById(R.id.tv_btn_cta);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            adChoiceContainer = (FrameLayout) itemView.findViewById(R.id.layout_adchoice);
            loadingIndicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.loading);

            // Built once per holder and reused on every registration.
            clickableViews = new ArrayList<>();
            clickableViews.add(titleView);
            clickableViews.add(iconView);
            clickableViews.add(bodyView);
            clickableViews.add(ctaView);
        }

        public void bind(AdSlot adSlot) {
            // The slot resolves its ad from the pool. The result may be null while no ad is
            // loaded, and the row then stays in its loading state.
            NativeAd nativeAd = adSlot.resolveAd(adLoader);
            // Requested even when nativeAd is null; in that case renderAd never uses it.
            AdChoicesView adChoices = adLoader.obtainView(itemView.getContext(), nativeAd);

            // The ad, or null, is kept as the row tag.
            itemView.setTag(nativeAd);

            renderAd(nativeAd, adChoices);
        }

        /**
         * Hands the AdChoices view currently in the container back to the pool before the
         * container is emptied, so pooled views are not lost when a recycled row shows a new ad.
         * Only the first child is checked, because renderAd leaves at most one view in the
         * container.
         */
        private void releaseAdChoices() {
            if (adChoiceContainer.getChildCount() > 0) {
                View child = adChoiceContainer.getChildAt(0);
                if (child instanceof AdChoicesView) {
                    adLoader.releaseView((AdChoicesView) child);
                }
            }
        }

        /**
         * Fills the texts, icon and AdChoices view, then registers the row for clicks. Any
         * exception along the way is logged, and the row falls back to the loading state instead
         * of showing a half-bound ad.
         */
        private void renderAd(NativeAd nativeAd, AdChoicesView adChoices) {
            if (nativeAd == null) {
                setLoading(true);
            } else {
                try {
                    titleView.setText(nativeAd.getAdTitle());
                    bodyView.setText(nativeAd.getAdBody());
                    socialContextView.setText(nativeAd.getAdSocialContext());
                    ctaView.setText(nativeAd.getAdCallToAction());

                    // Clears the old icon first, so a recycled row does not show the previous ad's
                    // image while the new one downloads.
                    iconView.setImageDrawable(null);
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconView);
                    // The release must come before removeAllViews; after that call the container
                    // no longer holds the view that should go back to the pool.
                    releaseAdChoices();
                    adChoiceContainer.removeAllViews();
                    if (adChoices != null) {
                        adChoiceContainer.addView(adChoices);
                    }

                    // Drops any earlier registration of this ad before registering this row's
                    // clickable views, so the same ad can be bound again to another row.
                    nativeAd.unregisterView();
                    nativeAd.registerViewForInteraction(itemView, clickableViews);

                    setLoading(false);
                } catch (Exception e) {
                    Logger.error("AdHolder", e, "failed to bind ad");
                    setLoading(true);
                }
            }
        }

        /**
         * Switches between the loading indicator and the ad content by walking the item view's
         * direct children. The indicator is animated in or out, and every other child is made
         * invisible or visible. INVISIBLE keeps the content's space, so the row keeps its height
         * while loading. Nested views are not touched, and nothing happens if the root is not a
         * ViewGroup.
         */
        private void setLoading(boolean loading) {
            if (itemView instanceof ViewGroup) {
                ViewGroup parentView = (ViewGroup) itemView;
                int childCount = parentView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parentView.getChildAt(i);
                    if (child == loadingIndicator) {
                        if (loading) {
                            loadingIndicator.smoothToShow();
                        } else {
                            loadingIndicator.smoothToHide();
                        }
                    } else {
                        child.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * An inner class because its click handlers read parkType, unlocked and listener from the
     * adapter.
     */
    public class AttractionViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView secondaryView;
        private final TextView waitTimeView;
        private final TextView fastPassView;
        private final TextView noticeView;
        private final TextView reminderView;
        private final TextView singleRidersView;
        private final TextView mapButton;
        private final ImageView thumbView;
        private final ImageView favouriteButton;
        private final BPImageView footprintView;
        private final ImageView waitTimeInfoView;

        /**
         * Untinted icon for the drop button shown at status 2.
         */
        private final Drawable reminderOffIcon;
        private final Drawable reminderOffTinted;

        AttractionViewHolder(final View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            secondaryView = (TextView) itemView.findViewById(R.id.tv_secondary);
            waitTimeView = (TextView) itemView.findViewById(R.id.tv_wait_time);
            fastPassView = (TextView) itemView.findViewById(R.id.tv_fp_hours);
            noticeView = (TextView) itemView.findViewById(R.id.tv_notice);
            reminderView = (TextView) itemView.findViewById(R.id.tv_reminder);
            singleRidersView = (TextView) itemView.findViewById(R.id.tv_single_riders);
            mapButton = (TextView) itemView.findViewById(R.id.tv_btn_map);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            favouriteButton = (ImageView) itemView.findViewById(R.id.iv_favourite);
            footprintView = (BPImageView) itemView.findViewById(R.id.iv_footprint);
            waitTimeInfoView = (ImageView) itemView.findViewById(R.id.iv_wait_time_explanation);

            reminderOffIcon = itemView.getResources().getDrawable(R.drawable.ic_reminder_off);
            // A separate copy of the same icon, tinted orange for the status 4 reopen button.
            // Calling mutate gives it its own state, so the tint does not reach reminderOffIcon or
            // other users of the resource.
            reminderOffTinted = DrawableCompat.wrap(
                    itemView.getResources().getDrawable(R.drawable.ic_reminder_off)).mutate();
            DrawableCompat.setTint(reminderOffTinted, itemView.getResources().getColor(R.color.theme_orange));

            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Attraction set in bind, so each handler acts on the row's
                    // current model. Before the first bind there is no Attraction tag, and the tap
                    // does nothing.
                    Object tag = itemView.getTag();
                    if (tag instanceof Attraction) {
                        Attraction attraction = (Attraction) tag;
                        // The icon is flipped at once. The branch below tests the value from
                        // before the tap: an attraction that was a favourite is removed, otherwise
                        // it is added. The row's model follows, so a second tap before the list
                        // refreshes undoes the first.
                        setFavourite(!attraction.favourite);
                        if (attraction.favourite) {
                            ToastUtils.showToast(v.getContext(), R.string.favourites_removed);
                            // Stored by park id together with attraction id.
                            PrefsHolder.getStore().removeFavourite(
                                    attraction.parkId, attraction.id);
                            StatsReporter.report(
                                    new CustomEvent("Favourites").putCustomAttribute("Action", "Remove"));
                        } else {
                            ToastUtils.showToast(v.getContext(), R.string.favourites_added);
                            PrefsHolder.getStore().addFavourite(
                                    attraction.parkId, attraction.id);
                            StatsReporter.report(new CustomEvent("Favourites").putCustomAttribute("Action", "Add"));
                            // The scale bounce plays only when a favourite is added.
                            SpringUtils.animateScale(v, 0.8f, 1.0f);
                        }
                        attraction.favourite = !attraction.favourite;
                    }
                }
            });

            // Chosen once per holder from parkType. setSelected in setFootprint then switches
            // between the selector's states.
            footprintView.setTintColorList(parkType == 1
                    ? R.color.tint_visited_attraction_land_selector
                    : R.color.tint_visited_attraction_sea_selector);
            footprintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = itemView.getTag();
                    if (tag instanceof Attraction) {
                        Attraction attraction = (Attraction) tag;
                        // The button is toggled at once, while the branch tests the state from
                        // before the tap, and the row's model follows. The broadcast is sent only
                        // when a footprint is added.
                        setFootprint(!attraction.footprinted);
                        if (attraction.footprinted) {
                            ToastUtils.showToast(v.getContext(), R.string.footprint_removed);
                            PrefsHolder.getStore().removeFootprint(
                                    attraction.parkId, attraction.id);
                            StatsReporter.report(
                                    new CustomEvent("Footprint").putCustomAttribute("Action", "Remove"));
                        } else {
                            ToastUtils.showToast(v.getContext(), R.string.footprint_added);
                            PrefsHolder.getStore().addFootprint(
                                    attraction.parkId, attraction.id);
                            StatsReporter.report(new CustomEvent("Footprint").putCustomAttribute("Action", "Add"));
                            // The bounce and the broadcast both happen only on the adding path.
                            SpringUtils.animateScale(v, 0.8f, 1.0f);
                            LocalBroadcastManager.getInstance(v.getContext())
                                    .sendBroadcast(new Intent("ACTION_ON_VISITED_ATTRACTION_ADDED"));
                        }
                        attraction.footprinted = !attraction.footprinted;
                    }
                }
            });

            waitTimeInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = itemView.getTag();
                    if (tag instanceof Attraction) {
                        Attraction attraction = (Attraction) tag;
                        // Only waitTimeType 1 opens the dialog. The positive button's color
                        // follows parkId: 1 against any other value.
                        if (attraction.waitTimeType == 1) {
                            new MaterialDialog.Builder(itemView.getContext())
                                    .content(R.string.check_wait_time_at_facility)
                                    .positiveText(R.string.ok)
                                    .positiveColorRes(attraction.parkId == 1
                                            ? R.color.theme_land_dark
                                            : R.color.theme_sea_dark)
                                    .show();
                        }
                    }
                }
            });

            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = itemView.getTag();
                    if (tag instanceof Attraction) {
                        Attraction attraction = (Attraction) tag;
                        // The same test bindMap uses to show the button, so the map opens only for
                        // attractions whose button is visible.
                        if (attraction.info != null && !TextUtils.isEmpty(attraction.info.mapUrl)) {
                            String displayName = LocalizedLabels.getSpotName(itemView.getContext(), attraction);
                            String areaName = LocalizedLabels.getSpotAreaName(itemView.getContext(), attraction);
                            MapActivity.start(itemView.getContext(), attraction.info.mapUrl, displayName, areaName);
                            // The timer and stats calls run only after a map has actually been
                            // launched.
                            SessionTimer.getInstance().start(2);
                            StatsReporter.report(new CustomEvent("Map").putCustomAttribute("View", "Attraction"));
                        }
                    }
                }
            });

            reminderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = itemView.getTag();
                    if (tag instanceof Attraction) {
                        Attraction attraction = (Attraction) tag;
                        // The order of checks matters. An existing reminder, wait-time or reopen,
                        // takes precedence over status, so a row with a reminder always gets the
                        // review or delete dialog. Only after that does status 2 open the drop
                        // editor and status 4 the reopen dialog. Any other status with no reminder
                        // does nothing, matching bindReminder, which hides the button in those
                        // cases.
                        if (attraction.notify instanceof AttractionWaitTimeNotify) {
                            ReminderDialogs.showWaitTimeReviewDialog(itemView.getContext(), attraction,
                                    (AttractionWaitTimeNotify) attraction.notify);
                        } else if (attraction.notify instanceof AttractionReopenNotify) {
                            ReminderDialogs.showDeleteReminderDialog(itemView.getContext(), attraction);
                        } else if (attraction.status == 2) {
                            // Locked users who already hold a reminder are handed to the
                            // listener instead of the edit dialog.
                            if (PrefsHolder.getStore().getNotifiables().size() > 0 && !unlocked) {
                                if (listener != null) {
                                    listener.onUnlockRequested(2);
                                }
                                return;
                            }
                            // The last wait argument is ten minutes below the current wait, with a
                            // floor of 5: 40 gives 30, and 12 gives 5 because 2 is below the
                            // floor. The button appears only for waits above 5, so at the smallest
                            // visible wait, 6, the value is also 5.
                            ReminderDialogs.showWaitTimeEditDialog(itemView.getContext(),
                                    attraction.parkId, attraction.id, attraction.thumbUrl,
                                    attraction.displayName,
                                    attraction.waitTimeMins, Math.max(5, attraction.waitTimeMins - 10), false);
                        } else if (attraction.status == 4) {
                            // The callback reads unlocked each time it is invoked, not at the
                            // moment of this tap.
                            ReminderDialogs.showReopenReminderDialog(itemView.getContext(), attraction,
                                    new Function0<Boolean>() {
                                        // Allows the reminder only when unlocked; otherwise asks the listener to prompt
                                        @Override
                                        public Boolean invoke() {
                                            if (!unlocked && listener != null) {
                                                listener.onUnlockRequested(3);
                                            }
                                            return unlocked;
                                        }
                                    });
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = itemView.getTag();
                    if (tag instanceof Attraction) {
                        Attraction attraction = (Attraction) tag;
                        // Needs a non-empty id. The URL comes from LocaleUrls for the attraction
                        // and is opened in the web screen.
                        if (!TextUtils.isEmpty(attraction.id)) {
                            String url = LocaleUrls.getAttractionUrl(itemView.getContext(), attraction);
                            WebActivity.start(itemView.getContext(), Uri.parse(url));
                            SessionTimer.getInstance().start(1);
                            StatsReporter.report(new CustomEvent("Details Web").putCustomAttribute("View", "Attraction"));
                        }
                    }
                }
            });
        }

        /**
         * Gives code outside the holder access to the reminder button.
         */
        public View getReminderView() {
            return reminderView;
        }

        void bind(Attraction attraction) {
            // The tag is set before anything else, because every click handler takes its model
            // from it.
            itemView.setTag(attraction);
            // Holders are recycled across attractions, so each step below sets the views it owns
            // for each case rather than only when a value is present.
            bindName(attraction);
            bindThumb(attraction);
            setFavourite(attraction.favourite);
            setFootprint(attraction.footprinted);
            bindReminder(attraction);
            bindSingleRiders(attraction);
            bindMap(attraction);
            bindWaitTime(attraction);
            bindFastPass(attraction);
            bindNotice(attraction);
        }

        /**
         * The secondary line is hidden with GONE when the sub name is null or empty, so the row
         * collapses around it.
         */
        private void bindName(Attraction attraction) {
            nameView.setText(attraction.displayName);
            if (!TextUtils.isEmpty(attraction.subDisplayName)) {
                secondaryView.setVisibility(View.VISIBLE);
                secondaryView.setText(attraction.subDisplayName);
            } else {
                secondaryView.setVisibility(View.GONE);
            }
        }

        private void bindThumb(Attraction attraction) {
            ImageLoader.loadImage(thumbView, attraction.thumbUrl);
        }

        /**
         * Used both by bind and by the favourite tap, which calls it before flipping the model.
         */
        private void setFavourite(boolean favourite) {
            favouriteButton.setImageResource(
                    favourite ? R.drawable.ic_heart_red : R.drawable.ic_heart_grey);
        }

        /**
         * The selected state drives the tint selector picked in the constructor.
         */
        private void setFootprint(boolean footprinted) {
            footprintView.setSelected(footprinted);
        }

        /**
         * Picks one of five looks for the reminder button. A reopen reminder gives a solid orange
         * reopen button, and a wait-time reminder a solid green one showing its target. With no
         * reminder, status 2 with a wait above 5 gives a hollow gray drop button, and status 4 a
         * hollow gray reopen button with the orange-tinted icon. Every other case hides the
         * button.
         */
        private void bindReminder(Attraction attraction) {
            if (attraction.notify instanceof AttractionReopenNotify) {
                reminderView.setVisibility(View.VISIBLE);
                // Each visible branch sets icon, background, text color, text and typeface,
                // because a recycled row may carry any other branch's look.
                reminderView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_reminder_on, 0, 0, 0);
                reminderView.setBackgroundResource(R.drawable.bg_button_solid_round_orange);
                reminderView.setTextColor(Color.WHITE);
                reminderView.setText(R.string.reopen);
                reminderView.setTypeface(ResourcesCompat.getFont(itemView.getContext(), R.font.roboto), Typeface.BOLD);
            } else if (attraction.notify instanceof AttractionWaitTimeNotify) {
                reminderView.setVisibility(View.VISIBLE);
                reminderView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_reminder_on, 0, 0, 0);
                reminderView.setBackgroundResource(R.drawable.bg_button_solid_round_green);
                reminderView.setTextColor(Color.WHITE);
                // A target of 20 gives the label "20 mins".
                reminderView.setText(
                        ((AttractionWaitTimeNotify) attraction.notify).targetWaitTime + " mins");
                reminderView.setTypeface(ResourcesCompat.getFont(itemView.getContext(), R.font.roboto), Typeface.BOLD);
            } else {
                if (attraction.status == 2) {
                    // A wait of 5 or less hides the button: 5 hides it and 6 shows it.
                    if (attraction.waitTimeMins > 5) {
                        reminderView.setVisibility(View.VISIBLE);
                        reminderView.setCompoundDrawablesWithIntrinsicBounds(
                                reminderOffIcon, null, null, null);
                        reminderView.setBackgroundResource(R.drawable.bg_button_hollow_round_gray);
                        reminderView.setTextColor(itemView.getResources()
                                .getColorStateList(R.color.text_button_gray));
                        reminderView.setText(R.string.drop);
                        reminderView.setTypeface(
                                ResourcesCompat.getFont(itemView.getContext(), R.font.roboto), Typeface.NORMAL);
                    } else {
                        reminderView.setVisibility(View.GONE);
                    }
                } else if (attraction.status == 4) {
                    reminderView.setVisibility(View.VISIBLE);
                    reminderView.setCompoundDrawablesWithIntrinsicBounds(
                            reminderOffTinted, null, null, null);
                    reminderView.setBackgroundResource(R.drawable.bg_button_hollow_round_gray);
                    reminderView.setTextColor(itemView.getResources()
                            .getColorStateList(R.color.text_button_gray));
                    reminderView.setTypeface(ResourcesCompat.getFont(itemView.getContext(), R.font.roboto),
                            Typeface.NORMAL);
                    reminderView.setText(R.string.reopen);
                } else {
                    reminderView.setVisibility(View.GONE);
                }
            }
        }

        private void bindSingleRiders(Attraction attraction) {
            // INVISIBLE rather than GONE keeps the badge's space in the layout whether or not it
            // shows.
            if (attraction.info != null && attraction.info.forSingleRiders()) {
                singleRidersView.setVisibility(View.VISIBLE);
            } else {
                singleRidersView.setVisibility(View.INVISIBLE);
            }
        }

        private void bindMap(Attraction attraction) {
            // Unlike the badge, the map button is removed with GONE and leaves no space.
            if (attraction.info != null && !TextUtils.isEmpty(attraction.info.mapUrl)) {
                mapButton.setVisibility(View.VISIBLE);
            } else {
                mapButton.setVisibility(View.GONE);
            }
        }

        private void bindWaitTime(Attraction attraction) {
            // Any positive wait is shown in red, so 15 gives "15 Mins". Zero or a negative value
            // shows "-- Mins" in gray.
            if (attraction.waitTimeMins > 0) {
                waitTimeView.setText(attraction.waitTimeMins + " Mins");
                waitTimeView.setTextColor(itemView.getResources().getColor(R.color.theme_red));
            } else {
                waitTimeView.setText("-- Mins");
                waitTimeView.setTextColor(itemView.getResources().getColor(R.color.text_gray));
            }

            // The info icon is hidden only for waitTimeType 0 and shown for any other value.
            if (attraction.waitTimeType == 0) {
                waitTimeInfoView.setVisibility(View.GONE);
            } else {
                waitTimeInfoView.setVisibility(View.VISIBLE);
            }
        }

        private void bindFastPass(Attraction attraction) {
            // Hidden for statuses 3, 4 and 6, and whenever flagged is false. Otherwise a finished
            // pass shows a gray label with a gray-tinted icon. An unfinished one shows start and
            // end joined by " - ", or no text when either is null, with the untinted icon.
            if (attraction.status == 3
                    || attraction.status == 4
                    || attraction.status == 6
                    || !attraction.flagged) {
                fastPassView.setVisibility(View.GONE);
            } else {
                fastPassView.setVisibility(View.VISIBLE);
                if (attraction.isFastPassFinished()) {
                    fastPassView.setText(R.string.finished);
                    int color = itemView.getResources().getColor(R.color.text_gray);
                    fastPassView.setTextColor(color);
                    // Mutated before wrapping, so the gray tint stays on this copy and does not
                    // change the icon used by other rows or by the untinted branch below.
                    Drawable fpIcon = DrawableCompat.wrap(
                            itemView.getResources().getDrawable(R.drawable.ic_fp).mutate());
                    DrawableCompat.setTint(fpIcon, color);
                    fastPassView.setCompoundDrawablesWithIntrinsicBounds(fpIcon, null, null, null);
                } else {
                    if (attraction.fastPassStartTime != null && attraction.fastPassEndTime != null) {
                        fastPassView.setText(attraction.fastPassStartTime + " - " + attraction.fastPassEndTime);
                        fastPassView.setTextColor(itemView.getResources().getColor(R.color.text_primary));
                    } else {
                        fastPassView.setText(null);
                    }
                    // Resets to the plain icon, because a recycled row may still hold the
                    // gray-tinted one.
                    fastPassView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_fp, 0, 0, 0);
                }
            }
        }

        private void bindNotice(Attraction attraction) {
            // Status 2 hides the notice. Status 5 shows a red text. Statuses 1, 4 and 6 each get
            // their own gray text, and any other status, 3 included, falls back to the gray closed
            // text.
            if (attraction.status == 2) {
                noticeView.setVisibility(View.GONE);
            } else {
                noticeView.setVisibility(View.VISIBLE);
                if (attraction.status == 5) {
                    noticeView.setTextColor(itemView.getResources().getColor(R.color.theme_red));
                    noticeView.setText(R.string.fp_entrance_only);
                } else {
                    noticeView.setTextColor(itemView.getResources().getColor(R.color.text_gray));
                    if (attraction.status == 1) {
                        noticeView.setText(R.string.preparing);
                    } else if (attraction.status == 4) {
                        noticeView.setText(R.string.temporarily_closed);
                    } else if (attraction.status == 6) {
                        noticeView.setText(R.string.park_closed);
                    } else {
                        noticeView.setText(R.string.closed);
                    }
                }

            }
        }
    }

    // Forwards diff results to the adapter, logging each update
    private static class AdapterListUpdateCallback implements ListUpdateCallback {
        /**
         * Held as a plain adapter; this callback only forwards range notifications to it.
         */
        private final RecyclerView.Adapter adapter;

        public AdapterListUpdateCallback(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onInserted(int position, int count) {
            // Each update is logged at debug level, then forwarded with DiffUtil's positions and
            // counts unchanged.
            Logger.debug("AdapterListUpdateCallback", "onInserted (pos=%d count=%d)",
                    position, count);
            adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            Logger.debug("AdapterListUpdateCallback", "onRemoved (pos=%d count=%d)",
                    position, count);
            adapter.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            Logger.debug("AdapterListUpdateCallback", "onMoved (from=%d to=%d)",
                    fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            // The payload comes from DiffUtil.Callback.getChangePayload. The callback in setItems
            // does not override it, so the payload is null here and changed rows are fully
            // rebound.
            Logger.debug("AdapterListUpdateCallback", "onChanged (pos=%d count=%d)",
                    position, count);
            adapter.notifyItemRangeChanged(position, count, payload);
        }
    }
}
