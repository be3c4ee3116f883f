/*
 * Feeds a RecyclerView with advanced brush cards, each showing a preview, a name, a state badge
 * (free, VIP, timed trial or locked), a lock overlay and a selection highlight. Callers load the
 * list with setBrushes, then move the highlight with setSelectedBrush and repaint states with
 * refreshEntitlements or repeated updateLockStates calls. Those calls send identity payloads so
 * that only the badge and selection parts are rebound. Card state comes from the live VIP flag
 * plus each brush's remaining rewarded time. A card's first full bind after each list load logs
 * one exposure event.
 */
package cn.vellelor.edu.paint.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAnalytics;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushEntitlementManager;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushPreviewView;
import cn.welrara.baselib.utils.BaseAppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AdvancedBrushAdapter extends RecyclerView.Adapter<AdvancedBrushAdapter.BrushCardViewHolder> {

    /**
     * Marker payload compared by identity: a partial rebind carrying it animates the elevation and
     * the check icon instead of snapping them.
     */
    private static final Object PAYLOAD_SELECTION = new Object();
    /**
     * Marker payload for state-only repaints (badge, lock, countdown); since any non-empty payload
     * list skips bindCard, these apply without animation or exposure logging.
     */
    private static final Object PAYLOAD_REFRESH = new Object();

    /**
     * Receives the tapped brush in any state, since the click handler is set on every card, locked
     * ones included.
     */
    public interface OnBrushClickListener {
        void onBrushClick(AdvancedBrushCatalog.Brush brush);
    }

    /**
     * Caches the card's child views and owns at most one running elevation animator.
     */
    static final class BrushCardViewHolder extends RecyclerView.ViewHolder {
        final View cardView;
        final AdvancedBrushPreviewView previewView;
        final TextView nameText;
        final View stateBadge;
        final ImageView lockIcon;
        final ImageView selectedIcon;
        final TextView stateText;
        final View lockedOverlay;
        /**
         * The running elevation animator, or null; kept so that a later bind or a recycle can stop
         * it.
         */
        private ObjectAnimator translationAnimator;

        BrushCardViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.layout_brush_card);
            previewView = itemView.findViewById(R.id.view_brush_preview);
            nameText = itemView.findViewById(R.id.tv_brush_name);
            stateBadge = itemView.findViewById(R.id.layout_brush_state_badge);
            lockIcon = itemView.findViewById(R.id.iv_brush_lock);
            stateText = itemView.findViewById(R.id.tv_brush_state);
            lockedOverlay = itemView.findViewById(R.id.view_brush_locked_overlay);
            selectedIcon = itemView.findViewById(R.id.iv_brush_selected);
        }

        /**
         * Stops both the elevation animator and the check-icon fade, so a rebound or recycled
         * holder does not keep animating toward a stale target.
         */
        void cancelAnimations() {
            if (translationAnimator != null) {
                translationAnimator.cancel();
                translationAnimator = null;
            }
            selectedIcon.animate().cancel();
        }

        /**
         * Starts from the card's current translationZ, so an interrupted lift continues from where
         * it stopped instead of jumping.
         */
        void animateElevation(float targetTranslationZ) {
            translationAnimator = ObjectAnimator.ofFloat(
                    cardView,
                    View.TRANSLATION_Z,
                    cardView.getTranslationZ(),
                    targetTranslationZ);
            translationAnimator.setDuration(120L);
            translationAnimator.start();
        }
    }

    /**
     * The adapter's own copy of the list; RecyclerView position i is index i here.
     */
    private final List<AdvancedBrushCatalog.Brush> brushes = new ArrayList<>();
    /**
     * Brush ids already logged as exposed since the last setBrushes; Set.add returning false
     * suppresses repeat logs when cards scroll back into view.
     */
    private final Set<Integer> exposedBrushIds = new HashSet<>();
    private final Context context;
    private final OnBrushClickListener clickListener;

    /**
     * Id of the highlighted brush; if it matches no brush in the list, no card is drawn as
     * selected.
     */
    private int selectedBrushId;

    public AdvancedBrushAdapter(Context context, OnBrushClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        // Item ids are brush ids (see getItemId), so the brushes in one list need distinct ids.
        setHasStableIds(true);
    }

    /**
     * Replaces the list wholesale, and a null list empties it. The entitlement baseline is taken
     * after copying because hasAnyEntitlement reads the list. Exposures are reset so every card
     * logs again on its first bind.
     */
    public void setBrushes(List<AdvancedBrushCatalog.Brush> nextBrushes, int selectedBrushId) {
        brushes.clear();
        if (nextBrushes != null) {
            brushes.addAll(nextBrushes);
        }
        this.selectedBrushId = selectedBrushId;
        hadEntitlement = hasAnyEntitlement();
        exposedBrushIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Rebinds only the two affected positions with the selection payload. For example, moving from
     * id 3 at position 0 to id 7 at position 4 notifies 0 and 4. An id not in the list yields -1
     * and is skipped.
     */
    public void setSelectedBrush(int brushId) {
        if (selectedBrushId == brushId) {
            return;
        }
        int previousPosition = indexOfBrush(selectedBrushId);
        selectedBrushId = brushId;
        int nextPosition = indexOfBrush(selectedBrushId);
        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition, PAYLOAD_SELECTION);
        }
        if (nextPosition >= 0) {
            notifyItemChanged(nextPosition, PAYLOAD_SELECTION);
        }
    }

    /**
     * Entitlement result of the previous check; lets updateLockStates repaint once more on the
     * call where a trial has just run out.
     */
    private boolean hadEntitlement;

    /**
     * Repaints every card unconditionally and resets the baseline.
     */
    public void refreshEntitlements() {
        hadEntitlement = hasAnyEntitlement();
        refreshAllCards();
    }

    /**
     * Suited to repeated ticks: repaints non-free cards while an entitlement is active, and once
     * more on the call where it turns false, so badges switch to locked. For example, true then
     * false triggers a refresh, and later false-to-false calls do nothing. Free cards never change
     * state and are skipped.
     */
    public void updateLockStates() {
        boolean hasEntitlement = hasAnyEntitlement();
        if (hasEntitlement || hadEntitlement) {
            for (int i = 0; i < brushes.size(); i++) {
                if (!brushes.get(i).isFree()) {
                    notifyItemChanged(i, PAYLOAD_REFRESH);
                }
            }
        }
        hadEntitlement = hasEntitlement;
    }

    /**
     * Linear search returning the first position holding the id, or -1.
     */
    private int indexOfBrush(int brushId) {
        for (int i = 0; i < brushes.size(); i++) {
            if (brushes.get(i).getId() == brushId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    @NonNull
    public BrushCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_advanced_brush, parent, false);
        return new BrushCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BrushCardViewHolder holder, int position) {
        bindCard(holder, brushes.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull BrushCardViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Empty payloads mean a full rebind. Otherwise only state is updated, animating just when
        // the selection payload is among the possibly merged payloads.
        if (payloads.isEmpty()) {
            bindCard(holder, brushes.get(position));
            return;
        }
        updateCard(holder, brushes.get(position), payloads.contains(PAYLOAD_SELECTION));
    }

    /**
     * Full bind: preview, name and click handler first, then state without animation, then an
     * exposure log using the state key at that moment.
     */
    private void bindCard(BrushCardViewHolder holder, AdvancedBrushCatalog.Brush brush) {
        holder.previewView.setBrushId(brush.getId());
        holder.nameText.setText(brush.getNameRes());
        holder.cardView.setOnClickListener(view -> onBrushClicked(brush, view));
        updateCard(holder, brush, false);
        if (exposedBrushIds.add(brush.getId())) {
            AdvancedBrushAnalytics.logEvent(
                    "brush_card_expose",
                    AdvancedBrushAnalytics.buildEventParams(brush, stateKey(brush)));
        }
    }

    /**
     * Derives everything from current state on each call, so full and partial binds reach the same
     * look; animateSelection changes only how elevation and the check icon get there.
     */
    private void updateCard(BrushCardViewHolder holder, AdvancedBrushCatalog.Brush brush, boolean animateSelection) {
        AdvancedBrushCardState state = cardStateOf(brush);
        boolean locked = state == AdvancedBrushCardState.LOCKED;
        boolean selected = brush.getId() == selectedBrushId;
        // Badge text and the state part of the accessibility description.
        String stateText;
        String stateDescription;
        int badgeBackground;
        int stateTextColor;

        switch (state) {
            case VIP:
                stateText = context.getString(R.string.brush_state_vip);
                stateDescription = stateText;
                badgeBackground = R.drawable.advanced_brush_badge_vip_bg;
                stateTextColor = R.color.advanced_brush_vip_text;
                break;
            case TRIAL:
                // Countdown from the remaining trial time, floored to whole seconds and clamped at
                // zero. For example, 125,500 ms gives 125 s, shown as 02:05.
                long remaining = Math.max(0L, AdvancedBrushEntitlementManager.getRemainingMillis(
                        context,
                        brush.getId()) / 1000L);
                stateText = String.format(Locale.getDefault(), "%02d:%02d", remaining / 60L, remaining % 60L);
                stateDescription = context.getString(R.string.brush_state_trial, stateText);
                badgeBackground = R.drawable.advanced_brush_badge_trial_bg;
                stateTextColor = R.color.advanced_brush_primary;
                break;
            case LOCKED:
                // Locked cards reuse the VIP badge text but announce the locked string to
                // accessibility.
                stateText = context.getString(R.string.brush_state_vip);
                stateDescription = context.getString(R.string.brush_state_locked);
                badgeBackground = R.drawable.advanced_brush_badge_locked_bg;
                stateTextColor = R.color.advanced_brush_locked_text;
                break;
            case FREE:
            default:
                stateText = context.getString(R.string.brush_state_free);
                stateDescription = stateText;
                badgeBackground = R.drawable.advanced_brush_badge_free_bg;
                stateTextColor = R.color.advanced_brush_free_text;
                break;
        }

        holder.stateText.setText(stateText);
        holder.stateText.setTextColor(ContextCompat.getColor(context, stateTextColor));
        holder.stateBadge.setBackgroundResource(badgeBackground);
        holder.lockIcon.setVisibility(locked ? View.VISIBLE : View.GONE);
        holder.lockedOverlay.setVisibility(locked ? View.VISIBLE : View.GONE);
        holder.cardView.setBackgroundResource(selected
                ? R.drawable.advanced_brush_card_selected_bg
                : R.drawable.advanced_brush_card_bg);

        // Cancelled before a new target is set, so a leftover animator cannot overwrite it.
        holder.cancelAnimations();
        // Selected cards are lifted by the difference between selected and base elevation.
        float targetElevation = selected
                ? context.getResources().getDimension(R.dimen.advanced_brush_selected_elevation)
                        - context.getResources().getDimension(R.dimen.advanced_brush_card_elevation)
                : 0f;
        if (animateSelection) {
            holder.animateElevation(targetElevation);
        } else {
            holder.cardView.setTranslationZ(targetElevation);
        }

        if (selected) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
            if (animateSelection) {
                // Fades in from transparent only on a selection payload; plain binds show the icon
                // at full alpha.
                holder.selectedIcon.setAlpha(0f);
                holder.selectedIcon.animate()
                        .alpha(1f)
                        .setDuration(120L)
                        .start();
            } else {
                holder.selectedIcon.setAlpha(1f);
            }
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        String brushName = context.getString(brush.getNameRes());
        // Category 0 gets an empty title instead of a resource lookup.
        String categoryTitle = brush.getCategory() == 0
                ? ""
                : context.getString(AdvancedBrushCatalog.getCategoryTitleRes(brush.getCategory()));
        // Accessibility text combines name, category, state and selection, so it is rebuilt on
        // every partial update too.
        holder.cardView.setContentDescription(context.getString(
                R.string.brush_card_accessibility_v2,
                brushName,
                categoryTitle,
                stateDescription,
                context.getString(selected ? R.string.brush_selection_state_on : R.string.brush_selection_state_off)));
    }

    /**
     * Free brushes skip the entitlement lookup. VIP is read live on each call, so any repaint
     * picks up a changed VIP flag.
     */
    private AdvancedBrushCardState cardStateOf(AdvancedBrushCatalog.Brush brush) {
        long rewardedRemainingMillis = brush.isFree()
                ? 0L
                : AdvancedBrushEntitlementManager.getRemainingMillis(context, brush.getId());
        return AdvancedBrushCardState.resolve(
                brush,
                BaseAppUtils.isVip(),
                rewardedRemainingMillis);
    }

    // Only the first non-free brush decides the result.
    private boolean hasAnyEntitlement() {
        // An all-free or empty list gives false.
        for (AdvancedBrushCatalog.Brush brush : brushes) {
            if (!brush.isFree()) {
                return AdvancedBrushEntitlementManager.getRemainingMillis(context, brush.getId()) > 0L;
            }
        }
        return false;
    }

    private void refreshAllCards() {
        // Skipped on an empty list.
        if (!brushes.isEmpty()) {
            notifyItemRangeChanged(0, brushes.size(), PAYLOAD_REFRESH);
        }
    }

    @Override
    public void onViewRecycled(@NonNull BrushCardViewHolder holder) {
        // A recycled holder may still be animating; stopping it here keeps an animator from moving
        // a view rebound to another brush.
        holder.cancelAnimations();
        super.onViewRecycled(holder);
    }

    private void onBrushClicked(AdvancedBrushCatalog.Brush brush, View view) {
        // Only the brush is forwarded; the tapped view is not passed on.
        clickListener.onBrushClick(brush);
    }

    /**
     * Analytics names for each state, with a trial reported as "reward". Calls cardStateOf again,
     * so the name reflects state at log time.
     */
    private String stateKey(AdvancedBrushCatalog.Brush brush) {
        switch (cardStateOf(brush)) {
            case VIP:
                return "vip";
            case TRIAL:
                return "reward";
            case LOCKED:
                return "locked";
            case FREE:
            default:
                return "free";
        }
    }

    @Override
    public int getItemCount() {
        return brushes.size();
    }

    @Override
    public long getItemId(int position) {
        // The brush id, widened to long, serves as the stable id.
        return brushes.get(position).getId();
    }
}
