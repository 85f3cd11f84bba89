/*
 * Connects to a lock over Bluetooth LE, reads its protocol version from one characteristic and
 * hands the rest of the process to a version-specific manager. startProcess stores the device, key
 * and caller callback, builds the shared EasyFlow state machine once, and arms two main-thread
 * timeouts. It then asks the Bluetooth service to connect and registers a broadcast receiver. GATT
 * broadcasts drive the flow from IDLE through CONNECTED_WITH_SERVICES and READ_PROTOCOL_INFO to
 * HANDLE_PROTOCOL_VERSION, and a disconnect event returns it to IDLE. Every failure goes through
 * finishExecution, and every outcome reaches the caller through mProcessCallbackVersion, which the
 * version manager also receives.
 */
package com.oblevex.justinkey.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.google.common.base.Optional;
import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.HexUtils;
import com.oblevex.justinkey.sdk.ble.version.MasterDeviceManagerVersionBase;
import com.oblevex.justinkey.sdk.exceptions.SaltoErrorCodes;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;
import com.oblevex.justinkey.sdk.fsm.FlowContextGetVersion;
import com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow;
import com.oblevex.justinkey.sdk.fsm.UiThreadExecutor;
import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;
import com.oblevex.justinkey.sdk.model.SaltoAccessKey;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

import static com.oblevex.commons.util.LogUtils.LOGD;
import static com.oblevex.commons.util.LogUtils.LOGW;
import static com.oblevex.commons.util.LogUtils.makeLogTag;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.Events.connectedWithServices;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.Events.disconnect;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.Events.readProtocolInfo;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.Events.receivedProtocolInfo;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.Events.unexpectedResponse;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.States.CONNECTED_WITH_SERVICES;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.States.CONNECTING;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.States.HANDLE_PROTOCOL_VERSION;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.States.IDLE;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.States.PROCESS_OK;
import static com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow.States.READ_PROTOCOL_INFO;
import static au.com.ds.ef.FlowBuilder.from;
import static au.com.ds.ef.FlowBuilder.on;

/**
 State Machine that decides the version of the lock
 */
class MasterDeviceManager extends MasterDeviceBase {

    /**
     * Overall limit in milliseconds; if the process is still running when it fires, it fails with
     * TIMEOUT_REACHED_ERROR and no alternative opening.
     */
    private final int GLOBAL_PROCESS_TIMEOUT = 5000;
    /**
     * If no ACTION_GATT_CONNECTED broadcast has arrived within this many milliseconds, the process
     * fails with CONNECTION_GENERAL_ERROR and the link is torn down.
     */
    private final int CONNECTION_TIMEOUT = 1000;
    private static final String TAG = makeLogTag(MasterDeviceManager.class);
    protected Context mCallerContext;
    protected BluetoothDevice mCurrentDevice;
    protected SaltoAccessKey mSaltoAccessKey;
    protected IMasterDeviceManagerStartProcessCallback mProcessCallback;
    protected IBluetoothLeService mIBluetoothLeService;
    /**
     * Set only by the GATT connected and disconnected broadcasts, and passed to the version
     * manager, so both objects read the same flag.
     */
    protected AtomicBoolean mConnected = new AtomicBoolean();
    /**
     * True from startProcess until the first success or failure reaches the caller; also shared
     * with the version manager.
     */
    protected AtomicBoolean mRunning = new AtomicBoolean();
    protected Handler handlerMainProcess;
    protected Runnable runnableProcessTimeout;
    private MasterDeviceManagerVersionBase masterManagerVersion;


    public MasterDeviceManager(Context context, IBluetoothLeService bluetoothLeService) {
        mCallerContext = context;
        mIBluetoothLeService = bluetoothLeService;
        // mFlowContext is static, so building another instance replaces the context that every
        // instance uses.
        mFlowContext = new FlowContextGetVersion();

    }

