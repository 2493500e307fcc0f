// Compile-only declaration of the hidden framework interface, with just the members that DeviceUtils
// calls: SDK 35 dropped getRotation, which it tries first. No class is built from it; at run time
// the device's (or Robolectric's android-all) class is used.
package android.view;

import android.os.IBinder;
import android.os.RemoteException;

public interface IWindowManager {
    int getRotation() throws RemoteException;

    int getDefaultDisplayRotation() throws RemoteException;

    abstract class Stub {
        /**
         * Throws here, unlike the AIDL-generated Stub, which wraps the binder.
         */
        public static IWindowManager asInterface(IBinder binder) {
            throw new UnsupportedOperationException("compile-only declaration");
        }
    }
}
