/*
 * Holds the `CREATE TABLE IF NOT EXISTS` statements for the app's own project and study tables, so
 * running them on a database that already has the tables changes nothing.
 */
package com.daldalia.capi.storage;

/**
 * SQL statements for adding tables to the SQLite database.
 */
public class TableSQL {

    /**
     * Projects are keyed by link, compared without regard to case, so two links differing only in
     * letter case collide.
     */
    public static final String CreateProjectsTable = "CREATE TABLE IF NOT EXISTS `projects` (" +
        "`link` TEXT COLLATE NOCASE NOT NULL," +
        "`password` TEXT," +
        "`deleting` INTEGER NOT NULL," +
        "PRIMARY KEY(`link`))";

    /**
     * Admin credentials and the Perl version use binary collation, so their comparisons respect
     * case, unlike the other text columns.
     */
    public static final String CreateStudiesTable = "CREATE TABLE IF NOT EXISTS `studies` (" +
        "`id` TEXT COLLATE NOCASE NOT NULL," +
        "`project_link` TEXT COLLATE NOCASE NOT NULL," +
        "`project_name` TEXT COLLATE NOCASE NOT NULL," +
        "`study_server_path` TEXT COLLATE NOCASE NOT NULL," +
        "`study_name` TEXT COLLATE NOCASE NOT NULL," +
        "`last_sync` INTEGER NOT NULL," +
        "`should_apply_changes` INTEGER NOT NULL," +
        "`admin_username` TEXT COLLATE BINARY NULL," +
        "`admin_password` TEXT COLLATE BINARY NULL," +
        "`perl_files_version` TEXT COLLATE BINARY NULL," +
        "PRIMARY KEY(`id`))";
}
