/*
 * Sorts CardDescriptor objects by enabled value ascending, then by order ascending, so (enabled 0,
 * order 5) comes before (1, 2), and (1, 2) before (1, 3); any other object type throws
 * ClassCastException.
 */
package com.bridato.syncdrive.android.model.homescreen;

import java.util.Comparator;

public class CompareByEnable implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        CardDescriptor c1 = (CardDescriptor) o1;
        CardDescriptor c2 = (CardDescriptor) o2;
        int res = Integer.valueOf(c1.getEnabled()).compareTo(Integer.valueOf(c2.getEnabled()));
        if (res == 0) {
            res = Integer.valueOf(c1.getOrder()).compareTo(Integer.valueOf(c2.getOrder()));
        }
        return res;
    }
}
