/*
 * Syncs one locally stored study with its server and reports progress to a Cordova callback as it
 * goes. run picks the path: it skips a study that is in use, stops when offline, then asks the
 * server which files the study has. If the project is being deleted or the server no longer has
 * the study, the local respondent database is uploaded and the study is removed; otherwise changed
 * files are downloaded and applied, server deletion orders are carried out, and respondent data is
 * pushed. Every upload goes through prepareSqliteForUpload and then a resumable, chunked upload.
 * run sets password and deviceId before any helper copies them into a request, and every step adds
 * to the shared progressValue.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.MainActivity;
import com.daldalia.capi.Models.ApiResponse;
import com.daldalia.capi.Models.ApplyChangesApiResponse;
import com.daldalia.capi.Models.DeleteRespondent;
import com.daldalia.capi.Models.DownloadStudyApiRequest;
import com.daldalia.capi.Models.MonitorCheckApiRequest;
import com.daldalia.capi.Models.MonitorCheckApiResponse;
import com.daldalia.capi.Models.OffsetApiResponse;
import com.daldalia.capi.Models.ServerRespondent;
import com.daldalia.capi.Models.SplitSqliteInfo;
import com.daldalia.capi.Models.StatusResult;
import com.daldalia.capi.Models.StudyBackupApiRequest;
import com.daldalia.capi.Models.StudyBackupStatusApiRequest;
import com.daldalia.capi.Models.StudyDataUploadApiRequest;
import com.daldalia.capi.Models.StudyDataUploadApiResponse;
import com.daldalia.capi.Models.StudyDataUploadStatusApiRequest;
import com.daldalia.capi.Models.StudyFile;
import com.daldalia.capi.Models.StudyInfoAckApiRequest;
import com.daldalia.capi.Models.StudyInfoSyncApiRequest;
import com.daldalia.capi.Models.StudyInfoSyncApiResponse;
import com.daldalia.capi.Models.StudyListFilesApiRequest;
import com.daldalia.capi.Models.StudyListFilesApiResponse;
import com.daldalia.capi.Models.StudyRespondentCheckApiRequest;
import com.daldalia.capi.Models.StudyRespondentCheckApiResponse;
import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.storage.StudyDal;
import com.daldalia.capi.utils.BinaryFileReader;
import com.daldalia.capi.utils.ByteArrayUtils;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.FileUtils;
import com.daldalia.capi.utils.HttpNotFoundException;
import com.daldalia.capi.utils.InvalidOperationException;
import com.daldalia.capi.utils.NetworkStream;
import com.daldalia.capi.utils.RestHandler;
import com.daldalia.capi.utils.RestHandlerException;
import com.daldalia.capi.utils.StreamUtils;
import com.daldalia.capi.utils.StringUtils;
import com.daldalia.capi.utils.Utils;
import com.daldalia.capi.utils.VerifyPasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.cordova.CallbackContext;

/**
 * Works only through the shared fields below, so each run must start by setting password, deviceId
 * and progressValue before any helper is called.
 */
public class SyncStudyTask extends ITask {
    /**
     * Fixed at construction; run compares it with the running study and uses it to load the Study
     * row.
     */
    private final String mStudyId;

    /**
     * Largest chunk each upload request carries (524,288 bytes); both upload loops also divide by
     * it to split their progress budget.
     */
    private static final int CLIENT_MAX_UPLOAD_SIZE = 512 * 1024; // 0.5 MB
    /**
     * Size of the fixed SQLite database file header, which is split off and sent apart from the
     * compressed body.
     */
    private static final int sqliteHeaderLength = 100;

    public String getStudyId() {
        return mStudyId;
    }

    /**
     * Only stores the id; no study or network access happens until run.
     */
    public SyncStudyTask(CapiBridge capi, CallbackContext callbackContext, String studyId) {
        super(capi, callbackContext);
        mStudyId = studyId;
    }

    /**
     * Filled in by run from the project row and settings file; every API request built later
     * copies both values.
     */
    private String password, deviceId;

    /**
     * Percent complete on a 0 to 100 scale, built up by adding the budgets below along whichever
     * path run takes.
     */
    private double progressValue;
    /**
     * Each path's budgets add up to 100: loaded with downloads is 10 + 30 + 25 + 25 + 10, loaded
     * without downloads is 10 + 40 + 40 + 10, not loaded is 10 + 90, and deleting a study the
     * server still has is 10 + 40 + 10 + 40.
     */
    private static final int
            listFilesProgress = 10, // this must be the same value as monitorProgress
            studyIsLoadedLargeProgress = 40,
            studyIsLoadedSmallProgress = 25,
            monitorProgress = 10, // this must be the same value as listfilesProgress
            onlyBackupProgress = 90,
            downloadFilesProgress = 30,
            onlyDownloadFilesProgress = 90,
            deleteMainProgress = 40,
            delayToSeeEndingProgress = 500;

