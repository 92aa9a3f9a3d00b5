/*
 * Sends one server command and turns its XML reply into a string map. Each RequestCommand constant
 * fixes the command name, the credentials and client-info flags, the accepted parameter names with
 * their defaults, and the reply parser. addParameter checks names against that list. execute adds
 * client info and defaults, makes the blocking inherited startRequest call, and parses the
 * response only when the inherited errorText is empty.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;

import app.movies.model.TvEpisode;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Runs one RequestCommand synchronously through ServerRequest. Callers add parameters, call
 * execute(), then read isSuccessful(), the parsed map and the raw response.
 */
public class ParsedCommandRequest extends ServerRequest {
    /**
     * The command is fixed for the instance's lifetime; every later call reads from it.
     */
    public ParsedCommandRequest(RequestCommand command) {
        this.command = command;
    }

    /**
     * Only names listed in the command's parameterDefs are accepted, so a command with null
     * parameterDefs rejects every parameter. A repeated name overwrites the earlier value.
     */
    public void addParameter(String parameter, String value) {
        // A null name matches nothing and is rejected too. client and client_version, which
        // execute adds itself, are declared by no command, so callers cannot set them here.
        if (!command.acceptsParameter(parameter))
            throw new IllegalArgumentException(
                    String.format("Command %1$s does not accept parameter %2$s.", command.commandName, parameter));

        // A null value is stored and counts as set, so execute will not replace it with that
        // parameter's default.
        parameters.put(parameter, value);
    }

    // Values parsed from the last response, or null if the request failed
    public HashMap<String, String> getResult() {
        return result;
    }

    public DocumentParser getParser() {
        // Null for commands such as UploadPersonalTitleCovers that build no result map.
        return command.parser;
    }

    public Document getResponse() {
        // An inherited field set by startRequest; execute never clears it, so after a failure it
        // holds whatever that call left.
        return response;
    }

    public void execute() {
        // Clearing first means a failed request, or a command with no parser, leaves the result
        // null. No stale map survives from an earlier call.
        result = null;
        // E.g. ContributeDiscTitleData with only xmlfile and titleid added also sends client,
        // client_version, dataversion 111, isboxset False, contributeonlyparent False, addmovies
        // True, rollback False, acceptduplication False and personal False; barcode, country and
        // usermessage stay unsent.
        if (command.parameterDefs != null) {
            // Client info is added only when the command also defines parameters, so commands with
            // null parameterDefs never send client or client_version.
            if (command.addClientInfo) {
                // These puts run on every execute and overwrite any earlier values under the same
                // keys with the app's static version fields.
                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);
            }

            // Defaults only fill names the caller did not set. Entries with an empty default are
            // skipped, so those parameters are sent only when the caller adds them.
            for (CommandParameter parameterDef:command.parameterDefs)
                if (!parameters.containsKey(parameterDef.name) && !TextUtils.isEmpty(parameterDef.defaultValue))
                    parameters.put(parameterDef.name, parameterDef.defaultValue);
        }

