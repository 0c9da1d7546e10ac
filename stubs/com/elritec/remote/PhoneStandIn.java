/*
 * Stands in for the phone the app runs on, its screen and its owner's fingers, so a person uses
 * the app from a terminal: the README's start command runs main(), which runs phone() under
 * Robolectric (through JUnitCore, NATIVE graphics so screens draw). phone() puts the keystore
 * provider and the codec, screen and sound stand-ins in place, starts the help relay and the
 * update feed unless another start on this machine already serves them (the relay is taken over
 * when that one stops), starts a laptop stand-in (it prints its pairing link) and launches
 * MainActivity. It then keeps the main looper running at the pace of real time, so network replies
 * land as on a phone, and takes one typed command a line. It keeps the back stack Android would
 * keep: an activity the app starts opens on top of the one that asked, a finished one gives way to
 * the one below, and ScreenService starts and stops as the app asks. What Android or another app
 * would answer waits as the pending answer: the screen-capture consent (answered with
 * CaptureConsentStandIn's token) and the scanner (answered with a typed link, the camera being
 * absent); any other intent (the invitation's share text, settings screens) is printed. After each
 * command, and whenever the buttons on screen change, it prints the texts and buttons of the top
 * activity or dialog and writes the screen as a PNG under target/screens.
 */
package com.elritec.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ScreenEncoderStandIn.class, AudioPolicyStandIn.class })
@SuppressWarnings("deprecation")
public class PhoneStandIn {
    private static final String COMMANDS = "Commands: tap <button text> · type <text> (into the field on screen) · back · allow (Android's screen-sharing consent)"
            + " · scan <link> (what the scanner reads) · an empty line shows the screen again · quit.";
    /** Lines typed in the terminal, read by a daemon thread; the end of input reads as quit. */
    private final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
    /** Android's back stack of the app's activities; the last one is on screen. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The app's running services by class: one instance each, as Android keeps, until stopped by the app or by themselves. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The result the app waits for from Android or the scanner, and the activity that asked; null when none. */
    private ShadowActivity.IntentForResult pending; private Activity asker;
    /** Video views whose surface has been made available, as a window's first hardware draw does. */
    private final Set<View> drawn = Collections.newSetFromMap(new WeakHashMap<>());
    /** Where the PNGs go, named phone-<process id>-<number>.png so two phones never share a file. */
    private final File screens = new File("target/screens");
    /** The buttons last shown, so a screen changed by a network reply is shown again by itself. */
    private String shownButtons = "";
    /** PNGs written, toasts already printed, and the last start id handed to a service. */
    private int pictures, toasts, startId;
    /** The real time (System.nanoTime) up to which the main looper's clock has been run. */
    private long clock = System.nanoTime();

