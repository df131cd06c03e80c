/*
 * Shows two accounts side by side with creation date, last access date and storage usage, lets the
 * user pick one by tapping its panel, and asks a service to merge them. onCreateView reads both
 * AccountDetailObj values and the two account ids, fills the views, records the tapped panel in
 * selectedAccount and creates serviceHandler around serviceCallback. mergeAccounts turns the
 * selection into the parameters for call 25 and passes them to showMergeDialog, whose confirm
 * button shows progressDialog and makes the call. serviceCallback later dismisses that dialog and
 * either shows a follow-up dialog or opens MainMenuActivity. The fields set in onCreateView must
 * be in place before mergeAccounts or onConfigurationChanged run.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.AccountDetailObj;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class MergeAccountsDetailFragment extends AbstractBaseFragment implements View.OnClickListener{

	/**
	 * Log tag used by the warning in formatDate.
	 */
	private static final String className = MergeAccountsDetailFragment.class.getName();
	
	@Inject
	protected ToastFactory mToastFactory;

	@Inject
    protected DialogFactory mDialogFactory;
	
	@Inject
	protected ActivityLauncher mActivityLauncher;

	@Inject
	Log mLog;

	/**
	 * Created anew on each failed service call and read by the Runnable posted to the UI thread.
	 */
	ErrorDisplayer errorDisplayer;

	private String provisionedAccountId;
	
	private String mergeLoginAccountId;
	
	private AccountDetailObj firstAccount;
	
	private AccountDetailObj secondAccount;

	/**
	 * Set by showProgressDialog just before service call 25 and dismissed by serviceCallback on
	 * either outcome.
	 */
	Dialog progressDialog;
	
	/**
	 * Copied from the non-"CID" account's lobIndicator in mergeAccounts; serviceCallback uses it
	 * to choose between follow-up dialog modes 2 and 3.
	 */
	String lobType;
	
	private NabSyncServiceHandler serviceHandler;
	
	private NabCallback serviceCallback;
	
	/**
	 * Only assigned when R.bool.l is true; onConfigurationChanged touches it only under the same
	 * check.
	 */
	private LinearLayout buttonLayout;
	
	@Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;
    
	@Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    
	@Inject
	NabUiUtils mNabUiUtils;
	
	/**
	 * 0 until a panel is tapped, then 1 for the first account or 2 for the second; while it is 0,
	 * mergeAccounts shows a toast instead of merging.
	 */
	private int selectedAccount;
	
	/**
	 * Passed as both int arguments of setMergeAccountMessageInfo before returning to
	 * MainMenuActivity.
	 */
	int resultCode = 102;

    public MergeAccountsDetailFragment(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
		// With no container nothing is inflated and null is returned, leaving the account fields
		// and serviceHandler unset.
		if (container != null) {

			root = inflater.inflate(R.layout.aE, null);

			// Accounts and ids come from the fragment arguments when R.bool.l is true and from the
			// hosting activity's intent extras otherwise; both sources use the same four keys.
			if (getResources().getBoolean(R.bool.l)) {
				
				firstAccount = getArguments().getParcelable("firstAccountDetail");

				secondAccount = getArguments().getParcelable("secondAccountDetail");
				
				mergeLoginAccountId = getArguments().getString("merge_login_acc_id");

				provisionedAccountId = getArguments().getString("provisioned_acc_id");
				
			} else {

				Intent intent = getActivity().getIntent();

				Bundle extras = intent.getExtras();

				firstAccount = extras.getParcelable("firstAccountDetail");

				secondAccount = extras.getParcelable("secondAccountDetail");
				
				mergeLoginAccountId = extras.getString("merge_login_acc_id");

				provisionedAccountId = extras.getString("provisioned_acc_id");
			}

			TextView loginAccountTitle = (TextView) root.findViewById(R.id.jC);
			
			TextView loginAccountCreatedDate = (TextView) root.findViewById(R.id.jz);
			
			TextView loginAccountLastAccessed = (TextView) root.findViewById(R.id.jA);

			TextView loginAccountUsage = (TextView) root.findViewById(R.id.jB);
			
			// The default title formats R.string.qH with the login account id. A "CID" auth type,
			// compared ignoring case, replaces it with R.string.qA, filled with R.string.ce when
			// lobIndicator is "business" and with R.string.lF otherwise, including when
			// lobIndicator is null.
			String firstTitle = getString(R.string.qH, mergeLoginAccountId);
			
			if (firstAccount.authType.equalsIgnoreCase("CID")) {
				
				String lobIndication = firstAccount.lobIndicator;
				
				if (lobIndication != null && lobIndication.equalsIgnoreCase("business")) {
					firstTitle = getString(R.string.qA, getString(R.string.ce), mergeLoginAccountId);
				} else {
					firstTitle = getString(R.string.qA, getString(R.string.lF), mergeLoginAccountId);
				}
			}
			
			loginAccountTitle.setText(firstTitle);
			
			loginAccountCreatedDate.setText(getString(R.string.Y) + formatDate(firstAccount.dvCreationTime));

			loginAccountLastAccessed.setText(getString(R.string.Z) + formatDate(firstAccount.dvLastAccessedTime));

			// dvUsage and dvTotalSize are numeric strings; Long.parseLong throws
			// NumberFormatException if either is not a whole number.
			loginAccountUsage.setText(formatUsage(Long.parseLong(firstAccount.dvUsage), Long.parseLong(firstAccount.dvTotalSize)));

			ProgressBar loginAccountUsageProgress = (ProgressBar) root.findViewById(R.id.kH);
			updateUsageProgress(Long.parseLong(firstAccount.dvTotalSize), Long.parseLong(firstAccount.dvUsage), loginAccountUsageProgress);
			
			
			
			TextView provisionedAccountTitle = (TextView) root.findViewById(R.id.js);

			TextView provisionedAccountCreatedDate = (TextView) root.findViewById(R.id.jp);

			TextView provisionedAccountLastAccessed = (TextView) root.findViewById(R.id.jq);

			TextView provisionedAccountUsage = (TextView) root.findViewById(R.id.jv);

			// Same title rule as the first account, keyed on the second account's authType and
			// lobIndicator and using provisionedAccountId.
			String secondTitle = getString(R.string.qH, provisionedAccountId);
			
			if (secondAccount.authType.equalsIgnoreCase("CID")) {
				
				String lobIndication = secondAccount.lobIndicator;
				
				if (lobIndication != null && lobIndication.equalsIgnoreCase("business")) {
					secondTitle = getString(R.string.qA, getString(R.string.ce), provisionedAccountId);
				} else {
					secondTitle = getString(R.string.qA, getString(R.string.lF), provisionedAccountId);
				}
			}
			
			provisionedAccountTitle.setText(secondTitle);

            provisionedAccountCreatedDate.setText(getString(R.string.Y) + formatDate(secondAccount.dvCreationTime));
			
			provisionedAccountLastAccessed.setText(getString(R.string.Z) + formatDate(secondAccount.dvLastAccessedTime));

			provisionedAccountUsage.setText(formatUsage(Long.parseLong(secondAccount.dvUsage), Long.parseLong(secondAccount.dvTotalSize)));

			ProgressBar provisionedAccountUsageProgress = (ProgressBar) root.findViewById(R.id.kG);
			updateUsageProgress(Long.parseLong(secondAccount.dvTotalSize), Long.parseLong(secondAccount.dvUsage), provisionedAccountUsageProgress);

			final RelativeLayout firstLayout = (RelativeLayout) root.findViewById(R.id.ha);
			
			final RelativeLayout secondLayout = (RelativeLayout) root.findViewById(R.id.gZ);
	
			// Both panels start with the R.color.h background; the tapped one turns gray and the
			// other is reset, so at most one looks selected.
			firstLayout.setBackgroundColor(getResources().getColor(R.color.h));
			
			firstLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					firstLayout.setBackgroundColor(Color.GRAY);
					
					secondLayout.setBackgroundColor(getResources().getColor(R.color.h));
					
					selectedAccount = 1;
				}
			});
			
			secondLayout.setBackgroundColor(getResources().getColor(R.color.h));
			
			secondLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					secondLayout.setBackgroundColor(Color.GRAY);
					
					firstLayout.setBackgroundColor(getResources().getColor(R.color.h));
					
					selectedAccount = 2;
				}
			});

			// The merge button and button layout are wired only when R.bool.l is true; in portrait
			// the buttons stack vertically, and onConfigurationChanged keeps this in step after
			// later rotations.
			if (getResources().getBoolean(R.bool.l)) {

				buttonLayout = (LinearLayout) root.findViewById(R.id.eT);

				if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {

					buttonLayout.setOrientation(LinearLayout.VERTICAL);

				}

				Button mergeButton = (Button) root.findViewById(R.id.fA);
				
				mergeButton.setOnClickListener(this);
			}
			
			// Receives results for service calls made through serviceHandler; only opsCode 25 is
			// handled and other codes are ignored.
			serviceCallback = new NabCallback() {
				
				@Override
				public void onNabCallSuccess(int opsCode, Map<String,Object> resultMap) {
					
					switch (opsCode) {
					
					case 25:
						
						progressDialog.dismiss();
						
						// A null or empty result map leaves the user on this screen, with the
						// progress dialog already dismissed.
						if ((resultMap != null) && (!resultMap.isEmpty())) {
							
							@SuppressWarnings("unchecked")
							SparseArray<String> mergeAccountDetails = (SparseArray<String>) resultMap.get("link_account_info");
							
							// Index 0 of the "link_account_info" array holds the account type; a
							// "VZT" type leads to a follow-up dialog and any other type goes
							// straight to the main menu.
							String accountType = mergeAccountDetails.get(0);
							
							if (accountType.equalsIgnoreCase("VZT")) {

                                // lobType comes from the last mergeAccounts run; when it is
                                // neither "consumer" nor "business", or is null, no dialog is
                                // shown and the screen stays open.
                                if ("consumer".equalsIgnoreCase(lobType)) {

                                    showMergeDialog(null, null, null, null, accountType, 2);

                                } else if ("business".equalsIgnoreCase(lobType)) {

                                    showMergeDialog(null, null, null, null, accountType, 3);
                                }

							} else {
								
								mNabUiUtils.setMergeAccountMessageInfo(getActivity(), resultCode, resultCode);
								
								Intent dashboardIntent = new Intent(getActivity(), MainMenuActivity.class);								
								startActivity(dashboardIntent);
							}
						}
						
						break;
					}
				}
				
				@Override
				public void onNabCallFail(final NabException exception) {
					progressDialog.dismiss();
					errorDisplayer = mErrorDisplayerFactory.create(getActivity());
			        // The error dialog is posted with runOnUiThread, so it is shown on the UI
			        // thread whichever thread delivers the failure.
			        getActivity().runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	errorDisplayer.showErrorDialog(exception);
			            }
			        });
				}
			};

			serviceHandler = mNabSyncServiceHandlerFactory.create(serviceCallback);
        }
        return root;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Mirrors the orientation rule from onCreateView, since buttonLayout exists only when
		// R.bool.l is true.
		if (getResources().getBoolean(R.bool.l)) {
			
			if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {

				buttonLayout.setOrientation(LinearLayout.VERTICAL);

			} else {

				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

			}
		}

		super.onConfigurationChanged(newConfig);

	}
	
	/**
	 * Assigns the roles from the selection. Example: selectedAccount 1 with firstAccount.authType
	 * "CID" gives mdn = secondAccount.userId and vztUserId = firstAccount.userId; the second
	 * account is named as deactivated and the login account kept. Selection 2 swaps these roles.
	 */
	public final void mergeAccounts() {
		
		String mdn = null;
		
	    String vztUserId = null;
		
		// Starts as the first account's auth type, which fits selection 2, where the login account
		// is the one deactivated; selection 1 overwrites it with the second account's type.
		String provision = firstAccount.authType;
		
		String deactivatedAccountName = null;

		String newAccountName = null;
		
		if (1 == selectedAccount) {

			if (firstAccount.authType.equalsIgnoreCase("CID")) {
				mdn = secondAccount.userId;
				vztUserId = firstAccount.userId;
			} else {
				mdn = firstAccount.userId;
				vztUserId = secondAccount.userId;
				// lobType is taken from the account whose authType is not "CID"; in the "CID"
				// branch it keeps whatever value it already had.
				lobType = secondAccount.lobIndicator;
			}

			provision = secondAccount.authType;

			deactivatedAccountName = provisionedAccountId;
			
			newAccountName = mergeLoginAccountId;
		}
		
		if (2 == selectedAccount) {

			if (secondAccount.authType.equalsIgnoreCase("CID")) {
				mdn = firstAccount.userId;
				vztUserId = secondAccount.userId;
			} else {
				mdn = secondAccount.userId;
				vztUserId = firstAccount.userId;
				lobType = firstAccount.lobIndicator;				
			}

			deactivatedAccountName = mergeLoginAccountId;
			
			newAccountName = provisionedAccountId;
		}

        // The deactivated account's auth type selects the flag: "CID" gives "VZT" and anything
        // else gives "VZW". Example: selection 1 with secondAccount.authType "cid" yields "VZT".
        String deactivateAccountType = "VZW";
        if (provision.equalsIgnoreCase("CID")) {
        	deactivateAccountType = "VZT";
        }

		if (0 != selectedAccount) {
			showMergeDialog(mdn, vztUserId, deactivatedAccountName, newAccountName, deactivateAccountType, 1);
		} else {
			mToastFactory.makeText(getString(R.string.ng), Toast.LENGTH_LONG).show();
		}
	}	

	/**
	 * Mode 1 is the two-button confirmation before merging, built from the account names. Modes 2
	 * and 3 are single-button notices after a "VZT" result, for consumer and business lobType
	 * respectively; in those modes the name arguments are null.
	 */
	final void showMergeDialog(final String mdn, final String vztUserId, final String deactivateAcctName,
			final String newAcctName, final String deactivateAccountType, final int mode) {

        String title = getString(R.string.du);
        
        // The default text is built first, even from null names, and modes 2 and 3 then overwrite
        // it.
        String message = getString(R.string.dt, deactivateAcctName, newAcctName, deactivateAcctName);
        
        if (2 == mode) {
        	
                title = getString(R.string.ra);
                
                message = getString(R.string.rd);
                
        } else if (3 == mode) {
        	
            title = getString(R.string.ra);
            
            message = getString(R.string.qZ);
        }
    	
    	DialogDetails details = new DialogDetails(getActivity(), DialogDetails.MessageType.INFORMATION, title, message, getString(R.string.jY), null);
    	// Only the confirmation gets a second button, whose listener just dismisses the dialog and
    	// leaves the selection unchanged.
    	if (1 == mode) {
    		details = new DialogDetails(getActivity(), DialogDetails.MessageType.INFORMATION, title, message, getString(R.string.rh), null,
				getString(R.string.ck), null);
    		details.setNegativeListener(new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    		        dialog.dismiss();
    		    }
    		});
    	}
		details.setPositiveListener(new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
	    		// Confirming in mode 1 shows the progress dialog before starting call 25, so
	    		// serviceCallback has a dialog to dismiss. In modes 2 and 3 the button stores the
	    		// merge message and opens MainMenuActivity.
	    		if (1 == mode) {
					showProgressDialog();
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("mdn", mdn);
					params.put("vztUserId", vztUserId);
					params.put("deactivateacctype", deactivateAccountType);
					serviceHandler.makeServiceCall(25, params);
	    		} else {
	    			
	    			mNabUiUtils.setMergeAccountMessageInfo(getActivity(), resultCode, resultCode);
	    			
	    			Intent dashboardIntent = new Intent(getActivity(), MainMenuActivity.class);								
					startActivity(dashboardIntent);
	    		}
		    }
		});
		CustomAlertDialog dialog = DialogFactory.createAlertDialog(details);
		// Not cancelable, so the dialog closes only through its buttons.
		dialog.setCancelable(false);
    	dialog.setOwnerActivity(getActivity());
    	dialog.show();
  
	}
	
	@Override
	public void onClick(View view) {
		
		// Only the merge button is handled here; the panels have their own listeners.
		if (view.getId() == R.id.fA) {
        	mergeAccounts();
		}
	}
	
	/**
	 * Reparses a value written in the "EEE MMM dd HH:mm:ss zzz yyyy" pattern and prints it as
	 * "MM/dd/yyyy". Both formatters use the default locale, so day and month names must match it
	 * for parsing to succeed. A value that fails to parse is logged as a warning and yields an
	 * empty string, so the label shows only its prefix.
	 */
	private String formatDate(String dateValue) {

		SimpleDateFormat formatter = createDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

		SimpleDateFormat currentFormatter = createDateFormat("MM/dd/yyyy");

		String formattedDate = "";
		try {
			formattedDate = currentFormatter.format(formatter.parse(dateValue));
		} catch (ParseException e) {
			mLog.warn(className, "PerseException: " + e);
		}
		return formattedDate;
	}

	private static SimpleDateFormat createDateFormat(String dateFormat) {
		return new SimpleDateFormat(dateFormat);
	}
	
	/**
	 * Builds the usage label from the two byte counts; usage above the total is shown as the
	 * total. Example: 3,000 used of 12,000 gives round(100.0 * 3000 / 12000) = 25, so "25%";
	 * 15,000 of 12,000 is clamped to 12,000 and gives 100.
	 */
	private String formatUsage(long dv_Usage, long dv_TotalSize) {

		UnitValuePair dataAccountUsageValuePair = UnitValuePair.fromBytes(Math.round((double) dv_Usage));
		UnitValuePair dataAccountTotalValuePair = UnitValuePair.fromBytes(Math.round((double) dv_TotalSize));
		long dataAccountUseage = dv_Usage;
		if (Math.round((double) dv_Usage) > Math.round((double) dv_TotalSize)) {
			dataAccountUsageValuePair = UnitValuePair.fromBytes(Math.round((double) dv_TotalSize));
			dataAccountUseage = dv_TotalSize;
		}
		dataAccountTotalValuePair.setRounded(true);
		// The total is always rounded; usage is rounded unless its unit is gigabytes.
		if(ByteUnit.GIGA_BYTES != dataAccountUsageValuePair.getUnit()) {
			dataAccountUsageValuePair.setRounded(true);
		}
		dataAccountUsageValuePair.setPromoted(true);
		long usagePercent = 0;
		
		// The percent stays 0 unless both displayed values are positive.
		if (0 < dataAccountUsageValuePair.getValue() && 0 < dataAccountTotalValuePair.getValue()){
			usagePercent = Math.round(100.0 * dataAccountUseage / dv_TotalSize);
			if (100 < usagePercent) {
				usagePercent = 100;
		    }
		}
		return getString(R.string.nA,
				dataAccountUsageValuePair.toString(), dataAccountTotalValuePair.toString(), usagePercent + "%");
		
	}
	
	/**
	 * Both byte counts are divided by 1024 before the int cast, so large sizes fit the
	 * ProgressBar's int range. Example: 10,737,418,240 bytes becomes a max of 10,485,760.
	 */
	private static void updateUsageProgress(long dv_TotalSize, long dv_Usage, ProgressBar usageProgress) {
		int totalSize = (int) (dv_TotalSize / 1024);
		usageProgress.setMax(totalSize);
		usageProgress.setProgress((int) (dv_Usage / 1024));
	}
	
	public final void showProgressDialog() {
		// Kept in progressDialog so serviceCallback can dismiss it when the call returns.
		progressDialog = mDialogFactory.createProgressDialog(getActivity(), true, null, null);
		progressDialog.show();
	}	
	
	public final void openToolsActivity() {
		Intent intent = new Intent(getActivity(), ToolsActivity.class);
		// With CLEAR_TOP, an existing ToolsActivity in the task is brought forward and the
		// activities above it are cleared; finish also closes the current activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}
	
}
