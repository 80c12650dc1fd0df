/*
 * Stand-in for the app's track descriptor that LyricsStore hands to the lyrics lookup (al4) by
 * reflection. Compiled for the tests and the example only.
 */
public final class nk4 {
    public final String key;
    public final String title;
    public final String artist;
    public final String album;
    public final long durationMs;
    public final String artworkUrl;

    public nk4(String key, String title, String artist, String album, long durationMs, String artworkUrl) {
        this.key = key;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.durationMs = durationMs;
        this.artworkUrl = artworkUrl;
    }
}
