// Stand-in for the host platform: a multi-language text that answers the given text.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
