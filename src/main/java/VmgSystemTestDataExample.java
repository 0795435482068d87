import java.util.ArrayList;

/**
 * Does the monitoring agent's part: calls VmgSystemTestData once and prints each line it returns.
 */
public class VmgSystemTestDataExample {

    /**
     * Takes the sample count and the interval in seconds, and prints the measure lines.
     */
    public static void main ( String[] args ) {
        // Both arguments are required. Any further arguments are ignored.
        if ( args.length < 2 ) {
            System.out.println ( "Usage: java -cp target/classes VmgSystemTestDataExample <sampleCount> <interval>" );
            return;
        } // end of if ()

        // Integer.parseInt throws NumberFormatException for an argument that is not a whole
        // number, so the program ends with a stack trace.
        ArrayList lines = new VmgSystemTestData ().getMeasuresData ( Integer.parseInt ( args[0] ), Integer.parseInt ( args[1] ) );
        if ( lines == null ) {
            System.out.println ( "No measures were read: vmstat gave no usable output." );
            return;
        } // end of if ()

        for ( int i = 0; i < lines.size(); i++ ) {
            System.out.println ( lines.get ( i ) );
        } // end of for ()
    } // end of main ()

} // end of VmgSystemTestDataExample
