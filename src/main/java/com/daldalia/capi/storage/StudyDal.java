/*
 * Works directly on a study's on-disk files: checking that they exist, reading and writing its
 * SQLite database, and creating its admin access file. Every database method opens its own
 * connection through CreateConnection, either to the study's own admin database or to a same-named
 * copy in the app cache directory. Each method closes that connection before returning, so calls
 * share no open state and can run in any order. The backup helpers remove respondents from the
 * cache copy. RemoveRespondentsFromMainAndBackup splits a list of respondents so that the main
 * file drops them and the cache copy keeps only them.
 */
package com.daldalia.capi.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Pair;

import com.daldalia.capi.Models.DeleteRespondent;
import com.daldalia.capi.utils.StringUtils;
import com.daldalia.capi.utils.StudyUtils;
import com.vdurmont.semver4j.Semver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Data access methods that typically require working directly with a study's SQLite file.
 */
public class StudyDal {

    /**
     * Perl file versions at or above this value keep credentials in a salted `_access.cgi` file;
     * older ones keep them in `_config.cgi`.
     */
    private static final Semver minimumVersionForUserAccessFile = new Semver("9.13.0");

    /**
     * Returns a value indicating whether the local, on-disk resources for a study exist.
     *
     * @param study A {@link Study} object.
     * @return A value indicating whether the local, on-disk resources for a study exist.
     */
    public static boolean StudyIsLoaded(Study study) {
        // A study counts as loaded only when its folder exists and both the `_qst.cgi` file and
        // the `.sqlite` file are present under its admin folder; a missing folder short-circuits
        // to false.
        File studyDir = new File(study.StudyLocalPath);
        if (studyDir.exists()) {
            File adminDir = new File(studyDir, "admin");
            return new File(adminDir,study.StudyName + "_qst.cgi").exists() &&
                new File(adminDir, study.StudyName + ".sqlite").exists();
        }
        return false;
    }

    /**
     * Updates a {@link Study} object with the version of its Perl files and its credentials. If the
     * credentials are empty and the version requires it, then new ones will be generated.
     *
     * @param study A {@link Study} object.
     */
    public static void RefreshStudyVersionAndCredentials(Study study) throws IOException,NoSuchAlgorithmException {
        // Picks the credential source from the Perl version read out of `cgi-bin/admin.pl`.
        File studyDir = new File(study.StudyLocalPath);
        File cgibinDir = new File(studyDir,"cgi-bin");
        File adminDir = new File(studyDir, "admin");

        study.SurveyPerlFilesVersion = StudyUtils.GetSurveyPerlFilesVersion(
            new File(cgibinDir, "admin.pl"));

        // A null version is treated like an old one. For example, 9.12.9 reads `_config.cgi`,
        // while 9.13.0 or later uses `_access.cgi`.
        if (study.SurveyPerlFilesVersion == null ||
            (!study.SurveyPerlFilesVersion.isEqualTo(minimumVersionForUserAccessFile) &&
            !study.SurveyPerlFilesVersion.isGreaterThan(minimumVersionForUserAccessFile))) {

            File configFile = new File(adminDir, String.format("%s_config.cgi",
                study.StudyName));
            // With no config file, the study's current credentials are left untouched.
            if (configFile.exists()) {
                HashMap<String,String> configValues = StudyUtils.ReadStudyConfigFile(configFile);
                study.AdminUsername = configValues.get("admin_username");
                study.AdminPassword = configValues.get("admin_password");
            }
        } else {
            File userAccessFile = new File(adminDir, String.format("%s_access.cgi",
                study.StudyName));
            // An existing access file is never rewritten and the study's credentials stay as they
            // are; only a missing file leads to a write.
            boolean accessFileExists = userAccessFile.exists();
            boolean hasCredentials = !StringUtils.isNullOrEmpty(study.AdminUsername) &&
                !StringUtils.isNullOrEmpty(study.AdminPassword);

            // Stored credentials are hashed into a new access file, so the study keeps its known
            // login.
            if (!accessFileExists && hasCredentials) {
                Pair<String,String> hashedPassword = HashPassword(study.AdminPassword);
                WriteUserAccessFile(userAccessFile, study.AdminUsername, hashedPassword.first,
                    hashedPassword.second);
            } else if (!accessFileExists) {
                // With no stored credentials and no access file, a fresh `admin` login with a
                // random password is created and kept on the study object.
                study.AdminUsername = "admin";
                study.AdminPassword = GenerateRandomPassword();
                Pair<String,String> hashedPassword = HashPassword(study.AdminPassword);
                WriteUserAccessFile(userAccessFile, study.AdminUsername, hashedPassword.first,
                    hashedPassword.second);
            }
        }
    }

