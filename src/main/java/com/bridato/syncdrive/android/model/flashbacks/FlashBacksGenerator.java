package com.bridato.syncdrive.android.model.flashbacks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.util.Pair;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.util.NumberToWordsConverter;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.stories.MediaItemBuilder;
import com.bridato.syncdrive.android.model.stories.VaultCursorBuilder;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.com.real.realtimes.StoryFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FlashBacksGenerator {

    private static final String TAG = FlashBacksGenerator.class.getSimpleName();

    private final Context context;

    private final Log log;

    private final FlashBacksDAO dao;

    private VaultCursorBuilder vaultCursorBuilder;

    private final FlashBacksDateGenerator dateGenerator;

    private final FlashBacksStore store;

    private final StoryFactory storyFactory;

    private final MediaItemBuilder mediaItemBuilder;

    /**
     * Holds the first hero item found in one generate run. It is cleared at the end of each run so
     * the next run starts empty.
     */
    private MediaItem heroMediaItem;

    private final NabUtil nabUtil;

    private final FlashBacksNotificationHandler notificationHandler;

    private final IntentsBuilder intentsBuilder;

    private final AlarmSchedulerUtil alarmScheduler;

    @Inject
    public FlashBacksGenerator(final Context context,
                               final Log log,
                               final FlashBacksDAO dao,
                               final VaultCursorBuilder vaultCursorBuilder,
                               final FlashBacksDateGenerator dateGenerator,
                               final FlashBacksStore store,
                               final StoryFactory storyFactory,
                               final MediaItemBuilder mediaItemBuilder,
                               final NabUtil nabUtil,
                               final FlashBacksNotificationHandler notificationHandler,
                               final IntentsBuilder intentsBuilder,
                               final AlarmSchedulerUtil alarmScheduler) {
        this.context = context;
        this.log = log;
        this.dao = dao;
        this.vaultCursorBuilder = vaultCursorBuilder;
        this.dateGenerator = dateGenerator;
        this.store = store;
        this.storyFactory = storyFactory;
        this.mediaItemBuilder = mediaItemBuilder;
        this.nabUtil = nabUtil;
        this.notificationHandler = notificationHandler;
        this.intentsBuilder = intentsBuilder;
        this.alarmScheduler = alarmScheduler;
    }

    /*
     * Algorithm 1. Find the oldest timeline date from the vault db 2. Select the current year and current date from calendar 3. For current
     * year calculate startTime and endTime for the current week 3a. Start Timeline date: the start time of the current week of this year. To
     * get start time set Hour, Minute, Second and milli sec to 0 3b. End Timeline date: the end time of the end of the week. To get end time
     * set Hour, Minute, Second and milli sec to 23, 59, 59, 999; and adding 6 to the startTime 4. For each year query the vault db for the
     * timeline dates and create flashbacks
     */
    final void generate(FlashBackListener flashBackListener) {
        log.verboseFormat(TAG, "Flash Backs Generation Started");

        /* get the differences in date from oldest year to current year */
        final int oldestYear = dao.getOldestTimelineYear();
        // Generation starts at last year, so the current year never gets a flashback.
        int generationYear = getCurrentYear() - 1;

        // if the flashback alarm is registered, the week range stored earlier is reused instead of being recalculated
        final boolean delete = nabUtil.getNabPreferences().getBoolean(
                        "IS_FLASHBACK_ALARM_REGISTER", false);

        /* get start and end times */
        Pair<Long, Long> sePair = dateGenerator.getWeekRange(getCurrentYear(), delete);

        /* delete previous flashbacks */
        store.deletePreviousFlashbacks();
        final int currentYear = getCurrentYear();
        // The loop walks back one year at a time, from last year down to oldestYear inclusive.
        // With current year Y and oldest year Y-3 it visits Y-1, Y-2 and Y-3. If the oldest year
        // is the current year, it does not run at all.
        for (int year = generationYear, yearsDifference = year - oldestYear; yearsDifference >= 0; yearsDifference--, year--) {
            // Each pass feeds in the previous pass's range. Only the year changes, so month, day
            // and time carry through every year.
            sePair = dateGenerator.getWeekRangeForYear(sePair, year);
            Cursor cursor = null;
            try {
                cursor = vaultCursorBuilder.queryByTimelineRange(sePair.first, sePair.second);
                final List<MediaItem> mediaItems = new ArrayList<>();
                // Rows the builder cannot turn into a MediaItem are skipped rather than ending the
                // year.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        final MediaItem mediaItem = mediaItemBuilder
                                        .buildMediaItemFromCursor(cursor);
                        if (mediaItem != null) {
                            mediaItems.add(mediaItem);
                        }
                    }
                }
                if (!mediaItems.isEmpty()) {
                    final int yearsAgo = currentYear - year;
                    String theme;
                    // Exactly one year ago uses its own string. Any other gap is the number in
                    // words followed by a suffix string, so 3 gives the words for three plus that
                    // suffix.
                    if (1 == yearsAgo) {
                        theme = context.getResources().getString(R.string.q);
                    } else {
                        theme = NumberToWordsConverter.convert(yearsAgo) + " "
                                        + context.getResources().getString(R.string.P);
                    }
                    Story story = StoryFactory.createStory(StoryType.AWAY_EVENT, mediaItems, theme);
                    if (story != null) {
                        // Picks at most 16 hero items for the story.
                        story.autoSelectHeroItems(16);
                    }
                    if (story != null) {
                        store.saveFlashback(year, story);
                        final List<MediaItem> heroMeidas = story.getHeroItems();
                        // Only the first hero item seen is kept. The loop runs from the most
                        // recent year backwards, so it comes from the latest year that produced a
                        // story with hero items.
                        if (heroMediaItem == null && !heroMeidas.isEmpty()) {
                            heroMediaItem = heroMeidas.get(0);
                        }
                    }
                }
            } finally {
                // The cursor is closed on every path, including exceptions from the builder or the
                // store.
                closeCursor(cursor);
            }
        }

        /* broadcast complete notification */
        final Intent storiesIntent = IntentFactory.createIntentWithAction("INTENT_ACTION_STORY_COMPLETION");
        // The story-completion broadcast is sent before the listener fires its own
        // flashback-completion broadcast.
        context.sendBroadcast(storiesIntent);

        flashBackListener.onFlashBackGenerated();

        /* display notification only when first time generations */
        if (heroMediaItem != null && !delete) {
            notificationHandler.showNotification(heroMediaItem);
        }

        // log when the next flashback generation alarm is set
        if (!delete) {
            final long alarmTimeInMillis = alarmScheduler.scheduleRandomFlashBackAlarm();
            log.verboseFormat(TAG, "New flashback generation alarm set for %s", DateUtils
                            .formatDate(alarmTimeInMillis));
        }
        heroMediaItem = null;
    }

    private static void closeCursor(final Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    private static int getCurrentYear() {
        return Calendar.getInstance(Locale.US).get(Calendar.YEAR);
    }

    interface FlashBackListener {
        void onFlashBackGenerated();
    }
}
