package com.elsadex.spa.verizonsdk;

public final class BuildConfig {
}
