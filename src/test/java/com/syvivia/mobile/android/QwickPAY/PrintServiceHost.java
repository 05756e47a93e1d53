package com.syvivia.mobile.android.QwickPAY;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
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
 * stays created until the user answers the dialog (Job.answer): to print, the document adapter
 * lays out and writes the document into a file for a letter-size printer, and the job completes
 * (or fails with the adapter); to cancel, the job is cancelled. The PrintJob reads its state from
 * here. No paper is printed.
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

        /** The document the job wrote, once it is printed. */
        public File document;

        private synchronized void setState(int state) {
            info.setState(state);
        }

        /** The print dialog is up, waiting for the user. */
        public synchronized boolean waiting() {
            return info.getState() == PrintJobInfo.STATE_CREATED;
        }

        /** The user's answer in the print dialog: print, or cancel. */
        public void answer(boolean print) throws IOException {
            if (!print) {
                setState(PrintJobInfo.STATE_CANCELED);
                return;
            }
            document = File.createTempFile("print", ".pdf");
            ParcelFileDescriptor out = ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_WRITE_ONLY);
            CancellationSignal cancel = new CancellationSignal();
            PrintAttributes printer = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
            adapter.onStart();
            adapter.onLayout(null, printer, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    adapter.onWrite(PageRange.ALL_PAGES_ARRAY, out, cancel, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            finish(PrintJobInfo.STATE_COMPLETED);
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            finish(PrintJobInfo.STATE_FAILED);
                        }
                    });
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish(PrintJobInfo.STATE_FAILED);
                }
            }, new Bundle());
        }

        private void finish(int state) {
            adapter.onFinish();
            setState(state);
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
