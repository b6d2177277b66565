package com.renvafen.fodiye;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for its own control buttons and the adapter's selection and
 * item-menu callbacks, and refreshPlaylistView passes the activity itself as three of the
 * PlaylistAdapter constructor arguments. Most state lives in plain instance fields shared by the
 * UI thread, the service connection callbacks, the broadcast receivers and the background
 * CacheSyncTask.
 */
public class Audio425800 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnCreateItemMenuListener
{
    private static boolean ready = true;
    /**
     * Static, so it is shared by every instance: hasAds fills it on its first call, and every
     * later call in any instance reuses the stored answer for the life of the process.
     */
    private static AndromoActivity.AdAvailability adState = new AndromoActivity.AdAvailability();

    /**
     * True while the track info dialog (id 2) is meant to be on screen. showTrackInfo sets it, the
     * dialog's OK and cancel handlers clear it, it is saved across recreation, and onPrepareDialog
     * checks it before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is in progress, from the context menu choice until the lookup
     * succeeds, fails or is cancelled. It is saved as a Parcelable, so a recreated activity runs
     * the lookup again when the restored progress dialog (id 3) is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, kept so that the progress dialog's cancel handler and onDestroy can cancel
     * it; every completion path and clearTrackInfo set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view inflated once, when dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * These six strings are what dialog 2 shows. fillTrackInfo or clearTrackInfo sets them,
     * onSaveInstanceState saves them and onCreate restores them. A null or empty value hides that
     * section of the dialog, except the title, which falls back to a placeholder text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured on save and applied
     * after layout in onPrepareDialog, and it is set to 0 whenever new info is shown, so a fresh
     * dialog opens at its top.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose status lookup failed, so a second info request for that
     * uri skips the network and shows empty stream details. The lookup's error callback writes it
     * and the UI thread reads it through hasNewHtml; it is also saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Playlist shown in the list, which may be null until a load or expansion broadcast arrives.
     * After a service connection it can be the very object the service holds, and then changes to
     * its current index or modes are seen by the service as well.
     */
    private Playlist playlist;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once by whichever code first has both a playlist and a service: onServiceConnected
     * or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first track to be played once both playlist and service are available; cleared
     * whenever it is acted upon and in onCreate.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View lookups cached on first use. onStop clears trackTitleView and seekBar, and playTrack
     * clears trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView, totalTimeView, currentTimeView;
    /**
     * Last text put into the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a real track title is showing.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Set when showRefreshAction is called before the options menu exists; onCreateOptionsMenu
     * then shows the refresh progress and clears it.
     */
    private boolean progressWhenReady;
    /**
     * Refresh item of the current options menu, or null when the menu has no refresh entry or has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the options menu keeps its refresh entry; it is true for playlists that the
     * playlist manager expands.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the playlist is built by the playlist manager
     * rather than directly from resources. It gates saving in onStop, reloading in onRestart and,
     * through needRefreshAction, the refresh entry.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility that the next blink step gives the current time label; it is flipped on each run
     * of blinkTimerHandler.
     */
    private boolean blinkVisible = false;
    /**
     * Background color last applied to the control bar by onControlsColorChanged.
     */
    private int controlsColor;
    /**
     * Foreground color for play, pause, prev, next, the title and the time texts, also used for
     * active shuffle and repeat indicators. applyTheme replaces this initial value unless it gets
     * -1 and finds no toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Color for inactive shuffle and repeat indicators; applyTheme derives it from primaryColor
     * through the toolbar theme, or copies primaryColor when there is none.
     */
    private int secondaryColor = -536870913;
    /**
     * Flags deciding which entries onCreateItemMenu adds and which groups onContextItemSelected
     * acts on; shareActionEnabled decides instead whether the share action stays in the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It picks the
     * activity title for share text and stays -1 when no entry matches.
     */
    int activityClassIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position of a set-as-sound
     * request that is waiting on a permission dialog, the settings screen or a permission result;
     * -1 means none. Both fields are always set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Posts track info results to the UI thread
    private final Handler handler = new Handler();

