/*
 * Static handlers for the project actions routed by CapiBridge.execute. Each handler reads its
 * arguments from the JSON array and hands the work to a task or to a thread-pool job, returning
 * true once that hand-off succeeds. A bad argument is logged, answered with an error on the
 * callback, and returns false. Removal and the up-check go through CapiBridge's task queue so they
 * run one at a time, while loading and password checks start their task directly, outside the
 * queue.
 */
package com.daldalia.capi.cordova;

import com.daldalia.capi.Models.ProjectInfo;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.tasks.ForceRemoveProjectTask;
import com.daldalia.capi.tasks.LoadProjectTask;
import com.daldalia.capi.tasks.ProjectPasswordTask;
import com.daldalia.capi.tasks.ProjectUpCheckTask;
import com.daldalia.capi.tasks.RemoveProjectTask;
import com.daldalia.capi.utils.CapiTrace;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ProjectMethods {
    /**
     * args[0] is the project link. The task executes immediately rather than being queued, so it
     * can run alongside a queued task.
     */
    public static boolean loadProject(CapiBridge capi, JSONArray args, CallbackContext callbackContext){
        boolean success;
        try{
            String projectLink = args.getString(0);
            new LoadProjectTask(capi, callbackContext, projectLink).execute();
            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to read project link.");
            capi.errorResponse(callbackContext, "Unable to read project link");
            success = false;
        }

        return success;
    }

    /**
     * Queued: the task starts now only if no other queued task is running, and otherwise waits its
     * turn.
     */
    public static boolean removeProject(CapiBridge capi, JSONArray args, CallbackContext callbackContext){
        boolean success;
        try{
            String projectLink = args.getString(0);
            capi.scheduleTask(new RemoveProjectTask(capi, callbackContext, projectLink));
            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to remove project.");
            capi.errorResponse(callbackContext, "Unable to remove project.");
            success = false;
        }

        return success;
    }

    public static boolean forceRemoveProject(CapiBridge capi, JSONArray args, CallbackContext callbackContext){
        boolean success;
        try{
            String projectLink = args.getString(0);
            capi.scheduleTask(new ForceRemoveProjectTask(capi, callbackContext, projectLink));
            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to remove project.");
            capi.errorResponse(callbackContext, "Unable to remove project.");
            success = false;
        }

        return success;
    }

    /**
     * args are [link, password, fromCookie], for example ["abc", "pw", true]. A third element that
     * cannot be read as a boolean raises JSONException and produces an error response.
     */
    public static boolean projectPassword(CapiBridge capi, JSONArray args, CallbackContext callbackContext){
        boolean success;
        try{
            String projectLink = args.getString(0);
            String enteredPass = args.getString(1);
            boolean fromCookie = args.getBoolean(2);
            new ProjectPasswordTask(capi, callbackContext, projectLink, enteredPass, fromCookie).execute();
            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to check project password.");
            capi.errorResponse(callbackContext, "Unable to check project password.");
            success = false;
        }

        return success;
    }

    public static boolean projectUpCheck(CapiBridge capi, JSONArray args, CallbackContext callbackContext) {
        boolean success;
        try{
            String projectLink = args.getString(0);
            capi.scheduleTask(new ProjectUpCheckTask(capi, callbackContext, projectLink));
            success = true;
        }
        catch (Exception e){
            CapiTrace.WriteError(e, "Unable to check if project still exists.");
            capi.errorResponse(callbackContext, "Unable to check if project still exists.");
            success = false;
        }

        return success;
    }

    /**
     * The list is built off the UI thread. Returning true only means the job was submitted, not
     * that the list was produced.
     */
    public static boolean getProjectLinks(final CapiBridge capi, final CallbackContext callbackContext) {
        boolean success;
        try {
            capi.objectResponseAsync(new Runnable() {
                @Override
                public void run() {
                    List<ProjectInfo> projs = new ArrayList<>();
                    try {
                        List<Project> localProjs = CapiDal.GetProjects(capi.cordova.getActivity());

                        for (Project proj : localProjs) {
                            // The pending count for a project is summed over its studies. For
                            // example, studies with 3 and 2 pending records give 5, and a project
                            // with no studies gives 0.
                            int recordsPendingUpload = 0;
                            List<Study> studies = CapiDal.GetStudiesFromProject(proj.Link, capi.cordova.getActivity());
                            for (Study study : studies) {
                                recordsPendingUpload += study.RecordsPendingUpload;
                            }
                            ProjectInfo projectInfo = new ProjectInfo();
                            projectInfo.ProjectLink = proj.Link;
                            projectInfo.RecordsPendingUpload = recordsPendingUpload;
                            projs.add(projectInfo);
                        }

                        // The List goes through the generic overload, so Gson serializes it into a
                        // JSON array of ProjectInfo objects.
                        capi.objectResponse(callbackContext, projs);
                    } catch (Exception e) {
                        CapiTrace.WriteError(e, "Unable to get project links.");
                        capi.errorResponse(callbackContext, "Unable to get project links.");
                    }
                }
            });

            success = true;
        } catch (Exception e) {
            CapiTrace.WriteError(e, "Unable to get project links.");
            capi.errorResponse(callbackContext, "Unable to get project links.");
            success = false;
        }

        return success;
    }
}
