package com.bridato.syncdrive.android.model.permission;

/**
 * An operation that waits on a permission prompt: it names the permissions it needs, and
 * PermissionManager calls it back once the user has answered (granted or not).
 */
public interface PermissionCallable {

    PermissionRequest getRequest();

    void onRequestCompleted();
}
