/*
 * Runs tagged Runnables on a fixed set of worker threads that start in the constructor, and always
 * takes the most recently queued task first. A call to execute either adds a new task at the front
 * or merges with the waiting task that has the same tag, chaining the two runnables and moving the
 * merged task to the front. execute and the workers share the linked list, which is both the queue
 * and the monitor for wait and notify. Workers loop forever and run each task outside the lock.
 */
package com.telvazo.ui.views;

import com.telvazo.Logger;

import java.util.LinkedList;
import java.util.ListIterator;

public class FirstInLastOutWorkQueue
{
    private final LinkedList<RunnableTask> mTaskQueue = new LinkedList<RunnableTask>();
    private final PoolWorker[] mThreads;

    /**
     * threadsCount workers start at once; with zero workers, tasks are queued but never run, and a
     * negative count fails when the array is created.
     */
    public FirstInLastOutWorkQueue(int threadsCount)
    {
        mThreads = new PoolWorker[threadsCount];

        for (int i = 0; i < threadsCount; i++)
        {
            mThreads[i] = new PoolWorker();
            mThreads[i].start();
        }
    }

    /**
     * Once any task is queued, tag must not be null, because queued tags are compared with equals.
     * If a task with this tag is already waiting, it moves to the front, and the runnable passed
     * here runs right after its original one.
     */
    public void execute(final Runnable runnable, String tag)
    {
        synchronized (mTaskQueue)
        {
            RunnableTask queuedTask = null;
            ListIterator<RunnableTask> iter = mTaskQueue.listIterator();

            // Stops at the first match, and merging keeps at most one waiting task per tag, so one
            // match is enough.
            while (queuedTask == null && iter.hasNext())
            {
                RunnableTask rt = iter.next();
                if (rt.mTag.equals(tag))
                {
                    queuedTask = rt;
                }
            }

            if (queuedTask == null)
            {
                queuedTask = new RunnableTask(tag, runnable);
            }
            else
            {
                // The task is unlinked here so that addFirst below moves it rather than
                // duplicating it.
                iter.remove();
                final Runnable queued = queuedTask.mRunnable;
                // For example, if tag A waits with r1 and execute(r2, A) arrives, the task runs r1
                // then r2; a further r3 nests to run (r1, r2) then r3.
                queuedTask.mRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        queued.run();
                        runnable.run();
                    }
                };
            }

            mTaskQueue.addFirst(queuedTask);
            // One notify is enough because exactly one task was added, and it wakes at most one
            // waiting worker.
            mTaskQueue.notify();
        }
    }

    private class PoolWorker extends Thread
    {
        @Override
        public void run()
        {
            RunnableTask task;

            while (true)
            {
                synchronized (mTaskQueue)
                {
                    // Re-checks after waking, because another worker may already have taken the
                    // task, or the wait may return spuriously.
                    while (mTaskQueue.isEmpty())
                    {
                        try
                        {
                            // An interrupt is swallowed, so the worker simply waits again.
                            mTaskQueue.wait();
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }

                    // Taking from the front gives last-in, first-out order.
                    task = mTaskQueue.removeFirst();
                }

                // If we don't catch RuntimeException,
                // the pool could leak threads
                try
                {
                    // Runs without holding the lock, so execute and the other workers are not
                    // blocked during a long task.
                    task.mRunnable.run();
                }
                catch (RuntimeException e)
                {
                    Logger.l(e);
                }
            }
        }
    }

    /**
     * mRunnable is replaced only while the queue lock is held, in execute.
     */
    private class RunnableTask
    {
        public String mTag;
        public Runnable mRunnable;

        public RunnableTask(String tag, Runnable runnable)
        {
            mTag = tag;
            mRunnable = runnable;
        }
    }
}
