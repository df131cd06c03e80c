package com.torsavio.android.apisources;

public final class R {
}
