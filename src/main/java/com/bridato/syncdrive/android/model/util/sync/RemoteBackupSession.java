/*
 * Backup session that forwards finish events through a Messenger instead of running the local
 * manual-sync check. Each overridden hook sends a Message whose what is 2 for media or 3 for
 * contacts. A RemoteException or IllegalStateException from the send is logged, not rethrown. The
 * messenger is parcelled after the type inherited from ParcelableBackupSession, and the Parcel
 * constructor reads it back in that same order.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.application.InjectedParcelable;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.MessageUtils;

import javax.inject.Inject;

@AutoFactory
public class RemoteBackupSession extends ParcelableBackupSession {

    public static final Parcelable.Creator<RemoteBackupSession> CREATOR =
            new InjectedParcelable.InjectorCreator<RemoteBackupSession>(RemoteBackupSession.class);

    @Inject
	Log log;
    @Inject
    MessageUtils messageUtils;
    final Messenger messenger;

    public RemoteBackupSession( @Provided MessageUtils messageUtils, @Provided Log log,
            final Messenger messenger, int type) {
	    super(type);

	    this.messageUtils = messageUtils;
	    this.log = log;
	    this.messenger = messenger;
    }

    public RemoteBackupSession(Parcel in) {
	    super(in);

    	messenger = in.readParcelable(Messenger.class.getClassLoader());
    }

    @Override
    public final void onMediaBackupFinished() {
		try {
			messenger.send(createMessage(messageUtils, 2));
			log.debug("RemoteBackupSession", "mediaBackupFinished()");
		} catch (final RemoteException | IllegalStateException e) {
			log.verboseWithThrowable("RemoteBackupSession", "failed to send message: MEDIA_BACKUP_FINISHED", e);
		}
	}
	
    @Override
    public final void onContactsBackupFinished() {
		try {
			messenger.send(createMessage(messageUtils, 3));
			log.debug("RemoteBackupSession", "contactsBackupFinished()");
		} catch (final RemoteException | IllegalStateException e) {
			log.verboseWithThrowable("RemoteBackupSession", "failed to send message: CONTACTS_BACKUP_FINISHED", e);
		}
	}

    /**
     * Takes a Message from the static MessageUtils.obtain and sets only its what code, leaving its
     * other fields as obtained.
     */
    private static Message createMessage(MessageUtils messageUtils, int what) {
		Message msg = MessageUtils.obtain();
		msg.what = what;
		return msg;
	}
    
    @Override
    public final void writeFieldsToParcel(Parcel out, int flags) {
    	super.writeFieldsToParcel(out, flags);
    	out.writeParcelable(messenger, flags);
    }
}
