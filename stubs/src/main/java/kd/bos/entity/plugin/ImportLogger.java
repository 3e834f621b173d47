// Stand-in for the host platform: collects an import's row errors.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }
}
