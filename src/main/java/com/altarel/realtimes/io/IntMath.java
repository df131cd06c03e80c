package com.altarel.realtimes.io;

/**
 * Convenience methods for integer math operations.
 */
public class IntMath
{
	/**
	 * Calculates the maximum of the passed-in values.
	 * @param i the values to compare
	 * @return the maximum value
	 * @throws ArrayIndexOutOfBoundsException if no values passed in
	 */
	public static int max(int... i) {
		// Throws ArrayIndexOutOfBoundsException when called with no values. The loop checks i[0]
		// again, which does no harm. Example: max(3, 7, -2) gives 7.
		int max = i[0];

		for (int j : i) {
			max = (j > max) ? j : max;
		}
		
		return max;
	}
	
	/**
	 * Calculates the minimum of the passed-in values.
	 * @param i the values to compare
	 * @return the minimum value
	 * @throws ArrayIndexOutOfBoundsException if no values passed in
	 */
	public static int min(int... i) {
		// Follows the same rule as max. Example: min(3, 7, -2) gives -2.
		int min = i[0];

		for (int j : i) {
			min = (j < min) ? j : min;
		}
		
		return min;
	}
}
