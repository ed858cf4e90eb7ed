// Stand-in for the USB Audio Class driver (com.jiangdg.uac; not served): a plain device that
// reports a fixed PCM format (48 kHz, mono, 16-bit) and, while recording, hands its callbacks a
// 10 ms buffer of a 440 Hz tone every 10 ms.
package com.jiangdg.uac;

import com.jiangdg.usb.USBMonitor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UACAudioHandler {
    public enum AudioStatus { CREATED, INITIALIZED, RECORDING, STOPPED, RELEASED, ERROR }

    private static final int SAMPLE_RATE = 48000;
    private final List<UACAudioCallBack> callbacks = new CopyOnWriteArrayList<>();
    private volatile AudioStatus status = AudioStatus.CREATED;
    private Thread recorder;

    private UACAudioHandler() {
    }

    public static UACAudioHandler createHandler(USBMonitor.UsbControlBlock ctrlBlock) {
        return new UACAudioHandler();
    }

    public void initAudioRecord() {
        status = AudioStatus.INITIALIZED;
    }

    public AudioStatus getAudioStatus() {
        return status;
    }

    public int getSampleRate() {
        return status == AudioStatus.CREATED ? 0 : SAMPLE_RATE;
    }

    public int getChannelCount() {
        return status == AudioStatus.CREATED ? 0 : 1;
    }

    public int getBitResolution() {
        return status == AudioStatus.CREATED ? 0 : 16;
    }

    public void addDataCallBack(UACAudioCallBack callBack) {
        callbacks.add(callBack);
    }

    public void removeDataCallBack(UACAudioCallBack callBack) {
        callbacks.remove(callBack);
    }

    public synchronized void startRecording() {
        if (status != AudioStatus.INITIALIZED && status != AudioStatus.STOPPED) return;
        status = AudioStatus.RECORDING;
        recorder = new Thread(this::record, "uac-stand-in");
        recorder.setDaemon(true);
        recorder.start();
    }

    private void record() {
        int samples = SAMPLE_RATE / 100;
        long index = 0;
        while (status == AudioStatus.RECORDING) {
            byte[] pcm = new byte[samples * 2];
            for (int i = 0; i < samples; i++, index++) {
                short value = (short) (3276 * Math.sin(2 * Math.PI * 440 * index / SAMPLE_RATE));
                pcm[2 * i] = (byte) value;
                pcm[2 * i + 1] = (byte) (value >> 8);
            }
            for (UACAudioCallBack callBack : callbacks) callBack.pcmData(pcm);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void stopRecording() {
        if (status == AudioStatus.RECORDING) status = AudioStatus.STOPPED;
    }

    public synchronized void releaseAudioRecord() {
        status = AudioStatus.RELEASED;
        callbacks.clear();
    }
}
