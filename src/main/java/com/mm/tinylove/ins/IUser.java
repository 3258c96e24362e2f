/*
 * Main user-facing contract: login and logout, uploads, role, status, gender and city settings,
 * mood feeds, and actions on single moods and private conversations. It extends
 * ProtocNotify.INotify, so an implementation must also satisfy that interface. Most methods return
 * a ListenableFuture. Exactly six answer synchronously: getNotification, hasAgreed,
 * getLastMoodsCacheSize, getLastMoodsSize, queryMyMoodFromLocal and queryMyPriMsgFromLocal.
 * Several take futures as inputs, including switchCity, both publishMood overloads and
 * sendPriMsgToMoodCreator, so a pending location or message content can be handed over without
 * waiting for it first.
 */
package com.mm.tinylove.ins;

import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExAccount;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExPhoto;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.ins.http.ProtocNotify;

import java.io.InputStream;
import java.util.List;

/**
 * <p>
 * 此 Interface 做为上层对外的最主要的使用接口。 这里仅仅包含了“用户”和“数据管理”里涉及的接口。
 * </p>
 * 
 */
public interface IUser extends ProtocNotify.INotify {

    /**
     * Both login overloads complete with an ExLoginRet. This one takes no ExLogin argument.
     */
    public ListenableFuture<ExAccount.ExLoginRet> login();

    public ListenableFuture<ExAccount.ExLoginRet> login(ExAccount.ExLogin login);

    /**
     * Unlike login, this completes with an ExErrorCode rather than a login result.
     */
    public ListenableFuture<ExCommon.ExErrorCode> logout();

    /**
     * Completes with an IUser rather than a status value.
     */
    public ListenableFuture<IUser> resetUserInfo();

    /**
     * Takes an already open InputStream. Its sibling uploadAsyncFile takes an Android Uri instead,
     * and both complete with an ExPhotoRet.
     */
    public ListenableFuture<ExPhoto.ExPhotoRet> uploadFile(InputStream inputStream);

    /**
     * The source is given as a Uri rather than a stream. The result type matches uploadFile.
     */
    public ListenableFuture<ExPhoto.ExPhotoRet> uploadAsyncFile(Uri imageURI);

    /**
     * 更新自己的角色
     */
    public ListenableFuture<Contents.RoleCT> setRole(Contents.RoleCT role);

    /**
     * The role is wrapped in Optional inside the future, so having no role completes normally with
     * an absent value.
     */
    public ListenableFuture<Optional<Contents.RoleCT>> getRole();

    /**
     * 当前可用的所有角色
     */
    public ListenableFuture<List<Contents.RoleCT>> switchRoles(ExCommon.Gender g);

    /**
     * 更新自己的状态
     */
    public ListenableFuture<Contents.StatuCT> setStatu(Contents.StatuCT statu);

    /**
     * Same shape as getRole: an unset status arrives as Optional.absent() inside a successful
     * future.
     */
    public ListenableFuture<Optional<Contents.StatuCT>> getStatu();

    /**
     * 当前可用的所有状态
     */
    public ListenableFuture<List<Contents.StatuCT>> switchStatus();

    /**
     * 设置自己的性别
     */
    public ListenableFuture<ExCommon.Gender> setGender(ExCommon.Gender g);

    /**
     * Unlike getRole and getStatu, the gender is not wrapped in Optional.
     */
    public ListenableFuture<ExCommon.Gender> getGender();

    /**
     * 【context】 获取位置信息
     */
    public ListenableFuture<ExTinyLove.ExLocation> getLocation();

    /**
     * 【context】 切换自己的城市
     */
    public ListenableFuture<ExTinyLove.ExLocation> switchCity(ListenableFuture<ExTinyLove.ExLocation> location);

    /**
     * 查询上次的notification
     */
    public Optional<ExCommon.Notification> getNotification();

    /**
     * 【context 专门】 更新 Mood 列表
     */
    public ListenableFuture<List<IMood>> updateMoodList(List<IMood> moods);

    /**
     * 【context 专门】 按 id 从服务器更新 Mood 列表
     */
    public ListenableFuture<List<IMood>> updateMoodListByIds(List<Long> ids);

    /**
     * 加载本地或者远程提供的一个 id - mood
     */
    public ListenableFuture<IMood> loadMood(Long id);

