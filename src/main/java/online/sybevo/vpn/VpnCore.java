package online.sybevo.vpn;

/**
 * Движок туннеля: общий интерфейс реализаций ядра VPN.
 */
public interface VpnCore {

    /** Поднят ли туннель по данным самого ядра. */
    boolean isRunning();

    /** Поднять туннель по конфигу. Исключение — ядро не поднялось. */
    void start(String config) throws Exception;

    /** Опустить туннель с указанием причины. */
    void stop(String reason);

    /** Короткое имя движка. */
    String name();

    /** Поколение экземпляра движка. */
    long generation();
}
