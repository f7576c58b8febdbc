package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import de.greenrobot.event.EventBus;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.command.CommandAction;
import uk.org.galrivio.connectivity.XmdsAvailability;
import uk.org.galrivio.device.NetworkMonitor;
import uk.org.galrivio.events.CacheFlushEvent;
import uk.org.galrivio.events.CommandEvent;
import uk.org.galrivio.events.DefaultLayoutEvent;
import uk.org.galrivio.events.ExternalScreenshotEvent;
import uk.org.galrivio.events.HeartBeatCheckEvent;
import uk.org.galrivio.events.HeartBeatEvent;
import uk.org.galrivio.events.InstallEvent;
import uk.org.galrivio.events.LayoutChangeEvent;
import uk.org.galrivio.events.LayoutDeletedEvent;
import uk.org.galrivio.events.LayoutExpiredEvent;
import uk.org.galrivio.events.LayoutSwitchEvent;
import uk.org.galrivio.events.LicenceCheckEvent;
import uk.org.galrivio.events.NextLayoutEvent;
import uk.org.galrivio.events.OverlayEndEvent;
import uk.org.galrivio.events.OverlayManageEvent;
import uk.org.galrivio.events.OverlayRefreshEvent;
import uk.org.galrivio.events.OverlayRequestEvent;
import uk.org.galrivio.events.OverlayStartEvent;
import uk.org.galrivio.events.OverrideClearEvent;
import uk.org.galrivio.events.OverrideLayoutEvent;
import uk.org.galrivio.events.OverrideResetEvent;
import uk.org.galrivio.events.ReportDeviceEvent;
import uk.org.galrivio.events.ScheduleCheckEvent;
import uk.org.galrivio.events.ScheduleRequestEvent;
import uk.org.galrivio.events.ScheduleUpdateEvent;
import uk.org.galrivio.events.ScheduledLayoutEvent;
import uk.org.galrivio.events.ScreenScaleEvent;
import uk.org.galrivio.events.ScreenshotEvent;
import uk.org.galrivio.events.StatusScrapeEvent;
import uk.org.galrivio.events.SubWidgetStartEvent;
import uk.org.galrivio.events.TakeScreenshotEvent;
import uk.org.galrivio.events.XmdsRestartEvent;
import uk.org.galrivio.events.XmdsStartEvent;
import uk.org.galrivio.events.XmrReconfigureEvent;
import uk.org.galrivio.reporting.DeviceLog;
import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.reporting.PendingAction;
import uk.org.galrivio.reporting.SessionLog;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.workaround.WebServer;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.LogSink;
import uk.org.galrivio.xmds.ScreenshotUpload;
import uk.org.galrivio.xmds.StatusUpdate;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.XmrInterface;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrSubscriberService;
import uk.org.galrivio.xmr.XmrMessageCallback.XmrMessageListener;

public class DisplayManager {

    public String scheduleId;
    protected Player player;
    protected DisplayManager self;
    protected FrameLayout layoutContainer;
    private Layout currentLayout;
    private Layout nextLayout;
    protected ScheduleItem defaultLayout;
    private final String tag = "XFA:DisplayManager";

    // The current schedule, secondary schedule, override layouts and running overlays
    protected ArrayList<ScheduleItem> schedule;
    protected ArrayList<OverrideLayoutEvent> overrideLayouts;
    protected ArrayList<ScheduleItem> secondarySchedule;
    private ArrayList<Layout> overlays;

    public DateTime lastHeartBeat;
    public DateTime lastScheduleCheck;

    // Set when starting a new schedule
    private int scheduleIndex;

    // Mutex for changing the schedule or the overrides
    private final Object scheduleLock = new Object();
    private final Object overrideLock = new Object();
    private boolean started;

    // Mutex for showing next layout
    private boolean layoutPreparing;

    // Mutex for status update
    private boolean statusReporting;

    // Dimensions
    private Dimensions cachedDimensions;

    private WebServer webServer;
    private boolean xmrBound;
    private XmrInterface xmrInterface;

    private ArrayList<PendingAction> pendingActions;

    private SyncManager syncManager;

    /*
        Start the next layout runner
         */
    protected Runnable startNextLayoutTask= new Runnable() {
        @Override
        public void run() {
            try {
                // Only NullPointerException is caught here; startNextLayout handles its other
                // failures itself.
                startNextLayout();
            } catch (NullPointerException e) {
                Log.e("Runnable", "Unable to startNextLayout");
            }
        }
    };

    /*
     * CONSTRUCTOR
     */
    public DisplayManager(Player player) {

        cachedDimensions = null;

        // Store the configuration for use later
        this.player = player;
        this.self = this;

        this.layoutPreparing = false;
        this.started = false;

        // Create the lists
        schedule = new ArrayList<>();
        overrideLayouts = new ArrayList<>();
        secondarySchedule = new ArrayList<>();
        overlays = new ArrayList<>();
        scheduleIndex = -1;
        scheduleId = "";
        lastHeartBeat = null;
        lastScheduleCheck = null;
        pendingActions = new ArrayList<>();

        // Setup references to the ui elements
        this.layoutContainer = player.findViewById(R.id.main_layout);

        // Gives the heartbeat's missed-schedule check a baseline from construction time.
        this.lastScheduleCheck = DateTime.now();

        // Copy the player assets to the SD card (if required)
        copyAssets();
    }

    private Context getContext() {
        return player.getApplicationContext();
    }

