/*
 * Full-screen image viewer. launch passes either one URL or a list, and onNewIntent turns both
 * into the images list. A ViewPager shows one zoomable PhotoView per entry, with a current/total
 * page counter. Glide loads each page's bitmap, and once it has arrived a long press offers to
 * save it through PhotoSaveHelper. The counter, the adapter and every page read the same images
 * list, so it must be filled before the adapter is attached.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zennolor.upstart.R;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.PhotoSaveHelper;
import com.zennolor.upstart.widget.MyViewPager;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class ImagePreviewActivity extends BaseActivity {

    private TextView tvPageNumber;
    /**
     * Filled by onNewIntent; getCount and the page counter read its size.
     */
    private ArrayList<String> images;
    private int position;

    /**
     * Single-image variant; the viewer wraps this URL into a one-entry list.
     */
    public static void launch(Context context, String image) {
        Intent intent = new Intent(context, ImagePreviewActivity.class)
                .putExtra("image", image);
        context.startActivity(intent);
    }

    /**
     * List variant; if both extras are present, the list takes precedence.
     */
    public static void launch(Context context, ArrayList<String> images) {
        Intent intent = new Intent(context, ImagePreviewActivity.class)
                .putExtra("images", images);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        // Calls onNewIntent directly so the extras are read before the counter and adapter below
        // use images.
        onNewIntent(getIntent());
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvPageNumber = (TextView) findViewById(R.id.tv_page_number);
        // Starts on page one: with 3 images it shows 1/3 before any swipe.
        tvPageNumber.setText(String.format(Locale.ENGLISH, "1/%1$d", images.size()));
        ImagePreviewAdapter adapter = new ImagePreviewAdapter();
        MyViewPager viewPager = (MyViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so the second of three pages shows 2/3; this parameter
                // shadows the field of the same name.
                tvPageNumber.setText(String.format(Locale.ENGLISH, "%1$d/%2$d", position + 1, images.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The list extra is tried first. If it is absent, the single image extra becomes a
            // one-element list, which holds null when that extra is missing too.
            images = intent.getStringArrayListExtra("images");
            if (images == null) {
                images = new ArrayList<>();
                images.add(intent.getStringExtra("image"));
            }
        }

        // images stays null only when no intent was passed in.
        if (images == null)
            finish();
    }

    private class ImagePreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new PhotoView for zoom and pan, and its black background shows
            // until the bitmap arrives.
            final PhotoView view = new PhotoView(context);
            view.setBackgroundResource(android.R.color.black);
            // asBitmap hands a Bitmap to the SimpleTarget instead of loading straight into the
            // view, so the same bitmap can be kept for saving.
            Glide.with(context)
                    .load(images.get(position))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            view.setImageBitmap(resource);
                            // The long-press listener is set only after a successful load, so a
                            // page that never loads offers no save.
                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    new MaterialDialog.Builder(context)
                                            .title("提示")
                                            .content("你确定保存图片到手机吗")
                                            .positiveText("保存")
                                            .negativeText("取消")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // Saves the already decoded bitmap, so no second
                                                    // download is made.
                                                    PhotoSaveHelper.saveBitmap(resource, context);
                                                }
                                            })
                                            .show();
                                    // Returning true consumes the long press.
                                    return true;
                                }
                            });
                        }
                    })
            ;
            // The page view must be added to the container here, and the same view is returned as
            // the page's key object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object and the page view are the same instance, so an identity check is
            // enough.
            return view == object;
        }
    }
}
