/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

/** An error: its message and its code. */
public class Error {
    private final String description;
    private final long code;

    public Error(long code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getMessage() {
        return description;
    }

    public long getCode() {
        return code;
    }
}
