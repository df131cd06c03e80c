package com.minonia.mockable;

public final class BuildConfig {
}
