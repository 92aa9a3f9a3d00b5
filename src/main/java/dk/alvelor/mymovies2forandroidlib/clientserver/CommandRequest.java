/*
 * Builds and sends one server command described by a RequestCommand. Callers add values with
 * addParam, which accepts only names the command declares. post or execute then adds client fields
 * and defaults and sends through the inherited POST or non-POST request method. On success it
 * stores the inherited response document in the command's response parser.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandRequest extends ServerRequest {
    /**
     * This map lives as long as the object, so values and filled-in defaults carry over into a
     * second post or execute.
     */
    private final HashMap<String, String> parameters;
    private final RequestCommand command;
    @Override
    protected void onRequestFinished() {

    }

    @NotNull
    public final String getErrorText() {
        return errorText;
    }

    public final void post(@NotNull String postData) {
        if (command.getParameters() != null) {
            // For secure commands the client fields are written on every call, replacing any
            // earlier values. This happens only when the command has a parameter list.
            if (command.getSecure()) {
                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);
            }

            RequestParam[] params = command.getParameters();
            int count = params.length;

            for(int i = 0; i < count; ++i) {
                RequestParam p = params[i];
                // A default is added only when the caller set no value and the default is not
                // blank. With defaults page 1 and a blank filter, and nothing added by the caller,
                // only page=1 is sent.
                if (!parameters.containsKey(p.getName()) && !TextUtils.isEmpty(p.getDefaultValue())) {
                    parameters.put(p.getName(), p.getDefaultValue());
                }
            }
        }

        startPostRequest(command.name(), parameters, postData, command.getAuthenticated());
        // errorText and response are read right after the call returns, and a null or empty
        // errorText counts as success.
        if (isSuccessful() && command.getResponseParser() != null) {
            command.getResponseParser().setDocument(response);
        }

    }

    @Nullable
    public final DocumentHolder getResponseParser() {
        return this.command.getResponseParser();
    }

    /**
     * Same parameter filling as post, but it sends a non-POST request instead.
     */
    public final void execute() {

        if (command.getParameters() != null) {
            if (command.getSecure()) {
                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);
            }

            RequestParam[] params = command.getParameters();
            int count = params.length;

            for(int i = 0; i < count; ++i) {
                RequestParam p = params[i];
                if (!this.parameters.containsKey(p.getName()) && !TextUtils.isEmpty(p.getDefaultValue())) {
                    this.parameters.put(p.getName(), p.getDefaultValue());
                }
            }
        }

        startRequest(command.name(), parameters, command.getAuthenticated());
        if (isSuccessful() && command.getResponseParser() != null) {
            command.getResponseParser().setDocument(response);
        }

    }

    public final boolean isSuccessful() {
        return TextUtils.isEmpty(errorText);
    }

    public final void addParam(@NotNull String key, @NotNull String value) {
        // A name the command does not declare throws IllegalArgumentException with a message
        // naming both the command and the parameter.
        if (command.hasParameter(key)) {
            this.parameters.put(key, value);
        } else {
            String message = String.format("Command %1$s does not accept parameter %2$s.", command.name(), key);
            throw new IllegalArgumentException(message);
        }
    }

    public CommandRequest(@NotNull RequestCommand command) {
        super();
        this.command = command;
        parameters = new HashMap<>();
    }
}
