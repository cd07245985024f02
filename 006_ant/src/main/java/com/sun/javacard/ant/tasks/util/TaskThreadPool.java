/*
 * Caps how many TaskThreadPoolThread objects are out at once: borrowThread waits while the cap is
 * reached, and returnThread frees a slot and wakes the waiters.
 */
package com.sun.javacard.ant.tasks.util;

public class TaskThreadPool{
	private int maxActive;
	private int active;
	
	public TaskThreadPool(int maxActive){
		this.maxActive = maxActive;
		active = 0;
	}
	
	public void returnThread(TaskThreadPoolThread thread){
		synchronized(this){
			active --;
			this.notifyAll();
		}
	}
	
	public TaskThreadPoolThread borrowThread()throws InterruptedException{
		// A maxActive of zero or less never waits, so the pool has no cap.
		synchronized(this){
			while(maxActive > 0 && active >= maxActive) wait();
			active ++;
			return new TaskThreadPoolThread(this);
		}
	}
}
