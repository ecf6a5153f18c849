/*
 * Runs Perl scripts below a base folder as CGI programs for an embedded servlet container and
 * returns their output as HTTP responses. The request's servlet path is resolved against the base
 * folder. GET and POST each build a CGI environment and start the Perl interpreter on the script,
 * with the script's folder as working directory; for POST the request body is first copied to the
 * script's standard input. A shared output step drains both process streams, turns the leading
 * lines of standard output into headers and copies the rest as the body, and the process is
 * destroyed afterwards in every case.
 */
package com.daldalia.capi.cgi;

import com.daldalia.capi.perl.PerlConfig;
import com.daldalia.capi.utils.AsyncInputStreamReader;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.StreamUtils;
import com.daldalia.capi.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.EofException;

public class CGIServlet extends HttpServlet {
    /**
     * Root folder that servlet paths resolve against; also exported to scripts as DOCUMENT_ROOT
     * and PATH_INFO.
     */
    private final File baseProjectFilesPath;

    public CGIServlet(File baseProjectFilesPath) {
        this.baseProjectFilesPath = baseProjectFilesPath;
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse res)
    {
        try
        {
            // The servlet path, e.g. "/app/form.pl", is appended to the base folder to find the
            // script; a missing file or a folder gives 404, and any method other than GET or POST
            // gives 400.
            File guessedScriptPath = new File(baseProjectFilesPath, req.getServletPath());

            if (!guessedScriptPath.exists() || guessedScriptPath.isDirectory())
            {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            else
            {
                if (req.getMethod().equalsIgnoreCase("GET"))
                {
                    HandleGetRequest(req, res, guessedScriptPath);
                }
                else if (req.getMethod().equalsIgnoreCase("POST"))
                {
                    HandlePostRequest(req, res, guessedScriptPath);
                }
                else
                {
                    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        }
        catch (Exception e)
        {
            CapiTrace.WriteError(e, "Jetty CGI Servlet error.");

            try {
                // sendError on an already committed response fails, so the 500 is sent only while
                // headers have not gone out.
                if (!res.isCommitted()) {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
            catch (IOException ie) {
                CapiTrace.WriteError(ie, "I couldn't even send an error back to the client...");
            }
        }
    }

    private void HandleGetRequest(HttpServletRequest req, HttpServletResponse res, File guessedScriptPath) throws IOException {
        Map<String, String> staticEnvironment = ConfigureEnvironment(req, guessedScriptPath);
        Process process = null;
        try
        {
            // The interpreter gets the script path as its only argument, the map as its whole
            // environment, and the script's folder as working directory so relative paths in the
            // script resolve there.
            process = Runtime.getRuntime().exec(new String[] { PerlConfig.PerlExePath.getPath(), guessedScriptPath.getPath() }, Utils.getEnvArray(staticEnvironment), guessedScriptPath.getParentFile());

            ProcessOutput(process, res);
        }
        catch (EofException eofException) {
            CapiTrace.WriteWarning("HandleGetRequest: Request appears to have been cancelled or the browser was closed.");
        }
        catch (Exception ex)
        {
            String detailedErrorMessage = String.format("GET Request: %s%sPerl Environment: %s", req.getRequestURL().append(req.getQueryString()).toString(), System.lineSeparator(), Utils.JoinEnvironment(staticEnvironment));
            CapiTrace.WriteError(ex, detailedErrorMessage);

            if (!res.isCommitted()) {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private void HandlePostRequest(HttpServletRequest req, HttpServletResponse res, File guessedScriptPath) throws IOException {
        // Only an explicit zero length is rejected; an unknown length of -1 continues and is
        // passed on as CONTENT_LENGTH "-1".
        if (req.getContentLength() == 0)
        {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        Map<String, String> staticEnvironment = ConfigureEnvironment(req, guessedScriptPath);

        Process process = null;
        String requestBodyText = null;
        try
        {
            staticEnvironment.put("CONTENT_LENGTH", Integer.toString(req.getContentLength()));
            // Falls back to the form-encoded type when the client sent none, so the script always
            // sees a CONTENT_TYPE.
            staticEnvironment.put("CONTENT_TYPE", req.getContentType() != null ? req.getContentType() : "application/x-www-form-urlencoded");

            process = Runtime.getRuntime().exec(new String[] { PerlConfig.PerlExePath.getPath(), guessedScriptPath.getPath() }, Utils.getEnvArray(staticEnvironment), guessedScriptPath.getParentFile());

            try (InputStream requestBody = req.getInputStream())
            {
                requestBodyText = StreamUtils.readToString(requestBody);
            }

            // Closing the child's standard input after writing gives the script end-of-file, so a
            // script reading its body to the end can finish before output is collected; the text
            // is encoded with the platform default charset.
            try (OutputStream perlScriptInputStream = process.getOutputStream())
            {
                perlScriptInputStream.write(requestBodyText.getBytes());
            }

            ProcessOutput(process, res);
        }
        catch (EofException eofException) {
            CapiTrace.WriteWarning("HandlePostRequest: Request appears to have been cancelled or the browser was closed.");
        }
        catch (Exception ex)
        {
            CapiTrace.WriteError(ex, String.format("POST Request: %s%sPOST Body: %s%sPerl Environment: %s", req.getRequestURL().append(req.getQueryString()).toString(), System.lineSeparator(), requestBodyText, System.lineSeparator(), Utils.JoinEnvironment(staticEnvironment)));

            if (!res.isCommitted()) {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally
        {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Lines of standard output before the first empty line become response headers, and the lines
     * after it become the body.
     */
    private void ProcessOutput(Process process, HttpServletResponse res) throws IOException, InterruptedException {
        String perlStandardOut;
        String perlStandardErr;
        try (InputStream perlStandardOutStream = process.getInputStream())
        {
            try (InputStream perlStandardErrStream = process.getErrorStream())
            {
                // Both streams are drained on their own threads at the same time, so a full pipe
                // on either one cannot block the child and stall waitFor.
                AsyncInputStreamReader perlOutReader = new AsyncInputStreamReader(perlStandardOutStream);
                perlOutReader.start();

                AsyncInputStreamReader perlErrReader = new AsyncInputStreamReader(perlStandardErrStream);
                perlErrReader.start();

                process.waitFor();
                // The readers may not have started reading yet, so wait for both to finish.
                perlOutReader.join();
                perlErrReader.join();

                perlStandardOut = perlOutReader.GetResult();
                perlStandardErr = perlErrReader.GetResult();
            }
        }

        if (perlStandardErr.length() > 0)
        {
            // Two known interpreter start-up messages about unset ANDROID_DATA and ANDROID_ROOT
            // are removed so that only real script errors are logged.
            String trimmedPerlStandardErr = perlStandardErr.replace("__bionic_open_tzdata_path: ANDROID_DATA not set!", "")
                    .replace("__bionic_open_tzdata_path: ANDROID_ROOT not set!", "").trim();

            if (trimmedPerlStandardErr.length() > 0)
            {
                CapiTrace.WriteError(String.format("Perl Standard Error Stream: %s", trimmedPerlStandardErr));
            }
        }

        //normalize the newline characters so that we can safely split our lines on "\n" alone
        perlStandardOut = perlStandardOut.replace("\r\n", "\n").replace("\r", "\n");
        // Trailing empty lines are kept; the last entry is the empty rest after the final newline.
        String[] perlStandardOutLines = perlStandardOut.split("\n", -1);

        int currentLineIndex = 0;

        for (; currentLineIndex < perlStandardOutLines.length; currentLineIndex++) {
            String currentLine = perlStandardOutLines[currentLineIndex];

            if (currentLine.equals("")) {
                // Step past the blank separator so body copying starts on the next line; if there
                // is no blank line, every line is treated as a header and the body is empty.
                currentLineIndex++;
                break;
            }
            else {
                // Each header line is split once at the first colon and any following spaces, e.g.
                // "Content-Type: text/html" gives name "Content-Type" and value "text/html"; a
                // line with no colon yields one part, and the index error reaches the caller's
                // catch, which sends a 500.
                String[] perlStandardOutLineParts = currentLine.split(":\\s*", 2);
                res.addHeader(perlStandardOutLineParts[0], perlStandardOutLineParts[1]);
            }
        }

        try (OutputStream perlStdOutputStream = res.getOutputStream())
        {
            try (OutputStreamWriter writer = new OutputStreamWriter(perlStdOutputStream))
            {
                // The last split element is the text after the final newline and is not written;
                // for "A: b\n\nhi\n" the lines are "A: b", "", "hi", "", so only "hi" plus a line
                // separator reaches the body.
                for(; currentLineIndex < perlStandardOutLines.length - 1; currentLineIndex++)
                {
                    String currentLine = perlStandardOutLines[currentLineIndex];
                    writer.write(currentLine);
                    writer.write(System.lineSeparator()); //manually enforce the correct newline character
                }
            }
        }

        res.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Builds a fresh mutable map of CGI variables per request, so POST can add its content
     * variables without affecting other requests.
     */
    private Map<String, String> ConfigureEnvironment(HttpServletRequest req, File guessedScriptPath) {
        Map<String, String> localVariables = new HashMap<>();
        localVariables.put("GATEWAY_INTERFACE", "CGI/1.1");
        localVariables.put("SERVER_NAME", req.getServerName());
        localVariables.put("SERVER_SOFTWARE", this.getServletContext().getServerInfo());
        localVariables.put("SERVER_PROTOCOL", req.getProtocol());
        // Clients are reported as local loopback regardless of the real peer address.
        localVariables.put("REMOTE_ADDR", "127.0.0.1");
        localVariables.put("HTTP_USER_AGENT", req.getHeader("User-Agent"));
        localVariables.put("REQUEST_METHOD", req.getMethod());
        localVariables.put("REQUEST_URI", req.getServletPath());
        localVariables.put("SCRIPT_NAME", req.getServletPath());
        localVariables.put("SSI_NO_PATH_CHECK", "1");
        localVariables.put("PATH_INFO", this.baseProjectFilesPath.getPath());
        localVariables.put("DOCUMENT_ROOT", this.baseProjectFilesPath.getPath());
        localVariables.put("PATH_TRANSLATED", guessedScriptPath.getPath());
        localVariables.put("SCRIPT_FILENAME", guessedScriptPath.getPath());
        localVariables.put("LD_LIBRARY_PATH", PerlConfig.PerlLibDirectory.getPath());
        localVariables.put("PERL5LIB", PerlConfig.PerlLibDirectory.getPath());
        localVariables.put("PERLLIB", guessedScriptPath.getParent());

        // QUERY_STRING is left out entirely when the query is absent or empty.
        if (req.getQueryString() != null && req.getQueryString().length() > 0) {
            localVariables.put("QUERY_STRING", req.getQueryString());
        }

        return localVariables;
    }
}
