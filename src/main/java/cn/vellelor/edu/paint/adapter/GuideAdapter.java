/*
 * Supplies one GuideFragment per GuideInfo to a pager. Each fragment receives its info through its
 * argument bundle and fills in the image and the tip text from it. Only the page whose info isLast
 * shows the start button. That button opens PaintMainActivity and finishes the activity hosting
 * the guide.
 */
package cn.vellelor.edu.paint.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.GuideInfo;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.ActivityUtils;

import java.util.List;

/**
 * Pages of the intro guide, one fragment per GuideInfo. The last page has the button that leaves
 * the guide for the canvas.
 */
public class GuideAdapter extends FragmentPagerAdapter {
    private final List<GuideInfo> guideInfos;

    public GuideAdapter(FragmentManager fm, List<GuideInfo> guideInfos) {
        super(fm);
        this.guideInfos = guideInfos;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A FragmentPagerAdapter calls getItem only when no fragment for that position exists yet
        // in the FragmentManager, so each call builds a fresh fragment.
        return GuideFragment.newInstance(guideInfos.get(position));
    }

    @Override
    public int getCount() {
        return guideInfos.size();
    }

    public static class GuideFragment extends Fragment {
        private static final String KEY_GUIDE_INFO = "guide_info";

        /**
         * Passing the info through the argument bundle lets it survive the system re-creating the
         * fragment, which then uses the no-argument constructor.
         */
        static GuideFragment newInstance(GuideInfo info) {
            GuideFragment fragment = new GuideFragment();
            Bundle args = new Bundle();
            args.putSerializable(KEY_GUIDE_INFO, info);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_guide, container, false);
            // requireArguments throws when there are no arguments, so these fragments must be
            // created through newInstance.
            GuideInfo info = (GuideInfo) requireArguments().getSerializable(KEY_GUIDE_INFO);
            ImageView imageView = view.findViewById(R.id.iv_guide);
            TextView tipView = view.findViewById(R.id.tv_guide_tip);
            Button startButton = view.findViewById(R.id.btn_guide_start);
            imageView.setImageResource(info.getImageRes());
            tipView.setText(info.getTipRes());
            startButton.setVisibility(info.isLast() ? View.VISIBLE : View.GONE);
            startButton.setOnClickListener(v -> {
                Activity activity = requireActivity();
                ActivityUtils.startActivity(activity, PaintMainActivity.class);
                // Finishing the host activity removes the guide from the back stack, so Back from
                // the canvas does not return to it.
                activity.finish();
            });
            return view;
        }
    }
}
