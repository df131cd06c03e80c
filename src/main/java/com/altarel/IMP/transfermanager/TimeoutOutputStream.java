/*
 * An OutputStream wrapper that forwards writes to the wrapped stream while a Watchdog tracks
 * stalls. Each write resets the watchdog, close stops it, and a timeout is passed on to the
 * listener.
 */
package com.altarel.IMP.transfermanager;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public class TimeoutOutputStream extends OutputStream implements Watchdog.TimeoutCallback
{
    public interface TimeoutListener
    {
        void onTimeout();
    }

    public TimeoutOutputStream(OutputStream stream, int timeout, TimeoutListener listener)
    {
        out = stream;
        this.listener = listener;
        // The watchdog starts at construction, so time before the first write counts too.
        timer = Watchdog.start(timeout, this);
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int length) throws IndexOutOfBoundsException, IOException
    {
        out.write(buffer, offset, length);
        // The reset happens only after the wrapped write returns, so a write blocked inside
        // out.write lets the watchdog fire.
        timer.reset();
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        out.write(oneByte);
        timer.reset();
    }

    @Override
    public void close() throws IOException
    {
        // Stops the watchdog before closing, so a slow close cannot trigger a timeout.
        timer.stop();
        out.close();
    }

    @Override
    public void onTimeout()
    {
        if (listener != null) listener.onTimeout();
    }

    private OutputStream out;
    private Watchdog timer;
    private TimeoutListener listener;
}
