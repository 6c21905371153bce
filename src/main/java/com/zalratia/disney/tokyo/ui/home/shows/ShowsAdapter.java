/*
 * Feeds a RecyclerView with a mixed list of Show and Area entries, each drawn by its own holder.
 * setItems replaces the whole list and redraws it. getItemViewType returns 1 for a Show and 2 for
 * anything else, onCreateViewHolder maps those types to ShowHolder or
 * AttractionListAdapter.AreaViewHolder, and onBindViewHolder casts the item to match. ShowHolder
 * keeps its bound Show in the item view's tag, so the click listeners it creates once always act
 * on the current item: the row opens the show's web page and the map button opens MapActivity,
 * each also starting the SessionTimer and reporting an analytics event.
 */
package com.zalratia.disney.tokyo.ui.home.shows;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.image.ImageLoader;
import com.zalratia.disney.tokyo.infrastructure.util.LocaleUrls;
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels;
import com.zalratia.disney.tokyo.ui.home.SessionTimer;
import com.zalratia.disney.tokyo.ui.home.attraction.AttractionListAdapter;
import com.zalratia.disney.tokyo.ui.map.MapActivity;
import com.zalratia.disney.tokyo.ui.web.WebActivity;
import com.zalratia.disney.tokyo3.R;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

public class ShowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list: setItems copies the elements in rather than keeping the caller's
     * list, so later changes to that list do not reach the adapter.
     */
    private final List<Object> items;

    public ShowsAdapter() {
        items = new ArrayList<>();
    }


    /**
     * A null list counts as empty, so the list is cleared and redrawn with no rows;
     * notifyDataSetChanged redraws every row with no per-item animation.
     */
    public void setItems(List<?> shows) {
        items.clear();
        if (shows != null) {
            items.addAll(shows);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-Show item gets type 2 and is later cast to Area, so the list may only hold Show
        // and Area objects.
        return (items.get(position) instanceof Show) ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1)
            return ShowHolder.create(parent);
        else
            return AttractionListAdapter.AreaViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class rather than the view type; the two always agree because
        // onCreateViewHolder builds a ShowHolder only for type 1.
        if (holder instanceof ShowHolder) {
            ((ShowHolder)holder).bind((Show) items.get(position));
        } else {
            ((AttractionListAdapter.AreaViewHolder)holder).bind((Area) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ShowHolder extends RecyclerView.ViewHolder{

        private final TextView nameText;
        private final TextView secondaryText;
        private final TextView timeText;
        private final TextView noticeText;
        private final TextView mapButton;
        private final ImageView thumbImage;
        private final ImageView favouriteImage;

        static ShowHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bp_view_list_item_show, parent, false);
            return new ShowHolder(view);
        }

        ShowHolder(final View itemView) {
            super(itemView);

            nameText = (TextView)itemView.findViewById(R.id.tv_name);
            secondaryText = (TextView)itemView.findViewById(R.id.tv_secondary);
            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            noticeText = (TextView)itemView.findViewById(R.id.tv_notice);

            mapButton = (TextView)itemView.findViewById(R.id.tv_btn_map);
            thumbImage = (ImageView)itemView.findViewById(R.id.iv_thumb);
            favouriteImage = (ImageView)itemView.findViewById(R.id.iv_favourite);

            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the Show from the tag set in bind rather than from a captured
                    // variable, since the holder is reused for other positions.
                    Object show = itemView.getTag();
                    if (show instanceof Show) {
                        Show showObj = (Show)show;
                        // Same test as bindMap, so a tap only acts when the button was made
                        // visible.
                        if (showObj.info != null && !TextUtils.isEmpty(showObj.info.mapUrl)) {
                            String name = LocalizedLabels.getShowName(itemView.getContext(), showObj);
                            String altText = LocalizedLabels.getShowAreaName(itemView.getContext(), showObj);
                            MapActivity.start(itemView.getContext(), showObj.info.mapUrl, name, altText);
                            // Starts the session timer with 4 on the map path; the row click uses
                            // 3 and the More page uses 5.
                            SessionTimer.getInstance().start(4);
                            StatsReporter.report(new CustomEvent("Map").putCustomAttribute("View", "Parade"));
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object show = itemView.getTag();
                    if (show instanceof Show) {
                        Show showObj = (Show)show;
                        // Rows whose show has a null or empty id ignore the tap; LocaleUrls builds
                        // the detail URL from the Show.
                        if (!TextUtils.isEmpty(showObj.id)) {
                            WebActivity.start(itemView.getContext(), Uri.parse(LocaleUrls.getShowUrl(itemView.getContext(), showObj)));
                            SessionTimer.getInstance().start(3);
                            StatsReporter.report(new CustomEvent("Details Web").putCustomAttribute("View", "Parade"));
                        }
                    }
                }
            });
        }

        void bind(Show show) {
            // The tag is stored first so the listeners see this show. Every part below is
            // rewritten on each bind, including whether a view is shown or hidden, because a
            // recycled row otherwise keeps the previous show's state.
            itemView.setTag(show);
            bindName(show);
            bindTime(show);
            bindThumb(show);
            bindMap(show);
            bindNotice(show);
        }

        private void bindName(Show show) {
            nameText.setText(show.displayName);
            if (!TextUtils.isEmpty(show.subDisplayName)) {
                secondaryText.setVisibility(View.VISIBLE);
                secondaryText.setText(show.subDisplayName);
            } else {
                secondaryText.setVisibility(View.GONE);
            }
        }

        private void bindTime(Show show) {

            // Type 2 with at least two entries shows a range of the first two, e.g. times [10:00,
            // 12:30] gives "10:00 - 12:30"; type 1 joins all entries, e.g. "10:00 / 14:00 /
            // 18:00". Any other type, or type 2 with fewer than two entries, clears the text.
            // times must be non-null when timeType is 1 or 2.
            if (show.timeType == 2 && (show.times.size() >= 2)) {
                timeText.setText(String.valueOf(show.times.get(0)) + " - " + String.valueOf(show.times.get(1)));

            } else if (show.timeType == 1) {
                timeText.setText(TextUtils.join(" / ", show.times));
            } else {
                timeText.setText(null);
            }
        }

        private void bindThumb(Show show) {
            ImageLoader.loadImage(thumbImage, show.thumbUrl);
        }

        private void bindMap(Show show) {
            if (show.info != null && !TextUtils.isEmpty(show.info.mapUrl)) {
                mapButton.setVisibility(View.VISIBLE);
            } else {
                mapButton.setVisibility(View.GONE);
            }
        }

        private void bindNotice(Show show) {
            // Only lottery shows get the notice; other shows hide it, so a recycled row drops it.
            if (show.isLottery) {
                noticeText.setVisibility(View.VISIBLE);
                noticeText.setText(R.string.lottery_available);
            } else {
                noticeText.setVisibility(View.GONE);
            }
        }
    }
}
