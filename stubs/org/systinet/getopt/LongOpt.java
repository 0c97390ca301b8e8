/*
 * Stand-in for the repackaged GNU getopt that the programs were built with:
 * it hands on to the served GNU getopt (gnu.getopt:java-getopt).
 */
package org.systinet.getopt;

public class LongOpt extends gnu.getopt.LongOpt {
    public LongOpt(String name, int hasArg, StringBuffer flag, int val) {
        super(name, hasArg, flag, val);
    }
}
