package app.zalvetia.reader.example;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the web app on a JSON file of calls, -Dcalls=FILE (example/calls.json by
 * default), with the app launched by a file shared to it when -Dshare=FILE names one. It prints
 * every call, reply and event, and the read-aloud notification. Each step of the file is an object:
 * {"method": M, "options": {...}} posts a call and waits for its reply, and "until": {"event": E,
 * field: value...} then waits for that event; {"wait": MS} lets the app run; {"night": true|false}
 * changes the system's night mode; {"destroy": true} closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String share = System.getProperty("share");
        Intent launch = share == null ? null : new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        WebApp app = WebApp.start(launch, System.out::println);
        for (String event : new String[] { "incoming", "aloud", "neural", "systemTheme" }) app.listen(event);
        app.run(500);
        String calls = System.getProperty("calls", "example/calls.json");
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("method")) {
                app.call(step.getString("method"), step.has("options") ? step.get("options").toString() : null);
            }
            if (step.has("until")) {
                JSONObject until = step.getJSONObject("until");
                app.awaitEvent((String) until.remove("event"), until, 120_000);
            }
            if (step.has("wait")) app.run(step.getLong("wait"));
            if (step.has("night")) app.nightMode(step.getBoolean("night"));
            if (step.optBoolean("destroy")) app.controller.pause().stop().destroy();
        }
        app.run(500);
    }
}
