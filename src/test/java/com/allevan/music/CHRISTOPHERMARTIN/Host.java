/*
 * Simulates the device's side of the app for Robolectric tests. Intents from startService reach
 * onStartCommand of live service instances, and binds reach binders that were taken in advance
 * from instances not yet created. The main looper, each IntentService's own looper and a counted
 * AsyncTask pool are run until three rounds in a row find nothing to do. The services map holds
 * the live instances, keyed by class name. The unborn map holds controllers whose binders are
 * already registered, so a bind and a later service(name) call reach the same object. Several
 * steps read and write Robolectric's private fields by reflection, so they depend on those field
 * names.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android system's part for the app under Robolectric, on a device whose external
 * storage is mounted: it starts the manifest's launcher activity, hands each intent the app starts a service with to a real instance of that service,
 * binds the services the screen binds through their own onBind, and runs the loopers and
 * background tasks until nothing is left to do. A service lives while it is started or bound: one
 * that is neither is destroyed, and the next bind or start creates a new one.
 */
final class Host {
    /** The services the screen binds; the first is bound under several actions. */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service instances, at most one per class name; an entry is removed only when
     * stopServices destroys it.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /** The bound services' next instances, whose binders the screen's binds get; created when bound or started. */
    private final Map<String, ServiceController<? extends Service>> unborn = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * For each service, the start id of its most recent delivered start; stopServices compares it
     * with the id given to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
    /** Background tasks handed to the pool that have not finished, counted from the hand-over. */
    private final AtomicInteger unfinished = new AtomicInteger();
    /**
     * The pool has no core threads and a SynchronousQueue, so each task gets its own thread while
     * fewer than 16 run; idle threads end after one second.
     */
    private final ThreadPoolExecutor tasks =
            new ThreadPoolExecutor(0, 16, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
                @Override
                public void execute(Runnable task) {
                    // The count goes up before the task is handed over, so settle can never see
                    // zero between the hand-over and the moment the task starts running.
                    unfinished.incrementAndGet();
                    super.execute(task);
                }

                @Override
                protected void afterExecute(Runnable task, Throwable thrown) {
                    // afterExecute runs on the worker thread after the task, also when the task
                    // threw, so a failing task still lowers the count.
                    unfinished.decrementAndGet();
                }
            };
    /**
     * For each IntentService looper, the flag of the last marker posted to it; a missing entry
     * means no marker has been posted since the last start.
     */
    private final Map<Looper, AtomicBoolean> markers = new HashMap<Looper, AtomicBoolean>();
    /**
     * One counter is shared by all services, so start ids are unique and rising: the first start
     * of any service gets 1 and the next start anywhere gets 2.
     */
    private int startId;
    /** How long settle waits for background work still running. */
    long patience = 10000;
    /** Every intent the host handed to a started service, in order. */
    final List<Intent> handed = new ArrayList<Intent>();

