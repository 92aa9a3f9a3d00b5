/*
 * Draws a remote control button entirely in code from XML attributes. The constructor reads shape,
 * content type, fill and stroke colours, icons, texts, corner radius and text colour by index from
 * the ResourceIds.panelAttrs array. buildContent then sets a GradientDrawable background, adds
 * child views for the content type and finally a cover view on top. Touch events and setEnabled
 * move between normal, pressed and disabled looks by recolouring that same background drawable,
 * swapping the icon for ICON buttons, and showing the cover for the disabled look or hiding it for
 * the normal look. The button starts in the normal look until setEnabled(false) is called.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.ResourceIds;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

public class RemoteControlButton extends RelativeLayout {

    public enum Shape {
        UNDEFINED(-1),
        ELLIPSE(0),
        RECTANGLE(1);
        private int code;
        /**
         * The codes are the integers read from the shape attribute; -1 is also the default when
         * the attribute is missing.
         */
        private Shape(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the constants; any code without a match, such as 5, gives UNDEFINED,
         * which leaves the button without a background.
         */
        public static Shape fromCode(final int code) {
            for (final Shape s : Shape.values()) {
                if (s.getCode() == code) {
                    return s;
                }
            }
            return UNDEFINED;
        }
    }

    public enum ContentType {
        UNDEFINED(-1),
        NOTHING(0),
        ICON(1),
        TEXT(2),
        TEXT_TEXT(3),
        TEXT_ICON(4);
        private int code;
        private ContentType(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Same lookup as Shape.fromCode; an unmatched code gives UNDEFINED, for which buildContent
         * adds no content views.
         */
        public static ContentType fromCode(final int code) {
            for (final ContentType c : ContentType.values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return UNDEFINED;
        }
    }

    private Shape shape = Shape.UNDEFINED;
    private ContentType contentType = ContentType.UNDEFINED;

    /**
     * Applied to the labels of TEXT and TEXT_TEXT buttons.
     */
    private int textColor = 0;

    /**
     * Disabled and pressed colours fall back to the normal colour when their attribute is absent,
     * so only the normal colours are required.
     */
    private int normalFillColor = 0;
    private int disabledFillColor = 0;
    private int pressedFillColor = 0;

    private int normalStrokeColor = 0;
    private int disabledStrokeColor = 0;
    private int pressedStrokeColor = 0;

    /**
     * Resource id 0 means no icon: ICON and TEXT_ICON buttons without a normal icon get no icon
     * view, and a zero disabled or pressed id leaves the current image in place.
     */
    private int normalIconRes = 0;
    private int disabledIconRes = 0;
    private int pressedIconRes = 0;

    private String primaryText = "";
    private String secondaryText = "";

    /**
     * Pixel sizes; the stroke width is reused by every style change and the corner radius only
     * applies to RECTANGLE.
     */
    private int strokeWidth = 0;
    private int cornerRadius = 0;

    /**
     * Created by buildContent only for the matching content type, and the icon view only when a
     * normal icon exists; otherwise they stay null.
     */
    private ImageView iconView = null;
    private TextView primaryTextView = null;
    private TextView secondaryTextView = null;
    private LinearLayout textContainer = null;

    private View coverView = null;

    public RemoteControlButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Each index below is a position in ResourceIds.panelAttrs, not an attribute id, so
        // reordering that array changes what each field reads.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.panelAttrs);

        if (a != null) {
            try {
                // General
                shape = Shape.fromCode(a.getInt(3, Shape.UNDEFINED.getCode()));
                contentType = ContentType.fromCode(a.getInt(11,
                        ContentType.UNDEFINED.getCode()));
                normalFillColor = a.getColor(1, 0);
                disabledFillColor = a.getColor(2, normalFillColor);
                pressedFillColor = a.getColor(0, normalFillColor);
                normalStrokeColor = a.getColor(5, 0);
                disabledStrokeColor = a.getColor(4, normalStrokeColor);
                pressedStrokeColor = a.getColor(6, normalStrokeColor);
                strokeWidth = a.getDimensionPixelSize(7, 0);

                // Icon
                normalIconRes = a.getResourceId(9, 0);
                disabledIconRes = a.getResourceId(8, normalIconRes);
                pressedIconRes = a.getResourceId(10, normalIconRes);

                // Text
                primaryText = a.getString(13);
                // getString returns null for a missing text attribute; the digit checks in
                // buildContent compare with "1".equals(...) and so accept null.
                secondaryText = a.getString(14);
                cornerRadius = a.getDimensionPixelSize(12, 0);
                // Defaults to the theme's enabled button colour when the button sets none.
                textColor = a.getColor(16, ThemeAttributes.getThemeColor(getContext(),
                        R.attr.remote_control_default_button_enabledColor));
                a.getColor(15, ThemeAttributes.getThemeColor(getContext(),
                        R.attr.remote_control_default_button_disabledColor));
                a.getColor(17, ThemeAttributes.getThemeColor(getContext(),
                        R.attr.remote_control_default_button_pressedColor));
            } finally {
                // Recycling in finally returns the TypedArray even if a read throws.
                a.recycle();
            }
        }

        // Runs only after all fields are read, since it builds the views from them.
        buildContent();
    }

    /**
     * Like the other two style methods, it recolours the background in place and so relies on
     * buildContent having set a GradientDrawable, which happens only for ELLIPSE and RECTANGLE.
     */
    private void applyDisabledStyle() {

        GradientDrawable drawable = (GradientDrawable) this.getBackground();
        drawable.setColor(disabledFillColor);
        drawable.setStroke(strokeWidth, disabledStrokeColor);

        if (contentType == ContentType.ICON) {
            if (disabledIconRes != 0) {
                iconView.setImageResource(disabledIconRes);
            }
        }

        // The cover dims the whole button, content included.
        coverView.setVisibility(View.VISIBLE);
    }

    private void applyNormalStyle() {

        GradientDrawable drawable = (GradientDrawable) this.getBackground();
        drawable.setColor(normalFillColor);
        drawable.setStroke(strokeWidth, normalStrokeColor);

        if (contentType == ContentType.ICON) {
            if (normalIconRes != 0) {
                iconView.setImageResource(normalIconRes);
            }
        }

        coverView.setVisibility(View.GONE);
    }

    /**
     * Leaves the cover alone; this look is only reached while enabled, when the cover was hidden
     * or never shown.
     */
    private void applyPressedStyle() {

        GradientDrawable drawable = (GradientDrawable) this.getBackground();
        drawable.setColor(pressedFillColor);
        drawable.setStroke(strokeWidth, pressedStrokeColor);

        if (contentType == ContentType.ICON) {
            if (pressedIconRes != 0) {
                iconView.setImageResource(pressedIconRes);
            }
        }
    }

    private void createCover() {

        coverView = new View(getContext());

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.remote_buttons_disabled_cover));
        // The cover copies the button's outline so it only dims inside it; for UNDEFINED shape it
        // keeps GradientDrawable's default rectangle without rounded corners.
        if (shape == Shape.ELLIPSE) {
            drawable.setShape(GradientDrawable.OVAL);
        } else if (shape == Shape.RECTANGLE) {
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(cornerRadius);
        }
        coverView.setBackground(drawable);

        final LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        coverView.setLayoutParams(containerLayoutParams);
        coverView.setVisibility(View.GONE);

        // Added after all content views, so it is drawn on top of them.
        this.addView(coverView);
    }

    private void buildContent() {
        coverView = new View(getContext());

        // Only these two shapes get a background, and its initial colours are the normal ones.
        if (shape == Shape.ELLIPSE) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(normalFillColor);
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setStroke(strokeWidth, normalStrokeColor);
            this.setBackground(drawable);
        } else if (shape == Shape.RECTANGLE) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(normalFillColor);
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setStroke(strokeWidth, normalStrokeColor);
            drawable.setCornerRadius(cornerRadius);
            this.setBackground(drawable);
        }

        // ICON centres one image and TEXT centres one label. TEXT_TEXT stacks two labels, and
        // TEXT_ICON a label over an icon, in a vertical container filling the button. NOTHING and
        // UNDEFINED add nothing.
        if (contentType == ContentType.ICON) {

            if (normalIconRes != 0) {
                iconView = new ImageView(getContext());
                final LayoutParams iconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                iconView.setLayoutParams(iconLayoutParams);
                iconView.setImageResource(normalIconRes);
                this.addView(iconView);
            }
        } else if (contentType == ContentType.TEXT) {
            primaryTextView = new TextView(getContext());
            final LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            textViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            primaryTextView.setLayoutParams(textViewLayoutParams);
            primaryTextView.setText(primaryText);
            primaryTextView.setGravity(Gravity.CENTER);
            primaryTextView.setTextColor(textColor);
            this.addView(primaryTextView);
        } else if (contentType == ContentType.TEXT_TEXT) {
            textContainer = new LinearLayout(getContext());
            final LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The container fills the button, so its centre gravity centres both lines together.
            textContainer.setLayoutParams(containerLayoutParams);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setGravity(Gravity.CENTER);

            // Only a single-digit label counts: "5" gets the larger first-line size, while "10",
            // "OK" or a null label keep the TextView default.
            final boolean isNumber = "1".equals(primaryText) || "2".equals(primaryText) || "3".equals(primaryText)
                    || "4".equals(primaryText) || "5".equals(primaryText) || "6".equals(primaryText)
                    || "7".equals(primaryText) || "8".equals(primaryText) || "9".equals(primaryText)
                    || "0".equals(primaryText);

            primaryTextView = new TextView(getContext());
            final LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            primaryTextView.setLayoutParams(textViewLayoutParams);
            primaryTextView.setText(primaryText);
            primaryTextView.setGravity(Gravity.CENTER);
            primaryTextView.setTextColor(textColor);
            if (isNumber) {
                primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.remote_control_button_text_line1_size));
            }
            textContainer.addView(primaryTextView);

            secondaryTextView = new TextView(getContext());
            final LinearLayout.LayoutParams text2ViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            secondaryTextView.setLayoutParams(text2ViewLayoutParams);
            secondaryTextView.setText(secondaryText);
            secondaryTextView.setGravity(Gravity.CENTER);
            secondaryTextView.setTextColor(textColor);
            // The second line always uses its own size.
            secondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.remote_control_button_text_line2_size));
            textContainer.addView(secondaryTextView);

            this.addView(textContainer);
        } else if (contentType == ContentType.TEXT_ICON) {

            // Without a normal icon this content type adds neither the label nor the icon.
            if (normalIconRes != 0) {
                textContainer = new LinearLayout(getContext());
                final LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                textContainer.setLayoutParams(containerLayoutParams);
                textContainer.setOrientation(LinearLayout.VERTICAL);
                textContainer.setGravity(Gravity.CENTER);

                primaryTextView = new TextView(getContext());
                final LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                primaryTextView.setLayoutParams(textViewLayoutParams);
                primaryTextView.setText(primaryText);
                primaryTextView.setGravity(Gravity.CENTER);
                primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.remote_control_button_text_line1_size));
                textContainer.addView(primaryTextView);

                iconView = new ImageView(getContext());
                final LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                iconView.setLayoutParams(iconLayoutParams);
                iconView.setImageResource(normalIconRes);
                textContainer.addView(iconView);

                this.addView(textContainer);
            }
        }

        createCover();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Consumes every event; a click listener is called on release. ACTION_CANCEL leaves the
        // pressed look in place.
        if (isEnabled()) {
            // Other actions, such as ACTION_MOVE, change nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                applyPressedStyle();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                applyNormalStyle();
                // The normal look is restored before the click listener runs, so a listener that
                // disables the button ends in the disabled look.
                performClick();
            }
        } else {
            // While disabled no click is performed; each event reapplies the disabled look.
            applyDisabledStyle();
        }
        return true;
    }

    @Override
    public void setEnabled(final boolean state) {
        if (state) {
            // The look follows the new state directly: enabling always shows the normal look and
            // hides the cover, even if the button was showing its pressed look.
            applyNormalStyle();
        } else {
            applyDisabledStyle();
        }

        super.setEnabled(state);
    }
}
