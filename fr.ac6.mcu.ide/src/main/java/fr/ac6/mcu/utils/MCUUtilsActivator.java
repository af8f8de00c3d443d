package fr.ac6.mcu.utils;

/**
 * Runtime flags of the plug-in, read from Java system properties (for example
 * {@code -Dfr.ac6.mcu.utils.monitorSocket=true} among the launcher's vmargs). Both are off unless
 * the property is "true". Despite its name this is no bundle activator: it only holds statics.
 */
public class MCUUtilsActivator {

	private MCUUtilsActivator() {
	}

	/**
	 * Returns true when the power monitor socket runs, set by the system property
	 * {@code fr.ac6.mcu.utils.monitorSocket}.
	 */
	public static boolean isMonitorSocketRuntime() {
		// Read on each call, so setting the property at runtime changes the answer.
		// Boolean.getBoolean ignores case, and an absent or any other value gives false.
		return Boolean.getBoolean("fr.ac6.mcu.utils.monitorSocket"); //$NON-NLS-1$
	}

	/**
	 * Returns true when the IDE must neither take the focus nor open dialogs (messages go to
	 * stdout), set by the system property {@code fr.ac6.mcu.utils.nonIntrusive}.
	 */
	public static boolean isNonIntrusiveRuntime() {
		return Boolean.getBoolean("fr.ac6.mcu.utils.nonIntrusive"); //$NON-NLS-1$
	}
}
