/*
 * Builds and shows modal alert dialogs with an optional title, an HTML message, up to three
 * buttons and an optional list of checkable items, and turns each way of closing them into an
 * integer code passed to dismiss(int). The static show helpers resolve resource ids to strings,
 * then post to the main looper, where a new controller is filled through its setters and shown
 * with showModal. onCreateContentView reads that state to build the views, and hides any part
 * whose text is empty. onShow then moves focus and sets the scroll separators. onClick, link taps
 * and dismiss() each map the user's action to a code: 0, 1 and 2 for the negative, positive and
 * action buttons, 3 for a followed link, and 1000 plus the index for a picked item.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;

import java.util.List;

/**
 * Extends the modal ViewController and handles clicks for its own buttons and item rows, so every
 * state setter must be called before the content view is created, because labels and items are
 * read only once there.
 */
@SuppressLint("ValidFragment")
public final class AlertDialogController extends ViewController implements View.OnClickListener {

    /**
     * One row of the list alert. The dialog flips the checked flag on these same objects, so after
     * a tap the caller's list shows what the user chose.
     */
    public static class AlertListItem {
        private boolean checked;
        private String title;
        private String subtitle;
        private Bitmap image;

        /**
         * Maximum number of title lines. Any value of 0 or less, such as the constructor's -1,
         * leaves the title unlimited and not ellipsized.
         */
        private int lines;

        /**
         * Looks the title up through the application resources and leaves the subtitle empty, so
         * its view is hidden.
         */
        public AlertListItem(int titleId, boolean checked) {
            this(AppContext.getInstance().getResources().getString(titleId), null, checked);
        }

        /**
         * Null title or message becomes "", so the view code can test length() without null
         * checks, and an empty string hides that text view.
         */
        public AlertListItem(String title, String message, boolean checked) {
            this.title = ((title == null) ? "" : title);
            this.subtitle = ((message == null) ? "" : message);

            this.checked = checked;

            this.lines = -1;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setLines(int numLines) {
            this.lines = numLines;
        }
    }

    private String title;                                       // optional title text to display
    private String message;                                     // optional message text to display
    private String[] buttonLabels;                              // optional button labels to display
    /**
     * The caller's list is stored as is, not copied. Row views are added to itemContainer in the
     * same order, so index i in this list matches child i of the container.
     */
    private List<AlertListItem> items;                          // optional set of items to display
    /**
     * Read by updateCheckImage and onCreateContentView: 3 hides every check image, 0 shows an
     * image only for checked items, and any other value shows checkbox on/off drawables. The
     * static helpers use 2 for button alerts, 0 for confirms and 1 for lists.
     */
    private int choiceMode;                                     // optional choice mode
    /**
     * When true, tapping a row unchecks all others, checks the tapped one and closes the dialog.
     * When false, a tap only toggles that row.
     */
    private boolean singleSelect;                               // whether single select edit
    private boolean allowReselect;                              // whether reselect allowed in single select edit

    private TextView positiveButton;
    private TextView actionButton;
    private TextView negativeButton;

    private LinearLayout itemContainer;

    /**
     * Starts with empty text and three empty labels. The length checks in onCreateContentView and
     * getDismissCode therefore never see null, and any part that is not set stays hidden.
     */
    public AlertDialogController() {
        super();

        title = "";
        message = "";

        choiceMode = 0;

        // Slots are indexed by button type: 0 negative, 1 positive, 2 action.
        buttonLabels = new String[3];

        for (int index = 0; index < buttonLabels.length; index++) {
            buttonLabels[index] = "";
        }
    }

