/*
 * Holds one kfmt.dat line: its table name and the whole line.
 */
package com.cm.base.infoc.model;

public class FormatEntry {
    public String name;
    public String line;
}
