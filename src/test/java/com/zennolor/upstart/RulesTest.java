/*
 * Checks two helpers under Robolectric: TimeHelper's parsing, formatting and age text, and how
 * WXPayHelper checks pay parameters and routes pay responses to its handler. The pay test switches
 * on the static installed flag of the WXAPIFactory stub. It delivers each response by creating
 * WXPayEntryActivity with an error-code extra, which the stub's handleIntent turns into a
 * response. tearDown switches the flag off again, because a static flag would otherwise carry into
 * later tests.
 */
package com.zennolor.upstart;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennolor.upstart.pay.PayResultHandler;
import com.zennolor.upstart.pay.WXPayEntryActivity;
import com.zennolor.upstart.pay.WXPayHelper;
import com.zennolor.upstart.utils.TimeHelper;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.OffsetDateTime;

import static org.junit.Assert.assertEquals;

public class RulesTest extends AppTestBase {
    /**
     * A full parameter set in single-quoted JSON; dropping its sign key gives a set that doPay
     * rejects.
     */
    private static final String PARAM = "{'appId':'a','partnerId':'p','prepayId':'w','package':'Sign=WXPay',"
            + "'nonceStr':'n','timestamp':'1','sign':'s'}";

    @After
    public void tearDown() {
        // Without this reset, any test run after this one would see WeChat as installed.
        WXAPIFactory.setWXAppInstalled(false);
    }

    @Test
    public void timeHelperParsesFormatsAndComparesWithNow() {
        // A bare date is expected at midnight of +08:00, not midnight UTC.
        assertEquals(ms("2026-12-17T00:00:00+08:00"), TimeHelper.parseToISODateTime("2026-12-17").getMillis());
        assertEquals(ms("2026-12-17T10:15:30+08:00"), TimeHelper.parseToISODateTime("2026-12-17T10:15:30+08:00").getMillis());
        // A Z time keeps both its milliseconds and its UTC instant.
        assertEquals(ms("2026-12-17T10:15:30.005Z"), TimeHelper.parseToISODateTime("2026-12-17T10:15:30.005Z").getMillis());
        assertEquals("2026年12月17日", TimeHelper.parseToYYYYMMDD("2026-12-17T10:15:30.000+08:00"));
        assertEquals("2026-12-17 10:15", TimeHelper.parseISODateTime("2026-12-17T10:15:30+08:00"));

        // Each age sits well inside its band (10 seconds, 5 minutes, 3 hours, 10 days), so time
        // passing before the helper's check cannot push it into the next band.
        DateTime now = DateTime.now();
        assertEquals("刚刚", TimeHelper.buildTimeAgo(now.minusSeconds(10).toString()));
        assertEquals("5分钟前", TimeHelper.buildTimeAgo(now.minusMinutes(5).toString()));
        assertEquals("3小时前", TimeHelper.buildTimeAgo(now.minusHours(3).toString()));
        assertEquals("10天前", TimeHelper.buildTimeAgo(now.minusDays(10).toString()));
        // Two months back is past the day counts and comes back as date and minute; two years back
        // comes back as a slashed date alone.
        DateTime months = now.minusMonths(2);
        assertEquals(months.toString("yyyy-MM-dd HH:mm"), TimeHelper.buildTimeAgo(months.toString()));
        DateTime years = now.minusYears(2);
        assertEquals(years.toString("yyyy/MM/dd"), TimeHelper.buildTimeAgo(years.toString()));
    }

    /**
     * The expected milliseconds come from java.time, a different library from the Joda DateTime
     * that the helper returns.
     */
    private static long ms(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    @Test
    public void wxPayHelperChecksParamsAndMapsResponses() {
        // One string records the callbacks in order, so each assertion checks which callbacks ran
        // and how often.
        StringBuilder log = new StringBuilder();
        PayResultHandler handler = new PayResultHandler() {
            public void onSuccess() {
                log.append("ok;");
            }

            public void onError(String errorMsg) {
                log.append(errorMsg).append(';');
            }

            public void onCancel() {
                log.append("cancel;");
            }
        };
        WXPayHelper helper = WXPayHelper.getInstance(app);
        WXAPIFactory.setWXAppInstalled(true);
        helper.doPay("not json", handler);
        helper.doPay(PARAM.replace("'sign':'s'", "'x':'s'"), handler);
        // Text that is not JSON and a set without its sign key both reach onError with the same
        // message.
        assertEquals("支付参数错误！;支付参数错误！;", log.toString());

        log.setLength(0);
        helper.doPay(PARAM, handler);
        respond(0);
        // A second 0 with no payment pending adds no second ok.
        respond(0);
        helper.doPay(PARAM, handler);
        respond(-1);
        helper.doPay(PARAM, handler);
        respond(-2);
        helper.doPay(PARAM, handler);
        // Neither code 5 nor the 0 after it adds to the log: once an unmapped code has arrived,
        // the later success reaches no handler.
        respond(5);
        respond(0);
        assertEquals("ok;支付失败！;cancel;", log.toString());
    }

    /**
     * Creates the pay entry activity with the code as the int extra that the stub's handleIntent
     * reads.
     */
    private void respond(int code) {
        Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(app, WXPayEntryActivity.class).putExtra(BaseResp.EXTRA_ERR_CODE, code)).create();
    }
}
