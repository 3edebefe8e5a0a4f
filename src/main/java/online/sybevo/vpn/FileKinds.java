package online.sybevo.vpn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Определение формата файла — «одной функцией» и БЕЗ сторонних библиотек.
 * Это ровно «формат по теории»: точная сигнатура содержимого бьёт расширение,
 * расширение — запасной вариант.
 *
 * Порядок решения (см. {@link #formatOfFile(File)}):
 *   1. магия (первые байты файла, «лицо формата») — надёжнее всего;
 *   2. для ZIP-контейнера читаем оглавление — различаем APK/DOCX/XLSX/PPTX/ZIP
 *      (все они «ZIP» по первым байтам, отличаются только состав архива);
 *   3. пустой файл — формат по расширению;
 *   4. если первые байты — осмысленный ТЕКСТ (даже без сигнатур) →
 *      семейство «текстовое», уточняем по расширению (txt / csv / json / …);
 *   5. иначе — «БИНАРНЫЙ».
 *
 * Все методы статические и исключения не пробрасывают.
 */
public final class FileKinds {

    private FileKinds() {}

    /**
     * 4096 bytes covers the deepest signature, "ustar" at offset 257 through byte 262.
     */
    private static final int HEAD = 4096;

    /**
     * Returned for a missing path, a directory, or an unknown extension. mimeOf maps it to
     * application/octet-stream.
     */
    public static final String FILE = "ФАЙЛ";

    // ───────────────────────── публичное API ─────────────────────────

    /** Короткое имя формата файла (см. константы ниже). Никогда null. */
    public static String formatOfFile(File f) {
        if (f == null || !f.isFile()) return FILE;
        String name = f.getName();
        byte[] h = head(f, HEAD);
        String m = byMagic(h);
        // A ZIP whose entries match no known layout keeps the plain "ZIP" from the magic check.
        if ("ZIP".equals(m)) {
            String z = zipKind(f);
            if (z != null) return z;
        }
        if (m != null) return m;            // МАГИЯ — «лицо формата», главное правило
        // An empty file has no head bytes, so byMagic already returned null and only the extension
        // is left.
        if (isEmpty(f)) return byExtension(name);   // нет байт, но есть расширение → оно
        // A file that could not be read gets an empty head, which looksText rejects, so it ends as
        // BIN.
        if (looksText(h, (int) Math.min(f.length(), HEAD))) {
            String ext = byExtension(name);
            if (TXT.equals(ext) || CSV.equals(ext) || TSV.equals(ext) || JSON.equals(ext)
                    || XML.equals(ext) || MD.equals(ext) || LOG.equals(ext) || HTML.equals(ext)) return ext;
            return TXT;
        }
        return BIN;
    }

    /** То же, но по уже прочитанным байтам. */
    public static String formatOf(byte[] head, String name) {
        String m = byMagic(head);
        if (m != null) return m;
        if (head == null || head.length == 0) return byExtension(name);
        if (looksText(head, head.length)) {
            String ext = byExtension(name);
            if (TXT.equals(ext) || CSV.equals(ext) || TSV.equals(ext) || JSON.equals(ext)
                    || XML.equals(ext) || MD.equals(ext) || LOG.equals(ext) || HTML.equals(ext)) return ext;
            return TXT;
        }
        // Unlike formatOfFile, a non-text head here falls back to the extension and gives BIN only
        // when the extension is unknown. No ZIP refinement is done, so DOCX bytes yield ZIP.
        return byExtension(name).equals(FILE) ? BIN : byExtension(name);
    }

    /** Есть ли встроенный просмотрщик для формата (фото/видео/аудио/PDF). */
    public static boolean previewable(String kind) {
        // Text kinds are not previewable here, only image, video, audio and PDF.
        return isImage(kind) || isVideo(kind) || isAudio(kind) || isPdf(kind);
    }

    public static boolean isImage(String k) {
        return JPG.equals(k) || PNG.equals(k) || WEBP.equals(k) || HEIC.equals(k)
                || GIF.equals(k) || BMP.equals(k);
    }

    public static boolean isVideo(String k) {
        return MP4.equals(k) || MOV.equals(k) || MKV.equals(k) || WEBM.equals(k);
    }

    public static boolean isAudio(String k) {
        return MP3.equals(k) || WAV.equals(k) || OGG.equals(k) || FLAC.equals(k) || M4A.equals(k);
    }

    public static boolean isPdf(String k) {
        return PDF.equals(k);
    }

    /** Исполняемое/устанавливаемое (APK, EXE, скрипт). */
    public static boolean installable(String k) {
        return APK.equals(k) || EXE.equals(k) || SH.equals(k);
    }

    /** MIME по формату. */
    public static String mimeOf(String k) {
        if (JPG.equals(k)) return "image/jpeg";
        if (PNG.equals(k)) return "image/png";
        if (WEBP.equals(k)) return "image/webp";
        if (HEIC.equals(k)) return "image/heic";
        if (GIF.equals(k)) return "image/gif";
        if (BMP.equals(k)) return "image/bmp";
        if (MP4.equals(k)) return "video/mp4";
        if (MOV.equals(k)) return "video/quicktime";
        if (MKV.equals(k)) return "video/x-matroska";
        if (WEBM.equals(k)) return "video/webm";
        if (MP3.equals(k)) return "audio/mpeg";
        if (WAV.equals(k)) return "audio/wav";
        if (OGG.equals(k)) return "audio/ogg";
        if (FLAC.equals(k)) return "audio/flac";
        if (M4A.equals(k)) return "audio/mp4";
        if (PDF.equals(k)) return "application/pdf";
        if (DOCX.equals(k)) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (DOC.equals(k)) return "application/msword";
        if (XLSX.equals(k)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (XLS.equals(k)) return "application/vnd.ms-excel";
        if (PPTX.equals(k)) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (PPT.equals(k)) return "application/vnd.ms-powerpoint";
        if (TXT.equals(k)) return "text/plain";
        if (CSV.equals(k)) return "text/csv";
        if (TSV.equals(k)) return "text/tab-separated-values";
        if (JSON.equals(k)) return "application/json";
        if (XML.equals(k)) return "application/xml";
        if (MD.equals(k)) return "text/markdown";
        // LOG has no MIME type of its own and is served as plain text.
        if (LOG.equals(k)) return "text/plain";
        if (HTML.equals(k)) return "text/html";
        if (ZIP.equals(k)) return "application/zip";
        if (SEVENZ.equals(k)) return "application/x-7z-compressed";
        if (RAR.equals(k)) return "application/vnd.rar";
        if (GZ.equals(k)) return "application/gzip";
        if (TAR.equals(k)) return "application/x-tar";
        if (APK.equals(k)) return "application/vnd.android.package-archive";
        // FILE, BIN, EXE and SH all end here as octet-stream.
        return "application/octet-stream";
    }

    // ───────────────────────── короткие имена форматов ─────────────────────────

    public static final String JPG = "JPG", PNG = "PNG", WEBP = "WEBP", HEIC = "HEIC", GIF = "GIF", BMP = "BMP";
    public static final String MP4 = "MP4", MOV = "MOV", MKV = "MKV", WEBM = "WEBM";
    public static final String MP3 = "MP3", WAV = "WAV", OGG = "OGG", FLAC = "FLAC", M4A = "M4A";
    public static final String PDF = "PDF";
    public static final String DOC = "DOC", DOCX = "DOCX", XLS = "XLS", XLSX = "XLSX", PPT = "PPT", PPTX = "PPTX";
    public static final String TXT = "TXT", CSV = "CSV", TSV = "TSV", JSON = "JSON", XML = "XML", MD = "MD", LOG = "LOG", HTML = "HTML";
    public static final String ZIP = "ZIP", SEVENZ = "7Z", RAR = "RAR", GZ = "GZ", TAR = "TAR";
    public static final String APK = "APK", EXE = "EXE", SH = "SH";
    public static final String BIN = "BIN";

    // ───────────────────────── расширение → формат ─────────────────────────

    /** Запасной вариант — формат по расширению. {@value FILE} если не узнали. */
    public static String byExtension(String name) {
        String e = "";
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // dot > 0 skips names like ".bashrc", and the upper bound skips a trailing dot; both
            // give FILE. Locale.ROOT keeps "i" from turning into a dotted capital under a Turkish
            // default locale.
            if (dot > 0 && dot < name.length() - 1) e = name.substring(dot + 1).toUpperCase(Locale.ROOT);
        }
        switch (e) {
            case "JPG": case "JPEG": return JPG;
            case "PNG": return PNG;
            case "WEBP": return WEBP;
            case "HEIC": case "HEIF": return HEIC;
            case "GIF": return GIF;
            case "BMP": return BMP;
            case "MP4": case "M4V": return MP4;
            case "MOV": return MOV;
            case "MKV": return MKV;
            case "WEBM": return WEBM;
            case "MP3": return MP3;
            case "WAV": return WAV;
            case "OGG": return OGG;
            case "FLAC": return FLAC;
            case "M4A": return M4A;
            case "PDF": return PDF;
            case "DOCX": return DOCX;
            case "DOC": return DOC;
            case "XLSX": return XLSX;
            case "XLS": return XLS;
            case "PPTX": return PPTX;
            case "PPT": return PPT;
            case "TXT": return TXT;
            case "CSV": return CSV;
            case "TSV": return TSV;
            case "JSON": return JSON;
            case "XML": return XML;
            case "MD": return MD;
            case "LOG": return LOG;
            case "HTM": case "HTML": return HTML;
            case "ZIP": return ZIP;
            case "7Z": return SEVENZ;
            case "RAR": return RAR;
            case "GZ": case "TGZ": return GZ;
            case "TAR": return TAR;
            // APKS and XAPK bundles are reported as APK by extension alone.
            case "APK": case "APKS": case "XAPK": return APK;
            case "EXE": case "MSI": return EXE;
            // BAT and CMD fall under SH, so installable() treats them as scripts too.
            case "SH": case "BAT": case "CMD": return SH;
            default: return FILE;
        }
    }

    // ───────────────────────── магия: первые байты ─────────────────────────

    /** По первым байтам — или null, если сигнатура не опознана. */
    static String byMagic(byte[] d) {
        if (d == null || d.length < 2) return null;
        // Signature order matters: RIFF is checked twice with different tags at offset 8, ZIP is
        // tested before the 'ftyp' box at offset 4, and raw MP3 frame sync comes late so that more
        // specific FF-led signatures such as JPEG win first.
        int n = d.length;
        // JPEG: FF D8 FF
        if (n >= 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF) return JPG;
        // PNG: 89 'P' 'N' 'G' \r \n 1A \n
        if (n >= 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G'
                && (d[4] & 0xFF) == 0x0D && (d[5] & 0xFF) == 0x0A && (d[6] & 0xFF) == 0x1A && (d[7] & 0xFF) == 0x0A) return PNG;
        // GIF87a / GIF89a
        if (n >= 6 && regionEquals(d, 0, "GIF87a")) return GIF;
        if (n >= 6 && regionEquals(d, 0, "GIF89a")) return GIF;
        // BMP: BM
        if (n >= 2 && d[0] == 'B' && d[1] == 'M') return BMP;
        // WEBP: RIFF ???? WEBP
        if (n >= 12 && regionEquals(d, 0, "RIFF") && regionEquals(d, 8, "WEBP")) return WEBP;
        // WAV: RIFF ???? WAVE
        if (n >= 12 && regionEquals(d, 0, "RIFF") && regionEquals(d, 8, "WAVE")) return WAV;
        // PDF: %PDF
        if (n >= 5 && regionEquals(d, 0, "%PDF")) return PDF;
        // 7Z: 37 7A BC AF 27 1C
        if (n >= 6 && (d[0] & 0xFF) == 0x37 && (d[1] & 0xFF) == 0x7A && (d[2] & 0xFF) == 0xBC
                && (d[3] & 0xFF) == 0xAF && (d[4] & 0xFF) == 0x27 && (d[5] & 0xFF) == 0x1C) return SEVENZ;
        // RAR: Rar!
        if (n >= 4 && regionEquals(d, 0, "Rar!")) return RAR;
        // GZIP: 1F 8B
        if (n >= 2 && (d[0] & 0xFF) == 0x1F && (d[1] & 0xFF) == 0x8B) return GZ;
        // ZIP (и производные: APK/DOCX/…): PK 03 / PK 05 / PK 07
        if (n >= 4 && (d[0] & 0xFF) == 0x50 && (d[1] & 0xFF) == 0x4B
                && ((d[2] & 0xFF) == 0x03 || (d[2] & 0xFF) == 0x05 || (d[2] & 0xFF) == 0x07)) return ZIP;
        // MP4 / MOV / M4A / HEIC: 'ftyp' на смещении 4, brand определяет вариант
        if (n >= 12 && regionEquals(d, 4, "ftyp")) {
            String brand = new String(d, 8, 4).toLowerCase(Locale.ROOT);
            if (brand.startsWith("heic") || brand.startsWith("heix") || brand.startsWith("hevc")
                    || brand.startsWith("mif1") || brand.startsWith("msf1")) return HEIC;
            if (brand.startsWith("qt")) return MOV;
            if (brand.startsWith("m4a")) return M4A;
            if (brand.startsWith("mp4") || brand.startsWith("isom") || brand.startsWith("iso2")
                    || brand.startsWith("avc1") || brand.startsWith("dash") || brand.startsWith("M4V")) return MP4;
            // Any other 'ftyp' brand also ends as MP4, so this branch never returns null.
            return MP4; // по умолчанию честный контейнер видео
        }
        // MKV/WEBM: EBML 1A 45 DF A3
        if (n >= 4 && (d[0] & 0xFF) == 0x1A && (d[1] & 0xFF) == 0x45 && (d[2] & 0xFF) == 0xDF && (d[3] & 0xFF) == 0xA3) return MKV;
        // OGG: OggS
        if (n >= 4 && regionEquals(d, 0, "OggS")) return OGG;
        // FLAC: fLaC
        if (n >= 4 && regionEquals(d, 0, "fLaC")) return FLAC;
        // MP3 с тегом ID3 или сырой MP3 (frame sync FF Ex/Fx)
        if (n >= 3 && regionEquals(d, 0, "ID3")) return MP3;
        if (n >= 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0) return MP3;
        // EXE (PE): MZ
        if (n >= 2 && d[0] == 'M' && d[1] == 'Z') return EXE;
        // SH/скрипт: shebang #!
        if (n >= 2 && d[0] == '#' && d[1] == '!') return SH;
        // TAR (ustar на смещении 257)
        if (n >= 262 && regionEquals(d, 257, "ustar")) return TAR;
        return null;
    }

    /** У ZIP-ов различаем APK/DOCX/XLSX/PPTX/ZIP — читаем оглавление. {@code null} при ошибке или если не узнали. */
    static String zipKind(File f) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(f);
            boolean bodyDocx = false, bodyXlsx = false, bodyPptx = false, contentTypes = false;
            boolean hasManifest = false, hasDex = false;
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if ("[Content_Types].xml".equals(n)) contentTypes = true;
                else if (n.startsWith("word/")) bodyDocx = true;
                else if (n.startsWith("xl/")) bodyXlsx = true;
                else if (n.startsWith("ppt/")) bodyPptx = true;
                else if ("AndroidManifest.xml".equals(n)) hasManifest = true;
                else if (n.startsWith("classes") && n.endsWith(".dex")) hasDex = true;
            }
            // APK is tested before the OOXML kinds and needs both the manifest and a classes*.dex
            // entry. An archive holding several of word/, xl/ and ppt/ resolves in the order DOCX,
            // XLSX, PPTX.
            if (hasManifest && hasDex) return APK;
            if (contentTypes && bodyDocx) return DOCX;
            if (contentTypes && bodyXlsx) return XLSX;
            if (contentTypes && bodyPptx) return PPTX;
            return null;
        } catch (Throwable ex) {
            return null;
        } finally {
            // ошибка закрытия не меняет результат
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception ignore) {}
            }
        }
    }

    // ───────────────────────── теория: БАЙТЫ = ТЕКСТ? ─────────────────────────

    /**
     * Эвристика «бинарное или текстовое» по первым байтам (не по расширению!):
     * на ветке UTF-8/ASCII нет NUL-байта и управляющих кодов кроме перевода строк
     * и т.п. Правило не утверждает «это точно текст», а лишь «среди первых байтов
     * нет явных признаков БИНАРНОГО файла» — расширение дальше уточнит подтип.
     */
    static boolean looksText(byte[] d, int len) {
        if (d == null) return false;
        // A len of zero or less means the whole array; a len longer than the array is clamped to
        // it.
        int n = Math.min(len > 0 ? len : d.length, d.length);
        if (n == 0) return false;
        int ctrl = 0;
        for (int i = 0; i < n; i++) {
            int b = d[i] & 0xFF;
            if (b == 0x00) return false;          // NUL — не текст
            if (b < 0x09 || (b > 0x0D && b < 0x20)) ctrl++; // управляющие кроме \t \n \v \f \r
        }
        // Integer percent: with 4096 bytes, 81 control bytes give 8100/4096 = 1 (text) and 82 give
        // 8200/4096 = 2 (binary). Bytes 0x7F and above are never counted, so UTF-8 passes.
        return ctrl * 100 / n < 2;                // <2% управляющих = скорее текст
    }

    private static boolean regionEquals(byte[] d, int offset, String s) {
        // Out-of-range offsets return false instead of throwing, so callers may skip their own
        // length checks. The comparison is byte-to-char, which holds only for ASCII signatures.
        if (offset < 0 || d == null || offset + s.length() > d.length) return false;
        for (int i = 0; i < s.length(); i++) if (d[offset + i] != (byte) s.charAt(i)) return false;
        return true;
    }

    // ───────────────────────── ввод: первые байты файла ─────────────────────────

    private static byte[] head(File f, int n) {
        byte[] buf = new byte[n];
        int got = 0;
        try (InputStream in = new FileInputStream(f)) {
            int r;
            while (got < n && (r = in.read(buf, got, n - got)) > 0) got += r;
        } catch (Exception ignore) {
            // Any read error gives an empty head, which every later check treats as "unknown".
            return new byte[0];
        }
        // The copy is trimmed to the bytes actually read, so byMagic's length checks see the real
        // size and not the zero padding.
        if (got == n) return buf;
        byte[] out = new byte[got];
        System.arraycopy(buf, 0, out, 0, got);
        return out;
    }

    private static boolean isEmpty(File f) {
        return f.length() == 0L;
    }
}
