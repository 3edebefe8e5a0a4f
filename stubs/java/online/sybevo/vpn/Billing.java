package online.sybevo.vpn;

import android.content.Context;

/**
 * Stand-in for the billing provider behind PayActivity (not a real payment service): no purchase
 * can go through, so every purchase is declined and the app stays unpaid. The paid state is read
 * from prefs "billing_stub" key "paid", which nothing in the app writes; only test code sets it.
 */
final class Billing {

    private Billing() {}

    /** Оплачено ли. */
    static boolean paid(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("billing_stub", Context.MODE_PRIVATE)
                .getBoolean("paid", false);
    }

    /** Покупка: заглушка платёжной системы всегда отказывает. */
    static boolean buy(Context ctx) {
        return false;
    }
}
