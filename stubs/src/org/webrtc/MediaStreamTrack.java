// Stand-in for the org.webrtc library (its native engine cannot load on the JVM): the members the app calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    /** No media flows through the stand-in, so there is nothing to switch. */
    public boolean setEnabled(boolean enable) {
        return true;
    }

    /**
     * Frees nothing, where the library releases the native track.
     */
    public void dispose() {
    }
}
