/*
 * Adds a parse step that turns the held document into a T.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

public abstract class ParsedResponse<T> extends DocumentHolder {
    public abstract T parse();
}
