package com.selnolin.onecardrun.permission;

import java.util.HashSet;
import java.util.Set;

public abstract class PermissionsResultAction {

    final Set<String> pending = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    /** Returns true once this action is finished: on the first refusal or when all are granted. */
    boolean onResult(String permission, Permissions result) {
        if (!pending.remove(permission))
            return false;
        if (result == Permissions.DENIED) {
            onDenied(permission);
            return true;
        }
        if (pending.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
