/*
 * Base for the bridge tests under Robolectric. Before each test it copies the sample project into
 * a temporary folder, starts a project server over it on a free port, points the log upload URL at
 * that server and launches the app host; after each test it closes both. Subclasses drive the
 * page's actions through call, then read the last result with ok, error or object, which also
 * assert its status. The higher helpers build on each other in order: addProject initializes and
 * loads the link, surveys maps study names to ids, synced does both and syncs the named studies,
 * and addRespondents writes rows into a synced study's database.
 */
package com.daldalia.capi;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Study;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.ProjectServer;

import static org.junit.Assert.assertEquals;

/**
 * The app as a launcher starts it, with the stand-in project server on a free port over a copy of
 * the sample project, and the page's calls to the plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobFixture {
    /**
     * The rule gives each test a fresh folder, so server data written by one test never reaches
     * the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test gets its own host and its own
     * launch.
     */
    protected final AppHost host = new AppHost();
    protected ProjectServer server;
    protected Path serverData;
    protected String link;
    /** The initialize callback, which later pushes of JavaScript reach. */
    protected AppHost.Call page;

    @Before
    public void startAppAndServer() throws Exception {
        serverData = temp.newFolder("server").toPath();
        ProjectServer.copySampleIfEmpty(Paths.get("stubs/sample"), serverData);
        // Port 0 asks for any free port; link is built from the port the server actually bound,
        // with demo as the project folder.
        server = new ProjectServer(0, serverData);
        link = "http://localhost:" + server.port() + "/demo";
        // Set before the host launches, so the app's log uploads go to this server's logs path.
        System.setProperty("uploadLogsUrl", "http://localhost:" + server.port() + ProjectServer.LOGS_PATH);
        host.launch();
    }

    @After
    public void stopAppAndServer() throws Exception {
        host.close();
        server.stop();
    }

    protected Context app() {
        return host.activity();
    }

    protected AppHost.Call call(String action, Object... args) {
        // The arguments become a JSON array string, so call("getsurveylist", true) sends [true].
        return host.call(action, new JSONArray(Arrays.asList(args)).toString());
    }

    protected static String ok(AppHost.Call call) {
        // The assertion message names the action and all its results, so a failure shows what came
        // back. Only the last result is judged, since earlier ones can be progress or overlay
        // pushes.
        assertEquals(call.action + " " + call.results, "OK", call.last().status);
        return call.last().message;
    }

    protected static String error(AppHost.Call call) {
        assertEquals(call.action + " " + call.results, "ERROR", call.last().status);
        return call.last().message;
    }

    protected static JSONObject object(AppHost.Call call) throws Exception {
        // Throws if the OK message is not a JSON object.
        return new JSONObject(ok(call));
    }

    protected static List<String> messages(AppHost.Call call) {
        List<String> messages = new ArrayList<>();
        for (AppHost.Result result : call.results) {
            messages.add(result.message);
        }
        return messages;
    }

    /** Initializes the page and adds the sample project's link. */
    protected void addProject() throws Exception {
        page = call("initialize");
        object(call("loadproject", link));
    }

    /** The study ids by name, from the survey list. */
    protected Map<String, String> surveys(boolean refresh) throws Exception {
        // refresh goes through as the only argument, for example [true].
        JSONArray list = new JSONArray(ok(call("getsurveylist", refresh)));
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            // If two studies shared a name, only the later id would be kept.
            ids.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** Adds the project, syncs the named studies, and answers their ids. */
    protected Map<String, String> synced(String... names) throws Exception {
        addProject();
        Map<String, String> ids = surveys(true);
        for (String name : names) {
            // Fails at the first named study whose sync does not end in ready.
            assertEquals("ready", object(call("syncsurvey", ids.get(name))).getString("status"));
        }
        return ids;
    }

    protected File studyDir(String name) {
        return new File(app().getFilesDir(), "projects/demo/" + name);
    }

    protected SQLiteDatabase studyDb(String name) {
        // The path is projects/demo/<name>/admin/<name>.sqlite under the app's files folder, where
        // demo matches the last segment of link.
        return SQLiteDatabase.openDatabase(new File(studyDir(name), "admin/" + name + ".sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Stores respondents in a study's own database as its survey would, ended after its last sync. */
    protected void addRespondents(String name, int... statuses) throws Exception {
        // LastSync is read from the stored study, so the name must be in the local list and the
        // study already synced.
        long lastSync = study(surveys(false).get(name)).LastSync;
        try (SQLiteDatabase db = studyDb(name)) {
            for (int status : statuses) {
                ContentValues row = new ContentValues();
                row.put("sys_RespStatus", status);
                // Each row starts 100 before and ends 10 after the last sync. For example, with
                // LastSync 1000 a row runs from 900 to 1010, and since it ends after the sync it
                // counts as pending upload.
                row.put("sys_StartTimeStamp", lastSync - 100);
                row.put("sys_EndTimeStamp", lastSync + 10);
                // Rows go into <name>_data1, for example coffee_data1; insertOrThrow fails the
                // test on any insert error.
                db.insertOrThrow(name + "_data1", null, row);
            }
        }
    }

    protected static String http(String url, String formBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-null body turns the request into a POST by enabling output and writing it as
        // UTF-8; null leaves a GET.
        if (formBody != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(formBody.getBytes(StandardCharsets.UTF_8));
        }
        // An error status comes back as its number so callers can compare strings; the error
        // stream is not read.
        if (connection.getResponseCode() >= 400) {
            return String.valueOf(connection.getResponseCode());
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected Study study(String id) throws Exception {
        return CapiDal.GetStudy(id, app());
    }
}
