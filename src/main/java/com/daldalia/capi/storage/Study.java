/*
 * Study entry whose non-transient fields match `studies` columns. The transient fields, including
 * the admin credentials and the script version, are runtime values that Java serialization skips.
 */
package com.daldalia.capi.storage;

import com.vdurmont.semver4j.Semver;

import java.util.UUID;

public class Study {
    /**
     * Each new instance gets a fresh random UUID unless the caller assigns a stored id.
     */
    public String Id = UUID.randomUUID().toString();

    public String ProjectLink;

    public String ProjectName;

    public String StudyServerPath;

    public String StudyName;

    public long LastSync;

    public boolean ShouldApplyChanges;

    public transient String StudyLocalPath;

    public transient int Completes;

    public transient String LocalAdminLink;

    public transient String LocalLaunchSurveyLink;

    public transient int Disqualifieds;

    public transient int Incompletes;

    public transient  int RecordsPendingUpload;

    public transient String AdminUsername;

    public transient String AdminPassword;

    public transient Semver SurveyPerlFilesVersion;
}
