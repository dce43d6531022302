/*
 * Sends one analytics record per call. Each method builds a new Reporter on the context taken from
 * the controller at construction, adds a single position or event to it, sets type 3 and sends it.
 */
package app.meltera;

import android.content.Context;

import app.auth.MainController;
import app.json.Reporter;

public class AnalyticsReporter {
	private MainController editor;	
	private Context context;
	
	public AnalyticsReporter(MainController editor) {
		this.editor = editor;
		context = editor.getContext();
	}
	
	public void reportPosition(long time, double lat, double lon, double elevation, String userTag) {
		Reporter editReporter = new Reporter(context);
		editReporter.addPosition(3, time, userTag ,lat, lon, elevation);
		editReporter.setType(3);
		editReporter.send();
	}
	
	public void reportStart(long time, String gwlName) {
		Reporter editReporter = new Reporter(context);
		// Start and end events read the controller's session tag at call time, and they differ
		// only in the event code passed to addEvent.
		editReporter.addEvent(1, time, gwlName, editor.getSessionTag());
		editReporter.setType(3);
		editReporter.send();
	}
	
	public void reportEnd(long time, String gwlName) {
		Reporter editReporter = new Reporter(context);
		editReporter.addEvent(2, time, gwlName, editor.getSessionTag());
		editReporter.setType(3);
		editReporter.send();
	}
}
