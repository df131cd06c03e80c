package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.TagLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One cloud the player talks to: its id (sent in the signed X-RPC-AUTHORIZATION header), its
 * host, the media, users and events API base URLs, the upgrade page and the request signing key.
 *
 * The known clouds are the app's setting asset {@code cloud_environments.properties}
 * ({@code environments=a,b}; for each id: {@code id.host}, {@code id.mediaUrl}, {@code id.usersUrl},
 * {@code id.eventsUrl}, {@code id.upgradeUrl}, {@code id.signingKey}, {@code id.realCom}); the first listed is the
 * default. The one in use is remembered under the setting "environment" (its host); a host with a port
 * ("127.0.0.1:port") names a known environment on that host with its URLs on that port.
 */
public final class CloudEnvironment {

    private static final String ASSET = "cloud_environments.properties";

    private static List<CloudEnvironment> known;
    private static CloudEnvironment current;

    public static final CloudEnvironment defaultEnvironment = loadKnown().get(0);

    private final String cloudId;
    private final String host;
    private final String mediaUrl;
    private final String usersUrl;
    private final String eventsUrl;
    private final String upgradeUrl;
    private final String signingKey;
    private final boolean realCom;

    public CloudEnvironment(String cloudId, String host, String mediaUrl, String usersUrl, String eventsUrl,
                            String upgradeUrl, String signingKey, boolean realCom) {
        this.cloudId = cloudId;
        this.host = host;
        this.mediaUrl = mediaUrl;
        this.usersUrl = usersUrl;
        this.eventsUrl = eventsUrl;
        this.upgradeUrl = upgradeUrl;
        this.signingKey = signingKey;
        this.realCom = realCom;
    }

    private static synchronized List<CloudEnvironment> loadKnown() {
        if (known != null) {
            return known;
        }
        known = new ArrayList<CloudEnvironment>();
        Properties p = new Properties();
        try {
            InputStream in = AppContext.getInstance().getAssets().open(ASSET);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            TagLogger.error("RP-CloudDevice", "cloud environments not readable: " + e.getMessage());
        }
        for (String id : p.getProperty("environments", "").split(",")) {
            id = id.trim();
            if (id.length() == 0) {
                continue;
            }
            known.add(new CloudEnvironment(id, p.getProperty(id + ".host"), p.getProperty(id + ".mediaUrl"),
                    p.getProperty(id + ".usersUrl"), p.getProperty(id + ".eventsUrl"), p.getProperty(id + ".upgradeUrl"),
                    p.getProperty(id + ".signingKey", ""), Boolean.parseBoolean(p.getProperty(id + ".realCom"))));
        }
        if (known.isEmpty()) {
            known.add(new CloudEnvironment("none", "", "", "", "", "", "", false));
        }
        return known;
    }

    /** The environment in use: the one set last, else the one whose host the settings remember, else the default. */
    public static synchronized CloudEnvironment getCurrent() {
        if (current == null) {
            CloudEnvironment remembered = findByHost(AppConfig.getString("environment", null));
            current = remembered != null ? remembered : defaultEnvironment;
        }
        return current;
    }

    public static synchronized void setCurrent(CloudEnvironment environment) {
        current = environment;
        if (environment != null) {
            AppConfig.putString("environment", environment.getHost());
        }
    }

    /** The known environment (or the current one) with this host, or null. */
    public static synchronized CloudEnvironment findByHost(String host) {
        if (host == null) {
            return null;
        }
        if (current != null && host.equalsIgnoreCase(current.host)) {
            return current;
        }
        for (CloudEnvironment env : loadKnown()) {
            if (host.equalsIgnoreCase(env.host)) {
                return env;
            }
            // a cloud on this machine is named with the port its server took: "127.0.0.1:port"
            if (host.startsWith(env.host + ":")) {
                return new CloudEnvironment(env.cloudId, host, onHost(env.mediaUrl, env.host, host), onHost(env.usersUrl, env.host, host),
                        onHost(env.eventsUrl, env.host, host), onHost(env.upgradeUrl, env.host, host), env.signingKey, env.realCom);
            }
        }
        return null;
    }

    private static String onHost(String url, String host, String hostAndPort) {
        return url == null ? null : url.replace("//" + host + "/", "//" + hostAndPort + "/");
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getHost() {
        return host;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getUsersUrl() {
        return usersUrl;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public String getSigningKey() {
        return signingKey;
    }

    /** The production cloud (its product ids are the live ones). */
    public boolean isRealCom() {
        return realCom;
    }

    @Override
    public String toString() {
        return cloudId + "@" + host;
    }
}
