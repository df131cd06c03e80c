/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

/** The outcome of a call: a(result) on success, a(error) on failure. */
public interface Result<T> {
    void a(T result);

    void a(Error error);
}
