/*
 * Tracks a fixed byte pattern over bytes fed one at a time. A mismatching byte resets progress to
 * zero, and once the whole pattern has been seen isMatched stays true, so each search builds fresh
 * matchers.
 */
package com.altarel.IMP.chromecast.analyzer.metadata;

class SignatureMatcher
{
    private byte[] pattern;
    private int matchedLength;
    private boolean matched = false;

    public SignatureMatcher(byte[] pattern)
    {
        this.pattern = pattern;
    }

    public void feed(byte value)
    {
        if (value == pattern[matchedLength])
        {
            matchedLength++;
            if (matchedLength == pattern.length)
            {
                matched = true;
            }
        }
        else
        {
            matchedLength = 0;
        }
    }

    public boolean isMatched()
    {
        return matched;
    }
}