    /**
     * May be called from any thread. The controller is built inside the posted Runnable, so view
     * work happens on the main looper and the call returns before the dialog appears.
     */
    public static void showTwoButtonAlert(final String title,
                                          final String message,
                                          final String positiveButtonTitle,
                                          final String negativeButtonTitle,
                                          final PresentationCompletionHandler completionHandler) {

        AppContext.postToMainLooper(AppContext.getInstance().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                final AlertDialogController alert = new AlertDialogController();

                alert.setTitleText(title);
                alert.setMessageText(message);
                // A null or empty title leaves that button hidden, so passing null for one title
                // gives a single-button dialog.
                alert.setButtonLabel(negativeButtonTitle, 0);
                alert.setButtonLabel(positiveButtonTitle, 1);
                alert.setChoiceMode(2);

                alert.showModal(completionHandler);
            }
        });
    }

    /**
     * Only the positive slot is set. Since slot 0 is empty, dismissing without a button gives code
     * 1, the same as pressing the button.
     */
    public static void showSingleButtonAlert(final String title,
                                             final String message,
                                             final String positiveButtonTitle,
                                             final PresentationCompletionHandler completionHandler) {

        AppContext.postToMainLooper(AppContext.getInstance().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                final AlertDialogController alert = new AlertDialogController();

                alert.setTitleText(title);
                alert.setMessageText(message);
                alert.setButtonLabel(positiveButtonTitle, 1);
                alert.setChoiceMode(2);

                alert.showModal(completionHandler);
            }
        });
    }

    /**
     * The action button sits in slot 2 and reports code 2 when pressed. With slot 0 set,
     * dismissing without a button gives 0.
     */
    public static void showThreeButtonAlert(final String title,
                                            final String message,
                                            final String positiveButtonTitle,
                                            final String negativeButtonTitle,
                                            final String actionButtonTitle,
                                            final PresentationCompletionHandler completionHandler) {

        AppContext.postToMainLooper(AppContext.getInstance().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                final AlertDialogController alert = new AlertDialogController();

                alert.setTitleText(title);
                alert.setMessageText(message);
                alert.setButtonLabel(negativeButtonTitle, 0);
                alert.setButtonLabel(actionButtonTitle, 2);
                alert.setButtonLabel(positiveButtonTitle, 1);
                alert.setChoiceMode(2);

                alert.showModal(completionHandler);
            }
        });
    }

    /**
     * Strings are read from the current Activity's resources on the calling thread, before the
     * post to the main looper, so an Activity must be available here.
     */
    public static void showSingleButtonAlertRes(int titleId,
                                                int message,
                                                int positiveButtonTitleId,
                                                PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        // Any id of 0 or less becomes null, which the setters turn into "", hiding that part of
        // the dialog.
        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String messageText = (message > 0) ? activity.getResources().getString(message) : null;
        String positiveButtonTitle = (positiveButtonTitleId > 0) ? activity.getResources().getString(positiveButtonTitleId) : null;

        AlertDialogController.showSingleButtonAlert(title, messageText, positiveButtonTitle, completionHandler);
    }

    /**
     * The first id fills the positive button and the second the negative one, following the
     * parameter order of showTwoButtonAlert.
     */
    public static void showTwoButtonAlertRes(int titleId,
                                             int message,
                                             int firstButtonTitleId,
                                             int secondButtonTitleId,
                                             PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String messageText = (message > 0) ? activity.getResources().getString(message) : null;
        String firstButtonTitle = (firstButtonTitleId > 0) ? activity.getResources().getString(firstButtonTitleId) : null;
        String secondButtonTitle = (secondButtonTitleId > 0) ? activity.getResources().getString(secondButtonTitleId) : null;

        AlertDialogController.showTwoButtonAlert(title, messageText, firstButtonTitle, secondButtonTitle, completionHandler);
    }

    public static void showSingleButtonAlertMixed(int titleId,
                                                  String message,
                                                  int positiveButtonTitleId,
                                                  PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String positiveButtonTitle = (positiveButtonTitleId > 0) ? activity.getResources().getString(positiveButtonTitleId) : null;

        AlertDialogController.showSingleButtonAlert(title, message, positiveButtonTitle, completionHandler);
    }

    /**
     * The message is already text, so only the title and button ids are resolved. The message
     * still goes through the HTML parsing in onCreateContentView.
     */
    public static void showTwoButtonAlertMixed(int titleId,
                                               String message,
                                               int firstButtonTitleId,
                                               int secondButtonTitleId,
                                               PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        // As in the other resource variants, an id of 0 or less becomes null, hiding the title.
        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String firstButtonTitle = (firstButtonTitleId > 0) ? activity.getResources().getString(firstButtonTitleId) : null;
        String secondButtonTitle = (secondButtonTitleId > 0) ? activity.getResources().getString(secondButtonTitleId) : null;

        // As in showTwoButtonAlertRes, firstButtonTitle lands in the positive slot and
        // secondButtonTitle in the negative one.
        AlertDialogController.showTwoButtonAlert(title, message, firstButtonTitle, secondButtonTitle, completionHandler);
    }

    public static void showConfirmAlert(final String title,
                                        final String message,
                                        final String positiveButtonTitle,
                                        final PresentationCompletionHandler completionHandler) {

        AppContext.postToMainLooper(AppContext.getInstance().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                AlertDialogController alert = new AlertDialogController();

                alert.setTitleText(title);
                alert.setMessageText(message);
                alert.setButtonLabel(positiveButtonTitle, 1);
                // Mode 0 differs from the button alerts only in how item check images are drawn.
                // With no items set, the view looks the same as a single-button alert.
                alert.setChoiceMode(0);

                alert.showModal(completionHandler);
            }
        });
    }

    public static void showConfirmAlertRes(int titleId,
                                           int message,
                                           int positiveButtonTitleId,
                                           PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String messageString = (message > 0) ? activity.getResources().getString(message) : null;
        String positiveButtonTitle = (positiveButtonTitleId > 0) ? activity.getResources().getString(positiveButtonTitleId) : null;

        AlertDialogController.showConfirmAlert(title, messageString, positiveButtonTitle, completionHandler);
    }

    public static void showConfirmAlertNoMessage(int titleId,
                                                 int okayButtonTitleId,
                                                 PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String positiveButtonTitle = (okayButtonTitleId > 0) ? activity.getResources().getString(okayButtonTitleId) : null;

        // Passes "" rather than null. Both end up empty, so the message view is hidden.
        AlertDialogController.showConfirmAlert(title, "", positiveButtonTitle, completionHandler);
    }

    public static void showListAlertRes(int titleId,
                                        int message,
                                        int positiveButtonTitleId,
                                        int negativeButtonTitleId,
                                        List<AlertListItem> items,
                                        PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        String messageText = (message > 0) ? activity.getResources().getString(message) : null;

        // Resolves only the message here and hands the remaining ids to showListAlertMixed, which
        // resolves them.
        AlertDialogController.showListAlertMixed(titleId, messageText, positiveButtonTitleId, negativeButtonTitleId, items, completionHandler);
    }

    public static void showListAlertMixed(int titleId,
                                          String message,
                                          int positiveButtonTitleId,
                                          int negativeButtonTitleId,
                                          List<AlertListItem> items,
                                          PresentationCompletionHandler completionHandler) {

        AppContext appContext = AppContext.getInstance();
        Activity activity = appContext.getActivity();

        String title = (titleId > 0) ? activity.getResources().getString(titleId) : null;
        String positiveButtonTitle = (positiveButtonTitleId > 0) ? activity.getResources().getString(positiveButtonTitleId) : null;
        String negativeButtonTitle = (negativeButtonTitleId > 0) ? activity.getResources().getString(negativeButtonTitleId) : null;

        AlertDialogController.showListAlert(title, message, positiveButtonTitle, negativeButtonTitle, items, completionHandler);
    }

    /**
     * The list alert uses mode 1, so each row shows a checkbox drawable. singleSelect is never set
     * here, so taps only toggle rows, and the dialog closes through the buttons or dismiss().
     */
    public static void showListAlert(final String title,
                                     final String message,
                                     final String positiveButtonTitle,
                                     final String negativeButtonTitle,
                                     final List<AlertListItem> items,
                                     final PresentationCompletionHandler completionHandler) {

        AppContext.postToMainLooper(AppContext.getInstance().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                AlertDialogController alert = new AlertDialogController();

                alert.setTitleText(title);
                alert.setMessageText(message);
                alert.setButtonLabel(positiveButtonTitle, 1);
                alert.setButtonLabel(negativeButtonTitle, 0);
                alert.setItems(items);
                alert.setChoiceMode(1);

                alert.showModal(completionHandler);
            }
        });
    }

    public final void setChoiceMode(int mode) {

        choiceMode = mode;
    }

    public final void setTitleText(String title) {

        this.title = ((title == null) ? "" : title);
    }

    public final void setMessageText(String message) {

        this.message = ((message == null) ? "" : message);
    }

    /**
     * buttonType indexes buttonLabels directly, so it must be 0, 1 or 2. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setButtonLabel(String label, int buttonType) {

        buttonLabels[buttonType] = ((label == null) ? "" : label);
    }

    public final List<AlertListItem> getItems() {
        return items;
    }

    /**
     * Must be called before the content view is built. Rows are created once in
     * onCreateContentView and are not rebuilt when this list changes later.
     */
    public final void setItems(List<AlertListItem> items) {
        this.items = items;
    }

    /**
     * Read only in onClick, so it can be changed while the dialog is up.
     */
    public final void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * Wraps the base dialog so that touching outside closes it and, once it is shown, focus and
     * the separators are set from the laid-out views.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                View frame = getView();

                View choice = null;

                // Focus goes to the first list row, or else to the first visible button in the
                // order positive, action, negative. With no items and all buttons hidden, nothing
                // gets focus.
                if ((items != null) && (items.size() > 0)) {
                    choice = itemContainer.getChildAt(0);
                }
                else if (positiveButton.getVisibility() == View.VISIBLE) {
                    choice = positiveButton;
                }
                else if (actionButton.getVisibility() == View.VISIBLE) {
                    choice = actionButton;
                }
                else if (negativeButton.getVisibility() == View.VISIBLE) {
                    choice = negativeButton;
                }

                if (choice != null) {
                    choice.requestFocus();
                }

                View topSeparator = frame.findViewById(R.id.top_separator);
                View bottomSeparator = frame.findViewById(R.id.bottom_separator);

                ScrollView scrollView = (ScrollView) frame.findViewById(R.id.scrollview);
                View childView = frame.findViewById(R.id.scrollable_content);

                // Visible height of the scroll area without its padding, floored at 0. For
                // example, a 500 px ScrollView with 20 px top and bottom padding gives 460, and
                // 600 px of content overflows, which shows both separators.
                int height = Math.max(scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom(), 0);
                boolean overflow = (height < childView.getHeight());

                topSeparator.setVisibility(overflow ? View.VISIBLE : View.INVISIBLE);
                bottomSeparator.setVisibility(overflow ? View.VISIBLE : View.INVISIBLE);
            }
        });

        return dialog;
    }

    /**
     * Builds the view tree from the stored state. It also caches the three buttons and
     * itemContainer, which onShow, onClick and updateCheckImage use later.
     */
    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View resultView = inflater.inflate(R.layout.alert_layout, container, false);

        View titleBar = resultView.findViewById(R.id.title_bar);

        // The whole title bar is hidden, not only the text view, when no title was set.
        if (title.length() > 0) {
            ((TextView) resultView.findViewById(R.id.title)).setText(title);
        }
        else {
            titleBar.setVisibility(View.GONE);
        }

        TextView messageText = (TextView) resultView.findViewById(R.id.message);

        if (message.length() > 0) {
            Spanned htmlMessage;
            // On API 24 and later, FROM_HTML_MODE_LEGACY gives the same result as the
            // single-argument call used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                htmlMessage = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                htmlMessage = Html.fromHtml(message);
            }
            // The parsed HTML goes into a mutable builder so its URL spans can be swapped in place
            // before the text is set.
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlMessage);
            URLSpan[] urls = strBuilder.getSpans(0, htmlMessage.length(), URLSpan.class);

            // Loop through each of the URLSpan objects to replace them all with our custom span
            for (URLSpan span : urls) {
                replaceUrlSpan(strBuilder, span);
            }

            messageText.setText(strBuilder);
            // Make the links clickable
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            messageText.setVisibility(View.VISIBLE);
        }
        else {
            messageText.setVisibility(View.GONE);
        }

        // A button is shown, labelled and given this listener only when its slot has text. Hidden
        // buttons never receive clicks, so onClick can match them by reference.
        positiveButton = (TextView) resultView.findViewById(R.id.positive);

        if (buttonLabels[1].length() > 0) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(buttonLabels[1]);

            positiveButton.setOnClickListener(this);
        }
        else {
            positiveButton.setVisibility(View.GONE);
        }

        actionButton = (TextView) resultView.findViewById(R.id.action);

        if (buttonLabels[2].length() > 0) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(buttonLabels[2]);

            actionButton.setOnClickListener(this);
        }
        else {
            actionButton.setVisibility(View.GONE);
        }

        negativeButton = (TextView) resultView.findViewById(R.id.negative);

        if (buttonLabels[0].length() > 0) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(buttonLabels[0]);

            negativeButton.setOnClickListener(this);
        }
        else {
            negativeButton.setVisibility(View.GONE);
        }

        itemContainer = (LinearLayout) resultView.findViewById(R.id.itemList);

        if ((items != null) && (items.size() > 0)) {
            // viewOnly hides every check image. It is true in mode 3, and in mode 0 when no item
            // is checked. For example, mode 0 with three unchecked items shows no images, but one
            // checked item shows the image on that row only.
            boolean viewOnly = (choiceMode == 3);

            // in mode 0 the check images are only shown when at least one item is checked
            if (!viewOnly && (choiceMode == 0)) {
                viewOnly = true;

                for (AlertListItem item : items) {
                    if (item.isChecked()) {
                        viewOnly = false;
                        break;
                    }
                }
            }

            // Each row is inflated without being attached and then added, so the order of children
            // matches the order of items, which onClick relies on.
            for (AlertListItem item : items) {
                View itemView = inflater.inflate(R.layout.alert_check_item, itemContainer, false);

                TextView itemTitle = (TextView) itemView.findViewById(R.id.title);
                TextView itemMessage = (TextView) itemView.findViewById(R.id.subtitle);
                ImageView itemImage = (ImageView) itemView.findViewById(R.id.image);

                if (item.image != null) {
                    itemImage.setImageBitmap(item.image);
                    itemImage.setVisibility(View.VISIBLE);
                }
                else {
                    itemImage.setVisibility(View.GONE);
                }

                if (item.title.length() > 0) {
                    itemTitle.setText(item.title);

                    // Only a positive line count limits the title and adds an ellipsis at the end.
                    if (item.lines > 0) {
                        itemTitle.setLines(item.lines);
                        itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
                else {
                    itemTitle.setVisibility(View.GONE);
                }

                if (item.subtitle.length() > 0) {
                    itemMessage.setText(item.subtitle);
                }
                else {
                    itemMessage.setVisibility(View.GONE);
                }

                if (viewOnly) {
                    itemView.findViewById(R.id.check_image).setVisibility(View.GONE);
                }
                else {
                    updateCheckImage(itemView, item.isChecked());
                }

                // The item is stored as the view's tag. onClick uses it to tell row clicks from
                // button clicks and to find the item.
                itemView.setOnClickListener(this);
                itemView.setTag(item);

                itemContainer.addView(itemView);
            }
        }
        else {
            itemContainer.setVisibility(View.GONE);
        }

        return resultView;
    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same range and with the same flags. Start,
     * end and flags are read first, because they can no longer be read once the old span is
     * removed.
     */
    protected final void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    String url = span.getURL();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(browserIntent);

                    // A followed link closes the dialog with code 3. If parsing the URL or
                    // starting the activity throws, the exception is caught and the dialog stays
                    // open.
                    dismiss(3);
                } catch (Exception e) {

                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    @Override
    public final int getModalTheme() {

        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    // dismiss code used when the dialog is dismissed without a button press
    private int getDismissCode() {

        int dismissCode = 0;

        // The code for closing without a button press. If a negative label exists it is 0;
        // otherwise it is 1 for a positive button, 2 for an action button, 1000 when items exist,
        // or 0 if none of these. For example, a single-button alert gives 1. Note that 1000 is
        // also the code for choosing the first item.
        if (buttonLabels[0].length() <= 0) {
            if (buttonLabels[1].length() > 0) {
                dismissCode = 1;
            }
            else if (buttonLabels[2].length() > 0) {
                dismissCode = 2;
            }
            else if ((items != null) && (items.size() > 0)) {
                dismissCode = 1000;
            }
        }

        return dismissCode;
    }

    /**
     * Every dismissal without an argument goes through getDismissCode, so it reports the
     * button-based default code.
     */
    @Override
    public final void dismiss() {

        dismiss(getDismissCode());
    }

    /**
     * Sets the row's check drawable for the current mode. Mode 0 clears the image when unchecked.
     * Mode 3 hides the view. Other modes show the on or off checkbox.
     */
    private void updateCheckImage(View itemView, boolean checked) {

        ImageView imageView = (ImageView) itemView.findViewById(R.id.check_image);

        Resources resources = getResources();

        Drawable image = null;

        if (choiceMode == 0) {
            if (checked) {
                image = resources.getDrawable(R.drawable.icon_check_checked);
            }
        }
        else {
            if (choiceMode == 3) {
                imageView.setVisibility(View.GONE);
            }
            else {
                image = checked ? resources.getDrawable(android.R.drawable.checkbox_on_background) : resources.getDrawable(android.R.drawable.checkbox_off_background);
            }

        }
        // Mode 3 has already hidden the view, so its background is left alone.
        if (choiceMode != 3) {
            imageView.setBackgroundDrawable(image);
        }
    }

    /**
     * Buttons are matched by the references cached in onCreateContentView. Any other view is
     * treated as a row only if its tag is an AlertListItem.
     */
    @Override
    public final void onClick(View v) {

        if (v == positiveButton) {
            dismiss(1);
        }
        else if (v == actionButton) {
            dismiss(2);
        }
        else if (v == negativeButton) {
            dismiss(0);
        }
        else if (v.getTag() instanceof AlertListItem) {
            final AlertListItem listItem = (AlertListItem) v.getTag();

            if (singleSelect) {
                // A tap on an already-checked row is ignored unless allowReselect is set.
                if (allowReselect || !listItem.isChecked()) {
                    int checkedIndex = 0;

                    // Clears every item and its row image, and finds the tapped row's index. The
                    // index relies on items and itemContainer's children being in the same order.
                    for (int index = 0; index < items.size(); index++) {
                        AlertListItem item = items.get(index);

                        item.setChecked(false);

                        View itemView = itemContainer.getChildAt(index);

                        updateCheckImage(itemView, false);

                        if (item == listItem) {
                            checkedIndex = index;
                        }
                    }

                    // Every item was just unchecked, so this toggle always ends with the tapped
                    // item checked.
                    listItem.setChecked(!listItem.isChecked());

                    updateCheckImage(v, listItem.isChecked());

                    // The code is 1000 plus the row index, so the third row gives 1002. The 250 ms
                    // delay lets the new check image appear before the dialog closes.
                    final int dismissCode = checkedIndex + 1000;

                    // Dismiss after a short delay
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss(dismissCode);
                        }
                    }, 250L);
                }
            }
            else {
                // In multi-select a tap only toggles the row and updates its image. The dialog
                // stays open until a button or dismiss() closes it.
                listItem.setChecked(!listItem.isChecked());

                updateCheckImage(v, listItem.isChecked());
            }
        }
    }
}
