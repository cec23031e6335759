/*
 * Launches through SplashActivity and checks both kinds of start. Without permissions, the next
 * activity is the permission screen. With them, the main screen lists three rule rows, the main
 * switch is on, StartAnswer is started and one TimerWorker request is queued with a five-minute
 * delay. Each test prints a line describing what it saw.
 */
package mag.com.tel.autoanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import java.util.Collections;

import mag.com.tel.autoanswer.ui.Frg_permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start from the launcher; README's start command runs this class and it prints what it shows. */
@RunWith(ProviderInstallingTestRunner.class)
public class LaunchTest {

    @After
    public void resetWorkManager() throws Exception {
        WorkManagerReset.reset();
    }

    @Test
    public void withoutPermissionsOpensThePermissionScreen() {
        MainActivity main = Launcher.start().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Frg_permission.class.getName(), next.getComponent().getClassName());
        System.out.println("Start without permissions shows: " + next.getComponent().getShortClassName());
    }

    @Test
    public void withPermissionsShowsTheRulesAndStartsTheService() throws Exception {
        Launcher.grantStartPermissions();
        MainActivity main = Launcher.start().get();

        ListView list = main.findViewById(R.id.lvMain);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.check_answer);
            rows.append(box.getText()).append('\n');
        }
        // Exactly three rows are listed, labelled with the st7, st6 and s5 strings in that order.
        assertEquals(main.getString(R.string.st7) + "\n" + main.getString(R.string.st6) + "\n"
                + main.getString(R.string.s5) + "\n", rows.toString());
        SwitchCompat mainSwitch = main.findViewById(R.id.switch_main);
        assertTrue(mainSwitch.isChecked());
        assertEquals("ON", mainSwitch.getText().toString());

        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(StartAnswer.class.getName(), service.getComponent().getClassName());
        // 300_000 ms is MainActivity.timerDelay's default of 300 seconds, the value MainScreenTest
        // restores after each test, converted to milliseconds.
        assertEquals(Collections.singletonList(300_000L), Launcher.timerDelays());

        System.out.println("Main screen, page " + MainActivity.pageIndex + ", switch " + mainSwitch.getText()
                + ", service " + service.getComponent().getShortClassName() + ", rules:\n" + rows);
    }
}
