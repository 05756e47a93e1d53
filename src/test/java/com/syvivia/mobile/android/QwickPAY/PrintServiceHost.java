package com.syvivia.mobile.android.QwickPAY;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's print service (the print spooler behind PrintManager), which
 * Robolectric lacks: PrintManager.print hands it a job, which it keeps with its name and document
 * adapter, and returns the job's PrintJob. As on a device while the print dialog is up, the job
 * stays created until a run moves it on with Job.setState, as the user and the printer would;
 * the PrintJob reads its state from here. Nothing is laid out, written or printed.
 */
@Implements(PrintManager.class)
public class PrintServiceHost {
    @RealObject
    private PrintManager printManager;

    private final List<Job> jobs = new CopyOnWriteArrayList<Job>();

    /** A job handed to the print service. */
    public static class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        private final PrintJobInfo info = new PrintJobInfo();

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            info.setId(new PrintJobId());
            info.setLabel(name);
            info.setAttributes(attributes);
            info.setState(PrintJobInfo.STATE_CREATED);
        }

        /** Moves the job on, e.g. to PrintJobInfo.STATE_COMPLETED once it is printed. */
        public synchronized void setState(int state) {
            info.setState(state);
        }

        synchronized PrintJobInfo info() {
            return new PrintJobInfo(info);
        }
    }

    /** The jobs handed to this print service, the first first. */
    public List<Job> getJobs() {
        return jobs;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        Job job = new Job(printJobName, documentAdapter, attributes);
        jobs.add(job);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                from(PrintJobInfo.class, job.info()), from(PrintManager.class, printManager));
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (Job job : jobs) {
            PrintJobInfo info = job.info();
            if (info.getId().equals(printJobId)) {
                return info;
            }
        }
        return null;
    }
}
