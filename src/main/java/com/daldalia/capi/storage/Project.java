/*
 * Project entry with its link, password and deleting flag; the link's URI is parsed once and
 * cached.
 */
package com.daldalia.capi.storage;

import com.daldalia.capi.utils.StringUtils;

import java.net.URI;

public class Project {
    public boolean Deleting;
    public String Link;
    public String Password;
    private URI linkUri;

    /**
     * The cache is never reset, so later changes to Link are ignored.
     */
    public URI getLinkUri() { if(linkUri == null) { linkUri = StringUtils.tryParseURI(Link); } return linkUri; }
    public String getSubDirectory() {
        URI uri = getLinkUri();
        return uri.getPath();
    }
}
