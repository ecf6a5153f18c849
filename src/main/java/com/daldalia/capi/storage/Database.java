/*
 * SQLite helper for the "capi_android" database at schema version 3, holding a `studies` table and
 * a `projects` table keyed by link. onCreate builds the full current schema for a fresh install,
 * while onUpgrade runs each migration step in order from the stored version up to the new one. The
 * version 2 to 3 step fills its new columns by reading each study's files under the app files
 * directory.
 */
package com.daldalia.capi.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.StudyUtils;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Database extends SQLiteOpenHelper implements AutoCloseable {
    private Context mContext;
    public Database(Context context) {
        super(context, "capi_android", null, 3);

        this.mContext = context;
    }

    public Context getContext() { return this.mContext; }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate must already produce the version 3 layout, including the columns that the
        // upgrade steps add, because onUpgrade is not run for a fresh install.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `studies` (`id` TEXT COLLATE NOCASE NOT NULL,`project_link` TEXT COLLATE NOCASE NOT NULL,`project_name` TEXT COLLATE NOCASE NOT NULL,`study_server_path` TEXT COLLATE NOCASE NOT NULL,`study_name` TEXT COLLATE NOCASE NOT NULL,`last_sync` INTEGER NOT NULL,`should_apply_changes` INTEGER NOT NULL,`admin_username` TEXT COLLATE BINARY NULL,`admin_password` TEXT COLLATE BINARY NULL,`perl_files_version` TEXT COLLATE BINARY NULL,PRIMARY KEY(`id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`link` TEXT COLLATE NOCASE NOT NULL,`password` TEXT,`deleting` INTEGER NOT NULL,PRIMARY KEY(`link`))");

            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            CapiTrace.WriteError(e, "Unable to create capi database.");
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The pre-increment makes each pass run the step that reaches the next version, so
            // going from 1 to 3 runs upgradeV1ToV2 and then upgradeV2toV3.
            for (int version = oldVersion; version < newVersion; ) {
                switch (++version) {
                    case 2:
                        this.upgradeV1ToV2(db);
                        break;
                    case 3:
                        this.upgradeV2toV3(db);
                        break;
                    default:
                        CapiTrace.WriteError(String.format("We didn't write code to do a database upgrade, oops! Version is %d.", version));
                }
            }
        }
        catch (Exception ex) {
            CapiTrace.WriteError(ex, "Unable to upgrade database!");
        }
    }

    private void upgradeV1ToV2(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // The DEFAULT 0 gives every existing row a value, which the NOT NULL constraint
            // requires.
            db.execSQL("ALTER TABLE `studies` ADD COLUMN `should_apply_changes` INTEGER NOT NULL DEFAULT 0;");
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * An IOException from reading the study files skips setTransactionSuccessful, so the new
     * columns and any updates are rolled back.
     */
    private void upgradeV2toV3(SQLiteDatabase db) throws IOException {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE `studies` ADD COLUMN `admin_username` TEXT COLLATE BINARY;");
            db.execSQL("ALTER TABLE `studies` ADD COLUMN `admin_password` TEXT COLLATE BINARY;");
            db.execSQL("ALTER TABLE `studies` ADD COLUMN `perl_files_version` TEXT COLLATE BINARY;");
            // All rows are collected first and the updates run only after the cursor is closed, so
            // the table is not written while it is being read.
            ArrayList<ToV3Data> list = new ArrayList<>();
            try( Cursor cursor = db.rawQuery("SELECT `id`, `project_name`, `study_name` FROM `studies`;", null) ) {
                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    ToV3Data tempData = new ToV3Data();

                    tempData.Id = cursor.getString(0);
                    String projectName = cursor.getString(1);
                    String studyAlias = cursor.getString(2);

                    // For example, project "p" with study "s" gives files/projects/p/s, the admin
                    // script files/projects/p/s/cgi-bin/admin.pl, and the config file
                    // files/projects/p/s/admin/s_config.cgi.
                    String basePath = this.mContext.getFilesDir() + File.separator + "projects" + File.separator + projectName + File.separator + studyAlias;

                    String perlAdminPath = basePath + File.separator + "cgi-bin" + File.separator + "admin.pl";
                    tempData.PerlFilesVersion = StudyUtils.GetSurveyPerlFilesVersion(new File(perlAdminPath));

                    String configPath = basePath + File.separator + "admin" + File.separator + studyAlias + "_config.cgi";
                    File configFile = new File(configPath);

                    // Without a config file the username and password stay null and are stored as
                    // NULL.
                    if(configFile.exists()) {
                        HashMap<String, String> commandsHash = StudyUtils.ReadStudyConfigFile(configFile);
                        tempData.AdminUsername = commandsHash.get("admin_username");
                        tempData.AdminPassword = commandsHash.get("admin_password");
                    }

                    list.add(tempData);
                }
            }

            String updateQuery = "UPDATE `studies` SET `admin_username` = ?, `admin_password` = ?, `perl_files_version` = ? WHERE `id` = ?;";
            for(ToV3Data item : list) {
                // A missing version is stored as NULL; otherwise its string form from getValue is
                // stored.
                db.execSQL(updateQuery, new Object[] { item.AdminUsername, item.AdminPassword, item.PerlFilesVersion == null ? null : item.PerlFilesVersion.getValue(), item.Id });
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Holds one study's values read from disk until the update pass.
     */
    private static class ToV3Data {
        public String Id;
        public String AdminUsername;
        public String AdminPassword;
        public Semver PerlFilesVersion;
    }
}
