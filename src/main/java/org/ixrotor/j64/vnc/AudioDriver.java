package org.ixrotor.j64.vnc;

import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.ixrotor.j64.net.type.Audio;

/**
 * Interface to javax.sound
 *
 */
final class AudioDriver {

    /**
     * When false, or without a sound line, play keeps its pacing but discards the data.
     */
    volatile boolean sound = true;
    private final AudioFormat af;
    private final int bufferSize;
    private SourceDataLine dataLine;

    /**
     * Sound driver
     *
     * @param sampleRate
     * @param bufferSize
     */
    AudioDriver(int sampleRate, int bufferSize) {
        // Signed 16-bit mono little-endian PCM, two bytes per sample, so one second at 44100 Hz is
        // 88200 bytes.
        this.af = new AudioFormat(sampleRate, 16, 1, true, false);
        this.bufferSize = bufferSize;
    }

    /**
     * Audio line open
     *
     */
    void open() {
        try {
            dataLine = (SourceDataLine) AudioSystem.getLine(
                    new DataLine.Info(SourceDataLine.class,
                            af, bufferSize));
            dataLine.open(dataLine.getFormat(), bufferSize);
            dataLine.start();
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            // No sound line: play() then only keeps its pacing.
            dataLine = null;
            System.err.format("Sound device busy or unavailable, continuing..%n");
            System.err.format("Try closing other programs using sound and restart%n");
        }
    }

    /**
     * Play sound
     *
     * @param au Audio
     * @throws InterruptedException
     */
    void play(Audio au) throws InterruptedException {
        final byte[] buffer = au.getData();
        // Waits until the whole chunk fits so write() does not block part-way; with audioInterval
        // 5 each poll sleeps 160 microseconds.
        while (dataLine != null && dataLine.available() < buffer.length) {
            TimeUnit.MICROSECONDS.sleep(Viewer.audioInterval * 32);
        }
        if (sound && dataLine != null) {
            dataLine.write(buffer, 0, buffer.length);
        } else {
          // Muted playback sleeps audioInterval * 1024 microseconds, e.g. 5120 for an interval of
          // 5.
          TimeUnit.MICROSECONDS.sleep(Viewer.audioInterval * 1024);
        }
    }

    /**
     * Close driver
     *
     */
    void stop() {
        if (dataLine != null) {
            dataLine.stop();
            // Discards any data still queued in the line before it is closed.
            dataLine.flush();
            dataLine.close();
        }
    }

}
