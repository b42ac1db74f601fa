/*
 * Drives the homepage, its introduce, merit and title-auth editors, the QR code, password change,
 * about and generic edit screens through Robolectric against the stub server, mostly after signing
 * in a seeded account. Each screen is started with start, and the intent a click launched is
 * fetched with nextStarted, so a click is checked by the activity class and extras it asked for.
 * Server round trips are observed by polling view text, toasts or finishing with await. served()
 * is read before and after a rejected save to show that validation stopped the request. The
 * helpers at the end fill fields and click the save menu item the same way for each editor.
 */
package com.elritec.app.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.Doctor;
import com.elritec.app.doctor.entity.User;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import okhttp3.FormBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The doctor's homepage and its editors, and the account screens, against the stub. */
public class ProfileTest extends StubServerTest {

    @Test
    public void ownPageSkillAndHonourOpenTheirEditors() {
        signIn("13800000001");
        // Passing null opens the signed-in doctor's own page; openHomepage returns only once the
        // loaded name shows, so the reads below see server data.
        HomepageActivity page = openHomepage(null, "张明华");
        assertEquals("3", text(page, R.id.praise_num));
        page.findViewById(R.id.merit).performClick();
        // The editor receives the whole Doctor parcelable under "doctor", and checking its skill
        // shows the page hands on the loaded profile.
        assertEquals("冠心病、高血压的诊断与介入治疗",
                ((Doctor) nextStarted(page, MeritActivity.class).getParcelableExtra("doctor")).skill);
        page.findViewById(R.id.introduce).performClick();
        assertEquals("北京市优秀医师，中华医学会心血管病学分会委员",
                ((Doctor) nextStarted(page, IntroduceActivity.class).getParcelableExtra("doctor")).honour);
    }

