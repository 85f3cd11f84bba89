/*
 * Runs the version 0100 access exchange with a master device over BLE, as an EasyFlow state
 * machine driven by GATT broadcasts. startMasterDeviceVersionProcess resets the flow context and
 * fires enableIndication. From then on, each state's entry handler writes to the device, and
 * mGattUpdateReceiver turns the broadcasts that follow (descriptor written, data available,
 * disconnected) into the next event. The exchange enables notification, writes the key image,
 * receives a random value, writes it back encrypted with the key's authentication data, and
 * receives a result that the PROCESS_OK handler passes to onSuccess or onFailure. The flow and its
 * context are static, so all instances share one state machine; the connected and running flags
 * belong to the caller and are updated here.
 */
package com.oblevex.justinkey.sdk.ble.version.v0100;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Optional;
import com.oblevex.commons.encryption.SaltoEncryptor;
import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.HexUtils;
import com.oblevex.justinkey.sdk.ble.BluetoothLeServiceBase;
import com.oblevex.justinkey.sdk.ble.IBluetoothLeService;
import com.oblevex.justinkey.sdk.ble.IMasterDeviceManagerStartProcessCallback;
import com.oblevex.justinkey.sdk.ble.version.MasterDeviceManagerVersionBase;
import com.oblevex.justinkey.sdk.exceptions.SaltoErrorCodes;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;
import com.oblevex.justinkey.sdk.fsm.FlowContexSubVersion;
import com.oblevex.justinkey.sdk.fsm.SaltoAccessFlow;
import com.oblevex.justinkey.sdk.fsm.UiThreadExecutor;
import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.call.ContextHandler;
import com.oblevex.justinkey.sdk.model.SaltoAccessKey;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
import static com.google.common.primitives.Ints.tryParse;
import static com.oblevex.commons.util.LogUtils.LOGD;
import static com.oblevex.commons.util.LogUtils.makeLogTag;
import static java.lang.String.format;

/**
 * Manager class of version 0100 of master device.
 */
public class MasterDeviceManager0100 extends MasterDeviceManagerVersionBase
{
	private final static String TAG = makeLogTag( MasterDeviceManager0100.class );

	protected Context mCallerContext;
	protected IBluetoothLeService mBluetoothLeService;
	private IMasterDeviceManagerStartProcessCallback mProcessCallback;
	/**
	 * Both flags are passed in by the caller: mConnected follows the GATT connect and disconnect
	 * broadcasts, and mRunning is cleared when a run reaches PROCESS_OK.
	 */
	private AtomicBoolean mConnected;
	private AtomicBoolean mRunning;
	private IntentFilter mIntentFilter;
	/**
	 * Read by the entry handlers during a run and set to null when the run ends, so each start
	 * call must supply a key again.
	 */
	private SaltoAccessKey mSaltoAccessKey;

	/**
	 * Built once by initFlow and shared by every instance, like the context below; the receiver
	 * and the handlers read and set its state.
	 */
	private static EasyFlow<FlowContexSubVersion> flowVersion;
	static private FlowContexSubVersion mFlowContextVersion;

	/**
	 * Registers the receiver and builds and binds the flow, but starts nothing; the exchange
	 * begins only when startMasterDeviceVersionProcess is called.
	 */
	public MasterDeviceManager0100( Context context, IBluetoothLeService service, IMasterDeviceManagerStartProcessCallback callback, AtomicBoolean connected, AtomicBoolean running, IntentFilter intentFilter, SaltoAccessKey saltoAccessKey )
	{
		mCallerContext = context;
		mBluetoothLeService = service;
		mProcessCallback = callback;
		mConnected = connected;
		mRunning = running;
		mIntentFilter = intentFilter;
		mSaltoAccessKey = saltoAccessKey;

		unregisterGattReceiver();
		mCallerContext.registerReceiver( mGattUpdateReceiver, intentFilter );

		initFlow();
		fillBindFlow();

		// Replaced on every construction; startMasterDeviceVersionProcess needs it to be non-null
		// before it can clean it up and start the flow.
		mFlowContextVersion = new FlowContexSubVersion();
	}

	@Override
	public String[] getManagerSupportedVersions()
	{
		return new String[]{ "0100" };
	}

