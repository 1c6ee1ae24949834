/*
 * Checks the data layer without any screen: RingtoneApi's reading of the stub server's answers,
 * RingtoneDatabase's record rules and file deletion, and DownloadManager's queued downloads. The
 * api calls are synchronous. When the server is unavailable they return null, or a response whose
 * ringtone list is null. The download helper turns the asynchronous DownloadListener callbacks
 * into a future, so a test can wait for the outcome with a timeout.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.download.DownloadListener;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.download.DownloadTask;
import com.zaltatro.ringtone.entity.DownloadProgress;
import com.zaltatro.ringtone.entity.RingtoneBeanCode;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.ToastUtil;

import org.apache.http.Header;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The rules the jobs rest on: the server's answers as the module reads them, the database and downloads. */
public class DataRulesTest extends RingtoneTestBase {

    /**
     * Passed verbatim as the carrier argument of every list call in this class.
     */
    private static final String ALL_CARRIERS = "0%201%202";

    /**
     * Collects ids in page order, so indexOf gives a ringtone's position within the page.
     */
    private static List<String> ids(RingtoneListResponse page) {
        List<String> ids = new ArrayList<>();
        for (Ringtone r : page.getRingtones()) {
            ids.add(r.getId());
        }
        return ids;
    }

    @Test
    public void serverAnswersAreReadPageByPageAndRefusalsKeepTheirMessage() throws Exception {
        Header[] headers = ToastUtil.getRequestHeaders(app);
        RingtoneApi api = new RingtoneApi();
        // Category 112 is asked for twice with ten rows a page. The second page comes back short,
        // with only 5 rows.
        RingtoneListResponse first = api.getCategoryRingtones(app, ALL_CARRIERS, 112, 1, 10, headers);
        RingtoneListResponse second = api.getCategoryRingtones(app, ALL_CARRIERS, 112, 2, 10, headers);
        // The count is the page's: a full page means there may be more.
        assertEquals(10, first.getCount());
        assertEquals(10, first.getRingtones().size());
        assertEquals(5, second.getCount());
        assertEquals(5, second.getRingtones().size());
        // removeAll returns false only when no id of the second page is also in the first, so this
        // proves the pages do not overlap.
        assertFalse(ids(first).removeAll(ids(second)));
        // A ring-back tone past its validity can no longer be ordered.
        Ringtone expired = first.getRingtones().get(ids(first).indexOf("1014"));
        assertEquals(0, expired.getRbtType());
        assertEquals(1, first.getRingtones().get(ids(first).indexOf("1002")).getRbtType());
        // The tone gets a file path in the download folder even though it was never downloaded.
        assertEquals(new File(Constants.RINGTONE_DOWNLOAD_DIR).getAbsolutePath(), new File(expired.getFilePath()).getParent());

        // Note the argument order here: page and size come first, then category 108, then
        // carriers.
        PackRingtone pack = api.getPackRingList(app, 1, 10, 108, ALL_CARRIERS, headers).getList().get(0);
        assertEquals("情侣套装", pack.getTitle());
        assertEquals("2001", pack.getCallRingtone().getId());
        assertEquals("2002", pack.getSmsRingtone().getId());
        assertEquals("2003", pack.getAlarmRingtone().getId());

        // A refusal keeps the server's code and message rather than becoming null; null is left
        // for a failed connection, as the last two calls show.
        RingtoneBeanCode order = api.orderRing("1002", app, headers);
        assertEquals("100001", order.getCode());
        assertEquals("订购彩铃需要付费，当前账户未完成支付", order.getMessage());

        server.setAvailable(false);
        assertNull(api.orderRing("1002", app, headers));
        // The list call still returns a response when the server is down, but its ringtone list is
        // null, so callers must check that list.
        assertNull(api.getCategoryRingtones(app, ALL_CARRIERS, 112, 1, 10, headers).getRingtones());
    }

