/*
 * Describes one section of a track: a source time range, a target time range on the composition
 * timeline, and where the media comes from. The URL constructor sorts the media into a source type
 * by scheme. That type then decides which path getter may be called and how toString prints the
 * section. Subclasses call one of the constructors and may override the target setters.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.util.URL;

/**
 * A continuous part of a track
 */
public abstract class TrackSection {

    public enum SourceType {
        undefined,
        httpStream,
        file,
        asset
    }

    // Source section, if file this is path, otherwise it is the URL to original element
    protected SourceType sourceType = SourceType.undefined;
    protected int sourceStart;
    protected int sourceEnd;
    protected String sourcePath;
	protected String assetPath;
	protected URL url;

    // Place in target timeline, these could be different values due to effects (e.g. slow motion)
    protected int duration;
    protected int targetStart;
    protected int targetEnd;

    /**
     * @param sourceStart in milliseconds in composition reference frame
     * @param sourceEnd in milliseconds in composition reference frame
     */
    protected TrackSection(int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
        this.sourceStart = sourceStart;
        this.sourceEnd = sourceEnd;
        this.targetStart = targetStart;
        this.targetEnd = targetEnd;
        // The duration is computed only here. The target setters don't change it, so getProgress
        // keeps dividing by the length the section had at construction.
        this.duration = this.targetEnd - this.targetStart;
    }
    
    /**
     * A null url leaves the source type undefined. So does any scheme not listed below, and then
     * both path getters throw.
     */
    protected TrackSection(URL url, String assetHost, int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
    	this(sourceStart, sourceEnd, targetStart, targetEnd);
    	if (url != null) {
    		this.url = url;
	    	String scheme = url.getScheme();
	    	if (scheme.equalsIgnoreCase("file")) {
	    		sourceType = SourceType.file;
	    		sourcePath = url.getPath();
	    	} else if (scheme.equalsIgnoreCase("vzw")) {
				sourceType = SourceType.httpStream;
				// This reassigns only the parameter. this.url keeps the wrapped URL, while
				// sourcePath gets the unwrapped spec.
				url = VerizonDevice.unwrapUrl(url);
				sourcePath = url.getSpec();
			} else if (scheme.equalsIgnoreCase("gendev")) {
				sourceType = SourceType.httpStream;
				url = GenericRemoteDevice.unwrapUrl(url);
				sourcePath = url.getSpec();
			}else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
	    		sourceType = SourceType.httpStream;
	    		sourcePath = url.getSpec();
	    	} else if (scheme.equalsIgnoreCase("asset")) {
	    		sourceType = SourceType.asset;
	    		String host = url.getHost();
	    		// The asset URL's host must equal the assetHost given by the subclass, or
	    		// construction fails. The asset path is then taken from the "p" query parameter.
	    		if (!host.equals(assetHost))
	    			throw new RuntimeException("Invalid track section asset definition!");
	    		assetPath = url.getQueryParam("p");
	    	}
    	}
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    /**
     * Get speed associated with local (original) and target timelines to represent
     * speed (or slow-motion) effect.
     *
     * @return float representing factor to multiply original track timestamp to obtain target frame
     */
    public float getSpeed() {
        // Divides the target length by the source length. For example, source 0–1000 and target
        // 0–2000 give 2.0.
        return (float) (this.targetEnd - this.targetStart) / (this.sourceEnd - this.sourceStart);
    }

    public int getTargetStart() {
        return targetStart;
    }

    public void setTargetStart(int targetStart) {
        this.targetStart = targetStart;
    }

    public int getTargetEnd() {
        return targetEnd;
    }

    public void setTargetEnd(int targetEnd) {
        this.targetEnd = targetEnd;
    }

    public int getSourceStart() {
        return sourceStart;
    }

    public void setSourceStart(int sourceStart) {
        this.sourceStart = sourceStart;
    }

    public int getSourceEnd() {
        return sourceEnd;
    }

    public void setSourceEnd(int sourceEnd) {
        this.sourceEnd = sourceEnd;
    }

    public String getSourcePath() {
    	// Remote streams also count as a path source here. The returned value is the full URL
    	// spec, not a file path.
    	if (sourceType == SourceType.file || sourceType == SourceType.httpStream) {
        	return sourcePath;
    	} else { 
    		throw new RuntimeException("TrackSection source is not file!");
    	}
    }

    public String getAssetPath() {
    	if (sourceType == SourceType.asset) {
        	return assetPath;
    	} else { 
    		throw new RuntimeException("TrackSection source is not asset!");
    	}
    }

    public URL getUrl() {
    	return url;
    }
    
    public float getProgress(long timestamp) {
		// The range is inclusive at both ends. With a target of 1000–3000, a timestamp of 1500
		// gives 500/2000 = 0.25 and 3000 gives 1.0.
		if (timestamp < targetStart || timestamp > targetEnd)
			return 0.0f;

		return ((float) (timestamp - targetStart)) / duration;
	}
	
	public int getDuration() {
		return duration;
	}

	@Override
	public String toString() {
    	String s;
    	switch (sourceType) {
    		case file:
    			s = "F:" + sourcePath
					+ " SourceStart: " + sourceStart
					+ " SourceEnd: " + sourceEnd
					+ " TargetStart: " + targetStart
					+ " TargetEnd: " + targetEnd;
    			break;
    		case httpStream:
    			// Stream sections print only their spec, without the time ranges.
    			s = "S:" + sourcePath;
    			break;
    		case asset:
    			s = "A:" + assetPath
					+ " SourceStart: " + sourceStart
					+ " SourceEnd: " + sourceEnd
					+ " TargetStart: " + targetStart
					+ " TargetEnd: " + targetEnd;
    			break;
    		default:
    			s = "TrackSection undefined";
    			break;
    	}
    	return s;
	}
}
