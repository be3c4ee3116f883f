/*
 * Shows the outcome of a feedback submission, read from the feedback_result extra of the hosting
 * activity's intent. initData stores that flag in isSuccess. initViews finds the views and calls
 * updateResultViews, which picks the image, texts, button label and button background for success
 * or failure. The next button closes the screen on success, or opens FeedbackActivity for another
 * attempt.
 */
package cn.welrara.baselib.ui.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.utils.ActivityUtils;

import cn.vellelor.edu.ui.activity.FeedbackActivity;

public class FeedbackResultFragment extends AppBaseFragment {

    private ImageView resultImage;
    private Button nextButton;
    private TextView resultTitleView;
    private TextView resultDesView;

    /**
     * This defaults to false, so a missing extra or a null activity produces the failure view.
     */
    private boolean isSuccess;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_feedback_result;
    }

    @Override
    public void initData() {
        Activity activity = getActivity();
        if (activity != null){
            // getBooleanExtra returns the false default when the intent has no feedback_result
            // entry.
            isSuccess = activity.getIntent().getBooleanExtra("feedback_result", false);
        }
    }

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.feedback);
        resultImage = rootView.findViewById(R.id.iv_result);
        nextButton = rootView.findViewById(R.id.btn_next);
        resultTitleView = rootView.findViewById(R.id.tv_result);
        resultDesView = rootView.findViewById(R.id.tv_des);
        // updateResultViews reads isSuccess, so the views reflect the intent only if initData has
        // run before initViews.
        updateResultViews();
    }

    @Override
    public void initListeners() {
        setClickListeners(nextButton);
    }

    private void updateResultViews() {
        if (isSuccess) {
            resultImage.setImageResource(R.drawable.feedback_success);
            resultTitleView.setText(R.string.feedback_success);
            resultDesView.setText(R.string.feedback_success_tip);
            nextButton.setText(R.string.done);
            nextButton.setBackgroundResource(R.drawable.common_btn_bg);
        } else {
            resultImage.setImageResource(R.drawable.feedback_failed);
            resultTitleView.setText(R.string.feedback_failed);
            resultDesView.setText(R.string.feedback_failed_tip);
            nextButton.setText(R.string.try_again);
            nextButton.setBackgroundResource(R.drawable.common_btn_white_bg);
        }
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {
            if (isSuccess) {
                finish();
            } else {
                // This starts FeedbackActivity without calling finish on this screen, so this
                // result screen remains in place beneath the new form.
                ActivityUtils.startActivity(this, FeedbackActivity.class);
            }

        } else if (id == R.id.iv_back) {
            finish();
        }
    }
}
