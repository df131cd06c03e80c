package com.altarel.IMP.imagemanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Asynchronously dispatches {@link com.altarel.IMP.imagemanager.ImageRequest} tasks.
 */
final class RequestDispatcherThread extends HandlerThread implements Handler.Callback
{
    private Handler handler;

    /*===================================================== Object ======================================================*/

    public RequestDispatcherThread()
    {
        super("IRC");
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Thread-safe as long as the thread has started.
     *
     * @param request the request to add to the dispatcher queue, ignored if <b>null</b>
     */
    public final void enqueue(ImageRequest request)
    {
        if (request != null)
        {
            // The request travels as obj, and handleMessage casts it back to ImageRequest.
            handler.sendMessage(handler.obtainMessage(0, request));
        }
    }

    /**
     * Thread-safe as long as the thread has started.
     */
    public final void requestQuit()
    {
        // Quitting discards any messages still pending in the looper.
        handler.sendMessage(handler.obtainMessage(1));
    }

    /*================================================== Subclass stuff =================================================*/

    @Override
    protected final void onLooperPrepared()
    {
        // This runs on this thread once its looper exists. Until then handler is null and enqueue
        // and requestQuit cannot be used.
        handler = new Handler(getLooper(), this);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        boolean result = true;

        switch (msg.what)
        {
            default:
                // Returning false lets the Handler fall back to its own handleMessage for unknown
                // codes.
                result = false;
                break;

            // Every request submitted through the dispatcher is cancelled on this thread.
            case 0:
                ((ImageRequest) msg.obj).cancel();
                break;

            case 1:
                quit();
                break;
        }

        return result;
    }

}
