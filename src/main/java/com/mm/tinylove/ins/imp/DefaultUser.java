/*
 * Implements the client-side user of a mood service: login, location lookup, publishing and
 * browsing moods, follow, agree and remove actions, and private messages. Each call sends a
 * protobuf request through ProtocHttp and returns a Guava ListenableFuture. Every fetched mood
 * goes through updateMoodsCache into one bounded cache keyed by mood id, so lists, private
 * messages and the local "my moods" lists share one DefaultMood instance per id and see its
 * updates. ReadedMoods keeps, per mood type and tag, a sequence-to-id map of moods already read;
 * queryMoreTagMoods fills it from server pages, queryLastTagMoods walks it backward, and
 * syncRecommendToDB saves the newest recommended ids to a database store. Most shared state is
 * guarded by _mutex_mood, which is taken before ReadedMoods' own _readed_mutex whenever both are
 * held.
 */
package com.mm.tinylove.ins.imp;

import static com.mm.exchange.proto.ExTinyLove.ExMyMoodList.MyMoodType.MY_AGREE;
import static com.mm.exchange.proto.ExTinyLove.ExMyMoodList.MyMoodType.MY_FOLLOW;
import static com.mm.exchange.proto.ExTinyLove.ExMyMoodList.MyMoodType.MY_MOOD;
import static com.mm.tinylove.ins.Contents.Helper.TRANS_ROLE;
import static com.mm.tinylove.ins.Contents.Helper.TRANS_STATU;

import android.net.Uri;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Verify;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.mm.exchange.ExConstant;
import com.mm.exchange.proto.ExAccount;
import com.mm.exchange.proto.ExAccount.ExLogin;
import com.mm.exchange.proto.ExAccount.ExLoginRet;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExCommon.ExErrorCode;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.exchange.proto.ExPhoto;
import com.mm.exchange.proto.ExPhoto.ExPhotoRet;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.exchange.proto.ExTinyLove.ExAgree;
import com.mm.exchange.proto.ExTinyLove.ExCancelIgnorePriMsg;
import com.mm.exchange.proto.ExTinyLove.ExFollowMood;
import com.mm.exchange.proto.ExTinyLove.ExIgnoreMood;
import com.mm.exchange.proto.ExTinyLove.ExIgnoreMoodRet;
import com.mm.exchange.proto.ExTinyLove.ExIgnorePriMsg;
import com.mm.exchange.proto.ExTinyLove.ExLocation;
import com.mm.exchange.proto.ExTinyLove.ExMoodImageRet;
import com.mm.exchange.proto.ExTinyLove.ExMoodList;
import com.mm.exchange.proto.ExTinyLove.ExMoodList.MoodType;
import com.mm.exchange.proto.ExTinyLove.ExMoodListRet;
import com.mm.exchange.proto.ExTinyLove.ExMoodQueryBefore;
import com.mm.exchange.proto.ExTinyLove.ExMoodQueryBeforeRet;
import com.mm.exchange.proto.ExTinyLove.ExMoodQueryBeforeRet.MoodIdWithSeq;
import com.mm.exchange.proto.ExTinyLove.ExMoodRet;
import com.mm.exchange.proto.ExTinyLove.ExMoodUpdateList;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodChange;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodList;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodList.MyMoodType;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodListRet;
import com.mm.exchange.proto.ExTinyLove.ExMyPage;
import com.mm.exchange.proto.ExTinyLove.ExPage;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgDetailChange.Pieces;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgDetailChangeRet;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgList;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgListRet;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgRet;
import com.mm.exchange.proto.ExTinyLove.ExPublishMood;
import com.mm.exchange.proto.ExTinyLove.ExPublishMoodRet;
import com.mm.exchange.proto.ExTinyLove.ExPublishPriMsg;
import com.mm.exchange.proto.ExTinyLove.ExPublishPriMsgRet;
import com.mm.exchange.proto.ExTinyLove.ExReportMood;
import com.mm.exchange.proto.ExTinyLove.ExReportPriMsg;
import com.mm.exchange.proto.ExTinyLove.ExStateRetList;
import com.mm.exchange.proto.ExTinyLove.ExSwitchCity;
import com.mm.exchange.proto.ExTinyLove.ExSwitchRole;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.Constants;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents.CityCT;
import com.mm.tinylove.ins.Contents.PlainCT;
import com.mm.tinylove.ins.Contents.RoleCT;
import com.mm.tinylove.ins.Contents.StatuCT;
import com.mm.tinylove.ins.Contents.VoiceCT;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IContent;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.http.ProtocHttp;
import com.mm.tinylove.ins.http.ProtocNotify;
import com.mm.util.UuidUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follow, unfollow, agree, remove and quitting a private message change local state before the
 * request finishes and undo it in the failure callback. Results of network calls arrive on
 * whatever thread completes the HTTP future, so the callbacks lock _mutex_mood before touching
 * shared maps.
 */
public class DefaultUser implements IUser {

    /**
     * Upper bound on how many roles switchRoles returns from the stored role list.
     */
    static final int QUERY_ROLE_LIST_NUM = 8;
    /**
     * Upper bound on how many statuses switchStatus returns from the stored status list.
     */
    static final int QUERY_STATUS_LIST_NUM = 8;
    /**
     * Delay before a scheduled recommend-to-database sync runs; calls arriving during this window
     * are folded into the pending task.
     */
    static final int SYNC_TO_DB_DELAY_SEC = 1;
    /**
     * How many of the newest recommended mood ids syncRecommendToDB writes to the database store.
     */
    static final int SYNC_TO_DB_READS_MOODS_NUM = 12;

    static Logger LOG = LoggerFactory.getLogger(DefaultUser.class);

    /**
     * Used as the login uid by login(); holds "1" until setIMEI replaces it.
     */
    private String imei = "1";

    /**
     * Memoised result of preLoadMoods; it stays until cleanPreloadMoodsForGC clears it, so
     * repeated calls share one future.
     */
    ListenableFuture<List<IMood>> preLoadFuture = null;

    /**
     * Registers this instance with ProtocNotify as soon as it is built.
     */
    public DefaultUser() {
        ProtocNotify.register(this);
    }

    /**
     * Drops the memoised preload future so its mood list can be collected and the next
     * preLoadMoods call starts a fresh load.
     */
    public void cleanPreloadMoodsForGC() {
        if (preLoadFuture != null) {
            preLoadFuture = null;
        }
    }

