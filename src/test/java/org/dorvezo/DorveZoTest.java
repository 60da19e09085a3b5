/*
 * Checks that DorveZo turns images into indexed-colour images, whether given a file path or an
 * in-memory image, and that its snippets expose each pixel's bytes in A,B,G,R order. The tests
 * build a small six-colour fixture and write it to temporary PNG files wherever a path is needed.
 * Each output is compared with its source channel by channel, within a small tolerance. The soak
 * test redirects standard output around one call to the testing method and then inspects the
 * captured text.
 */
package org.dorvezo;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DorveZoTest {
	/**
	 * The half-transparent red tests alpha, and the fixture's width equals the number of colours.
	 */
	private static final int[] COLOURS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x80FF0000, 0xFFFFFFFF, 0xFF000000 };

	private static BufferedImage image(int type) {
		BufferedImage img = new BufferedImage(COLOURS.length, 2, type);
		for (int x = 0; x < COLOURS.length; x++) {
			img.setRGB(x, 0, COLOURS[x]);
			// The second row reverses the first, so each colour appears at two different
			// positions.
			img.setRGB(x, 1, COLOURS[COLOURS.length - 1 - x]);
		}
		return img;
	}

	private static void assertSameColours(BufferedImage expected, BufferedImage actual) {
		assertEquals(BufferedImage.TYPE_BYTE_INDEXED, actual.getType());
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				for (int shift = 0; shift < 32; shift += 8) {
					// Shifts of 0, 8, 16 and 24 pick the blue, green, red and alpha bytes of the
					// packed ARGB int; for example, 0x80FF0000 at shift 24 gives 128.
					int want = expected.getRGB(x, y) >>> shift & 0xFF, got = actual.getRGB(x, y) >>> shift & 0xFF;
					// Each channel may differ by up to 8, which leaves room for palette rounding.
					assertTrue(x + "," + y + ": " + want + " vs " + got, Math.abs(want - got) <= 8);
				}
	}

	@Test
	public void quantizesFileToPaletteImageAndPng() throws Exception {
		BufferedImage src = image(BufferedImage.TYPE_INT_ARGB);
		File in = File.createTempFile("src", ".png"), out = File.createTempFile("dst", ".png");
		ImageIO.write(src, "PNG", in);
		assertTrue(DorveZo.quantize(in.getPath(), out.getPath()));
		assertSameColours(src, ImageIO.read(out));
		assertSameColours(src, DorveZo.quantize(in.getPath()));
	}

	@Test
	public void quantizesBgrImageAndRefusesNonImages() throws Exception {
		BufferedImage src = image(BufferedImage.TYPE_3BYTE_BGR);
		assertSameColours(src, DorveZo.quantize(src));
		assertNull(DorveZo.quantize((BufferedImage) null));
		File text = File.createTempFile("text", ".png");
		Files.write(text.toPath(), "not an image".getBytes());
		assertFalse(DorveZo.quantize(text.getPath(), text.getPath() + ".out"));
	}

	@Test
	public void snippetHoldsAbgrBytesOfItsImage() throws Exception {
		BufferedImage src = image(BufferedImage.TYPE_INT_RGB);
		ImageSnippet snippet = DorveZo.getSnippet(src);
		assertEquals(4, snippet.components);
		assertEquals(src.getWidth(), snippet.w);
		assertEquals(src.getHeight(), snippet.h);
		assertEquals(BufferedImage.TYPE_4BYTE_ABGR, snippet.image.getType());
		// The snippet's byte array must be the raster's own buffer, not a copy.
		assertSame(snippet.abgr, ((DataBufferByte) snippet.image.getRaster().getDataBuffer()).getData());
		// pixel (2,0) is blue: A,B,G,R
		assertArrayEquals(new byte[] { -1, -1, 0, 0 }, Arrays.copyOfRange(snippet.abgr, 8, 12));
		assertNull(DorveZo.getSnippet((BufferedImage) null));

		File in = File.createTempFile("src", ".png");
		ImageIO.write(image(BufferedImage.TYPE_INT_ARGB), "PNG", in);
		snippet = DorveZo.getSnippet(in.getPath());
		assertEquals(4, snippet.components);
		// Bytes 12 to 15 are pixel (3,0), the half-transparent red: alpha 0x80, blue 0, green 0,
		// red 255.
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, -1 }, Arrays.copyOfRange(snippet.abgr, 12, 16));
	}

	@Test
	public void soakLoopRunsAllRounds() throws Exception {
		File file = new File("D:\\someuser\\Desktop\\bigimage.png");
		// The original stream is kept so the finally block can restore it even if testing throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try {
			ImageIO.write(image(BufferedImage.TYPE_INT_ARGB), "PNG", file);
			System.setOut(new PrintStream(captured, true));
			DorveZo.testing();
		} finally {
			System.setOut(stdout);
			file.delete();
		}
		// These checks run after stdout is restored, so any failure messages print normally.
		assertTrue(captured.toString().contains("count 1999"));
		assertFalse(captured.toString().contains("error"));
	}
}
