/*
 * Tests which files a sync keeps. The first test serves the study from its own Jetty server, whose
 * listing gives each file's size and checksum from one content while the download sends another,
 * so each bad case is made alone. The second uses the fixture's server and a synced study whose
 * files on the server and on the device are then changed. A file the listing does not match, or
 * whose name leaves the study folder, must not be written, and a local file the listing no longer
 * names is deleted while the study's respondent data stays.
 */
package com.daldalia.capi;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;
import com.daldalia.capi.storage.Study;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which downloaded files a sync keeps, and which local files it deletes. */
public class SyncDetailsTest extends JobFixture {
    @Test
    public void filesNotMatchingTheListingOrOutsideTheStudyAreDiscarded() throws Exception {
        // Index 0 is what the listing measures and hashes, index 1 what the download sends; they
        // differ only where a file must fail.
        Map<String, String[]> files = new LinkedHashMap<>(); // name: listed content, sent content
        files.put("ok.txt", new String[]{"fine", "fine"});
        // Same length, other bytes: only the checksum differs.
        files.put("checksum.txt", new String[]{"hello", "HELLO"});
        // Listed as 3 bytes but 4 sent: the size differs.
        files.put("size.txt", new String[]{"abc", "abcd"});
        // The content matches, so only the name, which climbs out of the study folder, rejects
        // this file.
        files.put("../escape.txt", new String[]{"out", "out"});
        Server fake = fakeServer(files);
        try {
            Project project = new Project();
            // The connector reports the port the system picked for Server(0).
            project.Link = "http://localhost:" + fake.getConnectors()[0].getLocalPort() + "/demo";
            CapiDal.SaveProject(project, app());
            Study study = new Study();
            study.ProjectLink = project.Link;
            study.ProjectName = "demo";
            study.StudyName = "coffee";
            study.StudyServerPath = "demo/coffee";
            CapiDal.SaveStudy(study, app());

            // One good file is not enough: any rejected file gives the partial download error.
            assertEquals("Some of the files could not be downloaded. This study cannot be launched until all study files are downloaded. The missing files will be downloaded next time the device syncs.",
                    error(call("syncsurvey", study.Id)));
        } finally {
            fake.stop();
        }
        assertEquals("fine", Files.readString(new File(studyDir("coffee"), "ok.txt").toPath()));
        assertFalse(new File(studyDir("coffee"), "checksum.txt").exists());
        assertFalse(new File(studyDir("coffee"), "size.txt").exists());
        // Resolved against the study folder, this is the file the name would have written beside
        // it.
        assertFalse(new File(studyDir("coffee"), "../escape.txt").exists());
    }

    @Test
    public void localFilesTheServerNoLongerListsAreDeletedButTheStudysDataKept() throws Exception {
        String id = synced("coffee").get("coffee");
        // Respondent data added before the sync must survive it.
        addRespondents("coffee", 5);
        File stray = new File(studyDir("coffee"), "graphics/old.js");
        stray.getParentFile().mkdirs();
        Files.writeString(stray.toPath(), "old");
        // Removed on the server, style.css drops out of the listing, so the sync must delete the
        // local copy.
        Files.delete(serverData.resolve("demo/coffee/style.css"));

        assertEquals("ready", object(call("syncsurvey", id)).getString("status"));
        assertFalse(stray.exists());
        assertFalse(new File(studyDir("coffee"), "style.css").exists());
        // The study's config and scripts are kept.
        assertTrue(new File(studyDir("coffee"), "admin/coffee_config.cgi").exists());
        assertTrue(new File(studyDir("coffee"), "cgi-bin/ciwweb.pl").exists());
        // The respondent data is still counted after the sync.
        assertEquals(1, object(call("getsurveyinfo", id)).getInt("completes"));
    }

    /** A project server that lists the given files and sends other content for some of them. */
    private static Server fakeServer(Map<String, String[]> files) throws Exception {
        // Port 0 binds a free port; the caller reads it from the connector.
        Server server = new Server(0);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException {
                ((Request) request).setHandled(true);
                try {
                    JSONObject body = new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // download_study gets the framing ProjectServer.download uses: for each
                    // requested name, its gzip's length as 8 bytes big-endian from
                    // DataOutputStream.writeLong, then the gzip.
                    if (body.getString("action").equals("download_study")) {
                        response.setContentType("application/octet-stream");
                        JSONArray names = body.getJSONArray("study_files");
                        for (int i = 0; i < names.length(); i++) {
                            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                                // Each requested name must be a key of the map; what is sent is
                                // index 1.
                                gzip.write(files.get(names.getString(i))[1].getBytes(StandardCharsets.UTF_8));
                            }
                            new DataOutputStream(out).writeLong(zipped.size());
                            zipped.writeTo(out);
                        }
                    } else {
                        // Every other action gets the same listing, so any request before the
                        // download sees all four files.
                        JSONArray listed = new JSONArray();
                        for (Map.Entry<String, String[]> file : files.entrySet()) {
                            byte[] content = file.getValue()[0].getBytes(StandardCharsets.UTF_8);
                            // size is the UTF-8 byte count of the listed content and checksum its
                            // SHA-256 in URL-safe Base64 without padding, as ProjectServer.sha256
                            // computes it; "abc" is listed with size 3.
                            listed.put(new JSONObject().put("name", file.getKey()).put("size", content.length)
                                    .put("checksum", Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(content))));
                        }
                        response.setContentType("application/json");
                        // The reply echoes the action and reports the study as existing.
                        out.write(new JSONObject().put("result", true).put("action", body.getString("action"))
                                .put("exists", true).put("study_files", listed).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    out.writeTo(response.getOutputStream());
                } catch (Exception e) {
                    // Wrapped because handle may only throw IOException.
                    throw new IOException(e);
                }
            }
        });
        server.start();
        return server;
    }
}
