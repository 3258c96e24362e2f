/*
 * Lets a view be told whether sending a message to a given recipient succeeded or failed.
 */
package com.mm.tinylove.main.view;

import com.mm.tinylove.ITinyBaseView;

public interface MsgView extends ITinyBaseView {
	void sendMsgSucc(String to);
	void sendMsgFail(String to);
}
