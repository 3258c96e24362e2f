/*
 * Keeps small pieces of per-user state in Android SharedPreferences, each wrapped as an IProp
 * whose query returns a future of an Optional and whose refresh writes a new value back. init must
 * run first: it builds one static instance per property, and the getters throw from checkNotNull
 * when it has not run. Single values are cached in memory after their first successful read. Role
 * and status lists merge stored strings with built-in defaults. The mood set and the read-id
 * strings are read on Tasks executors, and preQuery loads the cached properties ahead of time on a
 * background thread.
 */
package com.mm.tinylove.ins.imp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.Message;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.Constants;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.ISync;
import com.mm.util.marshal.Protoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSync {

	/**
	 * One value stored as a string under propKey in the "ty.user.prop" file. Subclasses turn the
	 * string into a value in apply, and toTransform turns the value back into a string, so
	 * apply(toTransform(x)) must rebuild x.
	 */
	private static abstract class AbsProp<T> implements IProp<T>, Function<String, T> {

		static String PREF_FILE_NAME = "ty.user.prop";

		String propKey;

		/**
		 * Volatile so that a value set by refresh on one thread is seen by query on another. A
		 * null means nothing is loaded, so an absent key is read again from preferences on every
		 * query.
		 */
		volatile T propValue = null;

		Context ctx;

		public AbsProp(Context ctx, String propKey) {
			super();
			this.ctx = ctx;
			this.propKey = propKey;
		}

		@Override
		public abstract T apply(String pref);

		@Override
		public ListenableFuture<Optional<T>> query() {
			// The read happens on the calling thread, and the returned future is already complete.
			if (propValue == null) {
				String prop = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(propKey, null);
				try {
					if (prop != null) {
						propValue = apply(prop);
					}
				}catch (Throwable e) {
					LOG.error("", e);
					propValue = null;
				}
			}
			return Futures.immediateFuture(Optional.fromNullable(propValue));
		}
		
		/**
		 * GenderProp relies on this default, so the enum's toString must give a name that valueOf
		 * accepts.
		 */
		public String toTransform(T t) {
			return t.toString();
		}

		@Override
		public void refresh(T t) {
			// The cache is set before the asynchronous apply() write, so a query in this process
			// sees the new value at once. A null clears both the cache and the stored key.
			propValue = t;
			SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
			if (t != null) {
				editor.putString(propKey, toTransform(t));
			} else {
				editor.remove(propKey);
			}
			editor.apply();

		}
	}
	
	/**
	 * Stores protobuf messages in Protoc.marshal string form, and subclasses read them back with
	 * Protoc.unmarshal in apply.
	 */
	static abstract class ProtocProp<T extends Message> extends AbsProp<T> {
		public ProtocProp(Context ctx, String propKey) {
			super(ctx, propKey);
		}
		@Override
		public String toTransform(T t) {
			return Protoc.marshal(t);
		}
	}

	private static class RoleProp extends AbsProp<Contents.RoleCT> {

		public RoleProp(Context ctx) {
			super(ctx, "prop.role");
		}

		@Override
		@Deprecated
		public Contents.RoleCT apply(String pref) {
			return new Contents.RoleCT(pref);
		}

	}
	
	private static class StatuProp extends AbsProp<Contents.StatuCT> {

		public StatuProp(Context ctx) {
			super(ctx, "prop.statu");
		}

		@Override
		@Deprecated
		public Contents.StatuCT apply(String pref) {
			return new Contents.StatuCT(pref);
		}

	}
	
	private static class CityProp extends AbsProp<Contents.CityCT> {

		public CityProp(Context ctx) {
			super(ctx, "prop.city");
		}

		@Override
		@Deprecated
		public Contents.CityCT apply(String pref) {
			return new Contents.CityCT(pref);
		}

	}
	
	private static class GenderProp extends AbsProp<ExCommon.Gender> {

		public GenderProp(Context ctx) {
			super(ctx, "prop.gender");
		}

		@Override
		@Deprecated
		public ExCommon.Gender apply(String pref) {
			return ExCommon.Gender.valueOf(pref);
		}
	}
	
	private static class LastQueryMoodTypeProp  
	extends ProtocProp<ExTinyLove.ExPage>{
		
		public LastQueryMoodTypeProp(Context ctx, ExTinyLove.ExMoodList.MoodType mtype) {
			// One key per mood type, for example HOT gives "prop.HOT.query".
			super(ctx, String.format("prop.%s.query", mtype.name()));
		}

		@Override
		public ExTinyLove.ExPage apply(String pref) {
			return Protoc.unmarshal(ExTinyLove.ExPage.newBuilder(), pref).build();
		}
	}
	
	/**
	 * The string is stored and returned unchanged.
	 */
	private static class LastAccessTimeProp extends AbsProp<String> {
		public LastAccessTimeProp(Context ctx) {
			super(ctx, "prop.last_access");
		}

		@Override
		public String apply(String pref) {
			return pref;
		}
	}
	
	private static class RoleList extends AbsPropList<Contents.RoleCT> {

		public RoleList(Context ctx, ExCommon.Gender gender, String [] defaultRoleList) {
			// One stored list per gender: the key is "prop.role.list." followed by the gender's
			// toString.
			super(ctx, "prop.role.list." + gender.toString(), defaultRoleList);
		}

		@Override
		public Contents.RoleCT apply(String pref) {
			return new Contents.RoleCT(pref);
		}
	}
	
	private static class StatuList extends AbsPropList<Contents.StatuCT> {
		public StatuList(Context ctx, String [] defaultStatuList) {
			super(ctx, "prop.statu.list", defaultStatuList);
		}

		@Override
		public Contents.StatuCT apply(String pref) {
			return new Contents.StatuCT(pref);
		}
	}

	
	/**
	 * Stores a set of moods in the "ty.moods.storage" file with one entry per mood. Each mood is
	 * written with its ISync marshal string and read back as a DefaultMood.
	 */
	private static class IMoodSerailProp implements
			IProp<Set<IMood>> {

		Context ctx;

		static final String PREF_FILE_NAME = "ty.moods.storage";
		static Function<IMood, String> F_M2S = new Function<IMood, String>() {
			@Override
			public String apply(IMood m) {
				// Throws ClassCastException for an IMood that does not implement ISync.
				ISync s = (ISync)m;
				return s.marshal();
			}
		};

		static Function<String, IMood> F_S2M = new Function<String, IMood>() {
			@Override
			public IMood apply(String s) {
				DefaultMood m = new DefaultMood();
				m.unmarshal(s);
				return m;
			}
		};

		public IMoodSerailProp(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public ListenableFuture<Optional<Set<IMood>>> query() {
			// The read runs on the schedule executor, so the caller gets a future that is not yet
			// complete.
			ListeningExecutorService s = Tasks
					.getTasksScheduleExecutorService();
			ListenableFuture<Optional<Set<IMood>>> future = s
					.submit(new Callable<Optional<Set<IMood>>>() {
						@Override
						public Optional<Set<IMood>> call() throws Exception {
							@SuppressWarnings("unchecked")
							Map<String, Object> prop = (Map<String, Object>) ctx
									.getSharedPreferences(PREF_FILE_NAME,
											Context.MODE_PRIVATE).getAll();
							if (prop != null) {
								try {
									// moods are stored under the keys "0", "1", ... in order
									List<IMood> moods = new ArrayList<IMood>(
											prop.size());
									// Requires the keys to run from "0" to size-1 without gaps. A
									// missing key makes get return null, and toString then throws
									// into the catch below.
									for (int i = 0; i < prop.size(); i++) {
										moods.add(F_S2M.apply(prop.get(""+i).toString()));
									}
									// A LinkedHashSet keeps the stored order and drops any mood
									// equal to an earlier one.
									Set<IMood> ms = Sets
											.newLinkedHashSet(moods);
									return Optional.fromNullable(ms);
								} catch (Throwable e) {
									LOG.error("rebuild moods failed", e);
									// Any failure wipes the whole file with a synchronous commit.
									// This call returns absent, and the next query finds no
									// entries and returns an empty set.
									ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
								}
							}
							return Optional.absent();
						}
					});
			return future;
		}

		@Override
		public void refresh(Set<IMood> t) {
			SharedPreferences.Editor sp = ctx.getSharedPreferences(PREF_FILE_NAME,
					Context.MODE_PRIVATE).edit();
			int i = 0;
			// Moods are written in iteration order, so query rebuilds the same order. t must not
			// be null. The keys of a larger set saved before are cleared first.
			sp.clear();
			for (IMood m : t) {
				sp.putString(String.valueOf(i++), F_M2S.apply(m));
			}
			sp.apply();
		}
	}

	/**
	 * A list of strings seeded with defaults and stored as a string set under propKey in
	 * "ty.user.prop.list". The front of the list holds the most recently added entries. T values
	 * are made from the strings by apply on each query, and refresh stores toString, so apply must
	 * accept what toString gives.
	 */
	private static abstract class AbsPropList<T> implements IProp<List<T>>,
			Function<String, T> {
		
		static String PREF_FILE_NAME = "ty.user.prop.list";

		String propKey;

		LinkedList<String> propValue = null;
		
		/**
		 * The stored set is merged into the list only on the first query of each instance.
		 */
		boolean firstQuery = true;

		Context ctx;

		public AbsPropList(Context ctx, String propKey, String[] defaultProValue) {
			super();
			this.ctx = ctx;
			this.propKey = propKey;
			propValue = Lists.<String>newLinkedList(Arrays.asList(defaultProValue));
		}

		@Override
		public abstract T apply(String pref);

		@Override
		public synchronized ListenableFuture<Optional<List<T>>> query() {			
			if (firstQuery) {
				firstQuery = false;
				// merge stored values in front of the defaults, keeping at most MAX_TRIM_PROP entries
				Set<String> d = Sets.newHashSet();
				// When the key is missing, the default returned is the set of the current
				// defaults, so the merge adds nothing.
				Set<String> prop = ctx
						.getSharedPreferences(PREF_FILE_NAME,
								Context.MODE_PRIVATE).getStringSet(propKey,
								Sets.<String> newHashSet(propValue));
				LOG.debug("load tag list from pref:key:{}, value{}", propKey, prop);
				if (prop != d) {
					// Each stored string not yet present is pushed to the front, and the list is
					// cut from the back to MAX_TRIM_PROP. For example, 48 defaults plus 5 new
					// stored strings reach 51 on the third addition, so 3 defaults are dropped and
					// all 5 new strings stay. Iteration order over the set is unspecified.
					for (String s : prop) {
						if (!propValue.contains(s)) {
							propValue.addFirst(s);
							if (propValue.size() > MAX_TRIM_PROP) {
								propValue.removeLast();
							}
						}
					}
				}
			}
			
			// Lists.transform is a lazy view, so copying it runs apply now and gives the caller a
			// list that the shuffle below and later refreshes cannot change.
			List<T> ret = Lists.newArrayList(Lists.transform(propValue, this));
			ListenableFuture<Optional<List<T>>> future = Futures
					.immediateFuture(Optional.of(ret));

			// Shuffling after the snapshot makes the next query return a different order. It also
			// means later removeLast calls drop a random entry rather than the oldest one.
			Collections.shuffle(propValue);
			return future;
		}

		@Override
		public synchronized void refresh(List<T> t) {
			boolean hasRefresh = false;
			// Removing before addFirst keeps each string once. For [a, b], b ends first and a
			// second. An empty list writes nothing.
			for (T tt : t) {
				propValue.remove(tt.toString());
				propValue.addFirst(tt.toString());
				hasRefresh = true;

				if (propValue.size() > MAX_TRIM_PROP) {
					propValue.removeLast();
				}
			}
			if (hasRefresh == true) {
				SharedPreferences.Editor editor = ctx
						.getSharedPreferences(PREF_FILE_NAME,
								Context.MODE_PRIVATE).edit();
				// Only membership is saved, not order, because the list is stored as a set.
				editor.putStringSet(propKey, Sets.<String> newHashSet(propValue));
				editor.apply();
			}
		}
	}

	/**
	 * One string per mood type in "ty.reads.id.list" under "prop.key.ids." plus the type, with no
	 * in-memory cache.
	 */
	static private class ReadsIdsList implements
	IProp<String> {

		static String PREF_FILE_NAME = "ty.reads.id.list";

		String propKey;

		Context ctx;

		public ReadsIdsList(Context ctx, ExTinyLove.ExMoodList.MoodType mtype) {
			super();
			this.ctx = ctx;
			this.propKey = "prop.key.ids." + mtype.toString();
		}

		@Override
		public synchronized ListenableFuture<Optional<String>> query() {
			ListeningExecutorService s = Tasks
					.getTasksExecutorService();
			ListenableFuture<Optional<String>> future = s
					.submit(new Callable<Optional<String>>() {
						@Override
						public Optional<String> call() throws Exception {
							String prop = ctx
									.getSharedPreferences(PREF_FILE_NAME,
											Context.MODE_PRIVATE).getString(propKey, null);
							return Optional.fromNullable(prop);
						}
					});
			return future;
		}

		@Override
		public synchronized void refresh(String t) {
			SharedPreferences.Editor editor = ctx
					.getSharedPreferences(PREF_FILE_NAME,
							Context.MODE_PRIVATE).edit();
			// A null removes the key, so the next query returns absent.
			if (t != null) {
				editor.putString(propKey, t.toString());			
			} else {
				editor.remove(propKey);
			}
			editor.apply();
		}
	}

	/**
	 * query yields absent when nothing is stored, and refresh replaces the stored value.
	 */
	public static interface IProp<T> {
		public ListenableFuture<Optional<T>> query();

		public void refresh(T t);
	}

	static Logger LOG = LoggerFactory.getLogger(DefaultSync.class);

	/**
	 * Upper bound on the length of each AbsPropList.
	 */
	static int MAX_TRIM_PROP = 50;

	static private RoleProp s_role_prop;

	static private StatuProp s_statu_prop;

	static private CityProp s_city_prop;

	static private GenderProp s_gender_prop;

	static private RoleList s_role_male_list;

	static private RoleList s_role_female_list;
	
	static private StatuList s_statu_list;

	static private IMoodSerailProp s_imood_list;
	
	static private ReadsIdsList s_reads_id_recommend;
	static private ReadsIdsList s_reads_id_hot;
	static private ReadsIdsList s_reads_id_city;
	
	static private LastAccessTimeProp s_last_access_time_prop;
	
	/**
	 * Null until init. getLastQueryProp does not check for this, so calling it earlier throws
	 * NullPointerException.
	 */
	static private ImmutableMap<ExTinyLove.ExMoodList.MoodType, LastQueryMoodTypeProp> s_queryMoodTypeProp = null;		

	private DefaultSync() {
	}

	/**
	 * Replaces every instance, so calling it again discards values already cached in memory. Each
	 * prop keeps ctx for its whole lifetime.
	 */
	public static void init(final Context ctx) {
		s_role_prop = new RoleProp(ctx);
		s_statu_prop = new StatuProp(ctx);
		s_city_prop = new CityProp(ctx);
		s_gender_prop = new GenderProp(ctx);

		s_role_male_list = new RoleList(ctx, ExCommon.Gender.MALE, Constants.DEFAULT_MALE_ROLE_LIST);
		s_role_female_list = new RoleList(ctx, ExCommon.Gender.FEMALE, Constants.DEFAULT_FEMALE_ROLE_LIST);
		s_statu_list = new StatuList(ctx, Constants.DEFAULT_STATU_LIST);
		
		s_reads_id_recommend = new ReadsIdsList(ctx, ExTinyLove.ExMoodList.MoodType.RECOMMAND);
		s_reads_id_hot = new ReadsIdsList(ctx, ExTinyLove.ExMoodList.MoodType.HOT);
		s_reads_id_city = new ReadsIdsList(ctx, ExTinyLove.ExMoodList.MoodType.CITY);
			
		s_imood_list = new IMoodSerailProp(ctx);
		
		s_last_access_time_prop = new LastAccessTimeProp(ctx);
		
		ImmutableMap.Builder<ExTinyLove.ExMoodList.MoodType, LastQueryMoodTypeProp> builder = ImmutableMap.builder();
		// Builds one LastQueryMoodTypeProp for every MoodType value.
		for (ExTinyLove.ExMoodList.MoodType t : Lists.newArrayList(ExTinyLove.ExMoodList.MoodType.values())) {
			builder.put(t, new LastQueryMoodTypeProp(ctx, t));
		}
		s_queryMoodTypeProp = builder.build();
	}

	/**
	 * Runs the first query of the single-value props and the role and status lists so that later
	 * calls are served from memory. The inner futures are ignored. The moods, read ids, last
	 * access time and last query props are not loaded here.
	 */
	public static ListenableFuture<?> preQuery() {
		ListeningExecutorService s = Tasks.getTasksExecutorService();
		return s.submit(new Runnable() {
			@Override
			public void run() {
				s_role_prop.query();
				s_statu_prop.query();
				s_city_prop.query();
				s_gender_prop.query();

				s_role_male_list.query();
				s_role_female_list.query();
				s_statu_list.query();					
			}
		});
	}

	public static IProp<String> getLastAccessTimeProp() {
		return Preconditions.checkNotNull(s_last_access_time_prop, "need to invoke init(context) before");
	}
	public static IProp<ExTinyLove.ExPage> getLastQueryProp(ExTinyLove.ExMoodList.MoodType type) {
		return s_queryMoodTypeProp.get(type);
	}
	public static IProp<Contents.RoleCT> getRoleProp() {
		return Preconditions
				.checkNotNull(s_role_prop, "need to invoke init(context) before");
	}

	public static IProp<Contents.StatuCT> getStatuProp() {
		return Preconditions.checkNotNull(s_statu_prop,
				"need to invoke init(context) before");
	}

	public static IProp<Contents.CityCT> getCityProp() {
		return Preconditions
				.checkNotNull(s_city_prop, "need to invoke init(context) before");
	}
	public static IProp<ExCommon.Gender> getGenderProp() {
		return Preconditions
				.checkNotNull(s_gender_prop, "need to invoke init(context) before");
	}
	
	public static IProp<List<Contents.RoleCT>> getRoleList(ExCommon.Gender gender) {
		IProp<List<Contents.RoleCT>> prop = null;
		if (gender == ExCommon.Gender.MALE) {
			prop = Preconditions.checkNotNull(s_role_male_list,
					"need to invoke init(context) before");
		} else if (gender == ExCommon.Gender.FEMALE) {
			prop = Preconditions.checkNotNull(s_role_female_list,
					"need to invoke init(context) before");
		} else {
			// A gender other than MALE or FEMALE throws VerifyException.
			Verify.verify(false);
		}
		return prop;
	}
	
	public static IProp<List<Contents.StatuCT>> getStatuList() {
		return Preconditions.checkNotNull(s_statu_list,
				"need to invoke init(context) before");
	}

	public static IProp<Set<IMood>> getDefaultMoodsList() {
		return Preconditions.checkNotNull(s_imood_list,
				"need to invoke init(context) before");
	}
	
	public static IProp<String> getReadsIdsString(ExTinyLove.ExMoodList.MoodType mtype) {
		IProp<String> prop = null;
		switch (mtype) {
		case RECOMMAND:
			prop = Preconditions.checkNotNull(s_reads_id_recommend,
					"need to invoke init(context) before");
			break;
		case HOT:
			prop = Preconditions.checkNotNull(s_reads_id_hot,
					"need to invoke init(context) before");
			break;
		case CITY:
			prop = Preconditions.checkNotNull(s_reads_id_city,
					"need to invoke init(context) before");
			break;
		default:
			// Only RECOMMAND, HOT and CITY have read-id props; any other type throws
			// VerifyException.
			Verify.verify(false);
		}
		
		return prop;
	}
}
