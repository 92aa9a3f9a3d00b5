/*
 * Records uncaught exceptions as numbered report files and later uploads the first one. The crash
 * path writes a version line, the GMT time, the stack trace and the settings debug info into the
 * next free crashN.stacktrace. It then hands the exception to the handler that was the default
 * when this one was built. On a later run, hasReportForCurrentVersion keeps crash1 only if its
 * first line matches the running version. sendReport uploads crash1 off the main thread, files a
 * crash record, deletes the file and notifies the caller on the main thread.
 */
package dk.alvelor.mymovies2forandroidlib.general;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context = null;
	/**
	 * Captured at construction, before MyMoviesApp installs this object as the default, so
	 * uncaughtException can pass on to the previous handler and the platform's normal crash
	 * handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private final String reportDirectory;

	public interface CrashReportCallback {
		void onReportSent();
	}

	public CrashHandler(android.content.Context context, String reportDirectory) {
		this.context = context;
		this.reportDirectory = reportDirectory;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The maker is not repeated when the model already starts with it: manufacturer "acme"
		// with model "acme X1" gives "Acme X1", and with model "X1" it also gives "Acme X1".
		if (model.startsWith(manufacturer)) {
			return toTitleCase(model);
		} else {
			return toTitleCase(manufacturer) + " " + model;
		}
	}

	public void deleteReport() {
		if (!TextUtils.isEmpty(reportDirectory)) {
			// Only crash1 is deleted; higher-numbered reports written by later crashes stay on
			// disk.
			File file = new File(reportDirectory + File.separator + "crash1.stacktrace");
			if (file.exists())
				file.delete();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// The crash time in GMT becomes the start of the second report line, right after the
		// version line.
		String time = new Date().toGMTString();
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String dbInfo = AppSettings.getInstance().getDebugInfo();
		// Holds the settings debug info between blank lines and becomes the tail of the report
		// text.
		String filename = "\n\n" + dbInfo + "\n\n";

		if (reportDirectory != null) {
			int counter = 1;
			// Finds the lowest unused number starting at 1, so with crash1 and crash2 present the
			// new report becomes crash3; only crash1 is read, uploaded or deleted by the other
			// methods.
			for (;; counter++) {
				File file = new File(reportDirectory + File.separator + "crash" + counter + ".stacktrace");
				if (!file.exists())
					break;
			}
			// The first line must be exactly the version string, because
			// hasReportForCurrentVersion compares it with the same expression.
			writeReportFile(context.getString(MyMoviesApp.appVersionResId) + " " + MyMoviesApp.versionName + "\n" + time + ": " + stacktrace + filename, "crash" + counter + ".stacktrace");
		}
		defaultHandler.uncaughtException(thread, exception);
	}

	public boolean hasReportForCurrentVersion() {
		if (reportDirectory != null) {
			File file = new File(reportDirectory + File.separator + "crash1.stacktrace");
			if (file.exists()) {
				try {
					FileInputStream fstream = new FileInputStream(reportDirectory + File.separator + "crash1.stacktrace");
					BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
					String strLine;
					// Only the first line is read; a report from another version, or an empty file
					// that yields null, leads to deletion and false, and any read error also
					// returns false.
					strLine = br.readLine();
					String versionId = context.getString(MyMoviesApp.appVersionResId) + " " + MyMoviesApp.versionName;
					if (versionId.equals(strLine))
						return true;
					else
						deleteReport();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	private void writeReportFile(String data, String filename) {
		try {
			File pathFile = new File(reportDirectory);
			if (!pathFile.exists())
				pathFile.mkdirs();
			// FileWriter truncates, so an existing file of the same name is overwritten; any
			// failure is dropped silently and the crash still reaches the default handler.
			File file = new File(pathFile.getPath() + File.separator + filename);
			if (!file.exists())
				file.createNewFile();
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(pathFile.getPath() + File.separator + filename));
			bufferedWriter.write(data);
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (Exception err) {
		}
	}

	/**
	 * Tries to upload crash1 under a random name; the crash record with the description is filed
	 * only when the upload succeeds (returns an empty result). The file is deleted either way.
	 */
	public void sendReport(final CrashReportCallback callback, final String reportText) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				String reportFile = reportDirectory + File.separator + "crash1.stacktrace";
				String filename = UUID.randomUUID().toString();
				if (TextUtils.isEmpty(ServerApi.uploadFile(filename, reportFile))) {
					reportCrash(filename, reportText);
				}
				deleteReport();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// onPostExecute runs on the main thread, so the callback may touch the UI; it
				// fires whether or not the upload succeeded.
				if (callback != null)
					callback.onReportSent();
			}
		}.execute();
	}

	private void reportCrash(String filename, String description) {
		ResponseParser httpUtil = new ResponseParser();
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("filename", filename);
		postParams.put("description", description);
		postParams.put("version", MyMoviesApp.productVersion);
		postParams.put("versionid", MyMoviesApp.versionName);
		postParams.put("deviceid", getDeviceName());
		StringBuffer buffer = new StringBuffer();
		// The response written into the buffer is not read, so the outcome of filing the record is
		// not checked.
		httpUtil.requestMap(ResponseParser.Command.CommandReportCrash, postParams, buffer);
	}

	private String toTitleCase(String input) {
		if (TextUtils.isEmpty(input))
			return input;
		// Upper-cases the first letter at the start and after any whitespace and keeps every other
		// character; non-letters leave the flag set, so "3com x1" becomes "3Com X1".
		boolean titleCase = true;
		StringBuilder titleCaseString = new StringBuilder();
		for (char c : input.toCharArray()) {
			if (titleCase && Character.isLetter(c)) {
				c = Character.toUpperCase(c);
				titleCase = false;
			} else if (Character.isWhitespace(c)) {
				titleCase = true;
			}
			titleCaseString.append(c);
		}
		return titleCaseString.toString();
	}
}
