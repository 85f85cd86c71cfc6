/*
 * The start: Robolectric starts MainActivity, then each line of the file named on the command line
 * is the web layer's or the device's part. A line "Plugin.method {json}" calls the plugin through
 * the bridge and prints its resolve or reject once simulated time has run on until it settles; the
 * other lines are listed in README.md. Each plugin event and each activity the app starts is
 * printed too.
 */
package com.calsatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Robolectric's runner runs run() inside its simulated Android environment; main starts it through
 * JUnitCore rather than through a build tool's test task.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Exits 2 unless exactly one script path is given, then 1 if run() failed and 0 if it passed,
     * after printing each failure's stack trace to standard error.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start FILE");
            System.exit(2);
        }
        // JUnit creates the test instance itself and passes no arguments, so the path goes through
        // a JVM-wide system property that run() reads back.
        System.setProperty("start.file", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Path file = Paths.get(System.getProperty("start.file"));
        // The Device is made before the activity is built, so the settings and installer
        // activities and the started-activity check are in place when MainActivity starts.
        Device device = new Device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.setEventListener((name, data) -> System.out.println("event " + name + " " + data));
        for (String line : Files.readAllLines(file)) {
            // Drops everything from the first '#' onward, so "grant # allow" runs as "grant" and a
            // line holding only a comment is skipped; a '#' inside JSON options would be cut as
            // well.
            line = line.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // words keeps the command and the untouched rest, so JSON options with spaces survive;
            // args splits on every run of spaces, so "fix gps 31.2 121.4 35" gives provider
            // args[1] and accuracy args[4].
            String[] words = line.split("\\s+", 2);
            String[] args = line.split("\\s+");
            switch (words[0]) {
                case "grant":
                    device.grantLocation();
                    break;
                case "fix":
                    device.fix(args[1], Double.parseDouble(args[2]), Double.parseDouble(args[3]), Float.parseFloat(args[4]));
                    break;
                case "app":
                    device.installApp(args[1], args[2]);
                    break;
                case "allow-installs":
                    device.allowInstalls();
                    break;
                case "trust":
                    // The certificate path is resolved next to the script file, not against the
                    // working directory.
                    device.trust(file.resolveSibling(args[1]));
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "destroy":
                    // Destroy walks pause, stop and destroy in the order Android does, so the
                    // plugins see a pause first.
                    controller.pause().stop().destroy();
                    break;
                default:
                    // A line such as "NativeLocation.getCurrentPosition {...}" splits into plugin
                    // and method names; with no options given, the call gets "{}".
                    String[] target = words[0].split("\\.");
                    JSObject options = new JSObject(words.length > 1 ? words[1] : "{}");
                    PluginCall call = activity.callPlugin(target[0], target[1], options);
                    device.settle(call);
                    // A settled call with a result prints as resolve; otherwise its error message
                    // prints as reject.
                    System.out.println(call.getResult() != null ? "resolve " + call.getResult() : "reject " + call.getErrorMessage());
            }
            // Drains every activity started while this line ran, oldest first, printing its action
            // and data, then type, package and the read-grant flag only when present.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + intent.getAction() + " " + intent.getData()
                    + (intent.getType() != null ? " type " + intent.getType() : "")
                    + (intent.getPackage() != null ? " package " + intent.getPackage() : "")
                    + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " grant-read" : ""));
            }
        }
    }
}
