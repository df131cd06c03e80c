package com.torsavio.android.androiddsp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
