/*
 * Builds a log upload request from the details Utils.getAboutLogInfo returns, the caller's
 * description and contact values and the links of stored projects. It then attaches a gzip of the
 * current log file with its SHA-256 checksum, posts the request, and empties the log. The gzip
 * exists in the app cache only during the call. The progress overlay in the web view is hidden
 * whether the upload succeeds, fails or returns early.
 */
package com.daldalia.capi.tasks;

import com.daldalia.capi.Models.ApiResponse;
import com.daldalia.capi.Models.LogUploadApiRequest;
import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.utils.BinaryFileReader;
import com.daldalia.capi.utils.ByteArrayUtils;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.FileUtils;
import com.daldalia.capi.utils.RestHandler;
import com.daldalia.capi.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;

public class UploadLogFileTask extends ITask {
	// A Java system property of the same name points the upload at another logs service.
	private static final String uploadLogsUrl = System.getProperty("uploadLogsUrl", "https://capiservices.daldalia.com/v1.2/Logs/Upload");
	private final String description;
	private final String adminEmail;
	private final String contactInfo;

	public UploadLogFileTask(CapiBridge capi, CallbackContext ctx, String description, String adminEmail, String contactInfo) {
		super(capi, ctx);
		this.description = description;
		this.adminEmail = adminEmail;
		this.contactInfo = contactInfo;
	}

	@Override
	protected void run() throws Exception {
		try {
			File logFile = new File(CapiTrace.getLogPath());
			if (!logFile.exists()) {
				mCapi.errorResponse(mCallbackContext, "The log file does not exist.");
				return;
			}

			// A fixed name in the cache folder, so any leftover copy from an earlier run is
			// overwritten by the gzip step and removed in the finally below.
			File gzipFile = new File(mCapi.cordova.getActivity().getCacheDir(), "log.gz");

			try {
				LogUploadApiRequest request = Utils.getAboutLogInfo(mCapi.cordova.getActivity());
				// Each non-null declared field of the request is written to the log before the log
				// is compressed, so these lines end up inside the uploaded file.
				for(Field f : request.getClass().getDeclaredFields()) {
					String fieldName = f.getName();
					Object fieldValue = f.get(request);
					if(fieldValue != null)
					{
						String message = String.format("%s : %s", fieldName, fieldValue.toString());
						CapiTrace.WriteInfo(message);
					}
				}
				request.AdminEmail = adminEmail;
				request.ContactInfo = contactInfo;
				request.Description = description;

				// Every stored project's link is both logged and added to ProjectUrls.
				for(Project p : CapiDal.GetProjects(mCapi.cordova.getActivity())){
					String message = String.format("Synced project URL: %s", p.Link);
					CapiTrace.WriteInfo(message);
					request.ProjectUrls.add(p.Link);
				}

				// The checksum is taken over the gzip bytes, not the raw log, so it describes the
				// data that is actually sent.
				String checksum = FileUtils.GZipAndChecksumFile(logFile, gzipFile);

				try (BinaryFileReader reader = new BinaryFileReader(new FileInputStream(gzipFile))) {
					// The compressed file is sent whole, as URL-safe base64 with no padding or
					// line breaks.
					String base64 = ByteArrayUtils.base64Url(reader.readRemainingBytes());
					request.Checksum = checksum;
					request.Data = base64;
				}

				RestHandler.PostApiCall(uploadLogsUrl, request, ApiResponse.class);
				// Truncation and the success reply come only after PostApiCall returns; if it
				// throws, both are skipped and the log is left untouched.
				CapiTrace.TruncateLogFile();
				mCapi.successResponse(mCallbackContext, "The logs have been uploaded successfully.");
			} finally {
				if (gzipFile.exists()) {
					gzipFile.delete();
				}
			}
		} finally {
			mCapi.executeJavascript("HideProgressOverlay();");
		}
	}
}
