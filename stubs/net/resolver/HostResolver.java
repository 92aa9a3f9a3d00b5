// Stand-in for the outside net.resolver library, which no registry serves: it resolves a host
// name through the platform's own lookup (DNS, hosts file, literal addresses).
package net.resolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class HostResolver {

    private final InetAddress address;

    private HostResolver(InetAddress address) {
        this.address = address;
    }

    public static HostResolver lookup(String host) throws UnknownHostException {
        return new HostResolver(InetAddress.getByName(host));
    }

    public InetAddress getAddress() {
        return address;
    }
}
