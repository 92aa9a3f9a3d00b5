/*
 * Makes a PDF list of all disc items and offers it to other apps. onCreate starts a background
 * task; writeReport reads MovieDatabase's disc items and draws one text line per item with
 * android.graphics.pdf into a file in the cache directory. Back on the main thread, onPostExecute
 * shares the file through a FileProvider content URI with read permission, or shows a failure
 * toast. The activity finishes in both cases. writeReport places text by a baseline y in points
 * and closes both the cursor and the document on every exit once the cursor exists.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the collection as a PDF list (collection number, title, year, group) and hands the file
 * to another app through the share sheet. The activity closes when the sheet is shown or the
 * report could not be made.
 */
public class CreatePDFReportActivity extends Activity {

    // A4 in PostScript points.
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    /**
     * Used as the left edge, the first baseline on each page and the bottom limit for page breaks.
     */
    private static final int MARGIN = 40;
    /**
     * Baseline step between rows, in points, for the 10-point text.
     */
    private static final int LINE_HEIGHT = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                try {
                    // The fixed file name means each report overwrites the previous one in the
                    // cache directory.
                    return writeReport(new File(getCacheDir(), "collection.pdf"));
                } catch (IOException e) {
                    // An IOException and a null cursor (see writeReport) both reach onPostExecute
                    // as null and show the failure toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File report) {
                if (report == null) {
                    Toast.makeText(CreatePDFReportActivity.this, R.string.pdf_report_failed, Toast.LENGTH_LONG).show();
                } else {
                    // The authority must match the FileProvider declared as package name plus
                    // ".fileprovider", with the cache directory among its paths; otherwise
                    // getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(CreatePDFReportActivity.this, getPackageName() + ".fileprovider", report);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("application/pdf");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // Gives the app chosen in the sheet temporary read access to the content URI.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, getString(R.string.pdf_report_title)));
                }
                // Runs on both branches; the chooser stays open on its own after this activity
                // closes.
                finish();
            }
        }.execute();
    }

    private File writeReport(File file) throws IOException {
        Cursor cursor = MovieDatabase.getInstance().queryAllDiscItems();
        if (cursor == null) {
            // No cursor means no report; the caller treats null as failure.
            return null;
        }

        Paint paint = new Paint();
        paint.setTextSize(10);
        PdfDocument document = new PdfDocument();
        try {
            int pageNumber = 1;
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
            int y = MARGIN;
            page.getCanvas().drawText(getString(R.string.pdf_report_title), MARGIN, y, paint);
            // Leaves a blank line after the title: the title sits at y 40 and the first row at y
            // 68.
            y += 2 * LINE_HEIGHT;

            // getColumnIndex returns -1 for an absent column; such columns print as empty text
            // below.
            int numberColumn = cursor.getColumnIndex("_collection_num");
            int titleColumn = cursor.getColumnIndex("title");
            int yearColumn = cursor.getColumnIndex("production_year");
            int groupColumn = cursor.getColumnIndex("groups");
            while (cursor.moveToNext()) {
                // The break is checked before each row is drawn, so the lowest baseline used is
                // 802 (842 - 40). The first page holds rows at y 68 to 796 (53 rows); later pages
                // start at 40 and hold rows up to 796 (55 rows).
                if (y > PAGE_HEIGHT - MARGIN) {
                    document.finishPage(page);
                    pageNumber++;
                    page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
                    y = MARGIN;
                }
                // An absent column or a SQL NULL both become "", so drawText never gets null.
                String number = numberColumn >= 0 && !cursor.isNull(numberColumn) ? cursor.getString(numberColumn) : "";
                String title = titleColumn >= 0 && !cursor.isNull(titleColumn) ? cursor.getString(titleColumn) : "";
                String year = yearColumn >= 0 && !cursor.isNull(yearColumn) ? cursor.getString(yearColumn) : "";
                String group = groupColumn >= 0 && !cursor.isNull(groupColumn) ? cursor.getString(groupColumn) : "";
                page.getCanvas().drawText(number, MARGIN, y, paint);
                // The title column starts at x 90; a year is appended in brackets, e.g. title "X"
                // with year "1999" prints "X (1999)", and an empty year prints the title alone.
                page.getCanvas().drawText(year.length() > 0 ? title + " (" + year + ")" : title, MARGIN + 50, y, paint);
                // The group is drawn at x 465 (595 - 40 - 90).
                page.getCanvas().drawText(group, PAGE_WIDTH - MARGIN - 90, y, paint);
                y += LINE_HEIGHT;
            }
            // The last page is always finished, so an empty collection still gives a one-page PDF
            // with only the title.
            document.finishPage(page);

            FileOutputStream out = new FileOutputStream(file);
            try {
                document.writeTo(out);
            } finally {
                // The stream is closed even when writeTo throws; the IOException still reaches the
                // caller.
                out.close();
            }
            return file;
        } finally {
            // Closes the document and the cursor whether writing succeeded or threw.
            document.close();
            cursor.close();
        }
    }
}
