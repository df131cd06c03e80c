/*
 * Plain holder pairing an int position with a long start time.
 */
package com.norritix.views.pictures;

class LoadInfo {
	int pos;	
	long startTime;
}
