package com.bridato.syncdrive.android.ui.adapters.paging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

/**
 * The screen that shows a paged list: the adapters, paging mechanisms, visitors and file views
 * reach their screen through it (written from those callers). The screens are activities, so the
 * Activity members here need no code of their own.
 */
public interface PagingActivity {

    Activity getActivity();

    /**
     * The query of the list under key (a list type or search token; null: the screen's own).
     */
    QueryDto getQueryDto(String key);

    /**
     * The extras the screen was opened with.
     */
    Bundle getExtras();

    String getCollectionName();

    String getContentType();

    /**
     * The name under which the list's thumbnails are cached.
     */
    String getFileName();

    boolean isActive();

    boolean isFadeInEnabled();

    boolean canSwapThumbnails();

    void showLoading(boolean show);

    void hideLoading();

    void onDataLoaded(boolean loaded);

    void onDataSetChanged(boolean dispatched);

    void refresh();

    /**
     * The list shows content (true) or its empty or loading state (false).
     */
    void onContentChanged(boolean showContent);

    /**
     * Called before an item of the list is opened.
     */
    void prepareItemOpen();

    CharSequence getTitle();

    void finish();

    boolean isFinishing();

    void runOnUiThread(Runnable action);

    void startActivityForResult(Intent intent, int requestCode);
}