        // Blocking call; errorText and response are read right after it returns.
        startRequest(command.commandName, parameters, command.needsCredentials);
        // The parser runs only on success. Some parsers return null, so result can be null even
        // after a successful request.
        if (TextUtils.isEmpty(errorText) && command.parser != null)
            result = command.parser.parse(response);
    }

    /**
     * Empty or null errorText both count as success.
     */
    public boolean isSuccessful() {
        // Independent of the parser: a command without one, like UploadPersonalTitleCovers,
        // reports success here while getResult stays null.
        return TextUtils.isEmpty(errorText);
    }

    // Error text of the last request
    public String getErrorText() {
        // Inherited from ServerRequest and set by the last startRequest call.
        return errorText;
    }

    /**
     * execute() handles the result inline, so there is nothing to do when the request finishes.
     */
    @Override
    protected void onRequestFinished() {
    }

    /**
     * One accepted parameter of a command. An empty defaultValue means nothing is sent unless the
     * caller supplies the parameter.
     */
    private static class CommandParameter {
        public final String name;
        final String defaultValue;

        CommandParameter(final String name, final String defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Parameters build up across execute() calls on the same instance, including any defaults
     * added earlier.
     */
    private final HashMap<String, String> parameters = new HashMap<>();

    /**
     * Starts as an empty map, so getResult before the first execute returns an empty map rather
     * than null.
     */
    private HashMap<String, String> result = new HashMap<>();

    private final RequestCommand command;

    /**
     * Parser that also yields an episode list. execute() calls only parse(), so callers must call
     * parseList themselves.
     */
    public static interface ListParser extends DocumentParser {
        /**
         * The one implementation here, for GetUserTVSeriesEpisodesWithTitles, builds the list with
         * DataLoader.parseEpisodes.
         */
        ArrayList<TvEpisode> parseList(Document document);
    }

    public static interface DocumentParser {
        /**
         * Turns a successful reply into string pairs; returning null is allowed and leaves
         * getResult null.
         */
        HashMap<String, String> parse(Document document);
    }

    /**
     * Each constant gives the server command name, the needsCredentials flag, the addClientInfo flag, the
     * accepted parameters, and the parser. A null parser means no result map is built.
     */
    public enum RequestCommand {
    /**
     * titleid has an empty default, so it is accepted but sent only when added; this loader and
     * the other cover, poster and image loaders share DataLoader.parseCoverUrls.
     */
    LoadDiscTitleCovers("LoadDiscTitleCovers", true, true,
        new CommandParameter[] {new CommandParameter("titleid", "")},
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCoverUrls(document);
            }
        }),

    /**
     * The constant name differs from the command name sent to the server.
     */
    LoadSeriesPoster("LoadSeriePoster", true, true,
        new CommandParameter[] {
            new CommandParameter("seriesid", ""),
            new CommandParameter("includechangedates", "True"),
            new CommandParameter("languageCode", ""),
        },
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCoverUrls(document);
            }
        }),

     /**
      * episodeid must be added by the caller, since its default is empty.
      */
     LoadEpisodeImage("LoadEpisodeImage", true, true,
        new CommandParameter[] {new CommandParameter("episodeid", "")},
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCoverUrls(document);
            }
        }),

    /**
     * Neither movieid nor languageCode has a default, so a caller must add both to send them.
     */
    LoadMoviePoster("LoadMoviePoster", true, true,
        new CommandParameter[] {
            new CommandParameter("movieid", ""),
            new CommandParameter("languageCode", ""),
        },
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCoverUrls(document);
            }
        }),

    /**
     * Same parameters and parser as LoadMoviePoster, under a different command name.
     */
    LoadMovieInheritedCover("LoadMovieInheritedCover", true, true,
        new CommandParameter[] {
            new CommandParameter("movieid", ""),
            new CommandParameter("languageCode", "")},
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCoverUrls(document);
            }
        }),

    /**
     * A caller that omits dataversion still sends 111; the reply goes through
     * DataLoader.parseSyncResponse.
     */
    UploadPersonalTitleData("UploadPersonalTitleData", true, true,
        new CommandParameter[] {
            new CommandParameter("filename", ""),
            new CommandParameter("titleid", ""),
            new CommandParameter("dataversion", "111")
        },
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseSyncResponse(document);
            }
        }),

    /**
     * No parser, so after execute the outcome is visible only through isSuccessful and
     * getErrorText.
     */
    UploadPersonalTitleCovers("UploadPersonalTitleCovers", true, true,
        new CommandParameter[] {
            new CommandParameter("frontcoverfile", ""),
            new CommandParameter("backcoverfile", ""),
            new CommandParameter("titleid", ""),
        },
        null),

    LoadPersonByName("LoadPersonByName", true, true,
        new CommandParameter[] {new CommandParameter("personname", "")},
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseBiography(document);
            }
        }),

    LoadDiscTitleMobileTrailer("LoadDiscTitleMobileTrailer", true, true,
        new CommandParameter[] {new CommandParameter("titleid", "")},
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseTrailers(document);
            }
        }),

    /**
     * With null parameterDefs, addParameter throws for every name and execute adds no client info
     * or defaults, so the request goes out with an empty parameter map.
     */
    GetNewsletterSettings("GetNewsletterSettings", true, true, null,
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseNewsletter(document);
            }
        }),

    /**
     * Both settings have empty defaults, so only the ones the caller adds are sent.
     */
    SetNewsletterSettings("SetNewsletterSettings", true, true,
        new CommandParameter[] {
            new CommandParameter("newsletter", ""),
            new CommandParameter("releasenotification", ""),
        },
        null),

    /**
     * Like GetNewsletterSettings, it takes no parameters at all.
     */
    GetCollectionSettings("GetCollectionSettings", true, true, null,
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCollection(document);
            }
        }),

    SetCollectionSettings("SetCollectionSettings", true, true,
        new CommandParameter[] {new CommandParameter("filename", "")},
        null),

    /**
     * Five parameters, none with a default, and no parser.
     */
    ContributeDiscTitleCovers("ContributeDiscTitleCovers", true, true,
        new CommandParameter[] {
            new CommandParameter("titleid", ""),
            new CommandParameter("frontcoverfile", ""),
            new CommandParameter("backcoverfile", ""),
            new CommandParameter("evidenceimage", ""),
            new CommandParameter("usermessage", ""),
        },
        null),

    /**
     * No parameters, as with the other null-parameterDefs commands.
     */
    GetFriendCouponCode("GetFriendCouponCode", true, true, null,
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return DataLoader.parseCouponCode(document);
            }
        }),

    /**
     * Parameter names are case-sensitive in acceptsParameter. This command uses "languagecode",
     * while the poster commands use "languageCode".
     */
    LoadSeries("LoadSeries", true, true,
        new CommandParameter[] {
            new CommandParameter("seriesid", ""),
            new CommandParameter("languagecode", ""),
            new CommandParameter("country", "")},
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return null;
            }
        }),

    /**
     * parse returns null, so getResult is null after execute; the episodes come from calling
     * parseList on getResponse().
     */
    GetUserTVSeriesEpisodesWithTitles("GetUserTVSeriesEpisodesWithTitles", true, true,
        new CommandParameter[] {new CommandParameter("seriesid", "")},
        new ListParser() {
            @Override
            public ArrayList<TvEpisode> parseList(Document document) {
                return DataLoader.parseEpisodes(document);
            }

            @Override
            public HashMap<String, String> parse(Document document) {
                return null;
            }
        }),

    /**
     * parse returns null, so success is judged by isSuccessful alone.
     */
    ContributeDiscTitleData("ContributeDiscTitleData", true, true,
        new CommandParameter[] {
            new CommandParameter("xmlfile", ""),
            new CommandParameter("dataversion", "111"),
            new CommandParameter("isboxset", "False"),
            new CommandParameter("contributeonlyparent", "False"),
            new CommandParameter("addmovies", "True"),
            new CommandParameter("rollback", "False"),
            new CommandParameter("acceptduplication", "False"),
            new CommandParameter("personal", "False"),
            new CommandParameter("titleid", ""),
            new CommandParameter("barcode", ""),
            new CommandParameter("country", ""),
            new CommandParameter("usermessage", ""),
        },
        new DocumentParser() {
            @Override
            public HashMap<String, String> parse(Document document) {
                return null;
            }
        });

        public final String commandName;
        public final boolean needsCredentials;
        public final boolean addClientInfo;
        /**
         * May be null; acceptsParameter then accepts nothing, and execute skips client info and
         * defaults.
         */
        public final ParsedCommandRequest.CommandParameter[] parameterDefs;
        public final DocumentParser parser;

        /**
         * The arrays and parser objects belong to the constant and are shared by every request
         * made for that command.
         */
        RequestCommand(final String commandName, final boolean needsCredentials, final boolean addClientInfo,
            final ParsedCommandRequest.CommandParameter[] parameterDefs, final DocumentParser parser) {
            this.commandName = commandName;
            this.needsCredentials = needsCredentials;
            this.addClientInfo = addClientInfo;
            this.parameterDefs = parameterDefs;
            this.parser = parser;
        }

        /**
         * Exact, case-sensitive match against the declared names.
         */
        public boolean acceptsParameter(final String parameter) {
            if (parameterDefs == null)
                return false;

            // A linear scan over a short array; a null parameter matches nothing because
            // equals(null) is false.
            for (CommandParameter paramDef:parameterDefs)
                if (paramDef.name.equals(parameter))
                    return true;

            return false;
        }
    }
}
