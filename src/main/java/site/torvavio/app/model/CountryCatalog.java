/*
 * Resolves the country of each league, given as free text, an ISO code or a flag URL file name, to
 * one canonical key. That key is then used to look up a Portuguese label, a bundled flag drawable
 * and, when no bundled flag exists, a remote PNG address. Every public entry point sends its input
 * through canonical, which relies on fold so that accents, case, hyphens, underscores and dots do
 * not split one country into several. The static tables are filled once when the class loads and
 * are only read afterwards. build groups league blocks by key, keeps the first non-empty flag URL
 * per group, and puts the preferred countries first and the rest in label order.
 */
package site.torvavio.app.model;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import site.torvavio.app.R;

/**
 * Catálogo compartilhado de países/bandeiras. Agrupa ligas por país de forma
 * canônica (independente do idioma do texto ou do código ISO) e resolve a
 * bandeira nativa.
 */
public final class CountryCatalog {

    /**
     * One country bucket produced by build; key, label and flagRes are fixed on creation, while
     * flagUrl and leagues are filled in as later blocks of the same country arrive.
     */
    public static class CountryGroup {
        public final String key;            // chave canônica (ex.: "brazil")
        public final String label;          // rótulo exibido
        public final int flagRes;           // recurso de bandeira local
        /**
         * Not final because build replaces a null or empty value with the first non-empty flag URL
         * seen for the same key.
         */
        public String flagUrl;              // URL da bandeira vinda dos dados
        /**
         * League names in first-seen order, with no exact-string duplicates and no null or empty
         * names.
         */
        public final List<String> leagues = new ArrayList<String>();
        /**
         * Starts false; nothing in this class changes it.
         */
        public boolean expanded;

        public CountryGroup(String key, String label, int flagRes, String flagUrl) {
            this.key = key;
            this.label = label;
            this.flagRes = flagRes;
            this.flagUrl = flagUrl;
        }
    }

    /**
     * Keys pulled to the front of build's result in exactly this order; keys that no block
     * produced are skipped.
     */
    private static final String[] PREFERRED = {
            "brazil", "world", "england", "italy", "spain", "germany",
            "netherlands", "france", "portugal", "argentina", "mexico"
    };

    // ---- tabelas estáticas ----
    private static final Map<String, String> ALIAS = new HashMap<String, String>();
    /**
     * Keyed by canonical key; when a key is missing here, label and build derive the shown text
     * from the input instead.
     */
    private static final Map<String, String> LABELS = new HashMap<String, String>();
    /**
     * Canonical key to bundled drawable; any key not present resolves to the generic flag in
     * flagResFor.
     */
    private static final Map<String, Integer> FLAGS = new HashMap<String, Integer>();

