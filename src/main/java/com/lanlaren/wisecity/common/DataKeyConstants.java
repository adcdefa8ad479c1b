/*
 * Central registry of constants shared across the app: tab indices, channel and competition ids,
 * Intent and Bundle extra keys, broadcast actions, match-state labels and integer codes. Values
 * are compile-time constants, so callers copy them in at build time and any change needs the
 * callers rebuilt. The index constants, titleArray and sportIdArray are meant to be read together:
 * an index selects both a tab title and the id to request for that tab. The nested enums carry a
 * 1-based nativeInt for matching plain integer codes.
 */
package com.lanlaren.wisecity.common;

/*
 * DataKeyConstants 是所有参数传递和访问的key及配置
 */
public class DataKeyConstants {


    /**
     * A fixed count of 10. Being a static final int, its value is inlined wherever it is read.
     */
    public static final int QQSPORTS_DATA_LOAD_COUNT = 10;

    // 球队排行榜滑动页面，角标
    public static final int QQSPORTS_DATA_KEY_COMMENT = 0;
    /**
     * Indices run 0 to 9 with no gaps and follow the order of titleArray and sportIdArray, so
     * index 2 gives title "NBA" and id "100000". Inserting or moving a tab means renumbering these
     * and both arrays together.
     */
    public static final int QQSPORTS_DATA_KEY_ATTENT = 1;
    public static final int QQSPORTS_DATA_KEY_NBA = 2;
    public static final int QQSPORTS_DATA_KEY_CHINA = 3;
    public static final int QQSPORTS_DATA_KEY_UEFA = 4;
    public static final int QQSPORTS_DATA_KEY_EPL = 5;
    public static final int QQSPORTS_DATA_KEY_LALIGA = 6;
    public static final int QQSPORTS_DATA_KEY_ACMILAN = 7;
    public static final int QQSPORTS_DATA_KEY_BUNDESLIGA = 8;
    public static final int QQSPORTS_DATA_KEY_FRENCHCLUB = 9;

    /**
     * The first two ids are channel words rather than numbers; these two hold the same strings as
     * the CHANNELIDCOMMEND and CHANNELIDATTEND constants below.
     */
    public static final String QQSPORTS_DATA_KEY_COMMENT_ID = "commend"; // 热门id
    public static final String QQSPORTS_DATA_KEY_ATTENT_ID = "attend"; // 关注id
    public static final String QQSPORTS_DATA_KEY_NBA_ID = "100000"; // NBAid
    public static final String QQSPORTS_DATA_KEY_CHINA_ID = "208"; // 中超ID
    public static final String QQSPORTS_DATA_KEY_UEFA_ID = "5"; // 欧冠ID
    public static final String QQSPORTS_DATA_KEY_EPL_ID = "8"; // 英超ID
    public static final String QQSPORTS_DATA_KEY_LALIGA_ID = "23"; // 西甲ID
    public static final String QQSPORTS_DATA_KEY_ACMILAN_ID = "21"; // 意甲ID
    public static final String QQSPORTS_DATA_KEY_BUNDESLIGA_ID = "22";// 德甲ID
    public static final String QQSPORTS_DATA_KEY_FRENCHCLUB_ID = "24";// 法甲ID
    /**
     * Has no index constant and no title; it appears only as the last entry of sportIdArray.
     */
    public static final String QQSPORTS_DATA_KEY_OTHER_ID = "100002"; // 其他赛事ID

    /**
     * Same value as the hot-tab id above, so either constant matches the same request.
     */
    public static final String QQSPORTS_DATA_KEY_CHANNELIDCOMMEND = "commend";// 热门的请求channelId

    public static final String QQSPORTS_DATA_KEY_CHANNELIDATTEND = "attend";// 关注的请求channelId

    // 数据是否来自缓存
    public static final String QQSPORTS_DATA_IF_COME_FROM_CACEH = "isFromCache";

    public static final String QQSPORTS_DATA_KEY_USER_INFO = "QQSPORTS_DATA_KEY_USER_INFO";

