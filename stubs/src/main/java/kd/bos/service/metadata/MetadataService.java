// Stand-in for the host platform: the runtime metadata of forms.
package kd.bos.service.metadata;

public interface MetadataService {

    String loadFormRuntimeMeta(String formId, short type, String key);
}
