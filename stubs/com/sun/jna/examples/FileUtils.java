// Stand-in for JNA's example FileUtils (JRubyHelper.moveToTrash): moves files into the freedesktop trash folder.
package com.sun.jna.examples;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
	private static final FileUtils INSTANCE = new FileUtils();

	public static FileUtils getInstance() {
		return INSTANCE;
	}

	/** Moves each file to ~/.local/share/Trash/files, with its .trashinfo; says whether all were moved. */
	public boolean moveToTrash(File[] files) throws IOException {
		// This stub always uses the freedesktop trash under the home folder, on every platform;
		// JNA's FileUtils chooses a Windows or macOS implementation on those systems.
		File trash = new File(System.getProperty("user.home"), ".local/share/Trash");
		File store = new File(trash, "files");
		File info = new File(trash, "info");
		if (!(store.isDirectory() || store.mkdirs()) || !(info.isDirectory() || info.mkdirs())) return false;
		boolean moved = true;
		for (File file : files) {
			String name = file.getName();
			for (int k = 1; new File(store, name).exists() || new File(info, name + ".trashinfo").exists(); k++)
				name = file.getName() + "." + k;
			FileWriter out = new FileWriter(new File(info, name + ".trashinfo"));
			out.write("[Trash Info]\nPath=" + file.getAbsolutePath() + "\nDeletionDate="
					+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\n");
			out.close();
			if (!file.renameTo(new File(store, name))) {
				new File(info, name + ".trashinfo").delete();
				moved = false;
			}
		}
		return moved;
	}
}
