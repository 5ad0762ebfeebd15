// Stand-in for the host platform: the metadata of an entity, its name, display name and properties.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {

    private final String name;
    private final ILocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /**
     * @param properties property names; "name:entity" names a property that refers to a record of
     *            that entity, and "name:entity[]" an entry whose records are of that entity
     */
    public MainEntityType(String name, String displayName, String... properties) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.properties.put("id", null);
        for (String p : properties) {
            int i = p.indexOf(':');
            this.properties.put(i < 0 ? p : p.substring(0, i), i < 0 ? null : p.substring(i + 1));
        }
    }

    public String getName() {
        return name;
    }

    public ILocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
