/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

/** The outcome of a call: onSuccess(result) or onError(error). */
public interface Result<T> {
    void onSuccess(T result);

    void onError(Error error);
}
