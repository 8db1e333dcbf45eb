/*
 * Hosts the main screen. If the stored token session is not valid, it starts the login screen and
 * closes itself. Otherwise it lays out four tabs whose fragments share the R.id.content_main
 * container. Only the course fragment is created at start; the others are built on first selection
 * and are then hidden or shown rather than replaced, so each keeps its state. The fragments array
 * and currentFragment together record which fragment is visible, and every tab switch goes through
 * showTargetFragment, which updates both. After layout, a background task checks for a newer app
 * version and may show an update dialog.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.AppVersion;
import com.zennolor.upstart.model.TokenKeeper;
import com.zennolor.upstart.net.AppApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.ui.club.ClubFragment;
import com.zennolor.upstart.ui.course.CourseFragment;
import com.zennolor.upstart.ui.event.EventFragment;
import com.zennolor.upstart.ui.mine.MineFragment;
import com.zennolor.upstart.utils.Utils;

import java.util.Locale;

import me.majiajie.pagerbottomtabstrip.PagerBottomTabLayout;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectListener;

public class MainActivity extends BaseActivity {

    /**
     * Tab labels indexed by the TAB_ constants. Its length sets the size of the fragments array,
     * so a new tab needs an entry here, a constant, a bottom-bar item and a case in
     * newFragmentInstance.
     */
    public static final String[] TITLES = {"课程", "排行榜", "发现", "我"};
    public static final String[] FRAGMENT_TITLES = {"课程", "排行榜", "发现", "我"};

    public static final int TAB_COURSE = 0;
    public static final int TAB_CLUB = 1;
    public static final int TAB_EVENT = 2;
    public static final int TAB_MINE = 3;

    /**
     * One slot per tab, indexed by the TAB_ constants; a null slot means that tab's fragment has
     * not yet been added to the container.
     */
    private Fragment[] fragments;
    /**
     * Index of the fragment now shown. showTargetFragment hides this one before showing the
     * target, so it has to point at a slot that is filled and added.
     */
    private int currentFragment = TAB_COURSE;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a valid session, no layout is inflated and no init method runs: the login screen
        // is started and this activity finishes.
        if (!TokenKeeper.read(context).isSessionValid()) {
            LoginActivity.launch(context);
            finish();
        } else {
            setContentView(R.layout.activity_main);
            // initFragment has to run before any tab can be selected, because the bar's listener
            // reads fragments[currentFragment].
            initFragment();
            initBottomBar();
            checkAppUpdate();
        }
    }

    private void initFragment() {
        fragments = new Fragment[TITLES.length];
        // Only the course tab is created eagerly; the other slots stay null until
        // showTargetFragment fills them.
        fragments[TAB_COURSE] = CourseFragment.newInstance();
        // Fragments restored from a saved state are dropped, as the tabs start again here.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(restored).commit();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_main, fragments[TAB_COURSE])
                .show(fragments[TAB_COURSE])
                .commit();
        currentFragment = TAB_COURSE;
    }


    private void initBottomBar() {
        PagerBottomTabLayout bottomTabLayout = (PagerBottomTabLayout)
                findViewById(R.id.tab_layout);
        bottomTabLayout.builder()
                .addTabItem(R.drawable.ic_main_course, TITLES[TAB_COURSE])
                .addTabItem(R.drawable.ic_main_ranking, TITLES[TAB_CLUB])
                .addTabItem(R.drawable.ic_main_find, TITLES[TAB_EVENT])
                .addTabItem(R.drawable.ic_main_mine, TITLES[TAB_MINE])
                .setDefaultColor(0x992A262B)
                .build()
                .addTabItemClickListener(new OnTabItemSelectListener() {
                    @Override
                    public void onSelected(int index, Object tag) {
                        // The tapped item's index is used directly as the fragment slot, which
                        // works because the bar items are added in TAB_ constant order. For
                        // example, tapping item 2 while on tab 0 hides fragments[0] and shows
                        // fragments[2].
                        showTargetFragment(currentFragment, index);
                    }

                    @Override
                    public void onRepeatClick(int index, Object tag) {
                    }
                });
    }

    /**
     * Hides current and shows target in one transaction, adding the target to the container first
     * if its slot is empty. Fragments are never removed here, so a revisited tab reappears with
     * its views and state as it was left.
     */
    private void showTargetFragment(int current, int target) {
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        if (fragments[target] == null) {
            // create new fragment
            fragments[target] = newFragmentInstance(target);
            fragmentTransaction.add(R.id.content_main, fragments[target]);
        }
        fragmentTransaction
                .hide(fragments[current])
                .show(fragments[target])
                .commit();
        currentFragment = target;
    }

    private Fragment newFragmentInstance(int target) {
        Fragment fragment;
        switch (target) {
            case TAB_COURSE:
                fragment = CourseFragment.newInstance();
                break;
            case TAB_CLUB:
                fragment = ClubFragment.newInstance();
                break;
            case TAB_EVENT:
                fragment = EventFragment.newInstance();
                break;
            case TAB_MINE:
                fragment = MineFragment.newInstance();
                break;
            // An index outside 0 to 3 gets a plain empty Fragment rather than an exception.
            default:
                fragment = new Fragment();
        }
        return fragment;
    }

    private void checkAppUpdate() {
        setTask(new ApiAsyncTask<AppVersion>(context) {
            @Override
            protected AppVersion doInBackground() throws ApiException {
                // Runs off the main thread. The server's version is returned only when its
                // versionCode is strictly greater than the installed one. A null response or an
                // equal or older build yields null and no dialog: server 12 against installed 12
                // gives null.
                AppVersion newVersion = AppApi.getInstance(MainActivity.this.context).getLatestVersion();
                int currentVersionCode = Utils.getVersionCode(MainActivity.this.context);
                return newVersion != null && newVersion.versionCode > currentVersionCode ?
                        newVersion : null;
            }

            @Override
            protected void onPostExecute(final AppVersion latestVersion) {
                super.onPostExecute(latestVersion);

                if (latestVersion != null) {
                    // With autoDismiss(false), the dialog stays open after the button is pressed
                    // and closes only through the explicit dismiss below. For a forced update it
                    // also cannot be cancelled, so it remains over the app after the link opens.
                    new MaterialDialog.Builder(MainActivity.this.context)
                            .title("提示")
                            .content(String.format(Locale.ENGLISH,
                                    "有新版本更新了：%1$s build %2$d\n更新内容：%3$s",
                                    latestVersion.versionLabel,
                                    latestVersion.versionCode,
                                    latestVersion.changeLog))
                            .positiveText("更新")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog,
                                                    @NonNull DialogAction which) {
                                    // Opens the version's url with an ACTION_VIEW intent, leaving
                                    // the download to whatever app handles that link.
                                    MainActivity.this.context.startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse(latestVersion.url)));

                                    if (!latestVersion.isForce) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .autoDismiss(false)
                            .cancelable(!latestVersion.isForce)
                            .show();
                }
            }
        }.execute());
    }

}