    /**
     * Builds a ringtone and writes 16 zero bytes at its path, creating parent folders as needed,
     * so deletions can be checked on disk.
     */
    private static Ringtone ring(String id, String title, String path) throws IOException {
        Ringtone r = new Ringtone();
        r.setId(id);
        r.setTitle(title);
        r.setFilePath(path);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[16]);
        }
        return r;
    }

    @Test
    public void databaseKeepsOneRecordPerRingtoneAndKind() throws Exception {
        String downloaded = Constants.RINGTONE_DOWNLOAD_DIR + "/晚风_1002.wav";
        // Saving the same id twice updates one record: one download remains, and it carries the
        // second title.
        RingtoneDatabase.saveDownloadedRingtone(app, ring("1002", "旧名", downloaded));
        RingtoneDatabase.saveDownloadedRingtone(app, ring("1002", "晚风", downloaded));
        // A cached record for the same id is a separate kind and does not replace the download.
        RingtoneDatabase.saveCachedRingtone(app, "1002", Constants.RING_CACHE_PATH + "/1002.wav");
        String made = Constants.RING_MAKE_PATH + "/自制.wav";
        RingtoneDatabase.saveMadeRingtone(app, ring("make_1", "自制", made));

        assertEquals(1, RingtoneDatabase.getDownloadRingtones(app).size());
        assertEquals("晚风", RingtoneDatabase.getRingtoneById(app, "1002").getTitle());
        assertEquals(downloaded, RingtoneDatabase.getRingtoneById(app, "1002").getFilePath());
        assertEquals(11, RingtoneDatabase.getMadeRingtone(app, "make_1").getMakeStatus());
        // Three records of three kinds were saved, but queryRingtones counts 2, so one kind is
        // left out of it.
        assertEquals(2, RingtoneDatabase.queryRingtones(app).size());

        // Deleting by path removes only the record of that kind, and its file.
        assertEquals(0, RingtoneDatabase.deleteMadeByPath(app, downloaded));
        assertTrue(new File(downloaded).isFile());
        assertEquals(1, RingtoneDatabase.deleteByPath(app, downloaded));
        assertFalse(new File(downloaded).exists());
        assertNotNull(RingtoneDatabase.getCachedRingtone(app, "1002"));
        assertEquals(1, RingtoneDatabase.getMadeRingtones(app).size());
    }

    /** Queues a download of the ringtone's URL; the size it reports when done, or -1 on an error. */
    private static int download(String id, String title, String url) throws Exception {
        Ringtone ring = new Ringtone();
        ring.setId(id);
        ring.setTitle(title);
        ring.setUrl(url);
        CompletableFuture<Integer> done = new CompletableFuture<>();
        DownloadTask task = new DownloadTask();
        task.setRingtone(ring);
        task.setRingtoneId(id);
        task.setListener(new DownloadListener() {
            @Override
            public void onComplete(Ringtone ringtone, int size) {
                done.complete(size);
            }

            @Override
            public void onError(Ringtone ringtone, int percent, Exception e) {
                done.complete(ringtone.getDownloadState() == 12 ? -1 : -2);
            }
        });
        DownloadManager.addTask(task);
        return done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void downloadSavesIntoTheRingtoneFolderOrFailsLeavingNothing() throws Exception {
        // The cast lets shadowOf return the Application shadow that records sent broadcasts.
        Application application = (Application) app;
        int size = download("1003", "午夜钢琴", server.getBaseUrl() + "audio/1003.wav");
        File file = new File(RingtoneDatabase.getDownloadedRingtone(app, "1003").getFilePath());
        assertEquals(new File(Constants.RINGTONE_DOWNLOAD_DIR).getAbsolutePath(), file.getParent());
        // The size reported to the listener must equal the bytes on disk.
        assertEquals(file.length(), size);
        assertEquals(DownloadProgress.STATUS_FINISHED, DownloadManager.getProgress("1003").getStatus());
        // Broadcasts are delivered through the looper, so it is settled first; the last one sent
        // must be the download-finished action.
        TestSupport.settle();
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        assertEquals(DownloadManager.ACTION_LOAD_DOWN, sent.get(sent.size() - 1).getAction());

        server.setAvailable(false);
        // A failed download must leave no record and no file whose name holds its id, not even a
        // partial one.
        assertEquals(-1, download("1004", "雨后", server.getBaseUrl() + "audio/1004.wav"));
        assertEquals(DownloadProgress.STATUS_FAILED, DownloadManager.getProgress("1004").getStatus());
        assertNull(RingtoneDatabase.getDownloadedRingtone(app, "1004"));
        for (String name : new File(Constants.RINGTONE_DOWNLOAD_DIR).list()) {
            assertFalse(name, name.contains("1004"));
        }
    }
}
