package com.mm.tinylove.main;

import com.google.common.base.Objects;
import com.mm.tinylove.ins.IMood;

public class MoodBean {

	private IMood mood;
	
	private boolean refresh;

	/**
	 * @return the mood
	 */
	public IMood getMood() {
		return mood;
	}

	/**
	 * @param mood
	 * the mood to set
	 */
	public void setMood(IMood mood) {
		this.mood = mood;
	}

	/**
	 * @return the refresh flag
	 */
	public boolean isRefresh() {
		return refresh;
	}

	/**
	 * @param isRefresh the refresh flag to set
	 */
	public void setRefresh(boolean isRefresh) {
		this.refresh = isRefresh;
	}

	/**
	 * Hash and equality go by mood id alone, so the refresh flag is ignored; a mood must be set
	 * before either is called.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(mood.id());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MoodBean) {
			MoodBean mo = (MoodBean) o;
			return Objects.equal(mo.getMood().id(), getMood().id());
		}
		return super.equals(o);
	}

}
