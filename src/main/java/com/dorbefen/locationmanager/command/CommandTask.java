/*
 * Runs geolocation commands, delivered as JSON arrays, one at a time in the order they were
 * submitted. submit parses each array into a CommandTask and appends it to a shared static queue
 * under the queue's lock; the first submit that finds the queue idle starts processNext.
 * processNext removes the head task and hands it to the BackgroundGeolocation thread pool, where
 * run picks the handler whose action matches. Every handler ends by calling the task's Callback
 * once, with success or error, and that callback calls processNext for the next task until the
 * queue is empty and the running flag is cleared.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String LOG_TAG = Application.eadG("");
    private static final String PREFS_KEY = Application.eadG("");
    /**
     * pending scheduled tasks
     */
    private static final List<CommandTask> pending = new ArrayList<>();
    /**
     * True from the submit that starts processing until processNext finds the queue empty; the
     * compareAndSet in submit lets only one processing chain run at a time.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private String action;
    private Object argument = null;
    private Callback callback;
    private WeakReference<Context> contextRef;

    /**
     * The queue passes one of these to each task, and both methods move on to the next task, so
     * each handler must call exactly one of them, or the tasks behind it never run.
     */
    interface Callback {
        void onError(CommandException commandException);

        void onSuccess();
    }

    /**
     * The text is kept in its own field rather than passed to Exception, so it shows up through
     * toString, which is what the queue logs.
     */
    class CommandException extends Exception {
        private String message;

        @Override
        @NonNull
        public String toString() {
            return Application.eadG("") + this.message;
        }

        CommandException(String message) {
            this.message = message;
        }
    }

    /**
     * Element 0 is the action and the optional element 1 is its argument; any further elements are
     * ignored. For example ["x", {"a":1}] gives action "x" and a JSONObject argument, while ["x"]
     * leaves the argument null.
     */
    private CommandTask(JSONArray commandAndArgs) throws CommandException {
        try {
            this.action = commandAndArgs.getString(0);
            if (commandAndArgs.length() > 1) {
                this.argument = commandAndArgs.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.eadG(""));
        }
    }

    /**
     * Compares exact runtime classes, so the JSON value must already have the expected type: a
     * JSONObject where a JSONArray is wanted, or an Integer where a Boolean is wanted, fails here
     * before any work is done.
     */
    private void checkArgumentType(Class<?> cls) throws CommandException {
        if (this.argument == null) {
            throw new CommandException(this.action + Application.eadG("") + cls + Application.eadG(""));
        } else if (this.argument.getClass() != cls) {
            throw new CommandException(this.action + Application.eadG("") + cls + Application.eadG("") + this.argument.getClass().toString());
        }
    }

    /**
     * The queue holds the context only weakly, so if it has been collected by the time the task
     * runs, the command fails here instead of reaching the engine.
     */
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context != null) {
            return context;
        }
        throw new CommandException(Application.eadG(""));
    }

    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) this.argument));
            this.callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            this.callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Builds every geofence before adding any, so one bad entry fails the whole batch and nothing
     * from it is added.
     */
    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);
        JSONArray json = (JSONArray) this.argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                geofences.add(buildGeofence(json.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                this.callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onFailure(String str) {
                CommandTask.this.callback.onError(new CommandException(str));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);
        // Success and failure both report success, so a failed removal never reaches the queue's
        // error log.
        BackgroundGeolocation.getInstance(getContext()).removeGeofence(String.valueOf(this.argument), new TSCallback() {
            private void handleCallback() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onSuccess() {
                handleCallback();
            }

            @Override
            public void onFailure(String str) {
                handleCallback();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument becomes an empty array, so the engine is called with an empty
        // identifier list instead of the type check failing.
        if (this.argument == null) {
            this.argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray arg = (JSONArray) this.argument;
            for (int i = 0; i < arg.length(); i++) {
                // Each element is turned into text with toString, so a numeric identifier such as
                // 7 is passed as "7".
                identifiers.add(arg.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            private void handleCallback() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onSuccess() {
                handleCallback();
            }

            @Override
            public void onFailure(String str) {
                handleCallback();
            }
        });
    }

    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) this.argument;
        // If the stored moving state already matches the request, success is reported without
        // calling the engine; otherwise the engine's outcome, even a failure, is reported as
        // success.
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    CommandTask.this.callback.onSuccess();
                }

                @Override
                public void onFailure(String str) {
                    CommandTask.this.callback.onSuccess();
                }
            });
            return;
        }
        this.callback.onSuccess();
    }

    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject) this.argument);
        this.callback.onSuccess();
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onFailure(String str) {
                CommandTask.this.callback.onError(new CommandException(str));
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), String.valueOf(this.argument), query, new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onFailure(String str) {
                CommandTask.this.callback.onError(new CommandException(str));
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onFailure(String str) {
                CommandTask.this.callback.onError(new CommandException(str));
            }
        });
    }

    /**
     * The new mode is written to the config before the service is called. Only when tracking is
     * enabled and the mode really differs, for example stored 1, requested 0 and enabled, is the
     * mode switched in place; in every other case, including a repeated request for the same mode,
     * the service is started.
     */
    private void setTrackingMode(int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean trackingModeChanged = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);
        // The first location delivered counts as success, and an error code becomes the message of
        // the failure.
        TSLocationCallback cb = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                CommandTask.this.callback.onError(new CommandException(error.toString()));
            }
        };
        if (trackingModeChanged && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, cb);
        } else {
            TrackingService.start(context, cb);
        }
    }

    /**
     * A malformed command is logged and dropped, so it never takes a place in the queue.
     */
    private static void enqueue(JSONArray commandArgs) {
        try {
            pending.add(new CommandTask(commandArgs));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Runs under the same lock as submit, so a submit either adds its task before the emptiness
     * check or finds running already cleared and starts a new chain itself.
     */
    private static void processNext(final Context context) {
        synchronized (pending) {
            if (pending.isEmpty()) {
                running.set(false);
                return;
            }
            // The task runs on the pool thread, and its callback calls back here, so the chain
            // keeps going after both successes and errors.
            pending.remove(0).start(context, new Callback() {
                @Override
                public void onSuccess() {
                    CommandTask.processNext(context);
                }

                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.eadG("")), error);
                    CommandTask.processNext(context);
                }
            });
        }
    }

    /**
     * Stores the context and callback on the task before it is scheduled, because run and the
     * handlers read both fields.
     */
    private void start(Context context, Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.eadG("") + this.action + Application.eadG("") + this.argument + Application.eadG(""));
        // CommandException and any RuntimeException, such as a failed cast in buildGeofence, are
        // turned into an error callback, so the queue keeps going after a failing command.
        try {
            if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                stop();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                setTrackingMode(1);
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                setTrackingMode(0);
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                changePace();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                updateConfig();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                addGeofence();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                addGeofences();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                removeGeofence();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                removeGeofences();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                uploadLog();
            } else if (this.action.equalsIgnoreCase(Application.eadG(""))) {
                destroyLog();
            } else {
                this.callback.onError(new CommandException(Application.eadG("") + this.action));
            }
        } catch (CommandException e) {
            this.callback.onError(e);
        } catch (RuntimeException e) {
            this.callback.onError(new CommandException(e.toString()));
        }
    }

    /**
     * Only the keys that are present are copied into the builder; missing ones keep the builder's
     * defaults, and build may still reject the result with TSGeofence.Exception. The flag values
     * must be JSON booleans and the delay a JSON integer, or the casts throw ClassCastException.
     */
    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (params.has(Application.eadG(""))) {
            builder.setIdentifier(params.getString(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setLatitude(params.getDouble(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setLongitude(params.getDouble(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setRadius((float) params.getDouble(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setNotifyOnEntry((Boolean) params.get(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setNotifyOnExit((Boolean) params.get(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setNotifyOnDwell((Boolean) params.get(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setLoiteringDelay((Integer) params.get(Application.eadG("")));
        }
        if (params.has(Application.eadG(""))) {
            builder.setExtras(params.getJSONObject(Application.eadG("")));
        }
        return builder.build();
    }

    /**
     * Queues a single command or an array of commands and starts processing if idle.
     */
    public static void submit(Context context, JSONArray commandAndArgs) {
        // If the first element is itself an array, the input is taken as a batch, such as
        // [["a"],["b",true]]; otherwise it is one command, such as ["b",true]. Both are checked
        // and enqueued under the queue lock.
        synchronized (pending) {
            try {
                if (commandAndArgs.get(0).getClass() == JSONArray.class) {
                    for (int i = 0; i < commandAndArgs.length(); i++) {
                        enqueue(commandAndArgs.getJSONArray(i));
                    }
                } else {
                    enqueue(commandAndArgs);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.eadG("") + e.getMessage()));
            }
        }
        // Runs even when nothing was enqueued; processNext then finds the queue empty and clears
        // the running flag again.
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }
}
