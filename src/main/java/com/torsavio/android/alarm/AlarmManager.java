package com.torsavio.android.alarm;

/**
 * Keeps named alarms per owner (class or account name) and fires them through the device's alarm.
 */
public interface AlarmManager {

    void addAlarm(String className, AlarmEvent event);

    void removeAlarm(String className);

    void removeAlarm(String className, AlarmEvent event);
}
