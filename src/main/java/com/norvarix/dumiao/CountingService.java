/*
 * Runs a foreground counting service that reads one number per interval aloud, from a start value
 * toward an optional end value, and plays a chime when the end value is reached. Commands arrive
 * as Intent actions in onStartCommand, which merges settings and drives a state machine: idle,
 * buffering, running, paused and finished. All state is reported to the UI by package-scoped
 * broadcasts. Local speech uses SoundPool, with whole-number clips where they exist and
 * single-character clips otherwise. Online speech is synthesized on a small thread pool into a
 * generation-guarded cache, played through MediaPlayer, and falls back to local speech whenever a
 * value failed to synthesize or failed to play.
 */
package com.norvarix.dumiao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 计数 + 顺读（前台服务）。
 *
 * 本地模式用 SoundPool 播整读素材或单字片段；在线模式先合成后缓存，
 * 合成失败或播放失败时回落本地朗读。
 */
public class CountingService extends Service {

    public static final String ACTION_INIT = "com.norvarix.dumiao.cmd.INIT";
    public static final String ACTION_START = "com.norvarix.dumiao.cmd.START";
    public static final String ACTION_PAUSE = "com.norvarix.dumiao.cmd.PAUSE";
    public static final String ACTION_RESUME = "com.norvarix.dumiao.cmd.RESUME";
    public static final String ACTION_STOP = "com.norvarix.dumiao.cmd.STOP";
    public static final String ACTION_UPDATE = "com.norvarix.dumiao.cmd.UPDATE";
    public static final String ACTION_QUERY = "com.norvarix.dumiao.cmd.QUERY";
    public static final String ACTION_TEST = "com.norvarix.dumiao.cmd.TEST";

    /**
     * Broadcast action for state updates; broadcastState restricts it to this app's package and
     * carries the fields the UI needs to redraw.
     */
    public static final String ACTION_STATE = "com.norvarix.dumiao.STATE";

    /**
     * Values sent in the "state" extra; STATE_BUFFERING below belongs to the same set.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FINISHED = 3;

    // —— 在线缓冲状态 ——
    // 在线模式下启动或续读时，先等几个数值的合成缓存准备好，再开始播音，让"等待感"在开读前释放。
    // 网络慢时最多等到超时即放行（不无限等）。
    public static final int STATE_BUFFERING = 4;
    private static final int BUFFER_WINDOW = 6;       // 要等缓存的数值个数（当前 + 后 5 步）
    private static final long BUFFER_TIMEOUT_START_MS = 10_000L;   // 开读时单次最多等
    private static final long BUFFER_TIMEOUT_RESUME_MS = 3_000L;   // 续读时单次最多等

    /**
     * Also sizes the second dimension of fullRes, giving one slot for each value from 0 to 120.
     */
    private static final int FULL_MAX = 120;        // DUR_MS 已覆盖 0..120；超出走 atomic 拼接
    private static final int FULL_SUFFIX_GAP_MS = 12; // 整读 + 后缀相邻拼接静音

    private static final String CHANNEL_ID = "counting";
    private static final int NOTIF_ID = 1;
    /**
     * Silence in ms inserted between single-character clips in playClips; whole-number chains use
     * FULL_SUFFIX_GAP_MS instead.
     */
    private static final int GAP_MS = 25;

    /**
     * Each CLIP_RES row holds digits 0..9 at indexes 0..9, so a digit value is its own clip index
     * and these constants follow directly after.
     */
    private static final int CLIP_SHI = 10;
    private static final int CLIP_MIAO = 11;
    private static final int CLIP_MIAOZHONG = 12;
    private static final int CLIP_COUNT = 13;

    // 每个音色的单字片段：零..九、十、秒、秒钟
    private static final int[][] CLIP_RES = {
            {R.raw.ling, R.raw.yi, R.raw.er, R.raw.san, R.raw.si, R.raw.wu, R.raw.liu,
                    R.raw.qi, R.raw.ba, R.raw.jiu, R.raw.shi, R.raw.miao, R.raw.miaozhong},
            {R.raw.f_ling, R.raw.f_yi, R.raw.f_er, R.raw.f_san, R.raw.f_si, R.raw.f_wu, R.raw.f_liu,
                    R.raw.f_qi, R.raw.f_ba, R.raw.f_jiu, R.raw.f_shi, R.raw.f_miao, R.raw.f_miaozhong},
            {R.raw.d_ling, R.raw.d_yi, R.raw.d_er, R.raw.d_san, R.raw.d_si, R.raw.d_wu, R.raw.d_liu,
                    R.raw.d_qi, R.raw.d_ba, R.raw.d_jiu, R.raw.d_shi, R.raw.d_miao, R.raw.d_miaozhong}};
    // 与 CLIP_RES 一一对应的朗读时长（ms）
    private static final int[][] CLIP_DUR_MS = {
            {298, 223, 193, 274, 254, 334, 216, 304, 219, 343, 366, 359, 365},
            {348, 282, 211, 377, 358, 395, 257, 386, 248, 460, 450, 372, 418},
            {416, 317, 296, 401, 353, 432, 316, 410, 317, 476, 469, 473, 485}};

    /**
     * Only MODE_SECONDS and MODE_SECONDS_LONG add a suffix clip locally; MODE_CUSTOM changes only
     * the online text and cache key through setCustomSuffix.
     */
    private static final int MODE_DIGITS = 0;
    private static final int MODE_SECONDS = 1;
    private static final int MODE_SECONDS_LONG = 2;
    private static final int MODE_CUSTOM = 3;

    // —— 在线接入 ——
    private static final int PREFETCH_AHEAD = 5;   // 当前值之后提前合成的步数
    /**
     * Indexed by digit value, so charAt(7) gives the character for seven.
     */
    private static final String DIGIT_CHARS = "零一二三四五六七八九";

    /**
     * The set* fields hold the latest merged settings and are read at play time, so an UPDATE
     * takes effect on the next tick without restarting.
     */
    private int setVoice = 0;
    private int setMode = MODE_DIGITS;
    /**
     * Converted to a playback rate by currentRate.
     */
    private int setRateProgress = 5;
    private boolean setSoundOn = true;
    private boolean setOnline = false;            // 在线合成开关（默认关，显式启用）
    private String setOnlineVoiceId = "";         // Fish 在线音色 ID
    private String setOnlineModel = OnlineTts.MODEL_PRIMARY;
    private String setOnlineProvider = OnlineTts.PROVIDER_FISH;
    private String setMimoVoice = OnlineTts.MIMO_VOICE_DEFAULT;
    private float setIntervalSec = 1.0f;          // 读数间隔（秒）
    private String setCustomSuffix = "";

    private int state = STATE_IDLE;
    private int currentValue = 0;

    /**
     * nextValue is what the next tick will read; currentValue is the value read most recently and
     * is what the UI and notification show.
     */
    private int nextValue = 0;
    /**
     * +1 counts up and -1 counts down; it only becomes -1 when an end value below the start is
     * given.
     */
    private int direction = 1;
    private boolean hasEnd = false;
    private int endValue = 0;
    /**
     * Absolute elapsedRealtime target for the next tick; each tick adds one interval to it, so the
     * rhythm stays anchored instead of drifting by handler latency.
     */
    private long nextTickAt = 0L;
    /**
     * 暂停瞬间当前间隔已走过的比例（0→1），随状态广播给 UI。
     */
    private float frozenSweep = 0f;          // sweepFractionNow()

