/*
 * Holds one mutable DOM Document, null until set. CommandRequest fills it after a successful
 * request.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public abstract class DocumentHolder {
    @Nullable
    private Document document;

    @Nullable
    public final Document getDocument() {
        return document;
    }

    public final void setDocument(@Nullable Document document) {
        this.document = document;
    }
}