    /**
     * Static and built only once by initFlow, so all instances drive the same state machine.
     */
    private static EasyFlow<FlowContextGetVersion> flow;
    //The context
    private static FlowContextGetVersion mFlowContext;

    /**
     * The receiver is registered after the connect attempt, so broadcasts sent before registration
     * are not seen here; only the connection timeout covers that gap.
     */
    @Override
    public void startProcess(final BluetoothDevice device, SaltoAccessKey saltoKey, final int retryCount, IMasterDeviceManagerStartProcessCallback callback) {

        mCurrentDevice = device;
        mSaltoAccessKey = saltoKey;
        mProcessCallback = callback;

        initFlow();
        bindFlow();

        LOGD(TAG, "Starting flow version ");
        // Flags are reset and the context is put back in IDLE before the flow starts, so leftovers
        // from an earlier run cannot satisfy the guards below.
        mRunning.set(true);
        mConnected.set(false);
        mFlowContext.cleanup();
        mFlowContext.setState(IDLE);
        flow.start(true, mFlowContext);

        handlerMainProcess = new Handler(mCallerContext.getMainLooper());
        // The runnable is kept in a field, but both timeouts are cancelled together by
        // removeCallbacksAndMessages(null) in mProcessCallbackVersion.
        handlerMainProcess.postDelayed(runnableProcessTimeout = new Runnable() {
            @Override
            public void run() {
                LOGD(TAG, "FIRED timeout de " + GLOBAL_PROCESS_TIMEOUT);
                if (mRunning.get()) {
                    finishExecution(new SaltoException(SaltoErrorCodes.TIMEOUT_REACHED_ERROR), false, false);
                }
            }
        }, GLOBAL_PROCESS_TIMEOUT);

        handlerMainProcess.postDelayed(new Runnable() {
            @Override
            public void run() {
                LOGD(TAG, "FIRED timeout de " + CONNECTION_TIMEOUT);
                if (!mConnected.get()) {
                    LOGD(TAG, "Not connected yet after " + CONNECTION_TIMEOUT + " ms");
                    finishExecution(new SaltoException(SaltoErrorCodes.CONNECTION_GENERAL_ERROR), true);
                }
            }
        }, CONNECTION_TIMEOUT);

        LOGD(TAG, "mBluetoothLeService" + (mIBluetoothLeService == null));
        LOGD(TAG, "device" + (device == null));
        LOGD(TAG, "device.getAddress()" + (device == null || device.getAddress() == null));

        // Short-circuit order means connect is called only when the service, device and address
        // all exist. If any check fails, a disconnect event is tried first; finishExecution is
        // called directly only when the flow does not accept that event.
        if ((mIBluetoothLeService == null) || (device == null) || (device.getAddress() == null) || (!mIBluetoothLeService.connect(device.getAddress()))) {
            if (!mFlowContext.safeTrigger(SaltoAccessFlow.Events.disconnect)) {
                finishExecution(new SaltoException(SaltoErrorCodes.CONNECTION_GENERAL_ERROR), true);
            }
        }

        // Unregistering first keeps the receiver from being registered twice; when it was not
        // registered, the call just returns false.
        unregisterSecureReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mCallerContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mCallerContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

    }

    //Define state callbacks
    private final IMasterDeviceManagerStartProcessCallback mProcessCallbackVersion = new IMasterDeviceManagerStartProcessCallback() {

        // Handed to the version manager created in HANDLE_PROTOCOL_VERSION, so its result also
        // passes through the mRunning guard and cancels both pending timeouts.
        @Override
        public void onSuccess(int result) {
            if (mRunning.get()) {
                mRunning.set(false);
                handlerMainProcess.removeCallbacksAndMessages(null);
                mProcessCallback.onSuccess(result);
            }
        }

        @Override
        public void onFailure(SaltoException ex, boolean unassignedFailure) {
            if (mRunning.get()) {
                mRunning.set(false);
                handlerMainProcess.removeCallbacksAndMessages(null);
                mProcessCallback.onFailure(ex, unassignedFailure);
            }
        }
    };