    // 情景首页的赛事分类标题
    public static final String[] titleArray = {"热门", "关注", "NBA", "中超", "欧冠",
            "英超", "西甲", "意甲", "德甲", "法甲"};
    /**
     * Holds 11 ids against 10 titles: positions 0 to 9 pair with titleArray, and position 10 holds
     * the other-competitions id. The field is not final, so it can be reassigned, and neither
     * array is protected against its elements being overwritten.
     */
    public static String[] sportIdArray = { // 情景首页赛事的id
            QQSPORTS_DATA_KEY_COMMENT_ID, QQSPORTS_DATA_KEY_ATTENT_ID,
            QQSPORTS_DATA_KEY_NBA_ID, QQSPORTS_DATA_KEY_CHINA_ID,
            QQSPORTS_DATA_KEY_UEFA_ID, QQSPORTS_DATA_KEY_EPL_ID,
            QQSPORTS_DATA_KEY_LALIGA_ID, QQSPORTS_DATA_KEY_ACMILAN_ID,
            QQSPORTS_DATA_KEY_BUNDESLIGA_ID, QQSPORTS_DATA_KEY_FRENCHCLUB_ID,
            QQSPORTS_DATA_KEY_OTHER_ID};

    // -----------------排行榜---------------------//
    // 从赛事排行进入页面，根据传过来的title设置角标
    public static final String QQSPORTS_DATA_KEY_RANKCHANNEL_SCORES = "积分榜";
    /**
     * These tab titles are matched against the title passed in to pick a starting tab. The
     * finished-match title is the same text as the NBA finished state below, so a string
     * comparison cannot tell the two apart.
     */
    public static final String QQSPORTS_DATA_KEY_RANKCHANNEL_PLAYER = "射手榜";
    public static final String QQSPORTS_DATA_KEY_MATCHCHANNEL_SCORES = "未结束";
    public static final String QQSPORTS_DATA_KEY_MATCHCHANNEL_PLAYER = "已结束";

    // -----------------NBA总分状态---------------------//
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVEONE="第1节";
    /**
     * Basketball states are display text in Chinese, covering four quarters, up to four overtimes
     * and the non-live states, while football states below are English tokens. Comparisons must
     * use the matching set.
     */
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVETWO="第2节";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVETHREE="第3节";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVEFOUR="第4节";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVEADD1="加时1";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVEADD2="加时2";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVEADD3="加时3";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVEADD4="加时4";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBAEND="已结束";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBAWILLBEGIN="即将开始";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBAPREMATCH="比赛前";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBALIVE="比赛中";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBAPOSTPONED="比赛延期";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBACANCEL="比赛取消";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_NBAUNKNOWN="未知";
    // -----------------足球总分状态---------------------//
    // 当前状态
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_FIRSTHALF = "FirstHalf";
    /**
     * Football tokens are case-sensitive, so "Fulltime" would not equal FULLTIME under
     * String.equals.
     */
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_SECONDHALF = "SecondHalf";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_HALFTIME = "HalfTime";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_EXTRAFIRSTHALF = "ExtraFirstHalf";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_EXTRASECONDHALF = "ExtraSecondHalf";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_SHOOTOUT = "ShootOut";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_FULLTIME = "FullTime";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_PREMATCH = "PreMatch";
    public static final String QQSPORTS_DATA_KEY_MATCHSTATE_POSTPONED = "Postponed";

    // 列表状态
    public static final int LIST_STATE = 1;
    /**
     * The four list states are distinct values 0 to 3, with loading at 0. They are plain ints, so
     * nothing stops a caller passing an unrelated int such as a request type.
     */
    public static final int EMPTY_STATE = 2;
    public static final int ERROR_STATE = 3;
    public static final int LOADING_STATE = 0;


    /**
     * Key names for a live-video callback, a play URL and an MD5 value carried with an HTTP
     * request.
     */
    public static final String LIVE_VIDEO_PROG_INFO_CALL_BACK_KEY ="callback";
    public static final String LIVE_PLAY_URL_KEY = "liveVideoUrl";
    public static final String HTTP_MD5_KEY = "vmd5";


    /**
     * Two cache-policy flags whose value equals their own name.
     */
    public final static String ForceRefresh="ForceRefresh";
    public final static String UseCache="UseCache";