    /**
     * 加载本地或者远程提供的一个 id - 私聊
     */
    public ListenableFuture<IPriMsg> loadPriMsg(String id);

    /**
     * 【context】更新最新的按标签的数据流
     */
    public ListenableFuture<List<IMood>> queryLastTagMoods(ExTinyLove.ExMoodList.MoodType type, String tag, Long last_local_id, int count,
            boolean updateNow);

    /**
     * 【context】更新多一批的按标签的数据流
     */
    public ListenableFuture<List<IMood>> queryMoreTagMoods(ExTinyLove.ExMoodList.MoodType type, String tag);

    /**
     * Keyed by the same MoodType and tag pair as queryLastTagMoods and queryMoreTagMoods, but
     * answered synchronously as an int.
     */
    public int getLastMoodsCacheSize(ExTinyLove.ExMoodList.MoodType type, String tag);

    /**
     * Uses the same key pair as getLastMoodsCacheSize and also returns synchronously.
     */
    public int getLastMoodsSize(ExTinyLove.ExMoodList.MoodType type, String tag);

    /**
     * 【context】更新出更多的 MyMood
     */
    public ListenableFuture<List<IMood>> queryMyMood(ExTinyLove.ExMyMoodList.MyMoodType type, ExTinyLove.ExMyPage page, boolean refresh);

    /**
     * 【说明】获取本地 MyMood 上次更新的数据
     */
    public List<IMood> queryMyMoodFromLocal(ExTinyLove.ExMyMoodList.MyMoodType type);

    /**
     * 【context】发出一条 mood
     */
    public ListenableFuture<IMood> publishMood(Contents.RoleCT role, Contents.StatuCT statu, ExCommon.Gender gend, Contents.PlainCT content, ListenableFuture<ExTinyLove.ExLocation> location,
            Object bgImage, Optional<Object> localImageUri);

    /**
     * Same as the overload above, plus frontColor. The location is passed as a future, so a pending
     * getLocation() or switchCity() result can go straight in.
     */
    public ListenableFuture<IMood> publishMood(Contents.RoleCT role, Contents.StatuCT statu, ExCommon.Gender gend, Contents.PlainCT content, ListenableFuture<ExTinyLove.ExLocation> location,
            Object bgImage, Optional<Object> localImageUri, Optional<Integer> frontColor);

    // -------------------------------------- 各自个人主页上的操作 --------------------------------------

    /**
     * 忽略个人 mood
     */
    public ListenableFuture<IMood> ignoreMood(IMood mood);

    /**
     * 删除自己的 mood
     */
    public ListenableFuture<IMood> removeMood(IMood mood);

    /**
     * 关注
     */
    public ListenableFuture<IMood> followMood(IMood mood);

    /**
     * 取消关注
     */
    public ListenableFuture<IMood> unfollwMood(IMood mood);

    /**
     * 是否被此用户赞过
     */
    public boolean hasAgreed(IMood mood);

    /**
     * 对 mood 进行赞
     */
    public ListenableFuture<IMood> agreeMood(IMood mood, IAgree comment);

    /**
     * 主动发起“私聊”
     */
    public ListenableFuture<IPriMsg> sendPriMsgToMoodCreator(IMood mood, ListenableFuture<IContent> contStr, Contents.RoleCT role, ExCommon.Gender gend);

    /**
     * 忽略默联
     */
    public ListenableFuture<IPriMsg> ignorePriMsg(IPriMsg pri);

    /**
     * 取消忽略
     */
    public ListenableFuture<IPriMsg> cancelIgnorePriMsg(IPriMsg pri);

    /**
     * 离开私聊会话
     */
    public ListenableFuture<IPriMsg> quitPriMsg(IPriMsg pri);

    /**
     * 举报默联
     */
    public ListenableFuture<IPriMsg> reportPriMsg(IPriMsg pri);

    /**
     * 举报一条 mood
     */
    public ListenableFuture<IMood> reportMood(IMood mood);

    /**
     * 查看自己所有的私聊消息
     */
    public ListenableFuture<List<IPriMsg>> queryMyPriMsg();

    /**
     * 检查自己有变化的私聊会话
     */
    public ListenableFuture<List<IPriMsg>> queryMyPriMsgChanges();

    /**
     * 从本地获取上次的消息，可能会为空
     */
    public List<IPriMsg> queryMyPriMsgFromLocal();

}
