/*
 * Checks the app's static utilities on fixed inputs: server-time parsing and the two chat time
 * formats, number formatting, the toast text for each error code, image URL building, index-letter
 * sorting, pinyin spelling, and the sort key UserDAO stores. Robolectric supplies the Context, the
 * toasts and the database.
 */
package com.elritec.app.doctor.util;

import android.content.Context;

import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.UserDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The utilities the screens use, on the rules they rely on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Robolectric's application context, used for the toasts and for the database behind UserDAO.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeUtilParsesServerTimesAndFormatsMessageTimes() {
        // created_at as the server sends it, with six fraction digits
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 20, 9, 17, 5).getTimeInMillis(),
                TimeUtil.string2Long("2024-05-20 09:17:05.000000"));
        // Of the six fraction digits only the first three count, so ".120000" adds 120 ms.
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 20, 9, 15, 32).getTimeInMillis() + 120,
                TimeUtil.string2Long("2024-05-20 09:15:32.120000")); // microseconds, read to the millisecond
        // The ISO form with "T" is not accepted and yields 0, not an exception.
        assertEquals(0, TimeUtil.string2Long("2024-05-20T09:17:05"));

        // MessageAdapter: relative age
        long now = System.currentTimeMillis();
        // 90000 s is 25 hours, past one day, so it reads as days.
        assertEquals("1天前", TimeUtil.timeFormat(now - 90000 * 1000L));
        // 7260 s is 2 h 1 min, shown in whole hours.
        assertEquals("2小时前", TimeUtil.timeFormat(now - (2 * 3600 + 60) * 1000L));
        // 301 s is just over five minutes and counts as minutes.
        assertEquals("5分钟前", TimeUtil.timeFormat(now - 301 * 1000L));
        // 10 s is under a minute and gives the "just now" text.
        assertEquals("刚刚", TimeUtil.timeFormat(now - 10 * 1000L));

        // LatestAdapter: today as part of day and clock, other days with the date
        Calendar time = Calendar.getInstance();
        // Only hour and minute change, so the time stays on today's date.
        time.set(Calendar.HOUR_OF_DAY, 9);
        time.set(Calendar.MINUTE, 5);
        assertEquals("上午09:05", TimeUtil.chatTimeFormat(time.getTimeInMillis()));
        time.set(Calendar.HOUR_OF_DAY, 15);
        assertEquals("下午15:05", TimeUtil.chatTimeFormat(time.getTimeInMillis()));
        time.set(Calendar.HOUR_OF_DAY, 20);
        assertEquals("晚上20:05", TimeUtil.chatTimeFormat(time.getTimeInMillis()));
        // Yesterday shows month and day, but only within the same year; on January 1 the check is
        // skipped because yesterday falls in the previous year.
        time.add(Calendar.DAY_OF_MONTH, -1);
        if (time.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            assertEquals(String.format("%02d月%02d日 20:05", time.get(Calendar.MONTH) + 1,
                    time.get(Calendar.DAY_OF_MONTH)), TimeUtil.chatTimeFormat(time.getTimeInMillis()));
        }
        // A date in last year adds the year in front.
        time.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
        time.set(Calendar.MONTH, Calendar.MARCH);
        time.set(Calendar.DAY_OF_MONTH, 3);
        assertEquals((time.get(Calendar.YEAR)) + "年03月03日 20:05", TimeUtil.chatTimeFormat(time.getTimeInMillis()));
    }

    @Test
    public void mathsUtilRoundsPercentsAndDecimals() {
        // 1/3 is rounded to 33%, and a zero divisor gives "0%" instead of an error.
        assertEquals("33%", MathsUtil.getPercent(1, 3));
        assertEquals("0%", MathsUtil.getPercent(1, 0));
        assertEquals("3.14", MathsUtil.getDecimalFormat(3.14159));
        // 2.25 is exact in binary, so "2.3" shows half-up rounding; half-even rounding would give
        // "2.2".
        assertEquals("2.3", MathsUtil.getDecimalFormatOne(2.25));
        // A whole value drops its ".0", while 2.5 keeps one decimal.
        assertEquals("3", MathsUtil.getNumFormat(3.0));
        assertEquals("2.5", MathsUtil.getNumFormat(2.5));
    }

    @Test
    public void toastUtilShowsTheAppsMessageForACode() {
        assertEquals("操作成功", toastFor(0));
        assertEquals("请求错误", toastFor(404));
        assertEquals("网络连接失败", toastFor(-1001));
        assertEquals("群组不存在或您已不在该群", toastFor(-3102));
        assertEquals("未知错误", toastFor(-9999));

        // Reset first, so a null from the next read means the null-context call showed no toast
        // rather than returning the previous one.
        ShadowToast.reset();
        ToastUtil.show(null, -1001);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlJointUtilShardsFileNamesUnderTheServerAddress() {
        // baseUrl is static, so it is restored in finally for the tests that follow.
        String saved = ApiClient.baseUrl;
        try {
            ApiClient.baseUrl = "http://127.0.0.1:7599/";
            // The first two characters and the next two of the file name become folders:
            // "abcdef.jpg" goes to ab/cd/.
            assertEquals("http://127.0.0.1:7599/ab/cd/abcdef.jpg", UrlJointUtil.joint("abcdef.jpg"));
            // One size gives a square fill path, and width and height give a crop path.
            assertEquals("http://127.0.0.1:7599/fill/1024,1024/ab/cd/abcdef.jpg", UrlJointUtil.joint("abcdef.jpg", 1024));
            assertEquals("http://127.0.0.1:7599/photograph/crop/200,100/ab/cd/abcdef.jpg",
                    UrlJointUtil.joint("abcdef.jpg", 200, 100));
            // With an explicit host, a "/" is inserted even though the host has no trailing slash.
            assertEquals("http://files.local/ab/cd/abcdef.jpg", UrlJointUtil.joint("http://files.local", "abcdef.jpg"));
        } finally {
            ApiClient.baseUrl = saved;
        }
    }

    @Test
    public void pinyinComparatorSortsLettersAndPutsHashLast() {
        // FriendsActivity gives each friend its index letter, "#" when the name starts with no letter
        List<User> users = new ArrayList<>();
        // Two "#" entries among letters show that duplicates are kept and "#" goes after Z.
        for (String sort : Arrays.asList("W", "#", "L", "Z", "#", "A")) {
            User user = new User();
            user.sort = sort;
            users.add(user);
        }
        Collections.sort(users, new PinyinComparator());
        List<String> sorted = new ArrayList<>();
        for (User user : users) {
            sorted.add(user.sort);
        }
        assertEquals(Arrays.asList("A", "L", "W", "Z", "#", "#"), sorted);
    }

    @Test
    public void characterParserSpellsNamesForTheIndexAndSearch() {
        assertEquals("lixiaohong", CharacterParser.getInstance().getSpelling("李晓红"));
        // Characters that are not Han stay as they are, case included, and only Han characters are
        // spelled out.
        assertEquals("Tomzhang", CharacterParser.getInstance().getSpelling("Tom张"));
        assertEquals("3hao", CharacterParser.getInstance().getSpelling("3号"));
    }

    @Test
    public void userDaoStoresSortKeysFromHanziToPinyin() {
        // Each Han character becomes its uppercase pinyin followed by the character, and an alias
        // is preferred over the nick name.
        assertEquals("LIU 刘 YANG 洋", storedSort(9001, null, "刘洋", null));
        assertEquals("XIAO 小 WANG 王", storedSort(9002, "小王", "刘洋", null));
        // Latin words appear uppercased and then as given.
        assertEquals("TOM tom LEE lee", storedSort(9003, null, "tom lee", null));
        // A key that does not start with a letter begins with "#", here a digit, and a mobile
        // number is used when there is no name.
        assertEquals("# 3 HAO 号", storedSort(9004, null, "3号", null));
        assertEquals("# 13900000009", storedSort(9005, null, null, "13900000009"));
    }

    private String toastFor(int code) {
        ToastUtil.show(context, code);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The sort key UserDAO stores for a user with neither doctor nor disease. */
    private String storedSort(int id, String alias, String nickName, String mobile) {
        User user = new User();
        user.id = id;
        user.user_id = id;
        user.alias = alias;
        user.nick_name = nickName;
        user.mobile = mobile;
        UserDAO dao = new UserDAO(context);
        dao.create(user);
        return dao.findById(id).sort;
    }
}
