/*
 * Keeps text-to-speech settings in one private SharedPreferences file: the provider choice, a
 * separate API key for each provider, the Fish model list, built-in and ten custom Fish voice
 * slots, and ten Mimo voice-design slots. Readers trim stored strings and fall back to defaults
 * when a value is unset or unknown. Two one-time migrations, each guarded by its own boolean flag,
 * rewrite older settings. synthesize posts JSON to the Fish TTS endpoint and returns mp3 bytes.
 * synthesizeMimo and synthesizeMimoDesign build chat-completions bodies and share postMimo, which
 * unwraps base64 wav audio. Every failure surfaces as SynthException.
 */
package com.norvarix.dumiao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//
// API keys, preferences, and the server-TTS (fish.audio/Mimo) client.
//
final class OnlineTts {
    /**
     * Every read and write in this class goes through this one file, opened in MODE_PRIVATE.
     */
    static final String PREFS_NAME = "dumiao_prefs";
    static final String PREF_KEY = "fish_key";
    static final String PREF_MODEL = "fish_model";
    static final String PREF_ONLINE_VOICE_ID = "online_voice_id";
    /**
     * The legacy voice list, stored as a JSON string; voiceList parses it and migrateToV31 removes
     * it.
     */
    static final String PREF_VOICES = "online_voices";
    // Fixed custom slots keyed per slot index.
    static final int CUSTOM_SLOTS = 10;
    /**
     * Tied to CUSTOM_SLOTS, so changing that count also changes the design labels and the range
     * that mimoDesignIndex accepts, which is 0..9 now.
     */
    static final int MIMO_DESIGN_SLOTS = CUSTOM_SLOTS;

    /**
     * The slot index is appended to each prefix, so slot 3 uses the keys "online_custom_name_3"
     * and "online_custom_id_3".
     */
    private static final String PREF_CUSTOM_NAME = "online_custom_name_";
    private static final String PREF_CUSTOM_ID = "online_custom_id_";
    /**
     * migrateToV31 sets this flag once it has run; while the flag is true that migration returns
     * at once.
     */
    private static final String PREF_V31_MIGRATED = "ver31_migrated";
    // One-time cleanup: a pref pointing at a removed built-in voice falls
    // back to the default voice.
    private static final String PREF_V33_MIGRATED = "ver33_migrated";
    // Provider switch + Mimo credentials/voice.
    static final String PREF_PROVIDER = "tts_provider";
    static final String PROVIDER_FISH = "fish";
    static final String PROVIDER_MIMO = "mimo";
    static final String PREF_MIMO_KEY = "mimo_key";
    static final String PREF_MIMO_VOICE = "mimo_voice";
    static final String MIMO_MODEL = "mimo-v2.5-tts";
    static final String MIMO_DESIGN_MODEL = "mimo-v2.5-tts-voicedesign";
    // 接口地址可由系统属性改指（如本机的 stubs/TtsServer）
    static final String MIMO_URL = System.getProperty("dumiao.mimo.url",
            "https://api.xiaomimimo.com/v1/chat/completions");
    /**
     * Returned by mimoVoice and used by synthesizeMimo when a stored or passed voice is not
     * usable. It is also MIMO_VOICES[0], so the 0 fallback of mimoVoiceIndex points at it.
     */
    static final String MIMO_VOICE_DEFAULT = "冰糖";  // built-in 冰糖

    // VoiceDesign: each of the 10 design slots stores its own
    // name+description (prefs "mimo_design_name_<i>" / "mimo_design_desc_<i>"),
    // selected by the "design:<i>" token.
    static final String MIMO_DESIGN_PREFIX = "design:";
    /**
     * Labels "设计1".."设计10", where label i matches slot i and the token "design:i".
     */
    static final String[] MIMO_DESIGN_LABELS = buildMimoDesignLabels();
    private static final String PREF_MIMO_DESIGN_NAME = "mimo_design_name_";
    private static final String PREF_MIMO_DESIGN_DESC = "mimo_design_desc_";

