/*
 * Stand-in for the host platform: the grid of a tree entry. With no client, expanding or
 * collapsing draws nothing.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
    }
}
