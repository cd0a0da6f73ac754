package biz.lanrevik.sdk.util;

import biz.lanrevik.sdk.util.interfaces.IFlags;

/**
 * Třída pro práci s více příznakovými poli.
 * 
 */
public final class FlagUtil {

    /**
     * Constructor.
     */
    private FlagUtil() {
    }

    /**
     * Metoda vrací hodnotu příznaku na zadané pozici. Záporná pozice vrací negovanou hodnotu.
     * 
     * @param flags
     *            řetězec příznaků
     * @param pos
     *            pozice na kterou metoda zareaguje.
     * @return hodnota na zadané pozici - TRUE/FALSE
     */
    public static boolean getFlagValue(final String flags, final int pos) {
        int position;
        boolean not;
        // A negative pos asks for the negated flag at the absolute position. Position 0 cannot be
        // negated, because -0 equals 0.
        if (pos < 0) {
            not = true;
        } else {
            not = false;
        }
        position = Math.abs(pos);
        // A missing string, or a position past its end, reads as false, or as true when negated.
        // With "0100", pos 1 gives true, pos -1 false, pos 9 false and pos -9 true.
        if (flags == null || flags.length() < position + 1) {
            return not;
        }
        // == binds tighter than ^, so the character test runs first and is then flipped when
        // negated.
        return flags.charAt(position) == IFlags.FLAG_CHAR_TRUE ^ not;
    }

    /**
     * Metoda nastaví hodnotu na zadané pozici.
     * 
     * @param flags
     *            řetězec příznaků
     * @param pos
     *            pozice na kterou metoda zareaguje.
     * @param value
     *            hodnota kterou do pole written.
     * @return systém příznaků po provedení zápisu.
     */
    public static String setFlagValue(String flags, final int pos, final boolean value) {
        // pos must not be negative, because substring(0, pos) would throw.
        final String flag = value ? IFlags.FLAG_VALUE_TRUE : IFlags.FLAG_VALUE_FALSE;
        // A null string becomes pos + 1 zeros, so the target position already exists.
        if (flags == null) {
            final StringBuilder buffer = new StringBuilder();
            for (int i = 0; i <= pos; i++) {
                buffer.append(IFlags.FLAG_VALUE_FALSE);
            }
            flags = buffer.toString();
        } else {
            // Padding stops at length pos, because the new flag itself supplies the character at
            // pos. For "01" with pos 4 and true, the string is padded to "0100" and the result is
            // "01001".
            while (flags.length() < pos) {
                flags += IFlags.FLAG_VALUE_FALSE;
            }
        }
        // When pos lies inside the string, the old character is replaced, so "0000" with pos 1 and
        // true gives "0100".
        return flags.substring(0, pos) + flag + (pos >= flags.length() ? "" : flags.substring(pos + 1));
    }

    /**
     * Vytvoří řetězec s příznakem který lze dale použít v rámci SQL parametrů Vzhledem k tomu že
     * pro S_FLAGS nepředpokládámem větší intervaly, nemělo by to zatížit.
     * 
     * @param flags
     *            jednotlivé příznaky
     * @param pos
     *            pozice jejíchž hodnotu chci měnit (nastavuji)
     * @param value
     *            hodnota na daném místě
     * @return maska příznaků pro SQL LIKE
     */
    public static String getSqlFlagValue(String flags, final int pos, final boolean value) {

        final String flag = value ? IFlags.FLAG_VALUE_TRUE : IFlags.FLAG_VALUE_FALSE;
        // Dropping one trailing % lets a mask returned by this method be passed back in to set
        // another position.
        if (StringUtil.notEmpty(flags) && flags.endsWith("%")) {
            flags = flags.substring(0, flags.length() - 1);
        }
        if (flags == null) {
            final StringBuilder buffer = new StringBuilder();
            for (int i = 0; i <= pos; i++) {
                // Underscore is the single-character LIKE wildcard, so unset positions match
                // either value.
                buffer.append(IFlags.FLAG_SQL_UNKNOW_VALUE);
            }
            flags = buffer.toString();
        } else {
            while (flags.length() < pos) {
                flags += IFlags.FLAG_SQL_UNKNOW_VALUE;
            }
        }
        // The trailing % lets stored flags longer than the mask still match. null with pos 2 and
        // true gives "__1%", and passing that back with pos 0 and false gives "0_1%".
        return flags.substring(0, pos) + flag + (pos >= flags.length() ? "" : flags.substring(pos + 1))
                + "%";
    }

    /**
     * Metoda nastaví zadanou hodnotu na VO.
     * 
     * @param vo
     *            objekt s příznakovým polem
     * @param pos
     *            pozice pro zápis hodnoty
     * @param value
     *            hodnota pro zápis na danou pozici
     */
    public static void setFlagValue(final IFlags vo, final int pos, final boolean value) {
        // A null object is ignored, while a null flag string on the object is replaced by a new
        // one.
        if (vo == null) {
            return;
        }
        vo.setFlags(setFlagValue(vo.getFlags(), pos, value));
    }

    /**
     * Metoda toggluje hodnotu pro danou pozici.
     * 
     * @param vo
     *            objekt s příznakovým polem
     * @param pos
     *            pozice pro toglovaní hodnoty
     */
    public static void toggleFlagValue(final IFlags vo, final int pos) {
        // A negative pos would read the negated flag but then throw in setFlagValue.
        setFlagValue(vo, pos, !getFlagValue(vo, pos));
    }

    /**
     * Metoda vrací hodnotu příznaku na zadané pozici.
     * 
     * @param vo
     *            objekt s příznakovým polem
     * @param pos
     *            pozice pro zjištění hodnoty
     * @return true pokud je na pozici zapsaná jednička
     * @see #setFlagValue(String, int, boolean)
     */
    public static boolean getFlagValue(final IFlags vo, final int pos) {
        // A null object reads as false even for a negative pos, unlike a null flag string, which
        // reads as true when negated.
        if (vo == null) {
            return false;
        }
        return getFlagValue(vo.getFlags(), pos);
    }

    /**
     * Kontrola příznaků na zadaných pozicích zda niektorý není TRUE
     * 
     * @param vo
     *            objekt s příznakovým polem
     * @param positions
     *            pozice které je třeba prověřit
     * @return kontrola zda je některý z příznaků v poli TRUE
     * @see #getFlagValue(String, int)
     */
    public static boolean isOneTrue(final IFlags vo, final int... positions) {
        // Null or empty positions give false, and a negative position counts as true when that
        // flag is unset.
        if (positions == null) {
            return false;
        }
        if (vo == null) {
            return false;
        }
        for (final int pos : positions) {
            if (getFlagValue(vo, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Metoda zkontroluje všechny příznaky v poli.
     * 
     * @param flags
     *            jednotlivé příznaky
     * @return true pokud všechny příznaky v poli mají hodnotu false
     */
    public static boolean allFalse(final String flags) {

        // Null or empty flags count as all false.
        if (StringUtil.isEmpty(flags)) {
            return true;
        }

        for (int i = 0; i < flags.length(); i++) {
            if (getFlagValue(flags, i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Vytvoří systém příznaků (size + 1 nul).
     * 
     * @param size
     *            velikost
     * @return řetězec s příznaky nastavenými na false.
     */
    public static String createFlags(final int size) {
        final StringBuilder buffer = new StringBuilder();
        // The loop runs size + 1 times, so createFlags(3) gives "0000" and a negative size gives
        // "".
        for (int i = 0; i <= size; i++) {
            buffer.append(IFlags.FLAG_VALUE_FALSE);
        }
        return buffer.toString();
    }
}