    static {
        // apelido (dobrado) -> chave canônica
        alias("brazil", "brazil", "brasil", "br", "bra");
        alias("world", "world", "international", "internacionais",
                "clubes internacionais", "clubes internacional", "internacional",
                "int", "globe", "mundial");
        alias("england", "england", "inglaterra", "en", "eng", "engs", "gb", "uk",
                "gbr", "united kingdom", "reino unido", "great britain");
        alias("scotland", "scotland", "escocia", "sct", "gb sct", "gbsct");
        alias("wales", "wales", "pais de gales", "gales", "wls", "gb wls", "gbwls");
        alias("nireland", "northern ireland", "irlanda do norte", "nir", "gb nir", "gbnir");
        alias("italy", "italy", "italia", "it", "ita");
        alias("spain", "spain", "espanha", "espana", "es", "esp");
        alias("germany", "germany", "alemanha", "deutschland", "de", "deu", "ger");
        alias("netherlands", "netherlands", "holland", "holanda", "nederland",
                "netherland", "nl", "nld", "ned");
        alias("france", "france", "franca", "fr", "fra");
        alias("portugal", "portugal", "pt", "prt", "por");
        alias("argentina", "argentina", "ar", "arg");
        alias("mexico", "mexico", "mx", "mex");
        alias("usa", "usa", "us", "united states", "unitedstates", "estados unidos", "america",
                "estados unidos da america");
        alias("colombia", "colombia", "co", "col");
        alias("bolivia", "bolivia", "bo", "bol");
        alias("chile", "chile", "cl", "chl");
        alias("peru", "peru", "pe", "per");
        alias("uruguay", "uruguay", "uruguai", "uy", "uru");
        alias("paraguay", "paraguay", "paraguai", "py", "par");
        alias("ecuador", "ecuador", "equador", "ec", "ecu");
        alias("belgium", "belgium", "belgica", "be", "bel");
        alias("switzerland", "switzerland", "suica", "ch", "sui");
        alias("austria", "austria", "at", "aut");
        alias("denmark", "denmark", "dinamarca", "dk", "den");
        alias("sweden", "sweden", "suecia", "se", "swe");
        alias("norway", "norway", "noruega", "no", "nor");
        alias("ireland", "ireland", "irlanda", "ie", "irl");
        alias("turkey", "turkey", "turquia", "tr", "tur");
        alias("russia", "russia", "ru", "rus");
        alias("poland", "poland", "polonia", "pl", "pol");
        alias("china", "china", "cn", "chn");
        alias("japan", "japan", "japao", "jp", "jpn");
        alias("south korea", "south korea", "southkorea", "coreia do sul", "kr", "kor");
        alias("saudi arabia", "saudi arabia", "saudiarabia", "arabia saudita", "sa", "ksa");
        alias("uae", "united arab emirates", "emirados arabes", "ae", "uae");
        alias("czech", "czech republic", "czechrepublic", "republica tcheca", "cz", "cze");
        alias("south africa", "south africa", "southafrica", "africa do sul", "za", "rsa");
        alias("greece", "greece", "grecia", "gr", "gre");
        alias("croatia", "croatia", "croacia", "hr", "cro");
        alias("serbia", "serbia", "servia", "rs", "srb");
        alias("romania", "romania", "romenia", "ro", "rou");
        alias("hungary", "hungary", "hungria", "hu", "hun");
        alias("ukraine", "ukraine", "ucrania", "ua", "ukr");
        alias("australia", "australia", "au", "aus");
        alias("canada", "canada", "ca", "can");
        alias("morocco", "morocco", "marrocos", "ma", "mar");
        alias("egypt", "egypt", "egito", "eg", "egy");
        alias("nigeria", "nigeria", "ng", "nga");
        alias("finland", "finland", "finlandia", "fi", "fin");
        alias("iceland", "iceland", "islandia", "is", "isl");
        alias("qatar", "qatar", "catar", "qa", "qat");
        alias("venezuela", "venezuela", "ve", "ven");
        alias("tunisia", "tunisia", "tunisia", "tn", "tun");
        alias("algeria", "algeria", "argelia", "dz", "alg");
        alias("ghana", "ghana", "gana", "gh", "gha");
        alias("ivory coast", "ivory coast", "cote divoire", "cote d'ivoire",
                "costa do marfim", "ci", "civ");
        alias("cameroon", "cameroon", "camaroes", "cm", "cmr");
        alias("senegal", "senegal", "sn", "sen");
        alias("india", "india", "in", "ind");
        alias("indonesia", "indonesia", "id", "idn");
        alias("belarus", "belarus", "bielorrussia", "by", "blr");
        alias("bulgaria", "bulgaria", "bg", "bul");
        alias("slovakia", "slovakia", "eslovaquia", "sk", "svk");
        alias("slovenia", "slovenia", "eslovenia", "si", "svn");

        // rótulo de cada chave canônica (português)
        LABELS.put("brazil", "Brasil");
        LABELS.put("world", "Clubes Internacionais");
        LABELS.put("england", "Inglaterra");
        LABELS.put("italy", "Itália");
        LABELS.put("spain", "Espanha");
        LABELS.put("germany", "Alemanha");
        LABELS.put("netherlands", "Holanda");
        LABELS.put("france", "França");
        LABELS.put("portugal", "Portugal");
        LABELS.put("argentina", "Argentina");
        LABELS.put("mexico", "México");
        LABELS.put("usa", "Estados Unidos");
        LABELS.put("colombia", "Colômbia");
        LABELS.put("bolivia", "Bolívia");
        LABELS.put("chile", "Chile");
        LABELS.put("peru", "Peru");
        LABELS.put("uruguay", "Uruguai");
        LABELS.put("paraguay", "Paraguai");
        LABELS.put("ecuador", "Equador");
        LABELS.put("belgium", "Bélgica");
        LABELS.put("switzerland", "Suíça");
        LABELS.put("austria", "Áustria");
        LABELS.put("denmark", "Dinamarca");
        LABELS.put("sweden", "Suécia");
        LABELS.put("norway", "Noruega");
        LABELS.put("scotland", "Escócia");
        LABELS.put("wales", "País de Gales");
        LABELS.put("ireland", "Irlanda");
        LABELS.put("nireland", "Irlanda do Norte");
        LABELS.put("turkey", "Turquia");
        LABELS.put("russia", "Rússia");
        LABELS.put("poland", "Polônia");
        LABELS.put("china", "China");
        LABELS.put("japan", "Japão");
        LABELS.put("south korea", "Coreia do Sul");
        LABELS.put("saudi arabia", "Arábia Saudita");
        LABELS.put("uae", "Emirados Árabes");
        LABELS.put("czech", "República Tcheca");
        LABELS.put("south africa", "África do Sul");
        LABELS.put("greece", "Grécia");
        LABELS.put("croatia", "Croácia");
        LABELS.put("serbia", "Sérvia");
        LABELS.put("romania", "Romênia");
        LABELS.put("hungary", "Hungria");
        LABELS.put("ukraine", "Ucrânia");
        LABELS.put("australia", "Austrália");
        LABELS.put("canada", "Canadá");
        LABELS.put("morocco", "Marrocos");
        LABELS.put("egypt", "Egito");
        LABELS.put("nigeria", "Nigéria");
        LABELS.put("finland", "Finlândia");
        LABELS.put("iceland", "Islândia");
        LABELS.put("qatar", "Catar");
        LABELS.put("venezuela", "Venezuela");
        LABELS.put("tunisia", "Tunísia");
        LABELS.put("algeria", "Argélia");
        LABELS.put("ghana", "Gana");
        LABELS.put("ivory coast", "Costa do Marfim");
        LABELS.put("cameroon", "Camarões");
        LABELS.put("senegal", "Senegal");
        LABELS.put("india", "Índia");
        LABELS.put("indonesia", "Indonésia");
        LABELS.put("belarus", "Bielorrússia");
        LABELS.put("bulgaria", "Bulgária");
        LABELS.put("slovakia", "Eslováquia");
        LABELS.put("slovenia", "Eslovênia");

        // recurso de bandeira local
        flag("brazil", R.drawable.flag_br);
        flag("world", R.drawable.flag_world);
        flag("england", R.drawable.flag_en);
        flag("italy", R.drawable.flag_it);
        flag("spain", R.drawable.flag_es);
        flag("germany", R.drawable.flag_de);
        flag("netherlands", R.drawable.flag_nl);
        flag("france", R.drawable.flag_fr);
        flag("portugal", R.drawable.flag_pt);
        flag("argentina", R.drawable.flag_ar);
        flag("mexico", R.drawable.flag_mx);
        flag("usa", R.drawable.flag_us);
        flag("colombia", R.drawable.flag_co);
        flag("bolivia", R.drawable.flag_bo);
        flag("chile", R.drawable.flag_cl);
        flag("peru", R.drawable.flag_pe);
        flag("uruguay", R.drawable.flag_uy);
        flag("paraguay", R.drawable.flag_py);
        flag("ecuador", R.drawable.flag_ec);
        flag("venezuela", R.drawable.flag_ve);
        flag("belgium", R.drawable.flag_be);
        flag("switzerland", R.drawable.flag_ch);
        flag("austria", R.drawable.flag_at);
        flag("denmark", R.drawable.flag_dk);
        flag("sweden", R.drawable.flag_se);
        flag("norway", R.drawable.flag_no);
        flag("scotland", R.drawable.flag_sct);
        flag("wales", R.drawable.flag_wls);
        flag("ireland", R.drawable.flag_ie);
        flag("nireland", R.drawable.flag_nir);
        flag("turkey", R.drawable.flag_tr);
        flag("russia", R.drawable.flag_ru);
        flag("poland", R.drawable.flag_pl);
        flag("china", R.drawable.flag_cn);
        flag("japan", R.drawable.flag_jp);
        flag("south korea", R.drawable.flag_kr);
        flag("saudi arabia", R.drawable.flag_sa);
        flag("uae", R.drawable.flag_ae);
        flag("czech", R.drawable.flag_cz);
        flag("south africa", R.drawable.flag_za);
        flag("greece", R.drawable.flag_gr);
        flag("croatia", R.drawable.flag_hr);
        flag("serbia", R.drawable.flag_rs);
        flag("romania", R.drawable.flag_ro);
        flag("hungary", R.drawable.flag_hu);
        flag("ukraine", R.drawable.flag_ua);
        flag("australia", R.drawable.flag_au);
        flag("canada", R.drawable.flag_ca);
        flag("morocco", R.drawable.flag_ma);
        flag("egypt", R.drawable.flag_eg);
        flag("nigeria", R.drawable.flag_ng);
        flag("finland", R.drawable.flag_fi);
        flag("iceland", R.drawable.flag_is);
        flag("qatar", R.drawable.flag_qa);
        flag("tunisia", R.drawable.flag_tn);
        flag("algeria", R.drawable.flag_dz);
        flag("ghana", R.drawable.flag_gh);
        flag("ivory coast", R.drawable.flag_ci);
        flag("cameroon", R.drawable.flag_cm);
        flag("senegal", R.drawable.flag_sn);
        flag("india", R.drawable.flag_in);
        flag("indonesia", R.drawable.flag_id);
        flag("belarus", R.drawable.flag_by);
        flag("bulgaria", R.drawable.flag_bg);
        flag("slovakia", R.drawable.flag_sk);
        flag("slovenia", R.drawable.flag_si);
    }

