/*
 * Reads and writes the `studies` and `projects` tables of the app's SQLite database through a
 * Database helper. Each public method opens its own helper and writable connection and closes both
 * through try-with-resources, so no connection is shared between calls. Study reads map a fixed
 * column order through LoadStudy, which also builds local file paths and localhost survey links,
 * and may pull respondent data through StudyDal. Saves work as an upsert: an UPDATE by key, then
 * an INSERT when SQLite's changes() shows no row was touched.
 */
package com.daldalia.capi.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.daldalia.capi.utils.InvalidOperationException;
import com.daldalia.capi.utils.PortSingleton;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class CapiDal
{
    /**
     * Looks up one study by its `id`. Returns null when no row matches, otherwise the mapped Study
     * from LoadStudy.
     */
    public static Study GetStudy (String studyId, Context context)
            throws InvalidOperationException, IOException, URISyntaxException
    {
        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                // The selected column order must match the positional indexes LoadStudy reads (0 =
                // id through 9 = perl_files_version).
                try (Cursor cursor = connection.rawQuery (
                        "SELECT " +
                                "`id`, " +
                                "`project_link`, " +
                                "`project_name`, " +
                                "`study_server_path`, " +
                                "`study_name`, " +
                                "`last_sync`, " +
                                "`should_apply_changes`, " +
                                "`admin_username`, " +
                                "`admin_password`, " +
                                "`perl_files_version`" +
                                " FROM `studies` WHERE id = ?;",
                        new String[]{studyId}))
                {

                    return cursor.moveToFirst () ? LoadStudy (cursor, context) : null;
                }
            }
        }
    }

    /**
     * Returns every stored study in the order SQLite yields them, since the query has no ORDER BY.
     * Returns an empty list when the table has no rows.
     */
    public static List<Study> GetStudies (Context context)
            throws InvalidOperationException, IOException, URISyntaxException
    {
        List<Study> result = new ArrayList<> ();

        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                try (Cursor cursor = connection.rawQuery (
                        "SELECT " +
                                "`id`, " +
                                "`project_link`, " +
                                "`project_name`, " +
                                "`study_server_path`, " +
                                "`study_name`, " +
                                "`last_sync`, " +
                                "`should_apply_changes`, " +
                                "`admin_username`, " +
                                "`admin_password`, " +
                                "`perl_files_version`" +
                                " FROM `studies`;",
                        null))
                {
                    // On an empty cursor moveToFirst fails and isAfterLast reports true, so the
                    // body never runs and the list stays empty.
                    for (cursor.moveToFirst (); !cursor.isAfterLast (); cursor.moveToNext ())
                    {
                        result.add (LoadStudy (cursor, context));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same mapping as GetStudies, limited to rows whose `project_link` equals the given value
     * exactly.
     */
    public static List<Study> GetStudiesFromProject (String projectLink, Context context)
            throws InvalidOperationException, IOException, URISyntaxException
    {
        List<Study> result = new ArrayList<> ();

        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                try (Cursor cursor = connection.rawQuery (
                        "SELECT " +
                                "`id`, " +
                                "`project_link`, " +
                                "`project_name`, " +
                                "`study_server_path`, " +
                                "`study_name`, " +
                                "`last_sync`, " +
                                "`should_apply_changes`, " +
                                "`admin_username`, " +
                                "`admin_password`, " +
                                "`perl_files_version`" +
                                " FROM `studies` WHERE `project_link` = ?;",
                        new String[]{projectLink}))
                {

                    for (cursor.moveToFirst (); !cursor.isAfterLast (); cursor.moveToNext ())
                    {
                        result.add (LoadStudy (cursor, context));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Maps the current cursor row into a Study by column position. It then derives the local
     * folder, optionally loads respondent data, and builds the two localhost links, so each loaded
     * study needs both the context and the port.
     */
    private static Study LoadStudy (Cursor cursor, Context context)
            throws IOException, URISyntaxException
    {
        Study study = new Study ();

        study.Id = cursor.getString (0);
        study.ProjectLink = cursor.getString (1);
        study.ProjectName = cursor.getString (2);
        study.StudyServerPath = cursor.getString (3);
        study.StudyName = cursor.getString (4);
        study.LastSync = cursor.getLong (5);
        // The flag counts as true only when the stored integer is exactly 1; any other value reads
        // as false.
        study.ShouldApplyChanges = cursor.getInt (6) == 1;

        // Columns 7 to 9 may be NULL; when they are, the matching fields keep whatever value a new
        // Study starts with.
        if (!cursor.isNull (7))
        {
            study.AdminUsername = cursor.getString (7);
        }

        if (!cursor.isNull (8))
        {
            study.AdminPassword = cursor.getString (8);
        }

        if (!cursor.isNull (9))
        {
            // The stored text is parsed back into a Semver; SaveStudy writes it with getValue(),
            // so the two stay in the same format.
            study.SurveyPerlFilesVersion = new Semver (cursor.getString (9));
        }

        // Layout is <filesDir>/projects/<ProjectName>/<StudyName>, e.g. project "p" and study "s"
        // give ".../files/projects/p/s".
        study.StudyLocalPath = context.getFilesDir () +
                File.separator + "projects" + File.separator + study.ProjectName + File.separator + study.StudyName;

        // For that example the checked file is ".../projects/p/s/admin/s.sqlite"; respondent info
        // is loaded only when it is already on disk.
        File studyDBLocalPath = new File (study.StudyLocalPath + File.separator + "admin" + File.separator + study.StudyName + ".sqlite");
        if (studyDBLocalPath.exists ())
        {
            StudyDal.SetStudyRespondentInfo (study, context);
        }

        URI studyLinkUri = new URI (null, String.format (
                "http://localhost:%d/%s/%s/cgi-bin/ciwweb.pl?hid_studyname=%s&hid_pagenum=0&hid_javascript=1",
                PortSingleton.getPort (),
                study.ProjectName,
                study.StudyName,
                study.StudyName),
                null);
        // toASCIIString also percent-encodes any non-ASCII characters, so the stored link is plain
        // ASCII.
        study.LocalLaunchSurveyLink = studyLinkUri.toASCIIString ();

        // The admin link follows the same pattern and encoding, ending at admin.pl with no query
        // string.
        URI studyAdminUri = new URI (null, String.format (
                "http://localhost:%d/%s/%s/cgi-bin/admin.pl",
                PortSingleton.getPort (),
                study.ProjectName,
                study.StudyName),
                null);
        study.LocalAdminLink = studyAdminUri.toASCIIString ();

        return study;
    }

    /**
     * Upserts a study keyed by its Id. It tries an UPDATE of every other column first and falls
     * back to an INSERT of the full row.
     */
    public static void SaveStudy (Study study, Context context)
    {
        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                // Android binds a Boolean argument as 1 or 0, which matches the `== 1` check in
                // LoadStudy.
                connection.execSQL (
                        "UPDATE `studies` SET " +
                                "`project_link` = ?, " +
                                "`project_name` = ?, " +
                                "`study_server_path` = ?, " +
                                "`study_name` = ?, " +
                                "`last_sync` = ?, " +
                                "`should_apply_changes` = ?, " +
                                "`admin_username` = ?, " +
                                "`admin_password` = ?, " +
                                "`perl_files_version` = ? " +
                                "WHERE `id` = ?;",
                        new Object[]{
                                study.ProjectLink,
                                study.ProjectName,
                                study.StudyServerPath,
                                study.StudyName,
                                study.LastSync,
                                study.ShouldApplyChanges,
                                study.AdminUsername,
                                study.AdminPassword,
                                study.SurveyPerlFilesVersion == null ? null : study.SurveyPerlFilesVersion.getValue (),
                                study.Id
                        });

                // No row was updated, so the study is new
                if (GetRowsAffected (connection) != 1)
                {
                    // The INSERT lists Id first while the UPDATE lists it last; each argument
                    // array must follow its own statement's placeholder order.
                    connection.execSQL (
                            "INSERT INTO `studies` " +
                                    "(" +
                                    "`id`, " +
                                    "`project_link`, " +
                                    "`project_name`, " +
                                    "`study_server_path`, " +
                                    "`study_name`, " +
                                    "`last_sync`, " +
                                    "`should_apply_changes`, " +
                                    "`admin_username`, " +
                                    "`admin_password`, " +
                                    "`perl_files_version`" +
                                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                            new Object[]{
                                    study.Id,
                                    study.ProjectLink,
                                    study.ProjectName,
                                    study.StudyServerPath,
                                    study.StudyName,
                                    study.LastSync,
                                    study.ShouldApplyChanges,
                                    study.AdminUsername,
                                    study.AdminPassword,
                                    study.SurveyPerlFilesVersion == null ? null : study.SurveyPerlFilesVersion.getValue ()
                            });
                }
            }
        }
    }

    /**
     * Removes the study row with this id; when no row matches, nothing changes and no error is
     * raised.
     */
    public static void DeleteStudy (String id, Context context)
    {
        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                connection.execSQL (
                        "DELETE FROM `studies` WHERE id = ?;",
                        new Object[]{id});
            }
        }
    }

    /**
     * Counts the studies that point at a project link. COUNT(*) always yields one row, so the 0
     * default is kept only if that row cannot be read.
     */
    public static int GetStudyCountForProjectLink (String projectLink, Context context)
    {
        int result = 0;

        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                try (Cursor cursor = connection.rawQuery (
                        "SELECT COUNT(*) FROM `studies` WHERE `project_link` = ?;",
                        new String[]{projectLink}))
                {
                    if (cursor.moveToFirst ())
                    {
                        result = cursor.getInt (0);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks up a project by its link; returns null when none exists.
     */
    public static Project GetProject (String link, Context context)
    {
        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                // Column order here must match LoadProject's indexes: 0 = link, 1 = password, 2 =
                // deleting.
                try (Cursor cursor = connection.rawQuery (
                        "SELECT " +
                                "`link`, " +
                                "`password`, " +
                                "`deleting`" +
                                " FROM `projects` WHERE link = ?;",
                        new String[]{link}))
                {

                    return cursor.moveToFirst () ? LoadProject (cursor) : null;
                }
            }
        }
    }

    /**
     * Returns all projects sorted by `link`, or an empty list when there are none.
     */
    public static List<Project> GetProjects (Context context)
    {
        List<Project> result = new ArrayList<> ();

        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                try (Cursor cursor = connection.rawQuery (
                        "SELECT " +
                                "`link`, " +
                                "`password`, " +
                                "`deleting`" +
                                " FROM `projects`" +
                                " ORDER BY `link`;",
                        null))
                {
                    for (cursor.moveToFirst (); !cursor.isAfterLast (); cursor.moveToNext ())
                    {
                        result.add (LoadProject (cursor));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Maps the current cursor row into a Project; a NULL password leaves the field at its initial
     * value.
     */
    private static Project LoadProject (Cursor cursor)
    {
        Project project = new Project ();

        project.Link = cursor.getString (0);

        if (!cursor.isNull (1))
        {
            project.Password = cursor.getString (1);
        }

        // Only a stored 1 means the project is marked as deleting; SaveProject writes exactly 1 or
        // 0.
        project.Deleting = cursor.getInt (2) == 1;

        return project;
    }

    /**
     * Upserts a project keyed by `link`. The link itself is never changed by the UPDATE, so
     * renaming a project means deleting the old row and saving a new one.
     */
    public static void SaveProject (Project project, Context context)
    {
        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                // The boolean is converted to 1 or 0 here by hand, while SaveStudy passes its
                // Boolean straight through.
                connection.execSQL (
                        "UPDATE `projects` SET " +
                                "`password` = ?, " +
                                "`deleting` = ? " +
                                "WHERE `link` = ?;",
                        new Object[]{
                                project.Password,
                                project.Deleting ? 1 : 0,
                                project.Link
                        });

                // No row was updated, so the project is new
                if (GetRowsAffected (connection) != 1)
                {
                    connection.execSQL (
                            "INSERT INTO `projects` " +
                                    "(" +
                                    "`link`, " +
                                    "`password`, " +
                                    "`deleting`" +
                                    ") VALUES (?, ?, ?);",
                            new Object[]{
                                    project.Link,
                                    project.Password,
                                    project.Deleting ? 1 : 0
                            });
                }
            }
        }
    }

    /**
     * Deletes only the `projects` row; studies that reference this link through `project_link` are
     * left untouched.
     */
    public static void DeleteProject (String link, Context context)
    {
        try (Database db = new Database (context))
        {
            try (SQLiteDatabase connection = db.getWritableDatabase ())
            {
                connection.execSQL (
                        "DELETE FROM `projects` WHERE `link` = ?;",
                        new Object[]{link});
            }
        }
    }

    /**
     * Runs SQLite's changes(), which reports how many rows the most recent INSERT, UPDATE or
     * DELETE on this connection changed. It must be called on the same open connection right after
     * the UPDATE, before any other write. The long result is narrowed to int.
     */
    private static int GetRowsAffected (SQLiteDatabase connection)
    {
        try (SQLiteStatement statement = connection.compileStatement ("SELECT changes();"))
        {
            return (int) statement.simpleQueryForLong ();
        }
    }
}