    /**
     * These names go out verbatim as "audio.voice". Their order defines the indices that
     * mimoVoiceIndex returns.
     */
    static final String[] MIMO_VOICES = new String[]{
            MIMO_VOICE_DEFAULT, "茉莉", "苏打", "白桦"
    };

    /**
     * Matched to MODEL_PAID by index. The entry is sent as the "model" header of a Fish request.
     */
    static final String[] MODELS = new String[]{
            "s3-pro-free", "s2.1-pro-free", "s3-pro", "s2.1-pro"
    };
    /**
     * Must keep the same length and order as MODELS; here the two names without the "-free" suffix
     * are the ones flagged true.
     */
    static final boolean[] MODEL_PAID = new boolean[]{false, false, true, true};
    static final String MODEL_PRIMARY = MODELS[0];
    static final String MODEL_FALLBACK = MODELS[1];
    /**
     * Exact, case-sensitive match, and a null model is rejected without scanning.
     */
    static boolean isKnownModel(String model) {
        if (model == null) {
            return false;
        }
        for (String known : MODELS) {
            if (known.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown or null names map to 0, the primary model, so callers always get a valid index;
     * "s3-pro" gives 2. A null needs no check here because equals(null) is false.
     */
    static int modelIndex(String model) {
        for (int i = 0; i < MODELS.length; i++) {
            if (MODELS[i].equals(model)) {
                return i;
            }
        }
        return 0;
    }

    // Built-in voices; BUILTIN_NAMES are labels for the matching BUILTIN_IDS.
    static final String[] BUILTIN_NAMES = new String[]{"工商旅游001"};
    /**
     * Must stay parallel to BUILTIN_NAMES. BUILTIN_IDS[0] is the reset target in both migrations.
     */
    static final String[] BUILTIN_IDS = new String[]{"e46d11a7ce9147de9eca8f4c778d1883"};
    // Ids of removed built-in voices, healed by migrateToV33.
    private static final String[] REMOVED_BUILTIN_IDS_V33 = new String[]{
            "4f201abba2574feeae11e5ebf737859e",
            "80cf680e668c44fc8d5795f80d903f7a"
    };
    static final String[] CUSTOM_LABELS = buildCustomLabels();

    /**
     * Unset gives "", and surrounding whitespace is trimmed, so a key of only spaces counts as
     * missing for hasKey.
     */
    static String apiKey(Context context) {
        String key = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_KEY, "");
        return key == null ? "" : key.trim();
    }

    static boolean hasKey(Context context) {
        return !apiKey(context).isEmpty();
    }

    // Provider-aware gating: Fish and Mimo have independent keys.
    static String provider(Context context) {
        // Only the exact string "mimo" selects Mimo; an unset, misspelled or unrelated stored
        // value all resolve to Fish.
        return PROVIDER_MIMO.equals(context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).getString(PREF_PROVIDER, PROVIDER_FISH))
                ? PROVIDER_MIMO : PROVIDER_FISH;
    }

    static boolean isMimo(String provider) {
        return PROVIDER_MIMO.equals(provider);
    }

    /**
     * Each provider is checked against its own key, so a Fish key alone does not make Mimo usable.
     */
    static boolean hasKeyFor(Context context, String provider) {
        return isMimo(provider) ? hasMimoKey(context) : hasKey(context);
    }

    static String mimoApiKey(Context context) {
        String key = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_MIMO_KEY, "");
        return key == null ? "" : key.trim();
    }

    static boolean hasMimoKey(Context context) {
        return !mimoApiKey(context).isEmpty();
    }

    static boolean isKnownMimoVoice(String voice) {
        if (voice == null) {
            return false;
        }
        for (String known : MIMO_VOICES) {
            if (known.equals(voice)) {
                return true;
            }
        }
        return false;
    }

    // Known built-ins OR a "design:<slot>" selection — both are selectable.
    static boolean isMimoSelectionToken(String voice) {
        // Design tokens are only range-checked here; whether a slot has content is decided by
        // mimoVoiceReady.
        return isKnownMimoVoice(voice) || isMimoDesignSelection(voice);
    }

