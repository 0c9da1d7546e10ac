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
 * the one below (with its result, if it was asked for one), MainActivity is singleTask (a link
 * opened or an intent for it finishes the activities above it and reaches its onNewIntent), an
 * empty stack leaves the phone on at its home screen until launch, and ScreenService starts and
 * stops as the app asks. ScanActivity runs for real: its preview surface appears as a window's
 * does, and CameraStandIn shows its camera the QR code of a typed text. What Android would answer
 * waits as the pending answer: the screen-capture consent (answered with CaptureConsentStandIn's
 * token) and Accessibility settings (where enable switches PhoneInput on: created, connected, and
 * its findFocus answered with the focused text field on screen, as Android's accessibility
 * connection does); any other intent (the invitation's share text, app info) is printed. Touch
 * commands reach the RemoteView on screen as MotionEvents at a real-time pace. It prints what
 * Android performs for PhoneInput (gestures, Back, Home, text set into a field), the sound the
 * app's AudioTrack plays about once a second, and the app's notifications as they appear, change
 * or go, whose actions and content intents a tap sends. After each command, and whenever the
 * buttons on screen change, it prints the texts and buttons of the top activity or dialog and
 * writes the screen as a PNG under target/screens.
 */
package com.elritec.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ScreenEncoderStandIn.class, AudioPolicyStandIn.class, CameraStandIn.class })
@SuppressWarnings("deprecation")
public class PhoneStandIn {
    private static final String COMMANDS = "Commands: tap <button text, notification action, or notification> · type <text> (into the field on screen) · back · allow (Android's screen-sharing consent)"
            + " · enable (Kosmo Remote control, in Accessibility settings) · disable · scan <link> (held up to the scanner's camera) · open <link> (as from another app)"
            + " · touch X Y · double X Y · hold X Y · swipe X1 Y1 X2 Y2 (on the other screen's picture, in percent) · launch (the app's icon) · an empty line shows the screen again · quit.";
    /** Lines typed in the terminal, read by a daemon thread; the end of input reads as quit. */
    private final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
    /** Android's back stack of the app's activities; the last one is on screen. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The app's running services by class: one instance each, as Android keeps, until stopped by the app or by themselves. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The screen of Android's the app waits on (capture consent, Accessibility settings), and the activity that asked; null when none. */
    private ShadowActivity.IntentForResult pending; private Activity asker;
    /** The app's activities started for a result, with their start; the result goes to the one below when they finish. */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    /** PhoneInput while the owner has it switched on in Accessibility settings, and how many of its gestures and global actions are printed. */
    private ServiceController<PhoneInput> control; private int gestures, actions;
    /** The app's notifications last printed, by id. */
    private Map<Integer, String> notices = new HashMap<>();
    /** Sound the app's AudioTrack played since the last report, in seconds, its loudest sample (full scale 1), and when the last report was due. */
    private double played, loudest; private long reportedAt = System.nanoTime();
    /** Video and camera views whose surface has been made available, as a window's first hardware draw does. */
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
        AndroidKeyStoreStandIn.install(); ScreenEncoderStandIn.install(); VideoDisplayStandIn.install(); AacCodecStandIn.install(); PlaybackSoundStandIn.install(); CameraStandIn.install();
        ShadowAudioTrack.addAudioDataListener(this::played);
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
        launch();
        Thread terminal = new Thread(() -> {
            try { BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)); for (String line; (line = input.readLine()) != null; ) typed.add(line); }
            catch (Exception ended) { }
            typed.add("quit");
        }, "PhoneStandIn terminal");
        terminal.setDaemon(true); terminal.start();
        System.out.println(COMMANDS);
        settle(1000); show();
        while (true) {
            String line = typed.poll(50, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) { if (!buttons().equals(shownButtons)) show(); continue; }
            line = line.trim();
            if (line.equals("quit")) break;
            try { command(line); } catch (RuntimeException | WriterException failed) { System.out.println("The command failed: " + failed); }
            settle(1000);
            show();
        }
        HelpRuntime.end(); Hub.disconnect(); settle(1000); laptop.close();
        System.out.println("The phone is off.");
    }

    private void command(String line) throws Exception {
        String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
        if (line.isEmpty()) return;
        if (word.equals("back")) {
            if (pending != null) answer(Activity.RESULT_CANCELED, null);
            else if (stack.isEmpty()) System.out.println("The home screen has no Back.");
            else if (dialog() != null) dialog().onBackPressed();
            else top().onBackPressed();
        } else if (word.equals("allow") && pending != null && !settings()) answer(Activity.RESULT_OK, CaptureConsentStandIn.grant().data);
        else if (word.equals("enable") && pending != null && settings()) { enable(); answer(Activity.RESULT_OK, null); }
        else if (pending != null) System.out.println(settings() ? "Accessibility settings are open: enable, or back." : "Answer Android's screen-sharing consent first: allow, or back.");
        else if (word.equals("disable") && control != null) { control.unbind().destroy(); control = null; System.out.println("Kosmo Remote control is switched off in Accessibility settings."); }
        else if (word.equals("launch")) { if (stack.isEmpty()) launch(); else System.out.println("Kosmo Remote is open already."); }
        else if (word.equals("open") && !rest.isEmpty()) singleTask(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
        else if (word.equals("tap") && !rest.isEmpty()) tap(rest);
        else if (stack.isEmpty()) System.out.println("The phone shows its home screen: launch opens Kosmo Remote.");
        else if (word.equals("scan") && !rest.isEmpty()) {
            if (top() instanceof ScanActivity) { CameraStandIn.show(rest); System.out.println("The QR code of that text is held up to the camera."); } else System.out.println("The scanner is not open.");
        } else if (word.matches("touch|double|hold|swipe")) finger(word, rest.split("\\s+"));
        else if (word.equals("type")) {
            EditText field = find(window(), EditText.class, null);
            if (field == null) System.out.println("No text field is on screen."); else field.setText(rest);
        } else System.out.println(COMMANDS);
    }

    /**
     * Taps the visible button whose text is the given one (in any letter case), else one containing
     * it, else a menu item of that title, else a notification's action of that title; "notification"
     * taps the notification itself. Either is sent as Android sends its PendingIntent.
     */
    private void tap(String text) {
        View button = stack.isEmpty() ? null : find(window(), Button.class, text);
        if (button == null && !stack.isEmpty()) button = find(window(), Button.class, "*" + text);
        if (button != null) { if (button.isEnabled()) button.performClick(); else System.out.println("That button is disabled."); return; }
        RoboMenu menu = stack.isEmpty() ? null : menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(text)) { top().onOptionsItemSelected(item); return; }
        }
        for (StatusBarNotification posted : notifications()) {
            Notification notice = posted.getNotification(); PendingIntent sent = text.equalsIgnoreCase("notification") ? notice.contentIntent : null;
            for (int i = 0; sent == null && notice.actions != null && i < notice.actions.length; i++) if (notice.actions[i].title.toString().equalsIgnoreCase(text)) sent = notice.actions[i].actionIntent;
            if (sent != null) try { sent.send(); return; } catch (PendingIntent.CanceledException cancelled) { System.out.println("That notification's intent was cancelled."); return; }
        }
        System.out.println("No button reads \"" + text + "\" on this screen, nor an action in a notification.");
    }

    /**
     * A finger on the other screen's picture shown by the RemoteView on screen, at X and Y percent
     * of it: a tap (60 ms), a double tap, a one-second hold, or a swipe in ten moves over 300 ms,
     * dispatched as MotionEvents while the app runs on in real time between them.
     */
    private void finger(String kind, String[] numbers) throws Exception {
        RemoteView remote = find(window(), RemoteView.class, null);
        if (remote == null) { System.out.println("No other screen is shown here."); return; }
        DesktopViewport picture = ReflectionHelpers.getField(remote, "viewport");
        if (picture.width <= 0) { System.out.println("The other screen's picture has not arrived yet."); return; }
        if (numbers.length != (kind.equals("swipe") ? 4 : 2)) { System.out.println(kind.equals("swipe") ? "swipe X1 Y1 X2 Y2, in percent of the picture." : kind + " X Y, in percent of the picture."); return; }
        float[] at = new float[numbers.length];
        for (int i = 0; i < at.length; i++) at[i] = i % 2 == 0 ? picture.left + Float.parseFloat(numbers[i]) / 100 * picture.width : picture.top + Float.parseFloat(numbers[i]) / 100 * picture.height;
        for (int touch = 0; touch < (kind.equals("double") ? 2 : 1); touch++) {
            if (touch > 0) settle(100);
            long down = SystemClock.uptimeMillis(); touch(remote, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
            for (int step = 1; kind.equals("swipe") && step <= 10; step++) { settle(30); touch(remote, down, MotionEvent.ACTION_MOVE, at[0] + (at[2] - at[0]) * step / 10, at[1] + (at[3] - at[1]) * step / 10); }
            if (!kind.equals("swipe")) settle(kind.equals("hold") ? 1000 : 60);
            touch(remote, down, MotionEvent.ACTION_UP, at[at.length - 2], at[at.length - 1]);
        }
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0); view.dispatchTouchEvent(event); event.recycle();
    }

    /** The app's icon tapped on the home screen: MainActivity created with the launcher's intent. */
    private void launch() { stack.add(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()); }

    /**
     * An intent for MainActivity, singleTask: the activities above it finish, and it gets the
     * intent in onNewIntent between a pause and a resume; without one, it is created with the intent.
     */
    private void singleTask(Intent intent) {
        int at = stack.size() - 1; while (at >= 0 && !(stack.get(at).get() instanceof MainActivity)) at--;
        if (at < 0) { if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop(); stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup()); return; }
        ActivityController<? extends Activity> main = stack.get(at);
        if (at == stack.size() - 1) main.pause();
        else {
            stack.get(stack.size() - 1).pause().stop();
            while (stack.size() > at + 1) { ActivityController<? extends Activity> above = stack.remove(stack.size() - 1); requests.remove(above.get()); above.get().finish(); above.destroy(); }
            main.restart();
        }
        main.newIntent(intent).resume();
    }

    /**
     * Android switching Kosmo Remote control on: PhoneInput created and connected, with an
     * accessibility connection that answers findFocus with the focused text field on screen.
     */
    private void enable() {
        if (control != null) return;
        control = Robolectric.buildService(PhoneInput.class).create(); gestures = actions = 0;
        ReflectionHelpers.setField(control.get(), "mConnectionId", 1);
        AccessibilityInteractionClient.addConnection(1, (IAccessibilityServiceConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IAccessibilityServiceConnection.class }, (proxy, method, arguments) -> {
                if (!method.getName().equals("findFocus")) return null;
                ((IAccessibilityInteractionConnectionCallback) arguments[4]).setFindAccessibilityNodeInfoResult(focused(), (int) arguments[3]);
                return new String[] { "com.elritec.remote" };
            }), false);
        control.get().onServiceConnected();
        System.out.println("Kosmo Remote control is switched on in Accessibility settings (disable switches it off).");
    }

    /** The focused text field of the screen, else its first, as Android's node for it, whose actions reach the field. */
    private AccessibilityNodeInfo focused() {
        View focus = stack.isEmpty() ? null : window().findFocus(); EditText field = focus instanceof EditText ? (EditText) focus : stack.isEmpty() ? null : find(window(), EditText.class, null);
        if (field == null) { System.out.println("Kosmo Remote control asks Android for the focused text field; none is on screen, so the text lands nowhere."); return null; }
        AccessibilityNodeInfo node = field.createAccessibilityNodeInfo();
        shadowOf(node).setOnPerformActionListener((action, arguments) -> {
            boolean done = field.performAccessibilityAction(action, arguments);
            if (done && action == AccessibilityNodeInfo.ACTION_SET_TEXT) System.out.println("Android sets the focused text field's text for Kosmo Remote control: " + field.getText());
            return done;
        });
        return node;
    }

    /** Counts what the app's AudioTrack wrote (16-bit PCM), as the speaker plays it. */
    private synchronized void played(AudioTrack track, byte[] pcm, AudioFormat format) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= 2) loudest = Math.max(loudest, Math.abs(samples.getShort() / 32768.0));
        played += pcm.length / 2.0 / format.getChannelCount() / format.getSampleRate();
    }

    private List<StatusBarNotification> notifications() {
        return List.of(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getActiveNotifications());
    }

    /** Runs the main looper up to the present moment of real time, then does what the app asked of Android meanwhile and prints what Android did for it. */
    private void tick() throws Exception {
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
            Activity finished = top(); stack.remove(stack.size() - 1).pause().stop().destroy();
            ShadowActivity.IntentForResult request = requests.remove(finished);
            if (stack.isEmpty()) continue;
            stack.get(stack.size() - 1).restart();
            if (request != null) shadowOf(top()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            stack.get(stack.size() - 1).resume();
        }
        if (!stack.isEmpty()) for (View view : views(top().getWindow().getDecorView(), View.class)) {
            if (view instanceof TextureView && view.getWidth() > 0 && drawn.add(view)) VideoDisplayStandIn.show((TextureView) view);
            if (view instanceof SurfaceView && view.getWidth() > 0 && drawn.add(view))
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(((SurfaceView) view).getHolder());
        }
        CameraStandIn.frame();
        performed(); notices();
        synchronized (this) {
            if (now - reportedAt < 1_000_000_000L) return;
            if (played > 0) System.out.printf("The speaker played %.1f s of sound, peaking at %.0f %% of full scale.%n", played, loudest * 100);
            played = loudest = 0; reportedAt = now;
        }
    }

    /** Prints the gestures and global actions Android performed for PhoneInput since the last call. */
    private void performed() {
        if (control == null) return;
        ShadowAccessibilityService service = shadowOf(control.get());
        List<ShadowAccessibilityService.GestureDispatch> done = service.getGesturesDispatched();
        for (; gestures < done.size(); gestures++) {
            GestureDescription.StrokeDescription stroke = done.get(gestures).description().getStroke(0); float[] path = stroke.getPath().approximate(0.5f);
            System.out.printf("Android performs a gesture for Kosmo Remote control: from (%.0f, %.0f) to (%.0f, %.0f) px in %d ms%s.%n", path[1], path[2], path[path.length - 2], path[path.length - 1],
                    stroke.getDuration(), stroke.willContinue() ? ", the finger staying down" : "");
        }
        List<Integer> global = service.getGlobalActionsPerformed();
        for (; actions < global.size(); actions++) System.out.println("Android performs " + (global.get(actions) == AccessibilityService.GLOBAL_ACTION_BACK ? "Back"
                : global.get(actions) == AccessibilityService.GLOBAL_ACTION_HOME ? "Home" : "global action " + global.get(actions)) + " for Kosmo Remote control.");
    }

    /** Prints each of the app's notifications that appeared or changed since the last call (title, text, actions), and each that went. */
    private void notices() {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : notifications()) {
            Notification notice = posted.getNotification();
            StringBuilder text = new StringBuilder("Notification: ").append(notice.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ").append(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; notice.actions != null && i < notice.actions.length; i++) text.append("  [").append(notice.actions[i].title).append(']');
            now.put(posted.getId(), text.append(notice.contentIntent != null ? "  (tap notification opens it)" : "").toString());
        }
        for (Map.Entry<Integer, String> notice : now.entrySet()) if (!notice.getValue().equals(notices.get(notice.getKey()))) System.out.println(notice.getValue());
        for (Map.Entry<Integer, String> notice : notices.entrySet()) if (!now.containsKey(notice.getKey())) System.out.println("The notification is gone: " + notice.getValue().substring(14));
        notices = now;
    }

    /**
     * Opens the app's own activity on top (MainActivity as singleTask); another app's screen asked
     * for a result, and Accessibility settings, wait as the pending answer; other intents are printed.
     */
    private void launch(ShadowActivity.IntentForResult start) {
        Class<?> target = component(start.intent);
        if (target == null && !stack.isEmpty() && (start.requestCode >= 0 || Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(start.intent.getAction()))) {
            pending = start; asker = top(); stack.get(stack.size() - 1).pause();
        } else if (target == MainActivity.class) singleTask(start.intent);
        else if (target != null && Activity.class.isAssignableFrom(target)) {
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(target.asSubclass(Activity.class), start.intent).setup());
            if (start.requestCode >= 0) requests.put(top(), start);
        } else System.out.println("The app asked Android to open: " + describe(start.intent, "  "));
    }

    /** Delivers the answer to the activity that asked for a result, and resumes the app. */
    private void answer(int result, Intent data) {
        ShadowActivity.IntentForResult answered = pending; pending = null;
        if (answered.requestCode >= 0) shadowOf(asker).receiveResult(answered.intent, result, data);
        stack.get(stack.size() - 1).resume();
    }

    private boolean settings() { return pending.requestCode < 0; }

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

    /** Keeps the app running for the given time, a second after a command so the replies it causes can arrive. */
    private void settle(long millis) throws Exception {
        for (long end = System.nanoTime() + millis * 1_000_000L; System.nanoTime() < end; Thread.sleep(Math.min(millis, 50))) tick();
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
        if (stack.isEmpty()) return "home";
        StringBuilder names = new StringBuilder(top().getClass().getSimpleName()).append(pending != null).append(dialog());
        for (Button button : views(window(), Button.class)) names.append('|').append(button.getText());
        return names.toString();
    }

    /** Prints the screen: texts, [buttons], [x] switches, <fields>, pictures and video views, the menu, the pending answer, new toasts, and the PNG's path. */
    private void show() {
        shownButtons = buttons();
        if (stack.isEmpty()) { System.out.println("──── Home screen ────\n  Kosmo Remote is closed; what it runs in the background goes on. launch opens it" + (notices.isEmpty() ? "." : "; tap <action> or tap notification reaches its notification.")); return; }
        Dialog dialog = dialog();
        StringBuilder screen = new StringBuilder("──── ").append(top().getClass().getSimpleName()).append(dialog != null ? " · dialog" : "").append(" ────");
        for (View view : views(window(), View.class)) {
            if (view instanceof EditText) { EditText field = (EditText) view; screen.append("\n  <").append(field.getText().length() > 0 ? field.getText() : field.getHint() != null ? field.getHint() : "").append(">  (type <text>)"); }
            else if (view instanceof CompoundButton) screen.append("\n  [").append(((CompoundButton) view).isChecked() ? "x" : " ").append("] ").append(((CompoundButton) view).getText());
            else if (view instanceof Button) screen.append("\n  [").append(((Button) view).getText()).append(']').append(view.isEnabled() ? "" : " (disabled)");
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) screen.append("\n  ").append(((TextView) view).getText().toString().replace("\n", "\n    "));
            else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getContentDescription() != null) screen.append("\n  (picture: ").append(view.getContentDescription()).append(')');
            else if (view instanceof TextureView) screen.append("\n  (video of the other screen: touch, double, hold, swipe)");
            else if (view instanceof SurfaceView) screen.append("\n  (camera preview: scan <link> holds that link's QR code up to it)");
        }
        RoboMenu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) screen.append("\n  [").append(menu.getItem(i).getTitle()).append("]  (menu)");
        if (pending != null) screen.append(settings() ? "\n  Android's Accessibility settings are open: enable switches Kosmo Remote control on; back returns without it."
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
