// Part of the server replacement (see StubServer): the in-memory state and every endpoint of /auth, /ty and /img.
package com.mm.stubserver;

import com.google.protobuf.Message;
import com.mm.exchange.ExConstant;
import com.mm.exchange.proto.ExAccount.ExLogin;
import com.mm.exchange.proto.ExAccount.ExLoginRet;
import com.mm.exchange.proto.ExCommon.ExErrorCode;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.exchange.proto.ExCommon.Notification;
import com.mm.exchange.proto.ExPhoto.ExPhotoRet;
import com.mm.exchange.proto.ExTinyLove.*;
import com.mm.exchange.proto.ExTinyLove.ExMoodList.MoodType;
import com.mm.exchange.proto.ExTinyLove.ExMoodQueryBeforeRet.MoodIdWithSeq;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodList.MyMoodType;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgDetailChange.Pieces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The stand-in server's in-memory state and endpoints (see StubServer); callers hold its lock. */
class StubState {

    interface H {
        int on(Call c);
    }

    static class Call {
        User u;
        String token, path;
        byte[] body;
        Message q;
        Message.Builder r;
    }

    static class Ep {
        final Message q, r;
        final H h;

        Ep(Message q, Message r, H h) {
            this.q = q;
            this.r = r;
            this.h = h;
        }
    }

    static class User {
        final String uid;
        Gender gender;
        String city = ExConstant.UNKNOW_CITY;
        /** recommended moods given, the index is the seq */
        final List<Long> read = new ArrayList<>();
        final Map<String, Set<Long>> given = new HashMap<>();
        final Set<Long> ignored = new HashSet<>();
        final LinkedList<Long> agreed = new LinkedList<>(), followed = new LinkedList<>();
        final Map<Long, ExMyMoodChange.Builder> changes = new LinkedHashMap<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    static class Mood {
        long id;
        String owner;
        ExMoodRet base;
        final Map<String, Long> tags = new LinkedHashMap<>();
        final Map<String, String> agreeOf = new HashMap<>();
        final Set<String> followers = new LinkedHashSet<>();
        final List<ExCommentRet> comments = new ArrayList<>();
        final Map<String, String> convOf = new HashMap<>();
    }

    static class Conv {
        String id, initiator, owner, role;
        long mood;
        Gender gender;
        final List<ExPriMsg> pieces = new ArrayList<>();
        final List<String> from = new ArrayList<>();
        final Map<String, Integer> delivered = new HashMap<>();
        final Set<String> ignore = new HashSet<>(), quit = new HashSet<>();
    }

    final Map<String, Ep> eps = new HashMap<>();
    final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    final TreeMap<Long, Mood> moods = new TreeMap<>();
    final Map<String, Conv> convs = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> reports = new ArrayList<>();
    long lastMoodId, lastConvId, lastTime;

