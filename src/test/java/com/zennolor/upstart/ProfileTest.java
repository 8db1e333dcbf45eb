/*
 * Covers the account screens end to end under Robolectric: the Me tab, nickname editing, avatar
 * upload through picker and crop, the member card, image preview and saving, settings, feedback,
 * about and membership dates. Most tests log in first, and read or rewrite the stored UserProfile
 * to set up or check state. Launched activities and services are captured rather than run, so a
 * test replays the next step itself. It feeds a result back with receiveResult, builds the started
 * activity from its intent, or starts the service by hand. Helpers at the end build profiles,
 * write a test jpg and search views.
 */
package com.zennolor.upstart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.TokenKeeper;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.service.AccountService;
import com.zennolor.upstart.ui.club.ClubFragment;
import com.zennolor.upstart.ui.main.AboutUsActivity;
import com.zennolor.upstart.ui.main.FeedbackActivity;
import com.zennolor.upstart.ui.main.ImagePreviewActivity;
import com.zennolor.upstart.ui.main.LoginActivity;
import com.zennolor.upstart.ui.main.MainActivity;
import com.zennolor.upstart.ui.main.SettingsActivity;
import com.zennolor.upstart.ui.main.WebViewActivity;
import com.zennolor.upstart.ui.mine.MemberCardActivity;
import com.zennolor.upstart.ui.mine.MyProfileActivity;

