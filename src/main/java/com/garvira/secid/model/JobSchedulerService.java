/*
 * Job callback that checks whether PullService is running. It restarts the service only below API
 * 26; from API 26 on it only logs. Returning false from onStartJob tells the scheduler the work
 * finished inside the call. Returning false from onStopJob asks for no retry.
 */
package com.garvira.secid.model;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.pribevel.common.base.log;
import com.garvira.secid.utils.Tools;

public class JobSchedulerService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		// The service is looked up by its full class name as a string, so moving or renaming
		// PullService breaks this check without any compile error.
		if(!Tools.isServiceWork(getApplicationContext(), "com.garvira.secid.model.PullService")) {
			log.i("restart PullService...");
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			    Tools.loadPullService(true, getApplicationContext());
			}
		}else {
			log.i("PullService is working");
		}
		
		return false;
	}
	
	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		log.e("onStopJob");
		return false;
	}
}