    // 累计已读耗时（ms），暂停时累加，开读/停止时归零
    private long elapsedBaseMs = 0L;
    // 最近一次 RUNNING 起始 elapsedRealtime（用于累加 elapsedBaseMs 实时耗时）
    private long runStartStamp = 0L;

    // 缓冲期等待进度（用于"准备中 n / total"显示）
    private boolean buffering = false;
    /**
     * First value of the buffering window; bufferValueAt walks from it along direction.
     */
    private int bufStartValue = 0;
    /**
     * bufTotal counts the values shown in progress, bufNeed how many leading values must be
     * resolved before reading starts.
     */
    private int bufTotal = 0;
    private int bufNeed = 0;
    /**
     * -1 forces the first pushBufferProgress to broadcast; the broadcast clamps it to 0.
     */
    private int bufReadyShown = -1;

    // 缓冲超时：未全部就绪也先开读
    private final Runnable bufferTimeout = () -> {
        // The buffering check matters because finishBuffering may already have run from
        // checkBufferReady before this timeout fires.
        if (buffering) finishBuffering(true);
    };

    /**
     * Kept so abandonFocus can release the same request that requestFocus built.
     */
    private AudioFocusRequest focusRequest;
    private boolean focusHeld = false;

    // 在线合成/缓存
    private final Map<String, byte[]> onlineCache = new ConcurrentHashMap<>();  // key: onlineKey() → 合成的 mp3 字节
    /**
     * A key, prefixed with the generation it was submitted in, sits in onlineInFlight while its
     * synthesis runs, then moves into onlineCache or onlineFailed; ensurePrefetch skips keys found
     * in any of the three, so a synthesis from an older generation blocks no resubmission.
     */
    private final Set<String> onlineInFlight = ConcurrentHashMap.newKeySet();  // 合成中
    private final Set<String> onlineFailed = ConcurrentHashMap.newKeySet();    // 合成失败
    /**
     * Each synthesis captures this value when it is submitted; runSynth stores results and
     * failures only if it still matches, so bumping it discards stale work.
     */
    private volatile int onlineGen = 0;            // 代际计数：自增后旧合成结果作废
    private volatile boolean onlineFailNoted = false;   // 失败提醒本段一次（广播 onlineNote 给 UI toast）
    private volatile String pendingOnlineNote = null;   // 待发给 UI 的一次性提醒
    private volatile long onlineRetryAfter = 0L;        // 失败后冷却到此 elapsed 时间再重试
    private volatile boolean onlineModelFallback = false; // 402 后降级到 MODEL_FALLBACK，不再重试主模型
    // —— 在线播音：合成字节写入缓存目录的文件后由 MediaPlayer 播放，只保留最新一个文件 ——
    private ExecutorService onlineExec;            // 合成并发池
    /**
     * When runSynth finishes this key it plays the result, or the local test on failure, and
     * clears the field.
     */
    private volatile String pendingOnlineTestKey = null; // 试听占位的 key，成功后由 synth 回调出声
    private MediaPlayer onlinePlayer;
    /**
     * Only the newest temporary file is kept; playOnlineBytes deletes the previous one before
     * writing, and onDestroy deletes the last.
     */
    private File lastPlayFile;
    private int playFileSeq = 0;

    private SoundPool soundPool;
    /**
     * Indexed [voice][clip index] and holds SoundPool sample ids.
     */
    private final int[][] soundIds = new int[CLIP_RES.length][CLIP_COUNT];
    /**
     * Holds raw resource ids after the first pass of initSound, then is overwritten with SoundPool
     * sample ids; 0 means no whole-number clip for that voice and value.
     */
    private final int[][] fullRes = new int[CLIP_RES.length][FULL_MAX + 1];
    private int chimeSoundId = 0;
    private int fullClipTotal = 0;
    /**
     * Incremented only on successful loads; compared with expectedTotal to decide readiness.
     */
    private int loadedCount = 0;
    private boolean soundReady = false;
    private boolean soundError = false;
    /**
     * Set when a test arrives before samples finish loading, and consumed by the load listener.
     */
    private boolean pendingTest = false;
    /**
     * Bumped by stopPlayback; delayed clip posts from playItems compare against their captured
     * value and stay silent once it changes.
     */
    private int playGen = 0;
    /**
     * Stream ids of clips started by the current chain, so stopPlayback can cut them off.
     */
    private final List<Integer> activeStreams = new ArrayList<>();
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Runs on the main looper; ticks, delayed clips, the buffer timeout and posts from runSynth
     * all run on this thread, so the state fields they read are updated in order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Focus changes are ignored; playback goes on regardless of focus loss.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> { };

