/*
 * Fetches a JSON descriptor on a background thread and compares its versionCode with the installed
 * one. If the server offers a newer https build with a 64-character hash, the user is asked on the
 * UI thread. On acceptance the APK is streamed into a PackageInstaller session while being hashed,
 * and the session is committed only if the SHA-256 matches. A single broadcast receiver then opens
 * the confirm screen or reports failure. Static flags shared across threads keep to one prompt,
 * throttle resume checks and register the receiver once.
 */
package vn.soldanex.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Hỏi cập nhật, tải APK, xác minh SHA-256, rồi cài bằng PackageInstaller.
 *
 * Khi người dùng bỏ qua hoặc cài thất bại, game vẫn chạy bình thường.
 */
final class BoomUpdater {
    static final String INFO = "https://game-update.example/dl/android.json";
    static final String ACT = "vn.soldanex.app.INSTALL_STATUS";
    /**
     * Set in ask just before the dialog shows and cleared by either button or by a failure there.
     * It is read both in checkResume and again on the UI thread.
     */
    static volatile boolean showing = false;
    /**
     * Stamped when a check starts, not when it succeeds, so a failed check also waits. A check at
     * minute 0 makes a resume at minute 5 do nothing, while a resume at minute 21 checks again.
     */
    static long lastCheck = 0;
    static void checkResume(final android.app.Activity a) {
        if (showing) return;                      // dialog đang hiện
        if (System.currentTimeMillis() - lastCheck < 20 * 60 * 1000) return; // 20 phút/lần
        check(a);
    }
    static boolean listening = false;
    /** the receiver that listen registered and the activity it is registered on */
    static BroadcastReceiver receiver; static android.app.Activity host;

    static void check(final android.app.Activity a) {
        lastCheck = System.currentTimeMillis();
        new Thread(new Runnable() { public void run() {
            try {
                // The int versionCode is widened to long so it compares directly with the server
                // value.
                long mine = a.getPackageManager()
                    .getPackageInfo(a.getPackageName(), 0).versionCode;
                // get stops reading after about 64 KB, which bounds the descriptor size; the body
                // is decoded as UTF-8.
                JSONObject j = new JSONObject(new String(get(INFO, 65536), "UTF-8"));
                long code = j.optLong("versionCode", 0);
                final String ver = j.optString("version", "");
                final String url = j.optString("url", "");
                final String sha = j.optString("sha256", "").toLowerCase();
                final String notes = j.optString("notes", "");
                android.util.Log.i("BoomUpdater", "mine=" + mine + " server=" + code);
                // Missing fields fall back to 0 or "", so they fail these tests. Equal codes such
                // as mine=42 and server=42 also stay silent.
                if (code <= mine || !url.startsWith("https://") || sha.length() != 64)
                    return;                         // không có bản hợp lệ mới hơn -> yên lặng
                a.runOnUiThread(new Runnable() { public void run() {
                    // Checked again on the UI thread because two background checks can both reach
                    // this point before either dialog appears.
                    if (!showing) ask(a, ver, url, sha, notes);
                }});
            } catch (Throwable t) {
                // lỗi mạng / dữ liệu -> không làm ảnh hưởng game
                android.util.Log.w("BoomUpdater", "check: " + t);
            }
        }}).start();
    }

