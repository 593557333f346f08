/*
 * STAND-IN for the hidden platform interface com.android.internal.telephony.ITelephony, which
 * TelephonyCallHelper reaches through the "phone" service binder. The SDK's android-all no longer
 * declares endCall() and answerRingingCall(), so this file gives the compiler the members the
 * helper calls. At run time the platform's own class is loaded, and where it lacks the two methods
 * DeviceUserInfoManager.onCallStateReceived reports a failure. asInterface here hands back the
 * service's own implementation when the binder is local; for a remote binder there is no proxy and
 * it returns null.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares the two call-control methods and a Stub whose asInterface only unwraps a same-process
 * implementation, where an AIDL-generated Stub would wrap other binders in a proxy.
 */
public interface ITelephony extends IInterface {

	/** Ends the current call; true when a call was ended. */
	boolean endCall() throws RemoteException;

	/** Answers the ringing call. */
	void answerRingingCall() throws RemoteException;

	abstract class Stub extends Binder implements ITelephony {

		static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

		public static ITelephony asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof ITelephony ? (ITelephony) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
