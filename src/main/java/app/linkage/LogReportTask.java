/*
 * A Task that, when run, passes the report entry's value as text to
 * RemoteEntryLoader.registerEntry; the source is only stored.
 */
package app.linkage;

class LogReportTask implements Task {
	final ConfigEntry report;

	final DaysPanel source;

	LogReportTask(DaysPanel source, ConfigEntry report) {
		this.source = source;
		this.report = report;
	}

	@Override
	public void run() {
		RemoteEntryLoader.registerEntry(this.report.getValue().toString());
	}
}
