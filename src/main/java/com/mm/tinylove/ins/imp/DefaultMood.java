/*
 * Wraps a server mood record (ExMoodRet) with client state: tags ("agrees") keyed by display text,
 * the user's own tag, a sorted set of loaded comments, an ignore flag and the latest change
 * notice. Accessors read the current record under the instance lock. Mutators such as agreeMood,
 * rollbackAgree and updatePriMsg rebuild the immutable message with toBuilder and swap it in.
 * Remote queries post protobuf requests through ProtocHttp and merge the decoded results into the
 * local collections, under the same lock, inside the future's transform. marshal and unmarshal
 * round-trip the record, the self tag and the tag map through base64 and Java serialization.
 */
package com.mm.tinylove.ins.imp;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.exchange.proto.ExTinyLove.ExComment;
import com.mm.exchange.proto.ExTinyLove.ExCommentListRet;
import com.mm.exchange.proto.ExTinyLove.ExCommentRet;
import com.mm.exchange.proto.ExTinyLove.ExMoodRet;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodChange;
import com.mm.exchange.proto.ExTinyLove.ExPage;
import com.mm.exchange.proto.ExTinyLove.ExPublishComment;
import com.mm.exchange.proto.ExTinyLove.ExPublishCommentRet;
import com.mm.exchange.proto.ExTinyLove.ExTag;
import com.mm.exchange.proto.ExTinyLove.ExTagListRet;
import com.mm.exchange.proto.ExTinyLove.ExTagRet;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.Constants;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents.CityCT;
import com.mm.tinylove.ins.Contents.PlainCT;
import com.mm.tinylove.ins.Contents.RoleCT;
import com.mm.tinylove.ins.Contents.StatuCT;
import com.mm.tinylove.ins.Contents.TimestampCT;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IComment;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IMoodChange;
import com.mm.tinylove.ins.IMoodMore;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.ISync;
import com.mm.tinylove.ins.IUrlImage;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMood implements IMood, Serializable, ISync<IMood> {

	/**
	 * Used by marshal and unmarshal to log a failure before rethrowing it.
	 */
	static Logger LOG = LoggerFactory.getLogger(DefaultMood.class);
	/**
	 * Shared by every instance and built once from Constants.DEFAULT_COMMENT_LIST with zero agree
	 * counts; getDefaultQueryComments shuffles it in place, so its order changes between calls.
	 */
	static final List<IAgree> s_query_comments = Lists.newArrayList();

	static {
		for (String s : Constants.DEFAULT_COMMENT_LIST) {
			s_query_comments.add(new DefaultAgree(new PlainCT(s), 0l));
		}
	}
	/**
	 * Converts a server tag into an agree; used for preview tags, the self tag and tags not yet
	 * held in allAgrees.
	 */
	static Function<ExTagRet, IAgree> F_TAG_2_AGREE = new Function<ExTagRet, IAgree>() {
		@Override
		public IAgree apply(ExTagRet tag) {
			return new DefaultAgree(tag);
		}
	};
	/**
	 * Public converter for mapping server moods to DefaultMood instances, for example with
	 * Lists.transform.
	 */
	public static Function<ExMoodRet, IMood> TRANS = new Function<ExMoodRet, IMood>() {
		@Override
		public DefaultMood apply(ExMoodRet mood) {
			return new DefaultMood(mood);
		}
	};

	/**
	 * Wraps a server comment in DefaultComment; used for publish results and for queried comment
	 * pages.
	 */
	static Function<ExCommentRet, IComment> F_TAG_2_COMM = new Function<ExCommentRet, IComment>() {
		@Override
		public IComment apply(ExCommentRet tag) {
			return new DefaultComment(tag);
		}
	};
	/**
	 * Newest comment first. allComments is a TreeSet with this comparator, so only comments with
	 * the same time, role and text compare equal, and only the first of those is kept.
	 */
	public static final Ordering<IComment> COMMETNS_ORDERING = Ordering
			.natural().reverse()
			.onResultOf(new Function<IComment, Long>(){
				@Override
				public Long apply(IComment input) {
					return input.time();
				}
			}).compound(Ordering.natural().onResultOf(new Function<IComment, String>(){
				@Override
				public String apply(IComment input) {
					return input.role() + ":" + input.comment().display();
				}
			}));

	/**
	 * Highest agree count first; ties have no defined order because the values come from a hash
	 * map.
	 */
	public static final Ordering<IAgree> AGREES_ORDERING = Ordering
			.natural().reverse()
			.onResultOf(new Function<IAgree, Long>(){
				@Override
				public Long apply(IAgree input) {
					return input.agreeNum();
				}
			});

	/**
	 * Filled only by queryMoreComment; a comment that arrives again on a later page is dropped by
	 * the set.
	 */
	SortedSet<IComment> allComments = Sets.newTreeSet(COMMETNS_ORDERING);

	/**
	 * Current server record; it is replaced as a whole rather than edited, because protobuf
	 * messages are immutable.
	 */
	ExMoodRet mood = null;

	/**
	 * The tag this user agreed with, or null; when set by init, updateTag or unmarshal, it is the
	 * same object held in allAgrees.
	 */
	IAgree selfTag = null;

	/**
	 * Keyed by the tag's display text, so a later tag with the same text replaces or updates the
	 * earlier entry.
	 */
	Map<String, IAgree> allAgrees = Maps.newHashMap();

	boolean isIgnore = false;

	/**
	 * Latest change notice from updateChanges; it stays null until one arrives.
	 */
	ExMyMoodChange changes = null;

	/**
	 * Leaves mood null, so accessors that read mood fail until unmarshal sets it.
	 */
	DefaultMood() {
	}

	public DefaultMood(ExMoodRet mood) {
		init(mood);
	}

	@Override
	public boolean isIgnore() {
		synchronized(this) {
			return isIgnore;
		}
	}

	public void updateChanges(ExMyMoodChange changes) {
		synchronized(this) {
			this.changes = changes;
		}
	}

	@Override
	public Optional<IMoodChange> recentChanges() {
		synchronized(this) {
			if (changes == null) {
				return Optional.absent();
			} else {
				// Builds a new wrapper on each call, pointing back to this mood.
				return Optional.of((IMoodChange)new DefaultMoodChange(changes, this));
			}
		}
	}

	@Override
	public Optional<Integer> frontColor() {
		// Unlike the other accessors, reads mood without taking the lock.
		return mood.hasFrontColor() ? Optional.of(mood.getFrontColor()) : Optional.<Integer>absent();
	}

	/**
	 * Neither clears allAgrees nor resets selfTag, so repeated calls merge tags by display text
	 * and keep an earlier self tag when the new record has none.
	 */
	private void init(ExMoodRet mood) {
		this.mood = mood;
		for (IAgree comment : Lists.transform(mood.getTagPreviewList(), F_TAG_2_AGREE)) {
			allAgrees.put(comment.comment().display(), comment);
		}
		if (mood.hasSelfTag()) {
			IAgree comment = F_TAG_2_AGREE.apply(mood.getSelfTag());
			allAgrees.put(comment.comment().display(), comment);
			selfTag = comment;
		}
	}

	@Override
	public boolean hasAgree() {
		synchronized (this) {
			return selfTag != null;
		}
	}

	@Override
	public Optional<IAgree> selfComment() {
		synchronized (this) {
			return Optional.fromNullable(selfTag);
		}
	}

	@Override
	public boolean canSendMsg() {
		synchronized (this) {
			// Messages can be sent only on other users' moods.
			return !mood.getIsSelf();
		}
	}

	@Override
	public boolean isSelfMood() {
		synchronized (this) {
			return mood.getIsSelf();
		}
	}

	@Override
	public PlainCT content() {
		synchronized (this) {
			return new PlainCT(mood.getContent());
		}
	}

	@Override
	public RoleCT role() {
		synchronized (this) {
			return new RoleCT(mood.getRole());
		}
	}

	@Override
	public TimestampCT createTime() {
		synchronized (this) {
			return new TimestampCT(Long.valueOf(0).toString());
		}
	}

	@Override
	public long timestamp() {
		return 0;
	}

	@Override
	public StatuCT statu() {
		synchronized (this) {
			return new StatuCT(mood.getState());
		}
	}

	@Override
	public CityCT city() {
		synchronized (this) {
			String city = mood.getCity();
			// an unknown city is shown as "Mars"
			if (city.equals("未知")) {
				city = "火星";
			}
			return new CityCT(city);
		}
	}

	@Override
	public Optional<IUrlImage> bgUrlImage() {
		synchronized (this) {
			if (mood.hasBgImage()) {
				// Adds the app's default image parameters to remote URLs; a file: URL keeps the
				// original image untouched.
				String url = mood.getBgImage().getUrl() + TinyLoveApplication.getDefaultImageParams();
				if (!url.startsWith("file:")) {
					return Optional.of((IUrlImage) new DefaultUrlImage(mood.getBgImage().toBuilder().setUrl(url).build()));
				} else {
					return Optional.of((IUrlImage) new DefaultUrlImage(mood.getBgImage()));
				}
					
			} else {
				return Optional.absent();
			}
		}
	}

	@Override
	public Optional<Integer> bgColor() {
		synchronized (this) {
			if (mood.hasBgColor()) {
				return Optional.of(mood.getBgColor());
			} else {
				return Optional.absent();
			}
		}
	}

	@Override
	public Optional<IAgree> hotComment() {
		synchronized (this) {
			if (allAgrees.size() == 0) {
				return Optional.absent();
			} else {
				// Taking the minimum under the descending-count ordering picks the largest
				// agreeNum; for example, counts 3, 7 and 5 give the tag with 7.
				IAgree c = Collections.min(allAgrees.values(), AGREES_ORDERING);
				return Optional.<IAgree>fromNullable(c);
			}
		}
	}

	@Override
	public Long id() {
		synchronized (this) {
			return Long.valueOf(mood.getId());
		}
	}

	@Override
	public ListenableFuture<IComment> publishComment(RoleCT role,
			PlainCT content, Gender gender) {
		// Sends the mood id as a string; the future yields the comment the server returns, which
		// is not added to allComments.
		ListenableFuture<ExPublishCommentRet.Builder> comment = ProtocHttp.doPost(TinyLoveUrl.publishComment
				, ExPublishComment.newBuilder().setRole(role.toString())
				.setMoodId(id().toString()).setGender(gender).setContent(content.toString()).build()
				, ExPublishCommentRet.newBuilder());
		return Futures.transform(comment, new Function<ExPublishCommentRet.Builder, IComment>(){
			@Override
			public IComment apply(ExPublishCommentRet.Builder input) {
				return F_TAG_2_COMM.apply(input.build().getComment());
			}});
	}

	/**
	 * Offered only while the user has not agreed yet. Returns half the defaults in random order,
	 * each wrapped in a new DefaultAgree.
	 */
	@Override
	public List<IAgree> getDefaultQueryComments() {
		List<IAgree> r;
		if (hasAgree()) {
			r = ImmutableList.of();
		} else {
			r = Lists.newArrayList();
			// Seeds Random with the current time; taking size / 2 rounds down, so 7 defaults yield
			// 3.
			Collections.shuffle(s_query_comments, new Random(System.currentTimeMillis()));
			for (IAgree i : s_query_comments.subList(0, s_query_comments.size() / 2)) {
				r.add(new DefaultAgree((DefaultAgree) i));
			}
		}
		return r;
	}

	@Override
	public List<IAgree> queryLocalAgree() {
		synchronized (this) {
			List<IAgree> clist = Lists.newArrayList(allAgrees.values());
			// Sorted by descending agree count.
			Collections.sort(clist, AGREES_ORDERING);
			return clist;
		}
	}

	@Override
	public List<IComment> queyLocalComment() {
		synchronized (this) {
			// Returns a copy so callers can iterate without holding the lock.
			return Lists.<IComment>newArrayList(allComments);
		}
	}

	@Override
	public ListenableFuture<List<IComment>> queryMoreComment(int startIndex, int endIndex) {
		ListenableFuture<ExCommentListRet.Builder> tags = ProtocHttp.doPost(TinyLoveUrl.queryComment
				, ExComment
				.newBuilder()
				.setMoodId(id().toString())
				.setPage(ExPage.newBuilder().setStartIndex(startIndex).setEndIndex(endIndex))
				.build()
				, ExCommentListRet.newBuilder());
		ListenableFuture<List<IComment>> ret = Futures.transform(tags, new Function<ExCommentListRet.Builder, List<IComment>>(){
			@Override
			public List<IComment> apply(ExCommentListRet.Builder b) {
				List<IComment> cs = Lists.newArrayList();
				synchronized (DefaultMood.this) {
					for (IComment r : Lists.transform(b.getCollectionsList(), F_TAG_2_COMM)) {
						// add returns false for a comment whose time, role and text are already
						// present, so only new comments reach the returned list.
						if (allComments.add(r)) {
							cs.add(r);
						}
					}
				}
				return cs;
			}});
		return ret;
	}

	/**
	 * Caller must hold the lock. An existing entry is updated in place and returned, so objects
	 * already handed out see the new count; a missing tag is created and stored.
	 */
	private IAgree updateTag(ExTagRet tag) {
		
		IAgree comment = allAgrees.get(tag.getTagContent());
		if (comment == null) {
			comment = F_TAG_2_AGREE.apply(tag);
			allAgrees.put(comment.comment().toString(), comment);
		} else {
			((DefaultAgree)comment).update(tag);
		}
		return comment;
	}

	public void updateIgnore(boolean ignore) {
		synchronized(this) {
			this.isIgnore = ignore;
		}
	}

	@Override
	public ListenableFuture<List<IAgree>> queryMoreAgree(int startIndex, int endIndex) {
		// Posts to query_comment for tag pages, not to queryComment, which comments use.
		ListenableFuture<ExTagListRet.Builder> tags = ProtocHttp.doPost(TinyLoveUrl.query_comment
				, ExTag
				.newBuilder()
				.setMoodId(id().toString())
				.setPage(ExPage.newBuilder().setStartIndex(startIndex).setEndIndex(endIndex))
				.build()
				, ExTagListRet.newBuilder());
		ListenableFuture<List<IAgree>> ret = Futures.transform(tags, new Function<ExTagListRet.Builder, List<IAgree>>(){
			@Override
			public List<IAgree> apply(ExTagListRet.Builder b) {
				List<IAgree> cs = Lists.newArrayList();
				synchronized (DefaultMood.this) {
					for (ExTagRet tag : b.getTagCollectionsList()) {
						// Each returned tag is merged into allAgrees; the list keeps the server's
						// order.
						cs.add(updateTag(tag));
					}
					if (b.hasSelfTag()) {
						// The self tag is merged too and appended only if this page did not
						// already hold it, so the list never carries it twice.
						selfTag = updateTag(b.getSelfTag());

						if (!cs.contains(selfTag)) {
							cs.add(selfTag);
						}
					}
					return cs;
				}
			}});
		return ret;
	}

	@Override
	public String toString() {
		// Each accessor locks separately, so the fields may reflect different states if another
		// thread updates in between.
		return MoreObjects.toStringHelper(super.toString())
				.add("id", id())
				.add("role", role().display())
				.add("statu", statu().display())
				.add("city", city().display())
				.add("primsg", this.getRelatePriMsg().orNull())
				.add("selfTag", selfComment().isPresent() ? selfComment().get().comment().toString() : "null")
				.add(bgColor().isPresent() ? "bgColor" : "bgUriImage", bgColor().isPresent() ? bgColor().get() : bgUrlImage().orNull())
				.add("content", content().display())
				.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Only the server id counts, so two instances of the same mood with different local state
		// are equal.
		if (o instanceof DefaultMood) {
			DefaultMood mood = (DefaultMood) o;
			if (mood.id().equals(this.id())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id());
	}

	@Override
	public Optional<String> getRelatePriMsg() {
		synchronized (this) {
			if (Strings.isNullOrEmpty(mood.getPriMsgId())) {
				return Optional.absent();
			}
			return Optional.<String>of(mood.getPriMsgId());
		}
	}

	@Override
	public Optional<Gender> gender() {
		synchronized (this) {
			return Optional.fromNullable(mood.getGender());
		}
	}

	public void agreeMood(IAgree comment) {
		synchronized(this) {
			// Raises the tag's own count, then merges it through updateTag so the map entry,
			// existing or new, gets the new value; for example, a default tag at 0 becomes 1.
			long incrComment = 1 + comment.agreeNum();
			((DefaultAgree)comment).comment = ((DefaultAgree)comment).comment.toBuilder().setAgreeNum(incrComment).build();
			IAgree comment1 = updateTag(((DefaultAgree)comment).comment);
			ExMoodRet.Builder builder = mood.toBuilder().setTotalAgreeNum(1 + mood.getTotalAgreeNum());
			// first agree on this tag adds a new tag to the mood
			if (comment1.agreeNum() == 1) {
				builder.setTotalTagNum(1 + mood.getTotalTagNum());
			}
			// The agreed tag becomes the self tag.
			selfTag = comment1;
			mood = builder.build();
		}
	}

	/**
	 * Reverses agreeMood. A tag whose count would drop to 0 is removed and the tag total falls by
	 * one; otherwise its count is lowered and merged. Either way the self tag is cleared and the
	 * agree total falls by one.
	 */
	public synchronized void rollbackAgree(IAgree comment) {
		long incrComment = comment.agreeNum() - 1;
		ExMoodRet.Builder builder = mood.toBuilder().setTotalAgreeNum(mood.getTotalAgreeNum() - 1);
		if (incrComment == 0) {
			allAgrees.remove(comment.comment().display());
			builder.setTotalTagNum(mood.getTotalTagNum() - 1);
		} else {
			((DefaultAgree)comment).comment = ((DefaultAgree)comment).comment.toBuilder().setAgreeNum(incrComment).build();
			updateTag(((DefaultAgree)comment).comment);
		}
		selfTag = null;
		mood = builder.build();
	}

	/**
	 * The self tag goes through updateTag, so the object already held in the map is kept and
	 * refreshed.
	 */
	public void update(ExMoodRet mood) {
		synchronized(this) {
			init(mood);
			if (mood.hasSelfTag()) {
				selfTag = updateTag(mood.getSelfTag());
			}
		}
	}

	public void updateHasFollow(boolean isFollow) {
		synchronized (this) {
			mood = mood.toBuilder().setHasFollow(isFollow).build();
		}
	}

	public void updatePriMsg(IPriMsg primsg) {
		synchronized (this) {
			if (primsg == null) {
				// Clearing the private message also marks the mood as not followed; setting one
				// marks it as followed.
				mood = mood.toBuilder().setHasFollow(false).clearPriMsgId().build();
			} else {
				mood = mood.toBuilder().setHasFollow(true).setPriMsgId(primsg.id()).build();
			}
		}
	}

	@Override
	public long getAllAgreeNum() {
		synchronized (this) {
			return mood.getTotalAgreeNum();
		}
	}

	@Override
	public long getAllTagsNum() {
		synchronized (this) {
			return mood.getTotalTagNum();
		}
	}

	@Override
	public long getFollowNum() {
		synchronized (this) {
			return mood.getFollowNum();
		}
	}

	@Override
	public ListenableFuture<IMoodMore> queryMoodMore() {
		// This object already holds the extra data, so no request is made.
		return Futures.<IMoodMore>immediateFuture(this);
	}

	@Override
	public boolean has_followed() {
		synchronized (this) {
			return mood.getHasFollow();
		}
	}

	@Override
	public boolean has_ignore() {
		return false;
	}

	@Override
	public Optional<IUrlImage> thumbUrlImage() {
		synchronized (this) {
			if (mood.hasBgImage()) {
				// Thumbnails ask for a 50×50 JPEG through URL query parameters; file: URLs are
				// left unchanged.
				String url = mood.getBgImage().getUrl() + "?width=50&height=50&format=jpeg";
				if (!url.startsWith("file:")) {
					return Optional.of((IUrlImage) new DefaultUrlImage(mood.getBgImage().toBuilder().setUrl(url).build()));
				} else {
					return Optional.of((IUrlImage) new DefaultUrlImage(mood.getBgImage()));
				}
					
			} else {
				return Optional.absent();
			}
		}
	}

	@Override
	public String marshal() {
		synchronized (this) {
			// protobuf messages are stored base64-encoded in a serialized map
			Map<String, String> dumpObj = Maps.newHashMap();
			if (mood != null) {
				dumpObj.put("mood", BaseEncoding.base64().encode(mood.toByteArray()));
			}
			if (selfTag != null) {
				dumpObj.put("selfTag", BaseEncoding.base64().encode(((DefaultAgree)selfTag).comment.toByteArray()));
			}
			if (allAgrees.size() != 0) {
				String s = Joiner.on(",")
						.join(Iterators.transform(allAgrees.values().iterator(), new Function<IAgree, String>(){
							@Override
							public String apply(IAgree input) {
								DefaultAgree c = (DefaultAgree)input;
								return BaseEncoding.base64().encode(c.comment.toByteArray());
							}}));
				dumpObj.put("syncSortComment", s);
			}
			ByteArrayOutputStream bytes = null;
			ObjectOutputStream out = null;
			try {
				bytes = new ByteArrayOutputStream();
				out = new ObjectOutputStream(bytes);
				out.writeObject(dumpObj);
				// The serialized map is base64-encoded again, so the whole dump is a plain string.
				return BaseEncoding.base64().encode(bytes.toByteArray());
			} catch (Throwable e) {
				LOG.error("", e);
				// Any failure is logged and rethrown unchecked.
				throw new RuntimeException(e);
			} finally {
				if (bytes != null) {
					try {
						bytes.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	@Override
	public void unmarshal(String dump) {
		ByteArrayInputStream bytes = null;
		ObjectInputStream in = null;
		try {
			bytes = new ByteArrayInputStream(BaseEncoding.base64().decode(dump));
			in = new ObjectInputStream(bytes);
			Map<String, String> objDump = (Map<String, String>) in.readObject();
			ExMoodRet mood = ExMoodRet.parseFrom(BaseEncoding.base64().decode(objDump.get("mood")));
			// init restores the preview tags and the self tag from the record; the stored tag list
			// then overlays them by display text.
			init(mood);
			{
				String selfTag = objDump.get("selfTag");
				ExTagRet selfTagComment = null;
				if (selfTag != null) {
					selfTagComment = ExTagRet.parseFrom(BaseEncoding.base64().decode(selfTag));
				}
				String syncSortComment = objDump.get("syncSortComment");
				if (syncSortComment != null) {
					// Lists.transform is lazy, so each entry is parsed as the loop reaches it, and
					// one bad entry aborts the whole unmarshal.
					List<IAgree> comment = Lists.transform(Splitter.on(",").splitToList(syncSortComment), new Function<String, IAgree>(){

						@Override
						public IAgree apply(String input) {

							try {
								ExTagRet tag = ExTagRet.parseFrom(BaseEncoding.base64().decode(input));
								return new DefaultAgree(tag);
							} catch (InvalidProtocolBufferException e) {
								throw new RuntimeException(e);
							}
						}});
					for (IAgree c : comment) {
						// The self tag is matched by text, so selfTag becomes the same object that
						// is stored in allAgrees.
						if (selfTagComment != null && c.comment().display().equals(selfTagComment.getTagContent())) {
							this.selfTag = c;
						}
						allAgrees.put(c.comment().display(), c);
					}
				}
			}
		} catch (Throwable e) {
			LOG.error("", e);
			// The original exception survives only in the log entry written just above.
			throw new RuntimeException();
		} finally {
			if (bytes != null) {
				try {
					bytes.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
