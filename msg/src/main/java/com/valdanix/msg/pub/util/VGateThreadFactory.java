package com.valdanix.msg.pub.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes from the prefix and a running number, e.g. "PubServ-1", and keeps
 * them so that their owner can interrupt them all when it stops.
 */
public class VGateThreadFactory implements ThreadFactory {

	/**
	 * Atomic so threads made at once still get distinct names; numbering starts at 1, so the first
	 * two are PubServ-1 and PubServ-2.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	private final String namePrefix;

	/**
	 * Copy-on-write so interruptAll can iterate while newThread adds; threads are never removed,
	 * and interrupting one that already ended does nothing.
	 */
	private final List<Thread> threads = new CopyOnWriteArrayList<>();

	public VGateThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
		threads.add(thread);
		return thread;
	}

	public void interruptAll() {
		threads.forEach(Thread::interrupt);
	}
}