    /*
     * Public interface methods
     */
    public void start() {

        // Clear the cache and recompute the Dimensions
        cachedDimensions = null;

        // Start
        if (!started) {
            started = true;

            // Compute and keep track of the dimensions in this class.
            Dimensions dimensions = computeDimensions(true);
            // ScreenSize keeps the unscaled display size. Later ScreenScaleEvents change only the
            // cached dimensions.
            ScreenSize.width = dimensions.getWidth();
            ScreenSize.height = dimensions.getHeight();

            setDimensions(dimensions);

            // Start SyncManager
            if (syncManager == null)
                syncManager = new SyncManager(getContext());

            syncManager.start();

            // Start our local web server
            startWebServer();

            // Subscribe to events
            EventBus.getDefault().register(this);

            // Use the default schedule item if we have nothing scheduled
            if (schedule.size() == 0) {
                // Guarantees prepareNextLayout at least one item, so it does not throw "Empty
                // Schedule" before the first schedule update arrives.
                schedule.add(ScheduleItem.createDefault());
            }

            if (AppSettings.getScreenShotInterval() > 0) {
                ScreenShotReceiver.schedule(getContext());
            }

            // EventBus registration must come before this post, or this class would miss its own
            // NextLayoutEvent. Preparation runs asynchronously, so the immediate startNextLayout
            // usually finds no next layout and retries every 2 seconds.
            try {
                // Prepare the next layout
                EventBus.getDefault().post(new NextLayoutEvent());

                // Start the first layout immediately
                startNextLayout();
            } catch (Exception e) {
                LogSink.submit(new LogMessage(player.getApplicationContext(), "XFA:DisplayManager", "Unable to start the first layout: " + e.getMessage()));
            }

            // Pending overlay actions from before this start are discarded.
            pendingActions.clear();
        }

        // Fire off a schedule request
        EventBus.getDefault().post(new ScheduleRequestEvent());

        // Fire an XMR reconfigure event
        EventBus.getDefault().post(new XmrReconfigureEvent());
    }

    public void stop() {

        // Exceptions are swallowed so that a partial shutdown never propagates. The schedule lists
        // are cleared even when the manager was never started.
        try {
            // Only a started manager holds XMR, the web server, the event bus registration and
            // layouts.
            if (started) {

                // Unsubscribe from XMR
                AsyncTask.execute(new Runnable() {
                    // Unbinding and stopping the server run on an AsyncTask thread, so stop()
                    // returns before they finish.
                    @Override
                    public void run() {
                        // Async
                        unbindXmr();

                        // Stop the web server
                        stopWebServer();
                    }
                });

                // Unsubscribe from events
                EventBus.getDefault().unregister(this);

                // Stop sync manager
                if (syncManager != null) {
                    syncManager.stop();
                    syncManager = null;
                }

                // Cleared before the layouts are torn down, so a startNextLayoutTask that fires
                // later returns at once.
                started = false;

                // Stop current and delete next
                if (currentLayout != null) {
                    currentLayout.stop(true);
                    currentLayout.destroy();
                    currentLayout = null;
                }

                if (nextLayout != null) {
                    nextLayout.destroy();
                    nextLayout = null;
                }

                if (overlays != null) {
                    // Stop and free overlays
                    for (Layout overlay : overlays) {
                        overlay.stop(true);
                        overlay.destroy();
                    }

                    // clear the list
                    overlays.clear();
                }

                // Remove any remaining views
                layoutContainer.removeAllViews();
            }

            if (schedule != null)
                schedule.clear();

            if (secondarySchedule != null)
                secondarySchedule.clear();

            if (overrideLayouts != null)
                overrideLayouts.clear();
        } catch (Exception e) {
            // Suppress exceptions
        }
    }