    @Override
    protected void run() throws HttpNotFoundException, RestHandlerException, VerifyPasswordException, InvalidOperationException, Exception {
        // Starts from zero so that the budgets added below finish at 100.
        progressValue = 0;
        SettingsFile settingsFile = new SettingsFile(mCapi.cordova.getActivity());
        Study study = CapiDal.GetStudy(mStudyId, mCapi.cordova.getActivity());

        // A study open in the running activity is never synced; the caller still receives a final
        // "ready" status.
        Study runningSurvey = ((MainActivity) mCapi.cordova.getActivity()).getRunningStudy();
        if (runningSurvey != null && mStudyId.equals(runningSurvey.Id)) {
            // We're logged in to this study. Let's not risk file corruption or other problems.
            CapiTrace.WriteInfo(String.format("Skip syncing StudyId: %s - %s because the survey is in progress.", mStudyId, study.StudyName));
            setFinalUIStatus("ready");
            return;
        }
        CapiTrace.WriteInfo(String.format("Syncing StudyId: %s - %s", mStudyId, study.StudyName));

        // Worked out before any network call because it decides both the progress budgets and
        // whether losing the connection is an error.
        boolean studyIsLoaded = StudyDal.StudyIsLoaded(study);


        //Make sure there is still network access
        Boolean connectivity = Utils.canConnectNetwork(mCapi.cordova.getActivity());
        // A null result is treated as "unknown" and the sync goes ahead. Only an explicit false
        // stops it: quietly as "ready" when the study is already loaded, or with an error when it
        // still needs files.
        if (connectivity != null && !connectivity) {
            if(studyIsLoaded){
                setFinalUIStatus("ready");
                return;
            } else {
                mCapi.errorResponse(mCallbackContext, "An internet connection was lost. Please connect to the internet and try syncing again.");
                return;
            }
        }

        // The project's password travels in every request below.
        Project projectRow = CapiDal.GetProject(study.ProjectLink, mCapi.cordova.getActivity());
        password = projectRow.Password;
        deviceId = settingsFile.getDeviceId();
        String capiUrl = Utils.getCapiUrl(projectRow.getLinkUri());

        //check if this study exist on server.
        StudyListFilesApiRequest request = new StudyListFilesApiRequest();
        request.DeviceId = deviceId;
        request.DeviceOS = Utils.GetDeviceOS();
        request.StudyName = study.StudyName;
        request.StudyPath = study.StudyServerPath;
        request.Password = password;

        // The response says whether the study still exists on the server and lists its files with
        // names, sizes and SHA-256 checksums.
        StudyListFilesApiResponse studyCheckResponse = RestHandler.PostApiCall(capiUrl, request, StudyListFilesApiResponse.class);
        // listFilesProgress is credited as soon as the listing returns, before any branch is
        // taken.
        progressValue = progressValue + listFilesProgress;
        setUpdatingProgress();

        // Deleting a project: respondents are sent first when the server still has the study, and
        // they earn 40 + 10. The backup then earns the other 40. If the server lacks the study,
        // the backup alone carries 90.
        if (projectRow.Deleting) {
            int onlyBackupFinalProgress = deleteMainProgress;
            if (studyCheckResponse != null && studyCheckResponse.Exists) {
                sendRespondents(study, capiUrl, deleteMainProgress); // progress earned: deleteMainProgress + monitorProgress
            } else {
                onlyBackupFinalProgress = onlyBackupProgress;
            }
            backupStudy(study, capiUrl, onlyBackupFinalProgress);
            // Runs only after the backup returns, so a failed upload throws before any local data
            // is deleted.
            removeStudy(study);

            // The project row is removed only once its last study is gone.
            removeProjectIfNoStudies(projectRow);

            // Pauses 500 ms after the last progress update before the final status is sent.
            Thread.sleep(delayToSeeEndingProgress);
            setFinalUIStatus("deleted");
            return;
        }

        // The study was removed on the server, so local respondent data is uploaded and the local
        // copy is dropped.
        if (!studyCheckResponse.Exists) {
            backupStudy(study, capiUrl, onlyBackupProgress);
            removeStudy(study);
            Thread.sleep(delayToSeeEndingProgress);
            setFinalUIStatus("deleted");
            return;
        }

        // A study that is not yet loaded spends almost the whole bar (90) on downloads; a loaded
        // one keeps 30 for downloads and leaves the rest for the data exchange below.
        int downloadFinalProgress = onlyDownloadFilesProgress;
        if (studyIsLoaded) {
            downloadFinalProgress = downloadFilesProgress;
        }

        boolean studyDownloaded = false;
        if (studyCheckResponse.StudyFiles.length > 0) { //Need to download/update files.
            CapiTrace.WriteInfo(String.format("%s study id %s - %s", studyIsLoaded ? "Updating" : "Downloading", mStudyId, study.StudyName));
            studyDownloaded = downloadStudy(studyCheckResponse.StudyFiles, study, capiUrl, downloadFinalProgress, studyIsLoaded);
        }

        // When the download took its 30, the pull and the send each get 25 instead of 40, so the
        // total still ends at 100.
        int monitorCompleteProgress = studyIsLoadedLargeProgress;
        if (studyDownloaded) {
            monitorCompleteProgress = studyIsLoadedSmallProgress;
        }
        // progress earned up to here: listFilesProgress + downloadFilesProgress(either small or big portion).

        if (studyIsLoaded) {
            studyInfoTablePull(study, capiUrl, monitorCompleteProgress); // progress earned : monitorCompleteProgress
            sendRespondents(study, capiUrl, monitorCompleteProgress); // progress earned : monitorCompleteProgress + monitorProgress
        } else if (!studyIsLoaded && !studyDownloaded){ // finished study before, and no update yet, can finish the process.
            progressValue = 100;
            setUpdatingProgress();
        }

        // Stamped only when the normal path completes; the delete paths return earlier and any
        // thrown exception skips this.
        study.LastSync = Utils.getUnixTimeStamp();
        CapiDal.SaveStudy(study, mCapi.cordova.getActivity());

        Thread.sleep(delayToSeeEndingProgress);
        setFinalUIStatus("ready");
    }

    /**
     * Removes the database row first and then the study's local directory.
     */
    private void removeStudy(Study study) throws Exception {
        CapiTrace.WriteInfo(String.format("Removing study Id %s - %s", study.Id, study.StudyName));
        CapiDal.DeleteStudy(study.Id,mCapi.cordova.getActivity());
        FileUtils.deleteDirectory(new File(study.StudyLocalPath));
    }

    /**
     * When the last study of a project is gone, the project row is deleted and the projects page
     * is redrawn through JavaScript.
     */
    private void removeProjectIfNoStudies(Project project) throws Exception {
        if (CapiDal.GetStudyCountForProjectLink(project.Link, mCapi.cordova.getActivity()) == 0) {
            CapiDal.DeleteProject(project.Link, mCapi.cordova.getActivity());
            mCapi.executeJavascript("InitializeProjectsPage();");
        }
    }

