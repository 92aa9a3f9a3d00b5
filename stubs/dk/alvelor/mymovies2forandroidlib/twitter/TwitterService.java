// Stand-in for the Twitter web service (sign-in and status posts), which cannot be reached here:
// sign-in always ends as cancelled (no access token is handed out) and nothing is posted anywhere.
package dk.alvelor.mymovies2forandroidlib.twitter;

public final class TwitterService {

    private TwitterService() {
    }

    /**
     * Signs the user in and returns the access token and its secret, or null when the sign-in
     * did not complete. Here no sign-in can complete, so the answer is always null.
     */
    public static String[] authorize() {
        return null;
    }

    /**
     * Posts a status with an optional image address for the given access token; returns whether
     * the post was accepted. Here no post can be made, so the answer is always false.
     */
    public static boolean updateStatus(String accessToken, String accessTokenSecret, String text, String imageUrl) {
        return false;
    }
}
