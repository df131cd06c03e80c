/*
 * Collects the device's contact rows into maps keyed by address and merges them with the
 * recipients the database already holds. It then either finishes at once or hands the email and
 * phone keys to the matcher for a lookup. Both paths end in the same MatchCompletionListener,
 * which gets the maps and the start time. The matcher's cancel flag is read between rows and again
 * before any request is made.
 */
package com.altarel.IMP.device.cloud;

import android.content.Context;
import android.database.Cursor;
import android.ex.chips.RecipientEntry;

import com.altarel.util.TagLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * One run of the address book matching: reads every email and phone row of the device's
 * contacts, drops what the library already knows of, and asks the cloud which of the remaining
 * addresses belong to its users; MatchCompletionListener reconciles the answer and ends the run.
 */
class AddressBookMatchTask implements Runnable
{
	final AddressBookMatcher matcher;
	private final Context context;
	private final boolean assignUserApproved;

	AddressBookMatchTask(AddressBookMatcher matcher, Context context, boolean assignUserApproved)
	{
		this.matcher = matcher;
		this.context = context;
		this.assignUserApproved = assignUserApproved;
	}

	@Override
	public void run()
	{
		long start = System.currentTimeMillis();
		LinkedHashMap<String, LinkedHashSet<RecipientEntry>> recipientsByKey = new LinkedHashMap<String, LinkedHashSet<RecipientEntry>>();
		HashMap<String, RecipientEntry> emails = new HashMap<String, RecipientEntry>();
		HashMap<String, RecipientEntry> phones = new HashMap<String, RecipientEntry>();
		HashMap<String, RecipientEntry> byDestination = new HashMap<String, RecipientEntry>();
		HashMap<String, LinkedHashSet<RecipientEntry>> byName = new HashMap<String, LinkedHashSet<RecipientEntry>>();
		HashMap<String, String> aliases = new HashMap<String, String>();
		try
		{
			Cursor cursor = AddressBookMatcher.ContactsQueries.ContactsDataQuery.queryAllContacts(context);
			if (cursor != null)
			{
				try
				{
					HashSet<String> seen = new HashSet<String>();
					// The cancel flag is checked before each row, so a cancelled run stops reading
					// early; the finally block still closes the cursor.
					while (cursor.moveToNext() && !matcher.isCancelled())
					{
						AddressBookMatcher.ContactRecord record = new AddressBookMatcher.ContactRecord(cursor, context, assignUserApproved);
						// One seen set lives for the whole read and is passed with every row,
						// together with the three maps this call fills.
						AddressBookMatcher.addContactEntry(record, recipientsByKey, seen, emails, phones, byDestination);
					}
				}
				finally
				{
					cursor.close();
				}
			}
			AddressBookMatcher.consolidateLocalAndDbRecipients(matcher, recipientsByKey, emails, phones, byDestination, byName);
		}
		catch (RuntimeException e)
		{
			TagLogger.error("RP-CONTACTS", "reading the address book failed", e);
		}

		MatchCompletionListener listener = new MatchCompletionListener(this, recipientsByKey, byDestination, aliases, start, emails, phones);
		// An empty address book leaves both maps empty, so the listener is completed with nulls
		// and no cloud request is made; a cancelled run ends the same way.
		if (matcher.isCancelled() || (emails.isEmpty() && phones.isEmpty()))
		{
			listener.didCompleteContactRequest(null, null, null);
			return;
		}
		// The keys of the email and phone maps are the addresses sent; the listener gets the maps
		// to map answers back to entries.
		matcher.matchAgainstContacts(listener, emails.keySet().toArray(new String[0]), phones.keySet().toArray(new String[0]));
	}
}
