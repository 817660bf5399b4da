package com.ibm.misc;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Component trace for the security providers. A component gets an instance
 * only when the system property <code>java.security.debug</code> names it
 * (or holds "all"); otherwise {@link #getInstance(String)} returns null and
 * callers skip their trace calls.
 */
public class Debug {

	private static final String PROPERTY = "java.security.debug";

	private final String component;

	private final PrintStream out = System.err;

	private Debug(String component) {
		this.component = component;
	}

	/**
	 * Returns a trace for the component, or null when tracing is off for it.
	 */
	public static Debug getInstance(String component) {
		String option = System.getProperty(PROPERTY);
		if (option == null || component == null)
			return null;
		option = option.toLowerCase(Locale.ROOT);
		String name = component.toLowerCase(Locale.ROOT);
		for (String token : option.split("[,;:\\s]+")) {
			if (token.equals("all") || token.equals(name))
				return new Debug(component);
		}
		return null;
	}

	public void entry(long type, String className, String methodName,
			Object... args) {
		StringBuilder sb = new StringBuilder("entry");
		if (args != null && args.length > 0) {
			sb.append(" (");
			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(args[i]);
			}
			sb.append(')');
		}
		print(type, className, methodName, sb.toString());
	}

	public void exit(long type, String className, String methodName,
			Object... result) {
		print(type, className, methodName,
				(result != null && result.length > 0) ? "exit returns "
						+ result[0] : "exit");
	}

	public void exception(long type, String className, String methodName,
			Throwable t) {
		print(type, className, methodName, "exception " + t);
	}

	public void text(long type, String className, String methodName,
			String text) {
		print(type, className, methodName, text);
	}

	private void print(long type, String className, String methodName,
			String text) {
		out.println(component + " [" + Long.toHexString(type) + "] "
				+ className + "." + methodName + ": " + text);
	}
}
