/*
 * Plain holder pairing header data and a zipped file path, each with its own checksum; it has no
 * Gson key names.
 */
package com.daldalia.capi.Models;

public class SplitSqliteInfo {
    public String HeaderData;
    public String HeaderChecksum;

    public String ZippedFilePath;
    public String ZippedChecksum;
}
