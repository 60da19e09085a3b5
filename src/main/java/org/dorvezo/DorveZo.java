/*
 * Reduces images to an 8-bit indexed palette through the native imagequant library. getSnippet
 * normalizes an image into an interleaved byte array. quantize copies that array to native memory,
 * has the library build a palette and a remapped index map, and copies both into a new indexed
 * BufferedImage before releasing every native handle and buffer. The file overloads add ImageIO
 * reading and PNG writing.
 */
package org.dorvezo;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DorveZo {
	/**
	 * Returns the indexed image's backing array itself, so writing into it changes that image's
	 * pixels; returns null for any other type or buffer kind.
	 */
	private static byte[] get8bitDataFromImage(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
			DataBuffer dataBuffer = image.getRaster().getDataBuffer();
			if (dataBuffer instanceof DataBufferByte) {
				return ((DataBufferByte) dataBuffer).getData();
			}
		}
		return null;
	}

	public static ImageSnippet getSnippet(String file) throws IOException {
		BufferedImage img = ImageIO.read(new File(file));
		ImageSnippet snippet = handleFromImage(img);
		if (snippet != null)
			return snippet;

		// did not handle the type
		BufferedImage tmpImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics canvas = tmpImage.getGraphics();
		canvas.drawImage(img, 0, 0, null);
		return handleFromImage(tmpImage);
	}
	
	public static ImageSnippet getSnippet(BufferedImage input) {
		if (input == null)
			return null;

		ImageSnippet snippet = handleFromImage(input);
		if (snippet != null)
			return snippet;

		// did not handle the type
		BufferedImage tmpImage = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics canvas = tmpImage.getGraphics();
		canvas.drawImage(input, 0, 0, null);
		return handleFromImage(tmpImage);
	}

	/**
	 * Accepts only the three byte-interleaved types, so components is 3 for BGR and 4 for ABGR;
	 * the returned array is the raster's own buffer.
	 */
	private static ImageSnippet handleFromImage(BufferedImage img) {
		int type = img.getType();
		if (type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_4BYTE_ABGR
				&& type != BufferedImage.TYPE_4BYTE_ABGR_PRE) {
			return null;
		}

		WritableRaster raster = img.getRaster();
		ColorModel cm = img.getColorModel();

		if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
			boolean isAlphaPremultiplied = false;
			// Un-premultiplies a copy, so the caller's image keeps its data.
			raster = img.copyData(null);
			// coerceData divides color by alpha in the copied raster and returns a matching
			// non-premultiplied model, which the rebuilt image uses.
			cm = cm.coerceData(raster, isAlphaPremultiplied);
			img = new BufferedImage(cm, raster, false, null);
		}

		DataBuffer dataBuffer = raster.getDataBuffer();
		if (dataBuffer instanceof DataBufferByte) {
			byte[] abgr = ((DataBufferByte) dataBuffer).getData();
			return new ImageSnippet(img, abgr, raster.getWidth(), raster.getHeight(), cm.getNumComponents());
		}

		return null;
	}

	public static BufferedImage quantize(BufferedImage srcImage){
		if (srcImage == null) {
			return null;
		}
		
		// Handles are created as attr, frame, result and destroyed in the reverse order on each
		// exit path below.
		Pointer attr = ImageQuant.INSTANCE.liq_attr_create();
		
		ImageSnippet is = getSnippet(srcImage);
		
		// The native frame reads pixels from this copy, which is freed only after the frame is
		// destroyed.
		Memory abgr = new Memory(is.abgr.length);
		abgr.write(0, is.abgr, 0, is.abgr.length);
		
		Pointer frame = ImageQuant.INSTANCE.fy_image_create_abgr(attr, abgr, is.w, is.h, is.components);
		
		PointerByReference result = new PointerByReference();
	
		int ret = ImageQuant.INSTANCE.liq_image_quantize(frame, attr, result);
		if (ret != 0) {// != LIQ_OK
			ImageQuant.INSTANCE.liq_image_destroy(frame);
			ImageQuant.INSTANCE.liq_attr_destroy(attr);
			freeMemory(abgr);
			return null;
		}
		
		// Set before remapping, so the liq_write_remapped_image call below uses this dithering
		// level.
		ImageQuant.INSTANCE.liq_set_dithering_level(result.getValue(), 1);
		
		// 1024 bytes hold up to 256 four-byte entries; a negative returned length is treated as
		// failure.
		Memory palette_buffer = new Memory(1024);
		int palette_len = ImageQuant.INSTANCE.fy_get_palette(result.getValue(), palette_buffer, (int)palette_buffer.size());
		if (palette_len < 0) {
			ImageQuant.INSTANCE.liq_result_destroy(result.getValue());
			ImageQuant.INSTANCE.liq_image_destroy(frame);
			ImageQuant.INSTANCE.liq_attr_destroy(attr);
			freeMemory(abgr);
			freeMemory(palette_buffer);
			return null;
		}
		// palette_len counts bytes of red, green, blue, alpha entries, so 64 bytes give 16 colors.
		IndexColorModel icm = new IndexColorModel(8, palette_len / 4, palette_buffer.getByteArray(0, palette_len), 0, true);
		
		
		BufferedImage bi = new BufferedImage(is.w, is.h, BufferedImage.TYPE_BYTE_INDEXED, icm);
		
		// Because this array is bi's own storage, copying the remapped indices into it fills the
		// image directly.
		byte[] tmpImage8bit = get8bitDataFromImage(bi);
		Memory tmp8bitBuffer = new Memory(tmpImage8bit.length);
		ImageQuant.INSTANCE.liq_write_remapped_image(result.getValue(), frame, tmp8bitBuffer, (int)tmp8bitBuffer.size());
		tmp8bitBuffer.read(0, tmpImage8bit, 0, (int)tmp8bitBuffer.size());
		
		ImageQuant.INSTANCE.liq_result_destroy(result.getValue());
		ImageQuant.INSTANCE.liq_image_destroy(frame);
		ImageQuant.INSTANCE.liq_attr_destroy(attr);
		
		freeMemory(tmp8bitBuffer);
		freeMemory(palette_buffer);
		freeMemory(abgr);
		
		return bi;
	}

	/**
	 * Zeroes the Memory object's address after freeing, so it no longer refers to the released
	 * block.
	 */
	private static void freeMemory(Memory mem){
		Native.free(Pointer.nativeValue(mem));
		Pointer.nativeValue(mem, 0);
	}
	
	/**
	 * Returns false when quantization yields null, otherwise writes the indexed result as PNG.
	 */
	public static boolean quantize(String srcFile, String dstFile) throws Exception {

		BufferedImage srcImage = ImageIO.read(new File(srcFile));
		
		BufferedImage bi = quantize(srcImage);
		
		if (bi == null) {
			return false;
		}
		
		ImageIO.write(bi, "PNG", new File(dstFile));

		return true;
	}
	
	/*
	 * 量化 后的图片
	 * */
	public static BufferedImage quantize(String srcFile) throws Exception {

		BufferedImage srcImage = ImageIO.read(new File(srcFile));
		return quantize(srcImage);
		
	}

	/**
	 * Repeats file quantization up to 2000 times, stopping at the first null or exception, and
	 * requests garbage collection at counts 0, 500, 1000 and 1500.
	 */
	public static void testing(){
		for (int i = 0; i < 2000; i++) {
			try {
		        System.out.println("count " + i);
				BufferedImage bi = quantize("D:\\someuser\\Desktop\\bigimage.png");
				if( bi == null )
				{
					System.out.println("error ");
					return ;
				}
				
				if (i%500 == 0) {
					System.gc();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return ;
			}
		}	}

}
