/*
 * Keeps an in-memory map of audio items for one cache file, starts per-item downloads through a
 * separate downloader service, and saves or reloads that map through saver and loader services.
 * Outcomes come back as local broadcasts to the four receivers registered in onCreate, which
 * update item states and send this service's own broadcasts. Shared fields tie the flow together:
 * currentFile names the file the live map belongs to, loadingFile and savingFile block duplicate
 * runs, pendingLoad holds a load back until a save ends, and activeDownloads counts foreground
 * holds. A static registry maps file names to maps, so a map registered under a name can be picked
 * up here with getCache. Comparing lastChangeTime with lastSaveTime decides whether the map still
 * needs saving.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCacheApi
{
	/**
	 * Capacity given to every AudioCacheMap this service creates; getDefaultCapacity exposes it to
	 * other classes in the package.
	 */
	private static final int    DEFAULT_CAPACITY    = 1024;
	private static final String NOTIFICATION_CHANNEL        = "audio_cache";
	private static final String SHARED_PREFERENCES_BUCKET   = "AudioCacheService";
	/**
	 * Preference keys are this prefix followed by the cache file name; markNotFound writes true
	 * under the key and wasNotFound reads it back.
	 */
	private static final String NOTFOUND_PREFIX      = "notfound_";

	/**
	 * The four receivers are created and registered in onCreate only while still null, and are
	 * unregistered and set back to null in onDestroy.
	 */
	private AudioCacheSaverReceiver      saverReceiver     = null;
	private AudioCacheLoaderReceiver     loaderReceiver    = null;
	private AudioCacheUpdaterReceiver    updaterReceiver   = null;
	private FileDownloaderReceiver       downloaderReceiver= null;

	/**
	 * Name of the file the live map belongs to, empty until selectCache runs; download() sends it
	 * with each request, so later downloader events can be matched to the map that was current
	 * when the download started.
	 */
	String         currentFile      = "";
	/**
	 * Name of the file being saved, or empty when idle; startSaver ignores a second save of the
	 * same name, and saver broadcasts for any other name are dropped.
	 */
	private String savingFile;
	/**
	 * Name of the file being loaded, or empty when idle; startLoad sets it before starting the
	 * loader, and the loader receiver uses it to drop broadcasts that belong to other loads.
	 */
	private String loadingFile;
	/**
	 * A load to run once the current save ends, whether it succeeds, is cancelled or fails; an
	 * empty string means nothing is waiting.
	 */
	private String pendingLoad      = "";
	
	/**
	 * Number of showForeground calls not yet matched by releaseDownload; when it falls back to 0
	 * the map is saved if it changed and the service leaves the foreground and stops.
	 */
	private int     activeDownloads   = 0;
	// URIs whose download has been started and not yet finished
	private Set<String> pendingDownloads;

	/**
	 * Optional extra receiver of every status change; it is called after the STATUS_CHANGE
	 * broadcast, and null means nobody is called.
	 */
	private AudioCacheApi.StatusListener listener = null;

	/**
	 * Set in onCreate; every receiver registration and every broadcast goes through it, so nothing
	 * here may broadcast before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the content text and progress set by one PROGRESS event stay on
	 * the builder until the next event changes them.
	 */
	private NotificationCompat.Builder notificationBuilder = null;


	/**
	 * hasChanged compares these two times. Example: an item changes at 1000, a save starts at 1200
	 * and its SAVED event sets lastSaveTime to 1200; a further change at 1300 still counts as
	 * unsaved.
	 */
	private long lastSaveTime   = 0L;
	private long lastChangeTime = 0L;
	// When the running save started: what changed after it is not in the saved file
	private long savingTime     = 0L;

	/**
	 * Given to every map this service creates or adopts; each deletion the map reports becomes
	 * either a DELETED broadcast or an ERROR broadcast with a message, both carrying the key.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		public final void onDeleted(final String key, final String toPath, final boolean success)
		{
			if (success) {
				broadcastDeleted(key, toPath);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The initial map is not registered and has no status listener; onCreate attaches
	 * statusCallback to it.
	 */
	AudioCacheMap  cache            = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

	/**
	 * Every status change stamps lastChangeTime, which makes the next saveIfChanged write the map;
	 * it then broadcasts STATUS_CHANGE with the state name and the key, and finally calls the
	 * optional listener.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener()
	{
		public final void onStatusChanged(final String key, final CacheItem.State status)
		{
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction("com.example.music.artist.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.music.artist.extra.STATUS", status.name());
			intent.putExtra("com.example.music.artist.extra.FILE", key);

			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	static int getDefaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}

	/**
	 * Handles loader outcomes. A MERGE_AND_DELETE load concerns another file, whose entries are
	 * folded into the live map before that file is removed; any other load counts only if its name
	 * matches currentFile or loadingFile.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.music.artist.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					final boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.artist.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// LOADED is broadcast only when the merge actually happened;
						// mergeAndDelete returns false for an empty name, for currentFile, or when
						// no map is registered under the name.
						if (mergeAndDelete(filename))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// With now set, entries of the map used while loading are merged into the
						// loaded map, so statuses set in the meantime are not lost.
						selectCache(filename, true);

						// The file has just been loaded, so it no longer needs to wait behind a
						// save.
						if (filename.equals(pendingLoad)) pendingLoad = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// loadingFile is cleared only after LOADED has gone out, so the whole
						// handling of this load still sees the load as running.
						loadingFile    = "";
					}
					// A load of another file stays registered under its name and only ends
					// loadingFile.
					else if (filename.equals(loadingFile)) loadingFile = "";
				}
			}
			else if ("com.example.music.artist.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				// Cancellations for a file other than the one being loaded are stale, so they are
				// ignored.
				if (filename == null || ! filename.equals(loadingFile)) return;

				broadcastCancelled(filename);
				loadingFile = "";
			}
			else if ("com.example.music.artist.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.artist.extra.MERGE_AND_DELETE", false);
				// A merge load whose file is missing only records the file as not found, which
				// wasNotFound reads later; loadingFile and the live map stay as they are.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename == null || ! filename.equals(loadingFile)) return;

					broadcastError();
					loadingFile     = "";
				}
			}
			else if ("com.example.music.artist.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.artist.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if (mergeAndDelete) return;

				if (filename == null || ! filename.equals(loadingFile)) return;

				broadcastError();
				loadingFile     = "";
			}
		}
	}

	/**
	 * Handles saver outcomes for savingFile only. SAVED, CANCELLED and ERROR each clear savingFile
	 * and then start any queued pendingLoad, so a queued load never starts while a save is still
	 * running.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.music.artist.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFile)) return;

				// Uses the time the save started, not the current time, so changes made during the
				// save keep lastChangeTime above lastSaveTime and are written by the next
				// saveIfChanged.
				lastSaveTime = savingTime;

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.music.artist.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.music.artist.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				savingFile     = "";

				if (pendingLoad != null && pendingLoad.length() > 0)
				{
					// startLoad clears pendingLoad itself when the names match; the next line
					// clears it in every case, including when startLoad returns early because that
					// file is already loading.
					startLoad(pendingLoad);
					pendingLoad = "";
				}
			}
			else if ("com.example.music.artist.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFile)) return;

				broadcastCancelled(filename);

				savingFile     = "";

				if (pendingLoad != null && pendingLoad.length() > 0)
				{
					startLoad(pendingLoad);
					pendingLoad = "";
				}
			}
			else if ("com.example.music.artist.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFile)) return;

				broadcastError();

				savingFile     = "";

				if (pendingLoad != null && pendingLoad.length() > 0)
				{
					startLoad(pendingLoad);
					pendingLoad = "";
				}
			}
		}
	}

	/**
	 * Handles results of the updater, which startUpdater starts to write a download into a cache
	 * file that is not current. SAVED fires the autoplay intent if one was requested and
	 * broadcasts DOWNLOADED; each outcome releases the foreground hold for keys that are still
	 * pending.
	 */
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.music.artist.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.music.artist.extra.KEY");
				if (key == null || key.length() <= 0) return;

				final String toPath = intent.getStringExtra("com.example.music.artist.extra.PATH");

				if (intent.getBooleanExtra("com.example.music.artist.extra.AUTOPLAY", false))
				{
					final PendingIntent autoplayIntent =
						intent.getParcelableExtra("com.example.music.artist.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						// A cancelled PendingIntent only means autoplay does not happen; the
						// download result is still handled.
						try { autoplayIntent.send(); }
						catch (final PendingIntent.CanceledException e) { }
					}
				}

				// A key is released here only if the downloader receiver has not already released
				// it, for example when the URI was missing from the live map at DOWNLOADED time.
				// Because removePending runs before the release, each pending key releases at most
				// once.
				if (isPending(key))
				{
					removePending(key);
					broadcastDownloaded(key, toPath);
					releaseDownload();
				}
				else
				{
					broadcastDownloaded(key, toPath);
				}
			}
			else if ("com.example.music.artist.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.music.artist.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					releaseDownload();
				}
			}
			else if ("com.example.music.artist.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.music.artist.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					releaseDownload();
				}
			}
		}
	}

	/**
	 * Handles downloader events. The AUDIO_CACHE_FILENAME extra is the currentFile value from when
	 * the download started. Events change the live map only for that file or for URIs the map
	 * already holds, and DOWNLOADED events for another file are also passed to the updater.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.example.music.artist.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started for the current cache file. Otherwise an event
			// changes the map only if its URI is already in the current map.
			final boolean isLoadedFile = (filename != null && filename.equals(currentFile));

			if ("com.example.music.artist.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.music.artist.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 ||
					! (isLoadedFile || cache.contains(fromUri))
					) return;

				final String toPath = intent.getStringExtra("com.example.music.artist.extra.TO_PATH");
				cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
				// The URI may already be pending from download(); the set ignores the duplicate
				// add.
				addPending(fromUri);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.music.artist.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.music.artist.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.example.music.artist.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			if ("com.example.music.artist.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.music.artist.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				boolean remove = true;

				if (isLoadedFile || cache.contains(fromUri))
				{
					final String toPath = intent.getStringExtra("com.example.music.artist.extra.TO_PATH");
					// Keep is set before the state change, so a listener that sees DOWNLOADED
					// already finds the item marked to keep.
					cache.setKeep(fromUri, true);
					cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);

					if (intent.getBooleanExtra("com.example.music.artist.extra.AUTOPLAY", false))
					{
						final PendingIntent autoplayIntent = 
							intent.getParcelableExtra("com.example.music.artist.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try { autoplayIntent.send(); }
							catch (PendingIntent.CanceledException e) { }
						}
					}

					// For the current file a release always happens. For a URI that is only
					// contained in the map, the release happens only while it is still pending.
					// Example: two downloads for the current file make activeDownloads 2, the
					// first DOWNLOADED lowers it to 1, and the second lowers it to 0, which saves
					// the map and stops the service.
					if (! isLoadedFile && ! isPending(fromUri)) remove = false;

					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (remove) releaseDownload();
				}

				// downloads made for another cache file are written into that file
				if (! isLoadedFile)
				{
					final String toPath = intent.getStringExtra("com.example.music.artist.extra.TO_PATH");
					// startUpdater returns without doing anything when the file name, key or path
					// is null or empty, so an event with no file name leads to no update.
					startUpdater(filename, fromUri, toPath, intent);
				}
			}
			else if ("com.example.music.artist.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.music.artist.extra.FROM_URI");
				if (
					fromUri == null || fromUri.length() <= 0 ||
					! (isLoadedFile || cache.contains(fromUri))
					) return;

				// Missing extras default to 0. The casts to int keep only the low 32 bits, so
				// values above Integer.MAX_VALUE wrap before they reach setProgress(max, progress,
				// indeterminate).
				final long downloaded = intent.getLongExtra("com.example.music.artist.extra.PROGRESS_BYTES", 0);
				final long total      = intent.getLongExtra("com.example.music.artist.extra.TOTAL_BYTES", 0);
				final String toPath   = intent.getStringExtra("com.example.music.artist.extra.TO_PATH");

				final String title = (toPath != null ? getFileName(toPath) : "");

				final Notification notification =
					getNotificationBuilder()
					.setContentText(title)
					.setProgress((int) total, (int) downloaded, false)
					.build();

				// Uses the same id that showForeground passes to startForeground, so progress
				// updates replace the foreground notification instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.example.music.artist.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.music.artist.extra.FROM_URI");
				if (
					fromUri == null || fromUri.length() <= 0
					) return;

				// The state is changed only for relevant URIs, while the release below also covers
				// pending URIs the map no longer holds.
				if (isLoadedFile || cache.contains(fromUri)) cache.setStatus(fromUri, CacheItem.State.CANCELLED);

				if (isLoadedFile || isPending(fromUri))
				{
					removePending(fromUri);
					releaseDownload();
				}
			}
			else if ("com.example.music.artist.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.music.artist.extra.FROM_URI");
				if (
					fromUri == null || fromUri.length() <= 0
					) return;

				if (isLoadedFile || cache.contains(fromUri)) cache.setStatus(fromUri, CacheItem.State.ERROR);

				// With a message, the ERROR broadcast carries the message and the URI; without
				// one, broadcastError sends ERROR with an empty FILE and no message.
				final String errorMessage = intent.getStringExtra("com.example.music.artist.extra.ERROR_MESSAGE");
				if (
					errorMessage != null && errorMessage.length() > 0
					)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.music.artist.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.music.artist.extra.ERROR_MESSAGE", errorMessage);
					broadcastIntent.putExtra("com.example.music.artist.extra.FILE", fromUri);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					broadcastError();
				}

				if (isLoadedFile || isPending(fromUri))
				{
					removePending(fromUri);
					releaseDownload();
				}
			}
		}
	}

	/**
	 * Created on first use on NOTIFICATION_CHANNEL as an ongoing notification that alerts only
	 * once and shows no time.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * Returns the part after the last '/', and looks for '\\' only when there is no '/'. Example:
	 * "music/a/b.mp3" gives "b.mp3", "b.mp3" gives "b.mp3", and null gives "".
	 */
	private static String getFileName(final String toPath)
	{
		if (toPath == null) return "";

		int lastSlash = toPath.lastIndexOf('/');
		if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');

		return (lastSlash >= 0 ? toPath.substring(lastSlash + 1) : toPath);
	}

	/**
	 * The set is created on first use, and removePending sets it back to null once it is empty, so
	 * every reader checks for null first.
	 */
	private void addPending(final String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fromUri);
	}

	private void removePending(final String fromUri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}

	/**
	 * Null-safe for both the set and the key, and false when nothing is pending.
	 */
	final boolean isPending(final String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	// Leaves the foreground state, saves the cache and ends the start once no download is left
	private void releaseDownload()
	{
		// Clamping at 0 stops extra releases from making the count negative. The save runs before
		// stopSelf so the latest states are written.
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			saveIfChanged();

			stopForeground(true);
			stopSelf();
		}
	}

	/**
	 * Each call must be matched by exactly one releaseDownload, or the service stays in the
	 * foreground. The service is started as well, so its downloads outlive an unbinding screen.
	 */
	private void showForeground(final Notification notification)
	{
		++activeDownloads;
		startService(new Intent("com.example.music.artist.AudioCache.action.START", null, this, AudioCacheService.class));
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Equal times count as unchanged, so a save that started at the moment of the last change
	 * clears the flag.
	 */
	private boolean hasChanged() { return lastChangeTime > lastSaveTime; }

	/**
	 * Saves the live map under the given name; startSaver ignores empty names and a name that is
	 * already being saved.
	 */
	final void save(final String filename) { startSaver(filename, cache); }

	private void saveIfChanged()
	{
		// With an empty currentFile, startSaver returns early and nothing is saved.
		if (hasChanged()) { save(currentFile); }
	}
	/**
	 * Ignores empty names and a file that is already loading. loadingFile is set before the loader
	 * starts, so the loader receiver accepts its broadcasts. A pendingLoad for the same file is
	 * cleared because it is now running.
	 */
	final void startLoad(final String fromFilename)
	{
		if (
			fromFilename == null || fromFilename.length() <= 0 ||
			fromFilename.equals(loadingFile)
		) return;

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.music.artist.extra.FILENAME", fromFilename);

		loadingFile = fromFilename;

		startService(intent);

		if (fromFilename.equals(pendingLoad)) pendingLoad = "";
	}

	/**
	 * If no map is registered under the name, an empty map is created, registered and made
	 * current, and a load starts, so states set before LOADED go into that map. If a map is
	 * registered, it is adopted; when now is true and it differs from the live map, it first
	 * receives the live map through merge.
	 */
	final void selectCache(final String cacheFilename, final boolean now)
	{
		final AudioCacheMap newCache = getCache(cacheFilename);

		if (newCache == null)
		{
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
			cache.statusListener = statusCallback;
			registerCache(cacheFilename, cache);

			startLoad(cacheFilename);
		}
		else
		{
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusCallback;

			if (now && cache != null && newCache != cache)
				newCache.merge(cache);

			cache = newCache;
		}

		currentFile = cacheFilename;
	}

	/**
	 * An empty name gives false without reading preferences; otherwise it reads the flag that
	 * markNotFound writes.
	 */
	static boolean wasNotFound(final Context context, final String cacheFilename)
	{
		boolean notFound=false;

		if (cacheFilename.length() > 0)
		{
			final SharedPreferences preferences =
				context.getSharedPreferences(SHARED_PREFERENCES_BUCKET, MODE_PRIVATE);

			if (preferences != null)
			{
				notFound = preferences.getBoolean(NOTFOUND_PREFIX + cacheFilename, false);
			}
		}

		return notFound;
	}

	private static void markNotFound(final Context context, final String cacheFilename)
	{
		if (cacheFilename == null || cacheFilename.length() <= 0) return;

		final SharedPreferences preferences =
			context.getSharedPreferences(SHARED_PREFERENCES_BUCKET, MODE_PRIVATE);
		if (preferences == null) return;

		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putBoolean(NOTFOUND_PREFIX + cacheFilename, true);
		// apply writes the change asynchronously and reports no failure.
		editor.apply();
	}

	// Takes over the cache registered for the given file, deletes that file and forgets it
	private boolean mergeAndDelete(final String cacheFilename)
	{
		// Refuses empty names and currentFile, and returns false when nothing is registered under
		// the name, so only a file loaded into the registry can be merged.
		if (
			cacheFilename == null || cacheFilename.length() <= 0 ||
			cacheFilename.equals(currentFile)
		) return false;

		final AudioCacheMap newCache = getCache(cacheFilename);
		if (newCache == null) return false;

		if (newCache != null)
		{
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusCallback;

			// The registered map receives the live map's entries, becomes the live map and is
			// registered under currentFile. After that the named file in the app's private files
			// is deleted in the background with its result ignored, flagged as not found, and
			// dropped from the registry.
			if (newCache != cache && cache != null)
				newCache.merge(cache);

			cache = newCache;

			registerCache(currentFile, cache);
		}

		final File file = getFileStreamPath(cacheFilename);

		final String filePath = file.getAbsolutePath();

		if (file.exists())
		{
			final FileDeleter deleter =
				new FileDeleter(new FileDeleter.Callback()
				{
					public void onFinished(
						final boolean success
					) { }
				});
			deleter.execute(filePath);
		}

		markNotFound(this, cacheFilename);

		if (cacheFilename != null && cacheFilename.length() > 0 && caches != null)
		{
			caches.remove(cacheFilename);
		}

		return true;
	}

	final void broadcastLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no message, for failures that have no single item.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(final String filename, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.music.artist.extra.FILE", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String key, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.FROM_URI", key);
		intent.putExtra("com.example.music.artist.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.FROM_URI", key);
		intent.putExtra("com.example.music.artist.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tells listeners that a requested URI already has a file on disk, giving the key and the
	 * path.
	 */
	private void broadcastAlreadyCached(final String key, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.music.artist.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.artist.extra.FROM_URI", key);
		intent.putExtra("com.example.music.artist.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Ignores empty names, a null map and a file that is already being saved. The map is
	 * registered under the target name before the saver starts, so getCache(toFilename) returns it
	 * while the save runs. savingTime is the start time that SAVED later copies into lastSaveTime.
	 */
	private void startSaver(final String toFilename, final AudioCacheMap cacheMap)
	{
		if (
			toFilename == null || toFilename.length() <= 0 ||
			cacheMap == null ||
			toFilename.equals(savingFile)
		) return;

		final Intent intent = new Intent(this, AudioCacheSaver.class);

		registerCache(toFilename, cacheMap);

		intent.putExtra("com.example.music.artist.extra.FILENAME", toFilename);
		savingFile = toFilename;
		savingTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, intent);
	}

	private void startUpdater(
		final String filename,
		final String key,
		final String toPath,
		final Intent intent
	)
	{
		if (
			filename == null || filename.isEmpty() ||
			key      == null || key.isEmpty() ||
			toPath   == null || toPath.isEmpty()
		) return;
		
		// All extras of the downloader event are copied first, including any autoplay flag and
		// intent, and then the file name, key and path are overridden.
		final Intent updateIntent = new Intent("com.example.music.artist.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) updateIntent.putExtras(intent.getExtras());
		updateIntent.putExtra("com.example.music.artist.extra.AUDIO_CACHE_FILENAME", filename);
		updateIntent.putExtra("com.example.music.artist.extra.KEY", key);
		updateIntent.putExtra("com.example.music.artist.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, updateIntent);
	}

	public final void setItemKeep(final String key, final boolean keep)
	{
		if (cache != null) cache.setKeep(key, keep);
	}

	/**
	 * Each accessor here checks cache for null because onDestroy sets it to null; the getters then
	 * return empty defaults and the setters do nothing.
	 */
	public final CacheItem getItem(final String key) { return (cache != null ? cache.getItem(key) : CacheItem.empty()); }

	public final String getItemFile(final String key) { return (cache != null ? cache.getFile(key) : ""); }

	public final String getItemPath(final String key) { return (cache != null ? cache.getPath(key) : ""); }

	public final boolean containsItem(final String key) { return (cache != null && cache.contains(key)); }

	public final boolean downloadItem(final String key) { return download(key, false, false, null); }

	/**
	 * Returns false with no cache, an empty key, unavailable storage or an uncached key. It
	 * returns true with no change when the entry has no path. The file is deleted asynchronously;
	 * on success the entry is set to keep false and READY and DELETED is broadcast. A file already
	 * gone gets the same state change but no broadcast.
	 */
	public final boolean deleteItem(final String key)
	{
		if (
			cache == null || key == null || key.length() <= 0 ||
			! Storage.isAvailable() || ! cache.isCached(key)
		) return false;

		final String filePath = cache.getPath(key);
		if (filePath == null || filePath.length() <= 0) return true;

		final File file = new File(filePath);
		if (file.exists())
		{
			final FileDeleter deleter =
				new FileDeleter(new FileDeleter.Callback()
				{
					public void onFinished(
						final boolean success
					)
					{
						if (success)
						{
							cache.setKeep(key, false);
							cache.setStatus(key, CacheItem.State.READY);
							broadcastDeleted(key, filePath);
						}
						else
						{
							broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				});
			deleter.execute(filePath);
		}
		else
		{
			cache.setKeep(key, false);
			cache.setStatus(key, CacheItem.State.READY);
		}

		return true;
	}

	public final boolean isItemCached(final String key) { return (cache != null && cache.isCached(key)); }

	public final void setItemSizeAndState(final String key, final int size, final CacheItem.State state)
	{
		if (cache != null) cache.setSizeAndStatus(key, size, state);
	}

	public final void setItemSize(final String key, final int size)
	{
		if (cache != null) cache.setSize(key, size);
	}

	public final void setItemState(final String key, final CacheItem.State state)
	{
		if (cache != null) cache.setStatus(key, state);
	}

	public final boolean download(
		final String  uriString,
		final boolean overwrite,
		final boolean autoplay,
		final PendingIntent autoplayIntent
	)
	{
		// A URI that is already pending returns true at once, before any other check, so repeated
		// requests never take a second foreground hold.
		if (isPending(uriString)) return true;

		if (
			cache == null || uriString == null || uriString.length() <= 0
		) return false;

		// overwrite only bypasses this shortcut; a cached entry whose file is missing falls
		// through to a new download.
		if (! overwrite && cache.isCached(uriString))
		{
			final String filePath = cache.getPath(uriString);
			final File file = new File(filePath);
			if (file.exists())
			{
				cache.setStatus(uriString, CacheItem.State.READY);
				broadcastAlreadyCached(uriString, filePath);
				return true;
			}
		}

		// Storage is checked before the foreground hold, so every false return happens without
		// changing activeDownloads.
		if (! Storage.isAvailable()) return false;

		// Takes one foreground hold before the request starts; the downloader and updater
		// receivers release it on the outcome.
		showForeground(getNotificationBuilder().setContentText("").build());

		cache.setStatus(uriString, CacheItem.State.QUEUED);

		final File cacheDir = new File(cache.getDirectory());
		cacheDir.mkdirs();

		final String filePath = cache.createPath(uriString);

		cache.setPath(uriString, filePath);

		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.music.artist.extra.FROM_URI", uriString);
		intent.putExtra("com.example.music.artist.extra.TO_PATH", cache.getPath(uriString));
		intent.putExtra("com.example.music.artist.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.music.artist.extra.AUTOPLAY", autoplay);
		// Tags the request with the file that is current now, which the receivers compare with
		// currentFile when the events arrive.
		intent.putExtra("com.example.music.artist.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.example.music.artist.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) intent.putExtra("com.example.music.artist.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.example.music.artist.extra.OVERWRITE", false);

		// Asks for audio and lists text/html as unacceptable.
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.example.music.artist.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(intent);

		// Marked pending once the downloader has been started; the DOWNLOADING event adds the same
		// URI again with no effect.
		addPending(uriString);

		return true;
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come first: the receiver registrations below and every later broadcast use
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		)
		{
			// On Android O and later the notification channel must exist before a notification is
			// posted; it is created with low importance, hidden on the lock screen, and without
			// badge, lights or vibration.
			final NotificationChannel notificationChannel =
				new NotificationChannel(
					NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
				);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map or the AudioCacheMap.EMPTY instance is replaced, so the status listener is
		// never attached to the EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
		cache.statusListener = statusCallback;

		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.example.music.artist.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.music.artist.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.music.artist.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.music.artist.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.artist.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.example.music.artist.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.music.artist.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.music.artist.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.example.music.artist.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.music.artist.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.music.artist.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.music.artist.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter updaterFilter = new IntentFilter("com.example.music.artist.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.music.artist.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.music.artist.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no broadcast reaches a half-destroyed service. The
		// save comes next, while cache is still set, and the map is detached from this service's
		// callbacks only after that.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile    = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile    = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	/**
	 * Static, so registered maps outlive any one service instance; a concurrent map is created on
	 * the first registration.
	 */
	private static Map<String, AudioCacheMap> caches = null;

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(final String cacheFilename)
	{
		return (
			cacheFilename != null && cacheFilename.length() > 0 && caches != null ?
				caches.get(cacheFilename) :
				null
		);
	}

	/**
	 * A null map removes the entry, and empty names are ignored.
	 */
	public static void registerCache(final String cacheFilename, final AudioCacheMap newCache)
	{
		if (cacheFilename == null || cacheFilename.length() <= 0) return;

		if (caches == null) caches = new ConcurrentHashMap<String,AudioCacheMap>();
		if (caches != null)
		{
			if (newCache != null)
				caches.put(cacheFilename, newCache);
			else
				caches.remove(cacheFilename);
		}
	}

	public final String getCacheDirectory()
	{
		return (cache != null ? cache.getDirectory() : "");
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * For SAVE_CACHE and LOAD_CACHE a missing name falls back to currentFile. With
	 * ONLY_IF_CHANGED, a save is skipped when hasChanged is false. SET_ITEM does nothing. Every
	 * path returns START_NOT_STICKY, so the system does not recreate the service after killing it
	 * unless start intents are still pending.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();

		// Sent by showForeground only to put the service into the started state, which keeps it
		// running after clients unbind.
		if (action.equals("com.example.music.artist.AudioCache.action.START"))
			{ /* only service start */ }
		else if (action.equals("com.example.music.artist.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					filename=currentFile;

			final boolean onlyIfChanged = intent.getBooleanExtra("com.example.music.artist.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged && ! hasChanged()) return START_NOT_STICKY;

			save(filename);
		}
		else if (action.equals("com.example.music.artist.AudioCache.action.LOAD_CACHE"))
		{
			String requestedFile = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
			if (requestedFile == null || requestedFile.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					requestedFile=currentFile;

			startLoad(requestedFile);
		}
		else if (action.equals("com.example.music.artist.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.example.music.artist.AudioCache.action.DOWNLOAD"))
		{
			final String  fromUri = intent.getStringExtra("com.example.music.artist.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.example.music.artist.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.example.music.artist.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.example.music.artist.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.music.artist.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.example.music.artist.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
    public boolean onUnbind(final Intent intent)
	{
        // Returning true means onRebind is called when clients bind again.
        return true;
    }
}
