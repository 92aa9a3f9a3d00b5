/*
 * Plays the video URL passed in the launching intent full screen in landscape, with a seek bar,
 * elapsed and total times and a play/pause button. The playbackState field is the shared state:
 * the play button, the seek bar and the MediaPlayer listeners read and change it, and
 * updatePlayButton shows it as an icon. Two timers drive the screen. A position timer refreshes
 * the progress every second while playing. A hide timer hides the controls and action bar five
 * seconds after the last interaction. Both timer tasks post their work to the handler so views are
 * only touched on the main thread.
 */
package dk.alvelor.mymovies2forandroidlib.chromecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dk.alvelor.mymoviesforandroidfree.R;

import java.util.Timer;
import java.util.TimerTask;

public class LocalPlayerActivity extends AppCompatActivity {
    VideoView videoView;
    TextView startText;
    TextView endText;
    SeekBar seekBar;
    private ImageView playButton;
    private ProgressBar progressBar;
    private View controls;
    private ImageView coverArt;
    /**
     * Fixed-rate ticker that refreshes progress; it is replaced by startPositionTimer and
     * cancelled on pause, completion, drag start and destroy.
     */
    private Timer positionTimer;
    /**
     * One-shot five-second countdown to hide the controls; each reschedule cancels the previous
     * one, so only the latest countdown fires.
     */
    private Timer hideTimer;
    /**
     * Read by the position task, the seek bar and the play button; changed by togglePlayPause, the
     * error listener and the completion listener.
     */
    PlaybackState playbackState;
    boolean ready;
    private String coverUrl;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper, where the
     * timer tasks send their view updates.
     */
    final Handler handler = new Handler();
    /**
     * Number of completed playbacks; while it is zero, resumePlayback shows the cover.
     */
    int playCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before setContentView so the layout is inflated with it; any
        // stored value other than Black or White keeps the manifest theme.
        String theme = sharedPrefs.getString("ApplicationTheme", "Black");
        if (theme.equals("Black")) {
            setTheme(R.style.ThemeBlack);
        } else if (theme.equals("White")) {
            setTheme(R.style.ThemeWhite);
        }

        setContentView(R.layout.chromecast_player_activity);
        setupToolbar();
        // Views must be looked up before configureWindow and setListeners, which use them.
        findViews();
        configureWindow();
        setListeners();

        Bundle extras = getIntent().getExtras();
        // A video is only loaded when extras exist; the "video" extra is parsed as a URI and the
        // presence of "cover" decides whether the cover view shows.
        if (extras != null) {
            coverUrl = extras.getString("cover");
            String videoUrl = extras.getString("video");
            videoView.setVideoURI(Uri.parse(videoUrl));
            // The state is set to PLAYING before resumePlayback so that it schedules the hide
            // countdown and, with playCount still 0, shows the cover; the position timer only
            // starts later, once the media is prepared.
            playbackState = PlaybackState.PLAYING;
            resumePlayback();
            updatePlayButton(playbackState);
            videoView.start();
            scheduleHideControls();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping both timers means no ticks or hides fire while the activity is in the
        // background.
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        // since we are playing locally, we need to stop the playback of
        // video (if user is not watching, pause it!)
        videoView.pause();
        // Marking the state PAUSED makes the next play press resume through the PAUSED branch of
        // togglePlayPause.
        playbackState = PlaybackState.PAUSED;
        updatePlayButton(PlaybackState.PAUSED);
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers so neither one schedules further tasks after the activity is gone.
        cancelHideTimer();
        cancelPositionTimer();
        super.onDestroy();
    }

