/*
 * A single constant, so STREAM is the only name valueOf accepts.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * How the audio screens play a track; stored by name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM
}
