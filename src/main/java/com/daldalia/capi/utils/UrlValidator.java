/*
 * Cuts a study link down to its base directory and checks a new link against one already stored.
 * CreateCleanUri keeps only scheme, authority and path, then strips trailing slashes, a trailing
 * .html page and anything from cgi-bin onward. Validate compares authority and path segments
 * case-insensitively. It returns null when the two links do not overlap, or one of the three
 * messages when they do.
 */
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

        int cgiBinIndex = path.toLowerCase().indexOf("cgi-bin");
        if (cgiBinIndex >= 0) {
            path = path.substring(0, cgiBinIndex - 1);
        }

         return StringUtils.tryParseURI(path);
    }

    public static final String AlreadySyncedErrorMessage = "That project link is already synced to this device.";
    public static final String BasePathErrorMessageFormat = "You have already added the project link %s, which includes %s.";
    public static final String MoreSpecificPathErrorMessageFormat = "You have already added the project link %s. Additional links that would include this project are not allowed.";

    public static String Validate(URI newUri, URI existingUri)
    {
        String newPath = String.format("%s%s", newUri.getAuthority(), newUri.getPath());
        String existingPath = String.format("%s%s", existingUri.getAuthority(), existingUri.getPath());

        if (newPath.equalsIgnoreCase(existingPath))
        {
            return AlreadySyncedErrorMessage;
        }

        if(!newUri.getAuthority().equalsIgnoreCase(existingUri.getAuthority())){
            return null;
        }

        //check to see if path is part of the new Uri or vice versa
        String[] newPaths = newUri.getPath().split("/");
        String[] existingPaths = existingUri.getPath().split("/");

        // Split drops trailing empty strings but keeps a leading one, so "/study" and "/study/sub"
        // give ["", "study"] and ["", "study", "sub"]. At index 2 the existing segments run out
        // and the base-path message is returned.
        int max = Math.max(newPaths.length, existingPaths.length);
        for(int i = 0; i < max; i++) {
            // The existing path is a prefix of the new one.
            if (i >= existingPaths.length) {
                return String.format(BasePathErrorMessageFormat, existingUri, newUri);
            }
            else if (i >= newPaths.length) {
                return String.format(MoreSpecificPathErrorMessageFormat, existingUri);
            }
            else if(!existingPaths[i].equalsIgnoreCase(newPaths[i])){
                return null;
            }
        }

        // Reached when the segments match all the way, such as paths that differ only by a
        // trailing slash.
        return null;
    }
}
