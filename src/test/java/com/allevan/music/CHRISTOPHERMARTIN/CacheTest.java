/*
 * Every test starts a local StreamServer on port 8765 and a fresh Host, then drives the cache
 * through the screen's context menu or calls AudioCacheService directly. Disk state is checked
 * through AudioCacheLoader and the cache directory. Later tests write cache files with
 * AudioCacheSaver to copy what another screen leaves behind. Because the server is closed after
 * each test and reopened on the same port, tests do not share a running download.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The download cache through the screen's track context menu: download, download and play,
 * cancel, delete and restart; the cache file across starts; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Its port matches the server's, and the download test compares the cached bytes with
     * stubs/server/files/remote_tune.wav.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tune.wav";
    /**
     * The service's own cache file; the missing-files test asserts that it is the current file
     * after launch.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The screen's separate cache file: the first start merges it and deletes it, and a later one
     * is left alone.
     */
    private static final String SCREEN_CACHE_FILE = "Audio609040_cache.dat";

    private final Host host = new Host();
    private StreamServer server;

    @Before
    public void setUp() throws IOException {
        // The last argument is in the seven-field form StreamMetadata.parse reads: one listener,
        // status 1, peak 1, maximum 100, one unique listener, 128 kbps and title "Tune".
        server = new StreamServer(8765, new File("stubs/server/files"), "1,1,1,100,1,128,Tune");
    }

    @After
    public void tearDown() throws IOException {
        // Closed after every test because the next setUp binds port 8765 again.
        server.close();
    }

    private AudioCacheService cacheService() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadLandsTheFileKeepsTheEntryAndSavesTheCacheFile() throws IOException {
        Activity activity = host.launch().get();
        // Track 2 with menu choice 12 runs a download; the DOWNLOADED assertion shows it has
        // finished by the time the call returns.
        host.chooseFromContextMenu(activity, 2, 12);
        CacheItem item = cacheService().getItem(REMOTE);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // A download started from the menu marks its entry to be kept.
        assertTrue(item.keep);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_tune.wav").toPath()),
                Files.readAllBytes(new File(cacheService().getCacheDirectory(), item.fileName).toPath()));
        // Reading the cache file back from disk shows the DOWNLOADED state has already been saved,
        // not just held in memory.
        assertEquals(CacheItem.State.DOWNLOADED, AudioCacheLoader.read(host.app, CACHE_FILE).getState(REMOTE));
        // Once downloaded, track 2's menu offers group 19, which the delete test chooses, and no
        // longer offers the download group 12.
        List<Integer> groups = host.contextMenuGroups(activity, 2);
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(12));
    }

    @Test
    public void downloadAndPlayStartsTheTrackInTheServiceOnceDownloaded() throws IOException {
        host.setDuration(REMOTE, 125000);
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 2, 11);
        assertEquals(CacheItem.State.DOWNLOADED, cacheService().getItem(REMOTE).state);
        int download = -1;
        int play = -1;
        // Walks the intents Host recorded, in order: the PLAY intent must come after the
        // FileDownloader one, so playback starts only once the download is under way.
        for (int i = 0; i < host.handed.size(); i++) {
            Intent intent = host.handed.get(i);
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                download = i;
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.audio.action.PLAY".equals(intent.getAction())) {
                play = i;
                // The play intent carries the same track index 2 that the menu was opened for.
                assertEquals(2, intent.getIntExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.TRACK_INDEX", -1));
                assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            }
        }
        assertTrue(download >= 0 && play > download);
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsItsFile() {
        Activity activity = host.launch().get();
        // Holding the server keeps the download from finishing, so it can be seen while still
        // DOWNLOADING.
        server.hold(true);
        host.patience = 1000;
        host.chooseFromContextMenu(activity, 2, 12);
        assertEquals(CacheItem.State.DOWNLOADING, cacheService().getItem(REMOTE).state);
        File file = new File(cacheService().getItemPath(REMOTE));
        // A partly written file already exists while downloading, and cancelling must remove it.
        assertTrue(file.exists());
        host.chooseFromContextMenu(activity, 2, 13);
        assertEquals(CacheItem.State.CANCELLED, cacheService().getItem(REMOTE).state);
        assertFalse(file.exists());
        // After a cancel the download choice is offered again.
        assertTrue(host.contextMenuGroups(activity, 2).contains(12));
    }

    @Test
    public void aDownloadGoesOnWhileTheUserIsAwayFromTheScreen() {
        ActivityController<Activity> controller = host.launch();
        server.hold(true);
        host.patience = 1000;
        host.chooseFromContextMenu(controller.get(), 2, 12);
        // The screen is paused and stopped while the download is held; the server is released only
        // afterwards, and the download still completes.
        controller.pause().stop();
        host.settle();
        server.hold(false);
        host.patience = 10000;
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertEquals(CacheItem.State.DOWNLOADED, cacheService().getItem(REMOTE).state);
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndOffersTheDownloadAgain() {
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 2, 12);
        File file = new File(cacheService().getItemPath(REMOTE));
        assertTrue(file.exists());
        host.chooseFromContextMenu(activity, 2, 19);
        assertFalse(file.exists());
        assertFalse(cacheService().isItemCached(REMOTE));
        // Deleting returns the entry to READY instead of removing it, and the menu offers the
        // download again.
        assertEquals(CacheItem.State.READY, cacheService().getItem(REMOTE).state);
        assertTrue(host.contextMenuGroups(activity, 2).contains(12));
    }

    @Test
    public void restartTakesTheServicesTrackBackToItsStartAndResetsItsCachedSize() throws IOException {
        host.setDuration(REMOTE, 125000);
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 2, 14);
        // Playback is checked against 2000 ms rather than 3000, which leaves slack for start-up.
        host.advance(3000);
        AudioService audioService = host.service(AudioService.class);
        assertTrue(audioService.getCurrentPosition() >= 2000);
        // A nonzero size is set first so that the reset to 0 by menu choice 18 can be seen.
        cacheService().setItemSize(REMOTE, 4096);
        host.chooseFromContextMenu(activity, 2, 18);
        assertTrue(audioService.getCurrentPosition() < 1000);
        assertEquals(0, cacheService().getItem(REMOTE).size);
    }

    @Test
    public void nextStartLoadsTheCacheFileAgainAndMergesTheScreensCacheFileOnce() throws IOException {
        // The first start finds the screen's cache file, merges its entry and deletes the file; at
        // the second start a new screen file is neither merged nor deleted.
        writeScreenCache("http://localhost:8765/old.wav");
        ActivityController<Activity> first = host.launch();
        host.chooseFromContextMenu(first.get(), 2, 12);
        assertTrue(cacheService().containsItem("http://localhost:8765/old.wav"));
        assertFalse(host.app.getFileStreamPath(SCREEN_CACHE_FILE).exists());
        first.pause().stop().destroy();
        host.settle();

        writeScreenCache("http://localhost:8765/again.wav");
        Host next = new Host();
        Activity activity = next.launch().get();
        AudioCacheService service = next.service(AudioCacheService.class);
        // The new Host's service still sees REMOTE as downloaded, which it can only have loaded
        // from CACHE_FILE.
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(REMOTE).state);
        assertTrue(service.containsItem("http://localhost:8765/old.wav"));
        assertFalse(service.containsItem("http://localhost:8765/again.wav"));
        assertTrue(next.app.getFileStreamPath(SCREEN_CACHE_FILE).exists());
        assertTrue(next.contextMenuGroups(activity, 2).contains(19));
    }

    /** The cache file an earlier version of the screen kept for itself. */
    private void writeScreenCache(String key) throws IOException {
        // Written as a READY entry with default capacity, as AudioCacheSaver stores any map.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setStatus(key, CacheItem.State.READY);
        AudioCacheSaver.write(host.app, SCREEN_CACHE_FILE, old);
    }

    @Test
    public void aRefusedMimeTypeEndsTheDownloadInErrorWithoutAFile() {
        host.launch();
        String page = "http://localhost:8765/7.html";
        // The statistics page is not audio, so the download must end in ERROR and leave no file
        // behind.
        cacheService().download(page, false, false, null);
        host.settle();
        assertEquals(CacheItem.State.ERROR, cacheService().getItem(page).state);
        assertFalse(new File(cacheService().getItemPath(page)).exists());
    }

    @Test
    public void missingCacheFilesLeaveTheNewMapCurrentAndAreNotMergedLater() {
        host.launch();
        AudioCacheService service = cacheService();
        assertEquals(CACHE_FILE, service.currentFile);
        assertSame(AudioCacheService.getCache(CACHE_FILE), service.cache);
        // The missing screen file is recorded as not found, while CACHE_FILE is not, even though
        // neither existed on disk.
        assertTrue(AudioCacheService.wasNotFound(host.app, SCREEN_CACHE_FILE));
        assertFalse(AudioCacheService.wasNotFound(host.app, CACHE_FILE));
    }

    @Test
    public void aDownloadedFileThatVanishesIsNoLongerCachedAfterTheNextSync() {
        ActivityController<Activity> controller = host.launch();
        host.chooseFromContextMenu(controller.get(), 2, 12);
        // A stop and restart cycle lets the service re-check its entries against the files on
        // disk.
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(cacheService().isItemCached(REMOTE));
        // The file is deleted behind the service's back, and the next cycle must notice and offer
        // the download again.
        assertTrue(new File(cacheService().getItemPath(REMOTE)).delete());
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertFalse(cacheService().isItemCached(REMOTE));
        assertTrue(host.contextMenuGroups(controller.get(), 2).contains(12));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsMarkedInThatFile() throws IOException {
        Activity activity = host.launch().get();
        server.hold(true);
        host.patience = 1000;
        host.chooseFromContextMenu(activity, 2, 12);
        // another cache file becomes current, as when a screen with its own binds the service
        AudioCacheService service = cacheService();
        // The current map is registered and saved before switching, so the download that finishes
        // later can still be recorded in CACHE_FILE.
        AudioCacheService.registerCache(service.currentFile, service.cache);
        service.save(service.currentFile);
        service.selectCache("other.dat", false);
        server.hold(false);
        host.patience = 10000;
        host.settle();
        // The finished download is absent from the now-current other.dat map, but it is
        // DOWNLOADED, kept and on disk under CACHE_FILE.
        assertFalse(service.containsItem(REMOTE));
        CacheItem item = AudioCacheLoader.read(host.app, CACHE_FILE).getItem(REMOTE);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.keep);
        assertTrue(new File(service.getCacheDirectory(), item.fileName).exists());
    }

    @Test
    public void aDownloadThatCannotStartOrFailsForACacheFileNoLongerCurrentLeavesTheForeground() {
        Activity activity = host.launch().get();
        // With storage unmounted the download cannot start, and the service never shows a
        // foreground notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromContextMenu(activity, 2, 12);
        assertNull(shadowOf(cacheService()).getLastForegroundNotification());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService service = cacheService();
        String missing = "http://localhost:8765/missing.wav";
        // This download fails on the server, and the cache file is switched before it ends;
        // afterwards it is no longer pending and the service has left the foreground.
        service.download(missing, false, false, null);
        service.selectCache("other.dat", false);
        host.settle();
        assertFalse(service.isPending(missing));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCacheFileLoadedOnRequestCanBeLoadedAgain() throws IOException {
        host.launch();
        // The same file name is written and loaded twice with different keys, and each load must
        // show the newly written key rather than the first one.
        for (String key : new String[] {"http://localhost:8765/a.wav", "http://localhost:8765/b.wav"}) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.setStatus(key, CacheItem.State.READY);
            AudioCacheSaver.write(host.app, "other.dat", map);
            host.app.startService(new Intent("com.example.music.artist.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra("com.example.music.artist.extra.FILENAME", "other.dat"));
            host.settle();
            assertTrue(AudioCacheService.getCache("other.dat").contains(key));
        }
    }
}
