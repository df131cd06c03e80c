/*
 * Computes a code for one media item from its metadata getters. It returns 0 when every check
 * passes or an early-exit condition holds, 1 for an unsupported container, codec set or
 * resolution, and 2 when only the bitrate is too high. The checks run in a fixed order, so an item
 * that fails both a format check and the bitrate check gets 1.
 */
package com.altarel.IMP.chromecast.analyzer;

import com.altarel.IMP.medialibrary.MediaItem;

public class MediaItemAnalyzer implements Analyzer
{
    private MediaItem item;

    public MediaItemAnalyzer(MediaItem item) {
        this.item = item;
    }

    @Override
    public int analyze()
    {
    	// Media type 65536, or any bit of 0x208 in the device type mask, returns 0 before any
    	// format check. isExcluded always returns false, so it never decides the result.
    	if (item.getMediaType() == 65536 || isNonCastable() || isExcluded())
    	{
    		return 0;
    	}
    	
        if (!hasSupportedType() || !hasValidFlags()) {
            return 1;
        }
        
        if (!fitsScreen()) {
            return 1;
        }

        if (!fitsSizeLimit()) {
            return 2;
        }

        return 0;
    }

    private boolean isNonCastable() {
    	int deviceTypeMask = item.getDeviceTypeMask();
    	return (deviceTypeMask & 0x208) != 0;
    }
    
    private boolean isExcluded()
    {
    	return false;
    }
    
    private boolean hasSupportedType() {
       int containerFileType = item.getContainerFileType();
        return containerFileType == 1 || containerFileType == 0;
    }

    private boolean fitsScreen() {
        // Compares the smaller side, so 1920x1080 passes (1080) and 3840x2160 fails (2160).
        int maxDimension = Math.min(item.getVideoWidth(), item.getVideoHeight());
        return maxDimension <= 1080;
    }

    private boolean fitsSizeLimit() {
        return item.getAverageBitrate() < 14680064L;
    }

    // Each codec mask must either be empty or have its lowest bit set
    private boolean hasValidFlags()
    {
        int videoFlags = item.getVideoCodecs();
        int audioFlags = item.getAudioCodecs();

       	boolean is_h264_present = (videoFlags & 1) != 0;
       	boolean is_aac_present = (audioFlags & 1) != 0;
           
       	// Example: videoFlags 6 has bit 0 clear and is non-zero, so the item fails whatever its
       	// audio flags are.
       	return (is_h264_present || videoFlags == 0) && (is_aac_present || audioFlags == 0);
    }
}
