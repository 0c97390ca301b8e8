/*
 * Stand-in for the repackaged GNU getopt that the programs were built with:
 * it hands on to the served GNU getopt (gnu.getopt:java-getopt).
 */
package org.systinet.getopt;

public class Getopt extends gnu.getopt.Getopt {
    public Getopt(String progname, String[] argv, String optstring, LongOpt[] longOptions, boolean longOnly) {
        super(progname, argv, optstring, longOptions, longOnly);
    }
}
