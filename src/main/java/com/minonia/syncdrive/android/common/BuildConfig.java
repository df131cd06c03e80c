package com.minonia.syncdrive.android.common;

public final class BuildConfig {
}
