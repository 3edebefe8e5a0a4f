/*
 * Robolectric UI tests for the account screens. Each test starts a StubServer with AccountRoutes
 * and a ConfigStore over the plain Application. Tests click real views and drive the main looper
 * in two ways. idle and seconds advance the looper's virtual clock, for countdowns and delayed
 * verdicts. await spins the looper and sleeps in real time, for server round-trips that finish off
 * the main thread. AccountRoutes hands out a code per phone and keeps the accounts it creates,
 * which tests read back to check what the screens sent.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import online.sybevo.stubs.AccountRoutes;
import online.sybevo.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Account screens: account card and pay, sign-in by phone, profile edit with crop, passcode, registration gate. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: VpnApp's own starters (network, rooms, sync) stay out of this test.
@Config(application = Application.class)
public class AccountTest {

    private Application app;
    private ConfigStore store;
    private StubServer server;
    private AccountRoutes acc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new ConfigStore(app);
        server = StubServer.start();
        acc = AccountRoutes.install(server);
        // The server's resend cooldown in seconds; some tests change it to 45 or to 0.
        acc.cooldownSec = 60;
    }

    // ── jobs ──

    @Test
    public void accountCardAndPayScreenStayUnpaid() {
        store.setUserName("Аня");
        store.setUserPhone("+79160000001");
        Activity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("Аня", text(a, R.id.accountName));
        // The avatar shows the first letter of the user name.
        assertEquals("А", text(a, R.id.accountAvatar));
        assertEquals("+79160000001", text(a, R.id.accountPhone));
        // The pay card stays hidden until pay is enabled in the store.
        assertEquals(View.GONE, a.findViewById(R.id.accountPayCard).getVisibility());

        store.setPayEnabled(true);   // nothing in the app sets it; only this test
        a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        a.findViewById(R.id.accountPayCard).performClick();
        // Clicking the pay card starts PayActivity, and that same intent is reused to build the
        // pay screen.
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());

        Activity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertTrue(all(p).contains("|Подписка не оплачена.|"));
        find(p, "Оплатить").performClick();
        // With no paid flag set, paying fails: the unpaid status stays and a failure line follows
        // it.
        assertTrue(all(p).contains("Подписка не оплачена.\nПлатёж не прошёл"));

        // A new PayActivity reads the paid flag from the billing_stub preferences and shows the
        // paid state with the pay button gone.
        app.getSharedPreferences("billing_stub", Context.MODE_PRIVATE).edit().putBoolean("paid", true).commit();
        p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertTrue(all(p).contains("Подписка оплачена."));
        assertEquals(View.GONE, find(p, "Оплатить").getVisibility());
    }

    @Test
    public void signInByPhoneCreatesAccount() {
        AccountCreateActivity a = Robolectric.buildActivity(AccountCreateActivity.class).setup().get();
        // The number is typed in local format; the hint shows it normalized, with the middle
        // digits masked.
        String phone = requestCode(a, "8 916 000-00-02");
        assertTrue(text(a, R.id.createCodeHint).contains("+7 916 ***-00-02"));
        // codeFor returns the code the server issued for the normalized phone.
        this.<EditText>view(a, R.id.createCode).setText(acc.codeFor(phone));
        a.findViewById(R.id.createConfirmBtn).performClick();
        // The name step appears because this phone has no account yet.
        await(() -> visible(a, R.id.createStepName));   // new account: the name step
        this.<EditText>view(a, R.id.createName).setText("Борис");
        a.findViewById(R.id.createNameBtn).performClick();
        await(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The store's account id must match the id the server gave the account for this phone.
        assertEquals(acc.byPhone(phone).id, store.accountId());
        assertEquals("Борис", acc.byPhone(phone).name);
        assertEquals("Борис", store.userName());
        assertEquals(phone, store.userPhone());
        assertTrue(AccountApi.signedIn(store));
    }

    @Test
    public void editProfileCropsPhotoAndSavesName() throws Exception {
        String phone = "+79160000003";
        assertTrue(AccountApi.request(app, phone).ok);
        // The account is created through AccountApi directly, bypassing the screens, so the edit
        // screen opens with a name already set.
        assertTrue(AccountApi.verify(app, store, phone, acc.codeFor(phone), "Вера").ok);

        Activity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("Вера", this.<EditText>view(e, R.id.editName).getText().toString());
        e.findViewById(R.id.editPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        // The photo button starts a chooser and expects a result.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        byte[] png = png(800, 600);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Makes the content resolver answer this URI with the PNG bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        // Delivering the picked URI makes the edit screen start CropActivity for a result, with
        // the URI in the uri extra.
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent cropIn = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(uri.toString(), cropIn.getStringExtra("uri"));

        Activity crop = Robolectric.buildActivity(CropActivity.class, cropIn).setup().get();
        // Lets the crop screen load the picture before Готово is pressed.
        ShadowLooper.idleMainLooper();
        find(crop, "Готово").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra("path");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the bounds: the saved avatar's width must equal CropView.OUT_SIZE.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        assertEquals(CropView.OUT_SIZE, o.outWidth);

        // Handing the crop result back makes the edit screen record the path in ProfileStore and
        // show the avatar image.
        shadowOf(e).receiveResult(cropIn, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals(path, new ProfileStore(store).photoPath());
        assertEquals(View.VISIBLE, e.findViewById(R.id.editAvatarImage).getVisibility());

        this.<EditText>view(e, R.id.editName).setText("Вера Павловна");
        this.<EditText>view(e, R.id.editAbout).setText("Шью на заказ");
        e.findViewById(R.id.editSave).performClick();
        await(e::isFinishing);
        // The server's account now holds the new name and about text, and the store has the new
        // name too.
        assertEquals("Вера Павловна", acc.byPhone(phone).name);
        assertEquals("Шью на заказ", acc.byPhone(phone).about);
        assertEquals("Вера Павловна", store.userName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropSavesWhatTheCircleShows() throws Exception {
        byte[] png = png(800, 600);   // the picture's centre (400, 300) is in its green quarter
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        Activity crop = Robolectric.buildActivity(CropActivity.class,
                new Intent(app, CropActivity.class).putExtra("uri", uri.toString())).setup().get();
        ShadowLooper.idleMainLooper();
        find(crop, "Готово").performClick();
        Bitmap avatar = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("path"));
        // The output's centre pixel must be green, the colour at the picture's centre, as the crop
        // circle shows it.
        assertEquals(Color.GREEN, avatar.getPixel(CropView.OUT_SIZE / 2, CropView.OUT_SIZE / 2));
    }

    @Test
    public void passcodeIsSetThenAccepted() {
        Activity set = passcode(PasscodeActivity.MODE_SET);
        // After four digits the screen asks for the code again; the second round confirms it.
        keys(set, "1234");
        assertEquals("Повтори код", text(set, R.id.passSubtitle));
        keys(set, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(new ProfileStore(app).hasPasscode());

        Activity unlock = passcode(PasscodeActivity.MODE_UNLOCK);
        keys(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    @Test
    public void tapAfterTheFourthDigitIsNotTakenForTheRepeat() {
        Activity set = passcode(PasscodeActivity.MODE_SET);
        // Five taps with no pause: the fifth lands before the posted verdict runs, and the screen
        // still only asks for the repeat.
        keys(set, "12345");
        assertEquals("Повтори код", text(set, R.id.passSubtitle));
    }

    @Test
    public void serverNamingThePhoneRegistersTheDevice() throws Exception {
        assertFalse(Registration.registered(store));
        // The server will name this device's phone when asked.
        acc.devicePhones.put(Checkin.deviceId(app), "+79160000004");
        // Another test in this JVM may have asked within the minute; the pause is process-wide.
        java.lang.reflect.Field last = Registration.class.getDeclaredField("lastTryAt");
        last.setAccessible(true);
        // Resets the static lastTryAt through reflection, so the process-wide pause does not block
        // this refresh.
        last.setLong(null, 0L);
        boolean[] called = {false};
        // refreshAsync runs the callback when done; await spins the looper until it has.
        Registration.refreshAsync(app, store, () -> called[0] = true);
        await(() -> called[0]);
        assertTrue(store.registeredWithServer());
        assertTrue(Registration.registered(store));
    }

    // ── rules ──

    @Test
    public void wrongCodeIsRefusedUntilItBurnsAndResendWaitsForTheServer() {
        acc.cooldownSec = 45;
        AccountCreateActivity a = Robolectric.buildActivity(AccountCreateActivity.class).setup().get();
        String phone = requestCode(a, "9160000005");
        String right = acc.codeFor(phone);
        // Picks a code that is certain to differ from the right one.
        String wrong = right.equals("000000") ? "111111" : "000000";
        // Three wrong tries leave 2, 1 and then 0 attempts. On the third, the code burns.
        for (int left = 2; left >= 0; left--) {
            confirm(a, wrong);
            String want = left > 0 ? "Код не подошёл. Осталось попыток: " + left + "."
                    : "Код сгорел. Нажми «Отправить ещё раз» — придёт новый.";
            assertEquals(want, text(a, R.id.createCodeState));
        }
        confirm(a, right);   // the burnt code no longer signs in
        assertEquals("", store.accountId());
        assertFalse(a.isFinishing());

        // The server still holds its cooldown: the countdown shows its seconds, not a fresh minute.
        a.findViewById(R.id.createResend).performClick();
        await(() -> text(a, R.id.createCodeHint).startsWith("Код уже отправлен. Новый — через"));
        idle(Duration.ofSeconds(1));
        // Strips every non-digit from the button label to read the seconds left. They must come
        // from the server's 45 s cooldown, not a fresh 60.
        int shown = Integer.parseInt(text(a, R.id.createResend).replaceAll("\\D", ""));
        assertTrue("countdown " + shown, shown > 0 && shown <= 45);
    }

    @Test
    public void resendCountdownRunsOnceAndThenSendsAgain() {
        // With a zero cooldown the server never holds back, so the 60 s countdown seen here is the
        // app's own.
        acc.cooldownSec = 0;
        AccountCreateActivity a = Robolectric.buildActivity(AccountCreateActivity.class).setup().get();
        requestCode(a, "9160000006");
        // The number of code requests the server has logged so far.
        int sent = codeRequests();
        assertEquals("Отправить ещё раз через 60 с", text(a, R.id.createResend));
        seconds(10);
        // Ten one-second steps take the countdown from 60 to 50.
        assertEquals("Отправить ещё раз через 50 с", text(a, R.id.createResend));

        a.onBackPressed();                                   // back to the phone step…
        assertTrue(visible(a, R.id.createStepPhone));
        a.findViewById(R.id.createCodeBtn).performClick();   // …and on: no new code, same countdown
        assertTrue(visible(a, R.id.createStepCode));
        // Going back and on again sends no new code and keeps the running countdown.
        assertEquals("Код уже отправлен. Новый — через 50 с.", text(a, R.id.createCodeHint));
        seconds(5);
        assertEquals("Отправить ещё раз через 45 с", text(a, R.id.createResend));
        a.findViewById(R.id.createResend).performClick();
        // Pressing resend during the countdown sends nothing.
        assertEquals(sent, codeRequests());

        // 45 more seconds bring the countdown from 45 to 0, and the button shows its plain label.
        seconds(45);
        assertEquals("Отправить ещё раз", text(a, R.id.createResend));
        a.findViewById(R.id.createResend).performClick();
        // Now a new request goes out and the countdown restarts at 60.
        await(() -> codeRequests() == sent + 1 && text(a, R.id.createResend).endsWith("60 с"));
    }

    @Test
    public void fiveWrongPasscodesLockForThirtySeconds() {
        // The passcode is stored directly, without going through the set screen.
        new ProfileStore(app).setPasscode("2468");
        Activity p = passcode(PasscodeActivity.MODE_UNLOCK);
        for (int i = 1; i <= 4; i++) {
            keys(p, "1111");
            // Each wrong try shows how many remain: 4, 3, 2 and 1 for i = 1 to 4.
            assertEquals("Не подошёл. Осталось попыток: " + (5 - i), text(p, R.id.passState));
        }
        keys(p, "1111");
        assertEquals("Пять попыток. Подожди 30 секунд.", text(p, R.id.passState));
        // A newly opened screen keeps the lockout running.
        p = passcode(PasscodeActivity.MODE_UNLOCK);       // opened again, the lockout goes on
        assertEquals("Пять попыток. Подожди 30 секунд.", text(p, R.id.passState));
        keys(p, "2468");                                  // the right code is not even taken
        // Just short of 30 seconds the right code is still refused; one more second ends the lock
        // and hides the state line.
        idle(Duration.ofSeconds(29));
        keys(p, "2468");
        assertFalse(p.isFinishing());
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, p.findViewById(R.id.passState).getVisibility());
        keys(p, "2468");
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
    }

    // ── helpers ──

    /** Types the phone, asks for a code and waits for the code step; returns the E.164 number. */
    private String requestCode(AccountCreateActivity a, String typed) {
        this.<EditText>view(a, R.id.createPhone).setText(typed);
        a.findViewById(R.id.createCodeBtn).performClick();
        await(() -> visible(a, R.id.createStepCode));
        // normalize returns an array, and its first element is the number in E.164 form.
        return Phone.normalize(typed)[0];
    }

    private void confirm(AccountCreateActivity a, String code) {
        this.<EditText>view(a, R.id.createCode).setText(code);
        a.findViewById(R.id.createConfirmBtn).performClick();
        // Waits until the confirm button is enabled again, taken as the sign that the verify
        // round-trip is over.
        await(() -> a.findViewById(R.id.createConfirmBtn).isEnabled());
    }

    private int codeRequests() {
        // Locks on the server while reading its log, then counts the lines equal to the exact
        // method, host and path of a code request.
        synchronized (server) {
            return (int) server.log.stream().filter("POST api.example /api/svyaz/account/code"::equals).count();
        }
    }

    private Activity passcode(String mode) {
        Intent i = new Intent(app, PasscodeActivity.class).putExtra(PasscodeActivity.EXTRA_MODE, mode);
        return Robolectric.buildActivity(PasscodeActivity.class, i).setup().get();
    }

    /** Presses the keypad keys and lets the verdict (posted 90 ms later) run. */
    private static void keys(Activity p, String digits) {
        // Each key is found by its label text.
        for (char c : digits.toCharArray()) find(p, String.valueOf(c)).performClick();
        idle(Duration.ofMillis(100));
    }

    /**
     * Advances the main looper's clock by d, running every task that falls due.
     */
    private static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /** Second by second, so each step runs one tick of a countdown (frames shift ticks by a few ms). */
    private static void seconds(int n) { for (int i = 0; i < n; i++) idle(Duration.ofSeconds(1)); }

    private static void await(BooleanSupplier done) {
        // Real-time polling for up to 15 s. Each round idles the main looper so callbacks posted
        // from background work can run, and a timeout throws AssertionError.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity a, int id) { return (T) a.findViewById(id); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean visible(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static TextView find(Activity a, String text) {
        // Fails the test if no view in the window shows exactly that text.
        TextView t = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, t);
        return t;
    }

    private static TextView find(View v, String text) {
        // Depth-first over the view tree; the first match in child order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** All texts of the content view, joined by "|". */
    private static String all(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.findViewById(android.R.id.content), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only visible TextViews are added, each followed by "|", which is why single texts can be
        // matched as |text|.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Four colours split off the centre at (3w/8, 2h/3): red, green above, blue, yellow below. */
    private static byte[] png(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        // For 800×600 the split falls at (300, 400). The centre (400, 300) lies right of 300 and
        // above 400, in the green area.
        int sx = w * 3 / 8, sy = h * 2 / 3;
        g.setColor(java.awt.Color.RED); g.fillRect(0, 0, sx, sy);
        g.setColor(java.awt.Color.GREEN); g.fillRect(sx, 0, w - sx, sy);
        g.setColor(java.awt.Color.BLUE); g.fillRect(0, sy, sx, h - sy);
        g.setColor(java.awt.Color.YELLOW); g.fillRect(sx, sy, w - sx, h - sy);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
