/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound playback service by sending it start-service intents while broadcasts from that service
 * keep the seek bar, title and buttons current. When the list is expandable it comes from a
 * playlist-manager service that loads, expands or saves a JSON file and answers by broadcast. The
 * receiver then adopts the manager's list and passes it to the playback service through
 * syncServicePlaylist. Otherwise the list is built at once from resource arrays. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local and the service
 * playlist. Context-menu actions set ringtones after permission prompts, share, download or fetch
 * track info on background tasks whose callbacks post back to the handler, and onStart and onStop
 * pair every bind and receiver registration.
 */
package com.mivatra.sdfawertasdafasd;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so row taps arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio282770 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
                 View.OnClickListener {
private static boolean firstLaunch = true;
/**
 * Static, so every instance shares one checker; isParentReachable asks it with the key "material".
 */
private static AndromoActivity.NavigationChecker parentHelper = new AndromoActivity.NavigationChecker();
/**
 * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
 * first binding completes, which is why the code that uses it checks for null first.
 */
private AudioService audioService;
/**
 * The list shown in the RecyclerView. It is replaced by the playlist receiver when the manager
 * broadcasts a result, and in onServiceConnected by the service's own copy when both hold the same
 * list, so the current track is shared.
 */
private Playlist playlist;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
/**
 * Looked up lazily and kept, so later calls skip findViewById.
 */
private ImageButton playButton, pauseButton;
/**
 * trackTitleView is reset to null by playTrackAt and onStop; updateSeekBar treats a null here as a
 * signal to reload the now-playing text from the service.
 */
private TextView trackTitleView, currentTimeView, totalTimeView;
private SeekBar seekBar;
/**
 * True while the track-info dialog is open. Its two close handlers clear it, it is saved across
 * recreation, and on recreation it makes onCreate ask the manager for the saved list with a
 * maximum age of 0.
 */
boolean showingTrackInfo;
private boolean retainedOnPause;
/**
 * These trackInfo fields are filled either by showTrackInfo for streams or by TrackInfoCallback
 * for files, read by onPrepareDialog to fill the dialog, and saved in the instance state so a
 * reopened dialog shows the same text.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
 * saved and restored. The stop handling compares it with the no_track string.
 */
private String statusText;
/**
 * The track whose info is being fetched. It must be set before showDialog(GETTING_TRACK_INFO),
 * because onPrepareDialog reads it to choose which task to start.
 */
AudioItem pendingTrackItem;
/**
 * The running info fetch, or null when none is running. It is cancelled when the progress dialog
 * is cancelled and in onDestroy, and callbacks set it back to null.
 */
TrackInfoTask trackInfoTask;
/**
 * Holds the text that MetadataLoadCallback.onError stores for two error codes. isNewHtml compares
 * a stream URI with it, so a stream that failed this way is not fetched again. It is volatile
 * because the error callback writes it and the dialog code reads it.
 */
volatile String lastBadHtml;
protected RecyclerView playlistView;
protected LinearLayoutManager layoutManager;
private MenuItem refreshMenuItem;
/**
 * refreshAnimating records that a refresh animation was asked for before the menu item existed.
 * needRefreshAction decides whether the refresh item stays in the menu. loadPending, when true,
 * starts track 0 once both the list and the service are ready.
 */
private boolean refreshAnimating, needRefreshAction, playlistExpandable, loadPending;
/**
 * Cancelled and dropped in onStop.
 */
private CacheRefreshTask cacheTask;
/**
 * Set by cacheConnection. Delete and download actions fall back to sending intents to
 * AudioCacheService when it is null; cancel and progress reset are skipped instead.
 */
private AudioCacheService cacheService;
private CacheSession cacheServiceRef;
private boolean cacheBound;
int trackInfoScrollY;
private int toolbarColor;
/**
 * Refreshed from PodcastPreferences on every onStart.
 */
private PlayerType preferredPlayerType = PlayerType.STREAM;
/**
 * Gates for the context-menu entries and for whether share shows as an action-bar icon; every one
 * starts true and no shown code changes them.
 */
private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
                 shareEnabled = true, shareMenuEnabled = true;
/**
 * Carry a ringtone request across permission prompts. The code is 1, 2 or 3 for ringtone,
 * notification or alarm, and the type holds the playlist index of the chosen track. A value of -1
 * means no request is pending.
 */
private int pendingRequestCode = -1, pendingRequestType = -1;
/**
 * A single Toast is reused, so a new message replaces the one on screen instead of queueing behind
 * it.
 */
private Toast toast = null;
/**
 * applyToolbarColors always overwrites inactiveColor and overwrites activeColor when a swatch
 * colour or a toolbar theme is available; the indicator methods tint with them.
 */
private int activeColor = -536870913, inactiveColor = -536870913;
/**
 * serviceStarted is set as soon as a bind is requested, so onStart and playTrackAt do not bind a
 * second time while the connection is pending; onStop clears both flags after unbinding so the
 * next onStart binds again.
 */
private boolean serviceBound = false, serviceStarted = false;
private AudioServiceReceiver audioServiceReceiver;
/**
 * Flipped by progressBlinker on each tick to alternate the current-time view between visible and
 * invisible.
 */
private boolean blinkOn = false;
/**
 * Created when the activity is constructed, so it posts to the main thread's looper; the
 * track-info runnables use it to touch dialogs from task callbacks.
 */
private final Handler handler = new Handler();
/**
 * Stays -1 if no display is returned in onCreate.
 */
private int screenRotation = -1;
/**
 * The view inflated for the TRACK_INFO dialog, kept so onPrepareDialog can fill it and
 * onSaveInstanceState can read its scroll offset.
 */
private View trackInfoView;

/**
 * Builds share text for one track. Example: title "Song", artist "A", no album, year "1999" gives
 * "Song (A, 1999)", and a shareable URI U then gives "Song (A, 1999) U". The result is passed
 * through the listening_to format string. A null item formats an empty label.
 */
private String buildTrackLabel(AudioItem item) {
    String label = "";

    if (item != null) {
        label = item.title;
        String artist;
        String album;
        String year;

        // Without a title the URI stands in, or an empty label when there is no URI either;
        // artist, album and year are ignored in that case.
        if (label == null || label.length() <= 0) {
            label = item.uri;

            if (label == null || label.length() <= 0) {
                label = "";
            } else {
                label = item.uri;
            }
        } else {
            artist = item.artist;
            album = item.album;
            year = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // Only the non-empty parts go inside the parentheses, joined by ", ", so no empty
            // slots or stray commas appear.
            if (haveArtist || haveAlbum || haveYear) {
                label += " (";

                if (haveArtist) {
                    label += artist;

                    if (haveAlbum) {
                        label += ", " + album;
                    }

                    if (haveYear) {
                        label += ", " + year;
                    }
                } else if (haveAlbum) {
                    label += album;

                    if (haveYear) {
                        label += ", " + year;
                    }
                } else if (haveYear) {
                    label += year;
                }

                label += ")";
            }

            // The URI is added only when the item says it can be shared, with one space as a
            // separator.
            if (item.hasShareableUri()) {
                if (label.length() > 0) {
                    label += " ";
                }

                label += item.uri;
            }
        }
    }

    return getString(R.string.listening_to, label);
}

/**
 * Starts or resumes the write-storage step of setting a ringtone. The code and index are saved
 * first, because the system answers later in onRequestPermissionsResult, which reads
 * pendingRequestType to learn which track was chosen. If the permission is already granted, the
 * ringtone is set at once and the pending pair is cleared.
 */
private void requestStoragePermission(int requestCode, int type) {
    pendingRequestCode = requestCode;
    pendingRequestType = type;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

        // When the system says a rationale is due, the user sees the explanation and confirms it
        // first; otherwise the permission prompt is shown directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // showConfirmDialog attaches this same listener to both buttons, so the button
                    // id decides between asking for the permission and dropping the request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes pendingRequestCode, so onRequestPermissionsResult sees 1, 2
                            // or 3 and maps it back to a ringtone type.
                            ActivityCompat.requestPermissions(Audio282770.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            };

            // Dismissing with back or a tap outside also drops the pending request, so a stale
            // index is never used later.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            };

            showConfirmDialog(message, okListener, cancelListener);
        } else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    } else {
        // Permission is already held: code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
        // to TYPE_ALARM, and type is the playlist index handed on to setAsRingtone.
        switch(requestCode) {
            case 1:
                setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
}

/**
 * Asks the playlist manager to load the saved JSON list, passing the largest age in milliseconds
 * that it may have. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
 * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
 */
private void loadPlaylistFile(long maxAge) {
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.LOAD",
            null, this, Audio282770_PlaylistManager.class);

    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
            "Audio282770_playlist.json");
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
}

