/*
 * Gives each test a fresh temporary folder served by a TrafficServer on a free loopback port. It
 * routes the JVM's plain HTTP requests through that server as a proxy, so the app's fixed feed
 * URLs reach the folder by path. Subclasses write files with serve or serveFeed, then call sync,
 * which runs the adapter on the calling thread.
 */
package eldelia.com.suedtirolverkehr;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import eldelia.com.suedtirolverkehr.accounts.GenericAccountService;
import eldelia.com.suedtirolverkehr.provider.FeedContract;
import trafficserver.TrafficServer;

/**
 * Starts the stand-in traffic server for each test and points the app's fixed hosts at it.
 */
public abstract class SyncTestBase {
    protected Context context;
    protected TrafficServer server;
    private Path folder;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("traffic");
        server = new TrafficServer(0, folder);
        // These JVM-wide properties send plain http requests made through java.net to the local
        // server. stopServer clears them so they do not carry over into later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Serves body at the path of url. */
    protected void serve(String url, String body) throws Exception {
        Path file = folder.resolve(new URL(url).getPath().substring(1));
        Files.createDirectories(file.getParent());
        Files.writeString(file, body);
    }

    /** Serves a traffic feed with these items. */
    protected void serveFeed(String... items) throws Exception {
        // Always writes to the URL_CAT_ALL location and replaces any earlier feed, so each call
        // defines the whole feed for the next sync.
        serve(context.getString(R.string.URL_CAT_ALL),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
                        + "<title>Verkehr</title><link>http://channel</link>"
                        + String.join("", items) + "</channel></rss>");
    }

    /** Runs a sync as the sync manager would, on the authority's provider. */
    protected SyncResult sync() {
        SyncResult result = new SyncResult();
        try (ContentProviderClient provider =
                     context.getContentResolver().acquireContentProviderClient(FeedContract.CONTENT_AUTHORITY)) {
            // Calling onPerformSync directly runs the sync on the test thread, skipping the binder
            // path, so result is complete when this returns. The provider client is closed
            // afterwards.
            new SyncAdapter(context, true).onPerformSync(GenericAccountService.GetAccount(), new Bundle(),
                    FeedContract.CONTENT_AUTHORITY, provider, result);
        }
        return result;
    }
}
