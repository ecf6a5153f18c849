package stubs;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the launcher and the web page, and the start command (README): runs the app under
 * Robolectric, as the launcher starts it, and plays the web page. Standard input gives one bridge action a line, the action's name and then
 * its arguments as a JSON array (none means []); every result that reaches the callback is
 * printed as a line, and the next line is taken once the app is idle again. "restart" closes the
 * app as the back button does and opens it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private static final String END = "\u0000end";
    private static final long FINISH_TIMEOUT_MILLIS = 10 * 60 * 1000;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception e) {
                System.err.println("Standard input: " + e);
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        AppHost host = new AppHost();
        host.launch();
        System.out.println("files: " + host.activity().getFilesDir());
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            host.runLooper(0);
            printStartedActivities(host);
            if (line == null) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("restart")) {
                host.runUntilIdle(FINISH_TIMEOUT_MILLIS);
                host.close();
                host.launch();
                System.out.println("restarted; files: " + host.activity().getFilesDir());
                continue;
            }
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            String rawArgs = space < 0 ? "[]" : line.substring(space + 1).trim();
            host.exec(action, rawArgs, (call, result) -> System.out.println(
                    String.format("%s %s keep=%b %s", call.action, result.status, result.keep, result.message)));
            // As a person waits for the page to answer, the next line waits until the app is idle.
            host.runUntilIdle(FINISH_TIMEOUT_MILLIS);
        }
        host.runUntilIdle(FINISH_TIMEOUT_MILLIS);
        printStartedActivities(host);
        host.close();
        System.out.println("closed");
    }

    private static void printStartedActivities(AppHost host) {
        for (Intent intent : host.startedActivities()) {
            System.out.println("started activity: " + intent.toUri(0));
        }
    }
}
