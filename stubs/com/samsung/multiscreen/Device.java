/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

/** A TV's description. */
public class Device {
    private final String model;

    Device(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
