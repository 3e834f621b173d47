// Stand-in for the host platform: told of a search of a list's filter panel.
package kd.bos.filter;

public interface SearchClickListener {

    void search(SearchClickEvent event);
}
