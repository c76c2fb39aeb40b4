/*
 * Checks that ContactHelper, MessageHelper and VoiceCacheHelper write contacts, chat messages and
 * voice cache entries into the provider's tables and read them back. Reads and listener-based
 * writes report through callbacks, so await turns them into blocking calls by idling the main
 * looper. Contacts are filed under a user id (7 and 8 here), and messages under a group and a
 * user. Voice entries are keyed by user, group and voice id.
 */
package com.allavik.homemaking.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.allavik.homemaking.TestSupport;
import com.allavik.homemaking.service.MessageEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The local store: contacts, chat messages and voice cache entries go through the helpers into
 * AppProvider's tables and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // fresh helpers and a mounted sdcard, where the voice cache lives
        TestSupport.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Idles the main looper and sleeps 10 ms for up to 500 rounds, about five seconds. A timeout
     * returns null, so the caller's next assertion or dereference fails.
     */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    /**
     * Wraps ContactHelper.read so a test gets user userId's contact list as a return value.
     */
    private List<Contact> readContacts(long userId) throws InterruptedException {
        final AtomicReference<List<Contact>> ref = new AtomicReference<>();
        ContactHelper.getInstance(mContext).read(userId, new ContactHelper.OnReadContactListener() {
            @Override
            public void onReadContact(List<Contact> contacts) {
                ref.set(contacts);
            }
        });
        return await(ref);
    }

    /**
     * Phone, province and street are fixed and only id, name and city vary, so getCompleteAddress
     * is province, city and street joined in that order.
     */
    private static Contact contact(String id, String name, String city) {
        Contact c = new Contact();
        c.setId(id);
        c.setName(name);
        c.setPhone("13800000000");
        c.setProvince("广东省");
        c.setCity(city);
        c.setAddress("天河路1号");
        return c;
    }

    @Test
    public void addressBookIsStoredPerUserReplacedAndDeleted() throws Exception {
        ContactHelper helper = ContactHelper.getInstance(mContext);
        final AtomicReference<Boolean> written = new AtomicReference<>();
        ContactHelper.OnWriteContactListener done = new ContactHelper.OnWriteContactListener() {
            @Override
            public void onWriteContactFinished() {
                written.set(true);
            }
        };
        // The list write reports through the listener and is awaited before the next step.
        helper.writeContact(Arrays.asList(contact("c1", "张三", "广州市"), contact("c2", "李四", "深圳市")), 7, done);
        assertEquals(Boolean.TRUE, await(written));
        // This single write has no listener, a null id and goes to user 8. Nothing awaits it, so
        // the later read of user 8 relies on it having landed.
        helper.writeContact(contact(null, "王五", "珠海市"), 8);

        List<Contact> mine = readContacts(7);
        // Only user 7's two rows come back, first c1, in the order they were written.
        assertEquals(2, mine.size());
        assertEquals("c1", mine.get(0).getId());
        assertEquals("广东省广州市天河路1号", mine.get(0).getCompleteAddress());
        assertEquals("王五", readContacts(8).get(0).getName());

        // An edit refreshes the list as the screens do: clear, then write the server's list again.
        helper.clear();
        written.set(null);
        // The listener is reused, so written is reset first; otherwise await would return at once
        // with the old value.
        helper.writeContact(Arrays.asList(contact("c1", "张三", "佛山市"), contact("c2", "李四", "深圳市")), 7, done);
        await(written);
        // Deleting by name removes c2 only. clear also emptied user 8's row, so that read returns
        // 0.
        helper.delete("李四");
        mine = readContacts(7);
        assertEquals(1, mine.size());
        assertEquals("佛山市", mine.get(0).getCity());
        assertEquals(0, readContacts(8).size());
    }

    /**
     * Builds a text message (type 1) from user 3 to group groupId, with the created date used for
     * ordering on read.
     */
    private static MessageEntity message(long id, long groupId, String date, String text) {
        MessageEntity m = new MessageEntity();
        m.setId(id);
        m.setMessageType(1);
        m.setFromUserId(3);
        m.setToGroupId(groupId);
        m.setContentText(text);
        m.setCreatedDate(date);
        return m;
    }

    @Test
    public void messagesOfAGroupComeBackInDateOrder() throws Exception {
        MessageHelper helper = MessageHelper.getInstance(mContext);
        // The rows are written out of date order, and one goes to group 6, so the read must both
        // filter and sort.
        helper.writeMessage(Arrays.asList(message(12, 5, "2024-01-02 10:00:00", "second"),
                message(11, 5, "2024-01-01 09:00:00", "first"), message(13, 6, "2024-01-01 08:00:00", "other")), 7, null);
        // A type-4 voice message with no text checks that voice id and length survive the round
        // trip.
        MessageEntity voice = message(14, 5, "2024-01-03 10:00:00", null);
        voice.setMessageType(4);
        voice.setMessageVoiceId(99L);
        voice.setMessageVoiceLength(6);
        helper.writeMessage(voice, 7);

        final AtomicReference<List<MessageEntity>> ref = new AtomicReference<>();
        helper.read(5, 7, new MessageHelper.OnReadMessageListener() {
            @Override
            public void onReadMessage(List<MessageEntity> messages) {
                ref.set(messages);
            }
        });
        // Group 5 for user 7 gives ids 11, 12 and 14 in created-date order; id 13 of group 6 is
        // left out.
        List<MessageEntity> list = await(ref);
        assertEquals(3, list.size());
        assertEquals("first", list.get(0).getContentText());
        assertEquals(12, list.get(1).getId());
        assertEquals(Long.valueOf(99), list.get(2).getMessageVoiceId());
        assertEquals(Integer.valueOf(6), list.get(2).getMessageVoiceLength());
    }

    @Test
    public void voiceCacheEntryIsKeptAndUpdated() {
        VoiceCacheHelper helper = VoiceCacheHelper.getInstance(mContext);
        assertNull(helper.getVoiceInfoByVoiceId(7, 5, 99L));
        helper.addVoiceInfo(7, 5, 99L, "/cache/Voice/99a.amr", 6);
        // A second add with the same user, group and voice id replaces the path instead of adding
        // a row, so the lookup returns the second path.
        helper.addVoiceInfo(7, 5, 99L, "/cache/Voice/99b.amr", 6);

        VoiceInfo info = helper.getVoiceInfoByVoiceId(7, 5, 99L);
        assertEquals("/cache/Voice/99b.amr", info.voicePath);
        assertEquals(Integer.valueOf(6), info.voiceDuration);
        // Group 6 with the same voice id finds nothing, so the group is part of the key.
        assertNull(helper.getVoiceInfoByVoiceId(7, 6, 99L));
    }

    @Test
    public void voiceCacheOverTheLimitWithOneRowIsTrimmedLater() throws Exception {
        // An 11 MB file in the cache directory puts the cache over its limit with a single row.
        File big = new File(VoiceCacheHelper.getCacheDir(), "big.amr");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(11 * 1024 * 1024);
        }
        VoiceCacheHelper helper = VoiceCacheHelper.getInstance(mContext);
        helper.addVoiceInfo(7, 5, 1L, big.getPath(), 6);
        // The trim is not expected on the first add: up to 38 further entries are added 50 ms
        // apart, stopping as soon as entry 1 is gone.
        for (long id = 2; id < 40 && helper.getVoiceInfoByVoiceId(7, 5, 1L) != null; id++) {
            Thread.sleep(50);
            helper.addVoiceInfo(7, 5, id, "/cache/Voice/" + id + ".amr", 6);
        }
        assertNull(helper.getVoiceInfoByVoiceId(7, 5, 1L));
    }
}
