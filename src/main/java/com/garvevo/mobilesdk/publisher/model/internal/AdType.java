package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * The kinds of ad markup: a plain image banner, or rich media that scripts the view.
 */
public enum AdType {
    IMAGE,
    GARVEVO_SIMPLE,
    ORMMA,
    MRAID
}
