/*
 * Stand-in for the YouTube Android Player API (see README, "Stand-ins"): no registry serves it, and
 * the YouTube app that it drives is a host program. Only the members the app calls.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * One constant only; the real enum has more.
     */
    SERVICE_MISSING
}
