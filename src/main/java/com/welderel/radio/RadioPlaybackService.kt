package com.welderel.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.welderel.radio.data.NowPlaying
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationCodec
import com.welderel.radio.widget.RadioWidgetProvider
import com.welderel.radio.widget.RadioWidgetSquareProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The radio's media service: one long-lived ExoPlayer session shared by the
 * app and the media notification.
 *
 * Also handles the wake-up alarm: started as a foreground service, it plays
 * the station on the alarm stream, ramping the volume up from quiet to full,
 * and switches back to ordinary media audio after 90 s.
 */
class RadioPlaybackService : MediaSessionService() {

    /**
     * Built in onCreate, so touching it before onCreate throws; the ramp, the alarm path and the
     * session wrapper all drive this one instance.
     */
    private lateinit var engine: ExoPlayer
    private var mediaSession: MediaSession? = null
    private var nowPlayingWatcher: Job? = null
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failed child from cancelling the
     * scope; onDestroy cancels it.
     */
    private val watcherScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        engine = ExoPlayer.Builder(this)
            .setAudioAttributes(mediaAudio(), /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)   // pause when headset unplugs
            .setWakeMode(C.WAKE_MODE_NETWORK)    // keep the socket alive offscreen
            .build()
        // Mirrors play state and the loaded stream into Prefs for the home-screen widgets.
        engine.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                val p = Prefs(this@RadioPlaybackService)
                // Counts as playing whenever playback is wanted and hasn't ended, so buffering
                // reads as playing; idle (stopped, or failed on a stream error) does not.
                val nowPlaying = player.playWhenReady &&
                    player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE
                val stream = player.currentMediaItem?.mediaId
                // Writes and refreshes both widget types only on a change, not on every event
                // batch.
                if (p.playing != nowPlaying || p.playingStream != stream) {
                    p.playing = nowPlaying
                    p.playingStream = stream
                    RadioWidgetProvider.refresh(this@RadioPlaybackService)
                    RadioWidgetSquareProvider.refresh(this@RadioPlaybackService)
                }
            }
        })

        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // LiveMetadataPlayer wraps the engine for the session; the notification
        // is re-posted on each now-playing title change so the shade redraws.
        mediaSession = MediaSession.Builder(this, LiveMetadataPlayer(engine))
            .setSessionActivity(openApp)
            .build()
        setMediaNotificationProvider(DefaultMediaNotificationProvider(this).apply {
            setSmallIcon(R.drawable.ic_stat_radio)
        })
        // Each new now-playing title re-posts the session notification, and runCatching keeps one
        // failed update from ending the collection.
        nowPlayingWatcher = watcherScope.launch {
            NowPlaying.title.collect {
                mediaSession?.let { session ->
                    runCatching { onUpdateNotification(session) }
                }
            }
        }
    }

    /**
     * Only the alarm action is handled here and kept sticky; every other start goes to
     * MediaSessionService's own handling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_ALARM) {
            startAlarm(intent.getStringExtra(EXTRA_STATION))
            return START_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startAlarm(stationJson: String?) {
        // A missing extra or a null decode returns at once, with nothing played.
        val station = StationCodec.fromJson(stationJson) ?: return
        // Saving the station as the last one keeps it current for the app after the alarm.
        Prefs(this).lastStation = station
        // Go foreground before starting playback.
        startForeground(1001, alarmNotification(station))
        // Play on the alarm stream.
        // ExoPlayer handles audio focus only for media and game usage, so the alarm plays without it.
        engine.setAudioAttributes(alarmAudio(), false)
        // The item must be set and prepared before play, or there is nothing to start.
        engine.setMediaItem(mediaItem(station))
        engine.prepare()
        engine.play()
        startAlarmRamp()
        // Back to ordinary media audio after a while.
        Handler(Looper.getMainLooper()).postDelayed(
            { engine.setAudioAttributes(mediaAudio(), true) }, ALARM_AUDIO_RESET_MS,
        )
    }

    /**
     * Holds the running ramp so a new alarm or onDestroy can remove it from the handler.
     */
    private var alarmRamp: Runnable? = null

    private fun startAlarmRamp() {
        // Drops any earlier ramp, so two alarms never step the volume at once.
        alarmRamp?.let { mainHandler.removeCallbacks(it) }
        engine.volume = ALARM_START_VOLUME
        var step = 0
        val ramp = object : Runnable {
            override fun run() {
                // Volume climbs linearly from the start level to full. At step 20 of 40, k = 0.5
                // and volume = 0.06 + 0.94 × 0.5 = 0.53.
                step++
                val k = step.toFloat() / ALARM_RAMP_STEPS
                engine.volume = (ALARM_START_VOLUME + (1f - ALARM_START_VOLUME) * k)
                    .coerceIn(0f, 1f)
                // Reposts itself until step reaches ALARM_RAMP_STEPS; the last run sets volume to
                // exactly 1.0.
                if (step < ALARM_RAMP_STEPS) mainHandler.postDelayed(this, ALARM_RAMP_STEP_MS)
            }
        }
        alarmRamp = ramp
        mainHandler.postDelayed(ramp, ALARM_RAMP_STEP_MS)
    }

    /**
     * Initialised with the instance, so it already exists when onCreate and the ramp use it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun alarmNotification(station: Station): Notification {
        // Channels exist only from API 26; creating one with an existing id leaves that channel in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    ALARM_CHANNEL_ID, "Wake-up alarm", NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        // Request code 1 keeps this PendingIntent apart from the session's one with code 0, and
        // NEW_TASK lets it start the activity from a service.
        val open = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and alarm-category, so the foreground alarm notice can't be swiped away while it
        // plays.
        return NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentTitle(station.name)
            .setContentText("Wake-up alarm")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * Media and alarm attributes differ only in usage; the usage picks which system volume stream
     * applies.
     */
    private fun mediaAudio() = AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    private fun alarmAudio() = AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_ALARM)
        .build()

    /**
     * Every controller gets the same session, which is null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        // Stops a pending ramp step so it can't touch the engine after release.
        alarmRamp?.let { mainHandler.removeCallbacks(it) }
        alarmRamp = null
        nowPlayingWatcher?.cancel()
        watcherScope.cancel()
        // The session's player is released before the session itself.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        private const val ACTION_ALARM = "com.welderel.radio.action.ALARM"
        private const val EXTRA_STATION = "alarm_station"
        private const val ALARM_CHANNEL_ID = "wake_up_alarm"
        /**
         * 40 steps of 500 ms give a 20 s ramp, from 0.06 up to full volume.
         */
        private const val ALARM_RAMP_STEPS = 40
        private const val ALARM_RAMP_STEP_MS = 500L
        private const val ALARM_START_VOLUME = 0.06f
        /**
         * After 90 s the engine goes back to media audio; the volume stays at whatever the ramp
         * reached.
         */
        private const val ALARM_AUDIO_RESET_MS = 90_000L

        /**
         * Encodes the station as JSON under the alarm action; starting it as a foreground service
         * requires startAlarm's startForeground call soon after.
         */
        fun startAlarm(context: Context, station: Station) {
            val intent = Intent(context, RadioPlaybackService::class.java)
                .setAction(ACTION_ALARM)
                .putExtra(EXTRA_STATION, StationCodec.toJson(station))
            ContextCompat.startForegroundService(context, intent)
        }

        /** Also used by PlaybackCommandReceiver to load a widget's station into the session. */
        internal fun mediaItem(station: Station): MediaItem {
            val metadata = MediaMetadata.Builder()
                .setTitle(station.name)
                .setArtist(station.meta)
                .setAlbumTitle("WeldeRel Radio")
                .apply {
                    // Artwork is set only for values starting with "http"; anything else leaves the
                    // item without an artwork URI.
                    station.artwork.takeIf { it.startsWith("http") }
                        ?.let { setArtworkUri(Uri.parse(it)) }
                }
                .build()
            // The stream URL serves as both media id and playback URI.
            return MediaItem.Builder()
                .setMediaId(station.streamUrl)
                .setUri(station.streamUrl)
                .setMediaMetadata(metadata)
                .build()
        }
    }
}
