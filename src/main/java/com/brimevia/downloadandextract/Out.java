/*
 * Prints the string form of any object to standard output, with a fixed tag in front.
 */
package com.brimevia.downloadandextract;

/**
 * Outputs stuff to System.out with a prefix so it is easy to see what comes from DownloadAndExtract2.
 */
public class Out {
    public static void println(Object o) {
        System.out.println("[DownloadAndExtract2] " + o);
    }
}