    /*
     * Start the next layout
     */
    private void startNextLayout() {

        if (!started)
            return;

        // If we have control of the layoutPreparing mutex, and the next layout is initialised.
        if (!layoutPreparing && this.nextLayout != null) {
            try {
                // Stop and invalidate the current Layout.
                if (currentLayout != null && !currentLayout.isStopped())
                    currentLayout.stop(false);

                // if the current Layout is still stopping, then try again in 500ms
                if (currentLayout != null && currentLayout.isStopping()) {
                    // Handler() binds to the calling thread's Looper, so the retry runs on the
                    // same thread. The 500 ms wait lets the current layout finish stopping before
                    // it is destroyed.
                    new Handler().postDelayed(startNextLayoutTask, 500);
                    return;
                }

                // If the layout container has more views than the current layout, and there are no overlays running then something wrong has happened.
                if (layoutContainer.getChildCount() > 1 && overlays.size() <= 0) {
                    LogSink.submit(new LogMessage(getContext(), LogMessage.INFO, "DisplayManager - startNextLayout", "Scene should be empty. There are " + layoutContainer.getChildCount() + " views."));
                }

                try {
                    if (currentLayout != null)
                        currentLayout.destroy();
                } catch (Exception e) {
                    LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - startNextLayout", "Failed to destroy current layout: " + e.getMessage()));
                } finally {
                    // Overwrite the current layout even if we've failed to stop it
                    currentLayout = null;
                }

                // Set the new current layout - ensure we can run it
                if (!nextLayout.canRun()) {
                    // canRun is checked again because the layout was prepared earlier on another
                    // thread and may no longer be runnable.
                    nextLayout.destroy();
                    throw new Exception("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
                }

                currentLayout = nextLayout;
                // Queues preparation of the following layout as soon as this one is taken. Until
                // that preparation sets it, there is no next layout.
                nextLayout = null;
                EventBus.getDefault().post(new NextLayoutEvent());

                try {
                    currentLayout.start();
                    XmdsClient.setCurrentLayoutId(currentLayout.getLayoutId() + "");
                } catch (Exception e) {
                    if (currentLayout.getScheduleItem().equals(defaultLayout))
                        defaultLayout = null;

                    throw new Exception("Layout wont start: " + e.getMessage());
                }

                try {
                    // bring the overlays to top
                    for (Layout overlay : overlays) {
                        overlay.bringToFront();
                    }
                } catch (Exception e) {
                    LogSink.submit(new LogMessage(getContext(), tag, "StartNextLayout - cannot bring overlays on top: " + e.getMessage()));
                }
            } catch (Exception e) {
                LogSink.submit(new LogMessage(getContext(), tag, "Unable to StartNextLayout: " + e.getMessage()));

                // Start the default or splash screen
                try {
                    currentLayout = createDefaultLayout();
                    currentLayout.start();
                } catch (Exception e2) {
                    LogSink.submit(new LogMessage(getContext(), tag, "Unable to start default or splash: " + e2.getMessage()));
                }

                EventBus.getDefault().post(new NextLayoutEvent());
            }
        } else {
            // As the next layout is not initialised we need to wait
            // call this method again in 2 seconds
            new Handler().postDelayed(startNextLayoutTask, 2000);
        }
    }


    /**
     * Prepare the next layout
     */
    private void prepareNextLayout() {
        synchronized (this) {

            // layoutPreparing is also read by startNextLayout, without the lock, so that it backs
            // off while a preparation is in progress. Returning here makes a second
            // NextLayoutEvent a no-op rather than a queued duplicate.
            if (layoutPreparing)
                return;

            layoutPreparing = true;
            boolean preparedLayout = false;

            try {
                // Get the position once locked
                synchronized (scheduleLock) {

                    // Determine the next layout to be shown.
                    // Reset the state if necessary
                    if (currentLayout != null && currentLayout.getEventId() == 0)
                        scheduleIndex = -1;

                    // Increment the schedule Index so we move on to the next layout
                    scheduleIndex++;

                    // Check for an empty schedule.
                    if (schedule.size() == 0)
                        throw new Exception("Empty Schedule");

                    int tries = 0;
                    do {
                        // Rollover the schedule index, so we show the first layout
                        if (scheduleIndex >= schedule.size())
                            scheduleIndex = 0;

                        // Get the next Scheduled Layout
                        ScheduleItem scheduleItem = schedule.get(scheduleIndex);

                        try {
                            // Try to create this layout as the next layout
                            Layout layout = new Layout(player, self.getDimensions(), scheduleItem, layoutContainer);
                            layout.prepare();

                            if (layout.canRun()) {
                                // This layout will run.
                                nextLayout = layout;
                                preparedLayout = true;
                                scheduleItem.setRunning(true);
                                break;
                            }
                            else {
                                scheduleItem.setRunning(false);
                                layout.destroy();
                                // The skip is the only other change to the index. When it runs
                                // past the end, the rollover check at the top of the next pass
                                // wraps it to 0.
                                scheduleIndex++;
                            }
                        } catch (Exception e) {
                            // Remove the layout from this schedule
                            schedule.remove(scheduleIndex);
                        }

                        tries++;
                    } while (tries < schedule.size());

                    if (!preparedLayout) {
                        throw new Exception("Schedule Invalid");
                    }
                }
            } catch (Exception e) {
                LogSink.submit(new LogMessage(getContext(), tag, "Cannot set the next Layout from the Schedule. " + e.getMessage()));

                // Fall back to the default layout or the splash screen
                try {
                    nextLayout = createDefaultLayout();
                } catch (Exception e2) {
                    LogSink.submit(new LogMessage(getContext(), tag, "Unable to prepare next layout and unable to show splash screen. " + e2.getMessage()));
                }
            }

            // Release the lock
            layoutPreparing = false;
        }
    }

    /**
     * Create the default layout configured, or from scratch
     */
    private Layout createDefaultLayout() throws Exception {
        // Get the default layout (if possible)
        Layout layout;

        // The fallback order is the configured default if it prepares and can run, otherwise the
        // splash screen. The splash screen itself is returned without a canRun check.
        if (defaultLayout != null) {
            try {
                layout = new Layout(player, self.getDimensions(), defaultLayout, layoutContainer);
                layout.prepare();

                if (!layout.canRun())
                    throw new Exception("canRun Test");
            } catch (Exception e) {
                // Log this
                LogSink.submit(new LogMessage(getContext(), LogMessage.INFO, tag, "Default Layout failed: " + e.getMessage()));

                // Try to show the splash screen instead
                layout = Layout.createSplashScreen(player, self.getDimensions(), layoutContainer);
            }
        } else {
            // Use the splash screen
            layout = Layout.createSplashScreen(player, self.getDimensions(), layoutContainer);
        }

        return layout;
    }

    /**
     * Copy our assets into external memory
     */
    private void copyAssets() {

        // Copied at construction so the bundled files exist before any layout is prepared.
        AssetStore assetStore = AssetStore.getInstance(player);
        assetStore.copyAsset(player, "0.xlf");
        assetStore.copyAsset(player, "logo.png");
        assetStore.copyAsset(player, "splash.png");

        // Copy legacy Assets
        assetStore.copyAsset(player, "legacy_jquery-cycle.min.js");
        assetStore.copyAsset(player, "legacy_jquery.fittext.js");
        assetStore.copyAsset(player, "legacy_jquery.marquee.js");
        assetStore.copyAsset(player, "legacy_jquery.min.js");
        assetStore.copyAsset(player, "legacy_xibo-text-render.js");
    }

    /**
     * report on layout stats
     */
    private void reportLayoutStatus() {

        // Overlapping calls return early instead of sending a second report.
        if (statusReporting)
            return;

        statusReporting = true;

        // get information to give to the StatusReporter
        StatusReporter statusReporter = new StatusReporter(getContext());

        // Layout id 0 is reported when no layout is running.
        statusReporter.report(schedule, secondarySchedule, overrideLayouts, (currentLayout == null) ? 0 : currentLayout.getLayoutId());

        statusReporting = false;
    }

    /**
     * Get the dimensions, using the cached version if there is one
     */
    @SuppressLint("NewApi")
    public Dimensions getDimensions() {
        return computeDimensions(false);
    }

    /**
     * Compute the Dimensions
     * @param force - should we ignore the cached version
     */
    @SuppressLint("NewApi")
    public Dimensions computeDimensions(boolean force) {
        // Returns a copy, so callers such as the ScreenScaleEvent handler can change its fields
        // without altering the cache. Only setDimensions fills the cache; until then every call
        // recomputes.
        if (cachedDimensions != null && !force)
            return new Dimensions(cachedDimensions);

        Dimensions dimensions;

        try {
            // If the app settings are set, we should use these values
            if (!Strings.isNullOrEmpty(AppSettings.getDisplayDimensions())) {
                // The four values go to the constructor in the same positions as (0, 0, width,
                // height) in the branches below, for example "0,0,1920,1080". Values past the
                // fourth are ignored, and a non-number falls through to the catch.
                String[] values = AppSettings.getDisplayDimensions().split(",");
                if (values.length >= 4)
                    dimensions = new Dimensions(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]));
                else
                    throw new Exception("Incorrect Dimensions string");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point size = new Point();
                // getRealSize includes the system bars, unlike getSize in the catch below.
                player.getWindowManager().getDefaultDisplay().getRealSize(size);
                dimensions = new Dimensions(0, 0, size.x, size.y);
            } else {
                Display display = player.getWindowManager().getDefaultDisplay();
                // Before API 17 the raw size is read through reflection. Any failure in the lookup
                // or the call lands in the catch.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                int realWidth = (Integer) mGetRawW.invoke(display);
                int realHeight = (Integer) mGetRawH.invoke(display);
                dimensions = new Dimensions(0, 0, realWidth, realHeight);
            }
        } catch (Exception e) {
            // All else fails, just use the normal method
            Point size = new Point();
            // getSize reports the area available to the app, which can exclude system decorations.
            player.getWindowManager().getDefaultDisplay().getSize(size);
            dimensions = new Dimensions(0, 0, size.x, size.y);
        }

