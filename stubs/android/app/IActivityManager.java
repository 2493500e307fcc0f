// Compile-only declaration of the hidden framework interface, with just the members that DeviceUtils
// calls: SDK 35 dropped the three-argument clearApplicationUserData of its old-SDK branch. No class
// is built from it; at run time the device's (or Robolectric's android-all) class is used.
package android.app;

import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import java.util.List;

public interface IActivityManager {
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException;

    void killBackgroundProcesses(String packageName, int userId) throws RemoteException;

    void forceStopPackage(String packageName, int userId) throws RemoteException;

    void clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId) throws RemoteException;

    boolean clearApplicationUserData(String packageName, boolean keepState, IPackageDataObserver observer, int userId) throws RemoteException;
}
