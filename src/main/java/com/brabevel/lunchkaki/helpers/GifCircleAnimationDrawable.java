package com.brabevel.lunchkaki.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The frames of a GIF, each cut to a circle.
 */
public class GifCircleAnimationDrawable extends GifAnimationDrawable {

	public GifCircleAnimationDrawable(File file) throws IOException {
		super(new FileInputStream(file), true);
	}
}
