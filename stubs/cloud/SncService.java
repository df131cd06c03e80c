/*
 * Stand-in for the cloud's configuration service (snc), part of CloudServer. Serves, without
 * authorization:
 *   GET /snc/config/{opco}[?version=N]  the snc config: version, carriers URL, handset config URL
 *   GET /snc/carriers/{opco}            the carriers file (carrier attributes and content switches)
 *   GET /snc/handset/{opco}             the handset (client) configuration naming this server's
 *                                       dv, atp, mm, osg and cs addresses, the apps and help pages, and its promo card values
 *   GET /snc/page/{name}                the help, terms and privacy pages the carriers file names, and the
 *                                       apps and help pages the handset configuration names (alternateUrl, helpUrl)
 * Every address it hands out is this server's own, so the configuration URL alone points the app
 * at the whole cloud.
 */
package cloud;

import java.io.IOException;

final class SncService {

    /** Version of the configuration this server serves. */
    static final int CONFIG_VERSION = 1;

    private final CloudServer server;

    SncService(CloudServer server) {
        this.server = server;
    }

    void handle(Exchange ex) throws IOException {
        if (!"GET".equals(ex.method)) {
            ex.sendText(405, "text/plain", "GET only");
            return;
        }
        String kind = ex.segment(1);
        String opco = ex.segment(2);
        if (kind == null || opco == null || ex.segmentCount() != 3) {
            ex.sendText(404, "text/plain", "not found");
            return;
        }
        String base = server.baseUrl();
        switch (kind) {
            case "config": {
                String version = ex.param("version");
                if (version != null && !version.matches("-?\\d+")) {
                    ex.sendText(400, "text/plain", "bad version: " + version);
                    return;
                }
                Xml x = new Xml().start("sncConfig")
                        .leaf("version", CONFIG_VERSION)
                        .leaf("carriers", base + "/snc/carriers/" + opco)
                        .leaf("handsetConfig", base + "/snc/handset/" + opco);
                ex.sendText(200, "application/xml", x.toString());
                break;
            }
            case "carriers":
                ex.sendText(200, "application/xml", carriers(opco, base));
                break;
            case "handset":
                ex.sendText(200, "application/xml", handset(base, server.promoCard));
                break;
            case "page":
                ex.sendText(200, "text/html", "<html><body><h1>" + Xml.escape(opco) + "</h1></body></html>");
                break;
            default:
                ex.sendText(404, "text/plain", "not found");
        }
    }

    /** The carriers file: one carrier for the opco asked for ("default" names the stand-in's own). */
    private static String carriers(String opco, String base) {
        String carrierOpco = "default".equals(opco) ? "standin" : opco;
        Xml x = new Xml().start("carriers");
        x.start("carrier",
                "Name", "Cloud stand-in " + carrierOpco,
                "OpCo", carrierOpco,
                "service", carrierOpco,
                "atpUrl", base + "/atp/",
                "helpURL", base + "/snc/page/help",
                "tandcURL", base + "/snc/page/terms",
                "privpolURL", base + "/snc/page/privacy");
        x.leaf("photos", "true", "selected", "true");
        x.leaf("videos", "true", "selected", "true");
        x.leaf("music", "true", "selected", "false");
        x.leaf("documents", "true", "selected", "false");
        x.leaf("contacts", "true", "selected", "true");
        x.leaf("messages", "true", "selected", "false");
        x.leaf("calls", "true", "selected", "false");
        x.leaf("whenToBackup", "wifi");
        x.leaf("unversionedConfigUrl", base + "/snc/config");
        x.leaf("samlFeatureEnabled", "true");
        x.leaf("samlResponseUrlPath", "/saml/response");
        x.leaf("samlTimeoutValue", "60000");
        x.leaf("samlLoginUrlPath", "/saml/login");
        x.end();
        return x.end().toString();
    }

    /** The handset configuration: the service addresses, each ending in '/', and the promo card values. */
    private static String handset(String base, java.util.Map<String, String> promoCard) {
        Xml x = new Xml().start("config")
                .leaf("version", CONFIG_VERSION)
                .leaf("dvUrl", base + "/dv/")
                .leaf("atpUrl", base + "/atp/")
                .leaf("mmUrl", base + "/mm/")
                // the apps pages (Recommended Apps, Connected Apps): a plain page of this server
                .leaf("alternateUrl", base + "/snc/page/apps?")
                // Help's page (HelpActivity): a plain page of this server
                .leaf("helpUrl", base + "/snc/page/help")
                // the object store's and the share service's resources name their "osg/" and "cs/"
                // themselves (com/bridato/lcc/osg, com/bridato/lcc/cs)
                .leaf("osgUrl", base + "/")
                .leaf("csUrl", base + "/")
                // the files the vault sync lists as documents
                .leaf("documentExtensions", "csv,doc,docx,pdf,ppt,pptx,rtf,txt,xls,xlsx,xml")
                .start("promoCard");
        promoCard.forEach(x::leaf);
        return x.end().end().toString();
    }
}