    private void configureWindow() {
        // Forces landscape, full screen and, on API 14 and later, dimmed system bars.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 14) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        Point displaySize = DisplayUtils.getDisplaySize(this);
        // The height is the display height plus the toolbar height, centred in the parent; for
        // example, a 1080 px display and a 168 px toolbar give 1248 px.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(displaySize.x, displaySize.y + (int) getResources().getDimension(R.dimen.toolbar_height));
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layout);
        videoView.invalidate();
    }

    /*
     * While playing, schedules hiding of the controls and shows the cover before the first playback
     */
    private void resumePlayback() {
        // Both callers set PLAYING just before calling, so the else branch only matters if it is
        // called in another state.
        if (playbackState == PlaybackState.PLAYING) {
            scheduleHideControls();
            if (playCount == 0) {
                showCover(coverUrl);
            }
        } else {
            cancelHideTimer();
        }
    }

    /**
     * Used when a drag ends while playing; it restarts the hide countdown and the position timer
     * that onStartTrackingTouch cancelled.
     */
    private void seekAndPlay(int currentMs) {
        scheduleHideControls();
        videoView.seekTo(currentMs);
        videoView.start();
        startPositionTimer();
    }

    final void togglePlayPause() {
        // The countdown is cancelled first so the controls stay up while paused or idle; only the
        // PAUSED branch schedules it again.
        cancelHideTimer();
        switch (playbackState) {
            case PAUSED:
                // Resuming reschedules the hide countdown, once here and again in resumePlayback,
                // and shows the cover if nothing has finished playing yet.
                videoView.start();
                playbackState = PlaybackState.PLAYING;
                scheduleHideControls();
                startPositionTimer();
                resumePlayback();
                break;
            case PLAYING:
                // The position timer keeps running here, but its task only updates while PLAYING,
                // so the progress freezes.
                playbackState = PlaybackState.PAUSED;
                videoView.pause();
                break;
            case IDLE:
                // IDLE follows completion or an error: playback restarts from the start, and no
                // cover is shown because resumePlayback is not called.
                videoView.seekTo(0);
                videoView.start();
                playbackState = PlaybackState.PLAYING;
                startPositionTimer();
                break;
            // BUFFERING lands here, so the only effect is the cancelled countdown and a repeated
            // button update.
            default:
                break;
        }
        updatePlayButton(playbackState);
    }

    private void showCover(String coverUrl) {
        // Showing the cover hides the controls; a touch passes null, which removes the cover.
        if (coverUrl != null) {
            coverArt.setVisibility(View.VISIBLE);
            setControlsVisible(false);
        } else {
            coverArt.setVisibility(View.GONE);
        }
    }

    final void cancelPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
        }
    }

    final void startPositionTimer() {
        // A cancelled Timer cannot schedule again, so a new one is created; the first tick comes
        // after 100 ms and then every 1000 ms.
        cancelPositionTimer();
        positionTimer = new Timer();
        positionTimer.scheduleAtFixedRate(new PositionUpdateTask(this), 100, 1000);
    }

    final void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
    }

    final void scheduleHideControls() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        // A new Timer each time for the same reason as the position timer; it fires once after
        // 5000 ms.
        hideTimer = new Timer();
        hideTimer.schedule(new HideControlsTask(this), 5000L);
    }

    private void setControlsVisible(boolean visible) {
        if (visible) {
            controls.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the controls' layout space, so hiding them does not reflow the
            // screen.
            controls.setVisibility(View.INVISIBLE);
        }
    }

    final void setActionBarVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            if (visible) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    private void setListeners() {
        videoView.setOnErrorListener(new ErrorListener(this));
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        videoView.setOnTouchListener(new TouchListener(this));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        playButton.setOnClickListener(new PlayButtonListener(this));
    }

    /**
     * Both values are milliseconds, so the seek bar's progress is a time position, and both labels
     * are formatted from it.
     */
    final void updateProgress(int position, int duration) {
        seekBar.setProgress(position);
        seekBar.setMax(duration);
        startText.setText(com.google.sample.castcompanionlibrary.utils.Utils.formatMillis(position));
        endText.setText(com.google.sample.castcompanionlibrary.utils.Utils.formatMillis(duration));
    }

    private void updatePlayButton(PlaybackState state) {
        // BUFFERING leaves the button as it is.
        switch (state) {
            case PLAYING:
                progressBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
                break;
            case PAUSED:
            case IDLE:
                progressBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
                break;
            default:
                break;
        }
    }

    private void findViews() {
        videoView = (VideoView) findViewById(R.id.videoView1);
        startText = (TextView) findViewById(R.id.startText);
        endText = (TextView) findViewById(R.id.endText);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        playButton = (ImageView) findViewById(R.id.imageView2);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        controls = findViewById(R.id.controllers);
        coverArt = (ImageView) findViewById(R.id.coverArtView);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTitle);
        setSupportActionBar(toolbar);
        // The action bar starts hidden; a touch on the video shows it.
        setActionBarVisible(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // With no title or home parts and a transparent background, the bar sits over the
            // video.
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.chromecast_ab_transparent_democastoverlay));
        }
    }

    enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    static final class DisplayUtils {
        /**
         * Fills a Point with the default display's size in pixels.
         */
        static Point getDisplaySize(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            return size;
        }
    }

    /** Moves the seek bar and times along with the playing video. */
    static final class PositionUpdateTask extends TimerTask {
        private final LocalPlayerActivity activity;

        PositionUpdateTask(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The Timer runs on its own thread, so the work is posted to the handler; the state
            // check there lets a pause stop updates without cancelling the timer.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity.playbackState == PlaybackState.PLAYING) {
                        activity.updateProgress(activity.videoView.getCurrentPosition(), activity.videoView.getDuration());
                    }
                }
            });
        }
    }

    /** Hides the controls and the action bar when the countdown ends. */
    static final class HideControlsTask extends TimerTask {
        private final LocalPlayerActivity activity;

        HideControlsTask(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Posted to the main thread because the views must not be touched from the Timer
            // thread.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.setControlsVisible(false);
                    activity.setActionBarVisible(false);
                }
            });
        }
    }

    /** A playback error stops the video and leaves the player idle. */
    static final class ErrorListener implements MediaPlayer.OnErrorListener {
        private final LocalPlayerActivity activity;

        ErrorListener(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener; IDLE makes the next play press seek to 0 and start.
            activity.videoView.stopPlayback();
            activity.playbackState = PlaybackState.IDLE;
            activity.updatePlayButton(activity.playbackState);
            return true;
        }
    }

    /** Once prepared, the length is shown and the position updates start. */
    static final class PreparedListener implements MediaPlayer.OnPreparedListener {
        private final LocalPlayerActivity activity;

        PreparedListener(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // The duration is only known once the media is prepared, and progress updates start
            // from here instead of from onCreate.
            activity.ready = true;
            activity.updateProgress(0, mp.getDuration());
            activity.startPositionTimer();
        }
    }

    /** At the end the player goes idle, so play restarts from the beginning. */
    static final class CompletionListener implements MediaPlayer.OnCompletionListener {
        private final LocalPlayerActivity activity;

        CompletionListener(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The position timer stops at the end; raising playCount keeps the cover from showing
            // on later resumes.
            activity.cancelPositionTimer();
            activity.playbackState = PlaybackState.IDLE;
            activity.playCount++;
            activity.updatePlayButton(activity.playbackState);
        }
    }

    /** A touch on the video shows the controls again and restarts the hide countdown. */
    static final class TouchListener implements View.OnTouchListener {
        private final LocalPlayerActivity activity;

        TouchListener(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch event unconsumed for other handlers.
            activity.showCover(null);
            activity.setControlsVisible(true);
            activity.setActionBarVisible(true);
            activity.scheduleHideControls();
            return false;
        }
    }

    /** Dragging pauses the video; letting go seeks there and plays on if it was playing. */
    static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final LocalPlayerActivity activity;

        SeekBarListener(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every progress change, whether from a drag or from updateProgress, so the
            // elapsed label follows the thumb.
            activity.startText.setText(com.google.sample.castcompanionlibrary.utils.Utils.formatMillis(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping the timer keeps ticks from moving the thumb mid-drag; cancelling the
            // countdown keeps the controls visible.
            activity.cancelPositionTimer();
            activity.videoView.pause();
            activity.cancelHideTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Playing seeks and plays on; PAUSED or BUFFERING only seek and restart the countdown;
            // IDLE does nothing, so the next play still starts from 0.
            if (activity.playbackState == PlaybackState.PLAYING) {
                activity.seekAndPlay(seekBar.getProgress());
            } else if (activity.playbackState != PlaybackState.IDLE) {
                activity.videoView.seekTo(seekBar.getProgress());
                activity.scheduleHideControls();
            }
        }
    }

    static final class PlayButtonListener implements View.OnClickListener {
        private final LocalPlayerActivity activity;

        PlayButtonListener(LocalPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.togglePlayPause();
        }
    }
}
