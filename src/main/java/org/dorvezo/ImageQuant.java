/*
 * Binds the native imagequant library through JNA: each method maps to the C function of the same
 * name, and the Pointer values are opaque handles released by the matching destroy calls.
 */
package org.dorvezo;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface ImageQuant extends Library {
	/**
	 * Loaded once when the interface is first initialized and shared by all callers.
	 */
	ImageQuant INSTANCE = Native.loadLibrary("imagequant", ImageQuant.class);

	Pointer liq_attr_create();

	Pointer fy_image_create_abgr(Pointer attr, Pointer raw_data, int image_width, int image_height, int channel);

	int liq_image_quantize(Pointer frame, Pointer attr, PointerByReference result);

	Pointer fy_image_quantize(Pointer attr, Pointer frame);

	int fy_get_palette(Pointer result, Pointer buffer, int max_len);

	int liq_set_dithering_level(Pointer result, float value);

	int liq_set_speed(Pointer attr, int speed);

	int liq_write_remapped_image(Pointer result, Pointer frame, Pointer buffer, int size);

	void liq_result_destroy(Pointer result);
	
	void liq_image_destroy(Pointer frame);
	
	void liq_attr_destroy(Pointer attr);
	
	int fy_test_quant(int rows , int cols);
	

}
