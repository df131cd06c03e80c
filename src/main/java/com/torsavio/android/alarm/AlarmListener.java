package com.torsavio.android.alarm;

/**
 * A party the alarm manager tells when it exits.
 */
public interface AlarmListener {
}
