/*
 * Registers and unregisters a remote control client with AudioManager through reflection, so this
 * class still loads where those AudioManager methods or the client class are absent. A static
 * initializer looks up both methods once, using the client class that RemoteControlHolder
 * supplies. isSupported becomes true only if both lookups succeed. While it stays false,
 * registerClient and unregisterClient do nothing.
 */
package com.altarel.IMP.chromecast.remote;

import android.media.AudioManager;

import com.altarel.util.TagLogger;

import java.lang.reflect.Method;

public class RemoteControlRegistry
{
    private static Method registerMethod = null;
    private static Method unregisterMethod = null;

    private static boolean isSupported = false;

    static
    {
        try
        {
            Class<?> clientClass = RemoteControlHolder.getClientClass(RemoteControlRegistry.class.getClassLoader());

            registerMethod =
                    AudioManager.class.getMethod(
                            "registerRemoteControlClient",
                            clientClass);

            unregisterMethod =
                    AudioManager.class.getMethod(
                            "unregisterRemoteControlClient",
                            clientClass);

            // Set last, so a platform with only one of the two methods leaves both calls disabled.
            isSupported = true;
        }
        catch (ClassNotFoundException e)
        {
            // not available; isSupported stays false
        }
        catch (NoSuchMethodException e)
        {
            // not available; isSupported stays false
        }
        catch (IllegalArgumentException e)
        {
            // not available; isSupported stays false
        }
        catch (SecurityException e)
        {
            // not available; isSupported stays false
        }
    }

    public static void registerClient(AudioManager audioManager, RemoteControlHolder remoteControlHolder)
    {
        if (isSupported)
        {
            try
            {
                // Any error raised by the call is logged and swallowed, including an exception
                // thrown inside AudioManager, which reflection wraps; callers never see a failure.
                registerMethod.invoke(audioManager, remoteControlHolder.getClient());
            }
            catch (Exception e)
            {
                TagLogger
                        .error("RP-ChromeCast", e.getMessage(), e);
            }
        }
    }

    public static void unregisterClient(AudioManager audioManager, RemoteControlHolder remoteControlHolder)
    {
        if (isSupported)
        {
            try
            {
                unregisterMethod.invoke(audioManager, remoteControlHolder.getClient());
            }
            catch (Exception e)
            {
                TagLogger
                        .error("RP-ChromeCast", e.getMessage(), e);
            }
        }
    }
}
