// Stand-in for Active Objects' DBParam: a column value given when a row is created.
package net.java.ao;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DBParam {
    private final String field;
    private final Object value;
}
