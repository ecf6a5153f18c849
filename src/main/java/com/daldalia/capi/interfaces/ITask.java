/*
 * Base for background jobs scheduled through CapiBridge: a subclass supplies run(), and
 * doInBackground wraps it with logging, error reporting to the stored CallbackContext, and queue
 * advancement. Exceptions from run() are turned into user-facing messages by their type. A
 * password request is reported as a normal object result instead of an error. After run() returns
 * or throws an Exception, the bridge is told the task finished and then asked to start the next
 * one, in that order.
 */
package com.daldalia.capi.interfaces;

import android.os.AsyncTask;

import com.daldalia.capi.Models.StatusResult;
import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.tasks.LoadProjectTask;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.HttpNotFoundException;
import com.daldalia.capi.utils.InvalidOperationException;
import com.daldalia.capi.utils.RestHandlerException;
import com.daldalia.capi.utils.VerifyPasswordException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;

/**
 * Both fields are fixed at construction; mCallbackContext receives every response this class's
 * error handling sends.
 */
public abstract class ITask extends AsyncTask<Void, Void, Void> {
    protected final CapiBridge mCapi;
    protected final CallbackContext mCallbackContext;

    public ITask(CapiBridge capi, CallbackContext callbackContext) {
        mCapi = capi;
        mCallbackContext = callbackContext;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The simple class name keys both the log lines and GetGenericErrorMessage, so renaming a
        // subclass changes which message its failures show.
        String taskName = this.getClass().getSimpleName();
        CapiTrace.WriteInfo(String.format("Beginning ITask: %s", taskName));
        try {
            run();
        } catch (HttpNotFoundException ex) {
            String message;
            // A missing page while loading a project means the link itself is wrong, so no host is
            // named.
            if (this instanceof LoadProjectTask) {
                message = "The specified project link is not valid.";
            } else {
                String host = "";
                try {
                    // Keeps only the first host label. Example: "proj.example.com" gives "proj", and
                    // "localhost" stays whole. A host the parser can't read leaves the name empty.
                    String uriHost = new URI(ex.getUrl()).getHost();
                    if (uriHost != null) {
                        host = uriHost.split("\\.")[0];
                    }
                } catch (URISyntaxException urise) {
                    //Leave the project name empty if the URL can't be parsed.
                }

                message = String.format("The project <span class=\"sans_bold\">%s</span> cannot be found on the server. If this project is no longer needed, you may want to remove it from your device.", host);
            }
            CapiTrace.WriteError(ex, message);
            mCapi.errorResponse(mCallbackContext, message);
        } catch (RestHandlerException ex) {
            CapiTrace.WriteError(ex, "Task failed while communicating with the project server.");
            mCapi.errorResponse(mCallbackContext, ex.getMessage());
        } catch (VerifyPasswordException ex) {
            // Status enter_password goes out as an object response, not an error, so the caller
            // can prompt for a password.
            StatusResult statusResult = new StatusResult();
            statusResult.Status = "enter_password";
            mCapi.objectResponse(mCallbackContext, statusResult);
        } catch (InvalidOperationException ex) {
            CapiTrace.WriteError(ex, String.format("%s failure.", taskName));
            mCapi.errorResponse(mCallbackContext, ex.getMessage());
        } catch (Exception ex) {
            CapiTrace.WriteError(ex, String.format("%s failure.", taskName));
            mCapi.errorResponse(mCallbackContext, GetGenericErrorMessage(taskName));
        }

        CapiTrace.WriteInfo(String.format("Completed ITask: %s", taskName));
        // finishTask comes before startNextTask, and both run after every caught Exception, so a
        // failing task still hands over to the next one.
        mCapi.finishTask();
        mCapi.startNextTask();
        return null;
    }

    /**
     * Looks up a message by class simple name. RemoveProjectTask and ForceRemoveProjectTask share
     * one message, and unlisted names log a warning and fall back to a plain generic message.
     */
    private String GetGenericErrorMessage(String taskName) {
        String message;
        switch (taskName) {
            case "UploadLogFileTask":
                message = "An error occurred while uploading the log file. Please try again or choose the export instead.";
                break;
            case "ProjectUpCheckTask":
                message = "An error occurred while checking if the project still exists.";
                break;
            case "SurveyListTask":
                message = "An error occurred while loading the survey list.";
                break;
            case "SyncStudyTask":
                message = "An error occurred while syncing a survey.";
                break;
            case "RemoveProjectTask":
            case "ForceRemoveProjectTask":
                message = "An error occurred while removing the project.";
                break;
            case "ProjectPasswordTask":
                message = "An error occurred while verifying the project password.";
                break;
            case "PerlResolver":
                message = "An error occurred while installing required application files.";
                break;
            case "ExportLogFileTask":
                message = "An error occurred while exporting the log file.";
                break;
            case "LoadProjectTask":
                message = "An error occurred while loading the project.";
                break;
            default:
                CapiTrace.WriteWarning(String.format("Unknown task name while looking up generic error message: %s", taskName));
                message = "An error has occurred.";
        }

        return message;
    }

    /**
     * Subclasses do their work here and may throw; doInBackground turns the listed exception types
     * into responses.
     */
    protected abstract void run() throws HttpNotFoundException, RestHandlerException, VerifyPasswordException, InvalidOperationException, Exception;
}