    /**
     * Holder of static members only; never instantiated.
     */
    private CountryCatalog() { }

    /**
     * Folds each name so it matches the folded text that canonical looks up; if two calls register
     * the same folded name, HashMap keeps the later canonical key.
     */
    private static void alias(String canon, String... names) {
        for (String n : names) ALIAS.put(fold(n), canon);
    }

    private static void flag(String canon, int res) {
        FLAGS.put(canon, res);
    }

    /** Chave canônica para um país (texto, código ISO e/ou URL da bandeira). */
    public static String canonical(String country, String cc, String flagUrl) {
        String c = fold(country);
        String code = fold(cc);
        String fromFlag = isoFromFlag(flagUrl); // ex.: "br" de .../br.svg
        // An empty code is replaced by the code taken from the flag URL file name.
        if (code.isEmpty()) code = fromFlag;

        // Text is tried first, so a known country name wins over a conflicting code:
        // canonical("Itália", "fr", null) folds the text to "italia" and returns "italy".
        String hit = ALIAS.get(c);
        if (hit != null) return hit;
        // Example: canonical("", "", ".../br.svg?stamp=1") takes "br" from the flag file name as
        // the code and returns "brazil".
        hit = ALIAS.get(code);
        if (hit != null) return hit;
        hit = ALIAS.get(fromFlag);
        if (hit != null) return hit;

        if (unionJackCode(c) || unionJackCode(code) || unionJackCode(fromFlag)) {
            return "england";
        }
        // Unknown text is grouped by its folded form, so "Kósovo" and "kosovo" share the key
        // "kosovo"; with no text an unknown code becomes the key, and with nothing at all, as in
        // canonical(null, null, null), the key is "world".
        if (!c.isEmpty()) return c; // desconhecido: agrupa pelo texto normalizado
        return code.isEmpty() ? "world" : code;
    }

