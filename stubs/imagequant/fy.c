/*
 * Stand-in for the fy_* part of the native imagequant library. It holds only the two fy_*
 * functions that DorveZo calls and hands the real work to Debian's libimagequant, which this
 * library links, so the liq_* functions are found through it as well.
 */
#include <stdlib.h>
#include <libimagequant.h>

/* raw_data is the Java raster: A,B,G,R a pixel with channel 4, B,G,R (opaque) with channel 3. */
liq_image *fy_image_create_abgr(liq_attr *attr, const unsigned char *raw_data, int image_width, int image_height, int channel)
{
	size_t count = (size_t)image_width * image_height;
	unsigned char *rgba = malloc(count * 4);
	if (!rgba)
		return NULL;
	for (size_t i = 0; i < count; i++) {
		const unsigned char *p = raw_data + i * channel;
		unsigned char *q = rgba + i * 4;
		q[0] = p[channel - 1];
		q[1] = p[channel - 2];
		q[2] = p[channel - 3];
		q[3] = channel == 4 ? p[0] : 255;
	}
	liq_image *image = liq_image_create_rgba(attr, rgba, image_width, image_height, 0);
	if (!image) {
		free(rgba);
		return NULL;
	}
	/* liq_image_destroy frees the copy. */
	liq_image_set_memory_ownership(image, LIQ_OWN_PIXELS);
	return image;
}

/* Writes the palette as R,G,B,A bytes and returns their count, or -1 when they don't fit. */
int fy_get_palette(liq_result *result, unsigned char *buffer, int max_len)
{
	const liq_palette *palette = liq_get_palette(result);
	if ((int)palette->count * 4 > max_len)
		return -1;
	for (unsigned int i = 0; i < palette->count; i++) {
		buffer[i * 4] = palette->entries[i].r;
		buffer[i * 4 + 1] = palette->entries[i].g;
		buffer[i * 4 + 2] = palette->entries[i].b;
		buffer[i * 4 + 3] = palette->entries[i].a;
	}
	return palette->count * 4;
}
