/*
 * Development runner that executes a Ruby file (args[0], default index.rb) and prints the elapsed
 * time between marker lines. It then waits for Enter and runs the file again, until standard input
 * ends. Ruby exceptions print with their backtrace, with runs of interpreter and reflection frames
 * collapsed.
 */
package com.fenmefen.filenx;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jruby.Ruby;
import org.jruby.RubyArray;
import org.jruby.ast.Node;
import org.jruby.exceptions.RaiseException;

public class QuickRun {
	
	static final String[] markers = {"#############################", 
			"*****************************",
			"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&"};
	
	public static void main(String[] args) throws IOException {
		String file = args.length > 0 ? args[0] : "index.rb";
		if(!file.endsWith(".rb")) System.err.println(file+" - is this a valid Ruby file?");
		System.out.println("Running: "+file);
		
		for(int k = 0;k < Integer.MAX_VALUE;k++) {
			long baseTime = System.currentTimeMillis();
			// Each pass builds its own runtime, requires jrubyapp.rb before parsing the file, and
			// tears the runtime down afterwards.
			Ruby runtime = Start.initializeRuntime(args);
			try {
				runtime.evalScriptlet("require 'jrubyapp.rb'"); 
				Node node = runtime.parseFromMain(new FileInputStream(file), file);
				runtime.runNormally(node, false); 
			}
			catch(RaiseException e) {
	        	handleException(runtime,e);
	        }
			try {
				runtime.tearDown();
			}
			catch(RaiseException e) {
				
				// Teardown errors are shown only when Start.isExceptionalExit accepts them.
				if(Start.isExceptionalExit(e)) handleException(runtime,e); 
			}
			// The markers cycle through the three strings: pass 0 uses #, pass 1 uses *, pass 2
			// uses &, and pass 3 uses # again.
			String marker = markers[k % markers.length];
			System.out.println("\n"+marker + "[" + (System.currentTimeMillis() - baseTime) + "ms]"+marker);
			System.out.println("(Press enter to re-run)\n");
			if(-1 == System.in.read(new byte[10])) break;
			
        }
	    
	}
	
	private static void handleException(Ruby runtime,RaiseException e) {
		List<String> lines = new ArrayList<String>();
		lines.add(e.getException().toString());
		RubyArray stack = (RubyArray) e.getException().callMethod(runtime.getCurrentContext(), "backtrace");
		for(Object o : stack) {
			lines.add(o.toString());
		}
		StringBuilder sb = new StringBuilder();
		for(String line : lines) sb.append(line+"\n");
		String s = sb.toString();
		// Each whole line starting with org.jruby becomes JRUBY, and then any run of consecutive
		// JRUBY lines collapses into one tab plus ~~~~~~. MULTILINE makes ^ and $ match at line
		// breaks, so three adjacent frames print as one marker line. The sun.reflect pass works
		// the same way.
		s = replace(s,"^org.jruby(.)*$", "JRUBY");
		s = replace(s,"^JRUBY(\nJRUBY)*", "\t~~~~~~");
		s = replace(s,"^sun.reflect(.)*$", "SUN");
		s = replace(s,"^SUN(\nSUN)*", "\t~~~~~~");
		System.err.println(s);
		
	}
	
	private static String replace(String s, String regex, String replacement) {
		return Pattern.compile(regex,Pattern.MULTILINE)
        .matcher(s).replaceAll(replacement);
	}
}
