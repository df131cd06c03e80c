/*
 * Fetches detailed information for one file or folder from the remote data endpoint and opens the
 * details screen with the result. execute reads the item's fields from the argument Bundle and
 * resolves the query type. It then builds an ItemQueryDto and passes it, with a GUI callback, to
 * an endpoint taken fresh from the provider, while a progress dialog is shown. The callback either
 * renders the returned DetailDescriptionItem into the shared visitor and starts DetailsActivity,
 * or maps the failure to a WarningActivity screen. cancel, the dialog's cancel listener and the
 * callback share the dialog and callback fields, so execute must run before cancel.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import javax.inject.Provider;

/**
 * Action that retrieves Details on a file from the remote endpoint.
 */
@AutoFactory
public class RetrieveDetailsAction implements Constants, FileAction {

    final Log log;
    /**
     * Built once in the constructor and filled again by every result, so each details screen this
     * action launches receives the same visitor instance.
     */
    final DetailDescriptionVisitorImpl visitor;
    private final Analytics analytics;
    private final TypeRecognized typeRecognized;
    final DialogFactory dialogFactory;
    final Activity activity;
    final Converter converter;
    final CsDaoOperation daoOperation;
    /**
     * Set by execute and returned by getArguments; null until execute has run.
     */
    private Bundle arguments;
    private final ApiConfigManager apiConfigManager;
    FileActionListener listener;
    private final int actionType = 4;
    /**
     * Progress dialog created in execute; the callback and cancel read this field when they run,
     * so it can be assigned after the callback object is built.
     */
    Dialog dialog;
    /**
     * Kept as a Provider so that each execute call asks it for an endpoint instead of holding one
     * from construction.
     */
    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    private AbstractGuiCallback<DetailDescriptionItem> callback;

    public RetrieveDetailsAction(
            @Provided Log log,  @Provided TypeRecognized typeRecognized, @Provided ApiConfigManager apiConfigManager,
            @Provided Provider<RemoteDataEndPoint> remoteEndPointProvider,
            @Provided DialogFactory dialogFactory,
            @Provided Converter converter,
            @Provided CsDaoOperation daoOperation,
            @Provided Analytics analytics,
            // Factory method parameters
            Activity activity
        ) {

        this.log = log ;
        this.typeRecognized = typeRecognized;
        this.apiConfigManager = apiConfigManager;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.dialogFactory = dialogFactory;
        this.converter = converter;
        this.daoOperation = daoOperation;
        //Display content requires the Activity
        this.activity = activity;
        // Created here because it needs the Activity that the factory method supplies.
        visitor = new DetailDescriptionVisitorImpl(this.activity, apiConfigManager);
        this.analytics = analytics;
    }

