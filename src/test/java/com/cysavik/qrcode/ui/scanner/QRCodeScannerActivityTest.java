package com.cysavik.qrcode.ui.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.qrcode.encoding.QrCodeGenerator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

/** My QR code carries my share link; a gallery QR that is not another user's link starts no chat. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {

    @Before
    public void signIn() {
        StubServer server = TestServer.get();
        TinyDbWrap.getInstance().clearAll();
        String token = TestServer.signIn("+12025550230");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static String decode(File file) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** A QR image of the text, saved as a gallery picture would be. */
    private static File qrImage(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                bitmap.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        File file = File.createTempFile("qrcode", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static QRCodeScannerActivity pickFromGallery(File image) {
        QRCodeScannerActivity activity = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        activity.onActivityResult(153, Activity.RESULT_OK,
                new Intent().putExtra("sadfadfasdfsadf89sdf", Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void myQrCodeCarriesMyShareLink() throws Exception {
        AtomicReference<File> file = new AtomicReference<>();
        new QrCodeGenerator(Schedulers.trampoline(), Schedulers.trampoline()).subscribe(null, file::set);
        assertEquals(CysavikApp.getInstance().getShareUrl(), decode(file.get()));
    }

    @Test
    public void foreignOrOwnQrOpensNoChat() throws Exception {
        long me = TinyDbWrap.getInstance().getUserId();
        for (String text : new String[]{"https://elsewhere.example/5", "https://cysavik.example/" + me, "plain text"}) {
            QRCodeScannerActivity activity = pickFromGallery(qrImage(text));
            assertEquals(text, android.view.View.GONE,
                    activity.findViewById(com.cysavik.cnsn.R.id.progress).getVisibility());
            assertNull(text, shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Waits (at most 20 s) for the chat load of the scan to end, idling the main looper. */
    private static void awaitChatLoad(QRCodeScannerActivity activity) throws Exception {
        for (int i = 0; i < 400 && !activity.isFinishing()
                && activity.findViewById(com.cysavik.cnsn.R.id.progress).getVisibility() == android.view.View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Another user's link, scanned from a picture, opens a chat with that user: the
     *  scanner hands the new chat to the screen that opened it (result 320) and closes. */
    @Test
    public void otherUsersQrOpensAChatWithThem() throws Exception {
        StubServer server = TestServer.get();
        long other = server.userIdOf(server.signInByPhone("+12025550231"));
        QRCodeScannerActivity activity = pickFromGallery(qrImage("https://cysavik.example/" + other));
        awaitChatLoad(activity);
        assertEquals(320, shadowOf(activity).getResultCode());
        com.cysavik.database2.Chat chat = com.cysavik.database2.Chat.getChatNullExceptionWithUsers(
                shadowOf(activity).getResultIntent().getLongExtra("rtjkdjhsfh", -1));
        assertEquals((Long) other, chat.getOtherUserThrowNonFatalCrash().getId());
        assertEquals(true, activity.isFinishing());
    }

    /** A link to a user the server does not know opens no chat; the progress goes away. */
    @Test
    public void unknownUsersQrOpensNoChat() throws Exception {
        QRCodeScannerActivity activity = pickFromGallery(qrImage("https://cysavik.example/987654321"));
        awaitChatLoad(activity);
        assertEquals(false, activity.isFinishing());
        assertEquals(activity.getString(com.cysavik.cnsn.R.string.no_connection_to_server),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, activity.findViewById(com.cysavik.cnsn.R.id.progress).getVisibility());
    }

    /**
     * The scanner's "my QR code" shows my code, whose Share hands the code's picture to the
     * share sheet (the profile's QR button, its other way in, is hidden by the first commit).
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void myQrCodeIsShared() throws Exception {
        QRCodeScannerActivity main = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(main.findViewById(com.cysavik.cnsn.R.id.my_qr_code_btn));
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        com.cysavik.app.AppStartTest.show("my-qr-code", popup.getContentView());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(popup.getContentView().findViewById(com.cysavik.cnsn.R.id.qr_share));

        Intent chooser = shadowOf(main).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(main).getNextStartedActivity();
        org.junit.Assert.assertNotNull("the share sheet opens", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertEquals("qr.jpg", picture.getLastPathSegment());
    }
}
