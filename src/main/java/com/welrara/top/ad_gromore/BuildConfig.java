package com.welrara.top.ad_gromore;

public final class BuildConfig {
}
