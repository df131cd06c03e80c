/*
 * Holds one engine object together with a tag that names its kind, so different producers can
 * travel as one type and be recovered by switching on getType(). Each constructor sets the tag and
 * exactly one field, and leaves the others null.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaPlayer;

public class MediaProducerWrapper
{
	public enum MediaProducerType
	{
		visualExtractor,
		audioExtractor,
		mediaPlayer,
		audioPlayer,
		audioRecorder,
		compositionEngine,
		compositionPlayer,
		compositionEncoder,
	}

	/**
	 * Set once by the constructor; no constructor sets the mediaPlayer, compositionEngine or
	 * audioExtractor tags.
	 */
	private MediaProducerType type;
	private VisualExtractor visualExtractor;
	private MediaPlayer mediaPlayer;
	private AudioPlayer audioPlayer;
	private AudioNarrationRecorder audioRecorder;
	private CompositionEngine compositionEngine;
	private CompositionPlayer compositionPlayer;
    private CompositionEncoder compositionEncoder;

	public MediaProducerWrapper(final VisualExtractor visualExtractor_)
	{
		type = MediaProducerType.visualExtractor;
		visualExtractor = visualExtractor_;
	}

	public MediaProducerWrapper(final AudioPlayer audioPlayer_)
	{
		type = MediaProducerType.audioPlayer;
		audioPlayer = audioPlayer_;
	}

	public MediaProducerWrapper(final CompositionPlayer compositionPlayer_)
	{
		type = MediaProducerType.compositionPlayer;
		compositionPlayer = compositionPlayer_;
	}

    public MediaProducerWrapper(final CompositionEncoder compositionEncoder_)
    {
        type = MediaProducerType.compositionEncoder;
        compositionEncoder = compositionEncoder_;
    }

    public MediaProducerWrapper(final AudioNarrationRecorder audioRecorder_)
    {
        type = MediaProducerType.audioRecorder;
        audioRecorder = audioRecorder_;
    }

    public MediaProducerType getType()
    {
        return type;
    }

    /**
     * Returns the field that matches the tag as an Object, which callers cast according to
     * getType(). An audioExtractor tag has no case and gives null.
     */
    public Object getProducer()
    {
        Object producer = null;

        switch (type)
        {
            case visualExtractor:       producer = visualExtractor;     break;
            case mediaPlayer:           producer = mediaPlayer;         break;
            case audioPlayer:           producer = audioPlayer;         break;
            case compositionEngine:     producer = compositionEngine;   break;
            case compositionPlayer:     producer = compositionPlayer;   break;
            case compositionEncoder:    producer = compositionEncoder;  break;
            case audioRecorder:         producer = audioRecorder;       break;
        }

        return producer;
    }
}
