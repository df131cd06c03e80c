/*
 * Owns the lifecycle of the embedded Jetty media server as a lazily created singleton:
 * construction reads the sharing setting and starts the server, and stop tears everything down and
 * clears the singleton so the next getInstance builds a fresh one. The server listens on an
 * OS-chosen port with a 32-thread pool whose counts the request handler reads to detect overload.
 * A ServerShutdownManager created alongside the server decides which addresses may connect and
 * drives the suspend, resume and restart timeouts, and pending file pairs are deleted from disk
 * when stop runs.
 */
package com.altarel.IMP.mediaserver;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.server.location.FilePair;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.TagLogger;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class MediaServerManager {

    private static MediaServerManager instance = null;

    private Server server;

    private ServerShutdownManager controller;

    private ExecutorService executor;

    private QueuedThreadPool threadPool;

    private HashMap<String, FilePair> pendingFiles;

    /**
     * Read by the request handler; while true, every request is answered with 401.
     */
    private boolean dying = false;

    /**
     * Read once when the instance is built; setSharingEnabled does not change it, so a new stored
     * value takes effect only after stop and a new getInstance.
     */
    private boolean networkSharingEnabled;
    private MediaServerManager() {
        networkSharingEnabled = readNetworkSharingSetting();
        start();
    }

    public static MediaServerManager getInstance() {
        if (instance == null) {
            instance = new MediaServerManager();
        }
        return instance;
    }

    /**
     * Returns the current manager, or null after stop, without creating one.
     */
    public static MediaServerManager peekInstance() {
        return instance;
    }

    /**
     * True only for Wi-Fi, WiMAX and Ethernet connection types.
     */
    static boolean isLocalNetwork(NetworkInfo network) {
        boolean result = false;
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET: {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * On first start builds the server, controller and pending-file map; when a server already
     * exists it keeps it and resets the controller's state and timers instead, and either way
     * dying is cleared. A startup failure is logged, leaving server and controller null.
     */
    public void start() {
        try {
            if (server == null) {
                startServer();
                controller = new ServerShutdownManager();
                pendingFiles = new HashMap<>();
                setDying(false);
            } else {
                controller.setActive(false);
                controller.cancelDestroyTimer();
                controller.resetRequestTimers();
                setDying(false);
            }
        } catch (Exception e) {
            TagLogger.error("RP-MediaServer", e.getMessage(), e);
        }
    }

    /**
     * The server stops before the controller is disposed and pending files are deleted, and the
     * singleton is cleared last; for each pending pair the secondary and then the primary file is
     * deleted when present.
     */
    public void stop() {
        stopServer();
        if (controller != null) {
            controller.dispose();
            controller = null;
        }

        if (pendingFiles != null) {
            for (String key : pendingFiles.keySet()) {
                FilePair file = pendingFiles.get(key);
                File action = file.getSecondary();
                if (action != null) {
                    action.delete();
                }
                action = file.getPrimary();
                if (action != null) {
                    action.delete();
                }
            }
            pendingFiles.clear();
            pendingFiles = null;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        instance = null;
    }

    private void startServer() {
        // Port 0 lets the OS pick a free port; getPort reports the one actually bound.
        server = new Server(0);
        executor = Executors.newSingleThreadExecutor();
        TagLogger.info("RP-MediaServer", "MediaServer started!");
        server.setHandler(new MediaServerHandler()); // this handler takes care of processing whatever the server "catches"

        try {
            // The handler's overload thresholds assume this pool size of 32.
            threadPool = new QueuedThreadPool(32);
            threadPool.setName("Media server thread pool");
            server.setThreadPool(threadPool);
            server.start();
            // Applied after server.start so that the connectors already exist.
            setConnectorIdleTimeouts();
        } catch (Exception e) {
            e.printStackTrace();
            executor.shutdown();
            executor = null;
            threadPool = null;
            server = null;
            throw new RuntimeException(e);
        }
    }

    private void setConnectorIdleTimeouts() {
        if (server != null) {
            Connector[] connectors = server.getConnectors();
            if (connectors != null) {
                for (Connector connector : connectors) {
                    if (connector != null) {
                        connector.setMaxIdleTime(22 * 60 * 1000); // 22 minutes in millis
                    }
                }
            }
        }
    }

    private void stopServer() {
        try {
            if (server != null) {
                server.stop();
                TagLogger.info("RP-MediaServer", "Server has shut down!");
                threadPool = null;
                server.setThreadPool(null);
                server = null;
            }
            // Cleared even when no server was running, so getInstance will construct a new
            // manager.
            instance = null;
        } catch (Exception e) {
            TagLogger.error("RP-MediaServer", e.getMessage(), e);
        }
    }

    // GETTERS & SETTERS

    public ServerShutdownManager getController() {
        return controller;
    }

    /**
     * Reads the first connector only; 0 means no server is running.
     */
    public int getPort() {
        int result = 0;

        if (server != null) {
            TagLogger.verbose("RP-MediaServer", "Port: " + server.getConnectors()[0].getLocalPort());
            result = server.getConnectors()[0].getLocalPort();
        }

        return result;
    }

    boolean isNetworkSharingEnabled() {
        return networkSharingEnabled;
    }

    /**
     * These read the live pool and need a running server; the handler calls them only after
     * confirming a non-dying manager.
     */
    int getThreadCount() {
        return server.getThreadPool().getThreads();
    }

    int getIdleThreadCount() {
        return server.getThreadPool().getIdleThreads();
    }

    boolean isDying() {
        return dying;
    }

    void setDying(boolean dying) {
        TagLogger.info("RP-MediaServer", "Set dying: " + dying);
        this.dying = dying;
    }

    /**
     * With no controller there are no timeouts to drive, so the manager is stopped outright;
     * resume and restart do the same.
     */
    public void suspend() {
        if (controller != null) {
            controller.startLongTimeout();
        } else {
            stop();
        }
    }

    public void resume() {
        if (controller != null) {
            controller.startShortTimeout();
        } else {
            stop();
        }
    }

    public void restart() {
        if (controller != null) {
            controller.stopTimeouts();
        } else {
            stop();
        }
    }

    public void setSharingEnabled(boolean flag) {
        if (controller != null) {
            controller.setTimeoutDisabled(flag);
        }
    }

    public static boolean readNetworkSharingSetting() {
        // Defaults to enabled, except on TV devices, when the setting has never been stored.
        return AppConfig.getBoolean("media_server_network_sharing_setting", !DeviceClassifier.getInstance().isTv());
    }
}
