/*
 * Plays an urgent alarm: a looping alarm sound plus repeating vibration that runs until stop is
 * called or a coroutine timer fires handleTimeout. start first raises a muted alarm stream, then
 * starts vibration, then prepares a MediaPlayer asynchronously and falls back to a Ringtone chosen
 * from several default URIs. A session token is bumped when a new alarm begins and on every stop
 * or timeout, so late prepared or error callbacks and the fallback can tell they belong to an
 * ended session and drop their player. Mutable state is changed under the object's monitor, while
 * isAlerting and activeTodoId are volatile so callers can read them without the lock.
 */
package online.rendatra.hub.core.notification

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 紧急事件专用报警播放器（全局单例）。
 *
 * 功能特性：
 * - 报警音持续循环播放，直到手动调用 [stop] 停止或超时（默认 60 秒）。
 * - 使用系统默认闹钟音（RingtoneManager.TYPE_ALARM）。
 * - 播放报警时设备持续震动。
 * - 主音频链路使用 MediaPlayer 异步接口（prepareAsync/setOnPreparedListener）。
 * - MediaPlayer 创建/准备失败时自动降级到 RingtoneManager 播放，保证声音兜底。
 * - 停止逻辑中 MediaPlayer 因状态不符抛出的异常会被内部捕获并忽略。
 * - 提供 [isAlerting] 供外部（如前台 UI）查询当前是否正处于报警期。
 */
object UrgentAlarmPlayer {
    private const val TAG = "UrgentAlarmPlayer"
    /**
     * Used as seconds and multiplied by 1000L before delay, so 60 becomes a 60000 ms timer.
     */
    const val DEFAULT_TIMEOUT_SECONDS = 60

    /**
     * Assigned only after prepareAsync has been issued; async callbacks compare their player to
     * this reference by identity to decide whether they are still current.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only when a fallback ringtone actually started playing.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    /**
     * True from the start of a new session until stop or handleTimeout clears it.
     */
    @Volatile
    var isAlerting: Boolean = false
        private set

    /**
     * start replaces this only when given a non-null callback, so a renewing call without one
     * keeps the earlier callback; stop drops it and handleTimeout takes it.
     */
    private var onTimeoutCallback: (() -> Unit)? = null

    /**
     * The value -1 means the alert is not tied to a specific item; start with -1 leaves any
     * earlier id in place.
     */
    @Volatile
    var activeTodoId: Long = -1L
        private set

    /**
     * A -1 argument matches any active alert: while alerting for id 7, ids 7 and -1 give true and
     * 8 gives false.
     */
    fun isAlertingFor(todoId: Long): Boolean {
        return isAlerting && (activeTodoId == todoId || todoId == -1L)
    }

    /**
     * Timers run on the main dispatcher, and the SupervisorJob keeps one failed or cancelled child
     * from cancelling the scope for later timers.
     */
    private val playerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var timeoutJob: Job? = null

    // ==================== 报警管理（Session 防重入逻辑） ======================

    private var currentSessionToken = 0L

    /**
     * Each step runs in its own try block, so a throwing stop still lets reset and release run;
     * callers pass lambdas to choose which steps apply.
     */
    internal fun releaseMediaPlayerSafely(
        stopFn: () -> Unit,
        resetFn: () -> Unit,
        releaseFn: () -> Unit,
    ) {
        try {
            stopFn()
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring MediaPlayer.stop() error (e.g. Preparing state)", e)
        }

        try {
            resetFn()
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring MediaPlayer.reset() error", e)
        }

        try {
            releaseFn()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing MediaPlayer", e)
        }
    }