import org.joda.time.LocalDate;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void meTabShowsStoredProfileThenServers() throws Exception {
        login(MOBILE);
        // The stored profile gets a stale name and count, so the first values shown can be told
        // apart from the server's.
        UserProfile stored = UserProfile.read(app);
        stored.nickname = "旧名";
        stored.playCount = 7;
        UserProfile.keep(app, stored);
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab_layout).findViewWithTag("我").performClick();
        // Runs the tab's fragment transaction at once, so the stored values can be checked before
        // the server reply replaces them.
        main.getSupportFragmentManager().executePendingTransactions();
        View root = main.findViewById(R.id.content_main);
        assertEquals("旧名", text(root, R.id.tv_nickname));
        assertEquals("骑马次数：7次", text(root, R.id.tv_ride));
        // The server's profile then replaces the stored one on screen: 马小跑 with 23 rides.
        waitUntil(() -> text(root, R.id.tv_nickname).equals("马小跑"));
        assertEquals("骑马次数：23次", text(root, R.id.tv_ride));
    }

    @Test
    public void editedNicknameIsStoredAndShownEverywhere() throws Exception {
        login(MOBILE);
        MainActivity main = open(MainActivity.class);
        View tabs = main.findViewById(R.id.tab_layout);
        View content = main.findViewById(R.id.content_main);
        tabs.findViewWithTag("排行榜").performClick();
        // The ranking fragment and its rows load asynchronously, and ranking() returns null until
        // the fragment has a view.
        waitUntil(() -> ranking(main) != null && ranking(main).getAdapter().getItemCount() > 6);
        ranking(main).scrollToPosition(6); // 23 rides put 马小跑 7th
        // Seeing the old name first means the later check for 小马哥 proves the ranking changed, not
        // merely that it loaded.
        waitUntil(() -> shows(ranking(main), "马小跑"));
        tabs.findViewWithTag("我").performClick();
        // The Me tab's view is created after the tab click, so its row is looked up only once it
        // exists.
        waitUntil(() -> content.findViewById(R.id.rl_my_profile) != null);
        content.findViewById(R.id.rl_my_profile).performClick();
        // started(main) hands back the captured intent, and the test builds the profile screen
        // from it.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, started(main)).setup().get();
        profile.findViewById(R.id.row_nickname).performClick();
        // The nickname row opens an input dialog; setting text and pressing the positive button
        // submits it.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("小马哥");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The new name must reach the profile row, the stored UserProfile, the Me tab and then the
        // ranking list.
        waitUntil(() -> text(profile.findViewById(R.id.row_nickname), R.id.tv_content).equals("小马哥"));
        assertEquals("小马哥", UserProfile.read(app).nickname);
        assertEquals("小马哥", text(content, R.id.tv_nickname));
        tabs.findViewWithTag("排行榜").performClick();
        waitUntil(() -> shows(ranking(main), "小马哥"));
    }

    @Test
    public void avatarGoesFromPickerThroughCropToOss() throws Exception {
        login(MOBILE);
        MyProfileActivity profile = open(MyProfileActivity.class);
        profile.findViewById(R.id.row_avatar).performClick();
        // Tapping the avatar row launches the photo picker, whose answer the test supplies as one
        // real jpg path.
        Intent pick = started(profile);
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        File photo = image(new File(app.getCacheDir(), "photo.jpg"));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, new ArrayList<>(Arrays.asList(photo.getPath()))));
        // Receiving the picked photo makes the screen launch UCrop. The test writes a jpg to the
        // output URI that UCrop was asked to fill.
        Intent crop = started(profile);
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File cropped = image(new File(output.getPath()));
        // Returning that URI starts the upload, and the stored avatar ends with .jpg once it is
        // done.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        waitUntil(() -> UserProfile.read(app).avatar.endsWith(".jpg"));
        String avatar = UserProfile.read(app).avatar;
        // The uploaded name is 32 lowercase hex characters plus .jpg under the bucket URL.
        // Downloading it must return the cropped file byte for byte.
        assertTrue(avatar, avatar.matches("http://pony-club-avatar\\.oss-cn-beijing\\.aliyuncs\\.com/[0-9a-f]{32}\\.jpg"));
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), readAll(in));
        }
    }

    @Test
    public void memberCardShowsHolderFriendAndValidity() throws Exception {
        login(MOBILE);
        MemberCardActivity card = open(MemberCardActivity.class);
        View root = card.getWindow().getDecorView();
        assertEquals("马小跑", text(root, R.id.tv_host));
        assertEquals("马小朵", text(root, R.id.tv_friend));
        // Holder and friend names come from the family members, and the validity line shows both
        // membership dates.
        assertEquals("有效期：2026年01月01日——2036年12月31日", text(root, R.id.tv_time));
        // Tapping the card opens the image preview with this user's card image URL.
        root.findViewById(R.id.img_card).performClick();
        Intent preview = started(card);
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("http://pony-club-avatar.oss-cn-beijing.aliyuncs.com/card-u1001.png", preview.getStringExtra("image"));

        // With no family members stored, both name fields show 暂无.
        UserProfile profile = UserProfile.read(app);
        profile.familyMembers = new ArrayList<>();
        UserProfile.keep(app, profile);
        root = open(MemberCardActivity.class).getWindow().getDecorView();
        assertEquals("暂无", text(root, R.id.tv_host));
        assertEquals("暂无", text(root, R.id.tv_friend));
    }

    @Test
    public void previewCountsPagesAndSavesOnLongPress() throws Exception {
        // Saving writes to external storage, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://pony-club-avatar.oss-cn-beijing.aliyuncs.com/preview.jpg";
        // The preview loads its image over HTTP, so the test first PUTs a real jpg at the URL and
        // checks for the 200 reply.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(Files.readAllBytes(image(new File(app.getCacheDir(), "p.jpg")).toPath()));
        assertEquals(200, put.getResponseCode());
        // Three copies of the URL give three pages. The counter reads 1/3, then 2/3 after moving
        // to the second page and running the queued work.
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent(app, ImagePreviewActivity.class)
                        .putExtra("images", new ArrayList<>(Arrays.asList(url, url, url)))).setup().get();
        View root = preview.getWindow().getDecorView();
        assertEquals("1/3", text(root, R.id.tv_page_number));
        ViewPager pager = (ViewPager) root.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", text(root, R.id.tv_page_number));
        // The pager's second child is the page used for the long press, which waits until its
        // image is loaded.
        ImageView page = (ImageView) pager.getChildAt(1);
        waitUntil(() -> page.getDrawable() != null);
        // PhotoView takes its long press from touch gestures: press and hold.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Holding the press for two seconds of looper time passes the long-press delay and opens
        // the save dialog confirmed below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A confirmed save writes exactly one non-empty jpg into the 新贵 folder and reports success
        // with a toast.
        File folder = new File(Environment.getExternalStorageDirectory(), "新贵");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals("图片保存成功，请到/新贵目录下查看", ShadowToast.getTextOfLatestToast());

        // A plain file where the folder should be: nothing can be written there.
        assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile());
        // The first press is released before a new one starts, so the view sees a fresh press and
        // hold.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // With a file in the folder's place, the save fails and the failure toast is shown.
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowCacheAndPhoneAndLogOut() throws Exception {
        login(MOBILE);
        File cache = new File(app.getCacheDir(), "image_manager_disk_cache");
        cache.mkdirs();
        // 3 << 19 is 1,572,864 bytes, which is 1.5 × 1,048,576; the clear row shows it as 1.50M
        // once the size is counted.
        Files.write(new File(cache, "a").toPath(), new byte[3 << 19]);
        SettingsActivity settings = open(SettingsActivity.class);
        waitUntil(() -> text(settings.findViewById(R.id.row_clear), R.id.tv_content).equals("1.50M"));
        assertEquals(MOBILE, text(settings.findViewById(R.id.row_mobile_number), R.id.tv_content));
        // Confirming the clear shows 0.00M at once, while the file itself is deleted later, hence
        // the wait.
        settings.findViewById(R.id.row_clear).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("0.00M", text(settings.findViewById(R.id.row_clear), R.id.tv_content));
        waitUntil(() -> !new File(cache, "a").exists());
        settings.findViewById(R.id.btn_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Logging out only sends an intent to AccountService, which Robolectric records, so the
        // test starts the service with that intent by hand.
        Intent logout = shadowOf(app).getNextStartedService();
        assertEquals(AccountService.ACTION_LOGOUT, logout.getAction());
        Robolectric.buildService(AccountService.class, logout).create().startCommand(0, 1);
        // Afterwards the token session is invalid, the stored profile has no user id, and the
        // settings screen has launched login.
        assertFalse(TokenKeeper.read(app).isSessionValid());
        assertNull(UserProfile.read(app).userId);
        assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void feedbackRefusesEmptyAndSendsText() throws Exception {
        login(MOBILE);
        FeedbackActivity feedback = open(FeedbackActivity.class);
        // An empty text is refused with a toast and opens no dialog.
        feedback.findViewById(R.id.btn_feedback).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ((TextView) feedback.findViewById(R.id.edt_feedback)).setText("场地很好");
        // With text, the send completes, the screen finishes and a success toast shows.
        feedback.findViewById(R.id.btn_feedback).performClick();
        waitUntil(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndOpensAgreement() throws Exception {
        // Runs without logging in.
        AboutUsActivity about = open(AboutUsActivity.class);
        assertEquals("版本号1.0", text(about.getWindow().getDecorView(), R.id.tv_version));
        about.findViewById(R.id.ll_deal).performClick();
        Intent web = started(about);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("file:///android_asset/xieyi.html", web.getStringExtra("url"));
        // AssetManager.open throws if the agreement page is absent, so opening and closing it
        // checks that the asset is packaged.
        app.getAssets().open("xieyi.html").close();
    }

    @Test
    public void profileListsOwnersBeforeFriends() {
        // The friend is stored first and the owner second, yet the screen lists the owner first.
        // Each row's label and name are joined into one string for the check.
        UserProfile profile = new UserProfile();
        profile.familyMembers.add(member("Friend", "朵朵"));
        profile.familyMembers.add(member("Owner", "跑跑"));
        UserProfile.keep(app, profile);
        ViewGroup family = (ViewGroup) open(MyProfileActivity.class).findViewById(R.id.ll_family_container);
        assertEquals(2, family.getChildCount());
        assertEquals("卡主跑跑", text(family.getChildAt(0), R.id.tv_name) + text(family.getChildAt(0), R.id.tv_content));
        assertEquals("好友朵朵", text(family.getChildAt(1), R.id.tv_name) + text(family.getChildAt(1), R.id.tv_content));
    }

    @Test
    public void membershipValidity() {
        // Dates are taken at UTC+8. A membership that starts and ends today is valid, so both ends
        // are inclusive. One that ended yesterday or starts tomorrow is invalid, as is a profile
        // without dates.
        LocalDate today = LocalDate.now(DateTimeZone.forOffsetHours(8));
        assertTrue(membership(today, today).isMemberValid());
        assertFalse(membership(today.minusDays(9), today.minusDays(1)).isMemberValid());
        assertFalse(membership(today.plusDays(1), today.plusDays(9)).isMemberValid());
        assertFalse(new UserProfile().isMemberValid());
    }

    private static UserProfile membership(LocalDate start, LocalDate end) {
        UserProfile profile = new UserProfile();
        // Joda's LocalDate.toString gives ISO yyyy-MM-dd strings.
        profile.memberStart = start.toString();
        profile.memberEnd = end.toString();
        return profile;
    }

    private static FamilyMember member(String type, String nickname) {
        FamilyMember member = new FamilyMember();
        member.memberType = type;
        member.nickname = nickname;
        return member;
    }

    /** Writes a small real jpg. */
    private static File image(File file) throws Exception {
        // The parent directory may not exist yet, as for the crop output path, so it is created
        // first. The 8 by 8 image is black, because a new BufferedImage starts with all pixels at
        // zero.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Returns the list once a ClubFragment has a view, and null before that.
     */
    private static RecyclerView ranking(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClubFragment && fragment.getView() != null) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /** Whether a TextView under root shows the text. */
    private static boolean shows(View root, String text) {
        // Searches depth first. A null root, which ranking() can return, matches nothing and gives
        // false, so the waits above keep polling.
        if (root instanceof TextView) {
            return text.equals(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
