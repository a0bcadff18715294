/*
 * Application subclass whose onCreate only runs the default start-up.
 */
package jerry.coolcalculator;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
