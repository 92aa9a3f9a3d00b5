/*
 * Handles a tap on a row of the group dialog: it takes the group name at the tapped position in
 * the fragment's groupNames, shows it in the fragment's group field and closes the dialog.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;

/*
* An item from the group dialog has been clicked
*/
class GroupItemClickListener implements AdapterView.OnItemClickListener {

    final GroupPickerClickListener picker;

    GroupItemClickListener(GroupPickerClickListener picker) {
        this.picker = picker;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
        // Pick selected item
        String itemText = picker.fragment.groupNames.get(pos);
        picker.fragment.groupView.setText(itemText);

        SharedPreferences sp = picker.fragment.getActivity().getSharedPreferences(MyMoviesApp.appName, Activity.MODE_PRIVATE);
        sp.getBoolean("ShowGroupWarning", true);

        // The picker stores this dialog in showGroupDialog before showing it, so it is never null
        // by the time a row can be tapped.
        picker.dialog.dismiss();
    }
}
