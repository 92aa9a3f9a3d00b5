/*
 * Takes typed text, pulls the first IMDb title ID out of it and returns that ID to the caller. On
 * OK with no ID found, an alert is shown and the screen stays open for correction. Otherwise the
 * ID is returned under a key chosen by the launching action, with RESULT_OK, and the screen
 * closes. Cancel closes the screen with RESULT_CANCELED and no data.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import dk.alvelor.mymoviesforandroidfree.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks for the IMDb address (or ID) of a movie (action GET_MOVIE_IMDB_ID) or a TV series (action
 * GET_TV_SERIES_IMDB_ID) and returns the ID found in it as the extra MOVIE_IMDB_ID or
 * TV_SERIES_IMDB_ID. Text without an IMDb title ID is refused.
 */
public class GetMovieImdbActivity extends Activity implements View.OnClickListener {
    /**
     * "tt" followed by seven or more digits, found anywhere in the text, so a full address or a
     * bare ID both work: text ending in "title/tt1234567/" yields "tt1234567".
     */
    private static final Pattern IMDB_ID_PATTERN = Pattern.compile("tt\\d{7,}");

    private EditText addressEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_movie_imdb);
        addressEdit = (EditText) findViewById(R.id.imdb_address);
        findViewById(R.id.imdb_ok_button).setOnClickListener(this);
        findViewById(R.id.imdb_cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imdb_ok_button) {
            Matcher matcher = IMDB_ID_PATTERN.matcher(addressEdit.getText().toString());
            // find rather than matches, so text around the ID is allowed; only the first ID is
            // used.
            if (!matcher.find()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.wrong_imdb_title)
                        .setMessage(R.string.wrong_imdb_promt)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
                return;
            }
            Intent result = new Intent();
            // Any action other than GET_TV_SERIES_IMDB_ID, including none, puts the ID under
            // MOVIE_IMDB_ID.
            result.putExtra("GET_TV_SERIES_IMDB_ID".equals(getIntent().getAction()) ? "TV_SERIES_IMDB_ID" : "MOVIE_IMDB_ID", matcher.group());
            setResult(RESULT_OK, result);
            finish();
        } else if (view.getId() == R.id.imdb_cancel_button) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