	@Override
	public void startMasterDeviceVersionProcess( SaltoAccessKey saltoAccessKey )
	{
		mSaltoAccessKey = saltoAccessKey;

		// Registers the receiver again, because both the PROCESS_OK handler and the failure paths
		// unregister it when a run ends.
		unregisterGattReceiver();
		mCallerContext.registerReceiver( mGattUpdateReceiver, mIntentFilter );

		// Clears data left by the previous run and forces IDLE, because IDLE is the only state in
		// the flow that accepts enableIndication.
		mFlowContextVersion.cleanup();
		mFlowContextVersion.setState( SaltoAccessFlow.States.IDLE );

		flowVersion.start( true, mFlowContextVersion );
		// Enters ENABLE_INDICATION, whose handler turns on notification; the next step waits for
		// ACTION_GATT_WROTE_DESCRIPTOR.
		mFlowContextVersion.safeTrigger( SaltoAccessFlow.Events.enableIndication );
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if( BluetoothLeServiceBase.ACTION_GATT_CONNECTED.equals( action ) )
			{
				mConnected.set( true );
			}
			else if( BluetoothLeServiceBase.ACTION_GATT_DISCONNECTED.equals( action ) )
			{
				mConnected.set( false );

				// A dropped link is reported as DISCONNECTED_GATT_SERVER_ERROR only in states
				// other than IDLE, PROCESS_OK and WRITE_SIGNED_RANDOM; in those three states a
				// disconnect only clears mConnected.
				if( mFlowContextVersion.getState() != SaltoAccessFlow.States.IDLE && mFlowContextVersion.getState() != SaltoAccessFlow.States.PROCESS_OK &&
					mFlowContextVersion.getState() != SaltoAccessFlow.States.WRITE_SIGNED_RANDOM )
				{
					LOGD( TAG, "ACTION_GATT_DISCONNECTED received" );

					// The state is reset without firing an event, because this branch reports the
					// failure itself.
					mFlowContextVersion.setState( SaltoAccessFlow.States.IDLE );
					unregisterGattReceiver();
					mProcessCallback.onFailure( new SaltoException( SaltoErrorCodes.DISCONNECTED_GATT_SERVER_ERROR ), true );
				}
			}
			else if( BluetoothLeServiceBase.ACTION_GATT_WROTE_DESCRIPTOR.equals( action ) )
			{
				LOGD( TAG, "ACTION_GATT_WROTE_DESCRIPTOR received" );

				// The completed notification descriptor write is what moves the flow from
				// ENABLE_INDICATION to WRITE_IDD_AND_AT.
				mFlowContextVersion.safeTrigger( SaltoAccessFlow.Events.writeIddAndAt );
			}
			else if( BluetoothLeServiceBase.ACTION_DATA_AVAILABLE.equals( action ) )
			{
				Optional<Integer> optInt;
				final String data = intent.getStringExtra( BluetoothLeServiceBase.EXTRA_DATA );

				LOGD( TAG, "ACTION_DATA_AVAILABLE: " + data );

				if( mFlowContextVersion.getState() == SaltoAccessFlow.States.WRITE_IDD_AND_AT )
				{
					// The reply must be exactly 34 characters: the prefix "03" and 32 characters
					// kept as receivedRandom, which WRITE_SIGNED_RANDOM decodes as hex. Any other
					// reply in this state ends the run through unexpectedResponse.
					if( data.length() == 2 + 32 && data.substring( 0, 2 ).compareTo( "03" ) == 0 )
					{
						mFlowContextVersion.receivedRandom = data.substring( 2 );
						mFlowContextVersion.safeTrigger( SaltoAccessFlow.Events.writeIddAndAtAck );
					}
					else
					{
						mFlowContextVersion.safeTrigger( SaltoAccessFlow.Events.unexpectedResponse );
					}
				}
				else if( mFlowContextVersion.getState() == SaltoAccessFlow.States.WRITE_SIGNED_RANDOM )
				{
					// The random was already used when WRITE_SIGNED_RANDOM was entered, so it is
					// cleared on any reply in this state.
					mFlowContextVersion.receivedRandom = null;
					if( data.length() >= 2 + 2 && data.substring( 0, 2 ).compareTo( "05" ) == 0 )
					{
						// Ints.tryParse reads the two characters in base 10 and returns null for
						// anything else. For example, "0502" gives 2, while "050A" gives null and
						// falls through to unexpectedResponse.
						optInt = Optional.fromNullable( tryParse( data.substring( 2, 4 ) ) );

						if( optInt.isPresent() )
						{
							mFlowContextVersion.authResult = optInt.get();
							mFlowContextVersion.safeTrigger( SaltoAccessFlow.Events.writeRandomSignedAck );
							return;
						}
					}
					// Reached for a reply shorter than 4 characters, a wrong prefix or a result
					// that can't be parsed.
					mFlowContextVersion.safeTrigger( SaltoAccessFlow.Events.unexpectedResponse );
				}
			}
			else if( BluetoothLeServiceBase.ACTION_DATA_WRITE_FINISHED.equals( action ) )
			{
				LOGD( TAG, "ACTION_DATA_WRITE_FINISHED" );

				if( mFlowContextVersion.getState() == SaltoAccessFlow.States.WRITE_IDD_AND_AT )
				{

				}
				else if( mFlowContextVersion.getState() == SaltoAccessFlow.States.WRITE_SIGNED_RANDOM )
				{

				}
			}
		}
	};

	/**
	 * Builds the shared flow only once; later instances reuse it. From every state in the flow,
	 * disconnect leads back to IDLE, while unexpectedResponse is accepted only from
	 * WRITE_IDD_AND_AT and WRITE_SIGNED_RANDOM, which are the two states in which the receiver
	 * fires it.
	 */
	protected void initFlow()
	{
		if( flowVersion != null )
		{
			return;
		}

		// Validation is skipped: EasyFlow refuses the circular IDLE -> IDLE transition on disconnect.
		flowVersion = FlowBuilder.from( SaltoAccessFlow.States.IDLE ).
			transit( true,
				FlowBuilder.on( SaltoAccessFlow.Events.enableIndication ).to( SaltoAccessFlow.States.ENABLE_INDICATION ).
					transit(
						FlowBuilder.on( SaltoAccessFlow.Events.writeIddAndAt ).to( SaltoAccessFlow.States.WRITE_IDD_AND_AT ).
							transit(
								FlowBuilder.on( SaltoAccessFlow.Events.writeIddAndAtAck ).to( SaltoAccessFlow.States.WRITE_SIGNED_RANDOM ).
									transit(
										FlowBuilder.on( SaltoAccessFlow.Events.writeRandomSignedAck ).to( SaltoAccessFlow.States.PROCESS_OK ).
											transit(
												FlowBuilder.on( SaltoAccessFlow.Events.disconnect ).to( SaltoAccessFlow.States.IDLE )
											),
										FlowBuilder.on( SaltoAccessFlow.Events.unexpectedResponse ).to( SaltoAccessFlow.States.IDLE ),
										FlowBuilder.on( SaltoAccessFlow.Events.disconnect ).to( SaltoAccessFlow.States.IDLE )
									),
								FlowBuilder.on( SaltoAccessFlow.Events.unexpectedResponse ).to( SaltoAccessFlow.States.IDLE ),
								FlowBuilder.on( SaltoAccessFlow.Events.disconnect ).to( SaltoAccessFlow.States.IDLE )
							),
						FlowBuilder.on( SaltoAccessFlow.Events.disconnect ).to( SaltoAccessFlow.States.IDLE )
					),
				FlowBuilder.on( SaltoAccessFlow.Events.disconnect ).to( SaltoAccessFlow.States.IDLE )
			)
			.executor( new UiThreadExecutor() );
	}

	/**
	 * Attaches this instance's work to the shared flow: entry handlers do the GATT writes, and the
	 * disconnect and unexpectedResponse event handlers end the run with a failure. It must run
	 * after initFlow, which creates flowVersion.
	 */
	public void fillBindFlow()
	{
		flowVersion.whenEnter( SaltoAccessFlow.States.ENABLE_INDICATION, new ContextHandler<FlowContexSubVersion>()
		{
			@TargetApi( JELLY_BEAN_MR2 )
			@Override
			public void call( FlowContexSubVersion c ) throws Exception
			{
				mSaltoAccessKey.getImage();

				LOGD( TAG, format( "CALLBACK RANDOM NONCE READ: %s", c.receivedRandom ) );

				Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable( mBluetoothLeService.getSupportedGattServices() );

				// The entry handlers for ENABLE_INDICATION and WRITE_IDD_AND_AT require exactly
				// one GATT service and end the run with disconnect when the list is missing or has
				// any other size.
				if( gattServices.isPresent() && gattServices.get().size() == 1 )
				{
					BluetoothGattService service = gattServices.get().get( 0 );
					BluetoothGattCharacteristic characteristicAT = service.getCharacteristic( UUID.fromString( "B6E60002-E2E3-BC82-4C72-929D0D29CA17" ) );
					// Success only logs; the flow moves on when the descriptor write is broadcast
					// and the receiver fires writeIddAndAt.
					if( !mBluetoothLeService.setCharacteristicNotification( characteristicAT, true ) )
					{
						c.safeTrigger( SaltoAccessFlow.Events.disconnect );
					}
					else
					{
						LOGD( TAG, "NOTIFICATION SUCCESSFULLY ENABLED" );
					}
				}
				else
				{
					c.safeTrigger( SaltoAccessFlow.Events.disconnect );
				}
			}
		} );

		flowVersion.whenEnter( SaltoAccessFlow.States.WRITE_IDD_AND_AT, new ContextHandler<FlowContexSubVersion>()
		{
			@TargetApi( JELLY_BEAN_MR2 )
			@Override
			public void call( FlowContexSubVersion c ) throws Exception
			{
				Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable( mBluetoothLeService.getSupportedGattServices() );

				if( gattServices.isPresent() && gattServices.get().size() == 1 )
				{
					BluetoothGattService service = gattServices.get().get( 0 );
					BluetoothGattCharacteristic characteristicSAT = service.getCharacteristic( UUID.fromString( "B6E60003-E2E3-BC82-4C72-929D0D29CA17" ) );

					// Writes the key image; the device's reply arrives as ACTION_DATA_AVAILABLE
					// and is checked by the receiver while the state is WRITE_IDD_AND_AT.
					characteristicSAT.setValue( mSaltoAccessKey.getImage() );
					if( !mBluetoothLeService.writeCharacteristic( characteristicSAT ) )
					{
						c.safeTrigger( SaltoAccessFlow.Events.disconnect );
					}
					LOGD( TAG, "WROTE IDD AND AT: " + c.getState().name() );
				}
				else
				{
					c.safeTrigger( SaltoAccessFlow.Events.disconnect );
				}
			}
		} );

		flowVersion.whenEnter( SaltoAccessFlow.States.READ_RANDOM_NONCE, new ContextHandler<FlowContexSubVersion>()
		{
			@Override
			public void call( FlowContexSubVersion c ) throws Exception
			{
				c.trigger( SaltoAccessFlow.Events.writeRandomSigned );
			}
		} );

		flowVersion.whenEnter( SaltoAccessFlow.States.WRITE_SIGNED_RANDOM, new ContextHandler<FlowContexSubVersion>()
		{
			@TargetApi( JELLY_BEAN_MR2 )
			@Override
			public void call( FlowContexSubVersion c ) throws Exception
			{
				LOGD( TAG, "NOTIFICATION WROTE CALLBACK RECEIVED" );

				Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable( mBluetoothLeService.getSupportedGattServices() );

				if( gattServices.isPresent() && gattServices.get().size() == 1 )
				{
					BluetoothGattService service = gattServices.get().get( 0 );
					BluetoothGattCharacteristic characteristicSAT = service.getCharacteristic( UUID.fromString( "B6E60003-E2E3-BC82-4C72-929D0D29CA17" ) );

					// Encrypts the random from the previous reply with AES-128 in CBC mode, using
					// the key's authentication data and getSEED_NULL_F_16 as the seed argument.
					// receivedRandom must already be set, which the receiver does just before it
					// fires writeIddAndAtAck.
					byte[] u8DataEncrypted = SaltoEncryptor
						.encryptAES128( HexUtils.hexToByteArray( c.receivedRandom ), mSaltoAccessKey.getAuthentication(), SaltoEncryptor.getSEED_NULL_F_16(),
							SaltoEncryptor.CipherMode.CBC
						);

					// The written value is the single byte from hex "04" followed by the
					// ciphertext; the receiver expects the reply to this write to start with "05".
					characteristicSAT.setValue( ByteUtils.concat( HexUtils.hexToByte( "04" ), u8DataEncrypted ) );
					if( !mBluetoothLeService.writeCharacteristic( characteristicSAT ) )
					{
						c.safeTrigger( SaltoAccessFlow.Events.disconnect );
					}
					LOGD( TAG, "ENCRYPTED RANDOM WROTE" );
				}
			}
		} );

		flowVersion.whenEnter( SaltoAccessFlow.States.PROCESS_OK, new ContextHandler<FlowContexSubVersion>()
		{
			@Override
			public void call( FlowContexSubVersion c ) throws Exception
			{
				LOGD( TAG, "ENTER PROCESS_OK" );

				// Maps the parsed result to what the caller sees. FW_AUTH_FAIL becomes
				// AUTHENTICATION_FAILED_ERROR, codes 0, 2 and 3 become onSuccess(0), onSuccess(1)
				// and onSuccess(2), and any other value is passed on unchanged; for example, a
				// reply of "0507" gives onSuccess(7).
				if( c.authResult == FW_AUTH_FAIL )
				{
					mProcessCallback.onFailure( new SaltoException( SaltoErrorCodes.AUTHENTICATION_FAILED_ERROR ), false );
				}
				else if( c.authResult == FW_AUTH_SUCCESS_UNKNOWN_ACTION )
				{
					mProcessCallback.onSuccess( 0 );
				}
				else if( c.authResult == FW_AUTH_SUCCESS_ACCESS_GRANTED )
				{
					mProcessCallback.onSuccess( 1 );
				}
				else if( c.authResult == FW_AUTH_SUCCESS_ACCESS_REJECTED )
				{
					mProcessCallback.onSuccess( 2 );
				}
				else
				{
					mProcessCallback.onSuccess( c.authResult );
				}

				// After the report, the receiver is removed, the caller's running flag is cleared,
				// the shared state goes back to IDLE and the key is dropped; unlike
				// finishWithFailure, this path leaves the link open.
				unregisterGattReceiver();

				mRunning.set( false );

				mFlowContextVersion.setState( SaltoAccessFlow.States.IDLE );
				mSaltoAccessKey = null;
			}
		} );

		// Fired from the entry handlers when a GATT call fails or the service list doesn't have
		// exactly one entry; it reports CONNECTION_GENERAL_ERROR with the flag true and closes the
		// link.
		flowVersion.whenEvent( SaltoAccessFlow.Events.disconnect, new ContextHandler<FlowContexSubVersion>()
		{
			@Override
			public void call( FlowContexSubVersion flowContexSubVersion ) throws Exception
			{
				mSaltoAccessKey = null;
				finishWithFailure( new SaltoException( SaltoErrorCodes.CONNECTION_GENERAL_ERROR ), true );
			}
		} );

		// Fired by the receiver for a malformed reply; it reports INVALID_DATA_RECEIVED_ERROR with
		// the flag false and closes the link.
		flowVersion.whenEvent( SaltoAccessFlow.Events.unexpectedResponse, new ContextHandler<FlowContexSubVersion>()
		{
			@Override
			public void call( FlowContexSubVersion flowContexSubVersion ) throws Exception
			{
				mSaltoAccessKey = null;
				finishWithFailure( new SaltoException( SaltoErrorCodes.INVALID_DATA_RECEIVED_ERROR ), false );
			}
		} );
	}

	/**
	 * Ends a failed run: the receiver goes and the link is closed before the caller is told, so a
	 * retry starts on a new connection.
	 */
	private void finishWithFailure( SaltoException e, boolean unassignedFailure )
	{
		unregisterGattReceiver();
		mBluetoothLeService.disconnect();
		mBluetoothLeService.close();
		mProcessCallback.onFailure( e, unassignedFailure );
	}

	/**
	 * Can be called whether or not the receiver is registered: Context.unregisterReceiver throws
	 * for a receiver that isn't registered, and that exception is caught and returned as false.
	 * This lets the constructor, each start and each end of a run call it unconditionally.
	 */
	public boolean unregisterGattReceiver()
	{
		try
		{
			mCallerContext.unregisterReceiver( mGattUpdateReceiver );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}
}
