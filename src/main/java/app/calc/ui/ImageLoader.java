/*
 * Declares an image-load callback interface that has no methods.
 */
package app.calc.ui;

/**
 * 图片加载
 */
public class ImageLoader {
	public interface ImageLoadCallback {
	}
}
