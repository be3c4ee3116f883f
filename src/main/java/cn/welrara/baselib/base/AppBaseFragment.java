package cn.welrara.baselib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base fragment: inflates getLayoutId() into rootView, then runs readIntentExtras, initViews,
 * initListeners and initData in that order. Clicks on views passed to setClickListeners go to
 * onViewClick.
 */
public abstract class AppBaseFragment extends Fragment implements View.OnClickListener {
    protected View rootView;

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        readIntentExtras();
        initViews();
        initListeners();
        initData();
        return rootView;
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
}
