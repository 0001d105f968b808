/*
 * Encodes a string as a QR code with ZXing, crops the margin around the set modules, and paints
 * the result into an ARGB_8888 Bitmap, with black for set modules and white for all others. A
 * UTF-8 character-set hint is passed only when some character is above 0xFF. Because of the crop,
 * the bitmap can be smaller than the requested width and height.
 */
package com.caldato.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成工具
 */
public class QrCodeGenerator {

	/**
	 * 将给定的内容生成二维码图片
	 * @param content ：需要生成的二维码内容
	 * @param surfaceWidth ：宽度
	 * @param surfaceHeight	：高度
	 * @return ：生成的二维码图片，content为null或参数无效时返回null
	 * @throws WriterException	：二维码生成错误
	 */
	public static Bitmap encodeQrBitmap(String content, int surfaceWidth, int surfaceHeight) throws WriterException {
		if (content == null)
			return null;
		
		// Text whose characters are all 0xFF or below gets no hint and so uses ZXing's default
		// character set.
		String charset = detectCharsetHint(content);
		Map<EncodeHintType, Object> hints = null;
		if (charset != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, charset);
		}

		BitMatrix matrix = null;
		try {
			matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, surfaceWidth, surfaceHeight, hints);
		} catch (IllegalArgumentException e) {
			// Input that ZXing rejects with IllegalArgumentException, such as empty content,
			// becomes null. WriterException still propagates to the caller.
			return null;
		}

		matrix = cropMatrix(matrix);
		int width =  matrix.getWidth();
		int height =  matrix.getHeight();
		int[] pixels = new int[width * height];
		
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Pixels are stored row-major, so (x, y) goes to index y * width + x, the layout
				// that setPixels expects with stride width.
				pixels[offset + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}


	private static String detectCharsetHint(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
	
	//去除二维码多余的边框
	private static BitMatrix cropMatrix(BitMatrix image) {
		// The rectangle is {left, top, width, height} of the smallest box that holds every set
		// bit.
		int[] rect = image.getEnclosingRectangle();
		
		int left = rect[0];
		int top = rect[1];
		int width = rect[2];
		int height = rect[3];

	    BitMatrix cropMatrix = new BitMatrix(width, height);
	    cropMatrix.clear();

	    for (int x = 0; x < width; x++) {
	        for (int y = 0; y < height; y++) {
	        	if (image.get(left + x, top + y)) {
	        		cropMatrix.set(x, y);
	        	}
	        }
	    }
	    
	    return cropMatrix;
	}
}
