package com.daldalia.capi;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.AppHost;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    AppHost host = new AppHost();
    AppHost.Call run(String a, String args) {
        AppHost.Call c = host.call(a, args);
        for (AppHost.Result r : c.results) System.out.println(c.action + " " + r.status + " " + r.keep + " " + r.message);
        return c;
    }
    @Test
    public void debug() throws Exception {
        host.launch();
        run("initialize", "[]");
        run("loadproject", "[\"http://localhost:8089/demo\"]");
        JSONArray list = new JSONArray(run("getsurveylist", "[true]").last().message);
        for (int i = 0; i < list.length(); i++) run("syncsurvey", "[\"" + list.getJSONObject(i).getString("id") + "\"]");
        run("getsurveylist", "[false]");
        String id = list.getJSONObject(0).getString("id");
        AppHost.Call c = run("runsurvey", "[\"" + id + "\"]");
        System.out.println(new String(Files.readAllBytes(Paths.get(host.activity().getFilesDir() + "/logs/logs.log"))));
    }
}