    /**
     * 请求我们服务器分为三个类型
     */
    // ID类型1.2
    public final static int NETREQ_ID_TYPE = 1;
    /**
     * The two id request types and the image type take values 1, 2 and 3. NETREQ_TAG_KEY names the
     * extra under which a type is stored.
     */
    public final static int NETREQ_ID_DETAIL_TYPE = 2;
    // 图片3类型
    public final static int NETREQ_IMAGE_TYPE = 3;
    // 访问标签
    public final static String NETREQ_TAG_KEY = "reqType";

    /**
     * Many extra keys below use their own constant name as their value, which keeps them unique as
     * long as the names are unique.
     */
    public final static String QQSPORTS_DATA_KEY_TRANSFOR_ACTION_DATA_KEY = "QQSPORTS_DATA_KEY_TRANSFOR_ACTION_DATA_KEY";
    public final static String QQSPORTS_DATA_KEY_TRANSFOR_ACTION_TRANSFOR_COMMON_DETAIL = "QQSPORTS_DATA_KEY_TRANSFOR_ACTION_TRANSFOR_COMMON_DETAIL";
    public final static String QQSPORTS_DATA_KEY_TRANSFOR_ACTION_TRANSFOR_DETAIL = "QQSPORTS_DATA_KEY_TRANSFOR_ACTION_TRANSFOR_DETAIL";
    public final static String QQSPORTS_DATA_KEY_TRANSFOR_ACTION_TRANSFOR_NEWS = "QQSPORTS_DATA_KEY_TRANSFOR_ACTION_TRANSFOR_NEWS";

    /**
     * 比赛总分的名称
     */
	public static final String MATCH_TOTAL_SCORE_QUARTER_NAME = "总分";

    /**
     * Key for a competition id passed along with team data.
     */
    public final static String QQSPORTS_DATA_KEY_COMPETITION_TEAMS_CID_DATA_KEY = "QQSPORTS_DATA_KEY_COMPETITION_TEAMS_CID_DATA_KEY";

    public final static String NEWS_SHARE_CONTENT = "news_share_content";
    public final static String NEWS_SHARE_ITEM = "news_share_item";
    public final static String NEWS_SHARE_TYPE = "news_share_type";
    /**
     * Keys for carrying share content, the shared item, the share type and the share target
     * between screens.
     */
    public final static String NEWS_SHARE_WEIXIN_OR_FIRENDS = "news_share_weixin_or_firends";

    public final static String QQSPORTS_DATA_KEY_HTTP_RESPONSE_VALUE = "QQSPORTS_DATA_KEY_HTTP_RESPONSE_VALUE";

    /**
     * Keys for handing an HTTP request to an IntentService and reporting its response and success
     * back.
     */
    public final static String QQSPORTS_DATA_KEY_HTTP_INTENTSERVICE_REQUEST_KEY = "QQSPORTS_DATA_KEY_HTTP_INTENTSERVICE_REQUEST_KEY";

    public static final String QQSPORTS_DATA_KEY_HTTP_REQUEST_SUCCESS = "QQSPORTS_DATA_KEY_HTTP_REQUEST_SUCCESS";

    public final static String QQSPORTS_DATA_KEY_LOGIN_RESULT = "QQSPORTS_DATA_KEY_LOGIN_RESULT";

    /**
     * Unlike most keys, this one is written in dotted form.
     */
    public final static String LOGIN_FROM = "com.tencent.sports.login_from";

    public final static String LOGIN_FROM_Team_Attend_type = "LOGIN_FROM_Team_Attend_type";
    /**
     * The team-follow login keys hold the type, category id and team id, so that a follow started
     * before login can be resumed after it.
     */
    public final static String LOGIN_FROM_Team_Attend_cateid = "LOGIN_FROM_Team_Attend_cateid";
    public final static String LOGIN_FROM_Team_Attend_teamid = "LOGIN_FROM_Team_Attend_teamid";

    public final static String LOGIN_FROM_Attend_type = "LOGIN_FROM_Attend_type";
    public final static String LOGIN_FROM_Attend_competitionid = "LOGIN_FROM_Attend_competitionid";
    public final static String LOGIN_FROM_Attend_matchId = "LOGIN_FROM_Attend_matchId";
    public final static String LOGIN_FROM_Attend_position = "LOGIN_FROM_Attend_position";
    /**
     * This key differs from LOGIN_FROM_Attend_competitionid only in letter case. Bundle keys are
     * case-sensitive, so the two are separate entries, and writer and reader must use the same
     * one.
     */
    public final static String LOGIN_FROM_Attend_competitionId = "LOGIN_FROM_Attend_competitionId";
    public final static String LOGIN_FROM_Attend_groupPosition = "LOGIN_FROM_Attend_groupPosition";