    /**
     * Produces the first screen of recommended moods. A preload already in flight or finished is
     * returned as is. With no recommended ids in memory it tries the database store first and
     * falls back to the server; otherwise it resets the read-state and asks the server again with
     * a forced sync.
     */
    public ListenableFuture<List<IMood>> preLoadMoods() {
        if (preLoadFuture != null) {
            LOG.debug("preloadFuture is exists?");
            return preLoadFuture;
        }
        // cacheSize counts only the recommended ids held in memory, not the server total, so zero
        // means nothing has been read in this process yet.
        int size = _moodsHasReaded.cacheSize(MoodType.RECOMMAND, null);
        if (size == 0) {
            LOG.debug("try to load from db");
            // Loading from the database also seeds the shared mood cache with the stored moods.
            final ListenableFuture<Optional<Set<IMood>>> dbCache = updateMoodsFromDB();
            preLoadFuture = Futures.transform(dbCache, new AsyncFunction<Optional<Set<IMood>>, List<IMood>>() {
                @Override
                public ListenableFuture<List<IMood>> apply(Optional<Set<IMood>> input) throws Exception {
                    ListenableFuture<List<IMood>> future;
                    // An absent or empty stored set both fall through to the server query, so a
                    // first run with an empty database still gets moods.
                    if (input.isPresent() && input.get().size() != 0) {
                        // The list order follows the stored set's iteration order;
                        // syncRecommendToDB writes it as a LinkedHashSet in load order.
                        future = Futures.immediateFuture(Lists.newArrayList(input.get().iterator()));
                    } else {
                        IUser user = TinyLoveApplication.getInstance().getUser_2();
                        // INVAILD_MOOD_ID asks for the most recent read ids, and the forced sync
                        // makes ReadedMoods fetch them from the server rather than trust memory;
                        // at most 6 moods are loaded.
                        future = user.queryLastTagMoods(MoodType.RECOMMAND, null, Constants.INVAILD_MOOD_ID, 6, true);
                        Futures.addCallback(future, new FutureCallback<List<IMood>>() {
                            @Override
                            public void onSuccess(List<IMood> result) {
                                // Once the server moods are in, the newest recommended ids are
                                // queued for saving so the next cold start can use the database
                                // path.
                                syncRecommendToDB();
                            }

                            @Override
                            public void onFailure(Throwable t) {

                            }
                        });
                    }
                    return future;
                }
            });
        } else {
            LOG.debug("preload: load from memcache. Application is not free");
            // Clearing the read-state here discards the in-memory recommend map and ignore set
            // before the forced reload rebuilds them from the server.
            _moodsHasReaded.clean();
            IUser user = TinyLoveApplication.getInstance().getUser_2();
            preLoadFuture = user.queryLastTagMoods(MoodType.RECOMMAND, null, Constants.INVAILD_MOOD_ID, 6, true);
        }
        return preLoadFuture;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    /**
     * Throws NullPointerException with "not SetIMEI" if setIMEI was called with null.
     */
    public String getIMEI() {
        return Preconditions.checkNotNull(this.imei, "not SetIMEI");
    }

    @Override
    public ListenableFuture<ExLoginRet> login(ExLogin info) {
        // Two-step login: post the login, then confirm the returned token with a second request;
        // the returned future completes only after both steps succeed.
        ListenableFuture<ExLoginRet.Builder> ret = ProtocHttp.doPost(TinyLoveUrl.thirdLogin, info, ExLoginRet.newBuilder(), TinyLoveUrl.getAccountProtocHandle());
        // A SettableFuture is used because the result depends on two nested callbacks; each
        // failure path sets the exception so the caller is never left waiting on an unset future.
        final SettableFuture<ExLoginRet> result_with_check = SettableFuture.create();
        Futures.addCallback(ret, new FutureCallback<ExLoginRet.Builder>() {
            @Override
            public void onSuccess(final ExLoginRet.Builder input) {
                // The token is installed as a global header before the check, so the
                // checkAccessToken request itself carries the new token.
                ProtocHttp.setGlobalHeaders(ImmutableMap.of("access_token", input.getAccessToken()));
                ListenableFuture<ExErrorCode.Builder> check = ProtocHttp.doGet(TinyLoveUrl.checkAccessToken, ExErrorCode.newBuilder());
                Futures.addCallback(check, new FutureCallback<ExErrorCode.Builder>() {
                    @Override
                    public void onSuccess(ExErrorCode.Builder b) {
                        // A transport success with a non-OK code is turned into a failure carrying
                        // the whole error message text.
                        if (b.getCode() != ExConstant.ERR_CODE_OK) {
                            result_with_check.setException(new Exception("ErrorCode Not OK: " + b.toString()));
                        } else {
                            result_with_check.set(input.build());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        result_with_check.setException(t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                result_with_check.setException(t);
            }
        });
        return result_with_check;
    }

    @Override
    public ListenableFuture<ExLoginRet> login() {
        // Builds an IMEI login using the stored IMEI as uid; getIMEI throws before any request is
        // sent if no IMEI is set.
        ExAccount.ExLogin login = ExAccount.ExLogin.newBuilder().setLogintype(ExLogin.LoginType.IMEI).setUid(getIMEI()).setAccessToken("1").setDpi(4.5f).build();
        return login(login);
    }

    @Override
    public ListenableFuture<ExCommon.ExErrorCode> logout() {
        // Logout goes through the account protocol handler, like the login post, and just builds
        // the returned error code.
        ListenableFuture<ExErrorCode.Builder> response = ProtocHttp.doGet(TinyLoveUrl.logout, ExErrorCode.newBuilder(), TinyLoveUrl.getAccountProtocHandle());
        ListenableFuture<ExErrorCode> ret = Futures.transform(response, new Function<ExErrorCode.Builder, ExErrorCode>() {
            @Override
            public ExErrorCode apply(ExErrorCode.Builder builder) {
                return builder.build();
            }
        });
        return ret;
    }

    /**
     * Asks the Baidu location client for the city with a 15 second limit, and on any failure or
     * timeout falls back to an HTTP lookup and finally to the unknown-city value used below.
     */
    @Override
    public ListenableFuture<ExLocation> getLocation() {
        // The future is the meeting point of the timeout task and the Baidu callback; both lock on
        // it and check isDone so only the first of them completes it.
        final SettableFuture<ExLocation> baiddu_future = SettableFuture.create();
        // After 15000 ms the timeout fails the future unless the Baidu callback already set it;
        // that failure sends the caller into the HTTP fallback.
        Tasks.getTasksScheduleExecutorService().schedule(new Runnable() {

            @Override
            public void run() {
                synchronized (baiddu_future) {
                    if (!baiddu_future.isDone()) {
                        baiddu_future.setException(new TimeoutException("baidu getExlocation error"));
                    }
                }
            }
        }, 15 * 1000, TimeUnit.MILLISECONDS);
        // A new client is made per call and stopped either in its callback or in the fallback.
        final LocationClient mLocationClient = new LocationClient(TinyLoveApplication.getInstance());
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        // Address lookup must be enabled for getCity to return a name; battery-saving mode is
        // chosen for the request.
        option.setLocationMode(LocationMode.Battery_Saving);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                synchronized (baiddu_future) {
                    if (!baiddu_future.isDone()) {
                        // A reply with no city counts as a failure, and the message carries the
                        // Baidu location type code.
                        if (Strings
                                .isNullOrEmpty(bdLocation.getCity())) {
                            baiddu_future.setException(new Throwable(
                                    "baidu GetLocation faield: locType: " + bdLocation.getLocType()));
                        } else {
                            String city =
                                    bdLocation.getCity();
                            // A trailing 市 character is cut off, so a city name ending in it is
                            // stored with that last character removed.
                            if (city.endsWith("市")) {
                                city
                                        = city.substring(0,
                                                city.length() - 1);
                            }
                            LOG.debug("getLocaction from baidu:{}", city);
                            baiddu_future.set(
                                    ExLocation.newBuilder()
                                            .setCity(
                                                    city)
                                            .build());
                        }
                    }
                }
                // Runs whether or not the future was already done, so a reply that arrives after
                // the timeout still stops the client.
                mLocationClient.stop();
            }
        });
        mLocationClient.start();
        mLocationClient.requestLocation();
        // Any failure of the Baidu future, including the timeout, lands here; the HTTP path is
        // tried only then.
        return Futures.withFallback(baiddu_future, new FutureFallback<ExLocation>() {
            @Override
            public ListenableFuture<ExLocation> create(Throwable t) throws Exception {

                LOG.error("baidu withFallback : ", t);
                // After a timeout no callback has stopped the client.
                mLocationClient.stop();
                // Fallback HTTP lookup; the response is cast to CloseableHttpResponse so it can be
                // closed in the finally block.
                ListenableFuture<HttpResponse> response = Tasks.httpTask(new HttpGet(TinyLoveUrl.getLocation));
                ListenableFuture<ExLocation> ret = Futures.transform(response, new Function<HttpResponse, ExLocation>() {
                    @Override
                    public ExLocation apply(HttpResponse input) {
                        CloseableHttpResponse closeInput = ((CloseableHttpResponse) input);
                        try {
                            try {
                                // A non-200 reply has its body consumed before returning the
                                // unknown-city value, so the connection can be reused.
                                if (input.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                    HttpEntity entity = closeInput.getEntity();
                                    if (entity != null) {
                                        entity.consumeContent();
                                    }
                                    LOG.error("GetLocation failed!, return UNKNOW_CITY. for Response:{}", input.getStatusLine().getStatusCode());
                                    return ExLocation.newBuilder().setCity("未知").build();
                                } else {
                                    String result = EntityUtils.toString(input.getEntity());
                                    // The body is read as tab-separated fields and the sixth field
                                    // (index 5) is taken as the city; fewer than six fields gives
                                    // the unknown-city value. For example, seven fields give the
                                    // value after the fifth tab.
                                    String[] array = result.split("\t");
                                    String city;
                                    if (array.length >= 6) {
                                        city = array[5];
                                    } else {
                                        city = "未知";
                                    }
                                    // Only this HTTP path saves the city to the stored city
                                    // property; the Baidu path just returns it.
                                    DefaultSync.getCityProp().refresh(new CityCT(city));
                                    //拿到地址
                                    return ExLocation.newBuilder().setCity(city).build();
                                }
                            } catch (Exception e) {
                                // Checked exceptions from reading the body are wrapped so the
                                // transform fails and the outer fallback below takes over.
                                throw new RuntimeException(e);
                            }
                        } finally {
                            // Closing happens for both branches and for thrown exceptions; a
                            // failure to close is ignored.
                            try {
                                closeInput.close();
                            } catch (IOException e2) {
                            }
                        }
                    }
                });
                // The last fallback turns any failure of the HTTP path into the unknown-city
                // value, so callers get a location instead of an exception from here.
                return Futures.withFallback(ret, new FutureFallback<ExLocation>() {

                    @Override
                    public ListenableFuture<ExLocation> create(Throwable t) throws Exception {
                        LOG.error("GetLocation failed!, return UNKNOW_CITY", t);
                        return Futures.immediateFuture(ExLocation.newBuilder().setCity("未知").build());
                    }
                });
            }
        });
    }

    // ////////////////////////////////////////////////////////////////
    // ////////////////// Local Moods Cache
    // ////////////////////////////////////////////////////////////////

    ImmutableMap<MyMoodType, ArrayList<IMood>> _myLocalMoods = ImmutableMap.of(
            MY_MOOD, new ArrayList<IMood>(),
            MY_AGREE, new ArrayList<IMood>(),
            MY_FOLLOW, new ArrayList<IMood>());
    /**
     * Lock for the local "my moods" lists, the private message map, the notification and compound
     * updates of the mood cache; callers that also need ReadedMoods take this one first.
     */
    final Object _mutex_mood = new Object();
    /**
     * Private messages by id, shared by the send, query, load and quit paths; a plain HashMap, so
     * every access goes through _mutex_mood.
     */
    Map<String, IPriMsg> _allPrimsgs = Maps.newHashMap();

    /**
     * Returns a fresh copy of the local list for the given type, skipping moods no longer in the
     * shared mood cache; evicted or removed moods are left out of the result but stay in the
     * stored list.
     */
    @Override
    public List<IMood> queryMyMoodFromLocal(ExTinyLove.ExMyMoodList.MyMoodType type) {
        synchronized (_mutex_mood) {
            List<IMood> moods = _myLocalMoods.get(type);
            List<IMood> ret = Lists.newArrayList();
            for (IMood m : moods) {
                if (_allMoodsCache.getIfPresent(m.id()) != null) {
                    ret.add(m);
                }
            }
            return ret;
        }
    }

    /**
     * Fetches one page of the user's own moods of a type, merges per-mood changes into the cached
     * moods, and updates the local list for that type; the result is only the fetched page.
     */
    @Override
    public ListenableFuture<List<IMood>> queryMyMood(final MyMoodType type,
            final ExMyPage page, final boolean forceUpdateLocal) {
        final ExMyMoodList query = ExMyMoodList.newBuilder()
                .setPage(page)
                .setType(type)
                .build();
        final ListenableFuture<ExMyMoodListRet.Builder> myMoods =
                ProtocHttp.doPost(TinyLoveUrl.queryMyMood0, query,
                        ExMyMoodListRet.newBuilder());
        return Futures.transform(myMoods,
                new Function<ExMyMoodListRet.Builder, List<IMood>>() {

                    @Override
                    public List<IMood> apply(ExMyMoodListRet.Builder ret) {
                        synchronized (_mutex_mood) {
                            List<IMood> mymoods = Lists.newArrayList();
                            // Each mood is routed through updateMoodsCache so the list holds the
                            // shared cached instance.
                            for (ExMoodRet mood : ret.getMyMoodsList()) {
                                IMood m =
                                        updateMoodsCache(mood);
                                // Every change whose id matches is applied, in list order; the
                                // scan runs over all changes for each mood.
                                for (ExMyMoodChange change : ret
                                        .getChangesList()) {
                                    if (Objects
                                            .equal(mood.getId(),
                                                    change.getId())) {
                                        ((DefaultMood) m)
                                                .updateChanges(
                                                        change);
                                    }
                                }
                                mymoods.add(m);
                            }
                            ArrayList<IMood> iMyMoods =
                                    _myLocalMoods.get(type);
                            // A forced update replaces the local list with this page; otherwise
                            // the page is merged in, replacing entries with the same id and
                            // appending new ones at the end.
                            if (forceUpdateLocal) {
                                iMyMoods.clear();
                                iMyMoods.addAll(mymoods);
                            } else {
                                // Merge example: local [A,B], page [B',C] gives [A,B',C], since B
                                // is replaced in place and C appended.
                                for (IMood add : mymoods) {
                                    boolean isExist = false;
                                    for (int i = 0; i < iMyMoods.size(); i++) {
                                        IMood mAdd =
                                                iMyMoods.get(i);
                                        if (mAdd.id()
                                                .equals(add
                                                        .id())) {
                                            isExist = true;
                                            iMyMoods.set(i,
                                                    add);
                                        }
                                    }
                                    if (!isExist) {
                                        iMyMoods.add(add);
                                    }
                                }
                            }
                            return mymoods;

                        }
                    }
                });
    }

    // 每种类型正在等待执行的同步任务
    ImmutableMap<MoodType, AtomicReference<Runnable>> _refreshMoodType = ImmutableMap.of(
            MoodType.RECOMMAND, new AtomicReference<Runnable>(null),
            MoodType.HOT, new AtomicReference<Runnable>(null),
            MoodType.CITY, new AtomicReference<Runnable>(null));

    /**
     * Bookkeeping of which moods have been read, as a map from a sequence number to mood id per
     * mood type and tag, plus the next-page cursor and a set of ids the user removed. Recommended
     * moods use one dedicated record whose numbering matches the server's, so missing ranges can
     * be fetched; other types and tags use small in-memory records that are built only from pages
     * this process loaded. All methods lock _readed_mutex.
     */
    static class ReadedMoods {
        /**
         * Cache key pairing a mood type with a tag; the tag may be null, which equals and hashCode
         * treat as a value like any other.
         */
        static class _ReadedTagKey {
            MoodType type;
            String tag;

            _ReadedTagKey(MoodType t, String tag) {
                this.type = t;
                this.tag = tag;
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(type, tag);
            }

            @Override
            public boolean equals(Object o) {
                // Two keys are equal when both type and tag match under null-tolerant comparison.
                if (o instanceof _ReadedTagKey) {
                    return Objects.equal(((_ReadedTagKey) o).tag, this.tag) &&
                            Objects.equal(((_ReadedTagKey) o).type, this.type);
                }
                // For objects of other classes this falls back to identity comparison, which is
                // false for them.
                return super.equals(o);
            }
        }

        /**
         * Read-state for one type and tag. maxSize is the total count of read entries; for
         * recommended moods it is the server total, which can exceed the number of ids held in
         * lastIds.
         */
        static class _ReadedInfo {
            MoodType type;
            String tag;
            Long maxSize;
            /**
             * Cursor for the next server page of this type and tag; null means none has been
             * received yet.
             */
            ExPage nextPage;
            /**
             * Maps sequence number to mood id; higher sequence numbers are newer, so descending
             * iteration goes from newest to oldest.
             */
            TreeMap<Long, Long> lastIds;

            _ReadedInfo(MoodType t) {
                this(t, null);
            }

            _ReadedInfo(MoodType t, String tt) {
                this.type = t;
                this.tag = tt;
                maxSize = 0l;
                nextPage = null;
                lastIds = Maps.newTreeMap();
            }
        }

        /**
         * At most 16 type/tag records are kept; an evicted one is rebuilt empty on next use,
         * losing its ids and cursor.
         */
        static final int MAX_MEM_READED_INS_NUM = 16;
        /**
         * The recommend record is kept outside the size-limited cache, so it is never evicted and
         * is only replaced by clean.
         */
        _ReadedInfo recommedFromRemote = new _ReadedInfo(MoodType.RECOMMAND);
        /**
         * Records for other types and tags are created on first access with empty maps and no
         * cursor.
         */
        LoadingCache<_ReadedTagKey, _ReadedInfo> memReadedIdsTags = CacheBuilder.newBuilder().maximumSize(MAX_MEM_READED_INS_NUM)
                .build(new CacheLoader<_ReadedTagKey, _ReadedInfo>() {

                    @Override
                    public _ReadedInfo load(_ReadedTagKey key) throws Exception {
                        _ReadedInfo info = new _ReadedInfo(key.type, key.tag);
                        return info;
                    }
                });
        // 这个用来过滤用户删除的记录, 只在运行时存在
        Set<Long> ignoreIds = Sets.newHashSet();
        /**
         * Guards every field of ReadedMoods, including the lastIds maps read by syncRecommendToDB.
         */
        Object _readed_mutex = new Object();

        public ReadedMoods() {
        }

        /**
         * For recommended moods the cursor lives in the persistent last-query property, read with
         * a blocking wait while _readed_mutex is held; other types read it from the in-memory
         * record, which is null if never set.
         */
        public ExTinyLove.ExPage getNextPage(ExTinyLove.ExMoodList.MoodType type, String tag) {
            synchronized (_readed_mutex) {
                ExPage page;
                if (type.equals(MoodType.RECOMMAND)) {
                    // Futures.getUnchecked blocks the calling thread until the stored property is
                    // read.
                    Optional<ExPage> lastPage = Futures.getUnchecked(DefaultSync.getLastQueryProp(type).query());
                    page = lastPage.orNull();
                } else {
                    page = memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).nextPage;
                }
                return page;
            }
        }

        /**
         * Mirrors getNextPage: the recommend cursor is written to the persistent property, others
         * to the in-memory record only.
         */
        public void setNextPage(ExTinyLove.ExMoodList.MoodType type, String tag, ExTinyLove.ExPage nextPage) {
            synchronized (_readed_mutex) {
                if (type.equals(MoodType.RECOMMAND)) {
                    DefaultSync.getLastQueryProp(type).refresh(nextPage);
                } else {
                    memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).nextPage = nextPage;
                }
            }
        }

        // 从本地关系中进行记录
        public void ignore(Long id) {
            synchronized (_readed_mutex) {
                this.ignoreIds.add(id);
            }
        }

        /**
         * Returns up to count read ids older than the given id, newest first, without ids in the
         * ignore set. For recommended moods a gap in the local map triggers a server request for
         * the range, and the result is built once it returns.
         */
        public ListenableFuture<ImmutableList<Long>> queryIDBefore(MoodType type, String tag,
                final Long id, final int count) {
            synchronized (_readed_mutex) {
                NavigableMap<Long, Long> memReadedIds = null;
                if (type.equals(MoodType.RECOMMAND)) {
                    memReadedIds = recommedFromRemote.lastIds;
                } else {
                    memReadedIds = memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).lastIds;
                }
                Long seq = null;
                // The id is looked up by scanning values; if it appears under several sequence
                // numbers the last, highest one is used.
                for (Entry<Long, Long> ent : memReadedIds.entrySet()) {
                    if (Objects.equal(ent.getValue(), id)) {
                        seq = ent.getKey();
                    }
                }
                // The id must already be in the map; otherwise Verify throws VerifyException to
                // the caller instead of returning a failed future.
                Verify.verify(seq != null, "must exist ID before query");
                // Example: seq 10 and count 4 give endSeq 6; seq 2 and count 4 give -2, clamped to
                // 0.
                Long endSeq = seq - count;
                endSeq = endSeq < 0 ? 0 : endSeq;
                final Long rEndSeq = endSeq;
                // Descending subMap from seq exclusive to endSeq inclusive yields keys seq-1 down
                // to endSeq, so with seq 10 and endSeq 6 the ids under keys 9, 8, 7 and 6 are
                // selected.
                SortedMap<Long, Long> seqAndMoodIds = memReadedIds.descendingMap().subMap(seq, false, rEndSeq, true);
                final ListenableFuture<ImmutableList<Long>> future;
                // A full range holds exactly seq - endSeq entries; fewer means gaps, which are
                // filled from the server only for recommended moods, while other types return what
                // they have.
                if (seqAndMoodIds.size() != seq - endSeq && type.equals(MoodType.RECOMMAND)) {
                    // The request starts count further back than needed, so a later step back is
                    // already in memory. With endSeq 6 and count 4 the server is asked for indexes
                    // 2 to 10.
                    int preLoadSeq = (int) (rEndSeq - count);
                    if (preLoadSeq < 0) {
                        preLoadSeq = 0;
                    }
                    ExMoodQueryBefore.Builder query = ExTinyLove.ExMoodQueryBefore.newBuilder()
                            .setType(type);
                    query.setPage(ExPage.newBuilder().setStartIndex(preLoadSeq)
                            .setEndIndex(seq.intValue()));
                    // 接口服务器编号从0开始计算.
                    ListenableFuture<ExMoodQueryBeforeRet.Builder> f = ProtocHttp.doPost(TinyLoveUrl.queryMoodReadedBefore, query.build(), ExTinyLove.ExMoodQueryBeforeRet.newBuilder());
                    // Copies of the range bounds are kept final so the transform can rebuild the
                    // same subMap after merging.
                    final Long rStartSeq = seq;
                    future = Futures.transform(f, new Function<ExTinyLove.ExMoodQueryBeforeRet.Builder, ImmutableList<Long>>() {
                                @Override
                                public ImmutableList<Long> apply(ExTinyLove.ExMoodQueryBeforeRet.Builder input) {
                                    synchronized (_readed_mutex) {
                                        // maxSize only grows here, keeping the largest total the
                                        // server has reported.
                                        long maxSize = recommedFromRemote.maxSize;
                                        if (maxSize < input.getAllSize()) {
                                            recommedFromRemote.maxSize = input.getAllSize();
                                        }
                                        NavigableMap<Long, Long> memReadedIds = recommedFromRemote.lastIds;
                                        List<MoodIdWithSeq> moodidsList = input.getMoodidsList();
                                        for (MoodIdWithSeq m : moodidsList) {
                                            // Server entries are written into the shared recommend
                                            // map; an existing key is overwritten with the
                                            // server's id.
                                            memReadedIds.put(m.getSeq(), m.getId());
                                        }
                                        // The same range as before, now read from the merged map,
                                        // so it may still be short if the server did not return
                                        // every index.
                                        SortedMap<Long, Long> seqAndMoodIds = memReadedIds.descendingMap().subMap(rStartSeq, false, rEndSeq, true);
                                        return ImmutableList.copyOf(Iterators.filter(seqAndMoodIds.values().iterator(),
                                                        Predicates.not(Predicates.in(ignoreIds))));
                                    }
                                }
                            });
                } else {
                    // No request needed: the range is returned at once, filtered by the ignore
                    // set.
                    future = Futures.immediateFuture(ImmutableList.copyOf(Iterators.filter(seqAndMoodIds.values().iterator(),
                                    Predicates.not(Predicates.in(ignoreIds)))));
                }
                return future;
            }
        }

        /**
         * Returns read ids from the given one up to count newer ones, newest first, filtered by
         * the ignore set; unlike queryIDBefore this range includes the given id itself and makes
         * no server request.
         */
        public ListenableFuture<ImmutableList<Long>> queryIDAfter(MoodType type, String tag,
                Long id, int count) {
            synchronized (_readed_mutex) {
                NavigableMap<Long, Long> memReadedIds = null;
                if (type.equals(MoodType.RECOMMAND)) {
                    memReadedIds = recommedFromRemote.lastIds;
                } else {
                    memReadedIds = memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).lastIds;
                }
                Long seq = null;
                for (Entry<Long, Long> ent : memReadedIds.entrySet()) {
                    if (Objects.equal(ent.getValue(), id)) {
                        seq = ent.getKey();
                    }
                }
                // As in queryIDBefore, an unknown id throws VerifyException directly.
                Verify.verify(seq != null, "must exist ID before query");
                Long endSeq = seq + count;
                // Keys endSeq-1 down to seq: with seq 10 and count 3 the keys are 12, 11 and 10.
                SortedMap<Long, Long> seqAndMoodIds = memReadedIds.descendingMap()
                        .subMap(endSeq, false, seq, true);
                ImmutableList<Long> filered = ImmutableList.copyOf(Iterators.filter(seqAndMoodIds.values().iterator(),
                        Predicates.not(Predicates.in(ignoreIds))));
                return Futures.immediateFuture(filered);
            }
        }

