package com.torsavio.android.androidsyncplatform;

public final class R {
}