    /**
     * Sets respondent information values on a {@link Study} object.
     *
     * @param study A {@link Study} object.
     */
    public static void SetStudyRespondentInfo(Study study, Context applicationContext)
        throws IOException {

        // Reset the counts.
        study.Completes = 0;
        study.Disqualifieds = 0;
        study.Incompletes = 0;
        study.RecordsPendingUpload = 0;

        // Opens the main study database, not the cache copy.
        try (SQLiteDatabase db = CreateConnection(study, false, applicationContext)) {
            // Counts respondents per status in the first data table; the counts were reset above,
            // so a status with no rows stays at zero.
            try (Cursor query = db.rawQuery(String.format(
                "SELECT `sys_RespStatus`, COUNT(*) FROM `%s_data1` GROUP BY " +
                    "`sys_RespStatus` ORDER BY `sys_RespStatus` DESC;", study.StudyName), null)) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    int respStatus = query.getInt(0);
                    // Only statuses 2, 4 and 5 are recorded; rows with any other status are
                    // counted by the query but ignored here.
                    switch (respStatus) {
                        case 2: { // Incompletes
                            study.Incompletes = query.getInt(1);
                            break;
                        }
                        case 4: { // DisqualList;
                            study.Disqualifieds = query.getInt(1);
                            break;
                        }
                        case 5: { // Completes.
                            study.Completes = query.getInt(1);
                            break;
                        }
                    }
                    query.moveToNext();
                }
            }