    @Override
    public final boolean execute(Bundle arguments, FileActionListener listener) {
        this.arguments = arguments;
        this.listener = listener;

        // The callback reads dialog, activity and listener at call time; it is stored in a field
        // so cancel can reach it.
        callback = new AbstractGuiCallback<DetailDescriptionItem>() {
            @Override
            public final void onResult(final DetailDescriptionItem item) {
                dialogFactory.dismissDialog(activity, dialog);

                // accept uses the converter and DAO to fill the visitor with the item's details;
                // the filled visitor is then parceled under response_singular for DetailsActivity.
                item.accept(converter, daoOperation, visitor);

                Bundle bundle = new Bundle();
                bundle.putParcelable("response_singular", visitor);

                Intent i = new Intent(activity, DetailsActivity.class);
                i.putExtras(bundle);
                activity.startActivity(i);

                // The listener is optional; a null listener only skips the confirmation.
                if (listener != null) {
                    listener.onActionConfirmed(RetrieveDetailsAction.this);
                }
            }

            @Override
            public final boolean onError(final Exception e) {
                // The rest is posted with runOnUiThread so that dismissing the dialog and starting
                // the warning Activity happen on the UI thread.
                super.onError(e);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        log.warn("RetrieveDetailsAction", e.getMessage());
                        dialogFactory.dismissDialog(activity, dialog);

                        // Failures map three ways. Any non-ModelException shows a generic warning.
                        // A ModelException with code "404" shows a different warning and reports
                        // cancellation with an EmptyAction built from null and 5. Any other
                        // ModelException code only logs and dismisses the dialog, and the listener
                        // is not told.
                        if (!(e instanceof ModelException)) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.ri);
                            bundle.putInt("HEAD", R.string.ti);
                            bundle.putInt("BODY", R.string.th);
                            bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                            Intent in = new Intent(activity, WarningActivity.class);
                            in.putExtras(bundle);
                            activity.startActivity(in);
                        } else {
                            if ("404".equals(((ModelException) e).getCode())) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("TITLE", R.string.fd);
                                bundle.putInt("HEAD", R.string.fe);
                                bundle.putInt("BODY", R.string.ff);
                                bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                                Intent in = new Intent(activity, WarningActivity.class);
                                in.putExtras(bundle);
                                activity.startActivity(in);
                                if (listener != null) {
                                    listener.onActionCancelled(new EmptyAction(null, 5));
                                }
                            }
                        }
                    }
                });
                return false;
            }

            @Override
            public final void cancel() {
                // Dismisses the dialog after the base cancel, so the progress UI closes whether
                // cancellation comes from the dialog or from the outer cancel.
                super.cancel();
                dialogFactory.dismissDialog(activity, dialog);
            }
        };
        // The callback is given the application context rather than the Activity.
        callback.setContext(activity.getApplicationContext());

        // The cancel listener routes a user cancel of the progress dialog to the outer cancel,
        // which cancels the callback and dismisses the dialog again.
        dialog = dialogFactory.createProgressDialog(activity, false, null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancel();
                    }
                });

        // A new endpoint is requested on every execute.
        DataEndPoint endPoint = remoteEndPointProvider.get();

        ItemQueryDto dto = null;
        // ALL and RECENT do not name a concrete type, so the media type is derived from the mime
        // type and extension; any other item_type value is used as the query type unchanged.
        String typeOfQuery = arguments.getString("item_type");
        if ("ALL".equals(typeOfQuery) || "RECENT".equals(typeOfQuery)) {
            String mimeType = arguments.getString("mime_type");
            String extension = arguments.getString("extension");

            typeOfQuery = typeRecognized.getMediaType(mimeType, extension);

            // When no media type matches, a warning quoting the raw values is shown, with missing
            // ones printed as null. No request is sent, the progress dialog is never shown and
            // execute still returns true.
            if (typeOfQuery == null) {
                if (mimeType == null) {
                    mimeType = "null";
                }
                if (extension == null) {
                    extension = "null";
                }
                Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.ri);
                bundle.putInt("HEAD", R.string.ti);
                bundle.putString("BODY_FULL", "An item of \n"
                        + "mime:\t" + mimeType + '\n' + "extension:\t" + extension + '\n'
                        + "has not been recognized.");
                bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                Intent in = new Intent(activity, WarningActivity.class);
                in.putExtras(bundle);
                activity.startActivity(in);
            }
        }

        if (typeOfQuery != null) {
            dto = new ItemQueryDto();
            dto.setShareUid(arguments.getString("share_uid"));
            dto.setServer(arguments.getString("server"));
            // Folder paths are assembled rather than taken as given. Example: repository "r1",
            // path "docs" and name "a.txt" give a space, the repository base path and "r1",
            // followed by "/path=docs/a.txt". With no repository and a null path the result is
            // "/path=/a.txt".
            if (typeOfQuery.equals("BROWSE FOLDER")) {
                String repository = "";
                String repositoryFromApi = arguments.getString("repository");
                if (repositoryFromApi != null && !repositoryFromApi.isEmpty()) {
                    repository = " " + apiConfigManager.getRepositoryBasePath() + repositoryFromApi;
                }
                String path = arguments.getString("path");
                if (path == null) {
                    path = "";
                }
                // Adds the slash only when it is missing, so "docs" and "docs/" both become
                // "docs/".
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                final String relativePath = repository + "/path=" + path
                        + arguments.getString("name");
                dto.setPath(new Path(relativePath));
            } else {
                // Non-folder items use the path argument unchanged.
                dto.setPath(new Path(arguments.getString("path")));
            }
            dto.setTypeOfItem(typeOfQuery);
        }

        if (dto != null) {
            // Song lookups are reported to analytics under the label "Music Info" before the
            // request goes out.
            if (dto.getTypeOfItem().equals("SONG")) {
                analytics.trackException("Music Info");
            }
            if (dialog != null) {
                dialog.show();
            }
            // The outcome arrives through the callback's onResult, onError or cancel.
            endPoint.getDetailedInformation(dto, callback);
        }

        // Returns true whether or not a request was sent.
        return true;
    }

    /**
     * Only valid after execute has assigned callback; the callback's own cancel also dismisses the
     * progress dialog.
     */
    public final void cancel() {
        callback.cancel();
    }
    @Override
    public final int getType() {
        return actionType;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }
}
