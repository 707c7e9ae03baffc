package backend;

import org.amnezia.awg.GoBackend;

import reply.ErrorCodes;

import tunnel.VpnTunnel;

/** Turns the native tunnel on and off. States: 1 DOWN, 2 TOGGLE, 3 UP. */
public final class VpnBackend {
    /** The running tunnel, or null. */
    public VpnTunnel currentTunnel;
    /** The native tunnel's handle, -1 when none runs. */
    public int handle = -1;

    /**
     * UP turns the tunnel on with the native settings, first taking down a tunnel that runs; DOWN
     * turns the tunnel off when it is the current one.
     */
    public synchronized void setState(int state, VpnTunnel tunnel, String settings) {
        if (state == 3) {
            if (currentTunnel != null) {
                setState(1, currentTunnel, null);
            }
            int result = GoBackend.awgTurnOn(tunnel.name, settings);
            if (result < 0) {
                throw new VpnBackendException(ErrorCodes.ACTIVATION_FAILED, result);
            }
            currentTunnel = tunnel;
            handle = result;
        } else if (state == 1 && tunnel == currentTunnel) {
            if (handle != -1) {
                GoBackend.awgTurnOff(handle);
            }
            currentTunnel = null;
            handle = -1;
        }
    }
}
