package com.torsavio.android.androidsyncplatform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
