package com.mivatra.sdfawertasdafasd;

/**
 * Stand-in for the Flurry analytics listener the application hands to Flurry: receives nothing.
 */
public class FlurryCallback {
}
