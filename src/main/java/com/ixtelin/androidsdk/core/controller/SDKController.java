/*
 * Central controller through which the SDK's public calls and its components reach each other.
 * initialize starts the SDK thread and, on that thread, loads configuration and sets up chunk and
 * data storage. It then either starts the tracking components or, if configuration disables the
 * SDK, stops them. startSession and endSession switch the tick counter, task queue and plugins on
 * and off around each session. Event and attribute calls are gated by acceptingEvents and posted
 * to the SDK thread, while most getters expose or forward to a component. initialize must run
 * before any method that builds a Handler on handlerThread.
 */
package com.ixtelin.androidsdk.core.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtelin.androidsdk.core.Callbacks;
import com.ixtelin.androidsdk.core.chunking.ChunkManager;
import com.ixtelin.androidsdk.core.chunking.IDataDeserializer;
import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.chunking.models.Chunk;
import com.ixtelin.androidsdk.core.chunking.models.MetaAppEvent;
import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;
import com.ixtelin.androidsdk.core.datahandler.DataManager;
import com.ixtelin.androidsdk.core.datahandler.SharedPreferenceManager;
import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;
import com.ixtelin.androidsdk.core.eventhandler.EventListener;
import com.ixtelin.androidsdk.core.eventhandler.EventManager;
import com.ixtelin.androidsdk.core.pluginmanager.IxtelinPluginCallback;
import com.ixtelin.androidsdk.core.pluginmanager.PluginLoader;
import com.ixtelin.androidsdk.core.taskqueue.BackgroundTaskQueue;
import com.ixtelin.androidsdk.core.taskqueue.Task;
import com.ixtelin.androidsdk.core.utils.AppVisibilityTracker;
import com.ixtelin.androidsdk.core.utils.ChunkSender;
import com.ixtelin.androidsdk.core.utils.ConfigManager;
import com.ixtelin.androidsdk.core.utils.BackgroundTimerMonitor;
import com.ixtelin.androidsdk.core.utils.CustomDataReporter;
import com.ixtelin.androidsdk.core.utils.ExceptionReporter;
import com.ixtelin.androidsdk.core.utils.FirstRunTimeTracker;
import com.ixtelin.androidsdk.core.utils.FirstSessionTracker;
import com.ixtelin.androidsdk.core.utils.Logger;
import com.ixtelin.androidsdk.core.utils.NavigationTracker;
import com.ixtelin.androidsdk.core.utils.NetworkUtils;
import com.ixtelin.androidsdk.core.utils.SessionTimeoutHandler;
import com.ixtelin.androidsdk.core.utils.TickCounter;
import com.ixtelin.androidsdk.core.utils.TimerTickListener;
import com.ixtelin.androidsdk.core.utils.UtilityManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eagerly created process-wide singleton. Most work is posted to the single "IxtelinSDKThread"
 * looper, so component calls run one after another, off the caller's thread.
 */
public class SDKController {

    private static final String TAG = SDKController.class.getSimpleName();
    /**
     * Created when the class loads, so every component object exists before initialize, though
     * none of them is set up until initialize's posted task runs.
     */
    private static SDKController instance = new SDKController();
    private ConfigManager configReader;
    private SharedPreferenceManager sharedPreferenceManager;
    private NetworkUtils networkUtils;
    private BackgroundTaskQueue taskScheduler;
    private String applicationId;
    /**
     * Written on the SDK thread inside initialize's posted task: it becomes true only after the
     * enabled path completes, and false when that task throws.
     */
    private boolean sdkInitialized;
    private TickCounter tickManager;
    private HandlerThread handlerThread;
    private BackgroundTimerMonitor backgroundTimerMonitor;
    private NavigationTracker navigationTracker;
    private ChunkSender dataReporter;
    private PluginLoader pluginLoader;
    private ExceptionReporter exceptionLogger;
    private EventManager eventManager;
    private DataManager dataManager;
    private ChunkManager chunkManager;
    private UtilityManager utilityManager;
    /**
     * True from construction; endSession clears it and startSession sets it again. The posting
     * methods check it on the caller's thread, so calls made while it is false are dropped, not
     * queued.
     */
    private boolean acceptingEvents;
    private AppVisibilityTracker appStateNotifier;
    private FirstRunTimeTracker firstRunTimeTracker;
    private FirstSessionTracker firstSessionTracker;
    private SessionTimeoutHandler sessionTimeoutHandler;
    private CustomDataReporter customDataReporter;

