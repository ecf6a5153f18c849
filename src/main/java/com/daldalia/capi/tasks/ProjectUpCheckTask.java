/*
 * Confirms that a saved project's server still answers and still accepts the stored password.
 * After the network checks it loads the project by its link and posts a verify-password request
 * with the device id, OS and saved password to the project's server URL. A refused password is
 * answered with a StatusResult of "enter_password", and anything else with an empty success.
 * Errors thrown by RestHandler leave run without a reply from this method.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.Models.StatusResult;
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
import com.daldalia.capi.utils.Utils;
import com.daldalia.capi.utils.VerifyPasswordException;

import org.apache.cordova.CallbackContext;

/**
 * Check on the status of an existing project
 */
public class ProjectUpCheckTask extends ITask {
    private final String projectLink;

    public ProjectUpCheckTask(CapiBridge capi, CallbackContext callbackContext, String projectLink)
    {
        super(capi, callbackContext);
        this.projectLink = projectLink;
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

        // The project must already be saved under this exact link, because its fields are read
        // directly from the lookup result.
        Project project = CapiDal.GetProject(projectLink, mCapi.cordova.getActivity());
        String capiUrl = Utils.getCapiUrl(project.getLinkUri());
        SettingsFile settingsFile = new SettingsFile(mCapi.cordova.getActivity());

        VerifyPasswordApiRequest request = new VerifyPasswordApiRequest();
        request.DeviceId = settingsFile.getDeviceId();
        request.DeviceOS = Utils.GetDeviceOS();
        request.Password = project.Password;

        VerifyPasswordApiResponse response = RestHandler.PostApiCall(capiUrl, request, VerifyPasswordApiResponse.class);
        // Only a "verify_password" action with IsMatch false counts as a refusal. Any other
        // action, or a match, gets the empty success reply.
        if (response.Action.equals("verify_password") && !response.IsMatch)
        {
            StatusResult status = new StatusResult();
            status.Status = "enter_password";
            mCapi.objectResponse(mCallbackContext, status);
        }
        else
        {
            mCapi.successResponse(mCallbackContext,"");
        }
    }
}