        return dimensions;
    }

    /**
     * Sets the cached value
     * @param dimensions
     */
    private void setDimensions(Dimensions dimensions) {
        this.cachedDimensions = dimensions;
    }

    /*
     * Event observers
     */

    /**
     * Event a schedule has been requested; report on the status of the client
     */
    public void onEventBackgroundThread(ScheduleRequestEvent event) {
        // Send a report on the layout status
        reportLayoutStatus();
    }

    public void onEventBackgroundThread(ScreenshotEvent event) {
        // An interval of 0 cancels the alarm; any other value schedules it again.
        if (AppSettings.getScreenShotInterval() == 0) {
            ScreenShotReceiver.cancel(getContext());
        } else {
            ScreenShotReceiver.schedule(getContext());
        }
    }

    /**
     * Event Take a Screenshot manually
     */
    public void onEventMainThread(TakeScreenshotEvent event) {
        // The external capture paths write to this fixed file. The upload waits only for the 10
        // second delay, not for the capture to report completion.
        final String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

        // Settings are refreshed so that a changed capture method applies to this request.
        AppSettings.refresh(getContext());
        if (XmdsClient.usesScreenshotIntent()) {
            // Ask the device to take the screenshot
            Intent intent = new Intent();
            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", path);
            player.sendBroadcast(intent);

            // 10 second delay and then upload
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new ExternalScreenshotEvent(path));
                }
            }, 10 * 1000);
        } else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotIntent())
                && AppSettings.getScreenShotIntent().equalsIgnoreCase("screencap")) {
            // screencap is run as a command through LogSink rather than sent as a broadcast.
            LogSink.submit(new CommandAction(getContext(), "/system/bin/screencap -p " + path));

            // 10 second delay and then upload
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new ExternalScreenshotEvent(path));
                }
            }, 10 * 1000);
        } else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotIntent())) {
            // Send the intent
            Intent intent = new Intent();
            // A custom intent only triggers a capture; nothing here uploads the result.
            intent.setAction(AppSettings.getScreenShotIntent());
            player.sendBroadcast(intent);
        } else {
            // standard screenshot
            View v1 = player.findViewById(android.R.id.content).getRootView();
            // Draws the activity's root view into a bitmap of its current size. This needs the
            // main thread, which this handler runs on.
            Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v1.draw(c);
            LogSink.submit(new ScreenshotUpload(getContext(), bitmap));
        }
    }

    /**
     * Event Set the Screen Scale
     */
    public void onEventMainThread(ScreenScaleEvent event) {

        Dimensions dimensions = computeDimensions(true);

        // We may need to shift and overscan the main_layout
        if (event.getScale() < 100) {
            // Keep the full size to align against. A scale of 100 or more leaves the computed
            // dimensions untouched.
            int parentWidth = dimensions.width;
            int parentHeight = dimensions.height;

            dimensions.width = (dimensions.width * event.getScale()) / 100;
            dimensions.height = (dimensions.height * event.getScale()) / 100;

            // We need to set the layout alignment.
            if (event.getAlignment().endsWith("-right"))
                dimensions.left = parentWidth - dimensions.width;

            // A "-right" suffix moves the box to the right edge and a "bottom-" prefix moves it to
            // the bottom edge. Any other alignment keeps the left and top computed above.
            if (event.getAlignment().startsWith("bottom-"))
                dimensions.top = parentHeight - dimensions.height;
        }

        // either way set the dimensions
        setDimensions(dimensions);

        // And on the current and next layouts
        if (currentLayout != null)
            currentLayout.setDimensions(new Dimensions(dimensions));

        // Each layout gets its own copy, so none of them shares the cached instance.
        if (nextLayout != null)
            nextLayout.setDimensions(new Dimensions(dimensions));
    }

    /**
     * External ScreenShot
     */
    public void onEventBackgroundThread(ExternalScreenshotEvent event) {
        // Only the path's presence is checked. Reading the bitmap can still fail, and that failure
        // is logged below.
        if (Strings.isNullOrEmpty(event.getPath())) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "External ScreenShot Event without Path"));
            return;
        }

        try {
            Bitmap bitmap = event.getBitmap();
            LogSink.submit(new ScreenshotUpload(getContext(), bitmap));
        } catch (Exception e) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "Failed to capture external screenshot: " + e.getMessage()));
        }
    }

    /**
     * Scrape the status out of the info screen
     */
    public void onEventBackgroundThread(StatusScrapeEvent event) {
        try {
            if (player.infoScreen != null) {
                LogSink.submit(new StatusUpdate(getContext(), "statusDialog", player.infoScreen.getStatusText()));
            }
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), LogMessage.INFO, tag, "Unable to scrape info screen. " + e.getMessage()));
        }
    }

    /**
     * Prepare the next layout in the background when the NextLayout schedule event fires
     */
    public void onEventAsync(NextLayoutEvent event) {
        try {
            // Runs on an EventBus async thread, so preparation never blocks the main thread;
            // startNextLayout picks up the result later.
            this.prepareNextLayout();
        } catch (NullPointerException e) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    /**
     * Start the next layout (or cancel) when we hear about it
     */
    public void onEventMainThread(LayoutChangeEvent event) {
        // A scheduled change is posted at the uptime value carried in the event. Either way, a
        // heartbeat check follows.
        if (event.isScheduled()) {
            // We want to start this layout at a specific point in time.
            new Handler().postAtTime(startNextLayoutTask, event.getTime());
        } else {
            // We want to start the layout now.
            try {
                startNextLayout();
            } catch (NullPointerException e) {
                Log.e("onEventMainThread", "Unable to forceNextLayout");
            }
        }

        // Check the heart beat is still alive
        EventBus.getDefault().post(new HeartBeatCheckEvent());
    }

    /**
     * Event: Set the current schedule
     * Will schedule a request schedule event and in all likelihood a layout change event
     */
    public void onEventBackgroundThread(ScheduleUpdateEvent event) {

        // Store the scheduleId
        this.scheduleId = event.scheduleId;

        try {
            // Schedule lock.
            synchronized (scheduleLock) {
                this.schedule.clear();
                // ArrayList.clone is shallow: later changes to the event's lists do not reach this
                // schedule, but the items themselves are shared.
                this.schedule = (ArrayList<ScheduleItem>)event.schedule.clone();

                this.secondarySchedule.clear();
                this.secondarySchedule = (ArrayList<ScheduleItem>)event.secondarySchedule.clone();
            }

            // Before start() the schedule is only stored; start() prepares from it.
            if (!started)
                return;

            // Sync any files we need to sync
            if (AppSettings.isSyncEnabled()) {
                // Each layout file is passed to the sync manager once, even if it is scheduled
                // several times.
                ArrayList<String> layoutFiles = new ArrayList<>();
                for (ScheduleItem item : this.schedule) {
                    // Store the Layout file
                    if (!Strings.isNullOrEmpty(item.layoutFile) && !layoutFiles.contains(item.layoutFile))
                        layoutFiles.add(item.layoutFile);
                }

                // Run Schedule through SyncManager
                syncManager.syncFiles(layoutFiles);
            }

            // Manage the overlays against the new secondary schedule
            EventBus.getDefault().post(new OverlayManageEvent());

            // If we are not currently running a layout, then manually call a layout change
            if (this.currentLayout == null) {
                // Issue a layout change now (if there are no other requests if doesn't matter)
                EventBus.getDefault().post(new LayoutChangeEvent());
                return;
            }

            // Special case where we are showing the splashscreen, need to ensure we scroll to the 0th position
            if (this.currentLayout.getLayoutId() == 0) {
                // On the splash screen (layout id 0) the next preparation must begin with the
                // first item; its increment turns -1 into 0.
                this.scheduleIndex = -1;
                return;
            }

            // Is the current running layout in the new schedule?
            boolean onSchedule = this.schedule.contains(this.currentLayout.getScheduleItem());

            // Index is beyond the bounds of this new schedule?
            if (!onSchedule || this.schedule.size() < this.scheduleIndex) {
                // The index is reset when the running layout is no longer scheduled or the index
                // is past the new end. An index equal to the new size is kept, because
                // preparation's increment and rollover handle it.
                this.scheduleIndex = -1;
            }

            // Clear any layout we have in "next" as well; its invalidated
            if (this.nextLayout != null) {
                // The prepared next layout came from the old schedule, so it is discarded and
                // prepared again. A current layout that is still scheduled plays to its normal
                // end.
                this.nextLayout.destroy();
                this.nextLayout = null;
                EventBus.getDefault().post(new NextLayoutEvent());
            }

            // If this layout isn't on the schedule any longer, issue a layout change right now, and ensure we are triggered.
            // If it is, we keep going.
            if (!onSchedule)
                EventBus.getDefault().post(new LayoutChangeEvent());
        } catch (Exception e) {
            // Suppress exceptions
        }
    }

    /**
     * Store the default layout
     */
    public void onEventBackgroundThread(DefaultLayoutEvent event) {
        try {
            this.defaultLayout = event.scheduleItem;
        } catch (Exception e) {
            // Suppress exceptions
        }
    }

    /**
     * Record when the schedule was last checked
     */
    public void onEventBackgroundThread(ScheduleCheckEvent event) {
        lastScheduleCheck = event.getTime();
    }

    /*
     * Event Handlers
     */

    /**
     * Layout expired event
     */
    public void onEventBackgroundThread(LayoutExpiredEvent event) {

        // Dont worry about expired layouts that are not visible
        if (event.isHidden())
            return;

        // Is this last current layout not in the schedule?
        if (overrideLayouts.size() > 0 && !event.getScheduleId().equals("0")) {
            // This is an override layout
            // Increment the override layouts
            boolean layoutOnList = false;

            // A matching override counts one more play. Once finished, it is dropped, the status
            // is reported and no layout change is posted from here. Schedule id "0" skips this
            // bookkeeping.
            for (OverrideLayoutEvent overrideEvent : overrideLayouts) {
                if (overrideEvent.layoutId == event.getLayoutId() && overrideEvent.scheduleId.equals(event.getScheduleId())) {
                    layoutOnList = true;
                    overrideEvent.playCount++;

                    if (overrideEvent.isFinished()) {
                        // This layout is finished
                        overrideLayouts.remove(overrideEvent);
                        reportLayoutStatus();
                        return;
                    }
                    break;
                }
            }

            if (!layoutOnList) {
                // An expiry for an override that is not in the list means the list is out of step.
                // All overrides are cleared and no layout change is posted.
                LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - LayoutExpiredEvent", "Lost track of an override Layout. Clearing entire queue to recover."));
                overrideLayouts.clear();
                reportLayoutStatus();
                return;
            }
        }

        // What task do we need to return to
        if (nextLayout != null && !Strings.isNullOrEmpty(nextLayout.getScheduleItem().layoutFile)) {
            // runAt is on the uptime clock because the LayoutChangeEvent carrying it ends up in
            // Handler.postAtTime, which expects SystemClock.uptimeMillis() values.
            long runAt = SystemClock.uptimeMillis() + Xibo.getSyncLeadTime();

            // Dependents
            ScheduledLayoutEvent scheduledLayoutEvent = new ScheduledLayoutEvent(nextLayout.getScheduleItem().layoutFile, nextLayout.getEventId(), nextLayout.getLayoutId(), runAt);
            // The upcoming layout and its start time are announced before the change itself is
            // scheduled.
            EventBus.getDefault().post(scheduledLayoutEvent);

            // Schedule a LayoutChangeEvent with an action event for a specific time.
            EventBus.getDefault().post(new LayoutChangeEvent(true, runAt));
        } else {
            // Run the layoutChange event now
            EventBus.getDefault().post(new LayoutChangeEvent(true));
        }
    }

    /**
     * Make sure XmdsService is running
     */
    public void onEventAsync(XmdsStartEvent event) {

        // Make sure that we start the XMDS service immediately, if not already running
        Intent intent = new Intent(player.getApplicationContext(), XmdsService.class);
        // startService on a service that is already running delivers the intent again without
        // creating a second instance.
        player.getApplicationContext().startService(intent);
    }

    /**
     * Event: Install an update
     */
    public void onEventBackgroundThread(InstallEvent event) {
        // Start Install Service
        Intent update = new Intent(player.getApplicationContext(), InstallService.class);
        update.putExtra("apkLocation", event.getApkLocation());
        player.getApplicationContext().startService(update);
    }

    /*
     * Purge deleted layouts
     */
    public void onEventBackgroundThread(LayoutDeletedEvent event) {

        // Only a started manager has layouts to purge. Each case posts an event rather than acting
        // directly.
        try {
            if (!started)
                return;

            // If a layout that is about to be deleted is in NEXT, clear it and issue a next layout event
            if (nextLayout != null && nextLayout.getLayoutId() == event.getLayoutId()) {
                // Tidy the next layout
                nextLayout.destroy();
                nextLayout = null;

                // Request another "next layout"
                EventBus.getDefault().post(new NextLayoutEvent());
            }

            // If a layout we are currently showing has been deleted, then issue a layout change event
            if (currentLayout != null && currentLayout.getLayoutId() == event.getLayoutId()) {
                // layout change event
                EventBus.getDefault().post(new LayoutChangeEvent());
            }

            // Deleted Layout may be in Overlay array which keeps track of overlay layouts on the screen.
            if (overlays.size() > 0) {
                // delete overlays that have gone.
                EventBus.getDefault().post(new OverlayManageEvent());
            }
        } catch (Exception e) {
            // Suppress exceptions
        }
    }

    /**
     * Setup XMR
     */
    private void bindXmr() {
        // Start the XMR Subscriber Service
        Intent xmr_intent = new Intent(player.getApplicationContext(), XmrSubscriberService.class);
        xmr_intent.putExtra("XMR_ADDRESS", AppSettings.getXmrAddress());
        xmr_intent.putExtra("XMR_CHANNEL", AppSettings.getXmrChannel());
        player.getApplicationContext().bindService(xmr_intent, this.xmrConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindXmr() {
        // Stop XMR
        try {
            // unbindService on a connection that is not bound throws IllegalArgumentException,
            // hence the flag and the catch.
            if (this.xmrBound)
                player.getApplicationContext().unbindService(this.xmrConnection);

            this.xmrBound = false;
        } catch (Exception e) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, "DisplayManager - stopXMR", "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()));
        }
    }

    /**
     * Restart XMR Listener
     */
    public void onEventAsync(XmrReconfigureEvent event) {

        LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.INFO, tag, "XmrReconfigureEvent: XmrService is " + (this.xmrBound ? "bound" : "not bound") + ". Heartbeat timeout is " + event.isHeartBeatTimeout()));

        // Unbind then bind to XMR
        if (!AppSettings.isXmrEnabled()) {
            // Unbinding first in both branches means repeated reconfigure events never leave two
            // bindings.
            unbindXmr();
        } else {
            unbindXmr();
            bindXmr();
        }
    }

    private ServiceConnection xmrConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before the listener is registered, and cleared again if registration fails.
            xmrBound = true;

            // Create an interface back to this
            xmrInterface = XmrInterface.Stub.asInterface(service);

            // Register this function as an XMR transaction listener.
            try {
                xmrInterface.registerListener(xmrListener);
            } catch (RemoteException e) {
                LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, tag, "mXmrConnection: Remote exception registering XmrActivity Interface"));
                xmrBound = false;
            } catch (NullPointerException e) {
                LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, tag, "mXmrConnection: NPE registering XmrActivity Interface"));
                xmrBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, tag, "mXmrConnection: ServiceConnection has disconnected"));

            // The binding is dropped after a disconnect. Only a later XmrReconfigureEvent binds
            // again.
            xmrBound = false;
            xmrInterface = null;

            // Unbind from the service
            player.getApplicationContext().unbindService(xmrConnection);
        }
    };

    private XmrMessageListener xmrListener = new XmrMessageListener() {

        @Override
        public void onMessage(XmrMessage message) {
            // Action "H" is treated as a heartbeat and never executed; every other non-error
            // message executes itself.
            if (message.isError()) {
                LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "mXmrActivity", message.text));
            } else if (message.action.equalsIgnoreCase("H")) {
                // Heart beat message from XMR
                Xibo.onXmrHeartBeat();
            } else {
                message.execute(getContext());
            }

        }
    };

    /**
     * LicenceCheckEvent
     */
    public void onEventAsync(LicenceCheckEvent event) {

        boolean licenced = false;

        // Attempt the remote licence check
        try {
            licenced = LicenceChecker.checkRemote(getContext());
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "LicenceCheck - Remote", e.getMessage()));
        }

        // The local check runs only when the remote one returned false or threw.
        if (!licenced) {
            try {
                licenced = LicenceChecker.checkLocal(getContext());
            } catch (Exception e) {
                LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "LicenceCheck - Local", e.getMessage()));
            }
        }

        XmdsClient.setLicensed(getContext(), licenced);
        String licenceStatus;

        // A failed check reports "Trial" when the licence type is trial, otherwise "Not licenced".
        if (licenced) {
            licenceStatus = "Licensed fully";
        } else if (XmdsClient.getLicenceType().equals("trial")) {
            licenceStatus = "Trial";
        } else {
            licenceStatus = "Not licenced";
        }

        LogSink.submit(new StatusUpdate(getContext(), "licenceResult", licenceStatus));
    }

    /**
     * XmdsRestartEvent
     */
    public void onEventBackgroundThread(XmdsRestartEvent event) {
        XmdsServiceReceiver.schedule(getContext());
    }

    /**
     * OverrideLayoutEvent
     */
    public void onEventBackgroundThread(OverrideLayoutEvent event) {

        // Only this handler takes overrideLock. A "replace" action leaves just the new override in
        // the list.
        synchronized (overrideLock) {
            // If we've got a layout change action, remove any other override layouts
            if (event.action.equals("replace"))
                overrideLayouts.clear();

            // Add this event the list.
            overrideLayouts.add(event);

            // With inform set, XMDS is started instead of reporting the status here.
            if (event.inform)
                EventBus.getDefault().post(new XmdsStartEvent());
            else
                reportLayoutStatus();
        }
    }

    /**
     * OverrideResetEvent
     */
    public void onEventBackgroundThread(OverrideResetEvent event) {
        if (overrideLayouts.size() > 0) {
            // Reset the Inform flag of all outstanding overrides and then report the status
            for (OverrideLayoutEvent overrideLayoutEvent: overrideLayouts)
                overrideLayoutEvent.inform = false;

            // Inform
            reportLayoutStatus();
        }
    }

    /**
     * Clear the overrides
     */
    public void onEventBackgroundThread(OverrideClearEvent event) {
        if (overrideLayouts.size() > 0) {
            overrideLayouts.clear();

            // Inform
            reportLayoutStatus();
        }
    }

    /**
     * Event: Report Device Status
     */
    public void onEventAsync(ReportDeviceEvent event) {
        // Report back to XMDS with our current status
        LogSink.submit(new SessionLog(getContext()));
        LogSink.submit(new DeviceLog(getContext()));
    }

    /**
     * Event: Start a CommandEvent
     */
    public void onEventBackgroundThread(CommandEvent event) {
        try {
            LogSink.submit(new CommandAction(getContext(), AppSettings.getCommand(event.code)));
        } catch (NoSuchElementException e) {
            LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - CommandAction Event", "Unknown Command"));
        }
    }

    /**
     * Overlay Manager
     */
    public void onEventBackgroundThread(OverlayManageEvent event) {
        try {
            // Loop through the overlays running and check to see if they still should be
            for (int i = 0; i < overlays.size(); i++) {
                Layout overlayToCheck = overlays.get(i);
                boolean stillRunning = false;

                // Check to ensure this overlay is still running?
                for (ScheduleItem schedule : secondarySchedule) {
                    long modificationDate = AssetStore.getFile(player, schedule.layoutFile).lastModified();

                    // An overlay survives only if its schedule item is still in the secondary
                    // schedule and its file's modification time matches the one recorded for the
                    // layout. An edited file ends the overlay here, and the loop below starts it
                    // again because it is no longer in the overlays list.
                    if (schedule.equals(overlayToCheck.getScheduleItem()) && modificationDate == overlayToCheck.modifiedDate) {
                        stillRunning = true;
                        break;
                    }
                }

                if (!stillRunning) {
                    EventBus.getDefault().post(new OverlayEndEvent(overlayToCheck));
                    overlays.remove(overlayToCheck);
                    // Removing shifts the next overlay into index i; stepping back keeps that
                    // overlay from being skipped on the next pass.
                    i--;
                }
            }

            // Loop through schedule
            for (ScheduleItem schedule : secondarySchedule) {
                // Check to ensure this schedule item is running as an overlay
                boolean startNew = true;

                for (Layout currentOverlay : overlays) {
                    if (schedule.equals(currentOverlay.getScheduleItem())) {
                        startNew = false;
                        break;
                    }
                }

                if (startNew) {
                    // Create the layout
                    Layout layout = new Layout(player, cachedDimensions, schedule, layoutContainer);
                    layout.prepare();

                    if (layout.canRun()) {
                        // Set the schedule item to be running for dependents
                        schedule.setRunning(true);

                        // Add to the overlays array
                        overlays.add(layout);

                        // Fire a start overlay event
                        EventBus.getDefault().post(new OverlayStartEvent(layout));
                    } else {
                        schedule.setRunning(false);
                        layout.destroy();
                    }
                }
            }
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - OverlayManageEvent Event", e.getMessage()));
        }
    }

    /**
     * OverlayStartEvent
     */
    public void onEventMainThread(OverlayStartEvent event) {
        try {
            // Start the content of the Layout
            event.layout.start();

            // bring the overlays to top
            event.layout.bringToFront();
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - OverlayStartEvent Event", e.getMessage()));
        }
    }

    /**
     * OverlayEndEvent
     */
    public void onEventMainThread(OverlayEndEvent event) {
        try {
            event.layout.stop(false);
            event.layout.isStopped();
            event.layout.destroy();
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - OverlayEndEvent Event", e.getMessage()));
        }
    }

    /**
     * OverlayRefreshEvent
     */
    public void onEventMainThread(OverlayRefreshEvent event) {
        try {
            // bring the overlays to top
            for (Layout overlay : overlays) {
                overlay.bringToFront();
            }
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), tag, "StartNextLayout - cannot bring overlays on top: " + e.getMessage()));
        }
    }

    /**
     * Start the web server
     */
    private void startWebServer() {
        try {
            // New instance of the web server.
            webServer = new WebServer(AppSettings.getWebServerHost(), AppSettings.getWebServerPort(), new File(AssetStore.getLibraryPath(player.getApplicationContext())));

            // Enable this web server.
            webServer.start();
        } catch (Exception e) {
            LogSink.submit(new LogMessage(getContext(), tag, "startWebServer - cannot start webserver: " + e.getMessage()));
        }
    }

    /**
     * Stop the web server
     */
    private void stopWebServer() {
        if (webServer != null && webServer.isAlive()) {
            webServer.stop();
            webServer = null;
        }
    }

    /**
     * Check all components are up and running
     */
    public void onEventAsync(HeartBeatEvent event) {

        // XMR is reconfigured only when both the network and XMDS are reachable, so an offline
        // player logs the outage instead of rebinding repeatedly. On API 24 and later the XMR
        // window uses a fixed 15 instead of event.interval.
        String msg = "HeartBeatEvent: Received at " + DateTime.now().toString();
        LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.INFO, tag, msg));

        // record that we've received this heart beat, and the check it
        lastHeartBeat = DateTime.now();

        // Are we able to talk to the network?
        boolean networkStatus = NetworkMonitor.isConnected(getContext());

        // Is XMDS available?
        boolean xmdsAvailable = XmdsAvailability.isAvailable(getContext());

        // Has XMR been silent for too long?
        boolean isXmrWindow = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                Xibo.getLastXmrHeartBeat().plusMinutes(15).isBefore(DateTime.now()) :
                Xibo.getLastXmrHeartBeat().plusSeconds(event.interval).isBefore(DateTime.now());

        // Check to see if XMR is in trouble.
        if (AppSettings.isXmrEnabled() && isXmrWindow && networkStatus && xmdsAvailable) {
            // XMR is unreliable, we need to attempt to fix it.
            Period timeDiff = new Period(Xibo.getLastXmrHeartBeat(), DateTime.now());
            String xmrOfflineStr = PeriodFormat.getDefault().print(timeDiff);

            String heartBeatStatus = "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + xmrOfflineStr;
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, heartBeatStatus));
            EventBus.getDefault().post(new XmrReconfigureEvent(true));
        } else if (!networkStatus) {
            // Report we are in an offline window
            Period timeDiff = NetworkMonitor.getTimeOffline();
            String msgOffline = "HeartBeatEvent: Network currently down ";
            if (timeDiff != null)
                msgOffline += timeDiff.toString(PeriodFormat.getDefault());

            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, msgOffline));
        } else if (!xmdsAvailable) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "HeartBeatEvent: XMDS not available."));
        }

        // Check to see if the webserver is in trouble
        if (webServer == null) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.INFO, tag, "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."));
            startWebServer();
        } else {
            // Check the server is alive by requesting its status
            Request request = new Request.Builder()
                    .url(AppSettings.getWebServerUrl() + "status")
                    .build();

            try {
                // Any unsuccessful status or failed request leads to startWebServer being called
                // again.
                Response response = XmdsClient.httpClient.newCall(request).execute();
                response.close();
                if (!response.isSuccessful())
                    throw new Exception("Web Server status return unsuccessful");
            } catch (Exception e) {
                // Start it again if not.
                LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "HeartBeatEvent: Local Web Server isnt running. e = " + e.getMessage()));
                startWebServer();
            }
        }

        // Refresh the filelist
        syncManager.refresh();

        // check schedule
        if (lastScheduleCheck != null && DateTime.now().minusMinutes(15).isAfter(lastScheduleCheck)) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "HeartBeatEvent: We have missed our schedule check, start one manually."));

            // Fire a schedule request
            EventBus.getDefault().post(new ScheduleRequestEvent());
        }
    }

    /**
     * heart beat
     */
    public void onEventAsync(HeartBeatCheckEvent event) {
        // Nothing is checked until a first heartbeat has been recorded.
        if (lastHeartBeat != null && DateTime.now().minusSeconds(HeartBeatReceiver.getInterval()).minusMinutes(5).isAfter(lastHeartBeat)) {
            // The heartbeat is posted directly and the alarm re-armed, so one lost alarm does not
            // stop heartbeats for good.
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "HeartBeatInterlockEvent: We have missed our heart beat, try to restart that."));

            // Fire a heart beat event
            EventBus.getDefault().post(new HeartBeatEvent(HeartBeatReceiver.getInterval()));

            // Schedule another Alarm to clear the heartbeat lock
            HeartBeatReceiver.schedule(getContext());
        }
    }

    /**
     * Clear the asset cache
     */
    public void onEventMainThread(CacheFlushEvent event) {
        AssetStore.getInstance(getContext()).clearCache();
    }

    /**
     * Switch to the provided layout
     */
    public void onEventBackgroundThread(LayoutSwitchEvent event) {
        // Update the overall schedule; based on the code and layoutId
        long when = event.getTime() + Xibo.getSwitchLeadTime();
        // Already prepared: resume it and let the change at `when` swap it in.
        if (nextLayout != null && nextLayout.getLayoutId() == event.getLayoutId()) {
            // this layout is already loaded; just show it
            nextLayout.resume();

            // Schedule the next layout as per normal
            EventBus.getDefault().post(new LayoutChangeEvent(true, when));
        } else {
            // Find the event in the current 'real' schedule
            int sequence = findScheduleIndex(event.getKey(), event.getEventId(), event.getLayoutId());

            // An unknown event leaves the schedule and the next layout untouched.
            if (sequence == -1)
                return;

            // Load the Layout which has the requested layout id
            if (nextLayout != null)
                nextLayout.destroy();
            nextLayout = null;

            // Set the next scheduled item to be after this one
            scheduleIndex = sequence - 1;

            // Create the next layout event (this will clear out the next layout and make it ready to start at `when`
            EventBus.getDefault().post(new NextLayoutEvent());

            // Schedule a start
            EventBus.getDefault().post(new LayoutChangeEvent(true, when));
        }
    }

    /*
     * Helper to find the correct index for the provided criteria
     */
    private int findScheduleIndex(String fileName, int eventId, int layoutId) {
        // Returns the position of the first item matching file, event id and layout id, or -1
        // after logging.
        boolean found = false;
        int sequence = 0;

        for (ScheduleItem item: this.schedule) {
            if (item.layoutFile.equals(fileName) && item.eventId == eventId && item.layoutId == layoutId) {
                found = true;
                break;
            }

            sequence++;
        }

        if (!found) {
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.INFO, tag, "findSequenceForEvent: Message for event not in Schedule: " + eventId));
            sequence = -1;
        }

        return sequence;
    }

    /**
     * Event: Sync Subwidget Start for correct widget in the correct layout, current running will call this.
     */
    public void onEventMainThread(SubWidgetStartEvent event) {
        // Called by the current layout to ensure we start the expectant subwidget properly
        if (currentLayout.getEventId() == event.getEventId() && currentLayout.getLayoutId() == event.getLayoutId()) {

            // Make sure we are running
            if (!currentLayout.isRunning())
                currentLayout.resume();

            // Start SubWidget of sequence
            currentLayout.startSubWidget(event.getRegionId(), event.getWidgetId(), event.getSequence());
        } else {
            // Messages for any other layout are only logged.
            LogSink.submit(new LogMessage(player.getApplicationContext(), LogMessage.INFO, "onEventBackgroundThread - SyncSubWidgetStart", "Message for Layout not currently running: " + event.getLayoutId()));
        }
    }

    /**
     * Event: Pending action request for a given key
     */
    public void onEventAsync(OverlayRequestEvent event) {
        // Pending actions are keyed. A start for a new key begins one, and a completion for a
        // known key finishes, submits and removes it. A repeated start or a completion for an
        // unknown key does nothing.
        synchronized (pendingActions) {
            boolean done = false;

            ListIterator<PendingAction> pendingActionIterator = pendingActions.listIterator();
            while (pendingActionIterator.hasNext()) {
                PendingAction action = pendingActionIterator.next();

                if (action.getKey().equals(event.getKey())) {
                    done = true;

                    if(event.isComplete()) {
                        action.complete();
                        LogSink.submit(action);
                        // Removing through the list rather than the iterator works only because of the
                        // break that follows; a further next() would throw
                        // ConcurrentModificationException.
                        pendingActions.remove(action);
                    }
                    break;
                }
            }

            // Add to the pending actions
            if (!done && event.isStart()) {
                PendingAction action = new PendingAction(getContext(), event.getKey());
                action.begin();
                pendingActions.add(action);
            }
        }
    }
    
    public String getSyncStatus() {
        // Empty before start() and after stop(), when there is no sync manager.
        if (syncManager == null)
            return "";
        
        return syncManager.getStatus();
    }

}