    private SDKController() {
        acceptingEvents = true;
        configReader = new ConfigManager();
        sharedPreferenceManager = new SharedPreferenceManager();
        networkUtils = new NetworkUtils();
        taskScheduler = new BackgroundTaskQueue();
        tickManager = new TickCounter();
        backgroundTimerMonitor = new BackgroundTimerMonitor();
        navigationTracker = new NavigationTracker();
        dataReporter = new ChunkSender();
        pluginLoader = new PluginLoader();
        exceptionLogger = new ExceptionReporter();
        eventManager = new EventManager();
        dataManager = new DataManager();
        chunkManager = new ChunkManager();
        utilityManager = new UtilityManager();
        appStateNotifier = new AppVisibilityTracker();
        firstRunTimeTracker = new FirstRunTimeTracker();
        firstSessionTracker = new FirstSessionTracker();
        sessionTimeoutHandler = new SessionTimeoutHandler();
        customDataReporter = new CustomDataReporter();
    }

    public static SDKController getInstance() {
        return instance;
    }

    /**
     * Returns as soon as the work is posted. The callbacks fire later on the SDK thread: onStart
     * after a full enabled start, and onStop when configuration disables the SDK or any step
     * throws.
     */
    public void initialize(String appId, Context context, Callbacks callbacks) throws Exception {
        handlerThread = new HandlerThread("IxtelinSDKThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        applicationId = appId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                networkUtils.initialize(context, true);
                sharedPreferenceManager.init(context);
                try {
                    configReader.loadConfig(context);
                    // chunkManager is set up first because dataManager is initialized with the
                    // session id that chunkManager provides.
                    chunkManager.initialize(context, configReader.getConfig());
                    dataManager.initialize(context, configReader.getConfig(), chunkManager.getSessionId());
                    firstSessionTracker.register();
                    firstRunTimeTracker.start();
                    appStateNotifier.start(context);
                    // The steps above run whether or not the SDK is enabled. The steps below run
                    // only when configuration enables it, with startServices coming after the task
                    // queue has started.
                    if (configReader.isEnabled()) {
                        navigationTracker.register();
                        exceptionLogger.register();
                        tickManager.setTickInterval(configReader.getTickIntervalMillis());
                        backgroundTimerMonitor.start(configReader.getConfig());
                        pluginLoader.initialize(context, configReader.getConfig());
                        dataReporter.start();
                        sessionTimeoutHandler.configure(configReader.getConfig());
                        taskScheduler.start();
                        startServices(context);
                        sdkInitialized = true;
                        Logger.i(TAG, "IxtelinSDK initialization successful");
                        callbacks.onStart();
                    } else {
                        stopServices(context);
                        callbacks.onStop();
                    }
                } catch (Exception e) {
                    // A failure anywhere in loading or starting leaves services stopped and
                    // reports onStop. The exception is printed, not rethrown.
                    stopServices(context);
                    sdkInitialized = false;
                    callbacks.onStop();
                    e.printStackTrace();
                }
                // Reached after every outcome, including disabled and failed starts.
                configReader.fetchConfig(context);
            }
        });
    }

    /**
     * Starts data handling with the plugin loader, archives the session record and checks
     * first-session state, and only then starts the tick counter.
     */
    private void startServices(Context context) {
        dataManager.start(context, pluginLoader);
        chunkManager.archiveSession();
        firstSessionTracker.checkFirstSession();
        tickManager.start();
    }

    /**
     * Detaches app-visibility tracking and stops ticks; initialize uses it both when the SDK is
     * disabled and when a step fails.
     */
    private void stopServices(Context context) {
        appStateNotifier.detach(context);
        tickManager.stop();
    }


    public void registerToPlugin(String pluginName, IxtelinPluginCallback ixtelinPluginCallback) {
        registerToPlugin(pluginName, null, ixtelinPluginCallback);
    }

    public void registerToPlugin(String pluginName, String moduleName, IxtelinPluginCallback ixtelinPluginCallback) {
        pluginLoader.registerToPlugin(pluginName, moduleName, ixtelinPluginCallback);
    }

    public synchronized void startSession(Context context) {
        startSession(context, false);
    }

    /**
     * The out event is recorded on the caller's thread even when nothing else happens. The guard
     * is whether the tick counter is running: while it runs, the call does nothing more, so
     * repeated calls do not reset the session. Visibility tracking, the task queue and the ticks
     * start on the caller's thread, and the session reset follows on the SDK thread.
     */
    public synchronized void startSession(final Context context, final boolean restartRequired) {
        exceptionLogger.recordInternalEvent("session_start", "out").addInfo("tick", getCurrentTick()).addInfo("session_id", getSessionId());
        if (!tickManager.isRunning()) {
            final Handler handler = new Handler(handlerThread.getLooper());
            acceptingEvents = true;
            Logger.d(TAG, "Starting new session.....");
            appStateNotifier.start(context);
            taskScheduler.resume();
            tickManager.start();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The reset must come first, because the session-info setters and
                        // dataManager.initialize below act on the new session, the latter through
                        // its id. The launch type is restart when restartRequired is true and
                        // normal otherwise.
                        chunkManager.resetSession(context, configReader.getConfig());
                        firstSessionTracker.checkFirstSession();
                        chunkManager.getSessionInfo().setLaunchType(restartRequired ? "restart" : "normal");
                        // The background flag comes from whether the navigation tracker still has
                        // an app open pending. The web launch time is the moment this task runs.
                        chunkManager.getSessionInfo().setBackground(navigationTracker.isAppOpenPending());
                        chunkManager.getSessionInfo().setLaunchTimeWeb(System.currentTimeMillis());
                        dataManager.initialize(context, configReader.getConfig(), getChunkManager().getSessionId());
                        chunkManager.archiveSession();
                        pluginLoader.startAllPlugins(context);
                        exceptionLogger.recordInternalEvent("session_start", "in").addInfo("tick", getCurrentTick()).addInfo("session_id", getSessionId());
                    } catch (Exception e) {
                        logException("s_session", e);
                    }
                }
            });
        }
    }

    /**
     * acceptingEvents drops to false right away, so event calls made after this are discarded
     * rather than queued. The task queue and the tick counter stop at once too, so a startSession
     * that follows starts a new session; the teardown itself runs later on the SDK thread.
     */
    public synchronized void endSession(Context context) {
        exceptionLogger.recordInternalEvent("session_end", "out").addInfo("tick", getCurrentTick()).addInfo("session_id", getSessionId());
        if (tickManager.isRunning()) {
            acceptingEvents = false;
            Logger.d(TAG, "Ending current session.....");
            navigationTracker.reportNavigationEnd();
            appStateNotifier.markAborted();
            taskScheduler.pause();
            tickManager.stop();
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The current chunk is finished before the session databases are closed,
                        // and the session id is read after that. tickManager.reset runs next, so
                        // the final in event and sendReport use whatever tick reset leaves.
                        chunkManager.finishCurrentChunk(false);
                        chunkManager.setTimeOffset(0);
                        String sessionId = SDKController.getInstance().getChunkManager().getSessionId();
                        dataManager.closeSessionDatabases(sessionId);
                        tickManager.reset();
                        pluginLoader.stopAllPlugins();
                        exceptionLogger.recordInternalEvent("session_end", "in").addInfo("tick", getCurrentTick()).addInfo("session_id", getSessionId());
                        exceptionLogger.sendReport(getCurrentTick());
                    } catch (Exception e) {
                        logException("e_session", e);
                    }
                }
            });
        }
    }

    /**
     * Logs the message and hands the exception to the reporter under the given stamp, for example
     * s_session or e_session from the session methods.
     */
    public void logException(String stampAndMethod, Exception e) {
        Logger.e(TAG, e.getMessage());
        exceptionLogger.recordException(stampAndMethod, e);
    }

    public ExceptionReporter getExceptionLogger() {
        return exceptionLogger;
    }

    /**
     * Multiplies the configured millisecond interval by the tick count; an interval of 500 and 4
     * ticks give 2000.
     */
    public long getTickIntervalInMilliseconds(long ticks) {
        return configReader.getTickIntervalMillis() * ticks;
    }

    public void sendExceptions(String path) {
        dataReporter.sendReport(path);
    }

    /**
     * Also passes whether ticks are running, so the queue learns at submission time whether a
     * session is active.
     */
    public void scheduleRecurringTask(Task backgroundTask) {
        taskScheduler.submit(backgroundTask, tickManager.isRunning());
    }

    /**
     * Removes the session from every plugin and from the shared-preference manager, then logs the
     * id.
     */
    @Deprecated
    public void removeSession(String sessionId) {
        pluginLoader.removeSessionFromAllPlugins(sessionId);
        sharedPreferenceManager.removeSessionId(sessionId);
        Logger.d(TAG, "Removed session: " + sessionId);
    }

    public void logAppEvent(String eventName, HashMap<String, String> properties) {
        logAppEvent(null, eventName, properties);
    }

    /**
     * Time and tick are read when the runnable runs on the SDK thread, not when this method is
     * called. The event is stored under plugin_core and its own module, then dispatched to
     * listeners.
     */
    public void logAppEvent(final String groupName, final String eventName, final HashMap<String, String> properties) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppEvent event = new AppEvent(getCurrentTime(), getCurrentTick(), groupName, eventName, properties);
                    dataManager.addEvent("plugin_core", event.getModule(), event);
                    eventManager.dispatchEvent(event);
                }
            });
        }
    }

    /**
     * Runs on the caller's thread and skips the acceptingEvents check, unlike logAppEvent.
     */
    public void logMetaEvent(String eventGroupName, String eventName, HashMap<String, String> properties) {
        dataManager.addMetaEvent(new MetaAppEvent(getCurrentTime(), getCurrentTick(), eventGroupName, eventName, properties));
    }

    /**
     * This method and each setter below work the same way: the call is dropped while
     * acceptingEvents is false; otherwise it is posted to the SDK thread, where posts run in call
     * order.
     */
    public void reportCustomError(final String errorMessage, final HashMap<String, String> attributes, final Exception e) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customDataReporter.reportCustomError(errorMessage, attributes, e);
                }
            });
        }
    }

    public void setUserIdentifier(final String identifier) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customDataReporter.setCustomUserId(identifier);
                }
            });
        }
    }

    public void setUserAttributes(final HashMap<String, String> attributes) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customDataReporter.setCustomInfo(attributes);
                }
            });
        }
    }

    public void setSessionAttributes(final String key, final String value, final HashMap<String, String> attributes) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customDataReporter.setCustomData(key, value, attributes);
                }
            });
        }
    }

    public void setCustomPushRegistrationToken(final String registrationToken) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customDataReporter.setDeviceRegistrationToken(registrationToken);
                }
            });
        }
    }

    public void setAcquisitionSource(final String acquisitionSource) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customDataReporter.setAcquisitionSource(acquisitionSource);
                }
            });
        }
    }

    public void setCurrentViewName(final String viewName) {
        if (acceptingEvents) {
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigationTracker.setTitle(viewName);
                }
            });
        }
    }

    public NetworkUtils getNetworkUtils() {
        return this.networkUtils;
    }

    /**
     * Builds a new main-looper Handler on each call.
     */
    public Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * A new Handler on the SDK thread is created on each call.
     */
    public Handler getSdkHandler() {
        return new Handler(handlerThread.getLooper());
    }

    public double getTickInterval() {
        return configReader.getTickInterval();
    }

    /**
     * The counter is kept and incremented by the shared-preference manager under the given key.
     */
    public long getIncrementalNumberFor(String key) {
        return sharedPreferenceManager.incrementLong(key);
    }

    public String getApplicationID() {
        return applicationId;
    }

    public long getCurrentTick() {
        return tickManager.getTick();
    }

    /**
     * Tick count scaled by the configured interval; tick 40 at an interval of 0.5 gives 20.0.
     */
    public double getCurrentTime() {
        return getCurrentTick() * getTickInterval();
    }

    public String getServicePathFor(String eventName) {
        return configReader.getServicePath(eventName);
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public UtilityManager getUtilityManager() {
        return utilityManager;
    }

    public ChunkManager getChunkManager() {
        return chunkManager;
    }

    public ChunkSender getDataReporter() {
        return dataReporter;
    }

    /**
     * Advances the tick counter by exactly one.
     */
    public void onThreadPoolPause() {
        tickManager.incrementTick();
    }

    public SharedPreferenceManager getSharedPreferenceManager() {
        return sharedPreferenceManager;
    }

    public ConfigManager getConfigReader() {
        return configReader;
    }


    /**
     * Converts elapsed background time to whole ticks by truncation. For example, 2500 with an
     * interval of 1000 gives 2 ticks, and the remaining 500 is dropped. The same count advances
     * both the tick counter and the navigation tracker.
     */
    public void addBackgroundTime(double millis) {
        long tickIncrement = (long) (millis / getTickInterval());
        tickManager.addTicks(tickIncrement);
        navigationTracker.addElapsedTime(tickIncrement);
    }

    public void setIsFatalSession(boolean isFatalSession) {
        chunkManager.setSessionFatal(isFatalSession);
    }

    public long getRetryWindowTime() {
        return configReader.getChunkRetryWindow();
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public void registerForTimerTick(TimerTickListener timerTickListener) {
        tickManager.addTickListener(timerTickListener);
    }

    /**
     * Pauses only the task queue; the tick counter and acceptingEvents are left as they are.
     */
    public void triggerBackgroundRunningState() {
        taskScheduler.pause();
    }

    public void unregisterFromTimerTick(TimerTickListener timerTickListener) {
        tickManager.removeTickListener(timerTickListener);
    }

    public AppVisibilityTracker getAppStateNotifier() {
        return appStateNotifier;
    }

    /**
     * Runs on the caller's thread without the acceptingEvents gate; the event is stored first and
     * then dispatched.
     */
    public void saveEvent(String pluginName, String module, IxtelinEvent event) {
        dataManager.addEvent(pluginName, module, event);
        eventManager.dispatchEvent(event);
    }

    public JSONObject getSessionAttributes() {
        return chunkManager.getSessionJson();
    }

    public JSONObject getUserAttributes() {
        return chunkManager.getUserAttributesJson();
    }

    public void saveDeviceRegistrationToken(String registrationToken) {
        dataManager.updateDeviceInfo(registrationToken);
    }

    public void registerCoreDatabase(String pluginName, String dbName, IApxDatabase apxDatabase) {
        dataManager.registerSessionDatabase(pluginName, dbName, apxDatabase);
    }

    public void registerChunkDatabase(String pluginName, String dbName, IApxDatabase apxDatabase) {
        dataManager.registerChunkDatabase(pluginName, dbName, apxDatabase);
    }

    public JSONArray getEventData(String pluginName, String module, long start, long end) {
        return dataManager.getDataInTickRange(pluginName, module, start, end);
    }

    public void registerToEvent(String eventName, EventListener eventListener) {
        eventManager.registerToEvent(eventName, eventListener);
    }

    public void deregisterFromEvent(String eventName, EventListener eventListener) {
        eventManager.deregisterFromEvent(eventName, eventListener);
    }

    public void dispatchEvent(IxtelinEvent event) {
        eventManager.dispatchEvent(event);
    }

    public String getDataDirectory() {
        return dataManager.getDataDir();
    }

    /**
     * Forwards to chunkManager, so the id changes once startSession's posted task resets the
     * session.
     */
    public String getSessionId() {
        return chunkManager.getSessionId();
    }

    public String getDeviceID() {
        return chunkManager.getDeviceInfo().getDeviceId();
    }

    public String getProcessName() {
        return chunkManager.getProcessName();
    }

    /**
     * Deserializers are registered per plugin name; SystemEventsDeserializer registers itself
     * under plugin_core.
     */
    public void registerDeserializer(String pluginName, IDataDeserializer deserializer) {
        chunkManager.registerDeserializer(pluginName, deserializer);
    }

    /**
     * Stores the event, finishes the current chunk with the flag set to true, and passes that
     * chunk and the event to the sender, all on the caller's thread and without the
     * acceptingEvents gate.
     */
    public void sendEventImmediately(String pluginName, String module, IxtelinEvent event) {
        dataManager.addEvent(pluginName, module, event);
        Chunk chunk = chunkManager.finishCurrentChunk(true);
        dataReporter.addEventToChunk(chunk, event);
    }
}
