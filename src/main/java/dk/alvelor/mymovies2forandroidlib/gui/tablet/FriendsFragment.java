/*
 * Loads the user's friends and pending friend requests from the server in a background task, turns
 * each returned row into a FriendEntry and shows them in one list, requests first. The entries
 * list is shared by the adapter, the item click listener and the avatar loaders. It is rebuilt
 * only in showFriends, after the old bitmaps are recycled. Avatars load lazily as rows are drawn
 * and are cached on their entry. Answering a request sends the request's confirm key and then
 * reloads the whole list, and onResume reloads it each time the screen returns.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The friends tab: the friend requests waiting for an answer, then the friends. A request is
 * approved, ignored or blocked; a friend opens the friend's collection. The menu opens the user
 * search and the black list.
 */
public class FriendsFragment extends BaseFragment
{
	/**
	 * Menu item ids checked in onOptionsItemSelected. Any other id is passed on to the superclass.
	 */
	private static final int MENU_SEARCH_FRIENDS = 1;
	private static final int MENU_BLACK_LIST = 2;

	private ListView friendsListView = null;
	private TextView emptyView = null;
	/**
	 * List positions index straight into this list, both in the adapter and in the click listener.
	 * showFriends detaches the adapter before it clears and refills the list.
	 */
	private ArrayList<FriendEntry> entries = new ArrayList<FriendEntry>();
	/**
	 * Pixel size requested for avatar fetches. It is set in onActivityCreated and is 0 before
	 * that.
	 */
	private int avatarSize = 0;
	private FriendsAdapter adapter = null;

	/**
	 * One row of the list. A request entry is answered with confirmKey as the "key" parameter,
	 * while a friend entry passes the same field on as the friend key. The avatar field caches the
	 * fetched bitmap.
	 */
	private class FriendEntry
	{
		public boolean request = false;
		public String name = "";
		public String userName = "";
		public String avatarUrl = "";
		public Bitmap avatar = null;
		public String confirmKey = "";
	}

