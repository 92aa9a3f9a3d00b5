package app.movies.model;

/**
 * A player on the network (Dune, Dune bridge or XBMC/Kodi host): its address "ip[:port]", the
 * credentials of an XBMC host, the Dune player type and whether it is a Dune bridge. duneType
 * starts as "Full". The other fields start null or false until set.
 */
public class FileInfo extends MediaSource {

    private String address;
    private String username;
    private String password;
    private boolean duneBridge;
    private String duneType = "Full";

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setDuneType(String duneType) {
        this.duneType = duneType;
    }

    public String getDuneType() {
        return duneType;
    }

    public String getUsername() {
        return username;
    }

    public boolean isBridge() {
        return duneBridge;
    }

    public void setDuneBridge(boolean duneBridge) {
        this.duneBridge = duneBridge;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
