// Compile-only declaration of the hidden framework interface, with just the members that DeviceUtils
// calls: SDK 35 dropped setInputMethod, which its old-SDK branch calls. No class is built from it;
// at run time the device's (or Robolectric's android-all) class is used.
package com.android.internal.view;

import android.os.IBinder;
import android.os.RemoteException;

public interface IInputMethodManager {
    void setInputMethod(IBinder token, String id) throws RemoteException;

    abstract class Stub {
        /**
         * Throws here, unlike the AIDL-generated Stub, which wraps the binder.
         */
        public static IInputMethodManager asInterface(IBinder binder) {
            throw new UnsupportedOperationException("compile-only declaration");
        }
    }
}
