// Stand-in for the host platform: a listener that gives a list grid its data provider.
package kd.bos.list.events;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
