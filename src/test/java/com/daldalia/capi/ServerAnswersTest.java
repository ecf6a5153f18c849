/*
 * Checks the texts the page gets when a project server answers with a 404, with an error message
 * of its own, or with a body that is not JSON. Each test runs a bridge task through the fixture
 * and compares the error it ends with word for word, so a change to any of these messages must be
 * made here too.
 */
package com.daldalia.capi;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.utils.PortSingleton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** How the tasks report what a server answers besides a result. */
public class ServerAnswersTest extends JobFixture {
    @Test
    public void notFoundIsAnInvalidLinkOrAMissingProject() throws Exception {
        // The app's own Jetty answers 404 for a capi.pl that its projects folder lacks.
        String missing = "http://127.0.0.1:" + PortSingleton.getPort() + "/gone";
        // loadproject reports this 404 as a link that is not valid, while projectupcheck below
        // reports the same 404 as a missing project.
        assertEquals("The specified project link is not valid.", error(call("loadproject", missing)));

        Project project = new Project();
        project.Link = missing;
        CapiDal.SaveProject(project, app());
        assertEquals("The project <span class=\"sans_bold\">127</span> cannot be found on the server. If this project is no longer needed, you may want to remove it from your device.",
                error(call("projectupcheck", missing)));

        // A host without a dot is named whole.
        project.Link = missing.replace("127.0.0.1", "localhost");
        CapiDal.SaveProject(project, app());
        assertEquals("The project <span class=\"sans_bold\">localhost</span> cannot be found on the server. If this project is no longer needed, you may want to remove it from your device.",
                error(call("projectupcheck", project.Link)));
    }

    @Test
    public void serverErrorTextsReachThePage() throws Exception {
        // Matches the message ProjectServer's listStudies returns when no folder of that name lies
        // under its data folder.
        assertEquals("The project folder 'nowhere' was not found on the server.", error(call("loadproject", link.replace("demo", "nowhere"))));

        addProject();
        // ProjectServer reads this file from its .capi state folder at each list_studies request,
        // so the setting takes effect without a restart.
        Path settings = serverData.resolve(".capi/demo/project.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "offline_enabled=false\n");
        // loadproject shows the server's message as it is, while getsurveylist on the project
        // added above wraps it in a sentence of its own.
        assertEquals("The surveys at this location are not enabled for offline interviewing.",
                error(call("loadproject", link.replace("localhost", "127.0.0.1"))));
        assertEquals("The server returned the following error message: The surveys at this location are not enabled for offline interviewing.",
                error(call("getsurveylist", true)));

        // A project folder gone from the server is named by the server's own message.
        Files.move(serverData.resolve("demo"), serverData.resolve("moved"));
        assertEquals("The project folder 'demo' was not found on the server.", error(call("getsurveylist", true)));
    }

    @Test
    public void anUnexpectedContentTypeIsRefused() throws Exception {
        call("initialize");
        // A Perl script in place of the app's capi.pl: it reads the request body by CONTENT_LENGTH
        // and answers with a text/html header, which the task refuses, naming the type in
        // brackets.
        Files.writeString(new File(app().getFilesDir(), "projects/capi.pl").toPath(),
                "read(STDIN, my $body, $ENV{CONTENT_LENGTH});\n"
                + "print \"Content-Type: text/html\\n\\n<p>Not the API</p>\\n\";\n");
        assertEquals("The connection returned an unexpected content type [text/html].",
                error(call("loadproject", "http://127.0.0.1:" + PortSingleton.getPort() + "/demo")));
    }
}