        // 从最新的开始, 用来构建迭代链表
        public ListenableFuture<ImmutableList<Long>> queryRecentReadedIDs(MoodType type, String tag, boolean isForceSync) {
            // Returns every read id of a type and tag, newest first, to start a scroll chain. For
            // recommended moods memory is used unless a sync is forced or the server total is
            // still zero, in which case the first range is fetched from the server.
            final ListenableFuture<ImmutableList<Long>> future;
            synchronized (_readed_mutex) {
                // Non-recommend types are answered only from memory and can return an empty list.
                if (!type.equals(MoodType.RECOMMAND)) {
                    NavigableMap<Long, Long> memReadedIds = memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).lastIds;
                    final SortedMap<Long, Long> seqAndMoodIds = memReadedIds.descendingMap();
                    future = Futures.immediateFuture(ImmutableList.copyOf(
                            Iterators.filter(seqAndMoodIds.values().iterator(),
                            Predicates.not(Predicates.in(ignoreIds)))));
                } else if (!isForceSync && (recommedFromRemote.maxSize > 0)) {
                    // maxSize above zero means the recommend map was filled earlier, so memory is
                    // used.
                    NavigableMap<Long, Long> memReadedIds = recommedFromRemote.lastIds;
                    final SortedMap<Long, Long> seqAndMoodIds = memReadedIds.descendingMap();
                    future = Futures.immediateFuture(ImmutableList.copyOf(
                            Iterators.filter(seqAndMoodIds.values().iterator(),
                            Predicates.not(Predicates.in(ignoreIds)))));
                } else {
                    // No page is set on the request, so the server picks which range to return.
                    ExMoodQueryBefore.Builder query
                            = ExTinyLove.ExMoodQueryBefore
                            .newBuilder().setType(type);
                    ListenableFuture<ExMoodQueryBeforeRet.Builder> f =
                            ProtocHttp.doPost(TinyLoveUrl.queryMoodReadedBefore, query.build(), ExTinyLove.ExMoodQueryBeforeRet.newBuilder());
                    future = Futures.transform(f,
                            new Function<ExTinyLove.ExMoodQueryBeforeRet.Builder, ImmutableList<Long>>() {
                                @Override
                                public ImmutableList<Long> apply(ExTinyLove.ExMoodQueryBeforeRet.Builder input) {
                                    synchronized (_readed_mutex) {
                                        // A server total of zero returns an empty list and leaves
                                        // the recommend record unchanged.
                                        if (input.getAllSize() == 0l) {
                                            return ImmutableList.of();
                                        }
                                        // maxSize is overwritten with the server total even if it
                                        // is smaller than before, unlike the gap-filling path,
                                        // which only raises it.
                                        recommedFromRemote.maxSize = input.getAllSize();
                                        NavigableMap<Long, Long> memReadedIds = recommedFromRemote.lastIds;
                                        List<MoodIdWithSeq> moodidsList = input.getMoodidsList();
                                        List<Long> builder = Lists.newArrayList();
                                        for (MoodIdWithSeq m : moodidsList) {
                                            // The result follows the server's order and sequence,
                                            // not the map's descending order, and entries are
                                            // merged into the map as they are read.
                                            memReadedIds.put(m.getSeq(), m.getId());
                                            builder.add(m.getId());
                                        }
                                        return ImmutableList.copyOf(Iterators.filter(
                                                        builder.iterator(),
                                                        Predicates.not(Predicates.in(ignoreIds))));
                                    }
                                }
                            });
                }

            }
            return future;
        }

        /**
         * For recommended moods this is the server total, which can exceed what is in memory; for
         * other types it is the in-memory entry count.
         */
        public long size(MoodType type, String tag) {
            synchronized (_readed_mutex) {
                if (type.equals(MoodType.RECOMMAND)) {
                    return recommedFromRemote.maxSize;
                }
                return memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).lastIds.size();
            }
        }

        // 当前在内存中的
        public int cacheSize(MoodType type, String tag) {
            // Counts ids actually held in memory; for recommended moods compare with size to see
            // how much is still on the server.
            synchronized (_readed_mutex) {
                if (type.equals(MoodType.RECOMMAND)) {
                    return recommedFromRemote.lastIds.size();
                }
                return memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag)).lastIds.size();
            }
        }

        /**
         * Records a page of newly loaded ids as read and returns the ids the caller should show.
         * Recommended ids are appended after the current total and all returned; other types skip
         * ids already recorded and return only the new ones.
         */
        public List<Long> addAllLocal(MoodType type, String tag, List<Long> ids) {
            synchronized (_readed_mutex) {
                _ReadedInfo info;
                List<Long> ret;
                if (type.equals(MoodType.RECOMMAND)) {
                    info = recommedFromRemote;
                    Long curMaxSize = info.maxSize;
                    // maxSize grows by the page size even when some ids were already read, keeping
                    // the numbering in step with the server's count.
                    info.maxSize += ids.size();
                    Map<Long, Long> memReadedIds = info.lastIds;
                    long index = curMaxSize;
                    // Ids are stored in reverse so the first id of the page gets the highest
                    // number and descending iteration gives back page order. Example: maxSize 5
                    // and page [a,b,c] give c at 5, b at 6, a at 7, with maxSize 8.
                    for (Long id : Lists.reverse(ids)) {
                        memReadedIds.put(index++, id);
                    }
                    ret = Lists.newArrayList(ids);
                } else {
                    info = memReadedIdsTags.getUnchecked(new _ReadedTagKey(type, tag));
                    Map<Long, Long> memReadedIds = info.lastIds;
                    // 内容去重
                    ret = Lists.newArrayList();
                    // Deduplication is against every id already recorded for this type and tag.
                    Set<Long> allLocalIds = Sets.newHashSet(info.lastIds.values());
                    // Numbering continues from the entry count, which matches the next free key
                    // because this map is only appended to.
                    long index = memReadedIds.size();
                    for (Long nId : Lists.reverse(ids)) {
                        // Example: existing {0:x}, page [a,x,b] is walked as b,x,a; b goes to 1, x
                        // is skipped, a goes to 2, and the result is [b,a].
                        if (allLocalIds.add(nId)) {
                            ret.add(nId);
                            memReadedIds.put(index++, nId);
                        }
                    }
                }
                return ret;
            }
        }

        /**
         * Resets all read-state; the recommend record is replaced, dropping its total, ids and
         * map, while the persistent next-page cursor is left untouched.
         */
        public void clean() {
            synchronized (_readed_mutex) {
                recommedFromRemote = new _ReadedInfo(MoodType.RECOMMAND);
                memReadedIdsTags.invalidateAll();
                ignoreIds.clear();
            }
        }
    }

    /**
     * One read-state store per user, used by the query, sync and removal paths below.
     */
    private ReadedMoods _moodsHasReaded = new ReadedMoods();

    // 从服务器拉取下一页心情
    @Override
    public ListenableFuture<List<IMood>> queryMoreTagMoods(final MoodType mtype, final String tag) {
        // Loads the next server page of moods for a type and tag, records them as read, and
        // returns them; for non-recommend types only moods not read before are returned.
        final ExMoodList.Builder query = ExMoodList.newBuilder()
                .setType(mtype);
        // The tag is sent only for non-recommend types; recommended moods ignore it.
        if (!mtype.equals(MoodType.RECOMMAND)) {
            query.setTag(tag);
        }
        // This call may block while the stored recommend cursor is read.
        ExPage lastPage = _moodsHasReaded.getNextPage(mtype, tag);
        if (lastPage != null) {
            query.setNextPage(lastPage);
        }
        ListenableFuture<ExMoodListRet.Builder> moodRet = ProtocHttp.doPost(TinyLoveUrl.queryMood,
                query.build(), ExTinyLove.ExMoodListRet.newBuilder());
        return Futures.transform(moodRet, new Function<ExTinyLove.ExMoodListRet.Builder, List<IMood>>() {
            @Override
            public List<IMood> apply(ExTinyLove.ExMoodListRet.Builder builder) {
                synchronized (_mutex_mood) {
                    // The cursor is advanced only when the server returns one; otherwise the next
                    // call repeats the same request.
                    if (builder.hasNextPage()) {
                        _moodsHasReaded.setNextPage(mtype, tag, builder.getNextPage());
                    }
                    List<IMood> moods = Lists.newLinkedList();
                    for (ExMoodRet mood : builder.getMoodCollectionsList()) {
                        IMood m = updateMoodsCache(mood);
                        moods.add(m);
                    }
                    // An empty page changes no read-state and schedules no sync.
                    if (moods.size() != 0) {
                        // Lists.transform gives a lazy view of the mood ids, read by addAllLocal
                        // while _readed_mutex is held.
                        List<Long> filters = _moodsHasReaded.addAllLocal(mtype, tag, Lists.transform(moods, new Function<IMood, Long>() {
                            @Override
                            public Long apply(IMood input) {
                                return input.id();
                            }
                        }));
                        // 缓存
                        if (mtype == MoodType.RECOMMAND) {
                            // Recommended pages are queued for saving to the database, and the
                            // whole page is returned even if some moods were read before.
                            syncRecommendToDB();
                        } else {
                            // Keeps page order but drops moods whose ids addAllLocal did not
                            // return, so a mood already listed for this tag appears only once.
                            moods = FluentIterable.from(moods).filter(new Predicate<IMood>() {
                                @Override
                                public boolean apply(IMood input) {
                                    return filters.contains(input.id());
                                }
                            }).toList();
                        }
                    }
                    return moods;
                }
            }
        });
    }

    // 从已读记录中取心情
    @Override
    public ListenableFuture<List<IMood>> queryLastTagMoods(
            final MoodType type, final String tag, final Long id_index, final int count,
            final boolean isForceSync) {
        // Returns up to count moods from the read history: either the most recent ones or those
        // older than id_index. When the history holds a full count, the batch after it is loaded
        // too, so the next step back finds its moods cached.
        final ListenableFuture<ImmutableList<Long>> future;
        // INVAILD_MOOD_ID selects the newest read ids; any other id pages backward from that mood.
        if (id_index == Constants.INVAILD_MOOD_ID) {
            future = _moodsHasReaded.queryRecentReadedIDs(type, tag, isForceSync);
        } else {
            future = _moodsHasReaded.queryIDBefore(type, tag, id_index, count);
        }
        ListenableFuture<List<IMood>> moodsFutures = Futures.transform(future, new AsyncFunction<ImmutableList<Long>, List<IMood>>() {
            @Override
            public ListenableFuture<List<IMood>> apply(final ImmutableList<Long> input) throws Exception {
                // With count 6 and 10 ids, a load starts for the ids older than the sixth one, and
                // the caller does not wait for it.
                if (input.size() >= count) {
                    // queryIDBefore can throw VerifyException if the id is not in the map; thrown
                    // inside this AsyncFunction it fails the returned future.
                    final ListenableFuture<ImmutableList<Long>> pre_future = _moodsHasReaded.queryIDBefore(type, tag, input.get(count - 1), count);
                    Futures.transform(pre_future, new AsyncFunction<ImmutableList<Long>, List<IMood>>() {
                        @Override
                        public ListenableFuture<List<IMood>> apply(final ImmutableList<Long> input) throws Exception {
                            ListenableFuture<List<IMood>> allMoods = loadMood(Lists.newArrayList(input.iterator()), isForceSync);
                            return allMoods;
                        }
                    });
                }
                // The result is capped at count ids; fewer ids give a shorter list.
                List<Long> subInput = input.subList(0, Math.min(input.size(), count));
                // With isForceSync true every id is fetched from the server; otherwise cached
                // moods are reused.
                return loadMood(subInput, isForceSync);
            }
        });
        return moodsFutures;
    }

    // /////////////////////// Common UserInfo
    // ////////////////////////

    @Override
    public int getLastMoodsSize(MoodType type, String tag) {
        // The long total is cast to int.
        synchronized (_mutex_mood) {
            return (int) this._moodsHasReaded.size(type, tag);
        }
    }

    @Override
    public int getLastMoodsCacheSize(MoodType moodType, String tag) {
        synchronized (_mutex_mood) {
            return _moodsHasReaded.cacheSize(moodType, tag);
        }

    }

    /**
     * Marks the mood as agreed locally, sends the request, and undoes the mark if it fails; the
     * returned future completes at once with the same mood, so callers don't learn whether the
     * request succeeded.
     */
    @Override
    public ListenableFuture<IMood> agreeMood(IMood mood, IAgree comment) {
        ExAgree.Builder agree = ExAgree.newBuilder().setContent(comment.comment().toString())
                .setMoodId(mood.id().toString());
        final DefaultMood dm = (DefaultMood) mood;
        // The local update comes before the request so the interface reflects the agreement at
        // once.
        dm.agreeMood(comment);
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doPost(TinyLoveUrl.agree_mood, agree.build(), ExErrorCode.newBuilder());
        Futures.addCallback(future, new FutureCallback<ExErrorCode.Builder>() {
            @Override
            public void onSuccess(ExErrorCode.Builder result) {
            }

            @Override
            public void onFailure(Throwable t) {
                dm.rollbackAgree(comment);
            }
        });
        return Futures.immediateFuture(mood);
    }

    @Override
    public boolean hasAgreed(IMood mood) {
        return mood.hasAgree();
    }

    /**
     * Random unique path segment: a random UUID's bytes in URL-safe Base64, cut at the first '='
     * so no padding remains.
     */
    public static String genUniqUri() {
        return BaseEncoding.base64Url().encode(UuidUtil.asByteArray(UUID.randomUUID()))
                .split("=")[0];
    }

    @Override
    public ListenableFuture<IMood> publishMood(final RoleCT role, final StatuCT statu,
            final Gender gender, final PlainCT content,
            final ListenableFuture<ExLocation> location, final Object bg,
            final Optional<Object> localImageUri) {
        // Publishes without a text colour.
        return publishMood(role, statu, gender, content, location, bg, localImageUri, Optional.<Integer>absent());
    }

    /**
     * Publishes a mood after its location and background are ready, then builds the new mood
     * locally from the inputs and the server's id, rather than fetching it back.
     */
    @Override
    public ListenableFuture<IMood> publishMood(
            final RoleCT role, final StatuCT statu, final Gender gender, final PlainCT content,
            final ListenableFuture<ExLocation> location,
            final Object bg, final Optional<Object> localImageUri,
            final Optional<Integer> frontColor) {
        ListenableFuture<? extends Object> bgFuture = null;
        // The background may be a colour Integer, an InputStream to upload, or a future supplying
        // either a colour or an upload result.
        if (bg instanceof Integer) {
            bgFuture = Futures.immediateFuture(bg);
        } else if (bg instanceof InputStream) {
            final InputStream bgStream = (InputStream) bg;
            // The stream is uploaded to the photo host before publishing.
            bgFuture = uploadFile(bgStream);
        } else if (bg instanceof ListenableFuture) {
            bgFuture = (ListenableFuture<?>) bg;
        } else {
            // Any other type makes Verify throw VerifyException here, before a request is sent; a
            // null background throws NullPointerException from getClass.
            Verify.verify(false, "Object is not support :" + bg.getClass());
        }

      // allAsList fails if either the location or the background fails, so no publish request is
      // sent.
      ListenableFuture<List<Object>> all_futures = Futures.allAsList(location,
              Preconditions.checkNotNull(bgFuture));
        return Futures.transform(all_futures, new AsyncFunction<List<Object>, IMood>() {
            @Override
            public ListenableFuture<IMood> apply(List<Object> params) throws Exception {
                ExLocation location = (ExLocation) params.get(0);
                Object bg = params.get(1);
                ExPublishMood.Builder publish = ExPublishMood.newBuilder();
                publish.setContent(content.toString());
                publish.setRole(role.toString());
                publish.setState(statu.toString());
                // A background value that is neither Integer nor ExPhotoRet sets no background.
                if (bg instanceof Integer) {
                    publish.setBgColor((Integer) bg);
                } else if (bg instanceof ExPhotoRet) {
                    ExPhotoRet image = (ExPhotoRet) bg;
                    publish.setBgImg(ExMoodImageRet.newBuilder().setUrl(image.getPhotoUri()));
                }
                publish.setGender(gender);
                publish.setLocation(location);
                // The text colour is sent only when given.
                if (frontColor.isPresent()) {
                    publish.setFrontColor(frontColor.get());
                }
                ListenableFuture<ExPublishMoodRet.Builder> doPublish = ProtocHttp.doPost(TinyLoveUrl.publishMood, publish.build(),
                        ExTinyLove.ExPublishMoodRet.newBuilder());
                return Futures.transform(doPublish, new Function<ExTinyLove.ExPublishMoodRet.Builder, IMood>() {
                    @Override
                    public IMood apply(ExTinyLove.ExPublishMoodRet.Builder b) {
                        // The mood is rebuilt locally from the inputs; only the id comes from the
                        // server's reply.
                        ExMoodRet.Builder mood = ExMoodRet.newBuilder();
                        mood.setCity(location.getCity());
                        mood.setRole(role.toString());
                        mood.setState(statu.toString());
                        mood.setContent(content.toString());
                        mood.setId(b.getMoodId());
                        mood.setCanSendPriMsg(false);
                        mood.setHasFollow(false);
                        mood.setIsSelf(true);
                        mood.setGender(gender);
                        if (bg instanceof Integer) {
                            mood.setBgColor((Integer) bg);
                        } else if (bg instanceof ExPhotoRet) {
                            ExPhotoRet image = (ExPhotoRet) bg;
                            // The local image URI is preferred when present, so the picture can be
                            // shown from the device copy rather than downloaded again.
                            mood.setBgImage(ExMoodImageRet.newBuilder().setUrl(localImageUri.isPresent() ? localImageUri.get().toString() :
                                    image.getPhotoUri()));
                        }
                        mood.setHasAgree(false);
                        // The locally built mood enters the shared cache under the server's id, so
                        // later fetches update this same instance.
                        return updateMoodsCache(mood.build());
                    }
                });
            }
        });
    }

    /**
     * Fetches current data for the given mood ids and merges it into the shared cache; the result
     * follows the server's order, and ids the server omits are missing from it.
     */
    @Override
    public ListenableFuture<List<IMood>> updateMoodListByIds(List<Long> moodIds) {
        final ExMoodUpdateList.Builder updateList = ExMoodUpdateList.newBuilder();
        // Ids are sent as strings, converted through a lazy view.
        updateList.addAllIdCollection(Lists.transform(moodIds, Functions.toStringFunction()));
        ListenableFuture<ExMoodListRet.Builder> future = ProtocHttp.doPost(TinyLoveUrl.updateMood,
                updateList.build(), ExMoodListRet.newBuilder());
        return Futures.transform(future, new Function<ExTinyLove.ExMoodListRet.Builder, List<IMood>>() {
            @Override
            public List<IMood> apply(ExTinyLove.ExMoodListRet.Builder builder) {
                synchronized (_mutex_mood) {
                    List<IMood> ret = Lists.newArrayList();
                    for (ExMoodRet mood : builder.getMoodCollectionsList()) {
                        IMood m = updateMoodsCache(mood);
                        ret.add(m);
                    }
                    return ret;
                }
            }
        });
    }

    /**
     * Refreshes the given moods by id; the returned list holds the cached instances, which may
     * differ from the passed objects.
     */
    @Override
    public ListenableFuture<List<IMood>> updateMoodList(List<IMood> moods) {
        return updateMoodListByIds(Lists.transform(moods, new Function<IMood, Long>() {
            @Override
            public Long apply(IMood mood) {
                return mood.id();
            }
        }));
    }

    /**
     * Once the location resolves it is sent to the server, and the same location is returned when
     * the post succeeds; the returned error code itself is not examined.
     */
    @Override
    public ListenableFuture<ExLocation> switchCity(ListenableFuture<ExLocation> location) {
        return Futures.transform(location, new AsyncFunction<ExTinyLove.ExLocation, ExTinyLove.ExLocation>() {
            @Override
            public ListenableFuture<ExLocation> apply(final ExTinyLove.ExLocation input) throws Exception {
                ListenableFuture<ExErrorCode.Builder> post = ProtocHttp.doPost(TinyLoveUrl.swichCity, ExSwitchCity.newBuilder().setLocation(input).build(),
                        ExCommon.ExErrorCode.newBuilder());
                return Futures.transform(post, Functions.<ExLocation>constant(input));
            }
        });
    }

    /**
     * Sends a role query for the gender, whose reply replaces the stored role list when it
     * arrives, and returns up to eight roles from whatever the store holds when this call reads
     * it.
     */
    @Override
    public ListenableFuture<List<RoleCT>> switchRoles(final Gender gender) {
        ListenableFuture<ExStateRetList.Builder> roleList = ProtocHttp.doPost(TinyLoveUrl.queryRole, ExSwitchRole.newBuilder().setGender(gender).build(),
                ExTinyLove.ExStateRetList.newBuilder());
        // The transform's result is discarded, but Guava runs its function when the reply arrives,
        // so this still updates the stored list.
        Futures.transform(roleList, new Function<ExTinyLove.ExStateRetList.Builder, List<RoleCT>>() {
            @Override
            public List<RoleCT> apply(ExTinyLove.ExStateRetList.Builder b) {
                // Lists.transform makes a lazy view that converts the reply's entries with
                // TRANS_ROLE each time it is read.
                List<RoleCT> end = Lists.transform(b.getStateListList(), TRANS_ROLE);
                DefaultSync.getRoleList(gender).refresh(end);
                return end;
            }
        });
        // This read does not wait for the request above, so a first call may see an older list or
        // none.
        return Futures.transform(DefaultSync.getRoleList(gender).query(),
                new Function<Optional<List<RoleCT>>, List<RoleCT>>() {
                    @Override
                    public List<RoleCT> apply(Optional<List<RoleCT>> input) {
                        // An empty store makes Verify throw VerifyException, failing the returned
                        // future.
                        Verify.verify(input.isPresent());
                        // Keeps at most QUERY_ROLE_LIST_NUM roles: a stored list of 12 gives the
                        // first 8, one of 5 gives all 5.
                        return input.get().subList(0, Ints.min(QUERY_ROLE_LIST_NUM, input.get().size()));
                    }
                });
    }

    @Override
    public ListenableFuture<List<StatuCT>> switchStatus() {
        ListenableFuture<ExStateRetList.Builder> roleList = ProtocHttp.doGet(TinyLoveUrl.queryState, ExTinyLove.ExStateRetList.newBuilder());
        // As in switchRoles, the reply replaces the stored status list in the background while the
        // result is read from the store.
        Futures.transform(roleList, new Function<ExTinyLove.ExStateRetList.Builder, List<StatuCT>>() {
            @Override
            public List<StatuCT> apply(ExTinyLove.ExStateRetList.Builder b) {
                List<StatuCT> s = Lists.transform(b.getStateListList(), TRANS_STATU);
                DefaultSync.getStatuList().refresh(s);
                return s;
            }
        });
        // The store is read without waiting for the request; an empty store fails the future
        // through Verify, and at most QUERY_STATUS_LIST_NUM statuses are returned.
        return Futures.transform(DefaultSync.getStatuList().query(),
                new Function<Optional<List<StatuCT>>, List<StatuCT>>() {
                    @Override
                    public List<StatuCT> apply(Optional<List<StatuCT>> input) {
                        Verify.verify(input.isPresent());
                        return input.get().subList(0, Ints.min(QUERY_STATUS_LIST_NUM, input.get().size()));
                    }
                });
    }

    // ////////////////////////////////////////////////////
    // //////////////////////// 操作MOOD
    // ////////////////////////////////////////////////////

    @Override
    public ListenableFuture<IMood> followMood(IMood mood) {
        // Already following makes no request; otherwise the flag is set at once and reset if the
        // request fails, and the mood is returned immediately either way.
        if (mood.has_followed()) {
            return Futures.immediateFuture(mood);
        } else {
            ((DefaultMood) mood).updateHasFollow(true);
            ListenableFuture<ExErrorCode.Builder> request = ProtocHttp.doPost(TinyLoveUrl.followMood,
                    ExFollowMood.newBuilder().setId(mood.id().toString()).build(),
                    ExErrorCode.newBuilder());
            Futures.addCallback(request, new FutureCallback<ExErrorCode.Builder>() {
                @Override
                public void onSuccess(ExErrorCode.Builder result) {
                }

                // Only transport failures reach this path; a reply with an error code counts as
                // success and leaves the flag set.
                @Override
                public void onFailure(Throwable t) {
                    ((DefaultMood) mood).updateHasFollow(false);
                }
            });
            return Futures.immediateFuture(mood);
        }
    }

    @Override
    public ListenableFuture<IMood> unfollwMood(IMood mood) {
        // Mirror of followMood: the flag is cleared first and set again if the request fails.
        if (!mood.has_followed()) {
            return Futures.immediateFuture(mood);
        } else {
            ((DefaultMood) mood).updateHasFollow(false);
            ListenableFuture<ExErrorCode.Builder> request = ProtocHttp.doPost(TinyLoveUrl.unFollowMood,
                    ExTinyLove.ExFollowMood.newBuilder().setId(mood.id().toString()).build(),
                    ExErrorCode.newBuilder());
            Futures.addCallback(request, new FutureCallback<ExErrorCode.Builder>() {
                @Override
                public void onSuccess(ExErrorCode.Builder result) {
                }

                @Override
                public void onFailure(Throwable t) {
                    ((DefaultMood) mood).updateHasFollow(true);
                }
            });
            return Futures.immediateFuture(mood);
        }
    }

    /**
     * Hides a mood at once and, when the server confirms, removes it from the cache and read
     * lists; on failure the hidden flag is cleared. Unlike follow, the returned future waits for
     * the request and fails with it.
     */
    @Override
    public ListenableFuture<IMood> removeMood(final IMood mood) {
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doPost(TinyLoveUrl.removeMood,
                ExTinyLove.ExRemoveMood.newBuilder().setMoodId(mood.id().toString()).build(),
                ExCommon.ExErrorCode.newBuilder());
        // The ignore flag is set right after the request is sent, under the mood lock.
        synchronized (_mutex_mood) {
            ((DefaultMood) mood).updateIgnore(Boolean.TRUE);
        }
        // 添加到本地屏蔽后, 从列表中删除.
        Futures.addCallback(future, new FutureCallback<ExCommon.ExErrorCode.Builder>() {
            @Override
            public void onSuccess(ExCommon.ExErrorCode.Builder result) {
                // On success the mood leaves the shared cache and its id joins the ignore set, so
                // read-history queries skip it from now on.
                synchronized (_mutex_mood) {
                    _allMoodsCache.invalidate(mood.id());
                    _moodsHasReaded.ignore(mood.id());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                synchronized (_mutex_mood) {
                    ((DefaultMood) mood).updateIgnore(Boolean.FALSE);
                }
            }
        });
        // Completes with the same mood when the request succeeds.
        return Futures.transform(future, Functions.constant(mood));
    }

    /**
     * Unlike removeMood, nothing changes locally until the server replies; a failed request leaves
     * the mood as it was.
     */
    @Override
    public ListenableFuture<IMood> ignoreMood(final IMood mood) {
        ListenableFuture<ExIgnoreMoodRet.Builder> future = ProtocHttp.doPost(TinyLoveUrl.ignoreMood,
                ExIgnoreMood.newBuilder().setMoodId(mood.id().toString()).build(),
                ExTinyLove.ExIgnoreMoodRet.newBuilder());
        Futures.addCallback(future, new FutureCallback<ExIgnoreMoodRet.Builder>() {
            @Override
            public void onSuccess(ExIgnoreMoodRet.Builder result) {
                // On success the mood is dropped from the cache, skipped by read-history queries,
                // and marked ignored.
                synchronized (_mutex_mood) {
                    _allMoodsCache.invalidate(mood.id());
                    _moodsHasReaded.ignore(mood.id());
                    ((DefaultMood) mood).updateIgnore(Boolean.TRUE);
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
        return Futures.transform(future, Functions.constant(mood));
    }

    // ////////////////////////////////////////////////////////////////
    // ////////////////// ALL MoodCache
    // ////////////////////////////////////////////////////////////////
    final int MAX_CACHE_MOOD = 100;
    /**
     * Shared store of moods by id, capped at MAX_CACHE_MOOD entries; evicted or invalidated moods
     * are fetched again on next load, and local lists filtered against it drop them.
     */
    private Cache<Long, IMood> _allMoodsCache = CacheBuilder.newBuilder()
            .concurrencyLevel(4).maximumSize(MAX_CACHE_MOOD).initialCapacity(20)
            .build();

    // ////////////////////////////////////////////////////////////////
    // ////////////////// PROPERTIES
    // //////////////////////////////

    @Override
    public ListenableFuture<RoleCT> setRole(RoleCT role) {
        // The role is stored through DefaultSync and echoed back at once; no request is sent.
        DefaultSync.getRoleProp().refresh(role);
        return Futures.immediateFuture(role);
    }

    @Override
    public ListenableFuture<Optional<RoleCT>> getRole() {
        return DefaultSync.getRoleProp().query();
    }

    @Override
    public ListenableFuture<StatuCT> setStatu(StatuCT statu) {
        DefaultSync.getStatuProp().refresh(statu);
        return Futures.immediateFuture(statu);
    }

    @Override
    public ListenableFuture<Optional<StatuCT>> getStatu() {
        return DefaultSync.getStatuProp().query();
    }

    @Override
    public ListenableFuture<Gender> setGender(Gender gender) {
        DefaultSync.getGenderProp().refresh(gender);
        return Futures.immediateFuture(gender);
    }

    /**
     * Reads the stored gender and falls back to Constants.DEFAULT_GENDER when none is stored.
     */
    @Override
    public ListenableFuture<Gender> getGender() {
        ListenableFuture<Optional<Gender>> future = DefaultSync.getGenderProp().query();
        return Futures.transform(future, new Function<Optional<Gender>, Gender>() {
            @Override
            public Gender apply(Optional<Gender> gender) {
                return gender.isPresent() ? gender.get() : Constants.DEFAULT_GENDER;
            }
        });
    }

    @Override
    public ListenableFuture<IMood> reportMood(IMood mood) {
        // The report is sent without waiting; its result and errors are not observed.
        ProtocHttp.doPost(TinyLoveUrl.reportMood, ExReportMood.newBuilder()
                        .setMoodId(mood.id().toString()).build(),
                ExTinyLove.ExReportMoodRet.newBuilder());
        // Returned before the report completes, whatever its outcome.
        return Futures.immediateFuture(mood);
    }

    // ////////////////////////////////////////////////////////////////
    // ////////////////// Private Message ///////////////////
    // ////////////////////////////////////////////////////////////////
    public static ListenableFuture<IContent> wrapperPlainContent(String content) {
        // Wraps text as content in an already completed future.
        return Futures.<IContent>immediateFuture(new PlainCT(content));
    }

    /**
     * Uploads audio through the user's file upload and wraps the returned URI as voice content;
     * the future fails if the upload does.
     */
    public static ListenableFuture<IContent> wrapperVoiceContent(IUser user, InputStream in) {
        ListenableFuture<ExPhotoRet> upload = user.uploadFile(in);
        return Futures.transform(upload, new Function<ExPhotoRet, IContent>() {
            @Override
            public IContent apply(ExPhotoRet input) {
                return new VoiceCT(input.getPhotoUri());
            }
        });
    }

    /**
     * Builds the function that turns resolved content into a private message post for the given
     * mood, role and gender.
     */
    private static AsyncFunction<IContent, ExTinyLove.ExPublishPriMsgRet.Builder> ASYNC_PUBLISH_PRI_MSG(
            final IMood mood, final ListenableFuture<IContent> content, final RoleCT role, final Gender gender) {
        return new AsyncFunction<IContent, ExPublishPriMsgRet.Builder>() {
            @Override
            public ListenableFuture<ExPublishPriMsgRet.Builder> apply(IContent input) {
                ExPublishPriMsg.Builder b = ExPublishPriMsg.newBuilder().setMoodId(mood.id().toString())
                        .setGender(gender).setRole(role.toString());
                // Voice content sends its URI and plain text sends its display text; other content
                // types send neither.
                if (input instanceof VoiceCT) {
                    b.setVoiceUri(((VoiceCT) input).uri());
                } else if (input instanceof PlainCT) {
                    b.setContent(input.display());
                }
                return ProtocHttp.doPost(TinyLoveUrl.create_msg, b.build(), ExTinyLove.ExPublishPriMsgRet.newBuilder());
            }
        };
    }

    /**
     * Waits for the content, posts the private message, and records the new message in the local
     * map and on its mood before returning it.
     */
    @Override
    public ListenableFuture<IPriMsg> sendPriMsgToMoodCreator(final IMood mood,
            final ListenableFuture<IContent> content, final RoleCT role, final Gender gender) {
        ListenableFuture<ExPublishPriMsgRet.Builder> future = Futures.transform(content,
                ASYNC_PUBLISH_PRI_MSG(mood, content, role, gender));
        return Futures.transform(future, new Function<ExTinyLove.ExPublishPriMsgRet.Builder, IPriMsg>() {
            @Override
            public IPriMsg apply(ExTinyLove.ExPublishPriMsgRet.Builder b) {
                IPriMsg primsg = new DefaultPriMsg(mood, b.build(), role, gender);
                // The map and the mood's link to the message are updated together under the mood
                // lock.
                synchronized (_mutex_mood) {
                    _allPrimsgs.put(primsg.id(), primsg);
                    DefaultMood dm = (DefaultMood) mood;
                    dm.updatePriMsg(primsg);
                }
                return primsg;
            }
        });
    }

    // 当前我的私信列表发生了变化, 开始拉取更新.
    @Override
    public ListenableFuture<List<IPriMsg>> queryMyPriMsgChanges() {
        // Fetches which private messages changed, loads each one, and applies its change.
        ListenableFuture<ExPriMsgDetailChangeRet.Builder> changeFuture =
                ProtocHttp.doGet(TinyLoveUrl.query_chat_record_notify, ExPriMsgDetailChangeRet.newBuilder());
        return Futures.transform(changeFuture, new AsyncFunction<ExPriMsgDetailChangeRet.Builder, List<IPriMsg>>() {
            @Override
            public ListenableFuture<List<IPriMsg>> apply(ExTinyLove.ExPriMsgDetailChangeRet.Builder input) {
                synchronized (_mutex_mood) {
                    List<ListenableFuture<IPriMsg>> futures = Lists.newArrayList();
                    // Holding _mutex_mood here is fine because loadPriMsg takes the same lock on
                    // this thread and Java monitors are reentrant.
                    for (final Pieces piece : input.getChanges().getPrimsgList()) {
                        // Known messages resolve at once; unknown ones are fetched, and the change
                        // is applied when the load succeeds.
                        ListenableFuture<IPriMsg> f = loadPriMsg(piece.getPriMsgId());
                        Futures.addCallback(f, new FutureCallback<IPriMsg>() {
                            @Override
                            public void onSuccess(IPriMsg result) {
                                ((DefaultPriMsg) result).update(piece);
                            }

                            @Override
                            public void onFailure(Throwable t) {

                            }
                        });
                        futures.add(f);
                    }
                    // successfulAsList turns each failed load into a null entry instead of failing
                    // the whole list.
                    return Futures.successfulAsList(futures);
                }
            }
        });
    }

    // 从本地去数据
    @Override
    public List<IPriMsg> queryMyPriMsgFromLocal() {
        // Immutable copy made under the lock, so later map changes don't affect the caller's list.
        synchronized (_mutex_mood) {
            return ImmutableList.copyOf(_allPrimsgs.values());
        }
    }

    // 私信列表
    public ListenableFuture<List<IPriMsg>> queryMyPriMsg(final List<String> primsgIds) {
        // Fetches the given private messages, or all of them when the list is empty, merges them
        // into the local map, and returns the matching local messages.
        ExPriMsgList b = ExPriMsgList.newBuilder().addAllPriMsgIds(primsgIds).build();
        final ListenableFuture<ExPriMsgListRet.Builder> my_pri_msgs = ProtocHttp.doPost(
                TinyLoveUrl.query_my_msg, b, ExPriMsgListRet.newBuilder());
        return Futures.transform(my_pri_msgs, new Function<ExPriMsgListRet.Builder, List<IPriMsg>>() {

            @Override
            public List<IPriMsg> apply(ExPriMsgListRet.Builder b) {
                synchronized (_mutex_mood) {
                    // Known messages are updated in place; new ones are created with their mood
                    // taken through the shared mood cache.
                    for (ExPriMsgRet p : b.getMyPriMsgList()) {
                        IPriMsg f = _allPrimsgs.get(p.getPriMsgId());
                        if (f != null) {
                            ((DefaultPriMsg) f).update(p);
                        } else {
                            ExMoodRet mood = p.getMood();
                            IPriMsg dpm = new DefaultPriMsg(updateMoodsCache(mood), p);
                            _allPrimsgs.put(dpm.id(), dpm);
                        }
                    }
                    // Change pieces are applied only to messages already in the map; an unknown id
                    // is just logged.
                    for (final Pieces piece : b.getChanges().getPrimsgList()) {
                        IPriMsg f = _allPrimsgs.get(piece.getPriMsgId());
                        if (f != null) {
                            ((DefaultPriMsg) f).update(piece);
                        } else {
                            LOG.error("exception?");
                        }
                    }
                    ImmutableList<IPriMsg> list;
                    // An empty id list returns every local message; otherwise only those with
                    // requested ids. Order follows the HashMap, not the request.
                    if (primsgIds.size() == 0) {
                        list = ImmutableList.copyOf(_allPrimsgs.values());
                    } else {
                        list = ImmutableList
                                .copyOf(Iterators.filter(_allPrimsgs.values().iterator(),
                                        new Predicate<IPriMsg>() {
                                            @Override
                                            public boolean apply(IPriMsg input) {
                                                return primsgIds.contains(input.id());
                                            }
                                        }));
                    }
                    return list;
                }
            }
        });
    }

    /**
     * Requests all private messages by sending an empty id list.
     */
    @Override
    public ListenableFuture<List<IPriMsg>> queryMyPriMsg() {
        return queryMyPriMsg(new ArrayList<String>());
    }

    /**
     * Removes the message locally and unlinks it from its mood before the server replies,
     * restoring both if the request fails; the caller gets the message back at once.
     */
    @Override
    public ListenableFuture<IPriMsg> quitPriMsg(final IPriMsg primsg) {
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doPost(TinyLoveUrl.quit_pri_msg,
                ExTinyLove.ExQuitMyPriMsg.newBuilder().setPriMsgId(primsg.id()).build(),
                ExCommon.ExErrorCode.newBuilder());
        // The unlink and map removal happen together under the lock so readers never see one
        // without the other.
        synchronized (_mutex_mood) {
            IMood m = primsg.getMood();
            ((DefaultMood) m).updatePriMsg(null);
            _allPrimsgs.remove(primsg.id());
        }
        Futures.addCallback(future, new FutureCallback<ExCommon.ExErrorCode.Builder>() {
            @Override
            public void onSuccess(ExErrorCode.Builder builder) {
            }

            @Override
            public void onFailure(Throwable t) {
                synchronized (_mutex_mood) {
                    _allPrimsgs.put(primsg.id(), primsg);
                    IMood m = primsg.getMood();
                    ((DefaultMood) m).updatePriMsg(primsg);
                }
            }
        });
        return Futures.immediateFuture(primsg);
    }

    @Override
    public ListenableFuture<IPriMsg> ignorePriMsg(IPriMsg primsg) {
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doPost(TinyLoveUrl.ignoreMsg, ExIgnorePriMsg.newBuilder().setPriMsgId(primsg.id()).build(),
                ExCommon.ExErrorCode.newBuilder());
        // The ignore flag is set immediately; the returned future follows the request and fails if
        // it fails.
        synchronized (_mutex_mood) {
          // TODO: 设置主动过滤等状态
            ((DefaultPriMsg) primsg).updateIgnore(true);
            return Futures.transform(future, Functions.constant(primsg));
        }
    }

    /**
     * Clears the ignore flag immediately; the returned future completes with the message when the
     * request succeeds.
     */
    @Override
    public ListenableFuture<IPriMsg> cancelIgnorePriMsg(IPriMsg primsg) {
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doPost(TinyLoveUrl.cancelIgnoreMsg, ExCancelIgnorePriMsg.newBuilder().setPriMsgId(primsg.id()).build(),
                ExCommon.ExErrorCode.newBuilder());
        synchronized (_mutex_mood) {
            ((DefaultPriMsg) primsg).updateIgnore(false);
            return Futures.transform(future, Functions.constant(primsg));
        }
    }

    /**
     * Sends the report; the returned future completes with the message when the request succeeds.
     */
    @Override
    public ListenableFuture<IPriMsg> reportPriMsg(IPriMsg primsg) {
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doPost(TinyLoveUrl.reportMsg, ExReportPriMsg.newBuilder().setPriMsgId(primsg.id()).build(),
                ExCommon.ExErrorCode.newBuilder());
        return Futures.transform(future, Functions.constant(primsg));
    }

    /**
     * Returns the local message when present, otherwise fetches it by id through queryMyPriMsg.
     */
    @Override
    public ListenableFuture<IPriMsg> loadPriMsg(final String primsgID) {
        synchronized (_mutex_mood) {
            final IPriMsg primsg = _allPrimsgs.get(primsgID);
            if (primsg == null) {
                ListenableFuture<IPriMsg> result = Futures.transform(queryMyPriMsg(Lists
                        .newArrayList(primsgID)), new Function<List<IPriMsg>, IPriMsg>() {
                    @Override
                    public IPriMsg apply(List<IPriMsg> pl) {
                        // If the server returns nothing for the id, the filtered list is empty and
                        // get(0) throws, failing the returned future.
                        return pl.get(0);
                    }
                });
                return result;
            }
            return Futures.immediateFuture(primsg);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // //////////////////////// //PUSH //////////////////////////
    // ////////////////////////////////////////////////////////////////
    private volatile Optional<ExCommon.Notification> notify = Optional.<ExCommon.Notification>absent();

    /**
     * Stores the latest notification, replacing any earlier one; reads through getNotification
     * need no lock since the field is volatile.
     */
    @Override
    public void triggerNotify(ExCommon.Notification n) {
        synchronized (_mutex_mood) {
            notify = Optional.of(n);
        }
    }

    @Override
    public void cleanNotify() {
        synchronized (_mutex_mood) {
            notify = Optional.absent();
        }
    }

    @Override
    public Optional<ExCommon.Notification> getNotification() {
        return notify;
    }

    // ////////////////////////////////////////////////////////////////
    // ////////////////////////
    // Protocols
    // ////////////////////////
    // ////////////////////////////////////////////////////////////////

    @Override
    public ListenableFuture<ExPhotoRet> uploadFile(InputStream in) {
        // Uploads to the photo host under a fresh random path and returns the built reply, whose
        // photo URI callers use as the image or voice address.
        ListenableFuture<ExPhotoRet.Builder> image_upload = ProtocHttp.doUploadFile(
                TinyLoveUrl.getPhotoHost() + "/f/" + genUniqUri(), in,
                ExPhoto.ExPhotoRet.newBuilder());
        return Futures.transform(image_upload, new Function<ExPhotoRet.Builder, ExPhotoRet>() {
            @Override
            public ExPhotoRet apply(ExPhotoRet.Builder input) {
                return input.build();
            }
        });
    }

    /**
     * Starts an upload from a local URI and returns at once a result with the new path and an OK
     * code, without waiting for the upload.
     */
    @Override
    public ListenableFuture<ExPhotoRet> uploadAsyncFile(final Uri localImageUri) {
        ListenableFuture<ExPhoto.ExPhotoRet> future;
        try {
            // The relative path is made first so the same value is used for the upload and for the
            // returned URI.
            String uri = "/f/" + genUniqUri();
            // java.net.URL only accepts schemes it has a handler for; any other scheme or an
            // unreadable file throws here and ends up in the failed future.
            ProtocHttp.doUploadFile(
                    TinyLoveUrl.getPhotoHost() + uri,
                    new URL(localImageUri.toString()).openStream(),
                    ExPhotoRet.newBuilder());
            future = Futures.<ExPhoto.ExPhotoRet>immediateFuture(ExPhotoRet.newBuilder()
                    .setPhotoUri(uri).setErr(ExConstant.EX_OK_CODE).build());
        } catch (Exception e) {
            // Failures to open the stream become a failed future instead of an exception.
            future = Futures.<ExPhoto.ExPhotoRet>immediateFailedFuture(e);
        }
        return future;
    }

    /**
     * After the server confirms a reset, clears stored profile properties, saved recommend ids and
     * cursor, local mood lists, private messages and read-state, then returns this user; the
     * shared mood cache is left as it is.
     */
    @Override
    public ListenableFuture<IUser> resetUserInfo() {
        ListenableFuture<ExErrorCode.Builder> future = ProtocHttp.doGet(TinyLoveUrl.resetUserInfo,
                ExCommon.ExErrorCode.newBuilder());
        return Futures.transform(future, new Function<ExErrorCode.Builder, IUser>() {
            @Override
            public IUser apply(ExErrorCode.Builder b) {
                // TODO: 修复为可通过文本匹配的类型
                synchronized (_mutex_mood) {
                    // Null values are passed to the stored properties to clear them.
                    setGender(null);
                    setRole(null);
                    setStatu(null);
                    // Clearing the saved read ids and last query cursor makes the next recommend
                    // load start from the beginning.
                    DefaultSync.getReadsIdsString(MoodType.RECOMMAND).refresh(null);
                    DefaultSync.getLastQueryProp(MoodType.RECOMMAND).refresh(null);
                    // The lists are cleared in place because the map holding them is immutable.
                    for (MyMoodType t : _myLocalMoods.keySet()) {
                        _myLocalMoods.get(t).clear();
                    }
                    _allPrimsgs.clear();
                    // clean takes _readed_mutex while _mutex_mood is held, the same lock order
                    // used elsewhere.
                    _moodsHasReaded.clean();
                }
                return DefaultUser.this;
            }
        });
    }

    // For Moods
    public IMood updateMoodsCache(final ExTinyLove.ExMoodRet mood) {
        // Returns the single cached instance for a mood's id, creating it from the message if
        // absent, then merges the message into it, so every holder sees the newest data.
        final IMood cachedMood;
        try {
            // The id is parsed as a long; a non-numeric id throws NumberFormatException to the
            // caller.
            cachedMood = _allMoodsCache.get(Long.parseLong(mood.getId()),
                new Callable<IMood>() {
                    @Override
                    public IMood call() throws Exception {
                        return DefaultMood.TRANS.apply(mood);
                    }
                });
            // 如果本地缓存存在, 则重新合并字段个人必要信息.
            ((DefaultMood) cachedMood).update(mood);
            // The returned instance is the cached one, so later updateMoodsCache calls for this id
            // change it in place.
            return cachedMood;
        } catch (ExecutionException e) {
            // Verify.verify(false) throws VerifyException, so the null below is not returned after
            // a failed load.
            Verify.verify(false);
        }
        return null;
    }

    /**
     * Reads the saved mood set from the database store and seeds the shared cache with it; moods
     * already cached keep their existing instance, and the input is returned unchanged.
     */
    public ListenableFuture<Optional<Set<IMood>>> updateMoodsFromDB() {
        ListenableFuture<Optional<Set<IMood>>> future = DefaultSync.getDefaultMoodsList().query();
        return Futures.transform(future,
            new Function<Optional<Set<IMood>>, Optional<Set<IMood>>>() {
                @Override
                public Optional<Set<IMood>> apply(Optional<Set<IMood>> input) {
                    // An absent result passes through untouched and adds nothing to the cache.
                    if (!input.isPresent()) {
                        return input;
                    }
                    for (IMood m : input.get()) {
                        try {
                        // Callables.returning throws nothing, so the ExecutionException cannot
                        // arise from this loader.
                        _allMoodsCache.get(m.id(), Callables.returning(m));
                        } catch (ExecutionException e) {
                            // never reach here.
                        }
                    }
                    return input;
                }
            });
    }

    /**
     * Returns the cached mood or fetches it; if the server returns nothing for the id, get(0)
     * throws and the future fails.
     */
    @Override
    public ListenableFuture<IMood> loadMood(final Long id) {
        final IMood m;
        // A cache miss triggers the fetch, whose result is stored in the cache by
        // updateMoodListByIds.
        m = _allMoodsCache.getIfPresent(id);
        final ListenableFuture<IMood> result;
        if (m != null) {
            result = Futures.immediateFuture(m);
        } else {
            ListenableFuture<List<IMood>> update = updateMoodListByIds(Lists
                    .newArrayList(id));
            result = Futures.transform(update, new Function<List<IMood>, IMood>() {
                @Override
                public IMood apply(List<IMood> input) {
                    IMood m = input.get(0);
                    return m;
                }
            });
        }
        return result;
    }

    /**
     * Loads moods for the ids in the given order, taking cached ones when isSync is false and
     * fetching the rest; isSync true fetches all. Ids found nowhere are added to the ignore set
     * and removed from the cache.
     */
    public ListenableFuture<List<IMood>> loadMood(final List<Long> ids, boolean isSync) {
        List<Long> update = Lists.newArrayList();
        final List<IMood> inCache = Lists.newArrayList();
        // Example: ids [1,2,3] with 2 cached and isSync false: 2 goes to inCache and only 1 and 3
        // are fetched.
        if (!isSync) {
            for (Long id : ids) {
                IMood m = _allMoodsCache.getIfPresent(id);
                if (m != null) {
                    inCache.add(m);
                } else {
                    update.add(id);
                }
            }
        } else {
            // A forced sync skips the cache so every mood is refreshed from the server.
            update.addAll(ids);
        }
        final ListenableFuture<List<IMood>> result;
        // When every id was cached, inCache is returned as built, already in the order of ids.
        if (update.size() != 0) {
            ListenableFuture<List<IMood>> updateMoods = updateMoodListByIds(update);
            result = Futures.transform(updateMoods, new Function<List<IMood>, List<IMood>>() {
                @Override
                public List<IMood> apply(List<IMood> input) {
                    List<IMood> ret = Lists.newArrayList();
                    final List<IMood> allRet = Lists.newArrayList(inCache);
                    allRet.addAll(input);
                    // The result is rebuilt in the order of ids from cached and fetched moods
                    // together.
                    for (Long i : ids) {
                        boolean beAdd = false;
                        for (IMood m : allRet) {
                            if (m.id().equals(i)) {
                                ret.add(m);
                                beAdd = true;
                            }
                        }
                        // An id neither cached nor returned by the server is treated as gone:
                        // read-history queries skip it from then on.
                        if (!beAdd) {
                            _moodsHasReaded.ignore(i);
                            _allMoodsCache.invalidate(i);
                        }
                    }
                    return ret;
                }
            });
        } else {
            result = Futures.immediateFuture(inCache);
        }
        return result;
    }

    /**
     * Schedules saving the newest recommended moods to the database store after
     * SYNC_TO_DB_DELAY_SEC seconds, collapsing calls that arrive while one is pending into that
     * one task.
     */
    public void syncRecommendToDB() {
        // The task reads the read-state when it runs, not when it was scheduled, so ids added
        // during the delay are included.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                List<Long> allToSync;
                // The recommend map is read under _readed_mutex; size re-enters the same lock,
                // which Java monitors allow.
                synchronized (_moodsHasReaded._readed_mutex) {
                    final NavigableMap<Long, Long> _allReadsIds = _moodsHasReaded.recommedFromRemote.lastIds;
                    final long maxSize = _moodsHasReaded.size(MoodType.RECOMMAND, null);
                    // Takes the newest recommend entries, keys from maxSize - 1 down to maxSize -
                    // SYNC_TO_DB_READS_MOODS_NUM. A small maxSize makes the lower bound negative,
                    // which just reaches down to key 0.
                    allToSync = ImmutableList.copyOf(
                            _allReadsIds.descendingMap().subMap(maxSize, false, maxSize - SYNC_TO_DB_READS_MOODS_NUM, true).values());
                }
                LOG.debug("syncRecommendToDB IDS:{}", allToSync);
                // With no recommended ids yet nothing is loaded or written.
                if (allToSync.size() != 0) {
                    // Moods are taken from the cache where possible, so a sync usually makes few
                    // or no requests.
                    ListenableFuture<List<IMood>> moods = loadMood(allToSync, false);
                    Futures.addCallback(moods, new FutureCallback<List<IMood>>() {
                        @Override
                        public void onSuccess(List<IMood> result) {
                            // A LinkedHashSet keeps the order loadMood returned, newest first,
                            // which preLoadMoods later reads back.
                            DefaultSync.getDefaultMoodsList().refresh(Sets.newLinkedHashSet(result));
                        }

                        @Override
                        public void onFailure(Throwable t) {

                        }
                    });
                }
            }
        };
        // compareAndSet succeeds only when no task is pending, so a second call within the delay
        // schedules nothing.
        if (_refreshMoodType.get(MoodType.RECOMMAND).compareAndSet(null, r)) {
            ListenableFuture<?> future =
                    Tasks.getTasksScheduleExecutorService()
                    .schedule(r, SYNC_TO_DB_DELAY_SEC,
                            TimeUnit.SECONDS);
            // The slot is freed once the task finishes, by running or by failing; the direct
            // executor runs this on the completing thread.
            future.addListener(new Runnable() {
                @Override
                public void run() {
                    _refreshMoodType.get(MoodType.RECOMMAND).set(null);
                }

            }, MoreExecutors.directExecutor());
        }
    }

}
