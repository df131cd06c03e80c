/*
 * Builds and fills SyncReceiver instances through Dagger's binding model. attach asks the linker
 * for bindings of Log and IntentFactory and for the members binding of InjectedBroadcastReceiver.
 * getDependencies reports those bindings to the graph, and get or injectMembers then copies their
 * values into the receiver. attach must run first, because the binding fields stay null until it
 * does.
 */
package com.bridato.syncdrive.android.ui.receiver;

import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SyncReceiver$$InjectAdapter extends Binding<SyncReceiver> implements Provider<SyncReceiver>, MembersInjector<SyncReceiver> {
    private Binding<Log> logBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<InjectedBroadcastReceiver> receiverBinding;

    public SyncReceiver$$InjectAdapter() {
        // The first key is the provides key and the second the members-injection key, and false
        // marks the binding as not a singleton.
        super("com.bridato.syncdrive.android.ui.receiver.SyncReceiver", "members/com.bridato.syncdrive.android.ui.receiver.SyncReceiver", false, SyncReceiver.class);
    }

    @Override
    public void attach(Linker linker) {
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncReceiver.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", SyncReceiver.class, getClass().getClassLoader());
        // The members/ key asks for the superclass's field injection rather than for a way to
        // construct it.
        receiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", SyncReceiver.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        // Only the second set is filled, so all three bindings count as member-injection
        // dependencies and none as constructor dependencies.
        set2.add(logBinding);
        set2.add(intentFactoryBinding);
        set2.add(receiverBinding);
    }

    @Override
    public SyncReceiver get() {
        SyncReceiver result = new SyncReceiver();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SyncReceiver object) {
        object.mLog = logBinding.get();
        object.mIntentFactory = intentFactoryBinding.get();
        // The superclass's injected fields are filled after this class's own two fields.
        receiverBinding.injectMembers(object);
    }
}
