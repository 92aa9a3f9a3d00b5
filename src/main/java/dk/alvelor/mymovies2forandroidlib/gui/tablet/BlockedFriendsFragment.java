/*
 * Lists the user's blocked and ignored friends and lets each one be unblocked. On every resume,
 * loadFriends shows a wait dialog and fetches the friend list in the background. Its result goes
 * to showFriends, which recycles old avatars, keeps only entries flagged Blocked or Ignored, and
 * installs a fresh adapter. The adapter fills rows and downloads avatars lazily. An unblock click
 * sends that friend's confirm key and reloads the whole list on success.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedFriendsFragment extends BaseFragment
{
	private ListView friendsListView;
	private ArrayList<FriendEntry> friends =  new ArrayList<FriendEntry>();
	/**
	 * Pixel size that downloaded avatars are fetched at; it stays zero until onActivityCreated
	 * reads the dimension resource, which happens before onResume starts any loading.
	 */
	private int avatarSize;
	/**
	 * Replaced by every showFriends call, so a late avatar download notifies whichever adapter is
	 * current when it finishes.
	 */
	private BlockedFriendsAdapter adapter;
	
	public BlockedFriendsFragment()
	{
		friendsListView = null;
		avatarSize = 0;
		adapter = null;
	}
	
	/**
	 * One person parsed from the server response; the empty-string defaults remain when the
	 * response lacks the matching key.
	 */
	private class FriendEntry
	{
		public boolean blocked = false;
		public boolean ignored = false;
		public String name = "";
		public String userName = "";
		public String avatarUrl = "";
		public Bitmap avatar = null;
		/**
		 * Sent as the "key" parameter of the approve-friend request when this friend is unblocked.
		 */
		public String confirmKey = "";
	}
	
	private class BlockedFriendsAdapter extends BaseAdapter
	{
		/**
		 * One listener serves every row; it finds the friend through the tag that getView puts on
		 * the row's unblock button.
		 */
		private View.OnClickListener unblockListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FriendEntry entry = (FriendEntry)view.getTag();
				unblockFriend(entry);
			}
		};
		
		public BlockedFriendsAdapter()
		{
			
		}//BlockedFriendsAdapter
		
		@Override
        public int getCount()
        {
	        return friends.size();
        }
        
        @Override
        public Object getItem(int pos)
        {
	        return friends.get(pos);
        }
        
        @Override
        public long getItemId(int pos)
        {
            return pos;
        }
        
		@Override
		public View getView(final int position, View view, final ViewGroup parent)
		{
			// Recycled rows are reused as they are, so the text, tag and listener below are
			// rewritten for every position.
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.friends_black_list_item, null);
			}
			TextView nameView = (TextView) view.findViewById(R.id.name);
			TextView usernameView = (TextView) view.findViewById(R.id.username);
			ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
			RelativeLayout unblockButton = (RelativeLayout) view.findViewById(R.id.friend_unblock_button);
			// With no display name the user name moves to the main line; for example, an empty
			// name and user name "bob" shows "bob" on top and a blank second line.
			if(TextUtils.isEmpty(friends.get(position).name))
			{
				nameView.setText(friends.get(position).userName);
				usernameView.setText("");
			}
			else
			{
				nameView.setText(friends.get(position).name);
				usernameView.setText(friends.get(position).userName);
			}
			unblockButton.setTag(friends.get(position));
			unblockButton.setOnClickListener(unblockListener);
			// A cached bitmap is shown directly, a non-empty URL starts a download, and otherwise
			// the image is cleared.
			if(friends.get(position).avatar != null)
			{
				avatarView.setImageBitmap(friends.get(position).avatar);
			}
			else if(!TextUtils.isEmpty(friends.get(position).avatarUrl))
			{
				// The URL and the entry are captured now so that the background task and the later
				// identity check refer to this request.
				final String avatarUrl = friends.get(position).avatarUrl;
				final FriendEntry requestedEntry = friends.get(position);
				new AsyncTask<Void, Void, Bitmap>()
				{
					@Override
					protected Bitmap doInBackground(Void... params)
					{
						Bitmap bitmap = null;
						if(!TextUtils.isEmpty(avatarUrl))
						{
							bitmap = CoverBitmaps.fetchBitmap(avatarUrl, true, avatarSize, avatarSize);
						}
						return bitmap;
					}
					
					@Override
					protected void onPostExecute(Bitmap bitmap)
					{
						super.onPostExecute(bitmap);
						if(getActivity() == null)//Fragment is no longer attached, drop the bitmap
						{
							if(bitmap != null && !bitmap.isRecycled())
							{
								bitmap.recycle();
							}
							return;
						}
						// The list may have been rebuilt while the download ran, so the bitmap is
						// stored only if the same friend is still at this position; otherwise it
						// has no row to go to and is recycled instead.
						if(friends.size() > position && friends.get(position) == requestedEntry)
						{
							friends.get(position).avatar = bitmap;
							// Notifying makes getView run again, and this time it takes the
							// cached-bitmap branch. If the fetch returned null, the avatar field
							// stays null while the URL is still set, so the next getView of this
							// row starts a new download.
							if(adapter != null && bitmap != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else//Recycle bitmap
						{
							if(bitmap != null && !bitmap.isRecycled())
							{
								bitmap.recycle();
							}
						}
					}//onPostExecute
				}.execute();
			}
			else
			{
				avatarView.setImageBitmap(null);
			}
			return view;
		}//getView
		
	}//BlockedFriendsAdapter 
	
	/**
	 * Frees every avatar bitmap and empties the list, so the adapter reports zero rows until the
	 * list is refilled.
	 */
	private void recycleAvatars()
	{
		if(friends != null)
		{
			for(FriendEntry friend : friends)
			{
				if(friend.avatar != null && !friend.avatar.isRecycled())
				{
					friend.avatar.recycle();
					friend.avatar = null;
				}
			}
			friends.clear();
		}//If
	}//recycleAvatars
	
	private void loadFriends()
	{
		((MainBaseActivity)getActivity()).showWaitDialog();
		new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>()
		{
			private StringBuffer errorText = new StringBuffer();
			@Override
			protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params)
			{
				ResponseParser parser = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<String, String>();
				// The request sends no parameters; any failure is reported through errorText, not
				// by the return value.
				HashMap<String, ArrayList<HashMap<String, String>>> result = parser.requestLists(dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.Command.CommandGetFriends, parameters, errorText);
				return result;
			}//doInBackground
			
			@Override
			protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> result)
			{
				super.onPostExecute(result);
				// Once the fragment is detached there is no activity to update, so the result is
				// dropped.
				if(getActivity() == null)
				{
					return;
				}
				((MainBaseActivity)getActivity()).hideProgressDialog();
				// On error the result is cleared, which sends showFriends down its empty path and
				// navigates back.
				if(!TextUtils.isEmpty(errorText.toString()))
				{
					new ErrorDialog(getActivity(), errorText.toString());
					result.clear();
				}
				showFriends(result);
			}//onPostExecute
			
		}.execute();
	}//loadFriends
	
	private void showFriends(HashMap<String, ArrayList<HashMap<String, String>>> result)
	{
		// The adapter is detached before the bitmaps are recycled, so the list cannot draw a
		// recycled bitmap.
		friendsListView.setAdapter(null);
		recycleAvatars();
		if(result == null || result.size() == 0)
		{
			((MainBaseActivity)getActivity()).handleFragmentBack(this);
			return;
		}
		HashMap<String, String> entryMap = null;
		// Only the "requests" list of the response is read; each map in it describes one person.
		for(int i = 0; i < result.get("requests").size(); i++)
		{
			entryMap = result.get("requests").get(i);
			FriendEntry friend = new FriendEntry();
			if(entryMap.containsKey("Blocked"))
			{
				// The match ignores case, so "True" or "TRUE" counts; any other value means false.
				friend.blocked = entryMap.get("Blocked").toLowerCase().equals("true") ? true : false;
			}
			if(entryMap.containsKey("Ignored"))
			{
				friend.ignored = entryMap.get("Ignored").toLowerCase().equals("true") ? true : false;
			}
			if(entryMap.containsKey("Name"))
			{
				friend.name = entryMap.get("Name").trim();
			}
			if(entryMap.containsKey("UserName"))
			{
				friend.userName = entryMap.get("UserName");
			}
			if(entryMap.containsKey("Avatar"))
			{
				friend.avatarUrl = entryMap.get("Avatar");
			}
			if(entryMap.containsKey("ConfirmKey"))
			{
				friend.confirmKey = entryMap.get("ConfirmKey");
			}
			// Friends who are neither blocked nor ignored are skipped; for example, Blocked
			// "false" with Ignored "true" is still listed.
			if(friend.blocked || friend.ignored)
			{
				friends.add(friend);
			}
		}//for
		// With nothing left to show, the activity is asked to go back, but an empty adapter is
		// still installed below.
		if(friends.size() == 0)
		{
			((MainBaseActivity)getActivity()).handleFragmentBack(this);
		}
		friendsListView.setVisibility(View.VISIBLE);
		adapter = new BlockedFriendsAdapter();
		friendsListView.setAdapter(adapter);
	}//showFriends
	
	/**
	 * Unblocking uses the approve-friend command with the friend's confirm key.
	 */
	private void unblockFriend(final FriendEntry friend)
	{
		new AsyncTask<Void, Void, Void>()
		{
			private StringBuffer errorText = new StringBuffer();
			@Override
			protected Void doInBackground(Void... params)
			{
				ResponseParser parser = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("key", friend.confirmKey);
				parser.requestDocument(dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.Command.CommandApproveFriend, parameters, errorText);
				return null;
			}//doInBackground
					
			@Override
			protected void onPostExecute(Void params)
			{
				super.onPostExecute(params);
				if(getActivity() == null)
				{
					return;
				}
				((MainBaseActivity)getActivity()).hideProgressDialog();
				// On success the whole list is fetched again rather than the entry being removed
				// locally, so the view matches the server's state.
				if(!TextUtils.isEmpty(errorText.toString()))
				{
					new ErrorDialog(getActivity(), errorText.toString());
					return;
				}
				else
				{
					loadFriends();
				}
			}//onPostExecute
					
		}.execute();
	}//unblockFriend
	
	@Override
	public int getTitleResId()
	{
		return R.string.black_list;
	}//getTitleResId
	
	@Override
	public Screens.ScreenType getSettingType()
    {
	    return Screens.ScreenType.FRIENDS_BLACK_LIST;
    }//getSettingType
	
	@Override
	public Drawer.DrawerItem getDrawerItemType()
	{
		return Drawer.DrawerItem.FRIENDS_ITEM;
	}//getDrawerItemType

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The dimension is converted to whole pixels by truncation.
		avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
	}//onActivityCreated
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}//onCreate
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.friends_black_list_fragment, container, false);
		initViews(view);
		return view;
	}//onCreateView
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The list is reloaded every time the screen returns to the foreground.
		loadFriends();
	}//onResume
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases any avatar bitmaps still held when the fragment is destroyed.
		recycleAvatars();
	}//onDestroy

	@Override
    public void onPrepareOptionsMenu(Menu menu)
    {
		// Clears the options menu so this screen shows no menu items.
		menu.clear();
    }
	
	private void initViews(View view)
	{
		friendsListView = (ListView) view.findViewById(R.id.blocked_and_ignored_friends_list);
	}//initViews

}//BlockedFriendsFragment
