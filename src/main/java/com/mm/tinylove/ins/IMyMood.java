/*
 * Marked deprecated; it only re-declares IMood.recentChanges with the same signature.
 */
package com.mm.tinylove.ins;

import com.google.common.base.Optional;

@Deprecated
public interface IMyMood extends IMood {
    @Override
    public Optional<IMoodChange> recentChanges();
}
