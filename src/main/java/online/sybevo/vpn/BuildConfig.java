package online.sybevo.vpn;

/**
 * Константы, заданные при сборке.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "online.sybevo.vpn";
    public static final String BUILD_TYPE    = "release";
    public static final boolean DEBUG        = false;

    public static final String FEEDBACK_API  = "https://site.example";

    public static final String DISK_TOKEN    = "";

    public static final String DEVICES_API   = "";

    public static final String DIAG_URL      = "https://files.example/vpn/app/diag";
    public static final String UPDATE_URL    = "https://files.example/vpn/app/update";
    public static final String STAGE_URL     = "https://files.example/vpn/app/stage";
    public static final String UI_URL        = "https://api.site.example/ui";
    public static final String AGENT_URL     = "https://api.site.example/agent";

    public static final boolean QA_STAND = false;

    public static final String SUPPORT_MAIN  = "support.example";
    public static final String UPLOAD_MAIN   = "";

    public static final String CORE_ENGINE   = "singbox";
    public static final boolean QUIC_BLOCK   = false;

    public static final String VERSION_NAME  = "1.306";
    public static final int    VERSION_CODE  = 306;
}