            // Records that ended after the last sync time are counted as still pending upload.
            try (Cursor query = db.rawQuery(String.format("SELECT COUNT(*) FROM `%s_data1` WHERE " +
                "`sys_EndTimeStamp` > ?;", study.StudyName),
                new String[] {Long.toString(study.LastSync)})) {
                if (query.moveToFirst())
                    study.RecordsPendingUpload = query.getInt(0);
            }
        }
    }

    /**
     * Writes the device id into every row of the study's `_info` table in the main database.
     */
    public static void SetStudyDeviceId(Study study, String deviceId, Context applicationContext)
        throws IOException {

        try (SQLiteDatabase db = CreateConnection(study, false, applicationContext)) {
            db.execSQL(String.format("UPDATE `%s_info` SET `capi_deviceid` = ?;",
                study.StudyName), new Object[] {deviceId});
        }
    }

    /**
     * Reads the highest table number listed in the study's `_map` table, which callers pass as
     * `numberOfDataTables` so they can walk `_data1` through `_dataN`.
     */
    public static int GetNumberOfDataTables(Study study, boolean connectToBackup,
                                     Context applicationContext) throws IOException {
        try (SQLiteDatabase db = CreateConnection(study, connectToBackup, applicationContext);
             SQLiteStatement statement = db.compileStatement(String.format(
                "SELECT MAX(`table`) FROM `%s_map`;", study.StudyName)))
        {
            return (int)statement.simpleQueryForLong();
        }
    }

    /**
     * Counts rows in the cache copy's first data table that match the respondent number and ended
     * after the given export start time; the result stays 0 if the query yields no row.
     */
    public static int GetRespondentCountByRespondentNumberAndTimestampUsingBackup(Study study,
                                                 int respondentNumber, long exportRecordStartTime,
                                                 Context applicationContext) throws IOException {

        int count = 0;
        try (SQLiteDatabase db = CreateConnection(study, true, applicationContext)) {
            try (Cursor query = db.rawQuery(String.format("SELECT COUNT(*) FROM `%s_data1` WHERE " +
                    "`sys_RespNum` = ? AND `sys_EndTimeStamp` > ?;", study.StudyName),
                new String[]{Integer.toString(respondentNumber), Long.toString(exportRecordStartTime)})) {
                if (query.moveToFirst()) {
                    count = query.getInt(0);
                }
            }
        }

        return count;
    }

    /**
     * Deletes one respondent from the cache copy's `_clists`, `_design_log` and every data table
     * from 1 to `numberOfDataTables`, with no transaction around the steps.
     */
    public static void RemoveRespondentUsingBackup(Study study, int respondentNumber, int numberOfDataTables,
                                            Context applicationContext) throws IOException {
        try (SQLiteDatabase db = CreateConnection(study, true, applicationContext)) {
            String[] args = new String[]{Integer.toString(respondentNumber)};

            db.execSQL(String.format("DELETE FROM `%s_clists` WHERE `sys_RespNum` = ?;",
                study.StudyName), args);

            db.execSQL(String.format("DELETE FROM `%s_design_log` WHERE `sys_RespNum` = ?;",
                study.StudyName), args);

            for (int dataTable = 1; dataTable <= numberOfDataTables; dataTable++) {
                db.execSQL(String.format("DELETE FROM `%s_data%d` WHERE `sys_RespNum` = ?;",
                    study.StudyName, dataTable), args);
            }
        }
    }

    /**
     * Drops admin, password, report, quota and survey-log tables from the cache copy; `IF EXISTS`
     * lets this run on a copy that lacks some of them.
     */
    public static void DropExcessTablesFromBackup(Study study, Context applicationContext)
            throws IOException {
        try (SQLiteDatabase db = CreateConnection(study, true, applicationContext))
        {
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s_admin_log`;",
                study.StudyName));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s_passwords`;",
                study.StudyName));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s_saved_reports`;",
                study.StudyName));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s_quotas`;",
                study.StudyName));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s_survey_log`;",
                study.StudyName));
        }

        // Vacuums through a new connection once the one above is closed, shrinking the file after
        // the drops.
        VacuumDatabase(study, true, applicationContext);
    }

    /**
     * Returns true when the first data table has at least one row, in the main database or the
     * cache copy.
     */
    public static boolean HasRespondents(Study study, boolean useBackup, Context applicationContext) throws IOException {
        try (SQLiteDatabase db = CreateConnection(study, useBackup, applicationContext)) {
            try (SQLiteStatement countQuery = db.compileStatement(
                    String.format("SELECT COUNT(*) FROM `%s_data1`;", study.StudyName))) {
                return countQuery.simpleQueryForLong() > 0;
            }
        }
    }

    /**
     * Updates the close_survey and close_survey_msg values in a study's SQLite file.
     *
     * @param study A {@link Study} object.
     * @param closeSurvey A flag indicating whether a survey should be closed.
     * @param closeSurveyMessage A message to display when a shut survey link is opened.
     */
    public static void UpdateStudyInfoClosedValues(Study study, int closeSurvey,
                                            String closeSurveyMessage,
                                            Context applicationContext) throws IOException {
        // Sets both closed-survey values on every row of the main database's `_info` table.
        try (SQLiteDatabase db = CreateConnection(study, false, applicationContext))
        {
            db.execSQL(String.format("UPDATE `%s_info` SET `close_survey` = ?, " +
                "`close_survey_msg` = ?;", study.StudyName),
                new String[] { Integer.toString(closeSurvey), closeSurveyMessage});
        }
    }

    /**
     * Rebuilds the chosen database file to reclaim space left by deletes and drops.
     */
    private static void VacuumDatabase(Study study, boolean vacuumBackup,
                                       Context applicationContext) throws IOException {

        try (SQLiteDatabase db = CreateConnection(study, vacuumBackup, applicationContext))
        {
            db.execSQL("VACUUM;");
        }
    }

    /**
     * Creates a connection to a study's SQLite file, or to its backup copy in our cache directory.
     *
     * @param study A {@link Study} object.
     * @param openBackup A flag indicating whether to connect to the original database or a copy
     *                   saved in our cache directory.
     * @param applicationContext A {@link Context} object.
     * @return A {@link SQLiteDatabase} object.
     */
    private static SQLiteDatabase CreateConnection(Study study, boolean openBackup,
                                                   Context applicationContext) throws IOException {

        // The backup path is `<cacheDir>/<StudyName>.sqlite`, and the main path is
        // `<StudyLocalPath>/admin/<StudyName>.sqlite`.
        String databasePath = openBackup ?
            String.format("%s%s%s.sqlite", applicationContext.getCacheDir(), File.separator,
                study.StudyName) :
            String.format("%s%sadmin%s%s.sqlite", study.StudyLocalPath, File.separator,
                File.separator, study.StudyName);

        // A missing file is reported as an IOException that says which of the two was wanted.
        if (!new File(databasePath).exists())
            throw new IOException(String.format(
                "Could not connect to the %s study database. IsBackupDb = %b.",
                study.StudyName, openBackup));

        // The caller owns the returned connection and must close it; every caller here does so
        // with try-with-resources or a finally block.
        return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Generates a random password for the secure administrator area of a study.
     * @return A randomly generated password.
     */
    private static String GenerateRandomPassword() {
        // The set holds 62 characters: 52 letters followed by 10 digits.
        String passwordCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "0123456789";

        int passwordLength = 20;
        Random random = new SecureRandom();
        StringBuilder password = new StringBuilder();

        // The first character is always a letter.
        password.append(passwordCharacters.charAt(random.nextInt(52)));
        // Drawing from the first 52 indices above limits the first character to letters; this loop
        // fills the other 19 from all 62.
        while (password.length() < passwordLength) {
            password.append(passwordCharacters.charAt(random.nextInt(passwordCharacters.length())));
        }

        return password.toString();
    }

    private static Pair<String,String> HashPassword(String password)
        throws NoSuchAlgorithmException {
        // A fresh 32-byte salt is drawn for each call, so hashing the same password twice gives
        // different results.
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);

        String encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash covers the Base64 text of the salt followed by the password, encoded as UTF-8
        // bytes, not the raw salt bytes. The pair's first item is that salt text and its second is
        // the Base64 hash.
        byte[] hash = digest.digest((encodedSalt + password).getBytes(StandardCharsets.UTF_8));

        String encodedHash = Base64.encodeToString(hash, Base64.NO_WRAP);
        return new Pair<>(encodedSalt, encodedHash);
    }

    private static void WriteUserAccessFile(File accessFile, String username, String salt,
                                            String encodedHash) throws IOException {
        // The file is written as a Perl-style hash literal, replacing any existing content. For
        // user `admin` it holds one `"admin" =>` entry with Salt, Password and `FullAccess => 1`.
        try (FileWriter fileWriter = new FileWriter(accessFile); BufferedWriter outputStream = new BufferedWriter(fileWriter))
        {
            outputStream.write("{");
            outputStream.newLine();
            outputStream.write(String.format("  \"%s\" =>", username));
            outputStream.newLine();
            outputStream.write("  {");
            outputStream.newLine();
            outputStream.write(String.format("    \"Salt\" => \"%s\",", salt));
            outputStream.newLine();
            outputStream.write(String.format("    \"Password\" => \"%s\",", encodedHash));
            outputStream.newLine();
            outputStream.write("    \"FullAccess\" => 1,");
            outputStream.newLine();
            outputStream.write("  },");
            outputStream.newLine();
            outputStream.write("}");
        }
    }

    /**
     * Lists the respondent numbers in the main database's first data table whose start time is
     * before the cutoff, so a start time equal to the cutoff is kept; the list is empty when none
     * match.
     */
    public static List<Integer> GetRespondentsToDeleteBefore(Study study, long cutoffTimestamp,
                                                      Context applicationContext) throws IOException {

        List<Integer> respondentsToRemove = new ArrayList<>();

        try (SQLiteDatabase db = CreateConnection(study, false, applicationContext))
        {
            try (Cursor query = db.rawQuery(String.format("SELECT `sys_RespNum` FROM `%s_data1` " +
                "WHERE `sys_StartTimeStamp` < ?;", study.StudyName),
                new String[] { Long.toString(cutoffTimestamp) }))
            {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    respondentsToRemove.add(query.getInt(0));

                    query.moveToNext();
                }
            }
        }

        return respondentsToRemove;
    }

    /**
     * Keeps only the requested respondents whose number and start time both match a row in the
     * main database, so stale or mismatched requests are dropped.
     */
    public static List<Integer> GetRespondentsToDelete(Study study,
                                                DeleteRespondent[] respondentsToDelete,
                                                Context applicationContext) throws IOException {
        List<Integer> respondentsToDeleteFiltered = new ArrayList<>();

        try (SQLiteDatabase db = CreateConnection(study, false, applicationContext))
        {
            for (DeleteRespondent respondentToDelete : respondentsToDelete)
            {
                // Runs one lookup per request; a request that appears twice and matches is added
                // twice.
                try (Cursor query = db.rawQuery(String.format("SELECT 1 FROM `%s_data1` " +
                    "WHERE `sys_RespNum` = ? AND `sys_StartTimeStamp` = ?;", study.StudyName),
                    new String[] {Integer.toString(respondentToDelete.RespondentNumber),
                        Long.toString(respondentToDelete.StartTime)}))
                {
                    if (query.moveToFirst()) {
                        // `SELECT 1` yields the value 1 whenever a row matches, so this check
                        // passes for every matching row.
                        if (query.getInt(0) == 1) {
                            respondentsToDeleteFiltered.add(respondentToDelete.RespondentNumber);
                        }
                    }
                }
            }
        }

        return respondentsToDeleteFiltered;
    }

    /**
     * Splits respondents between the two files in one pass. The main database loses the listed
     * respondents, and the cache copy keeps only them.
     */
    public static void RemoveRespondentsFromMainAndBackup(Study study, Iterable<Integer> respondentNumbers,
                                                   int numberOfDataTables, Context applicationContext)
            throws IOException {
        // The respondent numbers are joined with commas into the `IN` lists used below. For
        // example, 3, 7 and 9 become `3,7,9`.
        String respondentList = StringUtils.join(",", respondentNumbers);

        SQLiteDatabase db = null;
        SQLiteDatabase cacheDb = null;
        try
        {
            // Both files must exist. A missing one throws before any transaction starts, and the
            // finally block closes whatever did open.
            db = CreateConnection(study, false, applicationContext);
            cacheDb = CreateConnection(study, true, applicationContext);

            // Each file has its own transaction, so a failure on any delete rolls back whichever
            // transactions are still open in the finally block.
            db.beginTransaction();
            cacheDb.beginTransaction();

            // Each data table from 1 to `numberOfDataTables` is handled the same way on both
            // sides: `IN` on the main file and `NOT IN` on the cache copy.
            for (int dataTable = 1; dataTable <= numberOfDataTables; dataTable++)
            {
                db.execSQL(String.format("DELETE FROM `%s_data%d` WHERE `sys_RespNum` IN " +
                    "(%s);", study.StudyName, dataTable, respondentList));

                cacheDb.execSQL(String.format("DELETE FROM `%s_data%d` WHERE `sys_RespNum` " +
                    "NOT IN (%s);", study.StudyName, dataTable, respondentList));
            }

            db.execSQL(String.format("DELETE FROM `%s_clists` WHERE `sys_RespNum` IN " +
                "(%s);", study.StudyName, respondentList));

            cacheDb.execSQL(String.format("DELETE FROM `%s_clists` WHERE `sys_RespNum` " +
                "NOT IN (%s);", study.StudyName, respondentList));

            db.execSQL(String.format("DELETE FROM `%s_history` WHERE `sys_RespNum` IN " +
                "(%s);", study.StudyName, respondentList));

            cacheDb.execSQL(String.format("DELETE FROM `%s_history` WHERE `sys_RespNum` " +
                "NOT IN (%s);", study.StudyName, respondentList));

            db.execSQL(String.format("DELETE FROM `%s_design_log` WHERE `sys_RespNum` " +
                "IN (%s);", study.StudyName, respondentList));

            cacheDb.execSQL(String.format("DELETE FROM `%s_design_log` WHERE " +
                "`sys_RespNum` NOT IN (%s);", study.StudyName, respondentList));

            // The main database commits first and the cache copy second; each end call closes that
            // transaction so the finally block sees none open.
            db.setTransactionSuccessful();
            db.endTransaction();

            cacheDb.setTransactionSuccessful();
            cacheDb.endTransaction();
        }
        finally
        {
            // Roll back any transaction left open by a failure before closing.
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
            if (cacheDb != null) {
                if (cacheDb.inTransaction()) {
                    cacheDb.endTransaction();
                }
                cacheDb.close();
            }
        }

        // Both files are vacuumed only after their connections are closed, the cache copy first.
        VacuumDatabase(study, true, applicationContext);

        VacuumDatabase(study, false, applicationContext);
    }
}