    @Synchronized
    fun start(
        context: Context,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
        todoId: Long = -1L,
        onTimeout: (() -> Unit)? = null
    ) {
        // 注册回调，不论是否开启过新链路，均完成绑定
        if (onTimeout != null) {
            onTimeoutCallback = onTimeout
        }

        if (todoId != -1L) {
            activeTodoId = todoId
        }

        // Renewal needs a live player or ringtone; if every sound path failed, the call falls
        // through and tries a full new session instead.
        if (isAlerting && (mediaPlayer != null || ringtone != null)) {
            // 已经在报警，只刷新超时计划
            Log.i(TAG, "UrgentAlarmPlayer is already alerting, renewing timeout timer for $timeoutSeconds s")
            // Only the renewed delay stays active: renewing with 30 s at second 50 of a 60 s alert
            // stops it at second 80 rather than 60.
            timeoutJob?.cancel()
            timeoutJob = playerScope.launch {
                delay(timeoutSeconds * 1000L)
                Log.i(TAG, "Urgent alarm reached renewed timeout (${timeoutSeconds}s), stopping automatically")
                handleTimeout()
            }
            return
        }

        // The prepared and error callbacks and the ringtone fallback all capture this context.
        val appContext = context.applicationContext
        // Pre-increment gives this session a token no earlier callback holds.
        val sessionToken = ++currentSessionToken
        isAlerting = true

        // 闹钟 Stream 音量为 0 时，调到最大音量的 80%（至少为 1）
        try {
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                val volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // Only a volume of exactly 0 is changed, and flag 0 shows no volume UI; with max 7
                // the target is (5.6).toInt() = 5, and with max 1 it is 0, raised to 1.
                if (volume == 0 && maxVolume > 0) {
                    val targetVolume = (maxVolume.toFloat() * 0.8f).toInt().coerceAtLeast(1)
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0)
                    Log.i(TAG, "Unmuted STREAM_ALARM from 0 to $targetVolume")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to adjust STREAM_ALARM volume", e)
        }

        // 1. 启动震动
        try {
            vibrator = getVibrator(appContext)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            
            // 800ms 震动 / 300ms 间隔，从下标 0 开始无限循环
            val pattern = longArrayOf(0, 800, 300, 800, 300)
            // Repeat index 0 restarts the whole pattern from its first entry, so vibration lasts
            // until cancel is called.
            val vibrationEffect = VibrationEffect.createWaveform(pattern, 0)
            // If no vibrator service is found this does nothing, and the alert continues with
            // sound only.
            vibrator?.vibrate(vibrationEffect, audioAttributes)
            Log.i(TAG, "Urgent alarm vibration started")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start vibration for urgent alarm", e)
        }

        // 2. 播放声音（ALARM -> NOTIFICATION -> RINGTONE 降级链）
        try {
            // 获取报警铃声 URI
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: Settings.System.DEFAULT_ALARM_ALERT_URI

            // Synchronous setup failures such as setDataSource go straight to the ringtone
            // fallback with the same URI, while the outer try catches anything thrown before this
            // point.
            try {
                // 使用 ALARM USAGE 的异步 MediaPlayer
                val newPlayer = MediaPlayer()
                newPlayer.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    setDataSource(appContext, alarmUri)
                    // Looping keeps the sound going until stop or the timeout releases the player.
                    isLooping = true

                    // prepareAsync 不会阻塞；必须用 listener 校验 session，
                    // 避免异步准备完成时 stop/新 start 已经切换过状态。
                    setOnPreparedListener { player ->
                        val shouldStart = synchronized(this@UrgentAlarmPlayer) {
                            // The check also fails once the fallback or a stop has cleared
                            // mediaPlayer, because the identity comparison no longer matches.
                            shouldAcceptAsyncPlayerCallback(
                                callbackSession = sessionToken,
                                activeSession = currentSessionToken,
                                isCurrentPlayer = mediaPlayer === player,
                                alerting = isAlerting,
                            )
                        }
                        if (!shouldStart) {
                            Log.w(TAG, "Discarding stale MediaPlayer in onPrepared (session=$sessionToken)")
                            // A stale player never started, so only reset and release are run.
                            releaseMediaPlayerSafely(
                                stopFn = {},
                                resetFn = { player.reset() },
                                releaseFn = { player.release() },
                            )
                            return@setOnPreparedListener
                        }

                        try {
                            // If start throws, the fallback releases this player, which is still
                            // mediaPlayer, and tries ringtones instead.
                            player.start()
                            Log.i(TAG, "MediaPlayer started asynchronously")
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to start MediaPlayer on prepared, falling back to Ringtone", e)
                            playRingtoneFallback(appContext, alarmUri, sessionToken)
                        }
                    }

                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // an on-completion listener.
                    setOnErrorListener { player, what, extra ->
                        val isCurrent = synchronized(this@UrgentAlarmPlayer) {
                            shouldAcceptAsyncPlayerCallback(
                                callbackSession = sessionToken,
                                activeSession = currentSessionToken,
                                isCurrentPlayer = mediaPlayer === player,
                                alerting = isAlerting,
                            )
                        }
                        if (!isCurrent) {
                            releaseMediaPlayerSafely(
                                stopFn = {},
                                resetFn = { player.reset() },
                                releaseFn = { player.release() },
                            )
                            return@setOnErrorListener true
                        }

                        Log.w(TAG, "MediaPlayer asynchronous error (what=$what, extra=$extra), triggering Ringtone fallback")
                        // The fallback repeats the session check under the lock and releases this
                        // player before trying ringtones.
                        playRingtoneFallback(appContext, alarmUri, sessionToken)
                        true
                    }

                    prepareAsync()
                }
                // The callbacks take this object's lock, which start holds until it returns, so
                // they run only after this assignment is visible.
                mediaPlayer = newPlayer
                Log.i(TAG, "MediaPlayer prepareAsync initiated with alarm URI: $alarmUri")
            } catch (e: Exception) {
                Log.w(TAG, "MediaPlayer synchronous setup failed with alarmUri, attempting Ringtone fallback", e)
                playRingtoneFallback(appContext, alarmUri, sessionToken)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Complete audio playback setup failed", e)
        }

        // 3. 超时定时器：超过指定秒数自动停止
        // A timer left over from an earlier session would stop this one before its own timeout.
        timeoutJob?.cancel()
        // Every new session gets its own timer, even when no sound could be started.
        timeoutJob = playerScope.launch {
            delay(timeoutSeconds * 1000L)
            Log.i(TAG, "Urgent alarm reached timeout (${timeoutSeconds}s), stopping automatically")
            handleTimeout()
        }
    }

