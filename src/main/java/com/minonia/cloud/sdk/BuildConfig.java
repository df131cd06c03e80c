package com.minonia.cloud.sdk;

public final class BuildConfig {
}
