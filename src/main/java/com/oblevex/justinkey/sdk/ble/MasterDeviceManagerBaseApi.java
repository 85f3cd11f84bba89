/*
 * Opens a lock with an access key over Bluetooth LE: it finds the nearest lock, connects to it and
 * reports one final result to the caller's callback. The constructor checks Bluetooth permissions
 * and binds a local BLE service, whose reference arrives later in the connection callback. A call
 * to startLockOpening claims a static running flag, then runs executeScanning, then
 * executeConnectPeripheral. Some connection failures loop back through executeScanning until the
 * retry budget runs out. Every outcome ends in callOnSuccess or callOnFailure, which release the
 * flag so that another opening can start.
 */
package com.oblevex.justinkey.sdk.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinkey.sdk.exceptions.SaltoErrorCodes;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;
import com.oblevex.justinkey.sdk.model.SaltoAccessKey;
import com.oblevex.justinkey.sdk.util.activitylifecyclecallbackscompat.ActivityLifecycleCallbacksAdapter;
import com.oblevex.justinkey.sdk.util.activitylifecyclecallbackscompat.ApplicationHelper;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class MasterDeviceManagerBaseApi implements IMasterDeviceManagerApi {

    /**
     * Scan window handed to the scanner, which splits it into 500 ms ticks: 5000 / 500 gives 10
     * ticks before it gives up.
     */
    private static final int SCANNING_MAX_MILLISECONDS = 5000;
    /**
     * Budget of connection attempts. It sets the starting value of retryCount and is also passed
     * to MasterDeviceManager.startProcess.
     */
    private static final int MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK = 3;
    private static final String TAG = LogUtils.makeLogTag(MasterDeviceManagerBaseApi.class);

    private SaltoDeviceScanner mSaltoDeviceScanner;
    private BluetoothDevice foundSaltoLock;
    private IMasterDeviceManager masterDeviceManager;

    /**
     * Static, so it is shared by every instance: while any instance has an opening in progress, a
     * call on any other instance is refused.
     */
    private static AtomicBoolean mRunning = new AtomicBoolean();

    private Context mContext;
    private IBluetoothLeService mIBluetoothLeService;
    private IMasterDeviceManagerResultCallback startProcessCallback;

    /**
     * Static attempts-left counter. It is reset to the budget on each start and decremented on
     * each retryable failure.
     */
    private static int retryCount;

    /**
     * Throws if either Bluetooth permission is missing. The service is not ready when this
     * returns, because binding completes asynchronously.
     */
    public MasterDeviceManagerBaseApi(Context context) throws SaltoException {
        mContext = context;

        int bluetoothPermission = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int bluetoothAdminPermission = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        if ((bluetoothPermission != PackageManager.PERMISSION_GRANTED) ||
                (bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED)) {
            throw new SaltoException(SaltoErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR);
        }

        final Intent intent = new Intent(mContext, BluetoothLeService.class);
        // Binding is asynchronous: mIBluetoothLeService stays null until onServiceConnected runs,
        // and a MasterDeviceManager created before then gets that null.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Assumes the binder comes from BluetoothLeServiceBase.LocalBinder, so the service
            // must be the in-process one bound above; any other binder makes the cast throw.
            mIBluetoothLeService = ((BluetoothLeServiceBase.LocalBinder) service).getService();
            if (!mIBluetoothLeService.initialize()) {
                LogUtils.LOGE(TAG, "Unable to initialize Bluetooth");
            }

            if (mIBluetoothLeService != null) {
                Application application = ((BluetoothLeService) mIBluetoothLeService).getApplication();
                if (application != null) {
                    // Forwards activity resume and pause to the current scanner, so scanning stops
                    // and its device list is cleared whenever any activity of the application
                    // pauses.
                    ApplicationHelper.registerActivityLifecycleCallbacks(application,
                            new ActivityLifecycleCallbacksAdapter() {

                        @Override
                        public void onActivityResumed(Activity activity) {
                            if (mSaltoDeviceScanner != null) {
                                mSaltoDeviceScanner.onResume();
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                            if (mSaltoDeviceScanner != null) {
                                mSaltoDeviceScanner.onPause();
                            }
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            // Unbinds when any activity of the application is destroyed, and drops
                            // the service reference.
                            mContext.unbindService(mServiceConnection);
                            mIBluetoothLeService = null;
                        }
                    });
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIBluetoothLeService = null;
        }
    };

    @Override
    public void startLockOpening(final SaltoAccessKey saltoAccessKey, IMasterDeviceManagerResultCallback startProcessCallback) {
        // getAndSet checks and claims the flag in one atomic step. A second caller only gets
        // PROCESS_ALREADY_RUNNING_ERROR and leaves the current run's state untouched. If it passed
        // no callback, it returns silently.
        if (mRunning.getAndSet(true)) {
            if (startProcessCallback != null) {
                startProcessCallback.onFailure(new SaltoException(SaltoErrorCodes.PROCESS_ALREADY_RUNNING_ERROR));
            }
            return;
        }

        // We initialize variables for the start process.
        synchronized (this) {
            this.startProcessCallback = startProcessCallback;
            // Clearing the found device forces a fresh scan for each new opening; only the retry
            // path reuses it.
            this.foundSaltoLock = null;
            retryCount = MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK;

            // execute peripheral discovery and subsequent process.
            try {
                executeScanning(saltoAccessKey);
            } catch (SaltoException ex) {
                // Scanner setup errors, such as Bluetooth being unsupported or off, reach the
                // caller as they are. The failure path also releases the running flag.
                callOnFailure(ex);
            } catch (Exception ex) {
                // Any other exception is reported as a general connection error rather than
                // escaping to the caller.
                callOnFailure(new SaltoException(SaltoErrorCodes.CONNECTION_GENERAL_ERROR));
            }
        }
    }

    @Override
    public void startLockOpening(final SaltoAccessKey saltoAccessKey, IMasterDeviceManagerResultAndDiscoverCallback startProcessAndDiscoverCallback) {
        // In this case we just need to call the original startLockOpening method
        startLockOpening(saltoAccessKey, (IMasterDeviceManagerResultCallback)startProcessAndDiscoverCallback);
    }

    private void executeScanning(final SaltoAccessKey saltoAccessKey) throws SaltoException {
        // On a retry, foundSaltoLock still holds the device from the first scan, so this branch
        // reconnects to it directly without scanning again.
        if (foundSaltoLock != null) {
            // If lock has already been found, directly call the method to connect via BLE
            executeConnectPeripheral(mContext, saltoAccessKey);
        } else {
            // Scan for the lock and then connect to it via BLE
            mSaltoDeviceScanner = new SaltoDeviceScanner(mContext);
            // The scanner calls success exactly once when its timer ends the scan, passing the
            // closest lock, or null when none qualified.
            mSaltoDeviceScanner.scanForSaltoLocksByInterval(SCANNING_MAX_MILLISECONDS, new SaltoDeviceScanner.MasterDeviceManagerDiscoverPeripheralsCallback() {

                @Override
                public void success(BluetoothDevice peripheral) {
                    if (peripheral != null) {
                        LogUtils.LOGD(TAG, String.format("Success called with peripheral: %s - Address: %s", peripheral.getName(), peripheral.getAddress()));
                        foundSaltoLock = peripheral;

                        // If client has provided IMasterDeviceManagerResultAndDiscoverCallback (see interface) onPeripheralFound must be called
                        if (startProcessCallback instanceof IMasterDeviceManagerResultAndDiscoverCallback) {
                            ((IMasterDeviceManagerResultAndDiscoverCallback) startProcessCallback).onPeripheralFound();
                        }

                        executeConnectPeripheral(mContext, saltoAccessKey);
                    } else {
                        callOnFailure(new SaltoException(SaltoErrorCodes.NO_LOCKS_FOUND_ERROR));
                    }
                }
            });
        }
    }

    private void executeConnectPeripheral(Context context, final SaltoAccessKey saltoAccessKey) {
        // Requires foundSaltoLock to be non-null; both callers reach this only after it is set.
        LogUtils.LOGD(TAG, "Connecting BLE Service with address:" + foundSaltoLock.getAddress());

        // Created once per instance and reused for later openings. It keeps whatever service
        // reference existed at its first use.
        if (masterDeviceManager == null) {
            masterDeviceManager = new MasterDeviceManager(context, mIBluetoothLeService);
        }

        masterDeviceManager.startProcess(foundSaltoLock, saltoAccessKey, MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK, new IMasterDeviceManagerStartProcessCallback() {

            @Override
            public void onSuccess(int result) {
                // Logs attempts used so far; on a first-try success retryCount is still 3, so it
                // logs 0.
                LogUtils.LOGD(TAG, "Success startLockOpening with numberOfRetries: " + (MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount));
                callOnSuccess(result);
            }

            @Override
            public void onFailure(SaltoException exception, boolean unassignedFailure) {
                LogUtils.LOGD(TAG, "Error startLockOpening onFailure numberOfRetries: " + (MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount));
                // Only failures flagged as unassigned are retried. A GATT server disconnect among
                // them, and every assigned failure, end the run at once.
                if (unassignedFailure) {
                    if (exception.getErrorCode() == SaltoErrorCodes.DISCONNECTED_GATT_SERVER_ERROR) {
                        callOnFailure(exception);
                    } else {
                        // With a budget of 3, the first failure leaves 2 and retries, and the
                        // second leaves 1 and retries. The third leaves 0 and reports that
                        // failure, so there are at most three attempts.
                        retryCount--;
                        // Drops the old scanner so activity lifecycle events no longer reach it.
                        mSaltoDeviceScanner = null;

                        if (retryCount > 0) {
                            try {
                                executeScanning(saltoAccessKey); // Un-assigned fallback to scan only to connect again
                            } catch (SaltoException ex) {
                                callOnFailure(ex);
                            }
                        } else {
                            callOnFailure(exception);
                        }
                    }
                } else {
                    callOnFailure(exception);
                }
            }
        });
    }

    private void callOnSuccess(int result) {
        // Releases the running flag before notifying, so the callback itself may start the next
        // opening.
        finishExecutionTasks();
        if (startProcessCallback != null) {
            startProcessCallback.onSuccess(result);
        }
    }

    private void callOnFailure(SaltoException exception) {
        // Same order as on success: the flag is cleared first, then the caller hears the failure.
        finishExecutionTasks();
        if (startProcessCallback != null) {
            startProcessCallback.onFailure(exception);
        }
    }

    private void finishExecutionTasks() {
        mRunning.set(false);
    }

}
