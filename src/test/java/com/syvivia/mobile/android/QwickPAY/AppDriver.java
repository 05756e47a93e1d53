package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.syvivia.mobile.android.gateway.GatewayStandIn;
import com.syvivia.mobile.android.keystore.AndroidKeyStoreStandIn;
import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.pos.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user would: starts MainActivity, taps views by their text or id, types into
 * fields, picks drawer positions and menu items, presses back, presents cards to the stand-in
 * reader, and reads back what the screen shows.
 */
public class AppDriver {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** The tracks of the card the tests swipe. */
    public static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000?";
    public static final String TRACK2 = ";4111111111111111=25121010000000000?";

    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    public GatewayStandIn gateway;

    /** Starts the gateway stand-in with these merchant accounts and points the app's settings at it. */
    public AppDriver startGateway(Map<String, String> accounts) throws Exception {
        gateway = new GatewayStandIn(accounts);
        String url = gateway.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(SessionManager.SERVICE_PREF, 0).edit()
                .putString(SessionManager.KEY_GATEWAY_URL, url)
                .putString(SessionManager.KEY_REMOTE_SERVICE_URL, url).commit();
        return this;
    }

    /** Started with the gateway stand-in, which knows merchant M1001 with password "secret". */
    public static AppDriver withGateway() throws Exception {
        return new AppDriver().startGateway(Collections.singletonMap("M1001", "secret")).start();
    }

    /** Logs in as merchant M1001 on the merchant screen, and waits for the sale screen. */
    public AppDriver login(String password) {
        return type("editTextMerchantID", "M1001").type("editTextPassword", password).tap("Login").waitFor("Pay");
    }

    /** Keys the amount on the sale screen, pays by a swiped card and waits for the approval. */
    public AppDriver swipedSale(String... keys) {
        for (String key : keys) {
            tap(key);
        }
        tap("Pay").tap("imageViewSwipeCard").swipeCard(TRACK1, TRACK2);
        return waitFor("Submit").tap("Submit").waitFor("Sale Approved");
    }