    /** Rótulo exibido de um país. */
    public static String label(String country) {
        // Null or blank text gives an empty label instead of the "world" label that canonical
        // would otherwise reach.
        if (country == null || country.trim().isEmpty()) return "";
        String key = canonical(country, "", "");
        String known = LABELS.get(key);
        if (known != null) return known;
        // Unknown country: the trimmed text with hyphens turned into spaces, in its original case.
        String t = country.trim().replace('-', ' ');
        // códigos curtos desconhecidos (ex.: EMI) ficam em maiúsculas
        if (t.length() <= 3 && t.equals(t.toUpperCase(Locale.US))) return t.toUpperCase(Locale.US);
        return t;
    }

    /** Rótulo do cabeçalho de uma partida (canônico). */
    public static String matchHeader(String country) {
        // Unlike label, null or blank text yields "World" here, because canonical maps an empty
        // input to "world".
        String key = canonical(country, "", "");
        if ("world".equals(key)) return "World";
        return label(country);
    }

    /** Bandeira local (recurso) a partir do nome do país. */
    public static int flagRes(String country) {
        // Text-only variant; no ISO code or flag URL can affect the result.
        return flagResFor(canonical(country, "", ""));
    }

    /** Bandeira local (recurso) a partir do país, do código ISO e da URL da bandeira. */
    public static int flagRes(String country, String cc, String flagUrl) {
        return flagResFor(canonical(country, cc, flagUrl));
    }

    /** Indica se o recurso é uma bandeira local específica (não a genérica). */
    public static boolean hasLocalFlag(int resId) {
        // Both 0 and the generic drawable count as having no specific flag.
        return resId != 0 && resId != R.drawable.flag_generic;
    }

