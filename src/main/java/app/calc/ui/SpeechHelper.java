/*
 * Wraps a single static TextToSpeech instance shared by every SpeechHelper. init replaces the
 * engine and stores the text to speak. onInit marks the engine ready and speaks that stored text.
 * speak only works after AppConfig.ttsReady is set, and it calls init again when the engine's
 * service connection is gone. Below Lollipop nothing is spoken.
 */
package app.calc.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.util.Locale;

public class SpeechHelper implements TextToSpeech.OnInitListener {
    /**
     * These fields are static, so a new SpeechHelper sees the engine, context and pending text
     * left by earlier ones.
     */
    public static TextToSpeech tts; //语音朗读
    public static Context context;
    public static String pendingText = "";//初始化完成，立即朗读的文本
    public static float pendingRate = 1;//初始化完成，立即朗读的比例


    /**
     * 如果正在播放语音则停止播放
     * @return 是否停止播放了
     */
    public boolean stopIfSpeaking() {
        final boolean speaking;
        if(tts == null)
            return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        // The ready flag is false from init until onInit succeeds with a supported language.
        if (!AppConfig.ttsReady)
            return false;
        speaking = tts.isSpeaking();
        if (speaking)
            tts.stop();
        return speaking;
    }

    /**
     * 初始化语音朗读
     */
    public void init(final Context newContext,final String txt,final float rate) {
        if(newContext != null)
            context = newContext;
        // Cleared here so that speak does nothing until the new engine reports back in onInit.
        AppConfig.ttsReady = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        // Stored so that onInit can speak it once the engine is up.
        pendingText = txt;
        pendingRate = rate;
        if (tts != null)
            tts.shutdown(); // the engine it replaces lets go of its service
        tts = new TextToSpeech(context, this);// 初始化语音朗读
    }

    /**
     * 语音朗读
     */
    public void speak(final String txt,final float rate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (!AppConfig.ttsReady)
            return;
        try {
            // When the engine or its service is gone, init is run with this text, so it is spoken
            // from onInit instead of now.
            if (tts == null || !isServiceConnected()) {
                init(null,txt,rate);
                return;
            }
            // Clearing pendingText stops onInit from repeating text that is being spoken here.
            pendingText = "";
            if (TextUtils.isEmpty(txt))
                return;
            tts.setPitch(1);// 设置音调
            // A rate of 0 is treated as the normal rate of 1.
            tts.setSpeechRate(rate == 0 ? 1 : rate); // 设置速率
            boolean stopped = stopIfSpeaking();
            // A 500 ms gap follows a stop of ongoing speech; otherwise speaking starts after 1 ms.
            int pause = stopped ? 500 : 1;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    tts.speak(txt, TextToSpeech.QUEUE_ADD, null, null);
                    handler.removeCallbacks(this);
                }
            }, pause);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            AppConfig.ttsReady = true;
            // 判断是否支持当前语言
            final int result = tts.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                AppConfig.ttsReady = false;
                tts.stop();
                tts.shutdown();
                tts = null;
            } else {
                // The ready flag is already true here, so speak passes its check.
                if(!pendingText.isEmpty())
                    speak(pendingText,pendingRate);
            }
        }
    }

    /**
     * Finds the private TextToSpeech field mServiceConnection of type TextToSpeech$Connection by
     * reflection and reports whether it is non-null. If no such field is found, or it cannot be
     * read, true is returned.
     */
    public final boolean isServiceConnected() {
        if(tts == null)
            return false;
        // 反射获取变量
        final Field[] fields = tts.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            if (TextUtils.equals("mServiceConnection", fields[i].getName())
                    && TextUtils.equals("android.speech.tts.TextToSpeech$Connection",
                    fields[i].getType().getName())) {
                try {
                    return fields[i].get(tts) != null;
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }
}
