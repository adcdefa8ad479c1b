/*
 * Binds forum posts to list rows that all reuse one row layout. getView inflates that layout only
 * when no row is being recycled. It caches the row's child views in a holder kept in the row's
 * tag, then fills the badges, category, time and title for every post. The lower block holds the
 * summary, first picture, author name, avatar and counts. It is filled only when the row is not a
 * pinned post on a home list, and is hidden otherwise. Pictures and avatars load asynchronously
 * through the shared image loader, using the two option sets built in the constructor. Each image
 * view's tag holds the URL it currently expects, so a late load for a recycled row can be
 * detected.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ForumHomeAdapter extends ArrayAdapter<WCForumItem> {

    public static final String TAG = "ForumHomeAdapter";
    protected LayoutInflater inflater;
    protected Context context;
    /**
     * When true, posts with a positive power value become title-only rows, because getView hides
     * the whole block under the title for them.
     */
    protected boolean isHomeList = false;
    /**
     * Shared singleton loader used for both the post picture and the author avatar.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Options for the post picture: one placeholder covers loading, an empty URI and failure.
     */
    DisplayImageOptions options;
    /**
     * Options for the avatar: a placeholder for an empty URI and for failure, but no loading
     * image, so the view is cleared before each load.
     */
    DisplayImageOptions optionsUserAvatar;

    public ForumHomeAdapter(Activity activity, List<WCForumItem> forumList,
                            boolean isHome) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // adapter's default text binding.
        super(activity, 0, forumList);
        this.inflater = activity.getLayoutInflater();
        this.context = activity;
        this.isHomeList = isHome;

        // Both option sets are built once here, so every row shares them instead of rebuilding
        // them per getView call. RGB_565 uses two bytes per pixel, half of ARGB_8888, and EXACTLY
        // decodes the image down to the target view size.
        DisplayImageOptions.Builder builderOptions = new DisplayImageOptions.Builder();
        options = null;
        builderOptions.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
                .showImageOnFail(R.drawable.default_pic600400_3dot2)
                .showImageOnLoading(R.drawable.default_pic600400_3dot2)
                .delayBeforeLoading(0).resetViewBeforeLoading(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true);
        options = builderOptions.build();

        DisplayImageOptions.Builder builderOptionsUserAvatar = new DisplayImageOptions.Builder();
        optionsUserAvatar = null;
        builderOptionsUserAvatar.showImageForEmptyUri(R.drawable.icon_user_avatar40b)
                .showImageOnFail(R.drawable.icon_user_avatar40b)
                .delayBeforeLoading(0).resetViewBeforeLoading(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true);
        optionsUserAvatar = builderOptionsUserAvatar.build();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final ViewHolderNoticeBoard board;
        // A null rowView means nothing can be recycled, so the layout is inflated and its children
        // are looked up once. Recycled rows recover the holder from their tag instead.
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.listview_forum_home, null);
            board = new ViewHolderNoticeBoard();
            board.tvIsTop = (TextView) rowView.findViewById(R.id.forum_home_textview_is_top);
            board.tvIsBest = (TextView) rowView.findViewById(R.id.forum_home_textview_is_best);
            board.tvCategory = (TextView) rowView.findViewById(R.id.forum_home_textview_category);
            board.tvTime = (TextView) rowView.findViewById(R.id.forum_home_textview_time);
            board.tvTitle = (TextView) rowView.findViewById(R.id.forum_home_textview_title);
            board.llUnderTitleContent = (LinearLayout) rowView.findViewById(R.id.forum_home_linearlayout_under_titlecontent);
            board.ivPic = (ImageView) rowView.findViewById(R.id.forum_home_imageview_pic);
            board.tvSubTitle = (TextView) rowView.findViewById(R.id.forum_home_textview_sub_title);
            board.ivUserAvatar = (ImageView) rowView.findViewById(R.id.forum_home_bottom_imageview_user_avatar);
            board.tvUserName = (TextView) rowView.findViewById(R.id.forum_home_bottom_textview_user_name);
            board.tvSupportCount = (TextView) rowView.findViewById(R.id.forum_home_bottom_tv_supportcount);
            board.tvReplyCount = (TextView) rowView.findViewById(R.id.forum_home_bottom_tv_replycount);

            ViewGroup.LayoutParams lp = board.ivPic.getLayoutParams();
            // The picture is two thirds as tall as the screen width minus 20 dp of margin. For
            // example, a 1080 px wide screen where 20 dp is 60 px gives (1080 - 60) * 2 / 3 = 680
            // px. The multiply comes before the integer divide to keep precision.
            lp.height = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(20)) * 2 / 3;
            board.ivPic.setLayoutParams(lp);

            // The else branch below recovers the holder from this tag; its cast relies on every
            // row having been inflated by this method.
            rowView.setTag(board);
        } else {
            board = (ViewHolderNoticeBoard) rowView.getTag();
        }

        final WCForumItem forumItem = getItem(position);

        // Visibility is set in both directions on every bind, because a recycled row may still
        // show the badges of its previous post.
        board.tvIsTop.setVisibility(forumItem.getPower() > 0 ? View.VISIBLE : View.GONE);
        board.tvIsBest.setVisibility(forumItem.getBest() > 0 ? View.VISIBLE : View.GONE);
        // The category id is mapped to a display name and wrapped in square brackets, e.g.
        // "[name]".
        board.tvCategory.setText("[" + GlobalUtils.getInstance().getForumCategoryNameWithCategoryId(forumItem.getCategoryId()) + "]");
        board.tvTime.setText(DateUtil.getAddTimeDateStringForDealCell(forumItem.getUpdateTime()));

        // A null or empty title hides the title view instead of leaving a blank line.
        if (forumItem.getTitle() != null && forumItem.getTitle().length() > 0) {
            board.tvTitle.setVisibility(View.VISIBLE);
            board.tvTitle.setText(forumItem.getTitle());
        } else {
            board.tvTitle.setVisibility(View.GONE);
        }

        // Pinned posts on the home list skip the whole lower block. The views inside keep the
        // previous post's values but stay hidden, and the visible branch rewrites every one of
        // them.
        if (isHomeList && forumItem.getPower() > 0) {
            board.llUnderTitleContent.setVisibility(View.GONE);
        } else {
            board.llUnderTitleContent.setVisibility(View.VISIBLE);

            if (forumItem.getContent() != null && forumItem.getContent().length() > 0) {
                board.tvSubTitle.setVisibility(View.VISIBLE);
                board.tvSubTitle.setText(forumItem.getContent());
            } else {
                board.tvSubTitle.setVisibility(View.GONE);
            }

            // A post without a user shows an empty author name, and the avatar branch below then
            // falls back to the placeholder.
            board.tvUserName.setText(forumItem.getUser() != null ? forumItem.getUser().getUsername() : "");
            board.tvSupportCount.setText(forumItem.getSupportCount() + "");
            board.tvReplyCount.setText(forumItem.getReplyCount() + "");

            if (forumItem.getImages() != null && forumItem.getImages().length > 0) {
                board.ivPic.setVisibility(View.VISIBLE);
                // The tag is set before displayImage so the completion callback can compare its
                // URI with whatever the view has been rebound to since. Only the first image of
                // the post is shown.
                board.ivPic.setTag(forumItem.getImages()[0]);

                imageLoader.displayImage(
                        forumItem.getImages()[0],
                        board.ivPic,
                        options,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A mismatch means the view now belongs to another item, so the
                                // placeholder replaces the stale bitmap.
                                if (imageUri.equals(board.ivPic.getTag()) == false) {
                                    board.ivPic.setImageResource(R.drawable.default_pic600400_3dot2);
                                }
                            }
                        });


            } else {
                board.ivPic.setVisibility(View.GONE);
            }

            // The avatar loads only when both the user and a non-empty avatar URL exist; every
            // other case takes the placeholder branch.
            if (forumItem.getUser() != null
                    && forumItem.getUser().getAvatar() != null && forumItem.getUser().getAvatar().length() > 0) {
                board.ivUserAvatar.setTag(forumItem.getUser().getAvatar());

                imageLoader.displayImage(
                        forumItem.getUser().getAvatar(),
                        board.ivUserAvatar,
                        optionsUserAvatar,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (imageUri.equals(board.ivUserAvatar.getTag()) == false) {
                                    board.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
                                }
                            }
                        });
            } else {
                // Clearing the tag means a load still running for this view's previous post can no
                // longer match. Every URL passed to displayImage here is non-empty, so that load's
                // callback restores the placeholder.
                board.ivUserAvatar.setTag("");
                board.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
            }
        }

        return rowView;
    }

    /**
     * Holds the child views found once at inflation, so later binds skip repeated findViewById
     * lookups; one instance lives in each row's tag.
     */
    private class ViewHolderNoticeBoard {
        TextView tvIsTop;
        TextView tvIsBest;
        TextView tvCategory;
        TextView tvTime;
        TextView tvTitle;
        LinearLayout llUnderTitleContent;
        ImageView ivPic;
        TextView tvSubTitle;
        ImageView ivUserAvatar;
        TextView tvUserName;
        TextView tvSupportCount;
        TextView tvReplyCount;
    }

}
