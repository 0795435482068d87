package com.eg;

public class EgLangInfo {

    /**
     * Turns the text of a number, as vmstat, mpstat and /proc/meminfo print it, into a double.
     * Blanks around the number are dropped, so " 7 " gives 7.0. It throws a
     * NumberFormatException when the text is no number.
     */
    public static double getDoubleValue ( String value ) {
        // A null value throws NullPointerException from trim before any parsing.
        return Double.parseDouble ( value.trim() );
    } // end of getDoubleValue ()

} // end of EgLangInfo