    /** The README's start: runs phone() under Robolectric and ends the JVM with it. */
    public static void main(String[] arguments) {
        Result result = new JUnitCore().run(PhoneStandIn.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void phone() throws Exception {
        AndroidKeyStoreStandIn.install(); ScreenEncoderStandIn.install(); VideoDisplayStandIn.install(); AacCodecStandIn.install(); PlaybackSoundStandIn.install();
        HelpRelayStandIn.trust();
        if (!HelpRelayStandIn.start(false)) {
            System.out.println("The help relay stand-in already running on this machine is used; this phone serves it once that one stops.");
            Thread relay = new Thread(() -> { try { while (!HelpRelayStandIn.start(false)) Thread.sleep(2000); System.out.println("The help relay stand-in now listens here."); } catch (Exception failed) { } }, "PhoneStandIn relay");
            relay.setDaemon(true); relay.start();
        } else System.out.println("The help relay stand-in listens at help-relay.example:443.");
        File folder = new File("target/update-feed"); folder.mkdirs();
        UpdateServer feed = UpdateServer.start(folder);
        System.out.println("The update feed stand-in serves " + feed.root + "/<host name>/ at https://downloads.vendor.example and https://mirror.vendor.example.");
        LaptopStandIn laptop = LaptopStandIn.start("Laptop stand-in");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        stack.add(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        Thread terminal = new Thread(() -> {
            try { BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)); for (String line; (line = input.readLine()) != null; ) typed.add(line); }
            catch (Exception ended) { }
            typed.add("quit");
        }, "PhoneStandIn terminal");
        terminal.setDaemon(true); terminal.start();
        System.out.println(COMMANDS);
        settle(); show();
        while (!stack.isEmpty()) {
            String line = typed.poll(50, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) { if (!stack.isEmpty() && !buttons().equals(shownButtons)) show(); continue; }
            line = line.trim();
            if (line.equals("quit")) break;
            try { command(line); } catch (RuntimeException failed) { System.out.println("The command failed: " + failed); }
            settle();
            if (!stack.isEmpty()) show();
        }
        HelpRuntime.end(); Hub.disconnect(); settle(); laptop.close();
        System.out.println("The phone is off.");
    }

    private void command(String line) {
        String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
        if (line.isEmpty()) return;
        if (word.equals("back")) {
            Dialog dialog = dialog();
            if (pending != null) answer(Activity.RESULT_CANCELED, null);
            else if (dialog != null) dialog.onBackPressed();
            else top().onBackPressed();
        } else if (word.equals("allow") && pending != null && !scanner()) answer(Activity.RESULT_OK, CaptureConsentStandIn.grant().data);
        else if (word.equals("scan") && pending != null && scanner() && !rest.isEmpty()) answer(Activity.RESULT_OK, new Intent().putExtra("link", rest));
        else if (pending != null) System.out.println("Answer " + (scanner() ? "the scanner first: scan <link>, or back." : "Android's screen-sharing consent first: allow, or back."));
        else if (word.equals("tap") && !rest.isEmpty()) tap(rest);
        else if (word.equals("type")) {
            EditText field = find(window(), EditText.class, null);
            if (field == null) System.out.println("No text field is on screen."); else field.setText(rest);
        } else System.out.println(COMMANDS);
    }

    /** Taps the visible button whose text is the given one (in any letter case), else one containing it, else a menu item of that title. */
    private void tap(String text) {
        View button = find(window(), Button.class, text);
        if (button == null) button = find(window(), Button.class, "*" + text);
        if (button != null) { if (button.isEnabled()) button.performClick(); else System.out.println("That button is disabled."); return; }
        RoboMenu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(text)) { top().onOptionsItemSelected(item); return; }
        }
        System.out.println("No button reads \"" + text + "\" on this screen.");
    }

    /** Runs the main looper up to the present moment of real time, then does what the app asked of Android meanwhile. */
    private void tick() {
        long now = System.nanoTime();
        try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock)); }
        catch (RuntimeException failed) { System.out.println("The app failed on its main thread:"); failed.printStackTrace(System.out); }
        clock = now;
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        for (ShadowActivity.IntentForResult start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null; ) starts.add(0, start);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult start : starts) launch(start);
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(component(intent));
            if (service == null) services.put(component(intent), service = Robolectric.buildService(component(intent).asSubclass(Service.class), intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) { ServiceController<? extends Service> service = services.remove(component(intent)); if (service != null) service.destroy(); }
        services.values().removeIf(service -> { if (!shadowOf(service.get()).isStoppedBySelf()) return false; service.destroy(); return true; });
        while (!stack.isEmpty() && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        if (!stack.isEmpty()) for (View view : views(top().getWindow().getDecorView(), TextureView.class))
            if (view.getWidth() > 0 && drawn.add(view)) VideoDisplayStandIn.show((TextureView) view);
    }

    /** Opens the app's own activity on top; the scanner and any other activity asked for a result wait as the pending answer; other intents are printed. */
    private void launch(ShadowActivity.IntentForResult start) {
        Class<?> target = component(start.intent);
        if (start.requestCode >= 0 && (target == null || target == ScanActivity.class)) {
            pending = start; asker = top(); stack.get(stack.size() - 1).pause();
        } else if (target != null && Activity.class.isAssignableFrom(target)) {
            stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(target.asSubclass(Activity.class), start.intent).setup());
        } else System.out.println("The app asked Android to open: " + describe(start.intent, "  "));
    }

    /** Delivers the answer to the activity that asked and resumes it. */
    private void answer(int result, Intent data) {
        ShadowActivity.IntentForResult answered = pending; pending = null;
        shadowOf(asker).receiveResult(answered.intent, result, data);
        stack.get(stack.size() - 1).resume();
    }

    private boolean scanner() { return component(pending.intent) == ScanActivity.class; }

    /** The app's class an intent names, or null for another app's or Android's screen. */
    private static Class<?> component(Intent intent) {
        try { return intent.getComponent() == null || !intent.getComponent().getPackageName().equals("com.elritec.remote") ? null : Class.forName(intent.getComponent().getClassName()); }
        catch (ClassNotFoundException absent) { return null; }
    }

    private static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(intent.getAction() != null ? intent.getAction() : String.valueOf(intent.getComponent()));
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String key : extras.keySet()) {
            Object value = extras.get(key);
            text.append('\n').append(indent).append(key).append(": ").append(value instanceof Intent ? describe((Intent) value, indent + "  ") : String.valueOf(value).replace("\n", "\n" + indent + "  "));
        }
        return text.toString();
    }

    /** Keeps the app running for a second so the replies a command causes can arrive. */
    private void settle() throws InterruptedException {
        for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end && !stack.isEmpty(); Thread.sleep(50)) tick();
    }

    private Activity top() { return stack.get(stack.size() - 1).get(); }

    /** The top activity's showing dialog, the last one shown. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top())) return dialog;
        }
        return null;
    }

    private View window() { Dialog dialog = dialog(); return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView(); }

    private RoboMenu menu() {
        if (dialog() != null) return null;
        RoboMenu menu = new RoboMenu(top()); top().onCreateOptionsMenu(menu); return menu;
    }

    /** The first visible view of the type whose text equals the given one (any letter case), or contains it after a leading "*"; any, for null. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        for (T found : views(view, type)) {
            if (text == null) return found;
            String shown = ((TextView) found).getText().toString();
            if (text.startsWith("*") ? shown.toLowerCase().contains(text.substring(1).toLowerCase()) : shown.equalsIgnoreCase(text)) return found;
        }
        return null;
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private String buttons() {
        StringBuilder names = new StringBuilder(top().getClass().getSimpleName()).append(pending != null).append(dialog());
        for (Button button : views(window(), Button.class)) names.append('|').append(button.getText());
        return names.toString();
    }

    /** Prints the screen: texts, [buttons], [x] switches, <fields>, pictures and video views, the menu, the pending answer, new toasts, and the PNG's path. */
    private void show() {
        shownButtons = buttons();
        Dialog dialog = dialog();
        StringBuilder screen = new StringBuilder("──── ").append(top().getClass().getSimpleName()).append(dialog != null ? " · dialog" : "").append(" ────");
        for (View view : views(window(), View.class)) {
            if (view instanceof EditText) screen.append("\n  <").append(((EditText) view).getText().length() > 0 ? ((EditText) view).getText() : ((EditText) view).getHint()).append(">  (type <text>)");
            else if (view instanceof CompoundButton) screen.append("\n  [").append(((CompoundButton) view).isChecked() ? "x" : " ").append("] ").append(((CompoundButton) view).getText());
            else if (view instanceof Button) screen.append("\n  [").append(((Button) view).getText()).append(']').append(view.isEnabled() ? "" : " (disabled)");
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) screen.append("\n  ").append(((TextView) view).getText().toString().replace("\n", "\n    "));
            else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getContentDescription() != null) screen.append("\n  (picture: ").append(view.getContentDescription()).append(')');
            else if (view instanceof TextureView) screen.append("\n  (video of the other screen)");
        }
        RoboMenu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) screen.append("\n  [").append(menu.getItem(i).getTitle()).append("]  (menu)");
        if (pending != null) screen.append(scanner() ? "\n  The scanner is open; this machine has no camera: scan <link>, or back."
                : "\n  Android asks: allow Kosmo Remote to share your screen? allow, or back.");
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); screen.append("\n  Toast: ").append(ShadowToast.getTextOfLatestToast()); }
        System.out.println(screen.append("\n  Picture: ").append(picture(dialog)));
    }

    /** Draws the top activity, and its dialog over it dimmed, into a PNG; returns the file's path. */
    private String picture(Dialog dialog) {
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() == 0) return "(the screen is not laid out yet)";
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); decor.draw(canvas);
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            if (box.getWidth() == 0) {
                box.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
                box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
            }
            canvas.drawColor(0x99000000); canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f); box.draw(canvas);
        }
        screens.mkdirs();
        File file = new File(screens, "phone-" + ProcessHandle.current().pid() + "-" + ++pictures + ".png");
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        catch (Exception failed) { return "(not written: " + failed.getMessage() + ")"; }
        return file.getPath();
    }
}
