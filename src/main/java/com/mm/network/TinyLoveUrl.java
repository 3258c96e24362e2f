/*
 * Builds every server endpoint URL once, at class initialization, from a host and port read from
 * JVM system properties. Static initializers run in textual order, so host and nginx_port are set
 * before the long list of URL fields below joins them through getTinyLoveHost, getAccountHost or
 * getPhotoHost. Reassigning host afterwards changes only later calls to those getters, not the
 * stored URLs. Account calls also get one shared serializer handle. The location lookup URL is the
 * only one not built from host.
 */
package com.mm.network;

import com.mm.util.marshal.IProtocSerial;
import com.mm.util.marshal.Protoc;
import com.mm.util.marshal.SecureProtoc;

public class TinyLoveUrl {

    public static String host = null;
    static {
        // Read once: a tinylove.host property set after this class has loaded is ignored, and the
        // built-in default is used when the property is absent.
        host = System.getProperty("tinylove.host", "http://203.0.113.10");
    }
    /** 程序所在端口 */
    static String nginx_port = System.getProperty("tinylove.port", "18080");
    /**
     * One serializer instance, JSON formatting wrapped by SecureProtoc.DesWrapper, is shared by
     * every caller of getAccountProtocHandle.
     */
    static IProtocSerial desProtoc  = new SecureProtoc.DesWrapper(new Protoc.JsonFormatSerial());

    public static String getTinyLoveHost(){
        // Base for the main API. With the default port this gives host + ":18080/ty"; the account
        // and photo bases differ only in the /auth and /img suffix.
        return host + ":" + nginx_port + "/ty";
    }

    public static String getAccountHost(){
        // Login and logout use this base, while checkAccessToken sits under /ty instead.
        return host + ":" + nginx_port + "/auth";
    }

    public static IProtocSerial getAccountProtocHandle(){
        // Returns the same shared instance every time, never a new one.
        return desProtoc;
    }


    public static String getPhotoHost(){
        // Only the upload endpoint is built on this base.
        return host + ":" + nginx_port + "/img";
    }

    /** 第三方登陆 */
    public static final String thirdLogin = getAccountHost() + "/login";
    /** 检验accessToken */
    public static String checkAccessToken = getTinyLoveHost() + "/check_access_token";
    /** 登出 */
    public static String logout = getAccountHost() + "/logout";
    /** 同步心情列表 */
    public static String queryMood = getTinyLoveHost() + "/query_mood" ;
    /** 增量同步心情列表 */
    public static String updateMood = getTinyLoveHost() + "/update_mood_list" ;
    /** 上传文件(图片) */
    public static String uploadFile = getPhotoHost() + "/upload" ;
    /** 发布心情 */
    public static String publishMood = getTinyLoveHost() + "/publish_mood" ;
    /** 查询评论 */
    public static String query_comment = getTinyLoveHost() + "/query_comment" ;
    /** 查询更多评论 */
    public static String queryComment = getTinyLoveHost() + "/query_more_comment" ;
    /** 赞一个心情 */
    public static String agree_mood = getTinyLoveHost() + "/agree_mood" ;
    /** 心情详情页面同步数据 */
    public static String getMoodMore = getTinyLoveHost() + "/get_mood_more" ;
    /** 关注心情 */
    public static String followMood = getTinyLoveHost() + "/follow_mood" ;
    /** 取消关注心情 */
    public static String unFollowMood = getTinyLoveHost() + "/unfollow_mood" ;
    /** 删除心情 */
    public static String removeMood = getTinyLoveHost() + "/remove_mood" ;
    /** 忽略心情 */
    public static String ignoreMood = getTinyLoveHost() + "/ignore_mood" ;
    /** 举报心情 */
    public static String reportMood = getTinyLoveHost() + "/report_mood" ;
    /** 创建私信 */
    public static String create_msg = getTinyLoveHost() + "/send_pri_to_mood_creator" ;
    /** 私信列表页面拉取数据 */
    public static String query_my_msg = getTinyLoveHost() + "/query_my_private_message" ;
    /** 聊天界面拉去未读消息 */
    @Deprecated
    public static String query_chat_record = getTinyLoveHost() + "/update_pri_msg" ;
    /** 聊天界面拉去更多历史消息 */
    public static String query_chat_record_history = getTinyLoveHost() + "/query_pri_msg_history" ;
    /** 聊天界面拉取通知信息 */
    public static String query_chat_record_notify = getTinyLoveHost() + "/query_pri_msg_notify" ;
    /** 发送私信 */
    public static String send_pri_msg = getTinyLoveHost() + "/send_pri_msg" ;
    /** 退出私信 */
    public static String quit_pri_msg = getTinyLoveHost() + "/quit_pri_msg" ;
    /** 忽略私信 */
    public static String ignoreMsg = getTinyLoveHost() + "/ignore_pri_msg" ;
    /** 取消忽略私信 */
    public static String cancelIgnoreMsg = getTinyLoveHost() + "/cancel_ignore_pri_msg" ;
    /** 举报私信 */
    public static String reportMsg = getTinyLoveHost() + "/report_pri_msg" ;
    /** 重置个人信息 */
    public static String resetUserInfo = getTinyLoveHost() + "/reset_user_info" ;
    /** 查询已经读过的心情 */
    public static String queryMoodReadedBefore = getTinyLoveHost() + "/query_readed_mood" ;
    /** 查询我的心情 */
    public static String queryMyMood = getTinyLoveHost() + "/query_my_mood" ;
    /** 查询我的心情 */
    public static String queryMyMood0 = getTinyLoveHost() + "/query_my_mood0" ;

    /** 转换角色 */
    public static String queryRole = getTinyLoveHost() + "/switch_role" ;
    /** 转换状态 */
    public static String queryState = getTinyLoveHost() + "/switch_state" ;

    /** 转换城市 */
    public static String swichCity = getTinyLoveHost() + "/switch_city" ;
    /** 位置查询*/
    public static String getLocation = "http://int.dpool.sina.com.cn/iplookup/iplookup.php" ;

    /** 发布评论 */
    public static String publishComment = getTinyLoveHost() + "/publish_more_comment" ;
}