    /**
     * Reacts to four of the filter's six actions and moves the flow forward only through
     * safeTrigger.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothLeServiceBase.ACTION_GATT_CONNECTED:
                    mConnected.set(true);
                    break;
                case BluetoothLeServiceBase.ACTION_GATT_DISCONNECTED:
                    mConnected.set(false);
                    // A disconnect in IDLE or PROCESS_OK is not reported. Elsewhere it fails
                    // without disconnecting, because the link is already gone.
                    if ((mFlowContext.getState() != IDLE) && (mFlowContext.getState() != PROCESS_OK)) {
                        LOGD(TAG, "ACTION_GATT_DISCONNECTED received");
                        finishExecution(new SaltoException(SaltoErrorCodes.DISCONNECTED_GATT_SERVER_ERROR), false);
                    }
                    break;
                case BluetoothLeServiceBase.ACTION_GATT_SERVICES_DISCOVERED:
                    // A discovery that arrives after the process has ended, or before the
                    // connected broadcast, is only logged.
                    if ((mRunning.get()) && (mConnected.get())) {
                        LOGD(TAG, "Triggering connectedWithServices when: " + mFlowContext.getState().name());
                        mFlowContext.safeTrigger(SaltoAccessFlow.Events.connectedWithServices);
                    } else {
                        LOGW(TAG, "Triggered connectedWithServices when mRunning: " + mRunning.get() + " and connected: " + mConnected.get());
                    }
                    break;
                case BluetoothLeServiceBase.ACTION_DATA_AVAILABLE:

                    final String data = intent.getStringExtra(BluetoothLeServiceBase.EXTRA_DATA);
                    LOGD(TAG, "Received data: " + data);
                    // Data is read only while waiting for the version reply. Data in any other
                    // state is ignored.
                    if (mFlowContext.getState() == SaltoAccessFlow.States.READ_PROTOCOL_INFO) {
                        // A valid reply has six characters: two for the request type and four hex
                        // digits of version. A six-character reply whose type is not 01 triggers
                        // nothing, so the global timeout ends the process.
                        if (data.length() == 6) {
                            String requestType = data.substring(0, 2);
                            String payload = data.substring(2);
                            if (requestType.compareTo("01") == 0) {

                                //Revert bytes order
                                byte[] versionBytes = HexUtils.hexToByteArray(payload);

                                // The version is sent in reverse byte order. For example, "013412"
                                // gives the payload "3412", the bytes 34 12 become 12 34, and the
                                // stored version is "1234".
                                ArrayUtils.reverse(versionBytes);

                                mFlowContext.lockProtocolVersion = ByteUtils.byteArrayToHex(versionBytes);
                                mFlowContext.safeTrigger(receivedProtocolInfo);
                                break;
                            }
                        } else {
                            //Response of unexpected length
                            mFlowContext.safeTrigger(unexpectedResponse);
                        }
                    }

            }
        }
    };

    protected void initFlow() {
        // The flow is static and built on the first call only; later calls reuse the same
        // transitions.
        if (flow != null) {
            return;
        }

        //Define State Transition and Init state
        // Validation is skipped: EasyFlow refuses the circular IDLE -> IDLE transition on
        // disconnect, which startProcess relies on to report a failed connect.
        flow = from(IDLE)
                .transit(true, on(connectedWithServices).to(CONNECTED_WITH_SERVICES)
                        .transit(on(readProtocolInfo).to(READ_PROTOCOL_INFO)
                                .transit(on(receivedProtocolInfo).to(HANDLE_PROTOCOL_VERSION)
                                        .transit(on(disconnect).to(IDLE)),
                                        on(unexpectedResponse).to(IDLE),
                                        on(disconnect).to(IDLE))
                        ),
                        on(disconnect).to(IDLE)
                )
                .executor(new UiThreadExecutor());

    }

    /**
     * Runs on every startProcess and attaches the handlers that do the work in each state. Failure
     * paths set context.exception where needed and then trigger disconnect.
     */
    protected void bindFlow() {

        flow.whenEnter(IDLE, new ContextHandler<FlowContextGetVersion>() {
            @Override
            public void call(FlowContextGetVersion context) throws Exception {
                // Each return to IDLE starts a fresh StopWatch in the context.
                context.timer = new StopWatch();
            }
        })
        .whenEvent(SaltoAccessFlow.Events.disconnect, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {

                // The exception is set before disconnect is triggered only in the
                // READ_PROTOCOL_INFO and HANDLE_PROTOCOL_VERSION handlers. An invalid version or
                // no services marks the failure as open-alternatively, and any other stored error
                // does not.
                if (mFlowContext.exception != null) {
                    boolean openAlternatively = mFlowContext.exception.getErrorCode() == SaltoErrorCodes.INVALID_PROTOCOL_VERSION_ERROR;
                    openAlternatively = openAlternatively || mFlowContext.exception.getErrorCode() == SaltoErrorCodes.NO_SERVICES_FOUND_ERROR;
                    finishExecution(mFlowContext.exception, true, openAlternatively);
                } else {
                    // A disconnect with no stored exception, such as a failed connect or
                    // characteristic read, reports a general connection error with alternative
                    // opening left true.
                    finishExecution(new SaltoException(SaltoErrorCodes.CONNECTION_GENERAL_ERROR), true);
                }
            }
        })

