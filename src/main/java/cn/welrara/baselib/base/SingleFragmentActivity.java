/*
 * Activity that hosts one AppBaseFragment, built by createFragment and placed in the
 * android.R.id.content container. It hands back-key presses to that fragment.
 */
package cn.welrara.baselib.base;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class SingleFragmentActivity extends AppBaseActivity {
    private AppBaseFragment fragment;

    public AppBaseFragment getFragment() {
        return fragment;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createFragment is called on every onCreate. The replace below swaps in the new fragment
        // in place of whatever the content container holds.
        fragment = createFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, fragment).commit();

    }

    public abstract AppBaseFragment createFragment();


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back-key press goes to the fragment in the content container and is consumed there.
        // The cast expects that fragment to be an AppBaseFragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppBaseFragment appBaseFragment = (AppBaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (appBaseFragment != null){
                appBaseFragment.onBackPressed();
                return true;
            }
        }
        // With no fragment present, or for any other key, the default handling applies.
        return super.onKeyDown(keyCode, event);
    }

}
