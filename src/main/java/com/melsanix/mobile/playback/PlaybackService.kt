/*
 * Runs the background media session that lets the notification and outside controllers drive the
 * app's single player, and shows a like button beside previous, play/pause and next. onCreate
 * creates the notification channel, installs the notification provider and builds the session on
 * the engine's sessionPlayer, so skips reach the view model's onSkip hook and not the raw player.
 * The like state lives only in the session's media button preferences: refreshLike and the custom
 * like command look it up or toggle it in app.liked on the main scope, then showLike redraws the
 * heart. onDestroy undoes onCreate in reverse order.
 */
package com.melsanix.mobile.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 后台播放服务：播放引擎的媒体会话与播放通知（喜欢、上一首、播放/暂停、下一首）。 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    /**
     * Main-thread scope for the liked-store lookups; cancelled in onDestroy so no lookup redraws a
     * released session.
     */
    private val scope = MainScope()
    private val app get() = application as MelsanixApp
    /**
     * One command instance serves both the grant in onConnect and the heart button, and its action
     * string is what onCustomCommand matches.
     */
    private val likeCommand = SessionCommand(ACTION_LIKE, Bundle.EMPTY)

    /**
     * Fires on every item change, including the engine's gapless move into its queued item, so the
     * heart follows the new track.
     */
    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = refreshLike()
    }

    override fun onCreate() {
        super.onCreate()
        // Low importance keeps the ongoing playback notification silent; the channel must exist
        // before the provider posts on CHANNEL_ID.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.playback_channel_name))
                .setDescription(getString(R.string.playback_channel_desc))
                .build(),
        )
        setMediaNotificationProvider(Notifications())
        // Tapping the notification opens MainActivity; recent Android versions require
        // FLAG_IMMUTABLE on PendingIntents.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The session wraps sessionPlayer, not player, so previous and next from any controller
        // are forwarded to the engine's onSkip.
        session = MediaSession.Builder(this, app.playerEngine.sessionPlayer)
            .setSessionActivity(open)
            .setCallback(object : MediaSession.Callback {
                // Every controller is accepted with the default commands plus the like command;
                // without that addition no controller could send it.
                override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
                    MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().add(likeCommand).build(),
                        )
                        .build()

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> {
                    val track = app.playerEngine.current
                    // Only the like action with a loaded track does anything; the toggle runs
                    // asynchronously and its new state redraws the heart.
                    if (customCommand.customAction == ACTION_LIKE && track != null) {
                        scope.launch { showLike(app.liked.toggle(track)) }
                    }
                    // Success is returned at once, before and whatever the toggle's outcome.
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            })
            .build()
        app.playerEngine.player.addListener(listener)
        refreshLike()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Reverse of onCreate: detaching first means no transition schedules work on a cancelled scope
     * or a released session.
     */
    override fun onDestroy() {
        app.playerEngine.player.removeListener(listener)
        scope.cancel()
        session?.release()
        session = null
        super.onDestroy()
    }

    private fun refreshLike() {
        // With nothing loaded the heart stays as it was.
        val id = app.playerEngine.current?.id ?: return
        scope.launch { showLike(app.liked.isLiked(id)) }
    }

    /**
     * Replaces all button preferences with the single heart: filled icon and the un-like label
     * when liked, the outline and like label otherwise.
     */
    private fun showLike(liked: Boolean) {
        session?.setMediaButtonPreferences(
            listOf(
                CommandButton.Builder(if (liked) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
                    .setSessionCommand(likeCommand)
                    .setCustomIconResId(if (liked) R.drawable.ic_notif_liked else R.drawable.ic_notif_like)
                    .setDisplayName(if (liked) "取消喜欢" else "喜欢")
                    .build(),
            ),
        )
    }

    /** The default media notification with the app's icons. */
    private inner class Notifications : DefaultMediaNotificationProvider(
        this, { NOTIFICATION_ID }, CHANNEL_ID, R.string.playback_channel_name,
    ) {
        init {
            setSmallIcon(R.drawable.ic_stat_music)
        }

        // The preferences (the heart) come first, then previous, play/pause and next;
        // playerCommands is not consulted, so the three transport buttons always appear.
        override fun getMediaButtons(
            session: MediaSession,
            playerCommands: Player.Commands,
            mediaButtonPreferences: ImmutableList<CommandButton>,
            showPauseButton: Boolean,
        ): ImmutableList<CommandButton> {
            fun button(icon: Int, res: Int, name: String, command: Int) =
                CommandButton.Builder(icon).setPlayerCommand(command).setCustomIconResId(res).setDisplayName(name).build()
            return ImmutableList.builder<CommandButton>()
                .addAll(mediaButtonPreferences)
                .add(button(CommandButton.ICON_PREVIOUS, R.drawable.ic_notif_prev, "上一首", Player.COMMAND_SEEK_TO_PREVIOUS))
                .add(
                    if (showPauseButton) button(CommandButton.ICON_PAUSE, R.drawable.ic_notif_pause, "暂停", Player.COMMAND_PLAY_PAUSE)
                    else button(CommandButton.ICON_PLAY, R.drawable.ic_notif_play, "播放", Player.COMMAND_PLAY_PAUSE),
                )
                .add(button(CommandButton.ICON_NEXT, R.drawable.ic_notif_next, "下一首", Player.COMMAND_SEEK_TO_NEXT))
                .build()
        }
    }

    /**
     * NOTIFICATION_ID is the fixed id the provider's lambda hands out for the playback
     * notification.
     */
    companion object {
        const val CHANNEL_ID = "melsanix_playback"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_LIKE = "com.melsanix.mobile.LIKE"
    }
}
