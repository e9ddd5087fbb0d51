/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here). It keeps the
 * running activity for getContext and has no GL thread: tasks for it run at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public void runOnGLThread(final Runnable task) {
		task.run();
	}

	public void resumeGame() {
		// No game loop runs here, so there is nothing to resume.
	}
}
