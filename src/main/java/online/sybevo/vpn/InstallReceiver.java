package online.sybevo.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

/**
 * Слушает статус сессии установки самого APK.
 *
 * <p>Статусы PackageInstaller:
 * <ul>
 *   <li>STATUS_SUCCESS — новый apk поставлен: сообщаем об установке кода,
 *       который уехал установщику ({@link StageReport#installed}).
 *   <li>STATUS_PENDING_USER_ACTION — система попросила подтвердить
 *       «установить?»: открываем её Intent.
 *   <li>STATUS_FAILURE_ABORTED — установку отменили: сообщаем об отмене.
 *   <li>прочие STATUS_FAILURE* — не вышло: пишем в журнал.
 * </ul>
 */
public class InstallReceiver extends BroadcastReceiver {
    private static final String TAG = "BPVPN";

    @Override
    public void onReceive(Context c, Intent i) {
        // A missing status extra is read as STATUS_FAILURE, so it ends up in the failure branch
        // and is written to the log.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "install status=" + status + " message=" + msg);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The context here is a receiver's, not an activity's, so starting an activity
                // needs a new task or startActivity throws.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(confirm);
            } else {
                Toast.makeText(c, "Не удалось открыть установщик", Toast.LENGTH_LONG).show();
            }
            // This status carries no outcome yet, so it sends no report and shows no result toast.
            return;
        }
        ConfigStore s = new ConfigStore(c);
        int staged = s.updCode();
        String stagedName = s.updName();

        String res;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Only a positive staged code is reported; with zero or less nothing is sent.
            if (staged > 0) StageReport.installed(c, staged, stagedName);
            res = "Обновление установлено";
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Установку отменили — не ошибка, в журнал не пишем.
            if (staged > 0) StageReport.installCanceled(c, staged, stagedName, msg == null ? "" : msg);
            res = "Установка отменена";
        } else {
            // With no message the toast shows the raw status, for example "код 1".
            res = "Установка не удалась: " + (msg == null ? ("код " + status) : msg);
            s.appendLog("обновление: установщик вернул " + status
                    + (msg == null || msg.isEmpty() ? "" : " — " + msg));
            // сразу сбросить запись в журнал
            s.flushNow();
        }
        Toast.makeText(c, res, Toast.LENGTH_LONG).show();
    }
}
