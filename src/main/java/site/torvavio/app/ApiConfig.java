package site.torvavio.app;

/** Constantes globais da integração. */
public final class ApiConfig {
    /**
     * Every request path is appended to this base. The JVM system property torvavio.api.url points
     * it elsewhere (the stand-in backend in stubs/, on this machine).
     */
    public static final String API_URL = System.getProperty("torvavio.api.url", "https://sportsbook.example/api");

    /** Jogos ao vivo: 15 s na lista. */
    public static final long LIVE_POLL_MS = 15_000;
    /** Tick de clock / deslocamento do placar na lista ao vivo. */
    public static final long LIVE_CLOCK_MS = 1_000;

    /** Lista de bilhetes: 15 s. */
    public static final long TICKET_LIST_POLL_MS = 15_000;
    /** Detalhe de bilhete: 1 s. */
    public static final long TICKET_DETAIL_POLL_MS = 1_000;

    /** Efeito de gol na lista ao vivo. */
    public static final long GOL_FLASH_MS = 10_000;

    /**
     * Holds constants only; never instantiated.
     */
    private ApiConfig() {}
}
