/*
 * Reads two kinds of study text files line by line. One yields a Semver from the first line naming
 * a version, and the other yields a map of colon-separated settings. Both open the file through
 * nested try-with-resources blocks, so the reader, stream reader and file stream are closed in
 * reverse order even when reading throws.
 */
package com.daldalia.capi.utils;

import com.vdurmont.semver4j.Semver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class StudyUtils {

    /**
     * Reads the Perl version from the given file.
     *
     * @return SemVer object or null if the file does not exist or holds no version line
     */

    public static Semver GetSurveyPerlFilesVersion(File capiFile) throws IOException {


        if (capiFile.exists()) {
            return GetPerlVersion(capiFile);
        }
        else {
            return null;
        }
    }

    private static Semver GetPerlVersion(File perlFile) throws IOException {

        Semver result = null;

        try (FileInputStream fs = new FileInputStream(perlFile)) {
            try (InputStreamReader isr = new InputStreamReader(fs)) {
                try (BufferedReader reader = new BufferedReader(isr)) {
                    String nextLine;

                    while ((nextLine = reader.readLine()) != null) {
                        // The match is case-sensitive and stops at the first hit. The version is
                        // the last space-separated token with underscores turned into dots, so
                        // "Ver 5_32_1" becomes Semver 5.32.1.
                        if (nextLine.contains("Ver")) {
                            String[] tokens = nextLine.split(" ");
                            String versionNumber = tokens[tokens.length - 1];

                            String newVersionNumber = versionNumber.replace('_', '.');

                            result = new Semver(newVersionNumber);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }


    public static HashMap<String, String> ReadStudyConfigFile(File configFile) throws IOException {
        HashMap<String, String> keyValuePairs = new HashMap<String, String>();

        try (FileInputStream fs = new FileInputStream(configFile)) {
            try (InputStreamReader isr = new InputStreamReader(fs)) {
                try (BufferedReader reader = new BufferedReader(isr)) {
                    String nextLine;

                    while ((nextLine = reader.readLine()) != null) {
                        int colonPos = nextLine.indexOf(':');
                        if (colonPos != -1) {
                            // Now the whole line is read in. Assign the strings
                            // to an associative array.
                            keyValuePairs.put(nextLine.substring(0, colonPos), nextLine.substring(colonPos + 1));
                        }

                    }
                }
            }
        }

        return keyValuePairs;

    }
}
