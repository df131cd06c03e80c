package com.minonia.api;

public final class BuildConfig {
}
