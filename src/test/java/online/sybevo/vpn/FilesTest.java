/*
 * Checks that a file's kind is read from its bytes rather than its name, and that photos get a
 * scaled, cached thumbnail while documents get none. A red 2000×1000 PNG is saved as "photo.bin",
 * recognised as PNG and previewable, then thumbnailed by Thumbs.image. The test checks the
 * thumbnail's size and colour, the one JPEG left in the thumbs folder, and that a repeat call
 * returns the same object. A zip holding Word package entries, saved under an extensionless
 * Cyrillic name, must come out as DOCX with a null thumbnail.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** File kinds and thumbnails as the chat shows attachments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void photoGetsItsKindAndACachedThumbnail() throws Exception {
        // A photo saved under a wrong extension: the bytes decide.
        Bitmap src = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        // A single solid colour lets the pixel check below prove the thumbnail keeps the image
        // content after scaling.
        src.eraseColor(Color.RED);
        File photo = new File(app.getFilesDir(), "photo.bin");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(FileKinds.PNG, FileKinds.formatOfFile(photo));
        assertTrue(FileKinds.previewable(FileKinds.formatOfFile(photo)));

        Bitmap thumb = Thumbs.image(app, photo);
        // 2000×1000 is expected to come back as 1000×500, so the 2:1 aspect ratio survives the
        // halving.
        assertEquals(1000, thumb.getWidth());
        assertEquals(500, thumb.getHeight());
        assertEquals(Color.RED, thumb.getPixel(10, 10));
        // The thumbs folder starts empty in a fresh Robolectric files dir, so exactly one entry
        // means this one photo wrote exactly one cached file.
        File[] cached = new File(app.getFilesDir(), "thumbs").listFiles();
        assertEquals(1, cached.length);
        assertEquals(FileKinds.JPG, FileKinds.formatOfFile(cached[0]));
        // The same Bitmap instance, not just an equal one, means the second call is served from
        // memory without decoding the cached file again.
        assertSame(thumb, Thumbs.image(app, photo));

        // The name has no extension, so only the zip content can make this a DOCX.
        File doc = new File(app.getFilesDir(), "отчёт");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(doc))) {
            // Each entry gets a single byte of content; the test relies on these two entry names.
            for (String e : new String[] {"[Content_Types].xml", "word/document.xml"}) {
                z.putNextEntry(new ZipEntry(e));
                z.write('x');
                z.closeEntry();
            }
        }
        assertEquals(FileKinds.DOCX, FileKinds.formatOfFile(doc));
        // A recognised document yields null rather than a thumbnail or an exception.
        assertNull(Thumbs.image(app, doc));
    }
}
