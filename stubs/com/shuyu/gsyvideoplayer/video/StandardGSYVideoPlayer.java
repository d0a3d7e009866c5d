// Replacement for GSYVideoPlayer (not served here): a player view with plain controls (back button and
// title on top; start button, times, progress bar and fullscreen button below). It plays through
// GSYVideoManager's shared media player and tells its callback what happens.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.render.glrender.GSYVideoGLViewBaseRender;
import com.shuyu.gsyvideoplayer.render.view.GSYVideoGLView;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import java.util.Locale;
import java.util.Map;

public class StandardGSYVideoPlayer extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
        TextureView.SurfaceTextureListener {
    public static final int FULLSCREEN_ID = 0x0f5e0001;
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    // The options, set by GSYVideoOptionBuilder.build.
    public String url = "";
    public Map<String, String> mapHeadData;
    public long seekOnStart;
    public boolean looping, lockLand, autoFullWithSize;
    public VideoAllCallBack callBack = new GSYSampleCallBack();

    protected int currentState = CURRENT_STATE_NORMAL;
    protected float mSpeed = 1f;
    protected String mTitle = "";
    /** On the player that went fullscreen: the fullscreen player, while it is open. */
    protected StandardGSYVideoPlayer fullPlayer;
    /** On a fullscreen player: the player it came from. */
    protected StandardGSYVideoPlayer fullFrom;

    protected final FrameLayout textureViewContainer;
    public final LinearLayout topContainer, bottomContainer;
    public final TextView backButton, titleTextView, startButton, currentTimeTextView, totalTimeTextView, fullscreenButton;
    public final SeekBar progressBar;

    private GSYVideoGLView.ShaderInterface effectFilter;
    private GSYVideoGLViewBaseRender customGLRenderer;
    private int glRenderMode = GSYVideoGLView.MODE_LAYOUT_SIZE;
    private View renderView;
    private Surface surface;
    private final Runnable progressTask = this::updateProgress;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        textureViewContainer = new FrameLayout(context);
        addView(textureViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        topContainer = bar(Gravity.TOP);
        backButton = label(topContainer, "返回");
        titleTextView = label(topContainer, "");
        bottomContainer = bar(Gravity.BOTTOM);
        startButton = label(bottomContainer, "播放");
        currentTimeTextView = label(bottomContainer, "00:00");
        progressBar = new SeekBar(context);
        bottomContainer.addView(progressBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        totalTimeTextView = label(bottomContainer, "00:00");
        fullscreenButton = label(bottomContainer, "全屏");
        progressBar.setOnSeekBarChangeListener(this);
        // A touch on the video area only toggles the bars in this stub; GSYVideoPlayer's player
        // also seeks and changes volume and brightness by swiping.
        textureViewContainer.setOnClickListener(v -> onClickUiToggle(null));
        startButton.setOnClickListener(v -> clickStartIcon());
        backButton.setOnClickListener(v -> {
            if (fullFrom != null) exitWindowFullscreen();
        });
        fullscreenButton.setOnClickListener(v -> {
            if (fullFrom != null) exitWindowFullscreen();
            else startWindowFullscreen(getContext(), true, true);
        });
    }

    protected LinearLayout bar(int gravity) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setBackgroundColor(0x99000000);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    protected TextView label(ViewGroup parent, String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setPadding(16, 16, 16, 16);
        parent.addView(label);
        return label;
    }

    private MediaPlayer media() {
        return GSYVideoManager.instance().getMediaPlayer();
    }

    protected boolean isInPlayingState() {
        return media() != null && (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE
                || currentState == CURRENT_STATE_AUTO_COMPLETE);
    }

    protected void setState(int state) {
        currentState = state;
        startButton.setText(state == CURRENT_STATE_PLAYING ? "暂停" : "播放");
        removeCallbacks(progressTask);
        if (state == CURRENT_STATE_PLAYING) post(progressTask);
    }

    public void startPlayLogic() {
        setState(CURRENT_STATE_PREPAREING);
        if (renderView == null) addRenderView();
        GSYVideoManager.instance().prepare(this, url, mapHeadData, looping);
    }

    private void addRenderView() {
        if (GSYVideoType.getRenderType() == GSYVideoType.GLSURFACE && customGLRenderer != null) {
            renderView = new GSYVideoGLView(getContext(), customGLRenderer, effectFilter, glRenderMode, this::setSurface);
        } else {
            TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
            renderView = textureView;
        }
        textureViewContainer.addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        if (GSYVideoManager.instance().getListener() == this) GSYVideoManager.instance().setListener(this);
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        setSurface(new Surface(texture));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    public void onPrepared() {
        media().start();
        if (seekOnStart > 0) media().seekTo((int) seekOnStart);
        seekOnStart = 0;
        setState(CURRENT_STATE_PLAYING);
        setSpeed(mSpeed);
        callBack.onPrepared(url, mTitle, this);
    }

    public void onAutoCompletion() {
        setState(CURRENT_STATE_AUTO_COMPLETE);
        callBack.onAutoComplete(url, mTitle, this);
    }

    public void onError(int what, int extra) {
        GSYVideoManager.instance().releaseMediaPlayer();
        setState(CURRENT_STATE_ERROR);
        callBack.onPlayError(url, mTitle, this);
    }

    /**
     * Empty in this stub; GSYVideoPlayer's player reacts to info such as buffering start and end
     * and rotation changes.
     */
    public void onInfo(int what, int extra) {}

    protected void clickStartIcon() {
        boolean full = fullFrom != null;
        if (currentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
            if (full) callBack.onClickStopFullscreen(url, mTitle, this);
            else callBack.onClickStop(url, mTitle, this);
        } else if (currentState == CURRENT_STATE_PAUSE) {
            if (full) callBack.onClickResumeFullscreen(url, mTitle, this);
            else callBack.onClickResume(url, mTitle, this);
            onVideoResume(false);
        } else if (currentState != CURRENT_STATE_PREPAREING) {
            callBack.onClickStartIcon(url, mTitle, this);
            startPlayLogic();
        }
    }

    public void onVideoPause() {
        if (currentState != CURRENT_STATE_PLAYING || media() == null) return;
        media().pause();
        setState(CURRENT_STATE_PAUSE);
    }

    public void onVideoResume(boolean seek) {
        // The seek argument is ignored here; in GSYVideoPlayer, seek true makes the player seek
        // back to the position saved at pause before it restarts.
        if (currentState != CURRENT_STATE_PAUSE || media() == null) return;
        media().start();
        setState(CURRENT_STATE_PLAYING);
        setSpeed(mSpeed);
    }

    public void seekTo(long position) {
        if (isInPlayingState()) media().seekTo((int) position);
    }

    public int getCurrentPosition() {
        return isInPlayingState() ? media().getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlayingState() ? media().getDuration() : 0;
    }

    public int getCurrentVideoWidth() {
        return media() == null ? 0 : media().getVideoWidth();
    }

    public int getCurrentVideoHeight() {
        return media() == null ? 0 : media().getVideoHeight();
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (currentState == CURRENT_STATE_PLAYING && GSYVideoManager.instance().getListener() == this) {
            media().setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        titleTextView.setText(title);
    }

    public void release() {
        removeCallbacks(progressTask);
        if (GSYVideoManager.instance().getListener() == this) GSYVideoManager.instance().releaseMediaPlayer();
        currentState = CURRENT_STATE_NORMAL;
    }

    public void onClickUiToggle(MotionEvent e) {
        int visibility = bottomContainer.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
        topContainer.setVisibility(visibility);
        bottomContainer.setVisibility(visibility);
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    public StandardGSYVideoPlayer getFullWindowPlayer() {
        return fullPlayer;
    }

    public StandardGSYVideoPlayer getCurrentPlayer() {
        return fullPlayer != null ? fullPlayer : this;
    }

    public void setEffectFilter(GSYVideoGLView.ShaderInterface effectFilter) {
        this.effectFilter = effectFilter;
    }

    public void setCustomGLRenderer(GSYVideoGLViewBaseRender renderer) {
        customGLRenderer = renderer;
    }

    public void setGLRenderMode(int mode) {
        glRenderMode = mode;
    }

    protected StandardGSYVideoPlayer newFullPlayer(Context context) {
        return new StandardGSYVideoPlayer(context);
    }

    /** Shows a second player over the activity, carrying on this one's media and state. */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // The actionBar and statusBar arguments are ignored here; GSYVideoPlayer's player hides
        // the action bar and status bar as they ask.
        Activity activity = (Activity) context;
        StandardGSYVideoPlayer full = newFullPlayer(context);
        full.setId(FULLSCREEN_ID);
        full.fullFrom = this;
        fullPlayer = full;
        cloneParams(this, full);
        full.addRenderView();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(full,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        GSYVideoManager.instance().setListener(full);
        boolean vertical = getCurrentVideoHeight() > getCurrentVideoWidth();
        if (lockLand || !(autoFullWithSize && vertical)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        callBack.onEnterFullscreen(url, mTitle, full);
        return full;
    }

    /** On the fullscreen player: hands the media and state back to the player it came from. */
    public void exitWindowFullscreen() {
        StandardGSYVideoPlayer from = fullFrom;
        ((ViewGroup) getParent()).removeView(this);
        removeCallbacks(progressTask);
        from.fullPlayer = null;
        cloneParams(this, from);
        GSYVideoManager.instance().setListener(from);
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        from.callBack.onQuitFullscreen(url, mTitle, from);
    }

    protected static void cloneParams(StandardGSYVideoPlayer from, StandardGSYVideoPlayer to) {
        to.url = from.url;
        to.mapHeadData = from.mapHeadData;
        to.looping = from.looping;
        to.lockLand = from.lockLand;
        to.autoFullWithSize = from.autoFullWithSize;
        to.callBack = from.callBack;
        to.mSpeed = from.mSpeed;
        to.setTitle(from.mTitle);
        to.setState(from.currentState);
    }

    private void updateProgress() {
        int duration = getDuration(), position = getCurrentPosition();
        if (duration > 0 && !progressBar.isPressed()) progressBar.setProgress((int) (100L * position / duration));
        currentTimeTextView.setText(time(position));
        totalTimeTextView.setText(time(duration));
        postDelayed(progressTask, 300);
    }

    private static String time(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) currentTimeTextView.setText(time((int) ((long) progress * getDuration() / 100)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTo((long) seekBar.getProgress() * getDuration() / 100);
    }
}
