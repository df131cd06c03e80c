/*
 * Abstract callback whose single event method receives a CommonItemHolder.
 */
package com.jalrorio.providers;

public abstract class OnImageLoadedEvent{
    public abstract void event(CommonItemHolder holder);
}