    // 每个间隔读一个数；到段末播完提示音后收尾
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick still queued after pause, stop or finish changed the state.
            if (state != STATE_RUNNING) return;
            int value = nextValue;
            currentValue = value;
            int playMs = playValue(value);
            // The end value is read first and then the segment finishes; no further tick is
            // posted.
            if (hasEnd && value == endValue) {
                state = STATE_FINISHED;
                broadcastState("tick");
                // The chime waits for the last reading, capped at 1200 ms: playMs 800 chimes at
                // 800 and cleans up at 1450, playMs 3000 chimes at 1200 and cleans up at 1850; 0
                // from online-pending or silent mode chimes at once.
                int chimeDelay = Math.min(Math.max(playMs, 0), 1200);
                handler.postDelayed(() -> {
                    if (chimeSoundId != 0 && soundPool != null) {
                        soundPool.play(chimeSoundId, 1f, 1f, 1, 0, 1f);
                    }
                }, chimeDelay);
                // Releases the wake lock, focus and foreground only after the chime has had time
                // to play.
                handler.postDelayed(() -> {
                    // A segment started since then owns the wake lock, focus and foreground.
                    if (state != STATE_FINISHED) return;
                    releaseWakeLock();
                    abandonFocus();
                    stopForeground(true);
                    broadcastState("finish");
                }, chimeDelay + 650);
                // The UI gets "tick" and "finish-pending" at once and "finish" after the delayed
                // cleanup.
                broadcastState("finish-pending");
                updateNotification();
                return;
            }
            nextValue = value + direction;
            long interval = intervalMs();
            // Schedules against the previous target, not now: with a 1000 ms interval the targets
            // stay at +1000, +2000 and so on, even if a tick runs a few ms late.
            nextTickAt += interval;
            long delay = nextTickAt - SystemClock.elapsedRealtime();
            // For example, if the main thread stalled for 2500 ms on a 1000 ms interval, delay is
            // negative and the next read is simply one interval from now; missed values are not
            // read in a burst.
            if (delay < 0L) {
                // 已落后：从现在起重新计时，不连续补读
                nextTickAt = SystemClock.elapsedRealtime() + interval;
                delay = interval;
            }
            handler.postDelayed(this, delay);
            broadcastState("tick");
            updateNotification();
        }
    };

    private long intervalMs() {
        // Rounded to whole ms: 1.5 s gives 1500; applySettings clamps seconds to 0.5..120, so the
        // result lies in 500..120000.
        return Math.round(setIntervalSec * 1000f);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        initSound();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored; START_NOT_STICKY means the system won't recreate the
        // service with a null intent later.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        switch (intent.getAction()) {
            case ACTION_START:
                applySettings(intent, true);
                doStart(intent);
                break;
            case ACTION_PAUSE:
                doPause();
                break;
            case ACTION_RESUME:
                applySettings(intent, false);
                doResume();
                break;
            case ACTION_STOP:
                doStop();
                break;
            case ACTION_UPDATE:
                applySettings(intent, false);
                // Turning sound off cuts both any SoundPool chain and the online player straight
                // away.
                if (!setSoundOn) stopPlayback();
                // Re-prefetches under the new settings, since a changed voice, mode or model
                // produces new cache keys.
                if (setOnline && (state == STATE_RUNNING || state == STATE_BUFFERING)) {
                    ensurePrefetch(nextValue);
                }
                // 缓冲中关在线 / 换到无voiceId供应商 / MiMo 音色未就绪 → 立刻停止等待并开始播音（走本地），免卡
                if (buffering && (!setOnline
                        || (!OnlineTts.isMimo(setOnlineProvider) && setOnlineVoiceId.isEmpty())
                        || (OnlineTts.isMimo(setOnlineProvider) && !OnlineTts.mimoVoiceReady(this, setMimoVoice)))) {
                    // These are the same conditions under which ensurePrefetch marks the window as
                    // failed and shouldBuffer refuses, so waiting would only end at the timeout.
                    finishBuffering(false);
                }
                break;
            case ACTION_TEST:
                applySettings(intent, true);
                // The online test needs sound on; with sound off, the local test still plays if
                // samples are loaded.
                if (setOnline && setSoundOn) {
                    startOnlineTest();
                } else if (soundReady) {
                    playTest();
                } else {
                    // Deferred until the SoundPool load listener sees every expected sample.
                    pendingTest = true;
                }
                break;
            case ACTION_QUERY:
                broadcastState("sync");
                break;
            case ACTION_INIT:
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops every pending tick, delayed clip, chime and buffer timeout before the resources
        // they use are released.
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        abandonFocus();
        // Bumped before shutting the pool so synth threads that still finish store nothing.
        onlineGen++;
        if (onlineExec != null) { onlineExec.shutdownNow(); onlineExec = null; }
        if (onlinePlayer != null) { onlinePlayer.release(); onlinePlayer = null; }
        if (lastPlayFile != null) { lastPlayFile.delete(); lastPlayFile = null; }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroy();
    }

    // 从 intent 读取设置；只更新 intent 中带了的项，非法值归一化
    private void applySettings(Intent intent, boolean start) {
        // Only extras actually present overwrite a setting, so an UPDATE carrying one field leaves
        // the others intact.
        if (intent.hasExtra("voice")) setVoice = intent.getIntExtra("voice", setVoice);
        if (intent.hasExtra("mode")) setMode = intent.getIntExtra("mode", setMode);
        if (intent.hasExtra("rateProgress")) setRateProgress = intent.getIntExtra("rateProgress", setRateProgress);
        if (intent.hasExtra("soundOn")) setSoundOn = intent.getBooleanExtra("soundOn", setSoundOn);
        if (intent.hasExtra("online")) {
            boolean nv = intent.getBooleanExtra("online", setOnline);
            if (nv != setOnline) {
                setOnline = nv;
                // Only a real change triggers this, so resending online=false does no extra work.
                if (!nv) { onlineGen++; stopOnlinePlayer(); } // 关在线：作废进行中的合成并停播
            }
        }
        if (intent.hasExtra("onlineVoiceId")) {
            String v = intent.getStringExtra("onlineVoiceId");
            setOnlineVoiceId = v == null ? "" : v.trim();
        }
        if (intent.hasExtra("onlineModel")) {
            String m = intent.getStringExtra("onlineModel"); // 只收可识别值（防被篡改 intent 污染缓存键）
            // Switching to a different known model also clears the 402 downgrade so the new choice
            // is tried.
            if (OnlineTts.isKnownModel(m) && !m.equals(setOnlineModel)) {
                setOnlineModel = m; onlineModelFallback = false;
            }
        }
        if (intent.hasExtra("onlineProvider")) {
            // Normalized to exactly one of two strings, so onlineKey and the isMimo checks never
            // see any other value.
            setOnlineProvider = OnlineTts.isMimo(intent.getStringExtra("onlineProvider"))
                    ? OnlineTts.PROVIDER_MIMO : OnlineTts.PROVIDER_FISH;
        }
        if (intent.hasExtra("mimoVoice")) {
            String v = intent.getStringExtra("mimoVoice");
            // 白名单：MiMo 音色选择 token；非法值回落默认，归一化后才参与缓存键（防被篡改入口污染）
            setMimoVoice = OnlineTts.isMimoSelectionToken(v) ? v : OnlineTts.MIMO_VOICE_DEFAULT;
        }
        if (intent.hasExtra("intervalSec")) {
            float v = intent.getFloatExtra("intervalSec", setIntervalSec);
            // Clamped to 0.5..120 s; for example 0.2 becomes 0.5 and 300 becomes 120.
            if (v < 0.5f) v = 0.5f; if (v > 120f) v = 120f;
            setIntervalSec = v;
        }
        if (intent.hasExtra("customSuffix")) {
            String v = intent.getStringExtra("customSuffix");
            setCustomSuffix = (v == null) ? "" : v;
        }
        // Keeps setVoice a valid row for CLIP_RES, soundIds, fullRes and CLIP_DUR_MS.
        if (setVoice < 0 || setVoice >= CLIP_RES.length) setVoice = 0;
    }

    // ================= 状态机 =================

    private void doStart(Intent intent) {
        // Without hasEnd the count runs upward with no end; "to" is read but unused for direction
        // in that case.
        int from = intent.getIntExtra("from", 0);
        hasEnd = intent.getBooleanExtra("hasEnd", false);
        endValue = intent.getIntExtra("to", 0);

        nextValue = from;
        currentValue = from;
        // For example, from 10 to 3 with hasEnd gives -1, so 10, 9 … 3 are read; from 3 to 10
        // gives +1.
        direction = (hasEnd && endValue < from) ? -1 : 1;

        // 新段：累计耗时归零
        elapsedBaseMs = 0L;
        // 新段：作废旧的在线缓存与失败记录
        resetOnlineSession();
        // Clears a buffering flag and timeout left from an earlier start before deciding whether
        // to buffer again.
        cancelBuffering();

        if (shouldBuffer()) {
            enterBuffering(false);
        } else {
            beginRun();
        }
    }

    private void doResume() {
        if (state != STATE_PAUSED) {
            broadcastState("sync");
            return;
        }
        // On resume, buffering happens only while the next value's synthesis is still pending.
        if (shouldBuffer() && !isOnlineResolved(nextValue)) {
            // 下一个数值的在线合成尚未决议时先缓冲；已决议则直接播
            enterBuffering(true);
        } else {
            beginRun();
        }
    }

    // —— 在线缓冲辅助 ——

    // 开读/续读时是否需要先等合成缓存：开在线 + 开音 + key 齐全 + voiceId 非空（MiMo：音色就绪）
    private boolean shouldBuffer() {
        // Mirrors the preconditions in ensurePrefetch; when any fails nothing would be
        // synthesized, so buffering would just wait for the timeout.
        if (!setOnline || !setSoundOn) return false;
        if (!OnlineTts.hasKeyFor(this, setOnlineProvider)) return false;
        if (OnlineTts.isMimo(setOnlineProvider)) return OnlineTts.mimoVoiceReady(this, setMimoVoice);
        return !setOnlineVoiceId.isEmpty();
    }

    // 该数值的合成是否已"决议"：已缓存可播，或已确定失败（失败的走本地兜底，不再等）
    private boolean isOnlineResolved(int value) {
        // Uses the current mode and voice settings, so after a settings change older entries no
        // longer count as resolved.
        String key = onlineKey(setMode, value);
        return onlineCache.containsKey(key) || onlineFailed.contains(key);
    }

    // 从 startValue 起沿方向走，实算要等几个数（最多 BUFFER_WINDOW，至少 1，不越过段末）
    private int bufferWindowSize(int startValue) {
        // For example, from 8 upward with end 10, values 8, 9 and 10 count and 11 stops the loop,
        // giving 3; without an end the full 6 count.
        int count = 0;
        for (int i = 0; i < BUFFER_WINDOW; i++) {
            int v = startValue + i * direction;
            if (hasEnd && ((direction > 0 && v > endValue) || (direction < 0 && v < endValue))) break;
            count++;
        }
        // If the start already lies past the end, the count is 0 and is raised to 1 so progress
        // always has a total.
        return Math.max(count, 1);
    }

    private int bufferValueAt(int i) {
        return bufStartValue + i * direction;
    }

    private void enterBuffering(boolean isResume) {
        buffering = true;
        bufStartValue = nextValue;
        bufTotal = bufferWindowSize(bufStartValue);
        // 开读等前 3 个就绪再播（续读等 1 个快起）；总数不足 3 时全等
        bufNeed = isResume ? 1 : Math.min(3, bufTotal);
        bufReadyShown = -1;
        state = STATE_BUFFERING;
        acquireWakeLock();
        requestFocus();
        // Buffering already runs in the foreground, so the service stays alive while it waits on
        // the network.
        startForeground(NOTIF_ID, buildNotification());
        ensurePrefetch(nextValue); // 立刻起合成，等待期就是准备期
        // Removing first keeps exactly one pending timeout if buffering is re-entered.
        handler.removeCallbacks(bufferTimeout);
        handler.postDelayed(bufferTimeout, isResume ? BUFFER_TIMEOUT_RESUME_MS : BUFFER_TIMEOUT_START_MS);
        pushBufferProgress(true);
        broadcastState("sync");
    }

    // 向 UI 推"准备中 n / total"（仅数值变化时推，force=确保进入缓冲时至少一次）
    private void pushBufferProgress(boolean force) {
        int n = 0;
        // Counts resolved values over the whole window for display, though readiness only checks
        // the first bufNeed.
        for (int i = 0; i < bufTotal; i++) if (isOnlineResolved(bufferValueAt(i))) n++;
        if (force || n != bufReadyShown) {
            bufReadyShown = n;
            broadcastState("sync");
        }
    }

    private void checkBufferReady() {
        if (!buffering) return;
        pushBufferProgress(false);
        // Returns at the first unresolved value among the leading bufNeed; failed values count as
        // resolved because they fall back to local speech.
        for (int i = 0; i < bufNeed; i++) {
            if (!isOnlineResolved(bufferValueAt(i))) return;
        }
        finishBuffering(false);
    }

    // slow=true：到达超时但未全部就绪 → 提醒"网络较慢，已先开始"
    private void finishBuffering(boolean slow) {
        // Called from both the timeout and checkBufferReady, so this guard keeps beginRun from
        // running twice.
        if (!buffering) return;
        buffering = false;
        handler.removeCallbacks(bufferTimeout);
        // Delivered with the next broadcast, which the tick posted by beginRun sends.
        if (slow) pendingOnlineNote = "网络较慢，已先开始";
        beginRun();
    }

    private void cancelBuffering() {
        buffering = false;
        handler.removeCallbacks(bufferTimeout);
    }

    private void beginRun() {
        state = STATE_RUNNING;
        acquireWakeLock();
        requestFocus();
        startForeground(NOTIF_ID, buildNotification());
        runStartStamp = SystemClock.elapsedRealtime();
        // Setting the target to now makes the first tick read at once; the tick then moves the
        // target forward by one interval at a time.
        nextTickAt = SystemClock.elapsedRealtime(); // 立即播首读
        if (setOnline) ensurePrefetch(nextValue);   // 开读预取后几个
        // Prevents a second tick chain if beginRun runs while a tick is still queued.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void doPause() {
        if (state != STATE_RUNNING) {
            broadcastState("sync");
            return;
        }
        // 累加本轮耗时
        elapsedBaseMs += SystemClock.elapsedRealtime() - runStartStamp;
        // 记下当前间隔已走比例，广播给 UI
        frozenSweep = sweepFractionNow();
        state = STATE_PAUSED;
        // nextValue is kept, so resume reads the value that would have come next.
        handler.removeCallbacks(tick);
        stopPlayback();
        releaseWakeLock();
        abandonFocus();
        updateNotification();
        broadcastState("sync");
    }

    private void doStop() {
        state = STATE_IDLE;
        cancelBuffering();
        // Removes all handler work, including a pending chime or finish cleanup, so stopping
        // during finish-pending ends silently.
        handler.removeCallbacksAndMessages(null);
        stopPlayback();
        onlineGen++; // 作废进行中的合成与其 onlineNote（正常停止不提示）
        releaseWakeLock();
        abandonFocus();
        stopForeground(true);
        elapsedBaseMs = 0L;
        broadcastState("sync");
    }

    // 当前 nextTickAt 所在间隔的"已走比例"（0→1）
    //   1 − (nextTickAt − now) / intervalMs，夹到 [0,1]
    private float sweepFractionNow() {
        // For example, with a 1000 ms interval and nextTickAt 300 ms away, remaining is 0.3 and the
        // fraction is 0.7.
        float remaining = (nextTickAt - SystemClock.elapsedRealtime()) / (setIntervalSec * 1000f);
        float v = 1f - remaining;
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        return v;
    }

    private void acquireWakeLock() {
        // Not reference counted, so one release undoes any number of acquires; the isHeld check
        // also avoids repeated acquires.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dumiao:counting");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private void requestFocus() {
        // Skips a second request while focus is held, so one abandon releases it.
        if (audioManager == null || focusHeld) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        // focusHeld is true only when the request is granted, so a denied request is never
        // abandoned.
        focusHeld = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (audioManager != null && focusHeld && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        focusHeld = false;
    }

    // ================= 通知 =================

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance keeps the ongoing notification silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "读秒进行中",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("读秒在后台继续时的常驻通知");
        nm.createNotificationChannel(channel);
    }

    /**
     * Distinct request codes keep the pause, resume and stop PendingIntents separate, since their
     * Intents differ only by action.
     */
    private PendingIntent serviceAction(String action, int code) {
        Intent intent = new Intent(this, CountingService.class).setAction(action);
        return PendingIntent.getService(this, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String text;
        // The text reflects the state at build time, so callers must change state before building.
        if (state == STATE_BUFFERING) text = "正在准备朗读…";
        else if (state == STATE_PAUSED) text = "已暂停 · 当前 " + currentValue;
        else if (state == STATE_FINISHED) text = "已读完 · " + currentValue;
        else text = "正在读 " + currentValue;

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("读秒")
                .setContentText(text)
                .setContentIntent(contentPi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Pause shows only while running, resume only while paused; stop shows in every active
        // state but not after finishing.
        if (state == STATE_RUNNING) {
            b.addAction(android.R.drawable.ic_media_pause, "暂停", serviceAction(ACTION_PAUSE, 1));
        } else if (state == STATE_PAUSED) {
            b.addAction(android.R.drawable.ic_media_play, "继续", serviceAction(ACTION_RESUME, 2));
        }
        if (state == STATE_RUNNING || state == STATE_PAUSED || state == STATE_BUFFERING) {
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", serviceAction(ACTION_STOP, 3));
        }
        return b.build();
    }

    private void updateNotification() {
        // Idle and buffering are skipped here; the buffering notification comes from
        // startForeground in enterBuffering.
        if (state == STATE_RUNNING || state == STATE_PAUSED || state == STATE_FINISHED) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, buildNotification());
        }
    }

    private void broadcastState(String event) {
        // Package-scoped, so only receivers in this app get state updates.
        Intent u = new Intent(ACTION_STATE).setPackage(getPackageName());
        u.putExtra("event", event);
        u.putExtra("state", state);
        u.putExtra("value", currentValue);
        u.putExtra("nextTickAt", nextTickAt);
        // 累计耗时 + 暂停比例同步给 UI
        u.putExtra("elapsedBase", elapsedBaseMs);
        u.putExtra("runStart", runStartStamp);
        u.putExtra("frozen", frozenSweep);
        // 缓冲期等待进度（"准备中 n / total"）
        u.putExtra("bufReady", Math.max(bufReadyShown, 0));
        u.putExtra("bufTotal", bufTotal);
        u.putExtra("soundReady", soundReady);
        u.putExtra("soundError", soundError);
        // Cleared once sent, so each note reaches the UI at most once.
        if (pendingOnlineNote != null) { u.putExtra("onlineNote", pendingOnlineNote); pendingOnlineNote = null; }
        sendBroadcast(u);
    }

    // ================= 声音（SoundPool） =================

    private void initSound() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // At most four clips sound together; chains within one value play mostly one after
        // another.
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();

        // —— 解析 full 整读 raw id（按音色，DUR_MS>0 才有）——
        fullClipTotal = 0;
        // Whole-number clips are found by name, so voice 1 value 37 looks up raw resource
        // "full1_37"; only values with a positive FullData duration are looked up.
        for (int v = 0; v < CLIP_RES.length; v++) {
            for (int x = 0; x <= FULL_MAX; x++) {
                int rid = FullData.DUR_MS[v][x] > 0
                        ? getResources().getIdentifier("full" + v + "_" + x, "raw", getPackageName())
                        : 0;  // 无整读素材 → 走 atomic 拼接
                fullRes[v][x] = rid;
                if (rid != 0) fullClipTotal++;
            }
        }
        // The chime is loaded but not counted, so readiness depends only on speech clips.
        final int expectedTotal = CLIP_RES.length * CLIP_COUNT + fullClipTotal;
        soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
            // Status 0 means a sample loaded; readiness is latched once and not reported again.
            if (status == 0) {
                loadedCount++;
                if (loadedCount >= expectedTotal && !soundReady) {
                    soundReady = true;
                    broadcastState("sound");
                    if (pendingTest) {
                        pendingTest = false;
                        playTest();
                    }
                }
            } else {
                // Any single failed load sets soundError; soundReady then cannot reach its total,
                // since failures don't increment loadedCount.
                soundError = true;
                broadcastState("sound");
            }
        });
        for (int v = 0; v < CLIP_RES.length; v++) {
            for (int c = 0; c < CLIP_COUNT; c++) {
                soundIds[v][c] = soundPool.load(this, CLIP_RES[v][c], 1);
            }
            for (int x = 0; x <= FULL_MAX; x++) {
                // Replaces the raw resource id with the sample id in place; entries left at 0
                // still mean no clip.
                if (fullRes[v][x] != 0) fullRes[v][x] = soundPool.load(this, fullRes[v][x], 1);
            }
        }
        chimeSoundId = soundPool.load(this, R.raw.finish_chime, 1);
    }

    // 倍率 = 0.5 + 进度×0.1（进度0→0.5×，5→1.0×，10→1.5×）
    private float currentRate() {
        return 0.5f + setRateProgress * 0.1f;
    }

    // 单个片段：SoundPool id + 朗读时长
    private static class PlayItem {
        final int soundId;   // SoundPool 已 load 的 id
        final int durMs;     // 朗读时长（ms）
        PlayItem(int soundId, int durMs) {
            this.soundId = soundId;
            this.durMs = durMs;
        }
    }

    /**
     * Builds clip indexes for |value|: 7 gives [7], 10 gives [10], 15 gives [10, 5], 40 gives [4,
     * 10], 23 gives [2, 3] and 105 gives [1, 0, 5]; the sign is dropped.
     */
    private List<Integer> clipsFor(int value) {
        List<Integer> list = new ArrayList<>();
        int n = Math.abs(value);
        if (n < 10) {
            list.add(n);
        } else if (n == 10) {
            list.add(CLIP_SHI);
        } else if (n < 20) {
            list.add(CLIP_SHI);
            list.add(n - 10);
        } else if (n < 100 && n % 10 == 0) {
            list.add(n / 10);
            list.add(CLIP_SHI);
        } else {
            String s = String.valueOf(n);
            for (int i = 0; i < s.length(); i++) list.add(s.charAt(i) - '0');
        }
        // The suffix is appended last, which playFullOrAtomic relies on when it removes it;
        // MODE_CUSTOM adds nothing locally.
        if (setMode == MODE_SECONDS) list.add(CLIP_MIAO);
        else if (setMode == MODE_SECONDS_LONG) list.add(CLIP_MIAOZHONG);
        return list;
    }

    private void stopPlayback() {
        // Invalidates every delayed clip of the current chain before stopping the streams already
        // started.
        playGen++;
        if (soundPool != null) {
            for (int id : activeStreams) soundPool.stop(id);
        }
        activeStreams.clear();
        stopOnlinePlayer();
    }

    private void stopOnlinePlayer() {
        if (onlinePlayer == null) return;
        // Errors from a player in an odd state are swallowed so stopping never throws; reset then
        // makes the player reusable.
        try { if (onlinePlayer.isPlaying()) onlinePlayer.stop(); } catch (Exception ignore) {}
        try { onlinePlayer.reset(); } catch (Exception ignore) {}
    }

    /** 依次播片段链：总长超过 950ms 时提速（最多 2 倍）；playGen 变化后不再播后续片段。返回占用时长（ms）。 */
    private int playItems(List<PlayItem> items, int gapMs) {
        if (soundPool == null || !soundReady || items.isEmpty()) return 0;
        // A new chain cuts off the previous one, including any online player still playing.
        stopPlayback();

        final int myGen = playGen;
        float durSum = 0;
        for (PlayItem item : items) durSum += item.durMs;
        // 整条链需放进 950ms 内，否则提速
        final float playBudget = 950f;
        float rateUsed = currentRate();
        // The rate only ever goes up here: with durations summing to 1300 ms at rate 1.0, 1300 >
        // 950 gives rate 1.368; at rate 1.5 the 867 ms fit and 1.5 is kept; 2500 ms is capped at
        // 2.0 and takes 1250 ms.
        if (durSum / rateUsed > playBudget) {
            rateUsed = Math.min(2f, durSum / playBudget);
        }

        long cumeMs = 0;
        for (int i = 0; i < items.size(); i++) {
            final PlayItem item = items.get(i);
            // Start offsets add each clip's scaled length plus the gap: clips of 300 and 350 ms at
            // rate 1 with a 25 ms gap start at 0 and 325.
            final long thisDelay = cumeMs;
            cumeMs += (long) (item.durMs / rateUsed) + gapMs;
            if (i == 0) {
                // 首个：立即播
                int sId = soundPool.play(item.soundId, 1, 1, 1, 0, rateUsed);
                if (sId != 0) activeStreams.add(sId);
            } else {
                final float rate = rateUsed;
                handler.postDelayed(() -> {
                    // Skips the clip if another chain, a pause or a stop bumped playGen, or if the
                    // pool has been released.
                    if (myGen != playGen || soundPool == null) return;
                    int sId = soundPool.play(item.soundId, 1, 1, 1, 0, rate);
                    if (sId != 0) activeStreams.add(sId);
                }, thisDelay);
            }
        }
        // 返回合计片段长 / 实际倍率（不含片段间静音）
        return (int) (durSum / rateUsed);
    }

    private int playClips(List<Integer> clips) {
        final int v = setVoice;
        List<PlayItem> items = new ArrayList<>();
        for (int c : clips) items.add(new PlayItem(soundIds[v][c], CLIP_DUR_MS[v][c]));
        return playItems(items, GAP_MS);
    }

    // 整读素材（0..120）优先，可追加秒/秒钟后缀（间隔 FULL_SUFFIX_GAP_MS）；
    //   超出 0..120 或无整读素材 → 拼接单字片段。withSuffix=false 时不带后缀。
    private int playFullOrAtomic(int value, boolean withSuffix) {
        final int v = setVoice;
        int n = Math.abs(value);
        // —— 整读主路径：value 在 0..120 且音色有素材 ——
        if (n <= FULL_MAX && fullRes[v][n] != 0 && FullData.DUR_MS[v][n] > 0) {
            List<PlayItem> items = new ArrayList<>();
            items.add(new PlayItem(fullRes[v][n], FullData.DUR_MS[v][n]));
            // The suffix clip comes from the same voice row as the number and follows it after
            // FULL_SUFFIX_GAP_MS.
            if (withSuffix && setMode == MODE_SECONDS) {
                items.add(new PlayItem(soundIds[v][CLIP_MIAO], CLIP_DUR_MS[v][CLIP_MIAO]));
            } else if (withSuffix && setMode == MODE_SECONDS_LONG) {
                items.add(new PlayItem(soundIds[v][CLIP_MIAOZHONG], CLIP_DUR_MS[v][CLIP_MIAOZHONG]));
            }
            return playItems(items, FULL_SUFFIX_GAP_MS);
        }
        // —— fallback：atomic clip 表拼接（超 120 / 素材缺失） ——
        if (!withSuffix) {
            // 只播数词部分（去掉秒后缀 entry）
            List<Integer> clips = clipsFor(value);
            // mode=MODE_SECONDS=1 时 clips 末尾 = CLIP_MIAO=11 → 去掉；MODE_SECONDS_LONG=2 时去掉 CLIP_MIAOZHONG=12
            if (setMode == MODE_SECONDS || setMode == MODE_SECONDS_LONG) {
                // The suffix is the last entry only in the two seconds modes, so removing the last
                // item drops exactly it.
                if (!clips.isEmpty()) clips.remove(clips.size() - 1);
            }
            return playClips(clips);
        }
        return playClips(clipsFor(value));
    }

    private int playValue(int value) {
        // With sound off a tick is silent and returns 0, so an end chime plays immediately.
        if (!setSoundOn) return 0;
        // Online mode bypasses the local path entirely unless playOnline falls back.
        if (setOnline) return playOnline(value); // 在线 + 失败回落本地
        // 整读 + 秒后缀
        return playFullOrAtomic(value, true);
    }

    // 试听：离线播数值 3（不带后缀）
    private void playTest() {
        // Uses the current voice and no suffix; it depends on soundPool being ready, as playItems
        // returns early otherwise.
        playFullOrAtomic(3, false);
    }

    // ================= 在线合成 =================
    // 数值 → 中文读法 + 模式后缀（自定义模式拼 setCustomSuffix）。
    private String textFor(int value, int mode) {
        int n = Math.abs(value);
        String numPart;
        // Spelling matches clipsFor: 7 gives 七, 15 gives 十五, 40 gives 四十, 23 gives 二三; in
        // MODE_SECONDS, 3 becomes 三秒.
        if (n < 10) { numPart = String.valueOf(DIGIT_CHARS.charAt(n)); }
        else if (n == 10) { numPart = "十"; }
        else if (n < 20) { numPart = "十" + DIGIT_CHARS.charAt(n - 10); }
        else if (n < 100 && n % 10 == 0) { numPart = DIGIT_CHARS.charAt(n / 10) + "十"; }
        else {
            String s = String.valueOf(n);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) b.append(DIGIT_CHARS.charAt(s.charAt(i) - '0'));
            numPart = b.toString();
        }
        if (mode == MODE_SECONDS) return numPart + "秒";
        if (mode == MODE_SECONDS_LONG) return numPart + "秒钟";
        // Only in custom mode is the raw suffix appended, and onlineKey includes it, so changing
        // it yields new keys.
        if (mode == MODE_CUSTOM) return numPart + setCustomSuffix;
        return numPart;
    }

    // 缓存键：供应商|模型|音色|模式|后缀|数值；MiMo 设计音色含描述哈希
    private String onlineKey(int mode, int value) {
        // Keys join provider, model, voice, mode, the custom suffix (in custom mode only) and the
        // value with '|'; evictOnlineCache depends on the value staying the last segment.
        boolean mimo = OnlineTts.isMimo(setOnlineProvider);
        if (mimo && OnlineTts.isMimoDesignSelection(setMimoVoice)) {
            int idx = OnlineTts.mimoDesignIndex(setMimoVoice);
            String desc = OnlineTts.mimoDesignDescription(this, idx);
            // The description's hash is in the key, so editing a design description yields fresh
            // keys instead of reusing old audio.
            return OnlineTts.PROVIDER_MIMO + "|" + OnlineTts.MIMO_DESIGN_MODEL + "|"
                    + OnlineTts.mimoDesignToken(idx) + ":"
                    + Integer.toHexString(desc.hashCode()) + "|" + mode + "|"
                    + (mode == MODE_CUSTOM ? setCustomSuffix : "") + "|" + value;
        }
        String prefix = mimo ? OnlineTts.PROVIDER_MIMO + "|" + OnlineTts.MIMO_MODEL
                : OnlineTts.PROVIDER_FISH + "|" + setOnlineModel;
        String voice = mimo ? setMimoVoice : setOnlineVoiceId;
        return prefix + "|" + voice + "|" + mode + "|"
                + (mode == MODE_CUSTOM ? setCustomSuffix : "") + "|" + value;
    }

    // 新段：作废旧代的合成结果，清空缓存与失败记录；失败提醒重新允许一次。
    private void resetOnlineSession() {
        // Bumping the generation first stops synth threads still running from filling the cleared
        // maps.
        onlineGen++;
        onlineCache.clear();
        onlineFailed.clear();
        onlineFailNoted = false;
        onlineModelFallback = false;
        pendingOnlineTestKey = null; // 旧段试听占位随 gen 丢，防串扰
    }

    // 无 key / 无 voiceId：前瞻窗口所有数值直接记失败 → 走本地播音不卡 + 弹一次 toast
    private void failWindowLocally(int startValue, String note) {
        // Covers the same PREFETCH_AHEAD + 1 values that ensurePrefetch would submit, stopping at
        // the end value.
        for (int i = 0; i <= PREFETCH_AHEAD; i++) {
            int v = startValue + i * direction;
            if (hasEnd && ((direction > 0 && v > endValue) || (direction < 0 && v < endValue))) break;
            onlineFailed.add(onlineKey(setMode, v));
        }
        // Shows the note at most once per segment; resetOnlineSession re-arms it.
        if (!onlineFailNoted) { onlineFailNoted = true; pendingOnlineNote = note; broadcastState("sync"); }
        // Posted rather than called, so the buffer check runs after the current handler work.
        if (buffering) handler.post(this::checkBufferReady);
    }

    // 提前合成从 startValue 起（含）之后 PREFETCH_AHEAD 步内尚未决议的数值（提交到线程池，不阻塞）。
    private void ensurePrefetch(int startValue) {
        // Returns silently when online or sound is off; these values simply stay unresolved.
        if (!setOnline || !setSoundOn) return;
        if (!OnlineTts.hasKeyFor(this, setOnlineProvider)) {
            failWindowLocally(startValue, OnlineTts.isMimo(setOnlineProvider)
                    ? "请先在设置里填入 MiMo API 钥匙" : "请先在设置里填入 Fish API 钥匙");
            return;
        }
        if (!OnlineTts.isMimo(setOnlineProvider) && setOnlineVoiceId.isEmpty()) {
            failWindowLocally(startValue, "请先添加并选择在线音色");
            return;
        }
        if (OnlineTts.isMimo(setOnlineProvider) && !OnlineTts.mimoVoiceReady(this, setMimoVoice)) {
            failWindowLocally(startValue, "请先填写并选择设计音色");
            return;
        }
        // Created lazily with two threads and reused until onDestroy shuts it down.
        if (onlineExec == null) onlineExec = Executors.newFixedThreadPool(2);
        // 把落后超过 2 步的旧数值从缓存踢掉，防缓存无限涨
        evictOnlineCache(startValue);
        for (int i = 0; i <= PREFETCH_AHEAD; i++) {
            int v = startValue + i * direction;
            if (hasEnd && ((direction > 0 && v > endValue) || (direction < 0 && v < endValue))) break;
            String key = onlineKey(setMode, v);
            // Resolved and in-flight keys are skipped, so repeated calls on every tick submit each
            // value once.
            if (onlineCache.containsKey(key) || onlineFailed.contains(key) || onlineInFlight.contains(onlineGen + "#" + key)) continue;
            // During the cooldown nothing new is submitted; skipped values stay unresolved and are
            // picked up by a later call after it expires.
            if (SystemClock.elapsedRealtime() < onlineRetryAfter) continue; // 刚失败冷却中，不立刻猛重试
            // Marked in flight before submitting, so a call on the next tick cannot submit the
            // same key again.
            onlineInFlight.add(onlineGen + "#" + key);
            final int gen = onlineGen;
            final String text = textFor(v, setMode);
            // 合成参数在提交时固定；gen 变化后返回的结果不入缓存
            final String provider = setOnlineProvider;
            final String voiceId = OnlineTts.isMimo(provider) ? setMimoVoice : setOnlineVoiceId;
            final String mimoDesign = OnlineTts.isMimo(provider) && OnlineTts.isMimoDesignSelection(voiceId)
                    ? OnlineTts.mimoDesignDescription(this, OnlineTts.mimoDesignIndex(voiceId)) : null;
            onlineExec.execute(() -> runSynth(key, text, voiceId, gen, provider, mimoDesign));
        }
    }

    // 从缓存键末段解析数值，落后当前 n 超过 2 步（沿方向）的丢弃
    private void evictOnlineCache(int n) {
        // ConcurrentHashMap allows removal while iterating its key set; a key without a numeric
        // last segment is skipped.
        for (String k : onlineCache.keySet()) {
            try {
                int cachedValue = Integer.parseInt(k.substring(k.lastIndexOf('|') + 1));
                // With direction +1 and n 10, value 7 is 3 steps behind and removed, while 8
                // stays; with direction −1, value 13 gives (−3)(−1) = 3 and is removed.
                if ((n - cachedValue) * direction > 2) onlineCache.remove(k); // cachedValue 在 n 身后 >2 步 → 丢
            } catch (Exception ignore) {}
        }
    }

    /**
     * Runs on a pool thread; the key, text, voice and provider were fixed at submit time, so later
     * setting changes don't alter this request.
     */
    private void runSynth(String key, String text, String voiceId, int gen, String provider, String mimoDesignDesc) {
        try {
            byte[] mp3;
            if (OnlineTts.isMimo(provider)) {
                // MiMo：设计音色按描述合成，否则按预置音色合成；不做 model 降级
                mp3 = mimoDesignDesc != null
                        ? OnlineTts.synthesizeMimoDesign(this, text, mimoDesignDesc)
                        : OnlineTts.synthesizeMimo(this, text, voiceId);
            } else {
                // Once a 402 has set the fallback flag, every later request for the primary model
                // uses the fallback model directly.
                String model = onlineModelFallback && OnlineTts.MODEL_PRIMARY.equals(setOnlineModel)
                        ? OnlineTts.MODEL_FALLBACK : setOnlineModel;
                try {
                    mp3 = OnlineTts.synthesize(this, text, voiceId, model);
                } catch (OnlineTts.SynthException e) {
                    // Only status 402 on a request sent with the primary model triggers a single
                    // retry with the fallback model (also for a request already in flight when
                    // another one set the flag); any other failure goes to the outer catch.
                    if (e.status == 402 && OnlineTts.MODEL_PRIMARY.equals(model)) {
                        onlineModelFallback = true; // 降级：后续合成不再尝试主模型
                        mp3 = OnlineTts.synthesize(this, text, voiceId, OnlineTts.MODEL_FALLBACK);
                    } else throw e;
                }
            }
            // A result from an older generation is dropped, and so is the test playback tied to
            // it.
            if (gen == onlineGen) {
                onlineCache.put(key, mp3);
                // 试听占位等这段 → 成功出声；段已开始则弃
                if (key.equals(pendingOnlineTestKey)) {
                    pendingOnlineTestKey = null;
                    final byte[] audio = mp3;
                    handler.post(() -> {
                        // Test audio is skipped if counting is running or paused, so it never
                        // overlaps a segment.
                        if (state == STATE_RUNNING || state == STATE_PAUSED) return;
                        if (playOnlineBytes(audio) < 0) playTest();
                    });
                }
            }
        } catch (Exception e) {
            // Failures are recorded only for the current generation, so stale errors neither mark
            // keys failed nor start a cooldown.
            if (gen == onlineGen) {
                onlineFailed.add(key);
                // 失败冷却 4s：避免连续失败时猛重试
                onlineRetryAfter = SystemClock.elapsedRealtime() + 4000L;
                // 试听占位等这段 → 失败回落本地试听
                if (key.equals(pendingOnlineTestKey)) {
                    pendingOnlineTestKey = null;
                    handler.post(() -> {
                        if (state == STATE_RUNNING || state == STATE_PAUSED) return;
                        playTest();
                    });
                }
                if (!onlineFailNoted) {
                    onlineFailNoted = true;
                    pendingOnlineNote = "在线合成失败，已用本地音色";
                    broadcastState("sync");
                }
            }
        } finally {
            // Cleared on success, failure and stale results alike, so the key can be submitted
            // again if it was not stored.
            onlineInFlight.remove(gen + "#" + key);
            // 缓存到/失败 → 缓冲中再查就绪度
            if (buffering) handler.post(this::checkBufferReady);
        }
    }

    // 在线播某数值（缓存命中立播；已失败则本地回落；合成中则本次不出声）。
    private int playOnline(int value) {
        // Prefetching from the value being read keeps the window moving one step per tick.
        ensurePrefetch(value);
        String key = onlineKey(setMode, value);
        byte[] audio = onlineCache.get(key);
        if (audio != null) {
            int d = playOnlineBytes(audio);
            // A negative result means the bytes could not be written or played, so the same value
            // is read locally.
            if (d >= 0) return d;
            // 播音故障（解码/IO 失败）→ 回落本地朗读
            return playFullOrAtomic(value, true);
        }
        if (onlineFailed.contains(key)) {
            return playFullOrAtomic(value, true); // 合成失败回落本地
        }
        // 合成未完成：本次不出声
        return 0;
    }

    // 合成字节写入缓存目录文件后用 onlinePlayer 播（删旧留新）；返回占用时长，失败返回 -1。
    private int playOnlineBytes(byte[] mp3) {
        try {
            if (onlinePlayer == null) {
                onlinePlayer = new MediaPlayer();
                onlinePlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
            } else onlinePlayer.reset();
            // Deleting before writing keeps at most one temporary file in the cache directory.
            if (lastPlayFile != null) { lastPlayFile.delete(); lastPlayFile = null; } // 删旧留新
            // A counter in the name gives each write a new file instead of overwriting one the
            // player might still hold.
            File f = new File(getCacheDir(), "online_tts_" + (playFileSeq++) + ".mp3");
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(mp3);
            fos.close();
            lastPlayFile = f;
            onlinePlayer.setDataSource(f.getAbsolutePath());
            // prepare is synchronous and runs on the calling thread, so the duration is known
            // before start.
            onlinePlayer.prepare();
            int dur = onlinePlayer.getDuration();
            float rate = currentRate();
            if (dur > 0) {
                float budget = 950f;
                // Same budget as playItems: a 1400 ms clip at rate 1.0 plays at 1.47×; a duration
                // of 0 or less keeps the base rate and skips setting speed.
                if (dur / rate > budget) rate = Math.min(2f, dur / budget);
            }
            if (dur > 0) {
                try {
                    PlaybackParams pp = onlinePlayer.getPlaybackParams();
                    onlinePlayer.setPlaybackParams(pp.setSpeed(rate));
                } catch (Exception ignore) {}
            }
            onlinePlayer.start();
            // Returns 0 when the duration is unknown, so an end chime then plays at once.
            return dur > 0 ? (int) (dur / rate) : 0;
        } catch (Exception e) {
            // Any failure while writing, preparing or starting returns -1, which callers treat as
            // a cue to play locally.
            return -1;
        }
    }

    // 试听：在线开着且有 key → 播值3的在线词音（缓存优先，miss 合成）。失败用本地试听。
    private void startOnlineTest() {
        // Each precondition that ensurePrefetch would report as a failure plays the local test at
        // once instead.
        if (!OnlineTts.hasKeyFor(this, setOnlineProvider)) { playTest(); return; }
        if (!OnlineTts.isMimo(setOnlineProvider) && setOnlineVoiceId.isEmpty()) { playTest(); return; }
        if (OnlineTts.isMimo(setOnlineProvider) && !OnlineTts.mimoVoiceReady(this, setMimoVoice)) { playTest(); return; }
        final int v = 3;
        // The test always uses digits mode, so it shares its cache entry with value 3 in digits
        // mode.
        String key = onlineKey(MODE_DIGITS, v);
        byte[] audio = onlineCache.get(key);
        if (audio != null) { if (playOnlineBytes(audio) < 0) playTest(); return; }
        if (onlineFailed.contains(key)) { playTest(); return; }
        if (onlineExec == null) onlineExec = Executors.newFixedThreadPool(2);
        // Set even when the key is already in flight, so a prefetch for the same key that finishes
        // later also triggers the test.
        pendingOnlineTestKey = key; // 成功后由 synth 回调出声
        // add returns false if the key is already being synthesized, which avoids a duplicate
        // request.
        if (onlineInFlight.add(onlineGen + "#" + key)) {
            final int gen = onlineGen;
            final String text = textFor(v, MODE_DIGITS);
            final String provider = setOnlineProvider;
            final String voiceId = OnlineTts.isMimo(provider) ? setMimoVoice : setOnlineVoiceId;
            final String mimoDesign = OnlineTts.isMimo(provider) && OnlineTts.isMimoDesignSelection(voiceId)
                    ? OnlineTts.mimoDesignDescription(this, OnlineTts.mimoDesignIndex(voiceId)) : null;
            onlineExec.execute(() -> runSynth(key, text, voiceId, gen, provider, mimoDesign));
        }
    }
}
