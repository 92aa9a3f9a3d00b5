/*
 * Full-size overlay that dims whatever is behind it with a translucent black layer and shows one
 * centred white message, either free text or a recognition error.
 */
package com.belritra.barcodepicker.viewfinder;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belritra.recognition.RecognitionException;

public class MessageOverlay extends FrameLayout {
	private final TextView messageView;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public MessageOverlay(Context context) {
		super(context);
		FrameLayout glassOverlay = new FrameLayout(context);
		glassOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		glassOverlay.setBackgroundColor(0x77000000);

		TextView tv = new TextView(context);
		ViewGroup.LayoutParams textViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(textViewParams);
		// Text alignment needs API 17 and view alpha API 11, so older versions fall back to
		// gravity centring and full opacity.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}
		tv.setTextColor(0xffffffff);
		tv.setBackgroundColor(0x00000000);

		final int padding = dpToPx(20);
		tv.setPadding(padding, padding, padding, padding);
		tv.setTextSize(25f);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			tv.setAlpha(0.5f);
		}

		this.messageView = tv;
		glassOverlay.addView(this.messageView);
		this.addView(glassOverlay);
	}

	int dpToPx(int dp) {
		float density = this.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 20 dp at density 1.33 gives 26.6, plus 0.5 is 27.1,
		// truncated to 27.
		return (int) ((dp * density) + 0.5f);
	}

	public void showError(RecognitionException error) {
		// Text reads "Error <code>: <message>" from the exception's error code and localized
		// message.
		this.messageView.setText("Error " + error.getErrorCode() + ": " + error.getLocalizedMessage());
	}

	public void showMessage(String message) {
		this.messageView.setText(message);
	}
}
