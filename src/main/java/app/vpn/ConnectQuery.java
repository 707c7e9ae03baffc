/*
 * Connects the tunnel from config text. The config is parsed as an argument before setState runs,
 * so an invalid one throws before any running tunnel is touched. Otherwise UP replaces the running
 * tunnel and a map reporting 'connected' is returned.
 */
package app.vpn;

import backend.VpnBackend;

import com.musafirvpn.musafir_vpn.MainActivity;

import config.TunnelConfig;

import java.util.Collections;

import lang.Checks;

import query.Query;

/** Background operation run by ReplyTask: brings the tunnel up with the given config text. */
public final class ConnectQuery implements Query {
    public final String config;
    public final MainActivity activity;

    public ConnectQuery(String config, MainActivity activity) {
        this.config = config;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        VpnBackend backend = this.activity.backend;
        // A null backend throws IllegalStateException through Checks.
        if (backend != null) {
            // state 3 is UP
            backend.setState(3, this.activity.tunnel, TunnelConfig.parse(this.config));
            return Collections.singletonMap("state", "connected");
        }
        Checks.throwUninitialized("backend");
        throw null;
    }
}
