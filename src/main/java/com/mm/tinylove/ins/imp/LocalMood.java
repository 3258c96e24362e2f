/*
 * A deprecated DefaultMood variant that never loads more agrees.
 */
package com.mm.tinylove.ins.imp;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.ins.IAgree;

import java.util.List;

@Deprecated
public class LocalMood extends DefaultMood {
	
	public LocalMood(ExTinyLove.ExMoodRet mood) {
		super(mood);
	}

	@Override
	public ListenableFuture<List<IAgree>> queryMoreAgree(int startIndex, int endIndex) {
		List<IAgree> c = Lists.newArrayList();
		return Futures.<List<IAgree>>immediateFuture(c);
	}
}
