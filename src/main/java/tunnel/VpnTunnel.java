/*
 * The backend passes the name to the native turn-on and compares tunnels by reference.
 */
package tunnel;

/** The tunnel's identity. */
public final class VpnTunnel {
    public final String name;

    public VpnTunnel(String name) {
        this.name = name;
    }
}
