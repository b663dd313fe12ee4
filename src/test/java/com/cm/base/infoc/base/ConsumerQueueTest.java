/*
 * Robolectric tests of ConsumerQueue, driven through a callback that records each consumed item
 * and the thread that consumed it. The first test checks that the first run waits before
 * consuming, skips null, keeps order and uses one thread. The second shortens the idle timeout and
 * turns off the first-run wait, then checks that an idle thread ends and a later offer starts a
 * new one.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsumerQueueTest {
    final List<Integer> items = Collections.synchronizedList(new ArrayList<>());
    final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ConsumerQueue<Integer> build() {
        ConsumerQueue.Builder<Integer> builder = new ConsumerQueue.Builder<>();
        builder.callback = e -> {
            items.add(e);
            threads.add(Thread.currentThread());
        };
        return builder.build();
    }

    @Test
    public void firstThreadWaitsThenConsumesInOrderSkippingNull() throws Exception {
        ConsumerQueue<Integer> queue = build();
        queue.offer(1);
        queue.offer(null);
        queue.offer(2);
        queue.offer(3);
        // No items after 2.5 seconds shows that the first run holds back consumption at least that
        // long.
        Thread.sleep(2500);
        assertTrue(items.isEmpty());
        await(() -> items.size() == 3);
        assertEquals(Arrays.asList(1, 2, 3), items);
        assertEquals(1, threads.stream().distinct().count());
    }

    @Test
    public void idleThreadExitsAndNextOfferStartsAnother() throws Exception {
        ConsumerQueue<Integer> queue = build();
        queue.idleTimeout = 100;
        queue.firstRun = false;
        queue.offer(1);
        await(() -> items.size() == 1);
        // Joining for up to 5 s gives the 100 ms idle timeout time to end the thread.
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
        queue.offer(2);
        await(() -> items.size() == 2);
        assertNotSame(threads.get(0), threads.get(1));
    }
}
