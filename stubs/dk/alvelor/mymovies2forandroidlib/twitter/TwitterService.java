// Stand-in for the Twitter web service (sign-in and status posts), which cannot be reached here:
// sign-in succeeds for a stand-in user and hands out an access token and its secret; a post made
// with a token handed out is accepted and kept in getPosts() for a caller to read.
package dk.alvelor.mymovies2forandroidlib.twitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TwitterService {
    /** The access tokens handed out: token -> its secret. */
    private static final Map<String, String> tokens = new HashMap<>();
    /** The accepted posts, each {text, image address}. */
    private static final List<String[]> posts = new ArrayList<>();

    private TwitterService() {
    }

    /**
     * Signs the stand-in user in and returns the access token and its secret, or null when the
     * sign-in did not complete.
     */
    public static synchronized String[] authorize() {
        // The stub signs in at once with a fresh random token and secret, with no trip to Twitter,
        // so it never returns the null named above.
        String token = "standin-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        tokens.put(token, secret);
        return new String[]{token, secret};
    }

    /**
     * Posts a status with an optional image address for the given access token; returns whether
     * the post was accepted: the token must be one handed out, with its secret, and the text not empty.
     */
    public static synchronized boolean updateStatus(String accessToken, String accessTokenSecret, String text, String imageUrl) {
        // Nothing is sent to Twitter: an accepted post only joins the posts list kept for
        // getPosts.
        if (accessTokenSecret == null || !accessTokenSecret.equals(tokens.get(accessToken)) || text == null || text.isEmpty()) {
            return false;
        }
        posts.add(new String[]{text, imageUrl});
        return true;
    }

    /** The accepted posts so far, oldest first, each {text, image address}. */
    public static synchronized List<String[]> getPosts() {
        return new ArrayList<>(posts);
    }
}
