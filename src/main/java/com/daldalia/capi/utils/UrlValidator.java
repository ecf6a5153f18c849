package com.daldalia.capi.utils;

import java.net.URI;

public class UrlValidator {

    public static URI CreateCleanUri(String capiUrl)
    {
        URI unvalidatedUri = StringUtils.tryParseURI(capiUrl);

        if (unvalidatedUri == null)
            return null;

        String path = String.format("%s://%s%s", unvalidatedUri.getScheme(), unvalidatedUri.getAuthority(), unvalidatedUri.getPath());
        path = path.replaceFirst("/*$", "");

        // remove trailing file
        if (path.toLowerCase().endsWith(".html")) {
            path = path.substring(0, path.lastIndexOf('/'));
        }

        // if path contains surveydir/cgi-bin/survey.exe or surveydir/cgi-bin/capi.pl;
        // it lops off the cgi-bin onward: surveydir/
        // else surveydir/ / path of form : surveydir

        int capi_i = path.toLowerCase().indexOf("cgi-bin");
        if (capi_i >= 0) {
            // The -1 also removes the character before "cgi-bin", normally its slash.
            path = path.substring(0, capi_i - 1);
        }

         return StringUtils.tryParseURI(path);
    }

    public static final String AlreadySyncedErrorMessage = "That project link is already synced to this device.";
    public static final String BasePathErrorMessageFormat = "You have already added the project link %s, which includes %s.";
    public static final String MoreSpecificPathErrorMessageFormat = "You have already added the project link %s. Additional links that would include this project are not allowed.";

    /**
     * Returns null when the new link may be added, otherwise a message. Authority and path compare
     * case-insensitively, and links on different authorities never conflict.
     */
    public static String Validate(URI existingSyncUrl, URI unvalidatedNewUri)
    {
        String existingSyncPath = String.format("%s%s", existingSyncUrl.getAuthority(), existingSyncUrl.getPath());
        String newSyncPath = String.format("%s%s", unvalidatedNewUri.getAuthority(), unvalidatedNewUri.getPath());

        if (existingSyncPath.equalsIgnoreCase(newSyncPath))
        {
            return AlreadySyncedErrorMessage;
        }

        if(!existingSyncUrl.getAuthority().equalsIgnoreCase(unvalidatedNewUri.getAuthority())){
            return null;
        }

        //check to see if path is part of the new Uri or vice versa
        String[] existingSyncPaths = existingSyncUrl.getPath().split("/");
        String[] newSyncPaths = unvalidatedNewUri.getPath().split("/");

        // "/a" and "/a/b" split into ["", "a"] and ["", "a", "b"]. If one side runs out of
        // segments while all earlier segments match, that path contains the other.
        int max = Math.max(existingSyncPaths.length, newSyncPaths.length);
        for(int i = 0; i < max; i++) {
            // The new path is a prefix of the existing one.
            if (i >= newSyncPaths.length) {
                return String.format(BasePathErrorMessageFormat, unvalidatedNewUri, existingSyncUrl);
            }
            else if (i >= existingSyncPaths.length) {
                return String.format(MoreSpecificPathErrorMessageFormat, unvalidatedNewUri);
            }
            else if(!newSyncPaths[i].equalsIgnoreCase(existingSyncPaths[i])){
                return null;
            }
        }

        return null;
    }
}
