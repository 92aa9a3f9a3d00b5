/*
 * Holds display state for a view: visibility, loading and expanded flags, a title, minimum and
 * maximum counts, and a list of Bounds ranges. The counts and each range's start and end begin at
 * -1 as unset, and the setters store any value as given, so no relation between min and max or
 * between start and end is enforced. The items list is final and is returned directly by getItems,
 * so callers add and remove Bounds through that reference instead of replacing it.
 */
package app.movies.model;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ViewState {
    private boolean visible;
    private int minCount = -1;
    private int maxCount = -1;
    @Nullable
    private String title = "";
    private boolean loading;
    private boolean expanded;
    @NotNull
    private final ArrayList<ViewState.Bounds> items = new ArrayList();

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final int getMinCount() {
        return this.minCount;
    }

    public final void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public final int getMaxCount() {
        return this.maxCount;
    }

    public final void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(@Nullable String title) {
        this.title = title;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @NotNull
    public final ArrayList<ViewState.Bounds> getItems() {
        return this.items;
    }

    // The following setters ignore their value.
    public final void setSubtitle(@Nullable String value) {
    }

    public final void setDescription(@Nullable String value) {
    }

    public final void setEnabled(boolean value) {
    }

    public final void setHeader(@Nullable String value) {
    }

    public final void setFooter(@Nullable String value) {
    }

    public final void setMessage(@Nullable String value) {
    }

    public final void setSelected(boolean value) {
    }

    public final void setHint(@Nullable String value) {
    }

    public final void setLabel(@Nullable String value) {
    }

    public final void setCaption(@Nullable String value) {
    }

    public final void setSummary(@Nullable String value) {
    }

    public final void setNote(@Nullable String value) {
    }

    /**
     * A plain pair of start and end positions, both -1 until set.
     */
    public static final class Bounds {
        private int start = -1;
        private int end = -1;

        public final int getStart() {
            return this.start;
        }

        public final void setStart(int start) {
            this.start = start;
        }

        public final int getEnd() {
            return this.end;
        }

        public final void setEnd(int end) {
            this.end = end;
        }
    }
}
