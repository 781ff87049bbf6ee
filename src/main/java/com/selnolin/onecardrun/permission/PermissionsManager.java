/*
 * A single shared object that requests runtime permissions.
 * requestAllManifestPermissionsIfNecessary collects each permission the package declares but does
 * not hold, records them on the action and asks the system with request code 1. When answers
 * return through notifyPermissionsChange, each permission is offered to every waiting action. An
 * action is dropped once it reports that it is done.
 */
package com.selnolin.onecardrun.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asks for the manifest's permissions that are not granted yet. The answers arrive through
 * notifyPermissionsChange, which BaseActivity calls from onRequestPermissionsResult.
 */
public class PermissionsManager {

    private static final PermissionsManager instance = new PermissionsManager();
    private final List<PermissionsResultAction> actions = new ArrayList<>();

    public static PermissionsManager getInstance() {
        return instance;
    }

    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        try {
            String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // If the package lookup fails, missing stays empty and the action is treated as fully
            // granted at once.
            if (requested != null)
                for (String p : requested)
                    if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
                        missing.add(p);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (missing.isEmpty()) {
            // With nothing missing, onGranted runs synchronously on the calling thread and no
            // system request is made.
            action.onGranted();
            return;
        }
        action.pending.addAll(missing);
        actions.add(action);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length; i++) {
            // permissions and results are read as parallel arrays. When a request is interrupted
            // both arrays are empty and nothing happens.
            Permissions result = results[i] == PackageManager.PERMISSION_GRANTED ? Permissions.GRANTED : Permissions.DENIED;
            Iterator<PermissionsResultAction> it = actions.iterator();
            while (it.hasNext())
                if (it.next().onResult(permissions[i], result))
                    it.remove();
        }
    }
}
