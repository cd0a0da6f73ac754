package biz.lanrevik.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility a pomocné metody pro zpracování HTTP požadavků
 * 
 */
public class HttpRequestUtil {

    /**
     * konstanta pro oddělení cookie paru od dalšího paru
     */
    public static final String COOKIE_FIELD_SEPARATOR = ":";

    /**
     * Konstanta pro oddělení jména a hodnoty
     */
    public static final String COOKIE_VALUE_SEPARATOR = "=";

    /**
     * HTTP kód chyby 404
     */
    public static final int ERROR_404 = 404;

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako řetězec
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako řetězec
     */
    public static final String getStaticParameterAsString(final HttpServletRequestResponse http, final String parameter) {
        // getParameter gives the first value of a repeated parameter, and null when the parameter
        // is absent.
        return http.getRequest().getParameter(parameter);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Integer
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @param defValue
     *            defaultní hodnota
     * @return Integer
     */
    public static final Integer getStaticParameterAsInteger(final HttpServletRequestResponse http, final String parameter, final Integer defValue) {
        final String parValue = getStaticParameterAsString(http, parameter);
        // Missing, empty or unparsable input all yield defValue. Integer.valueOf does not trim, so
        // " 5" gives defValue, and so does "3000000000", which is outside the int range.
        if (StringUtil.notEmpty(parValue)) {
            try {
                return Integer.valueOf(parValue);
            } catch (final NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Long
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @param defValue
     *            defaultní hodnota
     * @return Long
     */
    public static final Long getStaticParameterAsLong(final HttpServletRequestResponse http, final String parameter, final Long defValue) {
        final String parValue = getStaticParameterAsString(http, parameter);
        if (StringUtil.notEmpty(parValue)) {
            try {
                // The same rules as the Integer variant apply, with the long range.
                return Long.valueOf(parValue);
            } catch (final NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Double
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @param defValue
     *            defaultní hodnota
     * @return double
     */
    public static final Double getStaticParameterAsDouble(final HttpServletRequestResponse http, final String parameter, final Double defValue) {
        final String parValue = getStaticParameterAsString(http, parameter);
        if (StringUtil.notEmpty(parValue)) {
            try {
                // Unlike getParameterAsDouble, no comma conversion happens here, so "1,5" yields
                // defValue. Double.valueOf also accepts forms such as "1e3" and "NaN".
                return Double.valueOf(parValue);
            } catch (final NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako pole stringů
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako pole stringů
     */
    public static final String[] getStaticParameterAsArray(final HttpServletRequestResponse http, final String parameter) {
        // The result is null when the parameter is absent, not an empty array.
        return http.getRequest().getParameterValues(parameter);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Boolean
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return Boolean
     */
    protected static final Boolean getStaticParameterAsBoolean(final HttpServletRequestResponse http, final String parameter) {
        final String parValue = getStaticParameterAsString(http, parameter);
        return BooleanUtils.isTrue(parValue);
    }

    /**
     * Metoda vrací zda zadaný parametr je přítomen v požadavku
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return true pokud je přítomen
     */
    protected static final boolean staticParameterExist(final HttpServletRequestResponse http, final String parameter) {
        final String parValue = getStaticParameterAsString(http, parameter);
        // A parameter sent with an empty value, as in "?a=", counts as present.
        if (parValue != null) {
            return true;
        }
        return false;
    }

    /**
     * Metoda vrací cookie daného jména
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param cookieName
     *            jméno cookie
     * @return Cookie nebo null, pokud nebude nalezeno
     */
    public static final Cookie findCookie(final HttpServletRequestResponse http, final String cookieName) {

        // An empty name returns null before the request cookies are read.
        if (StringUtil.isEmpty(cookieName)) {
            return null;
        }

        final Cookie[] cookies = http.getRequest().getCookies();
        if (cookies == null || cookies.length <= 0) {
            return null;
        }

        // najdi cookie s daným jménem mezi cookies
        for (final Cookie aCookie : cookies) {

            // Names are compared case-sensitively, and the first match wins when a name repeats.
            if (cookieName.equals(aCookie.getName())) {

                return aCookie;

            }

        }
        return null;
    }

    /**
     * Metody zapíše do cookie hodnoty z mapu hodnot
     * 
     * @param cookie
     *            cookie
     * @param values
     *            map hodnot
     */
    public static final void saveToCookie(final Cookie cookie, final HashMap<String, String> values) {

        final StringBuilder buffer = new StringBuilder();

        // Pairs appear in HashMap iteration order, which is unspecified. Keys and values must not
        // contain ":" or "=", because nothing is escaped and getFromCookie splits on them. A null
        // value is written as the text "null" and reads back as that text.
        for (final String key : values.keySet()) {

            if (buffer.length() > 0) {
                buffer.append(COOKIE_FIELD_SEPARATOR);
            }

            buffer.append(key);
            buffer.append(COOKIE_VALUE_SEPARATOR);
            buffer.append(values.get(key));
        }

        // An empty map leaves the cookie with an empty value.
        cookie.setValue(buffer.toString());
    }

    /**
     * Metoda načte z cookie hodnoty a uloží do HashMap.
     * 
     * @param cookie
     *            cookie
     * @return HashMap hodnot s klíči prokládanými klíči a hodnotám a null pro případ, že je cookie
     *         null
     */
    public static final HashMap<String, String> getFromCookie(final Cookie cookie) {
        if (cookie == null) {
            return null;
        }
        // The value is split on ":" into entries first, and each entry is then split on "=".
        final String[] values = StringUtil.split(cookie.getValue(), COOKIE_FIELD_SEPARATOR);
        final HashMap<String, String> result = new HashMap<String, String>(values.length);

        // rozsekání řetězce
        for (final String value : values) {
            final String[] decoded = StringUtil.split(value, COOKIE_VALUE_SEPARATOR);
            if (decoded != null) {
                // An entry that splits into one piece maps its key to null, and one that splits
                // into more than two pieces is dropped. A repeated key keeps its last value.
                if (decoded.length == 1) {
                    result.put(decoded[0], null);
                } else if (decoded.length == 2) {
                    result.put(decoded[0], decoded[1]);
                }
            }
        }

        return result;
    }

    /**
     * Metoda vrací pravdu pokud se jmenný parametr nenachází v requestu
     * 
     * @param http
     *            zapouzdřený klient HTTP server
     * @param parameter
     *            jméno parametru
     * @return pravda pokud se jmenný parametr nenachází v requestu
     */
    protected final boolean isEmptyParam(final HttpServletRequestResponse http, final String parameter) {
        // Only an absent parameter counts as empty, so "?a=" returns false.
        final Object value = http.getRequest().getParameter(parameter);
        if (value == null) {
            return true;
        }
        return false;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako řetězec
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako řetězec
     */
    @Deprecated
    protected final String getParameterAsString(final HttpServletRequestResponse http, final String parameter) {
        // This returns the raw value with no tag removal, and getParameterAsDouble,
        // getParameterAsDate and getParameterAsDateWithTime read through it.
        return getStaticParameterAsString(http, parameter);
    }

    /**
     * Metoda vrací parametr jako text upravený pro HTML (bez HTML příkazů).
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jméno parametru
     *@return parametr jako text
     */
    protected final String getParameterAsText(final HttpServletRequestResponse http, final String parameter) {
        return getParameterAsString(http, parameter, false);
    }

    /**
     * Metoda vrací parametr povolující výskyt HTML příkazů.
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jméno parametru
     * @return parametr jako text
     */
    protected final String getParameterAsHtml(final HttpServletRequestResponse http, final String parameter) {
        return getParameterAsString(http, parameter, true);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako řetězec
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @param allowHtml
     *            povolit HTML tagy v obsahu
     * @return parametr jako řetězec
     */
    protected final String getParameterAsString(final HttpServletRequestResponse http, final String parameter, final boolean allowHtml) {
        String result = getStaticParameterAsString(http, parameter);
        // Tags and &nbsp; become spaces only when HTML is not allowed, so "a<b>c" turns into "a
        // c". Quotes and other entities are left as they are.
        if (!allowHtml && StringUtil.notEmpty(result)) {
            result = HtmlUtil.removeTags(result);
        }
        return result;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako pole stringů
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako pole stringů
     */
    protected final String[] getParameterAsArray(final HttpServletRequestResponse http, final String parameter) {
        return getStaticParameterAsArray(http, parameter);
    }

    /**
     * Metoda pro pole int
     * 
     * @param http
     * @param parameter
     */
    protected final Integer[] getParameterAsArrayInt(final HttpServletRequestResponse http, final String parameter) {
        final String[] params = getParameterAsArray(http, parameter);
        // An absent parameter gives null. Otherwise the result has one slot per raw value, so
        // indices line up with the request values and an unparsable value leaves null in its slot.
        if (params != null) {
            final Integer[] ints = new Integer[params.length];
            for (int i = 0; i < params.length; i++) {
                try {
                    ints[i] = Integer.valueOf(params[i]);
                } catch (final NumberFormatException e) {
                    ints[i] = null;
                }
            }
            return ints;
        }
        return null;
    }

    /**
     * Metoda pro pole boolean
     * 
     * @param http
     * @param parameter
     */
    protected final Boolean[] getParameterAsArrayBool(final HttpServletRequestResponse http, final String parameter) {
        final String[] params = getParameterAsArray(http, parameter);
        if (params != null) {
            final Boolean[] bools = new Boolean[params.length];
            for (int i = 0; i < params.length; i++) {
                try {
                    // The mapping to Boolean is left to BooleanUtils.isTrue, and any exception
                    // from it leaves null in that slot.
                    bools[i] = BooleanUtils.isTrue(params[i]);
                } catch (final Exception e) {
                    bools[i] = null;
                }
            }
            return bools;
        }
        return null;
    }

    /**
     * Metoda pro pole doubles
     * 
     * @param http
     * @param parameter
     */
    protected final Double[] getParameterAsArrayDouble(final HttpServletRequestResponse http, final String parameter) {
        final String[] params = getParameterAsArray(http, parameter);
        if (params != null) {
            final Double[] doubles = new Double[params.length];
            for (int i = 0; i < params.length; i++) {
                try {
                    // A value holding a comma is read as a comma decimal with dots as thousands
                    // separators, so "1.234,5" becomes "1234.5". Without a comma the dot stays a
                    // decimal point, so "1.234" parses as 1.234. The converted string is written
                    // back into params.
                    if (StringUtil.notEmpty(params[i]) && params[i].indexOf(",") != -1) {
                        params[i] = StringUtil.replace(StringUtil.replace(params[i], ".", ""), ",", ".");
                    }
                    doubles[i] = Double.valueOf(params[i]);
                } catch (final NumberFormatException e) {
                    doubles[i] = null;
                }
            }
            return doubles;
        }
        return null;
    }

    /**
     * Metoda pro pole datumu
     * 
     * @param http
     * @param parameter
     */
    protected final Date[] getParameterAsArrayDate(final HttpServletRequestResponse http, final String parameter) {
        final String[] params = getParameterAsArray(http, parameter);
        if (params != null) {
            final Date[] dates = new Date[params.length];
            for (int i = 0; i < params.length; i++) {
                try {
                    // Each value is parsed on its own, and any exception leaves null in that slot
                    // instead of failing the whole array.
                    dates[i] = DateUtil.stringToDate(params[i]);
                } catch (final Exception e) {
                    dates[i] = null;
                }
            }
            return dates;
        }
        return null;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Integer.
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako Integer
     */
    protected final Integer getParameterAsInteger(final HttpServletRequestResponse http, final String parameter) {
        // The default is null, so an absent or unparsable value gives null.
        return getParameterAsInteger(http, parameter, null);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Integer.
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako Integer
     */
    protected final Integer getParameterAsInteger(final HttpServletRequestResponse http, final String parameter, final Integer defValue) {
        return getStaticParameterAsInteger(http, parameter, defValue);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Long.
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako Long
     */
    protected final Long getParameterAsLong(final HttpServletRequestResponse http, final String parameter) {
        return getParameterAsLong(http, parameter, null);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako Long.
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako Long
     */
    protected final Long getParameterAsLong(final HttpServletRequestResponse http, final String parameter, final Long defValue) {
        return getStaticParameterAsLong(http, parameter, defValue);
    }

    /**
     * Metoda vrací parametr jako Double; pokud parametr chybí, vrací null, pokud jej nelze
     * převést, vrací defValue.
     * 
     * @param http
     * @param parameter
     * @param defValue
     */
    protected final Double getParameterAsDouble(final HttpServletRequestResponse http, final String parameter, final Double defValue) {

        // This reads the raw string, so tags are not stripped before parsing.
        final String parValue = getParameterAsString(http, parameter);
        // An absent parameter gives null rather than defValue, while an empty or unparsable one
        // gives defValue.
        if (parValue != null) {
            try {

                String parsedParValue = parValue;
                // V případě, že se jedná o Double a je to s tečkami
                if (StringUtil.notEmpty(parValue) && parValue.indexOf(",") != -1) {
                    // vynuluj všechny tečky > pokud taková existuje, je to tečka jako tisicovy řád
                    parsedParValue = StringUtil.replace(parValue, ".", "");
                    parsedParValue = StringUtil.replace(parsedParValue, ",", ".");
                }

                // "12.345,67" parses as 12345.67 and "1,5" as 1.5, while "12.345" without a comma
                // stays 12.345.
                return Double.valueOf(parsedParValue);

            } catch (final NumberFormatException e) {
                return defValue;
            }
        }
        return null;
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako int
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako int
     */
    protected final int getParameterAsInt(final HttpServletRequestResponse http, final String parameter) {
        // Absent or unparsable values read as 0, the same as a sent 0.
        return getParameterAsInt(http, parameter, 0);
    }

    /**
     * Metoda vrací vstupní parametr HTTP požadavku jako int
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @param defValue
     *            alternativní hodnota
     * @return parametr jako int
     */
    protected final int getParameterAsInt(final HttpServletRequestResponse http, final String parameter, final int defValue) {
        // This reads with a null default, so only absent or unparsable values fall back to
        // defValue.
        final Integer parValue = getParameterAsInteger(http, parameter);
        if (parValue != null) {
            return parValue.intValue();
        }
        return defValue;
    }

    /**
     * Metoda vrací parametr jako Double, jinak null.
     * 
     * @param http
     * @param parameter
     */
    protected final Double getParameterAsDouble(final HttpServletRequestResponse http, final String parameter) {
        return getParameterAsDouble(http, parameter, null);
    }

    /**
     * Metoda vrací hodnotu vstupního parametr HTTP požadavku jako Boolean
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return parametr jako Boolean
     */
    protected final Boolean getParameterAsBoolean(final HttpServletRequestResponse http, final String parameter) {
        return getStaticParameterAsBoolean(http, parameter);
    }

    /**
     * Metoda vrací true zda parametr je aktivně vstupním parametrem
     * 
     * @param http
     *            parametry požadavku a odpovědi
     * @param parameter
     *            jméno parametru
     * @return vrazí true zda parametr je v request obsažen
     */
    protected final boolean parameterExist(final HttpServletRequestResponse http, final String parameter) {
        return staticParameterExist(http, parameter);
    }

    /**
     * Metoda (polo)načte DateTime parametr (bez konkrétního času (jako je to při použití metody
     * {@link #getParameterAsDate(HttpServletRequestResponse, String)}, zároveň k datu přidá
     * aktuální čas)
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jmenný parametr
     * @return DateTime
     */
    protected final Date getParameterAsDateTime(final HttpServletRequestResponse http, final String parameter) {
        // The current epoch milliseconds are passed as the time argument of the three-argument
        // form.
        return getParameterAsDateTime(http, parameter, System.currentTimeMillis());
    }

    /**
     * Metoda (polo)načte DateTime parametr (bez konkrétního času (jako je to při použití metody
     * {@link #getParameterAsDate(HttpServletRequestResponse, String)}, zároveň zadaný čas
     * přidá k danému datumu)
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jmenný parametr
     * @param time
     *            čas v milisekundách, který metoda přidá ke zpracovávanému datumu
     * @return DateTime
     */
    protected final Date getParameterAsDateTime(final HttpServletRequestResponse http, final String parameter, final long time) {
        final Date date = getParameterAsDate(http, parameter);
        // An absent parameter gives null before DateUtil.addTime is reached.
        if (date != null) {
            return DateUtil.addTime(date, time);
        }
        return null;
    }

    /**
     * Metoda vrací parametr jako datum.
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jmenný parametr
     * @return datum
     */
    protected final Date getParameterAsDate(final HttpServletRequestResponse http, final String parameter) {
        final String parValue = getParameterAsString(http, parameter);
        // Unlike the array forms, nothing catches exceptions here, so any exception from
        // DateUtil.stringToDate propagates to the caller. An empty value is still handed to
        // stringToDate.
        if (parValue != null) {
            return DateUtil.stringToDate(parValue);
        }
        return null;
    }

    /**
     * Metoda vrací parametr jako datum včetně času.
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jmenný parametr
     * @return datum
     */
    protected final Date getParameterAsDateWithTime(final HttpServletRequestResponse http, final String parameter) {
        final String parValue = getParameterAsString(http, parameter);
        if (parValue != null) {
            // This matches getParameterAsDate but passes true to DateUtil.stringToDate, and
            // exceptions propagate here too.
            return DateUtil.stringToDate(parValue, true);
        }
        return null;
    }

    /**
     * Metoda pro Array datumů včetně času.
     * 
     * @param http
     *            zapouzdřený klient/server
     * @param parameter
     *            jmenný parametr
     * @return datum
     */
    protected final Date[] getParameterAsArrayDateWithTime(final HttpServletRequestResponse http, final String parameter) {
        final String[] params = getParameterAsArray(http, parameter);
        if (params != null) {
            final Date[] dates = new Date[params.length];
            for (int i = 0; i < params.length; i++) {
                try {
                    // Each slot is handled as in getParameterAsArrayDate, with true passed to
                    // DateUtil.stringToDate.
                    dates[i] = DateUtil.stringToDate(params[i], true);
                } catch (final Exception e) {
                    dates[i] = null;
                }
            }
            return dates;
        }
        return null;
    }

    public static Map<String, Collection<String>> getAllParametersAsMap(final HttpServletRequestResponse http) {
        // This overload reads all parameters from the wrapped request.
        return getAllParametersAsMap(http.getRequest());
    }

    public static Map<String, Collection<String>> getAllParametersAsMap(final HttpServletRequest request) {
        // Every parameter name gets a non-null collection, which is empty when the request lists
        // no values for it. Values keep their request order, but name order is not kept, because
        // the result is a HashMap.
        final Map<String, Collection<String>> result = new HashMap<String, Collection<String>>();
        for (final Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            final String name = names.nextElement();
            final String[] reqValues = request.getParameterValues(name);
            // The size is only an initial capacity, and the list grows if needed.
            final Collection<String> values = new ArrayList<String>(CollectionUtil.size(reqValues));
            if (reqValues != null) {
                for (final String aValue : reqValues) {
                    values.add(aValue);
                }
            }
            result.put(name, values);
        }
        return result;
    }

}
