/*
 * Records 16-bit mono audio from the microphone on a background thread and splits it into speech
 * segments using a loudness threshold, reporting through Callback. The recording thread and stop
 * share state under lock. A lastVoiceTime of Long.MAX_VALUE means no speech is in progress. Audio
 * is forwarded only while speech is in progress, including quiet buffers during the pause allowed
 * before a segment ends. start always stops any earlier session first, so the same instance is
 * restarted just by calling start again.
 */
package com.britevio.eccalc.ichat.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class VoiceRecorder {
    /**
     * Tried in this order, and the first rate the device accepts is used.
     */
    private static final int[] SAMPLE_RATES = {16000, 11025, 22050, 44100};
    /**
     * Every hook does nothing by default, so subclasses override only what they need. onAudioData
     * receives the recorder's shared buffer, which the next read overwrites, so keep a copy if the
     * data must outlive the call.
     */
    public static abstract class Callback {
        public void onSpeechStart() {
        }
        public void onAudioData(byte[] data, int size) {
        }
        public void onSpeechEnd() {
        }
        public void onUtteranceEnd() {
        }
    }
    private final Callback callback;
    private AudioRecord recorder;
    private Thread thread;
    /**
     * Sized by createRecorder to the chosen rate's minimum buffer, and set to null by stop.
     */
    private byte[] buffer;
    /**
     * Guards recorder, buffer and thread between the recording loop and stop.
     */
    private final Object lock = new Object();
    /** 检测语音开始/结束的最近一次语音时间戳 */
    private long lastVoiceTime = Long.MAX_VALUE;
    /** 语音开始的时间戳，用于检测超时 */
    private long speechStartTime;
    public VoiceRecorder(Callback callback) {
        this.callback = callback;
    }
    /**
     * 录音开始
     *
     * @throws RuntimeException 当录音机无法初始化时抛出
     */
    public void start() {
        // 先停止之前的录音
        stop();
        // 尝试启用录音机
        recorder = createRecorder();
        // Reached when no sample rate produced an initialized AudioRecord.
        if (recorder == null) throw new RuntimeException("Cannot instantiate VoiceRecorder");
        recorder.startRecording();
        // 音频录制是异步的，所以需要一个新的线程来处理录制的数据
        thread = new Thread(new RecordingLoop());
        // Each start creates a new RecordingLoop thread, because stop has already interrupted and
        // dropped the old one.
        thread.start();
    }
    /**
     * 录制结束
     */
    public void stop() {
        // The loop holds this lock while it reads, so stop waits for the current read to finish.
        // The interrupt is then seen at the top of the loop's next locked pass, before it touches
        // the recorder that was set to null here.
        synchronized (lock) {
            // Fires onUtteranceEnd only if a segment was in progress.
            endUtterance();
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }

            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            buffer = null;
        }

    }
    /**
     * 结束声音事件
     */
    public void endUtterance() {
        // 判断录制并标志设置为结束
        if (lastVoiceTime != Long.MAX_VALUE) {
            // The reset comes before the callback, so a repeated call does nothing.
            lastVoiceTime = Long.MAX_VALUE;
            callback.onUtteranceEnd();
        }
    }
    /**
     * For each rate it asks for the minimum buffer size, skips rates reported as ERROR_BAD_VALUE,
     * and returns the first AudioRecord that reaches STATE_INITIALIZED. Instances that fail are
     * released. As a side effect it sizes buffer to the returned recorder. It returns null when
     * every rate fails.
     */
    private AudioRecord createRecorder() {
        // 遍历几个采样率，尝试录音
        for (int sampleRate : SAMPLE_RATES) {
            final int sizeInBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (sizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            // 尝试创建录音
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sizeInBytes);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                buffer = new byte[sizeInBytes];
                return audioRecord;
            } else {
                audioRecord.release();
            }
        }
        return null;
    }
    /**
     * 录制内循环
     */
    private class RecordingLoop implements Runnable {
        @Override
        public void run() {
            // Runs until stop interrupts the thread, and each iteration handles one buffer under
            // lock.
            while (true) {
                synchronized (lock) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    final int size = recorder.read(buffer, 0, buffer.length);
                    final long now = System.currentTimeMillis();
                    // A loud buffer either starts a segment or continues the current one.
                    if (hasVoice(buffer, size)) {
                        // 有语音开始
                        if (lastVoiceTime == Long.MAX_VALUE) {
                            speechStartTime = now;
                            callback.onSpeechStart();
                        }
                        // lastVoiceTime is updated after the callback, so the start check above
                        // sees Long.MAX_VALUE only on a segment's first loud buffer.
                        callback.onAudioData(buffer, size);
                        lastVoiceTime = now;
                        // 判断语音时长
                        if (now - speechStartTime > 30 * 1000) {
                            abortSpeech();
                        }
                        // 有语音结束
                    } else if (lastVoiceTime != Long.MAX_VALUE) {
                        // 语音未结束，录音数据继续
                        callback.onAudioData(buffer, size);
                        // More than 5,000 ms of quiet since the last loud buffer ends the segment.
                        // For example, a last loud buffer at 10,000 and a quiet one at 15,001 ends
                        // it.
                        if (now - lastVoiceTime > 5 * 1000) {
                            // 语音超时，语音数据结束录音
                            finishSpeech();
                        }
                    }
                }
            }
        }
        /**
         * 会话超时，结束录音
         */
        private void finishSpeech() {
            // Differs from abortSpeech only in which callback fires.
            lastVoiceTime = Long.MAX_VALUE;
            callback.onSpeechEnd();
        }
        /**
         * 语音时长超限，结束本次语音
         */
        private void abortSpeech() {
            lastVoiceTime = Long.MAX_VALUE;
            callback.onUtteranceEnd();
        }
        /**
         * 判断是否有语音
         *
         * @param buffer 录音数据
         * @param size   录制长度
         * @return 是否检测到语音
         */
        private boolean hasVoice(byte[] buffer, int size) {
            // Reads each byte pair as a rough magnitude, with the absolute high byte (buffer[i+1])
            // shifted left 8 plus the absolute low byte. It returns true at the first pair above
            // 5500. For example, low 16 and high 32 give 32×256+16 = 8208. A trailing odd byte is
            // ignored, and a size of 0 or less returns false.
            for (int i = 0; i < size - 1; i += 2) {
                int s = buffer[i + 1];
                if (s < 0) {
                    s *= -1;
                }
                s <<= 8;
                s += Math.abs(buffer[i]);
                if (s > 5500) {
                    return true;
                }
            }
            return false;
        }
    }
}
