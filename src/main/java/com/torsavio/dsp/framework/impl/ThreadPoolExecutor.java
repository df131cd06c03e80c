/*
 * Runs queued tasks on a fixed-size array of Worker threads that are created only when needed.
 * execute wraps the task with its listener and lock name, adds it to the queue and calls dispatch,
 * which fills the first empty slot or wakes the first idle worker. Tasks that share a lock name
 * never run at the same time. Each worker reports back through workerReleased after a task and is
 * then offered the next one, and start must run before execute because it creates the queue, the
 * slots and the log.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.minonia.android.util.Log;

import java.util.Vector;

/**
 * Implementation of the {@link ExecutorService} service.
 */
public class ThreadPoolExecutor implements BundleActivator, ExecutorService
{
    protected Log log;
    /**
     * Slots are filled in order from index 0, which assignTask relies on when it stops at the
     * first null.
     */
    private Worker[] workers;
    private Vector tasks;
    private BundleContext context;

    @Override
    public final void execute(Runnable target, ExecutorListener listener, String sync)
    {
        TaskWrapper taskWrapper = new TaskWrapper();
        taskWrapper.setTarget(target);
        taskWrapper.setListener(listener);
        taskWrapper.setLockName(sync);

        // Queued before dispatch so it stays waiting when no worker is free and is picked up later
        // by workerReleased.
        tasks.addElement(taskWrapper);

        log.verboseFormat("nab.ThreadPoolExecutor", "ThreadPoolExecutor: queueing TaskWrapper for execution: " + taskWrapper);

        dispatch();
    }

    /**
     * Attempts to claim an idle worker and assign a task to it.
     */
    private void dispatch()
    {
        // Holding the workers monitor stops two dispatch calls from creating a worker in the same
        // empty slot.
        synchronized (workers)
        {
            for (int i = 0; i < workers.length; ++i)
            {
                Worker w = workers[i];

                // The thread is started before the task is handed over; assign still succeeds
                // because a new worker's state is 0, and run checks the task before it waits, so
                // no wake-up is lost.
                if (w == null)
                {
                    w = new Worker();
                    w.setPool(this);
                    w.start();
                    workers[i] = w;
                    assignTask(w);
                    break;
                }

                // If no slot is empty or idle, the task waits in the queue until a worker calls
                // workerReleased.
                if (w.isIdle())
                {
                    assignTask(w);
                    break;
                }
            }
        }
    }

    /**
     * Hands the first queued task whose lock is not held by a busy worker to the given worker.
     * 
     * @param w worker instance
     */
    private void assignTask(Worker w)
    {
        synchronized (tasks)
        {
            if (tasks.isEmpty())
            {
                return;
            }

            int index = -1;
            Object taskWrapper = null;

            // The first task whose lock is free is chosen and blocked ones are skipped, so with
            // queue [A with lock "x", B without a lock] while "x" is running, B is assigned and A
            // waits.
            for (int i = 0; i < tasks.size(); ++i)
            {
                Object task = tasks.elementAt(i);

                if (task instanceof TaskWrapper)
                {
                    String lockName = ((TaskWrapper) task).getLockName();

                    boolean locked = false;

                    if (lockName != null)
                    {
                        Worker[] workers = this.workers;

                        for (Worker iterWorker : workers)
                        {
                            if (iterWorker == null)
                            {
                                // Because slots are filled in order, a null slot means no later
                                // workers exist.
                                break;
                            }

                            if (!iterWorker.isIdle())
                            {
                                Object usedTask = iterWorker.getTask();

                                if (usedTask instanceof TaskWrapper)
                                {
                                    if (lockName.equals(((TaskWrapper) usedTask).getLockName()))
                                    {
                                        locked = true;
                                    }
                                }
                            }
                        }
                    }

                    if (!locked)
                    {
                        index = i;
                        taskWrapper = task;
                        break;
                    }
                }
            }

            // assign fails when the worker already has a task, and then the chosen task stays
            // queued.
            if (taskWrapper != null && (w.assign(taskWrapper)))
            {
                tasks.removeElementAt(index);
            }
        }
    }

    /**
     * Called by a worker to notify that it's free.
     * 
     * @param w worker instance
     */
    protected final void workerReleased(Worker w)
    {
        log.verboseFormat("nab.ThreadPoolExecutor", "ThreadPoolExecutor: worker released: " + w);

        // The freed worker itself is offered the next unblocked task.
        assignTask(w);
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        this.context = context;
        log = (Log) this.context.getService(Log.class.getName());

        ServiceReference ref = context.getServiceReferenceByPid(PID);
        Integer configured;
        int numthreads;

        // The "numthreads" attribute of the PID-configured service must be an Integer and defaults
        // to 10; with 0 there are no workers, so tasks only queue.
        if (ref != null && (configured = (Integer) ref.getAttribute("numthreads")) != null)
        {
            numthreads = configured;
        }
        else
        {
            numthreads = 10;
        }

        tasks = new Vector();
        // All slots start empty; threads are created on demand in dispatch.
        this.workers = new Worker[numthreads];
    }
}
