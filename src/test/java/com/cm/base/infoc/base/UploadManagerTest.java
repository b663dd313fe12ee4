/*
 * End-to-end Robolectric tests of UploadManager and MyJobService against a local HTTP server that
 * records the last request body and answers with a settable status. setUp resets the static
 * context and instance so that no state carries over between tests. reportOneRow fills the cache,
 * and startJob runs the job and checks that it finished and asked to be rescheduled.
 */
package com.cm.base.infoc.base;

import static com.cm.base.infoc.base.ConsumerQueueTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    static final String ROW = "launcher_click:item=a\n";
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String url;
    volatile String received;
    int status = 200;

    @Before
    public void setUp() throws IOException {
        UploadManager.context = null;
        UploadManager.instance = null;
        // Makes AsyncTask work run inline on the calling thread instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File reportOneRow() throws Exception {
        UploadManager.init(app, url);
        UploadManager manager = UploadManager.getInstance();
        // The unknown table is dropped, so the cache should hold only the launcher_click row,
        // matching ROW.
        manager.report("unknown_table", "dropped");
        manager.report("launcher_click", "item=a");
        // The row reaches the file later through the queue, so the test polls until the file is
        // non-empty.
        await(() -> manager.cache.length() > 0);
        return manager.cache;
    }

    private MyJobService startJob() {
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        assertTrue(service.onStartJob(mock(JobParameters.class)));
        // Idling the main looper runs the callbacks posted there, after which the job must report
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        return service;
    }

    @Test
    public void reportCachesRowsOfKnownTablesOnly() throws Exception {
        File cache = reportOneRow();
        assertEquals(ROW, new String(Files.readAllBytes(cache.toPath())));
    }

    @Test
    public void scheduledJobUploadsCacheAndClearsManager() throws Exception {
        File cache = reportOneRow();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(MyJobService.class.getName(),
                scheduler.getAllPendingJobs().get(0).getService().getClassName());
        startJob();
        assertEquals(ROW, received);
        assertFalse(cache.exists());
        assertNull(UploadManager.instance);
    }

    @Test
    public void failedUploadKeepsRows() throws Exception {
        status = 500;
        File cache = reportOneRow();
        startJob();
        assertEquals(ROW, received);
        // A 500 reply still receives the body, but the file keeps the row for a later try.
        assertEquals(ROW, new String(Files.readAllBytes(cache.toPath())));
    }

    @Test
    public void jobWithoutInitFinishesAtOnceAndSendsNothing() {
        // With no init the context is null, and the job must still finish without posting
        // anything.
        startJob();
        assertNull(received);
    }
}
