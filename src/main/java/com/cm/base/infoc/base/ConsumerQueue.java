/*
 * Runs a single background consumer that feeds offered items, one at a time in arrival order, to
 * the callback. offer() adds items under the queue's monitor and starts a consumer thread when
 * none is running. The thread takes items under that same lock but calls the callback outside it.
 * After waiting idleTimeout ms with the queue still empty, the thread clears consumerThread and
 * exits, so a later offer() starts a fresh one. Only the first thread this instance ever creates
 * sleeps 3 seconds before consuming.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 单线程消费队列，消费线程空闲超时后退出，有新数据时重新创建
 */
public final class ConsumerQueue<E> {
    final Callback<E> callback;

    public interface Callback<E> {
        void accept(E e);
    }

    static final class Builder<E> {
        Callback<E> callback = null;

        ConsumerQueue<E> build() {
            return new ConsumerQueue<>(this);
        }
    }

    /**
     * Idle wait in milliseconds (17 s) before an empty-queue consumer thread gives up and exits.
     */
    int idleTimeout = 17000;
    //消费队列第一次需要等待一下
    boolean firstRun = true;
    Thread consumerThread = null;

    private ConsumerQueue(Builder<E> builder) {
        this.callback = builder.callback;
    }

    final Queue<E> queue = new LinkedList<>();

    public final void offer(E e) {
        if(e == null) {
            return;
        }

        synchronized (queue) {
            //加入到队列中
            queue.offer(e);
            if (consumerThread == null) {
                consumerThread = new Thread() {
                    @Override
                    public final void run() {
                        Logger.debug("创建消费队列线程");
                        // firstRun is cleared here, so only the first thread of this instance
                        // delays 3000 ms; later threads consume at once.
                        if(firstRun) {
                            firstRun = false;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        while (true) {
                            E poll;
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        // wait releases the queue lock so offer() can add an item,
                                        // and its notify ends the wait early.
                                        queue.wait(idleTimeout);
                                        if (queue.isEmpty()) {
                                            // Cleared while still holding the lock, so any offer()
                                            // after this sees null and starts a new thread rather
                                            // than relying on this exiting one.
                                            consumerThread = null;
                                            break;
                                        }
                                    } catch (InterruptedException ignore) {
                                        consumerThread = null;
                                    break;
                                    }
                                }
                                poll = queue.poll();
                            }
                            // Runs outside the synchronized block, so a slow callback does not
                            // block producers calling offer().
                            if(callback != null) {
                                callback.accept(poll);
                            }
                        }
                    }
                };
                consumerThread.start();
            }
            //唤醒正在等待数据的消费线程
            queue.notify();
        }
    }

}