	private class FriendsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return entries.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return entries.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			// The position is used as the id, because entries carry no id of their own.
			return pos;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.friends_list_item, null);
			}
			final FriendEntry entry = entries.get(position);
			TextView nameView = (TextView) view.findViewById(R.id.name);
			TextView usernameView = (TextView) view.findViewById(R.id.username);
			ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);

			// With no display name, the user name becomes the title and the second line is empty.
			// For example, name "" and user "bob" shows "bob" above a blank line.
			String name = TextUtils.isEmpty(entry.name) ? entry.userName : entry.name;
			nameView.setText(entry.request ? getString(R.string.friend_request_from, name) : name);
			usernameView.setText(TextUtils.isEmpty(entry.name) ? "" : entry.userName);

			if(entry.avatar != null)
			{
				avatarView.setImageBitmap(entry.avatar);
			}
			else if(!TextUtils.isEmpty(entry.avatarUrl))
			{
				// A reused row may still show another entry's avatar, so it is blanked while this
				// one loads.
				avatarView.setImageBitmap(null);
				new AsyncTask<Void, Void, Bitmap>()
				{
					@Override
					protected Bitmap doInBackground(Void... params)
					{
						// Runs off the main thread and asks for a square of avatarSize pixels.
						return CoverBitmaps.fetchBitmap(entry.avatarUrl, true, avatarSize, avatarSize);
					}

					@Override
					protected void onPostExecute(Bitmap bitmap)
					{
						super.onPostExecute(bitmap);
						// If the fragment is detached or the list was rebuilt since the load
						// began, the entry is no longer shown. Its bitmap is recycled here instead
						// of being kept.
						if(getActivity() == null || !entries.contains(entry))
						{
							if(bitmap != null && !bitmap.isRecycled())
							{
								bitmap.recycle();
							}
							return;
						}
						entry.avatar = bitmap;
						// A failed load leaves no URL behind, so it is not retried on every redraw.
						if(bitmap == null)
						{
							entry.avatarUrl = "";
						}
						// Redraws the rows so this entry's cached avatar is drawn.
						notifyDataSetChanged();
					}
				}.execute();
			}
			else
			{
				avatarView.setImageBitmap(null);
			}
			return view;
		}
	}

	/**
	 * Recycles every cached avatar and empties the list. It runs before each rebuild and on
	 * destroy.
	 */
	private void recycleAvatars()
	{
		for(FriendEntry entry : entries)
		{
			if(entry.avatar != null && !entry.avatar.isRecycled())
			{
				entry.avatar.recycle();
				entry.avatar = null;
			}
		}
		entries.clear();
	}

	private void loadFriends()
	{
		((MainBaseActivity)getActivity()).showWaitDialog();
		// The result maps list names to rows of string fields. showFriends reads the "requests"
		// and "friends" lists from it.
		new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>()
		{
			// The parser fills this on failure. Non-empty text is what marks the request as
			// failed.
			private StringBuffer errorText = new StringBuffer();

			@Override
			protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params)
			{
				ResponseParser parser = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<String, String>();
				return parser.requestLists(ResponseParser.Command.CommandGetFriends, parameters, errorText);
			}

			@Override
			protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> result)
			{
				super.onPostExecute(result);
				// If the fragment was detached while the request ran, the result is dropped and
				// nothing is shown.
				if(getActivity() == null)
				{
					return;
				}
				((MainBaseActivity)getActivity()).hideProgressDialog();
				if(!TextUtils.isEmpty(errorText.toString()))
				{
					new ErrorDialog(getActivity(), errorText.toString());
					// On error the list is still rebuilt, only empty, so the empty view appears
					// after the error dialog.
					result = null;
				}
				showFriends(result);
			}
		}.execute();
	}

	private FriendEntry createEntry(HashMap<String, String> entryMap, boolean request)
	{
		FriendEntry entry = new FriendEntry();
		entry.request = request;
		// Missing fields keep their empty defaults. Name is trimmed, so a name of only spaces
		// counts as empty and the user name is shown instead.
		if(entryMap.containsKey("Name"))
		{
			entry.name = entryMap.get("Name").trim();
		}
		if(entryMap.containsKey("UserName"))
		{
			entry.userName = entryMap.get("UserName");
		}
		if(entryMap.containsKey("Avatar"))
		{
			entry.avatarUrl = entryMap.get("Avatar");
		}
		if(entryMap.containsKey("ConfirmKey"))
		{
			entry.confirmKey = entryMap.get("ConfirmKey");
		}
		return entry;
	}

	private void showFriends(HashMap<String, ArrayList<HashMap<String, String>>> result)
	{
		// The adapter is detached before recycling, so no row draws a recycled bitmap during the
		// rebuild.
		friendsListView.setAdapter(null);
		recycleAvatars();
		if(result != null)
		{
			// Blocked and ignored requests belong to the black list, so only open ones are shown.
			if(result.containsKey("requests"))
			{
				for(HashMap<String, String> entryMap : result.get("requests"))
				{
					boolean blocked = "true".equalsIgnoreCase(entryMap.get("Blocked"));
					boolean ignored = "true".equalsIgnoreCase(entryMap.get("Ignored"));
					if(!blocked && !ignored)
					{
						entries.add(createEntry(entryMap, true));
					}
				}
			}
			if(result.containsKey("friends"))
			{
				for(HashMap<String, String> entryMap : result.get("friends"))
				{
					entries.add(createEntry(entryMap, false));
				}
			}
		}
		// The empty view shows when no friends and no open requests remain, including after a
		// failed load.
		emptyView.setVisibility(entries.size() == 0 ? View.VISIBLE : View.GONE);
		// A new adapter is made on each rebuild and bound to the freshly filled list.
		adapter = new FriendsAdapter();
		friendsListView.setAdapter(adapter);
	}

	private void showRequestDialog(final FriendEntry entry)
	{
		// The same name fallback as the list rows: the user name is used when the display name is
		// empty.
		String name = TextUtils.isEmpty(entry.name) ? entry.userName : entry.name;
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.friend_requests)
			.setMessage(getString(R.string.friend_request_from, name))
			.setCancelable(true)
			.setPositiveButton(R.string.approve, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					answerRequest(ResponseParser.Command.CommandApproveFriend, entry);
				}
			})
			.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					answerRequest(ResponseParser.Command.CommandIgnoreFriendRequest, entry);
				}
			})
			.setNegativeButton(R.string.block, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					answerRequest(ResponseParser.Command.CommandBlockFriendRequest, entry);
				}
			})
			.create().show();
	}

	private void answerRequest(final ResponseParser.Command command, final FriendEntry entry)
	{
		((MainBaseActivity)getActivity()).showWaitDialog();
		new AsyncTask<Void, Void, Void>()
		{
			private StringBuffer errorText = new StringBuffer();

			@Override
			protected Void doInBackground(Void... params)
			{
				ResponseParser parser = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<String, String>();
				// Approve, ignore and block all send the same parameter; only the command differs.
				parameters.put("key", entry.confirmKey);
				// The reply itself is not used. Only errorText decides whether the answer
				// succeeded.
				parser.requestMap(command, parameters, errorText);
				return null;
			}

			@Override
			protected void onPostExecute(Void params)
			{
				super.onPostExecute(params);
				if(getActivity() == null)
				{
					return;
				}
				((MainBaseActivity)getActivity()).hideProgressDialog();
				if(!TextUtils.isEmpty(errorText.toString()))
				{
					new ErrorDialog(getActivity(), errorText.toString());
					// After an error the list is left as it was and not reloaded.
					return;
				}
				// A full reload from the server makes the list reflect the answer.
				loadFriends();
			}
		}.execute();
	}

	private void openFriendCollection(FriendEntry entry)
	{
		Bundle args = new Bundle();
		// Hands the friend's user name, key, name and avatar URL to the friend collection screen
		// under these argument keys.
		args.putString("USERNAME", entry.userName);
		args.putString("FRIEND_KEY", entry.confirmKey);
		args.putString("NAME", entry.name);
		args.putString("AVATAR_URL", entry.avatarUrl);
		((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.FRIEND_COLLECTION, args);
	}

	@Override
	public int getTitleResId()
	{
		return R.string.tab_friends;
	}

	@Override
	public Screens.ScreenType getSettingType()
	{
		return Screens.ScreenType.FRIENDS;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType()
	{
		return Drawer.DrawerItem.FRIENDS_ITEM;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.friends_fragment, container, false);
		friendsListView = (ListView) view.findViewById(R.id.friends_list);
		emptyView = (TextView) view.findViewById(R.id.friends_list_empty);
		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				FriendEntry entry = entries.get(position);
				if(entry.request)
				{
					showRequestDialog(entry);
				}
				else
				{
					openFriendCollection(entry);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getDimension returns pixels, which are truncated to int here. The value is read before
		// any row is drawn.
		avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads every time the screen is shown, for example after coming back from the search or
		// black list screens.
		loadFriends();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Frees the avatar bitmaps once the fragment is destroyed.
		recycleAvatars();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Returns early when detached, because getString below needs the activity.
		if(getActivity() == null) return;
		menu.clear();
		menu.add(0, MENU_SEARCH_FRIENDS, 0, getString(R.string.menu_Search))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_BLACK_LIST, 0, getString(R.string.black_list))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == MENU_SEARCH_FRIENDS)
		{
			((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.SEARCH_FRIENDS, null);
			return true;
		}
		else if(item.getItemId() == MENU_BLACK_LIST)
		{
			((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.FRIENDS_BLACK_LIST, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
