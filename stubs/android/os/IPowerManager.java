// Compile-only declaration of the hidden framework interface, with just the members that DeviceUtils
// calls: SDK 35 dropped isScreenOn, which its old-SDK branch calls. No class is built from it; at
// run time the device's (or Robolectric's android-all) class is used.
package android.os;

public interface IPowerManager {
    boolean isScreenOn() throws RemoteException;

    boolean isInteractive() throws RemoteException;

    abstract class Stub {
        /**
         * Throws here, unlike the AIDL-generated Stub, which wraps the binder.
         */
        public static IPowerManager asInterface(IBinder binder) {
            throw new UnsupportedOperationException("compile-only declaration");
        }
    }
}
