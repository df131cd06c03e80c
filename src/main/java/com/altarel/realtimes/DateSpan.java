/*
 * Keeps two dates ordered as start and end, and reports the whole hours between them, capped at
 * Integer.MAX_VALUE.
 */
package com.altarel.realtimes;

import java.util.Date;

class DateSpan {
	public Date start;
	public Date end;

	public DateSpan(Date a, Date b) {
		if (a.before(b)) {
			start = a;
			end = b;
		} else {
			start = b;
			end = a;
		}
	}
	
	public int getHoursBetween() {
		long hours = (end.getTime() - start.getTime()) / (1000 * 60 * 60);
		
		if (hours >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		
		return (int)hours;
	}	
}
