/*
 * Abstract base holding a source's name and SourceType, which default to an empty string and
 * UNDEFINED; both are protected, so subclasses can read and write them directly as well as through
 * the setters.
 */
package app.movies.model;

public abstract class MediaSource {

    protected String name = "";
    protected MediaSource.SourceType sourceType = SourceType.UNDEFINED;

    public MediaSource() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBusy(boolean isBusy) {

    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getName() {
        return name;
    }

    public void setSourceType(SourceType type) {
        sourceType = type;
    }

    public enum SourceType {

        UNDEFINED,
        WMC,
        DUNE,
        XBMC
    }


}
