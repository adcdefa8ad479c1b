/*
 * Binds the user's favourite entries to list rows. Each entry is unwrapped to its forum post with
 * getForum, and the row is built from that post. getView inflates the row layout only when no row
 * is being recycled and keeps the child views in a holder stored as the row's tag. It then fills
 * the badges, category, time, title, summary, first picture, author name, avatar and counts.
 * Pictures and avatars load asynchronously through the shared image loader, using the two option
 * sets built in the constructor. Each image view's tag records the URL it currently expects, so a
 * load that finishes after the row has been rebound can be detected.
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
import com.lanlaren.wisecity.model.item.WCForumFavoriteItem;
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
public class ForumMyFavoriteAdapter extends ArrayAdapter<WCForumFavoriteItem> {

    public static final String TAG = "ForumMyFavoriteAdapter";
    protected LayoutInflater inflater;
    protected Context context;
    protected boolean isHomeList = false;
    /**
     * One shared singleton loader serves both the post picture and the avatar.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Picture options: the same placeholder is shown while loading, for an empty URI and on
     * failure.
     */
    DisplayImageOptions options;
    /**
     * Avatar options: a placeholder for an empty URI and on failure, with no loading image, so the
     * view is blanked before each load.
     */
    DisplayImageOptions optionsUserAvatar;

    public ForumMyFavoriteAdapter(Activity activity, List<WCForumFavoriteItem> forumFavoriteList) {
        // Resource id 0 is passed because getView inflates its own layout instead of using the
        // adapter's default binding.
        super(activity, 0, forumFavoriteList);
        this.inflater = activity.getLayoutInflater();
        this.context = activity;

        // The option sets are built once per adapter and shared by all rows. RGB_565 halves bitmap
        // memory compared with ARGB_8888, and EXACTLY decodes the image down to the view size.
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
        // Only a null rowView triggers inflation and the one-time child lookups; a recycled row
        // supplies its cached holder through its tag.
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
            // The height is two thirds of the screen width minus 20 dp. For example, 1080 px wide
            // with 20 dp as 60 px gives (1080 - 60) * 2 / 3 = 680 px. Multiplying before the
            // integer divide avoids losing precision.
            lp.height = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(20)) * 2 / 3;
            board.ivPic.setLayoutParams(lp);

            // The cast in the else branch depends on every row carrying this holder as its tag.
            rowView.setTag(board);
        } else {
            board = (ViewHolderNoticeBoard) rowView.getTag();
        }

        final WCForumFavoriteItem forumFavoriteItem = getItem(position);
        // Every value shown comes from the wrapped post; the favourite entry itself contributes
        // nothing else to the row.
        final WCForumItem forumItem = forumFavoriteItem.getForum();

        // Both badges are set visible or gone on each bind, so a recycled row cannot keep the
        // previous post's badges.
        board.tvIsTop.setVisibility(forumItem.getPower() > 0 ? View.VISIBLE : View.GONE);
        board.tvIsBest.setVisibility(forumItem.getBest() > 0 ? View.VISIBLE : View.GONE);
        // The category id becomes its display name in square brackets, e.g. "[name]".
        board.tvCategory.setText("[" + GlobalUtils.getInstance().getForumCategoryNameWithCategoryId(forumItem.getCategoryId()) + "]");
        board.tvTime.setText(DateUtil.getAddTimeDateStringForDealCell(forumItem.getUpdateTime()));

        // A null or empty title hides the title view entirely.
        if (forumItem.getTitle() != null && forumItem.getTitle().length() > 0) {
            board.tvTitle.setVisibility(View.VISIBLE);
            board.tvTitle.setText(forumItem.getTitle());
        } else {
            board.tvTitle.setVisibility(View.GONE);
        }

        if (isHomeList && forumItem.getPower() > 0) {
            board.llUnderTitleContent.setVisibility(View.GONE);
        } else {
            // Every view inside this block is rewritten below, so a recycled row carries nothing
            // over from its previous post.
            board.llUnderTitleContent.setVisibility(View.VISIBLE);

            if (forumItem.getContent() != null && forumItem.getContent().length() > 0) {
                board.tvSubTitle.setVisibility(View.VISIBLE);
                board.tvSubTitle.setText(forumItem.getContent());
            } else {
                board.tvSubTitle.setVisibility(View.GONE);
            }

            // A post with no user gets an empty author name, and the avatar then falls back to the
            // placeholder below.
            board.tvUserName.setText(forumItem.getUser() != null ? forumItem.getUser().getUsername() : "");
            board.tvSupportCount.setText(forumItem.getSupportCount() + "");
            board.tvReplyCount.setText(forumItem.getReplyCount() + "");

            if (forumItem.getImages() != null && forumItem.getImages().length > 0) {
                board.ivPic.setVisibility(View.VISIBLE);
                // The first image URL is stored as the tag before the load starts, so the
                // completion callback can check that the view still expects it. Only the first
                // image of the post is shown.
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
                                // On a mismatch the view has moved to another item, so the
                                // placeholder is restored.
                                if (imageUri.equals(board.ivPic.getTag()) == false) {
                                    board.ivPic.setImageResource(R.drawable.default_pic600400_3dot2);
                                }
                            }

                        });


            } else {
                board.ivPic.setVisibility(View.GONE);
            }

            // A load starts only for an existing user with a non-empty avatar URL; any other case
            // uses the placeholder branch.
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
                // Resetting the tag stops a still-running load for the previous post from
                // matching. Every URL loaded here is non-empty, so that load's callback restores
                // the placeholder.
                board.ivUserAvatar.setTag("");
                board.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
            }
        }

        return rowView;
    }


    /**
     * Caches the row's child views after the single findViewById pass; one instance is stored in
     * each inflated row's tag.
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
