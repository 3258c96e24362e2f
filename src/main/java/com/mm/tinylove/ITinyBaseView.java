/*
 * Lets a view receive a result message as a plain string.
 */
package com.mm.tinylove;

public interface ITinyBaseView {

    void showResult(String msg);

}
