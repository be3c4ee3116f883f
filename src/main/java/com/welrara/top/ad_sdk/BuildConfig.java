package com.welrara.top.ad_sdk;

public final class BuildConfig {
}
