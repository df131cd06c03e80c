package com.torsavio.android.androiddsp;

public final class R {
}
