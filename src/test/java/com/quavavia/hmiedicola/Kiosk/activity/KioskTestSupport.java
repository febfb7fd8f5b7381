package com.quavavia.hmiedicola.Kiosk.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.libs.Utils;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import contentserver.ContentServer;

/**
 * Shared test plumbing: the content server stand-in with the tests' own catalogue, connectivity,
 * the app's process-wide state, and following the app from one screen to the next.
 */
public class KioskTestSupport {

    public static final String USER = "reader@example.com";
    public static final String PASSWORD = "secret1";
    /** A user whose password holds characters that a query string reserves. */
    public static final String ODD_USER = "odd+one@example.com";
    public static final String ODD_PASSWORD = "a&b c#d%e+f";
    /** Publication 6's file: large enough that a download can be paused on its way. */
    public static final int BIG_SIZE = 24 * 1024 * 1024;

    static final String CATALOGUE = "category|all_pubs|All|\n"
            + "category|7|News|cat7.png\n"
            + "category|8|Sport|cat7.png\n"
            + "category|altre|More|\n"
            + "group|g1|Other topics|\n"
            + "groupcategory|g1|9|Travel|cat7.png\n"
            + "publication|1|7|free|0.00|true|1.pdf|1.png|Tue, 01 Dec 2026 10:00:00 +0000|Free news\n"
            + "publication|2|7|buy|3.50|false|2.pdf|1.png|Wed, 02 Dec 2026 10:00:00 +0000|Owned news\n"
            + "publication|3|7|buy|2.5|false|3.pdf|1.png|Mon, 30 Nov 2026 10:00:00 +0000|News to buy\n"
            + "publication|4|8|free|0.00|false|4.fpk|1.png|Tue, 01 Dec 2026 10:00:00 +0000|Sport archive\n"
            + "publication|5|8|free|0.00|false|5.pdf|1.png|Tue, 01 Dec 2026 11:00:00 +0000|Damaged\n"
            + "publication|6|9|free|0.00|false|6.pdf|1.png|Tue, 01 Dec 2026 10:00:00 +0000|Big travel\n"
            + "user|" + USER + "|" + PASSWORD + "|Reader One|2\n"
            + "user|" + ODD_USER + "|" + ODD_PASSWORD + "|Odd One|\n";

    static File dataDir;
    public static ContentServer server;

    /** Starts the content server stand-in on the port the app's endpoints name. */
    public static void startServer() throws Exception {
        if (dataDir == null) {
            dataDir = new File("target", "kiosk-data");
            dataDir.mkdirs();
            write(new File(dataDir, "catalogue.txt"), CATALOGUE.getBytes(StandardCharsets.UTF_8));
            makePdf(new File(dataDir, "1.pdf"));
            makePdf(new File(dataDir, "2.pdf"));
            makePdf(new File(dataDir, "3.pdf"));
            write(new File(dataDir, "5.pdf"), "not a pdf at all".getBytes(StandardCharsets.UTF_8));
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dataDir, "4.fpk")));
            zip.putNextEntry(new ZipEntry("4.pdf"));
            zip.write(Files.readAllBytes(new File(dataDir, "1.pdf").toPath()));
            zip.close();
            byte[] big = new byte[BIG_SIZE];
            new Random(6).nextBytes(big);
            write(new File(dataDir, "6.pdf"), big);
            ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", new File(dataDir, "1.png"));
            ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dataDir, "cat7.png"));
        }
        server = ContentServer.start(dataDir, appPort());
    }

    /** The port the app's endpoints name. */
    public static int appPort() {
        return Uri.parse(context().getString(R.string.endpoint_login, "", "")).getPort();
    }

    /** A server of the test's own on port (0: any free one) that answers every request with 200 and body. */
    public static HttpServer plainServer(int port, byte[] body) throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        return plain;
    }

    public static void stopServer() {
        // The app's tasks that a test started end inside it, not in the next test's setup.
        settleTasks();
        if (server != null)
            server.stop();
        server = null;
    }

    /** Three pages: a cover, a page with "kiosk", and a page with "kiosk" and a link. */
    public static void makePdf(File file) throws Exception {
        PDDocument doc = new PDDocument();
        String[] texts = {"Cover page", "Alpha page about the kiosk", "Beta page kiosk link"};
        for (String text : texts) {
            PDPage page = new PDPage(PDRectangle.A6);
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
            content.newLineAtOffset(20, 200);
            content.showText(text);
            content.endText();
            content.close();
        }
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(0, 0, 100, 100));
        PDActionURI uri = new PDActionURI();
        uri.setURI("https://example.com/more");
        link.setAction(uri);
        doc.getPage(2).getAnnotations().add(link);
        doc.save(file);
        doc.close();
    }

    static void write(File file, byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Process-wide state of the app that outlives one test in this JVM. */
    public static void resetApp() {
        Kiosk.LOGIN_USERNAME = null;
        Kiosk.LOGIN_PASSWORD = null;
        Kiosk.PUBLICATIONS_ALL = null;
        Kiosk.Is_Logout = false;
        Kiosk.Loaded_Publications_In_Table = false;
        Kiosk.Current_Position_Index = 0;
        Kiosk.APP_MODE = context().getResources().getInteger(R.integer.app_mode);
        Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;
        CategoriesGridActivity.categoriesFlipContainer = null;
        CategoriesGridActivity.categoriesCatContainer = null;
    }

    /** Stores the test user as the app's login does. */
    public static void loggedIn() {
        Utils.Login.setEcommerceCredentials(USER, PASSWORD);
        Kiosk.LOGIN_USERNAME = USER;
        Kiosk.LOGIN_PASSWORD = PASSWORD;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
    }

    /** Runs the main looper (and its clock) until the condition holds; background tasks go on meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the app's queued tasks end and runs what their answers post to the main thread. */
    public static void settleTasks() {
        for (int round = 0; round < 10; round++) {
            CountDownLatch settled = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(settled::countDown);
            try {
                settled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle())
                return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen that the activity started, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for the activity to start the expected screen and opens it. */
    public static <T extends Activity> T waitForNext(final Activity from, Class<T> expected) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }
}
