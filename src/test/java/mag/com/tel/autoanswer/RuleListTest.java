/*
 * Tests the main rule list and the ways a rule gets into it: the floating button's source dialog
 * (call log, contacts, typed number), search, and each row's options dialog. Call-log and contact
 * data come from PhoneDataProvider instances registered under the call_log and
 * com.android.contacts authorities and seeded through put. Each test calls start, which grants the
 * start permissions and launches MainActivity. Assertions then read either the adapter's rows or
 * the latest dialog, and WorkManagerReset runs after each test.
 */
package mag.com.tel.autoanswer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.calllog.BlockRule;
import app.calllog.CallLogReader;
import app.store.NumberDao;
import mag.com.tel.autoanswer.listbase.Edit_blist;
import mag.com.tel.autoanswer.ui.Frg_permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ProviderInstallingTestRunner.class)
public class RuleListTest {
    /**
     * Set by start; dao and the helpers below depend on it, so they must run after start.
     */
    private MainActivity main;

    @After
    public void resetWorkManager() throws Exception {
        WorkManagerReset.reset();
    }

    private ActivityController<MainActivity> start() {
        Launcher.grantStartPermissions();
        ActivityController<MainActivity> c = Launcher.start();
        main = c.get();
        return c;
    }

    private NumberDao dao() {
        // A new NumberDao on every call, over the main activity's context.
        return new NumberDao(main);
    }

    private static BlockRule rule(String number, String name) {
        BlockRule r = new BlockRule();
        r.number = number;
        r.name = name;
        return r;
    }

