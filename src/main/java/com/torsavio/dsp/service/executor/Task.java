package com.torsavio.dsp.service.executor;

/**
 * Marker interface for entities eligible for scheduling with the
 * <code>executor</code>.
 */

public interface Task {
}
