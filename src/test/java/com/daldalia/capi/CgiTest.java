/*
 * Tests the app's embedded web server after initialize. A small Perl script, written into a
 * project's cgi-bin folder, echoes its request method, query and body back through headers and
 * body. A plain file is returned unchanged, and a missing script yields 404. A second test checks
 * the single-quoted, space-separated form in which a script's environment is joined for logging.
 */
package com.daldalia.capi;

import com.daldalia.capi.utils.PortSingleton;
import com.daldalia.capi.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The app's Jetty: Perl scripts run as CGI, other files are served as they are. */
public class CgiTest extends JobFixture {
    @Test
    public void scriptsGetTheirQueryAndBodyAndAnswerWithTheirHeadersAndBody() throws Exception {
        // initialize is called first so the Perl files are extracted before any script runs.
        call("initialize");
        File site = new File(app().getFilesDir(), "projects/site");
        new File(site, "cgi-bin").mkdirs();
        // The script reads CONTENT_LENGTH bytes of body, or none when that variable is absent, as
        // on a GET. It prints one header with no space after its colon and one whose value holds a
        // colon, then the query, a blank line and the body.
        Files.writeString(new File(site, "cgi-bin/echo.pl").toPath(),
                "read(STDIN, my $body, $ENV{CONTENT_LENGTH} // 0);\n"
                + "print \"Content-Type: text/plain\\nX-Method:$ENV{REQUEST_METHOD}\\nX-Note: a: b\\n\\n\";\n"
                + "print \"query=\", $ENV{QUERY_STRING} // '', \"\\n\\nbody=$body\\n\";\n");
        Files.writeString(new File(site, "page.txt").toPath(), "static page\n");
        String base = "http://localhost:" + PortSingleton.getPort() + "/site/";

        // The reader threads must be waited for, or the body can come back empty. A header may
        // lack the space after its colon, and the body keeps its blank line.
        for (int i = 0; i < 10; i++) {
            HttpURLConnection get = (HttpURLConnection) new URL(base + "cgi-bin/echo.pl?a=1&b=" + i).openConnection();
            assertEquals(200, get.getResponseCode());
            assertEquals("GET", get.getHeaderField("X-Method"));
            assertEquals("a: b", get.getHeaderField("X-Note"));
            assertEquals("text/plain", get.getContentType());
            // The query and body labels are printed even when empty, and the blank line between
            // them is the script's own, not the end of the headers.
            assertEquals("query=a=1&b=" + i + System.lineSeparator() + System.lineSeparator() + "body=" + System.lineSeparator(),
                    new String(get.getInputStream().readAllBytes()));
        }
        // With a form body, http posts it, so the script sees no query string and echoes the body
        // it read from standard input.
        assertEquals("query=" + System.lineSeparator() + System.lineSeparator() + "body=name=Ann&x=1" + System.lineSeparator(),
                http(base + "cgi-bin/echo.pl", "name=Ann&x=1"));
        assertEquals("static page\n", http(base + "page.txt", null));
        // http returns the status as text for any code of 400 or more, so a missing script reads
        // as "404".
        assertEquals("404", http(base + "cgi-bin/missing.pl", null));
    }

    @Test
    public void aFailedScriptsLoggedEnvironmentSeparatesItsVariables() {
        Map<String, String> environment = new LinkedHashMap<>();
        environment.put("REQUEST_METHOD", "GET");
        environment.put("QUERY_STRING", "a=1");
        // A LinkedHashMap keeps insertion order, which lets the expected string fix the order of
        // the two variables.
        assertEquals("REQUEST_METHOD='GET' QUERY_STRING='a=1'", Utils.JoinEnvironment(environment));
    }
}
