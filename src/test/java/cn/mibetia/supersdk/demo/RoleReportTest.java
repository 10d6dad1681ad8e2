/*
 * Clicks each of the demo's four role buttons in turn and checks the record StandInServer adds for
 * it.
 */
package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandInServer;

/** The demo's four role-report buttons reach the server's saveUserGameInfo. */
@RunWith(AppRunner.class)
public class RoleReportTest {

    @Test
    public void eachRoleButtonReportsItsTypeAndRole() throws Exception {
        MainActivity a = StartTest.launch("9527");
        // Buttons pair by index with want rows of dataType, roleLevel and Extend: the first button
        // must report 1, 119 and role login.
        int[] buttons = {R.id.collapseActionView, R.id.clip_vertical, R.id.contentPanel, R.id.content};
        String[][] want = {{"1", "119", "role login"}, {"2", "0", "role create"}, {"3", "120", "role level up"},
                {"4", "120", "role exit"}};
        for (int k = 0; k < 4; k++) {
            // The size before the click is the index the new record lands at.
            final int before = StandInServer.roles.size();
            a.findViewById(buttons[k]).performClick();
            until(() -> StandInServer.roles.size() > before);
            Map<String, String> r = StandInServer.roles.get(before);
            assertEquals(want[k][0], r.get("dataType"));
            assertEquals(want[k][1], r.get("roleLevel"));
            assertEquals(want[k][2], r.get("Extend"));
            // These role fields are the same for all four buttons.
            assertEquals("1", r.get("serverId"));
            assertEquals("益玩测试服", r.get("serverName"));
            assertEquals("12000", r.get("roleId"));
            assertEquals("superSdkDemo测试", r.get("roleName"));
            assertTrue(r.containsKey("uid"));
        }
    }
}
