package com.torsavio.android.dspcore;

public final class R {

}
