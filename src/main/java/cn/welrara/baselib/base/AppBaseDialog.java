/*
 * Base AlertDialog whose constructor inflates a layout supplied by the subclass, runs xUtils view
 * injection on it, and installs it as the dialog view. Subclasses fill in data in initData, which
 * runs from onCreate.
 */
package cn.welrara.baselib.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import org.xutils.x;

public abstract class AppBaseDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    protected View contentView;

    public AppBaseDialog(Context context) {
        super(context);
        this.context = context;
        // initView runs inside the constructor, so getLayoutId is called before a subclass's own
        // fields are assigned. It must return a value that does not depend on those fields.
        initView();
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
        x.view().inject(this, contentView);
        setView(contentView);
    }

    @Nullable
    @Override
    public <T extends View> T findViewById(int id) {
        // Lookups search only the inflated content view.
        return contentView.findViewById(id);
    }

    /**
     * Every view passed in routes its clicks to onClick, which does nothing here until a subclass
     * overrides it.
     */
    public void setClickListeners(View... views) {
        for (View t : views) {
            t.setOnClickListener(this);
        }
    }

    public abstract int getLayoutId();

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    public abstract void initData();
}
