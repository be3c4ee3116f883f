// Stand-in for com.huawei.stylus.penengine.view.IPaintViewListener (Huawei stylus pen engine, not served).
package com.huawei.stylus.penengine.view;

public interface IPaintViewListener {
    void onEngineInit();

    void onLoaded();

    void onStepChanged(int steps);
}
