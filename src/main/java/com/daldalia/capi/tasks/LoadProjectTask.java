/*
 * Adds a project link entered by the user once it has passed several checks. run refuses when the
 * network check reports no permitted or no actual connection, rejects empty, scheme-only or
 * non-http(s) links, cleans the link through UrlValidator and compares it with every saved
 * project. It then asks the server whether a password is needed. If one is, the reply only flags
 * EnterPassword and nothing is stored. Otherwise CheckIfProjectHasStudies lists the studies at the
 * link's path and the cleaned link is saved as a new project. Every outcome goes back through
 * mCapi on the same callback context.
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
import com.daldalia.capi.utils.StringUtils;
import com.daldalia.capi.utils.UrlValidator;
import com.daldalia.capi.utils.Utils;
import com.daldalia.capi.utils.VerifyPasswordException;

import java.net.URI;
import java.util.List;

import org.apache.cordova.CallbackContext;

public class LoadProjectTask extends ITask
{
    /**
     * Not final because run replaces it with the cleaned form of the link before it is saved.
     */
    private String mProjectLink;

    public LoadProjectTask(CapiBridge capi, CallbackContext callbackContext, String projectLink)
    {
        super(capi, callbackContext);
        mProjectLink = projectLink;
    }

    @Override
    protected void run() throws HttpNotFoundException, RestHandlerException, VerifyPasswordException, InvalidOperationException, Exception
    {
        // The result has three states: null is reported with a message about the user's settings,
        // false with one about having no connection, and either ends the task.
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

        if (mProjectLink.length() == 0 || mProjectLink.equals("http://") || mProjectLink.equals("https://"))
        {
            mCapi.errorResponse(mCallbackContext,"Please enter a complete project link.");
            return;
        }
        else if (!mProjectLink.startsWith("http://") && !mProjectLink.startsWith("https://"))
        {
            mCapi.errorResponse(mCallbackContext,"Project links may only start with http or https");
            return;
        }

        URI cleanUri = UrlValidator.CreateCleanUri(mProjectLink);
        // null means the link could not be turned into a URI, and the task stops before reading
        // any saved projects.
        if (cleanUri == null)
        {
            mCapi.errorResponse(mCallbackContext,"Please enter a valid project link.");
            return;
        }

        SettingsFile settingsFile = new SettingsFile(mCapi.cordova.getActivity());

        List<Project> existingProjects = CapiDal.GetProjects(mCapi.cordova.getActivity());
        // Validate compares the new URI with each saved link. The first non-empty message is sent
        // as the error, before any server call and without saving anything.
        for (Project p : existingProjects)
        {
            String error = UrlValidator.Validate(cleanUri, p.getLinkUri());
            if (!StringUtils.isNullOrEmpty(error))
            {
                mCapi.errorResponse(mCallbackContext,error);
                return;
            }
        }

        // The saved link is the text of the cleaned URI, so later lookups by link use this form
        // rather than what the user typed.
        mProjectLink = cleanUri.toString();
        String capiUrl = Utils.getCapiUrl(cleanUri);
        String deviceId = settingsFile.getDeviceId();
        String deviceOs = Utils.GetDeviceOS();

        VerifyPasswordApiRequest request = new VerifyPasswordApiRequest();
        request.DeviceId = deviceId;
        request.DeviceOS = deviceOs;

        // This probe carries no password. A reply with action "verify_password" and IsMatch false
        // means the project needs one.
        VerifyPasswordApiResponse response = RestHandler.PostApiCall(capiUrl, request, VerifyPasswordApiResponse.class);
        LoadProjectResult results = new LoadProjectResult();

        if (response.Action.equals("verify_password") && !response.IsMatch)
        {
            results.EnterPassword = true;
        }
        else
        {
            // Exceptions from the study listing leave run before the project is saved, so a failed
            // listing stores nothing.
            results.ProjectHasStudies = CheckIfProjectHasStudies(capiUrl, deviceId, deviceOs, cleanUri.getPath());

            Project project = new Project();
            project.Link = mProjectLink;
            CapiDal.SaveProject(project, mCapi.cordova.getActivity());
        }

        mCapi.objectResponse(mCallbackContext, results);
    }

    /**
     * Posts a study-listing request for the link's path and reports whether the server lists at
     * least one study. A server error naming offline interviewing becomes an
     * InvalidOperationException with that text, and any other RestHandlerException is rethrown
     * unchanged. A directory error raises an InvalidOperationException carrying the server's Error
     * text.
     */
    private boolean CheckIfProjectHasStudies(String capiUrl, String deviceId, String deviceOs, String subDirectory) throws HttpNotFoundException, VerifyPasswordException, InvalidOperationException, RestHandlerException
    {
        ListStudiesApiRequest request = new ListStudiesApiRequest();
        request.DeviceId = deviceId;
        request.DeviceOS = deviceOs;
        request.setSubDirectory(subDirectory);

        ListStudiesApiResponse response;
        try
        {
            response = RestHandler.PostApiCall(capiUrl, request, ListStudiesApiResponse.class);
        }
        catch (RestHandlerException ex)
        {
            if (ex.getMessage().contains("The surveys at this location are not enabled for offline interviewing."))
            {
                throw new InvalidOperationException("The surveys at this location are not enabled for offline interviewing.");
            }
            else
            {
                throw ex;
            }
        }

        if (response.IsDirectoryError)
        {
            throw new InvalidOperationException(response.Error);
        }
        else
        {
            // An empty Studies array gives false, and the caller still saves the project in that
            // case.
            return response.Studies.length > 0;
        }
    }
}
