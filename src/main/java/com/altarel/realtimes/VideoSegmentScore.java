/*
 * Holds one scored video segment, with its start, duration and score, which is read-only once
 * built. It converts to and from VideoSegmentScoreProxy one segment or one array at a time.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

public class VideoSegmentScore {


    private long startTime;
    private long duration;
    private float score;

    public VideoSegmentScore(long starttime, long duration, float score)
    {
        this.startTime=starttime;
        this.duration =duration;
        this.score=score;

    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public float getScore() {
        return score;
    }

    public String getVersion(){
        return "1c";
    }

    static VideoSegmentScore fromProxy(VideoSegmentScoreProxy proxy)
    {
        return new VideoSegmentScore(proxy.getStart(),proxy.getDuration(),proxy.getScore());
    }
    /**
     * Builds a same-length array in the same order; a null array or null element throws
     * NullPointerException.
     */
    static VideoSegmentScore[] fromProxies(VideoSegmentScoreProxy[] proxies)
    {

        VideoSegmentScore[] scores = new VideoSegmentScore[proxies.length];
        for(int index=0;index<proxies.length;index++){
            scores[index] = VideoSegmentScore.fromProxy(proxies[index]);
        }

        return scores;
    }

    VideoSegmentScoreProxy toProxy()
    {
        return new VideoSegmentScoreProxy(startTime,duration,score);
    }


    /**
     * Builds a multi-line text block headed with the proxy's name, one field per line, with
     * duration and score wrapped in quotes.
     */
    public String toString() {
        String return_value = "VideoSegmentScoreProxy() = {\n";

        return_value += "   mStartTime = " + startTime + ";\n";
        return_value += "   mDuration = \"" + duration + "\";\n";
        return_value += "   mScore = \"" + score+ "\";\n";

        return_value += "}";
        return return_value;
    }


}
