package com.musafirvpn.musafir_vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.vpn.ReplyTask;
import app.vpn.VpnMethodHandler;

import backend.VpnBackend;

import channel.ChannelCall;

import engine.FlutterEngine;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import reply.CallResult;

import tunnel.VpnTunnel;

/** The activity that Android starts: it registers the method channels' handlers with the engine. */
public class MainActivity extends Activity {
    public String initialLink;
    /** The reply to "prepare", held until the VPN permission's activity result. */
    public CallResult pendingResult;
    public final int vpnRequestCode = 1;
    /** Runs the tunnel backend's calls and the server check off the UI thread. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public VpnBackend backend;
    public final VpnTunnel tunnel = new VpnTunnel("vpn0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        initialLink = link != null ? link.toString() : null;
        backend = new VpnBackend();
        FlutterEngine.register("app/links", new VpnMethodHandler(this, 0));
        FlutterEngine.register("app/vpn", new VpnMethodHandler(this, 1));
        ChannelCall host = new ChannelCall(this, Collections.emptyMap());
        FlutterEngine.register("app/server", (call, result) -> executor.execute(new ReplyTask(call, result, host)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == vpnRequestCode && pendingResult != null) {
            pendingResult.success(resultCode == RESULT_OK);
            pendingResult = null;
        }
    }
}
