/*
 * Supplies the fragment_test layout from k() and a plain white background drawable from j(), with
 * the f and o overrides left empty.
 */
package cn.welrara.baselib.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;

public class TestFragment extends AppBaseFragment {
    @Override
    public int k() {
        return R.layout.fragment_test;
    }

    @Override
    public void f(View view) {

    }

    @Override
    public void o() {

    }

    @Override
    public Drawable j() {
        // A new ColorDrawable is built on each call, so callers never share one instance.
        return new ColorDrawable(Color.WHITE);
    }
}
