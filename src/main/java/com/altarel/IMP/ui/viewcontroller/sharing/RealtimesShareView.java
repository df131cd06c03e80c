/*
 * Hosts a share sheet as a custom ViewGroup. Its single content frame is inflated lazily on the
 * first measure or layout. The view acts as its own ListAdapter for recent recipients and tracks
 * the chosen recipients through a chips-style entry field. configure has to run before the first
 * measure, because bindViews reads the entities, share mode and hint that configure stores. Recent
 * recipients are built on an AsyncTask and published on the main thread, and keyboard and
 * media-library notifications drive visibility updates and reloads. The share button passes the
 * selected destinations to shareWithRecipients, which reconciles participants first, then shares
 * through ShareDispatcher and afterwards by SMS or email through ShareController.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.ex.chips.BaseRecipientAdapter;
import android.ex.chips.ContactsRecipientEditTextView;
import android.ex.chips.RecipientEntry;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.AddressBookMatcher;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.DynamicGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.sms.SmsSender;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareDispatcher;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.RPEditText;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.IMP.ui.view.SoftKeyboardListener;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.SharingUtils;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as the ListAdapter of the recent list, the Delegate of the recipient entry field, and the
 * click, soft-keyboard and notification observer at once, so these callbacks all read and write
 * the fields below.
 */