        .whenEvent(unexpectedResponse, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                // A reply of the wrong length ends the process with the link closed and no
                // alternative opening.
                finishExecution(new SaltoException(SaltoErrorCodes.INVALID_DATA_RECEIVED_ERROR), true, false);
            }
        })

        .whenLeave(CONNECTING, new ContextHandler<FlowContextGetVersion>() {
            @Override
            public void call(FlowContextGetVersion context) throws Exception {

            }
        })

        .whenEnter(CONNECTED_WITH_SERVICES, new ContextHandler<FlowContextGetVersion>() {
            @Override
            public void call(FlowContextGetVersion context) throws Exception {
                //Services are available, read the protocol info next
                context.trigger(readProtocolInfo);
                LOGD(TAG, "CONNECTED AND GOT SERVICES");
            }
        })

        .whenEnter(READ_PROTOCOL_INFO, new ContextHandler<FlowContextGetVersion>() {
            @Override
            public void call(FlowContextGetVersion context) throws Exception {
                // A null service list becomes an absent Optional and takes the no-services branch.
                Optional<List<BluetoothGattService>> services = Optional.fromNullable(mIBluetoothLeService.getSupportedGattServices());

                //Exactly one supported service is expected
                if (services.isPresent() && services.get().size() == 1) {

                    // The version characteristic is looked up in the single service. The reply
                    // arrives later as an ACTION_DATA_AVAILABLE broadcast, which the receiver
                    // parses.
                    BluetoothGattCharacteristic c = services.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                    // If the read cannot be started, disconnect is triggered without an exception,
                    // so a general connection error is reported.
                    if (!mIBluetoothLeService.readCharacteristic(c)) {
                        context.safeTrigger(disconnect);
                    } else {
                        LOGD(TAG, "VERSION INFO SUCCESSFULLY READ");
                    }
                } else {
                    context.exception = new SaltoException(SaltoErrorCodes.NO_SERVICES_FOUND_ERROR);
                    context.safeTrigger(disconnect);
                }
            }
        })

        .whenEnter(HANDLE_PROTOCOL_VERSION, new ContextHandler<FlowContextGetVersion>() {
            @Override
            public void call(FlowContextGetVersion context) throws Exception {
                //Check the reported lock version to decide which version manager to use next

                SaltoException e = null;
                boolean error = false;

                // A blank version, or one the factory does not support, is handled the same way:
                // it fails with INVALID_PROTOCOL_VERSION_ERROR.
                if (StringUtils.isBlank(mFlowContext.lockProtocolVersion) || !MasterDeviceFactory.supportsVersion(mFlowContext.lockProtocolVersion)) {
                    error = true;
                    e = new SaltoException(SaltoErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
                }

                if (!error) {
                    //Get the version behavior type to be executed
                    boolean mustCreateManagerVersion = true;
                    // An existing manager is reused when its supported versions include the lock's
                    // version. For example, a manager listing "1234" serves a lock reporting
                    // "1234" again without being rebuilt.
                    if (masterManagerVersion != null &&
                        Arrays.asList(masterManagerVersion.getManagerSupportedVersions()).contains(mFlowContext.lockProtocolVersion)) {
                            mustCreateManagerVersion = false;
                    }

                    if (mustCreateManagerVersion) {
                        // The factory receives the shared flags, the same intent filter and
                        // mProcessCallbackVersion, so the version manager reports through this
                        // class's guard.
                        masterManagerVersion = MasterDeviceFactory.getMasterDeviceByVersion(mFlowContext.lockProtocolVersion, mCallerContext,
                                mIBluetoothLeService, mProcessCallbackVersion, mConnected, mRunning, makeGattUpdateIntentFilter(), mSaltoAccessKey);
                    }
                    if (masterManagerVersion == null) {
                        // When the factory returns no manager, the process ends as a general
                        // connection failure.
                        context.safeTrigger(disconnect);
                        return;
                    }
                    // This receiver stops listening before the version manager takes over, so
                    // later broadcasts are no longer handled here.
                    unregisterSecureReceiver();
                    masterManagerVersion.startMasterDeviceVersionProcess(mSaltoAccessKey);
                } else {
                    LOGW(TAG, e.getMessage());
                    context.exception = new SaltoException(SaltoErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
                    context.safeTrigger(disconnect);
                }

            }
        });

    }

    /**
     * Disconnects and then closes the service. Any exception is swallowed so the cleanup in
     * finishExecution can go on.
     */
    protected void tryDisconnectGattIfConnected() {
        try {
            if (mIBluetoothLeService != null) {
                mIBluetoothLeService.disconnect();
                mIBluetoothLeService.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Static, so it can be built here for this receiver and also passed to the factory. The
     * write-descriptor and write-finished actions are not handled by this class's receiver.
     */
    protected static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeServiceBase.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeServiceBase.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeServiceBase.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeServiceBase.ACTION_GATT_WROTE_DESCRIPTOR);
        intentFilter.addAction(BluetoothLeServiceBase.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeServiceBase.ACTION_DATA_WRITE_FINISHED);
        return intentFilter;
    }

    //Zona TERMINAR LOS PROCESOS

    private void finishExecution(SaltoException e, boolean disconnect) {
        // Defaults alternativeOpen to true; only the global timeout, an unexpected reply and the
        // disconnect handler's non-alternative cases pass false.
        finishExecution(e, disconnect, true);
    }

    /**
     * The key is cleared, the state is set straight to IDLE and the receiver unregistered so the
     * next startProcess begins fresh. Repeated calls reach the caller only once because of the
     * mRunning guard.
     */
    private void finishExecution(SaltoException e, boolean disconnect, boolean alternativeOpen) {

        //Clear this in order to be reused in a next process
        mSaltoAccessKey = null;

        if (mFlowContext != null) {
            // Setting the state directly skips the flow's handlers, so finishing does not fire the
            // disconnect handler again.
            mFlowContext.setState(IDLE);
        }

        if (disconnect) {
            tryDisconnectGattIfConnected();
        }
        unregisterSecureReceiver();

        // Failures are always reported through mProcessCallbackVersion, which also cancels both
        // timeouts.
        mProcessCallbackVersion.onFailure(e, alternativeOpen);

    }

    /**
     * Returns false when the receiver was not registered, since unregisterReceiver throws in that
     * case and the exception is caught here.
     */
    private boolean unregisterSecureReceiver() {
        try {
            mCallerContext.unregisterReceiver(mGattUpdateReceiver);
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

}