    /**
     * Uploads admin/<StudyName>.sqlite as a plain backup (no removal timestamp). When there is no
     * database file or it holds no respondents, the whole budget is credited at once so the bar
     * still reaches its target.
     */
    private void backupStudy(Study study, String capiUrl, int finalProgress) throws Exception {
        String studyDirectory = study.StudyLocalPath;
        String rawPath = studyDirectory + File.separator + "admin" + File.separator + study.StudyName + ".sqlite";
        File mainSqliteFile = new File(rawPath);
        if (!mainSqliteFile.exists()) {
            progressValue = progressValue + finalProgress;
            setUpdatingProgress();
            return;
        }
        if(!StudyDal.HasRespondents(study, false, mCapi.cordova.getActivity())){
            progressValue = progressValue + finalProgress;
            setUpdatingProgress();
            return;
        }

        CapiTrace.WriteInfo(String.format("Backing up study database for study id %s - %s", study.Id, study.StudyName));
        // The compressed copy sits next to the database as <path>.gz and is deleted by the
        // upload's finally block.
        SplitSqliteInfo sqliteInfo = prepareSqliteForUpload(rawPath, String.format("%s.gz", rawPath));
        uploadRespondentSqliteFile(study, capiUrl, sqliteInfo, false, finalProgress);
    }

    /**
     * Does nothing for a study that is not loaded. Otherwise it asks the server which respondents
     * it holds and edits a cache copy of the admin database to match. If any respondents are left,
     * it uploads that copy and waits for the server to finish processing it.
     */
    private void sendRespondents(Study study, String capiUrl, int finalProgress) throws Exception {
        if (StudyDal.StudyIsLoaded(study)) { //only send respondents if the study is loaded.
            CapiTrace.WriteInfo(String.format("Sending respondents for study Id %s - %s.", study.Id, study.StudyName));

            //get a list of respondents to delete.
            StudyRespondentCheckApiRequest apiRequest = new StudyRespondentCheckApiRequest();
            apiRequest.DeviceId = deviceId;
            apiRequest.DeviceOS = Utils.GetDeviceOS();
            apiRequest.Password = password;
            apiRequest.StudyName = study.StudyName;
            apiRequest.StudyPath = study.StudyServerPath;

            StudyRespondentCheckApiResponse respondentCheckResponse = RestHandler.PostApiCall(capiUrl, apiRequest, StudyRespondentCheckApiResponse.class);

            String studyDirectory = study.StudyLocalPath;
            String getBackupPath = studyDirectory + File.separator + "admin" + File.separator + study.StudyName + ".sqlite";
            // The same cache path is used by studyInfoTablePull; run calls the two one after the
            // other, and each deletes the copy in its own finally.
            String putBackupPath = mCapi.cordova.getActivity().getCacheDir() + File.separator + study.StudyName + ".sqlite";

            File putBackupFile = new File(putBackupPath);

            //copy backup file to a temporary location
            FileUtils.copy(getBackupPath, putBackupPath);
            try {
                int dataTableCount = StudyDal.GetNumberOfDataTables(study, true, mCapi.cordova.getActivity());

                //remove all respondents returned.
                for (ServerRespondent rsp : respondentCheckResponse.Respondents) {
                    // A respondent is removed from the copy only when the lookup by its number and
                    // the server's end timestamp finds zero rows.
                    if (StudyDal.GetRespondentCountByRespondentNumberAndTimestampUsingBackup(study, rsp.RespondentNumber, rsp.EndTimestamp, mCapi.cordova.getActivity()) == 0) {
                        //timestamp must be a mismatch, so delete the respondent again
                        StudyDal.RemoveRespondentUsingBackup(study, rsp.RespondentNumber, dataTableCount, mCapi.cordova.getActivity());

                    }

                }
                // An empty copy is not uploaded; the step's full share plus monitorProgress is
                // credited, and the finally block still deletes the copy.
                if (!StudyDal.HasRespondents(study, true, mCapi.cordova.getActivity())) {
                    progressValue = progressValue + finalProgress + monitorProgress;
                    setUpdatingProgress();
                    return;
                }
                StudyDal.DropExcessTablesFromBackup(study, mCapi.cordova.getActivity());

                // compress backup file to upload.
                SplitSqliteInfo curBackupInfo = prepareSqliteForUpload(putBackupPath, String.format("%s.gz", putBackupPath));
                // send modified backup sqlite file to server
                String monitorId = uploadCompressedSqlite(study, capiUrl, curBackupInfo, finalProgress);
                monitorUntilComplete(study, monitorId, capiUrl);
                progressValue = progressValue + monitorProgress;
                setUpdatingProgress();
            } finally {
                putBackupFile.delete();
            }
        }
    }

    /**
     * Polls every 1.5 seconds with no cap on attempts. The loop ends only when the server reports
     * IsFinished or a call throws, and the exception then reaches run.
     */
    private void monitorUntilComplete(Study study, String monitorId, String capiUrl) throws Exception {
        MonitorCheckApiRequest monitorRequest = new MonitorCheckApiRequest();
        monitorRequest.DeviceId = deviceId;
        monitorRequest.DeviceOS = Utils.GetDeviceOS();
        monitorRequest.MonitorId = monitorId;
        monitorRequest.Password = password;
        monitorRequest.StudyName = study.StudyName;
        monitorRequest.StudyPath = study.StudyServerPath;

        boolean monitorFinished = false;
        do {
            Thread.sleep(1500);
            MonitorCheckApiResponse monitorResponse = RestHandler.PostApiCall(capiUrl, monitorRequest, MonitorCheckApiResponse.class);
            monitorFinished = monitorResponse.IsFinished;
        }
        while (!monitorFinished);
    }

