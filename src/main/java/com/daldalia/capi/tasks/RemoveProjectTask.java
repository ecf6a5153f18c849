/*
 * Removes a project link at the user's request. When no studies are stored for the link, the
 * project row is deleted at once and InitializeProjectsPage is run in the page. Otherwise the
 * project is only marked Deleting and saved again, and its studies stay in place. Either way the
 * callback gets an empty JSON object.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class RemoveProjectTask extends ITask
{
    private final String mProjectLink;

    public RemoveProjectTask(CapiBridge capi, CallbackContext callbackContext, String projectLink)
    {
        super(capi, callbackContext);
        mProjectLink = projectLink;
    }

    @Override
    protected void run() throws Exception
    {
        int studyCount = CapiDal.GetStudyCountForProjectLink(mProjectLink, mCapi.cordova.getActivity());
        if (studyCount == 0)
        {
            CapiDal.DeleteProject(mProjectLink, mCapi.cordova.getActivity());
            mCapi.executeJavascript("InitializeProjectsPage();");
        }
        else
        {
            Project project = CapiDal.GetProject(mProjectLink, mCapi.cordova.getActivity());
            // SurveyListTask shows studies of a project marked this way as "pending_delete".
            project.Deleting = true;
            CapiDal.SaveProject(project, mCapi.cordova.getActivity());
        }

        mCapi.objectResponse(mCallbackContext, new JSONObject());
    }
}
