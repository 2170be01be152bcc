package com.samsung.util;

/**
 * Stand-in for the handset's sound device, which no registry serves and the emulator does not
 * have. It takes the clips the game hands it and plays nothing: the clips are placeholders.
 */
public class AudioClip {

	public AudioClip(int type, byte[] data, int offset, int length) {
	}

	public void play(int loops, int volume) {
	}

	public void stop() {
	}
}
