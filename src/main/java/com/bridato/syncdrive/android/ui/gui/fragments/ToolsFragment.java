/*
 * Shows a tools screen as a list whose labels and styling depend on account state, and opens a
 * restore screen when the first row is tapped. onCreateView chooses the main list's adapter from
 * isDvAccountInactive. When the "vobs" feature flag is on, the alert code is not 103 and the user
 * is not logged in, it also reveals a second list whose taps launch login or merge activities, or
 * show an information dialog for alert code 102. The fragment registers with
 * DownloadDescriptionItemHolder so that restore start and stop events toggle a status label on the
 * UI thread, and it unregisters in onDestroyView. onResume and onPause share vztLoginFromTools to
 * show and later dismiss a progress dialog.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

public class ToolsFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener, Constants,
        DownloadDescriptionItemHolder.OnRestoreChangeListener {

    /**
     * ToolsAdapter reads this when it first inflates a row, and the header text reads it too;
     * onCreateView assigns it.
     */
    Typeface typeface;

    /**
     * This is the restore-in-progress label. It stays null until onCreateView runs with a non-null
     * container, and onResume dereferences it.
     */
    private TextView statusView;

    @Inject
    AuthenticationStorage authenticationStorage;
    @Inject
    ActivityLauncher mActivityLauncher;
    @Inject
    protected ApiConfigManager mApiConfigManager;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    protected DialogFactory mDialogFactory;
    @Inject
    DownloadDescriptionItemHolder mDownloadDescriptionItemHolder;
    @Inject
    DownloadQueue mDownloadQueue;
    @Inject
    FontUtil mFontUtil;
    @Inject
    LayoutInflater mLayoutInflater;
    @Inject
    NabUiUtils mNabUiUtils;
    @Inject
    NabUtil mNabUtil;
    @Inject
    PackageSignatureHelper mPackageSignatureHelper;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    UploadQueue mUploadQueue;
    @Inject
    WarningFactory mWarningFactory;
    /**
     * onResume creates this dialog and onPause dismisses it, but only when vztLoginFromTools was
     * true.
     */
    private Dialog vztDialog;
    /**
     * This holds the value of isVztLoginFromTools taken in onResume, so onPause acts on the same
     * decision and dismisses exactly the dialog that onResume showed.
     */
    private Boolean vztLoginFromTools;

    /**
     * Each row view carries one of these as its tag. The default text colors and icon are saved at
     * inflation so a recycled row can be reset before any type-specific styling is applied.
     */
    public static class ViewHolder {
        TextView titleView;
        ImageView iconView;
        ColorStateList defaultTextColors;
        Drawable defaultIcon;
    }
    
    /**
     * The row count comes from the constructor, and adapterType picks which string array labels
     * each position: 1 for the main list, 2 for the second list, 3 for an inactive account.
     * getItem returns null and the item id equals the position, so click handlers work only from
     * positions.
     */
    private class ToolsAdapter extends BaseAdapter {
        int itemCount;
        int adapterType;

        public ToolsAdapter(int type, int count) {
            adapterType = type;
            itemCount = count;
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder holder;
            // A row is inflated and its views are looked up only once, when no recycled view is
            // offered; after that the holder is read back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                v = mLayoutInflater.inflate(R.layout.cB, parent, false);
                holder.titleView = (TextView) v.findViewById(R.id.eM);
                holder.iconView= (ImageView) v.findViewById(R.id.z);
                holder.defaultTextColors = holder.titleView.getTextColors();
                holder.defaultIcon = holder.iconView.getDrawable();
                holder.titleView.setTypeface(typeface);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            // Colors and icon are reset on every bind, because a recycled row may still carry the
            // highlighted styling given to position 0.
            holder.titleView.setTextColor(holder.defaultTextColors);
            holder.iconView.setImageDrawable(holder.defaultIcon);
                switch (adapterType) {
                case 1:
                    // In the main list, only position 0 of a logged-in user gets a different text
                    // color and icon; every other row keeps the defaults restored above.
                    if (authenticationStorage.isLoggedIn()) {
                        if (position == 0) {
                            holder.titleView.setTextColor(getResources().getColor(R.color.o));
                            holder.iconView.setImageResource(R.drawable.cP);

                        }
                    }
                    // Labels are indexed by position, so the count given to the constructor must
                    // equal this array's length, which onCreateView ensures by sizing the adapter
                    // from the same array.
                    holder.titleView.setText(getResources().getStringArray(R.array.j)[position]);
                    break;
                case 2:
                    // The choice between two arrays uses the same isAuthorizationTypeVZT test that
                    // onCreateView used when sizing this adapter.
                    if (!mNabUtil.isAuthorizationTypeVZT()) {
                        holder.titleView.setText(getResources().getStringArray(R.array.k)[position]);
                    } else {
                        holder.titleView.setText(getResources().getStringArray(R.array.F)[position]);
                    }
                    break;
                case 3:
                    holder.titleView.setText(getResources().getStringArray(R.array.i)[position]);
                    break;
                }
            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = null;
        // With a null container the method returns null, without registering the restore listener
        // or building any views.
        if (container != null) {
            // The listener is registered before any views exist. Its callbacks check getActivity
            // and post to the UI thread, and onDestroyView clears it.
            mDownloadDescriptionItemHolder.setRestoreChangeListener(this);

            // Inflating with a null root means the XML root's layout params are not resolved
            // against the container.
            rootView = (ViewGroup) inflater.inflate(R.layout.cA, null);
            ListView listView = (ListView) rootView.findViewById(R.id.jJ);

            statusView = (TextView) rootView.findViewById(R.id.jL);

            // For example, an inactive account gets adapter type 3 and an active one gets type 1;
            // in both cases the count is the length of the array that type reads its labels from.
            if (mApiConfigManager.isDvAccountInactive()) {
                listView.setAdapter(new ToolsAdapter(3, getResources().getStringArray(R.array.i).length));
            } else {
                listView.setAdapter(new ToolsAdapter(1, getResources().getStringArray(R.array.j).length));
            }

            listView.setOnItemClickListener(this);

            // The adapters read this field when rows are inflated, so rows are styled with
            // whatever typeface it holds at that moment.
            typeface = mFontUtil.loadTypeface("RobotoRegular.ttf");

			// The second list depends on three checks in turn: the feature flag, an alert code
			// other than 103 (with -1 when there is none), and the user not being logged in
			// according to mAuthenticationStorage.
			if (mApiConfigManager.isFeatureFlagOn("vobs") && 103 != getAccountType()) {
				if (!mAuthenticationStorage.isLoggedIn()) {
					((LinearLayout) rootView.findViewById(R.id.eW)).setVisibility(View.VISIBLE);
					ListView vztListView = (ListView) rootView.findViewById(R.id.eV);
					if (!mNabUtil.isAuthorizationTypeVZT()) {
						vztListView.setAdapter(new ToolsAdapter(2, getResources().getStringArray(R.array.k).length));
					} else {
						vztListView.setAdapter(new ToolsAdapter(2, getResources().getStringArray(R.array.F).length));
					}

					vztListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Without the VZT authorization type, position 0 calls
							// launchVZTWifiLogin with 1 and position 1 starts the merge-accounts
							// login, while other positions do nothing. Alert code 102 replaces
							// either launch with the same information dialog.
							if (!mNabUtil.isAuthorizationTypeVZT()) {
								switch (position) {
                                    case 0:
                                        if (102 != getAccountType()) {
                                            mActivityLauncher.launchVZTWifiLogin(
                                                    getActivity(),
                                                    1);
                                        } else {
                                            String title = getString(R.string.iT);
                                            String msg = getString(R.string.iU);
                                            mNabUiUtils
                                                    .showAlertDialog(
                                                            getActivity(),
                                                            DialogDetails.MessageType.INFORMATION,
                                                            title,
                                                            msg,
                                                            null,
                                                            null,
                                                            getString(R.string.jY),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // The dialog's single button only dismisses it.
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                        }
                                        break;
                                    case 1:
                                        if (102 != getAccountType()) {
                                            mActivityLauncher
                                                    .launchMergeAccountsLoginActivity(getActivity());
                                        } else {
                                            String title = getString(R.string.iT);
                                            String msg = getString(R.string.iU);
                                            mNabUiUtils
                                                    .showAlertDialog(
                                                            getActivity(),
                                                            DialogDetails.MessageType.INFORMATION,
                                                            title,
                                                            msg,
                                                            null,
                                                            null,
                                                            getString(R.string.jY),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                        }
                                        break;
                                    default:
                                        break;
                                }
							} else {
								// With the VZT authorization type, every position behaves the same
								// way: it starts the merge-accounts login, or shows the dialog
								// when the alert code is 102.
								if (102 != getAccountType()) {
									mActivityLauncher.launchMergeAccountsLoginActivity(getActivity());
								} else {
									String title= getString(R.string.iT);
									String msg = getString(R.string.iU);
									mNabUiUtils.showAlertDialog(getActivity(),
											DialogDetails.MessageType.INFORMATION, title, msg, null, null,
											getString(R.string.jY), new  DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
								}
							}
						}
					});
				}
			}

            final TextView toolsTextView = (TextView) rootView.findViewById(R.id.jK);
            toolsTextView.setTypeface(typeface);
        }

        return rootView;
    }

    /**
     * Returns the alert code from the account properties, or -1 when either the properties or
     * their alert is null. Because -1 differs from both 102 and 103, such accounts can see the
     * second list and take the launch paths.
     */
    private int getAccountType() {
        AccountProperties accountProperties = mNabUtil.getAccountProperties();
        return accountProperties != null && accountProperties.getAlert() != null? accountProperties.getAlert().getCode():-1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is only ever made visible here; hiding it is left to onRestoreStopped.
        if (mDownloadDescriptionItemHolder.getDownloading()) {
            statusView.setVisibility(View.VISIBLE);
        }
        vztLoginFromTools = mNabUiUtils.isVztLoginFromTools();
        if(vztLoginFromTools){
            // The progress dialog stays up until onPause dismisses it.
            vztDialog = mDialogFactory.createProgressDialog(getActivity(), true, null, null);
            vztDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(vztLoginFromTools){
            // Clearing the flag means the next onResume shows no dialog unless NabUiUtils sets the
            // flag again.
            mNabUiUtils.setVztLoginFromTools(false);
            vztDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only position 0 does anything. The checks run in order, so an ongoing restore is
        // reported before an active download queue; either case shows one warning and skips
        // starting the restore.
        boolean hasError = false;
        switch (position) {
        case 0:
            if (mDownloadDescriptionItemHolder.getDownloading()) {
                showWarning("cant_restore_restore_in_progress");
                hasError = true;
            } else if (mDownloadQueue.isActive()) {
                showWarning("cant_restore_download_in_progress");
                hasError = true;
            }
            if (!hasError) {
                Intent i = new Intent(getActivity(), RestoreActivity.class);
                // The package's certificate bytes are passed to RestoreActivity under the extra
                // key cert_bytes.
                byte[] certBytes = mPackageSignatureHelper.getCertificateBytes();
                i.putExtra("cert_bytes", certBytes);
                startActivity(i);
            }
            break;

        }
    }

    private void showWarning(final String msg) {
        Activity activity = getActivity();
        // Without an attached activity there is no context to build the intent from, so the
        // warning is skipped.
        if (activity != null) {
            Intent intent = mWarningFactory.getWarningIntent((Context) activity, msg);
            // NO_HISTORY keeps the warning activity out of the back stack once the user leaves it.
            // CLEAR_TOP closes any activities above an existing instance of it in the task.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // This clears the listener registered in onCreateView, so restore callbacks stop reaching
        // this fragment once its view is gone.
        mDownloadDescriptionItemHolder.setRestoreChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public final void onRestoreStopped() {
        // Callbacks may arrive off the UI thread, so the change is posted to it. The activity is
        // checked again inside run because the fragment may have detached in the meantime.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        statusView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public final void onRestoreStarted() {
        // This mirrors onRestoreStopped but makes the status label visible.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

}
