package app.movies.model;

/**
 * A file entry. quality starts as "Full". The other fields start null or false until set.
 */
public class FileInfo extends MediaSource {

    private String name2;
    private String format;
    private String path;
    private boolean enabled;
    private String quality = "Full";

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName2() {
        return name2;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getQuality() {
        return quality;
    }

    public String getFormat() {
        return format;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
