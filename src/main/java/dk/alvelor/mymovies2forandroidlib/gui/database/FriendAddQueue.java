/*
 * Sends friend-add requests for a batch of usernames or emails one at a time on a background
 * thread and reports progress to registered listeners. enqueue adds each name, posts onStart for
 * it and starts the worker unless one is recorded. The worker polls the next name, requests the
 * add-friend command through ResponseParser, then posts onResult with the reply text, or
 * onComplete when the reply is empty. When the queue is empty the worker clears itself so the next
 * enqueue starts a new one. initListeners must run before any listener method or posted
 * notification, because listeners starts null.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.os.Handler;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class FriendAddQueue {

	private static FriendAddQueue instance;
	/**
	 * Filled by ResponseParser with the reply text for the user being requested.
	 */
	private StringBuffer response = new StringBuffer();
	
	private ArrayList<FriendAddListener> listeners = null;

	public interface FriendAddListener {
		public void onStart(String username);
		public void onResult(String username, String result);
		public void onComplete(String username);
	}

	//----------------------------------------------------------------------
	// Constructor

	private FriendAddQueue() {
	}

	//----------------------------------------------------------------------
	// Worker

	private Thread worker = null;

	/**
	 * Names waiting to be sent; currentUser holds the one being requested, or "" when none is.
	 */
	private Queue<String> pending = new LinkedList<String>();
	private String currentUser = "";
	private String lastUser = "";

	/**
	 * Returns at once while a worker is recorded, so names added meanwhile are picked up by the
	 * running loop.
	 */
	private void startWorker() {
		if (this.worker != null)
			return;

		this.worker = new Thread(null, new Runnable() {
			@Override
			public void run() {
				while (true) {
					// The empty check, clearing worker and the poll share one lock with
					// enqueueAll's add, so a name added before the check is polled and one added
					// after it finds no worker and starts a new thread.
					synchronized (FriendAddQueue.this) {
						if (FriendAddQueue.this.pending.isEmpty()) {
							FriendAddQueue.this.worker = null;
							FriendAddQueue.this.currentUser = "";
							return;
						}

						FriendAddQueue.this.currentUser = FriendAddQueue.this.pending.poll();
					}
					
					// The response buffer is replaced per user, so the result text is copied
					// before it is posted to the listeners.
					response = new StringBuffer();
					ResponseParser rp = new ResponseParser();
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("usernameoremail", currentUser);
					rp.requestDocument(ResponseParser.Command.CommandAddFriend, data, FriendAddQueue.this.response);
					
					// The user is copied too, so each post reports the user it was made for.
					FriendAddQueue.this.lastUser = FriendAddQueue.this.currentUser;
					FriendAddQueue.this.currentUser = "";
					final String user = FriendAddQueue.this.lastUser;
					final String result = response.toString();
					
					if (!TextUtils.isEmpty(result)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Iterator<FriendAddQueue.FriendAddListener> iter = FriendAddQueue.this.listeners.iterator();
								while (iter.hasNext()) {
									iter.next().onResult(user, result);
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Iterator<FriendAddQueue.FriendAddListener> iter = FriendAddQueue.this.listeners.iterator();
								while (iter.hasNext()) {
									iter.next().onComplete(user);
								}
							}
						});
					}
				}
			}
		});

		this.worker.start();
	}

	//----------------------------------------------------------------------
	// Instance

	public static FriendAddQueue getInstance() {
		// Created on first call; the Handler field is built with it, so notifications are posted
		// to the Looper of the thread making that first call.
		if (FriendAddQueue.instance == null)
			FriendAddQueue.instance = new FriendAddQueue();

		return FriendAddQueue.instance;
	}

	//----------------------------------------------------------------------
	// Enqueue

	public void enqueue (ArrayList<String> users) {
		this.enqueueAll(users);
	}

	//----------------------------------------------------------------------
	// Is pending

	public boolean isPending(String key) {
		// True while the name is still queued or is being requested; key must not be null since
		// equals is called on it. currentUser is cleared before the result is posted, so this can
		// turn false before onResult arrives.
		boolean exists = false;

		synchronized (this) {
			exists = this.pending.contains(key);
			boolean isCurrent = key.equals(this.currentUser);
			exists = exists || isCurrent;
		}

		return exists;
	}

	//----------------------------------------------------------------------
	// Enqueue all

	private void enqueueAll(ArrayList<String> users) {
		// Each name is added under its own hold of the lock, so a running worker can poll early
		// names while later ones are still being added.
		for (final String user : users) {
			synchronized (this) {
				this.pending.add(user);

				// One start notification is posted per added user, reporting that user.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Iterator<FriendAddQueue.FriendAddListener> iter = FriendAddQueue.this.listeners.iterator();
						while (iter.hasNext()) {
							iter.next().onStart(user);
						}
					}
				});
			}
		}

		// Called only after the whole batch is queued, so a new worker starts with every name.
		this.startWorker();
	}

	//----------------------------------------------------------------------
	// Handler

	private Handler handler = new Handler();

	//----------------------------------------------------------------------
	// Listener management

	public void removeListener(FriendAddListener listener) {
		// Removes the first entry equal to the listener, if there is one.
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * A listener equal to one already registered is not added again, so it is notified once per
	 * event.
	 */
	public void addListener(FriendAddListener listener2add) {
		boolean exists = false;
		for (FriendAddListener listener : listeners) {
			if (listener.equals(listener2add)) {
				exists = true;
				break;
			}
		}

		if (exists == false) {
			listeners.add(listener2add);
		}
	}

	/**
	 * Replaces the list with an empty one, dropping every registered listener.
	 */
	public void initListeners() {
		listeners = new ArrayList<FriendAddQueue.FriendAddListener>();
	}

}
