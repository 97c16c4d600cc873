// Stand-in for Active Objects' RawEntity: only the members this plug-in calls.
package net.java.ao;

public interface RawEntity<K> {
    void save();
}
