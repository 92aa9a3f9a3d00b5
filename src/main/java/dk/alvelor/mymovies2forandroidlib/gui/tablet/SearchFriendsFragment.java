/*
 * Lets the user search other users by name and queue friend requests for them. Each time the
 * options menu is prepared, it is rebuilt with a search box and a button that appears only while
 * the box holds text. `startSearch` runs a background user search, records it in `pendingTasks`
 * with a cancelled flag, and on completion turns the "users" list into `FriendEntry` rows shown by
 * `FriendsAdapter`. The adapter loads avatars lazily and sends add requests to the shared
 * `FriendAddQueue`, whose start, result and completion callbacks redraw the list. The fragment
 * listens to the queue only between `onResume` and `onPause`, and avatar bitmaps are recycled
 * whenever the results are replaced and on destroy.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.FriendAddQueue;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesEditText;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFriendsFragment extends BaseFragment implements FriendAddQueue.FriendAddListener{

    private MyMoviesEditText searchBox = null;
    private Button searchButton = null;
    private TextView promptView = null;
    private ListView friendsList = null;
    /**
     * Shared by the adapter, the avatar download tasks and the queue callbacks. It is cleared and
     * refilled on each new search result.
     */
    private ArrayList<FriendEntry> entries = new ArrayList<FriendEntry>();
    /**
     * Set in `onActivityCreated` from a dimension resource and used as both the width and the
     * height for avatar downloads.
     */
    private int avatarSize = 0;
    /**
     * Stays null until the first results arrive, and the queue callbacks do nothing until then.
     */
    private FriendsAdapter adapter = null;
    // Search tasks mapped to whether they were cancelled by the user
    private HashMap<AsyncTask<Void,Void,HashMap<String,ArrayList<HashMap<String,String>>>>,Boolean> pendingTasks = new HashMap<AsyncTask<Void,Void,HashMap<String,ArrayList<HashMap<String,String>>>>,Boolean>();
    /**
     * Only the most recently started search, so the cancel button marks this task and no earlier
     * one.
     */
    private AsyncTask<Void,Void,HashMap<String,ArrayList<HashMap<String,String>>>> searchTask = null;

    
   /**
    * Recycles every avatar that is not yet recycled and then empties the list. Callers must detach
    * the adapter first, or the list could draw from entries that were just recycled.
    */
   private void recycleBitmaps() {
        if (entries == null) {
            return;
        }
        for (FriendEntry entry : entries) {
            if (entry.avatar != null) {
                if (!entry.avatar.isRecycled()) {
                    entry.avatar.recycle();
                    entry.avatar = null;
                }
            }
        }
        entries.clear();
    }
    
    /**
     * Builds the toolbar search widget: a horizontal row centred in a RelativeLayout, with the
     * search box (weight 1, taking the spare width) and a search button. It reassigns the
     * `searchBox` and `searchButton` fields, so the listeners below always refer to the widgets
     * built by the latest call.
     */
    private View createSearchActionView() {
        RelativeLayout actionView = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams actionViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionViewLayoutParams.weight = 1;
        actionViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.FILL| Gravity.CENTER_HORIZONTAL;
        actionView.setLayoutParams(actionViewLayoutParams);
        
        LinearLayout searchContainer = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams searchContainerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        searchContainer.setOrientation(LinearLayout.HORIZONTAL);
        searchContainer.setGravity(Gravity.CENTER_VERTICAL);
        searchContainer.setLayoutParams(searchContainerLayoutParams);
        actionView.addView(searchContainer);
        
        searchBox = new MyMoviesEditText(getActivity());
        LinearLayout.LayoutParams searchBoxLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchBoxLayoutParams.weight = 1;
        searchBoxLayoutParams.setMargins(0, 0, (int)getActivity().getResources().getDimension(R.dimen.lists_divider_vertical_padding), 0);
        searchBox.setLayoutParams(searchBoxLayoutParams);
        searchBox.setShapeColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
        searchBox.setClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                ((MainBaseActivity) getActivity()).focusAndShowKeyboard(searchBox.getEditText());
            }
        });
        
            // Shows a search key on the soft keyboard, which the editor action listener below
            // handles.
            searchBox.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);

            	searchBox.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

        			      @Override
        			      public boolean onEditorAction(TextView v, int actionId,
        			          KeyEvent event) {

        			 
        			          // An empty box hides the button instead of searching. The action is
        			          // reported as handled in both cases, and any other action returns
        			          // false so the default handling still runs.
        			          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        			        	  if(TextUtils.isEmpty(searchBox.getEditText().getText())){
        			        		  searchButton.setVisibility(View.GONE);
        			        	  }
        			        	  else{
        			        	  startSearch();
        			        	  }
        			        return true;
        			      }

        			          return false;
        			      }
        			  });
            
            	searchBox.getEditText().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
        
        searchContainer.addView(searchBox);
        
        searchButton = new Button(getActivity(), null, R.style.AddTitleButton);
        LinearLayout.LayoutParams searchButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        searchButtonLayoutParams.setMargins(0, 0, (int)getActivity().getResources().getDimension(R.dimen.lists_divider_vertical_padding), 0);
        searchButton.setLayoutParams(searchButtonLayoutParams);
        searchButton.setGravity(Gravity.CENTER);
        // Hidden until the text watcher sees at least one character, so a new widget starts with
        // no button.
        searchButton.setVisibility(View.GONE);
        searchButton.setText(R.string.menu_Search);
        searchButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        searchButton.setOnClickListener(new View.OnClickListener() {
                            
                @Override
                public void onClick(View v) {
                	 // Same empty-text rule as the keyboard search action, so an empty query is
                	 // never sent from either trigger.
                	 if(TextUtils.isEmpty(searchBox.getEditText().getText())){
       		        	  searchButton.setVisibility(View.GONE);
       		        	  }
       		        	  else{
                    startSearch();
                    
       		        	  }

                    
                }
            });
        searchContainer.addView(searchButton);
        
        searchBox.setTextWatcher(
        	new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Example: typing "a" gives length 1 and shows the button. Deleting it gives
					// length 0 and hides the button again.
					boolean visible = !(s.length()==0) ;
					searchButton.setVisibility((visible ? View.VISIBLE : View.GONE));
					
				}
			});
        return actionView;
    }

    /**
     * Detaches the adapter as well as hiding the list, so a stale adapter cannot redraw the old
     * rows.
     */
    private void showEmptyState(){
        promptView.setVisibility(View.VISIBLE);
        friendsList.setVisibility(View.GONE);
        friendsList.setAdapter(null);
    }
    
    /**
     * Shows a progress dialog with a cancel button, then starts a new search task. Cancelling does
     * not stop the request; it only hides the dialog and marks the task in `pendingTasks`, and
     * `onPostExecute` then drops the result. The listener reads `searchTask` at click time, so it
     * marks whichever search was started last.
     */
    private void startSearch(){
        ((MainBaseActivity)getActivity()).showProgressWithCancel(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(getActivity()==null) return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                if(pendingTasks==null) return;
                if(pendingTasks.containsKey(searchTask)) {
                    pendingTasks.put(searchTask, true);
                }
            }
        });
        searchTask = new AsyncTask<Void, Void, HashMap<String,ArrayList<HashMap<String,String>>>>() {
            private StringBuffer buffer = new StringBuffer();
            // Captured in `onPreExecute` because the text view must be read on the UI thread, not
            // inside `doInBackground`.
            private String query = "";
            
            @Override
            protected HashMap<String,ArrayList<HashMap<String,String>>> doInBackground(Void... params) {
                // With an empty query no request is made. The null result then shows the empty
                // state, because the error buffer stays empty.
                if(TextUtils.isEmpty(query)){
                    return null;
                }
                ResponseParser responseParser = new ResponseParser();
                HashMap<String,String> arguments = new HashMap<String,String>();
                arguments.put("searchstring", query);
                // `buffer` collects any error text. `onPostExecute` shows it in place of the
                // results when it is not empty.
                return responseParser.requestLists(ResponseParser.Command.CommandSearchUsers, arguments, buffer);
            }
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                query = String.valueOf(searchBox.getEditText().getText());
            }
            
            @Override
            protected void onPostExecute(HashMap<String,ArrayList<HashMap<String,String>>> result) {
                super.onPostExecute(result);
                // A task marked cancelled is removed and its result ignored. The dialog was
                // already hidden by the cancel handler, so nothing else is done.
                if(pendingTasks != null){
                    if(pendingTasks.containsKey(this)){
                        if(pendingTasks.get(this)==true){
                            pendingTasks.remove(this);
                            return;
                        }
                    }
                } 
                // A task that finished normally is removed too, so the map only keeps tasks that
                // are still running.
                if(pendingTasks != null){
                    pendingTasks.remove(this);
                }
                if(getActivity()==null) return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                // An error message takes priority over any result the parser returned.
                if(!TextUtils.isEmpty(buffer.toString())){
                    new ErrorDialog(getActivity(), buffer.toString());
                }
                else{
                    showResults(result);
                }
            }
            
            
        };
        // Registered as not cancelled before `execute`, so a cancel tap that comes before
        // completion finds the key. Example: cancel during a search leaves {task: true}, and
        // `onPostExecute` removes that entry and returns.
        pendingTasks.put(searchTask, false);
        searchTask.execute();
    }
    
    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.SEARCH_FRIENDS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.FRIENDS_ITEM;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        avatarSize = (int)getResources().getDimension(R.dimen.list_item_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View top = inflater.inflate(R.layout.search_friends_fragment, container, false);
        bindViews(top);
        return top;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the avatar bitmaps held by the entries and detaches the search box listeners when
        // the fragment goes away.
        recycleBitmaps();
        if (searchBox != null) {
            searchBox.clearListeners();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with `addListener` in `onResume`, so queue callbacks only reach this fragment
        // while it is in the foreground.
        FriendAddQueue.getInstance().removeListener(this);
        if (searchBox != null) {
            ((MainBaseActivity)getActivity()).hideKeyboardFor (searchBox.getEditText());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears the menu and builds a fresh search widget each time. It then expands the widget,
        // focuses its text field and toggles the soft keyboard so typing can start at once.
        menu.clear();
        View actionView = createSearchActionView();
        MenuItem searchActionItem = menu.add(0, R.id.action_bar_view_for_add_friends_fragment, 0, getActivity().getString(R.string.menu_Search));
        searchActionItem.setActionView(actionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchActionItem.expandActionView();
        searchBox.getEditText().requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        FriendAddQueue.getInstance().addListener(this);
    }

    @Override
    public void onResult(String userName, String result) {
        if(getActivity()==null) return;
        if(adapter == null) return;
        new ErrorDialog(getActivity(), result);
        adapter.notifyDataSetChanged();
    }    
    
    @Override
    public void onStart(String userName) {
        if(getActivity()==null) return;
        if(adapter == null) return;
        adapter.notifyDataSetChanged();
    }
    

    @Override
    public void onComplete(String userName) {
        if(entries == null) return;
        if(adapter == null) return;
        for(FriendEntry entry : entries){
            if(entry.username.equals(userName)){
                entry.addable = false;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void bindViews(View top) {
        promptView = (TextView)top.findViewById(R.id.search_friends_list_prompt);
        friendsList = (ListView)top.findViewById(R.id.search_friends_list);
    }
    
    /**
     * The adapter is detached before the bitmaps are recycled and the entries cleared. A null or
     * empty map gives the empty state; otherwise each map in "users" becomes one entry. Missing
     * keys keep the `FriendEntry` defaults, and "AddAble" is compared in lower case, so "True" and
     * "TRUE" both mean addable.
     */
    private void showResults(HashMap<String,ArrayList<HashMap<String,String>>> result){
        friendsList.setAdapter(null);
        recycleBitmaps();
        if(result==null||result.size()==0){
            showEmptyState();
            return;
        }
        for(HashMap<String, String> user : result.get("users")){
            FriendEntry friendEntry = new FriendEntry();
            if(user.containsKey("AddAble")){
                friendEntry.addable = user.get("AddAble").toLowerCase().equals("true");
            }
            if(user.containsKey("Name")){
                friendEntry.name = user.get("Name");
            }
            if(user.containsKey("UserName")){
                friendEntry.username = user.get("UserName");
            }
            if(user.containsKey("Avatar")){
                friendEntry.avatarUrl = user.get("Avatar");
            }
            entries.add(friendEntry);
        }
        if(searchBox!=null){
            ((MainBaseActivity)getActivity()).hideKeyboardFor(searchBox.getEditText());
        }
        promptView.setVisibility(View.GONE);
        friendsList.setVisibility(View.VISIBLE);
        // A new adapter is created for every result set, and the queue callbacks use this latest
        // one.
        adapter = new FriendsAdapter();
        friendsList.setAdapter(adapter);
    }

    @Override
    public int getTitleResId() {
        return R.string.empty_string;
    }

    private class FriendsAdapter extends BaseAdapter {
        
        /**
         * One listener is shared by all rows. The row's tag holds its username, which is queued as
         * a one-item list.
         */
        private View.OnClickListener tagClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                String tag = (String)view.getTag();
                ArrayList<String> userNames = new ArrayList<String>();
                userNames.add(tag);
                FriendAddQueue.getInstance().enqueue(userNames);
            }
        };

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int pos) {
            return entries.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row view is reused when given. Every field, listener and visibility is
            // set below, so nothing from the previous row carries over.
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.search_friends_list_item, null);
            }
            TextView name = (TextView)view.findViewById(R.id.name);
            TextView username = (TextView)view.findViewById(R.id.username);
            RelativeLayout addFriendButton = (RelativeLayout)view.findViewById(R.id.add_friend_button);
            ImageView avatarImage = (ImageView)view.findViewById(R.id.add_friend_button_icon);
            ImageView avatarPlaceholder = (ImageView)view.findViewById(R.id.avatar);
            RelativeLayout addingProgressContainer = (RelativeLayout)view.findViewById(R.id.adding_progress_container);
            name.setText(entries.get(position).name);
            username.setText(entries.get(position).username);
            if (entries.get(position).addable) {
                addFriendButton.setOnClickListener(tagClickListener);
                addFriendButton.setTag(entries.get(position).username);
                avatarImage.setImageDrawable(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.add_friend_button_icon_drawable));   
            } else {
                // Clearing the listener matters for reused views, whose previous row may have been
                // addable.
                addFriendButton.setOnClickListener(null);
                avatarImage.setImageDrawable(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.add_friend_button_icon_inactive_drawable));             
            }
            // A downloaded bitmap is used directly. Otherwise, with a URL present, a background
            // download is started; with neither, the image is cleared.
            if (entries.get(position).avatar != null) {
                avatarPlaceholder.setImageBitmap(entries.get(position).avatar);
            } else if (!TextUtils.isEmpty(entries.get(position).avatarUrl)) {
                final String avatarUrl = entries.get(position).avatarUrl;
                // Holding the entry object lets the callback tell whether a new search has
                // replaced the row at this position.
                final FriendEntry requestedEntry = entries.get(position);
                new AsyncTask<Void, Void, Bitmap>() {
                    
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            bitmap = CoverBitmaps.fetchBitmap(avatarUrl, true, avatarSize, avatarSize);
                        }
                        return bitmap;
                    }
                    
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // When the fragment is detached, the downloaded bitmap is recycled because
                        // nothing will display it.
                        if (getActivity() == null) {
                            if (result != null) {
                                if (!result.isRecycled()) {
                                    result.recycle();
                                }
                            }
                            return;
                        }
                        // The bitmap is attached only if the same entry is still at this position,
                        // and a failed download is not stored.
                        if(result!=null && entries.size()>position && entries.get(position)==requestedEntry){
                            entries.get(position).avatar = result;
                            if(adapter != null){
                                // The redraw makes `getView` run again for this row, and this time
                                // it takes the cached-bitmap branch. Example: if a new search
                                // replaced the list before the download finished, the entry at
                                // this position is a different object, so the bitmap is recycled
                                // instead of stored.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else{
                            if(result!=null){
                                if(!result.isRecycled()){
                                    result.recycle();
                                }
                            }
                        }
                    }
                }.execute();
            } else {
                avatarPlaceholder.setImageBitmap(null);
            }
            // While a request for this user is pending in the queue, the add button is replaced by
            // a progress container.
            if (FriendAddQueue.getInstance().isPending(entries.get(position).username)) {
                addFriendButton.setVisibility(View.GONE);
                addingProgressContainer.setVisibility(View.VISIBLE);
            } else {
                addFriendButton.setVisibility(View.VISIBLE);
                addingProgressContainer.setVisibility(View.GONE);
            }
            return view;
        }
    }
    
    /**
     * Entries start with empty strings, no bitmap and not addable, and `showResults` overwrites
     * only the fields the server supplied.
     */
    private class FriendEntry{
        public String name = "";
        public String username = "";
        public String avatarUrl = "";
        public Bitmap avatar = null;
        public boolean addable = false;
    }

}
