/*
 * Answers platform channel calls for MainActivity, with kind choosing between two method sets.
 * Kind 0 serves a one-time initialLink. Any other kind handles VPN calls: prepare asks for VPN
 * permission, vibrate gives haptic feedback, and state, stats, disconnect and connect wrap a
 * VpnQuery or ConnectQuery in a ReplyTask run on the activity's executor. For those four calls the
 * reply arrives later on the UI thread. Unknown method names get notImplemented.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import channel.ChannelCall;

import com.musafirvpn.musafir_vpn.MainActivity;

import handler.CallHandler;

import platform.Compat;

import reply.CallResult;

import text.StringUtil;

public final class VpnMethodHandler implements CallHandler {
    /**
     * 0 selects the initialLink handler; every other value selects the VPN method set.
     */
    public final int kind;
    public final MainActivity activity;

    public VpnMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCall(ChannelCall methodCall, CallResult result) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // methodCall.value holds the method name; the link is handed out once and then
                // cleared, so a second initialLink call replies null.
                if (((String) methodCall.value).equals("initialLink")) {
                    result.success(mainActivity.initialLink);
                    mainActivity.initialLink = null;
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            default:
                switch ((String) methodCall.value) {
                    case "prepare": {
                        // VpnService.prepare returns null when the app already holds VPN
                        // permission, so the reply is immediate; otherwise result is stored in
                        // pendingResult and left unanswered here while the system consent activity
                        // starts with vpnRequestCode.
                        Intent prepare = VpnService.prepare(mainActivity);
                        if (prepare == null) {
                            result.success(Boolean.TRUE);
                            return;
                        } else {
                            mainActivity.pendingResult = result;
                            mainActivity.startActivityForResult(prepare, mainActivity.vpnRequestCode);
                            return;
                        }
                    }
                    case "state":
                        // VpnQuery kind 2 reads the tunnel state, kind 1 below reads traffic stats
                        // and kind 0 disconnects; each reply comes from ReplyTask kind 0 on the
                        // executor, not from this thread.
                        mainActivity.executor.execute(new ReplyTask(new VpnQuery(mainActivity, 2), mainActivity, result, 0));
                        return;
                    case "stats":
                        mainActivity.executor.execute(new ReplyTask(new VpnQuery(mainActivity, 1), mainActivity, result, 0));
                        return;
                    case "vibrate": {
                        int sdkInt = Build.VERSION.SDK_INT;
                        Vibrator defaultVibrator;
                        // API 31 and up reach the vibrator through VibratorManager; older releases
                        // use the VIBRATOR_SERVICE lookup.
                        if (sdkInt >= Build.VERSION_CODES.S) {
                            defaultVibrator = mainActivity.getSystemService(VibratorManager.class).getDefaultVibrator();
                        } else {
                            defaultVibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
                        }
                        if (defaultVibrator.hasVibrator()) {
                            // VibrationEffect needs API 26; before that a plain 65 ms pulse is
                            // used.
                            if (sdkInt >= Build.VERSION_CODES.O) {
                                defaultVibrator.vibrate(Compat.vibrationEffect());
                            } else {
                                defaultVibrator.vibrate(65L);
                            }
                        }
                        // Replies TRUE even when the device has no vibrator.
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "disconnect":
                        mainActivity.executor.execute(new ReplyTask(new VpnQuery(mainActivity, 0), mainActivity, result, 0));
                        return;
                    case "connect": {
                        String config = (String) methodCall.getArg("config");
                        // A null or blank config is rejected with CONFIG_REQUIRED before any work
                        // is queued.
                        if (config != null && !StringUtil.isBlank(config)) {
                            mainActivity.executor.execute(new ReplyTask(new ConnectQuery(config, mainActivity), mainActivity, result, 0));
                            return;
                        } else {
                            result.error("CONFIG_REQUIRED", "VPN configuration is empty", null);
                            return;
                        }
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
        }
    }
}
