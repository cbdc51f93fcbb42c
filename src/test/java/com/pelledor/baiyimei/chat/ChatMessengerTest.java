/*
 * Robolectric tests of ChatMessenger's static message list. release trims the list to its last
 * page, and refresh brings older pages back one at a time. Messages added from another thread are
 * handed to the main looper before they join the list and their events are posted. A Listener on
 * EventBus records each event and the thread it arrived on. setUp clears the shared list so
 * earlier tests leave nothing behind.
 */
package com.pelledor.baiyimei.chat;

import android.os.Looper;

import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.state.CallCancelEvent;
import com.pelledor.baiyimei.state.MessageAddedEvent;
import com.pelledor.baiyimei.state.MsgListRefreshEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMessengerTest {
    /** Stands in for MainActivity's subscriptions: records what ChatMessenger posts, and on which thread. */
    public static class Listener {
        final List<Object> events = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        @Subscribe
        public void on(MessageAddedEvent e) { record(e); }

        @Subscribe
        public void on(MsgListRefreshEvent e) { record("volume " + e.isFound() + " " + e.getCount()); }

        @Subscribe
        public void on(CallCancelEvent e) { record(e); }

        /**
         * Synchronized because events could arrive on a thread other than the test's; the second
         * test checks that they do not.
         */
        private synchronized void record(Object e) {
            events.add(e);
            threads.add(Thread.currentThread());
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        ChatMessenger.getMessages().clear();
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(listener);
    }

    /** Closing the screen keeps the last page; pull-to-refresh brings older pages back in order. */
    @Test
    public void releaseKeepsLastPageAndRefreshBringsBackOlder() {
        for (int i = 0; i < 25; i++) {
            ChatMessenger.addMessage(new ChatMessage(ChatMessage.TYPE_TEXT, "m" + i));
        }
        ChatMessenger.release();
        // release keeps the last 10 messages: m15 to m24.
        assertEquals(texts(15, 25), texts());

        // Drops the events posted by the 25 adds, so only refresh results remain.
        listener.events.clear();
        // Pages come back newest first. The first refresh restores 10 (m5 to m14), the second the
        // remaining 5 (m0 to m4), and the third finds nothing.
        ChatMessenger.refresh();
        ChatMessenger.refresh();
        ChatMessenger.refresh();
        assertEquals(texts(0, 25), texts());
        List<Object> expected = new ArrayList<>();
        expected.add("volume true 10");
        expected.add("volume true 5");
        expected.add("volume false 0");
        assertEquals(expected, listener.events);
    }

    /** A reply from the network thread lands in the list on the main thread, with its event. */
    @Test
    public void backgroundMessagesLandOnMainThread() throws Exception {
        final ChatMessage reply = new ChatMessage(ChatMessage.TYPE_TEXT, "你好");
        final ChatMessage cancel = new ChatMessage(ChatMessage.TYPE_ACTION, "");
        Thread worker = new Thread(() -> {
            ChatMessenger.addMessage(reply);
            ChatMessenger.addMessageWithAction(cancel, "CallCancel");
        });
        worker.start();
        worker.join();
        // Still empty after the worker has finished, because adds from another thread are only
        // queued on the main looper.
        assertTrue(ChatMessenger.getMessages().isEmpty());

        // Running the queued tasks adds both messages in the order they were queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ChatMessenger.getMessages().size());
        assertSame(reply, ChatMessenger.getMessages().get(0));
        assertEquals("CallCancel", ChatMessenger.getMessages().get(1).getAction());
        MessageAddedEvent added = (MessageAddedEvent) listener.events.get(0);
        assertEquals("你好", added.getText());
        assertTrue(added.needsSpeech());
        // The action message posts a CallCancelEvent instead of a MessageAddedEvent, which is why
        // exactly two events arrive.
        assertTrue(listener.events.get(1) instanceof CallCancelEvent);
        for (Thread t : listener.threads) {
            assertSame(Looper.getMainLooper().getThread(), t);
        }
        assertEquals(2, listener.events.size());
    }

    /**
     * The end is exclusive: texts(15, 25) gives m15 to m24.
     */
    private static List<String> texts(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < to; i++) out.add("m" + i);
        return out;
    }

    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : ChatMessenger.getMessages()) out.add(m.getText());
        return out;
    }
}
