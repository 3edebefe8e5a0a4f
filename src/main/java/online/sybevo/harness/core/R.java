package online.sybevo.harness.core;

public final class R {
    private R() {}
}
