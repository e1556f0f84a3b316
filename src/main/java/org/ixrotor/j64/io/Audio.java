/*
 * Plays emulator sound blocks on one shared 16-bit mono output line and, while a server task runs,
 * queues each block for network clients. play waits for room on the line, which paces the caller,
 * then queues the block and writes it, or silence when muted. startServer drains the queue in a
 * background task, and stopServer cancels it and empties the queue.
 */
package org.ixrotor.j64.io;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.ixrotor.j64.app.C64;
import org.ixrotor.j64.net.Net;

/**
 * Audio output with a queue for network streaming
 * 
 */
public enum Audio {
	AUDIO;
	
	/**
	 * Line buffer in bytes: at 2 bytes per mono sample and 44000 Hz it holds 11000 samples, a
	 * quarter second.
	 */
	private static final int bufferSize = 22000;
	private static final int sampleRate = 44000;
	private final Queue<org.ixrotor.j64.net.type.Audio> audioBuffer = new LinkedBlockingQueue<>();
	private volatile SourceDataLine dataLine = null;
	private volatile boolean sound = true;
	private Future<?> audioTask;
	
	Audio() {
		// Get data line for audio playback
		try {
			AudioFormat af = new AudioFormat(sampleRate, 16, 1, true, false);
			// A failure here or in open leaves dataLine null, which hasSound reports and which
			// makes play return at once.
			dataLine = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, af, bufferSize));
			dataLine.open(dataLine.getFormat(), bufferSize);
			dataLine.start();
		} catch (LineUnavailableException | IllegalArgumentException ex) {
			dataLine = null;
			System.err.format("Sound device busy or unavailable, continuing..%n");
			System.err.format("Try closing other programs using sound and restart%n");
		}		
	}
	
	public void startServer() {
		final int id = C64.C64.getTaskId();
		audioTask = C64.C64.addTask(id, new Callable<Void>() {
			@Override
			public Void call() {
				while (!Thread.currentThread().isInterrupted()) {
					if (!audioBuffer.isEmpty()) {
						Net.ServerSession.SS.sendAudio(audioBuffer.poll());
						try {
							// The pause after each send is getAudioDelay times 100 microseconds,
							// so a delay of 10 gives 1 ms, a tenth of the 10 ms that play sleeps
							// per check.
							TimeUnit.MICROSECONDS.sleep(C64.C64.getAudioDelay() * 100);
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
					}
				}
				C64.C64.removeTask(id);
				return null;
			}
		});
	}
	
	public void stopServer() {
		// The interrupt breaks the task's sleep and loop, so the task then removes its own id.
		audioTask.cancel(true);
		audioTask = null;
		audioBuffer.clear();
	}
	
	/**
	 * Plays an sound triggered from some sound chip
	 *
	 * @param buffer the buffer to play
	 */
	public void play (final byte[] buffer) {
		if (dataLine == null || C64.C64.isTurbo()) {
			return;
		}
		
		int bsize = buffer.length;
		while (dataLine.available() < bsize) {
			// Do not saturate sound buffer
			try {
				TimeUnit.MILLISECONDS.sleep(C64.C64.getAudioDelay());
			} catch (InterruptedException ex) {
				// The interrupt stays set for the caller, and this block is dropped.
				Thread.currentThread().interrupt();
				return;
			}
		}
		
		// Blocks are queued only while a server task exists, so nothing piles up when no task
		// drains the queue.
		if (audioTask != null) {
			audioBuffer.offer(new org.ixrotor.j64.net.type.Audio(buffer));
		}
		
		// When muted, silence goes to the line, so it still paces the emulation.
		dataLine.write(sound ? buffer : new byte[bsize], 0, bsize);
	}
	
	public boolean hasSound() {
		return dataLine != null;
	}
	
	public boolean isSound() {
		return sound;
	}
	
	public void setSound(boolean sound) {
		this.sound = sound;
	}
	
	void stop() {
		if (dataLine != null) {
			dataLine.stop();
			dataLine.flush();
			dataLine.close();
		}
		audioBuffer.clear();
	}
}
