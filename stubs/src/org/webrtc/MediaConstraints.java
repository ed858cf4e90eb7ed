// Stand-in for the org.webrtc library (its native engine cannot load on the JVM): the members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        /**
         * The key and value are dropped, unlike the library's pair, which keeps them.
         */
        public KeyValuePair(String key, String value) {
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
