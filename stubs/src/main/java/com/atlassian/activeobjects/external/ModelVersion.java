// Stand-in for Active Objects' ModelVersion: a numbered data model version.
package com.atlassian.activeobjects.external;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class ModelVersion implements Comparable<ModelVersion> {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(Integer.parseInt(version));
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
