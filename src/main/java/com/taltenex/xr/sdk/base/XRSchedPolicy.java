/*
 * Client for a system scheduling service that takes priority requests for a thread. The
 * constructor looks up the service binder by name through android.os.ServiceManager, registers a
 * death recipient, wraps the binder as IXRSchedulingPolicyService and hands the service a fresh
 * Binder token. requestPriority then forwards calls to it. The connection lives in static fields
 * shared by all instances. When the service dies those fields are cleared, and only constructing a
 * new instance tries to connect again.
 */
package com.taltenex.xr.sdk.base;

import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.taltenex.xr.IXRSchedulingPolicyService;

import java.lang.reflect.Method;

public class XRSchedPolicy {
    private static final String TAG = XRSchedPolicy.class.getSimpleName();
    private static final Object sLock = new Object();
    private static final String XRSCHED_SERVICE_BINDER_NAME = "vendor.xrschedulerservice";

    private static IXRSchedulingPolicyService sSchedService;
    private static IBinder sSchedServiceBinder;
    private static XRSchedServiceDeathRecipient sSchedServiceDeathRecipient;

    /**
     * The token given to setClientBinder, held statically so the same object stays referenced
     * after it is sent.
     */
    private static IBinder clientBinder;

    public XRSchedPolicy() {
        synchronized (sLock) {
            connectXRSchedServiceLocked();
        }
    }

    /**
     * Request prioritize a task.
     * 
     * @param pid The pid of the task to be prioritized.
     * @param tid The tid of the task to be prioritized.
     * @param priority The requested priority of the task.
     * @return the service's result, or -1 if failed.
     */
    public int requestPriority(int pid, int tid, int priority) {
        Log.i(TAG, "requestPriority: pid=" + pid + ", policy=" + tid + ", priority=" + priority);
        synchronized (sLock) {
            // The service is null if connecting failed or the service has since died. The call
            // then returns -1 without trying to reconnect.
            if (sSchedService == null) {
                Log.e(TAG, "XRSchedPolicy service is not available.");
                return -1;
            }
            try {
                // Passes the service result through unchanged. Any exception, remote failures
                // included, maps to -1, so a genuine service result of -1 looks the same as a
                // failure.
                return sSchedService.requestPriority(pid, tid, priority);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set scheduling policy.");
                return -1;
            }
        }
    }

    private void connectXRSchedServiceLocked() {
        // An existing static connection is reused. Later instances therefore register no second
        // death recipient and send no new client token.
        if (sSchedService != null) {
            return;  // Already connected
        }
        Log.i(TAG, "Connecting to XRSchedPolicy service. 007");

        // Look up the service binder through the hidden ServiceManager via reflection.
        try {
            // ServiceManager is reached by reflection and getService is static, so the invoke
            // receiver is null. Reflection errors and a failed IBinder cast land in the catch. An
            // unregistered name returns null, which the next check handles.
            Method getServiceMethod = Class.forName("android.os.ServiceManager")
                                          .getMethod("getService", String.class);
            Object serviceBinder = getServiceMethod.invoke(
                null, XRSCHED_SERVICE_BINDER_NAME);
            sSchedServiceBinder = (IBinder)serviceBinder;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get XRSchedPolicy service binder.");
            return;
        }

        if (sSchedServiceBinder == null) {
            Log.e(TAG, "Failed to get XRSchedPolicy service binder.");
            return;
        }

        // Register DeathRecipient
        try {
            // linkToDeath throws if the binder is already dead. The code then returns with
            // sSchedService still null while sSchedServiceBinder stays set.
            sSchedServiceDeathRecipient = new XRSchedServiceDeathRecipient();
            sSchedServiceBinder.linkToDeath(sSchedServiceDeathRecipient, 0);
        } catch (Exception e) {
            Log.e(TAG, "XRSchedPolicy service is down, leave sSchedService as null!");
            return;
        }

        // Get the XR Scheduler service interface.
        if (sSchedServiceBinder != null) {
            sSchedService = IXRSchedulingPolicyService.Stub.asInterface(sSchedServiceBinder);
        }

        // Set the client binder for service side record.
        if (sSchedService != null) {
            try {
                // A new token is made on each fresh connect. Its result is only logged, and a
                // failure here leaves the connection in place, so requestPriority still works.
                clientBinder = new Binder();
                int ret = sSchedService.setClientBinder(clientBinder);
                Log.i(TAG, "setClientBinder returned: " + ret);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set client binder.");
            }
        }
    }

    /**
     * binderDied synchronizes on the same class-wide lock as every instance, since the fields it
     * clears are static.
     */
    private final class XRSchedServiceDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            synchronized (sLock) {
                Log.e(TAG, "XRSchedPolicy Service died.");
                if (sSchedServiceBinder != null) {
                    // Both fields are cleared, so the next constructor's connect check sees null
                    // and performs a full lookup again.
                    sSchedServiceBinder.unlinkToDeath(this, 0);
                }
                sSchedServiceBinder = null;
                sSchedService = null;
            }
        }
    }
}