/**
 * Called with stream metadata from MetadataLoadCallback, or from onPrepareDialog with the empty
 * info for a stream that failed before. The task and pending fields are cleared at once, and the
 * dialog work is posted to the handler so it runs on the main thread.
 */
void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before TRACK_INFO is shown, so the two never
                // stack.
                Audio282770.this.removeDialog(DialogID.GETTING_TRACK_INFO);

                String newline = System.getProperty("line.separator");
                StringBuilder sb = new StringBuilder();

                // The empty instance is compared by identity, so only that shared instance or null
                // counts as no metadata; then only the item title shows and the stream section
                // stays hidden.
                if (info == null || info == ShoutcastInfo.empty()) {
                    Audio282770.this.trackInfoTitle = item.title;
                    Audio282770.this.trackInfoShoutcast = "";
                } else {
                    // Example: item title "Station" and song "Tune" give "Station", a blank line,
                    // then "Tune".
                    if (info.getSongTitle().length() > 0) {
                        Audio282770.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        Audio282770.this.trackInfoTitle = item.title;
                    }

                    // A non-zero status shows as online. Listener counts, peak, maximum and
                    // bitrate follow, one per line.
                    sb.append(info.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            .append(newline)
                            .append(getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_bitrate, info.bitrate));

                    Audio282770.this.trackInfoShoutcast = sb.toString();
                }

                // Artist, album and year are blanked, so onPrepareDialog hides those sections
                // instead of showing values left from an earlier track.
                Audio282770.this.trackInfoArtist = "";
                Audio282770.this.trackInfoAlbum = "";
                Audio282770.this.trackInfoYear = "";
                Audio282770.this.trackInfoDescription = item.description;
                Audio282770.this.trackInfoScrollY = 0;
                Audio282770.this.showingTrackInfo = true;
                Audio282770.this.showDialog(DialogID.TRACK_INFO);

                Audio282770.this.isNewHtml(item.uri);
            }
        });
    }
}

/**
 * Applies a shuffle mode everywhere it is kept: the local list, which is shuffled when the mode
 * turns on, the service's list, the indicator, and the preferences that loadShuffleMode reads
 * back. A toast is shown only when a non-empty message is given; the menu passes null.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
        playlist.shuffleMode = mode;

        // If just turned shuffle on, shuffle the playlist.

        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }

    Playlist svcPlst = (audioService != null) ? audioService.getPlaylist() : null;

    // Apply the shuffle setting to the service's playlist without affecting the ordering.
    // But, if currently playing from a different playlist, make sure to randomize it.

    if (svcPlst != null) {
        svcPlst.shuffleMode = mode;

        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // With no local list there is nothing to compare against, so the service's list is
            // always shuffled in that case.
            boolean shuffleNeeded = (playlist == null || !svcPlst.hasSameOrder(playlist));

            if (shuffleNeeded) {
                svcPlst.shuffle();
            }
        }
    }

    updateShuffleIndicator(mode);
    // The same preferences file and keys are read by loadShuffleMode and loadRepeatMode. The mode
    // is stored by enum name and read back with valueOf, so renaming a constant breaks reading
    // values stored before.
    SharedPreferences prefs = this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
            Context.MODE_PRIVATE);

    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the later loadShuffleMode in the same click already
            // sees the new value.
            editor.commit();
        }
    }

    if (toastMessage != null && toastMessage.length() > 0)
        showMessage(toastMessage);
}

/**
 * SHUFFLE keeps whatever drawable is showing and only recolours it with activeColor; the other
 * cases also reset the icon and use inactiveColor.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicator != null) {
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                // Revert to the sequential indicator
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * Only ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS ends tinted with activeColor because
 * the last setColorFilter call wins.
 */