    /** URL de PNG remoto para países sem bandeira local; vazio quando não se aplica. */
    public static String remoteFlagPng(String country, String cc, String flagUrl) {
        // Only countries without a specific bundled flag get a remote image; any key with a FLAGS
        // entry returns empty here.
        String key = canonical(country, cc, flagUrl);
        if (hasLocalFlag(flagResFor(key))) {
            return "";
        }
        if ("scotland".equals(key)) return "https://flagcdn.com/w40/gb-sct.png";
        if ("wales".equals(key)) return "https://flagcdn.com/w40/gb-wls.png";
        if ("nireland".equals(key)) return "https://flagcdn.com/w40/gb-nir.png";

        // Code sources in priority order: flag URL file name, then the passed code, then isoOf for
        // the key, then the key itself when it is two letters long. Example: country "Kosovo" with
        // code "xk" and no flag URL gives the key "kosovo" and the generic drawable, so the code
        // "xk" builds a remote PNG address.
        String code = isoFromFlag(flagUrl);
        if (code.isEmpty()) code = fold(cc);
        if (code.isEmpty()) code = isoOf(key);
        if (code.isEmpty() && key.length() == 2) code = key;
        // United Kingdom and England codes return empty, so no remote image is chosen for them.
        if (unionJackCode(code) || "en".equals(code) || "eng".equals(code)) {
            return "";
        }
        // Anything longer, such as the folded name of an unknown country, never produces an
        // address.
        if (code.length() == 2) {
            return "https://flagcdn.com/w40/" + code + ".png";
        }
        return "";
    }

    /**
     * URL PNG para a bandeira: FlagCDN quando a URL traz um código ISO de 2 letras,
     * a própria URL quando não é SVG, ou vazio.
     */
    public static String flagPngUrl(String countryFlag) {
        // Union Jack and England codes return empty, and a code that is not exactly two letters
        // falls through to the URL checks.
        String code = isoFromFlag(countryFlag);
        if (unionJackCode(code) || "en".equals(code) || "eng".equals(code)) {
            return "";
        }
        // Example: ".../br.svg" yields "br" and a remote PNG address, while ".../gb-sct.svg" folds
        // to "gb sct", six characters, and ends in .svg, so it returns empty.
        if (code.length() == 2) {
            return "https://flagcdn.com/w40/" + code + ".png";
        }
        if (countryFlag == null) return "";
        // An SVG address with no usable two-letter code returns empty; any other address, such as
        // a PNG whose file name is not two letters, is passed back unchanged.
        if (countryFlag.toLowerCase(Locale.US).endsWith(".svg")) {
            return "";
        }
        return countryFlag;
    }

