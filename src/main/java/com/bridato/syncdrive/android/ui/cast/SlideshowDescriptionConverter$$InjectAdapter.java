/*
 * Builds SlideshowDescriptionConverter instances for Dagger's runtime graph. attach resolves the
 * eight collaborator bindings by fully qualified key, and getDependencies reports them so the
 * graph can be linked and checked. get calls the constructor with each binding's current instance.
 * Dagger must call attach before get, since every field stays null until then.
 */
package com.bridato.syncdrive.android.ui.cast;

import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultCache;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link SlideshowDescriptionConverter}.
 */
public final class SlideshowDescriptionConverter$$InjectAdapter extends Binding<SlideshowDescriptionConverter> implements Provider<SlideshowDescriptionConverter> {

    /**
     * One binding per constructor parameter, declared in the same order as the constructor's
     * arguments.
     */
    private Binding<QueryLogicHelper> queryHelper;
    private Binding<DownloadHelper> downloadHelper;
    private Binding<VaultCache> vaultCache;
    private Binding<RemoteDescriptionFactory> descriptionFactory;
    private Binding<Log> log;
    private Binding<ThreadUtils> threadUtils;
    private Binding<FileControllerImpl> fileController;
    private Binding<StoryToDescriptionItemConverter> storyConverter;

    public SlideshowDescriptionConverter$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter", "members/com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter", true, SlideshowDescriptionConverter.class);
    }

    @Override
    public final void attach(Linker linker) {
        // These string keys must stay in step with the imported types; a renamed or moved class
        // needs its key changed here as well, since the compiler does not check the strings.
        queryHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        downloadHelper = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        vaultCache = (Binding<VaultCache>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultCache", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        descriptionFactory = (Binding<RemoteDescriptionFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.minonia.mockable.java.lang.ThreadUtils", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        fileController = (Binding<FileControllerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileControllerImpl", SlideshowDescriptionConverter.class, getClass().getClassLoader());
        storyConverter = (Binding<StoryToDescriptionItemConverter>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", SlideshowDescriptionConverter.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency is a constructor dependency, so injectMembersBindings is left empty.
        getBindings.add(queryHelper);
        getBindings.add(downloadHelper);
        getBindings.add(vaultCache);
        getBindings.add(descriptionFactory);
        getBindings.add(log);
        getBindings.add(threadUtils);
        getBindings.add(fileController);
        getBindings.add(storyConverter);
    }

    @Override
    public final SlideshowDescriptionConverter get() {
        // Argument order must follow the constructor exactly: query helper, download helper, vault
        // cache, description factory, log, thread utils, file controller, story converter.
        return new SlideshowDescriptionConverter(queryHelper.get(), downloadHelper.get(), vaultCache.get(), descriptionFactory.get(), log.get(), threadUtils.get(), fileController.get(), storyConverter.get());
    }

}
