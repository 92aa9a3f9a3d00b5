/*
 * Immutable pair of a parameter name and its default value. CommandRequest adds the default only
 * when the caller gave no value and the default is not blank.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import org.jetbrains.annotations.NotNull;

public final class RequestParam {
    @NotNull
    private final String name;
    @NotNull
    private final String defaultValue;

    @NotNull
    public final String getDefaultValue() {
        return this.defaultValue;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    public RequestParam(@NotNull String name, @NotNull String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
