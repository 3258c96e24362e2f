/*
 * Keeps a local, seq-ordered cache of one private message thread and keeps it in step with the
 * server. Pieces arrive from the initial listing, paged history queries, pushed changes and the
 * reply to sendMsg. Each is wrapped by F_TRAN_PIECE and merged into allPieces under mutex, while
 * allPriMsgSize takes the server's total. The two merge methods also decide which pieces carry a
 * time mark, grouping pieces less than two minutes apart. Network calls return ListenableFutures
 * whose callbacks lock mutex again before touching the cache.
 */
package com.mm.tinylove.ins.imp;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IContent;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.util.List;
import java.util.NavigableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPriMsg implements IPriMsg {
  /**
   * Two minutes, 120000 ms: pieces closer than this share one time mark.
   */
  public static int InTimeRelateGapMill = 2 /*minute*/ * 60 * 1000;
  static Logger LOG = LoggerFactory.getLogger(DefaultPriMsg.class);

  ExTinyLove.ExPriMsgRet exPriMsg;
  /**
   * Sorted by reversed seq order (see init), so firstEntry is the newest loaded piece and
   * lastEntry the oldest.
   */
  NavigableMap<Long,IPiece> allPieces; //seq->piece
  /**
   * Total pieces in the thread as last reported by the server; the index arithmetic below treats
   * seqs as running from 0 to allPriMsgSize - 1.
   */
  int allPriMsgSize;
  /**
   * Guards allPieces, allPriMsgSize, exPriMsg and changes, including inside future callbacks.
   */
  final Object mutex = new Object();
  /**
   * Latest pushed batch from update(Pieces); null until then and after clearChangesNotify.
   */
  List<IPiece> changes;
  /**
   * One message in the thread, wrapping its proto; equality and hash follow the proto, and
   * isShowTime is set only by the holder's merge methods.
   */
  public static class DefaultPiece implements IPiece {
    boolean isShowTime = false;
    ExTinyLove.ExPriMsg msg;
    IPriMsg holder;
    DefaultPiece(ExTinyLove.ExPriMsg primsg, IPriMsg holder) {
      this.msg = primsg;
      this.holder = holder;
    }

    @Override
    public IPriMsg primsg() {
      return holder;
    }

    @Override public String display() {
      // Voice pieces show their voice URI in place of text.
      return voiceUri().isPresent()?voiceUri().get():msg.getContent();
    }
    @Override public long seq() {
      return msg.getSeq();
    }
    @Override public boolean isSelf() {
      return msg.getIsSelf();
    }
    @Override public long timestamp() {
      return msg.getTime();
    }
    @Override public int hashCode() {
      return Objects.hashCode(msg);
    }
    @Override public boolean equals(Object o) {
      return o instanceof DefaultPiece ? Objects.equal(((DefaultPiece)o).msg,msg):super.equals(o);
    }
    @Override public String toString() {
      return MoreObjects.toStringHelper(this).add("timestamp", timestamp()).add("content", display()).add("isSelf",isSelf()).add("isVoice", voiceUri().isPresent()).add("isShowTime", showTime()).add("objid", super.toString()).toString();
    }

    @Override
    public Optional<String> voiceUri() {
      return msg.hasVoiceUri()? Optional.of(msg.getVoiceUri()) :Optional.<String>absent();
    }

    @Override
    public boolean showTime() { return isShowTime; }
  }

  IMood mood;
  /**
   * Wraps each proto piece as a DefaultPiece bound to this thread; the merge methods cast back to
   * DefaultPiece, so pieces must come from here.
   */
  Function<ExTinyLove.ExPriMsg, IPiece> F_TRAN_PIECE = new Function<ExTinyLove.ExPriMsg, IPiece>() {
    @Override
    public IPiece apply(ExTinyLove.ExPriMsg msg) {
      return new DefaultPiece(msg, DefaultPriMsg.this);
    }
  };

  public DefaultPriMsg(IMood mood, ExTinyLove.ExPriMsgRet ret) {
    // init reads only ret, so mood may be set after it.
    init(ret);

    this.mood = mood;
  }

  public DefaultPriMsg(IMood mood, ExTinyLove.ExPublishPriMsgRet creator, Contents.RoleCT role, ExCommon.Gender gender) {
    this.mood = mood;
    // Builds a one-piece listing from the publish reply, so a new thread starts with size 1 and
    // its first piece cached; mood must be a DefaultMood for the cast.
    init(ExTinyLove.ExPriMsgRet.newBuilder()
      .setRole(role.toString()).setMood(((DefaultMood)mood).mood)
      .setPriMsgId(creator.getPriMsgId())
            .setGender(gender)
            .setAllPiecesSize(1)
      .addLatestMsgs(creator.getPiece()).build());
  }

  void init(ExTinyLove.ExPriMsgRet primsg) {
    allPieces = Maps.newTreeMap(Ordering.<Long>natural().reverse());
    this.exPriMsg = primsg;
    addHistoryMsgs(Lists.transform(exPriMsg.getLatestMsgsList(), F_TRAN_PIECE));
    allPriMsgSize = exPriMsg.getAllPiecesSize();
  }

  @Override
  public String id() {
    return exPriMsg.getPriMsgId();
  }

  /**
   * Returns absent at once when the cache holds a gapless run ending at the newest seq: size 10
   * with seqs 9..6 cached passes both tests. Otherwise it asks for indices 0 to allPriMsgSize
   * minus the oldest cached seq, here 0..4, which is seqs 9..6. Expects at least one cached piece.
   */
  public ListenableFuture<Optional<List<IPiece>>> checkIsNeedToForceUpdate() {
    synchronized (mutex) {
      if (allPieces.firstEntry().getValue().seq() == (allPriMsgSize - 1)
              && allPieces.firstEntry().getValue().seq() - allPieces.lastEntry().getValue().seq() + 1L == allPieces.size()) {
        Optional<List<IPiece>> p = Optional.absent();
        return Futures.immediateFuture(p);
      } else {
        ListenableFuture<List<IPiece>> future
                = queryHistoryMsgs(0, (int) (allPriMsgSize - allPieces.lastEntry().getValue().seq()));
        return Futures.transform(future,
                new Function<List<IPiece>, Optional<List<IPiece>>>() {
                  @Override
                  public Optional<List<IPiece>> apply(List<IPiece> input) {
                    return Optional.fromNullable(input);
                  }
                });
      }
    }
  }

  @Override
  public List<IPiece> queryLocalMsgs() {
    synchronized (mutex) {
      return Lists.newArrayList(allPieces.values());
    }
  }

  @Override
  public ListenableFuture<List<IPiece>> queryHistoryMsgs(final int startIndex, final int endIndex) {
    synchronized (mutex) {
      // Indices count back from the newest, seq allPriMsgSize-1. With 10 pieces, startIndex 0 and
      // endIndex 5 give startSeq 9 and endSeq 4 (excluded), a window of 5. startIndex must not
      // exceed endIndex, or subMap on the reversed map throws.
      int startSeq = allPriMsgSize - 1 - startIndex;
      int endSeq = allPriMsgSize - 1 - endIndex;
      // The window starts before seq 0, so nothing exists there.
      if (startSeq < 0) {
        List<IPiece> r = Lists.newArrayList();
        return Futures.immediateFuture(r);
      }
      int count = startSeq - endSeq;
      NavigableMap<Long, IPiece> subMsgs = allPieces.subMap((long) startSeq, true, (long) endSeq, false);

      // A short count means a gap in the cache, so the whole page is fetched and merged; otherwise
      // the cached pieces answer without a network call.
      if (subMsgs.size() != count) {
        ListenableFuture<ExTinyLove.ExPriMsgDetailRet.Builder> future = ProtocHttp.doPost(TinyLoveUrl.query_chat_record_history,
                ExTinyLove.ExPriMsgDetail.newBuilder()
                        .setPriMsgId(id())
                        .setPage(ExTinyLove.ExPriMsgPage.newBuilder().setStartIndex(startIndex).setEndIndex(endIndex).build())
                        .build(),
                ExTinyLove.ExPriMsgDetailRet.newBuilder()
        );

        return Futures.transform(future,
                new Function<ExTinyLove.ExPriMsgDetailRet.Builder, List<IPiece>>() {
                  @Override
                  public List<IPiece> apply(ExTinyLove.ExPriMsgDetailRet.Builder input) {
                    synchronized (mutex) {
                      allPriMsgSize = input.getAllPiecesSize();
                      List<IPiece> pieces = Lists.transform(input.getPiecesList(), F_TRAN_PIECE);
                      // Returns cached instances for pieces already held, so callers see the same
                      // objects as queryLocalMsgs.
                      return addHistoryMsgs(pieces);
                    }
                  }
                });
      } else {
        List<IPiece> r = Lists.newArrayList(subMsgs.values());
        return Futures.immediateFuture(r);
      }
    }
  }

  /**
   * Replaces the header and total only; cached pieces stay.
   */
  public void update(ExTinyLove.ExPriMsgRet u) {
    synchronized (mutex) {
      this.exPriMsg = u;
      this.allPriMsgSize = exPriMsg.getAllPiecesSize();
    }
  }

  /**
   * Merges pushed pieces as newer ones and keeps them as the pending batch for changes().
   */
  public List<IPiece> update(ExTinyLove.ExPriMsgDetailChange.Pieces change) {
    synchronized (mutex) {
      // Copied, so changes() hands on the same pieces whose time marks are set below.
      List<IPiece> pieces = Lists.newArrayList(Lists.transform(change.getChangesList(), F_TRAN_PIECE));
      addMorePiecesToPriMsg(pieces);
      this.allPriMsgSize = (int) change.getAllPiecesSize();
      this.changes = pieces;
      return pieces;
    }
  }

  public void updateIgnore(boolean isIgnore) {
    synchronized (mutex) {
      // Proto messages are immutable, so the header is rebuilt with the new flag.
      this.exPriMsg = this.exPriMsg.toBuilder().setIsIgnore(isIgnore).build();
    }
  }


  /**
   * Merges older pieces and returns, in input order, the instance held in the map for each, so a
   * duplicate yields the cached one. A new piece takes the time mark from any newer marked piece
   * less than two minutes later: with a marked piece at 60000 ms, adding one at 0 moves the mark
   * to it, since 60000 - 0 < 120000. A piece with no such neighbour gets its own mark.
   */
  List<IPiece> addHistoryMsgs(List<IPiece> hisPieces) {
    synchronized (mutex) {
      List<IPiece> realPieces = Lists.newArrayList();
      for (IPiece p : hisPieces) {
        if (!allPieces.containsKey(p.seq())) {
          allPieces.put(p.seq(), p);
          boolean isSetShow = false;
          // On the reversed map, headMap holds the higher seqs, that is the newer pieces.
          for (IPiece h : allPieces.headMap(p.seq(), false).values()) {
            if (h.showTime() && h.timestamp() - p.timestamp() < InTimeRelateGapMill) {
              ((DefaultPriMsg.DefaultPiece)h).isShowTime = false;
              ((DefaultPriMsg.DefaultPiece)p).isShowTime = true;
              isSetShow = true;
            }
          }
          if (!isSetShow) {
            ((DefaultPriMsg.DefaultPiece)p).isShowTime = true;
          }
          realPieces.add(p);
        } else {
          realPieces.add(allPieces.get(p.seq()));
        }
      }
      // The oldest cached piece always shows its time; this needs a non-empty map.
      DefaultPriMsg.DefaultPiece lastPiece = (DefaultPriMsg.DefaultPiece)allPieces.lastEntry().getValue();
      if (!lastPiece.showTime()) {
        lastPiece.isShowTime = true;
      }
      return realPieces;
    }
  }

  //自己或者别的玩家发表了一个新纸条
  void addMorePiecesToPriMsg(List<IPiece> morePieces) {
    // Merges newer pieces, walking the list from its end. A new piece hides its time when an older
    // marked piece lies less than two minutes before it: with an older mark at 0, a new piece at
    // 90000 ms stays hidden, while one at 150000 ms shows. Pieces already cached are skipped and
    // never replace the stored one.
    synchronized (mutex) {
      for (IPiece p : Lists.reverse(morePieces)) {
        if (!allPieces.containsKey(p.seq())) {
          allPieces.put(p.seq(), p);
          boolean isSetShow = false;
          // tailMap on the reversed map holds the lower seqs, the older pieces; the first marked
          // one within the gap settles it.
          for (IPiece h : allPieces.tailMap(p.seq(), false).values()) {
            if (h.showTime() && p.timestamp() - h.timestamp() < InTimeRelateGapMill) {
              ((DefaultPriMsg.DefaultPiece)p).isShowTime = false;
              isSetShow = true;
              break;
            }
          }
          if (!isSetShow) {
            ((DefaultPriMsg.DefaultPiece)p).isShowTime = true;
          }
        }
      }
    }
  }

  /**
   * Builds the send request for one content: voice content sends its URI, plain content its text,
   * and any other type neither.
   */
  private AsyncFunction<IContent, ExTinyLove.ExSendMyPriMsgRet.Builder> ASYNC_SEND_PRI_MSG() {
    return new AsyncFunction<IContent, ExTinyLove.ExSendMyPriMsgRet.Builder>() {
      @Override
      public ListenableFuture<ExTinyLove.ExSendMyPriMsgRet.Builder> apply(IContent input) {
        ExTinyLove.ExSendMyPriMsg.Builder b = ExTinyLove.ExSendMyPriMsg.newBuilder().setPriMsgId(id());
        if (input instanceof Contents.VoiceCT) {
          b.setVoiceUri(((Contents.VoiceCT)input).uri());
        } else if (input instanceof Contents.PlainCT) {
          b.setContent(input.display());
        }
        return ProtocHttp.doPost(
                TinyLoveUrl.send_pri_msg,
								b.build(),
                ExTinyLove.ExSendMyPriMsgRet.newBuilder()
        );
      }
    };
  }

  //回复一个纸条
  @Override
  public ListenableFuture<IPiece> sendMsg(
          ListenableFuture<IContent> content) {

    // Chains content, then the send request, then merging the returned piece as a newer one and
    // taking the server's total; the lock here covers only building the chain.
    synchronized (mutex) {
      ListenableFuture<ExTinyLove.ExSendMyPriMsgRet.Builder> future =
              Futures.transform(content,
                      ASYNC_SEND_PRI_MSG());
      return Futures.transform(future,
              new Function<ExTinyLove.ExSendMyPriMsgRet.Builder, IPiece>() {
                @Override
                public IPiece apply(ExTinyLove.ExSendMyPriMsgRet.Builder b) {
                  // The callback runs when the reply arrives, after the outer lock is released, so
                  // it locks again.
                  synchronized (mutex) {
                    IPiece p = F_TRAN_PIECE.apply(b.getPiece());
                    addMorePiecesToPriMsg(Lists.newArrayList(p));
                    allPriMsgSize = b.getAllPiecesSize();
                    return p;
                  }
                }
              });
    }
  }
  @Override
  public Contents.RoleCT role() {
    synchronized (mutex) {
      return Contents.Helper.TRANS_ROLE.apply(exPriMsg.getRole());
    }
  }
  @Override
  public ExCommon.Gender gender() {
    synchronized (mutex) {
      return exPriMsg.getGender();
    }
  }
  @Override
  public boolean isIgnore() {
    synchronized (mutex) {
      return exPriMsg.getIsIgnore();
    }
  }

  @Override
  public Optional<List<IPiece>> changes() {
    synchronized (mutex) {
      return Optional.fromNullable(changes);
    }
  }

  @Override
  public void clearChangesNotify() {
    synchronized (mutex) {
      changes = null;
    }
  }

  @Override
  public IPiece lastMsg() {
    synchronized (mutex) {
      // Highest seq, because of the reversed order; needs a cached piece.
      return allPieces.firstEntry().getValue();
    }
  }
  @Override
  public int allPriMsgSize() {
    synchronized (mutex) {
      return allPriMsgSize;
    }
  }
  @Override
  public String toString() {
    // allPriMsgSize and lastMsg each lock separately, so the values may come from different
    // moments.
    return MoreObjects.toStringHelper(this)
      .add("priMsgID", id()).add("moodID", getMood().id())
      .add("allPriMsgSize", allPriMsgSize())
      .add("lastMsg", lastMsg())
      .toString();
  }

  @Override
  public IMood getMood() {
    return mood;
  }
}