    /**
     * Login-origin codes 1 to 4 tell which button or share target sent the user to log in.
     */
    public final static int LOGIN_FROM_SHARE_BTN = 1;
    public final static int LOGIN_FROM_SEND_BTN = 2;
    public final static int LOGIN_FROM_SHARE_TENCENT_WEIBO = 3;
    public final static int LOGIN_FROM_SHARE_TENCENT_QZONE = 4;

    public final static String QQSPORTS_DATA_KEY_VERSION_CHECK_SERVICE_UPDATE_INFO_KEY = "QQSPORTS_DATA_KEY_VERSION_CHECK_SERVICE_UPDATE_INFO_KEY";
    /**
     * Keys for the update info and success flag a version check hands back.
     */
    public final static String QQSPORTS_DATA_KEY_VERSION_CHECK_SERVICE_CHECK_SUCCESS_KEY = "QQSPORTS_DATA_KEY_VERSION_CHECK_SERVICE_CHECK_SUCCESS_KEY";

    public final static String QQSPORTS_DATA_KEY_LOGIN_VERIFY_IMAGE_DATA_KEY = "QQSPORTS_DATA_KEY_LOGIN_VERIFY_IMAGE_DATA_KEY";
    /**
     * Keys for the verification image, error code and error message a login attempt hands back.
     */
    public final static String QQSPORTS_DATA_KEY_LOGIN_ERROR_CODE_DATA_KEY = "QQSPORTS_DATA_KEY_LOGIN_ERROR_CODE_DATA_KEY";
    public final static String QQSPORTS_DATA_KEY_LOGIN_ERROR_MESSAGE_DATA_KEY = "QQSPORTS_DATA_KEY_LOGIN_ERROR_MESSAGE_DATA_KEY";

    public final static String QQSPORTS_DATA_KEY_IMAGEMANAGER_CALLBACK_INTENT_BITMAP_DATA_KEY = "QQSPORTS_DATA_KEY_IMAGEMANAGER_CALLBACK_INTENT_BITMAP_DATA_KEY";

    /**
     * A return code of 1 meaning no update. The same number is also LIST_STATE, NETREQ_ID_TYPE and
     * LOGIN_FROM_SHARE_BTN, so the context decides which meaning applies.
     */
    public final static int HTTP_DATA_NO_UPDATE_RET_CODE = 1;

    /**
     * Content block kinds for a match detail page. Codes run 1 to 13 in declaration order, so
     * nativeInt always equals ordinal() + 1, for example MATCH_SCORE is 13 at ordinal 12.
     */
    public enum SprotDetailContentType {
        MATCH_REVIEW(1), // 比赛回顾
        DETAIL_ACTION(2), // 详细动作 足球
        AGAINST_DATA(3),
        HOST_RESULT(4),
        AWAY_RESULT(5),
        AGAINST_HISTORY_DATA(6),
        ABOUT_NEWS(7),
        STARTING_LINE_UP(8),
        DETAIL_BASKETBALL_ACTION(9), // 详细动作 篮球
        HEADER_INFO(10),
        BUY_LOTTERY(11), // 足彩信息
        NOTHING(12),
        MATCH_SCORE(13); // 当前总分

        /**
         * Package-private and final: only code in this package reads it directly, and it is fixed
         * per constant.
         */
        final int nativeInt;// Integer Used so they can match native values.

        SprotDetailContentType(int i) {
            nativeInt = i;
        }
    }

    /**
     * Ranking page kinds coded 1 to 12 in declaration order, so nativeInt equals ordinal() + 1
     * here too.
     */
    public enum RankTag {
        RANK_SCORE(1), RANK_PLAYER(2), RANK_NBA_SCORE(3), RANK_NBA_PLAYER(4), RANK_HOT(
                5), RANK_ATTENDTEAM(6), RANK_CHAMLEG(7), RANK_TEAM_LIST(8),

        RANK_TEAM_ATTEND(9), RANK_ATTEND(10), RANK_CHIAN(11), RANK_NOTHING(12);
        final int nativeInt;// Integer Used so they can match native values.

