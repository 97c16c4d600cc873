// Stand-in for Active Objects' Entity: an entity keyed by the auto-increment column ID.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
