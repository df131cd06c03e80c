package com.altarel.util;

/**
 * The video player's name for {@link TagLogger}: the same per-tag filtered logging.
 */
public class Logger extends TagLogger {
}
