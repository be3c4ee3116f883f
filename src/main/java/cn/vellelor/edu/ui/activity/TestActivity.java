/*
 * A bare activity that inflates activity_test and binds its annotated views through xUtils;
 * initData is empty.
 */
package cn.vellelor.edu.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.vellelor.edu.paint.R;

import org.xutils.x;

public class TestActivity extends AppCompatActivity {
    /**
     * setContentView must come before x.view().inject, because injection looks up views in the
     * content that was just set.
     */
    private void initViews() {
        // 待绑定注解的视图
        setContentView(R.layout.activity_test);
        // 注解绑定方法
        x.view().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    private void initData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
