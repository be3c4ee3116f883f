/*
 * Action sheet for PSD export with a title, up to two action rows and a cancel button. Callers set
 * the title resource, the items and a listener before showing, and onShow binds the current items
 * to the rows each time the dialog appears. Tapping a row dismisses the dialog and passes that
 * item's actionId to the listener, while cancel only dismisses. On paper devices the window is
 * widened and given the paper background.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public final class PsdExportActionDialog extends AppBaseDialog implements DialogInterface.OnShowListener {
    /**
     * Immutable description of one row: the id reported to the listener, plus its icon and text
     * resources.
     */
    public static final class ActionItem {
        private final int actionId;
        private final int iconRes;
        private final int textRes;

        public ActionItem(int actionId, int iconRes, int textRes) {
            this.actionId = actionId;
            this.iconRes = iconRes;
            this.textRes = textRes;
        }
    }

    public interface OnActionListener {
        void onAction(int actionId);
    }

    @ViewInject(R.id.layout_root)
    private View layoutRoot;
    @ViewInject(R.id.tv_psd_action_title)
    private TextView titleText;
    @ViewInject(R.id.layout_psd_action_primary)
    private View primaryLayout;
    @ViewInject(R.id.iv_psd_action_primary)
    private ImageView primaryIcon;
    @ViewInject(R.id.tv_psd_action_primary)
    private TextView primaryText;
    @ViewInject(R.id.layout_psd_action_secondary_group)
    private View secondaryGroup;
    @ViewInject(R.id.layout_psd_action_secondary)
    private View secondaryLayout;
    @ViewInject(R.id.iv_psd_action_secondary)
    private ImageView secondaryIcon;
    @ViewInject(R.id.tv_psd_action_secondary)
    private TextView secondaryText;
    @ViewInject(R.id.tv_psd_action_cancel)
    private TextView cancelText;

    /**
     * Holds at most two items in the order given; index 0 fills the primary row and index 1 the
     * secondary row.
     */
    private final List<ActionItem> items = new ArrayList<>(2);
    private OnActionListener actionListener;
    /**
     * Read at each show; it keeps the export PSD string until setTitleRes replaces it.
     */
    private int titleRes = R.string.export_psd;

    public PsdExportActionDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_psd_export_action;
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        if (DeviceUtils.isPaperDevice()) {
            setFullWidthTransparent();
            layoutRoot.setBackgroundResource(R.drawable.paper_common_dialog_bg);
        }
        setClickListeners(primaryLayout, secondaryLayout, cancelText);
        setOnShowListener(this);
    }

    /**
     * Row clicks map to item indexes 0 and 1; onItemSelected ignores an index that has no item.
     */
    @Override
    public void onViewClick(int id) {
        if (id == R.id.tv_psd_action_cancel) {
            dismiss();
        } else if (id == R.id.layout_psd_action_primary) {
            onItemSelected(0);
        } else if (id == R.id.layout_psd_action_secondary) {
            onItemSelected(1);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        titleText.setText(titleRes);
        // With no items, both rows are hidden, leaving only the title and cancel.
        if (items.isEmpty()) {
            primaryLayout.setVisibility(View.GONE);
            secondaryGroup.setVisibility(View.GONE);
            return;
        }
        primaryLayout.setVisibility(View.VISIBLE);
        bindItem(primaryIcon, primaryText, items.get(0));
        if (items.size() > 1) {
            secondaryGroup.setVisibility(View.VISIBLE);
            bindItem(secondaryIcon, secondaryText, items.get(1));
        } else {
            secondaryGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the items, and a null array leaves the list empty. Changes appear at the next
     * onShow, not on a dialog that is already showing.
     */
    public void setItems(ActionItem... actionItems) {
        items.clear();
        if (actionItems == null) {
            return;
        }
        // Only the first two non-null items are kept
        for (ActionItem item : actionItems) {
            // setItems(null, a, b, c) keeps a and b: the null is skipped, and c is skipped because
            // two items are already held.
            if (item == null || items.size() >= 2) {
                continue;
            }
            items.add(item);
        }
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void bindItem(ImageView iconView, TextView textView, ActionItem item) {
        iconView.setImageResource(item.iconRes);
        textView.setText(item.textRes);
    }

    /**
     * The listener is read before dismiss and called after it, so the action runs with the dialog
     * already closed.
     */
    private void onItemSelected(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        int actionId = items.get(index).actionId;
        OnActionListener listener = actionListener;
        dismiss();
        if (listener != null) {
            listener.onAction(actionId);
        }
    }
}
