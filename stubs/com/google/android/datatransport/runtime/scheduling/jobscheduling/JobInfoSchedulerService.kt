// Stand-in for the transport runtime's JobInfoSchedulerService: a JobService with the static int `a` its callers read.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters) = false
    override fun onStopJob(params: JobParameters) = false

    companion object { @JvmField var a = 0 }
}
