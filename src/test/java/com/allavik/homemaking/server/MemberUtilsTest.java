/*
 * Exercises MemberUtils account requests against the shared server. It covers register, login, an
 * account fetch that needs the stored token, a wrong password, a password with URL-reserved
 * characters, and how the password is stored. The static call helper turns a callback request into
 * a blocking call returning status, message and data; AppServerTest reuses it. setUp clears
 * MemberUtils' statics so each test starts with no user.
 */
package com.allavik.homemaking.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.allavik.homemaking.server.bean.AccountInfo;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubserver.ReplacementServer;

/**
 * Account job against the replacement backend: register, log in, the stored token authorises later
 * requests, and a wrong password brings back the server's description.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberUtilsTest {
    private ReplacementServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = ReplacementServer.shared();
        mContext = RuntimeEnvironment.getApplication();
        // MemberUtils keeps its context, user and account in statics; drop those of earlier tests.
        for (String name : new String[]{"mInstance", "mContext", "mUser", "mAccountInfo"}) {
            Field f = MemberUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Polls up to 1000 rounds of looper idle plus 10 ms sleep, about ten seconds. On timeout it
     * returns null, and the caller's indexing fails.
     */
    static Object[] call(Consumer<OnAppRequestFinished> request) throws InterruptedException {
        final AtomicReference<Object[]> ref = new AtomicReference<>();
        request.accept((status, msg, data) -> ref.set(new Object[]{status, msg, data}));
        for (int i = 0; i < 1000 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    @Test
    public void registerThenLoginStoresUserAndTokenForLaterRequests() throws Exception {
        final MemberUtils mu = MemberUtils.getInstance(mContext);
        // The name is "139" plus nanoTime modulo 10^8, so each run registers a fresh user on the
        // shared server. For example, a nanoTime ending in 123456789 gives "13923456789".
        final String name = "139" + (System.nanoTime() % 100000000L);
        assertEquals(200, call(l -> mu.register(name, name, "pw2468", "dev1", null, l))[0]);
        assertEquals(name, mServer.user(name).get("username").getAsString());

        Object[] login = call(l -> mu.login(name, "pw2468", "dev1", l));
        assertEquals(200, login[0]);
        User user = (User) login[2];
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(mContext);
        // Login stores the server's user id and the returned token in preferences, where later
        // requests read them.
        assertEquals(mServer.user(name).get("id").getAsLong(), prefs.getLong(MemberUtils.USER_ID_PREF, 0));
        assertEquals(user.getToken(), prefs.getString(MemberUtils.USER_TOKEN_PREF, ""));

        // the server answers rest/account/user only to a request carrying a valid token
        Object[] account = call(l -> mu.getUserAccount(true, l));
        assertEquals(200, account[0]);
        // A new account has a cash amount of 0.
        assertEquals(0.0, ((AccountInfo) account[2]).getCashAmount(), 0);

        // A wrong password gives status 401, and the server's message is passed through as the
        // second slot.
        Object[] wrong = call(l -> mu.login(name, "nope", "dev1", l));
        assertEquals(401, wrong[0]);
        assertEquals("用户名或密码错误", wrong[1]);
    }

    @Test
    public void passwordWithQueryCharactersLogsIn() throws Exception {
        final MemberUtils mu = MemberUtils.getInstance(mContext);
        final String name = "137" + (System.nanoTime() % 100000000L);
        assertEquals(200, call(l -> mu.register(name, name, "a&b+c#1", "dev1", null, l))[0]);
        assertEquals(200, call(l -> mu.login(name, "a&b+c#1", "dev1", l))[0]);
        // the password travels in the body, not in the logged request address
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("a&b+c#1") || item.msg.contains("a%26b%2Bc%231"));
        }
    }

    @Test
    public void storedPasswordIsNotPlainButReadsBack() throws Exception {
        final MemberUtils mu = MemberUtils.getInstance(mContext);
        // Uses the seeded account: the stored preference must not contain the plain password, yet
        // decryptPassword gets it back.
        assertEquals(200, call(l -> mu.login("13800000001", "123456", "dev1", l))[0]);
        String stored = SharedPreferencesHelper.getInstance(mContext).getString(MemberUtils.USER_PASSWORD_PREF, "");
        assertFalse(stored.contains("123456"));
        assertEquals("123456", mu.decryptPassword(stored));
    }
}
