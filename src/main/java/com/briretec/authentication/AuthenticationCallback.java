/*
 * Defines a two-method Binder contract that sends results back to whoever asked for a token: an
 * access and refresh token pair, or the outcome of a revoke. On the receiving side,
 * Stub.onTransact checks each incoming Parcel, reads its arguments and calls the matching method
 * on the implementation. On the sending side, Proxy writes the same arguments into a Parcel and
 * sends it with IBinder.transact. Both sides must use the same descriptor, the same transaction
 * codes and the same order of values.
 */
package com.briretec.authentication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC to send token results from AuthenticationService back
 * to the caller who requested a new token.
 * 
 */
public interface AuthenticationCallback extends IInterface {
	public void onTokensReceived(String accessToken, String refreshToken) throws RemoteException;
	
	public void onRevokeResult(boolean success) throws RemoteException;

	public static abstract class Stub extends Binder implements AuthenticationCallback {
		/**
		 * The interface token that Proxy writes first and that Stub checks with enforceInterface,
		 * so it must be the same string in both processes.
		 */
		private static final String DESCRIPTOR = "com.briretec.authentication.AuthenticationCallback";

		/**
		 * Transaction codes are offsets from FIRST_CALL_TRANSACTION: token delivery is +0 and the
		 * revoke result is +1.
		 */
		static final int TRANSACTION_onTokenReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
		static final int TRANSACTION_onRevokeReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an AuthenticationCallback interface,
		 * generating a proxy if needed.
		 */
		public static AuthenticationCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Within the same process this finds the Stub itself, so calls go to it directly and
			// nothing is marshalled.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof AuthenticationCallback))) {
				return ((AuthenticationCallback) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onTokenReceived: {
				// Rejects a Parcel whose leading interface token is not this descriptor, before
				// any argument is read.
				data.enforceInterface(DESCRIPTOR);
				// The values are read in the order Proxy writes them, access token first and then
				// refresh token; swapping either side swaps the tokens.
				String accessToken = data.readString();
				String refreshToken = data.readString();
				this.onTokensReceived(accessToken, refreshToken);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onRevokeReceived: {
				data.enforceInterface(DESCRIPTOR);
				// The boolean travels as an int, so any non-zero value means success, matching the
				// 1 or 0 that Proxy writes.
				boolean success = data.readInt() != 0;
				this.onRevokeResult(success);
				reply.writeNoException();
				return true;
			}			
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AuthenticationCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public final void onTokensReceived(String accessToken,
					String refreshToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accessToken);
					_data.writeString(refreshToken);
					remote.transact(Stub.TRANSACTION_onTokenReceived, _data,
							_reply, 0);
					// Throws again on this side any exception the remote side wrote into the
					// reply; otherwise the reply carries no data.
					_reply.readException();
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void onRevokeResult(boolean success)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(success ? 1 : 0);
					remote.transact(Stub.TRANSACTION_onRevokeReceived, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