    /**
     * Resumable upload that ends with a separate finalize call. The server is first asked how far
     * it already has this content, keyed by the gzip file's SHA-256 as Version. Chunks are then
     * sent from that offset, and the finalize call returns the monitor id that sendRespondents
     * polls.
     */
    private String uploadCompressedSqlite(Study study, String capiUrl, SplitSqliteInfo sqliteInfo, int finalProgress) throws Exception {
        //Get a resume offset from the server.
        StudyDataUploadStatusApiRequest uploadStatusApiRequest = new StudyDataUploadStatusApiRequest();
        uploadStatusApiRequest.DeviceId = deviceId;
        uploadStatusApiRequest.DeviceOS = Utils.GetDeviceOS();
        uploadStatusApiRequest.Password = password;
        uploadStatusApiRequest.StudyName = study.StudyName;
        uploadStatusApiRequest.StudyPath = study.StudyServerPath;
        uploadStatusApiRequest.Version = sqliteInfo.ZippedChecksum;

        OffsetApiResponse response = RestHandler.PostApiCall(capiUrl, uploadStatusApiRequest, OffsetApiResponse.class);

        //we'll probably be starting at offset 0, but just in case we get to go a little further.
        CapiTrace.WriteInfo(String.format("Beginning upload of compressed SQLite file for study Id %s - %s. The server has requested we start at offset %d.", study.Id, study.StudyName, response.Offset));

        //instantiate the API request we will be using.
        StudyDataUploadApiRequest uploadApiRequest = new StudyDataUploadApiRequest();
        uploadApiRequest.DeviceId = deviceId;
        uploadApiRequest.DeviceOS = Utils.GetDeviceOS();
        uploadApiRequest.Password = password;
        uploadApiRequest.StudyName = study.StudyName;
        uploadApiRequest.StudyPath = study.StudyServerPath;
        uploadApiRequest.Version = sqliteInfo.ZippedChecksum;

        //Open the compressed file for reading.
        FileInputStream fisZipped = new FileInputStream(sqliteInfo.ZippedFilePath);
        try (BinaryFileReader fr = new BinaryFileReader(fisZipped)) {

            // Advance to the requested offset
            long offset = response.Offset;
            // An offset at or past the end of the file is ignored and the reader stays at position
            // 0, so the whole file is sent again.
            if (offset >= fr.length()) {
                CapiTrace.WriteWarning(String.format("The server expected the client to start at offset %d but the client file length %d is smaller than the offset. We'll start over at offset 0.", response.Offset, fr.length()));
            } else {
                fr.seek(offset);
            }

            //Allocate our buffers. We'll try for 0.5 mb sized buffers, but if we read less, we'll take less.
            int maxBufferSize = CLIENT_MAX_UPLOAD_SIZE;
            double progressToAssign = finalProgress;
            double sectionsAlreadySent = 0;

            // For a file over one chunk, the budget is split by the number of chunks and chunks
            // already on the server are credited up front. For example, a 1,300,000-byte file with
            // budget 40 has ceil(2.48) = 3 chunks of 13.33. Resuming at offset 524,288 credits 1
            // chunk now, and the two sends that remain add the other 26.67.
            if(fr.length() > maxBufferSize){
                double sections = (double) fr.length() / maxBufferSize;
                sections = Math.ceil(sections);
                progressToAssign = progressToAssign / sections;
                sectionsAlreadySent = Math.ceil( (double) fr.position() / maxBufferSize);
            }

            double tempProgressValue = progressValue;

            progressValue = tempProgressValue + (progressToAssign * sectionsAlreadySent);
            // Updates the UI only when resuming actually credited something.
            if(progressValue != tempProgressValue) {
                setUpdatingProgress();
            }

            // digest() resets the MessageDigest after each call, so one instance hashes each chunk
            // independently.
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // Keep reading and uploading until we're at the end of the file
            while (!fr.isEOF()) {
                // The offset is taken before readBytes, which advances the position; the server
                // places the chunk at this offset.
                long chunkSpot = fr.position();
                // The final chunk may be shorter than 512 KiB, which is why Length comes from the
                // array and not the buffer size.
                byte[] chunk = fr.readBytes(maxBufferSize);

                // base64 encoded text is what will actually go in the JSON payload
                String base64url = ByteArrayUtils.base64Url(chunk);

                //Calculate the sha_256 of the raw bytes
                byte[] sha_256 = md.digest(chunk);
                String base64Sha = ByteArrayUtils.base64Url(sha_256);

                // Now that we've got a chunk, compute the length, base64url encoded data, and the base64url encoded sha hash
                uploadApiRequest.Offset = chunkSpot;
                uploadApiRequest.Checksum = base64Sha;
                uploadApiRequest.Length = chunk.length;
                uploadApiRequest.Data = base64url;

                //Make the request
                CapiTrace.WriteInfo(String.format("Sending %d bytes out of %d bytes total at offset %d.", uploadApiRequest.Length, fr.length(), uploadApiRequest.Offset));
                RestHandler.PostApiCall(capiUrl, uploadApiRequest, ApiResponse.class);

                progressValue = progressValue + progressToAssign;
                setUpdatingProgress();
            }

            //send a final request
            uploadApiRequest.Offset = null;
            uploadApiRequest.Data = null;
            uploadApiRequest.Checksum = null;
            uploadApiRequest.Length = fr.length();
            uploadApiRequest.Finalize = true;
            uploadApiRequest.SqliteHeader = sqliteInfo.HeaderData;
            uploadApiRequest.SqliteHeaderChecksum = sqliteInfo.HeaderChecksum;

            CapiTrace.WriteInfo("Finalizing upload.");
            StudyDataUploadApiResponse uploadResponse = RestHandler.PostApiCall(capiUrl, uploadApiRequest, StudyDataUploadApiResponse.class);
            return uploadResponse.MonitorId;
        } finally {
            // The .gz file is deleted whether the upload succeeds or throws.
            new File(sqliteInfo.ZippedFilePath).delete();
        }
    }

