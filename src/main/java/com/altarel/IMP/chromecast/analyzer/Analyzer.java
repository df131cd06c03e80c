/*
 * Single-method contract. MediaItemAnalyzer and VirtualItemAnalyzer implement it and return 0, 1
 * or 2.
 */
package com.altarel.IMP.chromecast.analyzer;

public interface Analyzer
{
    public int analyze();	
}