        RankTag(int i) {
            nativeInt = i;
        }
    }

    /**
     * Carries no code. Any stored or compared value comes from name() or ordinal(), so reordering
     * the constants changes the ordinals.
     */
    public enum CompetitionType {

        FOOTBALL, BASKETBALL, COMMONSPORT;

    }

    /**
     * Codes 1 to 9 do not line up with the tab indices above: SPORT_NBA is 3 while the NBA tab is
     * index 2, and there is no Chinese-league entry. Convert between the two explicitly, not by
     * arithmetic.
     */
    public enum SportID {

        SPORT_HOT(1), SPORT_ATTENT(2), SPORT_NBA(3), SPORT_EPL(4), SPORT_LALIGA(
                5), SPORT_ACMILAN(6), SPORT_UEFA(7), SPORT_BUNDESLIGA(8), SPORT_FRENCHCLUB(
                9);
        final int nativeInt;

        SportID(int i) {
            nativeInt = i;
        }
    }

    /**
     * 接受、发送到首页的消息
     */
    public final static String QQSPORTS_DATA_KEY_RECEIVED_MESSAGE_DATA_KEY = "QQSPORTS_DATA_KEY_RECEIVED_MESSAGE_DATA_KEY";
    /**
     * Key for a flag telling push handling whether the main screen is already open.
     */
    public final static String PUSH_MAINACTIVITY_IS_OPEN = "main_activity_is_open";

    public final static String PUSH_MSG_INTENT_SOURCE_KEY = "intent_from_tag";
    /**
     * Source key and value that mark an Intent as launched from a notification.
     */
    public final static String PUSH_MSG_INTENT_SOURCE_VALUE = "from_tag_notification";


    /**
     * Broadcast action for a news item being read, with extras keyed by the item id and its
     * source.
     */
    public final static String QQSPORTS_NEWS_HAD_READ_ACTION = "com.tencent.qqsorts.news.read.action";
    public final static String QQSPORTS_NEWS_HAS_READ_ID_KEY = "id";
    public final static String QQSPORTS_NEWS_HAS_READ_ROURCE_KEY = "source";


    /**
     * Refresh-frequency settings coded 1 to 4, with 1 meaning no refresh.
     */
    public final static int SettingRefreshFreqType_kRefreshNO = 1;
    public final static int SettingRefreshFreqType_kRefreshSmall = 2;
    public final static int SettingRefreshFreqType_kRefreshMid = 3;
    public final static int SettingRefreshFreqType_kRefreshLarge = 4;

    public final static String MATCH_LIST_CHANNEL_ID = "match_list_channel_id";
    /**
     * Keys for the channel id shown in the match list and the rank list.
     */
    public final static String RANK_LIST_CHANNEL_ID = "rank_list_channel_id";



    public static final String LAST_OPEN_TIME = "last_open_time";
    public static final String LAST_OPEN_STATUS = "last_open_status";
    /**
     * Keys for the last open time, last open status and a saved day value.
     */
    public final static String SAVE_DAY="save_day";



    public final static String WX_ACCOUNTS_INFO = "weixin_accounts_info";

    public static final String PUSH_MATCH_BACK = "PUSH_MATCH_BACK";
    /**
     * Keys for returning from a pushed match and for tagging a match id.
     */
    public static final String MATCH_TAG_ID = "match_tag_id";


    public static final String WX_AUTH_SUCCESS_ACTION = "wx_auth_success_action";
    /**
     * Action string for a finished WeChat login authorization, and the key for a first-open flag.
     */
    public static final String First_OPEN = "first_open";

    /**
     * Keys for the results of a parse-complete callback: the parsed data, status code, response
     * headers, requested URL and success flag.
     */
    public static final String QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_PARSED_DATA_KEY = "QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_PARSED_DATA_KEY";
    public static final String QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_STATECODE_KEY = "QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_STATECODE_KEY";
    public static final String QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_HTTPRESPONSE_HEADERS_KEY = "QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_HTTPRESPONSE_HEADERS_KEY";
    public static final String QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_ORIGINAL_URL_KEY = "QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_ORIGINAL_URL_KEY";
    public static final String QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY = "QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY";

}
