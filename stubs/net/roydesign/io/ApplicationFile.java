// Stand-in for MRJ Adapter's ApplicationFile (Start's full restart): starts a program with arguments.
package net.roydesign.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationFile {
	private String path;

	public ApplicationFile(String path) {
		this.path = path;
	}

	/** Starts the program with the arguments; says whether it started. */
	public boolean open(String[] args) {
		List<String> command = new ArrayList<String>();
		command.add(path);
		command.addAll(Arrays.asList(args));
		try {
			new ProcessBuilder(command).inheritIO().start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
