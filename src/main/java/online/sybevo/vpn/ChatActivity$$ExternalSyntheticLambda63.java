/*
 * Runnable that keeps a ChatActivity, three strings, a long and a boolean from construction and,
 * each time it runs, hands all six unchanged and in the same order to a static method of
 * ChatActivity.
 */
package online.sybevo.vpn;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda63 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ boolean f$5;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda63(ChatActivity activity, String first,
            String second, String third, long number, boolean flag) {
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = number;
        this.f$5 = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are final, so repeated runs repeat the call with the same values.
        ChatActivity.$r8$lambda$VUpoIDBMYO8mwfWJHsbMZDxRXNc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
