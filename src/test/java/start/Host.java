package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import media.MediaStoreStandIn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part of running the app under Robolectric, what a device and its system give it: the
 * services of the manifest that the app binds (Robolectric hands a null binder to a service it was
 * not told of), and the network the device is on, with the phone number of its SIM.
 */
public final class Host {

    /** The manifest's services that the app's code binds (bindService in src/main). */
    static final String[] BOUND_SERVICES = {
            "com.bridato.syncdrive.android.model.nab.SyncManagerService",
            "com.bridato.syncdrive.android.ui.musicplayer.MusicService",
    };

    /** The manifest's package, the components' package name. */
    static final String PACKAGE = "com.bridato.syncdrive.android.ui";

    /** The network a device is on: mobile data, Wi-Fi, or none. */
    public enum Network { MOBILE, WIFI, NONE }

    /** The phone number of the device's SIM. */
    public static final String MDN = "5551230001";

    private Host() {
    }

    /**
     * Before SyncDrive starts (it binds in its onCreate): makes each service the app binds and hands its
     * real onBind to bindService. The services are created with {@link #createServices} once the app is there.
     */
    public static List<Service> bindServices() throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                Intent.class, ComponentName.class, IBinder.class);
        register.setAccessible(true);
        // (the statics of an app started before in this JVM are dropped by NewProcess)
        List<Service> services = new ArrayList<>();
        for (String name : BOUND_SERVICES) {
            Service service = Class.forName(name).asSubclass(Service.class).getDeclaredConstructor().newInstance();
            ComponentName component = new ComponentName(PACKAGE, name);
            register.invoke(instrumentation, new Intent().setComponent(component), component, service.onBind(null));
            services.add(service);
        }
        return services;
    }

    /**
     * Once the app runs: the manifest's service that declares the action is brought up and its real onBind
     * answers a bind for that action to the package named (the bundled SDKs name the package of the program
     * that holds their cloud service; here both programs are one manifest).
     */
    public static Service bindByAction(Application app, String action, String toPackage) throws Exception {
        Intent declared = new Intent(action).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(declared, 0).serviceInfo.name;
        Service service = ServiceController.of(Class.forName(name).asSubclass(Service.class).getDeclaredConstructor()
                .newInstance(), declared).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(toPackage),
                new ComponentName(app.getPackageName(), name), service.onBind(declared));
        // the system holds a bound service (its handler keeps only a weak reference to it)
        BOUND_BY_ACTION.add(service);
        return service;
    }

    private static final List<Service> BOUND_BY_ACTION = new ArrayList<>();

    /**
     * The system hands a broadcast to the manifest's receivers that take it, as enabled now (Robolectric
     * registers a manifest receiver by its actions alone, so a typed broadcast, a WAP push, reaches none).
     */
    public static void deliverToReceivers(Application app, Intent intent) throws Exception {
        for (android.content.pm.ResolveInfo found : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Class.forName(found.activityInfo.name).asSubclass(android.content.BroadcastReceiver.class)
                    .getDeclaredConstructor().newInstance().onReceive(app, intent);
        }
    }

    /**
     * The phone's own providers the app reads, which Robolectric lacks (stubs/torsavio): contacts, SMS, MMS,
     * the MMS-SMS threads (the thread ids Telephony.Threads asks for) and the call log, each a new one under its
     * authority, as {@link #mediaStore()} installs the media store. A test reaches one through the app's
     * content resolver, or as {@code ShadowContentResolver.getProvider(uri)}.
     */
    public static void phoneProviders() {
        Robolectric.setupContentProvider(torsavio.ContactsProviderStandIn.class, torsavio.ContactsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(torsavio.SmsProviderStandIn.class, torsavio.SmsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(torsavio.MmsProviderStandIn.class, torsavio.MmsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(torsavio.MmsSmsThreadsStandIn.class, torsavio.MmsSmsThreadsStandIn.AUTHORITY);
        Robolectric.setupContentProvider(torsavio.CallLogProviderStandIn.class, torsavio.CallLogProviderStandIn.AUTHORITY);
    }

    /** The bound services come up in the app as the system brings up a service that is bound. */
    public static void createServices(Application app, List<Service> services) {
        for (Service service : services) {
            Intent intent = new Intent(app, service.getClass());
            if (app.getPackageManager().resolveService(intent, 0) == null) {
                throw new IllegalStateException(service.getClass().getName() + " is not in the manifest");
            }
            ServiceController.of(service, intent).create();
        }
    }

    /**
     * Before SyncDrive starts: the app's own permissions (those its manifest defines and uses), which the
     * system grants at install. The manifest is the one the build hands Robolectric.
     */
    public static void grantOwnPermissions() throws Exception {
        Properties config = new Properties();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest")));
        Set<String> used = new HashSet<>();
        NodeList uses = manifest.getElementsByTagName("uses-permission");
        for (int i = 0; i < uses.getLength(); i++) {
            used.add(((Element) uses.item(i)).getAttribute("android:name"));
        }
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Method grant = ShadowInstrumentation.class.getDeclaredMethod("grantPermissions", String[].class);
        grant.setAccessible(true);
        NodeList own = manifest.getElementsByTagName("permission");
        for (int i = 0; i < own.getLength(); i++) {
            String name = ((Element) own.item(i)).getAttribute("android:name");
            if (used.contains(name)) {
                grant.invoke(instrumentation, (Object) new String[] {name});
            }
        }
    }

    /** The package's signing certificate, which the system records at install (Robolectric records none). */
    public static final byte[] CERTIFICATE = {0x30, 0x03, 0x02, 0x01, 0x07};

    /**
     * The package as the system installs and starts it: signed with its certificate, as the app's own
     * senders and receivers read it; and the platform's compatibility changes set for the manifest's
     * targetSdkVersion (the framework's own *_compat_config.xml beside its classes): a change enabled
     * since a higher target, or disabled by default, is off. Robolectric leaves every change on.
     */
    public static void installed(Application app) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(CERTIFICATE)};
        int target = app.getApplicationInfo().targetSdkVersion;
        URL known = Host.class.getClassLoader().getResource("android/app/SharedPreferencesImpl_compat_config.xml");
        List<Long> off = new ArrayList<>();
        JarFile framework = ((JarURLConnection) known.openConnection()).getJarFile();
        for (JarEntry entry : Collections.list(framework.entries())) {
            NodeList changes = !entry.getName().endsWith("_compat_config.xml") ? null : DocumentBuilderFactory
                    .newInstance().newDocumentBuilder().parse(framework.getInputStream(entry))
                    .getElementsByTagName("compat-change");
            for (int i = 0; changes != null && i < changes.getLength(); i++) {
                Element change = (Element) changes.item(i);
                String since = change.getAttribute("enableSinceTargetSdk");
                String after = change.getAttribute("enableAfterTargetSdk");
                boolean on = "true".equals(change.getAttribute("loggingOnly"))
                        || !"true".equals(change.getAttribute("disabled"))
                        && (since.isEmpty() || target >= Integer.parseInt(since))
                        && (after.isEmpty() || target > Integer.parseInt(after));
                if (!on) {
                    off.add(Long.parseLong(change.getAttribute("id")));
                }
            }
        }
        AppCompatCallbacks.install(off.stream().mapToLong(Long::longValue).toArray(), new long[0]);
    }

    /**
     * The device's media store (stubs/media/MediaStoreStandIn), which Robolectric lacks: a new one under the
     * authority "media", for either program.
     */
    public static MediaStoreStandIn mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
    }

    /** The device's storage: 16 GB on the phone and on its external storage, 8 GB of it free. */
    public static void storage(Application app) {
        int blocks = (int) (16L * 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        for (File root : new File[] {new File("/"), app.getDataDir(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(root, blocks, blocks / 2, blocks / 2);
        }
    }

    /**
     * The device's log and its {@code logcat}: what the app logs (Robolectric's log) is the device log of this
     * process, and a {@code logcat} program in {@code host-bin} (the tests' folder, on the test JVM's PATH in
     * pom.xml) prints it and follows it while the process that runs it lives, as a device's does.
     */
    public static void logcat() throws Exception {
        File bin = new File("host-bin").getAbsoluteFile();
        bin.mkdirs();
        File program = new File(bin, "logcat");
        Files.write(program.toPath(), ("#!/bin/sh\n# the device's logcat: this process's log (Host.logcat)\n"
                + "exec tail -n +1 -f --pid=$PPID \"" + bin + "/device-$PPID.log\"\n").getBytes(StandardCharsets.UTF_8));
        program.setExecutable(true);
        File log = new File(bin, "device-" + ProcessHandle.current().pid() + ".log");
        ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
    }

    /** Puts the device on the network: its connectivity, its Wi-Fi and its SIM's number. */
    public static void network(Application app, Network network) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // the carrier's sign-in client hands its SSO token on mobile data only (the engine's emulated token)
        if (network == Network.MOBILE) {
            System.setProperty("f1.emulate.sso_token", "sso-" + MDN);
        } else {
            System.clearProperty("f1.emulate.sso_token");
        }
        // the phone's SIM, on whatever network
        shadowOf(telephony).setLine1Number(MDN);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        NetworkInfo active = null;
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = type == (network == Network.WIFI ? ConnectivityManager.TYPE_WIFI
                    : network == Network.MOBILE ? ConnectivityManager.TYPE_MOBILE : -1);
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
            shadowOf(connectivity).setNetworkInfo(type, info);
            active = up ? info : active;
        }
        shadowOf(connectivity).setActiveNetworkInfo(active);
        wifi.setWifiEnabled(network == Network.WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (network == Network.WIFI) {
            shadowOf(info).setSSID("home");
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * The device's web view, which Robolectric leaves blank: the page the app asked for is fetched from
     * its server and shown to the app's client; the user fills the page's form with the account and a
     * password and sends it; the page reached is shown, and when the client asks for its source through
     * its JavaScript interface, the interface gets the page's document.
     */
    public static void browse(WebView view, String account) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) {
            return;
        }
        client.onPageStarted(view, url, null);
        String page = fetch(url, shadowOf(view).getLastAdditionalHttpHeaders(), null);
        client.onPageFinished(view, url);
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        if (!form.find()) {
            return;
        }
        StringBuilder fields = new StringBuilder();
        Matcher input = Pattern.compile("<input[^>]*name=\"([^\"]*)\"").matcher(page);
        while (input.find()) {
            String value = input.group(0).contains("password") ? "secret" : account;
            fields.append(fields.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        String next = new URL(new URL(url), form.group(1)).toString();
        client.onPageStarted(view, next, null);
        String document = fetch(next, null, fields.toString());
        client.onPageFinished(view, next);
        String script = shadowOf(view).getLastLoadedUrl();
        Matcher call = Pattern.compile("^javascript:(\\w+)\\.(\\w+)\\(").matcher(script);
        if (call.find()) {
            Object target = shadowOf(view).getJavascriptInterface(call.group(1));
            target.getClass().getMethod(call.group(2), String.class).invoke(target, document);
        }
    }

    private static String fetch(String url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
