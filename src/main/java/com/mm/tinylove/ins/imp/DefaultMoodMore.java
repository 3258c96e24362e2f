/*
 * Wraps a mood and the server's reply for it, answering the followed and ignore flags straight
 * from the stored reply; the mood is kept but never read.
 */
package com.mm.tinylove.ins.imp;

import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IMoodMore;

@Deprecated
public class DefaultMoodMore implements IMoodMore {
  IMood mood;
  ExTinyLove.ExMoodMoreRet more;
  public DefaultMoodMore(IMood mood, ExTinyLove.ExMoodMoreRet more) {
    this.mood = mood;
    this.more = more;
  }

  @Override
  public boolean has_followed() {
    return more.getHasFollowed();
  }

  @Override
  public boolean has_ignore() {
    return more.getHasIgnore();
  }
}
