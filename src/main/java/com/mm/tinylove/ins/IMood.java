/*
 * Read side of a single mood, plus the calls that act on it. Accessors that return plain values or
 * lists answer immediately. The four methods returning ListenableFuture complete later:
 * queryMoreAgree, queryMoreComment, queryMoodMore and publishComment. Both queryMore methods page
 * by offset and limit. Values that may be missing are typed as Optional, for example gender, the
 * two colors, both images, hotComment, selfComment and recentChanges.
 */
package com.mm.tinylove.ins;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;

import java.util.List;

/**
 * Because it extends IMoodMore, every mood also answers has_followed and has_ignore, and
 * queryMoodMore completes with another IMoodMore that carries the same two flags. createTime()
 * returns a TimestampCT, whose display() parses its tag with Long.parseLong, while timestamp() is
 * already a long. The agree lists, hotComment and selfComment use IAgree, whereas the comment
 * queries and publishComment use IComment.
 */
public interface IMood extends IMoodMore {

    /**
     * mood 对应的唯一 id
     */
    public Long id();

    /**
     * mood 的基本内容
     */
    public Contents.PlainCT content();

    /**
     * 状态
     */
    public Contents.StatuCT statu();

    /**
     * 角色
     */
    public Contents.RoleCT role();

    /**
     * 男女信息
     */
    public Optional<ExCommon.Gender> gender();

    /**
     * 时间
     */
    public Contents.TimestampCT createTime();

    /**
     * 时间戳
     */
    public long timestamp();

    /**
     * 城市
     */
    public Contents.CityCT city();

    /**
     * 和用户的赞相关的综合数量
     */
    public long getAllAgreeNum();

    /**
     * 和用户留言相关的综合数量
     */
    public long getAllTagsNum();

    /**
     * 关注数量
     */
    public long getFollowNum();

    /**
     * 背景颜色
     */
    public Optional<Integer> bgColor();

    /**
     * 前景颜色
     */
    public Optional<Integer> frontColor();

    /**
     * 背景图片
     */
    public Optional<IUrlImage> bgUrlImage();

    /**
     * 缩略图
     */
    public Optional<IUrlImage> thumbUrlImage();

    /**
     * 是否已赞
     */
    public boolean hasAgree();

    /**
     * 从本地缓存中返回用户已经发表的赞，可能为空（不保证最新）
     */
    public List<IAgree> queryLocalAgree();

    /**
     * 最热一条留言（可能为空）
     */
    public Optional<IAgree> hotComment();

    /**
     * 当前用户已经发表的留言, 可能为空
     */
    public Optional<IAgree> selfComment();

    /**
     * 默认查询的最新留言
     */
    public List<IAgree> getDefaultQueryComments();

    /**
     * 异步查询更多的赞（请求服务器）
     */
    public ListenableFuture<List<IAgree>> queryMoreAgree(int offset, int limit);

    /**
     * 从本地缓存中返回用户已经发表的评论，可能为空（不保证最新）
     */
    public List<IComment> queyLocalComment();

    /**
     * 查看更多评论
     */
    public ListenableFuture<List<IComment>> queryMoreComment(int offset, int limit);

    /**
     * 更新 mood 查看更多 { 包括：是否关注等等 }
     */
    public ListenableFuture<IMoodMore> queryMoodMore();

    /**
     * 自己发起一条留言
     */
    public ListenableFuture<IComment> publishComment(Contents.RoleCT role, Contents.PlainCT content, ExCommon.Gender gender);

    /**
     * 是否为自己发表的 mood
     */
    public boolean isSelfMood();

    /**
     * 是否为被忽略的对象
     */
    public boolean isIgnore();

    /**
     * 相关联的私聊内容（可以为 {@link Optional#absent} 状态）
     */
    public Optional<String> getRelatePriMsg();

    /**
     * 是否能发送消息
     */
    public boolean canSendMsg();

    /**
     * 最近的变化信息
     */
    public Optional<IMoodChange> recentChanges();

}