public class RealtimesShareView extends ViewGroup implements ContactsRecipientEditTextView.Delegate, View.OnClickListener, ListAdapter,
        SoftKeyboardListener, NotificationObserver {

    /**
     * Called by refreshRecipientState only when the selection changes between empty and non-empty;
     * the argument is true once at least one destination is selected.
     */
    public static interface SelectionListener {
        void onSelectionChanged(boolean isSelected);
    }

    /**
     * Created on the constructing thread; showDelayedToast posts its delayed toasts through it.
     */
    Handler handler = new Handler();

    private SelectionListener selectionListener;

    /**
     * A separate copy made in configure, so later changes to the caller's set do not change what
     * is shared; bindViews reads it for artwork, and the share paths pass it on.
     */
    private Set<MediaEntity> selectedEntities;

    /**
     * Also passed to RecipientAdapter as its query mode and used in configure to pick the search
     * hint; queryParticipants skips participants without an email when it is 0.
     */
    private int shareMode; // 0 - email only, 1 - any

    private ActionManager.ActionCompletionCallback actionListener;

    /**
     * Backs this view's ListAdapter role: the ListView registers through registerDataSetObserver,
     * and notifyChanged runs after recent recipients load and after each entry is added or
     * removed, so the toggle states are redrawn.
     */
    private DataSetObservable dataSetObservable;
    private LayoutInflater inflater;

    private ViewGroup contentFrame;

    private View cancelButton;
    private TextView shareButton;
    private TextView doneButton;
    private RPEditText messageField;
    private ImageButton addContactButton;
    private ViewGroup contactsFrame;
    private ShareRecipientEditTextView recipientEntryView;
    private FadingProgressBar progressView;
    private RecipientAdapter recipientAdapter;
    /**
     * Rows of the recent list, with at most one row per user ID. getView, bindContactRow,
     * onContactToggled and findEntryByDestination all index into or search this list, so it is
     * replaced only in applyResults and followed there by notifyChanged.
     */
    private ArrayList<RecipientEntry> recipientEntries;
    /**
     * Keyed by destination string, so two entries with the same destination count as one
     * selection; its size decides hasRecipients and whether the share button is enabled.
     */
    private HashMap<String, RecipientEntry> selectedDestinations;
    private Bitmap placeholderAvatar;
    private ViewGroup recentFrame;
    private View recentContactsInfoText;
    private ViewGroup messageFrame;

    /**
     * Makes onMeasure and onLayout inflate the content only once, on whichever of them runs first.
     */
    private boolean contentInflated;

    private Runnable cancelAction, doneAction;

    /**
     * Set from the keyboard-visibility notification; the visibility methods use it to hide the
     * recent list and swap the share and done buttons while typing.
     */
    private boolean keyboardVisible;
    /**
     * Cached result of hasSelectedRecipients, compared in refreshRecipientState to detect a
     * change; onClick shares only when it is true.
     */
    private boolean hasRecipients;

    private Context context;

    /**
     * Created by isReadyToShare the first time it refuses, so the event trigger is set at most
     * once until onDetachedFromWindow clears the handler.
     */
    private Handler hintHandler;
    /**
     * Chosen in configure and applied in bindViews, so configure must run before the first measure
     * for the hint to show.
     */
    private int hintResId;

    // ===========================================================
    // Constructors
    // ===========================================================

    public RealtimesShareView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Content views are not created here; they are inflated on the first onMeasure or
        // onLayout, after configure has supplied what bindViews needs.
        initialize(context);
    }

    public RealtimesShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    // ===========================================================
    // Configuration
    // ===========================================================

    public void configure(Set<MediaEntity> selectedEntities,
                          int shareMode,
                          Runnable cancelAction, Runnable doneAction,
                          ActionManager.ActionCompletionCallback actionListener,
                          SelectionListener selectionListener) {
        this.shareMode = shareMode;
        // Example: shareMode 1 picks the hint for all contact types, while 0 or any other value
        // picks the email-only hint.
        hintResId = this.shareMode == 1 ? R.string.search_contacts_hint_all : R.string.search_contacts_hint_email;
        this.actionListener = actionListener;

        // Copied into a fresh HashSet; a null argument makes addAll throw.
        this.selectedEntities = new HashSet<MediaEntity>();
        this.selectedEntities.addAll(selectedEntities);

        this.cancelAction = cancelAction;
        this.doneAction = doneAction;
        this.selectionListener = selectionListener;
    }

    // View

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring can happen before layout, so inflation is triggered here as well as in
        // onLayout.
        if (!contentInflated) {
            inflateContent();
        }

        // The size comes from the single content frame, is raised to the suggested minimums, and
        // is then reconciled with the parent's specs.
        measureChild(contentFrame, widthMeasureSpec, heightMeasureSpec);

        int width = contentFrame.getMeasuredWidth();
        int height = contentFrame.getMeasuredHeight();
        // The child's measured state is combined and passed on. Shifting it by
        // MEASURED_HEIGHT_STATE_SHIFT moves the height-state bits to where resolveSizeAndState
        // expects them for the height.
        int childState = combineMeasuredStates(0, contentFrame.getMeasuredState());

        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());

        width = resolveSizeAndState(width, widthMeasureSpec, childState);
        height = resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!contentInflated) {
            inflateContent();
        }

        // Places the frame at the padding origin and stretches it to this view's own width and
        // height.
        contentFrame.layout(getPaddingLeft(), getPaddingTop(), r - l, b - t);
    }

    // NotificationObserver

    @Override
    public void handleNotification(String notification, Object observed, Object info) {
        // The keyboard notification carries the new visibility as a Boolean in the observed
        // argument, not in info.
        if (notification == "app.keyboard_visibility_changed") {
            keyboardVisible = (Boolean) observed;

            updateAllVisibility();
        } else if (notification == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE") {
            // A media-library change reloads the recent list only when it touches share
            // participants.
            if (containsShareParticipants(observed)) {
                // see if we need to reload
                loadRecentRecipients();
            }
        }
    }

    /**
     * Inspects only the first element of the inserted, deleted and changed lists, so a list counts
     * as holding participants when its head is a ShareParticipant. A non-notification object, or a
     * null list, throws inside the try and yields false.
     */
    private boolean containsShareParticipants(Object o) {
        boolean result = false;
        try {
            MediaLibraryNotification notification = (MediaLibraryNotification)o;
            if (notification != null) {
                List<MediaEntity> inserted = notification.getPrimaryList();
                List<MediaEntity> deleted = notification.getSecondaryList();
                List<MediaEntity> changed = notification.getTertiaryList();

                boolean insertedContainsParticipants = !inserted.isEmpty() && inserted.get(0) instanceof ShareParticipant;
                boolean deletedContainsParticipants = !deleted.isEmpty() && deleted.get(0) instanceof ShareParticipant;
                boolean changedContainsParticipants = !changed.isEmpty() && changed.get(0) instanceof ShareParticipant;

                result = insertedContainsParticipants ||
                        deletedContainsParticipants ||
                        changedContainsParticipants;
            }
        } catch (Exception e) {
            // not a media library notification
        }

        return result;
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        // The cancel button first dismisses an open keyboard, and only a press with the keyboard
        // hidden runs cancelAction; without a configured cancel action nothing happens.
        if (cancelButton == v) {
            if (cancelAction != null) {
                if (keyboardVisible) {
                    hideKeyboard();
                } else {
                    cancelAction.run();
                }
            }
        } else if (shareButton == v) {
            // isReadyToShare hides the keyboard and records a trigger when no cloud user is logged
            // in, so the share is refused before recipients are even checked.
            if (isReadyToShare()) {
                if (hasRecipients) {
                    shareWithRecipients(true, selectedDestinations.values());
                }
            }
        } else if (addContactButton == v) {
            if (isReadyToShare()) {
                legacyNoOp();
            }
        } else if (doneButton == v) {
            // Commits the recipient still being typed before the keyboard is hidden.
            commitPendingRecipient();
            hideKeyboard();
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on both down and up whenever this view receives it; every other
        // key is reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    // ===========================================================
    // Protected Methods
    // ===========================================================

    @Override
    protected void onDetachedFromWindow() {
        // Removes the two observers registered in initialize, so later notifications stop reaching
        // a detached view.
        NotificationCenter nc = NotificationCenter.getInstance();
        nc.removeObserver(this, "app.keyboard_visibility_changed");
        nc.removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

        // Drops pending hint callbacks and clears the handler, so a reattached view can record the
        // trigger again.
        if (hintHandler != null) {
            hintHandler.removeCallbacksAndMessages(null);
            hintHandler = null;
        }

        // Cancels a recipient refresh started by scheduleRecipientRefresh that may still be
        // running.
        if (recipientRefreshTask != null) {
            recipientRefreshTask.cancel(true);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Caches the child views of one contact row; getView stores it as the row's tag, so recycled
     * rows skip findViewById.
     */
    private static class ContactRowHolder {
        public ToggleButton toggleButton;
        public ImageView contactImage;
        public TextView nameText;
        public TextView destinationText;
        public ViewGroup rtUserFrame;
        public android.widget.ImageView partnerUserIcon;
        public TextView labelText;
    }

    // ===========================================================
    // Private Methods
    // ===========================================================

    private void initialize(Context context) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        dataSetObservable = new DataSetObservable();
        recipientEntries = new ArrayList<RecipientEntry>();
        selectedDestinations = new HashMap<String, RecipientEntry>();

        // Observers are registered at construction and removed again in onDetachedFromWindow.
        NotificationCenter nc = NotificationCenter.getInstance();
        nc.addObserver(this, "app.keyboard_visibility_changed");
        nc.addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

        final AppContext appContext = AppContext.getInstance();
        // The contacts permission request is posted, so it runs after construction finishes. It is
        // requested directly the first time; after that it is requested again only when a
        // rationale should be shown and at least a day has passed since the stored request time.
        if (appContext.isPermissionMissing(android.Manifest.permission.READ_CONTACTS)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!appContext.isPermissionRequested(android.Manifest.permission.READ_CONTACTS)) {
                        appContext.requestPermission(android.Manifest.permission.READ_CONTACTS, null);
                        AppConfig.putLong("last.contacts.permission.request.time", System.currentTimeMillis());
                    } else if (appContext.shouldShowRationale(android.Manifest.permission.READ_CONTACTS)) {
                        long lastRequestTime = AppConfig.getLong("last.contacts.permission.request.time", 0);
                        long now = System.currentTimeMillis();
                        // 1000 * 60 * 60 * 24 = 86,400,000 ms. For example, with the last request
                        // stored 90,000,000 ms ago, the permission is requested again and the
                        // stored time is reset to now.
                        long oneDay = 1000 * 60 * 60 * 24;
                        if ((now - lastRequestTime) >= oneDay) {
                            AppConfig.putLong("last.contacts.permission.request.time", now);
                            appContext.requestPermission(android.Manifest.permission.READ_CONTACTS, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Inflates the layout into a wrapping FrameLayout that becomes this view's only child; the
     * null check keeps a repeated call from adding a second frame.
     */
    private void inflateContent() {
        if (contentFrame == null) {
            contentFrame = new FrameLayout(getContext());
            inflater.inflate(R.layout.realtimes_share_view, contentFrame);

            addView(contentFrame);

            // The flag is set before bindViews, so it stays set even in edit mode, where bindViews
            // returns early.
            contentInflated = true;

            bindViews();
        }
    }

    private void bindViews() {
        // In the layout editor only the inflated layout is shown; no views are bound and no data
        // is loaded.
        if (isInEditMode()) {
            return;
        }

        cancelButton = contentFrame.findViewById(R.id.cancel_button);
        shareButton = (TextView) contentFrame.findViewById(R.id.share_button);
        // Share starts disabled; refreshRecipientState enables it once a destination is selected.
        shareButton.setEnabled(false);
        doneButton = (TextView) contentFrame.findViewById(R.id.done_button);

        recentContactsInfoText = contentFrame.findViewById(R.id.recent_contacts_info_text);

        addContactButton = (ImageButton) contentFrame.findViewById(R.id.contacts_add);
        addContactButton.setVisibility(GONE);

        ImageView imageView = (ImageView) contentFrame.findViewById(R.id.media_image);

        ListView listView = (ListView) contentFrame.findViewById(R.id.recent_list);

        messageFrame = (ViewGroup) contentFrame.findViewById(R.id.message_frame);
        messageField = (RPEditText) contentFrame.findViewById(R.id.message);

        contactsFrame = (ViewGroup) contentFrame.findViewById(R.id.contacts_frame);
        recipientEntryView = (ShareRecipientEditTextView) contentFrame.findViewById(R.id.receiver_entry);
        recipientEntryView.setHint(hintResId);
        recipientEntryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_sharing_searchbar, 0, 0, 0);
        recipientEntryView.setDelegate(this);
        // A user without a cloud login cannot type recipients: focus on the entry field is moved
        // back to the contacts frame, and isReadyToShare hides the keyboard.
        recipientEntryView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !isReadyToShare()) {
                    contactsFrame.requestFocus();
                }
            }
        });

        progressView = (FadingProgressBar) contentFrame.findViewById(R.id.progress_view);

        // setup
        shareButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        addContactButton.setOnClickListener(this);
        addContactButton.clearFocus();
        messageField.clearFocus();

        URL imageURL = null;

        // A single selected item or group supplies its own artwork. With several, the first
        // MediaItem or MediaItemGroup in the HashSet's iteration order is used. With none
        // selected, or with other entity types only, the URL stays null.
        if (selectedEntities.size() == 1) {
            MediaEntity mediaEntity = selectedEntities.iterator().next();

            if (mediaEntity instanceof MediaItem) {
                imageURL = ((MediaItem) mediaEntity).getArtworkUrl();
            } else if (mediaEntity instanceof MediaItemGroup) {
                MediaItemGroup mediaGroup = (MediaItemGroup) mediaEntity;

                List<URL> imageURLs = mediaGroup.getArtworkURLs(1);
                // getArtworkURLs(1) can return an empty list, in which case no artwork URL is set.
                imageURL = imageURLs.size() > 0 ? imageURLs.get(0) : null;
            }
        } else {
            for (MediaEntity entity : selectedEntities) {
                if (entity instanceof MediaItem) {
                    imageURL = ((MediaItem) entity).getArtworkUrl();
                    break;
                } else if (entity instanceof MediaItemGroup) {
                    MediaItemGroup mediaGroup = (MediaItemGroup) entity;

                    List<URL> imageURLs = mediaGroup.getArtworkURLs(1);
                    imageURL = imageURLs.size() > 0 ? imageURLs.get(0) : null;

                    break;
                }
            }
        }

        messageField.setSoftKeyboardListener(this);
        recipientEntryView.setSoftKeyboardListener(this);

        recentFrame = (ViewGroup) contentFrame.findViewById(R.id.recent_frame);
        // This view itself is the recent list's adapter; the progress bar stays visible until
        // applyResults hides it.
        listView.setAdapter(this);
        progressView.show();

        // recipients list
        recipientAdapter = new RecipientAdapter(shareMode, context);
        // The autocomplete adapter was built with shareMode as its query mode, so typed
        // suggestions get the same mode as the recent list.
        recipientEntryView.setAdapter(recipientAdapter);

        // Decoded once and shared as the placeholder for every row's contact image.
        placeholderAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.icn_avatar_06);

        imageView.setPlaceholderBackgroundColor(-2236963);
        imageView.setImageURL(imageURL);

        Resources res = getResources();

        imageView.setBorderWidth(res.getDimension(R.dimen.shared_image_border_width));
        imageView.setBorderColor(res.getColor(R.color.grey_ccc));

        // Started only after the adapter, list and info text exist, because applyResults writes to
        // all of them.
        loadRecentRecipients();

        if (ConfigManager2.getConfig().shouldMatchAddressBook()) {
            AddressBookMatcher.getInstance().matchRecentContacts(getContext(), true);
        }
    }

    /**
     * Each call starts a new AsyncTask: the background query fills the task's own three lists, and
     * onPostExecute publishes them on the main thread. Each completed load replaces the current
     * list.
     */
    private void loadRecentRecipients() {
        new AsyncTask<Void, Object, List<ShareParticipant>>() {
            // share recipients list
            ArrayList<RecipientEntry> recentEntries = new ArrayList<RecipientEntry>();
            // recentEntries become the visible rows (one per user ID), and recentRecipients feed
            // the autocomplete adapter. rtEntries collects participants with the auth-mode flag
            // when the config allows unlinking carrier accounts.
            ArrayList<RecipientEntry> recentRecipients = new ArrayList<RecipientEntry>();
            ArrayList<RecipientEntry> rtEntries = new ArrayList<RecipientEntry>();

            @Override
            protected List<ShareParticipant> doInBackground(Void... args) {
                return queryParticipants(args);
            }

            @Override
            protected void onPostExecute(List<ShareParticipant> result) {
                applyResults(result);
            }

            protected List<ShareParticipant> queryParticipants(Void... args) {
                HashSet<String> recentUserIDs = new HashSet<String>();

                /* Get recent recipients participants list */
                List<ShareParticipant> recentParticipants = SharingUtils.getCurrentUserParticipants();
                for (ShareParticipant p : recentParticipants) {
                    String email = p.getEmail();
                    String phoneNumber = p.getMdn();

                    // apply share mode filter
                    if (shareMode == 0 && email == null) {
                        // In email-only mode a participant without an email is skipped before any
                        // other check.
                        continue;
                    }

                    // The destination prefers email, then the phone number, then the shared ID
                    // when usage has the bit with value 8 set. For example, a participant with
                    // only an MDN gets that number as destination.
                    String destination = email;

                    if (destination == null) {
                        destination = phoneNumber;
                    }

                    if (destination == null && (p.getUsage() & 8) != 0) {
                        destination = p.getSharedId();
                    }

                    String userID = p.getUserId();

                    RecipientEntry.DestinationType destinationType;

                    // The type follows the same order. A shared-ID destination counts as PHONE
                    // only when it parses as a phone number and the usage bit is set, and any
                    // entry left UNKNOWN is dropped.
                    if (email != null) {
                        destinationType = RecipientEntry.DestinationType.EMAIL;
                    } else if (phoneNumber != null || (IMPUtil.isPhoneNumber(destination) && (p.getUsage() & 8) != 0)) {
                        destinationType = RecipientEntry.DestinationType.PHONE;
                    } else {
                        destinationType = RecipientEntry.DestinationType.UNKNOWN;
                    }

                    if (destinationType == RecipientEntry.DestinationType.UNKNOWN) {
                        continue;
                    }

                    RecipientEntry entry = RecipientEntry.constructRecentEntry(p.getDisplayName(),
                            p.getFirstName(),
                            p.getLastName(),
                            destination,
                            destinationType,
                            p.getObjectID(),
                            p.getImageUrl(),
                            userID != null,
                            p);
                    // Every kept participant goes into the autocomplete list, even a repeated user
                    // ID, but only the first entry per user ID becomes a visible row.
                    recentRecipients.add(entry);

                    if (userID != null) {
                        if (recentUserIDs.contains(userID)) {
                            continue;
                        }

                        recentUserIDs.add(userID);
                    }

                    recentEntries.add(entry);
                }

                /* Get the shared recipients participants list */
                List<ShareParticipant> recentUserParticipants = SharingUtils.getSharedParticipants();
                // Shared participants go only into the autocomplete list, after the recent ones,
                // and skip any user ID already seen in either loop because recentUserIDs is shared
                // by both loops.
                for (ShareParticipant p : recentUserParticipants) {
                    String userID = p.getUserId();
                    String email = p.getEmail();
                    String phoneNumber = p.getMdn();

                    // apply share mode filter
                    if (shareMode == 0 && email == null) {
                        continue;
                    }

                    String destination = email;

                    if (destination == null) {
                        destination = phoneNumber;
                    }

                    if (destination == null && (p.getUsage() & 8) != 0) {
                        destination = p.getSharedId();
                    }

                    RecipientEntry.DestinationType destinationType;

                    if (email != null) {
                        destinationType = RecipientEntry.DestinationType.EMAIL;
                    } else if (phoneNumber != null || (IMPUtil.isPhoneNumber(destination) && (p.getUsage() & 8) != 0)) {
                        destinationType = RecipientEntry.DestinationType.PHONE;
                    } else {
                        destinationType = RecipientEntry.DestinationType.UNKNOWN;
                    }

                    if (destinationType == RecipientEntry.DestinationType.UNKNOWN) {
                        continue;
                    }

                    RecipientEntry entry = RecipientEntry.constructRecentEntry(p.getDisplayName(),
                            p.getFirstName(),
                            p.getLastName(),
                            destination,
                            destinationType,
                            p.getObjectID(),
                            p.getImageUrl(),
                            userID != null,
                            p);

                    // Collected before the user-ID check, so entries whose user ID repeats are
                    // still added here.
                    if (ConfigManager2.getConfig().canUnlinkCarrierAccount() && p.hasAuthModeFlag()) {
                        rtEntries.add(entry);
                    }

                    if (userID != null) {
                        if (recentUserIDs.contains(userID))
                            continue;

                        recentUserIDs.add(userID);
                    }

                    recentRecipients.add(entry);
                }

                // Only the first list is returned, so the refresh task receives the recent
                // participants but not the shared ones.
                return recentParticipants;
            }

            protected void applyResults(List<ShareParticipant> result) {
                // A media-library notification can start a load before the content is inflated; in
                // that case nothing is published.
                if (contentFrame != null) {
                    scheduleRecipientRefresh(result);

                    // The info text is only ever hidden, never shown again, so it goes away after
                    // the first load that finds recent entries.
                    if (!recentEntries.isEmpty()) {
                        recentContactsInfoText.setVisibility(GONE);
                    }

                    recipientEntries.clear();
                    recipientEntries.addAll(recentEntries);
                    recipientAdapter.setRecentRecipients(recentRecipients);

                    progressView.hide();
                    dataSetObservable.notifyChanged();
                }
            }
        }.execute();
    }

    private void scheduleRecipientRefresh(List<ShareParticipant> result) {
        // get last time the recipients were refreshed
        final String KEY = "share.recipients.last.refresh.time";
        // 1000 * 60 * 60 * 48 = 172,800,000 ms, which still fits in an int. A missing stored time
        // reads as 0, so the first check always passes. The time is stored before the task starts,
        // so the next refresh waits the full interval either way.
        final int INTERVAL = 1000 * 60 * 60 * 48;    // 48 hours;
        long lastRefresh = AppConfig.getLong(KEY, 0);
        long time = System.currentTimeMillis();
        long elapsed = time - lastRefresh;

        if (elapsed >= INTERVAL) {
            AppConfig.putLong(KEY, time);

            // Any earlier refresh is cancelled, so at most one tracked refresh runs at a time.
            if (recipientRefreshTask != null) {
                recipientRefreshTask.cancel(true);
            }

            recipientRefreshTask = new ShareParticipantReconciler(result, false);
            recipientRefreshTask.execute();
        }
    }

    /**
     * Kept so that onDetachedFromWindow and the next scheduled refresh can cancel it.
     */
    private ShareParticipantReconciler recipientRefreshTask;

    /**
     * Returns true only for a logged-in cloud user. Otherwise it hides the keyboard and, on the
     * first refusal, records event trigger 14 and creates hintHandler; callers treat false as a
     * refused action.
     */
    private boolean isReadyToShare() {
        if (DeviceHelper.isCloudUserLoggedIn()) {
            return true;
        } else {
            hideKeyboard();

            if (hintHandler == null) {
                EventTracker.getInstance().setTrigger(14);
                hintHandler = new Handler();
                hintHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 70);
            }
            return false;
        }
    }

    /**
     * Hides soft keyboard.
     */
    private boolean hideKeyboard() {
        // Returns false before inflation; otherwise it returns the result of
        // hideSoftInputFromWindow, which onSoftKeyboardBackPressed passes on to its caller.
        if (contentFrame != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) contentFrame.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);
        }

        return false;
    }

    private void shareWithRecipients(boolean toLibrary, Collection<RecipientEntry> recipients) {
        // 1. reconcile recipients against existing share participants (so we can reuse them for added recipients)
        ArrayList<RecipientEntry> entries = new ArrayList<RecipientEntry>(recipients);

        // Entries typed without a participant are swapped for the recent entry with the same
        // destination, so an existing participant is reused instead of a new one being built.
        resolveExistingEntries(entries);

        // 2. build participants list
        final List<ShareParticipant> rtParticipants = new ArrayList<ShareParticipant>();
        // A share runs in two passes. The first, with toLibrary true, queues every participant for
        // reconciliation and re-enters on the main looper with toLibrary false. The second reuses
        // the same entries, now carrying participants, and calls performShare. With no recipients
        // at all, performShare only runs doneAction.
        final List<ShareParticipant> nonRtParticipants = new ArrayList<ShareParticipant>();
        final List<ShareParticipant> libraryParticipants = new ArrayList<ShareParticipant>();
        final List<ShareParticipant> newContactParticipants = new ArrayList<ShareParticipant>();
        final Date libraryInsertionDate = new Date();
        final String ownerId = DeviceHelper.getCurrentUserLabel();

        for (RecipientEntry entry : entries) {
            String destination = entry.getDestination();
            boolean sendEmail = entry.getDestinationType() == RecipientEntry.DestinationType.EMAIL;
            boolean realtimesUser = entry.isRealtimesUser();
            ShareParticipant participant = entry.getShareParticipant();

            // An attached participant's user ID overrides the entry's RealTimes flag. Only phone
            // recipients who are not users go to the non-RT group; email recipients and users go
            // to the RT group.
            if (participant != null) {
                boolean participantIsUser = participant.getUserId() != null;
                if (participantIsUser != realtimesUser) {
                    entry.setIsRealtimesUser(participantIsUser);
                    realtimesUser = participantIsUser;
                }

                if (!realtimesUser && !sendEmail) {
                    nonRtParticipants.add(participant);
                } else {
                    rtParticipants.add(participant);
                }
            } else {
                // A typed destination gets a new participant: the shared ID is the email, or the
                // phone number normalised by both helpers, and the share ID type is picked by
                // email or phone and by user or not.
                participant = new ShareParticipant();

                entry.setShareParticipant(participant);

                participant.setUsage(1);
                participant.setShareState(1);
                participant.setSharedId(sendEmail ? destination : IMPUtil.normalizePhoneNumber(IMPUtil.normalizePhoneDigits(destination)));
                participant.setOwnerID(ownerId);
                participant.setLibraryInsertionDate(libraryInsertionDate);
                participant.setFirstName(entry.getFirstName());
                participant.setLastName(entry.getLastName());

                if (sendEmail) {
                    participant.setEmail(destination);
                    participant.setShareIdType(realtimesUser ? 1024 : 4);
                    rtParticipants.add(participant);
                } else {
                    participant.setMdn(destination);
                    participant.setShareIdType(realtimesUser ? 512 : 128);

                    if (realtimesUser) {
                        rtParticipants.add(participant);
                    } else {
                        // A new non-user phone contact without a first or last name takes the
                        // display name as its first name, and is also kept as a new contact for
                        // addToLibrary after the SMS share.
                        String firstName = participant.getFirstName();
                        String lastName = participant.getLastName();

                        if (!IMPUtil.isNonEmpty(firstName) && !IMPUtil.isNonEmpty(lastName)) {
                            participant.setFirstName(entry.getDisplayName());
                        }

                        nonRtParticipants.add(participant);
                        newContactParticipants.add(participant);
                    }
                }
            }

            // On the first pass every participant, new or existing, is queued for reconciliation.
            if (toLibrary) {
                libraryParticipants.add(participant);
            }
        }

        // 3. reconcile the participants first, then share again
        if (!libraryParticipants.isEmpty()) {
            // The second pass runs whether or not onComplete receives an exception; a failure to
            // post it to the main looper is caught.
            new ShareParticipantReconciler(libraryParticipants,
                    true,
                    new ShareParticipantReconciler.ReconcileCallback() {
                        @Override
                        public void onComplete(Exception e) {
                            try {
                                AppContext.postToMainLooper(context, new Runnable() {
                                    @Override
                                    public void run() {
                                        shareWithRecipients(false, entries);
                                    }
                                });
                            } catch (Exception e1) {
                            }
                        }
                    }
            ).execute();
        } else {
            performShare(rtParticipants, nonRtParticipants, newContactParticipants);
        }
    }

    /**
     * Collects the entries first and edits the list afterwards, because removing elements while
     * iterating an ArrayList would throw ConcurrentModificationException. Replaced entries move to
     * the end, so the order can change.
     */
    private void resolveExistingEntries(ArrayList<RecipientEntry> recipients) {
        ArrayList<RecipientEntry> nonParticipants = null;

        for (RecipientEntry entry : recipients) {
            if (entry.getShareParticipant() == null) {
                if (nonParticipants == null) {
                    nonParticipants = new ArrayList<RecipientEntry>();
                }

                nonParticipants.add(entry);
            }
        }

        if (nonParticipants != null && !nonParticipants.isEmpty()) {
            for (RecipientEntry entry : nonParticipants) {
                RecipientEntry existingEntry = findEntryByDestination(entry);
                if (existingEntry != null) {
                    recipients.remove(entry);
                    recipients.add(existingEntry);
                }
            }
        }
    }

    /**
     * Searches the recent rows in order with equalsByDestination; returns null for a null
     * recipient or when nothing matches.
     */
    private RecipientEntry findEntryByDestination(RecipientEntry recipient) {
        if (recipient != null) {
            for (RecipientEntry entry : recipientEntries) {
                if (recipient.equalsByDestination(entry)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * RT participants are shared first through ShareDispatcher. The non-RT group is sent from the
     * wrapping callback only when that share reports no unprocessed items and no errors; on
     * failure only the configured callback hears about it. With no RT participants the non-RT
     * group is dispatched at once.
     */
    private void performShare(List<ShareParticipant> rtParticipants, List<ShareParticipant> nonRtParticipants, List<ShareParticipant> newContacts) {
        if (!rtParticipants.isEmpty()) {
            final ActionManager.ActionCompletionCallback previousCallback = actionListener;
            ActionManager.ActionCompletionCallback newCallback;

            // With other participants left, they are shared with only after this share succeeded.
            if (!nonRtParticipants.isEmpty()) {
                // The configured callback is captured, so a later change to actionListener does
                // not affect this share.
                newCallback = new ActionManager.ActionCompletionCallback() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager actionManager, int flags, String pageId, List<MediaEntity> itemsToProcess, List<MediaEntity> itemsProcessed, List<MediaEntity> itemsNotProcessed, List<Exception> errors) {
                        if (itemsNotProcessed != null && itemsNotProcessed.size() != 0 || (errors != null && errors.size() != 0)) {
                            if (previousCallback != null) {
                                previousCallback.actionManagerDidCompleteAction(actionManager, flags, pageId, itemsToProcess, itemsProcessed, itemsNotProcessed, errors);
                            }
                        } else {
                            dispatchShare(nonRtParticipants, newContacts);
                        }
                    }
                };
            } else {
                // Without a waiting non-RT group, the callback only forwards to the configured
                // listener.
                newCallback = new ActionManager.ActionCompletionCallback() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager actionManager, int flags, String pageId, List<MediaEntity> itemsToProcess, List<MediaEntity> itemsProcessed, List<MediaEntity> itemsNotProcessed, List<Exception> errors) {
                        if (previousCallback != null) {
                            previousCallback.actionManagerDidCompleteAction(actionManager, flags, pageId, itemsToProcess, itemsProcessed, itemsNotProcessed, errors);
                        }
                    }
                };
            }

            String message = messageField.getText().toString();

            // The context is cast to Activity, so this view must be created with an Activity
            // context.
            ShareDispatcher shareAction = new ShareDispatcher((Activity) context, 1, message, newCallback, selectedEntities);
            shareAction.share(rtParticipants, "");
        }

        if (rtParticipants.isEmpty() && !nonRtParticipants.isEmpty()) {
            dispatchShare(nonRtParticipants, newContacts);
        }

        // doneAction runs as soon as the shares are started, not when they finish, and is cleared
        // so that a later share cannot run it a second time.
        if (doneAction != null) {
            doneAction.run();
            doneAction = null;
        }
    }

    private void dispatchShare(List<ShareParticipant> participants, List<ShareParticipant> libraryParticipants) {
        // Copied, so the dispatched set is separate from selectedEntities.
        Set<MediaEntity> entities = new HashSet<MediaEntity>(selectedEntities);

        Context context = getContext();
        if (context != null) {
            // When sending through SmsManager is supported, a missing SIM or airplane mode only
            // shows a toast after 250 ms; otherwise sharing goes through sendByEmail, and the new
            // contacts are not saved.
            if (SmsSender.isSupported(SmsSender.SmsSenderType.SMS_MANAGER_SENDER, context)) {
                if (!DeviceHelper.hasSimCard(context)) {
                    showDelayedToast(R.string.no_sim_card_in_device, 250);
                } else if (DeviceHelper.isAirplaneModeOn(context)) {
                    showDelayedToast(R.string.airplane_mode_on, 250);
                } else {
                    sendBySms(entities, participants, libraryParticipants);
                }
            } else {
                sendByEmail(entities, participants);
            }
        }
    }

    private void showDelayedToast(final int resourceId, int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastNotifier.getInstance().showResourceToast(resourceId);
            }
        }, delay);
    }

    /**
     * Chooses the message from the first entity only. Photos and ordinary videos get the item
     * text, videos whose local file origin has bit 0x100 set get the story text, dynamic groups
     * get the items text, and album groups get the album text. A failure, an empty list or any
     * other type shows nothing.
     */
    private void showSharedToast(boolean success, List<MediaEntity> entityList) {
        String toastMessage = "";
        Resources resources = getContext().getResources();

        if (success && entityList != null && !entityList.isEmpty()) {
            MediaEntity entity = entityList.get(0);

            if (entity.isPhoto()) {
                toastMessage = resources.getString(R.string.sharing_item_shared);
            } else if (entity.isVideo()) {
                if ((((MediaItem) entity).getLocalFileOrigin() & 0x100) != 0) {
                    toastMessage = resources.getString(R.string.sharing_story_shared);
                } else {
                    toastMessage = resources.getString(R.string.sharing_item_shared);
                }
            } else if (entity instanceof DynamicGroup) {
                toastMessage = resources.getString(R.string.sharing_items_shared);
            } else if (entity.isAlbumGroup()) {
                toastMessage = resources.getString(R.string.sharing_album_shared);
            }
        }

        if (!toastMessage.isEmpty()) {
            ToastNotifier.getInstance().showToast(toastMessage);
        }
    }

    /**
     * Builds a ShareController without a callback and passes the participants to
     * addParticipantsAndShareSms, so this path shows no completion toast.
     */
    private void sendByEmail(Set<MediaEntity> entities, final List<ShareParticipant> participants) {
        Activity activity = (Activity) context;
        ShareController shareAction = new ShareController(activity, null, null, entities);

        shareAction.addParticipantsAndShareSms(participants);
    }

    private void sendBySms(Set<MediaEntity> entities, final List<ShareParticipant> participants, final List<ShareParticipant> libraryParticipants) {
        final ShareController shareAction = new ShareController((Activity) context, null, new ActionManager.ActionCompletionCallback() {
            @Override
            public void actionManagerDidCompleteAction(ActionManager actionManager, int flags, String pageId, List<MediaEntity> itemsToProcess, List<MediaEntity> itemsProcessed, List<MediaEntity> itemsNotProcessed, List<Exception> errors) {
                // Success means no unprocessed items and no errors; the toast text then comes from
                // itemsToProcess.
                boolean success = (itemsNotProcessed == null || itemsNotProcessed.size() == 0) && (errors == null || errors.size() == 0);
                showSharedToast(success, itemsToProcess);
            }
        }, entities);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                shareAction.addParticipantsAndShare(participants);
                if (libraryParticipants != null && !libraryParticipants.isEmpty()) {
                    addToLibrary(libraryParticipants);
                }
            }
        };

        // The share and the library save run only once SEND_SMS is held: at once if it is already
        // granted, or after the request callback reports the first permission granted. A denial
        // runs neither.
        if (!AppContext.getInstance().isPermissionMissing(android.Manifest.permission.SEND_SMS)) {
            runnable.run();
        } else {
            AppContext.getInstance().requestPermission(android.Manifest.permission.SEND_SMS, new PermissionRequestManager.PermissionCallback() {
                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {
                    if (grantResults[0]) {
                        runnable.run();
                    }
                }
            });
        }
    }

    private void updateRecentFrameVisibility() {
        boolean recentFrameIsVisible = true;

        // The recent list is hidden while the keyboard is up.
        recentFrameIsVisible = recentFrameIsVisible && !keyboardVisible;

        recentFrame.setVisibility(recentFrameIsVisible ? VISIBLE : GONE);
    }

    private void updateContactsFrameVisibility() {
        boolean contactsFrameIsVisible = true;

        // With the keyboard up, the contacts frame stays visible only while it holds focus, so
        // typing a message hides it.
        contactsFrameIsVisible = contactsFrameIsVisible && (contactsFrame.hasFocus() || !keyboardVisible);

        contactsFrame.setVisibility(contactsFrameIsVisible ? VISIBLE : GONE);
    }

    private void updateMessageFrameVisibility() {
        boolean messageFrameIsVisible = true;

        // The message frame needs at least one recipient, the config switch, and either its own
        // focus or a hidden keyboard.
        messageFrameIsVisible = messageFrameIsVisible && hasRecipients;
        messageFrameIsVisible = messageFrameIsVisible && (messageFrame.hasFocus() || !keyboardVisible);
        messageFrameIsVisible = messageFrameIsVisible && ConfigManager2.getConfig().canShowShareViewMessageFrame();

        messageFrame.setVisibility(messageFrameIsVisible ? VISIBLE : GONE);
    }

    private void updateButtonVisibility() {
        boolean doneButtonIsVisible = true;
        boolean shareButtonIsVisible = true;

        // Done replaces Share while the keyboard is visible.
        doneButtonIsVisible = doneButtonIsVisible && keyboardVisible;
        shareButtonIsVisible = shareButtonIsVisible && !keyboardVisible;

        doneButton.setVisibility(doneButtonIsVisible ? VISIBLE : GONE);
        shareButton.setVisibility(shareButtonIsVisible ? VISIBLE : GONE);
    }

    private void updateAllVisibility() {
        // Called on each keyboard change, since every one of these rules depends on
        // keyboardVisible.
        updateMessageFrameVisibility();
        updateRecentFrameVisibility();
        updateContactsFrameVisibility();
        updateButtonVisibility();
    }

    private void refreshRecipientState() {
        // For example, adding the first chip takes the size from 0 to 1: the share button is
        // enabled, hasRecipients becomes true and the listener gets true. Adding a second chip
        // only enables the button again, with no callback.
        boolean enabled = hasSelectedRecipients();

        shareButton.setEnabled(enabled);

        // notify the listener only when the selection state changes
        if (hasRecipients != enabled) {
            hasRecipients = enabled;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(hasRecipients);
            }
        }

        updateMessageFrameVisibility();
    }

    private boolean hasSelectedRecipients() {
        return selectedDestinations.size() != 0;
    }

    private static class RecipientAdapter extends BaseRecipientAdapter {
        public RecipientAdapter(int queryMode, Context context) {
            super(queryMode, context);
        }
    }

    // SoftKeyboardListener

    @Override
    public boolean onSoftKeyboardBackPressed(Object sender) {
        // Focus moves to the cancel button before the keyboard is hidden, so neither text field
        // keeps focus when the visibility rules next check it.
        cancelButton.requestFocus();

        return hideKeyboard();
    }

    // ListAdapter

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        // Positions map directly onto recipientEntries; item IDs are the positions and are
        // declared not stable.
        return recipientEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return recipientEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rows are inflated without a parent and recycled through ContactRowHolder. The toggle's tag
     * holds the row's position and is rewritten on every bind, so a click on a recycled row
     * resolves to the entry it now shows.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ContactRowHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.contact_item, null);

            holder = new ContactRowHolder();

            holder.toggleButton = (ToggleButton) view.findViewById(R.id.toggle_button);
            holder.toggleButton.setVisibility(VISIBLE);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.contactImage.setMaskType(1);
            holder.contactImage.setPlaceholderImage(placeholderAvatar);
            holder.contactImage.setContentMode(0);
            holder.nameText = (TextView) view.findViewById(R.id.contact_name);
            holder.destinationText = (TextView) view.findViewById(R.id.contact_destination);
            holder.rtUserFrame = (ViewGroup) view.findViewById(R.id.is_rt_user_frame);
            holder.partnerUserIcon = (android.widget.ImageView) view.findViewById(R.id.rt_for_au_icon);
            holder.labelText = (TextView) view.findViewById(R.id.label);

            // events
            holder.toggleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a cloud login the toggle is switched back off. Otherwise the entry
                    // at the tagged position is added to or removed from the chips field.
                    if (isReadyToShare()) {
                        Integer position = (Integer) v.getTag();
                        onContactToggled(position, ((ToggleButton) v).isChecked());
                    } else {
                        ((ToggleButton) v).setChecked(false);
                    }
                }
            });

            // A tap anywhere on the row clicks its toggle, which changes the checked state before
            // the toggle's listener runs.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactRowHolder holder = (ContactRowHolder) v.getTag();
                    holder.toggleButton.performClick();
                }
            });

            view.setTag(holder);
        } else {
            holder = (ContactRowHolder) view.getTag();
        }

        bindContactRow(holder, i);

        return view;
    }

    /**
     * Updates views in a contact item view to match the data of a recipient entry.
     *
     * @param holder   The view holder.
     * @param position The position which identifies the view
     */
    private void bindContactRow(ContactRowHolder holder, int position) {
        // The checked state comes from selectedDestinations by destination, so a chip removed in
        // the entry field unchecks its row on the next notifyChanged.
        RecipientEntry entry = recipientEntries.get(position);
        ShareParticipant participant = entry.getShareParticipant();
        boolean isRtUser = entry.isRealtimesUser();
        boolean isPartnerUser = participant != null && participant.hasAuthModeFlag();
        String sendTo = ConfigManager2.getConfig().getRecipientAddress(entry);

        holder.nameText.setText(entry.getDisplayName());
        holder.destinationText.setText(sendTo);
        // The destination line is hidden for RealTimes users, who get the user frame and label
        // instead; the partner icon and partner label need both the user flag and the
        // participant's auth-mode flag.
        holder.destinationText.setVisibility(entry.isRealtimesUser() ? GONE : VISIBLE);
        holder.contactImage.setImageURL(entry.getPhotoThumbnailURL());
        holder.toggleButton.setChecked(selectedDestinations.containsKey(entry.getDestination()));
        holder.toggleButton.setTag(position); // This view is used to lookup the entry in onContactToggled.
        holder.rtUserFrame.setVisibility(isRtUser ? VISIBLE : GONE);
        holder.partnerUserIcon.setVisibility(isRtUser && isPartnerUser ? VISIBLE : GONE);
        holder.labelText.setText(isRtUser && isPartnerUser ? R.string.rt_for_au_user_label : R.string.rt_user_label);

        // use email if preferred
        if ((participant.getPermissions() & 4) != 0 && isPartnerUser) {
            // When permission bit 4 is set for a partner user, the label shows the configured
            // recipient address, or the participant's email if that is empty; when both are empty
            // it keeps the user label.
            if (!IMPUtil.isNonEmpty(sendTo)) {
                sendTo = participant.getEmail();
            }

            if (IMPUtil.isNonEmpty(sendTo)) {
                holder.labelText.setText(sendTo);
            }
        }
    }

    /**
     * The selection changes through the chips field, not through selectedDestinations; the
     * Delegate callbacks below update selectedDestinations.
     */
    private void onContactToggled(Integer position, boolean isChecked) {
        if (isChecked) {
            recipientEntryView.addRecipientEntry(recipientEntries.get(position));
        } else {
            recipientEntryView.removeRecipientEntry(recipientEntries.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    // Delegate

    @Override
    public void onEntryAdded(RecipientEntry entry) {
        // Only destinations that parse as an email or a phone number are kept; others are removed
        // from the field again and an invalid-address alert is shown. Selecting a destination that
        // is already selected overwrites it, so each destination keeps one selection.
        if (isValidRecipient(entry)) {
            selectedDestinations.put(entry.getDestination(), entry);
            dataSetObservable.notifyChanged();
            refreshRecipientState();
        } else {
            recipientEntryView.removeRecipientEntry(entry);

            AlertDialogController.showSingleButtonAlertRes(R.string.invalid_email_title, R.string.invalid_email_message, R.string.ok, null);
        }
    }

    @Override
    public void onEntryRemoved(RecipientEntry entry) {
        // Removes by destination, so removing one of two entries that share a destination clears
        // the selection for both.
        selectedDestinations.remove(entry.getDestination());
        dataSetObservable.notifyChanged();
        refreshRecipientState();
    }

    private boolean isValidRecipient(RecipientEntry recipientEntry) {
        return (IMPUtil.isEmail(recipientEntry.getDestination()) || IMPUtil.isPhoneNumber(recipientEntry.getDestination()));
    }

    /**
     * Runs in the background and saves only participants that are new. The passed list is emptied
     * as it is walked, and any exception ends the save without a report.
     */
    private void addToLibrary(final List<ShareParticipant> participants) {
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return saveParticipants(params);
            }

            protected Void saveParticipants(Void... params) {
                try {
                    List<ShareParticipant> dirtyParticipants = new ArrayList<ShareParticipant>();
                    List<ShareParticipant> currentParticipants = SharingUtils.getCurrentUserParticipants();

                    Iterator<ShareParticipant> iter = participants.iterator();

                    while (iter.hasNext()) {
                        ShareParticipant participant = iter.next();
                        String phoneNumber = IMPUtil.normalizePhoneNumber(IMPUtil.normalizePhoneDigits(participant.getMdn()));
                        boolean isNew = true;

                        // the first participant with the same phone number decides
                        for (ShareParticipant existing : currentParticipants) {
                            // Only the first existing participant with the same normalised phone
                            // number decides. A null contact key on either side, or equal keys,
                            // marks the participant as known. When both keys are non-null and
                            // different, the search still stops but the participant is saved.
                            String existingPhoneNumber = existing.getMdn();

                            if (existingPhoneNumber != null) {
                                if (phoneNumber.compareTo(IMPUtil.normalizePhoneNumber(IMPUtil.normalizePhoneDigits(existingPhoneNumber))) == 0) {
                                    if (participant.getContactKey() == null ||
                                            existing.getContactKey() == null ||
                                            participant.getContactKey().equals(existing.getContactKey())) {
                                        isNew = false;
                                    }
                                    break;
                                }
                            }
                        }

                        if (isNew) {
                            // A missing share date is set to now before saving.
                            if (participant.getShareDate() == null) {
                                participant.setShareDate(new Date());
                            }

                            dirtyParticipants.add(participant);
                        }

                        iter.remove();
                    }

                    if (!dirtyParticipants.isEmpty()) {
                        MediaLibrary library = MediaLibrary.getInstance();
                        DeviceManager deviceManager = DeviceManager.getInstance();

                        // All new participants are reconciled in one call, against the identifier
                        // of the device returned by getFirstDeviceWithFlags(8).
                        library.reconcileShareParticipants(deviceManager.getFirstDeviceWithFlags(8).getIdentifier(), dirtyParticipants, null, null, 1024);
                    }
                } catch (Exception e) {
                    // failures are ignored
                }

                return null;
            }
        }.execute();
    }

    @Deprecated
    private void legacyNoOp() {
    }

    private void commitPendingRecipient() {
        recipientEntryView.commitPendingToken();
    }
}
