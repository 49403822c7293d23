/*
 * Bundles a News screen with the ImageView and ProgressBar of one item, as an image-load callback;
 * the constructor only stores the three references.
 */
package app.calc.ui;

import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 新闻条目图片加载回调
 */
public class NewsItemBinding implements ImageLoader.ImageLoadCallback {
    public final com.example.oldmanphone.News news;
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public NewsItemBinding(com.example.oldmanphone.News n, ImageView iv, ProgressBar pb) {
        this.news = n;
        this.imageView = iv;
        this.progressBar = pb;
    }

}
