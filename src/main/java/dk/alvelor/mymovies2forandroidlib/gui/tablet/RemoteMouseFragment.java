/*
 * Turns the screen into a touchpad and keyboard for a remote machine, sending each action as a
 * string map through WmcClient to the IP passed in the arguments. onCreate loads settings and
 * derives the movement exponent and the scroll threshold; onCreateView binds the pad, the two
 * button areas and a hidden EditText. One-finger drags on the pad become MouseMove commands,
 * two-finger drags accumulate into Wheel steps, and the button areas send MouseClick down and up.
 * With tap-to-click on, pad touches plus Timer threads step tapState to turn quick taps into
 * clicks, double clicks and drags. A screen wake lock is held from onResume to onPause.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.general.TouchUtils;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteMouseFragment extends BaseFragment
{
    /**
     * Taken from the "IP" argument and added to every command by sendCommand.
     */
    private String serverIp;
    /**
     * Created once in onCreate; onResume acquires it and onPause releases it, so those two calls
     * must stay paired.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Bound to the looper of the thread that creates the fragment; button backgrounds are changed
     * through it because sendLeftDown and sendLeftUp also run on Timer threads.
     */
    private Handler handler = new Handler();
    /**
     * lastTouchX and lastTouchY are the reference point for deltas, shared by the pad handler and
     * trackMultiTouch.
     */
    private float lastTouchY;
    private float lastTouchX;
    private boolean multiTouchSupported;
    /**
     * Pointer count of the previous handled event; a delta is only computed when it matches the
     * current count, so adding or lifting a finger does not make the cursor jump.
     */
    private int previousPointerCount = 0;
    /**
     * Non-null while a tap sequence timer is running; each branch that finishes a sequence cancels
     * it and sets it to null.
     */
    private Timer tapTimer;
    private boolean tapToClick;
    /**
     * Time of the first touch down of a possible tap; 0 means no tap is pending.
     */
    private long lastTapTime = 0;
    // 0: no touch completed
    // 1: first touch completed
    // 2: second touch completed
    // 3: second release completed
    // 4: first release completed
    // 5: right click down completed
    private int tapState = 0;
    /**
     * In milliseconds; used both as the longest touch that still counts as a tap and as the period
     * of the first tap timer.
     */
    private int tapSpeed;
    /**
     * Exponent applied to each movement delta in sendMouseMove.
     */
    private double mouseAcceleration;
    private int mouseSensitivity;
    private float scrollAccumulator = 0;
    private int scrollCount = 0;
    /**
     * Pixels of accumulated two-finger movement needed for one wheel step.
     */
    private float scrollThreshold;
    private int scrollSpeed;
    private boolean scrolling = false;
    private boolean invertScroll;
    private FrameLayout leftButton;
    private FrameLayout rightButton;
    private EditText editText;
    /**
     * The EditText always holds "a" with the cursor after it, so a typed character arrives as the
     * second character and a deletion leaves the text empty.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        // toggles so that the reset of the text below is not sent as a key press
        private boolean dummy = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try
            {
                // Resetting the text below fires this callback again; flipping the flag each call
                // makes every second call a no-op.
                dummy = !dummy;
                if(dummy) {
                    if (count > 0)
                    {
                        // Typing "b" after "a" gives s = "ab", start 1, count 1, so charAt(count)
                        // is the new character.
                        final String text = String.valueOf(s.charAt(count));
                        sendKeyPress(text);
                    }
                    else
                    {
                        // count 0 means the "a" was deleted, which is sent as a Backspace key.
                        sendBackspace();
                    }
                    // Restores the seed text so the next key is detected the same way.
                    editText.setText("a");
                    editText.setSelection(1);
                }
            }
            catch (Exception ex){ }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
        }
    };

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.REMOTE_MOUSE_AND_KEYBOARD;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.REMOTE_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Settings must be loaded first because the derived values below depend on them.
        loadSettings();
        // The derived values are computed only while the wake lock does not exist yet, i.e. on the
        // first onCreate of this instance.
        if (wakeLock == null)
        {
            final PowerManager powerManager = (PowerManager)getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // A screen-bright wake lock keeps the display on and bright while the pad is in use.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RemoteDroid");
            multiTouchSupported = TouchUtils.hasMultiTouch();
            // With the default sensitivity 25 the exponent is 1.25; 0 gives 1.0, i.e. a linear
            // response.
            mouseAcceleration = (mouseSensitivity/100.0 + 1);
            // The scroll speed range 0..100 maps to a threshold of 45..6 pixels; the fixed speed
            // 50 gives 6 + 50 * 0.39 = 25.5.
            scrollThreshold = 6+((100-scrollSpeed)*39.0f/100.0f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.pad_layout, container, false);

        bindTouchPad(view);
        bindLeftButton(view);
        bindRightButton(view);
        bindKeyboardButton(view);

        return view;
    }

    private void loadSettings()
    {
        // The arguments must be present and should carry "IP"; a missing key leaves serverIp null.
        Bundle args = getArguments();
        serverIp = args.getString("IP");
        tapToClick = AppSettings.getInstance().getPreferences().getBoolean("TapToClick", false);
        tapSpeed = AppSettings.getInstance().getPreferences().getInt("TapSpeed", 100);
        mouseSensitivity = AppSettings.getInstance().getPreferences().getInt("MouseSensitivity", 25);
        // Scroll inversion and scroll speed are fixed here, not read from preferences.
        invertScroll = false;
        scrollSpeed = 50;
    }

    private class SettingsMenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ((MainBaseActivity)getActivity()).navigateTo(Screens.ScreenType.REMOTE_MOUSE_AND_KEYBOARD_SETTINGS);
            return true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();
        // The only menu item opens the mouse and keyboard settings screen; clearing first drops
        // any other items.
        menu.add(0, R.id.action_bar_btn_settings, 0, getActivity().getString(R.string.settings))
                .setIcon(R.drawable.ic_menu_mouse_set)
                .setOnMenuItemClickListener(new RemoteMouseFragment.SettingsMenuClickListener())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The soft keyboard is hidden as well, so it does not stay open after leaving the screen.
        wakeLock.release();
        ((MainBaseActivity)getActivity()).hideKeyboardFor(editText);
    }

    private void bindTouchPad(View view)
    {
        FrameLayout touchPad = (FrameLayout) view.findViewById(R.id.flTouchPad);
        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The pad consumes every event, so it keeps receiving the whole gesture.
                return onTouchPadTouch(motionEvent);
            }
        });
    }

    /**
     * Runs on the Timer thread every tapSpeed ms after a first quick tap. Its first tick (delay 0)
     * presses the left button; if no second touch cancels the timer, the next tick releases it,
     * giving a single click whose press lasts tapSpeed ms. A second touch in between leaves the
     * button held, which turns the gesture into a drag.
     */
    private void advanceTapState() {
        if (tapState == 0) {
            // first touch completed
            tapState = 1;
            sendLeftDown();
        } else if (tapState == 1) {
            // second release completed
            sendLeftUp();
            tapState = 0;
            lastTapTime = 0;
            if (tapTimer != null) {
                tapTimer.cancel();
                tapTimer = null;
            }
        }  else if (tapState == 5) {
            sendRightUp();
            tapState = 0;
            lastTapTime = 0;
            if (tapTimer != null) {
                tapTimer.cancel();
                tapTimer = null;
            }
        }
    }

    /**
     * These runnables are posted through handler so background changes run on the handler's thread
     * rather than on the Timer thread.
     */
    private Runnable leftPressRunnable = new Runnable() {
        @Override
        public void run() {
            setPressedBackground(leftButton);
        }
    };
    private Runnable leftReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            setUnpressedBackground(leftButton);
        }
    };
    private Runnable rightPressRunnable = new Runnable() {
        @Override
        public void run() {
            setPressedBackground(rightButton);
        }
    };
    private Runnable rightReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            setUnpressedBackground(rightButton);
        }
    };

    /**
     * Called from both the UI thread and Timer threads; synchronized keeps those calls from
     * interleaving on this instance.
     */
    private synchronized void sendLeftDown() {
        HashMap<String, String> params = new HashMap<>();
        params.put("command", "MouseClick");
        params.put("button", "left");
        params.put("down", "true");
        params.put("up", "false");
        sendCommand(params);

        handler.post(leftPressRunnable);
    }

    private synchronized void sendLeftUp() {
        HashMap<String, String> params = new HashMap<>();
        params.put("command", "MouseClick");
        params.put("button", "left");
        params.put("down", "false");
        params.put("up", "true");
        sendCommand(params);

        handler.post(leftReleaseRunnable);
    }

    private void sendRightDown() {
        HashMap<String, String> params = new HashMap<>();
        params.put("command", "MouseClick");
        params.put("button", "right");
        params.put("down", "true");
        params.put("up", "false");
        sendCommand(params);

        handler.post(rightPressRunnable);
    }

    private void sendRightUp() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "MouseClick");
        params.put("button", "right");
        params.put("down", "false");
        params.put("up", "true");
        sendCommand(params);

        handler.post(rightReleaseRunnable);
    }

    /**
     * Runs every 10 ms after a second quick tap has been released in state 2. With the left button
     * held from the first tap, the three ticks send up, down and up, so the remote side sees a
     * double click within about 20 ms before the timer stops itself.
     */
    private void continueTapTimer()
    {
        if (tapState == 2) {
            // second touch completed
            sendLeftUp();
            lastTapTime = 0;
            tapState = 3;
        } else if (tapState == 3) {
            // second release completed
            sendLeftDown();
            tapState = 4;
        } else if (tapState == 4) {
            // first release completed
            sendLeftUp();
            tapState = 0;
            tapTimer.cancel();
            tapTimer = null;
        }
    }

    /**
     * Turns pad events into moves, scroll steps and tap clicks. The switch only computes deltas
     * and updates the tap state; the block after it sends the move or wheel command, and
     * previousPointerCount is updated last for the next event.
     */
    private boolean onTouchPadTouch(MotionEvent event)
    {
        boolean consume = true;
        int action = event.getAction();

        float deltaX = 0;
        float deltaY = 0;

        int moveType = 0; // 0: none, 1: buttons, 2: mouse move, -1: scroll

        int pointerCount = 1;
        // Without multi-touch support every event counts as one pointer, so scrolling never
        // occurs.
        if (multiTouchSupported)
            pointerCount = TouchUtils.getPointerCount(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scrollAccumulator = 0;
                if (tapToClick && pointerCount == 1) {
                    // The first down of a possible tap records its time, so the matching up can
                    // measure how long the finger stayed down.
                    if (tapState == 0) {
                        lastTapTime = System.currentTimeMillis();
                    } else if (tapState == 1) {
                        if (tapTimer != null) {
                            tapTimer.cancel();
                            tapTimer = null;
                            tapState = 2; // second touch completed
                            lastTapTime = System.currentTimeMillis();
                        }
                    }
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                consume = true;
                if (pointerCount == 1) {
                    moveType = 2;
                    // The delta is only used when the previous event also had one pointer; after a
                    // second finger lifts, this event only resets the reference.
                    if (previousPointerCount == 1) {
                        deltaX = event.getX() - lastTouchX;
                        deltaY = event.getY() - lastTouchY;
                    }
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                } else if (pointerCount == 2) {
                    moveType = -1;
                    int idx1 = TouchUtils.getPointerId(event, 0);
                    int idx2 = TouchUtils.getPointerId(event, 1);
                    float avgY = TouchUtils.getPointerY(event, idx1);
                    // On the first two-finger event the delta is taken from the first pointer
                    // alone against the last one-finger position, and the average of both pointers
                    // becomes the new reference; later events compare averages.
                    if (previousPointerCount == 2) {
                        avgY = (avgY + TouchUtils.getPointerY(event, idx2)) / 2;
                        deltaY = avgY - lastTouchY;
                    } else {
                        deltaY = avgY - lastTouchY;
                        avgY = (avgY + TouchUtils.getPointerY(event, idx2)) / 2;
                    }
                    lastTouchY = avgY;
                }
                break;
            case MotionEvent.ACTION_UP:
                moveType = 1;
                if (tapToClick && pointerCount == 1) {
                    long currentTapTime = System.currentTimeMillis();
                    // lastTapTime 0 makes this delta very large, so an up with no recorded down
                    // never counts as a tap. For example, with tapSpeed 100, a down at t and an up
                    // at t + 80 is a tap.
                    long tapTimeDelta = currentTapTime - lastTapTime;

                    if (tapTimeDelta <= tapSpeed) {
                        if (tapState == 0) {
                            // first touch completed
                            lastTapTime = currentTapTime;
                            // First quick tap: the timer starts at once and then ticks every
                            // tapSpeed ms, driving advanceTapState.
                            tapTimer = new Timer();
                            tapTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    advanceTapState();
                                }
                            }, 0, tapSpeed);
                        } else if (tapState == 2) {
                            // second touch completed, left up
                            tapTimer = new Timer();
                            // Second quick tap: a fast 10 ms timer plays out the release and the
                            // second click through continueTapTimer.
                            tapTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    continueTapTimer();
                                }
                            }, 0, 10);
                        }
                    } else {
                        lastTapTime = 0;
                        // A second touch held longer than tapSpeed was a drag, so the left button
                        // is released here and the sequence ends.
                        if (tapState == 2) {
                            // second touch too slow, left up
                            tapState = 0;
                            lastTapTime = 0;
                            sendLeftUp();
                        }
                    }
                }
                // Lifting a finger ends any scroll, so the next two-finger drag starts from a zero
                // accumulator.
                scrollAccumulator = 0;
                scrolling = false;
                break;
        }


        if (action == MotionEvent.ACTION_MOVE) {
            //"moveType 0: none, 1: buttons, 2: mouse move, -1: scroll"
            int scrollValue = 0;
            if (moveType == -1) {
                scrollAccumulator += deltaY;
                // With a threshold of 25.5, moves of 10, 10 and 10 pixels reach 30, giving one
                // step of +1, and the accumulator restarts from 0; at most one step is sent per
                // event.
                if (Math.abs(scrollAccumulator) > scrollThreshold) {
                    scrollValue = scrollAccumulator > 0 ? 1 : -1;
                    if (invertScroll)
                        scrollValue = -scrollValue;
                    scrollAccumulator = 0;
                }
                if (scrolling) {
                    scrollCount++;
                } else {
                    scrollCount = 0;
                }
                scrolling = true;
                if (scrollValue != 0) {
                    sendWheel(scrollValue);
                }
            } else if (moveType == 2) {
                sendMouseMove(deltaX, deltaY);
            }
        }

        // Updated for every action, including down and up, so the next move compares against this
        // event's count.
        previousPointerCount = pointerCount;

        return consume;
    }

    private void bindLeftButton(View view) {
        FrameLayout holder = (FrameLayout) view.findViewById(R.id.flLeftButton);
        holder.setLayoutParams(holder.getLayoutParams());
        holder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onLeftButtonTouch(motionEvent);
            }
        });
        leftButton = holder;
    }

    private void bindRightButton(View view) {
        FrameLayout holder = (FrameLayout) view.findViewById(R.id.flRightButton);
        holder.setLayoutParams(holder.getLayoutParams());
        holder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onRightButtonTouch(motionEvent);
            }
        });
        rightButton = holder;
    }

    private boolean onLeftButtonTouch(MotionEvent motionEvent) {
        boolean consume = true;

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sendLeftDown();
                break;
            case MotionEvent.ACTION_UP:
                sendLeftUp();
                break;
            case MotionEvent.ACTION_MOVE:
                // While one finger holds a button, a second finger on the same area moves the
                // pointer.
                trackMultiTouch(motionEvent);
                break;
        }

        return consume;
    }

    private boolean onRightButtonTouch(MotionEvent motionEvent) {
        boolean consume = true;

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sendRightDown();
                break;
            case MotionEvent.ACTION_UP:
                sendRightUp();
                break;
            case MotionEvent.ACTION_MOVE:
                trackMultiTouch(motionEvent);
                break;
        }

        return consume;
    }

    private void bindKeyboardButton(View view) {
        editText = (EditText) view.findViewById(R.id.edit);
        // TYPE_NULL stops the field from opening its own keyboard; the button below shows it
        // explicitly.
        editText.setInputType(InputType.TYPE_NULL);
        // Seeds the one-character text that the watcher relies on; it is set before the watcher is
        // attached, so this change sends nothing.
        editText.setText("a");
        editText.setSelection(1);
        editText.addTextChangedListener(textWatcher);

        Button mBtOpenKeyboard = (Button) view.findViewById(R.id.flKeyboardButton);
        mBtOpenKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Resizing the window makes the layout shrink instead of being hidden under the
                // keyboard.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                editText.requestFocus();
            }
        });

    }

    private void sendKeyPress(String key) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("command", "typekey");
        sendCommand(params);
    }

    private void sendBackspace() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", "Backspace");
        params.put("command", "sendkey");
        sendCommand(params);
    }

    private void sendMouseMove(float deltaX, float deltaY)
    {
        // A zero delta gets sign 1, which is harmless because pow(0, exponent) is 0.
        float signX = deltaX == 0 ? 1 : (deltaX / Math.abs(deltaX));
        float signY = deltaY == 0 ? 1 : (deltaY / Math.abs(deltaY));

        HashMap<String, String> params = new HashMap<>();
        params.put("command", "MouseMove");
        // Acceleration keeps the sign and raises the size, e.g. deltaX -8 with exponent 1.25 gives
        // round(-13.45) = -13.
        params.put("x", "" + (Math.round((signX) * Math.pow(Math.abs(deltaX), mouseAcceleration))));
        params.put("y", "" + (Math.round((signY) * Math.pow(Math.abs(deltaY), mouseAcceleration))));
        sendCommand(params);
    }

    private void trackMultiTouch(MotionEvent motionEvent) {
        // Without multi-touch there is no second pointer to track.
        if (!multiTouchSupported)
            return;

        int pointerCount = TouchUtils.getPointerCount(motionEvent);
        if (pointerCount == 2) {
            int idx = TouchUtils.getPointerId(motionEvent, 1);
            float pointerX = TouchUtils.getPointerX(motionEvent, idx);
            float pointerY = TouchUtils.getPointerY(motionEvent, idx);
            // The first two-pointer event only stores the second finger's position; later ones
            // send its movement as a mouse move.
            if (previousPointerCount == 2) {
                float deltaX = pointerX - lastTouchX;
                float deltaY = pointerY - lastTouchY;
                sendMouseMove(deltaX, deltaY);
            }
            lastTouchX = pointerX;
            lastTouchY = pointerY;
        }

        // Shared with the pad handler, so switching between the pad and the buttons also resets
        // the delta reference.
        previousPointerCount = pointerCount;
    }

    private void sendWheel(int wheel)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("command", "Wheel");
        params.put("dir", "" + wheel);
        sendCommand(params);
    }

    private void setUnpressedBackground(FrameLayout button)
    {
        final Drawable drawable = ThemeAttributes.getThemeDrawable(getActivity(),
                R.attr.touchpad_emulator_button_unpressed_drawable);
        button.setBackground(drawable);
    }

    private void setPressedBackground(FrameLayout button) {
        final Drawable drawable = ThemeAttributes.getThemeDrawable(getActivity(),
                R.attr.touchpad_emulator_button_pressed_drawable);
        button.setBackground(drawable);
    }

    private void sendCommand(HashMap<String, String> params)
    {
        // Every command gets the ip and port keys added here, replacing any keys of the same name.
        params.put("ip", serverIp);
        params.put("port", MyMoviesApp.buildNumberText);
        // A new WmcClient is built from the application context for each command, and the map is
        // passed to requestAsync.
        new WmcClient(getActivity().getApplicationContext()).requestAsync(params);
    }

    @Override
    public int getTitleResId() {
        return R.string.keyboard_mouse;
    }
}
