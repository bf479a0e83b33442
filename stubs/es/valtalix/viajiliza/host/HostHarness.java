package es.valtalix.viajiliza.host;

import es.valtalix.viajiliza.backend.BackendServer;

import java.net.URL;

/**
 * Plays the parts of the Android host that Robolectric lacks, for the tests and the start launcher;
 * not app code. On a device the "http" handler is Android's own, which sends PATCH and DELETE with
 * a body; the JVM's refuses PATCH, so Android's handler from android-all is installed once per JVM.
 * It also starts the backend replacement from stubs/ that the app's api_base_url points at.
 */
public final class HostHarness {
    private static boolean installed;

    private HostHarness() {}

    public static synchronized BackendServer install() {
        if (!installed) {
            try {
                URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            } catch (Error alreadySet) {
                // Another Robolectric sandbox of this JVM installed it already.
            }
            installed = true;
        }
        return BackendServer.ensureStarted();
    }
}
