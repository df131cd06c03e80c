package com.torsavio.android.dsapilite;

public final class R {
}