    /**
     * The order matters: static state is cleared before anything registers, the executor and the
     * started-services list are replaced before any task or bind happens, and only then are the
     * binders registered.
     */
    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
        // AsyncTasks now run on the counted pool, which is how workersBusy sees them.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        keepBindsOutOfStartedServices();
        for (Class<?> cls : BOUND) {
            bindable(cls.asSubclass(Service.class));
        }
    }

    /** The next instance of a bound service, whose binder the next bind hands over. */
    private void bindable(Class<? extends Service> cls) {
        // buildService does not call onCreate; create runs later in service(name), on this same
        // controller.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls);
        unborn.put(cls.getName(), controller);
        Intent intent = new Intent(app, cls);
        ComponentName component = new ComponentName(app, cls);
        // onBind is called on the instance before its onCreate has run; the binder it returns is
        // the one every matching bind receives.
        IBinder binder = controller.get().onBind(intent);
        // Registers the binder for binds whose intent equals an explicit intent for this class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        // The first bound class is also made the fallback for any bind that no intent matches,
        // which covers binds made by action rather than by class.
        if (cls == BOUND[0]) {
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        }
    }

    /**
     * A host is a new process of the app: the local broadcasts of an earlier host's services and
     * screens, which were never stopped, reach none of this one's, and the app's static state
     * (the registered cache maps, the manager's playlist) starts empty.
     */
    private static void newProcess() {
        // With mInstance cleared, the next getInstance call builds a fresh manager, so receivers
        // registered by earlier hosts are no longer reached.
        setField(LocalBroadcastManager.class, null, "mInstance", null);
        // Clears the static caches field of AudioCacheService.
        setField(AudioCacheService.class, null, "caches", null);
        Audio609040_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Robolectric records every bindService intent among the started ones too; a bind starts no
     * command, so those are left out of the list the host delivers from. A bind creates its
     * service if it does not run.
     */
    @SuppressWarnings("serial")
    private void keepBindsOutOfStartedServices() {
        // The shadow that holds the instrumentation's record of started and bound services.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Replaces Robolectric's list with a subclass whose add checks who is calling;
        // deliverStartedServices drains what stays in it.
        setField(ShadowInstrumentation.class, instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                // A bind is recognised by a frame named bindService anywhere on the current call
                // stack.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getMethodName().equals("bindService")) {
                        // Instead of recording the bind, this creates the service if it is not
                        // running. It returns true as if the intent had been added.
                        service(intent.getIntent().getComponent().getClassName());
                        return true;
                    }
                }
                // Real starts are kept and later drained by getNextStartedService.
                return super.add(intent);
            }
        });
    }

    /** Starts the launcher activity as the home screen does, and lets it settle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch() {
        // The manifest's launcher intent, with its component filled in.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup drives the activity through create, start, postCreate, resume and visible.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recreates the activity as a configuration change does, and lets it settle. */
    <T extends Activity> void recreate(ActivityController<T> controller) {
        controller.recreate();
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) service(cls.getName());
    }

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            // Uses the controller whose binder has already been handed out, so binds and this
            // instance agree; a class with no unborn controller gets a fresh one.
            ServiceController<? extends Service> controller = unborn.remove(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // create runs onCreate; the instance is kept until stopServices destroys it.
            service = controller.create().get();
            services.put(name, service);
        }
        return service;
    }

    /** The device's decoder: the track at this file or URL lasts durationMillis. */
    void setDuration(String file, int durationMillis) throws IOException {
        // A preparation delay of 0 means prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(dataSource(file), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * The device's decoder: the track at this file or URL is tagged with this artist, album and
     * year (a null tag is absent). A bundled track reaches the decoder as a descriptor into the
     * app's package, which it knows by the offset where the track's bytes start there.
     */
    void setTags(String file, String artist, String album, String year) throws IOException {
        // A path or URL, which contains "/", is keyed by its text.
        DataSource source = DataSource.toDataSource(file);
        if (!file.contains("/")) {
            // Keys sources built from a descriptor by "package@" plus their offset, so each open
            // of the same asset gets the same key; offset 4096 gives "package@4096". The transform
            // stays set for later sources too.
            DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
                @Override
                public String toString(FileDescriptor descriptor, long offset) {
                    return "package@" + offset;
                }
            });
            try (AssetFileDescriptor descriptor = app.getAssets().openFd("Audio609040/" + file)) {
                // Keys the source by the asset's start offset and length inside the package, so it
                // matches what the app's retriever sees for the same asset.
                source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
        }
        String[] tags = {artist, album, year};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // tags and keys are parallel arrays; no metadata is added for a null tag.
        for (int i = 0; i < keys.length; i++) {
            if (tags[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
            }
        }
    }

    /** A file of the track data: a bundled track is named within the screen's asset folder. */
    DataSource dataSource(String file) throws IOException {
        // A slash marks a path or URL, keyed as given; a bare name is opened from the asset folder
        // and keyed through its descriptor.
        if (file.contains("/")) {
            return DataSource.toDataSource(file);
        }
        try (AssetFileDescriptor descriptor = app.getAssets().openFd("Audio609040/" + file)) {
            return DataSource.toDataSource(descriptor);
        }
    }

    /**
     * Runs the main looper and the started services until they and the background work are idle,
     * or until patience has run out with work still running (a download left running, say).
     */
    void settle() {
        // The deadline uses wall-clock time because background threads run in real time, not on
        // the looper's clock.
        long deadline = System.currentTimeMillis() + patience;
        // Needs three quiet rounds in a row, because each round's work can post more. The sequence
        // busy, quiet, quiet, quiet ends after the fourth round.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            // Runs every main-looper task that is due now, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStartedServices();
            busy |= workersBusy();
            busy |= stopServices();
            quiet = busy ? 0 : quiet + 1;
            if (busy) {
                // A 2 ms pause gives worker threads time to run before the next round.
                sleep();
            }
        }
    }

    /** Lets time pass on the main looper, settling after each step. */
    void advance(long millis) {
        // Moves the clock in steps of at most 100 ms and settles after each step, so timers and
        // services respond in order. For example, 250 ms runs as 100, 100 and 50.
        for (long step = 100; millis > 0; millis -= step) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(step, millis), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        // Drains the queue completely; starts issued during onStartCommand join the same loop.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            // The id is recorded before the call, so a stopSelf inside onStartCommand can be
            // matched against it.
            lastStartIds.put(name, ++startId);
            handed.add(intent);
            Service service = service(name);
            // a start after stopSelf starts the service again
            setField(ShadowService.class, shadowOf(service), "selfStopped", false);
            service.onStartCommand(intent, 0, startId);
            // The start queued new work on the IntentService's looper; dropping its marker forces
            // workersBusy to post a new one behind that work.
            if (service instanceof IntentService) {
                markers.remove(serviceLooper(service));
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Whether an AsyncTask or an IntentService's worker is still at work. A worker counts as idle
     * once a marker posted behind its work has run and nothing has been queued since.
     */
    private boolean workersBusy() {
        // A positive count means some AsyncTask has been handed over and has not finished.
        boolean busy = unfinished.get() > 0;
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper looper = serviceLooper(service);
                AtomicBoolean marker = markers.get(looper);
                // A new marker is posted when there is none yet, or when the last one ran but
                // messages have been queued since. Either case counts as busy.
                if (marker == null || (marker.get() && !looper.getQueue().isIdle())) {
                    final AtomicBoolean posted = new AtomicBoolean();
                    markers.put(looper, posted);
                    new Handler(looper).post(new Runnable() {
                        @Override
                        public void run() {
                            posted.set(true);
                        }
                    });
                    busy = true;
                } else if (!marker.get()) {
                    busy = true;
                }
            }
        }
        return busy;
    }

    /**
     * A service that no start keeps (it stopped itself after its last start, or was only bound)
     * and that nothing binds is destroyed, as the system does.
     */
    private boolean stopServices() {
        boolean stopped = false;
        // Iterates over a copy because entries are removed inside the loop.
        for (String name : new ArrayList<String>(services.keySet())) {
            Service service = services.get(name);
            // getStopSelfId is -1 for stopSelf() called with no id.
            int id = shadowOf(service).getStopSelfId();
            Integer last = lastStartIds.get(name);
            // A service stays started unless it stopped itself with no id or with the id of its
            // last start. If the last start was 5, stopSelf(4) keeps it and stopSelf(5) ends it.
            boolean started = last != null && !(shadowOf(service).isStoppedBySelf() && (id == -1 || id == last));
            if (started || isBound(name)) {
                continue;
            }
            services.remove(name);
            lastStartIds.remove(name);
            // onDestroy is called on the instance directly.
            service.onDestroy();
            // A destroyed bound service is followed by a new uncreated instance, so the next bind
            // gets a fresh binder.
            if (Arrays.asList(BOUND).contains(service.getClass())) {
                bindable(service.getClass());
            }
            stopped = true;
        }
        return stopped;
    }

    /** Whether a connection is bound to the service, or a bind still waits to connect. */
    private static boolean isBound(String name) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Every connection still bound.
        List<ServiceConnection> bound = getField(ShadowInstrumentation.class, instrumentation, "boundServiceConnections");
        // Bound connections that have connection data.
        Map<ServiceConnection, Object> connected = getField(ShadowInstrumentation.class, instrumentation, "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : bound) {
            Object data = connected.get(connection);
            // A connection with no data has not connected yet, so it counts as a bind to every
            // service.
            ComponentName component = data == null ? null : (ComponentName) getField(data.getClass(), data, "componentNameForBindService");
            if (component == null || component.getClassName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getDeclaredField looks only at cls itself, so cls must be the class that declares the field;
     * any reflection failure becomes an IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Class<?> cls, Object owner, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> cls, Object owner, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper serviceLooper(Service service) {
        // The looper that IntentService creates in onCreate on its own worker thread.
        return getField(IntentService.class, service, "mServiceLooper");
    }

    private static void sleep() {
        try {
            // Restores the interrupt flag if the sleep is interrupted.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the screen shows: its rows, the track title, both times and which of play and pause shows. */
    static String describe(Activity activity) {
        // Only the rows currently laid out as the recycler's children are listed.
        StringBuilder text = new StringBuilder();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // "> " marks the activated row.
            text.append(row.isActivated() ? "> " : "  ").append(((TextView) row.findViewById(R.id.row_title)).getText()).append('\n');
        }
        text.append("title: ").append(textOf(activity, R.id.track_title)).append('\n');
        text.append("time: ").append(textOf(activity, R.id.time_current)).append(" / ").append(textOf(activity, R.id.time_total)).append('\n');
        // "play" when the play view is visible, otherwise "pause".
        text.append("showing: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause").append('\n');
        return text.toString();
    }

    /** Long-presses a row of the list and returns the context menu that the screen opens. */
    ListView openContextMenu(Activity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        settle();
        // The context menu opens as a dialog; its ListView is found by walking the dialog's view
        // tree.
        return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** A row's context menu entries, in the menu's order; the menu is closed again. */
    List<MenuItem> contextMenuEntries(Activity activity, int row) {
        ListView list = openContextMenu(activity, row);
        List<MenuItem> entries = new ArrayList<MenuItem>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add((MenuItem) list.getAdapter().getItem(i));
        }
        // Dismisses the menu so the next long-press opens a new one.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    /** The groups of a row's context menu entries, in the menu's order. */
    List<Integer> contextMenuGroups(Activity activity, int row) {
        List<Integer> groups = new ArrayList<Integer>();
        for (MenuItem entry : contextMenuEntries(activity, row)) {
            groups.add(entry.getGroupId());
        }
        return groups;
    }

    /** Long-presses a row and chooses its context menu entry of that group. */
    void chooseFromContextMenu(Activity activity, int row, int group) {
        ListView list = openContextMenu(activity, row);
        // Picks the first entry in that group.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == group) {
                // Clicks with no view, using the row index as both position and id.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + row);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search; the instanceof test in the loop condition makes a leaf view end the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The system's "modify system settings" switch for the app, which Settings.System.canWrite reads. */
    void setCanWriteSettings(boolean allowed) {
        // Denial is set as MODE_ERRORED rather than MODE_DEFAULT.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The write-settings screen the activity opened for a result: the user sets the switch and goes back. */
    void answerWriteSettings(Activity activity, boolean allow) {
        // Consumes the pending for-result launch, so the same launch cannot be answered twice.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened == null || !Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(opened.intent.getAction())) {
            throw new AssertionError("the write-settings screen is not open");
        }
        setCanWriteSettings(allow);
        // The settings screen always returns RESULT_CANCELED, so the activity has to read the
        // switch again to learn the answer.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    /** The system's permission dialog for the activity's last request: the user allows or denies all. */
    void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission in the request gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // On grant, the permissions are also recorded with the application so later permission
            // checks agree; a denial revokes nothing.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    static CharSequence textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
