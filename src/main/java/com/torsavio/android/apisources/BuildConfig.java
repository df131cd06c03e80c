package com.torsavio.android.apisources;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
