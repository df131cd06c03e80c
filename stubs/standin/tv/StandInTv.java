/*
 * Stand-in for a TV on the local network (a Samsung Tizen TV or a Google Cast receiver), which
 * can't be had here. The stand-in Samsung MultiScreen and Cast SDKs in stubs/ discover the TVs
 * plugged in here and talk to them; a TV keeps every message it is sent, in order, and can send
 * messages back to the app connected to it, as its receiver app would.
 */
package standin.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTv {
    public enum Kind { TIZEN, CAST }

    /** What an app connected to the TV gets from it. */
    public interface Link {
        void onMessage(String event, String data);

        void onClosed();
    }

    private static final List<StandInTv> network = new CopyOnWriteArrayList<>();

    private final Kind kind;
    private final String id;
    private final String name;
    private final String model;
    private final List<String[]> received = new ArrayList<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private String runningApp;
    private int sessions;
    private double volume = 0.5;

    private StandInTv(Kind kind, String id, String name, String model) {
        this.kind = kind;
        this.id = id;
        this.name = name;
        this.model = model;
    }

    /** Puts a TV on the network, where a search can find it. */
    public static StandInTv plugIn(Kind kind, String id, String name, String model) {
        StandInTv tv = new StandInTv(kind, id, name, model);
        network.add(tv);
        return tv;
    }

    /** Takes the TV off the network; apps connected to it lose it. */
    public void unplug() {
        network.remove(this);
        for (Link link : links) {
            link.onClosed();
        }
        links.clear();
        runningApp = null;
    }

    public static void unplugAll() {
        for (StandInTv tv : network) {
            tv.unplug();
        }
    }

    public static List<StandInTv> onNetwork(Kind kind) {
        List<StandInTv> found = new ArrayList<>();
        for (StandInTv tv : network) {
            if (tv.kind == kind) {
                found.add(tv);
            }
        }
        return found;
    }

    public boolean isOnNetwork() {
        return network.contains(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    /** Starts the receiver app (or finds it running) and returns a new session id. */
    public synchronized String launch(String appId) {
        runningApp = appId;
        return appId + "-session-" + (++sessions);
    }

    public synchronized String getRunningApp() {
        return runningApp;
    }

    /** The receiver app stops; apps connected to it are told. */
    public void stopApp() {
        synchronized (this) {
            runningApp = null;
        }
        for (Link link : links) {
            link.onClosed();
        }
        links.clear();
    }

    public void connect(Link link) {
        links.add(link);
    }

    public void disconnect(Link link) {
        links.remove(link);
    }

    /** A message from the app: kept, in order. */
    public synchronized void receive(String event, String data) {
        received.add(new String[]{event, data});
    }

    /** The events of the messages received so far (for Cast, the channel's namespace). */
    public synchronized List<String> getReceivedEvents() {
        List<String> events = new ArrayList<>();
        for (String[] message : received) {
            events.add(message[0]);
        }
        return events;
    }

    /** The data of the messages received so far, in order. */
    public synchronized List<String> getReceivedData() {
        List<String> data = new ArrayList<>();
        for (String[] message : received) {
            data.add(message[1]);
        }
        return data;
    }

    /** The receiver app sends a message to the apps connected to it. */
    public void send(String event, String data) {
        for (Link link : links) {
            link.onMessage(event, data);
        }
    }

    public synchronized double getVolume() {
        return volume;
    }

    public synchronized void setVolume(double volume) {
        this.volume = volume;
    }
}
