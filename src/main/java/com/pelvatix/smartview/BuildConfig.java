package com.pelvatix.smartview;

public final class BuildConfig {
}
