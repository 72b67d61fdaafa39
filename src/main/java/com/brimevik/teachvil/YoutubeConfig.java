/*
 * Declares an empty public class with no fields or methods.
 */
package com.brimevik.teachvil;

public class YoutubeConfig {
}
