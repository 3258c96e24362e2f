/*
 * Exposes a count and a plain-text comment, used by IMood's agree and comment queries.
 */
package com.mm.tinylove.ins;

public interface IAgree {

    public long agreeNum();

    public Contents.PlainCT comment();
}
