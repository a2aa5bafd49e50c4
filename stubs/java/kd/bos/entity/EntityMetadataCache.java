// Stand-in for the host platform: entity types by form id.
package kd.bos.entity;

import kd.bos.stub.Host;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Host.type(entityName);
    }
}
