/*
 * Image reference given as a URI string plus integer width and height.
 */
package com.mm.tinylove.ins;

public interface IUrlImage {

    public String uri();

    public int width();

    public int height();
}
