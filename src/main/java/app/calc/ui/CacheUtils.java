/*
 * Measures and empties the app's internal and external cache directories by walking them
 * recursively. A static cancelled flag lets other code stop clearing between entries.
 */
package app.calc.ui;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;

public class CacheUtils {
	/**
	 * 设为 true 时停止清除
	 */
	public static boolean cancelled = false;

	//缓存大小：{字节数, 可读的大小}
	public static String[] getCacheSize(Context c) {
		long size = directorySize(c.getCacheDir());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			size += directorySize(c.getExternalCacheDir());
		return new String[]{String.valueOf(size), Formatter.formatFileSize(c, size)};
	}

	public static long directorySize(File dir) {
		long size = 0;
		// A null directory, or one that cannot be listed, counts as 0 bytes and ends that branch.
		File[] files = (dir == null) ? null : dir.listFiles();
		if (files == null)
			return 0;
		for (File f : files)
			size += f.isDirectory() ? directorySize(f) : f.length();
		return size;
	}

	//删除目录中的内容
	public static void clearDirectory(File dir) {
		File[] files = (dir == null) ? null : dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// The flag is checked before each entry, so a stop can leave a directory partly
			// emptied.
			if (cancelled)
				return;
			if (f.isDirectory())
				clearDirectory(f);
			// Subdirectories are emptied first because File.delete removes only an empty
			// directory.
			f.delete();
		}
	}
}
