package com.altarel.IMP.curation.analysis;

import com.altarel.realtimes.Signature;

/**
 * Curation outcome for one item, applied to a MediaItem through applyCurationInfo.
 */
public interface AnalysisResult
{
	public float getScore();
	public float getSharpness();
	public Signature getSignature();
	public boolean hasFaces();
	public float getFaceProbability();

	/**
	 * @return the code identifying the kind of analysis that produced the result
	 */
	public String getTypeCode();
}
