/*
 * Tests the app's storage without the fixture: a database built by hand at version 1 is upgraded
 * when CapiDal next reads it, taking each study's credentials and Perl file version from the
 * study's folder under files/projects. StudyDal then picks by that version where credentials come
 * from: the config file before 9.13, a generated or given access file from 9.13 on. writeStudy
 * lays out the files both tests read, and assertAccessFileHolds checks an access file's salted
 * hash.
 */
package com.daldalia.capi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.storage.StudyDal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's database upgrade and a study's admin credentials. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneDatabaseIsUpgradedWithEachStudysCredentialsAndVersion() throws Exception {
        File studyDir = writeStudy("P", "S", "9_12_1", "admin_username:boss\nadmin_password:pw:1\n");
        // The version 1 schema, with none of the columns the upgrade adds; setVersion(1) makes the
        // next open through CapiDal upgrade it.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("capi_android"), null)) {
            db.execSQL("CREATE TABLE `studies` (`id` TEXT NOT NULL, `project_link` TEXT NOT NULL, `project_name` TEXT NOT NULL, `study_server_path` TEXT NOT NULL, `study_name` TEXT NOT NULL, `last_sync` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            db.execSQL("CREATE TABLE `projects` (`link` TEXT NOT NULL, `password` TEXT, `deleting` INTEGER NOT NULL, PRIMARY KEY(`link`))");
            // Study s1 has the folder written above; s2 has none.
            db.execSQL("INSERT INTO `studies` VALUES ('s1', 'http://h/P', 'P', 'P/S', 'S', 42)");
            db.execSQL("INSERT INTO `studies` VALUES ('s2', 'http://h/P', 'P', 'P/T', 'T', 0)");
            db.setVersion(1);
        }

        Study study = CapiDal.GetStudy("s1", context);
        assertEquals(42, study.LastSync);
        // Rows from version 1 get ShouldApplyChanges false, while last_sync 42 is carried over.
        assertFalse(study.ShouldApplyChanges);
        assertEquals("boss", study.AdminUsername);
        // The password is everything after the first colon, so admin_password:pw:1 gives pw:1.
        assertEquals("pw:1", study.AdminPassword);
        // The version comes from the admin.pl header with underscores read as dots: 9_12_1 gives
        // 9.12.1.
        assertEquals("9.12.1", study.SurveyPerlFilesVersion.getValue());
        // The folder writeStudy made for project P and study S.
        assertEquals(studyDir.getPath(), study.StudyLocalPath);
        // Without a study folder the credentials and version stay null rather than failing the
        // upgrade.
        Study withoutFiles = CapiDal.GetStudy("s2", context);
        assertNull(withoutFiles.AdminUsername);
        assertNull(withoutFiles.SurveyPerlFilesVersion);
    }

    @Test
    public void credentialsComeFromTheConfigFileBefore9_13AndAnAccessFileFrom9_13() throws Exception {
        Study old = study(writeStudy("P", "Old", "9_12_9", "admin_username:boss\nadmin_password:pw\n"), "Old");
        StudyDal.RefreshStudyVersionAndCredentials(old);
        assertEquals("boss pw", old.AdminUsername + " " + old.AdminPassword);
        // 9.12.9 is below 9.13, so no access file is written.
        assertFalse(new File(old.StudyLocalPath, "admin/Old_access.cgi").exists());

        Study generated = study(writeStudy("P", "New", "9_13_0", null), "New");
        StudyDal.RefreshStudyVersionAndCredentials(generated);
        assertEquals("admin", generated.AdminUsername);
        // With no config file from 9.13 on, the username is admin and the password 20 letters and
        // digits starting with a letter.
        assertTrue(generated.AdminPassword.matches("[A-Za-z][A-Za-z0-9]{19}"));
        assertAccessFileHolds(new File(generated.StudyLocalPath, "admin/New_access.cgi"), "admin", generated.AdminPassword);

        Study given = study(writeStudy("P", "Given", "10_0_0", null), "Given");
        given.AdminUsername = "boss";
        given.AdminPassword = "pw";
        // Credentials already on the study are written to the access file as given.
        StudyDal.RefreshStudyVersionAndCredentials(given);
        File access = new File(given.StudyLocalPath, "admin/Given_access.cgi");
        assertAccessFileHolds(access, "boss", "pw");

        // An access file already there is left as it is, and so are the study's credentials.
        String content = Files.readString(access.toPath());
        // Changed after the file exists, the password stays on the study but does not reach the
        // file.
        given.AdminPassword = "other";
        StudyDal.RefreshStudyVersionAndCredentials(given);
        assertEquals(content, Files.readString(access.toPath()));
        assertEquals("other", given.AdminPassword);
    }

    private File writeStudy(String project, String name, String version, String config) throws Exception {
        File dir = new File(context.getFilesDir(), "projects/" + project + "/" + name);
        new File(dir, "cgi-bin").mkdirs();
        new File(dir, "admin").mkdirs();
        // The admin.pl header line is where these tests put the version that StudyDal reads.
        Files.writeString(new File(dir, "cgi-bin/admin.pl").toPath(), "#!/usr/bin/perl\n# Admin module Ver " + version + "\n");
        // A null config writes no config file, as for the studies from 9.13 on.
        if (config != null) {
            Files.writeString(new File(dir, "admin/" + name + "_config.cgi").toPath(), config);
        }
        return dir;
    }

    private static Study study(File dir, String name) {
        Study study = new Study();
        study.StudyName = name;
        study.StudyLocalPath = dir.getPath();
        return study;
    }

    private static void assertAccessFileHolds(File access, String username, String password) throws Exception {
        // Matches one entry "USER" => { "Salt" => "...", "Password" => "..." }; group 1 is the
        // user, 2 the salt, 3 the stored hash.
        Matcher m = Pattern.compile("\"(\\w+)\" =>\\s*\\{\\s*\"Salt\" => \"([^\"]+)\",\\s*\"Password\" => \"([^\"]+)\"")
                .matcher(Files.readString(access.toPath()));
        assertTrue(m.find());
        assertEquals(username, m.group(1));
        // The stored hash is the SHA-256 of the salt followed by the password, in standard Base64
        // without line breaks.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((m.group(2) + password).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.encodeToString(hash, Base64.NO_WRAP), m.group(3));
    }
}
