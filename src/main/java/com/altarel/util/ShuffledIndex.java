/*
 * Yields the integers from start up to but excluding end in one random order, and repeats that
 * same order after each full pass.
 */
package com.altarel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffledIndex
{
	private List<Integer> shuffled;
	private int cursor;

	public ShuffledIndex(int start, int end)
	{
		shuffled = new ArrayList<Integer>(end - start);

		int i = start;

		while (i < end)
		{
			shuffled.add(i++);
		}

		Collections.shuffle(shuffled);

		cursor = 0;
	}

	public int next()
	{
		if (cursor >= shuffled.size())
		{
			cursor = 0;
		}

		return shuffled.get(cursor++);
	}

}
