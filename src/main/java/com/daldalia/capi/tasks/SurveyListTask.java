/*
 * Builds the survey list shown to the user from the local study records, and can sync with the
 * server first. run groups local studies by project name and study name. When syncing is asked for
 * and the network is usable, it lists studies for every saved project, matches them by name
 * against the local records and saves any study not yet known. Each of these is reported as
 * "updating", as are local studies that no server reply matched. Without syncing, each local study
 * is reported as pending_delete, ready or error from local state alone. Both paths sort the list
 * before returning it.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.Models.ListStudiesApiRequest;
import com.daldalia.capi.Models.ListStudiesApiResponse;
import com.daldalia.capi.Models.ListStudyApiResponse;
import com.daldalia.capi.Models.StatusResult;
import com.daldalia.capi.Models.SurveyInfo;
import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.storage.StudyDal;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.HttpNotFoundException;
import com.daldalia.capi.utils.InvalidOperationException;
import com.daldalia.capi.utils.RestHandler;
import com.daldalia.capi.utils.RestHandlerException;
import com.daldalia.capi.utils.Utils;
import com.daldalia.capi.utils.VerifyPasswordException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;

public class SurveyListTask extends ITask
{
    /**
     * When false, a missing connection is not an error and only local records are listed.
     */
    private final boolean shouldSync;

    public SurveyListTask(CapiBridge capi, CallbackContext callbackContext, boolean shouldSync) {
        super(capi, callbackContext);
        this.shouldSync = shouldSync;
    }

    @Override
    protected void run() throws HttpNotFoundException, RestHandlerException, VerifyPasswordException, InvalidOperationException, Exception
    {
        // The check always runs but only causes an error when syncing. For example, shouldSync
        // false with canConnect null falls through to the local listing.
        Boolean canConnect = Utils.canConnectNetwork(mCapi.cordova.getActivity());
        if (shouldSync)
        {
            if (canConnect == null)
            {
                mCapi.errorResponse(mCallbackContext,"No internet connection is available based on your settings. Please modify your settings and try again.");
                return;
            }
            else if (!canConnect)
            {
                mCapi.errorResponse(mCallbackContext,"No internet connection is available. Please connect to the internet and try again.");
                return;
            }
        }

        SettingsFile settingsFile = new SettingsFile(mCapi.cordova.getActivity());
        String deviceId = settingsFile.getDeviceId();

        List<Study> localStudies = CapiDal.GetStudies(mCapi.cordova.getActivity());
        // Keys are project name, then study name. The matching below removes handled studies from
        // these inner maps.
        Map<String,Map<String,Study>> projectNameStudyMap = getProjectStudyMap(localStudies);

        List<SurveyInfo> surveys = new ArrayList<>();
        // The null test must come first, because unboxing a null canConnect would throw.
        if (canConnect != null && canConnect && shouldSync)
        {
            CapiTrace.WriteInfo("Checking links.");
            //Load projects with link and password
            List<Project> existingProjects = CapiDal.GetProjects(mCapi.cordova.getActivity());
            //Get all studies for each project and build a list of SurveyInfo
            ListStudiesApiRequest request = new ListStudiesApiRequest();
            // One request object serves all projects: password and subdirectory are overwritten on
            // each turn, while the device fields stay the same.
            request.DeviceId = deviceId;
            request.DeviceOS = Utils.GetDeviceOS();
            for (Project p : existingProjects)
            {
                request.Password = p.Password;
                request.setSubDirectory(p.getSubDirectory());
                String capiUrl = Utils.getCapiUrl(p.getLinkUri());

                ListStudiesApiResponse response;
                try
                {
                    response = RestHandler.PostApiCall(capiUrl, request, ListStudiesApiResponse.class, true);
                }
                catch (VerifyPasswordException vpe)
                {
                    // A refused password on any project ends the task with an "enter_password"
                    // status naming that project's link. Surveys gathered so far are dropped, but
                    // new studies already saved for earlier projects stay saved.
                    StatusResult status = new StatusResult();
                    status.Status = "enter_password";
                    status.Link = p.Link;
                    mCapi.objectResponse(mCallbackContext, status);
                    return;
                }
                // A directory error ends the whole sync with the server's message as an exception.
                if (response.IsDirectoryError)
                {
                    throw new InvalidOperationException(response.Error);
                }

                // Matching uses the project name the server returns, not the link, against the
                // ProjectName stored with each local study.
                if (projectNameStudyMap.containsKey(response.ProjectName))
                {
                    Map<String,Study> localStudiesLookup = projectNameStudyMap.get(response.ProjectName);
                    // prepareExistingProject removes each matched study from the lookup. That is
                    // what leaves only unmatched studies for the loop below.
                    prepareExistingProject(response, localStudiesLookup, surveys, p);
                }
                else
                {
                    prepareNewProject(response, surveys, p);
                }
            }

            //studies that have been deleted on the server will still be in projectNameStudyMap
            Iterator<Map.Entry<String,Map<String,Study>>> it = projectNameStudyMap.entrySet().iterator();
            // Whole groups remain for project names that no server reply matched. Their studies
            // are still listed with their local counts.
            while (it.hasNext())
            {
                Map.Entry<String,Map<String,Study>> pair = it.next();
                Map<String,Study> studies = pair.getValue();
                Iterator<Map.Entry<String,Study>> sit = studies.entrySet().iterator();
                while (sit.hasNext()){
                    Map.Entry<String,Study> spair = sit.next();
                    Study s = spair.getValue();
                    SurveyInfo info = new SurveyInfo();
                    info.Id = s.Id;
                    info.Name = s.StudyName;
                    info.Completes = s.Completes;
                    info.Incompletes = s.Incompletes;
                    info.Disqualifieds = s.Disqualifieds;
                    info.RecordsPendingUpload = s.RecordsPendingUpload;
                    info.ProjectLink = s.ProjectLink;
                    info.Status = "updating";
                    surveys.add(info);
                }
            }

            // Both branches sort with the same comparator, so the order does not depend on which
            // path ran.
            Collections.sort(surveys, SurveyInfo.NameThenIdComparator);
            mCapi.objectResponse(mCallbackContext, surveys);
        }
        else
        {
            CapiTrace.WriteInfo("Just loading existing projects.");
            for (Study s : localStudies)
            {
                // The project for each study's link supplies the Deleting flag that is checked
                // first below.
                Project project = CapiDal.GetProject(s.ProjectLink, mCapi.cordova.getActivity());

                SurveyInfo info = new SurveyInfo();
                info.Id = s.Id;
                info.Name = s.StudyName;
                info.Completes = s.Completes;
                info.Incompletes = s.Incompletes;
                info.Disqualifieds = s.Disqualifieds;
                info.ProjectLink = s.ProjectLink;
                info.RecordsPendingUpload = s.RecordsPendingUpload;

                // Deleting takes precedence: a study whose project is marked for removal shows as
                // pending_delete even when fully loaded.
                if (project.Deleting)
                {
                    info.Status =  "pending_delete";
                }
                else if (StudyDal.StudyIsLoaded(s))
                {
                    info.Status =  "ready";
                }
                else
                {
                    info.Status =  "error";
                    info.ErrorMessage = "This survey is not completely setup. Try syncing.";
                }

                surveys.add(info);
            }
            Collections.sort(surveys, SurveyInfo.NameThenIdComparator);
            mCapi.objectResponse(mCallbackContext,surveys);
        }
    }

    /**
     * Handles a project already known locally. A server study whose name matches a local one keeps
     * the local id and counts and is removed from localStudiesLookup. An unknown one is saved as a
     * new Study with zero counts. Both are marked "updating".
     */
    private void prepareExistingProject(ListStudiesApiResponse listStudiesResponse, Map<String,Study> localStudiesLookup,
                                        List<SurveyInfo> surveys, Project p)
    {
        for (ListStudyApiResponse s : listStudiesResponse.Studies)
        {
            SurveyInfo info = new SurveyInfo();
            info.Name = s.StudyName;

            if (localStudiesLookup.containsKey(s.StudyName))//It exists too, so grab counts and IDs out.
            {
                //Bind onto the correct Id and counts.
                Study matchingLocalStudy = localStudiesLookup.get(s.StudyName);
                info.Id = matchingLocalStudy.Id;
                info.Completes = matchingLocalStudy.Completes;
                info.Incompletes = matchingLocalStudy.Incompletes;
                info.Disqualifieds = matchingLocalStudy.Disqualifieds;
                info.ProjectLink = matchingLocalStudy.ProjectLink;

                info.RecordsPendingUpload = matchingLocalStudy.RecordsPendingUpload;
                info.Status = "updating";

                //Remove it from the dictionary, so we know it's 'handled'.
                localStudiesLookup.remove(matchingLocalStudy.StudyName);
            }
            else
            {
                //New study, save it into the local db, regardless.
                Study study = new Study();
                study.StudyName = s.StudyName;
                study.ProjectName = listStudiesResponse.ProjectName;
                study.ProjectLink = p.Link;
                study.StudyServerPath = s.StudyPath;
                CapiDal.SaveStudy(study, mCapi.cordova.getActivity());

                // The Id is read after SaveStudy, so it holds whatever the save put into the
                // study.
                info.Id = study.Id;
                info.Completes = 0;
                info.Incompletes = 0;
                info.Disqualifieds = 0;
                info.RecordsPendingUpload = 0;
                info.ProjectLink = study.ProjectLink;
                info.Status = "updating";
            }
            surveys.add(info);
        }
    }

    /**
     * Used when no local study has the server's project name. Every listed study is saved as a new
     * Study and reported with zero counts and status "updating".
     */
    private void prepareNewProject(ListStudiesApiResponse listStudiesResponse, List<SurveyInfo> surveys, Project p)
    {
        for (ListStudyApiResponse s : listStudiesResponse.Studies)
        {
            Study study = new Study();
            study.ProjectLink = p.Link;
            study.ProjectName = listStudiesResponse.ProjectName;
            study.StudyServerPath = s.StudyPath;
            study.StudyName = s.StudyName;
            CapiDal.SaveStudy(study, mCapi.cordova.getActivity());

            SurveyInfo info = new SurveyInfo();
            info.Id = study.Id;
            info.Name = study.StudyName;
            info.Completes = 0;
            info.Incompletes = 0;
            info.Disqualifieds = 0;
            info.RecordsPendingUpload = 0;
            info.ProjectLink = study.ProjectLink;
            info.Status = "updating";

            surveys.add(info);
        }
    }

    /**
     * Groups studies into project name, then study name. For example, studies A/x, A/y and B/x
     * give two outer keys holding 2 and 1 entries. A later study with the same project and study
     * name replaces the earlier one.
     */
    private static Map<String,Map<String,Study>> getProjectStudyMap(List<Study> localStudies)
    {
        Map<String, Map<String,Study>> projectNameStudyMap = new HashMap<>();
        for (Study s : localStudies)
        {
            Map<String,Study> studies;
            if (!projectNameStudyMap.containsKey(s.ProjectName)){
                studies = new HashMap<>();
                projectNameStudyMap.put(s.ProjectName, studies);
            }
            else{
                studies = projectNameStudyMap.get(s.ProjectName);
            }

            studies.put(s.StudyName, s);
        }

        return projectNameStudyMap;
    }

}
