/*
 * Collects system load measures by running vmstat, optionally mpstat, a grep of the swap lines in
 * /proc/meminfo, and free -m, then turns them into text measure lines whose fields are joined by
 * "#@#". getMeasuresData drives everything: it finds the vmstat columns by their header names,
 * parses one data row into instance fields, and calls getUsedSwap and getActualFreeMem for swap
 * and free memory. When mpstat output is present, each per-CPU row becomes its own line, and the
 * "all" row is merged with the vmstat fields into a "Summary" line. -5.0 marks a value that could
 * not be measured, and the util helper is created lazily by whichever method needs it first.
 */
import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class VmgSystemTestData {

    /**
     * Measure fields shared between the vmstat and mpstat steps; -5.0 means not measured.
     */
    private double cpuUtil = -5.0;
    private double run = -5.0;
    private double block = -5.0;
    private double swap = -5.0;
    private double free = -5.0;
    private double scan = -5.0;
    private double sysCpu = -5.0;
    private double stolenTime = -5.0;
    private double mpstatStolenTime = -5.0;
    private double maxCPU = -5.0;
    /**
     * Created on first use by any of the three methods that run commands.
     */
    private EgUtilities util = null;

    /**
     * Returns null if the vmstat output is missing or an exception occurs before the result list
     * is built. Otherwise it returns one line per key, each shaped
     * key#@#cpuUtil#@#sysCpu#@#run#@#block#@#swap#@#free#@#scan#@#stolenTime.
     */
    public ArrayList getMeasuresData ( int sampleCount, int interval ) {
        ArrayList vlist = null;

        try {
            String id, data, measureData, line;
            int index, index1 = -1;
            ArrayList list, list1, vmstatColumns, mpstatColumns = null;
            boolean isMpStatExist = false;

            if ( util == null ) {
                util = EgUtilities.createInstance ();
            } // end of if

            try {
                // mpstat counts as present only when the result has at least two elements; any
                // exception leaves it absent.
                list = util.getExecOutputLines ( "which mpstat", "UTF-8" );
                if( list != null && list.size() >= 2 ) {
                    isMpStatExist = true;
                } // end of if ()
            } catch ( Exception e ) {
                // mpstat is treated as unavailable
            } // end of try-catch

            System.out.println ( "[VmgSystemTestData] isMpStatExist: " + isMpStatExist );

            double page_size = 1.0;
            int free_col, us_col, sy_col, r_col, b_col, st_col, count;

            id = "Summary";
            // The code reads element 0 of the result as the list of output lines and needs at
            // least two elements; otherwise the method returns null.
            list = util.getExecOutputLines ( "vmstat " + interval + " " + sampleCount, "UTF-8" );
            if ( list == null || list.size() < 2 ) {
                return vlist;
            } // end of if ()

            list1 = ( ArrayList ) list.get ( 0 );

            index = 0;
            if ( list1 == null || list1.size() == 0 ) {
                return vlist;
            } // end of if ()

            try {

                count = list1.size();

                // If the first line contains "pagesize =" after position 0 and ends with ")", the
                // last space-separated token before the ")" becomes the page size. For example,
                // "... (pagesize = 4096)" gives 4096, and the header search then starts on the
                // next line.
                String tmpStr = ( String ) list1.get ( index );
                if ( tmpStr.indexOf ( "pagesize =" ) >= 1 ) {
                    if ( tmpStr.endsWith ( ")" ) ) {
                        tmpStr = tmpStr.substring ( 0, tmpStr.length() - 1 );
                        index1 = tmpStr.lastIndexOf ( " " );
                        if ( index1 >= 0 ) {
                            tmpStr = tmpStr.substring ( index1 + 1 );
                            try {
                                page_size = EgLangInfo.getDoubleValue ( tmpStr );
                            } catch ( Exception ex ) {
                                // Nothing
                            } // end of try-catch
                        } // end of if ()
                    } // end of if ()
                    index++;
                } // end of if ()

                // With too few lines, tmpStr is still the first line and is treated as the header.
                if ( count > index ) {
                    tmpStr = ( String ) list1.get ( index );
                } // end of if ()
                line = tmpStr.trim();

                // A "procs" group line sits above the real column names, so the next line is used
                // as the header instead.
                if ( line.startsWith ( "procs" ) ) {
                    if ( count > ++index ) {
                        line = ( String ) list1.get ( index );
                    } // end of if ()
                } // end of if ()

                vmstatColumns = myTokenizer ( line );
                // index now points at the first data row.
                index++;

                // r, b, free, us, sy, st
                r_col = vmstatColumns.indexOf ( "r" );
                b_col = vmstatColumns.indexOf ( "b" );
                st_col = vmstatColumns.indexOf ( "w" );
                // Some vmstat versions label this column "fre" instead of "free".
                if ( ( free_col = vmstatColumns.indexOf ( "free" ) ) < 0 ) {
                    free_col = vmstatColumns.indexOf ( "fre" );
                } // end of if ()
                // lastIndexOf takes the rightmost match, so if the header repeats a name, the last
                // column with that name is used.
                us_col = vmstatColumns.lastIndexOf ( "us" );
                sy_col = vmstatColumns.lastIndexOf ( "sy" );
                st_col = vmstatColumns.lastIndexOf ( "st" );

                // Reads the first data row, then moves to the second one when it exists. vmstat's
                // first row reports averages since boot, so with lines [procs, header, row1,
                // row2], row2 is parsed. Only one row is ever parsed, whatever sampleCount is.
                if ( count > index ) {
                    line = ( String ) list1.get ( index );
                } // end of if ()

                if ( count > ++index ) {
                    line = ( String ) list1.get ( index );
                } // end of if ()

                StringTokenizer stCPU = new StringTokenizer ( line );
                String data_row[] = new String[ stCPU.countTokens() ];

                count = stCPU.countTokens();

                // Swap usage comes from /proc/meminfo rather than from the vmstat row.
                swap = getUsedSwap();

                // These are reset on each call so that a column missing from this vmstat run
                // reports -5.0 rather than an old value.
                scan = -5.0;
                run = -5.0;
                free = -5.0;
                block = -5.0;
                double us_cpu = -5.0;
                sysCpu = -5.0;
                stolenTime = -5.0;

                // A column index of -1 never equals k, so any column not found in the header
                // leaves its field at -5.0.
                for ( int k = 0; k < count; k++ ) {
                    data_row[k] = stCPU.nextToken();
                    if ( k == r_col ) {
                        run = EgLangInfo.getDoubleValue( data_row[k] );
                    } else if ( k ==  b_col) {
                        block = EgLangInfo.getDoubleValue ( data_row[k] );
                    } else if ( k == free_col ) {
                        // getActualFreeMem converts the token and may replace it with the free -m
                        // figure.
                        free = getActualFreeMem ( data_row[k], page_size );
                    } else if ( k == sy_col ) {
                        sysCpu = EgLangInfo.getDoubleValue ( data_row[k] );
                    } else if ( k == us_col ) {
                        us_cpu = EgLangInfo.getDoubleValue ( data_row[k] );
                    } else if ( k == st_col ) {
                        stolenTime = EgLangInfo.getDoubleValue ( data_row[k] );
                    } // end of if-else
                } // end of for ()

                // cpuUtil is updated only when both the user and system values were read;
                // otherwise it keeps its earlier value.
                if ( sysCpu >= 0.0 && us_cpu >= 0.0 ) {
                    cpuUtil = sysCpu + us_cpu;
                } // end of if ()

                // Clamped because the sum can go past 100; for example, sy 60 plus us 50 gives
                // 110, which is stored as 100.
                if ( cpuUtil > 100.0 ) {
                    cpuUtil = 100;
                } // end of if ()

                maxCPU = cpuUtil;
            } catch ( Exception ex ) {
                ex.printStackTrace();
                System.out.println ( "[VmgSystemTestData] vmList time got exception: "  + ex );
            } // end of try-catch

            list1 = null;
            if( isMpStatExist ) {
                list1 = util.getExecOutputLines("mpstat -P ALL " + interval + " " + sampleCount, "UTF-8");
            } // end of if

            // mpstat output is used only when its result has at least two elements, the same check
            // as for vmstat.
            if ( list1 != null && list1.size() >= 2 ) {
                // From here list1 holds the mpstat lines. It is null when mpstat is not present
                // or its output has fewer than 2 entries.
                list1 = ( ArrayList ) list1.get ( 0 );
            } else {
                list1 = null;
            } // end of if-else

            System.out.println ( "[VmgSystemTestData] mpList: " + list1 );

            // From this point on, even an empty list is returned instead of null.
            vlist = new ArrayList();

            if ( list1 == null || list1.size() == 0 ) {
                // This is the vmstat-only line. Nothing assigns scan, so it is always -5.0 here.
                data = cpuUtil + "#@#" + sysCpu + "#@#" + run + "#@#" + block + "#@#" + swap + "#@#" + free + "#@#" + scan + "#@#" + stolenTime;
                measureData = id + "#@#" + data;
                System.out.println ( "[VmgSystemTestData] mpList null measureLine: " + measureData );
                vlist.add ( measureData );
            } else {
                String processor = "Processor";

                // Maps the key "Summary" or "Processor_<cpu>" to an array of 8 doubles laid out
                // like the vmstat-only line. A later row with the same key overwrites the earlier
                // one, so with several samples the last block wins for each CPU.
                Hashtable hashtable = new Hashtable();

                String key = "";
                boolean summary = false;
                int us_pos = -1;
                int cpu_pos = -1;
                int sy_pos = -1;
                int wait_pos = -1;
                int irq_pos = -1;
                int soft_pos = -1;
                int steal_pos = -1;
                int guest_pos = -1;
                int nice_pos = -1;
                int count_row = 0;

                for ( int j = 0; j < list1.size(); j++ ) {
                    line = ( String ) list1.get ( j );
                    line = line.trim();

                    // Skips blank lines, the "Linux" banner and the "Average" rows, so only the
                    // timed sample rows are stored.
                    if ( line.length() == 0 || line.startsWith ( "Average" ) || line.startsWith ( "Linux" ) ) {
                        continue;
                    } // end of if ()

                    try {
                        // A header row has "CPU" after its leading time field. Column positions
                        // are re-read at each header, so every block uses its own layout, and
                        // "%usr" is tried before "%user".
                        if ( line.indexOf ( "CPU" ) > 0 ) {
                            mpstatColumns = myTokenizer ( line );
                            if ( mpstatColumns != null && mpstatColumns.size() > 0 ) {
                                cpu_pos = mpstatColumns.indexOf ( "CPU" );
                                us_pos = mpstatColumns.indexOf ( "%usr" );
                                if ( us_pos < 0 ) {
                                    us_pos = mpstatColumns.indexOf ( "%user" );
                                } // end of if ()
                                nice_pos = mpstatColumns.indexOf ( "%nice" );

                                sy_pos = mpstatColumns.indexOf ( "%sys" );
                                wait_pos = mpstatColumns.indexOf ( "%iowait" );
                                irq_pos = mpstatColumns.indexOf ( "%irq" );
                                soft_pos = mpstatColumns.indexOf ( "%soft" );
                                steal_pos = mpstatColumns.indexOf ( "%steal" );
                                guest_pos = mpstatColumns.indexOf ( "%guest" );
                            } // end of if ()
                        } else {
                            StringTokenizer stCPU1 = new StringTokenizer ( line );
                            String data_row1[] = new String[ stCPU1.countTokens() ];

                            count_row = stCPU1.countTokens();
                            String dataCPU = "";
                            // usValue and sy start at -1.0 to show the column was not found. The
                            // other parts start at 0.0, so a missing column adds nothing to the
                            // sum.
                            double usValue = -1.0;
                            double sy = -1.0;
                            double wait = 0.0;
                            double irq = 0.0;
                            double soft = 0.0;
                            double steal = 0.0;
                            double gst = 0.0;
                            double nice = 0.0;

                            for ( int m = 0; m < count_row; m++ ) {
                                data_row1[m] = stCPU1.nextToken();
                                if ( m == cpu_pos ) {
                                    dataCPU = data_row1[m];
                                } else if ( m == us_pos ) {
                                    usValue = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == nice_pos ) {
                                    nice = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == sy_pos ) {
                                    sy = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == wait_pos ) {
                                    wait = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == irq_pos ) {
                                    irq = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == soft_pos ) {
                                    soft = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == steal_pos ) {
                                    steal = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } else if ( m == guest_pos ) {
                                    gst = EgLangInfo.getDoubleValue ( data_row1[m] );
                                } // end of if
                                // This is set on every token, so it ends as the row's steal value.
                                // It is -5.0 when there is no %steal column, so that the vmstat
                                // steal value is kept.
                                mpstatStolenTime = ( steal_pos >= 0 ) ? steal : -5.0;
                            } // end of for ()

                            summary = false;
                            // mpstat's "all" row is the machine-wide figure and is stored under
                            // the same "Summary" key as the vmstat line.
                            if ( dataCPU.equalsIgnoreCase ( "all" ) ) {
                                dataCPU = "Summary";
                                summary = true;
                            } // end of if ()

                            // This is the sum of all the busy percentages. For example, usr 10,
                            // nice 0, sys 5, iowait 2, irq 0, soft 1, steal 0 and guest 0 give 18.
                            // Without a user column, cpuUtil keeps its previous value, which comes
                            // from vmstat or the prior row.
                            if ( usValue >= 0.0 ) {
                                cpuUtil = usValue + sy + nice + wait + irq + soft + steal + gst;
                            } // end of if ()

                            key = "";
                            // maxCPU follows the summary row, so it ends up holding the last
                            // summary row's total.
                            if ( dataCPU.equalsIgnoreCase ( "summary" ) ) {
                                maxCPU = cpuUtil;
                                key = dataCPU;

                            } else {
                                key = processor + "_" + dataCPU;
                            } // end of if-else

                            // Slot 0 is the total and slot 1 is system time; slots 2 to 7 are run,
                            // block, swap, free, scan and steal.
                            double values[] = new double[8];
                            values[0] = cpuUtil;
                            values[1] = sy;

                            // Per-processor lines have no vmstat figures, so slots 2 to 7 are set
                            // to -5.0.
                            if ( !summary ) {
                                for ( int p = 0; p < 6; p++ ) {
                                    values[p + 2] = -5.0;
                                } // end of for ()
                            } else {
                                values[2] = run;
                                values[3] = block;
                                values[4] = swap;
                                values[5] = free;
                                values[6] = scan;
                                // Steal time may also be reported by mpstat.
                                if ( mpstatStolenTime > -5.0 ) {
                                    values[7] = mpstatStolenTime;
                                } else {
                                    values[7] = stolenTime;
                                } // end of if ()

                            } // end of if-else ()

                            // The put happens only for data rows; a header row just updates the
                            // column positions.
                            hashtable.put ( key, values );
                        } // end of else
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                        System.out.println ( "[VmgSystemTestData] vpList parse time got exception: "  + ex );
                    } // end of try-catch
                } // end of for ()

                double values[] = null;
                String key1 = "";
                measureData = "";
                // Hashtable keys come back in no fixed order, so the order of the output lines is
                // not defined.
                Enumeration enum1 = hashtable.keys();

                while ( enum1.hasMoreElements() ) {
                    key1 = ( String ) enum1.nextElement();
                    values = ( double[] )hashtable.get ( key1 ) ;
                    if ( values == null || values.length < 8 ) {
                        continue;
                    } // end of if ()

                    measureData = "";
                    // This builds the same field order as the vmstat-only line, for example
                    // "Processor_0#@#18.0#@#5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0".
                    for ( int l = 0; l < 8; l++ ) {
                        if ( l == 0 ) {
                            measureData = values[l] + "";
                        } else {
                            measureData += "#@#" + values[l];
                        } // end of if-else
                    } // end of for ()

                    measureData = key1 + "#@#" + measureData;
                    System.out.println ( "[VmgSystemTestData] Processor measureLine: " + measureData );
                    vlist.add ( measureData );
                } // end of while ()
            } // end of if-else
        } catch ( Exception e ) {
            System.out.println ( "[VmgSystemTestData] getMeasuresData(-,-,-) got exception: " + e );
        } // end of try-catch

        return vlist;
    } // end of getMeasuresData ()

    /**
     * Returns used swap as (SwapTotal - SwapFree) / 1024, or -5.0 when either value is missing,
     * fails to parse, or the result is negative. For example, SwapTotal 2097152 and SwapFree
     * 1048576 give 1024.
     */
    private double getUsedSwap() {
        double swap = -5.0;

        try {
            double swapTotal = -5.0;
            double swapFree = -5.0;

            String data = "";
            int index, count, index1;
            ArrayList list, list1 = null;

            if ( util == null ) {
                util = EgUtilities.createInstance ();
            } // end of if ()

            list = util.getExecOutputLines ( "cat /proc/meminfo | grep Swap" , "UTF-8" );
            // The output needs at least two elements, and element 0 holds the lines.
            if ( list == null || list.size() < 2 ) {
                return swap;
            } // end of if ()

            list1 = ( ArrayList ) list.get ( 0 );

            index1 = -1;
            if ( list1 == null || list1.size() == 0 ) {
                return swap;
            } // end of if ()

            count = list1.size();
            for ( int m = 0; m < count; m++ ) {
                data = ( String ) list1.get ( m );

                // data is reassigned to the number here, so the SwapFree check below cannot match
                // on the same line.
                if ( data.startsWith ( "SwapTotal" ) ) {
                    index1 = data.indexOf ( ':' );
                    // A line without a colon is skipped and SwapTotal stays at -5.0.
                    if ( index1 < 0 ) {
                        continue;
                    } // end of if ()

                    data = data.substring ( index1 + 1 ).trim();
                    StringTokenizer stToken = new StringTokenizer ( data );
                    // With two or more tokens, such as a value and its unit, only the first is
                    // kept; a single token is used as it is.
                    if ( stToken.countTokens() > 1 ) {
                        data = stToken.nextToken();
                    } // end of if ()

                    try {
                        swapTotal = EgLangInfo.getDoubleValue ( data.trim() );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        // A value that does not parse makes the whole method return -5.0 at once,
                        // even if the other value was read.
                        return swap;
                    } // end of try-catch
                } // end of if ()

                if ( data.startsWith ( "SwapFree" ) ) {
                    index = data.indexOf ( ':' );
                    if ( index >= 0 ) {
                        data = data.substring ( index + 1 ).trim();
                        StringTokenizer stToken1 = new StringTokenizer ( data );
                        if ( stToken1.countTokens() > 1 ) {
                            data = stToken1.nextToken();
                        } // end of if ()

                        try {
                            swapFree = EgLangInfo.getDoubleValue ( data.trim() );
                        } catch ( Exception e1 ) {
                            e1.printStackTrace();
                            return swap;
                        } // end of try-catch
                    } // end of if ()
                } // end of if ()
            } // end of for ()

            // A SwapTotal of 0, meaning no swap is configured, leaves the result at -5.0.
            if ( swapTotal > 0 && swapFree >= 0 ) {
                swap = ( swapTotal -  swapFree )/1024;

                if ( swap < 0 ) {
                    swap = -5.0;
                } // end of if ()
            } // end of if ()
        } catch ( Exception e ) {
            // Nothing
        } // end of try-catch

        return swap;
    }  // end of getUsedSwap ()

    /**
     * Converts vmstat's free column into a megabyte figure, then prefers the free column of free
     * -m's "-/+ buffers/cache:" line when that line exists. Any exception returns the value
     * computed up to that point.
     */
    private double getActualFreeMem ( String data, double page_size ) {
        double freeVal = -5.0;

        try {
            int val_index = -1;
            ArrayList list, list1 = null;

            // A "K" suffix is multiplied by page_size and divided by 1024. For example, "200K"
            // with page_size 4096 gives 800; a plain "2048000" gives 2000.
            if ( data.endsWith ( "K" ) ) {
                freeVal = EgLangInfo.getDoubleValue ( data.substring ( 0, data.length() - 1 ) );
                freeVal = freeVal * page_size/1024;

            } else {
                freeVal = EgLangInfo.getDoubleValue ( data );
                freeVal = freeVal / 1024;
            } // end of if ()

            if ( util == null ) {
                util = EgUtilities.createInstance ();
            } // end of if ()

            // If free -m fails or prints no buffers/cache line, the value derived from vmstat is
            // returned.
            list = util.getExecOutputLines ( "free -m" , "UTF-8" );
            if ( list == null || list.size() < 2 ) {
                return freeVal;
            } // end of if ()

            list1 = ( ArrayList ) list.get ( 0 );

            int count = -1;
            val_index = -1;
            if ( list1 == null || list1.size() == 0 ) {
                return freeVal;
            } // end of if ()

            count = list1.size();
            for ( int j = 0; j < count; j++ ) {
                data = ( String ) list1.get ( j );

                val_index = data.indexOf ( "-/+ buffers/cache:" );
                if ( val_index >= 0 ) {
                    StringTokenizer stToken1 = new StringTokenizer ( data );
                    // Skips the "-/+" token, the "buffers/cache:" label and the used figure, so
                    // the fourth token is the free figure.
                    stToken1.nextToken();
                    stToken1.nextToken();
                    stToken1.nextToken();
                    freeVal = EgLangInfo.getDoubleValue ( stToken1.nextToken() );
                } // end of if ()
            } // end of for ()
        } catch ( Exception ex ) {
            // Nothing
        } // end of try-catch

        return freeVal;
    } // end of getActualFreeMem ()

    /**
     * Splits on whitespace into a list of column names; an empty or blank string gives an empty
     * list, so every indexOf lookup on it returns -1.
     */
    private ArrayList myTokenizer ( String str ) {
        StringTokenizer stk = new StringTokenizer ( str );
        ArrayList cols = new ArrayList ();
        while ( stk.hasMoreTokens() ) {
            cols.add ( stk.nextToken() );
        } // end of while ()
        return cols;
    } // end of myTokenizer()



} // end of VmgSystemTestData
