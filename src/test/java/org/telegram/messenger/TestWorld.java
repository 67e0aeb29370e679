package org.telegram.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.LaunchActivity;

/** Writes a test's own world, starts the app on it and reads what the user sees. */
public final class TestWorld {
    static {
        // The world the run names, kept once per JVM: each sandbox loads this class anew.
        if (System.getProperty("wangpai.run.world") == null) {
            System.setProperty("wangpai.run.world", System.getProperty("wangpai.world", "stubs/world.json"));
        }
    }
    private static long nextUser = 5000;

    public final JSONObject json;
    public final long self;

    /** The default world, with a user id of its own, so no state of an earlier test applies. */
    public TestWorld() {
        try {
            json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/world.json")), StandardCharsets.UTF_8));
            self = ++nextUser;
            json.getJSONObject("self").put("id", self);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a server answer for a custom method: {"ok": true, "result": result}. */
    public TestWorld ok(String method, Object result) {
        try {
            json.getJSONObject("wpx").put(method, new JSONObject().put("ok", true).put("result", result));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public TestWorld put(String path, Object value) {
        try {
            String[] keys = path.split("\\.");
            JSONObject target = json;
            for (int i = 0; i < keys.length - 1; i++) target = target.getJSONObject(keys[i]);
            target.put(keys[keys.length - 1], value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public static JSONObject obj(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the world and names it in the setting. */
    public TestWorld write() {
        try {
            File file = File.createTempFile("world", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("wangpai.world", file.getPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Loads the world into the host without starting the app. */
    public TestWorld load() {
        write();
        HostWorld.load();
        return this;
    }

    public LaunchActivity launch() {
        return start().get();
    }

    /** Starts the app on this world; the controller pauses and resumes it as the system would. */
    public ActivityController<LaunchActivity> start() {
        write();
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
        return controller;
    }

    /** Starts on the world the run names (the setting wangpai.world), or the default one. */
    public static LaunchActivity launchDefault() {
        System.setProperty("wangpai.world", System.getProperty("wangpai.run.world"));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The custom calls made, as "method params". */
    public static List<String> calls(String method) {
        List<String> result = new ArrayList<>();
        for (String call : ConnectionsManager.calls) if (call.startsWith(method + " ")) result.add(call.substring(method.length() + 1));
        return result;
    }

    public static JSONObject lastCall(String method) {
        List<String> found = calls(method);
        return found.isEmpty() ? null : obj(found.get(found.size() - 1));
    }

    /** The newest showing dialog that shows the text. */
    public static Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        }
        StringBuilder showing = new StringBuilder();
        for (Dialog dialog : shown) if (dialog.isShowing()) showing.append("---\n").append(texts(dialog.getWindow().getDecorView()));
        throw new AssertionError("no dialog shows " + text + ", showing:\n" + showing);
    }

    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.append("[").append(((EditText) view).getText()).append("] ").append(((EditText) view).getHint()).append("\n");
        else if (view instanceof TextView) out.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The view whose text (or an EditText's hint) is the given text, else the first that starts with it. */
    public static TextView find(View view, String text) {
        TextView exact = find(view, text, true);
        return exact != null ? exact : find(view, text, false);
    }

    private static TextView find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = view instanceof EditText ? textView.getHint() : textView.getText();
            if (shown != null && (exact ? shown.toString().equals(text) : shown.toString().startsWith(text))) return textView;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text, or the row around it, and lets the answers arrive. */
    public static void click(View root, String text) {
        tap(root, text);
        idle();
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text + " in\n" + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    public static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Types into the field whose hint starts with the given text. */
    public static void type(Dialog dialog, String hint, String value) {
        ((EditText) find(dialog.getWindow().getDecorView(), hint)).setText(value);
    }
}
