/*
 * Supplies ItemsBackupScreenActivity instances and fills their injected fields for the dependency
 * graph. attach looks up one binding per injected dependency plus the field injector of
 * BaseActivity, getDependencies reports them all to the graph, and injectMembers reads a value
 * from each binding into the activity's fields. attach has to run before get or injectMembers,
 * since both read the binding fields it sets and those stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link ItemsBackupScreenActivity} and injects its fields.
 */
public final class ItemsBackupScreenActivity$$InjectAdapter
    extends Binding<ItemsBackupScreenActivity> implements MembersInjector<ItemsBackupScreenActivity>, Provider<ItemsBackupScreenActivity> {
  /**
   * Each field holds the binding looked up in attach for one injected field of the activity; the
   * last one injects BaseActivity's own fields rather than supplying a value.
   */
  private Binding<MessageManager> messageManagerBinding;
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<MMCountHandler> mmCountHandlerBinding;
  private Binding<Converter> converterBinding;
  private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
  private Binding<LooperUtils> looperUtilsBinding;
  private Binding<BaseActivity> baseActivityBinding;

  /**
   * Passes the key for providing instances, the "members/" key for injecting fields, false for not
   * a singleton, and the class that needs the binding.
   */
  public ItemsBackupScreenActivity$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.activities.ItemsBackupScreenActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.ItemsBackupScreenActivity", false, ItemsBackupScreenActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup is keyed by the fully qualified type name, with ItemsBackupScreenActivity given
    // as the class that requires it.
    messageManagerBinding = (Binding<MessageManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", ItemsBackupScreenActivity.class, getClass().getClassLoader());
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ItemsBackupScreenActivity.class, getClass().getClassLoader());
    mmCountHandlerBinding = (Binding<MMCountHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler", ItemsBackupScreenActivity.class, getClass().getClassLoader());
    converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", ItemsBackupScreenActivity.class, getClass().getClassLoader());
    syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", ItemsBackupScreenActivity.class, getClass().getClassLoader());
    looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", ItemsBackupScreenActivity.class, getClass().getClassLoader());
    // The "members/" prefix asks for BaseActivity's field injector instead of an instance, and the
    // two extra arguments pass false and true as the mustHaveInjections and library flags.
    baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", ItemsBackupScreenActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * All seven bindings go into the members-injection set and none into the get set, because get
   * builds the activity with its no-argument constructor and needs these bindings only for
   * injectMembers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(messageManagerBinding);
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(mmCountHandlerBinding);
    injectMembersBindings.add(converterBinding);
    injectMembersBindings.add(syncAllNowMenuHelperBinding);
    injectMembersBindings.add(looperUtilsBinding);
    injectMembersBindings.add(baseActivityBinding);
  }

  @Override
  public ItemsBackupScreenActivity get() {
    // The constructor takes no dependencies, so construction is followed at once by field
    // injection before the instance is returned.
    ItemsBackupScreenActivity result = new ItemsBackupScreenActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ItemsBackupScreenActivity object) {
    // The activity fields are package-private, which lets this class in the same package assign
    // them directly; each get() returns whatever its binding provides for that type.
    object.mMessageManager = messageManagerBinding.get();
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mMMCountHandler = mmCountHandlerBinding.get();
    object.mConvert = converterBinding.get();
    object.mSyncAllNowMenuHelper = syncAllNowMenuHelperBinding.get();
    object.mLooperUtils = looperUtilsBinding.get();
    // Delegating last fills the fields declared in BaseActivity, so the instance is fully injected
    // when this returns.
    baseActivityBinding.injectMembers(object);
  }

}