private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null) {
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                // Revert to the repeat off indicator
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * Sets the repeat mode on the service, then on the local list, then updates the indicator and
 * stores the name under REPEAT_MODE for loadRepeatMode.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null)
        audioService.setRepeatMode(mode);

    if (playlist != null)
        playlist.repeatMode = mode;

    updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
            Context.MODE_PRIVATE);

    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }

    if (toastMessage != null && toastMessage.length() > 0)
        showMessage(toastMessage);
}

/**
 * Both buttons share positiveListener, so that listener must tell the buttons apart by their id;
 * cancelListener covers back and outside taps, which fire no button.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                               DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
}

/**
 * The pause button shows only when the service is playing and holds this playlist. Example:
 * playing another activity's list leaves the play button visible here.
 */
private void updatePlayPauseButtons(boolean playing) {
    boolean thisList = (playing && isPlayingCurrentPlaylist());

    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
        if (thisList) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
        if (thisList) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * Without a bound cache service this reports false, so CacheRefreshTask then treats every cached
 * file as missing.
 */
private boolean hasCachedFile(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
}

/**
 * False for a null URI and for the URI last recorded by the metadata error callback;
 * onPrepareDialog uses it to skip another fetch for such a stream.
 */
private boolean isNewHtml(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
}

/**
 * Saves the request, then, once the user confirms, opens the system screen for changing system
 * settings for this package with request code 50. onActivityResult picks up code 50 and, if
 * writing is now allowed, goes on to requestStoragePermission with the saved pair.
 */
private void requestWriteSettings(int requestCode, int type) {
    pendingRequestCode = requestCode;
    pendingRequestType = type;

    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open directly on this app's entry.
                    intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));

                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
            }
        }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    };

    showConfirmDialog(message, okListener, cancelListener);
}

// Brings the service's copy of the playlist in line with a freshly loaded one.
private void syncServicePlaylist(Playlist newPlst) {
    if (audioService != null && newPlst != null) {
        Playlist svcPlst = audioService.getPlaylist();

        if (svcPlst != null) {
            Playlist.prepare();

            // matches is checked against the playlist field, which the receivers set to newPlst
            // before calling. If the service already holds it, index matching is skipped. If the
            // service plays a different playlist altogether, return without touching it, so
            // loading this list never replaces another list's playback.
            if (!svcPlst.matches(playlist)) {
                if (!svcPlst.isSameAs(newPlst)) {
                    return;
                }

                // An update is needed when the service has no current index or when the item at
                // its index is not the one it is playing.
                int newIndex = svcPlst.getCurrentIndex();
                boolean needUpdate = (newIndex == -1 ||
                        !AudioItem.areSame(svcPlst.getItem(newIndex),
                                audioService.getCurrentItem()));

                if (needUpdate) {
                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null) {
                        // The playing track is looked up in the new list by item first and then by
                        // URI, so a reloaded list whose items are new objects still finds it.
                        newIndex = newPlst.indexOf(trackItem);

                        if (newIndex == -1)
                            newIndex = newPlst.indexOfUri(trackItem.uri);
                    } else {
                        newIndex = -1;
                    }
                }

                // A failed lookup leaves -1, which fails this check, so the new list keeps its own
                // current index.
                if (newPlst.isValidIndex(newIndex))
                    newPlst.setCurrentIndex(newIndex);
            }

            // The playback state is copied so the new list reports the same state as the one it
            // replaces.
            newPlst.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no list, already held this one, or held a list with the
        // same content; in each case the service now plays from newPlst starting at offset 0.
        audioService.setPlaylist(newPlst);
        audioService.startIndex = 0;
    }
}

/**
 * Ignores null or empty messages, and creates the Toast once with empty text so it can be reused.
 */
private void showMessage(String message) {
    if (message != null && message.length() > 0) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}

/**
 * -1 means not yet set. onCreate fills it from ColorUtils.getAppNameResId, and the share paths
 * pass it to ColorUtils.getAppName for the fallback text.
 */
int defaultColor = -1;

/**
 * Works out the two tint colours and applies them to the controls. A swatchBg of -1 means no
 * swatch colour, so the primary text colour of the toolbar theme is used instead. The inactive
 * colour starts equal to the active one and becomes the theme's secondary text colour, derived
 * from the active colour, when a toolbar theme exists.
 */
