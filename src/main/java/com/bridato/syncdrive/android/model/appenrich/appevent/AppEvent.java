/*
 * Serializable value for one app event, made of a name, a time and an integer weight, all fixed at
 * construction. The debug string and toString both give name:weight:formatted date. Equality and
 * the hash code are built from the same three fields, so equal events hash alike.
 */
package com.bridato.syncdrive.android.model.appenrich.appevent;

import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;

import java.io.Serializable;

/**
 * Application Event.
 *
 */
public class AppEvent implements Serializable {
    private static final long serialVersionUID = -3944060101747965831L;
    private final String name;
    private final long time;
    private final int weight;

    public AppEvent(String name, long time, int weight) {
        this.name = name;
        this.time = time;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public int getWeight() {
        return weight;
    }


    public String getDebugString() {
        return String.format("%s:%d:%s", name, weight, DateUtils.formatDate(time));
    }

    @Override
    public String toString() {
        return getDebugString();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;
        if (!(o instanceof AppEvent)) {
            isEqual = false;
        } else {
            AppEvent that = (AppEvent) o;
            // Name is dereferenced on this side, so an event with a null name throws here.
            // hashCode instead treats a null name as 0.
            isEqual = this.name.equals(that.name) &&
                    this.weight == that.weight &&
                    this.time == that.time;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + weight;
        // Folds the 64-bit time into an int by XORing its high and low halves. For example, time
        // 2^32 + 5 has high half 1 and low half 5, and 1 ^ 5 gives 4.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
