/*
 * Pairs a server change notice with the mood it concerns; agreeAdd and commentAdd return the sizes
 * of the notice's repeated agree and comment change fields.
 */
package com.mm.tinylove.ins.imp;

import com.mm.exchange.proto.ExTinyLove.ExMyMoodChange;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IMoodChange;

public class DefaultMoodChange implements IMoodChange {

	ExMyMoodChange change;
	IMood mood;

	DefaultMoodChange(ExMyMoodChange change, IMood mood) {
		this.change = change;
		this.mood = mood;
	}

	@Override
	public IMood mood() {
		return mood;
	}

	@Override
	public long agreeAdd() {
		return change.getAgreeChangesCount();
	}

	@Override
	public long commentAdd() {
		return change.getCommentChangesCount();
	}

}