    /**
     * Only for a loaded study. It asks the server for close settings and deletion orders, turns
     * the server's DeleteBefore time into device time, and removes the matching respondents. It
     * then acknowledges the removal and uploads the changed database as a removal backup.
     */
    private void studyInfoTablePull(Study study, String capiUrl, int finalProgress) throws Exception {
        if (StudyDal.StudyIsLoaded(study)) { //only pull info if the study is loaded.
            CapiTrace.WriteInfo(String.format("Study Id %s - %s comparing with server...", study.Id, study.StudyName));
            StudyInfoSyncApiRequest studyInfoRequest = new StudyInfoSyncApiRequest();
            studyInfoRequest.DeviceId = deviceId;
            studyInfoRequest.DeviceOS = Utils.GetDeviceOS();
            studyInfoRequest.Password = password;
            studyInfoRequest.StudyName = study.StudyName;
            studyInfoRequest.StudyPath = study.StudyServerPath;

            // The request is timed on the device clock; half the round trip serves as the one-way
            // latency estimate.
            long startTimeStamp = Utils.getUnixTimeStamp();
            StudyInfoSyncApiResponse studyInfoResponse = RestHandler.PostApiCall(capiUrl, studyInfoRequest, StudyInfoSyncApiResponse.class);
            long endTimeStamp = Utils.getUnixTimeStamp();

            long latency = (endTimeStamp - startTimeStamp);
            long oneWayLatency = latency / 2;

            long deleteBeforeTimestamp = studyInfoResponse.DeleteBefore;
            // A set, so a respondent picked both by the time cutoff and by the explicit list is
            // removed only once.
            HashSet<Integer> deleteRespondentIds = new HashSet<Integer>();

            CapiTrace.WriteInfo(String.format("Server said delete before %d", studyInfoResponse.DeleteBefore));
            for (DeleteRespondent respondent : studyInfoResponse.DeleteRespondents) {
                CapiTrace.WriteInfo(String.format("Server waid to delete respondent %d with start time %d.", respondent.RespondentNumber, respondent.StartTime));
            }

            //update closing information on the local studyinfo table.
            StudyDal.UpdateStudyInfoClosedValues(study, studyInfoResponse.CloseSurvey, studyInfoResponse.CloseSurveyMessage, mCapi.cordova.getActivity());

            // Counted before any deletion and passed to the removal call.
            int dataTableCount = StudyDal.GetNumberOfDataTables(study, false, mCapi.cordova.getActivity());


            // A DeleteBefore of zero or less turns off the time-based cutoff; only the explicit
            // list is used.
            if (deleteBeforeTimestamp > 0) {
                //how far behind is the server?
                long serverTimeShiftFromOurTime = endTimeStamp - studyInfoResponse.ServerTimestamp;

                //shift our delete timestamp to the server timestamp.
                deleteBeforeTimestamp += serverTimeShiftFromOurTime;

                //add one-way latency to deleteBeforeTimestamp, to account for network latency.
                deleteBeforeTimestamp += oneWayLatency;

                List<Integer> deleteBefore = StudyDal.GetRespondentsToDeleteBefore(study, deleteBeforeTimestamp, mCapi.cordova.getActivity());
                for (Integer id : deleteBefore) {
                    deleteRespondentIds.add(id);
                }
            }


            //Add additional respondents that we know we need to delete.
            final List<Integer> respondentsToDelete = StudyDal.GetRespondentsToDelete(study, studyInfoResponse.DeleteRespondents, mCapi.cordova.getActivity());
            for (Integer id : respondentsToDelete) {
                deleteRespondentIds.add(id);
            }

            // Nothing to remove: the budget is credited and no copy, acknowledgement or upload
            // takes place.
            if (deleteRespondentIds.size() == 0) {
                progressValue = progressValue + finalProgress;
                setUpdatingProgress();
                CapiTrace.WriteInfo(String.format("Study Id %s - %s matches server.", study.Id, study.StudyName));
                return;
            }

            //remove respondents marked for deletion
            String studyDirectory = study.StudyLocalPath;
            String getBackupPath = studyDirectory + File.separator + "admin" + File.separator + study.StudyName + ".sqlite";
            String putBackupPath = mCapi.cordova.getActivity().getCacheDir() + File.separator + study.StudyName + ".sqlite";

            File putBackupFile = new File(putBackupPath);

            FileUtils.copy(new File(getBackupPath), new File(putBackupPath), true);
            try {
                // The same comma-joined id list is logged and sent back in the acknowledgement.
                String deleteIdsString = StringUtils.join(",", deleteRespondentIds);
                CapiTrace.WriteInfo(String.format("Study Id %s - %s deleting respondent ids %s as instructed by server.", study.Id, study.StudyName, deleteIdsString));

                // Removal happens before the acknowledgement, and the acknowledgement before the
                // upload. If either call throws, the later steps are skipped and the finally still
                // deletes the copy.
                StudyDal.RemoveRespondentsFromMainAndBackup(study, deleteRespondentIds, dataTableCount, mCapi.cordova.getActivity());

                // tell server we are done with the row information.
                StudyInfoAckApiRequest ackRequest = new StudyInfoAckApiRequest();
                ackRequest.DeletedRespondents = deleteIdsString;
                ackRequest.DeviceId = deviceId;
                ackRequest.DeviceOS = Utils.GetDeviceOS();
                ackRequest.Password = password;
                ackRequest.StudyName = study.StudyName;
                ackRequest.StudyPath = study.StudyServerPath;
                RestHandler.PostApiCall(capiUrl, ackRequest, ApiResponse.class);

                CapiTrace.WriteInfo(String.format("Backing up study database changes made after comparing with the server for study id %s - %s.", study.Id, study.StudyName));
                SplitSqliteInfo newSqliteInfo = prepareSqliteForUpload(putBackupPath, String.format("%s.gz", putBackupPath));
                // Passing true makes the upload carry the current timestamp as RemovalBackup.
                uploadRespondentSqliteFile(study, capiUrl, newSqliteInfo, true, finalProgress);
            } finally {
                putBackupFile.delete();
            }
        }
    }


