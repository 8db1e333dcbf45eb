/*
 * Drives the launcher and login screens under Robolectric through four flows: launching without a
 * session, sending a code and logging in, switching tabs while an update is offered, and the order
 * of the login form's checks. Steps that finish later are awaited with waitUntil on a visible
 * effect, such as the code button turning unclickable. Tab switches only need the main looper
 * idled once. shown returns the single visible fragment and fails the test if a second one is
 * visible at the same time.
 */
package com.zennolor.upstart;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.model.TokenKeeper;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.ui.club.ClubFragment;
import com.zennolor.upstart.ui.course.CourseFragment;
import com.zennolor.upstart.ui.main.LoginActivity;
import com.zennolor.upstart.ui.main.MainActivity;
import com.zennolor.upstart.ui.mine.MineFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void withoutSessionTheLauncherOpensLogin() throws Exception {
        // Without a stored session, the main activity hands over to login and finishes itself.
        MainActivity main = open(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        login(MOBILE);
        // After login(MOBILE), the same launch stays on main, with four tabs and the course tab
        // shown first.
        main = open(MainActivity.class);
        assertNull(started(main));
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildCount());
        assertTrue(shown(main) instanceof CourseFragment);
    }

    @Test
    public void sendCodeAndLogIn() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edt_mobile_number, MOBILE);
        login.findViewById(R.id.count_down_60).performClick();
        // The code button turns unclickable once sending has gone through and its countdown
        // starts; only then is the code typed.
        waitUntil(() -> !login.findViewById(R.id.count_down_60).isClickable());
        type(login, R.id.edt_verify, verifyCode(MOBILE));
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the queued start in place, so started can still check it below.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("u1001", UserProfile.read(app).userId);
        assertTrue(TokenKeeper.read(app).isSessionValid());
    }

    @Test
    public void tabsSwitchAndNewerVersionIsOffered() throws Exception {
        login(MOBILE);
        // The controller is kept so that this same activity can be recreated at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_layout);
        tabs.getChildAt(MainActivity.TAB_CLUB).performClick();
        // A tab click's fragment change is applied only once the main looper idles.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof ClubFragment);
        tabs.getChildAt(MainActivity.TAB_MINE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MineFragment);
        tabs.getChildAt(MainActivity.TAB_COURSE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof CourseFragment);

        // The update offer arrives later than the tabs, so the test waits for a dialog to exist
        // before reading its text.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getContentView().getText().toString().startsWith("有新版本更新了：1.1 build 2"));

        // Recreated, as on rotation: one tab shows, with no restored fragment over it.
        tabs.getChildAt(MainActivity.TAB_MINE).performClick();
        // The mine tab was picked just before recreation, yet the recreated activity shows the
        // course tab, and shown would fail if a restored fragment were visible beside it.
        MainActivity recreated = controller.recreate().get();
        shadowOf(recreated.getMainLooper()).idle();
        assertTrue(shown(recreated) instanceof CourseFragment);
    }

    @Test
    public void loginFormChecksInOrder() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        EditText mobile = (EditText) login.findViewById(R.id.edt_mobile_number);
        EditText code = (EditText) login.findViewById(R.id.edt_verify);
        // With no code sent, login only shows a toast and sets no field error, so sending is
        // checked before either field.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请先发送验证码", ShadowToast.getTextOfLatestToast());
        assertNull(mobile.getError());
        assertNull(code.getError());
        // An empty number stops sending with a field error instead of a toast.
        login.findViewById(R.id.count_down_60).performClick();
        assertEquals("请输入手机号", mobile.getError().toString());
        type(login, R.id.edt_mobile_number, "2380000000");
        login.findViewById(R.id.count_down_60).performClick();
        assertEquals("请输入有效的手机号", mobile.getError().toString());
        // A well-formed number that is not a member gets a toast, and the button stays clickable
        // for another try.
        type(login, R.id.edt_mobile_number, "13900000000");
        login.findViewById(R.id.count_down_60).performClick();
        waitUntil(() -> "该手机号不是俱乐部会员".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.count_down_60).isClickable());

        type(login, R.id.edt_mobile_number, MOBILE);
        login.findViewById(R.id.count_down_60).performClick();
        waitUntil(() -> !login.findViewById(R.id.count_down_60).isClickable());
        // In each row both fields are typed before the click and both errors are then checked,
        // with null meaning no error; row two shows that one click can flag both fields.
        String[][] cases = {
                // code, number, code error, number error
                {"", MOBILE, "请输入验证码", null},
                {"12345", "", "请输入有效的验证码", "请输入手机号"},
                {"123456", "1380000000", null, "请输入有效的手机号"},
                {"123456", "13800000002", null, "手机号与发送验证码手机号不一致"}};
        for (String[] c : cases) {
            type(login, R.id.edt_verify, c[0]);
            type(login, R.id.edt_mobile_number, c[1]);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(c[2], code.getError() == null ? null : code.getError().toString());
            assertEquals(c[3], mobile.getError() == null ? null : mobile.getError().toString());
        }
        // No row gets past the checks, so no activity has been started.
        assertNull(started(login));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The one tab fragment that is visible now. */
    private static Fragment shown(AppCompatActivity activity) {
        // Stays null when no fragment is visible.
        Fragment visible = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // Fails as soon as a second visible fragment turns up, so a stacked fragment
                // cannot pass unseen.
                assertNull(visible);
                visible = fragment;
            }
        }
        return visible;
    }
}
