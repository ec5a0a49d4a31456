/*
 * Hosts a BabylonView full screen with a hidden text-input bar on top, and links requests from the
 * view to platform services. showTextInput opens the bar, and the result goes back through
 * nativeOnTextInputResult: the typed text on submit, or an empty string on cancel. mInputActive
 * gates each request so that it reports only once. speakTTS routes tagged strings to the TCP,
 * HTTP, crash-report, script-update, content-pack and preference handlers, and speaks any other
 * text aloud. The lifecycle callbacks pause, resume and close those helpers, and onViewReady
 * injects gateway flags, content boot code and stored preferences before the script updater loads.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.babylonnative.BabylonView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PlaygroundActivity extends Activity implements BabylonView.ViewDelegate, TextToSpeech.OnInitListener {
    private static final String TAG = "PlaygroundActivity";
    /**
     * Holds the most recently created activity and is read by the static methods; onDestroy clears
     * it only if it still points to that activity.
     */
    private static PlaygroundActivity sInstance;
    private ROContentInstaller mContentInstaller;
    private ROCrashReporter mCrashReporter;
    private ROGatewayHTTP mGatewayHTTP;
    private ROGatewayTCP mGatewayTCP;

    // Gemini-style text input bar
    private FrameLayout mRootLayout;
    private LinearLayout mInputPillContainer;
    private EditText mInputEditText;
    private TextView mChatInputCounter;
    private ROScriptUpdater mScriptUpdater;
    private TextToSpeech mTTS;
    private BabylonView mView;
    /**
     * Set once the speech engine finishes setup, but only logged; speakTTS tries to speak whether
     * or not it is set.
     */
    private boolean mTTSReady = false;
    /**
     * True from a showTextInput call until submit or dismiss reports a result. It is volatile
     * because showTextInput sets it on the calling thread while the UI thread reads it.
     */
    private volatile boolean mInputActive = false;
    /**
     * True while the current prompt is a chat prompt; this turns on the length filter and the live
     * counter.
     */
    private boolean mChatInput = false;

    /**
     * Forwards to the activity that last set sInstance; the text is dropped when none is alive.
     */
    public static void onTextInputResult(String text) {
        PlaygroundActivity inst = sInstance;
        if (inst != null) {
            inst.nativeOnTextInputResult(text);
        }
    }

    // Chat input filter: keeps the text within 200 code points and 254 UTF-8 bytes
    static CharSequence limitInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text that will remain after the edit, which is everything before the replaced
        // range plus everything after it, so both limits are measured against the final result.
        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
        int resultChars = kept.codePointCount(0, kept.length());
        int resultBytes = kept.getBytes(StandardCharsets.UTF_8).length;
        int i;
        int next;
        // Walks the inserted text one code point at a time, adding each UTF-8 length computed
        // below, and stops at the first code point that would break a limit; i ends at the cut
        // point.
        for (i = start; i < end; i = next) {
            int codePoint = Character.codePointAt(source, i);
            int encodedLength;
            // Code points above U+FFFF take four bytes, those up to U+007F take one, those up to
            // U+07FF take two, and the rest take three.
            if (codePoint > 65535) {
                encodedLength = 4;
            } else if (codePoint <= 2047) {
                encodedLength = codePoint <= 127 ? 1 : 2;
            } else {
                encodedLength = 3;
            }
            next = i + Character.charCount(codePoint);
            // A surrogate pair that straddles end is cut rather than split, and nothing is added
            // once 200 code points are kept. For example, with 199 ASCII characters kept,
            // inserting "ab" keeps 'a', then 'b' stops here, so "a" is returned.
            if (next > end || resultChars >= 200) {
                break;
            }
            resultBytes += encodedLength;
            if (resultBytes > 254) {
                break;
            }
            resultChars++;
        }
        // Returns null, which by the InputFilter convention this signature follows keeps the
        // insertion as typed; otherwise only the prefix up to i is inserted, and that prefix may
        // be empty.
        if (i == end) {
            return null;
        }
        return source.subSequence(start, i);
    }

    /**
     * These static accessors let other classes in the package read and set this activity's private
     * input state; each one needs a non-null instance.
     */
    public static boolean isChatInput(PlaygroundActivity inst) {
        return inst.mChatInput;
    }

    public static TextView getChatInputCounter(PlaygroundActivity inst) {
        return inst.mChatInputCounter;
    }

    public static EditText getInputEditText(PlaygroundActivity inst) {
        return inst.mInputEditText;
    }

    public static LinearLayout getInputPillContainer(PlaygroundActivity inst) {
        return inst.mInputPillContainer;
    }

    public static TextToSpeech getTTS(PlaygroundActivity inst) {
        return inst.mTTS;
    }

    public static void setChatInput(PlaygroundActivity inst, boolean value) {
        inst.mChatInput = value;
    }

    /**
     * Returns null before the first onCreate and after the current activity is destroyed.
     */
    public static PlaygroundActivity getInstance() {
        return sInstance;
    }

    /**
     * Builds the input bar hidden (GONE), 540dp wide and anchored bottom-centre 20dp above the
     * edge. The edit field takes the spare width through zero width and weight 1, followed by an
     * 80dp counter and a 42dp round send button.
     */
    private void setupGeminiInputBar() {
        float density = getResources().getDisplayMetrics().density;
        this.mInputPillContainer = new LinearLayout(this);
        this.mInputPillContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.mInputPillContainer.setGravity(Gravity.CENTER_VERTICAL);
        this.mInputPillContainer.setVisibility(View.GONE);
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams((int) (540.0f * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        pillLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pillLp.bottomMargin = (int) (20.0f * density);
        this.mInputPillContainer.setLayoutParams(pillLp);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(Color.parseColor("#1f232b"));
        pillBg.setCornerRadius(28.0f * density);
        pillBg.setStroke((int) (density * 1.5f), Color.parseColor("#2f3747"));
        this.mInputPillContainer.setBackground(pillBg);
        int padH = (int) (density * 16.0f);
        int padV = (int) (density * 6.0f);
        this.mInputPillContainer.setPadding(padH, padV, (int) (8.0f * density), padV);
        this.mInputEditText = new EditText(this);
        this.mInputEditText.setBackground(null);
        this.mInputEditText.setTextColor(Color.WHITE);
        this.mInputEditText.setHintTextColor(Color.parseColor("#808d9e"));
        this.mInputEditText.setTextSize(16.0f);
        this.mInputEditText.setSingleLine(true);
        // NO_EXTRACT_UI and NO_FULLSCREEN stop the keyboard from taking over the screen in
        // landscape, so the bar stays in view over the BabylonView.
        this.mInputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND);
        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this.mInputEditText.setLayoutParams(editLp);
        this.mInputEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Submits on the IME send or done action, or on a hardware Enter key-down; returning
            // true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                submitInput();
                return true;
            }
            return false;
        });
        this.mInputPillContainer.addView(this.mInputEditText);
        this.mChatInputCounter = new TextView(this);
        this.mChatInputCounter.setTextSize(16.0f);
        this.mChatInputCounter.setTextColor(Color.WHITE);
        this.mChatInputCounter.setGravity(Gravity.CENTER);
        this.mChatInputCounter.setVisibility(View.GONE);
        this.mInputPillContainer.addView(this.mChatInputCounter, new LinearLayout.LayoutParams((int) (80.0f * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Updates the counter only in chat mode, showing code points out of 200. It turns yellow
        // at 200 code points or 251 UTF-8 bytes, so 200 ASCII characters show "200/200" in yellow.
        this.mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mChatInput) {
                    String str = s.toString();
                    int count = str.codePointCount(0, str.length());
                    mChatInputCounter.setText(count + "/200");
                    boolean isOver = count >= 200 || str.getBytes(StandardCharsets.UTF_8).length >= 251;
                    mChatInputCounter.setTextColor(Color.parseColor(isOver ? "#ffd166" : "#ffffff"));
                }
            }
        });
        // The round send button calls the same submitInput as the keyboard action.
        TextView sendBtn = new TextView(this);
        sendBtn.setText("\u2191");
        sendBtn.setTextSize(22.0f);
        sendBtn.setTextColor(Color.WHITE);
        sendBtn.setGravity(Gravity.CENTER);
        int sz = (int) (42.0f * density);
        sendBtn.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.OVAL);
        btnBg.setColor(Color.parseColor("#2979ff"));
        sendBtn.setBackground(btnBg);
        sendBtn.setOnClickListener(v -> submitInput());
        this.mInputPillContainer.addView(sendBtn);
    }

    /**
     * Clears mInputActive first, so a second trigger, such as Enter and a tap together, returns
     * early and the text is reported once.
     */
    private void submitInput() {
        if (!this.mInputActive) {
            return;
        }
        this.mInputActive = false;
        // Reads the text before the field is cleared on the next line.
        String text = this.mInputEditText.getText().toString();
        this.mInputEditText.setText("");
        this.mInputPillContainer.setVisibility(View.GONE);
        this.mChatInput = false;
        Log.i(TAG, "submitInput: input submitted");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.mInputEditText.getWindowToken(), 0);
        }
        // Runs on the UI thread after the bar and keyboard are hidden.
        nativeOnTextInputResult(text);
    }

    /**
     * Cancels an open prompt and reports an empty string; an empty submit sends the same value.
     */
    public void dismissInput() {
        if (!this.mInputActive) {
            return;
        }
        this.mInputActive = false;
        // mChatInput is left as it was here; the next showTextInput sets it again.
        this.mInputEditText.setText("");
        this.mInputPillContainer.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.mInputEditText.getWindowToken(), 0);
        }
        nativeOnTextInputResult("");
    }

    /**
     * Back closes an open prompt first, so leaving the activity takes a second press.
     */
    public void onBackPressed() {
        if (this.mInputActive) {
            dismissInput();
        } else {
            super.onBackPressed();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so onTextInputResult and getInstance reach this activity from
        // the start.
        sInstance = this;
        mCrashReporter = new ROCrashReporter(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Passing this as the listener makes the engine call onInit when setup ends.
        this.mTTS = new TextToSpeech(this, this);
        this.mView = new BabylonView(getApplication(), this);
        mContentInstaller = new ROContentInstaller(this, this.mView);
        // The TCP gateway is built before the HTTP gateway, which takes it as an argument.
        this.mGatewayTCP = new ROGatewayTCP(this, this.mView, this.mCrashReporter);
        this.mGatewayHTTP = new ROGatewayHTTP(this, this.mView, this.mGatewayTCP);
        this.mScriptUpdater = new ROScriptUpdater(this, mCrashReporter);
        this.mRootLayout = new FrameLayout(this);
        this.mRootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mRootLayout.addView(this.mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run before the next line, which adds the container this call creates. Adding it
        // after the BabylonView draws it above the view in the FrameLayout.
        setupGeminiInputBar();
        this.mRootLayout.addView(this.mInputPillContainer);
        setContentView(this.mRootLayout);
    }

    /**
     * Pauses helpers and stops speech; an open prompt is dismissed, so an empty result is reported
     * before the pause rather than left pending.
     */
    public void onPause() {
        if (mCrashReporter != null) {
            this.mCrashReporter.onPause();
        }
        if (this.mGatewayTCP != null) {
            this.mGatewayTCP.pause();
        }
        if (this.mTTS != null) {
            this.mTTS.stop();
        }
        if (this.mInputActive) {
            dismissInput();
        }
        this.mView.onPause();
        super.onPause();
    }

    public void onDestroy() {
        if (mCrashReporter != null) {
            mCrashReporter.close();
        }
        if (mScriptUpdater != null) {
            mScriptUpdater.close();
        }
        if (mContentInstaller != null) {
            mContentInstaller.close();
        }
        if (mGatewayHTTP != null) {
            mGatewayHTTP.close();
        }
        if (mGatewayTCP != null) {
            mGatewayTCP.close();
        }
        // Shuts down the engine and sets it to null, so UI-thread runnables posted later by
        // speakTTS or stopTTS see null and skip it.
        if (this.mTTS != null) {
            this.mTTS.stop();
            this.mTTS.shutdown();
            this.mTTS = null;
        }
        // Cleared only if no newer activity has taken its place.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Calls super first and then resumes the helpers, the reverse of onPause, where super runs
     * last.
     */
    public void onResume() {
        super.onResume();
        if (mCrashReporter != null) {
            this.mCrashReporter.onResume();
        }
        if (this.mGatewayTCP != null) {
            this.mGatewayTCP.resume();
        }
        this.mView.onResume();
    }

    /**
     * Injects script in a fixed order: gateway flags, content boot code, preferences, then the
     * script updater load.
     */
    public void onViewReady() {
        this.mView.eval(
            "window._roHttpAvailable=true;window._roTcpAvailable=true;",
            "gateway-ready.js"
        );
        try {
            // A failure here is logged, and the preference and updater steps below still run.
            this.mView.eval(this.mContentInstaller.bootScript(), "content-storage.js");
        } catch (Exception e) {
            Log.e(TAG, "Content storage unavailable", e);
        }
        try {
            Map<String, ?> map = getSharedPreferences("ro_armageddon_prefs", MODE_PRIVATE).getAll();
            JSONObject prefs = new JSONObject();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // Turns every value into a string with String.valueOf, so a stored boolean true
                // reaches the script as "true".
                prefs.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            // Defines the object as a var and also on window or global, whichever one exists.
            String script = "var _androidPrefs = " + prefs.toString() + "; if (typeof window !== 'undefined') { window._androidPrefs = _androidPrefs; } if (typeof global !== 'undefined') { global._androidPrefs = _androidPrefs; }";
            this.mView.eval(script, "prefs.js");
            Log.i(TAG, "Injected preferences: " + map.size() + " keys");
        } catch (Exception e) {
            Log.e(TAG, "Error injecting _androidPrefs into JS: ", e);
        }
        this.mScriptUpdater.load(this.mView);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Shows the view again when the window regains focus, if something had hidden it with
        // GONE.
        if (hasFocus && this.mView.getVisibility() == View.GONE) {
            this.mView.setVisibility(View.VISIBLE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.mView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Tries US English first and falls back to the device locale when its data is missing or
     * unsupported. On failure it only logs, and mTTSReady stays false.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = this.mTTS.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "US English TTS not supported, falling back to default locale");
                this.mTTS.setLanguage(Locale.getDefault());
            }
            // These are the same pitch and rate that speakTTS falls back to when given values of
            // zero or less.
            this.mTTS.setPitch(0.85f);
            this.mTTS.setSpeechRate(0.95f);
            this.mTTSReady = true;
            Log.i(TAG, "Android TextToSpeech initialized successfully!");
            return;
        }
        Log.e(TAG, "Android TextToSpeech initialization failed!");
    }

    /**
     * Called from submitInput, dismissInput and onTextInputResult.
     */
    private native void nativeOnTextInputResult(String text);

    /**
     * Sets mInputActive at once on the calling thread, then builds the prompt on the UI thread.
     */
    public void showTextInput(final String hint) {
        this.mInputActive = true;
        runOnUiThread(new Runnable() {
            public void run() {
                // A dismiss that came first has already reported the cancel, so the bar stays hidden.
                if (!PlaygroundActivity.this.mInputActive) {
                    return;
                }
                // Chat mode is on only when the hint exactly equals this string.
                PlaygroundActivity.this.mChatInput = "Mesej Chat:".equals(hint);
                // Replaces the filters on each prompt; the empty array removes the chat limits for
                // other prompts.
                PlaygroundActivity.this.mInputEditText.setFilters(PlaygroundActivity.this.mChatInput ? new InputFilter[]{new PlaygroundInputFilter()} : new InputFilter[0]);
                PlaygroundActivity.this.mChatInputCounter.setVisibility(PlaygroundActivity.this.mChatInput ? View.VISIBLE : View.GONE);
                // Clearing after the filter and mode are set also fires afterTextChanged, which
                // resets the counter to "0/200" in chat mode.
                PlaygroundActivity.this.mInputEditText.setText("");
                // A null or empty hint falls back to the default text.
                PlaygroundActivity.this.mInputEditText.setHint((hint == null || hint.isEmpty()) ? "Ask away..." : hint);
                PlaygroundActivity.this.mInputPillContainer.setVisibility(View.VISIBLE);
                PlaygroundActivity.this.mInputEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) PlaygroundActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(PlaygroundActivity.this.mInputEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Dispatches on the string's prefix, with the first match winning, and speaks any text that
     * matches none. Each substring offset equals its prefix length: 8 for __TCP__:, 9 for
     * __HTTP__: and __PACK__:, and 11 for __REPORT__:.
     */
    public void speakTTS(final String text, final float pitch, final float rate) {
        if (text != null && text.startsWith("__TCP__:")) {
            if (this.mGatewayTCP != null) {
                this.mGatewayTCP.request(text.substring(8));
            }
        } else if (text != null && text.startsWith("__HTTP__:")) {
            if (this.mGatewayHTTP != null) {
                this.mGatewayHTTP.request(text.substring(9));
            }
        } else if ("__REPORT_UI__".equals(text)) {
            if (this.mCrashReporter != null) {
                this.mCrashReporter.showSettings();
            }
        } else if (text != null && text.startsWith("__REPORT__:")) {
            if (this.mCrashReporter != null) {
                this.mCrashReporter.handle(text.substring(11));
            }
        } else if ("__JS_PATCH_READY__".equals(text)) {
            if (this.mScriptUpdater != null) {
                this.mScriptUpdater.scriptReady();
            }
        } else if (text != null && text.startsWith("__PACK__:")) {
            if (this.mContentInstaller != null) {
                this.mContentInstaller.request(text.substring(9));
            }
        } else if (text != null && text.startsWith("__PREF__:")) {
            try {
                SharedPreferences.Editor editor = getSharedPreferences("ro_armageddon_prefs", MODE_PRIVATE).edit();
                if (text.startsWith("__PREF__:SET:")) {
                    String keyValueStr = text.substring("__PREF__:SET:".length());
                    int colonIndex = keyValueStr.indexOf(":");
                    // Splits at the first colon, so the value may itself contain colons, and an
                    // empty key is ignored. For example, "__PREF__:SET:vol:0.5" stores key "vol"
                    // with value "0.5".
                    if (colonIndex > 0) {
                        String key = keyValueStr.substring(0, colonIndex);
                        String value = keyValueStr.substring(colonIndex + 1);
                        editor.putString(key, value).apply();
                        Log.i(TAG, "SharedPreferences saved: " + key);
                    }
                } else if (text.startsWith("__PREF__:REMOVE:")) {
                    // Any other __PREF__: command falls through both branches and changes nothing.
                    String key = text.substring("__PREF__:REMOVE:".length());
                    editor.remove(key).apply();
                    Log.i(TAG, "SharedPreferences removed: " + key);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception handling SharedPreferences in speakTTS: ", e);
            }
        } else {
            Log.i(TAG, "PlaygroundActivity.speakTTS received: " + text + ", mTTSReady=" + this.mTTSReady);
            // Speaking runs on the UI thread, and mTTS is read when the runnable runs, so after
            // onDestroy it is null and only logged.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mTTS != null) {
                        try {
                            // A pitch or rate of zero or less falls back to the defaults set in
                            // onInit.
                            mTTS.setPitch(pitch > 0.0f ? pitch : 0.85f);
                            mTTS.setSpeechRate(rate > 0.0f ? rate : 0.95f);
                            // QUEUE_FLUSH drops any utterance still queued or playing; the ID
                            // comes from the current time in milliseconds.
                            int result = mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, "UTTERANCE_" + System.currentTimeMillis());
                            Log.i(PlaygroundActivity.TAG, "mTTS.speak executed, return code=" + result + " (0=SUCCESS)");
                            return;
                        } catch (Exception e) {
                            Log.e(PlaygroundActivity.TAG, "Exception during mTTS.speak: ", e);
                            return;
                        }
                    }
                    Log.e(PlaygroundActivity.TAG, "mTTS is null in speakTTS!");
                }
            });
        }
    }

    /**
     * Posts the stop to the UI thread and skips it when the engine was already shut down in
     * onDestroy.
     */
    public void stopTTS() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mTTS != null) {
                    try {
                        mTTS.stop();
                    } catch (Exception e) {
                        Log.e(PlaygroundActivity.TAG, "Exception during mTTS.stop: ", e);
                    }
                }
            }
        });
    }
}
