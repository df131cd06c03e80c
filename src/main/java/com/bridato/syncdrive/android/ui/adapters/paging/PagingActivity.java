package com.bridato.syncdrive.android.ui.adapters.paging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

/**
 * The host of a paged list (a screen, or a data fragment in one): the adapters, paging
 * mechanisms, visitors and file views reach it through this (written from those callers). What
 * a host does not take up keeps the plain behaviour below: the extras, collection name and content
 * type are the host activity's intent's, thumbnails fade in and are not swapped, and the loading
 * and data callbacks change nothing.
 */
public interface PagingActivity {

    /**
     * The activity that shows the list (the screen itself, or the fragment's activity).
     */
    Activity getActivity();

    /**
     * The query of the list under key (a list type or search token; null: the host's own).
     */
    QueryDto getQueryDto(String key);

    /**
     * The extras the host's activity was opened with, or null.
     */
    default Bundle getExtras() {
        final Activity activity = getActivity();
        final Intent intent = activity == null ? null : activity.getIntent();
        return intent == null ? null : intent.getExtras();
    }

    default String getCollectionName() {
        final Bundle extras = getExtras();
        return extras == null ? null : extras.getString("collection_name");
    }

    default String getContentType() {
        final Bundle extras = getExtras();
        return extras == null ? null : extras.getString("adapter_type");
    }

    /**
     * The title a share of the list is sent under (null: none of the host's own).
     */
    default String getPagingTitle() {
        return null;
    }

    /**
     * The name under which the list's thumbnails are cached (null: the request's own).
     */
    default String getFileName() {
        return null;
    }

    /**
     * Whether the host still shows the list.
     */
    default boolean isActive() {
        final Activity activity = getActivity();
        return activity != null && !activity.isFinishing();
    }

    default boolean isFadeInEnabled() {
        return true;
    }

    default boolean canSwapThumbnails() {
        return false;
    }

    default void showLoading(boolean show) {
    }

    default void hideLoading() {
    }

    default void onDataLoaded(boolean loaded) {
    }

    default void onDataSetChanged(boolean dispatched) {
    }

    /**
     * The list shows content (true) or its empty or loading state (false).
     */
    default void onContentChanged(boolean showContent) {
    }

    default void refresh() {
    }

    /**
     * Called before an item of the list is opened.
     */
    default void prepareItemOpen() {
    }
}
