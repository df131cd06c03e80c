/*
 * Builds a photo's analysis from the cloud's JSON, read through three entry points. The
 * constructor reads the members of an object the caller already opened, readMetrics opens and
 * closes an object itself, and readFacesInfo reads an array of face objects. Sharpness, score and
 * signature are overwritten by any later read. Face probabilities accumulate across every
 * readFacesInfo call and are combined into a single value only when asked for.
 */
package com.altarel.IMP.device.cloud;

import android.util.JsonReader;
import android.util.JsonToken;

import com.altarel.IMP.curation.analysis.AnalysisResult;
import com.altarel.realtimes.Signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo's analysis as the cloud lists it with the item: the members of "image_analysis"
 * (sharpness, score, signature), the "metrics" object (the same members) and "faces_info" (one
 * object a face, with its probability).
 */
public class CloudPhotoAnalysis implements AnalysisResult
{
	private float sharpness;
	private float score;
	private Signature signature;
	private final List<Float> faceScores = new ArrayList<Float>();

	public CloudPhotoAnalysis()
	{
	}

	/** reads the members of an object the caller has opened */
	public CloudPhotoAnalysis(JsonReader reader) throws IOException
	{
		// The caller must call beginObject before this and endObject after it; readMembers stops
		// at the object's end without consuming it.
		readMembers(reader);
	}

	public void readMetrics(JsonReader reader) throws IOException
	{
		reader.beginObject();
		readMembers(reader);
		reader.endObject();
	}

	public void readFacesInfo(JsonReader reader) throws IOException
	{
		reader.beginArray();
		while (reader.hasNext())
		{
			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				// A face object holding both "probability" and "score" adds two entries, and each
				// counts as a separate face in the combined value.
				if (("probability".equals(name) || "score".equals(name)) && reader.peek() == JsonToken.NUMBER)
				{
					faceScores.add((float) reader.nextDouble());
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
	}

	private void readMembers(JsonReader reader) throws IOException
	{
		while (reader.hasNext())
		{
			String name = reader.nextName();
			JsonToken token = reader.peek();
			if ("sharpness".equals(name) && token == JsonToken.NUMBER)
			{
				sharpness = (float) reader.nextDouble();
			}
			else if (("score".equals(name) || "vivacity".equals(name)) && token == JsonToken.NUMBER)
			{
				score = (float) reader.nextDouble();
			}
			else if ("signature".equals(name) && token == JsonToken.STRING)
			{
				signature = new Signature(reader.nextString());
			}
			else
			{
				// A known name carrying a non-number or non-string value is skipped, so the field
				// keeps its earlier value (0 or null by default).
				reader.skipValue();
			}
		}
	}

	@Override
	public float getScore()
	{
		return score;
	}

	@Override
	public float getSharpness()
	{
		return sharpness;
	}

	@Override
	public Signature getSignature()
	{
		return signature;
	}

	@Override
	public boolean hasFaces()
	{
		// The test is strict: a combined value of exactly 0.5 does not count as faces.
		return getFaceProbability() > 0.5f;
	}

	/** 1 − ∏(1 − s) over the faces' probabilities */
	@Override
	public float getFaceProbability()
	{
		// With faces 0.5 and 0.4, none becomes 0.5 × 0.6 = 0.3 and the result is 0.7; with no
		// faces the result is 0.
		float none = 1.0f;
		for (float s : faceScores)
		{
			none *= (1.0f - s);
		}
		return 1.0f - none;
	}

	@Override
	public String getTypeCode()
	{
		return "cloud";
	}
}
