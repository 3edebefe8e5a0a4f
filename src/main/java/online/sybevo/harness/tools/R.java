package online.sybevo.harness.tools;

public final class R {
    private R() {}
}
