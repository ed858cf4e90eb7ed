// Stand-in for the org.webrtc library (its native engine cannot load on the JVM): the members the app calls.
package org.webrtc;

public class VideoSource {
    /**
     * An empty observer, so nothing handed to it reaches a track.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
