package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.executor.ExecutorListener;

/**
 * A task queued on the thread pool: its target, its listener and the lock name that keeps tasks of
 * one queue from running side by side.
 */
class TaskWrapper
{
    private Runnable target;
    private ExecutorListener listener;
    private String lockName;
    private long startTime;

    final Runnable getTarget()
    {
        return target;
    }

    final void setTarget(Runnable target)
    {
        this.target = target;
    }

    final ExecutorListener getListener()
    {
        return listener;
    }

    final void setListener(ExecutorListener listener)
    {
        this.listener = listener;
    }

    final String getLockName()
    {
        return lockName;
    }

    final void setLockName(String lockName)
    {
        this.lockName = lockName;
    }

    final void markStarted()
    {
        startTime = System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        return "TaskWrapper[" + target + ", lock=" + lockName + (startTime != 0 ? ", started=" + startTime : "") + "]";
    }
}
