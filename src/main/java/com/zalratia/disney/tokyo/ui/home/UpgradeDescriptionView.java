/*
 * Shows the list of upgrade benefits with an upgrade button that carries the price, themed per
 * park. setPrices builds the button label, setHighlightedItem tints one of the four benefit rows,
 * and setPark colors the button and its left icon. animateEntrance fades and slides each child and
 * grandchild in with staggered delays while the button scales up on a spring, and cancelAnimations
 * stops the same set of views and the spring.
 */
package com.zalratia.disney.tokyo.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.util.StringUtils;
import com.zalratia.disney.tokyo.infrastructure.util.SpringUtils;
import com.zalratia.disney.tokyo3.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout with a button on bottom to display the description for upgrading from free mode to
 * full mode. The items can be animated on showing.
 */
public class UpgradeDescriptionView extends LinearLayout {

    private TextView unlimitedTimeDropReminderView;
    private TextView reopenReminderView;
    private TextView saveFootprintView;
    private TextView removeAdsView;
    private TextView upgradeButton;

    /**
     * The spring animation to zoom on the upgrade button.
     */
    private Spring scaleSpring;

    public UpgradeDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bp_view_upgrade_description, this);
        setOrientation(VERTICAL);
        // 16 dp of side padding converted to pixels for this screen's density.
        int sideSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(sideSpacing, 0, sideSpacing, 0);
        setClipToPadding(false);
        // With clipping off, a child that animateEntrance scales or slides is not cut off at the
        // layout's edges.
        setClipChildren(false);
        unlimitedTimeDropReminderView = (TextView) findViewById(R.id.tv_unlimited_time_drop_reminder);
        reopenReminderView = (TextView) findViewById(R.id.tv_reopen_reminder);
        saveFootprintView = (TextView) findViewById(R.id.tv_save_footprint);
        removeAdsView = (TextView) findViewById(R.id.tv_remove_ads);
        upgradeButton = (TextView) findViewById(R.id.tv_btn_upgrade);

    }

    public void setPrices(String price, String originalPrice) {
        String unlockText = getContext().getString(R.string.unlock);
        // For example, price 1.99 with original 2.99 gives the unlock text, then 2.99 struck
        // through in gray, then 1.99; if the original is empty or equals the price, only the
        // unlock text and 1.99 remain.
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(unlockText);
        // Show the original price if there is sale.
        if (!StringUtils.isEmpty(originalPrice) && !originalPrice.equals(price)) {
            ssBuilder.append(" ");
            // The span start is taken after the separating space, so only the old price is struck
            // through and grayed.
            int start = ssBuilder.length();
            ssBuilder.append(originalPrice);
            ssBuilder.setSpan(new StrikethroughSpan(), start, ssBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_light_gray)), start, ssBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // With no price, the label is just the unlock text.
        if (!StringUtils.isEmpty(price)) {
            ssBuilder.append(" ").append(price);
        }
        upgradeButton.setText(ssBuilder);
    }

    /**
     * Returns the string displayed on upgrade button. This may contain prices.
     *
     * @return the displayed text
     */
    public CharSequence getUpgradeButtonText() {
        // toString drops the strike-through and color spans, leaving plain text.
        return upgradeButton.getText().toString();
    }

    public void setFootprintPreviewButtonVisible(boolean footprintPreviewButtonVisible) {
        // Looked up on each call, since this button is not kept in a field.
        findViewById(R.id.tv_btn_footprint_preview).setVisibility(footprintPreviewButtonVisible ? VISIBLE : GONE);
    }

    public void setOnFootprintPreviewClickListener(OnClickListener listener) {
        findViewById(R.id.tv_btn_footprint_preview).setOnClickListener(listener);
    }

    public void setOnUpgradeButtonClickListener(OnClickListener listener) {
        upgradeButton.setOnClickListener(listener);
    }

    public void setPark(int park) {
        // Set theme color.
        int bgResId, color;
        // Park 1 uses land colors; any other value, not only 2, uses sea colors.
        if (park == 1) {
            bgResId = R.drawable.bg_button_solid_round_theme_land;
            color = getResources().getColor(R.color.theme_land_light);
        } else {
            bgResId = R.drawable.bg_button_solid_round_theme_sea;
            color = getResources().getColor(R.color.theme_sea_light);
        }

        upgradeButton.setBackgroundResource(bgResId);
        upgradeButton.setTextColor(color);
        // Index 0 is the left compound drawable; mutate gives this button its own drawable state,
        // so the tint does not spread to other users of the same icon.
        Drawable iconDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(upgradeButton.getCompoundDrawables()[0]).mutate();
        android.support.v4.graphics.drawable.DrawableCompat.setTint(iconDrawable, color);
        upgradeButton.setCompoundDrawables(iconDrawable, null, null, null);
    }

    /**
     * Highlight the text item. This method will update the text color of TextViews.
     *
     * @param position the item to highlight
     */
    public void setHighlightedItem(int position) {
        int[] colors;
        // Positions 2 to 5 map in order to the four benefit rows, e.g. 4 highlights the
        // save-footprint row; any other value leaves all four white.
        switch (position) {
            case 2:
                colors = new int[]{android.support.v4.content.ContextCompat.getColor(getContext(), R.color.unlock_highlight),
                        Color.WHITE, Color.WHITE, Color.WHITE};
                break;
            case 3:
                colors = new int[]{Color.WHITE,
                        android.support.v4.content.ContextCompat.getColor(getContext(), R.color.unlock_highlight), Color.WHITE, Color.WHITE};
                break;
            case 4:
                colors = new int[]{Color.WHITE, Color.WHITE,
                        android.support.v4.content.ContextCompat.getColor(getContext(), R.color.unlock_highlight), Color.WHITE};
                break;
            case 5:
                colors = new int[]{Color.WHITE, Color.WHITE, Color.WHITE,
                        android.support.v4.content.ContextCompat.getColor(getContext(), R.color.unlock_highlight)};
                break;
            default:
                colors = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
                break;
        }

        unlimitedTimeDropReminderView.setTextColor(colors[0]);
        reopenReminderView.setTextColor(colors[1]);
        saveFootprintView.setTextColor(colors[2]);
        removeAdsView.setTextColor(colors[3]);
    }

    /**
     * Initiates animation to display the view appearing on the screen.
     *
     * @param startDelay    start delay
     * @param totalDuration the total duration
     */
    public void animateEntrance(long startDelay, long totalDuration) {
        List<View> viewQueue = new ArrayList<>();
        // We will also animate the children of the LinearLayout.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            viewQueue.add(child);
            // Only one level of nesting is flattened; deeper views move with their parents.
            if (child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                for (int j = 0; j < childGroup.getChildCount(); j++) {
                    viewQueue.add(childGroup.getChildAt(j));
                }
            }
        }

        int count = viewQueue.size();
        // With no children there is nothing to animate, and the division below would divide by
        // zero.
        if (count == 0)
            return;

        float translationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        // Integer division over count squared: 1000 ms with 10 views gives 10 ms per step, while
        // 32 or more views round it to 0, leaving only the fixed 30 ms spacing.
        long averageDelay = totalDuration / (count * count);

        for (int i = 0; i < viewQueue.size(); i++) {
            View view = viewQueue.get(i);
            // Gone views are skipped but keep their index, so later views' delays still count
            // them.
            if (view.getVisibility() == GONE)
                continue;

            // Alpha is set to 0 before starting, so the view stays hidden during its delay.
            view.setAlpha(0);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view).alpha(1f).
                    setDuration(300L).setInterpolator(new DecelerateInterpolator());
            if (view == upgradeButton) {
                // Create a spring effect for the button.
                upgradeButton.setScaleX(0.01f);
                upgradeButton.setScaleY(0.01f);
                // The button starts 100 ms after its slot and without the extra i * 30 spacing the
                // other views get.
                animator.setStartDelay(i * averageDelay + startDelay + 100);
                // The spring is built when the fade actually starts, so the scale-up lines up with
                // the delayed fade.
                animator.withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        // Stop any running animation.
                        if (scaleSpring != null && !scaleSpring.isAtRest()) {
                            scaleSpring.destroy();
                        }
                        scaleSpring = SpringUtils.createSpring();
                        // Velocity, tension and friction are set before the end value, so the
                        // first movement already uses them.
                        scaleSpring.setVelocity(6d);
                        scaleSpring.getSpringConfig().tension = 128;
                        scaleSpring.getSpringConfig().friction = 12;
                        scaleSpring.addListener(new SimpleSpringListener() {
                            @Override
                            public void onSpringUpdate(Spring spring) {
                                // Maps 0..1 onto 0..1, so the scale simply follows the spring's
                                // current value.
                                float scale = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 0, 1);
                                upgradeButton.setScaleX(scale);
                                upgradeButton.setScaleY(scale);
                            }

                            @Override
                            public void onSpringAtRest(Spring spring) {
                                // Frees the spring once it settles.
                                spring.destroy();
                            }
                        });
                        scaleSpring.setEndValue(1.0);
                    }
                });
            } else {
                view.setTranslationY(translationY);
                // E.g. with averageDelay 10 and startDelay 0, view 3 starts at 3 * 10 + 3 * 30 =
                // 120 ms.
                animator.setStartDelay(i * averageDelay + startDelay + i * 30);
                animator.translationY(0f);
            }
            animator.start();
        }
    }

    public void cancelAnimations() {
        // Stop any running animation.
        if (scaleSpring != null && !scaleSpring.isAtRest()) {
            scaleSpring.destroy();
        }
        // Walks the same one-level set of views as animateEntrance; cancelled views keep whatever
        // alpha and offset they had reached, and the button keeps its current scale.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewCompat.animate(child).cancel();
            if (child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                for (int j = 0; j < childGroup.getChildCount(); j++) {
                    ViewCompat.animate(childGroup.getChildAt(j)).cancel();
                }
            }
        }
    }
}
