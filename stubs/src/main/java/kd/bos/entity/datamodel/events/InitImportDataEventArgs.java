// Stand-in for the host platform: an import about to hand its rows to the form plugins, with the import's options.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> option;
    private java.util.List<Map<String, Object>> sourceDataList;
    private final Map<Integer, java.util.List<String>> cancelMessages = new java.util.TreeMap<>();

    public InitImportDataEventArgs(Object source, Map<String, Object> option) {
        super(source);
        this.option = option;
    }

    public InitImportDataEventArgs(Object source, Map<String, Object> option, java.util.List<Map<String, Object>> sourceDataList) {
        this(source, option);
        this.sourceDataList = sourceDataList;
    }

    /** Cancels a row (by its index in the source rows) with a message; the import saves it not. */
    public void addCancelMessage(int index, int fromRow, int toRow, String message) {
        cancelMessages.computeIfAbsent(index, k -> new java.util.ArrayList<>()).add(message);
    }

    /** The messages of the cancelled rows, by index. */
    public Map<Integer, java.util.List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    /** The rows to import; a plugin may fill them in (ids of references) before they are saved. */
    public java.util.List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
