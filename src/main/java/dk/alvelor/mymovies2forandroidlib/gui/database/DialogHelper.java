/*
 * Builds the app's pickers and text prompts on AlertDialog.Builder and turns each click into a
 * typed callback. An enum picker first collects the allowed values into a list, then fills a label
 * array in the same order, and maps the clicked position back through that list, so values and
 * labels must stay index-aligned. Most list pickers go through showSingleChoice, which dismisses
 * the dialog before it hands on the position. The group, sort and sort-direction pickers build
 * their own dialog so they can also report a cancel. The class keeps no state and cannot be
 * instantiated.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's small pickers and prompts: each shows an AlertDialog and reports the choice to a
 * listener. A picker dismisses itself once a choice is made.
 */
public final class DialogHelper {

    public interface GroupListener {
        void onGroupSelected(MovieDatabase.MovieGroup group);

        /**
         * Called from the dialog's cancel listener, for example on back press. It is empty by
         * default, so callers that ignore cancels implement only the selection method.
         */
        default void onCancel() {
        }
    }

    public interface CountryListener {
        void onCountrySelected(MovieDatabase.Country country);
    }

    public interface LanguageListener {
        void onLanguageSelected(MovieDatabase.Language language);
    }

    public interface SortListener {
        void onSortSelected(MovieDatabase.SortOption sortOption);

        /**
         * Same cancel contract as GroupListener.onCancel: it is not called after a pick, because a
         * pick dismisses the dialog rather than cancelling it.
         */
        default void onCancel() {
        }
    }

    public interface SortDirectionListener {
        void onSortDirectionSelected(MovieDatabase.SortDirection direction);

        default void onCancel() {
        }
    }

    public interface TextInputListener {
        void onTextEntered(String text);
    }

    public interface BooleanListener {
        void onBooleanSelected(boolean value);
    }

    public interface SingleChoiceListener {
        void onSingleChoiceSelected(String value);
    }

    public interface StringSelectListener {
        void onStringSelected(String value);
    }

    public interface StringPickListener {
        void onStringPicked(String value);
    }

    public interface RatingListener {
        void onRatingSelected(int rating);
    }

    public interface DropDownTextListener {
        void onDropDownTextSelected(MovieDatabase.DiscType discType);
    }

    public interface NativeLanguageListener {
        void onNativeLanguageSelected(MovieDatabase.BackdropContentType contentType);
    }

    public interface PeriodListener {
        void onPeriodSelected(MovieDatabase.BackdropAlignment backdropAlignment);
    }

    public interface LanguageChoiceListener {
        /**
         * language is Language.UNDEFINED unless mediaKind is SubtitleType.LANGUAGE, as
         * showSubtitleLanguageDialog reports it.
         */
        void onLanguageChosen(MovieDatabase.SubtitleType mediaKind, MovieDatabase.Language language);
    }

    public interface AudioLanguageListener {
        /**
         * language is Language.UNDEFINED unless mediaKind is AudioType.LANGUAGE, as
         * showAudioLanguageDialog reports it.
         */
        void onAudioLanguageChosen(MovieDatabase.AudioType mediaKind, MovieDatabase.Language language);
    }

    /**
     * An extra dialog button: its text and what a click on it does.
     */
    public static class ButtonSpec {
        public final String label;
        /**
         * Passed straight to the builder as a button listener, so it runs and then the dialog
         * closes, as with any AlertDialog button. It may be null.
         */
        public final DialogInterface.OnClickListener listener;