    // ---- agrupamento por país ----
    public static List<CountryGroup> build(List<LeagueBlock> blocks) {
        // Insertion order is kept, so after the stable sort below, groups with equal labels stay
        // in first-seen order.
        LinkedHashMap<String, CountryGroup> map = new LinkedHashMap<String, CountryGroup>();
        for (LeagueBlock b : blocks) {
            String key = canonical(b.country, b.cc, b.countryFlag);
            CountryGroup cg = map.get(key);
            if (cg == null) {
                // A blank country falls back to the key, so a block with no text and code "xk" is
                // labelled through label("xk") and shown as "xk".
                String raw = (b.country == null || b.country.trim().isEmpty())
                        ? key : b.country;
                // A known Portuguese label is used directly; otherwise label derives one from the
                // raw text.
                String known = LABELS.get(key);
                cg = new CountryGroup(key, known != null ? known : label(raw),
                        flagResFor(key), b.countryFlag);
                map.put(key, cg);
            } else if ((cg.flagUrl == null || cg.flagUrl.isEmpty())
                    && b.countryFlag != null && !b.countryFlag.isEmpty()) {
                // Only the first non-empty flag URL per key is stored; later, different URLs for
                // the same country are ignored.
                cg.flagUrl = b.countryFlag;
            }
            // League names are compared exactly, so "Serie A" and "serie a" are both kept.
            if (b.league != null && !b.league.isEmpty()
                    && !cg.leagues.contains(b.league)) {
                cg.leagues.add(b.league);
            }
        }
        // Preferidos primeiro; demais em ordem alfabética.
        List<CountryGroup> out = new ArrayList<CountryGroup>();
        // takeIgnoreCase removes each preferred group from map, which keeps it out of rest; only
        // reading it would list it twice.
        for (String k : PREFERRED) {
            CountryGroup g = takeIgnoreCase(map, k);
            if (g != null) out.add(g);
        }
        List<CountryGroup> rest = new ArrayList<CountryGroup>(map.values());
        // Sorts by the shown label, ignoring case, so unknown groups fall among known ones by
        // their display name rather than their key.
        Collections.sort(rest, new Comparator<CountryGroup>() {
            @Override
            public int compare(CountryGroup a, CountryGroup b) {
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        out.addAll(rest);
        return out;
    }

    private static int flagResFor(String key) {
        // A null key and an unknown key both resolve to the generic drawable.
        if (key == null) return R.drawable.flag_generic;
        Integer r = FLAGS.get(key);
        return r != null ? r : R.drawable.flag_generic;
    }

    // ---- helpers ----
    private static String fold(String s) {
        // Example: "  Côte-d'Ivoire " becomes "cote d'ivoire": the text is trimmed, NFD splits
        // accents into combining marks that are then removed, it is lowercased with a fixed
        // locale, separators become spaces and runs of whitespace collapse; null becomes "".
        if (s == null) return "";
        String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.US);
        return n.replace('-', ' ').replace('_', ' ').replace('.', ' ')
                .replaceAll("\\s+", " ").trim();
    }

    /** Extrai o código ISO de {@code .../xx/xx.svg?stamp=...} ou {@code xx.png}. */
    private static String isoFromFlag(String url) {
        // Takes the file name between the last slash and the query string, drops its extension and
        // folds it, so ".../br.svg?stamp=1" gives "br".
        if (url == null || url.isEmpty()) return "";
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        int s = path.lastIndexOf('/');
        String file = s >= 0 ? path.substring(s + 1) : path;
        int dot = file.lastIndexOf('.');
        // A dot at index 0 is kept, so a file named ".svg" folds to "svg" rather than to an empty
        // code.
        if (dot > 0) file = file.substring(0, dot);
        return fold(file);
    }

    private static boolean unionJackCode(String code) {
        // Compares values that are already folded, so callers must pass fold output; an unfolded
        // "GB" would not match.
        return "gb".equals(code) || "uk".equals(code) || "gbr".equals(code)
                || "united kingdom".equals(code) || "reino unido".equals(code)
                || "great britain".equals(code);
    }

    /**
     * Two-letter code for a canonical key, used by remoteFlagPng as its third code source; keys
     * outside this list, including brazil and england, give empty.
     */
    private static String isoOf(String canon) {
        if (canon == null) return "";
        switch (canon) {
            case "usa": return "us";
            case "colombia": return "co";
            case "bolivia": return "bo";
            case "chile": return "cl";
            case "peru": return "pe";
            case "uruguay": return "uy";
            case "paraguay": return "py";
            case "ecuador": return "ec";
            case "belgium": return "be";
            case "switzerland": return "ch";
            case "austria": return "at";
            case "denmark": return "dk";
            case "sweden": return "se";
            case "norway": return "no";
            case "ireland": return "ie";
            case "turkey": return "tr";
            case "russia": return "ru";
            case "poland": return "pl";
            case "china": return "cn";
            case "japan": return "jp";
            case "south korea": return "kr";
            case "saudi arabia": return "sa";
            case "uae": return "ae";
            case "czech": return "cz";
            case "south africa": return "za";
            case "greece": return "gr";
            case "croatia": return "hr";
            case "serbia": return "rs";
            case "romania": return "ro";
            case "hungary": return "hu";
            case "ukraine": return "ua";
            case "australia": return "au";
            case "canada": return "ca";
            case "morocco": return "ma";
            case "egypt": return "eg";
            case "nigeria": return "ng";
            case "finland": return "fi";
            case "iceland": return "is";
            case "qatar": return "qa";
            default: return "";
        }
    }

    /**
     * Tries an exact remove first, then scans for a key that differs only in case and removes that
     * one; returns null when neither exists. Removing rather than reading is what keeps the group
     * out of build's sorted remainder.
     */
    private static CountryGroup takeIgnoreCase(LinkedHashMap<String, CountryGroup> map,
                                               String key) {
        CountryGroup g = map.remove(key);
        if (g != null) return g;
        String found = null;
        for (String k : map.keySet()) {
            if (k.equalsIgnoreCase(key)) { found = k; break; }
        }
        return found != null ? map.remove(found) : null;
    }
}
