/*
 * Dagger binding that fills the eleven @Inject fields of PhotosAndVideosDeeplinkingActivity and
 * then hands the same object to BaseActivity's members binding so the superclass fields are filled
 * too. The linker calls attach to turn every dependency key into a binding. getDependencies lists
 * all of them as members-injection dependencies so the graph knows them. injectMembers reads one
 * value from each binding, and get constructs the activity with its no-argument constructor and
 * injects it. A call to any of these before attach finds null bindings.
 */
package com.bridato.syncdrive.android.ui.deeplinking;

import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PhotosAndVideosDeeplinkingActivity$$InjectAdapter extends Binding<PhotosAndVideosDeeplinkingActivity> implements MembersInjector<PhotosAndVideosDeeplinkingActivity>, Provider<PhotosAndVideosDeeplinkingActivity> {
    /**
     * One binding per injected field of the activity; each stays null until attach assigns it.
     */
    private Binding<StoryToDescriptionItemConverter> storyConverterBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<BundleFactory> bundleFactoryBinding;
    private Binding<HeroImageLoader> heroImageLoaderBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<DescriptionFilesVisitorFactory> descriptionFilesVisitorFactoryBinding;
    private Binding<IntentBuilder> intentBuilderBinding;
    private Binding<FilesFactory> filesFactoryBinding;
    private Binding<BaseActivityUtils> baseActivityUtilsBinding;
    private Binding<IntentActivityManager> intentActivityManagerBinding;
    private Binding<LocalCacheValidatorFactory> localCacheValidatorFactoryBinding;
    /**
     * Unlike the bindings above, this one stands for the field injection of BaseActivity, not for
     * an instance of BaseActivity.
     */
    private Binding<BaseActivity> baseActivityBinding;


    public PhotosAndVideosDeeplinkingActivity$$InjectAdapter() {
        // The provide key is the class name and the members key adds the members/ prefix; false
        // means no singleton, so every get returns a new activity.
        super("com.bridato.syncdrive.android.ui.deeplinking.PhotosAndVideosDeeplinkingActivity", "members/com.bridato.syncdrive.android.ui.deeplinking.PhotosAndVideosDeeplinkingActivity", false, PhotosAndVideosDeeplinkingActivity.class);
    }


    /**
     * Every key is a fully qualified type name, the activity class is passed as the class that
     * requires it, and this adapter's class loader is used to load the named types.
     */
    public void attach(Linker linker) {
        storyConverterBinding = (Binding<StoryToDescriptionItemConverter>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        heroImageLoaderBinding = (Binding<HeroImageLoader>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.HeroImageLoader", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        descriptionFilesVisitorFactoryBinding = (Binding<DescriptionFilesVisitorFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        intentBuilderBinding = (Binding<IntentBuilder>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        filesFactoryBinding = (Binding<FilesFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.views.FilesFactory", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        intentActivityManagerBinding = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        localCacheValidatorFactoryBinding = (Binding<LocalCacheValidatorFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader());
        // The members/ key asks only for field injection of the superclass, never for a new
        // BaseActivity object; this is the only request here made in the five-argument form with
        // extra false and true flags.
        baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", PhotosAndVideosDeeplinkingActivity.class, getClass().getClassLoader(), false, true);
    }


    /**
     * getBindings stays empty because construction needs no dependencies; all twelve bindings,
     * including the superclass one, go in the members set.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(storyConverterBinding);
        injectMembersBindings.add(dialogFactoryBinding);
        injectMembersBindings.add(bundleFactoryBinding);
        injectMembersBindings.add(heroImageLoaderBinding);
        injectMembersBindings.add(intentFactoryBinding);
        injectMembersBindings.add(descriptionFilesVisitorFactoryBinding);
        injectMembersBindings.add(intentBuilderBinding);
        injectMembersBindings.add(filesFactoryBinding);
        injectMembersBindings.add(baseActivityUtilsBinding);
        injectMembersBindings.add(intentActivityManagerBinding);
        injectMembersBindings.add(localCacheValidatorFactoryBinding);
        injectMembersBindings.add(baseActivityBinding);
    }


    /**
     * Fields are assigned in the same order the bindings were requested in attach, and each get is
     * delegated to that dependency's binding, so sharing of instances is decided there.
     */
    public void injectMembers(PhotosAndVideosDeeplinkingActivity object) {
        object.storyToDescItemCnvrtr = storyConverterBinding.get();
        object.mDialogFtry = dialogFactoryBinding.get();
        object.mBundleFctry = bundleFactoryBinding.get();
        object.heroImageLoader = heroImageLoaderBinding.get();
        object.mIntentFactory = intentFactoryBinding.get();
        object.mDescriptionFilesVisitorFactory = descriptionFilesVisitorFactoryBinding.get();
        object.mIntentBuilder = intentBuilderBinding.get();
        object.mFilesFactory = filesFactoryBinding.get();
        object.mBaseActivityUtils = baseActivityUtilsBinding.get();
        object.mIntentActivityManager = intentActivityManagerBinding.get();
        object.mLocalCacheValidatorFactory = localCacheValidatorFactoryBinding.get();
        // Superclass fields are injected last and on the same object, so once this returns both
        // this activity's and BaseActivity's injected fields are set.
        baseActivityBinding.injectMembers(object);
    }


    /**
     * Each call makes a new activity and injects it fully; no state is kept between calls.
     */
    public PhotosAndVideosDeeplinkingActivity get() {
        PhotosAndVideosDeeplinkingActivity result = new PhotosAndVideosDeeplinkingActivity();
        injectMembers(result);
        return result;
    }

}
