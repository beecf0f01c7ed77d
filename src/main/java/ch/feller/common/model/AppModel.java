/*
 * Keeps one process-wide instance that records whether the app is in the foreground, and pauses or
 * resumes SynchronizationManager along with it. The version of getInstance that takes an
 * application must run first; before that, the version without arguments returns null.
 */
package ch.feller.common.model;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;

public class AppModel {

	private static AppModel instance;

	private CommonApplication application;
	private Context context;

	private boolean isResumed;

	/**
	 * Only the first call creates the instance; later calls ignore their argument.
	 */
	public static AppModel getInstance(CommonApplication application) {
		if (instance == null) {
			instance = new AppModel(application);
		}
		return instance;
	}
	
	public static AppModel getInstance(){
		return instance;
	}
	
	public AppModel(CommonApplication application) {
		this.application = application;
	}


	public void onResume() {
		isResumed = true;
		SynchronizationManager.sharedInstance().resume();
	}

	public void onPause() {
		isResumed = false;
		SynchronizationManager.sharedInstance().pause();
	}

	public boolean isResumed() {
		return isResumed;
	}

	public void setIsResumed(boolean isResumed) {
		this.isResumed = isResumed;
	}
}
