/*
 * Defines the Binder contract a client uses to drive the authentication service: register a result
 * callback, start authentication, refresh a token, and revoke a token. Proxy turns each call into
 * a Parcel holding the descriptor and then the arguments in a fixed order, and sends it with
 * transact. Stub.onTransact checks the descriptor, reads the arguments back in the same order and
 * calls the implementation. Only startAuthentication returns data; the token and revoke results
 * come back later through the registered AuthenticationCallback. The transaction codes and the
 * order of values written and read must stay the same on both sides.
 */
package com.briretec.authentication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC to start the process of obtaining a new OAuth access token.
 * 
 */
public interface AuthenticationInterface extends IInterface {
	public void registerCallback(AuthenticationCallback callback) throws RemoteException;
	public boolean startAuthentication(String appId, String appSecret, String callbackUrl) throws RemoteException;
	public void refreshToken(String clientId, String clientSecret, String refreshToken) throws RemoteException;
	public void revokeToken(String clientId, String clientSecret, String accessToken) throws RemoteException;

	public static abstract class Stub extends Binder implements AuthenticationInterface {
		private static final String DESCRIPTOR = "com.briretec.authentication.AuthenticationInterface";
		/**
		 * Transaction codes do not follow the order in which the methods are declared:
		 * startAuthentication is +0 and registerCallback is +1, while refresh is +2 and revoke is
		 * +3.
		 */
		static final int TRANSACTION_startAuthentication = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_refreshToken = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_revokeToken = (IBinder.FIRST_CALL_TRANSACTION + 3);

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an AuthenticationInterface interface,
		 * generating a proxy if needed.
		 */
		public static AuthenticationInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// instanceof is false for null, so when no local object is found this falls through to
			// a Proxy without a separate null check.
			if (iin instanceof AuthenticationInterface) {
				return (AuthenticationInterface) iin;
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
			case TRANSACTION_startAuthentication: {
				data.enforceInterface(DESCRIPTOR);
				String appId = data.readString();
				String appSecret = data.readString();
				String callbackUrl = data.readString();
				// The result is written after writeNoException, as the int 1 or 0, because Proxy
				// reads the exception header first and then the int.
				boolean result = this.startAuthentication(appId, appSecret, callbackUrl);
				reply.writeNoException();
				reply.writeInt((result ? 1 : 0));
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder from the client and is wrapped in a Proxy by
				// AuthenticationCallback.Stub.asInterface; a null binder becomes a null callback,
				// which is passed on as it is.
				AuthenticationCallback callback = AuthenticationCallback.Stub
						.asInterface(data.readStrongBinder());
				this.registerCallback(callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_refreshToken: {
				data.enforceInterface(DESCRIPTOR);
				String clientId = data.readString();
				String clientSecret = data.readString();
				// For refreshToken the third string is the refresh token; revokeToken uses the
				// same three-string layout with the access token in that position.
				String token = data.readString();
				this.refreshToken(clientId, clientSecret, token);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_revokeToken: {
				data.enforceInterface(DESCRIPTOR);
				String clientId = data.readString();
				String clientSecret = data.readString();
				String token = data.readString();
				this.revokeToken(clientId, clientSecret, token);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AuthenticationInterface {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public final boolean startAuthentication(String appId,
					String appSecret, String callbackUrl) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appId);
					_data.writeString(appSecret);
					_data.writeString(callbackUrl);
					remote.transact(Stub.TRANSACTION_startAuthentication,
							_data, _reply, 0);
					_reply.readException();
					// Runs only if readException did not throw; any non-zero int is true. _result
					// is returned after finally has recycled both Parcels.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public final void registerCallback(AuthenticationCallback callback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which Stub turns back into a null
					// callback.
					_data.writeStrongBinder((callback != null ? callback
							.asBinder() : null));
					remote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void refreshToken(String clientId, String clientSecret,
					String refreshToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(clientId);
					_data.writeString(clientSecret);
					_data.writeString(refreshToken);
					remote.transact(Stub.TRANSACTION_refreshToken, _data,
							_reply, 0);
					// A void call still reads the reply so that an exception thrown by the service
					// is raised here in the caller.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public final void revokeToken(String clientId, String clientSecret,
					String accessToken) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(clientId);
					_data.writeString(clientSecret);
					_data.writeString(accessToken);
					remote.transact(Stub.TRANSACTION_revokeToken, _data,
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
