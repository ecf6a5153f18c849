/*
 * Retries a project link with a password typed by the user. After the same network checks as
 * LoadProjectTask, it cleans the link and sends the password to the server. If verification still
 * fails, it flags InvalidPassword and stores nothing. Otherwise it saves the project with its link
 * and password, first checking for studies when the call comes from loading a new project. The
 * flags in LoadProjectResult are returned through mCapi.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.Models.ListStudiesApiRequest;
import com.daldalia.capi.Models.ListStudiesApiResponse;
import com.daldalia.capi.Models.LoadProjectResult;
import com.daldalia.capi.Models.VerifyPasswordApiRequest;
import com.daldalia.capi.Models.VerifyPasswordApiResponse;
import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.utils.HttpNotFoundException;
import com.daldalia.capi.utils.InvalidOperationException;
import com.daldalia.capi.utils.RestHandler;
import com.daldalia.capi.utils.RestHandlerException;
import com.daldalia.capi.utils.UrlValidator;
import com.daldalia.capi.utils.Utils;
import com.daldalia.capi.utils.VerifyPasswordException;

import java.net.URI;

import org.apache.cordova.CallbackContext;

public class ProjectPasswordTask extends ITask
{
    private final String mProjectLink;
    /**
     * True only when the password comes while loading a new project; only then is the study
     * listing requested and ProjectHasStudies filled.
     */
    private final boolean mIsLoadProject;
    private final String mPassword;

    public ProjectPasswordTask(CapiBridge capi, CallbackContext callbackContext, String projectLink, String password, boolean isLoadProject){
        super(capi, callbackContext);
        mProjectLink = projectLink;
        // An empty string is kept as null, so both the requests and the saved project carry no
        // password rather than an empty one.
        mPassword = password.equals("") ? null : password;
        mIsLoadProject = isLoadProject;
    }

    @Override
    protected void run() throws HttpNotFoundException, RestHandlerException, VerifyPasswordException, InvalidOperationException, Exception {
        Boolean canConnect = Utils.canConnectNetwork(mCapi.cordova.getActivity());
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

        // Unlike LoadProjectTask, the link is not checked again or compared with saved projects
        // before it is used here.
        URI cleanUri = UrlValidator.CreateCleanUri(mProjectLink);
        String capiUrl = Utils.getCapiUrl(cleanUri);
        SettingsFile settingsFile = new SettingsFile(mCapi.cordova.getActivity());
        String deviceId = settingsFile.getDeviceId();
        String deviceOs = Utils.GetDeviceOS();

        VerifyPasswordApiRequest request = new VerifyPasswordApiRequest();
        request.DeviceId = deviceId;
        request.DeviceOS = deviceOs;
        request.Password = mPassword;

        VerifyPasswordApiResponse response = RestHandler.PostApiCall(capiUrl, request, VerifyPasswordApiResponse.class);
        LoadProjectResult results = new LoadProjectResult();

        // A reply with action "verify_password" and IsMatch false means the password was refused.
        // The result then carries only InvalidPassword and no project is saved.
        if (response.Action.equals("verify_password") && !response.IsMatch)
        {
            results.InvalidPassword = true;
        }
        else
        {
            if (mIsLoadProject) results.ProjectHasStudies = CheckIfProjectHasStudies(capiUrl, deviceId, deviceOs, cleanUri.getPath());

            Project project = new Project();
            // The link is saved exactly as passed in, not as the cleaned URI text.
            project.Link = mProjectLink;
            project.Password = mPassword;
            CapiDal.SaveProject(project, mCapi.cordova.getActivity());
        }

        mCapi.objectResponse(mCallbackContext, results);
    }

    /**
     * Same check as in LoadProjectTask, but it sends the password and lets every other server
     * error propagate unchanged.
     */
    private boolean CheckIfProjectHasStudies(String capiUrl, String deviceId, String deviceOs, String subDirectory) throws HttpNotFoundException, RestHandlerException, VerifyPasswordException, InvalidOperationException
    {
        ListStudiesApiRequest request = new ListStudiesApiRequest();
        request.DeviceId = deviceId;
        request.DeviceOS = deviceOs;
        request.Password = mPassword;
        request.setSubDirectory(subDirectory);

        ListStudiesApiResponse response = RestHandler.PostApiCall(capiUrl, request, ListStudiesApiResponse.class);
        // A directory error is raised with the server's own message, as in LoadProjectTask.
        if (response.IsDirectoryError)
        {
            throw new InvalidOperationException(response.Error);
        }
        // An empty study list gives false.
        return response.Studies.length > 0;
    }
}