    /**
     * Resumable upload with no separate finalize call. The chunk that reaches end of file carries
     * Last, FinalLength and the SQLite header, and then the loop stops. With checkOldRespondents
     * set, the current timestamp goes out as RemovalBackup; otherwise it is null.
     */
    private void uploadRespondentSqliteFile(Study study, String capiUrl, SplitSqliteInfo sqliteInfo, boolean checkOldRespondents, int finalProgress) throws Exception {
        //Get a resume offset from the server.
        StudyBackupStatusApiRequest resumeStatusApiRequest = new StudyBackupStatusApiRequest();
        resumeStatusApiRequest.DeviceId = deviceId;
        resumeStatusApiRequest.DeviceOS = Utils.GetDeviceOS();
        resumeStatusApiRequest.Password = password;
        resumeStatusApiRequest.StudyName = study.StudyName;
        resumeStatusApiRequest.StudyPath = study.StudyServerPath;
        resumeStatusApiRequest.Version = sqliteInfo.ZippedChecksum;
        resumeStatusApiRequest.RemovalBackup = checkOldRespondents ? Long.valueOf(Utils.getUnixTimeStamp()) : null;

        OffsetApiResponse response = RestHandler.PostApiCall(capiUrl, resumeStatusApiRequest, OffsetApiResponse.class);

        //instantiate the API request we will be using.
        StudyBackupApiRequest backupApiRequest = new StudyBackupApiRequest();
        backupApiRequest.DeviceId = deviceId;
        backupApiRequest.DeviceOS = Utils.GetDeviceOS();
        backupApiRequest.Password = password;
        backupApiRequest.StudyName = study.StudyName;
        backupApiRequest.StudyPath = study.StudyServerPath;
        backupApiRequest.Version = sqliteInfo.ZippedChecksum;
        // Copies the exact value from the status request, so the resume query and every chunk
        // carry the same RemovalBackup.
        backupApiRequest.RemovalBackup = resumeStatusApiRequest.RemovalBackup;

        //Open the compressed file for reading.
        FileInputStream fisZipped = new FileInputStream(sqliteInfo.ZippedFilePath);
        try (BinaryFileReader fr = new BinaryFileReader(fisZipped)) {
            // Advance to the requested offset
            long offset = response.Offset;
            // As in uploadCompressedSqlite, an offset that is not inside the file leaves the
            // reader at 0.
            if (offset >= fr.length()) {
                CapiTrace.WriteWarning(String.format("The server expected the client to start at offset %d but the client file length %d is smaller than the offset. We'll start over at offset 0.", response.Offset, fr.length()));
            } else {
                fr.seek(offset);
            }

            //Allocate our buffers. We'll try for 0.5 mb sized buffers, but if we read less, we'll take less.
            int maxBufferSize = CLIENT_MAX_UPLOAD_SIZE;
            double progressToAssign = finalProgress;
            double sectionsAlreadySent = 0;

            // Same chunk-based split of the progress budget as in uploadCompressedSqlite,
            // including the up-front credit for chunks the server already holds.
            if(fr.length() > maxBufferSize){
                double sections = (double) fr.length() / maxBufferSize;
                sections = Math.ceil(sections);
                progressToAssign = progressToAssign / sections;
                sectionsAlreadySent = Math.ceil( (double) fr.position() / maxBufferSize);
            }

            double tempProgressValue = progressValue;

            progressValue = tempProgressValue + (progressToAssign * sectionsAlreadySent);
            if(progressValue != tempProgressValue) {
                setUpdatingProgress();
            }


            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // Keep reading and uploading until we're at the end of the file
            while (!fr.isEOF()) {
                long chunkSpot = fr.position();
                byte[] chunk = fr.readBytes(maxBufferSize);

                // base64 encoded text is what will actually go in the JSON payload
                String base64url = ByteArrayUtils.base64Url(chunk);

                //Calculate the sha_256 of the raw bytes
                byte[] sha_256 = md.digest(chunk);
                String base64Sha = ByteArrayUtils.base64Url(sha_256);

                // Now that we've got a chunk, compute the length, base64url encoded data, and the base64url encoded sha hash
                backupApiRequest.Offset = chunkSpot;
                backupApiRequest.Checksum = base64Sha;
                backupApiRequest.Length = chunk.length;
                backupApiRequest.Data = base64url;
                // End of file is checked after the read, so the chunk that empties the reader is
                // the one marked Last.
                if (fr.isEOF()) {
                    backupApiRequest.Last = true;
                    backupApiRequest.FinalLength = fr.length();
                    backupApiRequest.SqliteHeader = sqliteInfo.HeaderData;
                    backupApiRequest.SqliteHeaderChecksum = sqliteInfo.HeaderChecksum;
                    CapiTrace.WriteInfo(String.format("Sending %d bytes out of %d bytes total at offset %d. This is the last section of data.", backupApiRequest.Length, fr.length(), backupApiRequest.Offset));
                    RestHandler.PostApiCall(capiUrl, backupApiRequest, ApiResponse.class);

                    progressValue = progressValue + progressToAssign;
                    setUpdatingProgress();

                    //And we don't try to send again.
                    break;
                }

                // Reset on every other chunk, since the same request object is reused for all
                // chunks.
                backupApiRequest.Last = false;

                //Make the request
                CapiTrace.WriteInfo(String.format("Sending %d bytes out of %d bytes total at offset %d.", backupApiRequest.Length, fr.length(), backupApiRequest.Offset));
                RestHandler.PostApiCall(capiUrl, backupApiRequest, ApiResponse.class);

                progressValue = progressValue + progressToAssign;
                setUpdatingProgress();
            }

        } finally {
            new File(sqliteInfo.ZippedFilePath).delete();
        }
    }

