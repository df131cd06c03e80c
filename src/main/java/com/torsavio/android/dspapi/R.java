package com.torsavio.android.dspapi;

public final class R {

}
