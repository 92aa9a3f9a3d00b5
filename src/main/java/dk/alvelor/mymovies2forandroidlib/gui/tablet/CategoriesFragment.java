/*
 * Shows every known category as a multiple-choice list, checks the ones the title already has,
 * lets the user add names, and hands the checked names back when the screen closes. onCreateView
 * builds the categories list from the existing names plus any current names not among them. The
 * ListView's checked positions are kept in step with that list's indexes. The OK and cancel
 * buttons replace resultArgs before handleFragmentBack runs, because createArguments returns
 * whatever resultArgs holds at that moment.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

/**
 * Picks the categories of a title from the existing ones ("existing categories") and new ones
 * typed in. The title's current categories come as one ", "-separated string ("categories"). On OK
 * the checked ones go back as "output categories" with the caller's tag; cancel returns an empty
 * bundle.
 */
public class CategoriesFragment extends BaseFragment implements View.OnClickListener {
    private String categoriesTag = "";
    /**
     * Backs the adapter directly, so position i in the ListView is categories.get(i). Names are
     * only ever appended, which keeps earlier checked positions pointing at the same names.
     */
    private ArrayList<String> categories = new ArrayList<String>();
    private ArrayAdapter<String> adapter = null;
    private ListView listView = null;
    private EditText newCategoryEdit = null;
    /**
     * Starts empty, so leaving the screen without pressing OK hands back a bundle with no output
     * categories.
     */
    private Bundle resultArgs = new Bundle();

    @Override
    public Bundle createArguments() {
        return resultArgs;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.MOVIE_DETAILS_CATEGORIES;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.categories;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.categories_fragment, container, false);
        // A missing tag becomes an empty string, and it is sent back unchanged with the OK result.
        categoriesTag = getArguments().getString("MyMoviesFragmentHelper_tag", "");

        ArrayList<String> existing = getArguments().getStringArrayList("existing categories");
        if (existing != null)
            categories.addAll(existing);
        ArrayList<String> selected = new ArrayList<String>();
        String current = getArguments().getString("categories");
        if (!TextUtils.isEmpty(current)) {
            // For example "Drama, , Comedy" splits into "Drama", " " and " Comedy". Trimming gives
            // "Drama" and "Comedy", and the blank piece is skipped.
            for (String category : current.split(",")) {
                category = category.trim();
                if (TextUtils.isEmpty(category))
                    continue;
                selected.add(category);
                // Current names that are not among the existing ones are appended, so every
                // selected name has a row that can be checked.
                if (!categories.contains(category))
                    categories.add(category);
            }
        }

        listView = (ListView) view.findViewById(R.id.categories_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, categories);
        listView.setAdapter(adapter);
        // Runs after setAdapter so every position exists; a row is checked when its name appears
        // in the title's current categories.
        for (int i = 0; i < categories.size(); i++) {
            listView.setItemChecked(i, selected.contains(categories.get(i)));
        }

        newCategoryEdit = (EditText) view.findViewById(R.id.new_category);
        ((Button) view.findViewById(R.id.add_category_button)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.categories_ok_button)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.categories_cancel_button)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item, so no menu options show while this screen is open.
        menu.clear();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_category_button) {
            String category = newCategoryEdit.getText().toString().trim();
            if (TextUtils.isEmpty(category))
                return;
            // A new name is added and checked; an existing one is only checked.
            if (!categories.contains(category)) {
                categories.add(category);
                adapter.notifyDataSetChanged();
            }
            // indexOf cannot return -1 here because the name was either already in the list or was
            // just added to it.
            listView.setItemChecked(categories.indexOf(category), true);
            newCategoryEdit.setText("");
        } else if (view.getId() == R.id.categories_ok_button) {
            ArrayList<String> checked = new ArrayList<String>();
            // Walks positions in list order, so the output keeps existing names first and names
            // added on this screen after them.
            for (int i = 0; i < categories.size(); i++) {
                if (listView.isItemChecked(i))
                    checked.add(categories.get(i));
            }
            // Filled before handleFragmentBack is called, so the result is already in place when
            // the screen is left.
            resultArgs = new Bundle();
            resultArgs.putStringArrayList("output categories", checked);
            resultArgs.putString("MyMoviesFragmentHelper_tag", categoriesTag);
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        } else if (view.getId() == R.id.categories_cancel_button) {
            // Cancel replaces any earlier result with an empty bundle, so no output categories are
            // returned.
            resultArgs = new Bundle();
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        }
    }
}
