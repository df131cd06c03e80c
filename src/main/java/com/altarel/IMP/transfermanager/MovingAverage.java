/*
 * Keeps the mean of the last capacity samples using a circular array and a running sum. The first
 * add after construction or reset fills every slot with that value, so the average starts there
 * instead of ramping up from zero. For example, with capacity 4, adding 8 gives sum 32 and average
 * 8, then adding 4 gives 32 - 8 + 4 = 28 and average 7.
 */
package com.altarel.IMP.transfermanager;

public class MovingAverage
{
    public MovingAverage(int capacity)
    {
        samples = new float[capacity];
        reset();
    }

    public float getAverage()
    {
        return average;
    }

    public void add(float value)
    {
        if (count == 0)
        {
            fill(value);
        }

        ++count;
        float nextSample = samples[head];
        sum -= nextSample;
        sum += value;
        // Always divides by the full window length, which the fill on the first add makes correct.
        average = sum / samples.length;
        samples[head] = value;
        head = nextIndex(head);
    }

    public void reset()
    {
        count = 0;
        head = 0;
        average = 0f;
        sum = 0f;
    }

    public boolean isFull()
    {
        // True once capacity samples have been added since the last reset.
        return count >= samples.length;
    }

    private void fill(float value)
    {
        for (int index = 0; index < samples.length; ++index)
        {
            samples[index] = value;
        }
        sum = value * samples.length;
        average = value;
    }

    private int nextIndex(int index)
    {
        int nextIndex = index + 1;
        if (nextIndex >= samples.length)
        {
            nextIndex = 0;
        }
        return nextIndex;
    }

    private float[] samples;
    private int head;
    private float average;
    private float sum;
    private int count;
}
