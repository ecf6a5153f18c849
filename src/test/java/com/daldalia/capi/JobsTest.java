/*
 * Each test drives one bridge action through the fixture's call helper, as the page would, and
 * checks both the answer and its effects. Those effects are files under the app's folder, rows in
 * a study's SQLite database, stored projects and studies, the trace log, or files the project
 * server wrote. Many tests start from synced, which adds the sample project and syncs named
 * studies, and from addRespondents, which plants rows that ended after the last sync so they count
 * as pending upload. The private helpers at the end open the server's own copy of a study through
 * the JDBC SQLite driver to read or change its respondents.
 */
package com.daldalia.capi;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.PortSingleton;
import com.daldalia.capi.utils.UrlValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One test a bridge action, the way the page calls it. */
public class JobsTest extends JobFixture {
    @Test
    public void startServesTheProjectsFolderAndRegistersThePlugin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(Locale.US, Locale.getDefault());
        assertNotNull(host.bridge());
        // Files under the files folder's projects directory are served from the root path, so
        // projects/hello.txt answers at /hello.txt.
        Files.writeString(new File(app().getFilesDir(), "projects/hello.txt").toPath(), "served");
        assertEquals("served", http("http://localhost:" + PortSingleton.getPort() + "/hello.txt", null));
    }

    @Test
    public void initializeExtractsPerlAndPushesTheOverlay() throws Exception {
        AppHost.Call call = call("initialize");
        // initialize answers first with a show-overlay push and then a hide push, each a JSON
        // message whose code field holds the script to run.
        assertEquals(List.of("ShowProgressOverlayWithMessage('Initializing app');", "HideProgressOverlay();"),
                List.of(new JSONObject(call.results.get(0).message).getString("code"), new JSONObject(call.results.get(1).message).getString("code")));
        // The last result is marked keep, which matches the fixture's use of the initialize
        // callback for later pushes.
        assertTrue(call.last().keep);
        assertTrue(new File(app().getFilesDir(), "perl5/CapiStub.pm").exists());
    }

    @Test
    public void loadProjectSavesTheCleanLinkOnce() throws Exception {
        // The link is given with /index.html but stored without it. Loading the clean link again
        // is then refused as already synced.
        JSONObject result = object(call("loadproject", link + "/index.html"));
        assertTrue(result.getBoolean("project_has_studies"));
        assertFalse(result.getBoolean("enter_password"));
        assertEquals(link, CapiDal.GetProjects(app()).get(0).Link);
        assertEquals(UrlValidator.AlreadySyncedErrorMessage, error(call("loadproject", link)));
    }

    @Test
    public void projectPasswordSavesTheLinkOnlyWithTheRightPassword() throws Exception {
        // With a password set on the server, loadproject answers enter_password and stores nothing
        // until projectpassword succeeds with the right one.
        server.setPassword("s3cret");
        assertTrue(object(call("loadproject", link)).getBoolean("enter_password"));
        assertTrue(CapiDal.GetProjects(app()).isEmpty());
        assertTrue(object(call("projectpassword", link, "wrong", true)).getBoolean("invalid_password"));
        assertTrue(CapiDal.GetProjects(app()).isEmpty());
        assertTrue(object(call("projectpassword", link, "s3cret", true)).getBoolean("project_has_studies"));
        assertEquals("s3cret", CapiDal.GetProject(link, app()).Password);
        // A wrong folder on the same server is reported by its last path segment.
        assertEquals("The project folder 'nowhere' was not found on the server.",
                error(call("projectpassword", link.replace("demo", "nowhere"), "s3cret", true)));
    }

    @Test
    public void projectUpCheckAsksForThePasswordOnceItChanges() throws Exception {
        addProject();
        // An empty OK message means the check found nothing to act on. Once the server password
        // changes, the stored one no longer works and the answer becomes enter_password.
        assertEquals("", ok(call("projectupcheck", link)));
        server.setPassword("changed");
        assertEquals("enter_password", object(call("projectupcheck", link)).getString("status"));
    }

    @Test
    public void getProjectLinksSumsPendingRespondentsOfTheProject() throws Exception {
        // Pending counts add up across the project's studies: one row in coffee plus two in travel
        // gives 3, whatever their statuses.
        synced("coffee", "travel");
        addRespondents("coffee", 5);
        addRespondents("travel", 5, 2);
        JSONArray links = new JSONArray(ok(call("getprojectlinks")));
        assertEquals(1, links.length());
        assertEquals(link, links.getJSONObject(0).getString("link"));
        assertEquals(3, links.getJSONObject(0).getInt("records_pending_upload"));
    }

    @Test
    public void removeProjectDeletesAnEmptyProjectAndMarksOneWithStudies() throws Exception {
        // With no studies stored yet, the project is removed outright and the page is told,
        // through the initialize callback, to redraw its project list.
        addProject();
        ok(call("removeproject", link));
        assertTrue(CapiDal.GetProjects(app()).isEmpty());
        assertEquals("InitializeProjectsPage();", new JSONObject(page.last().message).getString("code"));

        // After surveys(true) both studies are stored, so removal only flags the project Deleting
        // and keeps them; they then list as pending_delete.
        object(call("loadproject", link));
        surveys(true);
        ok(call("removeproject", link));
        assertTrue(CapiDal.GetProject(link, app()).Deleting);
        assertEquals("pending_delete", new JSONArray(ok(call("getsurveylist", false))).getJSONObject(0).getString("status"));
        assertEquals(2, CapiDal.GetStudiesFromProject(link, app()).size());
    }

    @Test
    public void forceRemoveProjectDeletesItsStudiesAndTheirFolders() throws Exception {
        synced("coffee");
        assertTrue(studyDir("coffee").isDirectory());
        // forceremoveproject answers an empty OK and deletes the study folders along with every
        // stored study and project, even after a sync.
        assertEquals("", ok(call("forceremoveproject", link)));
        assertFalse(studyDir("coffee").exists());
        assertTrue(CapiDal.GetStudies(app()).isEmpty());
        assertTrue(CapiDal.GetProjects(app()).isEmpty());
    }

    @Test
    public void getSurveyListSavesServerStudiesAndReportsLocalStatus() throws Exception {
        addProject();
        // The server list comes back coffee then travel, and it is saved locally; travel reads
        // updating before it has been synced.
        JSONArray list = new JSONArray(ok(call("getsurveylist", true)));
        assertEquals("coffee", list.getJSONObject(0).getString("name"));
        assertEquals("travel", list.getJSONObject(1).getString("name"));
        assertEquals("updating", list.getJSONObject(1).getString("status"));
        assertEquals(2, CapiDal.GetStudies(app()).size());

        // After syncing only coffee, a local read shows coffee ready and travel as an error with
        // the setup message, since travel was never synced.
        object(call("syncsurvey", list.getJSONObject(0).getString("id")));
        list = new JSONArray(ok(call("getsurveylist", false)));
        assertEquals("ready", list.getJSONObject(0).getString("status"));
        assertEquals("error", list.getJSONObject(1).getString("status"));
        assertEquals("This survey is not completely setup. Try syncing.", list.getJSONObject(1).getString("error_msg"));
    }

    @Test
    public void syncSurveyDownloadsTheStudyAndAppliesItsChanges() throws Exception {
        addProject();
        Map<String, String> ids = surveys(true);
        AppHost.Call sync = call("syncsurvey", ids.get("coffee"));
        // The result before the last is a progress push at 100; the last is the final ready
        // status.
        assertEquals(100.0, new JSONObject(sync.results.get(sync.results.size() - 2).message).getDouble("progress_value"), 0.001);
        assertEquals("ready", object(sync).getString("status"));
        assertTrue(new File(studyDir("coffee"), "cgi-bin/ciwweb.pl").exists());
        assertTrue(new File(studyDir("coffee"), "style.css").exists());
        // The synced database holds five password rows and carries the device id that the settings
        // file reports.
        try (SQLiteDatabase db = studyDb("coffee");
             Cursor passwords = db.rawQuery("SELECT COUNT(*) FROM coffee_passwords", null);
             Cursor info = db.rawQuery("SELECT capi_deviceid FROM coffee_info", null)) {
            passwords.moveToFirst();
            info.moveToFirst();
            assertEquals(5, passwords.getInt(0));
            assertEquals(new SettingsFile(app()).getDeviceId(), info.getString(0));
        }
        // ShouldApplyChanges is false once the sync has applied the study's changes.
        assertFalse(study(ids.get("coffee")).ShouldApplyChanges);

        // travel brings its own admin access file and admin user name.
        assertEquals("ready", object(call("syncsurvey", ids.get("travel"))).getString("status"));
        assertTrue(new File(studyDir("travel"), "admin/travel_access.cgi").exists());
        assertEquals("admin", study(ids.get("travel")).AdminUsername);
    }

    @Test
    public void syncSurveyUploadsANewRespondentOnce() throws Exception {
        String id = synced("coffee").get("coffee");
        String url = new JSONObject(ok(call("runsurvey", id))).getString("url");
        // A respondent who ends in the second of the last sync is not pending (the comparison is strict).
        long lastSync = study(id).LastSync;
        // Waits until the clock's whole second passes LastSync so the respondent's end time is
        // strictly greater. For example, with LastSync 1000 it waits until the clock reads second
        // 1001.
        while (System.currentTimeMillis() / 1000 <= lastSync)
            Thread.sleep(50);
        // Posting to the script URL without its query sends the answers as the form body.
        http(url.substring(0, url.indexOf('?')), "hid_studyname=coffee&cups=2&brew=moka");
        host.close();
        host.launch();
        call("initialize");
        assertEquals(1, object(call("getsurveyinfo", id)).getInt("records_pending_upload"));

        // The sync uploads the respondent, after which the pending count drops to 0 and the
        // server's copy holds respondent 1 with brew moka.
        assertEquals("ready", object(call("syncsurvey", id)).getString("status"));
        assertEquals(0, object(call("getsurveyinfo", id)).getInt("records_pending_upload"));
        assertEquals("1 moka", serverRespondents("coffee"));

        // The server now holds it, so the next sync leaves the server's copy as it is.
        serverUpdate("coffee", "UPDATE coffee_data1 SET brew = 'kept'");
        object(call("syncsurvey", id));
        assertEquals("1 kept", serverRespondents("coffee"));
    }

    @Test
    public void syncSurveyAppliesADeletionSetOnTheServer() throws Exception {
        String id = synced("coffee").get("coffee");
        addRespondents("coffee", 5, 5);
        // start equals the sys_StartTimeStamp that addRespondents gave both rows: LastSync minus
        // 100.
        long start = study(id).LastSync - 100;
        Path settings = serverData.resolve(".capi/demo/coffee/settings.properties");
        Files.createDirectories(settings.getParent());
        // Each entry pairs a respondent number with a start time; 9 matches no row, while 1
        // matches one of the two rows just added.
        Files.writeString(settings, "delete_respondents=1:" + start + ",9:" + start + "\n");

        assertEquals("ready", object(call("syncsurvey", id)).getString("status"));
        assertEquals(1, object(call("getsurveyinfo", id)).getInt("completes"));
        // Only the applied deletion, number 1, is acknowledged, and a backup with -removal- in its
        // name is left on the server.
        assertEquals(List.of("1"), Files.readAllLines(serverData.resolve(".capi/demo/coffee/acked.txt")));
        try (var backups = Files.list(serverData.resolve(".capi/demo/coffee/backups"))) {
            assertTrue(backups.anyMatch(file -> file.getFileName().toString().contains("-removal-")));
        }
    }

    @Test
    public void syncSurveyOfARemovedProjectBacksUpAndDeletesItsStudies() throws Exception {
        Map<String, String> ids = synced("coffee", "travel");
        addRespondents("coffee", 5);
        // Removing a project that has studies only flags it; each later sync of one of its studies
        // backs that study up and deletes it.
        ok(call("removeproject", link));

        assertEquals("deleted", object(call("syncsurvey", ids.get("coffee"))).getString("status"));
        assertFalse(studyDir("coffee").exists());
        try (var backups = Files.list(serverData.resolve(".capi/demo/coffee/backups"))) {
            // coffee's backups folder on the server holds exactly one file after its deleting
            // sync.
            assertEquals(1, backups.count());
        }
        // The project stays until its last study is deleted. The travel sync then removes it, and
        // the page is told to redraw.
        assertEquals(1, CapiDal.GetProjects(app()).size());
        assertEquals("deleted", object(call("syncsurvey", ids.get("travel"))).getString("status"));
        assertTrue(CapiDal.GetProjects(app()).isEmpty());
        assertEquals("InitializeProjectsPage();", new JSONObject(page.last().message).getString("code"));
    }

    @Test
    public void getSurveyInfoCountsRespondentsByStatus() throws Exception {
        String id = synced("coffee").get("coffee");
        // The two rows with status 5 give completes 2, and statuses 2 and 4 give one incomplete
        // and one disqualified between them. All four rows are pending, since each ends after
        // LastSync.
        addRespondents("coffee", 5, 5, 2, 4);
        JSONObject info = object(call("getsurveyinfo", id));
        assertEquals("coffee", info.getString("name"));
        assertEquals(2, info.getInt("completes"));
        assertEquals(1, info.getInt("incompletes"));
        assertEquals(1, info.getInt("disqualified"));
        assertEquals(4, info.getInt("records_pending_upload"));
    }

    @Test
    public void runSurveyOpensTheStudyPageWhichRecordsARespondent() throws Exception {
        String id = synced("coffee").get("coffee");
        String url = new JSONObject(ok(call("runsurvey", id))).getString("url");
        // The URL points at the study's ciwweb.pl on the app's port, with the study name in the
        // query.
        assertTrue(url, url.startsWith("http://localhost:" + PortSingleton.getPort() + "/demo/coffee/cgi-bin/ciwweb.pl?hid_studyname=coffee"));
        String form = http(url, null);
        assertTrue(form, form.contains("How many cups of coffee do you drink a day?"));
        // Cutting the URL at cgi-bin leaves the study folder, from which style.css is served as a
        // plain file.
        assertTrue(http(url.substring(0, url.lastIndexOf("cgi-bin")) + "style.css", null).startsWith("body"));

        // Posting the answers stores respondent 1 with status 5, and the + in the form body
        // decodes to the space in french press.
        String thanks = http(url.substring(0, url.indexOf('?')), "hid_studyname=coffee&cups=3&brew=french+press");
        assertTrue(thanks, thanks.contains("Thank you"));
        try (SQLiteDatabase db = studyDb("coffee");
             Cursor row = db.rawQuery("SELECT sys_RespNum, sys_RespStatus, brew FROM coffee_data1", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("1 5 french press", row.getInt(0) + " " + row.getInt(1) + " " + row.getString(2));
        }
    }

    @Test
    public void hasNetworkAnswersWhenTheSettingsAllowTheNetwork() throws Exception {
        // An empty JSON object is the answer when the current settings and network allow a
        // connection.
        assertEquals("{}", ok(call("hasnetwork")));
    }

    @Test
    public void saveSettingsStoresWhatGetSettingsReads() throws Exception {
        // The arguments are, in order, cellular, auto sync and the timeout in minutes, and
        // getsettings reads them back.
        assertTrue(object(call("savesettings", false, false, 7)).getBoolean("result"));
        JSONObject settings = object(call("getsettings"));
        assertFalse(settings.getBoolean("cellular"));
        assertFalse(settings.getBoolean("auto_sync"));
        assertEquals(7, settings.getInt("sync_timeout_minutes"));
    }

    @Test
    public void getAboutDescribesTheAppAndDevice() throws Exception {
        JSONObject about = object(call("getabout"));
        assertEquals("1.4.1.128", about.getString("capi_version"));
        assertEquals(new SettingsFile(app()).getDeviceId(), about.getString("device_id"));
        assertTrue(about.getString("device_os").startsWith("Android "));
    }

    @Test
    public void sendLogsUploadsTheTraceLogAndEmptiesIt() throws Exception {
        // A message logged at level 0 must reach the uploaded log and then be gone from the local
        // trace log.
        call("initialize");
        call("logmessage", 0, "before upload");
        assertEquals("The logs have been uploaded successfully.", ok(call("sendlogs", "It froze", "admin@example.com", "Ann")));
        Path stored;
        try (var logs = Files.list(serverData.resolve("logs"))) {
            stored = logs.filter(file -> file.toString().endsWith(".log")).findFirst().get();
        }
        assertTrue(Files.readString(stored).contains("Logging info from JavaScript: before upload"));
        // Each upload leaves a .log file with a .json of the same name that holds the form fields.
        JSONObject fields = new JSONObject(Files.readString(Path.of(stored.toString().replace(".log", ".json"))));
        assertEquals("admin@example.com", fields.getString("admin_email"));
        assertFalse(Files.readString(Path.of(CapiTrace.getLogPath())).contains("before upload"));
    }

    @Test
    public void logMessageWritesToTheTraceLog() throws Exception {
        AppHost.Call call = call("logmessage", 2, "page failed");
        // logmessage answers nothing, and level 2 is written with the [ERROR] tag.
        assertTrue(call.results.isEmpty());
        assertTrue(Files.readString(Path.of(CapiTrace.getLogPath())).contains("[ERROR]\tLogging error from JavaScript: page failed"));
    }

    @Test
    public void systemSettingsStartsTheAppDetailsScreen() throws Exception {
        host.startedActivities();
        call("systemsettings");
        Intent started = host.startedActivities().get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The intent opens the details page of this app's own package.
        assertEquals("package:com.daldalia.capi", started.getDataString());
    }

    private String serverRespondents(String study) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection db = serverDb(study);
             ResultSet row = db.createStatement().executeQuery("SELECT sys_RespNum, brew FROM " + study + "_data1")) {
            while (row.next()) {
                rows.append(rows.length() == 0 ? "" : ", ").append(row.getInt(1)).append(' ').append(row.getString(2));
            }
        }
        return rows.toString();
    }

    private void serverUpdate(String study, String sql) throws Exception {
        try (Connection db = serverDb(study)) {
            db.createStatement().execute(sql);
        }
    }

    /** The server's own store of a study's respondents. */
    private Connection serverDb(String study) throws Exception {
        // The server keeps each study at demo/<study>/admin/<study>.sqlite under serverData, the
        // same layout as the app's copy.
        return DriverManager.getConnection("jdbc:sqlite:" + serverData.resolve("demo/" + study + "/admin/" + study + ".sqlite"));
    }
}