    /**
     * Runs from the timer coroutine; it resets the same state as stop, but hands back the stored
     * callback instead of discarding it.
     */
    internal fun handleTimeout() {
        // 在锁内取出当前绑定的 callback 并重置全部状态
        val callbackToRun = synchronized(this) {
            val cb = onTimeoutCallback
            onTimeoutCallback = null
            timeoutJob = null
            // Bumping the token makes any pending prepared or error callback discard its player.
            currentSessionToken++
            isAlerting = false
            activeTodoId = -1L
            stopAudioAndVibrationInternal()
            cb
        }
        
        // 在锁外执行超时回调
        if (callbackToRun != null) {
            try {
                // Runs outside the lock, so other threads are not blocked while it executes; if it
                // calls start, that call sees isAlerting false and opens a fresh session.
                callbackToRun()
            } catch (e: Exception) {
                Log.w(TAG, "Error executing onTimeout callback", e)
            }
        }
    }

    /**
     * Candidates are tried in order and the first that plays wins; distinct means a preferred URI
     * equal to the default alarm URI is tried only once.
     */
    private fun playRingtoneFallback(context: Context, preferredUri: Uri, sessionToken: Long) {
        try {
            synchronized(this@UrgentAlarmPlayer) {
                if (!isAlerting || sessionToken != currentSessionToken) {
                    return
                }

                try { mediaPlayer?.release() } catch (e: Exception) { }
                mediaPlayer = null

                val fallbackUris = listOf(
                    preferredUri,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    Settings.System.DEFAULT_ALARM_ALERT_URI,
                )
                    .filterNotNull()
                    .distinct()

                var started = false
                for (uri in fallbackUris) {
                    try {
                        // A URI that yields no Ringtone is skipped without counting as a failure.
                        val fallback = RingtoneManager.getRingtone(context, uri) ?: continue
                        // Ringtone looping exists only from API 28; on older devices the fallback
                        // sound plays once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            fallback.isLooping = true
                        }
                        fallback.audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                        fallback.play()
                        ringtone = fallback
                        started = true
                        Log.i(TAG, "Ringtone fallback started successfully with URI: $uri")
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Ringtone attempt failed for URI: $uri", e)
                    }
                }

                if (!started) {
                    Log.e(TAG, "All candidate ringtone fallback URIs failed")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ringtone fallback completely failed", e)
        }
    }

    /**
     * Dropping the callback means a stop never triggers onTimeout, and bumping the token
     * invalidates in-flight async callbacks.
     */
    @Synchronized
    fun stop() {
        timeoutJob?.cancel()
        timeoutJob = null
        onTimeoutCallback = null
        currentSessionToken++
        isAlerting = false
        activeTodoId = -1L
        stopAudioAndVibrationInternal()
    }

    /**
     * A -1 argument never stops anything; otherwise it stops an alert with the same id or one
     * started without an id, so an alert for 7 ignores a call with 8.
     */
    @Synchronized
    fun stopIfActiveFor(todoId: Long) {
        if (todoId == -1L) return
        
        if (isAlerting && (activeTodoId == todoId || activeTodoId == -1L)) {
            stop()
        }
    }

    /**
     * Callers hold the lock; the field is cleared before release so a late callback's identity
     * check fails, and stop is guarded by isPlaying because calling it in some player states
     * throws.
     */
    private fun stopAudioAndVibrationInternal() {
        val player = mediaPlayer
        mediaPlayer = null
        if (player != null) {
            releaseMediaPlayerSafely(
                stopFn = {
                    if (player.isPlaying) {
                        player.stop()
                    }
                },
                resetFn = { player.reset() },
                releaseFn = { player.release() },
            )
        }

        // 停止 Ringtone 降级播放
        try {
            ringtone?.let { r ->
                if (r.isPlaying) {
                    r.stop()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping Ringtone", e)
        } finally {
            ringtone = null
        }

        // 停止震动
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            Log.w(TAG, "Error cancelling Vibrator", e)
        } finally {
            vibrator = null
        }
    }

    /**
     * From API 31 the default vibrator comes from VibratorManager; older versions use the
     * deprecated vibrator service, and both paths may return null.
     */
    private fun getVibrator(context: Context): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Takes plain values and holds no lock itself, so callers read the fields under the lock and
     * pass them in; all three conditions must hold.
     */
    internal fun shouldAcceptAsyncPlayerCallback(
        callbackSession: Long,
        activeSession: Long,
        isCurrentPlayer: Boolean,
        alerting: Boolean,
    ): Boolean {
        return alerting && callbackSession == activeSession && isCurrentPlayer
    }
}
