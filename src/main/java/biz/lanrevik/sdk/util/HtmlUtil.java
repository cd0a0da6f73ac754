package biz.lanrevik.sdk.util;

/**
 * Utilitní třída pro práci s HTML.
 * 
 */
public final class HtmlUtil {

    /**
     * Konstruktor třídy.
     */
    private HtmlUtil() {
    }

    /**
     * Metoda escapuje některé HTML znaky v řetězci.
     * 
     * @param html
     *            vstupní řetězec
     * @return výstupní řetězec
     */
    public static String escapeStr(String html) {
        // Only quote characters are replaced, while ampersands and angle brackets pass through
        // unchanged.
        html = StringUtil.replace(html, "\"", "&quot;");
        html = StringUtil.replace(html, "'", "&#39;");
        return html;
    }

    /**
     * Metoda nahradí v řetězci tagy a nezlomitelné mezery mezerou.
     * 
     * @param code
     *            vstupní řetězec
     * @return výstupní řetězec
     */
    public static String removeTags(String code) {
        if (code == null) {
            return code;
        }
        // The reluctant .*? replaces each tag on its own, so "a<b>c</b>" becomes "a c ". Since .
        // does not match a line break, a tag split across lines is kept.
        code = code.replaceAll("\\<.*?\\>", " ");
        code = code.replaceAll("&nbsp;", " ");

        return code;
    }

    /**
     * Methods substitutes for < and > symbols corresponding string
     * 
     * @param s
     *            - HTML code
     * @return substituted input String
     */
    public static String escapeHTML(String s) {
        // Neither replacement produces the other's character, so their order does not matter, and
        // & is not escaped.
        s = StringUtil.replaceAll(s, ">", "&gt;");
        s = StringUtil.replaceAll(s, "<", "&lt;");
        return s;
    }
}
