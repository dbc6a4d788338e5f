/*
 * Keeps read-aloud alive as a foreground service. update() starts the service with a title, a
 * subtitle and a playing flag, and every start command refreshes the media session's metadata and
 * state and reposts the notification. The notification buttons send ACTION_CONTROL intents back to
 * this same service, and media-session callbacks arrive directly; both paths end in control(),
 * which forwards the action word to the static listener. The session is created in onCreate, so it
 * exists before any command is handled.
 */
package app.zalvetia.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/** Servicio en primer plano de la lectura en voz alta: notificación con
 *  controles y sesión de media, que pasan las órdenes al {@link Listener}. */
public class ReadAloudService extends Service {
    private static final String CANAL = "lectura";
    private static final int NOTIFICACION = 7;
    static final String ACTION_CONTROL = "app.zalvetia.reader.aloud.CONTROL";
    static final String ACTION_UPDATE = "app.zalvetia.reader.aloud.UPDATE";

    /**
     * Receives the plain action words "play", "pause", "stop", "next" and "prev".
     */
    interface Listener { void onControl(String action); }

    /**
     * Set from outside the service; while it is null, every control is dropped.
     */
    static Listener listener;

    private MediaSessionCompat session;
    private String titulo = "Zalvetia";
    private String artista = "";
    private boolean playing = true;

    static void update(Context c, String titulo, String artista, boolean play) {
        Intent i = new Intent(c, ReadAloudService.class)
                .setAction(ACTION_UPDATE)
                .putExtra("title", titulo)
                .putExtra("subtitle", artista)
                .putExtra("playing", play);
        // From Android O on, this start must be followed by startForeground, which onStartCommand
        // does on every command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    /**
     * Stopping runs onDestroy, which deactivates and releases the media session.
     */
    static void stop(Context c) { c.stopService(new Intent(c, ReadAloudService.class)); }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Low importance lets the notification show without sound, and the channel hides the
        // launcher badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CANAL, "Lectura en voz alta", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        session = new MediaSessionCompat(this, "Zalvetia");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { control("play"); }
            @Override public void onPause() { control("pause"); }
            @Override public void onStop() { control("stop"); }
            @Override public void onSkipToNext() { control("next"); }
            @Override public void onSkipToPrevious() { control("prev"); }
        });
        session.setActive(true);
    }

    private void control(String action) {
        // The listener is read once into a local, so the null check and the call use the same
        // value.
        Listener l = listener;
        if (l != null) l.onControl(action);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Only ACTION_CONTROL is matched. Any other non-null intent, ACTION_UPDATE included, is
        // read as an update. A null intent just reposts the current state.
        if (i != null && ACTION_CONTROL.equals(i.getAction())) {
            control(i.getStringExtra("action"));
        } else if (i != null) {
            // A missing title keeps the previous one, but a missing subtitle is cleared to empty.
            // For example, update(c, "Chapter 2", null, true) keeps no old subtitle.
            titulo = i.getStringExtra("title") != null ? i.getStringExtra("title") : titulo;
            artista = i.getStringExtra("subtitle") != null ? i.getStringExtra("subtitle") : "";
            // A missing flag counts as playing.
            playing = i.getBooleanExtra("playing", true);
        }
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, titulo)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artista)
                .build());
        // The position is reported as unknown at normal speed, and all six transport actions are
        // always advertised.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING
                                : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        // Rebuilding the notification on each command keeps the middle button and the ongoing flag
        // in step with playing.
        ServiceCompat.startForeground(this, NOTIFICACION, notification(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
        // Not sticky, so the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private PendingIntent action(String action, int req) {
        // The request codes 1, 2 and 3 keep the three PendingIntents apart. Their intents differ
        // only in extras, so one shared code would let FLAG_UPDATE_CURRENT overwrite the others.
        return PendingIntent.getService(this, req,
                new Intent(this, ReadAloudService.class).setAction(ACTION_CONTROL)
                        .putExtra("action", action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification can only be swiped away while paused, because ongoing follows playing.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_zalvetia)
                .setContentTitle(titulo)
                .setContentText(artista)
                .setContentIntent(tap)
                .setOngoing(playing)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Anterior", action("prev", 1));
        // While playing, the button shows pause and sends "pause". While paused, it shows play and
        // sends "play".
        b.addAction(playing ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play,
                playing ? "Pausa" : "Seguir",
                action(playing ? "pause" : "play", 2));
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Parar", action("stop", 3));
        // Compact indices 0, 1 and 2 are the three actions in the order added: previous,
        // play/pause and stop.
        b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        return b.build();
    }

    @Override
    public void onDestroy() {
        session.setActive(false);
        session.release();
        super.onDestroy();
    }
}
