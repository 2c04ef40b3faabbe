package cn.uc.gamesdk.sa.logs;

/**
 * Reports a statistics event with its content to the SDK's log.
 */
public class StatReporter {

	public static void report(String event, String content) {
		Logger.log("StatReporter", "report", event + ": " + content);
	}
}