    StubState() {
        on("/auth/login", ExLogin.getDefaultInstance(), ExLoginRet.getDefaultInstance(), c -> {
            ExLogin q = (ExLogin) c.q;
            User u = users.computeIfAbsent(q.getLogintype() + ":" + q.getUid(), User::new);
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            ((ExLoginRet.Builder) c.r).setAccessToken(token);
            return ExConstant.ERR_CODE_OK;
        });
        on("/auth/logout", null, ExErrorCode.getDefaultInstance(), c -> {
            tokens.remove(c.token);
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/check_access_token", null, ExErrorCode.getDefaultInstance(), c -> ExConstant.ERR_CODE_OK);
        on("/img/f/", null, ExPhotoRet.getDefaultInstance(), c -> {
            String uri = c.path.substring(4);
            files.put(uri, c.body);
            ((ExPhotoRet.Builder) c.r).setPhotoUri(uri);
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_mood", ExMoodList.getDefaultInstance(), ExMoodListRet.getDefaultInstance(), this::queryMood);
        on("/ty/query_readed_mood", ExMoodQueryBefore.getDefaultInstance(), ExMoodQueryBeforeRet.getDefaultInstance(), c -> {
            ExMoodQueryBefore q = (ExMoodQueryBefore) c.q;
            ExMoodQueryBeforeRet.Builder r = (ExMoodQueryBeforeRet.Builder) c.r;
            List<Long> read = c.u.read;
            r.setAllSize(read.size());
            int start = q.hasPage() ? Math.max(0, q.getPage().getStartIndex()) : 0;
            int end = q.hasPage() ? Math.min(read.size(), q.getPage().getEndIndex()) : read.size();
            for (int seq = end - 1; seq >= start; seq--) {
                r.addMoodids(MoodIdWithSeq.newBuilder().setSeq(seq).setId(read.get(seq)));
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/update_mood_list", ExMoodUpdateList.getDefaultInstance(), ExMoodListRet.getDefaultInstance(), c -> {
            for (String id : ((ExMoodUpdateList) c.q).getIdCollectionList()) {
                Mood m = visible(c.u, Long.parseLong(id));
                if (m != null) {
                    ((ExMoodListRet.Builder) c.r).addMoodCollections(view(m, c.u));
                }
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/publish_mood", ExPublishMood.getDefaultInstance(), ExPublishMoodRet.getDefaultInstance(), c -> {
            ExPublishMood q = (ExPublishMood) c.q;
            Mood m = new Mood();
            m.id = ++lastMoodId;
            m.owner = c.u.uid;
            String city = q.getLocation().getCity();
            ExMoodRet.Builder b = ExMoodRet.newBuilder().setContent(q.getContent()).setRole(q.getRole())
                    .setState(q.getState()).setGender(q.getGender()).setCity(city.isEmpty() ? c.u.city : city);
            if (q.hasBgColor()) {
                b.setBgColor(q.getBgColor());
            }
            if (q.hasBgImg()) {
                b.setBgImage(q.getBgImg());
            }
            if (q.hasFrontColor()) {
                b.setFrontColor(q.getFrontColor());
            }
            m.base = b.build();
            moods.put(m.id, m);
            follow(m, c.u, true);
            c.u.gender = q.getGender();
            ((ExPublishMoodRet.Builder) c.r).setMoodId(String.valueOf(m.id));
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/agree_mood", ExAgree.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            ExAgree q = (ExAgree) c.q;
            Mood m = visible(c.u, Long.parseLong(q.getMoodId()));
            if (m == null) {
                return ExConstant.ERR_CODE_OK;
            }
            String old = m.agreeOf.put(c.u.uid, q.getContent());
            if (q.getContent().equals(old)) {
                return ExConstant.ERR_CODE_OK;
            }
            if (old != null && m.tags.merge(old, -1L, Long::sum) <= 0) {
                m.tags.remove(old);
            }
            long n = m.tags.merge(q.getContent(), 1L, Long::sum);
            c.u.agreed.remove(m.id);
            c.u.agreed.addFirst(m.id);
            ExTagRet tag = ExTagRet.newBuilder().setTagContent(q.getContent()).setAgreeNum(n).build();
            for (User o : watchers(m, c.u)) {
                change(o, m).addAgreeChanges(tag);
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_comment", ExTag.getDefaultInstance(), ExTagListRet.getDefaultInstance(), c -> {
            ExTag q = (ExTag) c.q;
            Mood m = visible(c.u, Long.parseLong(q.getMoodId()));
            ExTagListRet.Builder r = (ExTagListRet.Builder) c.r;
            if (m != null) {
                r.addAllTagCollections(window(tags(m), q.getPage().getStartIndex(), q.getPage().getEndIndex()));
                String self = m.agreeOf.get(c.u.uid);
                if (self != null) {
                    r.setSelfTag(tag(m, self));
                }
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_more_comment", ExComment.getDefaultInstance(), ExCommentListRet.getDefaultInstance(), c -> {
            ExComment q = (ExComment) c.q;
            Mood m = visible(c.u, Long.parseLong(q.getMoodId()));
            if (m != null) {
                List<ExCommentRet> newest = new ArrayList<>(m.comments);
                Collections.reverse(newest);
                ((ExCommentListRet.Builder) c.r).addAllCollections(window(newest, q.getPage().getStartIndex(), q.getPage().getEndIndex()));
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/publish_more_comment", ExPublishComment.getDefaultInstance(), ExPublishCommentRet.getDefaultInstance(), c -> {
            ExPublishComment q = (ExPublishComment) c.q;
            Mood m = visible(c.u, Long.parseLong(q.getMoodId()));
            if (m == null) {
                return ExConstant.ERR_CODE_OK;
            }
            ExCommentRet comment = ExCommentRet.newBuilder().setContent(q.getContent()).setRole(q.getRole())
                    .setGender(q.getGender()).setAgreeNum(0).setTime(time()).build();
            m.comments.add(comment);
            for (User o : watchers(m, c.u)) {
                change(o, m).addCommentChanges(comment);
            }
            ((ExPublishCommentRet.Builder) c.r).setComment(comment);
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/follow_mood", ExFollowMood.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            Mood m = visible(c.u, Long.parseLong(((ExFollowMood) c.q).getId()));
            if (m != null) {
                follow(m, c.u, true);
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/unfollow_mood", ExFollowMood.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            Mood m = moods.get(Long.parseLong(((ExFollowMood) c.q).getId()));
            if (m != null) {
                follow(m, c.u, false);
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/remove_mood", ExRemoveMood.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            long id = Long.parseLong(((ExRemoveMood) c.q).getMoodId());
            Mood m = moods.get(id);
            if (m != null && m.owner.equals(c.u.uid)) {
                moods.remove(id);
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/ignore_mood", ExIgnoreMood.getDefaultInstance(), ExIgnoreMoodRet.getDefaultInstance(), c -> {
            c.u.ignored.add(Long.parseLong(((ExIgnoreMood) c.q).getMoodId()));
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/report_mood", ExReportMood.getDefaultInstance(), ExReportMoodRet.getDefaultInstance(), c -> {
            reports.add("mood " + ((ExReportMood) c.q).getMoodId() + " by " + c.u.uid);
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_my_mood0", ExMyMoodList.getDefaultInstance(), ExMyMoodListRet.getDefaultInstance(), c -> {
            ExMyMoodList q = (ExMyMoodList) c.q;
            ExMyMoodListRet.Builder r = (ExMyMoodListRet.Builder) c.r;
            List<Long> ids = q.getType() == MyMoodType.MY_AGREE ? c.u.agreed : q.getType() == MyMoodType.MY_FOLLOW ? c.u.followed
                    : moods.descendingMap().values().stream().filter(m -> m.owner.equals(c.u.uid)).map(m -> m.id).collect(Collectors.toList());
            List<Mood> list = ids.stream().map(id -> visible(c.u, id)).filter(m -> m != null).collect(Collectors.toList());
            for (Mood m : window(list, q.getPage().getStartIndex(), q.getPage().getEndIndex())) {
                r.addMyMoods(view(m, c.u));
                ExMyMoodChange.Builder ch = c.u.changes.remove(m.id);
                if (ch != null) {
                    r.addChanges(ch);
                }
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/switch_role", ExSwitchRole.getDefaultInstance(), ExStateRetList.getDefaultInstance(), c -> {
            c.u.gender = ((ExSwitchRole) c.q).getGender();
            ((ExStateRetList.Builder) c.r).addAllStateList(popular(c.u.gender, ExMoodRet::getRole));
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/switch_state", null, ExStateRetList.getDefaultInstance(), c -> {
            ((ExStateRetList.Builder) c.r).addAllStateList(popular(c.u.gender, ExMoodRet::getState));
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/switch_city", ExSwitchCity.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            c.u.city = ((ExSwitchCity) c.q).getLocation().getCity();
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/reset_user_info", null, ExErrorCode.getDefaultInstance(), c -> {
            c.u.read.clear();
            c.u.given.clear();
            c.u.gender = null;
            c.u.city = ExConstant.UNKNOW_CITY;
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/send_pri_to_mood_creator", ExPublishPriMsg.getDefaultInstance(), ExPublishPriMsgRet.getDefaultInstance(), c -> {
            ExPublishPriMsg q = (ExPublishPriMsg) c.q;
            Mood m = visible(c.u, Long.parseLong(q.getMoodId()));
            if (m == null) {
                return ExConstant.CANOT_CREATE_HAS_REMOVE;
            }
            if (m.owner.equals(c.u.uid)) {
                return ExConstant.IS_SELF_MSG_CODE;
            }
            Conv v = convs.get(m.convOf.getOrDefault(c.u.uid, ""));
            if (v != null && v.quit.contains(c.u.uid)) {
                return ExConstant.CANOT_CREATE_HAS_REMOVE;
            }
            if (v == null) {
                v = new Conv();
                v.id = String.valueOf(++lastConvId);
                v.mood = m.id;
                v.initiator = c.u.uid;
                v.owner = m.owner;
                v.role = q.getRole();
                v.gender = q.getGender();
                convs.put(v.id, v);
                m.convOf.put(c.u.uid, v.id);
                follow(m, c.u, true);
            }
            ExPriMsg p = piece(v, c.u, q.getContent(), q.hasVoiceUri() ? q.getVoiceUri() : null);
            ((ExPublishPriMsgRet.Builder) c.r).setPriMsgId(v.id).setPiece(p.toBuilder().setIsSelf(true));
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_my_private_message", ExPriMsgList.getDefaultInstance(), ExPriMsgListRet.getDefaultInstance(), c -> {
            List<String> ids = ((ExPriMsgList) c.q).getPriMsgIdsList();
            ExPriMsgListRet.Builder r = (ExPriMsgListRet.Builder) c.r;
            ExPriMsgDetailChange.Builder changes = ExPriMsgDetailChange.newBuilder();
            for (Conv v : convsOf(c.u)) {
                if (ids.isEmpty() || ids.contains(v.id)) {
                    List<ExPriMsg> all = views(v, c.u, 0, v.pieces.size());
                    r.addMyPriMsg(ExPriMsgRet.newBuilder().setPriMsgId(v.id).setMood(view(moods.get(v.mood), c.u))
                            .setRole(v.role).setGender(v.gender).setAllPiecesSize(v.pieces.size())
                            .addAllLatestMsgs(all.subList(0, Math.min(10, all.size()))).setIsIgnore(v.ignore.contains(c.u.uid)));
                    deliver(v, c.u, changes);
                }
            }
            r.setChanges(changes);
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_pri_msg_notify", null, ExPriMsgDetailChangeRet.getDefaultInstance(), c -> {
            ExPriMsgDetailChange.Builder changes = ExPriMsgDetailChange.newBuilder();
            for (Conv v : convsOf(c.u)) {
                deliver(v, c.u, changes);
            }
            ((ExPriMsgDetailChangeRet.Builder) c.r).setChanges(changes);
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/query_pri_msg_history", ExPriMsgDetail.getDefaultInstance(), ExPriMsgDetailRet.getDefaultInstance(), c -> {
            ExPriMsgDetail q = (ExPriMsgDetail) c.q;
            Conv v = conv(c.u, q.getPriMsgId());
            if (v != null) {
                int size = v.pieces.size();
                ((ExPriMsgDetailRet.Builder) c.r).setAllPiecesSize(size)
                        .addAllPieces(views(v, c.u, size - q.getPage().getEndIndex(), size - q.getPage().getStartIndex()));
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/send_pri_msg", ExSendMyPriMsg.getDefaultInstance(), ExSendMyPriMsgRet.getDefaultInstance(), c -> {
            ExSendMyPriMsg q = (ExSendMyPriMsg) c.q;
            Conv v = conv(c.u, q.getPriMsgId());
            if (v == null) {
                return ExConstant.CANOT_CREATE_HAS_REMOVE;
            }
            ExPriMsg p = piece(v, c.u, q.getContent(), q.hasVoiceUri() ? q.getVoiceUri() : null);
            ((ExSendMyPriMsgRet.Builder) c.r).setPiece(p.toBuilder().setIsSelf(true)).setAllPiecesSize(v.pieces.size());
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/quit_pri_msg", ExQuitMyPriMsg.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            Conv v = conv(c.u, ((ExQuitMyPriMsg) c.q).getPriMsgId());
            if (v != null) {
                v.quit.add(c.u.uid);
                if (v.initiator.equals(c.u.uid)) {
                    follow(moods.get(v.mood), c.u, false);
                }
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/ignore_pri_msg", ExIgnorePriMsg.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            Conv v = conv(c.u, ((ExIgnorePriMsg) c.q).getPriMsgId());
            if (v != null) {
                v.ignore.add(c.u.uid);
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/cancel_ignore_pri_msg", ExCancelIgnorePriMsg.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            Conv v = conv(c.u, ((ExCancelIgnorePriMsg) c.q).getPriMsgId());
            if (v != null) {
                v.ignore.remove(c.u.uid);
            }
            return ExConstant.ERR_CODE_OK;
        });
        on("/ty/report_pri_msg", ExReportPriMsg.getDefaultInstance(), ExErrorCode.getDefaultInstance(), c -> {
            reports.add("pri_msg " + ((ExReportPriMsg) c.q).getPriMsgId() + " by " + c.u.uid);
            return ExConstant.ERR_CODE_OK;
        });
    }

    void on(String path, Message q, Message r, H h) {
        eps.put(path, new Ep(q, r, h));
    }

    /** Next batch of moods of the type and tag this user was not given yet, newest first. */
    int queryMood(Call c) {
        ExMoodList q = (ExMoodList) c.q;
        boolean recommend = q.getType() == MoodType.RECOMMAND;
        Collection<Long> seen = recommend ? c.u.read : c.u.given.computeIfAbsent(q.getType() + "/" + q.getTag(), k -> new HashSet<>());
        if (!recommend && !q.hasNextPage()) {
            // the client keeps these cursors in memory only: no cursor starts the list again
            seen.clear();
        }
        int n = q.getNextPage().getEndIndex() - q.getNextPage().getStartIndex();
        n = n > 0 ? n : 6;
        List<Mood> batch = new ArrayList<>();
        for (Mood m : moods.descendingMap().values()) {
            if (batch.size() < n && !seen.contains(m.id) && !c.u.ignored.contains(m.id) && matches(m.base, q)) {
                batch.add(m);
            }
        }
        ExMoodListRet.Builder r = (ExMoodListRet.Builder) c.r;
        for (int i = batch.size() - 1; i >= 0; i--) {
            seen.add(batch.get(i).id);
        }
        for (Mood m : batch) {
            r.addMoodCollections(view(m, c.u));
        }
        r.setNextPage(ExPage.newBuilder().setStartIndex(seen.size()).setEndIndex(seen.size() + n));
        return ExConstant.ERR_CODE_OK;
    }

    static boolean matches(ExMoodRet m, ExMoodList q) {
        switch (q.getType()) {
            case ROLE:
                return m.getRole().equals(q.getTag());
            case STATU:
                return m.getState().equals(q.getTag());
            case CITY:
                return m.getCity().equals(q.getTag()) || m.getCity().equals(ExConstant.UNKNOW_CITY) && q.getTag().equals("火星");
        }
        return true;
    }

    Mood visible(User u, long id) {
        Mood m = moods.get(id);
        return m == null || u.ignored.contains(id) ? null : m;
    }

    /** The mood as this viewer sees it. */
    ExMoodRet view(Mood m, User v) {
        boolean self = m.owner.equals(v.uid);
        String tag = m.agreeOf.get(v.uid);
        Conv c = convs.get(m.convOf.getOrDefault(v.uid, ""));
        List<ExTagRet> tags = tags(m);
        ExMoodRet.Builder b = m.base.toBuilder().setId(String.valueOf(m.id)).setIsSelf(self)
                .setHasFollow(m.followers.contains(v.uid)).setFollowNum(m.followers.size()).setHasAgree(tag != null)
                .setCanSendPriMsg(!self && (c == null || !c.quit.contains(v.uid)))
                .setTotalTagNum(tags.size() + m.comments.size()).setTotalAgreeNum(m.tags.values().stream().mapToLong(Long::longValue).sum())
                .addAllTagPreview(tags.subList(0, Math.min(3, tags.size())));
        if (tag != null) {
            b.setSelfTag(tag(m, tag));
        }
        if (c != null && !c.quit.contains(v.uid)) {
            b.setPriMsgId(c.id);
        }
        return b.build();
    }

    static List<ExTagRet> tags(Mood m) {
        return m.tags.keySet().stream().map(t -> tag(m, t))
                .sorted(Comparator.comparingLong(ExTagRet::getAgreeNum).reversed()).collect(Collectors.toList());
    }

    static ExTagRet tag(Mood m, String t) {
        return ExTagRet.newBuilder().setTagContent(t).setAgreeNum(m.tags.getOrDefault(t, 0L)).build();
    }

    static <T> List<T> window(List<T> list, int start, int end) {
        start = Math.max(0, Math.min(start, list.size()));
        return list.subList(start, Math.max(start, Math.min(end, list.size())));
    }

    /** The owner and followers of the mood but the one acting. */
    List<User> watchers(Mood m, User actor) {
        Set<String> uids = new LinkedHashSet<>(m.followers);
        uids.add(m.owner);
        uids.remove(actor.uid);
        return users.values().stream().filter(u -> uids.contains(u.uid)).collect(Collectors.toList());
    }

    static ExMyMoodChange.Builder change(User u, Mood m) {
        return u.changes.computeIfAbsent(m.id, id -> ExMyMoodChange.newBuilder().setId(String.valueOf(id)));
    }

    static void follow(Mood m, User u, boolean on) {
        u.followed.remove(m.id);
        if (on) {
            u.followed.addFirst(m.id);
            m.followers.add(u.uid);
        } else {
            m.followers.remove(u.uid);
        }
    }

    List<String> popular(Gender g, Function<ExMoodRet, String> key) {
        Map<String, Long> count = moods.values().stream().map(m -> m.base).filter(m -> g == null || m.getGender() == g)
                .collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.counting()));
        return count.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    long time() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    List<Conv> convsOf(User u) {
        return convs.values().stream().filter(v -> (v.initiator.equals(u.uid) || v.owner.equals(u.uid))
                && !v.quit.contains(u.uid) && moods.containsKey(v.mood)).collect(Collectors.toList());
    }

    Conv conv(User u, String id) {
        Conv v = convs.get(id);
        return v != null && convsOf(u).contains(v) ? v : null;
    }

    ExPriMsg piece(Conv v, User from, String content, String voice) {
        ExPriMsg.Builder p = ExPriMsg.newBuilder().setSeq(v.pieces.size()).setTime(time());
        if (voice != null) {
            p.setVoiceUri(voice);
        } else {
            p.setContent(content);
        }
        v.pieces.add(p.build());
        v.from.add(from.uid);
        return p.build();
    }

    /** Pieces with seq in [from, to), newest first, is_self as this viewer sees it. */
    static List<ExPriMsg> views(Conv v, User u, int from, int to) {
        List<ExPriMsg> r = new ArrayList<>();
        for (int i = Math.min(to, v.pieces.size()) - 1; i >= Math.max(0, from); i--) {
            r.add(v.pieces.get(i).toBuilder().setIsSelf(v.from.get(i).equals(u.uid)).build());
        }
        return r;
    }

    /** The other party's pieces this user has not been given yet. */
    static List<ExPriMsg> pending(Conv v, User u) {
        List<ExPriMsg> r = views(v, u, v.delivered.getOrDefault(u.uid, 0), v.pieces.size());
        r.removeIf(ExPriMsg::getIsSelf);
        return r;
    }

    static void deliver(Conv v, User u, ExPriMsgDetailChange.Builder changes) {
        List<ExPriMsg> p = pending(v, u);
        if (!p.isEmpty()) {
            changes.addPrimsg(Pieces.newBuilder().setPriMsgId(v.id).addAllChanges(p).setAllPiecesSize(v.pieces.size()));
        }
        v.delivered.put(u.uid, v.pieces.size());
    }

    /** Sets err.notify when the user has something new: activity on its moods or followed ones, new pieces. */
    void notify(User u, ExErrorCode.Builder err) {
        Notification.Builder n = Notification.newBuilder();
        for (ExMyMoodChange.Builder ch : u.changes.values()) {
            Mood m = moods.get(Long.parseLong(ch.getId()));
            if (m == null || u.ignored.contains(m.id)) {
                continue;
            }
            if (!m.owner.equals(u.uid)) {
                n.setNotifyMyFollowMood(true);
            } else {
                if (ch.getAgreeChangesCount() > 0) {
                    n.setNotifyMyMood(true);
                }
                if (ch.getCommentChangesCount() > 0) {
                    n.setNotifyMyComment(true);
                }
            }
        }
        for (Conv v : convsOf(u)) {
            if (!v.ignore.contains(u.uid) && !pending(v, u).isEmpty()) {
                n.setNotifyMyPriMsg(true);
            }
        }
        if (!n.getAllFields().isEmpty()) {
            err.setNotify(n);
        }
    }
}
