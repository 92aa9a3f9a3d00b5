/*
 * An activity that finishes as soon as it is created, without setting any content.
 */
package dk.alvelor.mymovies2forandroidlib.chromecast;

import android.app.Activity;
import android.os.Bundle;

public class ChromecastEmptyParentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
