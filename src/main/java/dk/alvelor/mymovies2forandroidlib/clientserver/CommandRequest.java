package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandRequest extends ServerRequest {
    private final HashMap<String, String> params2;
    private final RequestCommand command3;
    @Override
    protected void onRequestFinished() {

    }

    /**
     * Returns the raw error string from the last request, despite the NotNull annotation.
     */
    @NotNull
    public final String ensureHandshake() {
        return errorText;
    }

    /**
     * Fills in client info and defaults, then posts postData; a successful response is stored in
     * the command's document holder.
     */
    public final void parseDocument(@NotNull String postData) {
        if (command3.getParameters() != null) {
            if (command3.getSecure()) {
                params2.put("client", MyMoviesApp.productVersion);
                params2.put("client_version", MyMoviesApp.versionName);
            }

            RequestParam[] params = command3.getParameters();
            int count = params.length;

            for(int i = 0; i < count; ++i) {
                RequestParam p = params[i];
                // Values set earlier with addParam win over defaults; empty defaults are never
                // added.
                if (!params2.containsKey(p.getName()) && !TextUtils.isEmpty(p.getDefaultValue())) {
                    params2.put(p.getName(), p.getDefaultValue());
                }
            }
        }

        startPostRequest(command3.name(), params2, postData, command3.getAuthenticated());
        if (performRequest() && command3.getResponseParser() != null) {
            command3.getResponseParser().setDocument(response);
        }

    }

    @Nullable
    public final DocumentHolder buildHandshakeParams() {
        return this.command3.getResponseParser();
    }

    /**
     * Same parameter filling as parseDocument, but it sends a non-POST request instead.
     */
    public final void buildParams() {

        if (command3.getParameters() != null) {
            if (command3.getSecure()) {
                params2.put("client", MyMoviesApp.productVersion);
                params2.put("client_version", MyMoviesApp.versionName);
            }

            RequestParam[] params = command3.getParameters();
            int count = params.length;

            for(int i = 0; i < count; ++i) {
                RequestParam p = params[i];
                if (!this.params2.containsKey(p.getName()) && !TextUtils.isEmpty(p.getDefaultValue())) {
                    this.params2.put(p.getName(), p.getDefaultValue());
                }
            }
        }

        startRequest(command3.name(), params2, command3.getAuthenticated());
        if (performRequest() && command3.getResponseParser() != null) {
            command3.getResponseParser().setDocument(response);
        }

    }

    /**
     * Succeeds when the error string is null or empty.
     */
    public final boolean performRequest() {
        return TextUtils.isEmpty(errorText);
    }

    public final void addParam(@NotNull String key, @NotNull String value) {
        // Rejects parameters the command does not declare, failing fast instead of sending them.
        if (command3.hasParameter(key)) {
            this.params2.put(key, value);
        } else {
            String message = String.format("Command %1$s does not accept parameter %2$s.", command3.name(), key);
            throw new IllegalArgumentException(message);
        }
    }

    public CommandRequest(@NotNull RequestCommand command) {
        super();
        command3 = command;
        params2 = new HashMap<>();
    }
}
