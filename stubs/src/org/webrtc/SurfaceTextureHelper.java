// Stand-in for the org.webrtc library (its native engine cannot load on the JVM): the members the app calls.
// With no GL here, nothing drawn to its surface texture reaches a listener.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Does nothing, where the library rejects sizes below one and sets the texture's buffer size.
     */
    public void setTextureSize(int textureWidth, int textureHeight) {
    }

    public void startListening(VideoSink listener) {
    }

    public void dispose() {
        surfaceTexture.release();
    }
}
