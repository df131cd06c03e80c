/*
 * Keeps one reference-counted, process-wide registry of devices and of the holders that discover
 * them. The constructor builds a fixed list of holders, each wrapping one device or watching local
 * storage, and registers the manager as their listener; setActive attaches or detaches them all.
 * Holders report devices through onDeviceEvent and onDeviceRemoved, which swap in updated copies
 * of the device list and name map under the manager's lock. New devices are announced through
 * NotificationCenter. Lookups scan the current list by type bits, state, name, path or URL, and
 * the last release shuts everything down.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.util.Pair;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.FeaturedTracksDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.device.local.LocalDeviceMonitor;
import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DeviceManager implements DeviceHolder.DeviceListener {
    /**
     * Set by the first init and cleared by the release that brings refCount back to zero; before
     * init runs, getInstance returns null.
     */
    private static DeviceManager instance = null;
    /**
     * Counts init calls not yet matched by release; it is read and written only under the class
     * lock.
     */
    private static volatile int refCount = 0;
    
    private final Context context;
    /**
     * Together with active, gates onDeviceEvent; shutdown sets it to false.
     */
    private boolean enabled;
    private boolean active;
    /**
     * Holders in construction order, which is also the order in which setActive attaches and
     * detaches them.
     */
    private ArrayList<DeviceHolder> discoverers;
    /**
     * Devices in arrival order, so every first-match lookup prefers earlier discoveries.
     */
    private ArrayList<Device> devices;
    /**
     * The same devices keyed by getIdentifier, kept in step with devices and used to refuse
     * duplicate names.
     */
    private HashMap<String, Device> devicesByName;
    
    public static void init(Context context) {
        init(context, false);
    }
    
    /**
     * Only the first call builds the instance, from the application context; later calls only
     * raise the count, and their context and dontAutoconnect are ignored. Example: init, init,
     * release leaves refCount at 1 and the instance alive.
     */
    public static synchronized void init(Context context, boolean dontAutoconnect) {
        if (refCount == 0) {
            instance = new DeviceManager(context.getApplicationContext(), dontAutoconnect);
        }
        
        refCount++;
    }
    
    public static DeviceManager getInstance() {
        return instance;
    }
    
    /**
     * The count is clamped at zero, so a release without a matching init has nothing to shut down.
     * Shutdown runs after the class lock is dropped, and any exception it throws is swallowed.
     */
    public static void release() {
        DeviceManager toShutdown = null;
        
        synchronized (DeviceManager.class) {
            refCount--;
            
            if (refCount <= 0) {
                toShutdown = (instance != null) ? instance : null;
                
                refCount = 0;
                instance = null;
            }
        }
        
        if (toShutdown != null) {
            try {
                toShutdown.shutdown();
            }
            catch (Exception e) {
            }
        }
    }
    
    private DeviceManager(Context context, boolean dontAutoconnect) {
        this.context = context;
        this.discoverers = new ArrayList<DeviceHolder>();
        this.devices = new ArrayList<Device>();
        this.devicesByName = new HashMap<String, Device>();
        
        // Each device except local storage is wrapped in a DeviceEnabler, and the order of the
        // adds below fixes the attach order.
        AppSandboxDevice sandboxDevice = new AppSandboxDevice(this.context);
        DeviceEnabler sandboxDeviceEnabler = new DeviceEnabler(this.context, sandboxDevice);
        sandboxDeviceEnabler.setListener(this);
        this.discoverers.add(sandboxDeviceEnabler);
        
        AppTransientDevice transientDevice = new AppTransientDevice(this.context);
        DeviceEnabler transientDeviceEnabler = new DeviceEnabler(this.context, transientDevice);
        transientDeviceEnabler.setListener(this);
        this.discoverers.add(transientDeviceEnabler);
        
        LocalDeviceMonitor localDeviceMonitor = new LocalDeviceMonitor(this.context);
        localDeviceMonitor.setListener(this);
        this.discoverers.add(localDeviceMonitor);
        
        CloudDevice cloudDevice = new CloudDevice(this.context);
        // The cloud device never autoconnects; the devices after it autoconnect unless
        // dontAutoconnect is true.
        cloudDevice.setExtra(Boolean.valueOf(false), "dev.prop.autoconnect");       
        DeviceEnabler cloudDeviceEnabler = new DeviceEnabler(this.context, cloudDevice);
        cloudDeviceEnabler.setListener(this);
        this.discoverers.add(cloudDeviceEnabler);
        
        // Built on the cloud device instance created just above.
        FeaturedTracksDevice featuredTracksDevice = new FeaturedTracksDevice(this.context, cloudDevice);     
        featuredTracksDevice.setExtra(Boolean.valueOf(!dontAutoconnect), "dev.prop.autoconnect");
        DeviceEnabler featuredTracksDeviceEnabler = new DeviceEnabler(this.context, featuredTracksDevice);
        featuredTracksDeviceEnabler.setListener(this);
        this.discoverers.add(featuredTracksDeviceEnabler);
        
        AppConfig appConfig = ConfigManager2.getConfig();
        
        // The next two devices are added only when the app configuration allows them, so the
        // holder list differs between configurations.
        if(appConfig.isSupportedAccount())
        {
        	// Create the account device
        	VerizonDevice accountDevice = new VerizonDevice(this.context);
        	accountDevice.setExtra(Boolean.valueOf(!dontAutoconnect), "dev.prop.autoconnect");       
        	DeviceEnabler accountDeviceEnabler = new DeviceEnabler(this.context, accountDevice);
        	accountDeviceEnabler.setListener(this);
        	this.discoverers.add(accountDeviceEnabler);
        }
        
        if(appConfig.isStorageSupported())
        {
        	// Create device for Twitter
        	TwitterDevice twitterDevice = new TwitterDevice(this.context);
        	twitterDevice.setExtra(Boolean.valueOf(!dontAutoconnect), "dev.prop.autoconnect");       
        	DeviceEnabler twitterDeviceEnabler = new DeviceEnabler(this.context, twitterDevice);
        	twitterDeviceEnabler.setListener(this);
        	this.discoverers.add(twitterDeviceEnabler);
        }
        
        GenericRemoteDevice genericRemoteDevice = new GenericRemoteDevice(this.context);
        genericRemoteDevice.setExtra(Boolean.valueOf(!dontAutoconnect), "dev.prop.autoconnect");
        DeviceEnabler genericRemoteDeviceEnabler = new DeviceEnabler(this.context, genericRemoteDevice);
        genericRemoteDeviceEnabler.setListener(this);
        this.discoverers.add(genericRemoteDeviceEnabler);
    }
    
    /**
     * Returns the earliest-discovered device whose type shares at least one bit with flags; flags
     * of 0 always gives null.
     */
    public synchronized Device getFirstDeviceWithFlags(int flags) {
        for (Device device : this.devices) {
            if ((device.getType() & flags) != 0) {
                return device;
            }
        }
        
        return null;
    }
    
    /**
     * Same mask test as getFirstDeviceWithFlags, but every match goes into a new list the caller
     * may change freely.
     */
    public synchronized ArrayList<Device> getDevicesWithFlags(int flags) {
        ArrayList<Device> toReturn = new ArrayList<Device>(this.devices.size());
        
        for (Device device : this.devices) {
            if ((device.getType() & flags) != 0) {
                toReturn.add(device);
            }
        }
        
        return toReturn;
    }
    
    public synchronized Device getDeviceByName(String name) {
        return this.devicesByName.get(name);
    }
    
    /**
     * Adds the condition that getState() equals 3 to the mask test.
     */
    public synchronized ArrayList<Device> getConnectedDevices(int flags) {
        ArrayList<Device> connectedDevices = new ArrayList<Device>(this.devices.size());
        
        for (Device device : this.devices) {
            if (((device.getType() & flags) != 0) && (device.getState() == 3)) {
                connectedDevices.add(device);
            }
        }
        
        return connectedDevices;
    }
    
    /**
     * Like getConnectedDevices, but yields the identifiers, in the same order.
     */
    public synchronized ArrayList<String> getConnectedDeviceNames(int flags) {
        ArrayList<String> connectedDeueceNames = new ArrayList<String>(this.devices.size());
 
        for (Device device : this.devices) {
            if (((device.getType() & flags) != 0) && (device.getState() == 3)) {
            	connectedDeueceNames.add(device.getIdentifier());
            }
        }
        
        return connectedDeueceNames;
    }
    
    private ArrayList<Pair<String, Device>> getSortedFileDevices() {
        // 32771 is 0x8003, the mask getFileDeviceById also uses. getFileDeviceForPath calls this
        // with the manager's lock held, and getDevicesWithFlags takes that lock again, which
        // Java's reentrant monitors allow.
        List<Device> devices = getDevicesWithFlags(32771);
        ArrayList<Pair<String, Device>> foo = new ArrayList<Pair<String, Device>>();
        
        for (Device device : devices) {
            if (device instanceof LocalDevice) {
                File path = ((LocalDevice) device).getRoot();
                String canonicalPath;
                
                // If the root cannot be canonicalised, its absolute path is used instead, so the
                // device still takes part in matching.
                try { canonicalPath = path.getCanonicalPath(); } catch (Exception e) { canonicalPath = path.getAbsolutePath(); }
                
                foo.add(new Pair<String, Device>(canonicalPath, device));
            }
        }
        
        // Longest root paths first, so the most specific device matches first.
        Collections.sort(foo,
                new Comparator<Pair<String, Device>>() {
                    @Override
                    public int compare(Pair<String, Device> a, Pair<String, Device> b) {
                        // Both lengths are non-negative, so the difference cannot overflow.
                        return b.first.length() - a.first.length();
                    }});
        
        return foo;
    }
    
    public synchronized LocalDevice getFileDeviceForPath(String path) throws IOException {
        ArrayList<Pair<String, Device>> foo = getSortedFileDevices();
        // Throws IOException if the argument cannot be canonicalised. Example: with roots /storage
        // and /storage/sdcard, the path /storage/sdcard/music/a.mp3 starts with both, but
        // /storage/sdcard sorts first and is returned.
        String canonicalPath = new File(path).getCanonicalPath();
        
        for (Pair<String, Device> pair : foo) {
            if (canonicalPath.startsWith(pair.first)) {
                return (LocalDevice) pair.second;
            }
        }
        
        return null;
    }
    
    /**
     * Devices whose type shares a bit with 0x8003 are cast to LocalDevice and compared by volume
     * name; null if none match.
     */
    public synchronized LocalDevice getFileDeviceById(String id) {
        for (Device device : this.devices) {
            if ((device.getType() & 0x8003) != 0) {
                LocalDevice file = (LocalDevice) device;
                
                if (id.equals(file.getVolumeName())) {
                    return file;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Uses exact type equality rather than a mask, so a type with bit 1 plus other bits is not
     * returned.
     */
    public synchronized LocalDevice getRootFileDevice() {
        for (Device device : this.devices) {
            if (device.getType() == 1) {
                return (LocalDevice) device;
            }
        }
        
        return null;
    }
    
    /**
     * Exact equality here too, as in getDeviceOfKind32768 below.
     */
    public synchronized Device getDeviceOfKind16384() {
        for (Device device : this.devices) {
            if (device.getType() == 16384) {
                return device;
            }
        }
        
        return null;
    }   
    
    public synchronized Device getDeviceOfKind32768() {
        for (Device device : this.devices) {
            if (device.getType() == 32768) {
                return device;
            }
        }
        
        return null;
    }    
    
    /**
     * Returns the first device, in discovery order, whose isUrlSupported is true, or null.
     */
    public synchronized Device findDeviceForUrl(URL url) {
    	for(Device device : this.devices) {
    		 if(device.isUrlSupported(url)) {
    			 return device;
    		 }
    	 }
    	return null;
    }
    
    /**
     * Does nothing when the state is unchanged. The holders are copied under the lock and called
     * after it is released, so the monitor is not held while onAttach or onDetach runs.
     */
    public void setActive(boolean active) {
        ArrayList<DeviceHolder> toVisit = null;
        
        synchronized (this) {
            if (this.active != active) {
                this.active = active;
                toVisit = new ArrayList<DeviceHolder>(this.discoverers);
            }
        }
        
        if (toVisit != null) {
            for (DeviceHolder host : toVisit) {
                if (active) {
                    host.onAttach();
                }
                else {
                    host.onDetach();
                }
            }
        }
    }
    
    @Override
    public void onDeviceEvent(DeviceHolder holder, Device device) {
        synchronized (this) {
            // Events are dropped unless the manager is active or enabled.
            if ((!this.active) && (!this.enabled)) {
                return;
            }
            
            String name = device.getIdentifier();
            
            // A device whose identifier is already registered is ignored, so the first one under a
            // name wins and the repeat posts no notification.
            if (getDeviceByName(name) != null) {
                return;
            }
            
            // New copies are built and then assigned, so the previous list and map are never
            // changed in place.
            ArrayList<Device> newDevices = new ArrayList<Device>(this.devices);
            
            newDevices.add(device);
            
            HashMap<String, Device> newDevicesByName = new HashMap<String, Device>(this.devicesByName);
            
            newDevicesByName.put(name, device);
            
            this.devices = newDevices;
            this.devicesByName = newDevicesByName;
        }
        
        // Posted outside the lock, with the device under the key "device".
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        params.put("device", device);
        
        NotificationCenter.getInstance().postNotification("devman.didDiscoverDevice", params, this);
    }
    
    /**
     * Removes the device by identity from the list and by identifier from the map; a null device
     * is ignored and no notification is posted.
     */
    public void onDeviceRemoved(DeviceHolder holder, Device device) {
        if (device != null) {
            synchronized (this) {
                ArrayList<Device> newDevices = new ArrayList<Device>(this.devices.size());
                
                for (Device d : this.devices) {
                    if (d != device) {
                        newDevices.add(d);
                    }
                }
                
                this.devices = newDevices;
                
                HashMap<String, Device> newDevicesByName = new HashMap<String, Device>(this.devicesByName);
                
                newDevicesByName.remove(device.getIdentifier());
                
                this.devicesByName = newDevicesByName;
            }
        }
    }
    
    private void shutdown() {
        ArrayList<DeviceHolder> theDiscoverers;
        ArrayList<Device> theDevices;
        
        synchronized (this) {
            // Re-enters setActive under the same lock, which detaches every holder if the manager
            // was active.
            setActive(false);
            this.enabled = false;
            
            theDiscoverers = new ArrayList<DeviceHolder>(this.discoverers);
            theDevices = new ArrayList<Device>(this.devices);
            
            this.discoverers.clear();
            this.devices.clear();
        }
        
        // Each holder's listener is cleared before close so it stops calling back into this
        // manager, and a failure in one holder or device does not stop the others from closing.
        for (DeviceHolder host : theDiscoverers) {
            try { host.setListener(null); host.close(); } catch (Exception e) { }
        }
        
        for (Device device : theDevices) {
            try { device.close(); } catch (Exception e) { }
        }

        // Also drops the shared time keeper.
        DeviceTimeKeeper.release();
    }
}
