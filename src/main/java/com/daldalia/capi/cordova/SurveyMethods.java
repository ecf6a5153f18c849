/*
 * Static handlers for bridge calls about surveys, each reading its arguments from a JSONArray and
 * answering through the CallbackContext. Survey info and survey launch read a Study by the id in
 * args[0]. The survey list and sync calls instead schedule tasks on the CapiBridge, first asking
 * hasTask with a predicate. While a matching task is reported, a repeated request returns true
 * without scheduling again or answering that second callback. Each handler returns true when the
 * call was accepted and false after it has sent an error response.
 */
package com.daldalia.capi.cordova;

import com.daldalia.capi.MainActivity;
import com.daldalia.capi.Models.SurveyInfo;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.interfaces.Predicate;
import com.daldalia.capi.perl.PerlConfig;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.tasks.SurveyListTask;
import com.daldalia.capi.tasks.SyncStudyTask;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.InvalidOperationException;
import com.daldalia.capi.utils.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyMethods {
    /**
     * Copies the stored counts and project link of the study named by args[0] into a SurveyInfo
     * and sends it as an object response. Any Exception, including a missing argument or a study
     * that cannot be read, is logged and answered with one fixed error message.
     */
    public static boolean getSurveyInfo(final CapiBridge capi, final JSONArray args, final CallbackContext callbackContext) {
        try {
            String studyId = args.getString(0);
            Study study = CapiDal.GetStudy(studyId, capi.cordova.getActivity());

            SurveyInfo surveyInfo = new SurveyInfo();
            surveyInfo.Id = studyId;
            surveyInfo.Name = study.StudyName;
            surveyInfo.Completes = study.Completes;
            surveyInfo.Disqualifieds = study.Disqualifieds;
            surveyInfo.Incompletes = study.Incompletes;
            surveyInfo.RecordsPendingUpload = study.RecordsPendingUpload;
            surveyInfo.ProjectLink = study.ProjectLink;
            capi.objectResponse(callbackContext, surveyInfo);
            return true;
        } catch (Exception ex) {
            CapiTrace.WriteError(ex, "Unable to get survey info.");
            capi.errorResponse(callbackContext, "Unable to get survey info.");
            return false;
        }
    }

    /**
     * Starts a survey only when no study is already marked running; otherwise it returns true and
     * sends no response. Before that it checks that the extracted Perl library directory exists,
     * which needs PerlConfig.Init to have set that field.
     */
    public static boolean runSurvey(final CapiBridge capi, final JSONArray args, final CallbackContext callbackContext) {
        final MainActivity activity = (MainActivity) capi.cordova.getActivity();
        Study runningStudy = activity.getRunningStudy();
        if (runningStudy != null) {
            return true;
        }
        try {
            new SettingsFile(capi.cordova.getActivity());
            if (!PerlConfig.PerlLibDirectory.exists()) {
                throw new InvalidOperationException("The app may not have initialized correctly. Try restarting the app.");
            }
            capi.objectResponseAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Setting the running study here makes later runSurvey calls return early
                        // at the null check above.
                        Study study = CapiDal.GetStudy(args.getString(0), activity);
                        activity.setRunningStudy(study);
                        int screenWidth = Utils.GetScreenWidth(capi.cordova.getActivity());
                        // The width is appended with '&', so the local link is expected to carry a
                        // query already. Example: "...?a=1" and a width of 1080 give
                        // "...?a=1&hid_screenwidth=1080".
                        String launchLink = String.format("%s&hid_screenwidth=%d", study.LocalLaunchSurveyLink, screenWidth);
                        JSONObject json = new JSONObject();
                        json.put("url", launchLink);
                        callbackContext.success(json);
                    } catch (Exception ex) {
                        CapiTrace.WriteError(ex, "Unable to run survey.");
                        capi.errorResponse(callbackContext, "Unable to run survey.");
                    }
                }
            });
            return true;
        } catch (InvalidOperationException ex) {
            CapiTrace.WriteError(ex, "No Perl??!");
            capi.errorResponse(callbackContext, ex.getMessage());
        } catch (Exception ex) {
            CapiTrace.WriteError(ex, "Unable to run survey.");
            capi.errorResponse(callbackContext, "Unable to run survey.");
        }
        return false;
    }

    /**
     * args[0] is the refresh flag handed to SurveyListTask, which also receives callbackContext
     * and reports its failures through ITask.
     */
    public static boolean getSurveyList(CapiBridge capi, JSONArray args, CallbackContext callbackContext) {
        try {
            if (capi.hasTask(GetSurveyListPredicate.getSingleton())) {
                //The survey list is already downloading, let it finish.
                return true;
            }
            boolean refresh = args.getBoolean(0);
            capi.scheduleTask(new SurveyListTask(capi, callbackContext, refresh));
            return true;
        } catch (Exception ex) {
            CapiTrace.WriteError(ex, "Unable to get survey list.");
            capi.errorResponse(callbackContext, "Unable to get survey list.");
            return false;
        }
    }

    /**
     * A sync is skipped only when a SyncStudyTask for this same study id is found, so syncs of
     * different studies can be scheduled side by side.
     */
    public static boolean syncSurvey(CapiBridge capi, JSONArray args, CallbackContext callbackContext) {
        try {
            String studyId = args.getString(0);
            if (capi.hasTask(SyncStudyPredicate.getSingleton(studyId))) {
                //Study is already syncing. Let's not do this again.
                return true;
            }
            capi.scheduleTask(new SyncStudyTask(capi, callbackContext, studyId));
            return true;
        } catch (Exception ex) {
            CapiTrace.WriteError(ex, "Unable to sync survey.");
            capi.errorResponse(callbackContext, "Unable to sync survey.");
            return false;
        }
    }
    /**
     * Matches any SurveyListTask whatever its refresh flag, so a pending list load with refresh
     * false also blocks a request with refresh true.
     */
    private static class GetSurveyListPredicate implements Predicate<ITask> {
        private static GetSurveyListPredicate mSingleton;

        private GetSurveyListPredicate() {

        }

        /**
         * Lazily created on first use; it holds no state, so one instance serves every lookup.
         */
        public static GetSurveyListPredicate getSingleton() {
            if (mSingleton == null) {
                mSingleton = new GetSurveyListPredicate();
            }
            return mSingleton;
        }

        @Override
        public boolean match(ITask item) {
            return SurveyListTask.class.isInstance(item);
        }
    }

    private static class SyncStudyPredicate implements Predicate<ITask> {
        private static SyncStudyPredicate mSingleton;
        public String StudyId;

        private SyncStudyPredicate() {
            // Never instantiate directly
        }

        /**
         * Returns the one shared instance with StudyId overwritten on each call, so the result
         * must be used before the next call. A kept reference would match whatever study was
         * requested last.
         */
        static public SyncStudyPredicate getSingleton(String studyId) {
            if (mSingleton == null) {
                mSingleton = new SyncStudyPredicate();
            }
            mSingleton.StudyId = studyId;
            return mSingleton;
        }

        @Override
        public boolean match(ITask item) {
            // The isInstance check runs first, so the cast is reached only for SyncStudyTask
            // items.
            return SyncStudyTask.class.isInstance(item) && ((SyncStudyTask) item).getStudyId().equals(this.StudyId);
        }
    }
}
