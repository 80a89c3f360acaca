package one.ixp.gifshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import one.ixp.gifshare.util.App;
import one.ixp.gifshare.util.FileUtil;

/**
 * What the tests share: the app started as its host starts it, a database file of the test's own
 * for the database stand-in, GIFs served on 127.0.0.1, and the waits for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A one-pixel GIF. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, -1, -1, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** Holds the second half of /slow.gif until it is counted down. */
    final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer httpServer;

    @Before
    public void resetApp() {
        // the app's static state outlives one test
        App.files = null;
        App.startActivityLocked = false;
        ReflectionHelpers.setStaticField(FileUtil.class, "initializing", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.clearProperty("firebase.database.json");
    }

    @After
    public void stopAppAndServer() {
        // ends the Glide loads and database reads that would answer into the next test
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        slow.countDown();
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }

    /** Serves GIF at any path, 404 at /missing*, and half of it at /slow* until slow. */
    String serve() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    boolean isSlow = path.startsWith("/slow");
                    exchange.sendResponseHeaders(200, isSlow ? 2 * GIF.length : GIF.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(GIF);
                    body.flush();
                    if (isSlow) {
                        try {
                            slow.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        body.write(GIF);
                    }
                }
                exchange.close();
            }
        });
        httpServer.start();
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    /** Writes the database file and points the stand-in at it. */
    static File database(String json) throws IOException {
        File file = File.createTempFile("database", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.json", file.getPath());
        return file;
    }

    /**
     * count GIFs named name0.gif (newest) to name(count-1).gif, served from url, each under a key
     * that sorts against its age, with timestamps stored negated.
     */
    static String gifs(String name, int count, String url) {
        long now = System.currentTimeMillis();
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < count; i++) {
            json.append(String.format("\"k%03d\":{\"contentUrl\":\"%s/%s%d.gif\",\"fileName\":\"%s%d.gif\",\"timestamp\":%d},",
                    count - i, url, name, i, name, i, -(now - 1000L * (i + 1))));
        }
        return json.append("\"none\":{}}").toString();
    }

    static File savedGifs() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIF Share");
    }

    /** Starts MainActivity and waits for the file listing and the database answer. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitLoaded();
        return activity;
    }

    void awaitLoaded() {
        shadowOf(Looper.getMainLooper()).idle();
        final View progress = activity.findViewById(R.id.fragment_back_progress);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return App.files != null && !progress.isShown();
            }
        });
        settle();
    }

    /** Runs the main thread until the condition holds, while the app's own threads work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the views lay out what was posted. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the window frame by frame for a second: the drawer slides as it is drawn. */
    void drawFrames() {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
        }
    }

    /** Taps a drawer item. */
    void select(int item) {
        NavigationView navView = activity.findViewById(R.id.nav_view);
        navView.getMenu().performIdentifierAction(item, 0);
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recyclerview);
    }

    GifViewHolder row(int position) {
        return (GifViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    String loadText() {
        return ((TextView) activity.findViewById(R.id.fragment_back_textview)).getText().toString();
    }

    View loadButton() {
        return activity.findViewById(R.id.fragment_back_button);
    }

    static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.APP_SHARED_PREFERENCES), Context.MODE_PRIVATE);
    }

    static String analytics() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }
}
