/*
 * Checks UrlValidator.CreateCleanUri on sample links, and how loadproject answers links that clash
 * with ones saved straight through CapiDal. Because the save helper writes links without the
 * server, only the overlap rules decide. Comparisons ignore case and trailing slashes, and a
 * different host counts as a different project. The last test covers empty, scheme-only and
 * non-http links, and a network setting that forbids any connection.
 */
package com.daldalia.capi;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.utils.UrlValidator;

import java.net.URI;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What a project link is cleaned to, and the links that loadproject turns away. */
public class ProjectLinkRulesTest extends JobFixture {
    @Test
    public void cleaningDropsTrailingSlashesPageNamesAndCgiBin() {
        // Trailing slashes, a page name in any case, and cgi-bin with everything after it are cut;
        // a space makes the link unparsable, so null comes back.
        assertEquals(URI.create("http://h.example/demo"), UrlValidator.CreateCleanUri("http://h.example/demo//"));
        assertEquals(URI.create("https://h.example/demo"), UrlValidator.CreateCleanUri("https://h.example/demo/start.HTML"));
        assertEquals(URI.create("http://h.example/demo"), UrlValidator.CreateCleanUri("http://h.example/demo/cgi-bin/capi.pl?x=1"));
        assertNull(UrlValidator.CreateCleanUri("http://h.example/de mo"));
    }

    @Test
    public void linksOverlappingASavedOneAreRefusedOnOtherHostsAllowed() throws Exception {
        // A saved link deeper than the one loaded makes the load fail, with the saved, more
        // specific link in the message.
        save(link + "/coffee");
        assertEquals(String.format(UrlValidator.MoreSpecificPathErrorMessageFormat, link + "/coffee"),
                error(call("loadproject", link)));
        // Case and a trailing slash don't hide a duplicate: /DEMO/coffee/ matches the saved
        // /demo/coffee.
        assertEquals(UrlValidator.AlreadySyncedErrorMessage, error(call("loadproject", link.replace("demo", "DEMO") + "/coffee/")));
        save(link.replace("/demo", "/other"));
        // Loading a link below a saved one fails, with both the saved base and the new link in the
        // message.
        assertEquals(String.format(UrlValidator.BasePathErrorMessageFormat, link.replace("/demo", "/other"), link.replace("/demo", "/other/x")),
                error(call("loadproject", link.replace("/demo", "/other/x"))));
        assertTrue(object(call("loadproject", link.replace("localhost", "127.0.0.1"))).getBoolean("project_has_studies"));
    }

    @Test
    public void loadProjectRefusesIncompleteForeignAndDisallowedLinks() throws Exception {
        assertEquals("Please enter a complete project link.", error(call("loadproject", "")));
        assertEquals("Please enter a complete project link.", error(call("loadproject", "https://")));
        assertEquals("Project links may only start with http or https", error(call("loadproject", "ftp://h.example/demo")));
        // NETWORK_NONE refuses every network, so the load fails before anything is saved.
        new SettingsFile(app()).setNetworkSettings(SettingsFile.NETWORK_NONE);
        assertEquals("No internet connection is available. Please connect to the internet and try again.", error(call("loadproject", link)));
        assertTrue(CapiDal.GetProjects(app()).isEmpty());
    }

    private void save(String projectLink) {
        Project project = new Project();
        project.Link = projectLink;
        CapiDal.SaveProject(project, app());
    }
}
