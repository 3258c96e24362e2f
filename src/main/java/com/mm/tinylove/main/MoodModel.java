/*
 * A process-wide singleton, created at class load, that holds one current mood and one local image
 * bitmap. clearData drops only the image reference and leaves the mood set.
 */
package com.mm.tinylove.main;

import android.graphics.Bitmap;

import com.mm.tinylove.ins.IMood;

public class MoodModel {

	private static MoodModel instance = new MoodModel();
	private MoodModel() {
		
	}
	
	public static MoodModel getInstance() {
		return instance;
	}
	
	private IMood mood;
	private Bitmap localMoodImage;
	
	public IMood getMood() {
		return mood;
	}
	
	public void setMood(IMood mood) {
		this.mood = mood;
	}
	
	public Bitmap getLocalMoodImage() {
		return localMoodImage;
	}
	
	public void setLocalMoodImage(Bitmap localMoodImage) {
		this.localMoodImage = localMoodImage;
	}
	
	public void clearData() {
		if (localMoodImage != null) {
			localMoodImage = null;
		}
	}
	
}
