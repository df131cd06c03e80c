/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.norritix.views.videos;

public class VideoPlayback{}
