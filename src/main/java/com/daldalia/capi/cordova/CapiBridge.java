/*
 * Receives Cordova plugin calls from JavaScript, routes each named action to a static handler in
 * ProjectMethods, SurveyMethods or SettingsMethods, and gives those handlers helpers to answer
 * back. Each response helper posts its callback onto the activity's UI thread, while the async
 * helpers only hand work to Cordova's thread pool. Some handlers queue ITask objects here so they
 * run one at a time: the head of the queue is the running task, and it stays there until
 * finishTask removes it and startNextTask launches the next one. The callback given to initialize
 * is kept so executeJavascript can later push code to the page through it.
 */
package com.daldalia.capi.cordova;

import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.interfaces.Predicate;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.Utils;

import java.util.LinkedList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapiBridge extends CordovaPlugin {
    /**
     * FIFO queue of tasks whose head is the task currently running, so a non-empty queue means
     * something is in progress. Every access locks on the list itself.
     */
    private final LinkedList<ITask> mPendingTasks = new LinkedList<>();

    /**
     * Static, so it is reachable without an instance. It is null until the first initialize, and
     * only initialize sets it, not retryinitialize.
     */
    public static CapiBridge CapiBridgeJavascript;
    /**
     * Callback from the latest initialize or retryinitialize. executeJavascript sends through it,
     * so one of those actions must have run before that is called.
     */
    private CallbackContext mJavascriptContext;

    /**
     * Action names accepted by execute. The incoming action is lowercased before lookup, so
     * "LoadProject" and "loadproject" both match loadproject.
     */
    private enum ACTIONS {
        initialize,
        retryinitialize,

        loadproject,
        projectupcheck,
        projectpassword,

        getsettings,
        savesettings,
        getabout,

        getsurveylist,
        getprojectlinks,

        syncsurvey,

        getsurveyinfo,
        removeproject,
        forceremoveproject,
        runsurvey,

        hasnetwork,

        sendlogs,
        logmessage,

        systemsettings
    }

    /**
     * Appends the task and starts it at once only if it is now the only entry, meaning the queue
     * was idle. Otherwise it waits behind the running head. The task's execute runs on the
     * caller's thread while both locks are held.
     */
    public synchronized void scheduleTask(ITask task){
        synchronized (mPendingTasks){
            mPendingTasks.addLast(task);
            if(mPendingTasks.size() == 1){
                ITask firstTask = mPendingTasks.getFirst();
                firstTask.execute();
            }
        }
    }

    /**
     * Runs the head without removing it and returns that head. With an empty queue it starts
     * nothing and returns null. Call it only after finishTask has removed the finished head;
     * otherwise the same head runs again.
     */
    public synchronized ITask startNextTask(){
        synchronized (mPendingTasks){
            if(mPendingTasks.size() > 0) {
                ITask firstTask = mPendingTasks.getFirst();
                firstTask.execute();
                return mPendingTasks.peekFirst();
            }
            return null;
        }
    }

    /**
     * Removes and returns the head, which is the task that just completed, or returns null if the
     * queue is empty. It does not start the next task.
     */
    public synchronized ITask finishTask(){
        synchronized (mPendingTasks){
            if(mPendingTasks.size() == 0){
                return null;
            }

            return mPendingTasks.removeFirst();
        }
    }

    /**
     * Scans the whole queue under its lock, including the running head. It returns true on the
     * first task the predicate accepts and false for an empty queue.
     */
    public boolean hasTask(Predicate<ITask> predicate){
        synchronized (mPendingTasks){
            for(ITask task : mPendingTasks){
                if(predicate.match(task)){
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was handled successfully, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // A null action gets an error on the callback and is reported to Cordova as unhandled.
        if (action == null) {
            errorResponse(callbackContext, "No action was specified");
            return false;
        }

        CapiTrace.WriteInfo(String.format("Action: %s, parameters: %s", action, args.toString()));
        // Reads the size without taking the queue lock; the value is used only for logging.
        CapiTrace.WriteInfo(String.format("Number of tasks queued: %d", mPendingTasks.size()));

        // True here means the handler accepted the request. The actual result or failure reaches
        // JavaScript through callbackContext, often later.
        boolean success = false;
        switch (ACTIONS.valueOf(action.toLowerCase())) {
            case initialize:
                success = SettingsMethods.initialize(this, callbackContext);
                CapiBridgeJavascript = this;
                mJavascriptContext = callbackContext;
                break;
            case retryinitialize:
                success = SettingsMethods.initialize(this, callbackContext);
                // A retry replaces the JavaScript channel but leaves the static reference set by
                // the first initialize.
                mJavascriptContext = callbackContext;
                break;

            case loadproject:
                success = ProjectMethods.loadProject(this, args, callbackContext);
                break;
            case projectupcheck:
                success = ProjectMethods.projectUpCheck(this, args, callbackContext);
                break;
            case projectpassword:
                success = ProjectMethods.projectPassword(this, args, callbackContext);
                break;

            case getprojectlinks:
                success = ProjectMethods.getProjectLinks(this, callbackContext);
                break;
            case removeproject:
                success = ProjectMethods.removeProject(this, args, callbackContext);
                break;
            case forceremoveproject:
                success = ProjectMethods.forceRemoveProject(this, args, callbackContext);
                break;

            case getsurveyinfo:
                success = SurveyMethods.getSurveyInfo(this, args, callbackContext);
                break;
            case getsurveylist:
                success = SurveyMethods.getSurveyList(this, args, callbackContext);
                break;
            case syncsurvey:
                success = SurveyMethods.syncSurvey(this, args, callbackContext);
                break;
            case runsurvey:
                success = SurveyMethods.runSurvey(this, args, callbackContext);
                break;

            case getabout:
                success = SettingsMethods.getAbout(this, callbackContext);
                break;
            case getsettings:
                success = SettingsMethods.getSettings(this, callbackContext);
                break;
            case savesettings:
                success = SettingsMethods.saveSettings(this, callbackContext, args);
                break;
            case hasnetwork:
                success = SettingsMethods.hasNetwork(this, callbackContext);
                break;
            case sendlogs:
                success = SettingsMethods.sendLogs(this, callbackContext, args);
                break;
            case logmessage:
                success = SettingsMethods.logJavaScriptMessage(this, callbackContext, args);
                break;
            case systemsettings:
                success = SettingsMethods.systemSettings(this);
                break;

            default:
                errorResponse(callbackContext, String.format("Unknown action  '%s'.", action));
        }
        return success;
    }

    public void recurrentObjectResponse(final CallbackContext callbackContext, final JSONObject response){
        // keepCallback leaves the JavaScript callback registered so the same context can receive
        // further results.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    public <T> void recurrentObjectResponse(final CallbackContext callbackContext, final T model){
        // Serializes with Gson on the caller's thread, so the model's state is captured when this
        // is called, not when the UI thread runs. JsonStringPluginResult then sends the string as
        // JSON.
        final String modelAsString = Utils.gson.toJson(model);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final JsonStringPluginResult pluginResult = new JsonStringPluginResult(PluginResult.Status.OK, modelAsString);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    public void successResponse(final CallbackContext callbackContext, final String message){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(message);
            }
        });
    }

    public void errorResponse(final CallbackContext callbackContext, final String message){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.error(message);
            }
        });

    }

    /**
     * Java picks this overload over the generic one whenever the argument's static type is
     * JSONObject, so such objects are not passed through Gson.
     */
    public void objectResponse(final CallbackContext callbackContext, final JSONObject response){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(response);
            }
        });
    }

    public <T> void objectResponse(final CallbackContext callbackContext, final T model){
        final String modelAsString = Utils.gson.toJson(model);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PluginResult pluginResult = new JsonStringPluginResult(PluginResult.Status.OK, modelAsString);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /**
     * Only submits the runnable to the thread pool. The runnable must send its own response, for
     * example through objectResponse.
     */
    public void objectResponseAsync(Runnable runnable){
        cordova.getThreadPool().execute(runnable);
    }

    public void arrayResponse(final CallbackContext callbackContext, final JSONArray response){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(response);
            }
        });
    }

    public void arrayResponseAsync(Runnable runnable){
        cordova.getThreadPool().execute(runnable);
    }

    /**
     * Sends {"code": javascript} on the callback saved by initialize or retryinitialize, keeping
     * that callback open for later pushes. If building the payload throws a JSONException, the
     * message is dropped without any response.
     */
    public void executeJavascript(final String javascript) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CapiTrace.WriteInfo("EXECUTE_JAVASCRIPT " + javascript);

                try {
                    JSONObject payload = new JSONObject();
                    payload.put("code", javascript);

                    final PluginResult result = new PluginResult(PluginResult.Status.OK, payload);
                    result.setKeepCallback(true);
                    mJavascriptContext.sendPluginResult(result);
                } catch (JSONException e) {

                }
            }
        });
    }
}
