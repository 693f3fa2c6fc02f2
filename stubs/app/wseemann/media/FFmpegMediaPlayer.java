// Stand-in for FFmpegMediaPlayer, a native player that can't load on the JVM: only its
// constructor is called.
package wseemann.media;

/**
 * Has none of the real player's methods and loads no native library.
 */
public class FFmpegMediaPlayer {
}
