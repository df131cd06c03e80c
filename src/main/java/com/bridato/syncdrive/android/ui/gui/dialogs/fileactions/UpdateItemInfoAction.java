/*
 * Fetches detailed information for one item from a remote endpoint and reports the refreshed item
 * back to a listener. execute stores the arguments and listener and builds a new callback. When
 * the context is an Activity it also creates a progress dialog. It then turns the bundle's item
 * type into a query (resolving ALL or RECENT through the type recognizer), shows the dialog and
 * sends the query. On a result, the callback copies two fields onto the held item and passes an
 * UpdateAction to onActionConfirmed. On an error, it dismisses the dialog and may start
 * WarningActivity. cancel() needs execute to have run first, because the callback only exists
 * after it.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import javax.inject.Provider;

@AutoFactory
public class UpdateItemInfoAction implements FileAction, Constants {

    /**
     * Set to 8 in the constructor and never changed; getType returns it.
     */
    private final int type;
    /**
     * Set through setPayload and copied unchanged into each UpdateAction sent to the listener.
     */
    Object    payload;
    FileActionListener listener;
    private final TypeRecognized                                    typeRecognizer;
    private final ApiConfigManager                                  configManager;
    private final Provider<RemoteDataEndPoint> endPointProvider;
    /**
     * Replaced on every execute call; cancel() calls through it, so it is null until execute has
     * run.
     */
    private       AbstractGuiCallback<DetailDescriptionItem>        callback;
    /**
     * The callback mutates this same object on a result and then hands it on, so the caller's
     * reference sees the updated fields.
     */
    private              DescriptionItem item;
    final                DialogFactory  dialogFactory;
    final                Context        context;
    /**
     * When true, no progress dialog is created and no WarningActivity is started, so every branch
     * below that needs an Activity is skipped.
     */
    final                boolean        nonActivityContext;
    /**
     * Assigned only in execute and only for an Activity context; otherwise it stays null.
     */
    Dialog dialog;
    private              Bundle         arguments;
    private              int            actionId;

    /**
     * Value holder passed to onActionConfirmed to carry the action id, the updated item and the
     * payload; its own execute does nothing and returns true, and getArguments returns null.
     */
    public static class UpdateAction implements FileAction {

        private DescriptionItem item;
        private int             actionId;
        private Object payload;

        public UpdateAction(int actionId, DescriptionItem item, Object payload) {
            this.item = item;
            this.actionId = actionId;
            this.payload = payload;
        }

        @Override
        public boolean execute(Bundle arguments, FileActionListener listener) {
            return true;
        }

        @Override
        public int getType() {
            return 7;
        }

        @Override
        public Bundle getArguments() {
            return null;
        }

        public Object getPayload() {
            return payload;
        }

        public DescriptionItem getItem() {
            return item;
        }

        public int getActionId() {
            return actionId;
        }
    }

    /**
     * The endpoint is kept as a Provider, and execute calls get() on it each time it runs; the
     * other dependencies are single instances.
     */
    public UpdateItemInfoAction(@Provided final TypeRecognized typeRecognizer,
            @Provided final ApiConfigManager configManager, @Provided final Provider<RemoteDataEndPoint> endPointProvider,
            @Provided final DialogFactory dialogFactory, final Context context, final DescriptionItem item,
            final int actionId) {
        this.typeRecognizer = typeRecognizer;
        this.configManager = configManager;
        this.endPointProvider = endPointProvider;
        this.dialogFactory = dialogFactory;
        this.context = context;
        // Decided once here; a Service or application context counts as a non-Activity context.
        this.nonActivityContext = !(context instanceof Activity);
        this.type = 8;
        this.item = item;
        this.actionId = actionId;
    }

    public final void setPayload(final Object payload) {
        this.payload = payload;
    }

    @Override
    public final boolean execute(final Bundle arguments, final FileActionListener listener) {
        this.arguments = arguments;
        this.listener = listener;
        this.callback = new AbstractGuiCallback<DetailDescriptionItem>() {

            @Override
            public void onResult(final DetailDescriptionItem gsonDescriptionItem) {
                // The dialog exists only for an Activity context, so dismissal is guarded the same
                // way.
                if (!nonActivityContext) {
                    dialogFactory.dismissDialog((Activity) context, dialog);
                }

                if (UpdateItemInfoAction.this.listener != null) {
                    // Only the transcoded path and the link flag are copied from the response; all
                    // other fields of the held item keep their values.
                    DescriptionItem item = gsonDescriptionItem.getItem();
                    UpdateItemInfoAction.this.item.setTranscodedPath(item.getTranscodedPath());
                    UpdateItemInfoAction.this.item.setLinkFound(item.getLinkFound());
                    UpdateItemInfoAction.this.listener.onActionConfirmed(
                            new UpdateAction(actionId, UpdateItemInfoAction.this.item, payload));
                }
            }

            @Override
            public boolean onError(final Exception exception) {
                super.onError(exception);

                if (!nonActivityContext) {
                    dialogFactory.dismissDialog((Activity) context, dialog);
                }

                // Without an activity no warning is shown and the listener is not told.
                if (!nonActivityContext) {
                    // A ModelException with code "404" shows a warning and reports
                    // onActionCancelled with an EmptyAction. A ModelException with any other code
                    // does nothing further. Any other exception shows a different warning and
                    // tells the listener nothing.
                    if (exception instanceof ModelException) {
                        if ("404".equals(((ModelException) exception).getCode())) {
                            if (!nonActivityContext) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("TITLE", R.string.fd);
                                bundle.putInt("HEAD", R.string.fe);
                                bundle.putInt("BODY", R.string.ff);
                                bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                                final Intent intent = new Intent(context, WarningActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }

                            if (UpdateItemInfoAction.this.listener != null) {
                                UpdateItemInfoAction.this.listener.onActionCancelled(new EmptyAction(null, 5));
                            }
                        }
                    } else {
                        if (!nonActivityContext) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.ri);
                            bundle.putInt("HEAD", R.string.ti);
                            bundle.putInt("BODY", R.string.th);
                            bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                            final Intent intent = new Intent(context, WarningActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    }
                }
                // Returned after handling, whichever branch ran.
                return false;
            }

            @Override
            public void cancel() {
                super.cancel();
                if (!nonActivityContext) {
                    dialogFactory.dismissDialog((Activity) context, dialog);
                }
            }
        };

        // The callback receives the application context rather than the Activity itself.
        callback.setContext(context.getApplicationContext());

        if (!nonActivityContext) {
            // Cancelling the dialog, for example with the back button, runs this object's
            // cancel(), which cancels the callback; the callback's cancel then dismisses the
            // dialog.
            dialog = dialogFactory
                    .createProgressDialog((Activity) context, false, null, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // OnCancelListener declares no cancel(), so this call resolves to the
                            // enclosing UpdateItemInfoAction.cancel().
                            cancel();
                        }
                    });
        }

        // Obtained before the query is built, so get() is called even when no request ends up
        // being sent.
        final DataEndPoint dataEndPoint = endPointProvider.get();

        ItemQueryDto itemQueryDto = null;
        String mainItemType = arguments.getString("item_type");

        // For ALL and RECENT the bundle type is replaced by one derived from the mime type and
        // extension, and the result may be null.
        if ("ALL".equals(mainItemType) || "RECENT".equals(mainItemType)) {
            String itemMimetype = arguments.getString("mime_type");
            String itemExtension = arguments.getString("extension");
            mainItemType = typeRecognizer.getMediaType(itemMimetype, itemExtension);

            // When recognition fails, itemQueryDto stays null, so no request is sent, the dialog
            // is never shown and the listener gets no call. Only the warning is shown, and only
            // for an Activity context.
            if (mainItemType == null) {
                if (itemMimetype == null) {
                    itemMimetype = "null";
                }

                if (itemExtension == null) {
                    itemExtension = "null";
                }

                if (!nonActivityContext) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.ri);
                    bundle.putInt("HEAD", R.string.ti);
                    bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                    bundle.putString("BODY_FULL", "An item of \n" + "mime:\t" + itemMimetype +
                            "\nextension:\t" + itemExtension + "\nhas not been " + "recognized.");

                    final Intent intent = new Intent(context, WarningActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        }

        if (mainItemType != null) {
            itemQueryDto = new ItemQueryDto();
            itemQueryDto.setShareUid(arguments.getString("share_uid"));
            itemQueryDto.setServer(arguments.getString("server"));
            // Builds the path from repository, path and name. For example, repository "r1", path
            // "a/b" and name "f" give " " + base + "r1/path=a/b/f". With a null or empty
            // repository they give "/path=a/b/f". A null name is appended as the text "null".
            if(mainItemType.equals("BROWSE FOLDER")){
                String repository = arguments.getString("repository");
                String castRepo = "";
                if(repository != null && !repository.isEmpty()){
                    castRepo = " "+configManager.getRepositoryBasePath()+repository;
                }
                String path = arguments.getString("path");
                    if(path == null){
                        path = "";
                    }
                    // Guarantees exactly one separator is added before the name when the path
                    // lacks a trailing slash; a null path becomes "/".
                    if(!path.endsWith("/")){
                        path += "/";
                    }
                String name = arguments.getString("name");
                    itemQueryDto.setPath(new Path(castRepo + "/path=" +path+name));
            }else {
                // Every other type passes the path argument through unchanged, including null.
                itemQueryDto.setPath(new Path(arguments.getString("path")));
            }

            itemQueryDto.setTypeOfItem(mainItemType);
        }

        if (itemQueryDto != null) {
            if (!nonActivityContext) {
                // Shown only once a query exists, just before the asynchronous request starts.
                dialog.show();
            }
            dataEndPoint.getDetailedInformation(itemQueryDto, callback);
        }

        // Returns true whether or not a request was sent.
        return true;
    }

    /**
     * Fails if execute has never run, because callback is still null then.
     */
    public final void cancel() {
        callback.cancel();
    }

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final Bundle getArguments() {
        // Returns null before the first execute; afterwards it returns the bundle from the latest
        // call.
        return arguments;
    }

}
