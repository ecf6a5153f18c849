/*
 * Tests drive the app through the inherited fixture's host. The first holds the bridge's task
 * queue busy behind a project check that a silent local socket never answers. It then queues a
 * second list request and a second sync request behind the first of each, lets the queue drain,
 * and checks that only the first of each produced results. The other two call an action in a
 * just-launched app and compare the error text it returns.
 */
package com.daldalia.capi;

import com.daldalia.capi.storage.CapiDal;
import com.daldalia.capi.storage.Project;

import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.junit.Test;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The bridge's task queue and the answers it gives without a task. */
public class BridgeQueueTest extends JobFixture {
    @Test
    public void aSurveyListOrSyncAlreadyQueuedIsNotQueuedAgain() throws Exception {
        String id = synced("coffee").get("coffee");
        AppHost.Call list;
        AppHost.Call secondList;
        AppHost.Call sync;
        AppHost.Call secondSync;
        // Port 0 lets the system pick a free port. The socket accepts the connection but never
        // replies, so the project check stays blocked until the socket is closed.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A project check that waits on a server which does not answer holds the queue.
            Project project = new Project();
            project.Link = "http://127.0.0.1:" + silent.getLocalPort() + "/x";
            CapiDal.SaveProject(project, app());
            // Queued through exec rather than awaited. accept below returns only once the check
            // has connected, so the calls that follow arrive while the check is still waiting.
            host.exec("projectupcheck", new JSONArray().put(project.Link).toString(), null);
            try (Socket waiting = silent.accept()) {
                list = host.exec("getsurveylist", "[false]", null);
                secondList = host.exec("getsurveylist", "[true]", null);
                sync = host.exec("syncsurvey", new JSONArray().put(id).toString(), null);
                secondSync = host.exec("syncsurvey", new JSONArray().put(id).toString(), null);
            }
        }
        // Leaving both try blocks closed the sockets, which ends the check so the queue can drain.
        // A true result is taken to mean the queue emptied within the limit.
        assertTrue(host.runUntilIdle(60_000));
        // The sample project holds two studies, so the first list answers with two entries, while
        // each duplicate got no result at all.
        assertEquals(2, new JSONArray(ok(list)).length());
        assertEquals("ready", object(sync).getString("status"));
        assertTrue(secondList.results.isEmpty());
        assertTrue(secondSync.results.isEmpty());
    }

    @Test
    public void runSurveyWithoutThePerlLibraryAsksForARestart() {
        assertEquals("The app may not have initialized correctly. Try restarting the app.", error(call("runsurvey", "any")));
    }

    @Test
    public void surveyInfoOfAnUnknownStudyIsAnError() {
        assertEquals("Unable to get survey info.", error(call("getsurveyinfo", "no-such-study")));
    }
}
