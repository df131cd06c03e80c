/*
 * Answers two account-merge actions by running WSG tasks through the event runner and copying
 * their results into the parent event's attributes. For getAccountInfo it gathers account name,
 * authentication type, NAB token and LOB indicator, either from a token task or from session
 * preferences. It then runs the account summary task and packs the summary into a SparseArray. For
 * linkAccount it runs the link task and stores the primary and linked accounts. A parent priority
 * of 0 is read as success, and some failure codes become a SyncPlatformServiceException.
 */
package com.torsavio.android.handler.accountmerge;

import android.util.SparseArray;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.android.wsgModel.AccountSummary;
import com.torsavio.android.wsgModel.LinkAccount;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/*
#########################################################################
# Handler <AccountDetailHandler>
#########################################################################
### Actions Used - getAccountInfo, linkAccount

Description: This event is handling getting the account information and linking the accounts for the account merge.

Sub-Events: 2
getTokens() ||  getAccountSummary()

#########################################################################
*/
public class AccountDetailHandler extends AbstractWsgHandler {
	private static final String LOG_TAG = AccountDetailHandler.class
			.getSimpleName();

	public AccountDetailHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		log.debug(LOG_TAG, "handleEventInternal event topic is %s", event.getName());
		if (event.getName().equals("sp/action/getAccountInfo")) {
		
			AccountSummary accountSummary;
			Tokens tokens;
			// The SAM header is copied to AUTH_DOMAIN_HEADER so that tasks reading the auth domain
			// see the same value.
			if(event.getAttributes().containsKey("SAM_DOMAIN_HEADER")){
				event.getAttributes().put("AUTH_DOMAIN_HEADER",event.getAttribute("SAM_DOMAIN_HEADER"));
			}

			// A missing getokens attribute counts as false, so the values come from session
			// preferences instead of a fresh token task.
			Boolean getokens = false;
			if (event.getAttributes()
					.containsKey("getokens")) {
				getokens = (Boolean) event.getAttribute("getokens");
			}
			String account_name = null;
			String account_type = null;
			String nabToken = null;
			String lobIndicator = null;
			if (getokens) {
				tokens = (Tokens) this.eventRunner.runTask(event, 1);
				if (event.getParent().getPriority() == 0 && tokens != null) {
					log.debug(LOG_TAG,
							"getTokensAndCallAccountSummary account name : obtaining ");
					account_name = tokens.getAccountName();
					account_type = tokens.getAuthenticationType();
					if (event.getAttributes().containsKey("SAM_DOMAIN_HEADER")) {

						String samDomain = event.getAttributes().get("SAM_DOMAIN_HEADER").toString();

						// A CID account on vzw.portal.sso, or an MDN account on vzt.portal.sso, is
						// rejected with code 52 before any summary request is made.
						if ((account_type.equals("CID") && samDomain.equals("vzw.portal.sso")) ||
								(account_type.equals("MDN") && samDomain.equals("vzt.portal.sso"))) {
							throw new SyncPlatformServiceException(52);
						}
					}
					// the nab token (the parser keeps it as the session token, as persistTokens reads it)
					nabToken = tokens.getSessionToken();
					lobIndicator = tokens.getLobIndicator();
				}

			} else {
				account_name = this.readStringFromSessionPrefs("phoneNumber");
				account_type = this.readStringFromSessionPrefs("authType");
				nabToken = this.readStringFromSessionPrefs("nabToken");
				lobIndicator = this.readStringFromSessionPrefs("lobIndicator");

			}
			// If the name, type or token is missing, no summary is requested and the method
			// returns with no error and no result.
			if (account_name != null && account_type != null && nabToken != null) {
				log.debug(LOG_TAG,
						"getTokensAndCallAccountSummary firing account info  ");
				event.putAttribute("accountName", account_name);
				event.putAttribute("AUTHENTICATION_TYPE", account_type);
				event.putAttribute("NAB_TOKEN", nabToken);
				event.putAttribute("X-SNCR-DVINFO", true);
		 accountSummary = (AccountSummary) this.eventRunner
						.runTask(event,2);
				if (event.getParent().getPriority() == 0) {

					if (accountSummary != null
							&& 4000 == accountSummary.getStatus().getCode()) {
						// Keys are positional: 0 updated date, 1 expiry date, 2 created date, 3
						// authentication type, 4 summary token, 5 account name, 6 LOB indicator.
						// Readers of account_info must use the same indexes.
						SparseArray<String> accountData = new SparseArray<String>(
								5);
						accountData.put(0, accountSummary.getUpdatedDate());
						accountData.put(1, accountSummary.getExpiryDate());
						accountData.put(2, accountSummary.getCreatedDate());
						accountData.put(3, account_type);
						accountData.put(4, accountSummary.getToken());
						accountData.put(5, account_name);
						accountData.put(6, lobIndicator);
						event.getParent().getAttributes()
								.put("account_info", accountData);
						event.setParent(event.getParent());
					} else {
						// A null summary leaves code at 0, and only 4550 and 4549 throw, so any
						// other failure returns quietly without account_info.
						int code = 0;
						if (accountSummary != null) {
							code = accountSummary.getStatus().getCode();
						}
						log.debug(LOG_TAG, " \n accountSummary :: comes here for error case code = "+ code);
						if (4550 == code || 4549 == code) {
							
							throw new SyncPlatformServiceException(code, "Account info retrieval failed");
						}
						
					}
				}
			}
		} else if (event.getName().equals("sp/action/linkAccount")) {
			LinkAccount linkAccount = (LinkAccount) this.eventRunner.runTask(event,
					20);
			if (event.getParent().getPriority() == 0) {

				// Status 0 means linked: key 0 holds the primary account and key 1 the linked one.
				// A null result does nothing, and any other status throws with the server's code
				// and message.
				if (linkAccount != null && linkAccount.getStatusCode() == 0) {
					SparseArray<String> accountData = new SparseArray<String>(
							2);
					accountData.put(0, linkAccount.getPrimaryAccount());
					accountData.put(1, linkAccount.getLinkedAccount());
					event.getParent().getAttributes()
							.put("link_account_info", accountData);
					event.setParent(event.getParent());
				} else if (linkAccount != null) {
					log.debug(LOG_TAG,
							" \n callLinkAccounts :: statusCode "
									+ linkAccount.getStatusCode() + "   getStatusMsg "
									+ linkAccount.getStatusMsg());
					throw new SyncPlatformServiceException(
							linkAccount.getStatusCode(),linkAccount.getStatusMsg());
					
				}
			}
		}
		
	}
}