    @Test
    public void anotherDoctorsPagePraiseAndUnpraise() {
        signIn("13800000001");
        // Only id and nick_name are set, so everything else on the page, such as the praise count
        // below, has to be loaded by id.
        User other = new User();
        other.id = 2;
        other.nick_name = "李晓红";
        final HomepageActivity page = openHomepage(other, "李晓红");
        // For another doctor the toolbar title is built from that user's nick name.
        assertEquals("李晓红的主页", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        assertEquals("1", text(page, R.id.praise_num));
        // Each click toggles the praise through the server: the count falling from 1 to 0 and then
        // returning to 1 shows the first click removed an existing praise and the second restored
        // it.
        page.findViewById(R.id.praise).performClick();
        await(() -> "0".equals(text(page, R.id.praise_num)));
        page.findViewById(R.id.praise).performClick();
        await(() -> "1".equals(text(page, R.id.praise_num)));

        page.findViewById(R.id.merit).performClick(); // editors only on the own page
        // No next activity recorded means the click on someone else's page opened nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void introduceAndMeritSaveToServerAndRefuseEmpty() throws Exception {
        signIn("13800000001");
        HomepageActivity page = openHomepage(null, "张明华");
        page.findViewById(R.id.introduce).performClick();
        // The intent the page launched is passed to start, so the editor sees exactly the extras
        // the page sent.
        IntroduceActivity introduce = start(IntroduceActivity.class, nextStarted(page, IntroduceActivity.class));
        // Snapshot of the stub's count; being unchanged after the empty save shows validation
        // stopped it before any request.
        int served = served();
        shadowOf(introduce).clickMenuItem(R.id.menu_save);
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(served, served());
        // save returns once the editor is finishing, so the homepage reload below can see the new
        // value.
        save(introduce, R.id.introduce, "全国五一劳动奖章");

        page.findViewById(R.id.merit).performClick();
        MeritActivity merit = start(MeritActivity.class, nextStarted(page, MeritActivity.class));
        save(merit, R.id.merit, "心力衰竭");

        // A fresh homepage reloads from the server, so the new values must have been stored there,
        // not just kept on screen.
        HomepageActivity again = openHomepage(null, "张明华");
        // The rendered text ends in a newline, so the expected value includes the trailing "\n".
        assertEquals("全国五一劳动奖章\n", text(again, R.id.introduce));
        assertEquals("心力衰竭\n", text(again, R.id.merit));
    }

    @Test
    public void unauthedTagOnOwnPageOpensTitleAuthWhichSends() throws Exception {
        // This account's own page shows the auth tag, whose click opens TitleAuthActivity.
        signIn("13800000007");
        HomepageActivity page = openHomepage(null, "孙伟");
        page.findViewById(R.id.auth_tag).performClick();
        TitleAuthActivity auth = start(TitleAuthActivity.class, nextStarted(page, TitleAuthActivity.class));
        int served = served();
        shadowOf(auth).clickMenuItem(R.id.menu_save);
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(served, served());

        // A non-empty title submits, and reopening the page shows the title joined to the
        // department with a space.
        save(auth, R.id.title, "副主任医师");
        assertEquals("已提交认证", ShadowToast.getTextOfLatestToast());
        assertEquals("副主任医师 神经内科", text(openHomepage(null, "孙伟"), R.id.title));
    }

    @Test
    public void qrCodeHoldsTheUserIdWithTheName() throws Exception {
        signIn("13800000001");
        QRCodeGenerateActivity activity = start(QRCodeGenerateActivity.class, new Intent());
        assertEquals("张明华", text(activity, R.id.name));
        // The image view must hold a BitmapDrawable; its pixels are handed to ZXing to decode.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row with a stride equal to the width, so a 200 by 200
        // bitmap gives 40000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The code decodes to the signed-in user's id, "1" here, while the name is shown in a
        // separate view.
        assertEquals("1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void pwdModifyChecksFieldsThenServerAndNewPasswordSignsIn() throws Exception {
        signIn("13800000001");
        PwdModifyActivity activity = start(PwdModifyActivity.class, new Intent());
        int served = served();
        // An empty repeat field is rejected locally.
        changePassword(activity, "123456", "654321", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // A repeat that differs by one digit is also rejected locally; served() confirms neither
        // case reached the server.
        changePassword(activity, "123456", "654321", "654322");
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals(served, served());

        // Fields are valid but the old password is wrong, so the request goes out and the server's
        // error maps to toast_f_2003 while the screen stays open.
        changePassword(activity, "000000", "654321", "654321");
        final String wrongOld = activity.getString(R.string.toast_f_2003);
        await(() -> wrongOld.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        changePassword(activity, "123456", "654321", "654321");
        await(activity::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The value 1 marks no reply yet; the callback writes 0 on success or the failure status
        // code, and the one-element array lets the anonymous class write it.
        final int[] error = {1};
        ApiClient.getInstance().login(new FormBody.Builder().add("mobile", "13800000001").add("password", "654321").build(),
                new UserCallback() {
                    @Override
                    protected void onSuccess(User user) {
                        error[0] = 0;
                    }

                    @Override
                    protected void onFailure(BaseException exception) {
                        error[0] = exception.getStatusCode();
                    }
                });
        // Wait until a callback has run, then require success, proving the server now accepts the
        // new password.
        await(() -> error[0] != 1);
        assertEquals(0, error[0]);
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        AboutUSActivity activity = start(AboutUSActivity.class, new Intent());
        // Name and version are joined with a space so one assertion checks both.
        assertEquals("医生助手 1.0", text(activity, R.id.name) + " " + text(activity, R.id.version));
    }

    @Test
    public void editReturnsTextAndRefusesEmpty() {
        // The hint_text extra becomes the edit field's hint.
        EditActivity activity = start(EditActivity.class, new Intent().putExtra("hint_text", "讲座题目"));
        EditText edit = (EditText) activity.findViewById(R.id.edit_text);
        assertEquals("讲座题目", edit.getHint().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        edit.setText("高血压的家庭管理");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // With text entered, the screen sets RESULT_OK and returns the text under "lecture_data".
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("高血压的家庭管理", shadowOf(activity).getResultIntent().getStringExtra("lecture_data"));
    }

    /** The own page (no user, as from the drawer) or another doctor's (as from a friend's avatar). */
    private HomepageActivity openHomepage(User user, final String name) {
        // A null user sends no extra at all, which is how the page is opened on the signed-in
        // doctor's own profile.
        final HomepageActivity page = start(HomepageActivity.class,
                user == null ? new Intent() : new Intent().putExtra("user", user));
        // Waits for the name to load instead of reading the views right after start.
        await(() -> name.equals(text(page, R.id.name)));
        return page;
    }

    /** Types the text, saves from the menu and waits for the screen to close. */
    private void save(final Activity activity, int editId, String value) {
        ((EditText) activity.findViewById(editId)).setText(value);
        // Each editor here saves from the same menu_save item, which is why one helper serves all
        // of them.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        await(activity::isFinishing);
    }

    /**
     * Fills the three password fields and clicks save without waiting; callers check the toast or
     * finishing themselves.
     */
    private void changePassword(PwdModifyActivity activity, String old, String fresh, String repeat) {
        ((EditText) activity.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) activity.findViewById(R.id.new_pwd)).setText(fresh);
        ((EditText) activity.findViewById(R.id.repeat_pwd)).setText(repeat);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
    }

    private static String text(Activity activity, int id) {
        // Works on any TextView subclass; a view of another type would throw ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