        public ButtonSpec(String label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    /**
     * An entry of a string list: the value handed back and the text shown.
     */
    public static class StringItem {
        /**
         * Compared with TextUtils.equals in showStringListDialog, so a null value matches a null
         * current value.
         */
        public final String value;
        public final String label;

        public StringItem(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private DialogHelper() {
    }

    /**
     * Both ids are string resources. The single positive button does nothing but dismiss.
     */
    public static void showMessageDialog(Context context, int messageResId, int buttonResId) {
        new AlertDialog.Builder(context).setMessage(messageResId).setPositiveButton(buttonResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Offers the real groups; acceptEmpty adds "All groups" and mixed adds the owned, rental and
     * digital combination in front of them.
     */
    public static void showGroupDialog(Context context, MovieDatabase.MovieGroup current, boolean acceptEmpty, boolean mixed, final GroupListener listener) {
        // Kept final because the click handler maps the clicked position back through this same
        // list.
        final ArrayList<MovieDatabase.MovieGroup> groups = new ArrayList<MovieDatabase.MovieGroup>();
        for (MovieDatabase.MovieGroup group : MovieDatabase.MovieGroup.values()) {
            // UNDEFINED is always left out. Each dummy entry is kept only when its flag asks for
            // it, and the order follows MovieGroup.values().
            if (group == MovieDatabase.MovieGroup.UNDEFINED
                    || (group == MovieDatabase.MovieGroup.DUMMY_ALL && !acceptEmpty)
                    || (group == MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && !mixed)) {
                continue;
            }
            groups.add(group);
        }
        CharSequence[] labels = new CharSequence[groups.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = context.getString(groups.get(i).titleResId);
        }
        // If current was filtered out, for example DUMMY_ALL with acceptEmpty false, indexOf gives
        // -1 and no item is checked.
        new AlertDialog.Builder(context).setSingleChoiceItems(labels, groups.indexOf(current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before the listener runs, so the picker is already closing if the
                // listener opens another dialog.
                dialog.dismiss();
                listener.onGroupSelected(groups.get(which));
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached only by a cancel. A pick calls dismiss, which does not fire the cancel
                // listener, so a listener never gets both calls.
                listener.onCancel();
            }
        }).show();
    }

    /**
     * The countries sorted by their localized names; includeAny puts the "any country" entry first.
     */
    public static void showCountryDropDown(Context context, MovieDatabase.Country current, boolean includeAny, final CountryListener listener) {
        final ArrayList<MovieDatabase.Country> countries = MovieDatabase.Country.getSortedCountries(context);
        if (includeAny) {
            // Inserted after the sort, so the ANY entry stays at position 0 instead of being
            // sorted among the names.
            countries.add(0, MovieDatabase.Country.ANY);
        }
        CharSequence[] labels = new CharSequence[countries.size()];
        for (int i = 0; i < labels.length; i++) {
            MovieDatabase.Country country = countries.get(i);
            // ANY is labelled with R.string.any instead of its own name resource.
            labels[i] = country == MovieDatabase.Country.ANY ? context.getString(R.string.any) : context.getString(country.nameResId);
        }
        // When current is ANY but includeAny is false, indexOf gives -1 and nothing is checked.
        showSingleChoice(context, null, labels, countries.indexOf(current), which -> listener.onCountrySelected(countries.get(which)));
    }

    /**
     * The languages sorted by their display names; includeNeutral puts "Neutral" first.
     */
    public static void showLanguageDropDown(Context context, MovieDatabase.Language current, boolean includeNeutral, final LanguageListener listener) {
        final ArrayList<MovieDatabase.Language> languages = MovieDatabase.Language.getSortedLanguages(context);
        if (includeNeutral) {
            // NEUTRAL goes in after sorting, so it stays first. Its label comes from
            // getDisplayName like every other entry.
            languages.add(0, MovieDatabase.Language.NEUTRAL);
        }
        CharSequence[] labels = new CharSequence[languages.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = MovieDatabase.Language.getDisplayName(context, languages.get(i));
        }
        showSingleChoice(context, null, labels, languages.indexOf(current), which -> listener.onLanguageSelected(languages.get(which)));
    }

    /**
     * The subtitle kinds other than a language, followed by every language.
     */
    public static void showSubtitleLanguageDialog(Context context, MovieDatabase.SubtitleType currentKind, MovieDatabase.Language currentLanguage, final LanguageChoiceListener listener) {
        // One list holds two ranges. Positions 0 to kinds.size()-1 are the non-language kinds, and
        // the positions after them are the sorted languages, offset by kinds.size().
        final ArrayList<MovieDatabase.SubtitleType> kinds = new ArrayList<MovieDatabase.SubtitleType>();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (MovieDatabase.SubtitleType kind : MovieDatabase.SubtitleType.values()) {
            if (kind != MovieDatabase.SubtitleType.UNDEFINED && kind != MovieDatabase.SubtitleType.LANGUAGE) {
                kinds.add(kind);
                labels.add(context.getString(kind.labelResId));
            }
        }
        final ArrayList<MovieDatabase.Language> languages = MovieDatabase.Language.getSortedLanguages(context);
        for (MovieDatabase.Language language : languages) {
            labels.add(MovieDatabase.Language.getDisplayName(context, language));
        }
        // Example: with 3 kinds and the current language at sorted index 4, checked is 3 + 4 = 7,
        // the fifth language row.
        int checked = currentKind == MovieDatabase.SubtitleType.LANGUAGE ? kinds.size() + languages.indexOf(currentLanguage) : kinds.indexOf(currentKind);
        showSingleChoice(context, null, labels.toArray(new CharSequence[0]), checked, which -> {
            // A kind pick reports Language.UNDEFINED. A language pick subtracts kinds.size() to
            // get back the index in the language list, so position 7 with 3 kinds gives language
            // 4.
            if (which < kinds.size()) {
                listener.onLanguageChosen(kinds.get(which), MovieDatabase.Language.UNDEFINED);
            } else {
                listener.onLanguageChosen(MovieDatabase.SubtitleType.LANGUAGE, languages.get(which - kinds.size()));
            }
        });
    }

    /**
     * The audio track kinds other than a language, followed by every language.
     */
    public static void showAudioLanguageDialog(Context context, MovieDatabase.AudioType currentKind, MovieDatabase.Language currentLanguage, final AudioLanguageListener listener) {
        // Same layout and index arithmetic as showSubtitleLanguageDialog, with AudioType in place
        // of SubtitleType.
        final ArrayList<MovieDatabase.AudioType> kinds = new ArrayList<MovieDatabase.AudioType>();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (MovieDatabase.AudioType kind : MovieDatabase.AudioType.values()) {
            if (kind != MovieDatabase.AudioType.UNDEFINED && kind != MovieDatabase.AudioType.LANGUAGE) {
                kinds.add(kind);
                labels.add(context.getString(kind.labelResId));
            }
        }
        final ArrayList<MovieDatabase.Language> languages = MovieDatabase.Language.getSortedLanguages(context);
        for (MovieDatabase.Language language : languages) {
            labels.add(MovieDatabase.Language.getDisplayName(context, language));
        }
        // Example: with 2 kinds and the current language at sorted index 0, checked is 2, the
        // first language row.
        int checked = currentKind == MovieDatabase.AudioType.LANGUAGE ? kinds.size() + languages.indexOf(currentLanguage) : kinds.indexOf(currentKind);
        showSingleChoice(context, null, labels.toArray(new CharSequence[0]), checked, which -> {
            if (which < kinds.size()) {
                listener.onAudioLanguageChosen(kinds.get(which), MovieDatabase.Language.UNDEFINED);
            } else {
                listener.onAudioLanguageChosen(MovieDatabase.AudioType.LANGUAGE, languages.get(which - kinds.size()));
            }
        });
    }

    /**
     * Offers every BackdropContentType except UNDEFINED, in enum order, labelled through
     * getLabelResId.
     */
    public static void showNativeLanguageDropDown(Context context, MovieDatabase.BackdropContentType current, final NativeLanguageListener listener) {
        final ArrayList<MovieDatabase.BackdropContentType> types = new ArrayList<MovieDatabase.BackdropContentType>();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (MovieDatabase.BackdropContentType type : MovieDatabase.BackdropContentType.values()) {
            if (type != MovieDatabase.BackdropContentType.UNDEFINED) {
                types.add(type);
                labels.add(context.getString(type.getLabelResId()));
            }
        }
        showSingleChoice(context, null, labels.toArray(new CharSequence[0]), types.indexOf(current), which -> listener.onNativeLanguageSelected(types.get(which)));
    }

    /**
     * Same pattern for BackdropAlignment, with labels from getResourceId.
     */
    public static void showPeriodDropDown(Context context, MovieDatabase.BackdropAlignment current, final PeriodListener listener) {
        final ArrayList<MovieDatabase.BackdropAlignment> alignments = new ArrayList<MovieDatabase.BackdropAlignment>();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (MovieDatabase.BackdropAlignment alignment : MovieDatabase.BackdropAlignment.values()) {
            if (alignment != MovieDatabase.BackdropAlignment.UNDEFINED) {
                alignments.add(alignment);
                labels.add(context.getString(alignment.getResourceId()));
            }
        }
        showSingleChoice(context, null, labels.toArray(new CharSequence[0]), alignments.indexOf(current), which -> listener.onPeriodSelected(alignments.get(which)));
    }

    /**
     * The disc types by their labels.
     */
    public static void showTextDropDown(Context context, MovieDatabase.DiscType current, final DropDownTextListener listener) {
        final ArrayList<MovieDatabase.DiscType> types = new ArrayList<MovieDatabase.DiscType>();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (MovieDatabase.DiscType type : MovieDatabase.DiscType.values()) {
            if (type != MovieDatabase.DiscType.UNDEFINED) {
                types.add(type);
                // Labels come from getLabel() directly, so no string resource is looked up for
                // them.
                labels.add(type.getLabel());
            }
        }
        showSingleChoice(context, null, labels.toArray(new CharSequence[0]), types.indexOf(current), which -> listener.onDropDownTextSelected(types.get(which)));
    }

    /**
     * options is read again when an item is clicked, so it must not change while the dialog is
     * open.
     */
    public static void showSortDialog(Context context, final ArrayList<MovieDatabase.SortOption> options, MovieDatabase.SortOption current, final SortListener listener) {
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = context.getString(options.get(i).titleResId);
        }
        // If current is not in options, indexOf gives -1 and no item is checked.
        new AlertDialog.Builder(context).setSingleChoiceItems(labels, options.indexOf(current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onSortSelected(options.get(which));
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        }).show();
    }

    /**
     * The two arrays are index-aligned: position 0 is ascending and 1 is descending.
     */
    public static void showSortDirectionDialog(Context context, MovieDatabase.SortDirection current, final SortDirectionListener listener) {
        final MovieDatabase.SortDirection[] directions = { MovieDatabase.SortDirection.ASCENDING, MovieDatabase.SortDirection.DESCENDING };
        CharSequence[] labels = { context.getString(R.string.sort_ascending), context.getString(R.string.sort_descending) };
        // Arrays.asList gives indexOf over the array. Any other current value, such as null,
        // checks nothing.
        new AlertDialog.Builder(context).setSingleChoiceItems(labels, Arrays.asList(directions).indexOf(current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onSortDirectionSelected(directions[which]);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        }).show();
    }

    /**
     * A yes/no choice (items replace the "Yes" and "No" labels when given). Nothing is checked
     * while notSet is true; otherwise the current value is.
     */
    public static void showChoiceDialog(Context context, CharSequence[] items, boolean value, boolean notSet, String title, final BooleanListener listener, ButtonSpec extraButton) {
        // Custom labels are used only when exactly two are given. Any other length, or null, falls
        // back to Yes and No. Position 0 always means true.
        CharSequence[] labels = items != null && items.length == 2 ? items : new CharSequence[] { context.getString(R.string.yes), context.getString(R.string.no) };
        // Example: value false with notSet false checks position 1. With notSet true the value is
        // ignored and nothing is checked.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(labels, notSet ? -1 : (value ? 0 : 1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onBooleanSelected(which == 0);
            }
        });
        if (extraButton != null) {
            // The neutral button runs only its own listener; the BooleanListener is not called for
            // it. The dialog has no positive or negative button.
            builder.setNeutralButton(extraButton.label, extraButton.listener);
        }
        builder.show();
    }