    public AppDriver start() {
        // The device's key store
        AndroidKeyStoreStandIn.install();
        // The barcode scanner is another app on the device
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(SCAN_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(scanner, filter);
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        idle();
        return this;
    }

    /** Lets the app's handlers and worker threads run for a while. */
    public AppDriver idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pause(5);
        }
        return this;
    }

    /** Waits until the screen shows the text, up to ten seconds. */
    public AppDriver waitFor(String text) {
        for (int i = 0; i < 100 && !screenText().contains(text); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pause(50);
        }
        return this;
    }

    /** Real time for the worker threads (SystemClock.sleep only moves Robolectric's clock). */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** The shown view with this id name or this visible text that a finger reaches, the topmost first. */
    public View find(String textOrId) {
        return find(textOrId, false);
    }

    /** As find, but with reach only a view that a finger reaches: where a message covers them all, the step fails. */
    private View find(String textOrId, boolean reach) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier(textOrId, "id", activity.getPackageName());
        List<View> found = new ArrayList<View>();
        collect(root(), textOrId, id, found);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), textOrId, id, found);
        }
        if (found.isEmpty()) {
            throw new AssertionError("No view \"" + textOrId + "\" on the screen:\n" + screenText());
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            if (reached(found.get(i))) {
                return found.get(i);
            }
        }
        if (reach) {
            throw new AssertionError("No view \"" + textOrId + "\" that a finger reaches on the screen:\n" + screenText());
        }
        return found.get(found.size() - 1);
    }

    /** A finger at the view's middle reaches it: no view drawn over it there takes the touch. */
    private static boolean reached(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                if (takesTouch(parent.getChildAt(i), x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The view, or one in it, is shown at this point of the window and takes a touch there. */
    private static boolean takesTouch(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return false;
        }
        if (view.isClickable() || view.isLongClickable()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (takesTouch(group.getChildAt(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View view, String text, int id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && shows((TextView) view, text))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, id, found);
            }
        }
    }

    /** The text is the view's text, or one of its lines. */
    private static boolean shows(TextView view, String text) {
        String shown = view.getText().toString().trim();
        if (text.equalsIgnoreCase(shown)) {
            return true;
        }
        for (String line : shown.split("\n")) {
            if (text.equalsIgnoreCase(line.trim())) {
                return true;
            }
        }
        return false;
    }

    /** A finger down and up on the view's middle, through the window as a real touch goes. */
    public AppDriver tap(String textOrId) {
        return tap(find(textOrId));
    }

    public AppDriver tap(View view) {
        // Scrolled into sight first, as a user would
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
        return idle();
    }

    /** A finger dragged across the view from right to left, through the window. */
    public AppDriver drag(String textOrId) {
        return drag(find(textOrId));
    }

    public AppDriver drag(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        float right = at[0] + view.getWidth() - 5;
        View root = view.getRootView();
        touch(root, MotionEvent.ACTION_DOWN, right, y);
        for (float x = right; x > at[0] + 5; x -= 20) {
            touch(root, MotionEvent.ACTION_MOVE, x, y + (x % 40 == 0 ? 10 : 0));
        }
        touch(root, MotionEvent.ACTION_UP, at[0] + 5, y);
        return idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public AppDriver type(String id, String text) {
        EditText field = (EditText) find(id, true);
        field.requestFocus();
        field.setText("");
        // One key at a time, as the field's own formatting expects
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        return idle();
    }

    /** Picks the item at this position of a spinner's list: the finger goes on it, then the pick. */
    public AppDriver select(String spinnerId, int position) {
        Spinner spinner = (Spinner) find(spinnerId, true);
        touch(spinner, MotionEvent.ACTION_DOWN, spinner.getWidth() / 2f, spinner.getHeight() / 2f);
        touch(spinner, MotionEvent.ACTION_CANCEL, spinner.getWidth() / 2f, spinner.getHeight() / 2f);
        spinner.setSelection(position);
        return idle();
    }

    /** Types a query into the search field. */
    public AppDriver search(String searchViewId, String query) {
        ((SearchView) find(searchViewId, true)).setQuery(query, false);
        return idle();
    }

    /** Picks the drawer's position, where the app lets the drawer open on the shown screen. */
    public AppDriver drawer(int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            throw new AssertionError("The drawer is locked closed on the screen:\n" + screenText());
        }
        activity.mNavigationDrawerFragment.selectItem(position);
        return idle();
    }

    /** Picks the item with this id from the options menu the shown bar holds, in the bar or its overflow. */
    public AppDriver menu(String itemId) {
        int id = activity.getResources().getIdentifier(itemId, "id", activity.getPackageName());
        Toolbar bar = root().findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = bar != null && bar.isShown() ? bar.getMenu().findItem(id) : null;
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new AssertionError("No item \"" + itemId + "\" in the options menu shown:\n" + screenText());
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return idle();
    }

    /** The activity's session, for what the screen does not show. */
    public SessionManager session() {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mSessionManager");
            field.setAccessible(true);
            return (SessionManager) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The transactions stored for the merchant logged in. */
    public List<Transaction> stored() {
        return session().getTransactionManager().getTransactions(session().getMerchantIDSignature());
    }

    public AppDriver back() {
        activity.onBackPressed();
        return idle();
    }

    /** The barcode scanner app hands back the code it read for the latest scan the app asked for. */
    public AppDriver scan(String code) {
        Intent request = null;
        for (Intent intent : started()) {
            if (SCAN_ACTION.equals(intent.getAction())) {
                request = intent;
            }
        }
        Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        return idle();
    }

    private final List<Intent> started = new ArrayList<Intent>();

    /** The activities the app has asked to start, the first first. */
    public List<Intent> started() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** The device loses its network, or has it again, and tells the apps with its sticky broadcast. */
    public AppDriver network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return idle();
    }

    /** The app is closed and started again on the same device: settings, database and key store stay. */
    public AppDriver restart() {
        controller.pause().stop().destroy();
        return start();
    }

    /** The app goes to the background and comes back. */
    public AppDriver resume() {
        controller.pause().stop();
        idle();
        controller.restart().resume().windowFocusChanged(true);
        return idle();
    }

    /** The device's print service, which the app's print jobs go to. */
    public PrintServiceHost printService() {
        return Shadow.extract(activity.getSystemService(PrintManager.class));
    }

    private int startedShown;
    private int mailsShown;

    /**
     * What the screen does not show: the other programs the app started and the mails the gateway
     * stand-in took since the last call, and the print jobs waiting in the print dialog.
     */
    public String offScreen() {
        StringBuilder sb = new StringBuilder();
        List<Intent> intents = started();
        for (; startedShown < intents.size(); startedShown++) {
            Intent intent = intents.get(startedShown);
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                sb.append("(started) ").append(intent.getAction()).append(intent.getData() == null ? "" : " " + intent.getData()).append("\n");
            }
        }
        List<String[]> mails = gateway == null ? Collections.<String[]>emptyList() : gateway.getMails();
        for (; mailsShown < mails.size(); mailsShown++) {
            String[] mail = mails.get(mailsShown);
            sb.append("(mail) ").append(mail[1]).append(" | ").append(mail[2]).append(" | ").append(mail[4]).append("\n");
        }
        for (PrintServiceHost.Job job : printService().getJobs()) {
            if (job.waiting()) {
                sb.append("(print dialog) ").append(job.name).append("\n");
            }
        }
        return sb.toString();
    }

    /** A card swiped on the stand-in reader. */
    public AppDriver swipeCard(String track1, String track2) {
        MTSCRA.swipeCard(track1, track2, "");
        return idle();
    }

    /** The texts shown, the action bar's among them, and each shown WebView's page, then the latest dialog and toast. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        texts(root(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("(dialog)\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getLatestToast() != null) {
            sb.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                sb.append(text).append("\n");
            }
        }
        if (view instanceof WebView) {
            sb.append("(page) ").append(Shadows.shadowOf((WebView) view).getLastLoadedUrl()).append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    /** A PNG of the window. */
    public void screenshot(File file) throws Exception {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