    /**
     * Creates the study directory and works out which listed files differ locally. It fetches all
     * of them in one streamed response, read file by file in the order requested. It then runs the
     * local admin "apply_changes" step when needed. It returns true only when at least one file
     * was fetched.
     */
    private boolean downloadStudy(StudyFile[] studyFiles, Study study, String capiUrl, int finalProgress, boolean studyIsLoaded) throws Exception {
        boolean didDownloadStudyFile = false;
        //Make the study directory on the system. If it's already there, this call will exit silently.
        new File(study.StudyLocalPath).mkdirs();
        StudyFile[] studyFilesToDownload = DetermineFilesToDownload(studyFiles, study);
        if (studyFilesToDownload.length > 0) {
            //Split the download progress evenly between the files.
            double value = (double) finalProgress / studyFilesToDownload.length;

            //request API for files, and download them accordingly and replace local files if necessary.
            DownloadStudyApiRequest downloadRequest = new DownloadStudyApiRequest();
            downloadRequest.DeviceId = deviceId;
            downloadRequest.DeviceOS = Utils.GetDeviceOS();
            downloadRequest.Password = password;
            downloadRequest.StudyFiles = new String[studyFilesToDownload.length];
            for (int i = 0; i < studyFilesToDownload.length; i++) {
                downloadRequest.StudyFiles[i] = studyFilesToDownload[i].Name;
            }
            downloadRequest.StudyName = study.StudyName;
            downloadRequest.StudyPath = study.StudyServerPath;

            boolean downloadFilesFail = false;
            // The stream returns the files back to back in the order of the names in
            // downloadRequest.StudyFiles, and DownloadFile reads one section per call.
            try (NetworkStream ns = RestHandler.PostDownloadCall(capiUrl, downloadRequest)) {
                for (StudyFile file : studyFilesToDownload) {
                    // Check if internet connection is still available or not
                    if (!Utils.isNetworkAvailable(mCapi.cordova.getActivity())) {
                        downloadFilesFail = true;
                        CapiTrace.WriteWarning("Internet connectivity was lost while downloading study files.");
                        break;
                    }

                    if (!DownloadFile(file, study, ns)) {
                        downloadFilesFail = true; // must put it here, otherwises, it won't download next files after a fail file.
                    }
                    progressValue = progressValue + value;
                    setUpdatingProgress();
                }
            }

            // A single failed or missing file fails the whole sync. This happens before
            // ShouldApplyChanges is set, so the flag is not changed for the incomplete set.
            if (downloadFilesFail) {
                throw new InvalidOperationException("Some of the files could not be downloaded. This study cannot be launched until all study files are downloaded. The missing files will be downloaded next time the device syncs.");
            }

            // Saved as true before the apply step. If apply_changes throws, the stored flag stays
            // true and the next sync runs the apply step again.
            study.ShouldApplyChanges = true;
            CapiDal.SaveStudy(study, mCapi.cordova.getActivity());
            didDownloadStudyFile = true;
        }

        // Runs before the apply step, which reads AdminUsername and AdminPassword from the study.
        StudyDal.RefreshStudyVersionAndCredentials(study);

        // A study that is not loaded always goes through the apply step, even when no file was
        // downloaded.
        if (!studyIsLoaded && !study.ShouldApplyChanges) {
            study.ShouldApplyChanges = true;
        }
        CapiDal.SaveStudy(study, mCapi.cordova.getActivity());

        if (study.ShouldApplyChanges){
            HashMap<String, String> mapParams = new HashMap<>();
            mapParams.put("studyname", study.StudyName);
            mapParams.put("username", study.AdminUsername);
            mapParams.put("password", study.AdminPassword);
            mapParams.put("hid_api", "apply_changes");

            ApplyChangesApiResponse applyChangesResponse = RestHandler.PostLocalApiCall(study.LocalAdminLink, mapParams, ApplyChangesApiResponse.class);

            // A non-empty PasswordOffset means there is more to do: add_passwords is called again
            // with each returned offset until the offset comes back null or empty, with no limit
            // on rounds.
            if (applyChangesResponse.PasswordOffset != null && !applyChangesResponse.PasswordOffset.equals("")) {
                mapParams.put("hid_api", "add_passwords");
                while (applyChangesResponse.PasswordOffset != null && !applyChangesResponse.PasswordOffset.equals("")) {
                    mapParams.put("password_offset", applyChangesResponse.PasswordOffset);
                    applyChangesResponse = RestHandler.PostLocalApiCall(study.LocalAdminLink, mapParams, ApplyChangesApiResponse.class);
                }
            }
            // Cleared and saved only after every apply round succeeded; the study is then stamped
            // with this device's id.
            study.ShouldApplyChanges = false;
            CapiDal.SaveStudy(study, mCapi.cordova.getActivity());
            StudyDal.SetStudyDeviceId(study, deviceId, mCapi.cordova.getActivity());
        }
        // run uses this to pick the smaller (25) or larger (40) budget for the steps that follow.
        return didDownloadStudyFile; // returns whether study files were downloaded.
    }

    // DetermineFilesToDownload will compare local files with server files, and decide which files to download from the server.
    private StudyFile[] DetermineFilesToDownload(StudyFile[] files, Study study) throws Exception {
        // The directory is listed without the names and extensions passed in, such as the SQLite
        // database and its journal.
        File studyDir = new File(study.StudyLocalPath);
        // ignore file extensions in that list
        List<String> localFiles = FileUtils.ListFilesRecursively(studyDir, "config.cgi", ".sqlite", ".sqlite-journal", "qst.cgi", "error_log.cgi", "access.cgi");
        // With nothing local, every server file is downloaded and nothing is deleted.
        if (localFiles == null || localFiles.size() == 0){
            return files;
        }
        List<StudyFile> filesToDownload = new ArrayList<>();

        for (StudyFile file : files) {
            File localFile = new File(studyDir, file.Name);
            if (!localFile.exists()) {
                filesToDownload.add(file); // add to files to download if local file doesn't exist
            } else {
                String checksum = FileUtils.ComputeSha256Hash(localFile);
                if(!checksum.equals(file.Checksum)){
                    filesToDownload.add(file); // check sha256 and add to files to download if doesn't match.
                }
                // A local file is spared only when its listed path string equals new
                // File(studyDir, file.Name).getPath(); every path left in the list afterwards is
                // deleted.
                localFiles.remove(localFile.getPath()); // files known to the server are kept
            }

        }

        // Delete local files that the server did not list
        for (String localFile: localFiles)
        {
            File f = new File(localFile);
            f.delete();
        }
        return filesToDownload.toArray(new StudyFile[filesToDownload.size()]);
    }

