/*
 * POSTs an XML add-account request to "/wsg/public/nab/v1/account". The body names the user by
 * accountName, in a userid element typed CID when the device's auth type is CID and MDN for any
 * other value. Optional email and featurecode elements come from the "modify_hashtable" param.
 * Every inserted value is HTML-encoded before it goes into the XML.
 */
package com.torsavio.android.wsgTasks;

import android.text.TextUtils;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Enumeration;
import java.util.Hashtable;

public class WsgAddAccountTask extends WsgAbstractTask {

	private Hashtable modifyParams;

	public WsgAddAccountTask(final WsgService service,
			final WsgManager manager, final Hashtable<String, Object> params) {
		super(service, manager, params);
		// Null when the param is missing. buildOptionalFields then fails on params.keys(), so this
		// param is required.
		modifyParams = ((Hashtable) getParam("modify_hashtable"));
	}

	@Override
	public final WsgRequest buildRequest() {
		final String method = "/wsg/public/nab/v1/account";
		final String serviceUrl = connectionUrl + method;

		final Hashtable hashTable = modifyParams;
		final String nabUserName = accountName;
		final StringBuilder sbf = new StringBuilder();
		// The comparison ignores case, and any value other than CID selects MDN. A null auth type
		// throws here.
		final String userIdFormat = deviceProperties.getAuthType()
				.equalsIgnoreCase("CID") ? "<f1:userid type=\"CID\">"
				: "<f1:userid type=\"MDN\">";
		sbf.append(
				"<f1:add-account-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 AddAccountRequest.xsd\" ")
				.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:account>")
				.append(userIdFormat).append(TextUtils.htmlEncode(String.valueOf(nabUserName)))
				.append("</f1:userid>");
		sbf.append(buildOptionalFields(hashTable)).append(
				"</f1:account></f1:add-account-request>");
		final String xml = sbf.toString();

		// The full request body is written to the verbose log.
		log.verbose("AddAccount", xml);
		return requestBuilder.setRequestType("POST")
				.setUrl(serviceUrl).appendBody(xml).build();
	}

	private static StringBuilder buildOptionalFields(final Hashtable params) {
		final StringBuilder buffer = new StringBuilder();
		// Hashtable enumeration order is unspecified, so email and featurecode can appear in
		// either order. Other keys are ignored.
		final Enumeration myEnum = params.keys();
		while (myEnum.hasMoreElements()) {
			final String key = (String) myEnum.nextElement();
			if (key.equals("email")) {
				// htmlEncode escapes the characters that are special in XML, so a value containing
				// '<' or '&' cannot break the markup.
				buffer.append("<f1:email>").append(TextUtils.htmlEncode(String.valueOf(params.get(key))))
						.append("</f1:email>");

			} else if (key.equals("featureCode")) {
				buffer.append("<f1:featurecode>").append(TextUtils.htmlEncode(String.valueOf(params.get(key))))
						.append("</f1:featurecode>");
			}
		}

		return buffer;
	}
}