private void applyToolbarColors(int swatchBg) {

    if (swatchBg == -1) {
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
        }
    } else {
        activeColor = swatchBg;
    }

    inactiveColor = activeColor;

    int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

    if (themeRes != 0) {
        inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
    }

    // Play, pause, previous, next and the time and title texts take the active colour. Shuffle and
    // repeat start with the inactive colour, and the update indicator methods later retint them to
    // match the mode.
    ImageView playIcon = (ImageView) findViewById(R.id.play);

    if (playIcon != null) {
        playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

    if (pauseIcon != null) {
        pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null) {
        titleView.setTextColor(activeColor);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);

    if (timeView != null) {
        timeView.setTextColor(activeColor);
    }

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);

    if (prevIcon != null) {
        prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextIcon = (ImageView) findViewById(R.id.next);

    if (nextIcon != null) {
        nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleIcon != null) {
        shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIcon != null) {
        repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTextView = (TextView) findViewById(R.id.time_total);

    if (timeTextView != null) {
        timeTextView.setTextColor(activeColor);
    }
}

/**
 * Takes a playlist index and a RingtoneManager type. It checks in turn that external storage is
 * mounted, that a list exists, that the index is valid, that the track is not a live stream, and
 * that a ringtone is only set on a device with a phone radio. Then it hands the track and folder
 * to SetRingtoneService, which replies with RINGTONE_SET or ERROR broadcasts.
 */
private void setAsRingtone(int index, int type) {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    if (mounted) {
        if (playlist != null) {
            AudioItem track = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

            if (track != null) {
                // Live streams are refused for every type, and the message names the type through
                // getRingtoneTypeName.
                if (track.type.isLiveStream()) {
                    Toast.makeText(Audio282770.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio282770.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio282770.this, SetRingtoneService.class);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(Audio282770.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(Audio282770.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
}

private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
        totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
        totalTimeView.setText(text);
    }
}

/**
 * Makes position current in the local list, takes the item from the adapter, gives the list to the
 * service with autoplay off, and sends the play action with TRACK_INDEX. It needs playlistView to
 * be set, which onCreate does.
 */
private void playTrackAt(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Class<?> playerClass = audioService.getClass();

        Intent intent = new Intent(audioService.getPlayAction(), null, this, playerClass);

        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached view makes updateSeekBar load the new track's now-playing text
        // instead of leaving the previous title.
        trackTitleView = null;  // Don't show old titles.

        // If not yet bound, it binds and lets onServiceConnected refresh the seek bar; marking
        // serviceStarted stops onStart from binding again meanwhile.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
}

private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
        currentTimeView.setText(text);
    }
}

/**
 * Yields "audio_event": the fixed word is lower-cased and "_event" is appended.
 */
private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    // Asks the shared static checker whether the parent screen can be reached for the "material"
    // key.
    return parentHelper.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282770_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

/**
 * Maps the three RingtoneManager types to their display names and throws IllegalArgumentException
 * for any other value, so callers must pass one of those three.
 */
private String getRingtoneTypeName(int ringtoneType) {
    String name;

    switch (ringtoneType)
    {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
}

/**
 * Stores the text in statusText before touching the view, so the text is kept for saving even when
 * the title view cannot be found.
 */
private void setTrackTitle(String value) {
    statusText = value;

    if (trackTitleView == null)
        trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
        trackTitleView.setText(value);
}

/**
 * Builds an empty playlist shell with the fixed key, the stored modes and this class as owner,
 * publishes it through the manager's static slot, and asks the manager to fill it from the
 * resource arrays and save it afterwards. The answer is a PLAYLIST_EXPANDED or ERROR broadcast,
 * and both stop the refresh animation started here.
 */
private void expandPlaylist() {
    Context appCtx = getApplicationContext();

    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.EXPAND",
            null, appCtx, Audio282770_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.key = "Audio282770/playlist_768762_703316_282770";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    // This static slot is the same one the receivers read with getCurrentPlaylist when the manager
    // broadcasts its result.
    Audio282770_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio282770_track_files);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio282770_track_titles);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio282770_track_descriptions);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio282770_track_types);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
            "Audio282770_playlist.json");
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
}

/**
 * Creates the adapter once and later only swaps its playlist, then scrolls to the first visible
 * row stored by savePlaylistState, so the scroll position survives reloads and restarts.
 */
private void refreshPlaylistView() {
    if (playlistView != null) {
        if (playlistView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio282770);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's own preferences, separate from the shared file that holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending load starts track 0 when the service is stopped, or paused on another list,
        // and the flag is cleared so this runs once.
        if (loadPending && playlist != null && audioService != null) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrackAt(0);
            }

            loadPending = false;
        }
    }
}

/**
 * Reads the stored repeat mode with OFF as the default. valueOf either returns a constant or
 * throws, so the fallback chain below runs only when no preferences object comes back.
 */
private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
            Context.MODE_PRIVATE);

    if (prefs != null) {
        mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
        if (playlist != null)
            mode = playlist.repeatMode;
        else if (audioService != null)
            mode = audioService.getRepeatMode();
        else
            mode = Playlist.RepeatMode.OFF;
    }

    return mode;
}

/**
 * Same pattern as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
 */
private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
            Context.MODE_PRIVATE);

    if (prefs != null) {
        mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
}

/**
 * Stores the first fully visible row, using 0 when none is fully visible, plus the list's playback
 * state and current index. refreshPlaylistView reads the row back to restore the scroll position.
 * It runs only when the layout manager exists.
 */
private void savePlaylistState() {
    if (layoutManager != null) {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
}

/**
 * True only when the service is bound, a local list exists, and the service holds the same list;
 * the controls and broadcast handling all use it to tell whether they are talking about this
 * screen's playback.
 */
private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
}

/**
 * Before Android M there is no separate permission for changing system settings, so writing is
 * treated as allowed there.
 */
private boolean canWriteSettings() {
    boolean settingsOK;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        settingsOK = Settings.System.canWrite(this);
    } else {
        settingsOK = true;
    }

    return settingsOK;
}

/**
 * A missing TelephonyManager counts as a phone, so the ringtone choice is not hidden on that
 * basis; otherwise any phone type other than NONE counts.
 */
private boolean hasCellularPhone() {
    boolean cellphone = false;

    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (manager == null) {
        cellphone = true;
    } else {
        int type = manager.getPhoneType();

        cellphone = (type != TelephonyManager.PHONE_TYPE_NONE);
    }

    return cellphone;
}

/**
 * If the menu has not been built yet, the request is remembered in refreshAnimating and
 * onCreateOptionsMenu starts the animation later.
 */
private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshAnimating = false;
    } else {
        refreshAnimating = true;
    }
}

// The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
// trackInfo fields.
void updateTrackInfoView() {
}

void prepareTrackInfoDialog() {
}

/**
 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not restart
 * the animation.
 */
void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshAnimating = false;
}

/**
 * Updates the seek bar and current time once, then schedules itself again after 1000 ms only while
 * the service is playing. onStop sets seekBar to null, so the next tick does nothing and the loop
 * ends. A position of -1 shows as "0:00".
 */
private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        if (audioService != null && seekBar != null) {
            int progress = audioService.getPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }
};

/**
 * Looks up the seek bar again, keeps it disabled unless the service plays this list, and otherwise
 * loads duration, position, times and title from the service. It starts the once-a-second updater
 * while playing, installs the drag listener, and sets the play and pause buttons.
 */
private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's maximum is the duration, so progress values are positions in the same
                // units the service reports and accepts in seekTo.
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set the handler to let the user change the track position.

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean byUser) {
                    // Only drags by the user seek; setProgress calls from code also fire this
                    // listener but report byUser as false, so they are ignored.
                    if (byUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(value);
                        }

                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}

