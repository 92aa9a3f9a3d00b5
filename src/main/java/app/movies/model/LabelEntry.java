package app.movies.model;

/**
 * A Windows Media Center host: its address and port, the two credential slots saved with it
 * (the settings screen keeps the MAC address for wake-on-LAN in password and the wait after
 * waking in username), and whether it was found by service discovery rather than added by hand.
 */
public class LabelEntry extends MediaSource {

    private String address;
    private int port;
    private String password;
    private String username;
    private boolean discovered;

    public void setPort(int port) {
        this.port = port;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }
}