    static void ask(final android.app.Activity a, final String ver,
                    final String url, final String sha, String notes) {
        try {
            if (a.isFinishing()) return;
            showing = true;
            // The dialog is not cancelable and ignores outside touches, so showing is cleared only
            // through one of the two buttons.
            AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("Có bản mới, cần cập nhật")
                .setMessage("Đã có bản " + ver + ". Hãy cập nhật để chơi ổn định với "
                    + "máy chủ." + (notes.isEmpty() ? "" : "\n\n" + notes)
                    + "\n\nDữ liệu và tài khoản giữ nguyên.")
                .setCancelable(false)
                .setPositiveButton("Cập nhật", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        showing = false; download(a, ver, url, sha);
                    }})
                .setNegativeButton("Để sau", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { showing = false; }})
                .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Throwable t) {
            showing = false;
            android.util.Log.w("BoomUpdater", "ask: " + t);
        }
    }

    static void download(final android.app.Activity a, String ver,
                         final String url, final String sha) {
        // Built here because download is called from the button's onClick, which runs on the UI
        // thread.
        final ProgressDialog pd = new ProgressDialog(a);
        pd.setTitle("Đang tải bản " + ver);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false); pd.setMax(100); pd.show();
        new Thread(new Runnable() { public void run() {
            String err = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                // This is -1 when the server sends no length. In that case the session is written
                // with unknown size (-1) and the progress bar stays at 0.
                long total = c.getContentLength();
                PackageInstaller pi = a.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sp.setAppPackageName(a.getPackageName());
                int sid = pi.createSession(sp);
                PackageInstaller.Session s = pi.openSession(sid);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The streams are closed however the loop ends, and the session once it is
                // committed or abandoned.
                try (InputStream in = c.getInputStream();
                     OutputStream out = s.openWrite("app.apk", 0, total > 0 ? total : -1)) {
                    byte[] buf = new byte[65536]; int n; long got = 0; int lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); md.update(buf, 0, n); got += n;
                        // For example, 32768 bytes received of 65536 gives 50. Posting only when
                        // the percent changes limits UI posts to at most 101.
                        int pct = total > 0 ? (int)(got * 100 / total) : 0;
                        if (pct != lastPct) {           // only post on change
                            lastPct = pct;
                            a.runOnUiThread(new Runnable() { public void run() {
                                pd.setProgress(pct); }});
                        }
                    }
                    // fsync flushes the written bytes into the session before the stream is closed
                    // and the session is committed.
                    s.fsync(out); out.close(); in.close();
                    StringBuilder hex = new StringBuilder();
                    // The digest becomes lowercase hex, which matches check lowercasing sha.
                    for (byte b : md.digest()) hex.append(String.format("%02x", b));
                    if (!hex.toString().equals(sha)) {
                        s.abandon(); err = "File tải về bị lỗi (sai mã kiểm tra). Thử lại sau.";
                    } else {
                        // The receiver is registered before commit so the status broadcast for
                        // this session has a listener.
                        listen(a);
                        Intent i = new Intent(ACT).setPackage(a.getPackageName());
                        // Android 12 (API 31) and later require an explicit mutability flag. The
                        // flag is mutable so the installer can add its status extras to the
                        // broadcast.
                        int fl = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= 31)
                            fl |= PendingIntent.FLAG_MUTABLE;
                        // The session id serves as the request code, so each session gets its own
                        // PendingIntent.
                        s.commit(PendingIntent.getBroadcast(a, sid, i, fl).getIntentSender());
                    }   // the install result comes back via the ACT broadcast (listen)
                } catch (Throwable t) {
                    // Abandoning discards the partly written session, and rethrowing lets the
                    // outer catch build the user message.
                    try { s.abandon(); } catch (Throwable ignored) {}
                    throw t;
                } finally { s.close(); }
            } catch (Throwable t) {
                err = "Không tải được bản mới: " + t.getMessage();
            }
            final String msg = err;
            // The progress dialog is always dismissed. An error dialog appears only when err was
            // set, so a successful commit shows nothing here and the outcome arrives later through
            // listen.
            a.runOnUiThread(new Runnable() { public void run() {
                try { pd.dismiss(); } catch (Throwable ignored) {}
                if (msg != null) try {
                    new AlertDialog.Builder(a).setMessage(msg)
                        .setPositiveButton("OK", null).show();
                } catch (Throwable ignored) {}
            }});
        }}).start();
    }

    /** one receiver for any later session; opens the confirm screen and
     *  reports install failures */
    static void listen(final android.app.Activity a) {
        // Reset only by unlisten when the activity that holds the receiver is destroyed, so until
        // then that activity keeps the only receiver, which serves every later session.
        if (listening) return;
        listening = true;
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Defaults to failure when the broadcast carries no status.
                int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
                // Pending user action carries the system confirm intent. NEW_TASK is added because
                // the receiver's context need not be an activity.
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent x = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (x != null) {
                        x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(x);
                    }
                } else if (st != PackageInstaller.STATUS_SUCCESS) {
                    final String m = i.getStringExtra(
                        PackageInstaller.EXTRA_STATUS_MESSAGE);
                    a.runOnUiThread(new Runnable() { public void run() {
                        try {
                            new AlertDialog.Builder(a).setMessage(
                                "Chưa cài được bản mới" + (m != null ? ": " + m : "")
                                + ".\nCó thể tải tay ở game-update.example/client.")
                                .setPositiveButton("OK", null).show();
                        } catch (Throwable ignored) {}
                    }});
                }
            }};
        IntentFilter f = new IntentFilter(ACT);
        // On API 33 and later the overload with a flags argument is used.
        if (Build.VERSION.SDK_INT >= 33)
            a.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        else a.registerReceiver(r, f);
        receiver = r; host = a;
    }

    /** drops the receiver with the activity that holds it, so the next session registers anew */
    static void unlisten(final android.app.Activity a) {
        if (host != a) return;                    // set only while a receiver is registered
        a.unregisterReceiver(receiver);
        listening = false; receiver = null; host = null;
    }

    static byte[] get(String u, int max) throws Exception {
        // Appending the current millis as a t parameter makes each request URL distinct.
        HttpURLConnection c = (HttpURLConnection) new URL(u + "?t="
            + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(10000);
        // Any status other than 200 becomes an exception, which check logs and then drops.
        if (c.getResponseCode() != 200) throw new Exception("http "
            + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0 && bo.size() < max) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally { c.disconnect(); }
    }
}
