/*
 * Drives ChatActivity end to end against ChatRoutes, VpnRoutes and BridgeRoutes on a StubServer.
 * It covers device login and token loss, support messages and operator replies, stored history and
 * drafts, search, copy, delete, attachments, and agent questions chosen by call word, button or
 * profile. setUp resets the static switches of the routes and confirms the device, so login
 * succeeds unless a test says otherwise. Tests open the screen through open or openLoggedIn, act
 * on views, and poll with waitFor, which advances the main looper between checks. Results are read
 * as the newline-joined text of every TextView in the feed.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import online.sybevo.stubs.BridgeRoutes;
import online.sybevo.stubs.ChatRoutes;
import online.sybevo.stubs.ModelRoutes;
import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.VpnRoutes;

/** The support chat as a user opens it: login, support messages, history, agent, attachments. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: VpnApp's own starters (network, rooms, sync) stay out of this test.
@Config(application = Application.class)
public class ChatActivityTest {

    private Context app;
    private String dev;
    private VpnRoutes vpn;
    /**
     * ctl and a are replaced on every open. tearDown destroys only the current controller, so
     * tests that reopen destroy the previous one themselves first.
     */
    private ActivityController<ChatActivity> ctl;
    private ChatActivity a;

    @Before
    public void setUp() throws Exception {
        TestKeyStore.install();
        StubServer s = StubServer.start();
        ChatRoutes.install(s);
        vpn = VpnRoutes.install(s);
        // These are static and outlive a test in the same JVM, so each test starts with the routes
        // up and "Дака" as the call word the bridge reports.
        ChatRoutes.down = false;
        BridgeRoutes.down = false;
        BridgeRoutes.word = "Дака";
        app = RuntimeEnvironment.getApplication();
        // The device id is what VpnRoutes confirms and what the chat login scope is built from
        // ("dev:" plus the id).
        dev = Checkin.deviceId(app);
        vpn.confirm(dev, true);
    }

    @After
    public void tearDown() {
        if (ctl != null) ctl.pause().stop().destroy();
    }

    // ---- jobs ----

    @Test
    public void deviceLoginStoresTokenAndBannerLogsInAgain() {
        // Unconfirming first makes the opening login fail with REASON_NO_ACCESS, so the banner is
        // shown.
        vpn.confirm(dev, false);
        // Settings' support row opens the chat through openSupport.
        ChatActivity.openSupport(app);
        // openSupport starts the screen from the application context. Robolectric only records
        // that intent, so the test builds the activity from it.
        Intent support = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), support.getComponent().getClassName());
        ctl = Robolectric.buildActivity(ChatActivity.class, support).setup();
        a = ctl.get();
        waitFor("login refused", () -> shown(R.id.chatLoginBanner)
                && text(R.id.chatLoginText).contains(ChatLogin.REASON_NO_ACCESS));
        vpn.confirm(dev, true);
        a.findViewById(R.id.chatLoginBtn).performClick();
        waitFor("login", () -> !shown(R.id.chatLoginBanner) && text(R.id.chatState).equals("вход в чат выполнен"));
        ChatCredentialStore store = new ChatCredentialStore(app);
        // After login the credential store holds this device's scope and a token that VpnRoutes
        // maps back to the same device.
        assertEquals("dev:" + dev, store.scopeId());
        String token = store.token();
        assertEquals(dev, vpn.deviceOf(token));

        // The server refuses the stored token: it is dropped and the banner asks to log in again.
        ChatRoutes.revoked.add(token);
        // The send uses the revoked token. The screen then empties the stored token and shows the
        // banner again with the outdated-login text.
        send("после входа");
        waitFor("401", () -> shown(R.id.chatLoginBanner) && text(R.id.chatLoginText).contains("вход устарел"));
        assertEquals("", store.token());
        a.findViewById(R.id.chatLoginBtn).performClick();
        // Logging in again must yield a non-empty token different from the revoked one.
        waitFor("new login", () -> !store.token().isEmpty() && !store.token().equals(token));
    }


    @Test
    public void supportMessageIsSentAndOperatorReplyArrives() {
        openLoggedIn();
        send("Не открывается сайт");
        waitFor("sent", () -> ChatRoutes.sent(dev).contains("Не открывается сайт")
                && text(R.id.chatState).startsWith("отправлено в поддержку"));
        // The reply is queued on the route for this device, and the screen picks it up without
        // further action from the test.
        ChatRoutes.reply(dev, "Здравствуйте! Перезапустите туннель на главном экране.");
        waitFor("reply", () -> feed().contains("Здравствуйте! Перезапустите туннель на главном экране."));
    }

    @Test
    public void historyIsRestoredAfterRestart() {
        openLoggedIn();
        send("запомни это");
        waitFor("sent", () -> ChatRoutes.sent(dev).contains("запомни это"));
        ChatRoutes.reply(dev, "Запомнили.");
        waitFor("reply", () -> feed().contains("Запомнили."));
        // The screen is destroyed and rebuilt. The feed must again hold both sides and no
        // failed-send marker, so delivery state is stored along with the text.
        ctl.pause().stop().destroy();
        open();
        String f = feed();
        assertTrue(f, f.contains("запомни это") && f.contains("Запомнили."));
        assertFalse(f, f.contains("не отправлено"));
    }

    @Test
    public void draftSurvivesRestartAndGoesAwayOnSend() {
        open();
        ((EditText) a.findViewById(R.id.chatInput)).setText("недописанный вопрос");
        // Advances the main looper clock by 400 ms, so anything the screen posted with a delay
        // after typing runs before it is destroyed.
        idle(400);
        ctl.pause().stop().destroy();
        open();
        assertEquals("недописанный вопрос", text(R.id.chatInput));
        // Sending clears the input. The next opening then restores an empty draft rather than the
        // sent text.
        send("недописанный вопрос");
        ctl.pause().stop().destroy();
        open();
        assertEquals("", text(R.id.chatInput));
    }


    @Test
    public void searchCopyDeleteAndJumpToNewest() {
        // Fifteen two-line replies are queued before the screen opens and all must appear once it
        // loads.
        for (int i = 1; i <= 15; i++) ChatRoutes.reply(dev, "ответ номер " + i + "\nвторая строка");
        open();
        waitFor("replies", () -> feed().contains("ответ номер 15\nвторая строка"));

        a.findViewById(R.id.chatSearchBtn).performClick();
        ((EditText) a.findViewById(R.id.chatSearchInput)).setText("номер 7");
        // While search is open the counter reads "1 из 15" and the feed hides the non-matching
        // reply 8. Closing search brings it back.
        assertEquals("1 из 15", text(R.id.chatSearchInfo));
        assertFalse(feed().contains("ответ номер 8"));
        a.findViewById(R.id.chatSearchClose).performClick();
        assertTrue(feed().contains("ответ номер 8"));

        bubble("ответ номер 3").performLongClick();
        // Item 0 of the long-click menu copies the whole bubble, both lines. Item 1 deletes it
        // once the confirmation's positive button is pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ответ номер 3\nвторая строка", cm.getPrimaryClip().getItemAt(0).getText().toString());
        bubble("ответ номер 3").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(feed().contains("ответ номер 3\n"));

        ((ScrollView) a.findViewById(R.id.chatScroll)).scrollTo(0, 0);
        // With the feed scrolled to the top, a new reply does not move it. Instead the jump button
        // appears with a count of 1 and hides after the tap.
        ChatRoutes.reply(dev, "самый новый ответ");
        waitFor("jump", () -> shown(R.id.chatJumpDown) && text(R.id.chatJumpDown).equals("↓ 1"));
        a.findViewById(R.id.chatJumpDown).performClick();
        assertFalse(shown(R.id.chatJumpDown));
    }


    @Test
    public void attachmentIsUploadedAnsweredAndOpens() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "test.picked");
        byte[] photo = "photo bytes for the test".getBytes(StandardCharsets.UTF_8);
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        Picked.FILES.put("photo.png", photo);
        Picked.FILES.put("report.pdf", pdf);
        openLoggedIn();
        ((EditText) a.findViewById(R.id.chatInput)).setText("вот фото");
        attach(0, "photo.png");
        StringBuilder sha = new StringBuilder();
        // The hex SHA-256 of the photo is computed here. The expected answer carries the caption,
        // file name, byte length and the first 12 hex digits of that hash.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(photo)) sha.append(String.format("%02x", b));
        waitFor("answer", () -> feed().contains("получил: «вот фото»\nфайл photo.png: " + photo.length
                + " байт, sha256 " + sha.substring(0, 12)));
        assertArrayEquals(photo, ChatRoutes.uploaded("photo.png"));

        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The photo preview is found by content description. Tapping it opens MediaViewerActivity
        // with a paths array and an index pointing at a file named photo.png.
        a.findViewById(R.id.chatList).findViewsWithText(found, "превью фото: photo.png", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        String[] paths = viewer.getStringArrayExtra("paths");
        assertEquals("photo.png", new File(paths[viewer.getIntExtra("index", -1)]).getName());

        attach(1, "report.pdf");
        waitFor("document", () -> ChatRoutes.uploaded("report.pdf") != null && feed().contains("Открыть"));
        bubble("Открыть").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The document opens through a chooser. The wrapped intent's data URI must read back
        // exactly the PDF bytes that were picked.
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = app.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }


    @Test
    public void callWordQuestionGoesToAgentWhoUsesPhoneToolAndAnswerIsTyped() {
        openLoggedIn();
        // The profile registry comes from the bridge once the device has its token: next opening.
        ctl.pause().stop().destroy();
        open();
        // After reopening, the agent line says the agent is reachable, which means the profile
        // registry has arrived.
        waitFor("registry", () -> text(R.id.chatAgent).contains("на связи"));
        send("Дака, какая версия приложения?");
        waitFor("answer", () -> text(R.id.chatWho).equals("ответил: компьютер"));
        String answer = "По данным телефона (version): Связь 1.306 (306), Android " + Build.VERSION.SDK_INT + ", профиль lama";
        // Right after the answered-by line changes, the full answer is not in the feed yet. It is
        // typed out over the following polls.
        assertFalse("typed, not shown at once", feed().contains(answer));
        waitFor("typed", () -> feed().contains(answer));
        // The bridge receives the question without the call word, after a first line whose content
        // is not checked.
        assertTrue(lastQuestion().endsWith("\nкакая версия приложения?"));
        assertTrue(BridgeRoutes.toolAnswers.contains("version=Связь 1.306 (306), Android " + Build.VERSION.SDK_INT + ", профиль lama"));
    }

    @Test
    public void profilePickerSwitchesToPhoneProfileAnsweredByModel() throws Exception {
        ModelRoutes.install(StubServer.start());
        ModelRoutes.issueKey("api.deepseek.com", "sk-test-key");
        // A key is saved with provider 0 and empty base and model. This is what makes the picker
        // request carry key_on true.
        AgentConfig.save(app, 0, "", "", "sk-test-key");
        openLoggedIn();
        a.findViewById(R.id.chatAgent).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // Tapping the agent line starts ProfilePickerActivity for result with request code 103 and
        // passes the current profile, lama.
        assertEquals(103, req.requestCode);
        assertEquals("lama", req.intent.getStringExtra("current"));
        assertTrue(req.intent.getBooleanExtra("key_on", false));
        ActivityController<ProfilePickerActivity> pc = Robolectric.buildActivity(ProfilePickerActivity.class, req.intent).setup();
        ProfilePickerActivity picker = pc.get();
        // The picker's state text empties once the profile registry has loaded.
        waitFor("registry", () -> ((TextView) picker.findViewById(R.id.pickState)).getText().length() == 0);
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        picker.findViewById(R.id.pickList).findViewsWithText(rows, "Телефон — офлайн", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("local", result.getStringExtra("profile"));
        // Robolectric does not pass results between activities built separately, so the picker's
        // result is handed to the chat by hand.
        shadowOf(a).receiveResult(req.intent, shadowOf(picker).getResultCode(), result);
        pc.pause().stop().destroy();
        assertEquals("профиль: Телефон · на связи", text(R.id.chatState));
        assertTrue(feed().startsWith("Агент на связи."));

        send("что со связью сейчас?");
        // The phone profile answers through the model set in Settings → Agent (LlmTools).
        waitFor("model", () -> text(R.id.chatWho).equals("ответил: local") && text(R.id.chatState).startsWith("токенов:"));
        // The placeholder "думаю…" must have been replaced by the answer.
        assertTrue(feed().contains("что со связью сейчас?") && !feed().contains("думаю…"));
    }

    // ---- rules ----

    @Test
    public void callWordDecidesWhereTheMessageGoes() {
        // The bridge now reports "Лама" as the call word. The test waits until ConfigStore holds
        // it, after which "Дака" is ordinary text.
        BridgeRoutes.word = "Лама";
        openLoggedIn();
        waitFor("word from the bridge", () -> new ConfigStore(app).agentCallWord().equals("Лама"));
        // Sending only the call word sends nothing and leaves "Лама, " in the input, ready for a
        // question.
        send("Лама");
        assertEquals("Лама, ", text(R.id.chatInput));
        send("Дака, это уже просто текст");
        waitFor("support", () -> ChatRoutes.sent(dev).contains("Дака, это уже просто текст"));
        // Lower case and a colon after the word still route the message to the agent, with the
        // word removed.
        send("лама: проверь связь");
        waitFor("agent", () -> lastQuestion().endsWith("\nпроверь связь"));
        ((EditText) a.findViewById(R.id.chatInput)).setText("помоги с настройкой");
        a.findViewById(R.id.chatCallAgent).performClick();
        waitFor("button", () -> lastQuestion().endsWith("\nпомоги с настройкой"));
        // Of the four messages, only the one starting with the old word reached support.
        assertEquals(Collections.singletonList("Дака, это уже просто текст"), ChatRoutes.sent(dev));
    }

    @Test
    public void failedSendIsRetriedByTap() {
        openLoggedIn();
        // With the chat route down, the bubble shows the tap-to-retry hint and the feed reports no
        // connection with support.
        ChatRoutes.down = true;
        send("сообщение при сбое");
        waitFor("failed", () -> feed().contains("сообщение при сбое\nне отправлено — нажми, чтобы повторить")
                && feed().contains("нет связи с поддержкой"));
        ChatRoutes.down = false;
        bubble("сообщение при сбое").performClick();
        waitFor("delivered", () -> ChatRoutes.sent(dev).contains("сообщение при сбое") && !feed().contains("не отправлено"));

        // A question to the agent goes again without the call word.
        ChatRoutes.down = true;
        BridgeRoutes.down = true;
        // Both routes are down, so the agent question fails too. The retry tap sends it again to
        // the agent with the call word already stripped.
        send("Дака, ответь после сбоя");
        waitFor("agent failed", () -> feed().contains("Дака, ответь после сбоя\nне отправлено"));
        ChatRoutes.down = false;
        BridgeRoutes.down = false;
        bubble("Дака, ответь после сбоя").performClick();
        waitFor("answered", () -> feed().contains("lama ответил на «ответь после сбоя»"));
        assertTrue(lastQuestion().endsWith("\nответь после сбоя"));

        // A photo whose upload failed is uploaded again by a tap on its caption.
        Robolectric.setupContentProvider(Picked.class, "test.picked");
        // Reuses the Picked provider, registered again under test.picked for this part of the
        // test.
        Picked.FILES.put("again.png", "second try".getBytes(StandardCharsets.UTF_8));
        ChatRoutes.down = true;
        ((EditText) a.findViewById(R.id.chatInput)).setText("фото после сбоя");
        attach(0, "again.png");
        waitFor("upload failed", () -> feed().contains("фото после сбоя\nне отправлено"));
        ChatRoutes.down = false;
        bubble("фото после сбоя").performClick();
        waitFor("uploaded again", () -> ChatRoutes.uploaded("again.png") != null
                && feed().contains("получил: «фото после сбоя»\nфайл again.png"));
    }

    @Test
    public void legacyHistoryMovesToLamaProfileOnce() throws Exception {
        // A history file in the older shared name for this device. Opening the chat moves its
        // entries into lama's file and deletes the old file.
        File legacy = new File(app.getFilesDir(), ChatCredentialStore.scopedFileName("chat_history", "dev:" + dev, ".json"));
        write(legacy, "[{\"role\":\"me\",\"text\":\"старый вопрос\",\"ts\":1700000000},"
                + "{\"role\":\"agent\",\"text\":\"старый ответ\",\"ts\":1700000060}]");
        open();
        assertTrue(feed().contains("старый вопрос") && feed().contains("старый ответ"));
        assertFalse(legacy.exists());
        assertTrue(new File(app.getFilesDir(), ChatCredentialStore.scopedFileName(
                AgentProfiles.historyBase("lama"), "dev:" + dev, ".json")).isFile());

        // Once lama has its own history, a shared file does not overwrite it.
        write(legacy, "[{\"role\":\"me\",\"text\":\"другой вопрос\",\"ts\":1700000100}]");
        // lama's file exists now, so on reopening the recreated shared file is neither loaded nor
        // removed.
        ctl.pause().stop().destroy();
        open();
        assertFalse(feed().contains("другой вопрос"));
        assertTrue(legacy.exists());
    }

    // ---- helpers ----

    private void open() {
        ctl = Robolectric.buildActivity(ChatActivity.class).setup();
        a = ctl.get();
    }

    private void openLoggedIn() {
        // Waits until the state line shows a completed login before the test acts.
        open();
        waitFor("login", () -> text(R.id.chatState).equals("вход в чат выполнен"));
    }

    private void send(String text) {
        ((EditText) a.findViewById(R.id.chatInput)).setText(text);
        a.findViewById(R.id.chatSend).performClick();
        // Idling 50 ms runs what the click posted. The wall-clock sleep after it makes every send
        // cost about a second.
        idle(50);
        try { Thread.sleep(950); } catch (InterruptedException e) { throw new RuntimeException(e); }   // the screen ignores a second send within 900 ms
    }

    private static String lastQuestion() {
        // Returns an empty string when the bridge has received nothing, so endsWith checks fail
        // instead of throwing.
        return BridgeRoutes.questions.isEmpty() ? "" : BridgeRoutes.questions.get(BridgeRoutes.questions.size() - 1);
    }

    private static void write(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Attach through the screen: 0 — photo, 1 — file; the picker returns content://test.picked/name. */
    private void attach(int which, String name) {
        // The dialog item picks photo or file. The picker request is then answered with RESULT_OK
        // and the content URI for the name.
        a.findViewById(R.id.chatAttach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.picked/" + name)));
    }

    /** The phone's file picker: files by name from FILES. */
    public static final class Picked extends ContentProvider {
        /**
         * Static and shared by every test in the JVM, so entries put by earlier tests remain.
         */
        static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // One row with the display name and byte size. The name must be a key in FILES.
            c.addRow(new Object[]{u.getLastPathSegment(), FILES.get(u.getLastPathSegment()).length});
            return c;
        }
        /**
         * Type by extension: .png is an image, and anything else is reported as a PDF.
         */
        @Override public String getType(Uri u) { return u.getLastPathSegment().endsWith(".png") ? "image/png" : "application/pdf"; }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // The bytes are written to a cache file of the same name, and a read-only descriptor
            // to it is returned. An IOException is rethrown as FileNotFoundException, the only
            // checked exception this method may throw.
            File f = new File(getContext().getCacheDir(), u.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(FILES.get(u.getLastPathSegment()));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(String what, BooleanSupplier cond) {
        // Fails after 20 seconds with the feed and the state line in the message. Each round
        // advances the looper 50 ms and sleeps 20 ms of real time for background threads.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what + "; feed: " + feed() + "; state: " + text(R.id.chatState));
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The feed's text view that starts with the given text. */
    private TextView bubble(String start) {
        // Returns the first TextView in depth-first order whose text starts with the prefix, so an
        // earlier bubble with the same start wins.
        java.util.List<TextView> all = new java.util.ArrayList<>();
        views(a.findViewById(R.id.chatList), all);
        for (TextView t : all) if (t.getText().toString().startsWith(start)) return t;
        throw new AssertionError("no bubble " + start + " in " + feed());
    }

    private static void views(View v, java.util.List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    private boolean shown(int id) {
        // True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text on the feed, one per line. */
    private String feed() {
        StringBuilder b = new StringBuilder();
        collect(a.findViewById(R.id.chatList), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Empty TextViews still add a newline, so the feed string can hold blank lines.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }
}
