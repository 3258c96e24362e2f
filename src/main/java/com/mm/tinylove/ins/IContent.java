/*
 * Implemented by the Contents types and IPriMsg.IPiece, which all supply display().
 */
package com.mm.tinylove.ins;

/**
 * 可显示的文字内容
 */
public interface IContent {

    public String display();
}
