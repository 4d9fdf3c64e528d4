package com.fenmefen.combadge;

import java.io.SequenceInputStream;

import org.mozilla.javascript.tools.shell.Main;

public class Comstation extends Main {

	/**
	 * Keeps the command-line arguments for the startup script,
	 * then runs the Rhino shell on /comstation.js followed by standard input.
	 * @param argv
	 */
	public static void main(String[] argv) {
		args = argv;
		System.out.println(" === Usage ===\njava -jar comstation.jar config start relay tcp:9701 http:80");
		System.out.println(" === Command ===\nconfig(), start(), exit(), inboxes(), sockets(), peers(), nodes().");
		System.out.println();
		
		// start command shell
		Main.global.setErr(System.out);
		Main.setIn(new SequenceInputStream(Comstation.class.getResourceAsStream("/comstation.js"), Main.getIn()));
		Main.main(new String[0]);		 		
	}
	
	public static String[] args = null;
}
