package com.seldavik.atlastimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.DocInfoMainFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the document viewer tests share: fixtures, lookups on the viewers and the user's touches. Holds no tests. */
abstract class DocViewerScreen {

    static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("atlas_shared_prefs", Context.MODE_PRIVATE);
    }

    /** A callback that ignores the results, for storing fixtures through DBUtil. */
    static DBCallback ignored() {
        return (DBCallback) Proxy.newProxyInstance(DBCallback.class.getClassLoader(),
                new Class<?>[] {DBCallback.class}, (proxy, method, args) -> null);
    }

    /** Links stored codes to a stored quotation through the app's own code swap. */
    static void link(Quotation q, Code... codes) {
        DBUtil.swapCodesForQuotation(TestSupport.app(), ignored(), q, new ArrayList<>(Arrays.asList(codes)), null);
        TestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T parcelled(T t) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(t, 0);
        parcel.setDataPosition(0);
        T copy = (T) parcel.readParcelable(t.getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }

    /** Runs posted work, drawing frames and delayed clicks included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The document as the app loads it from the database. */
    static Doc doc(String name) {
        for (Doc d : TestSupport.load("Field").getPrimDocs()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        throw new AssertionError("no document " + name);
    }

    static int pos(Doc d, String quotationName) {
        for (int i = 0; i < d.getQuotations().size(); i++) {
            if (quotationName.equals(d.getQuotations().get(i).getName())) {
                return i;
            }
        }
        throw new AssertionError("no quotation " + quotationName);
    }

    static List<Quotation> named(Doc d, String name) {
        List<Quotation> qs = new ArrayList<>();
        for (Quotation q : d.getQuotations()) {
            if (name.equals(q.getName())) {
                qs.add(q);
            }
        }
        return qs;
    }

    static Quotation byStart(Doc d, long start, long tolerance) {
        for (Quotation q : d.getQuotations()) {
            if (Math.abs(q.getStartTime() - start) <= tolerance) {
                return q;
            }
        }
        throw new AssertionError("no quotation starting at " + start);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Fragment fragment(AppCompatActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() ? f : null;
    }

    static DialogFragment dialog(AppCompatActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no " + tag, f);
        return (DialogFragment) f;
    }

    static View dialogView(AppCompatActivity a, String tag) {
        Fragment f = fragment(a, tag);
        assertNotNull("no dialog " + tag, f);
        return f.getView();
    }

    /** The page the help dialog shows. */
    static String infoPage(AppCompatActivity a) {
        WebView wv = find(dialogView(a, "info_atlas_fragment"), WebView.class);
        return shadowOf(wv).getLastLoadedUrl();
    }

    static ViewPager pager(Activity a) {
        return a.findViewById(R.id.pager);
    }

    static int quotationGridCount(Activity a) {
        return ((GridView) a.findViewById(R.id.qGrid)).getAdapter().getCount();
    }

    static Quotation gridItem(Activity a, int pos) {
        return (Quotation) ((GridView) a.findViewById(R.id.qGrid)).getAdapter().getItem(pos);
    }

    /** The row of the Quotations tab that shows the named quotation. */
    static View quotationRow(AppCompatActivity a, String name) {
        DocInfoMainFragment info = (DocInfoMainFragment) fragment(a, "doc_info_main");
        info.gotoTab(1);
        TestSupport.idle();
        return row(a, R.id.qGrid, R.id.quotation_name, name);
    }

    /** The row of the Codes tab that shows the named code. */
    static View codeRow(AppCompatActivity a, String name) {
        DocInfoMainFragment info = (DocInfoMainFragment) fragment(a, "doc_info_main");
        info.gotoTab(2);
        TestSupport.idle();
        return row(a, R.id.listView, R.id.code_name, name);
    }

    static View row(AppCompatActivity a, int listId, int textId, String name) {
        View list = a.findViewById(listId);
        assertNotNull(list);
        ViewGroup g = (ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = (TextView) g.getChildAt(i).findViewById(textId);
            if (t != null && name.equals(t.getText().toString())) {
                return g.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The map of a dialog that holds a map fragment. */
    static GoogleMap mapOf(Fragment f) {
        for (Fragment child : f.getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                return ((SupportMapFragment) child).getMap();
            }
        }
        throw new AssertionError("no map");
    }

    /** The options menu as the action bar builds it now. */
    static Menu menu(Activity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    /** The item of the options menu as the action bar shows it. */
    static MenuItem shownMenuItem(Activity a, int id) {
        Toolbar bar = find(a.getWindow().getDecorView(), Toolbar.class);
        return bar.getMenu().findItem(id);
    }

    /** Taps an item of the options menu and lets the screen settle. */
    static void clickMenuItem(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    /** Taps an item of the open contextual action bar, as the bar does. */
    static void clickAction(Activity a, int id) throws Exception {
        android.view.ActionMode mode = (android.view.ActionMode) field(a, "mActionMode");
        assertNotNull("no contextual action bar", mode);
        ((android.view.ActionMode.Callback) a).onActionItemClicked(mode, mode.getMenu().findItem(id));
        TestSupport.idle();
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
        settle();
    }

    static void done(EditText edit) {
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    static void alertButton(int which) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        alert.getButton(which).performClick();
        settle();
    }

    /** Types into the open text editor dialog and saves, then lets the screen settle. */
    static void editAndSave(AppCompatActivity a, String text) {
        View editor = dialogView(a, "edit_txt_fragment");
        ((EditText) editor.findViewById(R.id.editTxt)).setText(text);
        click(editor, R.id.saveComment);
    }

    /** Types into the open text editor dialog and saves, running only the work posted before and after. */
    static void saveEditText(AppCompatActivity a, String text) {
        TestSupport.idle();
        View v = dialogView(a, "edit_txt_fragment");
        ((EditText) v.findViewById(R.id.editTxt)).setText(text);
        v.findViewById(R.id.saveComment).performClick();
        TestSupport.idle();
    }

    /** Taps the row of a list whose item (a code or a quotation) has the given name. */
    static void clickListItem(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String itemName = item instanceof Code ? ((Code) item).getName()
                    : item instanceof Quotation ? ((Quotation) item).getName() : null;
            if (name.equals(itemName)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        fail("no list item " + name);
    }

    /** Taps the row of a list, looked up by id in the screen's fragments, whose item has the given name. */
    static void clickListItem(AppCompatActivity a, int listId, String name) {
        ListView list = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            View v = f.getView() == null ? null : f.getView().findViewById(listId);
            list = v instanceof ListView ? (ListView) v : list;
        }
        if (list == null) {
            list = (ListView) a.findViewById(listId);
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String itemName = item instanceof Quotation ? ((Quotation) item).getName()
                    : item instanceof Code ? ((Code) item).getName() : null;
            if (name.equals(itemName)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                TestSupport.idle();
                return;
            }
        }
        fail("no list item " + name);
    }

    /** Taps the item of the popup menu shown last. */
    static void clickPopupItem(Object titleOrId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView list = find(popup.getContentView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            if (titleOrId.equals(item.getItemId()) || titleOrId.equals(item.getTitle().toString())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        fail("no popup item " + titleOrId);
    }

    /** Taps an item of the popup menu shown last, found among the windows the screen shows. */
    static void clickPopupItem(Activity a, int id) {
        TestSupport.idle();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        for (int v = views.size() - 1; v >= 0; v--) {
            ListView list = find(views.get(v), ListView.class);
            ListAdapter adapter = list == null ? null : list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) {
                    list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                    TestSupport.idle();
                    return;
                }
            }
        }
        fail("no popup item " + id);
    }

    /** Moves the seek bar as the user's finger does. */
    static void userSeek(SeekBar bar, int ms) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        TestSupport.idle();
    }

    /** The x of a time on a timeline that shows one minute across its width, centred on 0. */
    static float xAt(View timeline, long ms) {
        return timeline.getWidth() / 2f + ms * timeline.getWidth() / 60000f;
    }

    /** Draws the view once, as the screen would. */
    static void draw(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void press(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void touch(View v, long downTime, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
        idleFor(400);
    }

    /** Press, hold until the long press fires, drag and lift. */
    static void longPressDrag(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, fromX, y);
        idleFor(700);
        long t2 = SystemClock.uptimeMillis();
        touch(v, t, t2, MotionEvent.ACTION_MOVE, toX, y);
        touch(v, t, t2 + 50, MotionEvent.ACTION_UP, toX, y);
    }

    /** Press and drag at once, without a long press. */
    static void drag(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, fromX, y);
        touch(v, t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(v, t, t + 60, MotionEvent.ACTION_MOVE, toX, y);
        touch(v, t, t + 90, MotionEvent.ACTION_UP, toX, y);
    }
}
