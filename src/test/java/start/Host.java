package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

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

    /** The phone number of the SIM on mobile data. */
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
        List<Service> services = new ArrayList<>();
        for (String name : BOUND_SERVICES) {
            Service service = Class.forName(name).asSubclass(Service.class).getDeclaredConstructor().newInstance();
            ComponentName component = new ComponentName(PACKAGE, name);
            register.invoke(instrumentation, new Intent().setComponent(component), component, service.onBind(null));
            services.add(service);
        }
        return services;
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

    /** Puts the device on the network: its connectivity, its Wi-Fi and its SIM's number. */
    public static void network(Application app, Network network) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(network == Network.MOBILE ? MDN : null);
        shadowOf(telephony).setSimState(network == Network.MOBILE ? TelephonyManager.SIM_STATE_READY
                : TelephonyManager.SIM_STATE_ABSENT);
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
}
