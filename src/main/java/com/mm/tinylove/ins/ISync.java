/*
 * Pairs marshal(), which returns a String, with unmarshal(String), which accepts one.
 */
package com.mm.tinylove.ins;

public interface ISync<T> {
    /**
     * 把现在对象的全部信息编组到 String
     */
    public String marshal();

    public void unmarshal(String s);
}
