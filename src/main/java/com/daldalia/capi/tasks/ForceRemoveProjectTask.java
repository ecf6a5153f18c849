/*
 * Deletes a project link and everything stored for it without asking the user. Each study record
 * found for the link is removed from the local database along with its local folder. The project
 * row is deleted after that, and the caller gets an empty success reply.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;

public class ForceRemoveProjectTask extends ITask
{
    private final String projectLink;

    public ForceRemoveProjectTask (CapiBridge capi, CallbackContext callbackContext, String projectLink)
    {
        super(capi, callbackContext);
        this.projectLink = projectLink;
    }

    @Override
    protected void run() throws Exception
    {
        List<Study> studies = CapiDal.GetStudiesFromProject(projectLink, mCapi.cordova.getActivity());
        for (Study s : studies)
        {
            CapiTrace.WriteInfo(String.format("Force removing study Id %s - %s",s.Id,s.StudyName));
            // Study rows and folders go first and the project row goes last. An exception at any
            // step leaves the project row in place and skips the success reply.
            CapiDal.DeleteStudy(s.Id, mCapi.cordova.getActivity());
            File dir = new File(s.StudyLocalPath);
            FileUtils.deleteDirectory(dir);
        }

        CapiTrace.WriteInfo(String.format("Force removing project link %s.",projectLink));
        CapiDal.DeleteProject(projectLink, mCapi.cordova.getActivity());

        mCapi.successResponse(mCallbackContext,"");
    }
}
