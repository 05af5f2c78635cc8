import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.LocalServer;
import standin.SdCardContext;
import standin.StandInDecoders;

/**
 * The start command: boots the app under Robolectric the way Android does (launcher intent, or a
 * VIEW intent with -Dstart.uri), follows the activities and services it starts, lets its threads
 * run until idle, prints what the screen shows and writes a screenshot; then runs the steps of
 * -Dstart.steps (one a line): click <id or text>, longclick <id or text>, menu <id>, type <text>,
 * back, wait <ms>, intent <uri> (or an "intent:" URI, or "<package>/<class>" for an explicit
 * intent), notification <title> (a tap on the posted notification with that title).
 * Only what the screen shows is printed and looked up: views in the window and on a pager's current page.
 * The host's part only: it acts as Android and a user, never calls the app's classes itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.EngineWebView.class, SdCardContext.class})
public class AppStart {
    static final String PACKAGE = "jp.co.rapidplayer";

    /** One activity record: its controller, who started it for a result, and whether it is started/resumed. */
    static class Record {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent request;
        int requestCode;
        boolean started, resumed;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Record> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    Set<Thread> hostThreads;
    int screens, toasts, startId;
    /** The permission requests the user answered. */
    final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

    @Test
    public void start() throws Exception {
        LocalServer.start(new File("stubs/www"));
        registerDecoders();
        if (Boolean.getBoolean("start.sdcard")) {
            SdCardContext.insert(PACKAGE);
        }
        // A bound service is created and its onBind binder handed to the connection, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowChoreographer.setPaused(true); // frames follow the clock, which follows real time
        hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        String uri = System.getProperty("start.uri", "").trim();
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE)
                : view(uri);
        launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        settle(0);
        show();
        for (String step : System.getProperty("start.steps", "").split("\n")) {
            step = step.trim();
            if (!step.isEmpty()) {
                System.out.println("== step: " + step);
                settle(step(step.split("\\s+", 2)[0], step.replaceFirst("^\\S+\\s*", "")));
                show();
            }
        }
    }

    /** Registers the device's media decoders (ShadowMediaCodec). */
    void registerDecoders() {
        StandInDecoders.register();
    }

    /** Runs one step as a user would; returns how long to wait at least, in ms. */
    int step(String verb, String arg) {
        Record top = top();
        Activity activity = top == null ? null : top.controller.get();
        switch (verb) {
            case "click":
                ShadowActivity.PermissionsRequest asked = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
                if (asked != null && !answered.contains(asked) && (arg.equals("Allow") || arg.equals("Don't allow"))) {
                    // The system's permission dialog: the answer goes back to the activity that asked.
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, arg.equals("Allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (arg.equals("Allow")) {
                        shadowOf(app).grantPermissions(asked.requestedPermissions);
                    }
                    answered.add(asked);
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                    return 0;
                }
                // As a user does, scrolls the topmost window's list down until the view shows.
                for (int scrolls = 0; scrolls <= 20; scrolls++) {
                    for (View root : roots()) {
                        View view = find(root, arg);
                        if (view == null) {
                            view = findText(root, arg);
                            while (view != null && !view.isClickable()) {
                                if (view.getParent() instanceof AdapterView) {
                                    // A list row: the list takes the click, as a touch on the row does.
                                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                                    int position = list.getPositionForView(view);
                                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                                    return 0;
                                }
                                view = view.getParent() instanceof View ? (View) view.getParent() : null;
                            }
                        }
                        if (view != null) {
                            view.performClick();
                            return 0;
                        }
                    }
                    if (roots().isEmpty() || !scrollDown(roots().get(0))) {
                        break;
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("  no visible view " + arg);
                return 0;
            case "longclick":
                // A long press: on a row of a list in multiple-choice mode it selects the row (as the
                // list's own long press does); elsewhere the view's long click.
                for (View root : roots()) {
                    View view = find(root, arg);
                    view = view != null ? view : findText(root, arg);
                    while (view != null && !(view.getParent() instanceof AbsListView) && !view.isLongClickable()) {
                        view = view.getParent() instanceof View ? (View) view.getParent() : null;
                    }
                    if (view == null) {
                        continue;
                    }
                    if (view.getParent() instanceof AbsListView
                            && ((AbsListView) view.getParent()).getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
                        AbsListView list = (AbsListView) view.getParent();
                        list.setItemChecked(list.getPositionForView(view), true);
                    } else {
                        view.performLongClick();
                    }
                    return 0;
                }
                System.out.println("  no visible view " + arg);
                return 0;
            case "type":
                // The keyboard: the text goes into the first edit field of the topmost window (a setting's dialog).
                for (View root : roots()) {
                    View field = first(root, v -> v instanceof EditText);
                    if (field != null) {
                        ((EditText) field).setText(arg);
                        return 0;
                    }
                }
                System.out.println("  no visible edit field");
                return 0;
            case "menu":
                for (Menu menu : activity == null ? new ArrayList<Menu>() : menus(activity.getWindow().getDecorView(), new ArrayList<>())) {
                    MenuItem item = item(menu, arg);
                    if (item != null) {
                        menu.performIdentifierAction(item.getItemId(), 0);
                        return 0;
                    }
                }
                System.out.println("  no visible menu item " + arg);
                return 0;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (activity != null) {
                    activity.onBackPressed();
                }
                return 0;
            case "wait":
                return Integer.parseInt(arg);
            case "intent":
                launch(view(arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
                return 0;
            case "notification":
                // A tap in the system's shade: sends the notification's content intent; an auto-cancel one goes.
                NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
                for (StatusBarNotification posted : manager.getActiveNotifications()) {
                    Notification notification = posted.getNotification();
                    if (arg.contentEquals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) && notification.contentIntent != null) {
                        try {
                            notification.contentIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            System.out.println("  canceled content intent");
                        }
                        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                            manager.cancel(posted.getTag(), posted.getId());
                        }
                        return 0;
                    }
                }
                System.out.println("  no notification with a content intent titled " + arg);
                return 0;
            default:
                System.out.println("  unknown step " + verb);
                return 0;
        }
    }

    /** Starts the activity the package manager resolves for the intent, as the system would. */
    void launch(Intent intent, Activity caller, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = info == null ? null : load(info.activityInfo.name, Activity.class);
        if (cls == null) {
            System.out.println("  intent not handled by the app: " + intent.toUri(0));
            return;
        }
        int mode = info.activityInfo.launchMode;
        boolean singleTop = mode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (int i = stack.size() - 1; singleTop && i >= 0; i--) {
            Record record = stack.get(i);
            if (record.controller.get().getClass() == cls && (i == stack.size() - 1 || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
                for (Record above : stack.subList(i + 1, stack.size())) {
                    above.controller.get().finish();
                }
                finishFinished();
                record.controller.pause().newIntent(intent).resume();
                return;
            }
        }
        System.out.println("== start: " + cls.getName());
        Record top = top();
        if (top != null && top.resumed) {
            top.controller.pause();
            top.resumed = false;
        }
        Record record = new Record();
        record.controller = Robolectric.buildActivity(cls, new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        record.caller = caller;
        record.request = intent;
        record.requestCode = requestCode;
        stack.add(record);
        record.controller.create();
        if (!record.controller.get().isFinishing()) {
            record.controller.start().postCreate(null).resume().postResume().visible();
            record.started = record.resumed = true;
            if (top != null) {
                top.controller.stop();
                top.started = false;
            }
        }
        finishFinished();
    }

    /** Destroys the activities that called finish(), hands their results back and resumes the top one. */
    void finishFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record record = stack.get(i);
            Activity activity = record.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            stack.remove(i);
            if (record.resumed) {
                record.controller.pause();
            }
            if (record.caller != null && record.requestCode >= 0 && !record.caller.isFinishing()) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(record.caller).receiveResult(record.request, shadow.getResultCode(), shadow.getResultIntent());
            }
            resumeTop();
            if (record.started) {
                record.controller.stop();
            }
            record.controller.destroy();
        }
        resumeTop();
    }

    void resumeTop() {
        Record top = top();
        if (top != null && !top.resumed) {
            if (!top.started) {
                top.controller.restart();
            }
            top.controller.resume().postResume();
            top.started = top.resumed = true;
        }
    }

    /** Follows what the app asked of the system since the last call; true if there was anything. */
    boolean follow() {
        boolean any = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(next);
        }
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult next : started) {
            Record top = top();
            launch(next.intent, top == null ? null : top.controller.get(), next.requestCode);
            any = true;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> cls = info == null ? null : load(info.serviceInfo.name, Service.class);
            if (cls == null) {
                System.out.println("  service intent not handled by the app: " + intent.toUri(0));
                continue;
            }
            ServiceController<? extends Service> service = services.get(cls.getName());
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                services.put(cls.getName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; any = true) {
            if (intent.getComponent() != null && services.containsKey(intent.getComponent().getClassName())) {
                services.remove(intent.getComponent().getClassName()).destroy();
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                any = true;
            }
        }
        for (Record record : stack) {
            any |= record.controller.get().isFinishing();
        }
        finishFinished();
        return any;
    }

    /**
     * Runs the main looper and lets the app's threads run, the clock going with real time, until
     * for a second no thread of the app ran, nothing was started or finished and the screen stayed
     * the same (and at least minMs passed); 20 s at most beyond minMs.
     */
    void settle(int minMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long begin = millis(), last = begin, ticked = begin;
        String screen = screen();
        while (true) {
            boolean busy = false;
            while (!looper.isIdle() && millis() - begin < minMs + 20000) {
                looper.runOneTask();
                busy |= follow();
            }
            frame();
            busy |= follow() || threadsBusy() || !screen.equals(screen = screen());
            long now = millis();
            last = busy ? now : last;
            if (now - begin >= minMs && (now - last >= 1000 || now - begin >= minMs + 20000)) {
                return;
            }
            Thread.sleep(50);
            long tick = millis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(tick - ticked));
            ticked = tick;
        }
    }

    static long millis() {
        return System.nanoTime() / 1000000;
    }

    /** Whether a thread the app started is running or sleeping (not waiting for work). */
    boolean threadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (!hostThreads.contains(thread.getKey()) && stack.length > 0 && (thread.getKey().getState() == Thread.State.RUNNABLE
                    || stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep"))) {
                return true;
            }
        }
        return false;
    }

    /** Prints what is on screen and writes a screenshot of the resumed activity's window with its dialogs. */
    void show() throws Exception {
        System.out.print(screen());
        toasts = ShadowToast.shownToastCount();
        Record top = top();
        View root = top == null ? null : top.controller.get().getWindow().getDecorView();
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/start/screen-" + ++screens + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    /** The resumed activity, its visible texts, the dialogs, a new toast and the notifications, one a line. */
    String screen() {
        StringBuilder out = new StringBuilder();
        Record top = top();
        out.append("== resumed: ").append(top == null ? "(none)" : top.controller.get().getClass().getName()).append('\n');
        if (top != null) {
            texts(top.controller.get().getWindow().getDecorView(), out);
            ShadowActivity.PermissionsRequest asked = shadowOf(top.controller.get()).getLastRequestedPermission();
            if (asked != null && !answered.contains(asked)) {
                out.append("  permission dialog: ").append(String.join(", ", asked.requestedPermissions)).append('\n');
            }
        }
        for (Dialog dialog : dialogs()) {
            out.append("  dialog: ").append(dialog.getClass().getName()).append('\n');
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Bundle extras = notification.extras;
            int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            out.append("  notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(max > 0 || extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " | progress " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : "").append('\n');
        }
        return out.toString();
    }

    /** The visible texts of a view tree with their id names; toolbars with their titles; clickable views with ids. */
    void texts(View view, StringBuilder out) {
        // The shadow WebView is never measured: the page is shown where its parent is.
        if (view instanceof WebView && view.isShown() && onScreen((View) view.getParent())) {
            String url = ((WebView) view).getUrl();
            out.append("  web ").append(idName(view)).append(": ").append(url).append(" (").append(titles.get(url)).append(") | user agent: ")
                    .append(((WebView) view).getSettings().getUserAgentString()).append('\n');
            return;
        }
        if (!onScreen(view)) {
            return;
        }
        String check = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : "";
        if (view instanceof Toolbar) {
            out.append("  toolbar ").append(idName(view)).append(": ").append(((Toolbar) view).getTitle()).append('\n');
        } else if (view instanceof TextView && (view.getId() != View.NO_ID || !(view.getParent() instanceof Toolbar))) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 || !check.isEmpty()) {
                out.append("  text ").append(idName(view)).append(": ").append(text).append(check).append('\n');
            }
        } else if (view.isClickable() && view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            out.append("  button ").append(idName(view)).append(check).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static final Map<String, String> titles = new HashMap<>();

    /**
     * The device's WebView engine (ShadowWebView only records loadUrl): it fetches each page with
     * the WebView's user agent, tells the clients, and keeps the page in its history.
     */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
            pushEntryToHistory(url);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("User-Agent", ((WebView) realView).getSettings().getUserAgentString());
                try (InputStream in = connection.getInputStream()) {
                    titles.put(url, connection.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8").replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
                }
            } catch (Exception e) {
                titles.put(url, "not loaded: " + e);
            }
        }
    }

    /**
     * A frame, as the device draws one: each view on screen computes its scroll, so that a pager
     * that turns its page, which the shadow window never draws, shows the new page.
     */
    void frame() {
        for (View root : roots()) {
            first(root, v -> {
                v.computeScroll();
                return false;
            });
        }
    }

    /** Whether the screen shows the view: shown, and in the window (not on a pager's other pages). */
    static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The first view of a view tree that the screen shows, parents before their children, that matches. */
    View first(View view, Predicate<View> match) {
        if (!onScreen(view)) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible view with the id name in a view tree. */
    View find(View view, String name) {
        return first(view, v -> name.equals(idName(v)));
    }

    /** The visible text view showing that text in a view tree (for rows without ids, e.g. preferences). */
    View findText(View view, String text) {
        return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Scrolls the first view of the tree that can scroll down by half its height; false when none can. */
    boolean scrollDown(View view) {
        View scrolling = first(view, v -> v.canScrollVertically(1));
        if (scrolling != null) {
            scrolling.scrollBy(0, scrolling.getHeight() / 2);
        }
        return scrolling != null;
    }

    /**
     * A VIEW intent with the uri; or the intent an "intent:" URI describes, or an explicit
     * "<package>/<class>" one: intents the app's own screens send.
     */
    static Intent view(String uri) {
        try {
            return uri.startsWith("intent:") ? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                    : !uri.contains(":") && uri.contains("/") ? new Intent().setComponent(ComponentName.unflattenFromString(uri))
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The menus a user can pick from: the toolbars' (options menu) and the navigation drawers'. */
    List<Menu> menus(View view, List<Menu> menus) {
        if (view instanceof Toolbar) {
            menus.add(((Toolbar) view).getMenu());
        } else if (view instanceof NavigationView) {
            menus.add(((NavigationView) view).getMenu());
        } else if (view instanceof ActionMenuView) {
            menus.add(((ActionMenuView) view).getMenu()); // an action mode's menu
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            menus(((ViewGroup) view).getChildAt(i), menus);
        }
        return menus;
    }

    /** The visible item with the id name in a menu or its submenus. */
    MenuItem item(Menu menu, String name) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = !item.isVisible() ? null : name.equals(idName(item.getItemId())) ? item : item.hasSubMenu() ? item(item.getSubMenu(), name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The windows on screen, topmost first: dialogs, then the resumed activity. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().controller.get().getWindow().getDecorView());
        }
        return roots;
    }

    /** The dialogs showing, oldest first. */
    List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    Dialog topDialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    Record top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    String idName(View view) {
        return idName(view.getId());
    }

    String idName(int id) {
        try {
            return id == View.NO_ID || id == 0 ? "-" : app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /** The app's class of that name, or null (with a note) when the build has none. */
    <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            System.out.println("  no class " + name + " in the build");
            return null;
        }
    }
}
