/*
 * Runs runtime-permission requests one at a time for an Activity held through a weak reference.
 * requestPermission files the permission and callback under the next request code and records that
 * request in the shared RetryHandler. It then either asks the system or, when the permission is
 * already held, calls onGranted at once. The Activity must pass its onRequestPermissionsResult
 * through, which removes the entry and calls onGranted, onShowRationale or onDenied. From the
 * moment a request is made until it is resolved, further requests are ignored; a grant or an empty
 * result resolves it, and after a rationale or denial the callback must call resolve itself.
 */
package com.obtaro.g_tuner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public final class PermissionRequester {
    /**
     * onDenied and onShowRationale get the shared RetryHandler and must call resolve on it, or
     * every later requestPermission call returns without doing anything.
     */
    interface PermissionCallback {
        void onGranted();
        void onDenied(RetryHandler handler);
        void onShowRationale(RetryHandler handler);
    }

    private static class PendingRequest {
        final String permissionName;
        final PermissionCallback callback;

        PendingRequest(String permissionName, PermissionCallback callback) {
            this.permissionName = permissionName;
            this.callback = callback;
        }
    }

    /**
     * Maps each request code to its permission and callback; takePending removes an entry as its
     * result is handled, so each code's callback runs at most once.
     */
    private final SparseArray<PendingRequest> pendingRequests = new SparseArray<>();
    private final WeakReference<Activity> activityRef;
    /**
     * Starts at the constructor's initialRequestCode and grows by one per request: starting from
     * 0, the first request uses code 0 and a retry uses code 1.
     */
    private int nextRequestCode;
    /**
     * One handler is shared by all requests and holds only the most recent one, which is what a
     * retry repeats.
     */
    private RetryHandler callbackState = new RetryHandler(this);

    private Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Codes only grow, so append can add each one at the end of the SparseArray's key order.
     */
    private synchronized int registerRequest(String permissionName, PermissionCallback callback) {
        int requestCode = nextRequestCode++;

        pendingRequests.append(requestCode,
                new PendingRequest(permissionName, callback));

        return requestCode;
    }

    private synchronized void notifyDenied(int requestCode) {
        takePending(requestCode).callback.onDenied(callbackState);
    }

    private synchronized void notifyGranted(int requestCode) {
        takePending(requestCode).callback.onGranted();

        callbackState.resolve(false);
    }

    private synchronized void notifyRationale(int requestCode) {
        takePending(requestCode).callback.onShowRationale(callbackState);
    }

    private int checkPermission(String permissionName) {
        return ContextCompat.checkSelfPermission(getActivity(), permissionName);
    }

    private synchronized String getPermissionName(int code) {
        return pendingRequests.get(code).permissionName;
    }

    private synchronized PendingRequest takePending(int code) {
        PendingRequest request = pendingRequests.get(code);

        pendingRequests.remove(code);

        return request;
    }

    private boolean isPending(int code) {
        return pendingRequests.get(code) != null;
    }

    private void clearRequest(int code) {
        pendingRequests.remove(code);
    }

    private boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    public synchronized void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted. The entry is dropped, the wait for it
        // ends, and no callback runs.
        if (permissions.length == 0) {
            clearRequest(requestCode);
            callbackState.resolve(false);
            return;
        }

        if (!isPending(requestCode)) {
            Log.i(activityRef.get().getPackageName(),
                    "Invalid request code: " + String.valueOf(requestCode));
            return;
        }

        // Each request asks for exactly one permission, so anything other than one matching name
        // with one result is treated as a broken invariant.
        if (permissions.length != 1 || grantResults.length != 1
                || !permissions[0].equals(getPermissionName(requestCode))) {
            throw new AssertionError("Bad permission result");
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            notifyGranted(requestCode);
        } else {
            // On a denial, Android's rationale check picks between onShowRationale and onDenied;
            // both leave the wait open.
            if (shouldShowRationale(permissions[0])) {
                notifyRationale(requestCode);
            } else {
                notifyDenied(requestCode);
            }
        }
    }

    /**
     * Tracks whether a request is still waiting to be resolved and which request a retry repeats;
     * the owner is held weakly, so a handler kept by a callback keeps no strong reference to the
     * requester.
     */
    public static final class RetryHandler {
        private boolean awaitingRetry = false;
        private PendingRequest pending;
        private final WeakReference<PermissionRequester> owner;

        public RetryHandler(PermissionRequester owner) {
            this.owner = new WeakReference<>(owner);
        }

        private synchronized void setPending(PendingRequest pending) {
            awaitingRetry = true;
            this.pending = pending;
        }

        private PermissionRequester getOwner() {
            return owner.get();
        }

        public synchronized boolean isAwaitingRetry() {
            return awaitingRetry;
        }

        public synchronized void resolve(boolean retryRequired) {
            // The wait is cleared before re-requesting; otherwise requestPermission would still
            // see awaitingRetry as true and return at once.
            awaitingRetry = false;

            if (retryRequired) {
                getOwner()
                        .requestPermission(pending.permissionName, pending.callback);
            }
        }
    };

    public PermissionRequester(Activity context) {
        this(context, 0);
    }

    public PermissionRequester(Activity context, int initialRequestCode) {
        this.activityRef = new WeakReference<Activity>(context);
        this.nextRequestCode = initialRequestCode;
    }

    public synchronized void requestPermission(String permissionName, PermissionCallback callback) {
        // This also covers the time the system dialog is open, because setPending below starts the
        // wait before the system is asked.
        if (callbackState.isAwaitingRetry()) {
            return;
        }

        final int requestCode = registerRequest(permissionName, callback);
        final PendingRequest pending = pendingRequests.get(requestCode);

        callbackState.setPending(pending);

        // When the permission is already held, no system dialog appears and onGranted runs
        // synchronously inside this call.
        if (checkPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permissionName}, requestCode);
        } else {
            notifyGranted(requestCode);
            callbackState.resolve(false);
        }
    }
}