    /**
     * Shows labels and hands back the value at the chosen position; the entry whose value equals
     * current is checked.
     */
    public static void showSingleChoiceDialog(Context context, String title, CharSequence[] labels, final String[] values, String current, final SingleChoiceListener listener) {
        // values must not be null and must line up with labels by position. A current value that
        // is not in values checks nothing.
        showSingleChoice(context, title, labels, Arrays.asList(values).indexOf(current), which -> listener.onSingleChoiceSelected(values[which]));
    }

    /**
     * The conditions of R.array.conditions; the one equal to current is checked.
     */
    public static void showConditionDialog(Context context, String current, final StringSelectListener listener) {
        // The same array serves as both labels and values, so the condition reported back is
        // exactly the displayed text.
        final String[] conditions = context.getResources().getStringArray(R.array.conditions);
        showSingleChoice(context, null, conditions, Arrays.asList(conditions).indexOf(current), which -> listener.onStringSelected(conditions[which]));
    }

    public static void showStringListDialog(Context context, String title, String currentValue, final StringItem[] items, final StringPickListener listener) {
        CharSequence[] labels = new CharSequence[items.length];
        int checked = -1;
        for (int i = 0; i < items.length; i++) {
            labels[i] = items[i].label;
            // Matches by value, not label. If several items share the value, the last one is
            // checked because the loop keeps overwriting checked.
            if (TextUtils.equals(items[i].value, currentValue)) {
                checked = i;
            }
        }
        showSingleChoice(context, title, labels, checked, which -> listener.onStringPicked(items[which].value));
    }

