package com.altarel.realtimes;

/**
 * Specifies the story type assigned to a story
 */
public enum StoryType
{
    /**
     * Stories captured at the users home or work location
     */
    HOME_EVENT,

    /**
     * Outing or day trip away from home (and not overnight)
     */
    AWAY_EVENT,

    /**
     * A trip away from  home that spans multiple nights
     */
    TRIP_EVENT,

    /**
     * A set of events happening close together in time but unrelated
     */
    AD_HOC
};
