package com.torsavio.android.alarm;

import java.util.Date;

/**
 * An alarm: when it first fires, its repeat interval in milliseconds (0 or less fires once) and
 * its name. Two alarms are the same alarm when they have the same name, so adding a new time for
 * a name replaces the pending one after removeAlarm.
 */
public class AlarmEvent {

    private final Date date;

    private final long interval;

    private final String name;

    public AlarmEvent(Date date, long interval, String name) {
        this.date = date;
        this.interval = interval;
        this.name = name;
    }

    public AlarmEvent(long time, long interval, String name) {
        this(new Date(time), interval, name);
    }

    public final Date getDate() {
        return date;
    }

    public final long getInterval() {
        return interval;
    }

    public final String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AlarmEvent
                && (name == null ? ((AlarmEvent) obj).name == null : name.equals(((AlarmEvent) obj).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "AlarmEvent[" + name + " at " + date + ", every " + interval + " ms]";
    }

    public final Date getAlarmDate() {
        return date;
    }
}
