/*
 * Checks the status timeline against the test server. Page 1 holds four posts starting with 5004,
 * and liking then unliking post 5003 moves its count from 30 to 31 and back.
 */
package com.zennolor.upstart;

import com.zennolor.upstart.model.Status;
import com.zennolor.upstart.net.CircleApi;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class CircleTest extends AppTestBase {

    private int likes(long statusId) throws Exception {
        // Fetches page 1 again on every call, so each count read shows the server's value after
        // the last like or unlike.
        for (Status status : CircleApi.getInstance(app).getStatuses(1)) {
            if (status.statusId == statusId) {
                return status.likeCount;
            }
        }
        throw new AssertionError("no status " + statusId);
    }

    @Test
    public void timelineLikeAndUnlikeChangeThePost() throws Exception {
        login(MOBILE);
        List<Status> page = CircleApi.getInstance(app).getStatuses(1);
        assertEquals(4, page.size());
        assertEquals(5004, page.get(0).statusId);
        assertEquals("今天第一次独立完成快步，开心！", page.get(0).content);
        assertEquals(30, likes(5003));
        CircleApi.getInstance(app).like(5003);
        assertEquals(31, likes(5003));
        CircleApi.getInstance(app).unlike(5003);
        assertEquals(30, likes(5003));
    }
}
