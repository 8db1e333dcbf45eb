/*
 * Shows and edits the signed-in user's profile: the avatar, the nickname, a read-only bound phone
 * number and a list of family members. Edits go one way: the nickname dialog, or the photo picker
 * followed by a square crop, produces a new value. doEdit sends that value to UserApi in a task,
 * and on success initView re-reads the stored UserProfile and redraws the screen. The userProfile
 * field holds the last profile read, and onClick and the dialog take the old nickname from it, so
 * initView must run before any row is tapped.
 */
package com.zennolor.upstart.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.net.UserApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.ToastHelper;
import com.zennolor.upstart.utils.UriHelper;
import com.zennolor.upstart.widget.GlideRoundTransform;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.iwf.photopicker.PhotoPicker;

public class MyProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Last profile read by initView; it is replaced on each redraw and supplies the old nickname
     * to the edit dialog.
     */
    private UserProfile userProfile;
    /**
     * Holds one inflated row per family member shown; it is emptied at the start of every
     * initView.
     */
    private LinearLayout llFamilyContainer;

    /**
     * Takes no extras, because everything shown comes from the stored profile.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, MyProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);

        setupActionBar();

        initView();
    }

    private void initView() {
        // Because the profile is read here, a redraw after doEdit picks up whatever profile is
        // stored at that moment.
        userProfile = UserProfile.read(context);

        findViewById(R.id.row_avatar).setOnClickListener(this);

        ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        Glide.with(this)
                .load(userProfile.avatar)
                .crossFade()
                .error(R.drawable.ic_avatar_picker)
                .placeholder(R.drawable.ic_avatar_picker)
                .transform(new GlideRoundTransform(context, 66))
                .into(imgAvatar);

        // The nickname row gets this activity as its listener so onClick can open the edit dialog;
        // the phone row passes null, so it stays read-only and its arrow is hidden.
        initItem(R.id.row_nickname, "昵称", userProfile.nickname, this);
        initItem(R.id.row_mobile_number, "绑定手机号", userProfile.mobileNumber, null);

        llFamilyContainer = (LinearLayout) findViewById(R.id.ll_family_container);
        // Without this, each redraw after an edit would add a second copy of every family row.
        llFamilyContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(context);
        List<FamilyMember> list = userProfile.familyMembers;

        String typeName = null;

        // owners first, then friends
        List<FamilyMember> familyMemberList = new ArrayList<>();


        // Members whose memberType is neither Owner nor Friend fall through both passes and are
        // not shown; for example [Friend A, Owner B, Other C] becomes [B, A].
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).memberType.equals("Owner")) {
                familyMemberList.add(list.get(i));
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).memberType.equals("Friend")) {
                familyMemberList.add(list.get(i));
            }
        }

        for (int i = 0; i < familyMemberList.size(); i++) {
            // The list holds only Owner and Friend entries, so one case always matches and
            // typeName is set before it is used.
            switch (familyMemberList.get(i).memberType) {
                case "Owner":
                    typeName = "卡主";
                    break;
                case "Friend":
                    typeName = "好友";
                    break;
            }
            fillFamily(inflater, typeName, familyMemberList.get(i).nickname);
        }
    }

    private void fillFamily(LayoutInflater inflater, String name, String content) {
        // The row is inflated against the container for its layout params but attached by hand
        // below; the icon and arrow are hidden because these rows are display-only.
        View item = inflater.inflate(R.layout.row_mine, llFamilyContainer, false);
        item.findViewById(R.id.img_icon).setVisibility(View.GONE);
        ((TextView) item.findViewById(R.id.tv_name)).setText(name);
        ((TextView) item.findViewById(R.id.tv_content)).setText(content);
        item.findViewById(R.id.img_arrow).setVisibility(View.GONE);
        item.findViewById(R.id.line).setVisibility(View.VISIBLE);
        llFamilyContainer.addView(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.row_nickname:
                // The row id goes through the dialog to doEdit, which uses it to choose the API
                // call.
                showUpdateDialog("昵称", userProfile.nickname, InputType.TYPE_CLASS_TEXT, R.id.row_nickname);
                break;
            case R.id.row_avatar:
                // One photo may be picked, with the camera allowed; the result returns to
                // onActivityResult under PhotoPicker.REQUEST_CODE and is then cropped.
                PhotoPicker.builder()
                        .setPhotoCount(1)
                        .setShowCamera(true)
                        .setShowGif(false)
                        .setPreviewEnabled(true)
                        .start(this, PhotoPicker.REQUEST_CODE);
                break;
            default:
                break;

        }
    }

    private void showUpdateDialog(final String name, final String oldContent, int type, final int viewId) {
        // The builder keeps input between 2 and 10 characters; input() needs a callback, but this
        // one is empty and the value is read in onPositive instead.
        new MaterialDialog.Builder(this)
                .title("修改" + name)
                .content("输入新的" + name)
                .positiveText("修改")
                .negativeText("取消")
                .inputType(type)
                .inputRange(2, 10)
                .input(name,
                        TextUtils.isEmpty(oldContent) ? "" : oldContent,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                            }
                        })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (dialog.getInputEditText() == null) {
                            return;
                        }
                        String inputText = dialog.getInputEditText().getText().toString().trim();
                        // Trimmed input that is empty or equals the current nickname sends no
                        // request; for example "Tom " is skipped when the nickname is already
                        // "Tom".
                        if (!TextUtils.isEmpty(inputText) && !inputText.equals(oldContent)) {
                            doEdit(viewId, name, inputText);
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored, so backing out of the picker or crop screen changes
        // nothing. A failed crop shows its error.
        if (UCrop.RESULT_ERROR == resultCode && UCrop.REQUEST_CROP == requestCode) {
            handleCropError(data);
        }
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case UCrop.REQUEST_CROP:
                    // editAvatar receives the cropped image's file path, not its URI.
                    doEdit(R.id.row_avatar
                            , "头像"
                            , UriHelper.getPathByUri(context, UCrop.getOutput(data)));//update avatar
                    break;
                case UCrop.RESULT_ERROR:
                    handleCropError(data);
                    break;
                case PhotoPicker.REQUEST_CODE:
                    if (data == null) {
                        break;
                    }
                    ArrayList<String> photos =
                            data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
                    if (photos == null || photos.size() <= 0) {
                        break;
                    }
                    // Only the first path is used, which matches setPhotoCount(1).
                    final File file = new File(photos.get(0));
                    if (!file.exists()) {
                        ToastHelper.makeText(context, "选择的图片文件不存在");
                        break;
                    }
                    // If no destination URI can be made, the crop is not started and the picked
                    // photo is dropped without a message.
                    Uri uri = UriHelper.getNewImageUrl();
                    if (uri != null) {
                        final UCrop.Options options = new UCrop.Options();
                        options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        options.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        // The crop result returns to this method with UCrop.REQUEST_CROP, which
                        // finishes the avatar path.
                        UCrop.of(Uri.fromFile(file)
                                , uri)
                                .withAspectRatio(1, 1)//头像图片尺寸1：1
                                .withOptions(options)
                                .withMaxResultSize(100, 100)//最大尺寸
                                .start(this);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the crop error's message; a result with no error attached shows nothing.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            ToastHelper.makeText(context, cropError.getMessage());
        }
    }


    private void doEdit(final int viewId, String name, final String content) {
        // The progress text includes the field name; for example the name 头像 gives 正在修改头像…….
        setTask(new ApiAsyncTask<Void>(context, String.format(Locale.ENGLISH, "正在修改%1$s……", name)) {
            @Override
            protected Void doInBackground() throws ApiException {
                // Runs in the task's background step; the viewId chosen by the caller decides
                // whether the nickname or the avatar endpoint is called.
                switch (viewId) {
                    case R.id.row_nickname:
                        UserApi.getInstance(MyProfileActivity.this.context).editNickName(content);
                        break;
                    case R.id.row_avatar:
                        UserApi.getInstance(MyProfileActivity.this.context).editAvatar(content);
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(MyProfileActivity.this.context, "修改失败");
                } else {
                    // On success the screen is rebuilt from the stored profile rather than patched
                    // in place.
                    initView();
                    ToastHelper.makeText(MyProfileActivity.this.context, "修改成功");
                }
            }
        }.execute());
    }


    /**
     * Fills a row that already exists in the layout; a null listener hides its arrow and leaves it
     * unclickable, otherwise the whole row takes the click.
     */
    private void initItem(int viewId, String name, String content, View.OnClickListener onClickListener) {
        View item = findViewById(viewId);
        item.findViewById(R.id.img_icon).setVisibility(View.GONE);
        ((TextView) item.findViewById(R.id.tv_name)).setText(name);
        ((TextView) item.findViewById(R.id.tv_content)).setText(content);
        ImageView imageView = (ImageView) item.findViewById(R.id.img_arrow);
        if (onClickListener == null) {
            imageView.setVisibility(View.GONE);
        } else {
            item.setOnClickListener(onClickListener);
        }
    }
}
