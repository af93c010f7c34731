/*
 * Manages how call audio is routed on the device. init saves the current mode and mute state,
 * takes voice-call audio focus, builds the set of usable outputs and picks one, then listens to
 * wired-headset, Bluetooth-headset and SCO broadcasts to re-route. Every selection passes through
 * setAudioDevice, which switches the speakerphone and notifies the state listener. mPreviousState
 * remembers the output chosen before a wired headset was plugged, so unplugging it can restore
 * that output. Bluetooth SCO is started on headset connection or by start, and a dropped SCO link
 * may be retried after a delay. close undoes init; the initialized flag makes repeated init or
 * close calls return early.
 */
package com.dalromex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Process;
import android.util.Log;

import com.cysavik.app.CysavikApp;
import com.cysavik.exception.AudioCallException;
import com.cysavik.receiver.MediaButtonBroadcastReceiver;
import com.cysavik.util.AppUtils;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.dalromex.consts.Consts;
import com.dalromex.core.AppRTCAudioManager;
import com.dalromex.service.CallService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public class LocalAppRTCAudioManager {

    public static final int SAVED_MODE_DEFAULT = -5;
    public static final long DELAY_WAITING_UNPLUGGED = 1000;
    /**
     * Delay before mStopBluetoothAvailable becomes true; with 0 the task still waits for the main
     * looper to reach it, not running inline.
     */
    public static final long DELAY_INIT_BLUETOOTH = 0;
    /**
     * Retry delays for the AUDIOFOCUS_LOSS_TRANSIENT handler, chained one after another, so the
     * three checks run about 100, 1100 and 3100 ms after the focus loss.
     */
    public static final int DELAY_2000 = 2000;
    public static final int DELAY_1000 = 1000;
    public static final int DELAY_100 = 100;

    public static String TAG = "LocalAppRTCAudioManager";


    /**
     * Application context, used to register and unregister the wired headset receiver and to query
     * features; unregisterReceiver must use the same context the receiver was registered on, so
     * the Bluetooth receivers stay on mContext instead.
     */
    private final Context apprtcContext;
    private AppRTCAudioManager.OnAudioManagerStateListener onAudioStateChangeListener;

    // Contains the currently selected audio device.
    // This device is changed automatically using a certain scheme where e.g.
    // a wired headset "wins" over speaker phone.
    private AppRTCAudioManager.AudioDevice selectedAudioDevice;

    private boolean isLocalAudioManagerInitialized;
    /**
     * Set when the wired headset receiver is registered and cleared on unregister, so close never
     * unregisters a receiver that was not registered.
     */
    private boolean isRegisteredWiredHeadsetReceiver;
    /**
     * Guards init and close: init returns early once it is true and close returns early once it is
     * false, so each runs at most once per session.
     */
    private boolean initialized = false;

    /**
     * Mode captured in init; close restores it, mapping MODE_IN_COMMUNICATION to MODE_NORMAL, and
     * stopBluetoothSco restores it as is.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Mute state captured in init before unmuting, put back by close.
     */
    private boolean savedIsMicrophoneMute = false;

    AudioManager mAudioManager;
    private BroadcastReceiver mBluetoothHeadsetReceiver;
    /**
     * Starts true; the Bluetooth headset receiver sets it true on connect and false on connecting,
     * disconnecting or disconnected. The delayed SCO retry reads it and gives up when false.
     */
    private AtomicBoolean mDeviceBluetoothHeadsetPlagged = new AtomicBoolean(true);
    private BroadcastReceiver mBluetoothScoReceiver;

    private static final int STATE_BLUETOOTH_SCO_INVALID = -1;
    private static final int STATE_BLUETOOTH_SCO_OFF = 0;
    private static final int STATE_BLUETOOTH_SCO_ON = 1;
    private static final int STATE_BLUETOOTH_SCO_TURNING_ON = 2;
    private static final int STATE_BLUETOOTH_SCO_TURNING_OFF = 3;
    /**
     * This object's own view of SCO: startBluetoothSco writes TURNING_ON, stopBluetoothSco writes
     * TURNING_OFF, and the SCO receiver writes ON or OFF. It is volatile because startBluetoothSco
     * may also run on a pool thread via setAudioDevice. isBluetoothScoEnabled counts only ON.
     */
    private volatile int mBluetoothScoState = STATE_BLUETOOTH_SCO_INVALID;
    private int mBluetoothScoSystemState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    private Context mContext;
    /**
     * Null until the first SCO start of a session. startBluetoothSco creates it as false and posts
     * a task that sets it true. The SCO-disconnect retry fires only when it is non-null and true.
     * close nulls it so the next session begins without retries armed.
     */
    private AtomicBoolean mStopBluetoothAvailable;
    /**
     * Media button component, built when the SCO receiver is registered; register and close use
     * it.
     */
    private ComponentName mReceiverComponent;

    /**
     * Handles focus changes of the request made in init. Only transient loss and gain act; the
     * other changes are just logged.
     */
    OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "onAudioFocusChange mode = " + mAudioManager.getMode());
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.i(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.i(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                // If the shared scheduler is null, a transient loss is only logged and no standby
                // check runs.
                final ScheduledExecutorService commonScheduler = CysavikApp.getInstance().getCommonScheduler();
                if (commonScheduler != null) {
                    // Each attempt stops the chain once startStandbyMode returns true. Example:
                    // the mode becomes MODE_IN_CALL only after 800 ms, so the 100 ms check fails
                    // and the 1100 ms check succeeds; the 3100 ms check is never scheduled.
                    commonScheduler.schedule(() -> {
                        Log.i(TAG, "onAudioFocusChange 100 ms defer mode = " + mAudioManager.getMode());
                        if (!startStandbyMode()) {
                            commonScheduler.schedule(() -> {
                                Log.i(TAG, "onAudioFocusChange 1000 ms defer mode = " + mAudioManager.getMode());
                                if (!startStandbyMode()) {
                                    commonScheduler.schedule(() -> {
                                        Log.i(TAG, "onAudioFocusChange 2000 ms defer mode = " + mAudioManager.getMode());
                                        startStandbyMode();
                                    }, DELAY_2000, TimeUnit.MILLISECONDS);
                                }
                            }, DELAY_1000, TimeUnit.MILLISECONDS);
                        }
                    }, DELAY_100, TimeUnit.MILLISECONDS);
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Log.i(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // On regaining focus, standby is left both in the session manager and in the call
                // service.
                CallSessionManager.getInstance().sendStandbyMode(false);
                CallService.startStandbyMode(false);
                Log.i(TAG, "onAudioFocusChange AUDIOFOCUS_GAIN");
            }
        }
    };

    //--- Static methods --------------------------------------------------------------------------
    public static LocalAppRTCAudioManager create(Context context,
                                                 AppRTCAudioManager.OnAudioManagerStateListener deviceStateListener) {
        // The constructor is private, so this factory is the only way to build an instance.
        return new LocalAppRTCAudioManager(context, deviceStateListener);
    }

    /**
     * Keeps both the caller's context and its application context, and fetches AudioManager once
     * for all later calls.
     */
    private LocalAppRTCAudioManager(Context context,
                                    AppRTCAudioManager.OnAudioManagerStateListener deviceStateListener) {
        apprtcContext = context.getApplicationContext();
        onAudioStateChangeListener = deviceStateListener;
        mContext = context;
        mAudioManager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
    }

    // Default audio device; speaker phone for video calls or earpiece for audio
    // only calls.
    private AppRTCAudioManager.AudioDevice defaultAudioDevice = AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;

    /**
     * Read only when updateAudioDeviceState runs with no wired headset and no remembered previous
     * state. start sets it before init so the first selection already uses it.
     */
    public void setDefaultAudioDevice(AppRTCAudioManager.AudioDevice defaultDevice) {
        defaultAudioDevice = defaultDevice;
    }

    @SuppressWarnings("WeakerAccess")
    public void init() {
        if (initialized) {
            return;
        }

        // When the voice message player reports changed audio settings, its saved mode is taken
        // instead of the current mode, so close restores the mode from before playback.
        savedAudioMode = VoiceMessagePlayer.getInstance().audioSettingsChanged ? VoiceMessagePlayer.getInstance().savedAudioMode : mAudioManager.getMode();

        Log.i(TAG, "audioachannel init getMode mode " + savedAudioMode + " mAudioManager.isSpeakerphoneOn() = " + mAudioManager.isSpeakerphoneOn());
        savedIsMicrophoneMute = mAudioManager.isMicrophoneMute();

        // Permanent focus on the voice-call stream; close abandons it with the same listener.
        mAudioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);

        // The microphone is forced on for the call; the mute state captured above is put back in
        // close.
        setMicrophoneMute(false);


        // The first device list and selection come from isWiredHeadsetOn, before any receiver
        // exists. Since selectedAudioDevice is still null, any listed device counts as a change.
        updateAudioDeviceState(hasWiredHeadset());
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
        // right after registering. The selectedAudioDevice check in the receiver keeps that repeat
        // from resetting mPreviousState.
        registerForWiredHeadsetIntentBroadcast();

        registerForBluetoothHeadsetIntentBroadcast();
        registerForBluetoothScoIntentBroadcast();
        // Set only after every receiver is registered, so close never unregisters receivers that
        // were not registered.
        initialized = true;
    }

    /**
     * init does not change the mode; callers must call this to enter MODE_IN_COMMUNICATION.
     */
    public void setCallMode() {
        setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void setMode(int mode) {
        AppUtils.setAudioModeSafe(mAudioManager, mode);
    }

    @SuppressWarnings("WeakerAccess")
    public synchronized void close() {
        if (!initialized) {
            return;
        }

        // Cleared first so a second close, even from another thread, returns at the guard.
        initialized = false;

        // SCO is stopped before the mode is restored; stopBluetoothSco sets the saved mode itself,
        // and the next lines set it again with the communication-mode mapping.
        toggleBluetoothSco(false);

        unregisterForWiredHeadsetIntentBroadcast();
        setSpeakerphoneOn(false);
        setMicrophoneMute(savedIsMicrophoneMute);
        // Example: if init saw MODE_IN_COMMUNICATION, the audio is left in MODE_NORMAL; if it saw
        // MODE_NORMAL or MODE_RINGTONE, that mode is restored unchanged.
        setMode(savedAudioMode == AudioManager.MODE_IN_COMMUNICATION ? AudioManager.MODE_NORMAL : savedAudioMode);
        Log.i(TAG, "audioachannel close setMode mode " + savedAudioMode);

        // Clearing both means the next init starts with no pending headset restoration, and its
        // first setAudioDevice always counts as a change.
        mPreviousState = null;
        selectedAudioDevice = null;
        mAudioManager.abandonAudioFocus(afChangeListener);
        // Abandoned even if requestFocus was never called.
        mAudioManager.abandonAudioFocus(transientFocusChangeListener);
        // These unregister without checks; the initialized guard ensures init registered them.
        unregisterForBluetoothHeadsetIntentBroadcast();
        unregisterForBluetoothScoIntentBroadcast();
        mAudioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        mStopBluetoothAvailable = null;
    }


    // True if plugging or unplugging a wired headset should switch the audio device.
    private boolean useHeadset = true;

    /**
     * When false, plug events still reach the wired headset listener but no longer rebuild the
     * device list or switch output.
     */
    public void setManageHeadsetByDefault(boolean useHeadsetAtTheStart) {
        useHeadset = useHeadsetAtTheStart;
    }


    // Listener to notify state of headset
    private AppRTCAudioManager.OnWiredHeadsetStateListener wiredHeadsetStateListener;

    public void setOnWiredHeadsetStateListener(AppRTCAudioManager.OnWiredHeadsetStateListener wiredHeadsetStateListener) {
        this.wiredHeadsetStateListener = wiredHeadsetStateListener;
    }

    public void setOnAudioManagerStateListener(AppRTCAudioManager.OnAudioManagerStateListener onAudioManagerStateListener) {
        this.onAudioStateChangeListener = onAudioManagerStateListener;
    }

    /**
     * An automatic change: it is ignored for the current device and while SCO is on.
     */
    public void setAudioDevice(AppRTCAudioManager.AudioDevice device) {
        setAudioDevice(device, false, false);
    }

    // Changes selection of the currently active audio device.
    public void setAudioDevice(AppRTCAudioManager.AudioDevice device, boolean setDeviceManually, boolean needActivateBluetooth) {
        // Only devices listed by updateAudioDeviceState are accepted. Before init the set is
        // empty, so every call is ignored, and a null device is never contained, so it returns
        // here too.
        if (!audioDevices.contains(device)) {
            Log.e(TAG, "Device doesn't nave " + device);
            return;
        }
        // A manual call re-applies even the current device; an automatic call acts only on a real
        // change.
        if (setDeviceManually || device != selectedAudioDevice) {
            Log.i(TAG, "isForce " + setDeviceManually + " isBluetoothScoEnabled() " + isBluetoothScoEnabled());

            // Automatic switches such as a headset plug or a default selection are dropped while
            // SCO is on, so the Bluetooth route stays in place.
            if (!setDeviceManually && isBluetoothScoEnabled()) {
                return;
            }
            switch (device) {
                case SPEAKER_PHONE:
                    setSpeakerphoneOn(true);
                    // Called before selectedAudioDevice is overwritten, so checkHeadset still sees
                    // the device being left.
                    checkHeadset();
                    selectedAudioDevice = AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
                    break;
                case EARPIECE:
                    setSpeakerphoneOn(false);
                    checkHeadset();
                    // Example: with a headset plugged, mPreviousState is EARPIECE and the headset
                    // is selected. Picking SPEAKER_PHONE marks CHANGED. Picking EARPIECE
                    // afterwards is then recorded and reported as WIRED_HEADSET.
                    if (mPreviousState == AudioChanelState.CHANGED) {
                        selectedAudioDevice = AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
                    } else {
                        selectedAudioDevice = AppRTCAudioManager.AudioDevice.EARPIECE;
                    }
                    // SCO start runs on the common pool, not on the caller's thread.
                    if (needActivateBluetooth) {
                        CysavikApp.getInstance().executeOnCommonPool(() -> toggleBluetoothSco(true));
                    }
                    break;
                case WIRED_HEADSET:
                    setSpeakerphoneOn(false);
                    selectedAudioDevice = AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
                    break;
                // Any other device value leaves the speaker and the selection as they were, but
                // the listener is still notified below.
                default:
                    break;
            }
            Log.i(TAG, "selectedAudioDevice = " + selectedAudioDevice);
            onAudioManagerChangedState(selectedAudioDevice);
        }
    }

    /**
     * Marks CHANGED when the user moves away from the wired headset while a restoration is
     * pending. A later unplug then keeps the user's choice instead of restoring the remembered
     * device.
     */
    private void checkHeadset() {
        if (mPreviousState != null) {
            if (selectedAudioDevice == AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                mPreviousState = AudioChanelState.CHANGED;
            }
        }
    }

    // Returns current set of available/selectable audio devices.
    public Set<AppRTCAudioManager.AudioDevice> getAudioDevices() {
        // A copy is returned, so later rebuilds of audioDevices don't show through and callers
        // can't change it.
        return Collections.unmodifiableSet(new HashSet<>(audioDevices));
    }

    // Returns the currently selected audio device.
    public AppRTCAudioManager.AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    // Returns current default audio device.
    public AppRTCAudioManager.AudioDevice getDefaultAudioDevice() {
        return defaultAudioDevice;
    }

    // WiredHeadsetReceiver.

    // Broadcast receiver for wired headset intent broadcasts.
    private BroadcastReceiver wiredHeadsetReceiver;
    // Registers receiver for the broadcasted intent when a wired headset is plugged in or unplugged.
    // The received intent will have an extra
    // 'state' value where 0 means unplugged, and 1 means plugged.
    private void registerForWiredHeadsetIntentBroadcast() {
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_HEADSET_PLUG
        );

        wiredHeadsetReceiver = new BroadcastReceiver() {
            static final int HAS_NO_MIC = 0;
            static final int HAS_MIC = 1;
            static final int STATE_UNPLUGGED = 0;
            static final int STATE_PLUGGED = 1;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to unplugged and no microphone.
                int state = intent.getIntExtra("state", STATE_UNPLUGGED);
                int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
                Log.i(TAG, "wiredHeadsetReceiver state:" + state + " has mic:" + microphone);
                String name = intent.getStringExtra("name");

                boolean hasMicrophone = microphone == HAS_MIC;
                boolean plugged = state == STATE_PLUGGED;
                notifyWiredHeadsetListener(plugged, hasMicrophone);
                // The switch is on the plug state. HAS_NO_MIC and HAS_MIC equal STATE_UNPLUGGED
                // and STATE_PLUGGED, so the two cases mean unplugged and plugged.
                if (useHeadset) {
                    switch (state) {
                        case HAS_NO_MIC:

                            Log.i(TAG, "Start. updateAudioDeviceState. wiredHeadsetReceiver state:" + state + " has mic:" + microphone);
                            updateAudioDeviceState(false);
                            break;
                        case HAS_MIC:
                            Log.i(TAG, "Start. updateAudioDeviceState. wiredHeadsetReceiver state:" + state + " has mic:" + microphone);

                            // A repeated plug event while the headset is already selected is
                            // skipped; otherwise updateAudioDeviceState would record DEFAULT and
                            // lose the device to restore on unplug.
                            if (selectedAudioDevice != AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                                updateAudioDeviceState(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Registered on the application context, and unregistered on that same context.
        apprtcContext.registerReceiver(wiredHeadsetReceiver, filter);
        isRegisteredWiredHeadsetReceiver = true;
    }

    private void notifyWiredHeadsetListener(boolean plugged, boolean hasMicrophone) {
        if (wiredHeadsetStateListener != null) {
            wiredHeadsetStateListener.onWiredHeadsetStateChanged(plugged, hasMicrophone);
        }
    }

    // Unregister receiver for broadcasted ACTION_HEADSET_PLUG intent.
    private void unregisterForWiredHeadsetIntentBroadcast() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // so the flag check keeps a second call harmless.
        if (isRegisteredWiredHeadsetReceiver && wiredHeadsetReceiver != null) {
            apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
            isRegisteredWiredHeadsetReceiver = false;
        }
        wiredHeadsetReceiver = null;
    }

    // Sets the speaker phone mode.
    private void setSpeakerphoneOn(boolean on) {
        // The system call is skipped when the speaker is already in the wanted state.
        boolean wasOn = mAudioManager.isSpeakerphoneOn();
        if (wasOn != on) {
            try {
                mAudioManager.setSpeakerphoneOn(on);
            } catch (Exception e) {
                // If the direct call throws, it is retried once on the main handler; a second
                // failure is reported as non-fatal, not thrown.
                CysavikApp.getInstance().mainHandler.post(() -> {
                    try {
                        mAudioManager.setSpeakerphoneOn(on);
                    } catch (Exception e1) {
                        CysavikApp.reportNonFatal(new AudioCallException(e1));
                    }
                });
            }
        }
    }

    private void setMicrophoneMute(boolean on) {
        // Writes only on a real change, like setSpeakerphoneOn.
        boolean wasMuted = mAudioManager.isMicrophoneMute();
        if (wasMuted != on) {
            mAudioManager.setMicrophoneMute(on);
        }
    }

    // Gets the current earpiece state.
    private boolean hasEarpiece() {
        // The earpiece is inferred from the telephony feature, not from a direct hardware query.
        return apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // Checks whether a wired headset is connected or not.
    // This is not a valid indication that audio playback is actually over
    // the wired headset as audio routing depends on other conditions.
    // We only use it as an early indicator (during initialization) of an attached
    // wired headset.
    @Deprecated
    private boolean hasWiredHeadset() {
        return mAudioManager.isWiredHeadsetOn();
    }

    // Keeps track of available audio devices.
    private final Set<AppRTCAudioManager.AudioDevice> audioDevices = new HashSet<>();

    // Update list of possible audio devices and make new device selection.
    private void updateAudioDeviceState(boolean hasWiredHeadset) {
        // Rebuilt from scratch on each call. Example: a phone with telephony and a headset gets
        // WIRED_HEADSET, SPEAKER_PHONE and EARPIECE; a device without telephony and no headset
        // gets only SPEAKER_PHONE.
        audioDevices.clear();
        if (hasWiredHeadset) {
            audioDevices.add(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
        }
        // Speaker phone is always available, the earpiece only on devices with telephony.
        audioDevices.add(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        if (hasEarpiece()) {
            audioDevices.add(AppRTCAudioManager.AudioDevice.EARPIECE);
        }

        Log.i(TAG, "audioDevices: " + audioDevices);

        // Switch to correct audio device given the list of available audio devices.
        if (hasWiredHeadset) {
            // Records what was in use before the headset took over, so unplugging can bring it
            // back.
            if (selectedAudioDevice != null) {
                switch (selectedAudioDevice) {
                    case SPEAKER_PHONE:
                        mPreviousState = AudioChanelState.SPEAKER;
                        break;
                    case EARPIECE:
                        mPreviousState = AudioChanelState.EARPIECE;
                        break;
                    default:
                        // Any other prior selection, including the headset itself, is stored as
                        // DEFAULT, which on unplug falls back to defaultAudioDevice.
                        mPreviousState = AudioChanelState.DEFAULT;
                        break;
                }
            } else {
                mPreviousState = AudioChanelState.DEFAULT;
            }

            // This goes through the automatic path, so while SCO is on the headset is listed but
            // not selected.
            setAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
        } else {
            // The remembered state is cleared before acting, so it is used for one unplug only.
            if (mPreviousState != null) {
                final AudioChanelState temp = mPreviousState;
                mPreviousState = null;
                switch (temp) {
                    case SPEAKER:
                        setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                        return;
                    case EARPIECE:
                        setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                        return;
                    // CHANGED means the user picked an output while plugged; that selection is
                    // kept. DEFAULT falls through to defaultAudioDevice.
                    case CHANGED:
                        // do nothing
                        return;
                }
            }
            // If the default is not listed, for example EARPIECE on a device without telephony,
            // setAudioDevice ignores it and the old selection stays.
            setAudioDevice(defaultAudioDevice);
        }
    }

    /**
     * Null means no restoration is pending. It is set on plug, consumed on unplug, and changed to
     * CHANGED by checkHeadset.
     */
    private AudioChanelState mPreviousState;

    // Notifies the listener about the selected audio device.
    private void onAudioManagerChangedState(AppRTCAudioManager.AudioDevice selectedAudioDevice) {
        // The log shows the field and the listener gets the parameter; setAudioDevice passes the
        // field, so both are the same.
        Log.i(TAG, "onAudioManagerChangedState: devices=" + audioDevices + ", selected=" + this.selectedAudioDevice);
        if (onAudioStateChangeListener != null) {
            onAudioStateChangeListener.onAudioChangedState(selectedAudioDevice);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Only a confirmed connection counts; TURNING_ON returns false, so automatic switches are not
     * blocked while SCO is still starting.
     */
    public boolean isBluetoothScoEnabled() {
        return mBluetoothScoState == STATE_BLUETOOTH_SCO_ON;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * Reads the system speaker state, which may differ from selectedAudioDevice.
     */
    public boolean isSpeakerMode() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Tracks Bluetooth headset connection: connecting starts SCO, and every state updates the plug
     * flag used by the SCO retry.
     */
    private void registerForBluetoothHeadsetIntentBroadcast() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        mBluetoothHeadsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {


                Log.i(TAG, "audioManager mBluetoothHeadsetReceiver");
                int type = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                switch (type) {
                    case BluetoothHeadset.STATE_CONNECTED:
                        // SCO is started before the plug flag is set; both run on the receiver's
                        // thread, before a delayed retry can read the flag.
                        startBluetoothSco();
                        Log.i(TAG, "Bluetooth headset state - STATE_CONNECTED");
                        mDeviceBluetoothHeadsetPlagged.set(true);
                        break;
                    case BluetoothHeadset.STATE_CONNECTING:
                        Log.i(TAG, "Bluetooth headset state - STATE_CONNECTING");
                        mDeviceBluetoothHeadsetPlagged.set(false);
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        Log.i(TAG, "Bluetooth headset state - STATE_DISCONNECTED");
                        mDeviceBluetoothHeadsetPlagged.set(false);
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTING:
                        Log.i(TAG, "Bluetooth headset state - STATE_DISCONNECTING");
                        mDeviceBluetoothHeadsetPlagged.set(false);
                        break;
                    default:
                        Log.i(TAG, "Bluetooth headset state - STATE_ERROR");
                        break;
                }
            }
        };
        // Registered on mContext; unregisterForBluetoothHeadsetIntentBroadcast must use the same
        // context.
        mContext.registerReceiver(mBluetoothHeadsetReceiver, filter);
    }

    private void unregisterForBluetoothHeadsetIntentBroadcast() {
        mContext.unregisterReceiver(mBluetoothHeadsetReceiver);
        mBluetoothHeadsetReceiver = null;
    }

    private void registerForBluetoothScoIntentBroadcast() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        mBluetoothScoReceiver = new BroadcastReceiver() {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing state extra is treated as disconnected, and so is a missing previous
                // state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        mBluetoothScoSystemState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
                        Log.i(TAG, "SCO_AUDIO_STATE_CONNECTED");
                        mBluetoothScoState = STATE_BLUETOOTH_SCO_ON;
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        mBluetoothScoSystemState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
                        // Connecting is recorded as OFF, replacing the TURNING_ON written by
                        // startBluetoothSco.
                        mBluetoothScoState = STATE_BLUETOOTH_SCO_OFF;
                        Log.i(TAG, "SCO_AUDIO_STATE_CONNECTING");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        // Read before it is overwritten, because the retry condition below needs
                        // the state from before this broadcast.
                        int previousBluetoothScoState = mBluetoothScoState;
                        mBluetoothScoSystemState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
                        mBluetoothScoState = STATE_BLUETOOTH_SCO_OFF;
                        // Forces the current selection again now that SCO is off, so the
                        // automatic-path block no longer applies; a null selection is ignored by
                        // setAudioDevice.
                        setAudioDevice(selectedAudioDevice, true, false);
                        Log.i(TAG, "SCO_AUDIO_STATE_DISCONNECTED");
                        Log.i(TAG, "mBluetoothScoReceiver.onReceive() mStopBluetoothAvailable == null = " + (mStopBluetoothAvailable == null) + " \n!mStopBluetoothAvailable.get() = "
                                + (mStopBluetoothAvailable != null ? (!mStopBluetoothAvailable.get()) : false) +
                                " \npreviousState != AudioManager.SCO_AUDIO_STATE_CONNECTED = " + (previousState != AudioManager.SCO_AUDIO_STATE_CONNECTED) +
                                " \npreviousBluetoothScoState == STATE_BLUETOOTH_SCO_TURNING_ON = " + (previousBluetoothScoState == STATE_BLUETOOTH_SCO_TURNING_ON));
                        // SCO was dropped after it had been connected: retry once the headset is still plugged
                        if (mStopBluetoothAvailable != null && mStopBluetoothAvailable.get() && previousState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                && previousBluetoothScoState != STATE_BLUETOOTH_SCO_TURNING_ON) {
                            // Example: after a session's first SCO start, the flag task has run,
                            // the link was connected, and it then drops while this object thinks
                            // it is ON. All conditions hold, so a retry is scheduled.
                            Log.e(TAG, "mBluetoothScoReceiver.onReceive() toggleBluetoothSco");
                            // The retry runs 1000 ms later on the main thread. It returns if the
                            // headset is no longer connected, and restarts SCO only when
                            // stopCallOrTake(true) returns true.
                            CysavikApp.getInstance().mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "startStandby delayed");

                                    if (!mDeviceBluetoothHeadsetPlagged.get()) {
                                        return;
                                    }
                                    if (CallSessionManager.getInstance().stopCallOrTake(true)) {
                                        toggleBluetoothSco(true);
                                    }
                                    Log.i(TAG, "startStandby delayed end");

                                }
                            }, 1000);
                        }

                        break;
                    default:
                        // Unknown states store STATE_BLUETOOTH_SCO_INVALID in the system-state
                        // field and leave mBluetoothScoState unchanged.
                        mBluetoothScoSystemState = STATE_BLUETOOTH_SCO_INVALID;
                        Log.i(TAG, "SCO_AUDIO_STATE_ERROR");
                }


            }
        };

        mContext.registerReceiver(mBluetoothScoReceiver, filter);
        // The media button component is built here and registered at once through register.
        mReceiverComponent = new ComponentName(mContext, MediaButtonBroadcastReceiver.class);

        register();

    }

    /**
     * A SecurityException while registering is reported as non-fatal instead of being thrown.
     */
    public void register() {
        try {
            mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);
        } catch (SecurityException e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    private void unregisterForBluetoothScoIntentBroadcast() {
        mContext.unregisterReceiver(mBluetoothScoReceiver);
        mBluetoothScoReceiver = null;
    }

    /**
     * Synchronized with close. It does nothing without the BLUETOOTH permission. The SCO flag is
     * set in MODE_NORMAL and the mode is then put back, using a local copy that hides the field of
     * the same name. A new start is requested only when neither ON nor TURNING_ON is set.
     */
    private synchronized void startBluetoothSco() {
        if (!hasBluetoothPermission()) {
            return;
        }

        boolean isBluetoothScoOn = mAudioManager.isBluetoothScoOn();
        int savedAudioMode = mAudioManager.getMode();
        setMode(AudioManager.MODE_NORMAL);
        try {
            mAudioManager.setBluetoothScoOn(true);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new AudioCallException(e));
        }
        setMode(savedAudioMode);
        if (mBluetoothScoState != STATE_BLUETOOTH_SCO_ON && mBluetoothScoState != STATE_BLUETOOTH_SCO_TURNING_ON) {
            // If the system already reports SCO on, the state is marked ON and no new start is
            // requested.
            if (isBluetoothScoOn) {
                mBluetoothScoState = STATE_BLUETOOTH_SCO_ON;
                return;
            }
            // Created once per session: it stays false until the posted task runs, and until then
            // a disconnect does not schedule a retry.
            if (mStopBluetoothAvailable == null) {
                mStopBluetoothAvailable = new AtomicBoolean(false);
                CysavikApp.getInstance().mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "runnable storing bluetooth state");
                        if (mStopBluetoothAvailable != null) {
                            mStopBluetoothAvailable.set(true);
                        }
                    }
                }, DELAY_INIT_BLUETOOTH);
            }
            // TURNING_ON is set before the request, so a repeated call skips a second start and a
            // disconnect seen in this state skips the retry.
            mBluetoothScoState = STATE_BLUETOOTH_SCO_TURNING_ON;

            try {
                mAudioManager.startBluetoothSco();
            } catch (Exception e) {
                CysavikApp.reportNonFatal(new AudioCallException(e));
            }
        }
    }

    /**
     * Enters standby only while the system mode is MODE_RINGTONE or MODE_IN_CALL; in any other
     * mode it returns false, which lets the focus handler try again later.
     */
    final boolean startStandbyMode() {
        switch (mAudioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                CallService.startStandbyMode(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Separate listener for requestFocus, so that request can be abandoned apart from the main
     * one.
     */
    private final OnAudioFocusChangeListener transientFocusChangeListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes of this request are ignored.
        }
    };

    public void requestFocus() {
        // This request has its own listener, which close abandons along with afChangeListener.
        int result = mAudioManager.requestAudioFocus(transientFocusChangeListener,
                // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The result is only logged; callers are not told whether focus was granted.
        Log.i(TAG, "requestAudioFocus = " + result);

    }

    /**
     * Returns with no change when the permission is missing or the system reports SCO already off.
     * In those cases neither mBluetoothScoState nor the mode is touched.
     */
    private void stopBluetoothSco() {
        if (!hasBluetoothPermission()) {
            return;
        }

        boolean isBluetoothScoOn = mAudioManager.isBluetoothScoOn();
        if (!isBluetoothScoOn) {
            return;
        }
        try {
            mAudioManager.setBluetoothScoOn(true);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new AudioCallException(e));
        }

        // Marked TURNING_OFF before SCO is stopped; the disconnect broadcast later sets OFF.
        mBluetoothScoState = STATE_BLUETOOTH_SCO_TURNING_OFF;

        try {
            mAudioManager.setBluetoothScoOn(false);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new AudioCallException(e));
        }
        try {
            mAudioManager.stopBluetoothSco();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new AudioCallException(e));

        }

        // Restores the mode captured in init; close then sets it once more with its own mapping.
        setMode(savedAudioMode);
        Log.i(TAG, "isBluetoothScoOn()" + mAudioManager.isBluetoothScoOn());

    }

    /**
     * Checks the BLUETOOTH permission for this process's pid and uid; both SCO start and stop
     * require it.
     */
    private boolean hasBluetoothPermission() {
        return mContext.checkPermission((Manifest.permission.BLUETOOTH), Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private void toggleBluetoothSco(boolean enabled) {
        if (enabled) {
            startBluetoothSco();
        } else {
            stopBluetoothSco();
        }
    }

    /**
     * Chooses the default output by call type: earpiece for audio-only, speaker phone otherwise.
     * It then initializes and starts SCO. If init already ran, the new default is used only at the
     * next device update, but SCO is still started.
     */
    public void start(Consts.ConferenceType conferenceType) {
        if (conferenceType == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO) {
            setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        } else {
            setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

        }
        init();

        toggleBluetoothSco(true);
    }


}
