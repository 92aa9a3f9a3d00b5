/*
 * Shows a text editor for one field chosen by the caller's arguments and reports the edit back
 * through a result bundle read via createArguments. The field type is read in onCreate and fixes
 * the title. The text, tag and reset flag are read in onCreateView. The OK and cancel buttons set
 * or clear resultArgs and then ask the activity to go back and hide the keyboard.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Edits one text field. The arguments give the text ("text"), the kind of field ("type": 0
 * description, 1 extra features, 2 tags, 3 notes) and whether a reset button is offered
 * ("ADD_RESET_BUTTON"). On OK it hands back "output text" and the caller's tag through
 * createArguments; cancel hands back nothing.
 */
public class EditTextFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Copied from the arguments in onCreateView and echoed in the OK result; empty when the caller
     * gave none.
     */
    private String editTag = "";
    /**
     * Set from the arguments in onCreate and only used to pick the title.
     */
    private int type = 0;
    private EditText editText = null;
    /**
     * Null until OK is pressed, and cancel sets it back to null, so a null result means the edit
     * was dropped.
     */
    private Bundle resultArgs = null;

    @Override
    public Bundle createArguments() {
        return resultArgs;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.MOVIE_DETAILS_EDITTEXT;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public int getTitleResId() {
        // For example, type 2 gives the tags title, while an unknown type such as 7 falls back to
        // description.
        switch (type) {
            case 1:
                return R.string.extra_features;
            case 2:
                return R.string.tags;
            case 3:
                return R.string.notes;
            default:
                return R.string.description;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requesting an options menu makes onPrepareOptionsMenu run, where the menu is emptied for
        // this screen.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The arguments bundle is used without a null check here and in onCreateView, so the
        // fragment must be created with one.
        type = getArguments().getInt("type", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_text_fragment, container, false);
        // This tag is echoed back in the result so the caller can match the reply.
        editTag = getArguments().getString("MyMoviesFragmentHelper_tag", "");
        editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText(getArguments().getString("text", ""));
        // Puts the cursor after the last character, so typing continues the existing text.
        editText.setSelection(editText.getText().length());

        Button reset = (Button) view.findViewById(R.id.edit_text_reset_button);
        // The listener is attached even when the button is gone; a gone view takes no clicks.
        reset.setVisibility(getArguments().getBoolean("ADD_RESET_BUTTON", false) ? View.VISIBLE : View.GONE);
        reset.setOnClickListener(this);
        ((Button) view.findViewById(R.id.edit_text_ok_button)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.edit_text_cancel_button)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_text_reset_button) {
            // Reset only empties the field. Nothing is reported until OK is pressed.
            editText.setText("");
        } else if (view.getId() == R.id.edit_text_ok_button) {
            // A fresh bundle on each OK, so a later OK replaces an earlier result. It is filled
            // before handleFragmentBack is called.
            resultArgs = new Bundle();
            resultArgs.putString("output text", editText.getText().toString());
            resultArgs.putString("MyMoviesFragmentHelper_tag", editTag);
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        } else if (view.getId() == R.id.edit_text_cancel_button) {
            // Clears any earlier OK result, so cancel always reports nothing.
            resultArgs = null;
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        }
    }
}
