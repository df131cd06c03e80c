/*
 * Runs the three sync phases of the owning ClientCoreImpl in order. An exception from one phase
 * stops the later phases.
 */
package com.torsavio.syncml.sdk.core;

class SyncStepsCallback extends ClientCoreImpl.AsynchronousCallback
{
    final ClientCoreImpl owner;

    SyncStepsCallback(ClientCoreImpl clientCore)
    {
        super((byte) 0);
        owner = clientCore;
    }

    @Override
    public final void execute()
        throws Exception
    {
        owner.beginSync();
        owner.performSync();
        owner.finishSync();
    }
}
