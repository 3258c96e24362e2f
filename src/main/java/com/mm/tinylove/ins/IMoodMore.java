/*
 * Two boolean flags, inherited by IMood and returned by IMood.queryMoodMore.
 */
package com.mm.tinylove.ins;

public interface IMoodMore {
    public boolean has_followed();

    public boolean has_ignore();
}
