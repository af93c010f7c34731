/*
 * Starts outgoing calls and gathers WebRTC helpers for the call code. A call request first needs a
 * network connection. The opponent and chat are then wrapped into CallParams. On Android M and
 * later, camera and microphone permissions are checked. Any existing session held by the
 * CallSessionManager singleton is then reconciled before CallActivity is launched. The remaining
 * helpers build fixed peer connection parameters, convert stored ICE servers to WebRTC ones, and
 * ship flattened stats reports to the logging API off the calling thread.
 */
package com.dalromex;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.IceServer;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.util.AppUtils;
import com.dalromex.consts.Consts;
import com.dalromex.core.PeerConnectionClient;
import com.dalromex.core.RTCSession;
import com.dalromex.ui.activity.CallActivity;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera2Enumerator;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;

public class CallUtils {

    /**
     * Holds the same two permissions as VIDEO_CALL_PERMISSIONS, so audio calls also request the
     * camera.
     */
    public static final String[] AUDIO_CALL_PERMISSIONS = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    public static final String[] VIDEO_CALL_PERMISSIONS = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    public static final String[] STICKER_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Passes a null chat ID to the four-argument overload.
     */
    public static void outgoingCall(@NonNull User opponent, @NonNull final BaseAppCompatActivity baseActivity, @NonNull Consts.ConferenceType conferenceType) {
        outgoingCall(opponent, baseActivity, conferenceType, null);
    }

    /**
     * When offline it only shows a network error. Otherwise it builds a one-opponent list stamped
     * with the current time as an OUTGOING call from the current user.
     */
    public static void outgoingCall(@NonNull User opponent, @NonNull final BaseAppCompatActivity baseActivity, @NonNull Consts.ConferenceType conferenceType, Long chatID) {
        if (!CysavikApp.getInstance().isNetworkConnected()) {
            MessageHelper.showNetworkError();
            return;
        }
        ArrayList<User> opponentsList = new ArrayList<>();
        opponentsList.add(opponent);
        CallSessionManager.CallParams callParams = new CallSessionManager.CallParams(chatID,
                CurrentUser.getCurrentUserId(), Consts.CallDirectionType.OUTGOING, conferenceType,
                opponentsList, System.currentTimeMillis());
        outgoingCall(baseActivity, callParams);
    }


    /**
     * When permissions are missing, the params are parked on the activity through setCallData and
     * nothing starts; 94 is the request code handed to the permission check.
     */
    public static void outgoingCall(@NonNull BaseAppCompatActivity baseActivity, CallSessionManager.CallParams callParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!baseActivity.checkAndRequestPermissions(callParams.getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_VIDEO ? VIDEO_CALL_PERMISSIONS : AUDIO_CALL_PERMISSIONS, 94)) {
                baseActivity.setCallData(callParams);
                return;
            }
        }
        // An existing session is reopened if it is with the same opponent, and blocks the new call
        // if it is calling or outgoing. Otherwise it is closed before the new call starts.
        if (CallSessionManager.getInstance().existSession()) {
            try {
                User existedOperator = CallSessionManager.getInstance().getOpponent();
                Consts.CallDirectionType callDirectionType = CallSessionManager.getInstance().getCallParams().getCallDirectionType();
                // Only the first opponent of the new request is compared with the session's
                // opponent.
                if (existedOperator.equals(callParams.getOpponentsList().get(0))) {
                    outgoingResumeCall(baseActivity);
                    return;
                } else if (CallSessionManager.getInstance().isCalling() || callDirectionType == Consts.CallDirectionType.OUTGOING) {
                    MessageHelper.postToast(baseActivity.getString(R.string.call_during_call_error));
                    return;
                }
                CallSessionManager.getInstance().closeCurrentSession(null);
            } catch (Exception e) {
                // A failure while checking or closing the old session is reported, and the new
                // call still starts below.
                CysavikApp.reportNonFatal(e);
            }
        }
        CallActivity.start(baseActivity, callParams);
    }

    /**
     * Reopens CallActivity with the current session's params and returns true. With no params it
     * shows a toast, reports a non-fatal error and returns false.
     */
    public static boolean outgoingResumeCall(@NonNull Context context) {
        CallSessionManager.CallParams callParam = CallSessionManager.getInstance().getCallParams();
        if (callParam != null) {
            CallActivity.start(context, callParam);
            return true;
        }
        MessageHelper.postStringToastDefault(R.string.something_wrong);
        CysavikApp.reportNonFatal(new NullPointerException("user is null"));
        return false;
    }

    /**
     * A session counts as incoming whenever its caller is not the current user.
     */
    public static boolean isIncoming(@NonNull RTCSession currentSession) {
        return !currentSession.getCallerID().equals(CurrentUser.getCurrentUserId());
    }

    /**
     * The Camera2 flag is true only when the upper-cased manufacturer is neither HTC nor LEMOBILE
     * and Camera2Enumerator reports support. enableDtls is passed as the last argument.
     */
    public static PeerConnectionClient.PeerConnectionParameters getPeerConnectionParameters(boolean enableDtls) {
        return new PeerConnectionClient.PeerConnectionParameters(
                true, false, false,
                !Build.MANUFACTURER.toUpperCase().equals("HTC") && !Build.MANUFACTURER.toUpperCase().equals("LEMOBILE") && Camera2Enumerator.isSupported(CysavikApp.getInstance().getBaseContext()),
                0, 0, 0, 0, "H264",
                true, true, 0, "opus", false,
                false, false, false, false, false, false, enableDtls);
    }

    /**
     * Converts each entry to a WebRTC IceServer with its URL, username and credential, keeping
     * order. An empty input gives an empty list.
     */
    public static List<PeerConnection.IceServer> castIceServers(List<IceServer> iceServers) {
        ArrayList<PeerConnection.IceServer> castedList = new ArrayList<>();
        for (IceServer iceServer : iceServers) {
            castedList.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getCredential()));
        }
        return castedList;
    }

    /**
     * A null report array sends nothing. Otherwise the work runs on the uncritical executor.
     */
    public static void sendReportLog(final StatsReport[] report, final String message) {
        if (report != null) {
            CysavikApp.getInstance().executeOnUncritical(new Runnable() {
                @Override
                public void run() {
                    JsonObject statsReport = new JsonObject();
                    for (StatsReport stat : report) {
                        for (StatsReport.Value value : stat.values) {
                            // Values from every report merge into one flat object with "goog"
                            // removed from names, so "googRtt" becomes "Rtt". A repeated name
                            // keeps the last value added.
                            statsReport.addProperty(value.name.replace("goog", ""), value.value);
                        }
                    }
                    JsonObject reportToSend = AppUtils.buildReport("capture_call_state", message, statsReport);
                    ApiService.getInstance().logToKibana("calls", reportToSend);
                }
            });
        }
    }
}
