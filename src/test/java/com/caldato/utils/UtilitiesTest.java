/*
 * Exercises the shared helpers under Robolectric: date formatting and parsing, QR bitmap
 * generation, version comparison, the main-looper timer, external-storage image I/O, record files
 * and the current-record preference. Where time or storage matters, the tests drive the shadowed
 * main looper or the shadow storage state themselves. Timer ticks happen only while idleFor moves
 * the looper clock. The data directory appears only after the state is set to mounted.
 */
package com.caldato.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.caldato.AppTest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.privizo.util.AppPrefs;
import com.privizo.util.RecordFile;
import com.privizo.util.VersionUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class UtilitiesTest extends AppTest {

    @Test
    public void datesFormatAndParseBack() {
        // Every formatter below gets this same millisecond value, so one wrong pattern shows as a
        // mismatch against a single instant.
        long time = DateUtil.parseDateTime("2024-01-31 23:59:58");
        assertEquals("2024-01-31 23:59:58", DateUtil.formatDateTime(time));
        assertEquals("2024.01.31", DateUtil.formatDateDot(time));
        assertEquals("23:59:58", DateUtil.formatTime(time));
        assertEquals("01-31 23:59:58", DateUtil.formatMonthDayTime(time));
        assertEquals("2024013123", DateUtil.formatHourStamp(time));
        assertEquals("2024/01/31 23:59:58", DateUtil.formatSlashDateTime(time));
        // parseDate reads the same pattern as parseDateTime, so the Date carries the same
        // milliseconds.
        Date date = DateUtil.parseDate("2024-01-31 23:59:58");
        assertEquals(time, date.getTime());
        assertEquals("2024-01-31 23:59:58", DateUtil.formatDateTimeOf(date));
        assertEquals("2024-01-31", DateUtil.formatDateOnly(date));
        assertEquals("2024-01-31 ", DateUtil.normalizeDay("2024-01-31 23:59:58"));
        assertEquals("2024-01-31 ", DateUtil.formatDay(DateUtil.parseDay("2024-01-31 ").getTime()));
        // Text in another pattern fails: parseDateTime signals it with -1, parseDate with null.
        assertEquals(-1, DateUtil.parseDateTime("31.01.2024"));
        assertNull(DateUtil.parseDate("31.01.2024"));

        // 90061 s is 86400 + 3600 + 60 + 1, so one day, hour, minute and second, each shown as two
        // digits.
        assertEquals("01天01时01分01秒", DateUtil.formatDuration(90061));
        // With no whole day in 3661 s, the day field is left out.
        assertEquals("01时01分01秒", DateUtil.formatDuration(3661));
        // formatHms never splits off days, so 90061 s gives 25 hours.
        assertEquals("25时01分01秒", DateUtil.formatHms(90061));
    }

    @Test
    public void qrCodeIsTheTextCroppedToBlackAndWhiteModules() throws Exception {
        assertNull(QrCodeGenerator.encodeQrBitmap(null, 200, 200));
        assertNull(QrCodeGenerator.encodeQrBitmap("", 200, 200));

        Bitmap qr = QrCodeGenerator.encodeQrBitmap("心电 ECG 42", 200, 200);
        int size = qr.getWidth();
        // The requested 200 is only an upper bound; the square bitmap comes back smaller.
        assertTrue(size < 200);
        assertEquals(size, qr.getHeight());
        // No margin left: the finder patterns sit in three corners.
        assertEquals(Color.BLACK, qr.getPixel(0, 0));
        assertEquals(Color.BLACK, qr.getPixel(size - 1, 0));
        assertEquals(Color.BLACK, qr.getPixel(0, size - 1));
        int[] pixels = new int[size * size];
        qr.getPixels(pixels, 0, size, 0, 0, size, size);
        for (int pixel : pixels) {
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
        }
        // PURE_BARCODE tells the reader the image holds only the code, matching the margin-free
        // bitmap; the mixed-script text must come back unchanged.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        assertEquals("心电 ECG 42", new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void versionsCompareByNumberSegments() {
        // Segments compare as numbers: 10 > 9, so V1.10 is newer, and the V prefix is accepted.
        assertEquals(1, VersionUtils.compareVersions("V1.10", "V1.9"));
        assertEquals(-1, VersionUtils.compareVersions("1.2", "1.2.1"));
        // A missing segment counts as zero, so 1.2 equals 1.2.0.
        assertEquals(0, VersionUtils.compareVersions("1.2.0", "1.2"));
        // Empty input gives -2, outside the usual -1, 0 and 1.
        assertEquals(-2, VersionUtils.compareVersions("", "1.0"));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void dynamicTimerTicksAtItsCurrentIntervalUntilStopped() {
        DynamicTimer timer = new DynamicTimer();
        AtomicInteger runs = new AtomicInteger();
        // First tick after 200 ms, then every 100 ms: at 200, 300, 400.
        timer.startDelayed(runs::incrementAndGet, 200, 100);
        idleFor(199);
        assertEquals(0, runs.get());
        idleFor(1);
        assertEquals(1, runs.get());
        idleFor(100);
        assertEquals(2, runs.get());
        // The tick already armed keeps the old interval.
        timer.setInterval(300);
        // The tick at 400 was armed before setInterval; only the one it arms uses 300 ms, so the
        // next is at 700.
        idleFor(100);
        assertEquals(3, runs.get());
        idleFor(299);
        assertEquals(3, runs.get());
        idleFor(1);
        assertEquals(4, runs.get());

        timer.stop();
        idleFor(1000);
        // Read after a full second of idling, so the second idle must add nothing.
        int stopped = runs.get();
        idleFor(1000);
        assertEquals(stopped, runs.get());

        // Started again after stop, it ticks after its initial delay, then on at its interval.
        timer.start(runs::incrementAndGet, 100);
        // Exactly two ticks fall within these 350 ms.
        idleFor(350);
        assertEquals(stopped + 2, runs.get());
    }

    @Test
    public void imagesAreWrittenAndReadBack() throws Exception {
        File head = new File(Environment.getExternalStorageDirectory(), "LifeData/head");
        // The shadow storage starts unmounted, so ensureDataDir makes nothing.
        assertFalse(StorageUtil.isMounted());
        StorageUtil.ensureDataDir();
        assertFalse(head.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.ensureDataDir();
        assertTrue(head.isDirectory());

        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 20; y++) {
                // Channels follow the coordinates: red x*8, green y*12, blue x*y mod 256, so a
                // read-back pixel can be checked by arithmetic.
                bitmap.setPixel(x, y, Color.rgb(x * 8, y * 12, x * y % 256));
            }
        }
        // Passing true recycles the source bitmap, so it must not be used afterwards.
        byte[] png = StorageUtil.toPngBytes(bitmap, true);
        assertTrue(bitmap.isRecycled());
        File file = new File(head, "head.png");
        Files.write(file.toPath(), png);
        // At (5, 3): 5*8 = 40, 3*12 = 36, 5*3 = 15; PNG is lossless, so the exact colour returns.
        assertEquals(Color.rgb(40, 36, 15), StorageUtil.loadBitmap(file.getPath()).getPixel(5, 3));
        // A missing file gives null.
        assertNull(StorageUtil.loadBitmap(new File(head, "none.png").getPath()));

        // The crop screen's output, read in chunks.
        File crop = new File(CropImageLoader.imagePath);
        crop.getParentFile().mkdirs();
        Files.write(crop.toPath(), png);
        // At (29, 19): 232, 228, and 551 mod 256 = 39.
        assertEquals(Color.rgb(232, 228, 39), new CropImageLoader().loadCroppedBitmap().getPixel(29, 19));
        crop.delete();
        assertNull(new CropImageLoader().loadCroppedBitmap());
    }

    @Test
    public void recordFileWritesAndReadsItsBytes() {
        RecordFile record = new RecordFile("records", "ecg", null);
        // Writes append: 5 bytes then 1 make a 6-byte file.
        record.write(new byte[]{1, 2, 3, 4, 5});
        record.write(new byte[]{6});
        assertEquals(6, record.getFileLength());
        // Arguments are name, offset and length: offset 2, length 2 gives the third and fourth
        // bytes.
        assertArrayEquals(new byte[]{3, 4}, record.readBytes("ecg", 2, 2));
        // A length past the end is cut short: from offset 4 only 5 and 6 remain.
        assertArrayEquals(new byte[]{5, 6}, record.readBytes("ecg", 4, 10));
        record.close();
        // Kept when opened again, and written on at its end; read past the end gives nothing.
        RecordFile reopened = new RecordFile("records", "ecg", null);
        reopened.write(new byte[]{7});
        reopened.close();
        // readBytes goes by name, so the closed record still reads what the reopened one appended.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, record.readBytes("ecg", 0, 10));
        assertArrayEquals(new byte[0], record.readBytes("ecg", 7, 2));
        // With the extra true argument, the same name reports length 0.
        assertEquals(0, new RecordFile("records", "ecg", null, true).getFileLength());
        // Given a date, the file name starts with its year and month.
        assertEquals("2024-01-ecg.dat", new RecordFile("records", "ecg",
                DateUtil.parseDate("2024-01-31 23:59:58")).getFileName());

        // Once deleted, a read gives null, unlike the empty array for an offset at the end of an
        // existing file.
        record.deleteLocalFile("ecg");
        assertNull(record.readBytes("ecg", 0, 1));
        assertTrue(RecordFile.getExternalFile("records/raw", "a.txt").isFile());

        // The current record's id, kept as text, reads back as a number.
        assertEquals(0, AppPrefs.getCurrentRecordId());
        AppPrefs.saveCurrentRecord("Id", "42");
        assertEquals(42, AppPrefs.getCurrentRecordId());
    }
}
