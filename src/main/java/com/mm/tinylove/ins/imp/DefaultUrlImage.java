/*
 * Exposes the height, width and URL of an ExMoodImageRet image message as an IUrlImage.
 */
package com.mm.tinylove.ins.imp;

import com.google.common.base.MoreObjects;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.ins.IUrlImage;

import java.io.Serializable;

public class DefaultUrlImage implements IUrlImage,  Serializable {
	
	/**
	 * The constructor keeps this reference without copying it, and every accessor reads from it.
	 */
	ExTinyLove.ExMoodImageRet image;
	
	public DefaultUrlImage(ExTinyLove.ExMoodImageRet image) {
		this.image = image;
	}

	@Override
	public int height() {
		return (int) image.getHeight();
	}

	@Override
	public int width() {
		return (int) image.getWidth();
	}

	@Override
	public String uri() {
		return image.getUrl();
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
				.add("uri", uri())
				.add("heigh", height())
				.add("width", width())
				.toString();
	}

}
