package com.egurkha.util;

import java.io.InputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

public class EgUtilities {

    /**
     * Gives an instance on which the commands are run.
     */
    public static EgUtilities createInstance () {
        return new EgUtilities ();
    } // end of createInstance ()

    /**
     * Runs a command line through "/bin/sh -c" and waits for it to end. The return holds two
     * lists of lines read in the given encoding: element 0 those on standard output, element 1
     * those on the error stream. It is null when the command cannot be started or exits with a
     * code other than 0.
     */
    public ArrayList getExecOutputLines ( String command, String encoding ) {
        try {
            Process process = new ProcessBuilder ( "/bin/sh", "-c", command ).start ();
            // The error stream is read on its own thread, so that neither stream can fill up and
            // stop the command.
            FutureTask errorTask = new FutureTask ( () -> readLines ( process.getErrorStream (), encoding ) );
            new Thread ( errorTask ).start ();
            ArrayList outputLines = readLines ( process.getInputStream (), encoding );
            // get blocks until the error thread has read its stream to the end. Standard output is
            // already fully read by this point.
            ArrayList errorLines = ( ArrayList ) errorTask.get ();

            // The exit code is checked only after both streams are drained, so the output of a
            // failing command is read and then dropped.
            if ( process.waitFor () != 0 ) {
                return null;
            } // end of if ()

            ArrayList list = new ArrayList ();
            list.add ( outputLines );
            list.add ( errorLines );
            return list;
        } catch ( Exception e ) {
            // A start failure, an interruption or an unknown encoding all give null, the same as a
            // non-zero exit.
            return null;
        } // end of try-catch
    } // end of getExecOutputLines ()

    /**
     * Reads a stream to its end as text in the given encoding and returns its lines.
     */
    private ArrayList readLines ( InputStream stream, String encoding ) throws IOException {
        // A trailing line break adds no empty last line.
        return new ArrayList ( new String ( stream.readAllBytes (), encoding ).lines ().toList () );
    } // end of readLines ()

} // end of EgUtilities
