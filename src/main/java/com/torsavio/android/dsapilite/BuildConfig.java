package com.torsavio.android.dsapilite;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
}
