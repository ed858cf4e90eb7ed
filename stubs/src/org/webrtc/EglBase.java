// Stand-in for the org.webrtc library (its native engine cannot load on the JVM): the members the app calls.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    /**
     * The context holds no EGL state, and release frees nothing.
     */
    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
