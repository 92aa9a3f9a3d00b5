/*
 * Holds a DOM Node together with an offset and a filter version, each with a getter and a setter.
 * The node may be null, while the offset reads -1 and the type UNDEFINED until set. Three ignore
 * methods take text and discard it.
 */
package app.movies.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;

public final class NodeHolder {

    @Nullable
    private Node node;
    private long offset = -1L;

    @NotNull
    private NodeHolder.FilterVersion type = NodeHolder.FilterVersion.UNDEFINED;

    public final long getOffset() {
        return this.offset;
    }

    @Nullable
    public final Node getNode() {
        return this.node;
    }

    @NotNull
    public final NodeHolder.FilterVersion getType() {
        return this.type;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    public final void setType(@NotNull NodeHolder.FilterVersion type) {
        this.type = type;
    }

    public final void setNode(@Nullable Node node) {
        this.node = node;
    }

    public final void ignoreText(@Nullable String text) {
    }

    public final void ignoreAltText(@Nullable String textAlt) {
    }

    public final void ignoreOtherText(@Nullable String textOther) {
    }

    /**
     * Only two versions exist; UNDEFINED is the starting value of type.
     */
    public enum FilterVersion {
        UNDEFINED,
        CrossPlatformFiltersV1
    }
}