/**
 * Publishes the current list through the manager's static slot and asks it to write the JSON file;
 * the PLAYLIST_SAVED reply needs no handling here.
 */
private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.SAVE",
                                        null, this, Audio282770_PlaylistManager.class);

    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
            "Audio282770_playlist.json");
    Audio282770_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
}

@Override
public void onTrackSelected(int position) {
    // Negative positions are ignored, and valid ones start playback through playTrackAt.
    if (position >= 0) {
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }
}

/**
 * Each entry uses an action as its group id and the row position as its item id, so
 * onContextItemSelected can read both back; for example, share on row 4 gives group SHARE and item
 * id 4. Ringtone, notification, alarm and share entries appear only when their flags allow.
 */
@Override
public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
        AudioItem track = playlist.getItem(position);

        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(AudioGroupID.GET_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, which matches the check in setAsRingtone.
        if (ringtoneEnabled) {
            if (hasCellularPhone()) {
                menu.add(AudioGroupID.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(AudioGroupID.SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(AudioGroupID.SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(AudioGroupID.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettings uses. If writing is now allowed, the saved
    // request continues to the storage permission; otherwise it is dropped.
    if (requestCode == 50) {
        if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRequestType != -1) {
                requestStoragePermission(pendingRequestCode, pendingRequestType);
            }
        } else {
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 map to the three ringtone types, with the saved playlist index. Any other code
    // goes to the superclass. The pending pair is cleared in every case, whether or not permission
    // was granted.
    switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }

    pendingRequestCode = -1;
    pendingRequestType = -1;
}

/**
 * Dispatches control clicks. Play gives the local list to the service and starts its current
 * index, or 0 with no list. Pause and stop forward to the service. Previous and next go to the
 * service when it plays this list; otherwise they only move the local cursor and redraw the rows,
 * without starting playback.
 */
@Override
public void onClick(View view) {
    if (view != null) {
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Class<?> playerClass = audioService.getClass();

                Intent intent = new Intent(audioService.getPlayAction(), null, this, playerClass);

                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The new mode comes from the stored value rather than from the indicator, so it stays
            // correct after recreation.
            Playlist.ShuffleMode mode = loadShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}

/**
 * Inflates the control bar, wires the buttons, sets up the RecyclerView, restores saved dialog and
 * refresh state, then either asks the manager for the list or builds it from resources. Finally it
 * routes volume keys to music, loads the content ad, records the rotation, and applies theme
 * colours until a toolbar swatch arrives.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio282770_activity_title);

    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlStub != null) {
        controlStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub.
        controlStub.setInflatedId(View.NO_ID);
        View inflated = controlStub.inflate();

        if (inflated == null)
            controlStub.setVisibility(View.GONE);
    }

    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
        playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }

    ImageButton prev = (ImageButton) findViewById(R.id.prev);

    if (prev != null) {
        prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);

    if (next != null) {
        next.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
        shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
        repeatIndicator.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; the calls below use the view without a null check.
    playlistView = (RecyclerView) findViewById(R.id.recycler);

    playlistView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
        defaultColor = ColorUtils.getAppNameResId(this);
    }

    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean(StateKey.SHOWING_TRACK_INFO);
        lastBadHtml = savedInstanceState.getString(StateKey.LAST_BAD_HTML);

        pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(StateKey.PENDING_TRACK);

        trackInfoTitle = savedInstanceState.getString(StateKey.TRACK_INFO_TITLE);
        trackInfoAlbum = savedInstanceState.getString(StateKey.TRACK_INFO_ALBUM);
        trackInfoArtist = savedInstanceState.getString(StateKey.TRACK_INFO_ARTIST);
        trackInfoYear = savedInstanceState.getString(StateKey.TRACK_INFO_YEAR);
        trackInfoShoutcast = savedInstanceState.getString(StateKey.TRACK_INFO_SHOUTCAST);
        trackInfoDescription = savedInstanceState.getString(StateKey.TRACK_INFO_DESCRIPTION);
        trackInfoScrollY = savedInstanceState.getInt(StateKey.TRACK_SCROLL_Y, 0);

        statusText = savedInstanceState.getString(StateKey.STATUS_TEXT);

        // Restoring the title right away avoids a blank status line until the service reports
        // again.
        if (statusText != null)
            setTrackTitle(statusText);

        refreshAnimating = savedInstanceState.getBoolean(StateKey.START_PROGRESS);
        needRefreshAction = savedInstanceState.getBoolean(StateKey.NEED_REFRESH_ACTION);
        playlistExpandable = savedInstanceState.getBoolean(StateKey.PLAYLIST_IS_EXPANDABLE);
    }

    loadPending = false;

    // When the manager is already loading or expanding, no new request is sent; the refresh state
    // is only recomputed on a fresh start, and the animation resumes if an expansion is running.
    if (!Audio282770_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio282770_track_types,
                R.array.Audio282770_track_files);

        // Playlists for which isExpandable is true go through the manager and its JSON file. Any
        // other playlist is built synchronously from the resource arrays and shown at once.
        if (playlistExpandable) {
            needRefreshAction = true;

            // Reload only if the saved playlist is older than a day,
            // unless track info is being shown.

            long maxAge;

            // 86400000 ms is 24 × 60 × 60 × 1000, one day; a track-info dialog being open or
            // pending switches the age limit to 0 instead.
            if (showingTrackInfo || pendingTrackItem != null) {
                maxAge = 0L;
            } else
                maxAge = 86400000L;

            loadPlaylistFile(maxAge);
        } else {
            // A list that cannot be expanded is built synchronously from the four resource arrays
            // and shown at once, without waiting for a broadcast.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio282770/playlist_768762_703316_282770";
            Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Audio282770_track_files,
                    R.array.Audio282770_track_titles,
                    R.array.Audio282770_track_descriptions,
                    R.array.Audio282770_track_types);

            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = loadShuffleMode();
            tracks.repeatMode = loadRepeatMode();
            tracks.ownerClassName = getClass().getName();

            playlist = tracks.build();

            refreshPlaylistView();
        }
    } else {
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282770_track_types,
                    R.array.Audio282770_track_files);

            needRefreshAction = playlistExpandable;
        }

        if (Audio282770_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }

    // Volume keys on this screen change the music stream rather than the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
        screenRotation = display.getRotation();

    // -1 means no swatch colour, so theme colours are used until onToolbarSwatchReady supplies
    // one.
    applyToolbarColors(-1);
}

/**
 * Builds two dialogs. The cancelable progress dialog cancels the running info task and clears the
 * pending item. The TRACK_INFO dialog holds the inflated info layout, which is kept in
 * trackInfoView for onPrepareDialog, and clears showingTrackInfo when closed by OK or by cancel.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    ProgressDialog progress;

    switch (id) {
        case DialogID.GETTING_TRACK_INFO:
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        Audio282770.this.removeDialog(DialogID.GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        case DialogID.TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
    }

    return dialog;
}

/**
 * For TRACK_INFO it fills the kept view from the trackInfo fields; each optional section hides its
 * heading, rule and text when its field is empty. For GETTING_TRACK_INFO it starts the fetch that
 * suits pendingTrackItem: stream metadata, asset tags through a file descriptor, or remote tags by
 * URL.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DialogID.TRACK_INFO) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll offset is restored in a posted runnable so it is applied after
                    // the dialog is laid out; scrolling before layout has no content to scroll.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    } else if (id == DialogID.GETTING_TRACK_INFO) {
        AudioItem track = pendingTrackItem;

        if (track != null) {
            if (track.type.isLiveStream()) {
                // A stream whose URI matches lastBadHtml is not fetched again; it goes straight to
                // showTrackInfo with the empty info, which shows only the title and description.
                if (isNewHtml(track.uri)) {
                    pendingTrackItem = track;

                    MetadataLoadCallback listener =
                            new MetadataLoadCallback(Audio282770.this, track);

                    MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                    trackInfoTask = shoutcastTask;
                    String[] fileUrls = new String[1];
                    fileUrls[0] = track.uri;

                    shoutcastTask.execute(fileUrls);
                } else
                    showTrackInfo(track, ShoutcastInfo.empty());
            } else {
                pendingTrackItem = track;
                TrackInfoCallback listener = new TrackInfoCallback(Audio282770.this, track);

                if (track.isAsset()) {
                    AssetInfoTask loadTask = new AssetInfoTask(listener);
                    trackInfoTask = loadTask;

                    try {
                        String fPath = track.uri;
                        // The asset path is the playlist folder plus the URI, for example folder
                        // "F" and URI "a.mp3" give "F/a.mp3". Without a playlist the fixed key
                        // string is used as the folder, and a null or empty folder leaves the URI
                        // as it is.
                        String folder = playlist != null ? playlist.folder : "Audio282770/playlist_768762_703316_282770";
                        if (folder != null && !"".equals(folder))
                            fPath = folder + "/" + fPath;
                        AssetFileDescriptor fd = getAssets().openFd(fPath);
                        loadTask.execute(new AssetFileDescriptor[] {fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoFailure(Audio282770.this));
                    }
                } else {
                    RemoteInfoTask loadTask = new RemoteInfoTask(listener);
                    trackInfoTask = loadTask;

                    String[] fileUrls = new String[1];
                    fileUrls[0] = track.uri;

                    loadTask.execute(fileUrls);
                }
            }
        } else {
            // With no pending track, ClearPendingTrackInfo is posted; it removes the progress
            // dialog only if no task was started by then.
            if (handler != null)
                handler.post(new ClearPendingTrackInfo(Audio282770.this));
        }
    }
}

@Override
protected void onDestroy() {
    super.onDestroy();
    // Stops the blinking so its timer no longer touches the views of a destroyed activity; any
    // running info task is cancelled for the same reason.
    progressBlinker.stop();

    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }

    pendingTrackItem = null;
    audioService = null;
}

/**
 * Shows share as a permanent icon when shareMenuEnabled is set and removes it otherwise. It keeps
 * the refresh item only when needRefreshAction is set, storing it in refreshMenuItem so the
 * animation helpers can reach it, and starts a refresh animation that was asked for before the
 * menu existed.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    //
    // Choose whether to show share as a menu option or an icon button.
    //

    if (shareMenuEnabled) {
        MenuItem item = menu.findItem(R.id.share);

        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (refreshAnimating)
            startRefreshAnimation();
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Marks the shuffle and repeat submenu entries that match the stored modes each time the menu is
 * shown, with unknown repeat values treated as off.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenu != null) {
        SubMenu sub = shuffleMenu.getSubMenu();

        if (sub != null) {
            int itemId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem item = sub.findItem(itemId);

            if (item != null)
                item.setChecked(true);
        }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

    if (repeatMenu != null) {
        SubMenu sub = repeatMenu.getSubMenu();

        if (sub != null) {
            int itemId;
            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
            }

            MenuItem item = sub.findItem(itemId);

            if (item != null)
                item.setChecked(true);
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases return false after acting, so the superclass also sees those items;
        // handled || super means super runs only when this method did not consume the item.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat entries act only when a local list exists; otherwise the item is left to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    handled = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    handled = false;

                break;

            // Builds share text from the service's now-playing text plus a shareable URI, or else
            // from the current local track through buildTrackLabel, or else from the app name.
            // Example: now playing "X" with a shareable URI U gives the listening_to text for "X",
            // a space, then U.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";

                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list reopens at the same row.
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id picks the action and the item id is the playlist index that
     * onCreateTrackContextMenu stored. Ringtone, notification and alarm first make sure system
     * settings can be changed, then ask for storage permission with request codes 1, 2 and 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case AudioGroupID.SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case AudioGroupID.SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case AudioGroupID.SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case AudioGroupID.SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem itm = playlist.getItem(index);

                            if (itm != null) {
                                String message = buildTrackLabel(itm);

                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case AudioGroupID.PLAY_STREAMED:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case AudioGroupID.PLAY_LOCAL:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the track the service is actually on, in this list;
                // any other row is ignored.
                case AudioGroupID.PAUSE_PLAYING:
                    if (audioService != null && playlist != null) {
                        boolean thisList = playlist.isSameAs(audioService.getPlaylist());

                        if (thisList && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Class<?> playerClass = audioService.getClass();
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, playerClass);

                            startService(intent);
                        }
                    }
                    break;

                case AudioGroupID.STOP_PLAYING:
                    if (audioService != null && playlist != null) {
                        boolean thisList = playlist.isSameAs(audioService.getPlaylist());

                        if (thisList && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Class<?> playerClass = audioService.getClass();
                            Intent intent = new Intent(audioService.getStopAction(), null, this, playerClass);

                            startService(intent);
                        }
                    }
                    break;

                // For the track the service is on, the service seeks to 0 with autoplay off. For
                // any row, the cache's saved progress for that URI is set to 0 when the cache
                // service is bound. The rows are redrawn only when one of those happened.
                case AudioGroupID.RESET_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean thisListPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean somethingChanged = false;

                        if (thisListPlaying && playlist.isCurrentIndex(index)) {

                            // Set these options to make sure playing new track starts at 0.

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            somethingChanged = true;
                        } else if (cacheService != null) {
                            // Save the position in the playlist item, too.

                            cacheService.setProgress(playlist.getUri(index), 0);
                            somethingChanged = true;
                        }

                        if (somethingChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // A bound cache service deletes the file directly; otherwise the request goes as a
                // DELETE intent to AudioCacheService.
                case AudioGroupID.DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent delIntent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                delIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", track.uri);
                                startService(delIntent);
                            }
                        }
                    }
                    break;

                // The track is stored in pendingTrackItem before showDialog, because
                // onPrepareDialog reads it to start the right task.
                case AudioGroupID.GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            track.type.isLiveStream();

                            // Remember the track while getting info.

                            pendingTrackItem = track;
                            showDialog(DialogID.GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // DOWNLOAD asks for playback after the download, while DOWNLOAD_ONLY does not;
                // both skip live streams and items that are not downloadable.
                case AudioGroupID.DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent dnldIntent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                dnldIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", track.uri);
                                dnldIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(dnldIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case AudioGroupID.DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent dnldIntent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                dnldIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", track.uri);
                                dnldIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(dnldIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case AudioGroupID.CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Brings cache records in line with what is on disk and what the player is doing. It clears
     * download flags whose files are gone, starts queued downloads when auto-download is on, sets
     * tracks that are no longer current to STOPPED, and mirrors the player's state onto the
     * current track. The activity field must be set before execute, and onPostExecute redraws the
     * rows when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio282770 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Brings the cache status of each track in line with the files on disk
            // and the state of the player.

            boolean changedList = false;

            if (activity.playlist != null && activity.cacheService != null) {
                int len = activity.playlist.size();
                AudioItem item = null;
                AudioItem trackItem = AudioItem.empty();
                boolean isPlaylist = false;

                boolean deleteFiles = CacheSettings.isStorageAvailable();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only when the service holds this list is its current item used; otherwise
                    // the empty item is used, so no row counts as the playing track.
                    trackItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0; index < len; ++index) {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean isPlayTrack = item.isSameTrack(trackItem);

                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            // Verify that the file is still on disk.  If not then reset
                            // the downloaded flag to false.

                            if (cacheItem.downloaded) {
                                // When storage is not available, fileExists is false, so every
                                // downloaded flag is cleared as well.
                                boolean fileExists = (deleteFiles && activity.hasCachedFile(key));

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(key, false);
                                    changedList = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are downloaded only with auto-download on, without
                            // autoplay, and never for live streams.
                            if (downloadFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING record on any track other than the one
                                // the player is on is set back to STOPPED.
                                if (!isPlaylist || !isPlayTrack) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            }
                        }

                        // Rows other than the player's current track are finished at this point.
                        if (!isPlaylist || !isPlayTrack)
                            continue;

                        // This is the track the player is on; make the cache item match.

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                changedList = true;
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                changedList = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            changedList = true;
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked, since no
                    // current track can be known.
                    for (int index = 0; index < len; ++index) {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        String key = item.uri;

                        if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).downloaded
                                && !(deleteFiles && activity.hasCachedFile(key))) {
                            activity.cacheService.setDownloaded(key, false);
                            changedList = true;
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox it; true means at least one record changed.
            return new Boolean(changedList);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean updateItems = (Boolean) result;

                // Rows are redrawn only when the task finished without being cancelled and
                // something changed.
                if (updateItems && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Saves the dialog fields, the pending track, the refresh flags and the status text under the
     * StateKey names that onCreate reads back; the scroll offset is read from the live dialog view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable(StateKey.PENDING_TRACK, pendingTrackItem);

        outState.putString(StateKey.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(StateKey.SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(StateKey.TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(StateKey.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKey.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKey.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKey.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKey.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKey.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(StateKey.START_PROGRESS, refreshAnimating);
        outState.putBoolean(StateKey.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(StateKey.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(StateKey.STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A defaultBg of -1 leaves the control bar background unchanged; inverseFg goes to
     * applyToolbarColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBg, int inverseFg) {
        if (defaultBg != -1) {
            toolbarColor = defaultBg;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(inverseFg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the scroll row here lets a returning visit or a reload reopen at the same place.
        savePlaylistState();

        retainedOnPause = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list the manager's stored status decides the action: EXPANDED starts a
        // new expansion, SAVED reloads the file if it is over a day old (86400000 ms), and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282770_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.

                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnPause = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the preferred player type, binds to the playback service unless bound or a bind is
     * already pending, and registers the three receivers. Each receiver is registered only while
     * its field is null, which matches the unregister-and-null steps in onStop. It then refreshes
     * the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // The START action with player type 0 is the intent used for binding, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves the list to file unless the manager is busy, cancels the cache task, unbinds and
     * clears both service flags so onStart binds again, and unregisters every receiver. Setting
     * seekBar to null ends the progressUpdater loop on its next tick, and clearing trackTitleView
     * makes the title reload later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio282770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * On connection it takes the service from the binder's reference, refreshes the seek bar,
     * starts blinking if paused, and reconciles playlists: an empty service list gets this one,
     * and a matching one replaces the local list so both share a current track. A pending load
     * then starts track 0, and the indicators are refreshed from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();

                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcList)) {
                    // Use the service's copy so the current track stays in sync.

                    playlist = svcList;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcList);
                }

                if (loadPending) {
                    playTrackAt(0);
                    loadPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here; audioService keeps pointing at the old instance
            // until the next connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Once bound, the cache service is told to load the records stored in the cache file
            // for this screen.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio282770_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Each tick alternates the current-time view between visible and invisible to show that
     * playback is paused. It starts when playback pauses and stops on playing, stopped and
     * preparing states and in onDestroy, and those paths also make the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * to the service and redraw the list; LOADED also saves the file and refreshes the seek bar
     * and blinker. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // needSync is computed before playlist is replaced, so it compares the service's
                // list with the old local list.
                boolean needSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlst = Audio282770_PlaylistManager.getCurrentPlaylist();

                if (newPlst != null) {
                    playlist = newPlst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Restore indicators to saved values.

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written straight back, so the modes just applied are
                    // stored in the file.
                    savePlaylistToFile();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlst = Audio282770_PlaylistManager.getCurrentPlaylist();

                if (newPlst != null) {
                    playlist = newPlst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Restore indicators to saved values.

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no new list came back, so the refresh icon never
                // keeps spinning.
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING needs an action here.
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(status);

                    switch (newStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's list, then updates the
     * controls for state changes, seek positions, now-playing text and error messages. After each
     * state change the rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Playing restarts progress and stops blinking. Paused shows the play button
                    // and blinks. Stopped resets the bar to 0 and clears the title. Preparing
                    // shows the new title with the bar at 0.
                    switch (state) {
                        case Playing:
                            updateSeekBar();   // update progress
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                                progressBlinker.start();

                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra(
                                "com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");

                    // An empty title shows no_track. While stopped, a new title is replaced by an
                    // empty one unless the status already shows no_track, so a stopped player does
                    // not advertise a track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            title = "";
                        }
                    }

                    setTrackTitle(title);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");

                    if (message != null) {
                        // Errors show in the title line, where they stay until the next title
                        // update.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Posted to the handler when opening an asset fails; it only removes the progress dialog.
     */
    public class TrackInfoFailure implements Runnable {
        TrackInfoFailure(Audio282770 activity) {
            this.activity = activity;
        }

        private Audio282770 activity;

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DialogID.GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Receives tags from the asset or remote info task. A null result falls back to the item title
     * with no artist, album or year. The fields are written here and the dialog is switched on the
     * main thread through TrackInfoComplete.
     */
    public class TrackInfoCallback implements com.mivatra.sdfawertasdafasd.TrackInfoCallback {
        TrackInfoCallback(Audio282770 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        Audio282770 activity;
        AudioItem item;

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info != null) {
                onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
            } else {
                onTrackInfoLoaded(item.title, null, null, null);
            }
        }

        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
            activity.trackInfoTask = null;

            activity.trackInfoTitle = title;
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            // The description always comes from the playlist item, never from the fetched tags.
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;

            if (activity.handler != null) {
                activity.handler.post(new TrackInfoComplete(activity));
            }
        }
    }

    /**
     * Removes the progress dialog, clears the pending track, and sets showingTrackInfo before
     * showDialog, so onPrepareDialog sees the flag and fills the view.
     */
    public class TrackInfoComplete implements Runnable {
        TrackInfoComplete(Audio282770 activity) {
            this.activity = activity;
        }

        Audio282770 activity;

        @Override
        public void run() {
            activity.removeDialog(DialogID.GETTING_TRACK_INFO);

            activity.pendingTrackItem = null;
            activity.showingTrackInfo = true;
            activity.showDialog(DialogID.TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and the pending track only when no task is running, so a fetch
     * that has already started keeps its dialog.
     */
    public class ClearPendingTrackInfo implements Runnable {
        ClearPendingTrackInfo(Audio282770 activity) {
            this.activity = activity;
        }

        private Audio282770 activity;

        @Override
        public void run() {

            // If the task never started then clear out this reference.

            if (activity != null && activity.trackInfoTask == null) {
                activity.pendingTrackItem = null;
                activity.removeDialog(DialogID.GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * onResult goes straight to showTrackInfo. For error codes -3 and -1 the reported text is
     * stored in lastBadHtml, and isNewHtml compares a track URI with it before starting another
     * metadata fetch.
     */
    public class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
        MetadataLoadCallback(Audio282770 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        Audio282770 activity;
        AudioItem item;

        @Override
        public void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String text, int code) {
            if (code == -3 || code == -1)
                activity.lastBadHtml = text;
        }
    }

    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog and checked in
     * onCreateDialog and onPrepareDialog.
     */
    private interface DialogID {
        int TRACK_INFO = 2;
        int GETTING_TRACK_INFO = 3;
    }

    /**
     * Context-menu group ids: onCreateTrackContextMenu adds entries under them and
     * onContextItemSelected switches on them, so each value must stay unique.
     */
    private interface AudioGroupID {
        int GET_TRACK_INFO = 6;
        int SET_RINGTONE = 1;
        int SET_NOTIFICATION = 2;
        int SET_ALARM = 3;
        int SHARE = 4;

        int PLAY_STREAMED = 14;
        int PLAY_LOCAL = 15;

        int PAUSE_PLAYING = 16;
        int STOP_PLAYING = 17;

        int DOWNLOAD = 11;
        int DOWNLOAD_ONLY = 12;
        int CANCEL_DOWNLOAD = 13;
        int RESET_TO_START = 18;

        int DELETE_CACHED_FILE = 19;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each saved value is found again only
     * through the same constant.
     */
    private interface StateKey {
        String TRACK_INFO_TITLE = "TrackInfoTitle";
        String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        String TRACK_INFO_ARTIST = "TrackInfoArtist";
        String TRACK_INFO_YEAR = "TrackInfoYear";
        String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        String LAST_BAD_HTML = "LastBad7Html";
        String PENDING_TRACK = "GettingTrackInfo";
        String TRACK_SCROLL_Y = "TrackInfoScrollY";
        String STATUS_TEXT = "StatusText";
        String START_PROGRESS = "StartProgressWhenActionReady";
        String NEED_REFRESH_ACTION = "NeedRefreshAction";
        String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    }
}