    // Media player controller
    private AudioService audioService;
    /**
     * serviceBound is true between a player connection and onServiceDisconnected or onStop.
     * bindRequested records that bindService was called and not yet undone, so onStart does not
     * bind twice and onStop still unbinds a bind whose connection has not arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Connection to AudioService. Its callbacks fill audioService and reconcile the local playlist
     * with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service object from the binder, refreshes the controls and then reconciles the
        // playlists: a matching non-empty service playlist replaces the local one so both share
        // one object, an empty or missing one is replaced by the local playlist, and a different
        // non-empty one is left alone. A pending auto-play request is handled here only when both
        // a local playlist and the service are present; otherwise refreshPlaylistView handles it
        // later.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist swap below, so isPlayingQueue inside it still compares the
            // local playlist held before the swap with the service's.
            updateUi();

            // Start blinking the current time if this playlist is paused in the service
            if (audioService != null && isPlayingQueue() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // isSameAs decides whether both refer to the same playlist. When it does, the
                    // local copy is dropped, so the current index, shuffle order and player state
                    // follow the service's copy.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // The playlist is the same: use the service's copy
                        playlist = audioServicePlaylist;
                        // The retry count is reset and auto-advance turned off on each hand-over,
                        // as playTrack and the pause and stop menu actions also do.
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is switched too; otherwise the list would keep drawing
                            // the discarded local copy.
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Replace the service playlist with the UI playlist, downward
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);
                }

                // An explicit index takes priority over the generic pending flag, and both are
                // cleared so a later reconnection in the same activity instance does not start
                // playback again. Example: AutoPlayTrack 3 starts track 3 once, and the next
                // connection sees -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences rather than the service, so they show
            // the user's last choice even when the service playlist carries other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops: audioService keeps its old reference and bindRequested stays
        // true, so onStart does not bind again while onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Cache service bind state
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private AudioCacheCallbacks pendingCallback;

    /**
     * Connection to AudioCacheService. On connection it selects the shared cache file, merges this
     * activity's own cache file into it and starts a cache state sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // cacheBound is set before syncCacheStates at the end because that method does nothing
        // while the flag is false. The file steps come before the sync so the sync reads entries
        // from the shared cache file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the previous one first
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                // With a loaded cache map and a different current file, the previous file is saved
                // and closed before switching, so its entries are written out first; with no
                // previous name there is nothing to save. Example: a current file named Other.dat
                // gets saveCache and closeCache, then audio_cache.dat becomes current.
                if (audioCacheService.cacheMap != null)
                {
                    if (!cacheFilename.equals(audioCacheService.currentFilename))
                    {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                        {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        }
                        else
                        {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one, unless already done
            final String activityCacheFilename = "Audio425800_cache.dat";
            // Skipped when isNotFound reports the activity's cache file as missing, or when that
            // file is already the service's current file. Otherwise AudioCacheLoader is started
            // from the cache service's context and told to merge the file and then delete it.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFilename))
            {
                Intent audioLoaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                audioLoaderIntent.putExtra("com.renvafen.fodiye.extra.FILENAME", activityCacheFilename);
                audioLoaderIntent.putExtra("com.renvafen.fodiye.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(audioLoaderIntent);
            }

            syncCacheStates();
        }

        // Clears the bound flag and any pending callback; audioCacheService keeps its reference
        // until onStop clears it.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Misc
    private Toast toast = null;
    /**
     * Most recent sync task started by syncCacheStates; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Row taps from the adapter arrive here. Negative positions, such as RecyclerView's -1 for no
     * position, are ignored, and any other position goes straight to playTrack.
     */
    @Override
    public void onItemSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * Entries are class names without the package prefix; onCreate prefixes each with the package
     * name before comparing it with this class.
     */
    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio425800_activity_title);
    }

    /**
     * The first operand always evaluates to false, so availability rests on AdNetworks.find
     * returning a network. The answer is computed once and kept in the static adState for later
     * calls.
     */
    @Override
    protected boolean hasAds()
    {
        AndromoActivity.AdAvailability state = Audio425800.adState;
        if (!state.checked)
        {
            state.available = !"none".equals("none") || AdNetworks.find(this) != null;
            state.checked = true;
        }
        return state.available;
    }

    @Override
    protected void loadContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lets the base class update first, then loads ads into this layout's contentAdLayout, as
     * onCreate does.
     */
    @Override
    public void updateAds()
    {
        super.updateAds();
        AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches by view id. Play, pause and stop are sent to AudioService as start intents and do
     * nothing until the service is bound. Prev and next steer the service only when it is playing
     * this playlist; otherwise they just move the local playlist's current index and redraw the
     * list, without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        Intent intent;
        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets the local playlist first so that the track index in the intent
                // refers to it; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renvafen.fodiye.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renvafen.fodiye.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingQueue())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingQueue())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles: sequential becomes shuffle, and shuffle or any other mode becomes
            // sequential, each with a short toast.
            final Playlist.PlaylistMode currentShuffle = getShuffleMode();
            if (currentShuffle == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            final Playlist.RepeatMode currentRepeat = getRepeatMode();
            switch (currentRepeat)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A primaryColor of -1 keeps the control bar's current background. The secondary color is
     * passed to applyTheme as the foreground of buttons and texts, where -1 again means the
     * toolbar theme's text color.
     */
    @Override
    protected void onControlsColorChanged(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            // Set the controls background color to the overlay color
            controlsColor = primaryColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(secondaryColor);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1, then derives secondaryColor from it and paints the controls. Play, pause,
     * prev, next, the title and both time texts get the primary color; the shuffle and repeat
     * indicators get the secondary color, which updateShuffleIndicator and updateRepeatIndicator
     * later change by mode. With -1 and no toolbar theme, primaryColor keeps its previous value.
     */
    private void applyTheme(int color)
    {
        // -1 means: take the text color from the toolbar theme
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // Without a toolbar theme the secondary color simply equals the primary one.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Set the color of the buttons and texts
        ImageView imageView = findViewById(R.id.play);
        // Every lookup is null-checked because the controls come from a layout inflated through a
        // stub and any of them may be absent.
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Order matters here: the broadcast manager is fetched before onStart needs it, the control
     * layout is inflated before its buttons are looked up, the RecyclerView is set up before any
     * playlist reaches refreshPlaylistView, and applyTheme runs last once all colored views exist.
     * The playlist comes from one of three paths: a saved file through the playlist manager,
     * direct construction from resource arrays, or, when the manager is already running, a later
     * broadcast.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();

            actionBar.setTitle(R.string.Audio425800_activity_title);
        }

        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            // The control buttons live in the inflated layout, so it is inflated before the
            // lookups below. With an inflated id of View.NO_ID, the inflated view keeps the id
            // from its own layout.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View view = controlStub.inflate();
            if (view == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled only if still null, each view found gets this activity as
        // click listener, and missing views are skipped.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check, so audio_main must contain the recycler view. Fixed size
        // tells RecyclerView that adapter changes never change its own size, which lets it skip
        // relayout of itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's index in activity_000_classes by full class name, e.g. entry
        // "Audio425800" matches "com.renvafen.fodiye.Audio425800". Stays -1 without a match.
        if (activityClassIndex == -1)
        {
            final String[] activityClasses = getActivityClasses();
            final String className = getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            for (int i = 0, size = activityClasses.length; i < size; ++i)
            {
                if (className.equals(packagePrefix + activityClasses[i]))
                {
                    activityClassIndex = i;
                    break;
                }
            }
        }

        // Set when a restored lookup is pending; it also keeps the playlist load below from using
        // the one-day age limit.
        boolean isTrackInfoPending = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A restored status text is
        // pushed into the title view straight away.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                isTrackInfoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, meaning no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // While the playlist manager service is running, its result will arrive as a broadcast, so
        // no load or build starts here and playlist stays null until PlaylistManagerReceiver sets
        // it.
        if (!Audio425800_PlaylistManager.isRunning(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            // With a lookup pending or the info dialog open, 0 is passed as the maximum age
            // instead of one day. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Load the saved playlist, accepting a copy up to one day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !isTrackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio425800/playlist_855545_367906_425800";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio425800_track_files),
                        resources.getStringArray(R.array.Audio425800_track_titles),
                        resources.getStringArray(R.array.Audio425800_track_descriptions),
                        resources.getStringArray(R.array.Audio425800_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // audioService is still null here because binding starts only in onStart, so
                // refreshPlaylistView attaches the adapter and restores the list position, and
                // auto-play waits for onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start asks Playlist again; a recreated activity keeps the flags it restored
            // from the saved state.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet in onCreate, so showRefreshAction only sets
            // progressWhenReady, and onCreateOptionsMenu shows the progress.
            if (Audio425800_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Allow music volume to be changed with the hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads (if any)
        AdManager.loadAds(this, findViewById(R.id.contentAdLayout));

        // Save the initial display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Without a display the rotation stays -1.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take the toolbar theme's text color.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs, once per activity instance until removeDialog drops them: 2
     * shows track info in trackInfoView and 3 is the indeterminate progress shown during a lookup.
     * onPrepareDialog fills or starts them each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        AlertDialog.Builder alertBuilder = null;

        switch (dialogId)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(alertBuilder.getContext().getText(R.string.track_info_dialog_title));
                alertBuilder.setView(trackInfoView);
                // Both OK and cancelling clear showingTrackInfo, so a later recreation does not
                // open the dialog again.
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = alertBuilder.create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override
                                                       public void onCancel(DialogInterface dialog)
                                                       {
                                                           // Cancelling the progress dialog stops the lookup,
                                                           // forgets its item and removes the dialog, so the
                                                           // next request builds a fresh one. With no task
                                                           // running the cancel simply dismisses it.
                                                           if (trackInfoTask != null)
                                                           {
                                                               trackInfoTask.cancel(true);
                                                               trackInfoTask = null;
                                                               pendingTrackInfoItem = null;
                                                               removeDialog(3);
                                                           }
                                                       }
                                                   });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, promotes share to an always-visible action with its icon or removes
     * it, and keeps the refresh item only when needRefreshAction is set. refreshMenuItem is stored
     * so showRefreshAction can expand it later, and a progress request made before the menu
     * existed is honored here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The remaining setup and the return value come from the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Builds a row's context menu: info when the playlist has an item there, then ringtone,
     * notification, alarm and share as the enabled flags allow. An invalid position or missing
     * playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // The group id carries the action and the item id carries the track position, and
            // onContextItemSelected reads both back. Example: choosing Share on the fifth row
            // arrives as group 4 with item id 4.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with phone capability.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id selects the action and the item id is the track position. Groups 1 to 3 go
     * through the write-settings and storage permission chain before setAsSound, 6 starts a track
     * info lookup, 4 shares, 11 to 13 and 19 drive the download cache, 14 and 15 play, and 16 to
     * 18 act on the service's current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int menuPosition = item.getItemId();
        if (menuPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
            {
                // Ringtone
                if (ringtoneMenuEnabled)
                {
                    // WRITE_SETTINGS comes first. If it is granted, the storage permission check
                    // follows; otherwise the user is sent to the system settings screen, and
                    // onActivityResult resumes the chain with the stored type and position.
                    if (canWriteSettings())
                    {
                        checkStoragePermission(1, menuPosition);
                    }
                    else
                    {
                        requestWriteSettings(1, menuPosition);
                    }
                    return true;
                }
                break;
            }

            case 2:
            {
                // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, menuPosition);
                    }
                    else
                    {
                        requestWriteSettings(2, menuPosition);
                    }
                    return true;
                }
                break;
            }

            case 3:
            {
                // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, menuPosition);
                    }
                    else
                    {
                        requestWriteSettings(3, menuPosition);
                    }
                    return true;
                }
                break;
            }

            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        // Only the item is recorded here; onPrepareDialog for dialog 3 starts the
                        // actual lookup.
                        showDialog(3);
                    }
                }
                return true;
            }

            case 4:
            {
                // Share
                Intent shareIntent = null;

                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null)
                        {
                            // describeItem wraps the track text in the listening_to string; the
                            // activity title is used only when that result is empty.
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, ActivityNames.getTitle(this, activityClassIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Download-and-play is offered only for cacheable, non-live items; other items fall
            // through to the handled return at the end of the method.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A new request code per call keeps each download's play intent separate:
                        // PendingIntent matching ignores extras, so reusing one code with flag 0
                        // would return an earlier intent carrying an earlier track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.renvafen.fodiye.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renvafen.fodiye.extra.TRACK_INDEX", menuPosition);
                        playIntent.putExtra("com.renvafen.fodiye.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.renvafen.fodiye.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renvafen.fodiye.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio425800_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            playIntent.putExtra("com.renvafen.fodiye.extra.TITLE", audioTitle);
                        }
                        // A pending load request for this playlist's JSON file travels inside the
                        // play intent, next to the track index, playlist id and title.
                        Intent loadIntent = Audio425800_PlaylistManager.createLoadIntent(this, "Audio425800_playlist.json");
                        playIntent.putExtra("com.renvafen.fodiye.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // The audio cache service is bound already -- queue this item
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                // The audio cache service isn't bound yet -- start it and queue it
                                Intent cacheIntent = new Intent("com.renvafen.fodiye.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renvafen.fodiye.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.renvafen.fodiye.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renvafen.fodiye.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            return true;
                        }

                        // The intent wasn't created
                        Toast.makeText(Audio425800.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Download only: a bound cache service is called directly, otherwise the cache service
            // is started with AUTOPLAY false. Live streams and non-cacheable items fall through.
            case 12:
            {
                // Download without playing
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadUrl(audioItem.uri);
                                return true;
                            }
                            else
                            {
                                // The audio cache service isn't bound yet -- start it and queue it
                                Intent cacheIntent = new Intent("com.renvafen.fodiye.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renvafen.fodiye.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.renvafen.fodiye.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        String fromUri = audioItem.uri;
                        if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0)
                        {
                            CacheItem.CacheStatus cacheState = audioCacheService.cacheMap.getState(fromUri);
                            // Only queued or running downloads can be cancelled. The cancel intent
                            // goes to FileDownloader with the time of the request and the name of
                            // the current cache file.
                            if (cacheState == CacheItem.CacheStatus.QUEUED || cacheState == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.renvafen.fodiye.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.renvafen.fodiye.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.renvafen.fodiye.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15:
            {
                playTrack(menuPosition);
                return true;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; otherwise they fall through to the final return without effect.
            case 16:
            {
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }

            case 17:
            {
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }

            // For the service's current track, playback seeks to 0 and the saved cache position is
            // reset too. For any other row only the saved cache position is reset, which needs the
            // cache service. The list is then redrawn so the rows reflect the change.
            case 18:
            {
                // Reset the playback position
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getItemUri(menuPosition), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getItemUri(menuPosition), 0);
                        positionReset = true;
                    }

                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the track's cached file, directly through a bound cache service or by
            // starting it with a DELETE action.
            case 19:
            {
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            // The audio cache service isn't bound yet -- start it and queue it
                            Intent cacheIntent = new Intent("com.renvafen.fodiye.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renvafen.fodiye.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognized group ends here as handled, even when its conditions blocked the
        // action, so only unknown groups and item id -1 reach the base class.
        return true;
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (audioService != null)
        {
            audioService = null;
        }

        super.onDestroy();
    }

    /**
     * Items that set handled return true; all others go to the base class. The shuffle items
     * change the mode but leave handled false, so they are passed on as well, and the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can restore it afterwards.
                savePosition();

                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String message = "";

                // While a track is loaded, the message is the now-playing text inside
                // listening_to, skipped when it equals the no_track text, followed by a space and
                // the uri for URL items. Example: now-playing text T for a URL item gives
                // listening_to(T), a space and the uri.
                if (audioService != null && audioService.isLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no loaded service track, the playlist's current item is described
                    // instead.
                    final AudioItem audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }
                // Falls back to the activity's title when neither source gave any text.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ActivityNames.getTitle(this, activityClassIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the list position, current track and player state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog and again when managed dialogs are restored after recreation. For 2
     * it copies the trackInfo fields into the views; for 3 it starts the lookup for
     * pendingTrackInfoItem, which therefore resumes after a rotation because that item is saved.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2:
            {
                // After a restore with no dialog intended, or before the view exists, nothing is
                // filled.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }
                TextView textView;
                String titleText;

                // Set the title
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText = trackInfoTitle;
                    }
                    else
                    {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                // Set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when its
                // value is null or empty, so no empty labels remain; the album, year, shoutcast
                // and description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the ScrollView has no content height to scroll within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3:
            {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Without an item there is nothing to look up. The removal is posted rather than
                // done now, because the dialog is being prepared for showing at this moment.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                                         {
                                             @Override
                                             public void run()
                                             {
                                                 removeDialog(3);
                                             }
                                         }
                        );
                    }
                    return;
                }
                // Live streams query their status page through ShoutcastInfoTask, unless that
                // uri's page failed last time; then the dialog opens at once with empty stream
                // details.
                if (audioItem.type.isLiveStream())
                {
                    if (hasNewHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo)
                            {
                                showTrackInfo(audioItem, shoutcastInfo);
                                pendingTrackInfoItem = null;
                            }

                            @Override
                            public void onError(String error)
                            {
                                // Don't query this stream's status page again
                                lastBadHtml = audioItem.uri;
                                trackInfoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            pendingTrackInfoItem = null;
                                        }
                                    });
                                }
                            }
                        };

                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // handler can stop it.
                        ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(listener, new TrackDetailsCallback(this, audioItem));
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files and remote tracks read their details through an asset task or a remote
                    // task. Both share this listener, whose error path removes the progress dialog
                    // on the handler's thread.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo shoutcastInfo)
                        {
                            showTrackInfo(audioItem, shoutcastInfo);
                            pendingTrackInfoItem = null;
                        }

                        @Override
                        public void onError(String error)
                        {
                            trackInfoTask = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        pendingTrackInfoItem = null;
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener,
                                new TrackInfoLoadedCallback(this, audioItem), new TrackInfoErrorRunnable(this));
                        trackInfoTask = assetTask;
                        try
                        {
                            String audioFilename = audioItem.uri;
                            // Assets in a folder are opened by their path inside it, e.g. folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3".
                            // A lookup brought back by a rotation can run before the playlist is
                            // back; the uri is then opened alone.
                            final String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                audioFilename = audioFolder + "/" + audioFilename;
                            }
                            // openFd throws an IOException for assets stored compressed in the
                            // package as well as for missing ones; that path still hands the item
                            // to ShowTrackInfoRunnable on the handler.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFilename) });
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask downloadTask = new RemoteTrackInfoTask(listener,
                                new TrackInfoLoadedCallback(this, audioItem), new TrackInfoErrorRunnable(this));
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[] { audioItem.uri });
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }

    }

    /**
     * Checks the submenu entry matching each stored mode every time the menu is about to show,
     * since the buttons in the control bar can change the modes in between. Any repeat mode other
     * than ONE_TRACK and ALL_TRACKS is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        // Restore the check setting on the playlist mode menu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Restore the check setting on the repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types stored in checkStoragePermission; the track
     * position comes from pendingRequestPosition. Both pending values are cleared afterwards
     * whatever the result or request code, so a denied request has to start again from the context
     * menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults, which happens when the request is interrupted, is treated as not
        // granted.
        switch (requestCode)
        {
            case 1:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed by the manager's
     * status: EXPANDED runs the expansion again, SAVED reloads the file with a one-day age limit,
     * and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus expandStatus = Audio425800_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED)
            {
                // Start the expansion and see what happens when it's done
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Called during teardown for a configuration change, after onPause, so the flag stays set for
     * the rest of this instance's life.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate exactly, including LastBad7Html. The lookup item
     * is saved only while a lookup runs, and the scroll offset only while the info dialog shows;
     * otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the current state
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start cycle and the cache service on every start,
     * registers the three receivers if absent, and refreshes the controls. audioService is not
     * cleared in onStop, so this updateUi can still use the reference from the previous connection
     * until the new one arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service when needed, and the connection callback
            // arrives later on the main thread rather than during this call.
            Intent startIntent = new Intent("com.renvafen.fodiye.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renvafen.fodiye.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each start binds once and each stop unbinds, connected or not.
        bindService(new Intent("com.renvafen.fodiye.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when absent; onStop unregisters them and sets them to
        // null, so each start registers each one once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renvafen.fodiye.broadcast.STATE_CHANGED");
            filter.addAction("com.renvafen.fodiye.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvafen.fodiye.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvafen.fodiye.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvafen.fodiye.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renvafen.fodiye.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvafen.fodiye.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers, drops cached views and ends the refresh progress. The cache
     * service is unbound unconditionally because onStart binds it on every start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving it.
        if (playlistExpandable && !Audio425800_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, which stops rescheduling once it
        // finds seekBar null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Copies the service's position into the seek bar and the current time every 1000 ms while the
     * service plays, rescheduling itself through the seek bar. It stops once playback stops, the
     * service reference is gone or seekBar is null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            int curTime = audioService.getCurrentPosition();
            if (curTime != -1)
            {
                seekBar.setProgress(curTime);
                setCurrentTime(TrackTime.format(curTime));
            }
            else
            {
                seekBar.setProgress(curTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text: the title with any of artist, album and year in parentheses,
     * separated by commas, and for URL items the uri after a space. With no title the uri alone is
     * used, and with neither the text is empty. The result is always wrapped in the listening_to
     * string. Example: title Song, artist A, no album, year Y gives Song (A, Y).
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an artist the album leads. Example: album B and year Y give Song (B, Y),
                // year alone gives Song (Y), and no details at all leave the title bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the fields dialog 2 shows from the item and, for streams, from the station's status
     * details.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText;
        // The empty ShoutcastInfo is recognized by identity, so only the object returned by
        // ShoutcastInfo.empty() counts as no details.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // With a song title from the stream, the dialog title is the track title, a blank line
            // and then the song. Example: item Radio playing Song gives Radio, an empty line,
            // Song.
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
            // Five lines: online or offline from serverStatus (0 means offline), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, which hides their sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Marks the lookup finished at once, then, on the handler's thread, swaps the progress dialog
     * for a freshly filled info dialog scrolled to its top. Posting lets lookup callbacks call
     * this from any thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /** Live stream details loaded by ShoutcastInfoTask. */
    void showTrackInfo(AudioItem audioItem, TrackDetails details)
    {
        // The cast throws ClassCastException unless the details object is a ShoutcastInfo.
        showTrackInfo(audioItem, (ShoutcastInfo) details);
    }

    /** Ends the lookup and forgets the info shown last. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** Drops an info dialog still open, so the next one is built with the new info. */
    void hideTrackInfoPanel()
    {
        removeDialog(2);
    }

    /** New info is shown from its top. */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * One Toast is created and then reused, with its text replaced on each call; null or empty
     * messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the text in statusText even when no title view exists, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows pause only when the caller reports playing and the service is playing this playlist;
     * in every other case play is shown. Example: a service playing another activity's playlist
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingQueue();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A file shared by name, opened with MODE_PRIVATE; it holds REPEAT_MODE and
        // PLAYLIST_MODE. The list position uses getPreferences instead, a file per activity.
        return getSharedPreferences("com.renvafen.fodiye.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Converts the stored name with valueOf, which throws IllegalArgumentException for a name that
     * is not a RepeatMode constant and never returns null. The playlist, service and OFF fallbacks
     * are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as stored default and last fallback.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistMode shuffleMode;
        if (preferences != null)
        {
            shuffleMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.playlistMode;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores it
     * with commit, a synchronous write, so getRepeatMode sees it at once. A toast appears only for
     * a non-empty message; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences.Editor prefs;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            prefs = preferences.edit();
            if (prefs != null)
            {
                prefs.putString("REPEAT_MODE", newMode.name());
                prefs.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on both playlists. For shuffle the local playlist is reshuffled, and the
     * service playlist takes a copy of that order when the sizes agree, so both play in the same
     * order; otherwise it reshuffles on its own. Example: a local order of 10 entries is copied
     * into a 10-item service playlist, but a 12-item one shuffles itself. Switching to sequential
     * leaves any existing shuffle order in place.
     */
    private void setShuffleMode(Playlist.PlaylistMode newMode, String toastMsg)
    {
        Playlist newPlaylist;
        if (playlist != null)
        {
            playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            newPlaylist = audioService.getPlaylist();
        }
        else
        {
            newPlaylist = null;
        }
        if (newPlaylist != null)
        {
            newPlaylist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean generateShuffle = true;

                // Reuse this activity's shuffle order if it fits the service playlist
                if (playlist != null)
                {
                    if (playlist.shuffleOrder != null)
                    {
                        // An empty or missing service item list also accepts the copy.
                        if (newPlaylist.items == null || newPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == newPlaylist.items.size())
                        {
                            newPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            generateShuffle = false;
                        }
                    }
                }

                if (generateShuffle)
                {
                    newPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences.Editor prefs;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            prefs = preferences.edit();
            if (prefs != null)
            {
                prefs.putString("PLAYLIST_MODE", newMode.name());
                prefs.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Moves the local playlist to the position, then, if the adapter's playlist has an item there
     * and the service reference exists, hands the playlist to the service and sends a play intent
     * for that index. Without either, only the index changes. The item is read through the
     * adapter's playlist, which refreshPlaylistView and onServiceConnected point at the current
     * playlist.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null
                : (adapter.playlist != null ? adapter.playlist.getItem(position) : null);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renvafen.fodiye.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind and onServiceConnected
            // refreshes the controls; when bound, they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateUi();
            }
        }
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the saved list position
     * and handles a pending auto-play request when the service is already known.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Restores the first fully visible row that savePosition stored in this activity's own
        // preferences; 0 when nothing was saved.
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only if the service is stopped, or paused on another playlist; && binds
        // tighter than ||, so a service paused on this same playlist stays paused. Example:
        // service paused on this playlist and AutoPlayTrack 2 plays nothing, yet the request is
        // still consumed.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, plus the
     * playlist's player state name and current index, all with a synchronous commit.
     */
    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }

        SharedPreferences.Editor prefs;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            prefs = preferences.edit();
            if (prefs != null)
            {
                prefs.putInt("listIndex", index);
                if (playlist != null)
                {
                    prefs.putString("playerState", playlist.playerState.name());
                    prefs.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefs.commit();
            }
        }
    }

    /**
     * Asks the playlist manager to load this activity's JSON file, passing the age limit as
     * MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED, handled like an expansion result,
     * or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long autoUpdateCheckMilliseconds)
    {
        Intent loadIntent = new Intent("com.renvafen.fodiye.Audio425800.PlaylistManager.action.LOAD", null, this, Audio425800_PlaylistManager.class);
        loadIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.FILENAME", "Audio425800_playlist.json");
        loadIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.MAX_AGE_MILLISECS", autoUpdateCheckMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist, set before the
     * service starts so the save finds it.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.renvafen.fodiye.Audio425800.PlaylistManager.action.SAVE", null, this, Audio425800_PlaylistManager.class);
        saveIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.FILENAME", "Audio425800_playlist.json");
        Audio425800_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the manager a skeleton playlist with name, modes and owner class, plus the resource
     * ids of the track files, titles, descriptions and types, and asks it to save the result. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The
     * application context keeps the service intent independent of this activity instance.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.renvafen.fodiye.Audio425800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio425800_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio425800/playlist_855545_367906_425800";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio425800_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.FILES_RES_ID", R.array.Audio425800_track_files);
        expandIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio425800_track_titles);
        expandIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio425800_track_descriptions);
        expandIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio425800_track_types);

        expandIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.FILENAME", "Audio425800_playlist.json");
        expandIntent.putExtra("com.renvafen.fodiye.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Checks storage, the playlist and the position, refuses live streams and, for ringtones,
     * devices without phone capability, then asks SetRingtoneService to apply the track. Each
     * refusal is reported by a toast.
     */
    private void setAsSound(int position, int type)
    {
        // External storage must be mounted writable; the read-only mounted state fails this check
        // too.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }
            else
            {
                audioItem = null;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null)
        {
            // A ringtone needs phone capability; notification and alarm sounds do not.
            if (!audioItem.type.isLiveStream())
            {
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The service receives the item, the playlist folder and the type, and reports
                    // back through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver
                    // is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renvafen.fodiye.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renvafen.fodiye.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renvafen.fodiye.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                // Live streams can't be used as sounds
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Brings the items' cache states in line with the files and the player, while the cache service is bound. */
    private void syncCacheStates()
    {
        if (cacheBound)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise checks the file at the
     * path the cache service builds for it.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any uri except the last one whose status lookup failed; a null uri gives false.
     */
    private boolean hasNewHtml(String uriString)
    {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * Stores the type and position first so the asynchronous callbacks can resume the request. If
     * storage access is already granted, the sound is applied at once; otherwise the permission is
     * requested, possibly after an explanation dialog.
     */
    private void checkStoragePermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingRequestPosition = position;
        // When the system suggests a rationale, a dialog explains first and its OK requests with
        // pendingRequestCode, so onRequestPermissionsResult gets the sound type back as its
        // request code; without a rationale the request goes out directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button pressed
                                        ActivityCompat.requestPermissions(Audio425800.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Other button pressed
                                        pendingRequestCode = -1;
                                        pendingRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dialog cancelled
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm and are applied at once;
            // any other code does nothing, and the pending values are cleared either way.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (type)
            {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(position, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(position, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(position, ringtoneType);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Stores the type and position, then asks the user to open the system screen that grants this
     * package permission to change system settings; the screen returns through onActivityResult
     * with request code 50. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingRequestPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renvafen.fodiye"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                });
    }

    /**
     * Only request 50, the write-settings screen, is handled here, and its result code is not
     * consulted: canWriteSettings is checked again instead. If granted and a request is still
     * pending, the storage check continues with the stored type and position; otherwise the
     * pending request is dropped. The base class sees every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Returned from the write settings screen
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestPosition != -1)
                    {
                        checkStoragePermission(pendingRequestCode, pendingRequestPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestPosition = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service is known, a local playlist exists and isSameAs reports that the
     * service holds the same playlist; the controls use it to tell whether the player is playing
     * this activity's playlist.
     */
    private boolean isPlayingQueue()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant is checked with Settings.System.canWrite; earlier
     * versions grant it with installation, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a phone type of
     * PHONE_TYPE_NONE, as on Wi-Fi-only tablets, counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; before the menu is created the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet; show the progress once it is
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and drops any request still waiting for the
     * menu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Makes the service use the given playlist, keeping its current track and player state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is installed directly without any index or state carried over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Compares the local playlist field with the service's, field by field: the same
                // object or equal fields count as the same playlist, and a null local playlist
                // counts as different.
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist)
                {
                    // When they differ and the service's playlist is not isSameAs the new one, the
                    // service keeps its own playlist untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is carried over when it still points at the service's
                    // current item. Otherwise that item is searched in the new playlist by equals,
                    // then by uri ignoring case. Example: a current item with uri /A.MP3 matches a
                    // new item /a.mp3 at index 4, which becomes current; an index outside the new
                    // playlist is not applied.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look up the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, its player state is copied onto the new one
                // before installation.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the seek bar up again and, when the service is playing this playlist, enables it and,
     * for a loaded track, sets its range to the duration, fills title, position and total time and
     * starts the progress loop while playing. In every other case the controls return to the idle
     * look.
     */
    private void updateUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingQueue())
            {
                seekBar.setEnabled(true);
                if (audioService.isLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing meaningful is shown,
                    // so a status or error text already there is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int curTime = audioService.getCurrentPosition();
                    if (curTime != -1)
                    {
                        seekBar.setProgress(curTime);
                        setCurrentTime(TrackTime.format(curTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1 ? TrackTime.format(duration) : "0:00");
                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while the
                // service still plays this playlist, but the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                              {
                                                  @Override
                                                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                  {
                                                      if (!fromUser || audioService == null)
                                                      {
                                                          return;
                                                      }

                                                      if (isPlayingQueue())
                                                      {
                                                          audioService.seekTo(progress);
                                                      }
                                                      setCurrentTime(TrackTime.format(progress));
                                                  }

                                                  @Override
                                                  public void onStartTrackingTouch(SeekBar seekBar)
                                                  {
                                                  }

                                                  @Override
                                                  public void onStopTrackingTouch(SeekBar seekBar)
                                                  {
                                                  }
                                              });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a service playing this playlist, everything resets to the idle look, the
                // blink stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Active shuffle is drawn in primaryColor and keeps its current icon; any other mode gets the
     * plain shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the other modes the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS end up drawn in primaryColor and OFF in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Posts the timer's runnable after its interval unless the timer is already marked running, so
     * repeated calls do not stack posts.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            BlinkTimer timer = blinkTimer;
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Removes pending blink posts and forces the time label visible so it is not left hidden
     * mid-blink; nothing happens until currentTimeView has been looked up.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current time label between visible and invisible, which is how a paused
     * track's time blinks.
     */
    private Runnable blinkTimerHandler = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Declared after blinkTimerHandler because field initializers run in textual order; declared
     * earlier, the timer would be built with null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkTimerHandler);

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes and is pushed to the list, the cache sync and, when appropriate,
     * the player service. A missing saved file triggers an expansion, and an expansion error ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service is updated only if it exists
                // and has no playlist or one isSameAs the old local playlist, so a service busy
                // with another playlist is left alone. audioService is therefore non-null whenever
                // updateService stays true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio425800_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCacheStates();
                    updateModeIndicators();
                    // The loaded playlist is saved back through the manager straight away.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateUi();
                    if (audioService != null && isPlayingQueue()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved file: the playlist is built by expansion instead.
            if ("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that nothing is saved here, since expandPlaylist asked
            // the manager to save after expanding, and the refresh progress ends.
            if ("com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio425800_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCacheStates();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING ends the
                // refresh progress.
                String status = intent.getStringExtra("com.renvafen.fodiye.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(status);
                    switch (expandStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the player service's state, position, now-playing, track and error broadcasts and
     * mirrors them in the control bar and the list, but only for the playlist this activity shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts while the service holds another playlist are ignored entirely.
            if (!isPlayingQueue())
            {
                return;
            }
            if ("com.renvafen.fodiye.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.renvafen.fodiye.extra.STATE");
                switch (AudioService.PlayerState.valueOf(playerState))
                {
                    // Preparing shows the new title and the pause button and resets the time;
                    // Stopped resets and blanks the title unless it reads no track; Playing
                    // refreshes all controls; Paused shows play and starts the time blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so each row is bound again with the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.renvafen.fodiye.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.renvafen.fodiye.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TrackTime.format(position));
                }
                return;
            }
            if ("com.renvafen.fodiye.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and a real title is showing, matching the Stopped handling
                // above.
                String nowPlaying = intent.getStringExtra("com.renvafen.fodiye.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.renvafen.fodiye.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renvafen.fodiye.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.renvafen.fodiye.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a background thread and reads the playlist, audioService and audioCacheService
         * fields directly at that moment. With the player service, the current row's cache entry
         * is also set from the live player state; without it, only file presence is reconciled.
         * Returns whether any entry changed, boxed as a Boolean for onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null)
            {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted too, since only the existence of cached
                // files is checked.
                boolean storageMounted = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean connected = NetworkState.isConnected();
                if (audioService != null)
                {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isServicePlaylist)
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        // For another playlist a placeholder item from AudioItem.empty() stands
                        // in, and isServicePlaylist being false keeps every row from being treated
                        // as current.
                        currentItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
                            {
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else
                            {
                                isCurrent = false;
                            }
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry marked available whose file is gone, or whose storage
                                // is not mounted, stops being retained; a DOWNLOADED entry with
                                // its file present becomes retained and otherwise falls back to
                                // NONE.
                                if (cacheItem.available)
                                {
                                    if (!(storageMounted && cacheFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (storageMounted && cacheFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setRetained(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheState = cacheItem.state;
                                // Queued entries are started again while the network is connected;
                                // entries still marked playing or streaming that are no longer
                                // current become STOPPED.
                                if (connected && cacheState == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.downloadUrl(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING)
                                        && (!isServicePlaylist || !isCurrent))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while the player plays
                            // and PAUSED while it is paused; a stopped player leaves the entry
                            // unchanged.
                            if (isServicePlaylist && isCurrent)
                            {
                                CacheItem.CacheStatus newState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only the file checks run; entries that need no
                    // change are skipped by the continue statements and leave changed untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available)
                                {
                                    if (storageMounted && cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setRetained(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageMounted && cacheFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setRetained(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * On the UI thread, redraws the list only when the sync changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
