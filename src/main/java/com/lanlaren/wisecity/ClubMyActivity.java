/*
 * Shows the "我的" (mine) menu of the club section as a Fragment, with rows that open the user's
 * clubs, the events they created or joined, and their membership applications. onCreateView
 * inflates the layout, and getAllWidgets makes this fragment the click listener of each row and of
 * the back button. onClick then routes by view id, starting activities and finishing the host
 * activity through getActivity().
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;

/**
 * ClubMyActivity 俱乐部端我的栏目
 */
@SuppressLint("ValidFragment")
public class ClubMyActivity extends Fragment implements View.OnClickListener {

    private final String TAG = "ClubMyActivity";

    public ClubMyActivity() {
        super();
    }

    private void getAllWidgets(View view) {
        ImageButton btnBack = (ImageButton) view.findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);

        TextView tvTitle = (TextView) view.findViewById(R.id.nav_title_title_text);
        tvTitle.setText("我的");

        // The shared title layout has a right-hand button that this screen does not use.
        Button btnRight = (Button) view.findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.GONE);

        // 我的俱乐部
        RelativeLayout rlMyClubList = (RelativeLayout) view
                .findViewById(R.id.club_my_relativelayout_my_club_list);
        rlMyClubList.setOnClickListener(this);

        // 我创建的
        RelativeLayout rlMyCreateEvent = (RelativeLayout) view
                .findViewById(R.id.club_my_relativelayout_my_create_event);
        rlMyCreateEvent.setOnClickListener(this);

        // 我参加的
        RelativeLayout rlMyJoinEvent = (RelativeLayout) view
                .findViewById(R.id.club_my_relativelayout_my_join_event);
        rlMyJoinEvent.setOnClickListener(this);

        // 我的申请
        RelativeLayout rlMyApply = (RelativeLayout) view
                .findViewById(R.id.club_my_relativelayout_my_apply);
        rlMyApply.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps so one tap cannot start two activities.
        if (FastClickUtil.isFastDoubleClick())
            return;
        switch (v.getId()) {
            // 我的俱乐部
            case R.id.club_my_relativelayout_my_club_list:
                Intent intent = new Intent(getActivity(), ClubMyListActivity.class);
                // Reads the id from WCUser.user().getItem() without a login or null check, so
                // these rows need a user item to exist.
                intent.putExtra("userId", WCUser.user().getItem().getIdd());
                getActivity().startActivity(intent);

                break;

            // 我创建的
            case R.id.club_my_relativelayout_my_create_event:
                Intent intent1 = new Intent(getActivity(), EventMyListActivity.class);
                intent1.putExtra("userId", WCUser.user().getItem().getIdd());
                // The same EventMyListActivity serves both lists: createOrJoinType 1 means created
                // events and 2 means joined ones.
                intent1.putExtra("createOrJoinType", 1);
                getActivity().startActivity(intent1);

                break;

            // 我参加的
            case R.id.club_my_relativelayout_my_join_event:
                Intent intent2 = new Intent(getActivity(), EventMyListActivity.class);
                intent2.putExtra("userId", WCUser.user().getItem().getIdd());
                intent2.putExtra("createOrJoinType", 2);
                getActivity().startActivity(intent2);

                break;

            // 我的申请
            case R.id.club_my_relativelayout_my_apply:

                // Unlike the other rows, this one passes no userId extra.
                Intent intentApply = new Intent(getActivity(),
                        ClubEventMyApplyForMemberActivity.class);
                getActivity().startActivity(intentApply);

                break;
            // 回退
            case R.id.nav_title_imagebtn_back:
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GLog.d(TAG, "onCreateView()");
        // With no parent passed, the layout_* attributes on the layout's root are not applied by
        // the inflater.
        View view = inflater.inflate(R.layout.activity_club_my, null, false);
        this.getAllWidgets(view);
        return view;
    }
}
