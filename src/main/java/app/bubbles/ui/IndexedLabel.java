/*
 * Pairs an integer index with a text label, both set by the constructor.
 */
package app.bubbles.ui;

public class IndexedLabel{
    public int index;
    public String label;
    public IndexedLabel(int idx, String nme){
        index = idx;
        label=nme;
    }
}