    private ListView list() {
        // Reached through a static field of CallListFragment rather than through main.
        return CallListFragment.rootView.findViewById(R.id.lvMain);
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private String rows() {
        StringBuilder s = new StringBuilder();
        // Joins each row's check-box text with a trailing comma, so two rows give "5550100,X,"
        // where the bundled rules show string resources as X.
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            s.append(((CheckBox) row(i).findViewById(R.id.check_answer)).getText()).append(',');
        return s.toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int i) {
        // A null view with position i as both position and id simulates tapping entry i of the
        // dialog's list.
        dialog().getListView().performItemClick(null, i, i);
        Launcher.idle();
    }

    private void source(int i) {
        // The floating button opens the source dialog; the tests use entry 0 for call log, 1 for
        // contacts and 2 for a typed number.
        main.findViewById(R.id.fab).performClick();
        pick(i);
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        Launcher.idle();
    }

    private String items() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dialog().getListView().getCount(); i++)
            s.append(dialog().getListView().getItemAtPosition(i)).append(',');
        return s.toString();
    }

    private void assertEditorOpened(String number) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Edit_blist.class.getName(), next.getComponent().getClassName());
        // The number extra holds the number with its separators already removed.
        assertEquals(number, next.getStringExtra("number"));
    }

    private static PhoneDataProvider phone(String authority) {
        // Registers a fresh provider under this authority; its tables stay empty until put adds
        // rows.
        return Robolectric.setupContentProvider(PhoneDataProvider.class, authority);
    }

    private static void put(PhoneDataProvider p, String table, Object... kv) {
        ContentValues v = new ContentValues();
        // Takes column and value pairs; values go in as strings, or SQL null when null, so a date
        // of 1000 is stored as the text "1000".
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1].toString());
        // PhoneDataProvider picks the table from the last path segment only, so the authority in
        // this uri does not matter.
        p.insert(Uri.parse("content://x/" + table), v);
    }

    private String s(int id) {
        return main.getString(id);
    }

    @Test
    public void firstStartInstallsTheBundledDatabaseOnce() {
        start();
        // The first start shows exactly the three bundled rules.
        assertEquals(s(R.string.st7) + "," + s(R.string.st6) + "," + s(R.string.s5) + ",", rows());
        dao().insert(rule("5550100", "Ann"));
        start();
        // A second start keeps the inserted rule at the top and does not add the bundled rules
        // again.
        assertEquals("5550100," + s(R.string.st7) + "," + s(R.string.st6) + "," + s(R.string.s5) + ",", rows());
    }

    @Test
    public void listShowsEachRuleByItsFlagsAndWritesThePreferences() {
        ActivityController<MainActivity> c = start();
        BlockRule r = rule("5550100", "Ann");
        r.answer = 1;
        r.speaker = 1;
        r.delayInCall = 12;
        r.appStart = "com.example.app";
        dao().insert(r);
        BlockRule contacts = rule("000000002", "");
        contacts.endCall = 1;
        // Updating with a fresh rule object writes all its fields, leaving endCall 1 and the other
        // flags 0.
        dao().updateByNumber(contacts, "000000002");
        // Pause and resume make the list pick up the dao changes.
        c.pause().resume();
        Launcher.idle();

        View v = row(0);
        assertEquals("5550100", ((CheckBox) v.findViewById(R.id.check_answer)).getText().toString());
        assertTrue(((CheckBox) v.findViewById(R.id.check_answer)).isChecked());
        assertEquals("Ann", ((TextView) v.findViewById(R.id.tvname)).getText().toString());
        assertEquals("12 " + s(R.string.delayincall), ((TextView) v.findViewById(R.id.textSoundNumber)).getText().toString());
        assertEquals(12, ((ProgressBar) v.findViewById(R.id.levelgong)).getProgress());
        // Icons follow the stored fields: answer and speaker are set, end call and recall are
        // gone, and a non-empty appStart shows the app icon.
        int[] icons = {R.id.imageAnswer, R.id.imageEnd_call, R.id.imageCallBack, R.id.imageSpeaker, R.id.image_app_android};
        int[] shown = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < icons.length; i++) assertEquals(shown[i], v.findViewById(icons[i]).getVisibility());
        View whole = row(2);
        // Row 2 is bundled rule 000000002, labelled by a string resource and ticked because its
        // endCall is set.
        assertEquals(s(R.string.st6), ((CheckBox) whole.findViewById(R.id.check_answer)).getText().toString());
        assertTrue(((CheckBox) whole.findViewById(R.id.check_answer)).isChecked());
        assertFalse(((CheckBox) row(1).findViewById(R.id.check_answer)).isChecked());

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
        // With only rule 000000002 active, allContact alone among the three rule keys is true, and
        // listHeadset is written as true.
        assertEquals("true false true false", p.getBoolean("listHeadset", false) + " " + p.getBoolean("allNum", true)
                + " " + p.getBoolean("allContact", false) + " " + p.getBoolean("allNotContact", true));
    }

    @Test
    public void callLogPickStoresTheNumberAndOpensTheEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        PhoneDataProvider log = phone("call_log");
        put(log, "calls", "number", "555-0100", "date", 1000, "name", "Ann");
        // The second call has a later date and no name.
        put(log, "calls", "number", "555 0199", "date", 2000, "name", null);
        start();
        source(0);
        // Entries are newest date first, and a null name is shown with a string resource.
        assertEquals("555 0199\r\n" + s(R.string.uncomstr) + ",555-0100\r\nAnn,", items());
        pick(1);
        // Picking 555-0100 stores it as 5550100 under the call's name.
        assertEquals("Ann", dao().findByNumber("5550100").name);
        assertEditorOpened("5550100");
    }

    @Test
    public void callLogWithoutPermissionListsNothing() {
        start();
        source(0);
        // Without READ_CALL_LOG no list dialog stays open and nothing is started.
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void contactsListEachNumberOrOpenThePermissionScreen() {
        PhoneDataProvider contacts = phone("com.android.contacts");
        put(contacts, "contacts", "_id", 1, "display_name", "Bob", "has_phone_number", 1);
        put(contacts, "contacts", "_id", 2, "display_name", "Ann", "has_phone_number", 1);
        put(contacts, "contacts", "_id", 3, "display_name", "Cy", "has_phone_number", 0);
        put(contacts, "phones", "contact_id", 1, "data1", "555-0200");
        put(contacts, "phones", "contact_id", 2, "data1", "555-0100");
        put(contacts, "phones", "contact_id", 2, "data1", "555-0101");
        start();
        source(1);
        // Without READ_CONTACTS the contacts source starts the permission screen and shows a toast
        // instead of a list.
        assertEquals(Frg_permission.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(s(R.string.grandperm), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        source(1);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Contact 3 has has_phone_number 0 and no numbers; contact 2 becomes two entries, one for
        // each of its numbers, listed before contact 1's number.
        assertEquals("555-0100\r\nAnn,555-0101\r\nAnn,555-0200\r\nBob,", items());
        pick(2);
        assertEquals("Bob", dao().findByNumber("5550200").name);
        assertEditorOpened("5550200");
    }

    @Test
    public void readContactsHasSlotsForEightNumbersAContact() {
        PhoneDataProvider contacts = phone("com.android.contacts");
        start();
        CallLogReader reader = new CallLogReader(main);
        // With no contacts the result is a one-slot array holding null.
        assertArrayEquals(new Object[1], reader.readContacts());
        put(contacts, "contacts", "_id", 1, "display_name", "Ann", "has_phone_number", 1);
        for (int i = 0; i < 9; i++) put(contacts, "phones", "contact_id", 1, "data1", "55501" + i);
        // Nine numbers for one contact give a result of length 10.
        assertEquals(10, reader.readContacts().length);
        put(contacts, "phones", "contact_id", 1, "data1", "5550200");
        // A tenth number for the same contact makes readContacts return null.
        assertNull(reader.readContacts());
    }

    private void type(String number) {
        source(2);
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText(number);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void typedNumberIsStoredWithoutSeparatorsAndOpensTheEditor() {
        start();
        type("555-0100");
        // Separators are stripped before storing, and the new rule gets a string resource as its
        // name.
        assertEquals(s(R.string.number27), dao().findByNumber("5550100").name);
        assertEditorOpened("5550100");
        // The typed rule is listed first, above the bundled rules.
        assertEquals("5550100," + s(R.string.st7) + "," + s(R.string.st6) + "," + s(R.string.s5) + ",", rows());
    }

    @Test
    public void emptyOrDuplicateTypedNumberStoresNothing() {
        start();
        dao().insert(rule("5550100", "Ann"));
        type("");
        type(" -()");
        // An empty entry, separators only, and a number equal to a stored one once spaces are
        // stripped; none is stored, and the duplicate shows a toast.
        type("555 0100");
        assertEquals(s(R.string.number21), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(5, dao().getAll().length);
    }

    @Test
    public void searchFiltersByPrefixOfNumberOrName() {
        start();
        dao().insert(rule("5550100", "Ann"));
        dao().insert(rule("5550200", "Bob"));
        Toolbar bar = main.findViewById(R.id.toolbar);
        SearchView sv = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        sv.setQuery("Bo", false);
        // Bo matches a name prefix.
        assertEquals("5550200,", rows());
        sv.setQuery("555", false);
        // 555 matches the number prefix of both rules, with the later insert listed first.
        assertEquals("5550200,5550100,", rows());
        sv.setQuery("0100", true);
        // 0100 occurs only inside a number, so nothing matches, even when the query is submitted.
        assertEquals("", rows());
    }

    private String title() {
        return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void rowOptionsEditDeleteAndCancel() {
        ActivityController<MainActivity> c = start();
        dao().insert(rule("5550100", "Ann"));
        dao().insert(rule("5550200", "Bob"));
        c.pause().resume();
        row(0).performClick();
        // Row 0 is the last inserted rule; its options dialog is titled with its number.
        assertEquals("5550200", title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEditorOpened("5550200");
        row(1).performClick();
        click(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button deletes the row's rule, and the list drops it.
        assertNull(dao().findByNumber("5550100"));
        assertEquals("5550200," + s(R.string.st7) + "," + s(R.string.st6) + "," + s(R.string.s5) + ",", rows());

        row(3).performClick();
        // Row 3 is bundled rule 000000001, whose dialog title is a string resource.
        assertEquals(s(R.string.s5), title());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        row(3).performClick();
        click(AlertDialog.BUTTON_NEUTRAL);
        // The negative button only closes; neutral on this bundled rule neither deletes it nor
        // opens anything.
        assertNotNull(dao().findByNumber("000000001"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void numberDaoEmptyPaths() {
        start();
        assertNull(dao().findByNumber("5550100"));
        // Empty results come back as a one-slot array holding null rather than an empty array.
        assertArrayEquals(new Object[1], dao().searchByNumberOrName("9"));
        for (int i = 1; i <= 3; i++) dao().deleteByNumber("00000000" + i);
        // The same holds for getAll once the three bundled rules are deleted.
        assertArrayEquals(new Object[1], dao().getAll());
    }
}
