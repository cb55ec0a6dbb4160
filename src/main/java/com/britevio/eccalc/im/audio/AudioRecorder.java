/*
 * start runs on the caller's thread only long enough to name the file, set the flags and launch a
 * worker thread; the worker opens the microphone, writes the samples and sends every report. stop
 * and cancel only change the volatile flags, and the worker notices on its next read, finishes the
 * file, releases the microphone and sends exactly one closing report. Each listener call goes
 * through post, so it runs on the main looper. The WAV file begins with 44 zero bytes, and the
 * worker overwrites them once the data length is known.
 */
package com.britevio.eccalc.im.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records speech from the microphone into a WAV file (16 kHz, mono, 16-bit PCM) named by
 * AudioFileNamer, reporting start, loudness, seconds and the result to its RecordStateListener.
 * One recording at a time.
 */
public class AudioRecorder {

    /**
     * Also sets the chunk size: a read of SAMPLE_RATE / 10 = 1600 samples is a tenth of a second
     * of audio.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Measured by wall clock from just before the microphone starts; a shorter recording is
     * deleted and reported as too short.
     */
    private static final long MIN_MILLIS = 1000;
    private static AudioRecorder instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private RecordStateListener listener;
    /**
     * Set by the caller's thread and polled by the worker's loop; volatile, so stop takes effect
     * without locking.
     */
    private volatile boolean recording;
    private volatile boolean cancelled;
    /**
     * The last recording thread, kept so the next start can wait for it to finish.
     */
    private Thread worker;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Returns at once while recording. Otherwise it first waits for the previous worker, so two
     * threads never hold the microphone or share the flags; if interrupted while waiting, it
     * starts nothing and keeps the interrupt status.
     */
    public synchronized void start() {
        if (recording) {
            return;
        }
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        final String path = AudioFileNamer.createFilePath();
        recording = true;
        cancelled = false;
        // Posted before the worker exists, so it always reaches the main looper ahead of
        // onRecordStart.
        post(l -> l.onRecordPrepare());
        worker = new Thread(() -> record(path), "audio-recorder");
        worker.start();
    }

    /** Ends the recording; the file is reported when written. */
    public synchronized void stop() {
        recording = false;
    }

    /** Ends the recording and throws it away. */
    public synchronized void cancel() {
        cancelled = true;
        recording = false;
    }

    private interface Call {
        void on(RecordStateListener l);
    }

    /**
     * The listener is read when the message runs, not when it is posted; if none is set then, the
     * report is dropped.
     */
    private void post(Call call) {
        main.post(() -> {
            RecordStateListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }

    private void record(String path) {
        // The buffer holds at least minBuf and at least SAMPLE_RATE / 5 = 3200 bytes, then doubles
        // that; with a minBuf of 1280 it gets 6400 bytes, a fifth of a second of 16-bit mono.
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, SAMPLE_RATE / 5) * 2);
            // A failed constructor can return an unusable recorder instead of throwing; this sends
            // that case down the same failure path, after releasing it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new IllegalStateException("microphone not available");
            }
        } catch (RuntimeException e) {
            // Cleared so isRecording reads false and the next start is not ignored.
            recording = false;
            post(RecordStateListener::onRecordFail);
            return;
        }
        File file = new File(path);
        long started = System.currentTimeMillis();
        long dataBytes = 0;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            // Reserves the header's place; writeWavHeader fills it in after the loop.
            out.write(new byte[44]);
            audioRecord.startRecording();
            post(RecordStateListener::onRecordStart);
            short[] buf = new short[SAMPLE_RATE / 10];
            byte[] bytes = new byte[buf.length * 2];
            int lastSecond = 0;
            while (recording) {
                int n = audioRecord.read(buf, 0, buf.length);
                // A zero or negative result (an error code) writes nothing and the loop reads
                // again.
                if (n <= 0) {
                    continue;
                }
                long sum = 0;
                for (int i = 0; i < n; i++) {
                    // Each sample goes out low byte first, the little-endian order WAV PCM data
                    // needs, and its square is summed for the loudness.
                    bytes[2 * i] = (byte) buf[i];
                    bytes[2 * i + 1] = (byte) (buf[i] >> 8);
                    sum += (long) buf[i] * buf[i];
                }
                out.write(bytes, 0, n * 2);
                dataBytes += n * 2;
                // Root-mean-square of the chunk: samples 3 and -4 give 25 / 2 = 12.5, whose root
                // truncates to 3.
                final int volume = (int) Math.sqrt(sum / (double) n);
                post(l -> l.onVolumeChange(volume));
                final int second = (int) ((System.currentTimeMillis() - started) / 1000);
                // Reported only when the whole-second count changes, so about once per second.
                if (second != lastSecond) {
                    lastSecond = second;
                    post(l -> l.onRecordProgress(second));
                }
            }
            writeWavHeader(out, dataBytes);
        } catch (IOException | RuntimeException e) {
            // Any write or recorder failure drops the partial file; the finally block still
            // releases the microphone.
            file.delete();
            post(RecordStateListener::onRecordFail);
            return;
        } finally {
            try {
                // stop throws when recording never started, e.g. when opening the file failed; it
                // is ignored so release still runs.
                audioRecord.stop();
            } catch (RuntimeException ignored) {
                // never started
            }
            audioRecord.release();
        }
        // Decided after the microphone is released: cancel wins over too short, which wins over a
        // finished file.
        if (cancelled) {
            file.delete();
            post(RecordStateListener::onRecordCancel);
        } else if (System.currentTimeMillis() - started < MIN_MILLIS) {
            file.delete();
            post(RecordStateListener::onRecordTooShort);
        } else {
            post(l -> l.onRecordFinish(path));
        }
    }

    /**
     * RandomAccessFile writes big-endian, so each number is byte-reversed into the little-endian
     * fields WAV expects: PCM format 1, one channel, 32000 bytes per second, 2-byte frames, 16
     * bits. Two seconds gives 64000 data bytes and a RIFF size of 64036, the file length less 8.
     */
    private static void writeWavHeader(RandomAccessFile out, long dataBytes) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
    }
}
