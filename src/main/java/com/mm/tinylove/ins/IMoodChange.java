package com.mm.tinylove.ins;

/**
 * 用于表示一条 mood 最近的变更信息，被改变的 mood 通过 {@link #mood()} 获取
 * 
 */
public interface IMoodChange {

    public IMood mood();

    /**
     * Counts added to the mood returned by mood(), as a recent change.
     */
    public long agreeAdd();

    public long commentAdd();
}
