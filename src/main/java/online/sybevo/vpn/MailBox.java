package online.sybevo.vpn;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Помощники почты: текст ошибки сайта, фраза человеку по коду ответа,
 * имя файла из Content-Disposition и MIME по имени файла.
 */
public final class MailBox {

    private MailBox() {}

    /** Поле "error" из JSON-ответа сайта; "" — если его нет или тело не JSON. */
    public static String error(String body) {
        if (body == null || !body.trim().startsWith("{")) return "";
        try {
            return new JSONObject(body.trim()).optString("error", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** Что сказать человеку: по коду ответа, иначе — словами сайта. */
    public static String openError(int code, String serverError) {
        String srv = serverError == null ? "" : serverError.trim();
        switch (code) {
            case 200: return "";
            case 0:   return "нет сети — проверь соединение";
            case 401:
            case 403: return "почта недоступна: устройство не подтверждено — открой приложение ещё раз";
            case 404: return srv.isEmpty() ? "письмо или файл не найдены" : srv;
            case 413: return "слишком большой файл";
            case 429: return "слишком часто — подожди минуту и повтори";
            default:
                return srv.isEmpty() ? "почта: сервер ответил " + code : srv;
        }
    }

    /** Имя файла из заголовка Content-Disposition (filename* важнее filename);
     *  только само имя, без папок. "" — имени нет. */
    public static String fileNameFromDisposition(String header) {
        if (header == null) return "";
        String name = "";
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String key = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String val = p.substring(eq + 1).trim();
            if (key.equals("filename*")) {
                // RFC 5987: charset''percent-encoded
                int q = val.indexOf("''");
                try {
                    name = URLDecoder.decode(q >= 0 ? val.substring(q + 2) : val,
                            StandardCharsets.UTF_8.name());
                } catch (Exception ignored) { }
                break;
            }
            if (key.equals("filename") && name.isEmpty()) {
                if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length() - 1);
                }
                name = val;
            }
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(slash + 1).trim();
    }

    /** MIME по расширению имени файла. */
    public static String mime(String fileName) {
        return FileKinds.mimeOf(FileKinds.byExtension(fileName));
    }
}