    /**
     * A rating out of 10 in half-star steps (1 = half a star), or "Not specified" (-1).
     */
    public static void showRatingDialog(Context context, String title, int rating, final RatingListener listener) {
        // Eleven entries: position 0 is "Not specified" and positions 1 to 10 are the ratings, so
        // a position is its own rating.
        CharSequence[] labels = new CharSequence[11];
        labels[0] = context.getString(R.string.not_specified);
        for (int i = 1; i <= 10; i++) {
            labels[i] = i + "/10";
        }
        // Ratings outside 1 to 10, such as 0, -1 or 12, check "Not specified". Picking it reports
        // -1, so a rating of 0 passed in comes back as -1.
        showSingleChoice(context, title, labels, rating >= 1 && rating <= 10 ? rating : 0, which -> listener.onRatingSelected(which == 0 ? -1 : which));
    }

    /**
     * A text prompt holding value; OK hands the text to the listener. extraButton, when given,
     * is a neutral button.
     */
    public static void showInputDialog(Context context, int inputType, String title, String message, String hint, String value, final TextInputListener listener, ButtonSpec extraButton) {
        // The EditText is the dialog's whole content view. Its text is read only when OK is
        // clicked.
        final EditText input = new EditText(context);
        input.setInputType(inputType);
        input.setHint(hint);
        input.setText(value);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text is passed on as an empty string. This variant has no acceptEmpty
                // check.
                listener.onTextEntered(input.getText().toString());
            }
        });
        // A null or empty message leaves the message area out.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (extraButton != null) {
            builder.setNeutralButton(extraButton.label, extraButton.listener);
        }
        builder.show();
    }

    /**
     * Like showInputDialog with cancelButton as the negative button. With acceptEmpty false an
     * empty text is not handed to the listener. extraButton, when given, is a neutral button.
     */
    public static void showInputDialogWithCancel(Context context, int inputType, String title, String message, String hint, String value, final TextInputListener listener, ButtonSpec cancelButton, final boolean acceptEmpty, ButtonSpec extraButton) {
        // Built the same way as showInputDialog. Only the OK handling and the negative button
        // differ.
        final EditText input = new EditText(context);
        input.setInputType(inputType);
        input.setHint(hint);
        input.setText(value);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // With acceptEmpty false and an empty field, the listener is skipped, but the
                // dialog still closes because this is a standard positive button.
                if (acceptEmpty || !TextUtils.isEmpty(text)) {
                    listener.onTextEntered(text);
                }
            }
        });
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (cancelButton != null) {
            // The cancel button runs only its own listener. Nothing is passed to the
            // TextInputListener.
            builder.setNegativeButton(cancelButton.label, cancelButton.listener);
        }
        if (extraButton != null) {
            builder.setNeutralButton(extraButton.label, extraButton.listener);
        }
        builder.show();
    }

    /** The picked position of a single-choice list. */
    private interface Choice {
        void chosen(int which);
    }

    /**
     * A single-choice list (with a title when one is given) that closes on a pick and hands on the
     * picked position.
     */
    private static void showSingleChoice(Context context, CharSequence title, CharSequence[] labels, int checked, final Choice choice) {
        // A null title leaves the dialog without a title bar. No cancel listener is set, so a
        // cancel reports nothing to the caller.
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                choice.chosen(which);
            }
        }).show();
    }
}
