/*
 * Plays a trailer by handing its video ID to another app and then closes at once. The app's
 * vnd.youtube scheme is tried first; if nothing handles it, the YouTube watch page is opened in
 * whatever handles web addresses. If neither can be opened, the error is only logged. An empty or
 * missing ID opens nothing.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Plays the YouTube video given in the extra "YoutubeVideoId". The video is handed to the YouTube
 * app, or to a browser when that app is missing, and this activity closes.
 */
public class PlayYoutubeTrailerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("YoutubeVideoId");
        if (!TextUtils.isEmpty(videoId)) {
            try {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // vnd.youtube scheme, which triggers the fallback.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }
}
