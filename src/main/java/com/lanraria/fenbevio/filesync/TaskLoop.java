package com.lanraria.fenbevio.filesync;

import threading.ManualResetEvent;

import java.util.LinkedList;
import java.util.Queue;

/**
 * TaskLoop implements a simple task queue that can be used to serialize actions to a central thread.
 */
public class TaskLoop {
	boolean disposed = false;
	boolean stopped = false;

	private final ManualResetEvent newTaskEvent = new ManualResetEvent(false);
	private Thread thread;
	private final Queue<TaskLoop.DelegateTask> tasks = new LinkedList<TaskLoop.DelegateTask>();

	public TaskLoop(final String threadName) {
		// The thread starts in the constructor. An interrupt ends the loop without reporting.
		this.thread = new Thread(new Runnable() {
			public void run() {
				try {
					Loop();
				} catch (final InterruptedException error) {
				}
			}
		});
		this.thread.setName(threadName);
		this.thread.start();
	}

	private void Loop() throws InterruptedException {
		while(true){
			DelegateTask currentTask = null;
			synchronized(this.tasks){
				if (this.tasks.size() > 0) {
					currentTask = this.tasks.remove();
				}
			}

			if (currentTask == null) {
				// wait for a new task unless stopped
				if ((this.stopped || this.newTaskEvent.waitOne()) && this.stopped) {
					// no more tasks.
					synchronized(this.tasks){
						if (this.tasks.size() == 0) {
							return;
						}
					}
				}
				// Resetting after waking loses no task, because the queue is checked again before
				// the next wait.
				this.newTaskEvent.reset();
				continue;
			}

			currentTask.Execute();
		}
	}

	private void Queue(final DelegateTask task) {
		synchronized(this.tasks){
			// After close, every Queue call fails with IllegalStateException carrying the thread
			// name.
			if (this.disposed) {
				throw new IllegalStateException(this.thread.getName());
			}
			this.tasks.offer(task);
			this.newTaskEvent.set();
		}
	}

	/**
	 * Queue an action to the command loop, and wait for a reply.
	 */
	public void QueueWait(final RunAction runAction) throws Exception {
		final DelegateTask task = new DelegateTask();
		task.Task = runAction;

		task.WaitHandle.reset();

		// On the loop thread the task must run inline; queuing it would block this thread on
		// itself forever.
		if (Thread.currentThread() == this.thread) {
			// this is the loop, just execute the task.
			task.Execute();
		}
		else {
			// put the task in the queue and wait for the loop to pick it up.
			Queue(task);
		}

		// The handle is set even when the action throws, and its exception is rethrown here in the
		// caller.
		task.WaitHandle.waitOne();
		if (task.StoredException != null) {
			throw task.StoredException;
		}

	}

	public void close() {
		this.disposed = true;
		this.stopped = true;
		this.newTaskEvent.set();
		if (this.thread != null) {
			try {
				// Waits at most 30000 ms (30 seconds) for the remaining tasks to finish.
				this.thread.join(30000);
			} catch (final InterruptedException e) {
			}
		}
		this.thread = null;
	}

	/**
	 * Queue an action to the task loop.
	 * 
	 * @param runAction
	 */
	public void Queue(final RunAction runAction) {
		// Does not wait: an exception from the action is stored but never read.
		final DelegateTask task = new DelegateTask();
		task.Task = runAction;
		Queue(task);
	}

	/**
	 * Simple class that holds the action and a wait handle.
	 */
	private class DelegateTask {
		public final ManualResetEvent WaitHandle = new ManualResetEvent(false);
		public Exception StoredException = null;
		public RunAction Task = null;

		public void Execute() {
			try {
				if (this.Task != null) {
					this.Task.run();
				}
			} catch (final Exception err) {
				this.StoredException = err;
			} finally {
				// Set in finally so a waiting QueueWait always wakes, whatever the action does.
				this.WaitHandle.set();
			}
		}
	}
}
