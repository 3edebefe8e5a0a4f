package online.sybevo.vpn;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/** QR-код строки (UTF-8, уровень коррекции M) через кодировщик zxing; рисует его {@link QrView}. */
public final class QrCode {

    private final boolean[][] modules;

    private QrCode(boolean[][] modules) {
        this.modules = modules;
    }

    /** Бросает исключение, если текст не помещается в QR. */
    public static QrCode of(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix m = Encoder.encode(text == null ? "" : text, ErrorCorrectionLevel.M, hints)
                .getMatrix();
        boolean[][] out = new boolean[m.getHeight()][m.getWidth()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) out[y][x] = m.get(x, y) == 1;
        return new QrCode(out);
    }

    /** Матрица модулей: [строка][столбец], true — тёмный. */
    public boolean[][] modules() {
        return modules;
    }
}
