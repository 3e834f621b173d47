// Stand-in for the host platform: the base data services of a list. The rows an org may use are
// read from the store each time here, so there is no cached filter to clear.
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entity, Long useOrgId) {
    }
}
