/*
 * Opens a list dialog of groups when the group field is pressed, building one row per group from
 * the fragment's groupKeys and groupNames. Each row gets an icon and a name, and the row is marked
 * against the currently shown group text. Taps on a row go to a GroupItemClickListener, which
 * writes the chosen name back and dismisses the dialog stored here.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import dk.alvelor.mymovies2forandroidlib.gui.lists.CheckedItemBinder;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * When the group field is pressed, this ClickListener will show a dialog containing groups.
 */
class GroupPickerClickListener implements View.OnClickListener {

    /**
     * Set each time the dialog is shown; GroupItemClickListener reads it to dismiss the dialog.
     */
    AlertDialog dialog;
    final PersonalDataFragment fragment;

    GroupPickerClickListener(PersonalDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        showGroupDialog();
    }

    //
    // Show group dialog
    //
    private void showGroupDialog() {

        ArrayList<HashMap<String, Object>> groupNameKeySets = new ArrayList<HashMap<String, Object>>();
        // groupKeys and groupNames must be aligned by index and the same length; a shorter
        // groupNames throws on get(i).
        for (int i = 0; i < fragment.groupKeys.size(); i++) {
            HashMap<String, Object> tmpMap = new HashMap<String, Object>();
            // The icon is looked up by name, with the key lowercased and "_light" appended, e.g.
            // key "Owned" looks for drawable "owned_light"; getIdentifier yields 0 when no such
            // drawable exists.
            int drawableId = fragment.getActivity().getResources().getIdentifier(fragment.groupKeys.get(i).toLowerCase() + "_light", "drawable", fragment.getActivity().getPackageName());
            tmpMap.put("icon", drawableId);
            tmpMap.put("value", fragment.groupNames.get(i));

            groupNameKeySets.add(tmpMap);
        }
        SimpleAdapter adapter = new SimpleAdapter(
                fragment.getActivity(),
                groupNameKeySets,
                R.layout.checked_text_with_icon,
                new String[]{"icon", "value"},
                new int[]{com.facebook.R.id.icon, R.id.value}
        );
        // The binder gets the group text now on screen, so the rows can be checked against the
        // current choice.
        adapter.setViewBinder(new CheckedItemBinder(fragment.groupView.getText().toString()));

        ListView lv = new ListView(fragment.getActivity());
        lv.setAdapter(adapter);
        // Passing this picker lets the item listener reach both the fragment and the dialog field.
        lv.setOnItemClickListener(new GroupItemClickListener(this));

        // Set start selection to previous selection
        lv.setSelection(fragment.groupNames.indexOf(fragment.groupView.getText().toString()));

        // Show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.details_group);
        builder.setInverseBackgroundForced(true);
        builder.setView(lv);
        // Stored before show() so the item listener can dismiss it.
        this.dialog = builder.create();
        this.dialog.show();
    }
}
