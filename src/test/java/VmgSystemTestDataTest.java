import com.egurkha.util.EgUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VmgSystemTestDataTest {

    private static final String[] VMSTAT_PROCPS = {
        "procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----",
        " r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
        " 1  0      0 1024000  17948 288492    0    0  1926    82  721 1525 10  4 86  0  0",
        " 3  1      0 2048000  17948 288492    0    0     0     0   92   83 70 40  0  0  2" };

    private static final String[] MEMINFO = {
        "SwapCached:            0 kB",
        "SwapTotal:       2097152 kB",
        "SwapFree:        1048576 kB" };

    /**
     * Runs the job on this machine's real commands, as the example does.
     */
    @Test
    void realCommandsGiveSummaryAndProcessorLines () {
        // This needs vmstat on the PATH and runs for about one interval.
        ArrayList lines = new VmgSystemTestData ().getMeasuresData ( 2, 1 );
        String summary = null;
        boolean processor = false;
        for ( int i = 0; i < lines.size(); i++ ) {
            String line = ( String ) lines.get ( i );
            if ( line.startsWith ( "Summary#@#" ) ) {
                summary = line;
            } else if ( line.matches ( "Processor_\\d+#@#.*" ) ) {
                processor = true;
            } // end of if-else
        } // end of for ()

        // Without a Summary line, summary stays null and this split throws NullPointerException.
        String[] values = summary.split ( "#@#" );
        // The fields are the line name plus eight values.
        assertEquals ( 9, values.length );
        double cpu = Double.parseDouble ( values[1] );
        assertTrue ( cpu >= 0.0 && cpu <= 100.0, summary );
        assertTrue ( Double.parseDouble ( values[6] ) > 0.0, summary );
        // Processor lines are expected exactly when "which mpstat" exits with 0.
        boolean mpstat = EgUtilities.createInstance ().getExecOutputLines ( "which mpstat", "UTF-8" ) != null;
        assertEquals ( mpstat, processor, lines.toString() );
    } // end of realCommandsGiveSummaryAndProcessorLines ()

    /**
     * vmstat refuses interval 0 and exits non-zero, so no measures come back.
     */
    @Test
    void intervalZeroGivesNull () {
        assertNull ( new VmgSystemTestData ().getMeasuresData ( 2, 0 ) );
    } // end of intervalZeroGivesNull ()

    /**
     * The procps layout: second data row, cpu capped at 100, free in MB and swap from meminfo.
     */
    @Test
    void procpsVmstatGivesSummary () throws Exception {
        Hashtable outputs = new Hashtable ();
        // Keys must equal the command lines exactly as built for getMeasuresData ( 2, 1 ). Any
        // other command line gets null.
        outputs.put ( "vmstat 1 2", VMSTAT_PROCPS );
        outputs.put ( "cat /proc/meminfo | grep Swap", MEMINFO );
        outputs.put ( "free -m", new String[] {
            "               total        used        free      shared  buff/cache   available",
            "Mem:           24065         201       23704          10         299       23863" } );

        ArrayList lines = measures ( new VmgSystemTestData (), outputs );
        // This comes from the second data row. Cpu is us 70 + sy 40 = 110, capped to 100. Swap is
        // (2097152 - 1048576) kB / 1024 = 1024. Free is 2048000 kB / 1024 = 2000, because this
        // free -m layout has no -/+ buffers/cache line. The last field is st 2.
        assertEquals ( Arrays.asList ( "Summary#@#100.0#@#40.0#@#3.0#@#1.0#@#1024.0#@#2000.0#@#-5.0#@#2.0" ), lines );
    } // end of procpsVmstatGivesSummary ()

    /**
     * A pagesize line and a free count in pages; then a free -m line that replaces the figure.
     */
    @Test
    void pageSizeAndBuffersCacheGiveFree () throws Exception {
        Hashtable outputs = new Hashtable ();
        outputs.put ( "vmstat 1 2", new String[] {
            "System configuration: lcpu=2 mem=4096MB (pagesize = 4096)",
            "  r  b   avm   fre  re  pi  po  fr   sr  cy  in   sy  cs us sy id wa",
            "  2  0  1000  256K   0   0   0   0    0   0  10  200  30  9  9 82  0",
            "  1  0  1000  512K   0   0   0   0    0   0  10  200  30  5  3 92  0" } );
        outputs.put ( "cat /proc/meminfo | grep Swap", new String[] { "SwapTotal:             0 kB", "SwapFree:              0 kB" } );

        VmgSystemTestData data = new VmgSystemTestData ();
        // This comes from the last row with pagesize 4096. Free is 512K pages × 4096 bytes = 2048
        // MB. Cpu is 5 + 3 = 8. SwapTotal 0 gives -5.0 for swap.
        assertEquals ( Arrays.asList ( "Summary#@#8.0#@#3.0#@#1.0#@#0.0#@#-5.0#@#2048.0#@#-5.0#@#-5.0" ), measures ( data, outputs ) );

        outputs.put ( "free -m", new String[] {
            "             total       used       free     shared    buffers     cached",
            "Mem:          3000       2000       1000          0        100        400",
            "-/+ buffers/cache:       1500       1500",
            "Swap:            0          0          0" } );
        // The same object now reads 1500 from the -/+ buffers/cache line, so the figure is taken
        // again on each call.
        assertEquals ( Arrays.asList ( "Summary#@#8.0#@#3.0#@#1.0#@#0.0#@#-5.0#@#1500.0#@#-5.0#@#-5.0" ), measures ( data, outputs ) );
    } // end of pageSizeAndBuffersCacheGiveFree ()

    /**
     * mpstat rows: "all" becomes Summary, each CPU a Processor line, the last sample wins.
     */
    @Test
    void mpstatGivesSummaryAndProcessors () throws Exception {
        Hashtable outputs = new Hashtable ();
        outputs.put ( "which mpstat", new String[] { "/usr/bin/mpstat" } );
        outputs.put ( "vmstat 1 2", VMSTAT_PROCPS );
        outputs.put ( "cat /proc/meminfo | grep Swap", MEMINFO );
        outputs.put ( "mpstat -P ALL 1 2", new String[] {
            "Linux 6.1.0 (host)     12/12/26        _x86_64_        (2 CPU)",
            "",
            "06:30:00     CPU    %usr   %nice    %sys %iowait    %irq   %soft  %steal  %guest  %gnice   %idle",
            "06:30:01     all   50.00    0.00    0.00    0.00    0.00    0.00    0.00    0.00    0.00   50.00",
            "06:30:01       0   50.00    0.00    0.00    0.00    0.00    0.00    0.00    0.00    0.00   50.00",
            "06:30:01       1   50.00    0.00    0.00    0.00    0.00    0.00    0.00    0.00    0.00   50.00",
            "",
            "06:30:01     CPU    %usr   %nice    %sys %iowait    %irq   %soft  %steal  %guest  %gnice   %idle",
            "06:30:02     all   10.00    0.50    5.00    2.00    0.25    0.25    1.00    0.00    0.00   81.00",
            "06:30:02       0   20.00    0.00    4.00    0.00    0.00    0.00    0.00    0.00    0.00   76.00",
            "06:30:02       1    0.00    0.00    6.00    0.00    0.00    0.00    0.50    0.00    0.00   93.50",
            "",
            "Average:     CPU    %usr   %nice    %sys %iowait    %irq   %soft  %steal  %guest  %gnice   %idle",
            "Average:     all   30.00    0.00    2.50    1.00    0.00    0.00    0.50    0.00    0.00   66.00",
            "Average:       0   35.00    0.00    2.00    0.00    0.00    0.00    0.00    0.00    0.00   63.00" } );

        ArrayList lines = measures ( new VmgSystemTestData (), outputs );
        // Only the last sample's rows count, not the Average rows. Cpu is 100 - %idle (100 - 81 =
        // 19, 100 - 76 = 24, 100 - 93.5 = 6.5), followed by %sys. The last Summary field is %steal
        // 1.0, and the rest stays from vmstat.
        assertEquals ( new HashSet ( Arrays.asList (
            "Summary#@#19.0#@#5.0#@#3.0#@#1.0#@#1024.0#@#2000.0#@#-5.0#@#1.0",
            "Processor_0#@#24.0#@#4.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0",
            "Processor_1#@#6.5#@#6.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0#@#-5.0" ) ), new HashSet ( lines ) );
        // The set comparison ignores order, so this size check is what rules out duplicate lines.
        assertEquals ( 3, lines.size() );

        // An mpstat result with one entry only is no mpstat output: the vmstat Summary stays.
        outputs.put ( "mpstat -P ALL 1 2", new ArrayList ( Arrays.asList ( new ArrayList () ) ) );
        assertEquals ( Arrays.asList ( "Summary#@#100.0#@#40.0#@#3.0#@#1.0#@#1024.0#@#2000.0#@#-5.0#@#2.0" ),
            measures ( new VmgSystemTestData (), outputs ) );
    } // end of mpstatGivesSummaryAndProcessors ()

    /**
     * Calls getMeasuresData ( 2, 1 ) with the class's util answering each command line from
     * outputs; a command line that outputs does not hold gives null, as a failed command does,
     * and an ArrayList in outputs is returned as it is.
     */
    private static ArrayList measures ( VmgSystemTestData data, Hashtable outputs ) throws Exception {
        EgUtilities util = new EgUtilities () {
            public ArrayList getExecOutputLines ( String command, String encoding ) {
                if ( outputs.get ( command ) instanceof ArrayList ) {
                    return ( ArrayList ) outputs.get ( command );
                } // end of if ()
                // A value that is neither a String[] nor an ArrayList throws ClassCastException.
                String[] lines = ( String[] ) outputs.get ( command );
                if ( lines == null ) {
                    return null;
                } // end of if ()
                ArrayList list = new ArrayList ();
                list.add ( new ArrayList ( Arrays.asList ( lines ) ) );
                // Element 1, the error lines, is always empty here.
                list.add ( new ArrayList () );
                return list;
            } // end of getExecOutputLines ()
        };
        // The private field must be named util. Renaming it breaks every test that uses this
        // helper.
        Field field = VmgSystemTestData.class.getDeclaredField ( "util" );
        field.setAccessible ( true );
        field.set ( data, util );
        return data.getMeasuresData ( 2, 1 );
    } // end of measures ()

} // end of VmgSystemTestDataTest