    /**
     * Reads one file's section from the shared stream: a 64-bit length, then that many gzip bytes.
     * It unzips them into the cache and checks the size, SHA-256 and target location. Only then
     * does it move the file into the study directory. It never throws; any failure is logged and
     * returned as false.
     */
    private boolean DownloadFile(StudyFile file, Study study, NetworkStream ns) {
        String filePath = file.Name;
        CapiTrace.WriteInfo(String.format("Beginning download of file %s.", file.Name));
        if(filePath.startsWith("/")){
            filePath = filePath.substring(1);
        }
        // A leading slash is dropped and slashes become underscores, so "/js/app.js" uses cache
        // files js_app.js and js_app.js.gz and ends up at <StudyLocalPath>/js/app.js.
        String tempDecompressedFilePath = mCapi.cordova.getActivity().getCacheDir() + File.separator + filePath.replace('/','_');
        String tempNetworkFilePath = tempDecompressedFilePath + ".gz";
        String finalFilePath = study.StudyLocalPath + File.separator + filePath;
        boolean downloaded = false;

        try {
            long fileLength = ns.ReadInt64(false);
            CapiTrace.WriteInfo(String.format("Server file %s length is %d.", file.Name, fileLength));
            // A zero-length section is skipped without reading data, and the file still counts as
            // not downloaded.
            if(fileLength == 0){
                CapiTrace.WriteWarning(String.format("Server returned 0 bytes for file %s. Moving on.", file.Name));
            } else {
                ns.BufferedReadSectionToFile(fileLength, tempNetworkFilePath);

                try (FileInputStream fis = new FileInputStream(tempNetworkFilePath)) {
                    try (FileOutputStream fos = new FileOutputStream(tempDecompressedFilePath)) {
                        try (GZIPInputStream zis = new GZIPInputStream(fis)) {
                            StreamUtils.copyTo(zis, fos);
                        }
                    }
                }

                // Size is checked against the decompressed bytes, not the gzip section length.
                if(file.Size != new File(tempDecompressedFilePath).length()){
                    CapiTrace.WriteWarning(String.format("Server file %s has a length of %d but the unzipped file has a length of %d. Discarding file.",
                            file.Name, file.Size, new File(tempDecompressedFilePath).length()));
                } else {
                    String checksum = FileUtils.ComputeSha256Hash(new File(tempDecompressedFilePath));
                    if(!checksum.equals(file.Checksum)){
                        CapiTrace.WriteWarning(String.format("Server file %s checksum %s did not match the local file %s checksum %s. Discarding file.",
                                file.Name, file.Checksum, tempDecompressedFilePath, checksum));
                    } else {
                        File destFile = new File(finalFilePath);
                        // A name that canonicalises outside the study directory is rejected after
                        // passing the size and checksum checks.
                        if (!isInsideDirectory(new File(study.StudyLocalPath), destFile)) {
                            CapiTrace.WriteWarning(String.format("Server file %s resolves outside of the study directory. Discarding file.", file.Name));
                        } else {
                            if(destFile.exists()){
                                destFile.delete();
                            }
                            // Creates any subfolders the file name implies before the temporary
                            // file is renamed into place.
                            destFile.getParentFile().mkdirs();
                            new File(tempDecompressedFilePath).renameTo(destFile);
                            CapiTrace.WriteInfo(String.format("File %s downloaded successfully.", file.Name));
                            downloaded = true;
                        }
                    }
                }

            }

        } catch (Exception ex) {
            CapiTrace.WriteError(ex, String.format("Failed to download server file: %s", file.Name));
        } finally {
            //delete temp files
            File tmpDecompressedFile = new File(tempDecompressedFilePath);
            if (tmpDecompressedFile.exists()){
                tmpDecompressedFile.delete();
            }
            File tmpNetworkFile = new File(tempNetworkFilePath);
            if (tmpNetworkFile.exists()){
                tmpNetworkFile.delete();
            }
        }
        return downloaded;
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator stops "/data/study2/x" from matching base "/data/study". The directory itself does
     * not count as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Sends every intermediate "updating" status with the current progressValue through the
     * recurring response.
     */
    private void setUpdatingProgress() {
        StatusResult statusResult = new StatusResult();
        statusResult.Status = "updating";
        statusResult.ProgressValue = progressValue;
        mCapi.recurrentObjectResponse(mCallbackContext, statusResult);
    }

    /**
     * Sends the final "ready" or "deleted" status through a one-off response, without a progress
     * value.
     */
    private void setFinalUIStatus(String status) {
        StatusResult statusResult = new StatusResult();
        statusResult.Status = status;
        mCapi.objectResponse(mCallbackContext, statusResult);
    }

    /**
     * Builds the upload form of a SQLite file. The first sqliteHeaderLength bytes are kept apart,
     * base64url-encoded and hashed, and only the bytes after them are gzip-compressed into
     * zippedPath. The .gz file therefore never contains the header, which travels in
     * SqliteHeader and SqliteHeaderChecksum instead.
     */
    private SplitSqliteInfo prepareSqliteForUpload(String dbPath, String zippedPath) throws Exception {
        SplitSqliteInfo newSqliteInfo = new SplitSqliteInfo();
        newSqliteInfo.ZippedFilePath = zippedPath;

        //Calculate the sha_256 of the header using a message digest
        MessageDigest headerDigest = MessageDigest.getInstance("SHA-256");
        // Both streams are opened here, so the output is closed after the header is read and the
        // body is compressed.
        try (FileInputStream fis =  new FileInputStream(dbPath)) {
            try (FileOutputStream fos = new FileOutputStream(zippedPath)){
                try (BinaryFileReader fr = new BinaryFileReader(fis, true)) {
                    //copy the header from the file and calculate its hash
                    byte[] headerBytes = fr.readBytes(sqliteHeaderLength);
                    //Calculate the sha_256 of the raw bytes
                    byte[] sha_256 = headerDigest.digest(headerBytes);

                    newSqliteInfo.HeaderData = ByteArrayUtils.base64Url(headerBytes);
                    newSqliteInfo.HeaderChecksum = ByteArrayUtils.base64Url(sha_256);
                }
                // compress the rest of the file after the header
                try (GZIPOutputStream zos = new GZIPOutputStream(fos)) {
                    StreamUtils.copyTo(fis, zos);
                }

                // Generate a sha256 over the zipped file.
                newSqliteInfo.ZippedChecksum = FileUtils.ComputeSha256Hash(new File(zippedPath));
            }
        }

        return newSqliteInfo;
    }
}
