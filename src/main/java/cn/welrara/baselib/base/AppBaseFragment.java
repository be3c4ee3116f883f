package cn.welrara.baselib.base;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.welrara.baselib.R;
import cn.welrara.baselib.utils.DialogUtils;

/**
 * Base fragment: inflates getLayoutId() into rootView, then runs readIntentExtras, initData,
 * initViews and initListeners in that order. Clicks on views passed to setClickListeners go to
 * onViewClick. Layouts with a title bar use the ids iv_back, tv_title and tv_right.
 */
public abstract class AppBaseFragment extends Fragment implements View.OnClickListener {
    protected View rootView;
    private AlertDialog loadingDialog;

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    /**
     * Runs after onCreateView has returned, so views a subclass looks up in its own onCreateView
     * are set by then.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readIntentExtras();
        initData();
        initViews();
        initListeners();
    }

    public void readIntentExtras() {
    }

    public void initViews() {
    }

    public void initListeners() {
    }

    public void initData() {
    }

    public void onViewClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackClick();
        }
    }

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public void setClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Called by SingleFragmentActivity for the back key; closes the activity by default.
     */
    protected void onBackPressed() {
        finish();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Shows the title bar's back button; its clicks go to onViewClick.
     */
    public void showBackButton() {
        View backView = findView(R.id.iv_back);
        if (backView == null) {
            return;
        }
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClick(v);
            }
        });
    }

    public void onBackClick() {
        onBackPressed();
    }

    public void setTitleText(int textId) {
        setTitleText(getString(textId));
    }

    public void setTitleText(String text) {
        TextView titleView = findView(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setRightText(int textId) {
        TextView rightView = findView(R.id.tv_right);
        if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
            rightView.setText(textId);
        }
    }

    /**
     * textSize is in sp.
     */
    public void setRightText(int textId, int textColor, int textSize) {
        setRightText(textId);
        TextView rightView = findView(R.id.tv_right);
        if (rightView != null) {
            rightView.setTextColor(textColor);
            rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /**
     * Replaces any loading dialog still showing; call on the main thread.
     */
    public void showLoadingDialog(boolean cancelable) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        dismissLoadingDialog();
        loadingDialog = DialogUtils.showLoadingDialog(activity, cancelable);
    }

    public void dismissLoadingDialog() {
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
    }

    /**
     * A payment that ended without success closes the loading dialog.
     */
    public void onPayFailed() {
        dismissLoadingDialog();
    }

    /**
     * False once the fragment has left its activity, the activity is finishing or the view is gone.
     */
    public boolean isFragmentAlive() {
        FragmentActivity activity = getActivity();
        return isAdded() && activity != null && !activity.isFinishing() && getView() != null;
    }
}
