/*
 * Holds an image with its interleaved pixel bytes, width, height and per-pixel component count for
 * native quantization.
 */
package org.dorvezo;

import java.awt.image.BufferedImage;

public class ImageSnippet {
	public BufferedImage image;
	public byte[] abgr;
	public int w;
	public int h;
	public int components;

	public ImageSnippet(BufferedImage image, byte[] abgr, int w, int h, int components) {
		this.image = image;
		this.abgr = abgr;
		this.w = w;
		this.h = h;
		this.components = components;
	}
}
