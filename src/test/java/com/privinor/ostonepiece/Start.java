/*
 * Drives the app from the command line inside a single JUnit test. run splits the intents
 * property, turns each entry into an explicit Intent with typed extras, delivers it, then keeps
 * delivering the services that delivery started until none are queued. deliver keeps one live
 * controller per service class, so a service keeps its state across intents until it stops itself,
 * and start ids rise across the whole run. After each delivery it drains background tasks and the
 * main looper, then prints only the broadcasts not printed before.
 */
package com.privinor.ostonepiece;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The app's start. Robolectric is its Android host and runs it only under JUnit, so it runs only
 * when named: mvn -q test -Dtest=Start -Dintents='...'. Intents are separated by ';', each
 * "Service ACTION NAME=VALUE ...". Each goes to its service as Android would deliver it, then the
 * services that the app starts get their intents, broadcasts reach the app's receivers, and every
 * broadcast the app sends is printed. External storage is mounted, as on a device with storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live services keyed by class name; an entry is dropped when its service stops itself, so the
     * next intent for that class creates a new instance.
     */
    private final HashMap<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * One counter for all services, so each delivery gets a new, rising start id.
     */
    private int startId;
    /**
     * Index into the recorded broadcasts of the first one not yet printed.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the property unset the only entry is empty, and it is skipped below like any blank
        // entry between ';'.
        for (String text : System.getProperty("intents", "").split(";")) {
            String[] words = text.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            // The first word is a class name relative to the app's package, so
            // "Audio196321_PlaylistManager A k=v" targets
            // com.privinor.ostonepiece.Audio196321_PlaylistManager with action A and one extra.
            Intent intent = new Intent(words[1]).setClassName(app, "com.privinor.ostonepiece." + words[0]);
            for (int i = 2; i < words.length; i++) {
                // The name is what precedes the first '=' and the value is everything after it, so
                // a value may itself contain '='.
                int equals = words[i].indexOf('=');
                putExtra(intent, words[i].substring(0, equals), words[i].substring(equals + 1));
            }
            // The first pass delivers the parsed intent; later passes take services that the app
            // started in the meantime, in start order.
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                deliver(intent);
            }
        }
    }

    private void putExtra(Intent intent, String name, String value) {
        // The type comes from the text: "true" and "false" become booleans, "@array/x" and
        // "@string/x" become resource ids, whole numbers become longs (so "10" gives 10L), and
        // anything else stays a string.
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(name, Boolean.parseBoolean(value));
        } else if (value.startsWith("@array/") || value.startsWith("@string/")) {
            // For "@array/playlist_files" the looked-up name is "playlist_files" and the resource
            // type is "array".
            intent.putExtra(name, app.getResources().getIdentifier(value.substring(value.indexOf('/') + 1),
                    value.substring(1, value.indexOf('/')), app.getPackageName()));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(name, Long.parseLong(value));
        } else {
            intent.putExtra(name, value);
        }
    }

    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        Service service = controller.get();
        // Called directly, so the same instance receives every intent with its own start id.
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // Waits for the worker thread to finish the intent.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        // A service that stopped itself is destroyed now, so its onDestroy runs before the next
        // intent.
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            running.remove(name);
        }
        // Waits for AsyncTasks that the app started, then lets their results and the broadcasts run.
        CountDownLatch tasks = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this marker counts down only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
        tasks.await();
        // Task results and broadcast deliveries are posted to the main looper, so it is idled only
        // after the tasks finish.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each printed line is the action followed by the key=value pairs of its extras.
        for (; printed < sent.size(); printed++) {
            StringBuilder line = new StringBuilder(sent.get(printed).getAction());
            Bundle extras = sent.get(printed).getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    }
}
