/*
 * Edits the stored purchase and value fields of one title. The table, title id and caller tag are
 * read from the arguments in onCreateView. The fields are filled once from MovieDatabase, and the
 * row pickers and the condition dialog then write straight into the same TextViews. resultArgs is
 * shared state: OK replaces it with a snapshot of the fields, cancel replaces it with an empty
 * bundle, and both then call handleFragmentBack. The caller reads the result through
 * createArguments, so resultArgs must be replaced before the back call.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.lists.CurrencyPickerListener;
import dk.alvelor.mymovies2forandroidlib.gui.lists.DatePickerListener;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Edits the purchase and value details of one title ("title id" in the table "title_table_name").
 * On OK the values go back with the caller's tag through createArguments; cancel returns an empty
 * bundle.
 */
public class PurchaseDetailsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Copied into the OK result unchanged, so the caller can match the result to its request; an
     * absent argument gives "".
     */
    private String purchaseTag = "";
    /**
     * Stays an empty bundle until a button is pressed, so createArguments returns an empty bundle
     * when neither button was used.
     */
    private Bundle resultArgs = new Bundle();

    private TextView purchaseDateView = null;
    private TextView purchaseCurrencyView = null;
    private EditText purchasePriceEdit = null;
    private EditText purchasePlaceEdit = null;

    private TextView valuePeriodView = null;
    private TextView valueCurrencyView = null;
    private EditText valuePriceEdit = null;
    private TextView conditionView = null;

    @Override
    public Bundle createArguments() {
        return resultArgs;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.MOVIE_DETAILS_PURCHASED;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.purchase_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_details_fragment, container, false);
        // Defaults to "" when the caller passed no tag.
        purchaseTag = getArguments().getString("MyMoviesFragmentHelper_tag", "");
        bindViews(view);
        // bindViews must run first because loadPurchaseInfo writes into the views it binds.
        loadPurchaseInfo(getArguments().getString("title_table_name"), getArguments().getString("title id"));
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    private void bindViews(View view) {
        purchaseDateView = (TextView) view.findViewById(R.id.purchase_date);
        purchaseCurrencyView = (TextView) view.findViewById(R.id.purchase_curr);
        purchasePriceEdit = (EditText) view.findViewById(R.id.purchase_price);
        purchasePlaceEdit = (EditText) view.findViewById(R.id.purchase_place);
        valuePeriodView = (TextView) view.findViewById(R.id.value_period);
        valueCurrencyView = (TextView) view.findViewById(R.id.value_curr);
        valuePriceEdit = (EditText) view.findViewById(R.id.value_price);
        conditionView = (TextView) view.findViewById(R.id.value_condition);

        ((TableRow) view.findViewById(R.id.purchase_date_row)).setOnClickListener(new DatePickerListener(getActivity(), purchaseDateView));
        ((TableRow) view.findViewById(R.id.purchase_curr_row)).setOnClickListener(new CurrencyPickerListener(getActivity(), purchaseCurrencyView));
        ((TableRow) view.findViewById(R.id.value_period_row)).setOnClickListener(new DatePickerListener(getActivity(), valuePeriodView));
        ((TableRow) view.findViewById(R.id.value_curr_row)).setOnClickListener(new CurrencyPickerListener(getActivity(), valueCurrencyView));
        ((TableRow) view.findViewById(R.id.value_condition_row)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current condition text is passed so the dialog opens on it; the chosen value
                // is written back only through the listener.
                DialogHelper.showConditionDialog(getActivity(),
                        conditionView.getText().toString(), new DialogHelper.StringSelectListener() {

                            @Override
                            public void onStringSelected(String value) {
                                conditionView.setText(value);
                            }
                        });
            }
        });

        ((Button) view.findViewById(R.id.purchase_details_ok_button)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.purchase_details_cancel_button)).setOnClickListener(this);
    }

    /**
     * Fills the fields with the stored values. The dates are shown as stored and kept as the
     * views' tags, which the date pickers replace when a new date is picked.
     */
    private void loadPurchaseInfo(String table, String titleId) {
        Cursor cursor = MovieDatabase.getInstance().getPurchaseInfo(table, titleId);
        // With no cursor the fields keep their layout defaults, and the date tags stay null.
        if (cursor == null)
            return;
        try {
            // With no row, nothing is filled, but the cursor is still closed by the finally block.
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when a column is missing; the finally block still
                // closes the cursor in that case.
                String purchaseDate = cursor.getString(cursor.getColumnIndexOrThrow("_purchase_date"));
                purchaseDateView.setText(purchaseDate);
                purchaseDateView.setTag(purchaseDate);
                purchasePriceEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("_purchase_price")));
                purchaseCurrencyView.setText(cursor.getString(cursor.getColumnIndexOrThrow("_purchase_curr")));
                purchasePlaceEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("_purchase_place")));
                String valueDate = cursor.getString(cursor.getColumnIndexOrThrow("_value_date"));
                valuePeriodView.setText(valueDate);
                valuePeriodView.setTag(valueDate);
                valuePriceEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("_value_price")));
                valueCurrencyView.setText(cursor.getString(cursor.getColumnIndexOrThrow("_value_curr")));
                conditionView.setText(cursor.getString(cursor.getColumnIndexOrThrow("_condition")));
            }
        } finally {
            // Runs on every path, including an exception from a missing column.
            cursor.close();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.purchase_details_ok_button) {
            // A fresh bundle is built each time, so no earlier result survives.
            resultArgs = new Bundle();
            // Dates come from the tags, not the displayed text. The tag holds the stored value or
            // the picked one; if nothing was loaded or picked, the tag is null and null is put
            // into the result.
            resultArgs.putString("purchase date", (String) purchaseDateView.getTag());
            resultArgs.putString("purchase price", purchasePriceEdit.getText().toString());
            resultArgs.putString("purchase currency", purchaseCurrencyView.getText().toString());
            resultArgs.putString("purchase place", purchasePlaceEdit.getText().toString());
            resultArgs.putString("value period", (String) valuePeriodView.getTag());
            resultArgs.putString("value price", valuePriceEdit.getText().toString());
            resultArgs.putString("value currency", valueCurrencyView.getText().toString());
            // Text fields are taken as typed, with no trimming or number check on the prices.
            resultArgs.putString("condition", conditionView.getText().toString());
            // The tag goes only into the OK result; the cancel bundle carries none.
            resultArgs.putString("MyMoviesFragmentHelper_tag", purchaseTag);
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        } else if (view.getId() == R.id.purchase_details_cancel_button) {
            // The empty bundle tells the caller there is nothing to apply, even if the fields were
            // edited.
            resultArgs = new Bundle();
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        }
    }
}