    /**
     * Unknown names and design tokens return 0, the default voice; "design:2" gives 0 and "苏打"
     * gives 2.
     */
    static int mimoVoiceIndex(String voice) {
        for (int i = 0; i < MIMO_VOICES.length; i++) {
            if (MIMO_VOICES[i].equals(voice)) {
                return i;
            }
        }
        return 0;
    }

    static String mimoVoice(Context context) {
        String voice = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_MIMO_VOICE, MIMO_VOICE_DEFAULT);
        // A stale or invalid stored value such as "design:12" or a removed name comes back as the
        // default voice, not as the raw value.
        return isMimoSelectionToken(voice) ? voice : MIMO_VOICE_DEFAULT;
    }

    private static String[] buildMimoDesignLabels() {
        String[] labels = new String[MIMO_DESIGN_SLOTS];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "设计" + (i + 1);
        }
        return labels;
    }

    /**
     * No range check, so mimoDesignToken(3) gives "design:3", while mimoDesignToken(12) gives a
     * token that mimoDesignIndex then rejects.
     */
    static String mimoDesignToken(int slot) {
        return MIMO_DESIGN_PREFIX + slot;
    }

    static boolean isMimoDesignSelection(String voice) {
        return mimoDesignIndex(voice) >= 0;
    }

    /**
     * Parses the text after the prefix with surrounding spaces trimmed and keeps only
     * 0..MIMO_DESIGN_SLOTS-1: "design: 4" gives 4, while "design:10" and "design:x" give -1.
     */
    static int mimoDesignIndex(String voice) {
        if (voice == null || !voice.startsWith(MIMO_DESIGN_PREFIX)) {
            return -1;
        }
        try {
            int idx = Integer.parseInt(voice.substring(MIMO_DESIGN_PREFIX.length()).trim());
            return idx >= 0 && idx < MIMO_DESIGN_SLOTS ? idx : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // label + description for a design slot; null when unset (name AND
    // description are both required).
    static String[] mimoDesignSlot(Context context, int slot) {
        // No range check on slot here, so an out-of-range slot reads keys that are never written
        // and returns null.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String name = prefs.getString(PREF_MIMO_DESIGN_NAME + slot, "");
        String desc = prefs.getString(PREF_MIMO_DESIGN_DESC + slot, "");
        name = name == null ? "" : name.trim();
        desc = desc == null ? "" : desc.trim();
        // A slot with only a name, or only a description, reads as empty.
        if (name.isEmpty() || desc.isEmpty()) {
            return null;
        }
        return new String[]{name, desc};
    }

    /**
     * Both values are trimmed, so a null name or description throws NullPointerException. apply
     * updates the in-memory prefs at once and writes to disk in the background, so a read that
     * follows sees the new values.
     */
    static void setMimoDesignSlot(Context context, int slot, String name,
                                  String description) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_MIMO_DESIGN_NAME + slot, name.trim())
                .putString(PREF_MIMO_DESIGN_DESC + slot, description.trim())
                .apply();
    }

    /**
     * Removing both keys makes mimoDesignSlot return null for this slot, and a design token for it
     * becomes not ready.
     */
    static void clearMimoDesignSlot(Context context, int slot) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(PREF_MIMO_DESIGN_NAME + slot)
                .remove(PREF_MIMO_DESIGN_DESC + slot)
                .apply();
    }

    // The design description of slot N; empty when the slot is out of range
    // or unset.
    static String mimoDesignDescription(Context context, int slot) {
        // The range is checked here before the read, so a slot of -1 from an invalid token yields
        // "".
        String[] design = (slot >= 0 && slot < MIMO_DESIGN_SLOTS)
                ? mimoDesignSlot(context, slot)
                : null;
        return design == null ? "" : design[1];
    }

    // A Mimo selection is synth-ready when it is not a design token, or a design
    // slot whose name+description are both set.
    static boolean mimoVoiceReady(Context context, String voice) {
        // Any value that is not a design token counts as ready, even an unknown name, because
        // synthesizeMimo swaps unknown names for the default voice.
        if (!isMimoDesignSelection(voice)) {
            return true;
        }
        // A "design:N" token is ready only when slot N has both a name and a description, because
        // mimoDesignSlot returns null when either is empty.
        return !mimoDesignDescription(context, mimoDesignIndex(voice)).isEmpty();
    }

    /**
     * Labels "自定义1".."自定义10", where label i matches custom slot i.
     */
    private static String[] buildCustomLabels() {
        String[] labels = new String[CUSTOM_SLOTS];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "自定义" + (i + 1);
        }
        return labels;
    }

    /**
     * Null-safe exact match against the built-in ids only; custom slot ids are not considered.
     */
    static boolean isBuiltinId(String id) {
        if (id == null) {
            return false;
        }
        for (String known : BUILTIN_IDS) {
            if (known.equals(id)) {
                return true;
            }
        }
        return false;
    }

    // custom slot = {name, id}, both non-empty; null = empty slot.
    static String[] customSlot(Context context, int slot) {
        // Same shape as mimoDesignSlot: both the name and the id are trimmed and both are
        // required.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String name = prefs.getString(PREF_CUSTOM_NAME + slot, "");
        String id = prefs.getString(PREF_CUSTOM_ID + slot, "");
        name = name == null ? "" : name.trim();
        id = id == null ? "" : id.trim();
        if (name.isEmpty() || id.isEmpty()) {
            return null;
        }
        return new String[]{name, id};
    }

    /**
     * The name and id are trimmed, so null arguments throw; neither the slot range nor duplicate
     * ids across slots are checked.
     */
    static void setCustomSlot(Context context, int slot, String name, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_CUSTOM_NAME + slot, name.trim())
                .putString(PREF_CUSTOM_ID + slot, id.trim())
                .apply();
    }

    /**
     * After this call customSlot returns null for the slot and voiceName stops resolving its id.
     */
    static void clearCustomSlot(Context context, int slot) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(PREF_CUSTOM_NAME + slot)
                .remove(PREF_CUSTOM_ID + slot)
                .apply();
    }

    // One-time fold of the stored voice list into the custom slots (the first
    // 10), dropping the list; the selected voice is reset to the first
    // built-in when it is unset or resolves to no name.
    static void migrateToV31(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag makes a second call a no-op, even if the stored list or selection has changed
        // since.
        if (prefs.getBoolean(PREF_V31_MIGRATED, false)) {
            return;
        }
        // Only the first CUSTOM_SLOTS entries are kept, and list entry i overwrites custom slot i.
        // With 12 stored entries, entries 10 and 11 are lost. Each setCustomSlot applies its own
        // edit before the editor below.
        List<String[]> list = voiceList(context);
        for (int i = 0; i < Math.min(CUSTOM_SLOTS, list.size()); i++) {
            setCustomSlot(context, i, list.get(i)[0], list.get(i)[1]);
        }
        String id = prefs.getString(PREF_ONLINE_VOICE_ID, "");
        id = id == null ? "" : id.trim();
        SharedPreferences.Editor editor = prefs.edit().remove(PREF_VOICES)
                .putBoolean(PREF_V31_MIGRATED, true);
        // voiceName sees the slots just written because apply updates memory at once. A selection
        // that matched one of the first ten entries survives, while one that matched the eleventh
        // is reset to BUILTIN_IDS[0].
        if (id.isEmpty() || voiceName(context, id) == null) {
            editor.putString(PREF_ONLINE_VOICE_ID, BUILTIN_IDS[0]);
        }
        editor.apply();
    }

    // One-time heal: a remembered selection that points at a removed built-in
    // resets to the default voice.
    static void migrateToV33(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_V33_MIGRATED, false)) {
            return;
        }
        // The selection is compared after trimming and only against REMOVED_BUILTIN_IDS_V33. The
        // flag is written even when nothing is reset.
        String id = prefs.getString(PREF_ONLINE_VOICE_ID, "");
        id = id == null ? "" : id.trim();
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(PREF_V33_MIGRATED, true);
        for (String removed : REMOVED_BUILTIN_IDS_V33) {
            if (removed.equals(id)) {
                editor.putString(PREF_ONLINE_VOICE_ID, BUILTIN_IDS[0]);
                break;
            }
        }
        editor.apply();
    }

    // Stored voice list: a JSON array of {"n": name, "i": id}; entries with an
    // empty name or id are skipped.
    static List<String[]> voiceList(Context context) {
        // A missing or empty list gives an empty, modifiable list and never null.
        List<String[]> out = new ArrayList<String[]>();
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_VOICES, "");
        if (json == null || json.isEmpty()) {
            return out;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Non-object elements return null from optJSONObject and are skipped rather than
                // ending the loop.
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    String name = entry.optString("n", "").trim();
                    String id = entry.optString("i", "").trim();
                    if (!name.isEmpty() && !id.isEmpty()) {
                        out.add(new String[]{name, id});
                    }
                }
            }
        } catch (Exception ignored) {
            // malformed list: keep the entries parsed so far
        }
        return out;
    }

    /**
     * The trimmed raw preference, "" when unset; it is not checked against built-in or custom ids,
     * so pass it to voiceName to confirm it resolves.
     */
    static String selectedVoiceId(Context context) {
        String id = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ONLINE_VOICE_ID, "");
        return id == null ? "" : id.trim();
    }

    // display name for an id, resolving built-ins then custom slots; null
    // when the id is unknown.
    static String voiceName(Context context, String id) {
        // Built-ins win over custom slots. When several custom slots share an id, the lowest
        // slot's name is returned.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (int i = 0; i < BUILTIN_IDS.length; i++) {
            if (BUILTIN_IDS[i].equals(id)) {
                return BUILTIN_NAMES[i];
            }
        }
        for (int i = 0; i < CUSTOM_SLOTS; i++) {
            String[] slot = customSlot(context, i);
            if (slot != null && slot[1].equals(id)) {
                return slot[0];
            }
        }
        return null;
    }

    /**
     * status holds the HTTP code for a non-200 reply and 0 for local failures: a missing key, I/O
     * or JSON errors, or an undersized body.
     */
    static final class SynthException extends Exception {
        final int status;

        SynthException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Blocking network I/O, so call it off the main thread. voiceId and model are sent unchecked;
     * callers pick them from the slots and MODELS.
     */
    static byte[] synthesize(Context context, String text, String voiceId, String model)
            throws SynthException {
        String key = apiKey(context);
        // The key is checked before any connection opens, so an unset key costs no request.
        if (key.isEmpty()) {
            throw new SynthException(0, "no api key configured");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                    new URL(System.getProperty("dumiao.fish.url",
                            "https://api.fish.audio/v1/tts")).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply surfaces as SynthException carrying that
            // status.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + key);
            // The model travels as an HTTP header, not in the JSON body.
            connection.setRequestProperty("model", model);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("text", text);
            body.put("format", "mp3");
            body.put("reference_id", voiceId);
            // Always request zh-CN synthesis.
            body.put("language", "zh-CN");
            // Encoded as UTF-8 explicitly, so Chinese text does not depend on the platform's
            // default charset.
            byte[] payload = body.toString().getBytes("UTF-8");
            OutputStream stream = connection.getOutputStream();
            stream.write(payload);
            stream.close();

            // Any code other than 200, including other 2xx codes, is rejected without reading the
            // error body.
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new SynthException(status, "http " + status);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            input.close();
            byte[] audio = out.toByteArray();
            // A 200 reply under 100 bytes is still treated as failed; a 60-byte body throws with
            // status 0.
            if (audio.length < 100) {
                throw new SynthException(0, "suspiciously small body");
            }
            return audio;
        } catch (SynthException exception) {
            throw exception;
        } catch (Exception exception) {
            // String.valueOf turns a null exception message into "null", so the message is never
            // null.
            throw new SynthException(0, String.valueOf(exception.getMessage()));
        } finally {
            // Runs on success and on every failure, releasing the connection after each attempt.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Mimo v2.5 TTS — OpenAI chat/completions envelope, audio returned as
    // base64 in choices[0].message.audio.data. Unknown voices fall back to
    // the default.
    static byte[] synthesizeMimo(Context context, String text, String voice)
            throws SynthException {
        // A "design:N" token is not a known voice, so passing one here synthesizes with the
        // default voice; design slots go through synthesizeMimoDesign.
        String voiceName = isKnownMimoVoice(voice) ? voice : MIMO_VOICE_DEFAULT;
        try {
            JSONObject assistant = new JSONObject();
            assistant.put("role", "assistant");
            assistant.put("content", text);
            JSONArray messages = new JSONArray();
            messages.put(assistant);
            JSONObject audio = new JSONObject();
            audio.put("format", "wav");
            audio.put("voice", voiceName);
            JSONObject body = new JSONObject();
            body.put("model", MIMO_MODEL);
            body.put("messages", messages);
            body.put("audio", audio);
            // Missing-key, HTTP, parse and size failures all come from postMimo.
            return postMimo(context, body);
        } catch (SynthException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new SynthException(0, String.valueOf(exception.getMessage()));
        }
    }

    // VoiceDesign by description: voicedesign model, no "audio.voice" key, and
    // the natural-language description goes in a user-role message.
    static byte[] synthesizeMimoDesign(Context context, String text, String description)
            throws SynthException {
        // A null or blank description is rejected before the key check and before any network
        // call.
        String desc = description == null ? "" : description.trim();
        if (desc.isEmpty()) {
            throw new SynthException(0, "no design description");
        }
        try {
            JSONObject instruction = new JSONObject();
            instruction.put("role", "user");
            instruction.put("content", desc);
            JSONObject assistant = new JSONObject();
            assistant.put("role", "assistant");
            assistant.put("content", text);
            JSONArray messages = new JSONArray();
            // The description message comes first, then the text to speak as the assistant
            // message.
            messages.put(instruction);
            messages.put(assistant);
            JSONObject audio = new JSONObject();
            audio.put("format", "wav");
            JSONObject body = new JSONObject();
            body.put("model", MIMO_DESIGN_MODEL);
            body.put("messages", messages);
            body.put("audio", audio);
            return postMimo(context, body);
        } catch (SynthException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new SynthException(0, String.valueOf(exception.getMessage()));
        }
    }

    /**
     * Blocking; it enforces the same timeouts, no-redirect rule, 200-only status check and
     * 100-byte minimum as synthesize, but expects a JSON envelope instead of raw audio.
     */
    private static byte[] postMimo(Context context, JSONObject body)
            throws SynthException {
        String key = mimoApiKey(context);
        if (key.isEmpty()) {
            throw new SynthException(0, "no mimo api key configured");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                    new URL(MIMO_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] payload = body.toString().getBytes("UTF-8");
            OutputStream stream = connection.getOutputStream();
            stream.write(payload);
            stream.close();

            int status = connection.getResponseCode();
            if (status != 200) {
                throw new SynthException(status, "http " + status);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            input.close();
            byte[] envelope = out.toByteArray();
            // getJSONArray, getJSONObject and getString throw when choices, message, audio or data
            // is missing; the catch below wraps that as status 0.
            JSONObject message = new JSONObject(new String(envelope, "UTF-8"))
                    .getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message");
            // Malformed base64 throws IllegalArgumentException, which is also wrapped with status
            // 0.
            byte[] audio = Base64.decode(
                    message.getJSONObject("audio").getString("data"),
                    Base64.DEFAULT);
            // Decoded audio under 100 bytes is rejected even on a 200 reply, just as in
            // synthesize.
            if (audio == null || audio.length < 100) {
                throw new SynthException(0, "suspiciously small body");
            }
            return audio;
        } catch (SynthException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new SynthException(0, String.valueOf(exception.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
