// Stand-in for the host platform: the properties of an entity, each with the entity it refers to, if any.
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

public class DataEntityPropertyCollection extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
